/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome in two ways: as a status kept in a field and in shared preferences, and
 * as local broadcasts. The static current playlist carries data between requests. A load sets it,
 * an expand reads and replaces it, and a save writes it to a file. Cancel requests are handled in
 * onStartCommand, which runs on the main thread. It marks the loader and expander held in fields,
 * and the worker checks those marks after each step. Static query methods read the persisted
 * status, so other components can check progress without holding the service.
 */
package com.obtano.guccigangremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously loads, expands and saves playlists.
 */
public class Audio283598_PlaylistManager extends IntentService {

    /**
     * Static so it outlives the service instance, which is stopped and recreated between requests;
     * it holds the playlist from the last successful load or expansion and is the input to expand
     * and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Current status, also persisted to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and save; kept in a field and volatile so onStartCommand and
     * onDestroy, running on the main thread, can mark the worker's current read or write as
     * cancelled.
     */
    private volatile Playlist.PlaylistStorage loader;

    /**
     * Created per expand request and kept so a cancel request or onDestroy on the main thread can
     * reach it while the worker is expanding.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Broadcaster to send status updates within the app.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled = false;

    @Override
    public void onCreate() {

        super.onCreate();

        // Needs a context, so it is obtained here rather than at field initialisation.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so a write already under way can finish;
        // loads and other states are marked.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader) {
                if ((loader.isLoading()) || (loader.isSaving())) {
                    loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
            }
        }

        // Cancelling here makes expander.isCancelled true, which the worker checks before it
        // publishes an expanded playlist.
        if ((null != expander) && ((expander.isExpanding()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Audio283598_PlaylistManager() {
        // The IntentService uses this name for its worker thread.
        super("Audio283598_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored copy is
     * accepted; an intent built without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(
                Audio283598_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio283598_PlaylistManager.class);
        intent.putExtra(Audio283598_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio283598_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the persisted status, so it reflects the last recorded step even when no service
     * instance exists; for example, a stored SAVED returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                Audio283598_PlaylistManager.getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
        return ((status == PlaylistStatus.LOADING)
                        || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status =
                Audio283598_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                Audio283598_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                        || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns UNKNOWN when nothing is stored. Values are written only by setStatus as enum names,
     * which valueOf turns back into constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(
                        PREFS_NAME,
                        MODE_PRIVATE);

        if ((null != prefs) && prefs.contains(PREF_KEY_STATUS)) {

            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            PREF_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Action constant prefix to use in definitions.
     *
     * @return com.obtano.guccigangremix.Audio283598.PlaylistManager.
     */
    public static String getActionPrefix() {
        // Action and broadcast names are built from this prefix; extra keys use EXTRA_PREFIX
        // instead.
        return "com.obtano.guccigangremix.Audio283598.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return Audio283598_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio283598_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Shared preferences file holding the persisted status.
     */
    private static final String PREFS_NAME =
            "com.obtano.guccigangremix.Audio283598.PlaylistManager";

    /**
     * Prefix of the extra keys; unlike the actions it has no Audio283598 part.
     */
    private static final String EXTRA_PREFIX =
            "com.obtano.guccigangremix.PlaylistManager.";

    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for every failed or cancelled request; EXTRA_STATUS names the failing status, and a
     * filename or playlist id is added only when known.
     */
    static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * A value of 0 or below disables the age check; left out of the intent, it defaults to one
     * day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * Read only when the filename extra is not exactly the empty string; a missing filename still
     * reads the flag, and the later save then ends in ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_KEY_STATUS = "STATUS";

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before any work starts, so getStatus reports LOADING while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                86400000L);

