package com.obtano.guccigangremix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules under the playlist jobs: m3u expansion, storage and its age check, shuffle, next / previous. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
	private static final String BASE = "http://127.0.0.1:8937/";

	private final Context app = RuntimeEnvironment.getApplication();
	private File www;

	@Before
	public void setUp() throws Exception {
		www = Files.createTempDirectory("www").toFile();
		Files.copy(new File("stubs/www/playlist.m3u").toPath(), new File(www, "playlist.m3u").toPath());
		write("mixed.m3u", "#EXTM3U\n\n#EXTINF:-1,Radio\nhttp://127.0.0.1:8937/live\n"
				+ "#EXTINF:3,Song\n/audio/song.mp3\nlive\nplain.ogg\n");
		System.setProperty("stubs.root", www.getPath());
		stubs.StubServer.start(8937);
	}

	@After
	public void tearDown() {
		stubs.StubServer.stop();
		System.clearProperty("stubs.root");
	}

	@Test
	public void expansionReplacesRemotePlaylistsByTheirEntries() {
		final Playlist shipped = expand(R.array.Audio283591_track_files, R.array.Audio283591_track_titles,
				R.array.Audio283591_track_descriptions, R.array.Audio283591_track_types);
		assertEquals(4, shipped.size());
		assertItem(shipped.getItem(0), "Remote Track", BASE + "audio/remote_track.mp3", AudioItem.MediaType.REMOTE);
		assertItem(shipped.getItem(1), "Live Stream", BASE + "live", AudioItem.MediaType.STREAM);
		assertItem(shipped.getItem(2), "Remote Playlist Track One", BASE + "audio/second_track.mp3", AudioItem.MediaType.REMOTE);
		assertItem(shipped.getItem(3), "Remote Playlist Track Two", BASE + "audio/third_track.mp3", AudioItem.MediaType.REMOTE);
		assertEquals("Tracks listed by a remote playlist", shipped.getItem(3).description);
		assertEquals(Audio283591.class.getName(), shipped.id);
		assertTrue(Playlist.isExpandable(app, R.array.Audio283591_track_types, R.array.Audio283591_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio283562_track_types, R.array.Audio283562_track_files));

		final Playlist mixed = expander().expand(new String[]{BASE + "mixed.m3u"}, new String[]{"Mix"},
				new String[]{"d"}, new String[]{"PLAYLIST"}).toPlaylist();
		assertEquals(4, mixed.size());
		assertItem(mixed.getItem(0), "Radio", BASE + "live", AudioItem.MediaType.STREAM);
		assertItem(mixed.getItem(1), "Song", BASE + "audio/song.mp3", AudioItem.MediaType.REMOTE);
		assertItem(mixed.getItem(2), "Mix 3", BASE + "live", AudioItem.MediaType.STREAM);
		assertItem(mixed.getItem(3), "Mix 4", BASE + "plain.ogg", AudioItem.MediaType.REMOTE);

		assertNull(expander().expand(new String[]{BASE + "missing.m3u"}, new String[]{"x"}, new String[]{"x"},
				new String[]{"PLAYLIST"}).toPlaylist());
		stubs.StubServer.stop();
		assertNull(expander().expand(new String[]{BASE + "playlist.m3u"}, new String[]{"x"}, new String[]{"x"},
				new String[]{"PLAYLIST"}).toPlaylist());
	}

	@Test
	public void storageRoundTripAndBrokenFiles() throws Exception {
		final Playlist playlist = assets();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		final long before = System.currentTimeMillis();
		new Playlist.PlaylistStorage(playlist).save(app, "list.json");

		final Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(app, "list.json");
		final Playlist loaded = storage.build(app);
		assertTrue(storage.startTime >= before && storage.startTime <= System.currentTimeMillis());
		assertTrue(loaded.isEqualTo(playlist));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Audio283562/playlist_769847_702461_283562", loaded.folder);
		assertItem(loaded.getItem(1), "Track Two", "track2.wav", AudioItem.MediaType.ASSET);
		assertEquals("A one-second tone (C5)", loaded.getItem(1).description);

		try {
			new Playlist.PlaylistStorage().load(app, "none.json");
			fail("a missing file loads");
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("{\"savedAt\":".getBytes("UTF-8"));
		}
		final Playlist.PlaylistStorage broken = new Playlist.PlaylistStorage();
		broken.load(app, "broken.json");
		assertTrue(broken.hasError());
		assertNull(broken.build(app));
	}

	@Test
	public void managerLoadsOnlyPlaylistsYoungerThanTheMaxAge() throws Exception {
		final Host host = new Host();
		final List<Intent> results = new ArrayList<>();
		final IntentFilter filter = new IntentFilter(Audio283591_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio283591_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent);
			}
		}, filter);
		new Playlist.PlaylistStorage(assets()).save(app, "list.json");

		assertEquals(PlaylistStatus.FRESH, load(host, results, 86400000L));
		assertEquals(3, Audio283591_PlaylistManager.getCurrentPlaylist().size());
		Thread.sleep(20);
		assertEquals(PlaylistStatus.STALE, load(host, results, 10L));
		assertEquals(PlaylistStatus.FRESH, load(host, results, 0L));
		assertTrue(app.deleteFile("list.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, load(host, results, 86400000L));
	}

	@Test
	public void shuffleKeepsTheItemsAndPutsTheCurrentOneFirst() {
		final Playlist playlist = assets();
		final Playlist original = assets();
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		assertTrue(playlist.hasSameItems(original));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Track Three", playlist.getCurrentItem().title);

		boolean reordered = false;
		for (int i = 0; i < 50 && !reordered; i++) {
			final Playlist shuffled = assets();
			shuffled.shuffle();
			assertTrue(shuffled.hasSameItems(original));
			assertEquals(-1, shuffled.getCurrentIndex());
			reordered = !shuffled.isSameAs(original);
		}
		assertTrue(reordered);
	}

	@Test
	public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
		final Playlist off = assets();
		assertTrue(off.next(Playlist.Advance.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());
		assertTrue(off.next(Playlist.Advance.COMPLETED));
		assertEquals(1, off.getCurrentIndex());
		off.setCurrentIndex(2);
		assertFalse(off.next(Playlist.Advance.MANUAL));
		assertFalse(off.next(Playlist.Advance.COMPLETED));
		assertEquals(2, off.getCurrentIndex());

		final Playlist one = assets();
		one.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		one.setCurrentIndex(1);
		assertTrue(one.next(Playlist.Advance.COMPLETED));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(Playlist.Advance.MANUAL));
		assertEquals(2, one.getCurrentIndex());
		assertTrue(one.next(Playlist.Advance.COMPLETED));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.next(Playlist.Advance.MANUAL));
		one.setCurrentIndex(0);
		assertFalse(one.previous());

		final Playlist all = assets();
		all.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		all.setCurrentIndex(2);
		assertTrue(all.next(Playlist.Advance.COMPLETED));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
		assertTrue(all.next(Playlist.Advance.MANUAL));
		assertEquals(0, all.getCurrentIndex());

		final Playlist empty = new Playlist();
		assertFalse(empty.next(Playlist.Advance.MANUAL));
		assertFalse(empty.previous());
		assertEquals(-1, empty.getCurrentIndex());
	}

	private PlaylistStatus load(Host host, List<Intent> results, long maxAge) {
		final int count = results.size();
		final Intent intent = new Intent(Audio283591_PlaylistManager.getActionPrefix() + "action.LOAD", null, app,
				Audio283591_PlaylistManager.class);
		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.FILENAME", "list.json");
		intent.putExtra("com.obtano.guccigangremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		app.startService(intent);
		host.until("load result", () -> results.size() > count);
		final String status = results.get(count).getStringExtra("com.obtano.guccigangremix.PlaylistManager.extra.STATUS");
		return status != null ? PlaylistStatus.valueOf(status) : PlaylistStatus.FRESH;
	}

	private Playlist assets() {
		final Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio283562/playlist_769847_702461_283562";
		builder.id = Audio283562.class.getName();
		return builder.loadResources(app, R.array.Audio283562_track_files, R.array.Audio283562_track_titles,
				R.array.Audio283562_track_descriptions, R.array.Audio283562_track_types).build();
	}

	private Playlist expand(int files, int titles, int descriptions, int types) {
		return expander().expand(app.getResources().getStringArray(files), app.getResources().getStringArray(titles),
				app.getResources().getStringArray(descriptions), app.getResources().getStringArray(types)).toPlaylist();
	}

	private static Playlist.PlaylistExpander expander() {
		return new Playlist.PlaylistExpander(Audio283591.class.getName(), "Remote");
	}

	private static void assertItem(AudioItem item, String title, String uri, AudioItem.MediaType type) {
		assertEquals(title, item.title);
		assertEquals(uri, item.uri);
		assertEquals(type, item.mediaType);
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(www, name).toPath(), text.getBytes("UTF-8"));
	}
}
