/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. The playlist being worked
 * on sits in a static field shared with callers through the static getter and setter, and a
 * successful load or expand replaces it. Every step records a status twice: in a volatile field
 * used for broadcasts, and in private shared preferences that the static readers poll without a
 * service reference. A cancel intent is caught in onStartCommand on the calling thread, so it can
 * flag the running storage or expander while the worker thread is still busy.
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

public class Audio283591_PlaylistManager extends IntentService {
  private static final String extra_PLAYLIST_ID = "com.obtano.guccigangremix.PlaylistManager.extra.PLAYLIST_ID";
  private static final String extra_FILENAME = "com.obtano.guccigangremix.PlaylistManager.extra.FILENAME";
  private static final String extra_FILES_RESOURCE_ID = "com.obtano.guccigangremix.PlaylistManager.extra.FILES_RES_ID";
  private static final String extra_TITLES_RESOURCE_ID = "com.obtano.guccigangremix.PlaylistManager.extra.TITLES_RES_ID";
  private static final String extra_DESCRIPTIONS_RESOURCE_ID = "com.obtano.guccigangremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String extra_TRACK_TYPES_RESOURCE_ID = "com.obtano.guccigangremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String extra_STATUS = "com.obtano.guccigangremix.PlaylistManager.extra.STATUS";
  private static final String extra_MAX_AGE_MILLISECS = "com.obtano.guccigangremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String extra_SAVE_AFTER_EXPANDING = "com.obtano.guccigangremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String action_LOAD = Audio283591_PlaylistManager.getActionPrefix() + "action.LOAD";
  private static final String action_SAVE = Audio283591_PlaylistManager.getActionPrefix() + "action.SAVE";
  private static final String action_EXPAND = Audio283591_PlaylistManager.getActionPrefix() + "action.EXPAND";
  private static final String action_CANCEL = Audio283591_PlaylistManager.getActionPrefix() + "action.CANCEL";
  private static final String broadcast_PLAYLIST_LOADED = Audio283591_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String broadcast_PLAYLIST_NOT_LOADED = Audio283591_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String broadcast_PLAYLIST_SAVED = Audio283591_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String broadcast_ERROR = Audio283591_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
  private static final String broadcast_PLAYLIST_EXPANDED = Audio283591_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  /**
   * Name of the private preferences file where setStatus writes the status name and readStatus
   * reads it back.
   */
  private static final String settings_PlaylistManager = "com.obtano.guccigangremix.Audio283591.PlaylistManager";
  
  private static final String settings_KEY_STATUS = "STATUS";

  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
   * nothing resets it, so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelRequested=false;

  /**
   * Held in a field rather than a local so onStartCommand and onDestroy can cancel an expansion
   * from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;

  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Replaced for every load and save, so a cancel always reaches the storage of the most recent
   * operation.
   */
  private volatile Playlist.PlaylistStorage storage;
  
