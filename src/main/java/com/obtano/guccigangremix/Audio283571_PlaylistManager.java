package com.obtano.guccigangremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages playlist loading, expansion, and saving.
 */
public class Audio283571_PlaylistManager extends IntentService {

    /**
     * Status of last load, expand, or save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The storage helper used for the current load or save.
     */
    private volatile Playlist.PlaylistStorage loader;

    /**
     * The expander used for the current expand.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Indicates we need to cancel immediately after any interruptable step.
     */
    private volatile boolean cancelled;

    /**
     * Broadcasts local events to listeners.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Currently loaded playlist
     */
    private static Playlist currentPlaylist;

    // ---------------------------------------
    // publicly-available Actions

    /**
     * A top-level prefix for all playlist manager actions:
     */
    private final static String ACTION_PREFIX = "com.obtano.guccigangremix.Audio283571.PlaylistManager.";

    /**
     * An action to load a saved playlist.
     */
    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * An action to expand a loaded playlist.
     */
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * An action to save a loaded playlist.
     */
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * A generic action to cancel loading, expanding, or saving a playlist.
     */
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // ---------------------------------------
    // publicly-available Extras

    /**
     * An intent-extra representing the filename of the playlist to load, expand, or save.
     */
    private final static String EXTRA_FILENAME = "com.obtano.guccigangremix.PlaylistManager.extra.FILENAME";
    /**
     * An intent-extra defining the maximum age, in milliseconds, to load a saved playlist successfully (defaults to 24 hours).
     *
     * @see #loadPlaylist(String, long)
     */
    private final static String EXTRA_MAX_AGE_MILLISECS =
            "com.obtano.guccigangremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * An intent-extra representing whether to save the current playlist after expanding it.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obtano.guccigangremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * An intent-extra representing a resource ID of a string-array of audio files for a playlist.
     */
    private final static String EXTRA_FILES_RES_ID = "com.obtano.guccigangremix.PlaylistManager.extra.FILES_RES_ID";
    /**
     * An intent-extra representing a resource ID of a string-array of audio file titles for a playlist.
     */
    private final static String EXTRA_TITLES_RES_ID = "com.obtano.guccigangremix.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * An intent-extra representing a resource ID of a string-array of audio file descriptions for a playlist.
     */
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obtano.guccigangremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * An intent-extra representing a resource ID of a string-array of audio file track types for a playlist.
     */
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            "com.obtano.guccigangremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // ---------------------------------------
    // privately-available Actions

    /**
     * A top-level prefix for all playlist manager broadcast actions:
     */
    private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Indicates that loading, expanding or saving a playlist failed or was cancelled.
     */
    final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Indicates that  a playlist was loaded successfully.
     */
    final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Indicates that  a playlist could not be successfully loaded.
     */
    final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /**
     * Indicates that  a playlist was saved successfully.
     */
    final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Indicates that  a playlist was expanded successfully.
     */
    final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";


    // ---------------------------------------
    // publicly-available broadcast Extras

    /**
     * A broadcast-extra representing the Status of the playlist.
     */
    private final static String EXTRA_STATUS = "com.obtano.guccigangremix.PlaylistManager.extra.STATUS";
    /**
     * A broadcast-extra representing the ID of the playlist.
     */
    private final static String EXTRA_PLAYLIST_ID = "com.obtano.guccigangremix.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Name of the shared preferences holding the last status.
     */
    private final static String PREFS_NAME = "com.obtano.guccigangremix.Audio283571.PlaylistManager";

    /**
     * We give IntentService a tag for help if debugging.
     */
    public Audio283571_PlaylistManager() {
        // The name goes to the worker thread. onHandleIntent runs there one intent at a time,
        // while onStartCommand runs on the main thread, which is why the shared state fields are
        // volatile.
        super("Audio283571_PlaylistManager");
    }

    /**
     * Creates a new load intent for the specified {@link Context}.
     *
     * @param context  The application context.
     * @param filename The name of the storage file for the playlist.
     * @return A {@link Intent} with the action set to {@link #ACTION_LOAD}.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null,
                context, Audio283571_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so this load accepts a playlist
        // of any age. The 24-hour default applies only when the extra is absent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads the playlist from internal storage through {@link Playlist.PlaylistStorage}.
     *
     * @param filename            The filename of the playlist to load.
     * @param max_age_millisecs Maximum allowed file age, in milliseconds. If value &le;0, the playlist may be
     *                            infinitely old.
     * @return A {@link Playlist} object, or <code>null</code> if there wasn't one, or if it was too old.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistStorage();

        // if we fail to load the playlist:
        try {

            // The time is taken before loading, so the time spent reading does not count
            // toward the saved file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // unless loading was cancelled or failed:
            if (!loader.isCancelled() && !loader.hasError()) {
                // we need to verify the playlist storage has an age less than our allowed current age:
                long age_millisecs = now - loader.startTime;
                // A negative age means the saved time lies in the future; it is treated as
                // stale, like one that is too old. Example: a max of 86,400,000 ms (24 h) with
                // a save 25 h ago gives an age of 90,000,000 ms, so STALE.
                if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                    // we cannot load this playlist from storage:
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // everything is good, so we get the final Playlist:
                    playlist = loader.build(this);
                    // FRESH is stored before AudioService is told, so a status read during
                    // that call already sees it.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                }
            } else if (loader.hasError()) {
                // a file that does not parse:
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // we don't have a saved playlist:
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // we had some problem loading the playlist:
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null when the file is missing, stale, unreadable, or the load was cancelled or failed.
        // After a cancel the status is left as the caller set it.
        return playlist;
    }

    /**
     * Gets the last stored status.
     *
     * @param context
     * @return A {@link PlaylistStatus}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Get the top-level prefix for all playlist manager actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist The playlist to hand off to other objects able to access this class.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it is shared by all instances and outlives the service.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to internal storage through {@link Playlist.PlaylistStorage}.
     *
     * @param playlist The playlist to save.
     * @param filename The filename of the storage file for the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStorage(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // setup a new Local Intent:
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                // Returning here skips the error path. Reaching the end means the save was refused
                // or threw.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of a loading, saving or expanding action and stores it in the shared preferences.
     *
     * @param status The current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus call made right after this returns
                // reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename    The name of the playlist file, or <code>null</code>.
     * @param playlist_id The ID of the playlist.
     */
    private void broadcastError(String filename, String playlist_id) {
        // setup a new Local Intent:
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status to tell which operation failed, e.g. ERROR_SAVING versus
        // CANCELLED_LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlist_id) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Get the current playlist.
     *
     * @return The current {@link Playlist} object.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is the current playlist expanding?
     *
     * @param context
     * @return <code>true</code> the current playlist expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the live field. A process that stopped mid-expand still
        // reports EXPANDING until another status is written.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Is the current playlist loading or expanding?
     *
     * @param context
     * @return <code>true</code> the current playlist loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus
                .EXPANDING;
    }

