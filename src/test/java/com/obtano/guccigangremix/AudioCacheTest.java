package com.obtano.guccigangremix;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the row context menu of Audio283591's remote track downloads, plays, deletes and keeps cached copies. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String TRACK = "http://127.0.0.1:8937/audio/remote_track.mp3";
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, PLAY_CACHED = 14, PAUSE = 16, STOP = 17, RESTART = 18, DELETE = 19;

	private final Context app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio283591> controller;
	private Audio283591 screen;
	private AudioCacheService cache;

	@Before
	public void setUp() {
		stubs.StubServer.start(8937);
		freshProcess();
		open();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		stubs.StubServer.stop();
	}

	private static void freshProcess() {
		Audio283591_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.putCacheMap(CACHE_FILE, null);
		AudioCacheService.putCacheMap("Audio283591_cache.dat", null);
	}

	private void open() {
		host = new Host();
		cache = host.service(AudioCacheService.class);
		controller = Robolectric.buildActivity(Audio283591.class).setup();
		screen = controller.get();
		final RecyclerView recycler = screen.findViewById(R.id.recycler);
		host.until("rows", () -> recycler.findViewHolderForAdapterPosition(0) != null);
	}

	private boolean select(int group) {
		final RecyclerView recycler = screen.findViewById(R.id.recycler);
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				return screen.onContextItemSelected(item);
			}
		}
		return false;
	}

	private File download() {
		assertTrue(select(DOWNLOAD));
		return downloaded();
	}

	private File downloaded() {
		host.until("download", () -> cache.getItem(TRACK).status == CacheItem.Status.DOWNLOADED);
		return new File(cache.getItemPath(TRACK));
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private MediaPlayer mediaPlayer() {
		return ReflectionHelpers.getField(player(), "player");
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static byte[] served() throws Exception {
		return Files.readAllBytes(new File("stubs/www/audio/remote_track.mp3").toPath());
	}

	@Test
	public void downloadStoresTheTrackInTheCacheFolderAndClearsTheNotification() throws Exception {
		assertTrue(select(DOWNLOAD));
		assertNotNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

		final File file = downloaded();
		assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
		assertArrayEquals(served(), Files.readAllBytes(file.toPath()));
		assertTrue(cache.isInCache(TRACK));
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedFile() {
		assertTrue(select(DOWNLOAD_AND_PLAY));
		final DataSource cached = DataSource.toDataSource(cache.getItemPath(TRACK));
		ShadowMediaPlayer.addMediaInfo(cached, new ShadowMediaPlayer.MediaInfo(5000, 0));
		host.until("playing", () -> player().isPlaying());
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(TRACK).status);
		assertEquals(cached, shadowOf(mediaPlayer()).getDataSource());
	}

	@Test
	public void deleteCachedRemovesTheFileAndResetsTheItem() {
		final File file = download();
		assertTrue(select(DELETE));
		host.until("deleted", () -> !file.exists() && cache.getItem(TRACK).status == CacheItem.Status.READY);
		assertFalse(cache.isInCache(TRACK));
	}

	@Test
	public void cachedRowPlaysPausesRestartsAndStops() {
		final File file = download();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));

		assertTrue(select(PLAY_CACHED));
		host.until("playing", () -> player().isPlaying());
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(mediaPlayer()).getDataSource());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(player().getCurrentPosition() > 0);

		assertTrue(select(PAUSE));
		host.until("paused", () -> player().isPaused());
		assertTrue(select(RESTART));
		host.until("rewound", () -> player().getCurrentPosition() == 0);
		assertTrue(select(STOP));
		host.until("stopped", () -> player().isStopped());
	}

	@Test
	public void theCacheIsSavedAndLoadedBackByAFreshService() {
		download();
		host.until("saved", () -> app.getFileStreamPath(CACHE_FILE).length() > 0);
		controller.pause().stop().destroy();
		freshProcess();

		open();
		host.until("loaded", () -> cache.isInCache(TRACK));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(TRACK).status);
		assertTrue(select(PLAY_CACHED));
	}

	@Test
	public void failedDownloadsEndInErrorWithTheirMessageAndLeaveNoNotification() {
		final List<String> messages = new ArrayList<>();
		final IntentFilter errors = new IntentFilter("com.obtano.guccigangremix.AudioCache.broadcast.ERROR");
		errors.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getStringExtra("com.obtano.guccigangremix.extra.FILE") + " "
						+ intent.getStringExtra("com.obtano.guccigangremix.extra.ERROR_MESSAGE"));
			}
		}, errors);

		stubs.StubServer.stop();
		assertTrue(select(DOWNLOAD));
		host.until("unreachable", () -> messages.size() == 1);
		assertEquals(CacheItem.Status.ERROR, cache.getItem(TRACK).status);
		assertTrue(messages.get(0), messages.get(0).startsWith(TRACK + " java.net.ConnectException"));
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

		stubs.StubServer.start(8937);
		final String page = "http://127.0.0.1:8937/7.html";
		app.startService(new Intent("com.obtano.guccigangremix.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra("com.obtano.guccigangremix.extra.FROM_URI", page));
		host.until("refused", () -> messages.size() == 2);
		assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
		assertEquals(page + " " + app.getString(R.string.download_error_mime_type, "text/html"), messages.get(1));
		assertFalse(new File(cache.getItemPath(page)).exists());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(select(DOWNLOAD));
		host.pump();
		assertEquals(CacheItem.Status.ERROR, cache.getItem(TRACK).status);
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}
}