                // A null or empty filename fails at once with ERROR_LOADING and no read is
                // attempted.
                if ((null != filename) && !("".equals(filename))) {

                    Playlist result = loadPlaylist(
                            filename,
                            maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancelled load never
                    // replaces the current playlist even if it produced one; an expander left over
                    // from an earlier cancelled expansion also counts.
                    if ((cancelled)
                            || ((null != loader) && (loader.isCancelled()))
                            || ((null != expander)
                            &&
                            expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != result) {

                        Intent processedIntent = new Intent();
                        processedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        processedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(result);

                        processedIntent.putExtra(EXTRA_FILENAME, filename);
                        processedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        broadcaster.sendBroadcast(processedIntent);
                    } else {

                        Intent processedIntent = new Intent();
                        processedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        processedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, typically STALE, NOT_FOUND
                        // or ERROR_LOADING, so receivers can tell the cases apart.
                        processedIntent.putExtra(EXTRA_STATUS, status.name());
                        processedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(processedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expansion starts from the current playlist, so a load or earlier expansion must
                // have set it.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist original = getCurrentPlaylist();
                Playlist expanded = null;
                boolean saveAfterExpanding = false;

                String playlistId = null;

                if (null != original) {

                    playlistId = original.id;

                    final int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // The cancelled flag is checked before the resources are read, so a cancel
                    // that arrives first skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else {

                        Resources resources = getResources();

                        if (null != resources) {

                            // Stored in the field before expand runs, so a cancel arriving during
                            // the expansion can reach it.
                            expander = new Playlist.PlaylistExpander(
                                    original.id,
                                    original.title);

                            String[] files =
                                    resources.getStringArray(filesResourceId);
                            String[] titles =
                                    resources.getStringArray(titlesResourceId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResourceId);

                            // The four arrays are passed in matching order, and the result
                            // replaces nothing until the cancellation check below passes.
                            expanded =
                                    expander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                            .toPlaylist();
                        }
                    }

                    // A cancel during expansion wins over a non-null result, and the current
                    // playlist keeps its previous value.
                    if (
                            ((null != expander)
                                    && (expander.isCancelled()))
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.notifyPlaylistExpanded(expanded);

                        Intent processedIntent = new Intent();
                        processedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        processedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist becomes current before the broadcast, and a later
                        // save request writes this version.
                        setCurrentPlaylist(expanded);

                        processedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcaster.sendBroadcast(processedIntent);

                        // Uses the same filename extra; the status then moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a built playlist only when the read succeeds and its age is within the limit;
     * otherwise it returns null and leaves the reason in the status. Example: with a max age of
     * 86400000 and now minus startTime equal to 90000000, the status becomes STALE; a negative age
     * is also STALE, and a max age of 0 skips the check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist result = null;

        // Each call gets a new loader, stored in the field so a cancel can mark it.
        loader = new Playlist.PlaylistStorage();

        try {
            // Taken before the read, so time spent reading does not count toward the age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled read returns without setting a status; the caller derives
            // CANCELLED_LOADING from the loader's own state. A failed read is ERROR_LOADING.
            if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if ((loader.isCancelled())
                    || (loader.hasError())) {
                return null;
            }

            long age = now - loader.startTime;

            if (
                    (maxAgeMillisecs > 0)
                            && ((age < 0) || (age > maxAgeMillisecs))
            ) {
                setStatus(PlaylistStatus.STALE);
            } else {
                result = loader.build(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.notifyPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Checks the playlist and filename first; a null playlist or a null or empty filename fails
     * without touching storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field like a load's loader, but onDestroy leaves it alone while the status
        // is SAVING.
        loader = new Playlist.PlaylistStorage(playlist);

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent processedIntent = new Intent();
            processedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            processedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            processedIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(processedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (null != loader) {
                    loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and then persists the status with a synchronous commit, so getStatus in
     * another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (null != prefs) {

            SharedPreferences.Editor editor =
                    prefs.edit();

            if (null != editor) {

                editor.putString(
                        PREF_KEY_STATUS,
                        status.name());

                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failing status before calling; null arguments are
     * simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent processedIntent = new Intent();

        processedIntent.setAction(BROADCAST_ERROR);
        processedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        processedIntent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            processedIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            processedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(processedIntent);
    }
}
