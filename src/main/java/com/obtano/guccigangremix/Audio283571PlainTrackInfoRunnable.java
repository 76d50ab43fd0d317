package com.obtano.guccigangremix;

/**
 * An adapted {@link Runnable} to show the track info dialog with only the item's own title and description.
 */
final class Audio283571PlainTrackInfoRunnable implements Runnable {

    final Audio283591 outer;

    /**
     * The audio item for which track info would be shown.
     */
    final AudioItem item;

    /**
     * @param outer The activity that owns this runnable.
     * @param item  The audio item for which track info would be shown.
     */
    Audio283571PlainTrackInfoRunnable(Audio283591 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // dialog 3 is the loading dialog, dialog 2 the track info dialog
        outer.removeDialog(3);
        // Used when no fetched track info exists. Only title and description come from the item;
        // the other fields are blanked.
        outer.clearTrackInfo();
        // Views are reset before the fields are filled and bound, the reverse of the callback's
        // order.
        outer.resetTrackInfoViews();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // bind the track info views:
        outer.bindTrackInfoViews();
        // and finally, show the whole shebang:
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
