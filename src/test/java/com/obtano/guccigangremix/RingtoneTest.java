/*
 * Checks the row context menu's ringtone, notification and alarm entries against
 * MediaStoreStandIn, an in-memory provider registered as the "media" authority. setUp mounts
 * external storage and installs it; its insert records each row's values and captures the bytes
 * written to that row. Tests then read the default sound back from RingtoneManager and compare the
 * captured bytes with the asset file. grantStorage and allowWriteSettings choose which gate a
 * request meets: allowed, settings screen, refused permission, live stream or missing storage.
 */
package com.obtano.guccigangremix;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: set a track as ringtone, notification or alarm sound from the row context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	@Rule
	public final Host host = new Host();
	private final Context app = RuntimeEnvironment.getApplication();
	private MediaStoreStandIn media;

	/** The host's media store: keeps the inserted rows and the bytes written to them. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Index i holds the row with id i + 1; files runs parallel, one buffer per row.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		final List<ByteArrayOutputStream> files = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			files.add(new ByteArrayOutputStream());
			final Uri row = ContentUris.withAppendedId(uri, rows.size());
			shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(rows.size() - 1));
			return row;
		}

		@Override
		public String getType(Uri uri) {
			// Maps the id back to its index, id 2 to index 1, and answers with the MIME type given
			// at insert.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Registers the same provider under "0@media" too, so URIs whose authority carries the
		// user prefix 0 reach it as well.
		ShadowContentResolver.registerProviderInternal("0@media", media);
	}

	@Test
	public void eachSoundTypeBecomesTheCopiedAssetTrack() throws IOException {
		grantStorage();
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		final Activity screen = host.open(Audio283562.class);
		final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		final int[] groups = {Host.RINGTONE, Host.NOTIFICATION, Host.ALARM};
		final String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_ALARM};
		// Row i gets sound type i: row 0 as ringtone, row 1 as notification, row 2 as alarm; each
		// default URI must point at a row flagged for that type whose bytes equal track(i+1).wav.
		for (int i = 0; i < types.length; i++) {
			final int type = types[i];
			screen.onContextItemSelected(Host.contextItem(screen, i, groups[i]));
			// The copy and the settings write finish asynchronously, so the test polls for the
			// default URI.
			host.until("default sound " + type, () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
			final int row = (int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(app, type)) - 1;
			assertTrue(flags[i], media.rows.get(row).getAsBoolean(flags[i]));
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio283562/playlist_769847_702461_283562/track"
					+ (i + 1) + ".wav")), media.files.get(row).toByteArray());
		}
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenOpensAndTheRequestGoesOnAfter() {
		grantStorage();
		// MODE_ERRORED denies the WRITE_SETTINGS app-op, so the request first shows the
		// write_settings_permission_request dialog.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		final Activity screen = host.open(Audio283562.class);
		screen.onContextItemSelected(Host.contextItem(screen, 0, Host.RINGTONE));
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The positive button starts the system write-settings screen for a result.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		// The app-op is allowed before RESULT_OK arrives, so the check made on the result passes
		// and the pending ringtone request goes ahead.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		host.until("default ringtone", () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
	}

	@Test
	public void refusedStoragePermissionSetsNothing() {
		// Storage is not granted here, so the activity asks for WRITE_EXTERNAL_STORAGE first.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		final Activity screen = host.open(Audio283562.class);
		screen.onContextItemSelected(Host.contextItem(screen, 0, Host.NOTIFICATION));
		final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// A denied request must leave no service started and no notification sound set.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		host.pump();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void liveStreamAndMissingStorageAreRefusedNamingTheType() {
		grantStorage();
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		final Activity streams = host.open(Audio283591.class);
		streams.onContextItemSelected(Host.contextItem(streams, 1, Host.ALARM)); // the live stream
		assertEquals(streams.getString(R.string.unable_to_set_live_stream, streams.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		// With external storage removed even an asset track is refused, with the no-storage
		// message naming the notification sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		final Activity assets = host.open(Audio283562.class);
		assets.onContextItemSelected(Host.contextItem(assets, 0, Host.NOTIFICATION));
		assertEquals(assets.getString(R.string.unable_to_set_no_external_storage, assets.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// Pumping lets any pending work run before checking that neither default sound was set.
		host.pump();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}

	private void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ALLOWED lets the write
	 * through, MODE_ERRORED makes the activity ask first.
	 */
	private void allowWriteSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}
}
