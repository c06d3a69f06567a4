/*
 * Checks that the settings screen, reached through the wallpaper's service metadata, writes values
 * that the running engine picks up: count and size in the drawn quads, speed in how far one press
 * pushes a particle, and a stored count on the first frame. It reuses the frame and touch helpers
 * of BokehWallpaperServiceTest, starting the engine before opening the screen.
 */
package com.solvanex.bokeh;

import static com.solvanex.bokeh.BokehWallpaperServiceTest.calls;
import static com.solvanex.bokeh.BokehWallpaperServiceTest.frame;
import static com.solvanex.bokeh.BokehWallpaperServiceTest.push;
import static com.solvanex.bokeh.BokehWallpaperServiceTest.quads;
import static com.solvanex.bokeh.BokehWallpaperServiceTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BokehSettingsTest {

	/** Opens the settings screen that the wallpaper's metadata names, as the picker's Settings button does. */
	static PreferenceActivity openSettings() throws Exception {
		// Looks up the services in this package that answer the wallpaper interface, with their
		// metadata, and takes the first match; WallpaperInfo reads the settings activity's class
		// name from that metadata.
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
		WallpaperInfo info = new WallpaperInfo(context,
				context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0));
		Class<? extends Activity> settings = Class.forName(info.getSettingsActivity()).asSubclass(Activity.class);
		// setup() runs the activity's onCreate, so its preferences are loaded before
		// findPreference is called.
		return (PreferenceActivity) Robolectric.buildActivity(settings).setup().get();
	}

	/**
	 * setValue stores the value in the screen's shared preferences, which is how the engine sees
	 * the change. The cast fails if the key is not a list preference.
	 */
	static void choose(PreferenceActivity settings, String key, String value) {
		((ListPreference) settings.findPreference(key)).setValue(value);
	}

	@Test
	public void numberAndSizeChosenOnScreenChangeWhatEngineDraws() throws Exception {
		start();
		PreferenceActivity settings = openSettings();
		choose(settings, "size", "Small");
		choose(settings, "number", "100");
		List<float[]> quads = quads(frame());
		assertEquals(100, quads.size());
		// q[2] is the size read after each translate, so Small must keep every quad at or below
		// 0.11 screen widths.
		for (float[] q : quads) assertTrue(q[2] <= 0.11f);
	}

	@Test
	public void fastCarriesPushFurtherInOneFrameThanSlow() throws Exception {
		WallpaperService.Engine engine = start();
		PreferenceActivity settings = openSettings();
		// Sends a press at pixel coordinates; push() picks the particle and the point.
		BokehWallpaperServiceTest.Touch press = (x, y) -> engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		choose(settings, "speed", "Slow");
		float slow = push(press);
		choose(settings, "speed", "Fast");
		float fast = push(press);
		// The same press must move the particle more than three times as far under Fast as under
		// Slow.
		assertTrue(fast > 3 * slow);
	}

	@Test
	public void storedValueIsInForceOnFirstFrame() {
		// commit() writes before start(), so the engine already finds "100" when it is created.
		RuntimeEnvironment.getApplication().getSharedPreferences(BokehWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString("number", "100").commit();
		start();
		// calls() rather than frame(): start() has already run the first frame, and frame() would
		// clear its log.
		assertEquals(100, quads(calls()).size());
	}
}
