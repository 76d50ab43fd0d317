package com.obtano.guccigangremix;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric, as a rule: a fresh process and the stub server for each test, the started
 * services with their intents and binders, and the screens' rows and menus as a user reaches them.
 */
final class Host extends ExternalResource {
	/** Every source plays this long. */
	static final int DURATION = 5000;
	/** The row context menu's groups, as both screens number them. */
	static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

	private final Map<Class<?>, Service> services = new HashMap<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private int startId;

	@Override
	protected void before() {
		serve(null);
		freshProcess();
	}

	@Override
	protected void after() {
		stubs.StubServer.stop();
		System.clearProperty("stubs.root");
	}

	/** (Re)starts the stub server on the folder, or on stubs/www when null. */
	static void serve(File root) {
		stubs.StubServer.stop();
		if (root == null) {
			System.clearProperty("stubs.root");
		} else {
			System.setProperty("stubs.root", root.getPath());
		}
		stubs.StubServer.start(8937);
	}

	/** What a new process starts from: statics that hold no playlist or cache map, new services. */
	void freshProcess() {
		Audio283562_PlaylistManager.setCurrentPlaylist(null);
		Audio283591_PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Audio283591_cache.dat", null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// The support library's singleton outlives a test: it would keep the earlier tests' receivers and application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		services.clear();
		bindable(new Intent("com.obtano.guccigangremix.audio.action.START", null, app, AudioService.class));
		bindable(new Intent("com.obtano.guccigangremix.audio.action.PLAY", null, app, AudioService.class));
		bindable(new Intent("com.obtano.guccigangremix.AudioCache.action.START", null, app, AudioCacheService.class));
	}

	private void bindable(Intent intent) {
		final IBinder binder = service(intent.getComponent()).onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		return (T) service(new ComponentName(app, cls));
	}

	private Service service(ComponentName name) {
		try {
			final Class<?> cls = Class.forName(name.getClassName());
			Service s = services.get(cls);
			if (s == null) {
				s = Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
				services.put(cls, s);
			}
			return s;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper and delivers every started service intent, once. */
	void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Pumps until the condition holds, failing after the timeout. */
	void until(String what, Callable<Boolean> condition) {
		final long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				pump();
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the screen and waits for its playlist rows. */
	<T extends Activity> ActivityController<T> start(Class<T> cls) {
		final ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		final RecyclerView recycler = controller.get().findViewById(R.id.recycler);
		until("playlist rows", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
		return controller;
	}

	<T extends Activity> T open(Class<T> cls) {
		return start(cls).get();
	}

	/** The screen's list, laid out tall enough to show every row. */
	static RecyclerView list(Activity screen) {
		final RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 1600);
		return recycler;
	}

	static View row(Activity screen, int position) {
		return list(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The entry of that group in the context menu the row builds. */
	static MenuItem contextItem(Activity screen, int position, int group) {
		final ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no context menu entry of group " + group);
	}

	/** The item of the options menu the screen inflated into its toolbar. */
	static MenuItem option(Activity screen, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** The local broadcasts of these actions (category default) from now on. */
	static List<Intent> received(String... actions) {
		final List<Intent> received = new ArrayList<>();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/** Audio283562's tracks, as the screen builds its playlist. */
	static Playlist assetPlaylist() {
		final Context app = RuntimeEnvironment.getApplication();
		final Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio283562/playlist_769847_702461_283562";
		builder.id = Audio283562.class.getName();
		return builder.loadResources(app, R.array.Audio283562_track_files, R.array.Audio283562_track_titles,
				R.array.Audio283562_track_descriptions, R.array.Audio283562_track_types).build();
	}
}
