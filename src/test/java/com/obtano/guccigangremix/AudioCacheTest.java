package com.obtano.guccigangremix;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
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
	/**
	 * This is the first row's track on the stub server, and also the key the cache uses for its
	 * item.
	 */
	private static final String TRACK = "http://127.0.0.1:8937/audio/remote_track.mp3";
	/**
	 * The cache file in app storage, read back by saved.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * These are the group numbers handed to Host.contextItem for row 0's context menu.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, PLAY_CACHED = 14, PAUSE = 16, STOP = 17, RESTART = 18, DELETE = 19;

	@Rule
	public final Host host = new Host();
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio283591> controller;
	private Audio283591 screen;
	private AudioCacheService cache;

	@Before
	public void open() {
		cache = host.service(AudioCacheService.class);
		controller = host.start(Audio283591.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		// Tests that close the screen themselves call open again before they end, so there is
		// always a controller for this to close.
		controller.pause().stop().destroy();
	}

	/** Picks the remote track's context menu entry of that group. */
	private boolean select(int group) {
		return screen.onContextItemSelected(Host.contextItem(screen, 0, group));
	}

	private File download() {
		assertTrue(select(DOWNLOAD));
		return downloaded();
	}

	private File downloaded() {
		// Polls until the item is DOWNLOADED, then returns the file at the path the cache reports.
		host.until("download", () -> cache.getItem(TRACK).status == CacheItem.Status.DOWNLOADED);
		return new File(cache.getItemPath(TRACK));
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private MediaPlayer mediaPlayer() {
		// Reads AudioService's private field named player by reflection, so renaming that field
		// breaks these tests.
		return ReflectionHelpers.getField(player(), "player");
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static byte[] served() throws Exception {
		// The bytes the stub server serves for TRACK, read relative to the working directory.
		return Files.readAllBytes(new File("stubs/www/audio/remote_track.mp3").toPath());
	}

	@Test
	public void downloadStoresTheTrackInTheCacheFolderAndClearsTheNotification() throws Exception {
		// The download notification must be present while the download runs and gone once it ends.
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
		host.until("playing", () -> player().isPlaying());
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(TRACK).status);
		// After download-and-play the player's source must be the cached file, not the URL.
		assertEquals(DataSource.toDataSource(cache.getItemPath(TRACK)), shadowOf(mediaPlayer()).getDataSource());
	}

	@Test
	public void deleteCachedRemovesTheFileAndResetsTheItem() {
		final File file = download();
		assertTrue(select(DELETE));
		// Deleting puts the item back to READY instead of removing it.
		host.until("deleted", () -> !file.exists() && cache.getItem(TRACK).status == CacheItem.Status.READY);
		assertFalse(cache.isInCache(TRACK));
	}

	@Test
	public void cachedRowPlaysPausesRestartsAndStops() {
		final File file = download();
		assertTrue(select(PLAY_CACHED));
		host.until("playing", () -> player().isPlaying());
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(mediaPlayer()).getDataSource());
		// Advancing the main looper by 1.5 seconds must move the position past zero, so that
		// RESTART has something to rewind.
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
		// The test waits for a nonempty cache file before closing, so the reload sees this
		// download.
		host.until("saved", () -> app.getFileStreamPath(CACHE_FILE).length() > 0);
		controller.pause().stop().destroy();
		// The new process's service and screen can know the item only by reading the file back.
		host.freshProcess();
		open();
		host.until("loaded", () -> cache.isInCache(TRACK));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(TRACK).status);
		assertTrue(select(PLAY_CACHED));
	}

	@Test
	public void aDownloadMadeBeforeTheCacheFileIsChosenIsKept() {
		// The download is started directly on the service, before any cache file is chosen. After
		// reopening, the item must keep the same path.
		withoutScreen();
		app.startService(new Intent("com.obtano.guccigangremix.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra("com.obtano.guccigangremix.extra.FROM_URI", TRACK));
		final File file = downloaded();
		open();
		assertTrue(cache.isInCache(TRACK));
		assertEquals(file.getPath(), cache.getItemPath(TRACK));
	}

	@Test
	public void aChangeMadeWhileTheCacheIsSavingIsSavedByTheNextSave() throws Exception {
		withoutScreen();
		// Collects whichever of LOADED or FILE_NOT_FOUND the first read of the cache file sends.
		final List<Intent> loaded = Host.received("com.obtano.guccigangremix.AudioCacheLoader.broadcast.LOADED",
				"com.obtano.guccigangremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		cache.setCurrentItem(CACHE_FILE);
		host.until("cache file read", () -> loaded.size() == 1);
		cache.setStatus(TRACK, CacheItem.Status.QUEUED);
		// The sleeps space each status change in time from the save requests around it.
		Thread.sleep(5);
		final Intent save = new Intent("com.obtano.guccigangremix.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra("com.obtano.guccigangremix.extra.ONLY_IF_CHANGED", true);
		// onStartCommand is called directly, with start ids 1 and 2. The saver intent it starts is
		// then handled by a hand-built AudioCacheSaver, so the test decides when the write
		// happens.
		cache.onStartCommand(save, 0, 1);
		// The saver writes the file; its SAVED reply waits on the main looper while the status changes again.
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// The first save holds QUEUED. DOWNLOADING is set before the main looper is idled, so the
		// saver's reply is handled after that change.
		assertEquals(CacheItem.Status.QUEUED, saved(TRACK));
		Thread.sleep(5);
		cache.setStatus(TRACK, CacheItem.Status.DOWNLOADING);
		shadowOf(Looper.getMainLooper()).idle();

		// The second ONLY_IF_CHANGED save must still write, because the status changed after the
		// first save.
		cache.onStartCommand(save, 0, 2);
		host.until("the later status saved", () -> saved(TRACK) == CacheItem.Status.DOWNLOADING);
		open();
	}

	/** Closes the screen and starts a fresh process whose cache service has chosen no cache file yet. */
	private void withoutScreen() {
		controller.pause().stop().destroy();
		host.freshProcess();
		cache = host.service(AudioCacheService.class);
	}

	private CacheItem.Status saved(String uri) throws Exception {
		// A fresh AudioCacheMap reads the file itself, apart from the service's own state.
		final AudioCacheMap map = new AudioCacheMap(null);
		try (InputStream in = app.openFileInput(CACHE_FILE)) {
			map.readFrom(in);
		}
		return map.getStatus(uri);
	}

	@Test
	public void failedDownloadsEndInErrorWithTheirMessageAndLeaveNoNotification() {
		final List<Intent> errors = Host.received("com.obtano.guccigangremix.AudioCache.broadcast.ERROR");
		// With the server stopped the connection fails. message joins the FILE and ERROR_MESSAGE
		// extras with a space, e.g. TRACK followed by java.net.ConnectException.
		stubs.StubServer.stop();
		assertTrue(select(DOWNLOAD));
		host.until("unreachable", () -> errors.size() == 1);
		assertEquals(CacheItem.Status.ERROR, cache.getItem(TRACK).status);
		final String unreachable = message(errors.get(0));
		assertTrue(unreachable, unreachable.startsWith(TRACK + " java.net.ConnectException"));
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

		stubs.StubServer.start(8937);
		// The status page is served as text/html, so the download is refused by MIME type and
		// leaves no file at the item's path.
		final String page = "http://127.0.0.1:8937/7.html";
		app.startService(new Intent("com.obtano.guccigangremix.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra("com.obtano.guccigangremix.extra.FROM_URI", page));
		host.until("refused", () -> errors.size() == 2);
		assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
		assertEquals(page + " " + app.getString(R.string.download_error_mime_type, "text/html"), message(errors.get(1)));
		assertFalse(new File(cache.getItemPath(page)).exists());

		// With no active network the menu download also ends in ERROR. pump is used because no
		// error broadcast is awaited.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(select(DOWNLOAD));
		host.pump();
		assertEquals(CacheItem.Status.ERROR, cache.getItem(TRACK).status);
		assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
	}

	private static String message(Intent error) {
		return error.getStringExtra("com.obtano.guccigangremix.extra.FILE") + " "
				+ error.getStringExtra("com.obtano.guccigangremix.extra.ERROR_MESSAGE");
	}
}