    /**
     * Is the current playlist saving or expanding?
     *
     * @param context
     * @return <code>true</code> the current playlist saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus
                .EXPANDING;
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate because the service context is not usable before then.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // don't cancel when we're in the middle of saving;
        // a save in progress is left to finish.

        if (status != PlaylistStatus.SAVING) {
            // Only the loader is affected by the SAVING check. The expander below is cancelled
            // whatever the status.
            if (null != loader && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
            }
        }

        if (null != expander && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {
            // get the requested action:
            String action = intent.getAction();

            /**
             * Load
             */
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so even an invalid request briefly
                // reads as loading.
                setStatus(PlaylistStatus.LOADING);
                // get the filename:
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // get the maximum age, in milliseconds, of the playlist saved:
                long max_age_millisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                // if we don't have a filename:
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load the playlist from saved storage:
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // if the operation was interrupted or cancelled:
                    if (cancelled || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        // it wasn't too old so we broadcast the results to the UI:
                    } else if (null != playlist) {
                        // setup a new Local Intent:
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the intent is sent, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                        return;
                    } else {
                        // setup a new Local Intent:
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why
                        // nothing was loaded.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                        return;
                    }
                }
                /**
                 * Expand
                 */
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // if we have a current playlist:
                Playlist old_playlist = currentPlaylist;
                // Expanding needs a playlist already set by a load, setCurrentPlaylist, or an
                // earlier expand.
                if (null == old_playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist new_playlist = null;
                    String old_playlist_id = old_playlist.id;
                    // An absent extra yields 0, which is not a valid resource ID, so
                    // getStringArray below would throw Resources.NotFoundException.
                    int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int file_titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int file_descriptions_id =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int file_track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any resource work, so a cancel that arrived earlier costs
                    // nothing more.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist.id);
                    } else {
                        // get the local app resources:
                        Resources resources = getResources();
                        if (null != resources) {
                            expander =
                                    new Playlist.PlaylistExpander(old_playlist.id,
                                            old_playlist.title);
                            // get the list of audio files, titles, descriptions and track types:
                            String[] files = resources.getStringArray(files_id);
                            String[] file_titles = resources.getStringArray(file_titles_id);
                            String[] file_descriptions = resources.getStringArray(
                                    file_descriptions_id);
                            String[] file_track_types = resources.getStringArray(
                                    file_track_types_id);
                            // copy the old playlist's details:
                            expander.description = old_playlist.description;

                            // build the new playlist:
                            new_playlist = expander.expand(files, file_titles,
                                    file_descriptions,
                                    file_track_types).toPlaylist();

                        }
                    }
                    // if the operation was interrupted or cancelled:
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist_id);
                        // it was expanded, so we broadcast the results to the UI:
                    } else if (null != new_playlist) {

                        // if we (now finally) have a playlist, set the status to EXPANDED:
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before the current playlist is
                        // replaced.
                        AudioService.notifyPlaylistExpanded(new_playlist);
                        // setup a new Local Intent:
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the intent is sent, so receivers see the expanded
                        // playlist.
                        currentPlaylist = new_playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                        broadcastManager.sendBroadcast(i);
                        if (shouldSave) {
                            // After saving, the final status is SAVED or ERROR_SAVING, not
                            // EXPANDED.
                            savePlaylist(new_playlist, filename);
                        } else {
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, old_playlist_id);
                        return;
                    }

                }
            } else if (ACTION_SAVE.equals(action)) {
                // Stored before the argument check, so a save with no current playlist goes from
                // SAVING straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // we don't do anything here
                // because this intent is handled
                // exclusively by onStartCommand():
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get the requested action:
        if (null != intent) {
            String action = intent.getAction();
            // action to cancel the Playlist process:
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued. The cancel therefore
                // reaches an operation already running on the worker thread instead of waiting
                // behind it.
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf() with no start ID stops the service even if requests are still queued,
                // and leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
