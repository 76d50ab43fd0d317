package com.obtano.guccigangremix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the screens play the playlist through AudioService, follow its state and share what plays. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final int DURATION = 5000;
	private static final String REMOTE = "http://127.0.0.1:8937/audio/remote_track.mp3";
	private Host host;

	@Before
	public void setUp() throws Exception {
		stubs.StubServer.start(8937);
		Audio283562_PlaylistManager.setCurrentPlaylist(null);
		Audio283591_PlaylistManager.setCurrentPlaylist(null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, 0));
		host = new Host();
	}

	@After
	public void tearDown() {
		stubs.StubServer.stop();
	}

	@Test
	public void tappingARowPlaysThatTrack() {
		final Activity screen = open(Audio283562.class);
		play(screen, 1);
		assertEquals("Track Two", text(screen, R.id.track_title));
		assertEquals("0:05", text(screen, R.id.time_total));
		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(DURATION, seekBar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		idle(2100);
		assertEquals("0:02", text(screen, R.id.time_current));
		assertTrue(seekBar.getProgress() >= 2000);
	}

	@Test
	public void controlsPauseBlinkPlayNextPreviousSeekAndStop() {
		final Activity screen = open(Audio283562.class);
		play(screen, 0);
		click(screen, R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		final View time = screen.findViewById(R.id.time_current);
		idle(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idle(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		click(screen, R.id.play);
		assertTrue(service().isPlaying());
		idle(1000);
		assertEquals(View.VISIBLE, time.getVisibility());

		click(screen, R.id.next);
		host.until("next track", () -> service().isPlaying() && "Track Two".equals(text(screen, R.id.track_title)));
		click(screen, R.id.prev);
		host.until("previous track", () -> service().isPlaying() && "Track One".equals(text(screen, R.id.track_title)));

		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		host.pump();
		assertEquals("0:03", text(screen, R.id.time_current));
		assertTrue(service().getCurrentPosition() >= 3000);

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.pump();
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void stopButtonStopsInBothScreens() {
		for (Class<? extends Activity> cls : Arrays.asList(Audio283562.class, Audio283591.class)) {
			final Activity screen = open(cls);
			play(screen, 0);
			click(screen, R.id.stop);
			assertTrue(cls.getSimpleName(), service().isStopped());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		}
	}

	@Test
	public void completionMovesOnByRepeatMode() {
		final Activity screen = open(Audio283562.class);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		play(screen, 2);
		idle(DURATION + 100);
		assertTrue(service().isStopped());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		play(screen, 2);
		idle(DURATION + 100);
		assertTrue(service().isPlaying());
		assertEquals(2, service().getPlaylist().getCurrentIndex());
		assertTrue(service().getCurrentPosition() < DURATION);

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		idle(DURATION);
		assertTrue(service().isPlaying());
		assertEquals(0, service().getPlaylist().getCurrentIndex());
		assertEquals("Track One", text(screen, R.id.track_title));
	}

	@Test
	public void reopenedScreenShowsTheServicePlayingItsPlaylist() {
		final ActivityController<Audio283562> first = Robolectric.buildActivity(Audio283562.class).setup();
		waitForRows(first.get());
		play(first.get(), 1);
		first.pause().stop();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
		first.destroy();
		idle(1000);

		final Activity screen = open(Audio283562.class);
		assertTrue(service().isPlaying());
		assertEquals("Track Two", text(screen, R.id.track_title));
		assertEquals("0:05", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
	}

	@Test
	public void shareFromOptionsMenuNamesWhatPlays() {
		final Activity assets = open(Audio283562.class);
		assertEquals(assets.getString(R.string.listening_to, assets.getString(R.string.app_name)), shared(assets, null));
		play(assets, 0);
		assertEquals(assets.getString(R.string.listening_to, "Track One"), shared(assets, null));

		final Activity remote = open(Audio283591.class);
		play(remote, 0);
		assertEquals(remote.getString(R.string.listening_to, "Remote Track") + " " + REMOTE, shared(remote, null));
	}

	@Test
	public void shareFromRowContextMenu() {
		final Activity remote = open(Audio283591.class);
		assertEquals(remote.getString(R.string.listening_to, "Remote Track " + REMOTE),
				shared(remote, contextItem(remote, 0, R.string.audio_context_menu_share)));
		final Activity assets = open(Audio283562.class);
		assertEquals(assets.getString(R.string.listening_to, "Track Three"),
				shared(assets, contextItem(assets, 2, R.string.audio_context_menu_share)));
	}

	@Test
	public void sourceThatFailsToPlayShowsTheErrorInTheTitle() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(DURATION, -1));
		final List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		final String[] titles = {"Track One", "Remote Track"};
		final List<Class<? extends Activity>> screens = Arrays.asList(Audio283562.class, Audio283591.class);
		for (int i = 0; i < titles.length; i++) {
			final Activity screen = open(screens.get(i));
			rowOf(screen, 0).performClick();
			host.until("preparing", () -> service().getState() == AudioService.State.Preparing);
			shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			host.pump();
			assertTrue(service().isStopped());
			assertEquals(screen.getString(R.string.error_unable_to_play_track, titles[i]), text(screen, R.id.track_title));
		}
	}

	@Test
	public void timeFormatting() {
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
		final Context app = RuntimeEnvironment.getApplication();
		final List<String> states = new ArrayList<>();
		final List<String> errors = new ArrayList<>();
		final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
					errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
				} else {
					states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
				}
			}
		}, filter);

		send(AudioService.ACTION_PLAY);
		assertEquals(Arrays.asList(app.getString(R.string.error_no_playlist)), errors);

		final Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio283562/playlist_769847_702461_283562";
		service().setPlaylist(builder.loadResources(app, R.array.Audio283562_track_files,
				R.array.Audio283562_track_titles, R.array.Audio283562_track_descriptions,
				R.array.Audio283562_track_types).build());
		send(AudioService.ACTION_PLAY);
		send(AudioService.ACTION_PAUSE);
		send(AudioService.ACTION_PAUSE);
		send(AudioService.ACTION_NEXT);
		send(AudioService.ACTION_STOP);
		send(AudioService.ACTION_PLAY);
		idle(3 * DURATION);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped",
				"Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
	}

	private void send(String action) {
		final Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(action, null, app, AudioService.class));
		host.pump();
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private Activity open(Class<? extends Activity> cls) {
		final Activity screen = Robolectric.buildActivity(cls).setup().get();
		waitForRows(screen);
		return screen;
	}

	private void waitForRows(Activity screen) {
		final RecyclerView recycler = screen.findViewById(R.id.recycler);
		host.until("playlist rows", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
	}

	private View rowOf(Activity screen, int position) {
		final RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private void play(Activity screen, int position) {
		rowOf(screen, position).performClick();
		host.until("track " + position + " playing", () -> service().isPlaying()
				&& service().getPlaylist().getCurrentIndex() == position);
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		host.pump();
	}

	private MenuItem contextItem(Activity screen, int position, int titleRes) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rowOf(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (screen.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no context menu item " + screen.getString(titleRes));
	}

	/** Shares through the row's context item, or the options menu's Share when item is null. */
	private String shared(Activity screen, MenuItem item) {
		if (item == null) {
			shadowOf(screen).clickMenuItem(R.id.share);
		} else {
			screen.onContextItemSelected(item);
		}
		final Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void idle(long millis) {
		shadowOf(getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
		host.pump();
	}
}
