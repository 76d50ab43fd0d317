/*
 * Drives both playlist screens and AudioService under Robolectric through the Host rule, which
 * gives each test a fresh process, bound service instances and a main looper that only moves when
 * a test idles or pumps it. Each test clicks rows, buttons or menu entries, then pumps once or
 * waits with host.until for the service state it needs, and checks labels, seek bar and button
 * visibility against that state. The click, send and idle helpers end with a pump, so the started
 * service intents reach onStartCommand before anything is asserted; clickOption does not, and its
 * callers pump where needed.
 */
package com.obtano.guccigangremix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static com.obtano.guccigangremix.Host.DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the screens play the playlist through AudioService, follow its state and share what plays. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The Audio283591 screen's first row, served by the stub server Host starts on port 8937; the
	 * share tests expect this address in the shared text.
	 */
	private static final String REMOTE = "http://127.0.0.1:8937/audio/remote_track.mp3";
	@Rule
	public final Host host = new Host();

	@Test
	public void tappingARowPlaysThatTrack() {
		final Activity screen = host.open(Audio283562.class);
		play(screen, 1);
		assertEquals("Track Two", text(screen, R.id.track_title));
		// Host's media info gives every source 5000 ms, which the formatter shows as 0:05.
		assertEquals("0:05", text(screen, R.id.time_total));
		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(DURATION, seekBar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// 2100 ms of looper time lets the progress updater pass the two-second mark; the label
		// truncates, so 2100 ms still shows 0:02.
		idle(2100);
		assertEquals("0:02", text(screen, R.id.time_current));
		assertTrue(seekBar.getProgress() >= 2000);
	}

	@Test
	public void controlsPauseBlinkPlayNextPreviousSeekAndStop() {
		final Activity screen = host.open(Audio283562.class);
		play(screen, 0);
		click(screen, R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		final View time = screen.findViewById(R.id.time_current);
		// While paused, the position label blinks: invisible after 500 ms, visible again after
		// another 500 ms.
		idle(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(screen, R.id.play);
		assertTrue(service().isPlaying());
		// A full second after resuming, the label is still visible, so the blinking stopped with
		// playback.
		idle(1000);
		assertEquals(View.VISIBLE, time.getVisibility());

		click(screen, R.id.next);
		// Next and previous make the new track prepare first, so one pump is not enough and the
		// test waits for Playing with the expected title.
		host.until("next track", () -> service().isPlaying() && "Track Two".equals(text(screen, R.id.track_title)));
		click(screen, R.id.prev);
		host.until("previous track", () -> service().isPlaying() && "Track One".equals(text(screen, R.id.track_title)));

		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a user drag would; 3000 ms then shows
		// as 0:03.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		host.pump();
		assertEquals("0:03", text(screen, R.id.time_current));
		assertTrue(service().getCurrentPosition() >= 3000);

		// clickOption does not pump, so the stop intent is delivered by the pump that follows.
		clickOption(screen, R.id.stop);
		host.pump();
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void stopButtonStopsInBothScreens() {
		// Both screens run in one process and share the single AudioService instance that Host
		// keeps per class.
		for (Class<? extends Activity> cls : Arrays.asList(Audio283562.class, Audio283591.class)) {
			final Activity screen = host.open(cls);
			play(screen, 0);
			click(screen, R.id.stop);
			assertTrue(cls.getSimpleName(), service().isStopped());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		}
	}

	@Test
	public void completionMovesOnByRepeatMode() {
		final Activity screen = host.open(Audio283562.class);
		clickOption(screen, R.id.repeat_mode_off);
		// Row 2 is the last of the three asset tracks, so with repeat off the 5100 ms idle runs
		// past its 5000 ms end and the service stops.
		play(screen, 2);
		idle(DURATION + 100);
		assertTrue(service().isStopped());

		clickOption(screen, R.id.repeat_mode_single);
		// With repeat single, the completed track restarts at the same index, so its position is
		// back under 5000 ms.
		play(screen, 2);
		idle(DURATION + 100);
		assertTrue(service().isPlaying());
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		assertTrue(service().getCurrentPosition() < DURATION);

		clickOption(screen, R.id.repeat_mode_all);
		// Switching to repeat all while track 2 plays; a further 5000 ms reaches its end and
		// playback wraps to index 0.
		idle(DURATION);
		assertTrue(service().isPlaying());
		assertEquals(0, service().getPlaylist().getCurrentIndex());
		assertEquals("Track One", text(screen, R.id.track_title));
	}

	@Test
	public void reopenedScreenShowsTheServicePlayingItsPlaylist() {
		final ActivityController<Audio283562> first = host.start(Audio283562.class);
		play(first.get(), 1);
		// Pausing and stopping the screen must release its binding while the service keeps playing
		// on its own.
		first.pause().stop();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		first.destroy();
		idle(1000);

		// The new screen has no state of its own, so title, total time, pause button and seek bar
		// all come from the playing service.
		final Activity screen = host.open(Audio283562.class);
		assertTrue(service().isPlaying());
		assertEquals("Track Two", text(screen, R.id.track_title));
		assertEquals("0:05", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
	}

	@Test
	public void shareFromOptionsMenuNamesWhatPlaysAndFromRowContextMenuTheRow() {
		final Activity assets = host.open(Audio283562.class);
		// With nothing playing, the shared text names the app.
		assertEquals(assets.getString(R.string.listening_to, assets.getString(R.string.app_name)), shared(assets, null));
		play(assets, 0);
		assertEquals(assets.getString(R.string.listening_to, "Track One"), shared(assets, null));
		// The row's context Share names that row (Track Three) even while row 0 plays.
		assertEquals(assets.getString(R.string.listening_to, "Track Three"),
				shared(assets, Host.contextItem(assets, 2, Host.SHARE)));

		final Activity remote = host.open(Audio283591.class);
		// For a remote row the address sits inside the formatted text, while the options-menu
		// Share below appends it after the formatted text.
		assertEquals(remote.getString(R.string.listening_to, "Remote Track " + REMOTE),
				shared(remote, Host.contextItem(remote, 0, Host.SHARE)));
		play(remote, 0);
		assertEquals(remote.getString(R.string.listening_to, "Remote Track") + " " + REMOTE, shared(remote, null));
	}

	@Test
	public void sourceThatFailsToPlayShowsTheErrorInTheTitle() {
		// The second MediaInfo value replaces Host's 0 with -1; the test then waits for Preparing
		// and raises the error while the service is still there.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, -1));
		final List<MediaPlayer> players = new ArrayList<>();
		// Collects each created player, so the last one in the list is the one the service is
		// preparing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		final String[] titles = {"Track One", "Remote Track"};
		final List<Class<? extends Activity>> screens = Arrays.asList(Audio283562.class, Audio283591.class);
		for (int i = 0; i < titles.length; i++) {
			final Activity screen = host.open(screens.get(i));
			Host.row(screen, 0).performClick();
			host.until("preparing", () -> service().getState() == AudioService.State.Preparing);
			shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			host.pump();
			assertTrue(service().isStopped());
			assertEquals(screen.getString(R.string.error_unable_to_play_track, titles[i]), text(screen, R.id.track_title));
		}
	}

	@Test
	public void timeFormatting() {
		// Times truncate to whole seconds and negatives show as 0:00; hours appear only from
		// 3600000 ms, e.g. 36123000 ms is 10 h 2 min 3 s, shown as 10:02:03.
		assertEquals("0:00", TimeFormatter.format(-5));
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:01", TimeFormatter.format(61000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:02:03", TimeFormatter.format(36123000));
	}

	@Test
	public void serviceBroadcastsItsStateChanges() {
		// The receiver hears only broadcasts sent after it is registered, so it must be set up
		// before the first send.
		final List<Intent> heard = Host.received(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_ERROR);
		send(AudioService.ACTION_PLAY);
		// Without a playlist, PLAY yields a single error broadcast carrying the no-playlist
		// message and no state change.
		assertEquals(1, heard.size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_playlist),
				heard.remove(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

		service().setPlaylist(Host.assetPlaylist());
		send(AudioService.ACTION_PLAY);
		send(AudioService.ACTION_PAUSE);
		send(AudioService.ACTION_PAUSE);
		send(AudioService.ACTION_NEXT);
		send(AudioService.ACTION_STOP);
		send(AudioService.ACTION_PLAY);
		idle(3 * DURATION);
		final List<String> states = new ArrayList<>();
		for (Intent intent : heard) {
			states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
		}
		// Traced: PLAY gives Preparing, Playing; the first PAUSE gives Paused and the second
		// resumes to Playing; NEXT gives Preparing, Playing; STOP gives Stopped; PLAY gives
		// Preparing, Playing; within the 15000 ms idle one completion moves on (Preparing,
		// Playing) and the last track's end gives Stopped.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped",
				"Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
	}

	/**
	 * Starts AudioService with a bare action and pumps so onStartCommand has run on return.
	 */
	private void send(String action) {
		final Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(action, null, app, AudioService.class));
		host.pump();
	}

	/**
	 * The same instance Host bound for the screens, so the test and the screens see one service.
	 */
	private AudioService service() {
		return host.service(AudioService.class);
	}

	/**
	 * Waits for both Playing and the clicked index, because the click first passes through
	 * preparation and a previous track could still report Playing.
	 */
	private void play(Activity screen, int position) {
		Host.row(screen, position).performClick();
		host.until("track " + position + " playing", () -> service().isPlaying()
				&& service().getPlaylist().getCurrentIndex() == position);
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private void clickOption(Activity screen, int id) {
		screen.onOptionsItemSelected(Host.option(screen, id));
	}

	/** Shares through the row's context item, or the options menu's Share when item is null. */
	private String shared(Activity screen, MenuItem item) {
		// A null item selects the toolbar's Share option; otherwise the given row context item is
		// selected.
		if (item == null) {
			clickOption(screen, R.id.share);
		} else {
			screen.onContextItemSelected(item);
		}
		// Share starts an ACTION_SEND activity; its EXTRA_TEXT is the shared sentence.
		final Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Advances the main looper clock so timed callbacks fire, then pumps to deliver any service
	 * intents they started.
	 */
	private void idle(long millis) {
		shadowOf(getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		host.pump();
	}
}
