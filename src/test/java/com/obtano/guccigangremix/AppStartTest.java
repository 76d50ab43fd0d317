/*
 * Starts HomeActivity and checks that its list holds the two audio screens' titles. It then clicks
 * each row and builds the activity from the captured intent. The test waits through the Host rule
 * until that screen's playlist shows rows, and checks the title and player controls. Finally it
 * presses Up and expects HomeActivity to be started and the screen to finish. screenshot renders
 * each screen's decor view into a 480 by 800 PNG under target/screenshots.
 */
package com.obtano.guccigangremix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the launcher lists the audio screens, each opens with its list and controls, Up returns. Saves screenshots
 * (real pixels on Linux x86_64 with -Dstart, the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/**
	 * The Host rule's until and row are used below to wait for the playlist and to reach its first
	 * row.
	 */
	@Rule
	public final Host host = new Host();

	@Test
	public void launcherOpensEachScreenAndUpReturns() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListView list = home.findViewById(R.id.home_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(home.getString(R.string.Audio283562_activity_title), list.getAdapter().getItem(0));
		assertEquals(home.getString(R.string.Audio283591_activity_title), list.getAdapter().getItem(1));
		screenshot(home, "launcher");

		final Class<?>[] screens = {Audio283562.class, Audio283591.class};
		final int[] titles = {R.string.Audio283562_activity_title, R.string.Audio283591_activity_title};
		for (int i = 0; i < screens.length; i++) {
			// Under Robolectric the click only records the intent, which getNextStartedActivity
			// then takes.
			list.performItemClick(list.getChildAt(i), i, i);
			final Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());

			// The screen is built from the very intent HomeActivity sent, so any extras it carries
			// reach the screen.
			final AndromoActivity screen = (AndromoActivity) Robolectric
					.buildActivity(screens[i].asSubclass(Activity.class), started).setup().get();
			final RecyclerView recycler = screen.findViewById(R.id.recycler);
			// The rows arrive after setup, so the test waits for a nonempty adapter before reading
			// row 0.
			host.until("playlist rows", () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
			assertEquals(screen.getString(titles[i]), screen.getSupportActionBar().getTitle().toString());
			assertNotNull(screen.findViewById(R.id.play));
			assertNotNull(screen.findViewById(R.id.seekbar));
			assertTrue(((TextView) Host.row(screen, 0).findViewById(R.id.row_title)).getText().length() > 0);
			screenshot(screen, screens[i].getSimpleName());

			// android.R.id.home is the Up button.
			screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			final Intent up = shadowOf(screen).getNextStartedActivity();
			assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
			assertTrue(screen.isFinishing());
		}
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		final View root = activity.getWindow().getDecorView();
		// The view is measured and laid out at the bitmap's size before drawing, so the picture
		// fills the 480 by 800 bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The result of mkdirs is ignored. An existing folder is fine, and a real failure shows up
		// when the FileOutputStream throws.
		new File("target/screenshots").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
