/*
 * Owns one MediaPlayer and drives it through the tracks of one Playlist. Start intents reach
 * onStartCommand and go to play, togglePause, stop, or a playlist step followed by playCurrent.
 * playCurrent releases any old player, picks the asset, a cached file or the network address, and
 * prepares asynchronously. The player's callbacks then start playback, move on at completion or
 * end in failure. Every state change goes through setState, which copies the state into the
 * playlist and broadcasts it. A static weak reference to the running instance lets
 * notifyPlaylistLoaded hand over a reloaded playlist on the main thread.
 */
package com.obtano.guccigangremix;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started with the play, pause, stop,
 * previous and next actions, bound with the START action, and reports its state to the screens
 * through local broadcasts (category DEFAULT).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {
    private static final String TAG = "AudioService";

    public static final String ACTION_PLAY = "com.obtano.guccigangremix.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.obtano.guccigangremix.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.obtano.guccigangremix.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.obtano.guccigangremix.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.obtano.guccigangremix.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.obtano.guccigangremix.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.obtano.guccigangremix.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.obtano.guccigangremix.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.obtano.guccigangremix.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.obtano.guccigangremix.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.obtano.guccigangremix.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.obtano.guccigangremix.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.obtano.guccigangremix.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.obtano.guccigangremix.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.obtano.guccigangremix.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.obtano.guccigangremix.extra.ERROR_MESSAGE";

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped is also the state after a
     * failure or after the playlist runs out.
     */
    public enum State {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    /**
     * The running service, so the playlist managers can hand it a reloaded playlist.
     */
    private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

    /**
     * Sent back with every state broadcast. The screens always set it to 0.
     */
    public int playerType = 0;

    /**
     * Lets notifyPlaylistLoaded run replacePlaylist on the main thread, whatever thread the notify
     * call comes from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    private Playlist playlist;
    /**
     * Used when there is no playlist or the playlist's repeatMode is null; setRepeatMode writes
     * both.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean resumeEnabled = false;

    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private boolean streaming;

    /**
     * Item and position where playback was last stopped; used when resume is enabled.
     */
    private AudioItem stoppedItem;
    /**
     * -1 until stop saves the position of a prepared player.
     */
    private int stoppedPosition = -1;
    /**
     * Position to seek to once the next player is prepared. Only values above 0 are used, and
     * onPrepared sets it back to -1 after one use.
     */
    private int resumePosition = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set on creation so the static notify calls can reach this service.
        instance = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points here, so a newer instance stays reachable.
        if (instance.get() == this) {
            instance = new WeakReference<AudioService>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action changes nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Each command may update playerType; without the extra the previous value is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // -1 when the intent has no index, which play turns into the playlist's current
                // index.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                togglePause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // The new current item is loaded only when the playlist reports a move.
                if (playlist != null && playlist.previous()) {
                    playCurrent();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.next(Playlist.Advance.MANUAL)) {
                    playCurrent();
                }
            }
        }
        // The system does not recreate the service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * These return the action strings that onStartCommand handles.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when there is no playlist or it has no shuffle mode.
        return (playlist != null && playlist.shuffleMode != null)
                ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode takes precedence over the service's field.
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        // Also written into the current playlist. A playlist set later through setPlaylist keeps
        // its own mode.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * Playing a track from the network (neither an asset nor a cached copy).
     */
    public boolean isStreaming() {
        // False while preparing or paused, even for a network track.
        return state == State.Playing && streaming;
    }

    /**
     * A track is loaded and ready: playing or paused.
     */
    public boolean isPrepared() {
        // Preparing does not count, so getDuration, getCurrentPosition and seekTo never touch a
        // player that is still preparing.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * The item last given to the player, else the playlist's current item; null without either.
     */
    public AudioItem getCurrentItem() {
        // currentItem is not cleared by stop or failure, so the last track is still returned
        // afterwards.
        if (currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        final AudioItem item = getCurrentItem();
        // Empty while stopped, so the broadcasts sent on stop and at the end of the playlist clear
        // the now-playing text.
        if (item == null || state == State.Stopped) {
            return "";
        }
        return nameOf(item);
    }

    private static String nameOf(AudioItem item) {
        // Falls back to the uri when the title is null or empty.
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    /**
     * @return The duration in milliseconds, or -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * @return The position in milliseconds, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    /**
     * A playlist manager loaded this playlist again. When it has the id of the playlist being
     * played, the service takes it over and keeps its current item.
     */
    public static void notifyPlaylistLoaded(final Playlist newPlaylist) {
        // Does nothing when no service is running or no playlist is given.
        final AudioService service = instance.get();
        if (service == null || newPlaylist == null) {
            return;
        }
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                service.replacePlaylist(newPlaylist);
            }
        });
    }

    /**
     * The same for a playlist a manager expanded again.
     */
    public static void notifyPlaylistExpanded(final Playlist playlist) {
        notifyPlaylistLoaded(playlist);
    }

    private void replacePlaylist(Playlist newPlaylist) {
        // Only a different object with the same non-null id as the current playlist is taken;
        // anything else leaves the service as it is.
        if (playlist == null || playlist == newPlaylist || playlist.id == null
                || !playlist.id.equals(newPlaylist.id)) {
            return;
        }
        final AudioItem item = currentItem;
        // While stopped, the new playlist keeps its own current index.
        if (item != null && state != State.Stopped) {
            int index = newPlaylist.indexOf(item);
            // If indexOf finds nothing, a second lookup by uri alone is tried.
            if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
            }
            // A playlist without the item being played is not taken.
            if (!newPlaylist.isValidIndex(index)) {
                return;
            }
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes over the service's state, just as setState would have written it.
        newPlaylist.state = state;
        playlist = newPlaylist;
    }

    private void play(int index) {
        // Without a playlist the screens get an error broadcast instead of playback.
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // A negative index means the current one. A playlist whose current index is -1 starts at
        // 0, since max(-1, 0) is 0.
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // An out-of-range index is ignored, with no broadcast.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        final AudioItem item = playlist.getItem(index);
        // matches compares uri and media type, so the same track at another index also counts as
        // loaded.
        if (player != null && item.matches(currentItem)) {
            // The track already loaded: a paused one resumes, a playing or preparing one goes on.
            if (state == State.Paused) {
                playlist.setCurrentIndex(index);
                player.start();
                setState(State.Playing);
                return;
            } else if (state == State.Playing || state == State.Preparing) {
                playlist.setCurrentIndex(index);
                return;
            }
        }
        // Any other case (a different track, no player, or a stopped one) rebuilds the player.
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * Loads the playlist's current item into a new player and prepares it.
     */
    private void playCurrent() {
        // The old player is released first, and its listeners are cleared, so it can no longer
        // call back.
        releasePlayer();
        final AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        // An empty playlist or one with no current item ends in Stopped without an error.
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        // The saved position is used only when resume is on and this is the track that was
        // stopped. For example, stopping track X at 42000 ms and playing X again seeks to 42000
        // once prepared.
        resumePosition = (resumeEnabled && AudioItem.areSame(item, stoppedItem)) ? stoppedPosition : -1;
        currentItem = item;
        // Reset for every track; only the network branch below sets it.
        streaming = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are paths relative to the playlist's folder inside the assets.
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed even when setDataSource throws.
                    closeQuietly(fd);
                }
            } else {
                // When AudioCacheService has a copy, it is played from disk instead of the
                // network.
                final String cached = AudioCacheService.cachedPathFor(this, item.uri);
                if (cached != null) {
                    player.setDataSource(cached);
                } else {
                    streaming = true;
                    player.setDataSource(item.uri);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any failure while setting the source releases the player, sets Stopped and
            // broadcasts an error; nothing is prepared.
            Log.w(TAG, "Unable to play " + item.uri, e);
            failed(item);
            return;
        }

        // Listeners learn the new index before the Preparing state and the new text.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED)
                .putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        setState(State.Preparing);
        broadcastNowPlayingText();
        try {
            // Returns at once; onPrepared or onError carries on from here.
            player.prepareAsync();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Unable to prepare " + item.uri, e);
            failed(item);
        }
    }

    /**
     * The player holds its own copy of the descriptor, so a failed close does not stop playback.
     */
    private static void closeQuietly(AssetFileDescriptor fd) {
        try {
            fd.close();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to close " + fd, e);
        }
    }

    private void togglePause() {
        // Without a player nothing happens; a player that is Preparing is also left alone.
        if (player == null) {
            return;
        }
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        // Only a prepared player saves its position, so stopping during preparation keeps the
        // earlier stopped item and position.
        if (isPrepared()) {
            stoppedItem = currentItem;
            stoppedPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(State.Stopped);
        broadcastNowPlayingText();
        // Stops the started service; a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    /**
     * The shared end of every playback failure: no player, Stopped state, then an error naming the
     * track.
     */
    private void failed(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.error_unable_to_play_track, nameOf(item)));
    }

    private void releasePlayer() {
        if (player != null) {
            // Listeners are cleared before release so the released player cannot reach the
            // service.
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnSeekCompleteListener(null);
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mediaPlayer != player) {
            return;
        }
        // The seek is issued before start; onSeekComplete then broadcasts the new position.
        if (resumePosition > 0) {
            player.seekTo(resumePosition);
            resumePosition = -1;
        }
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // When the playlist moves to another item it is loaded; otherwise playback ends here.
        if (playlist != null && playlist.next(Playlist.Advance.COMPLETED)) {
            playCurrent();
        } else {
            // Clearing stoppedItem keeps a finished track from resuming at an old stop position.
            stoppedItem = null;
            releasePlayer();
            setState(State.Stopped);
            broadcastNowPlayingText();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player && currentItem != null) {
            Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " for " + currentItem.uri);
            failed(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Only seeks on the current, prepared player are reported.
        if (mediaPlayer == player && isPrepared()) {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
        }
    }

    private void setState(State newState) {
        state = newState;
        // The state is also written into the playlist before it is broadcast with the player type.
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
