/*
 * Checks the Track info dialog on both screens: choosing the entry shows dialog 3, a
 * ProgressDialog, while a MetadataTask reads tags, then replaces it with dialog 2, whose lines are
 * shown or GONE by which tags exist. Tags are seeded in ShadowMediaMetadataRetriever, keyed by an
 * asset's data source or by a remote URL. For the live stream the dialog adds a status section
 * read from the local server and parsed by ShoutcastMetadata.parse. infoDialog polls because the
 * read finishes in the background.
 */
package com.obtano.guccigangremix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row context menu's "Track info" on both screens, and the Shoutcast status line it reads for live streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Asset folder of Audio283562's tracks, joined with a file name to open an asset.
	 */
	private static final String ASSETS = "Audio283562/playlist_769847_702461_283562/";
	private static final String REMOTE = "http://127.0.0.1:8937/audio/remote_track.mp3";

	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() {
		// The assets lie in one resource file: an asset's tags are keyed by its offset there.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown() {
		DataSource.reset();
	}

	@Test
	public void assetTrackShowsProgressThenItsTags() {
		tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
		tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
		tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final Audio283562 screen = host.open(Audio283562.class);

		screen.onContextItemSelected(info(screen, 0));
		// The progress dialog must be up right after the menu choice.
		final Dialog progress = shadowOf(screen).getDialogById(3);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		final Dialog info = infoDialog(screen);
		// Once the info shows, the progress dialog is removed, not just hidden.
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Tone A", text(info, R.id.title_text));
		assertEquals("The Tuners", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals("A one-second tone (A4)", text(info, R.id.description_text));
		for (int id : new int[]{R.id.album_heading, R.id.album_line, R.id.album_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
			assertEquals(View.GONE, info.findViewById(id).getVisibility());
		}
	}

	@Test
	public void trackWithoutTitleShowsNoTitle() {
		tag("track2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
		final Audio283562 screen = host.open(Audio283562.class);

		screen.onContextItemSelected(info(screen, 1));
		// With no title tag, the title line shows track_has_no_title.
		assertEquals(screen.getString(R.string.track_has_no_title), text(infoDialog(screen), R.id.title_text));
	}

	@Test
	public void remoteTrackIsReadByUri() {
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
		final Audio283591 screen = host.open(Audio283591.class);

		screen.onContextItemSelected(info(screen, 0));
		final Dialog info = infoDialog(screen);
		// Only album is tagged, yet the title line shows the row's own title and the untagged
		// artist line is hidden.
		assertEquals("Remote Track", text(info, R.id.title_text));
		assertEquals("Far Away", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void liveStreamShowsShoutcastStatus() {
		final Audio283591 screen = host.open(Audio283591.class);

		screen.onContextItemSelected(info(screen, 1));
		final Dialog info = infoDialog(screen);
		final String nl = System.getProperty("line.separator");
		// The title line is the row title, a blank line, then the song title; the status lines
		// match a line with current 3, peak 7, max 100, unique 2 and bitrate 128.
		assertEquals("Live Stream" + nl + nl + "Placeholder Artist - Placeholder Song, Live", text(info, R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 7" + nl
				+ "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
	}

	@Test
	public void unreadableStreamStatusShowsTitleAndDescriptionOnly() throws Exception {
		final Audio283591 screen = host.open(Audio283591.class);
		// Three failures in turn: no server, a served folder without the status page, and nothing
		// served after a miss; each must leave the plain layout.
		stubs.StubServer.stop();
		assertPlainStreamInfo(screen);
		Host.serve(Files.createTempDirectory("no7html").toFile());
		assertPlainStreamInfo(screen);
		// A status page found missing is not fetched again.
		Host.serve(null);
		assertPlainStreamInfo(screen);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
		final Audio283591 screen = host.open(Audio283591.class);
		stubs.StubServer.stop();
		final MetadataTask<?, ?> task;
		final Socket request;
		// A socket on the port that accepts the fetch but never answers keeps the task running;
		// the ten-second accept timeout bounds the wait.
		try (ServerSocket silentServer = new ServerSocket(8937, 1, InetAddress.getLoopbackAddress())) {
			silentServer.setSoTimeout(10000);
			screen.onContextItemSelected(info(screen, 1));
			task = screen.pendingTask;
			request = silentServer.accept();
			shadowOf(screen).getDialogById(3).cancel();
			host.pump();
			assertTrue(task.isCancelled());
		}
		// Closing the accepted socket ends the blocked read so the cancelled task can finish; then
		// neither dialog may exist.
		request.close();
		host.until("the fetch to end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void failedReadClosesTheProgressDialog() {
		// The read of track3 throws, yet the progress dialog must still close without the info
		// dialog appearing.
		ShadowMediaMetadataRetriever.addException(assetSource("track3.wav"), new IllegalArgumentException("unreadable"));
		final Audio283562 screen = host.open(Audio283562.class);

		screen.onContextItemSelected(info(screen, 2));
		assertNotNull(shadowOf(screen).getDialogById(3));
		host.until("the progress dialog to close", () -> shadowOf(screen).getDialogById(3) == null);
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void rotatingRestoresTheInfoDialog() {
		tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
		tag("track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
		final ActivityController<Audio283562> controller = host.start(Audio283562.class);
		controller.get().onContextItemSelected(info(controller.get(), 0));
		infoDialog(controller.get());

		controller.recreate();
		// Robolectric's ShadowActivity keeps no managed dialogs across recreation: re-show dialog 2 as the framework does.
		controller.get().showDialog(Audio283562.DIALOG_TRACK_INFO);
		final Dialog restored = infoDialog(controller.get());
		assertEquals("Tone A", text(restored, R.id.title_text));
		assertEquals("The Tuners", text(restored, R.id.artist_text));
	}

	@Test
	public void statusLineParsing() {
		final ShoutcastMetadata good = ShoutcastMetadata.parse(
				"<html><body>3,1,7,100,2,128,Artist - Song, Live &amp; Loud</body></html>");
		assertNotNull(good);
		assertEquals(3, good.currentListeners);
		assertEquals(1, good.streamStatus);
		assertEquals(7, good.peakListeners);
		assertEquals(100, good.maxListeners);
		assertEquals(2, good.uniqueListeners);
		assertEquals(128, good.bitrate);
		assertEquals("Artist - Song, Live & Loud", good.getSongTitle());
		assertEquals("", ShoutcastMetadata.parse("0,0,0,32,0,64,").getSongTitle());

		// Null for a line without a title field, a non-numeric field, or a page with no status
		// line.
		assertNull(ShoutcastMetadata.parse("<html><body>3,1,7,100,2,128</body></html>"));
		assertNull(ShoutcastMetadata.parse("<html><body>3,1,seven,100,2,128,Song</body></html>"));
		assertNull(ShoutcastMetadata.parse("<html><head><title>SHOUTcast Administrator</title></head>"
				+ "<body><table><tr><td>Server Status</td></tr></table></body></html>"));
	}

	private void assertPlainStreamInfo(Audio283591 screen) {
		screen.onContextItemSelected(info(screen, 1));
		final Dialog info = infoDialog(screen);
		assertEquals("Live Stream", text(info, R.id.title_text));
		assertEquals("A live stream from the Shoutcast server", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// Robolectric's showDialog prepares only a newly created dialog; Android prepares it on every show.
		screen.removeDialog(2);
	}

	/** The row's "Track info" entry. */
	private static MenuItem info(Activity screen, int row) {
		return Host.contextItem(screen, row, Host.TRACK_INFO);
	}

	/**
	 * Polls until dialog 2 exists and is showing, since it appears only after the background read.
	 */
	private Dialog infoDialog(Activity screen) {
		host.until("the track info dialog", () -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
		return shadowOf(screen).getDialogById(2);
	}

	/**
	 * Fails on a view that is not VISIBLE, so a hidden line cannot pass by its stale text.
	 */
	private static String text(Dialog dialog, int id) {
		final TextView view = dialog.findViewById(id);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private static void tag(String asset, int key, String value) {
		ShadowMediaMetadataRetriever.addMetadata(assetSource(asset), key, value);
	}

	/**
	 * Builds the DataSource from the descriptor's start offset and length, which setUp's transform
	 * keys as "asset@" plus the offset; an unopenable asset fails the test.
	 */
	private static DataSource assetSource(String asset) {
		try {
			final AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSETS + asset);
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
