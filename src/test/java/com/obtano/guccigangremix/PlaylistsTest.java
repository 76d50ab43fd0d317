/*
 * Drives the two playlist activities, Audio283562 and Audio283591, through the Host rule and
 * checks rows, context menus, shuffle and repeat modes, the track cursor and the saved playlist.
 * Each check reads state as the app leaves it: row texts from the RecyclerView, modes from a
 * shared preferences file, the save state from Audio283591_PlaylistManager.readStatus and the JSON
 * file itself. Loading, expansion from the local server on port 8937 and saving run
 * asynchronously, so tests poll with host.until. Where a save must be proven, SAVED_FILE is
 * deleted first so that its reappearance shows a fresh write.
 */
package com.obtano.guccigangremix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the playlist screens: rows and their context menu (a row tap plays: PlaybackTest), shuffle / repeat, cursor, refresh, load / save. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	/**
	 * File Audio283591 saves its playlist to and loads it from; deleting it forces either a fresh
	 * save or, on restart, a new expansion from the server.
	 */
	private static final String SAVED_FILE = "Audio283591_playlist.json";
	/**
	 * The rows Audio283591 shows once expanded from the server, in order; the last two come from
	 * the remote playlist.
	 */
	private static final List<String> EXPANDED = Arrays.asList("Remote Track", "Live Stream",
			"Remote Playlist Track One", "Remote Playlist Track Two");

	@Rule
	public final Host host = new Host();
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void eachScreenShowsItsTracksAndALongPressOpensTheRowContextMenu() {
		// Context menu entries in display order: an Audio283562 row shows the first five, an
		// expanded Audio283591 row all seven.
		final List<String> menu = Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
				"Set as alarm sound", "Share", "Download and play", "Download");
		final Activity assets = host.open(Audio283562.class);
		assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), texts(assets, R.id.row_title));
		assertEquals(Arrays.asList("A one-second tone (A4)", "A one-second tone (C5)", "A one-second tone (E5)"),
				texts(assets, R.id.row_description));
		assertTrue(Host.row(assets, 0).performLongClick());
		assertEquals(menu.subList(0, 5), latestMenuTitles());

		final Activity remote = openExpanded();
		assertEquals("Tracks listed by a remote playlist", texts(remote, R.id.row_description).get(3));
		assertTrue(Host.row(remote, 0).performLongClick());
		assertEquals(menu, latestMenuTitles());
	}

	@Test
	public void shuffleButtonAndSubmenuStoreTheModeAndReorder() {
		otherListInPlayer();
		final Activity screen = host.open(Audio283562.class);
		final ImageView indicator = screen.findViewById(R.id.indicator_shuffle);
		// Tint of the indicator in sequential mode, kept to prove that shuffle changes it and
		// sequential mode restores it.
		final Object sequentialFilter = indicator.getColorFilter();
		// The prev/next test shows three nexts and a prev ending on index 1, so these three nexts
		// leave the cursor on index 2, Track Three, which the shuffled list then starts with.
		for (int i = 0; i < 3; i++) {
			screen.findViewById(R.id.next).performClick();
		}

		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(sequentialFilter, indicator.getColorFilter());
		assertEquals("Track Three", texts(screen, R.id.row_title).get(0));
		assertTrue(checked(screen, R.id.shuffle_mode_on));

		// Goes through onOptionsItemSelected, the same path a tapped submenu item takes, and must
		// return the mode to SEQUENTIAL.
		screen.onOptionsItemSelected(Host.option(screen, R.id.shuffle_mode_off));
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		assertEquals(sequentialFilter, indicator.getColorFilter());
		assertTrue(checked(screen, R.id.shuffle_mode_off));
	}

	@Test
	public void repeatButtonCyclesAndSubmenuSetsTheMode() {
		final Activity screen = host.open(Audio283591.class);
		final View button = screen.findViewById(R.id.indicator_repeat);
		// Each click advances one step: ONE_TRACK, then ALL_TRACKS, then OFF, each with its stored
		// name and toast.
		final String[][] cycle = {{"ONE_TRACK", "Repeating the current song"}, {"ALL_TRACKS", "Repeating all songs"},
				{"OFF", "Repeat is off"}};
		// ALL_TRACKS and OFF share one drawable, so only the stored mode and the toast tell those
		// two steps apart.
		final int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
				R.drawable.ic_repeat_black_24dp};
		final int[] checkedIds = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
		for (int i = 0; i < cycle.length; i++) {
			button.performClick();
			assertEquals(cycle[i][0], modes().getString("REPEAT_MODE", null));
			assertEquals(cycle[i][1], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
			assertTrue(checked(screen, checkedIds[i]));
		}

		host.until("expanded playlist", () -> texts(screen, R.id.row_title).equals(EXPANDED));
		// The cycle ended on OFF; choosing repeat_mode_all sets ALL_TRACKS directly and makes that
		// item the checked one.
		screen.onOptionsItemSelected(Host.option(screen, R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		assertTrue(checked(screen, R.id.repeat_mode_all));
	}

	@Test
	public void prevAndNextMoveTheCursorWithoutPlaybackAndNeedAPlaylist() {
		otherListInPlayer();
		final Activity screen = host.open(Audio283562.class);
		// Three nexts and one prev land the cursor on index 1, and none of these clicks starts a
		// service.
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.next).performClick();
		screen.findViewById(R.id.prev).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());
		// Only play starts AudioService; its ACTION_PLAY intent carries the cursor's index, 1
		// here, and -1 would mean the extra is missing.
		screen.findViewById(R.id.play).performClick();
		assertEquals(1, startedService(AudioService.ACTION_PLAY).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));

		// Built with Robolectric directly and clicked right after setup, before any playlist is
		// loaded, so next and prev each answer with the "No playlist" toast.
		final Activity empty = Robolectric.buildActivity(Audio283591.class).setup().get();
		empty.findViewById(R.id.next).performClick();
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
		// Clearing the toast means the next assertion only passes if prev shows its own.
		ShadowToast.reset();
		empty.findViewById(R.id.prev).performClick();
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsFromTheServerAndSaves() {
		final Activity screen = openExpanded();
		// The first save is awaited before the delete, so the file can only reappear through the
		// refresh.
		host.until("saved", () -> status() == PlaylistStatus.SAVED);
		assertTrue(app.getFileStreamPath(SAVED_FILE).delete());

		final MenuItem refresh = Host.option(screen, R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// The refresh item's action view stays expanded while the refresh runs and collapses once
		// it has finished and the queue is pumped.
		assertTrue(refresh.isActionViewExpanded());
		host.until("saved again", () -> status() == PlaylistStatus.SAVED && app.getFileStreamPath(SAVED_FILE).exists());
		host.pump();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(EXPANDED, texts(screen, R.id.row_title));
		// The file written by the refresh holds four tracks, one per row of EXPANDED.
		assertEquals(4, stored().size());
	}

	@Test
	public void savedPlaylistIsLoadedOnStartAndRestartAndAMissingFileIsExpanded() throws Exception {
		// A one-track playlist saved before start means the screen must show "Saved Track" from
		// the file instead of expanding.
		save("Saved Track");
		final ActivityController<Audio283591> controller = host.start(Audio283591.class);
		final Activity screen = controller.get();
		host.until("saved playlist", () -> texts(screen, R.id.row_title).equals(Arrays.asList("Saved Track")));
		host.until("saved", () -> status() == PlaylistStatus.SAVED);

		// The stop's save must finish before "Newer Track" is written, or it could overwrite the
		// newer file.
		stopAndAwaitSave(controller);
		save("Newer Track");
		controller.restart().resume();
		host.until("reloaded playlist", () -> texts(screen, R.id.row_title).equals(Arrays.asList("Newer Track")));
		host.until("saved", () -> status() == PlaylistStatus.SAVED);

		stopAndAwaitSave(controller);
		// With no saved file, the restarted screen falls back to expanding from the server.
		assertTrue(app.getFileStreamPath(SAVED_FILE).delete());
		controller.restart().resume();
		host.until("expanded playlist", () -> texts(screen, R.id.row_title).equals(EXPANDED));
	}

	@Test
	public void aNewAudio283562ScreenShowsTheListItsManagerLoaded() throws Exception {
		final String file = "Audio283562_playlist.json";
		// Registered before the load starts, so the PLAYLIST_LOADED broadcast cannot be missed.
		final List<Intent> loaded = Host.received(Audio283562_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
		new Playlist.PlaylistStorage(Host.assetPlaylist()).save(app, file);
		app.startService(Audio283562_PlaylistManager.createLoadIntent(app, file));
		host.until("loaded", () -> loaded.size() == 1);
		// The screen opens only after the load broadcast, so its rows must come from the list the
		// manager already holds.
		final Activity screen = host.open(Audio283562.class);
		assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), texts(screen, R.id.row_title));
	}

	@Test
	public void unreachablePlaylistEndsInErrorAndStopsTheSpinner() {
		final Activity screen = openExpanded();
		host.until("saved", () -> status() == PlaylistStatus.SAVED);
		stubs.StubServer.stop();

		final MenuItem refresh = Host.option(screen, R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.until("spinner stops", () -> !refresh.isActionViewExpanded());
		// The failed refresh ends in ERROR_EXPANDING and still collapses the spinner, leaving the
		// earlier rows in place.
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals(EXPANDED, texts(screen, R.id.row_title));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		final Activity screen = host.open(Audio283562.class);
		assertTrue(screen.onOptionsItemSelected(Host.option(screen, R.id.goto_current_track)));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	private void otherListInPlayer() {
		host.service(AudioService.class).setPlaylist(new Playlist.Builder(app).loadResources(app,
				R.array.Audio283591_track_files, R.array.Audio283591_track_titles,
				R.array.Audio283591_track_descriptions, R.array.Audio283591_track_types).build());
	}

	/**
	 * The delete must come first, or a file left from an earlier save would satisfy the wait
	 * before the stop's own save.
	 */
	private void stopAndAwaitSave(ActivityController<?> controller) {
		assertTrue(app.getFileStreamPath(SAVED_FILE).delete());
		controller.pause().stop();
		host.until("saved on stop", () -> status() == PlaylistStatus.SAVED && app.getFileStreamPath(SAVED_FILE).exists());
	}

	private Activity openExpanded() {
		final Activity activity = host.open(Audio283591.class);
		host.until("expanded playlist", () -> texts(activity, R.id.row_title).equals(EXPANDED));
		return activity;
	}

	/**
	 * Reads only the rows the RecyclerView has laid out as child views, in screen order; rows not
	 * laid out are not read.
	 */
	private static List<String> texts(Activity activity, int id) {
		final RecyclerView recycler = Host.list(activity);
		final List<String> texts = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			texts.add(((TextView) recycler.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/**
	 * The context menu shows as an AlertDialog whose list adapter items are MenuItems.
	 */
	private static List<String> latestMenuTitles() {
		final ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
		}
		return titles;
	}

	/**
	 * onPrepareOptionsMenu runs first so the checked state matches the current mode before
	 * isChecked is read.
	 */
	private static boolean checked(Activity activity, int id) {
		final MenuItem item = Host.option(activity, id);
		activity.onPrepareOptionsMenu(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu());
		return item.isChecked();
	}

	private Intent startedService(String action) {
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		throw new AssertionError("no " + action + " started");
	}

	private SharedPreferences modes() {
		return app.getSharedPreferences("com.obtano.guccigangremix.AudioActivity", Context.MODE_PRIVATE);
	}

	private PlaylistStatus status() {
		return Audio283591_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
	}

	private Playlist stored() {
		final Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		try {
			storage.load(app, SAVED_FILE);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return storage.build(app);
	}

	/**
	 * Writes a one-track REMOTE playlist with the given title, pointing at the local server's
	 * remote_track.mp3, to SAVED_FILE.
	 */
	private void save(String title) throws Exception {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio283591.class.getName(), "Saved");
		final Playlist playlist = expander.expand(new String[]{"http://127.0.0.1:8937/audio/remote_track.mp3"},
				new String[]{title}, new String[]{"saved"}, new String[]{"REMOTE"}).toPlaylist();
		new Playlist.PlaylistStorage(playlist).save(app, SAVED_FILE);
	}
}
