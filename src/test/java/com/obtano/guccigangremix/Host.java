package com.obtano.guccigangremix;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Does the host's part under Robolectric: creates the started services, hands them their intents and binders. */
final class Host {
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private int startId;

	Host() {
		// The support library's singleton outlives a test: it would keep the earlier tests' receivers and application.
		org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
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
}
