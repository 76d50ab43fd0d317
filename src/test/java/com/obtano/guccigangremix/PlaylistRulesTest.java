/*
 * Checks the playlist model and the playlist manager services against a stub server that serves a
 * temporary folder. setUp copies the shipped playlist.m3u there, writes a mixed m3u beside it and
 * restarts the Host server on that folder. Tests that need a manager's result register a local
 * receiver with Host.received before starting the service, then wait for the broadcast with
 * host.until. The model tests build the three-track asset playlist through Host.assetPlaylist and
 * exercise expansion, JSON storage, shuffle and next/previous directly.
 */
package com.obtano.guccigangremix;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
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
	/**
	 * The key prefix of the extras every manager reads and broadcasts, such as STATUS and
	 * FILENAME.
	 */
	private static final String EXTRA = "com.obtano.guccigangremix.PlaylistManager.extra.";

	@Rule
	public final Host host = new Host();
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// A temporary folder lets the test write m3u files of its own; Host.after stops the server
		// and clears the root again.
		final File www = Files.createTempDirectory("www").toFile();
		Files.copy(new File("stubs/www/playlist.m3u").toPath(), new File(www, "playlist.m3u").toPath());
		// A blank line, titled entries (duration -1 and 3) and two bare lines, one relative path
		// and one plain file name.
		Files.write(new File(www, "mixed.m3u").toPath(), ("#EXTM3U\n\n#EXTINF:-1,Radio\nhttp://127.0.0.1:8937/live\n"
				+ "#EXTINF:3,Song\n/audio/song.mp3\nlive\nplain.ogg\n").getBytes("UTF-8"));
		Host.serve(www);
	}

	@Test
	public void expansionReplacesRemotePlaylistsByTheirEntries() {
		final Playlist shipped = expander().expand(strings(R.array.Audio283591_track_files),
				strings(R.array.Audio283591_track_titles), strings(R.array.Audio283591_track_descriptions),
				strings(R.array.Audio283591_track_types)).toPlaylist();
		// Four rows: the two direct entries plus the two tracks the remote playlist lists, which
		// replace its own entry.
		assertEquals(4, shipped.size());
		assertItem(shipped.getItem(0), "Remote Track", BASE + "audio/remote_track.mp3", AudioItem.MediaType.REMOTE);
		assertItem(shipped.getItem(1), "Live Stream", BASE + "live", AudioItem.MediaType.STREAM);
		assertItem(shipped.getItem(2), "Remote Playlist Track One", BASE + "audio/second_track.mp3", AudioItem.MediaType.REMOTE);
		assertItem(shipped.getItem(3), "Remote Playlist Track Two", BASE + "audio/third_track.mp3", AudioItem.MediaType.REMOTE);
		assertEquals("Tracks listed by a remote playlist", shipped.getItem(3).description);
		assertEquals(Audio283591.class.getName(), shipped.id);
		// Only the Audio283591 arrays contain an entry to expand; the asset arrays give false.
		assertTrue(Playlist.isExpandable(app, R.array.Audio283591_track_types, R.array.Audio283591_track_files));
		assertFalse(Playlist.isExpandable(app, R.array.Audio283562_track_types, R.array.Audio283562_track_files));

		final Playlist mixed = expander().expand(new String[]{BASE + "mixed.m3u"}, new String[]{"Mix"},
				new String[]{"d"}, new String[]{"PLAYLIST"}).toPlaylist();
		assertEquals(4, mixed.size());
		// Each EXTINF title names the line after it; a -1 duration entry comes out as a stream,
		// and /audio/song.mp3 resolves against the server root.
		assertItem(mixed.getItem(0), "Radio", BASE + "live", AudioItem.MediaType.STREAM);
		assertItem(mixed.getItem(1), "Song", BASE + "audio/song.mp3", AudioItem.MediaType.REMOTE);
		// Untitled lines take the playlist title and their 1-based position (Mix 3, Mix 4); the
		// bare name live resolves to the same stream address.
		assertItem(mixed.getItem(2), "Mix 3", BASE + "live", AudioItem.MediaType.STREAM);
		assertItem(mixed.getItem(3), "Mix 4", BASE + "plain.ogg", AudioItem.MediaType.REMOTE);

		// An m3u the server lacks gives a null playlist, and so does a stopped server.
		assertNull(expander().expand(new String[]{BASE + "missing.m3u"}, new String[]{"x"}, new String[]{"x"},
				new String[]{"PLAYLIST"}).toPlaylist());
		stubs.StubServer.stop();
		assertNull(expander().expand(new String[]{BASE + "playlist.m3u"}, new String[]{"x"}, new String[]{"x"},
				new String[]{"PLAYLIST"}).toPlaylist());
	}

	@Test
	public void storageRoundTripAndBrokenFiles() throws Exception {
		final Playlist playlist = Host.assetPlaylist();
		// Non-default shuffle, repeat and current index, so the round trip proves each one is
		// stored.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		final long before = System.currentTimeMillis();
		new Playlist.PlaylistStorage(playlist).save(app, "list.json");

		final Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(app, "list.json");
		final Playlist loaded = storage.build(app);
		// save stamps the current time, so startTime lies between the moment before saving and
		// now.
		assertTrue(storage.startTime >= before && storage.startTime <= System.currentTimeMillis());
		assertTrue(loaded.isEqualTo(playlist));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals("Audio283562/playlist_769847_702461_283562", loaded.folder);
		assertItem(loaded.getItem(1), "Track Two", "track2.wav", AudioItem.MediaType.ASSET);
		assertEquals("A one-second tone (C5)", loaded.getItem(1).description);

		try {
			// A missing file throws FileNotFoundException, while a truncated one loads with an
			// error flag and builds to null.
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
		final String prefix = Audio283591_PlaylistManager.getActionPrefix();
		final List<Intent> results = Host.received(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED");
		new Playlist.PlaylistStorage(Host.assetPlaylist()).save(app, "list.json");

		// A day of max age finds the file fresh, and the loaded three-track list becomes the
		// manager's current playlist.
		assertEquals(PlaylistStatus.FRESH, load(results, 86400000L));
		assertEquals(3, Audio283591_PlaylistManager.getCurrentPlaylist().size());
		Thread.sleep(20);
		// After a 20 ms sleep the file is older than 10 ms and reported STALE; a max age of 0
		// skips the check and gives FRESH.
		assertEquals(PlaylistStatus.STALE, load(results, 10L));
		assertEquals(PlaylistStatus.FRESH, load(results, 0L));
		assertTrue(app.deleteFile("list.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, load(results, 86400000L));
	}

	@Test
	public void eachManagerReportsAFileThatDoesNotParseAsALoadError() throws Exception {
		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("{\"savedAt\":".getBytes("UTF-8"));
		}
		// All four managers get the same truncated file, each under its own action prefix.
		final Intent[] loads = {Audio283562_PlaylistManager.createLoadIntent(app, "broken.json"),
				Audio283571_PlaylistManager.createLoadIntent(app, "broken.json"),
				Audio283591_PlaylistManager.createLoadIntent(app, "broken.json"),
				Audio283598_PlaylistManager.createLoadIntent(app, "broken.json")};
		for (Intent load : loads) {
			// The result action comes from the load action by replacing action.LOAD with
			// broadcast.PLAYLIST_NOT_LOADED; the receiver is registered before the service starts.
			final List<Intent> results = Host.received(load.getAction().replace("action.LOAD", "broadcast.PLAYLIST_NOT_LOADED"));
			app.startService(load);
			host.until(load.getAction() + " result", () -> results.size() == 1);
			assertEquals("ERROR_LOADING", results.get(0).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void eachManagerHandsTheExpandedPlaylistToThePlayer() {
		final AudioService player = host.service(AudioService.class);
		final Class<?>[] managers = {Audio283562_PlaylistManager.class, Audio283571_PlaylistManager.class,
				Audio283591_PlaylistManager.class, Audio283598_PlaylistManager.class};
		// The first manager gives its prefix through getPrefix, the other three through
		// getActionPrefix.
		final String[] prefixes = {Audio283562_PlaylistManager.getPrefix(), Audio283571_PlaylistManager.getActionPrefix(),
				Audio283591_PlaylistManager.getActionPrefix(), Audio283598_PlaylistManager.getActionPrefix()};
		for (int i = 0; i < managers.length; i++) {
			final Playlist.Builder builder = new Playlist.Builder(app);
			builder.id = Audio283591.class.getName();
			final Playlist compressed = builder.loadResources(app, R.array.Audio283591_track_files,
					R.array.Audio283591_track_titles, R.array.Audio283591_track_descriptions,
					R.array.Audio283591_track_types).build();
			// Every manager and the player are reset to the unexpanded list each round, so the
			// size-4 wait can only pass through the current manager's expansion.
			Audio283562_PlaylistManager.setCurrentPlaylist(compressed);
			Audio283571_PlaylistManager.setCurrentPlaylist(compressed);
			Audio283591_PlaylistManager.setCurrentPlaylist(compressed);
			Audio283598_PlaylistManager.setCurrentPlaylist(compressed);
			player.setPlaylist(compressed);
			app.startService(new Intent(prefixes[i] + "action.EXPAND", null, app, managers[i])
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio283591_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio283591_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio283591_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio283591_track_types));
			host.until(managers[i].getSimpleName() + "'s expanded list in the player", () -> player.getPlaylist().size() == 4);
		}
	}

	@Test
	public void shuffleKeepsTheItemsAndPutsTheCurrentOneFirst() {
		final Playlist playlist = Host.assetPlaylist();
		final Playlist original = Host.assetPlaylist();
		// With index 2 current, shuffling moves Track Three to the front and sets the index to 0.
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		assertTrue(playlist.hasSameItems(original));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Track Three", playlist.getCurrentItem().title);

		boolean reordered = false;
		// One random order can equal the original, so up to 50 shuffles are tried; with nothing
		// current the index stays -1.
		for (int i = 0; i < 50 && !reordered; i++) {
			final Playlist shuffled = Host.assetPlaylist();
			shuffled.shuffle();
			assertTrue(shuffled.hasSameItems(original));
			assertEquals(-1, shuffled.getCurrentIndex());
			reordered = !shuffled.isSameAs(original);
		}
		assertTrue(reordered);
	}

	@Test
	public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
		final Playlist off = Host.assetPlaylist();
		// A new playlist starts at -1, so any next goes to 0; previous at 0 fails and leaves the
		// index.
		assertTrue(off.next(Playlist.Advance.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		assertFalse(off.previous());
		assertEquals(0, off.getCurrentIndex());
		assertTrue(off.next(Playlist.Advance.COMPLETED));
		assertEquals(1, off.getCurrentIndex());
		off.setCurrentIndex(2);
		// At the last index with repeat off, both kinds of advance fail and the index stays 2.
		assertFalse(off.next(Playlist.Advance.MANUAL));
		assertFalse(off.next(Playlist.Advance.COMPLETED));
		assertEquals(2, off.getCurrentIndex());

		final Playlist one = Host.assetPlaylist();
		one.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		one.setCurrentIndex(1);
		// Under ONE_TRACK a completion replays the same index, while a manual next still moves on
		// and fails at the end.
		assertTrue(one.next(Playlist.Advance.COMPLETED));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(Playlist.Advance.MANUAL));
		assertEquals(2, one.getCurrentIndex());
		assertTrue(one.next(Playlist.Advance.COMPLETED));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.next(Playlist.Advance.MANUAL));
		one.setCurrentIndex(0);
		assertFalse(one.previous());

		final Playlist all = Host.assetPlaylist();
		all.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: from 2 forward to 0 and from 0 back to 2.
		assertTrue(all.next(Playlist.Advance.COMPLETED));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
		assertTrue(all.next(Playlist.Advance.MANUAL));
		assertEquals(0, all.getCurrentIndex());

		// An empty playlist refuses every move and keeps -1.
		final Playlist empty = new Playlist();
		assertFalse(empty.next(Playlist.Advance.MANUAL));
		assertFalse(empty.previous());
		assertEquals(-1, empty.getCurrentIndex());
	}

	private PlaylistStatus load(List<Intent> results, long maxAge) {
		// Counts the broadcasts first so only the one this load produces is read; a result without
		// STATUS counts as FRESH.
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

	private String[] strings(int array) {
		return app.getResources().getStringArray(array);
	}

	private static Playlist.PlaylistExpander expander() {
		// The first argument becomes the playlist id, as the shipped expansion's id check shows.
		return new Playlist.PlaylistExpander(Audio283591.class.getName(), "Remote");
	}

	private static void assertItem(AudioItem item, String title, String uri, AudioItem.MediaType type) {
		assertEquals(title, item.title);
		assertEquals(uri, item.uri);
		assertEquals(type, item.mediaType);
	}
}
