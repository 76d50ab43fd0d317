/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, while
 * cancel requests are caught in onStartCommand on the main thread so they can reach a job that is
 * already running. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, and the static query methods read the latter from other components. Results go out
 * as local broadcasts carrying the filename, playlist id or status name. A loaded or expanded
 * playlist is kept in a static field, so an expand or save request works on whatever playlist the
 * last load or expand left there, and expand fails without one.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 * <p/>
 * The current status is kept in the shared preferences, and the results are
 * sent as local broadcast intents.
 * 
 * @see IntentService
 */
public class Audio283562_PlaylistManager extends IntentService {	
	/**
	 * With its trailing dot removed, this names the shared preferences file that both setStatus
	 * and getStatus use, so both must keep deriving it the same way.
	 */
	private static final String PREFIX = "com.obtano.guccigangremix.Audio283562.PlaylistManager.";
	/**
	 * Extras use a different prefix from the actions and broadcasts, so senders and receivers must
	 * use these exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.obtano.guccigangremix.PlaylistManager.";
	private static final String ACTION_LOAD=PREFIX + "action.LOAD";
	private static final String ACTION_SAVE=PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND=PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL=PREFIX + "action.CANCEL";
	private static final String EXTRA_STATUS=EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME=EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED=PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED=PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED=PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR=PREFIX + "broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance; load and expand set it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist=null;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel these objects
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset; the cancel also calls stopSelf, so the flag lasts
	 * for the rest of this instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Mirrors the last status written to preferences; broadcastError reads it for its status
	 * extra, so setStatus must run before broadcastError.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	
	public Audio283562_PlaylistManager() {
		super("Audio283562_PlaylistManager");
	}
	
	/**
	 * Creates an intent that asks the service to load the playlist stored in the
	 * given file, whatever the age of the stored playlist.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent requestIntent = new Intent(ACTION_LOAD, null, context, Audio283562_PlaylistManager.class);
		requestIntent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 turns off the staleness check in loadPlaylist; the one-day default in
		// onHandleIntent applies only when this extra is missing.
		requestIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return requestIntent;
	}
		
	/**
	 * Loads the playlist stored in the given file.
	 * 
	 * @param filePath the file to load from
	 * @param maxLoadedPlaylistAgeMilliSecs the maximum age of the stored playlist; 0 or less for any age
	 * @return the loaded playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(final String filePath, final long maxLoadedPlaylistAgeMilliSecs) {
		Playlist playlist = null;
		// A new storage object is kept in the field so a cancel or onDestroy can mark it cancelled
		// while it loads.
		storage = new Playlist.PlaylistStorage();
		try {
			long loadStartTime=System.currentTimeMillis();
			storage.load(this, filePath);
			// On cancel, null is returned without a new status; the caller then reports
			// CANCELLED_LOADING. A file that does not parse gives ERROR_LOADING.
			if (!(storage.isCancelled() || storage.hasError())) {
				// The playlist age is now minus the storage's startTime. For example, with a
				// maximum of 86400000 and an age of 90000000, the status becomes STALE and null is
				// returned; a negative age also counts as stale.
				long loadElapsedTimeMilliSecs = loadStartTime-storage.startTime;
				if ((maxLoadedPlaylistAgeMilliSecs > 0L) &&
					(loadElapsedTimeMilliSecs < 0 || loadElapsedTimeMilliSecs > maxLoadedPlaylistAgeMilliSecs)) {
					// The loaded playlist is stale
					setStatus(PlaylistStatus.STALE);
				} else {
					// The playlist is built only when fresh, and AudioService is notified after
					// FRESH is recorded.
					playlist=storage.build(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.notifyPlaylistLoaded(playlist);
				}
			} else if (storage.hasError()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is the narrower type; a missing file gives
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null covers stale, missing, failed and cancelled loads; the caller tells them apart
		// through the status field.
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		// A missing key gives UNKNOWN; Enum.valueOf throws IllegalArgumentException if the stored
		// text is not a PlaylistStatus name.
		SharedPreferences prefs=contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.length()-1), MODE_PRIVATE);
		if ((prefs!=null) && prefs.contains("STATUS")) {
			status=PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * 
	 * @param playlist the playlist to save
	 * @param filePath the file to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filePath) {
		// A save with no current playlist or with a null or empty path records ERROR_SAVING and
		// broadcasts an error carrying whatever path was given.
		if ((playlist==null) || (filePath==null) || ("".equals(filePath))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);				
		} else {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, onDestroy does not mark this storage cancelled, so a
			// save in progress is allowed to finish.
			storage = new Playlist.PlaylistStorage(playlist);
			try {
				storage.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
			    intent.setAction(BROADCAST_PLAYLIST_SAVED);
			    intent.addCategory(Intent.CATEGORY_DEFAULT);
			    intent.putExtra(EXTRA_FILENAME,filePath);
			    localBroadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filePath, null);				
			}							
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		SharedPreferences prefs=getSharedPreferences(PREFIX.substring(0, PREFIX.length()-1), MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}			
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both extras
	 * as optional.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS,status.name());
	    if (filePath!=null) {
	    	intent.putExtra(EXTRA_FILENAME,filePath);
	    }
	    if (playlistId!=null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
	    }
	    localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so any component can call them without a reference
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return  (status == PlaylistStatus.LOADING ||
						status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return  ((status == PlaylistStatus.SAVING) ||
				 (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any onHandleIntent call, which every broadcast path relies on.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Loads are marked cancelled and expansions are cancelled, but a running save is left
		// alone.
		if (status!=PlaylistStatus.SAVING) {
			if (storage != null) {
				if (storage.isLoading() || storage.isSaving()) {
					storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isExpanding() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always passes 0, so the one-day default applies only to intents
				// built elsewhere.
				long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {			
					Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);
					// A cancel flag, a cancelled storage, or a cancelled expander left over from
					// an earlier expand in this instance each turn the result into
					// CANCELLED_LOADING.
					if (!(cancelRequested || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled()))) {
						if (loadedPlaylist == null) {
							final Intent intentPlaylistNotLoaded = new Intent();
						    intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS,status.name());
						    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME,filename);
						    localBroadcastManager.sendBroadcast(intentPlaylistNotLoaded);								
						} else {
							Intent intentPlaylistLoaded = new Intent();
						    intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						    intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							setCurrentPlaylist(loadedPlaylist);
						    intentPlaylistLoaded.putExtra(EXTRA_FILENAME,filename);
						    intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
						    localBroadcastManager.sendBroadcast(intentPlaylistLoaded);	
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);				
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set first, so isExpanding and isLoadingOrExpanding report true for the whole
				// job.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist compressedPlaylist=Audio283562_PlaylistManager.getCurrentPlaylist();
				if (compressedPlaylist != null) {
					String currentPlaylistId = compressedPlaylist.id;
					// The four ids name string arrays that are passed to expand in the order urls,
					// titles, descriptions, track types.
					final int streamUrlsResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressedPlaylist.id);				
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand or onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);
							String[] urls = resources.getStringArray(streamUrlsResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypeNames = resources.getStringArray(trackTypesResId);
							expander.ownerPath=compressedPlaylist.ownerPath;
							expander.storagePath=compressedPlaylist.storagePath;
							expander.ownerId=compressedPlaylist.ownerId;
							expander.description=compressedPlaylist.description;
							expandedPlaylist = expander.expand(
																urls, 
																titles,
																descriptions,
																trackTypeNames).toPlaylist();
						}
					}
					// A cancelled expander wins over any result, so a cancel gives
					// CANCELLED_EXPANDING even when a playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);				
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified and the current playlist is replaced before
							// the broadcast, so receivers see the expanded playlist.
							AudioService.notifyPlaylistExpanded(expandedPlaylist);
							
							Intent intentPlaylistExpanded = new Intent();
						    intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
						    intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
						    localBroadcastManager.sendBroadcast(intentPlaylistExpanded);	
							
							// The save runs on the same worker thread after the expanded broadcast
							// and moves the status to SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);				
						}
					}
				} else {
					// With no current playlist there is no id to report, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Recorded before the current playlist is read; savePlaylist sets SAVING again or
				// replaces it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist=Audio283562_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			// Runs on the main thread as the intent arrives, not after queued work, so the flags
			// reach a job already inside onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested=true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, including cancel, is still passed to super, which queues it;
		// onHandleIntent then does nothing for a cancel.
		return super.onStartCommand(intent,flags,startId);
	}
}