  private static Playlist currentPlaylist;
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Returns UNKNOWN when the key has never been written; otherwise the stored string is the enum
   * name written by setStatus and is turned back into the constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {    
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(settings_PlaylistManager, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(settings_KEY_STATUS)) {
        status = PlaylistStatus.valueOf(settings.getString(settings_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }  
    }
    
    return status;
  }
  
  /**
   * These checks use the persisted status, so they reflect the last setStatus call even when no
   * service instance is running.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING; 
  }


  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAgeMillis > 0),
   * unlike the one-day default used when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(action_LOAD, null, context, Audio283591_PlaylistManager.class);
    intent.putExtra(extra_FILENAME, filename);
    intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }
  

  public Audio283591_PlaylistManager() {
    super("Audio283591_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();

    localBroadcastManager = LocalBroadcastManager.getInstance(this);      
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is not marked cancelled when the service is destroyed; any other load or
    // save work on storage is.
    if (status != PlaylistStatus.SAVING) {
      if (storage != null && (storage.isLoading() || storage.isSaving())) {
        storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;      
      }
    }
    if (expander != null && (expander.isExpanding() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  public static String getActionPrefix() {
    return "com.obtano.guccigangremix.Audio283591.PlaylistManager.";
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(extra_FILENAME);
        // defaults to one day
        final long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename fails before any storage is created; broadcastError adds the
        // filename extra only when it is non-null.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loadPlaylist returns, so a playlist that loaded fully is
          // still discarded if a cancel arrived during the load.
          if (cancelRequested || (storage != null && storage.isCancelled()) || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction(broadcast_PLAYLIST_LOADED);
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intentBroadcast.putExtra(extra_FILENAME, filename);
            intentBroadcast.putExtra(extra_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intentBroadcast);      
          } else {
            // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
            Intent intentBroadcast = new Intent();
            intentBroadcast.setAction(broadcast_PLAYLIST_NOT_LOADED);
            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);         
            intentBroadcast.putExtra(extra_STATUS, status.name());         
            intentBroadcast.putExtra(extra_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intentBroadcast);            
          }
        }
      } else if (action_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = currentPlaylist.id;
        Playlist expandedPlaylist = null;
        final boolean saveAfterExpanding;

        // All four ids must be supplied; a missing extra gives 0, which Resources.getStringArray
        // rejects with NotFoundException.
        final int filesResourceId = intent.getIntExtra(extra_FILES_RESOURCE_ID, 0);
        final int titlesResourceId = intent.getIntExtra(extra_TITLES_RESOURCE_ID, 0);
        final int descriptionsResourceId = intent.getIntExtra(extra_DESCRIPTIONS_RESOURCE_ID, 0);
        final int trackTypesResourceId = intent.getIntExtra(extra_TRACK_TYPES_RESOURCE_ID, 0);

        final String filename =  intent.getStringExtra(extra_FILENAME);
        // Only an empty filename turns saving off here; a null filename with the flag set still
        // reaches savePlaylist, which reports ERROR_SAVING.
        saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);

        if (cancelRequested) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
        } else {
          Resources resources = getResources();
          // If resources are null, expandedPlaylist stays null and the request ends as
          // ERROR_EXPANDING below.
          if (resources != null) {
            // The expander is stored before the arrays are read, so a cancel that arrives during
            // expand() can reach it.
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
            
            String[] files = resources.getStringArray(filesResourceId);
            String[] titles = resources.getStringArray(titlesResourceId);
            String[] descriptions = resources.getStringArray(descriptionsResourceId);
            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

            // The expanded playlist keeps the folder of the playlist it was built from.
            expander.ownerPath = currentPlaylist.ownerPath;

            expandedPlaylist = 
            expander.expand(files, titles, descriptions, trackTypes).toPlaylist(); 
          }
        }

        // A cancel raised during expand() wins over its result, even when a playlist came back.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          
        } else if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService gets the expanded playlist; the static current playlist is replaced with it
          // only after this call.
          AudioService.notifyPlaylistExpanded(expandedPlaylist);
          Intent intentBroadcast = new Intent();
          intentBroadcast.setAction(broadcast_PLAYLIST_EXPANDED);
          intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Qualified by the class name because the local variable currentPlaylist hides the
          // static field.
          Audio283591_PlaylistManager.currentPlaylist = expandedPlaylist;
          intentBroadcast.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
          localBroadcastManager.sendBroadcast(intentBroadcast);
          
          // The save runs after the EXPANDED broadcast, so receivers get that broadcast before the
          // SAVED or ERROR broadcast, and the status moves on to SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (action_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself; a null current playlist ends as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(extra_FILENAME));
      } else if (action_CANCEL.equals(action)) {
        
      }
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect at once instead
   * of waiting behind the running intent. The cancel intent is still passed to super, which queues
   * it for onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action_CANCEL.equals(action)) {
        cancelRequested = true;
        if (storage != null) {
          storage.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * The status extra comes from the field, so every caller sets the status before calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intentBroadcast = new Intent();
    intentBroadcast.setAction(broadcast_ERROR);
    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);         
    intentBroadcast.putExtra(extra_STATUS, status.name());
    if (filename != null) {         
      intentBroadcast.putExtra(extra_FILENAME, filename);
    }
    if (playlistId != null) {         
      intentBroadcast.putExtra(extra_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(intentBroadcast);            
  }
  
  /**
   * commit() writes synchronously, so the static readers see the new status as soon as this
   * returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences settings = getSharedPreferences(settings_PlaylistManager, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(settings_KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The storage wraps the playlist being saved, so a cancel or onDestroy during the save
      // targets this object.
      storage = new Playlist.PlaylistStorage(playlist);
      try {
        storage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(broadcast_PLAYLIST_SAVED);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(extra_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intentBroadcast);      
      } catch (IOException e) {
        // Any I/O failure during save ends as ERROR_SAVING with the filename in the error
        // broadcast.
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
      
    }
  }


  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // A fresh storage per load, so state from an earlier load or cancel does not carry over.
    storage = new Playlist.PlaylistStorage();
    Playlist playlist = null;

    try {
      // The time is taken before load(), so time spent loading does not count toward the age.
      long now = System.currentTimeMillis();
      storage.load(this, filename);
      // A cancel without an error leaves the status at LOADING and returns null; onHandleIntent
      // sees the cancelled storage and sets CANCELLED_LOADING.
      if (storage.isCancelled() || storage.hasError()) {
        // A file that does not parse is an error; a cancel is reported by the caller.
        if (storage.hasError()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } else {
        // Age of the stored data, using the start time kept by storage. With maxAgeMillis 86400000
        // and a startTime 90000000 ms before now, the age is over the limit and the result is
        // STALE. A negative age, from a start time later than now, is also STALE.
        long loadedAgeMillis = now - storage.startTime;
        if (maxAgeMillis > 0L && (loadedAgeMillis < 0L || loadedAgeMillis > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
        } else {
          playlist = storage.build(this);
          setStatus(PlaylistStatus.FRESH);
          
          // AudioService is told about the playlist before onHandleIntent stores it as the current
          // playlist.
          AudioService.notifyPlaylistLoaded(playlist);
        }
      }

    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so this catch must come first for a
      // missing file to give NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }
}
