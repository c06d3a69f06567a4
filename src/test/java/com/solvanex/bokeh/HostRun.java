package com.solvanex.bokeh;

import static com.solvanex.bokeh.BokehSettingsTest.choose;
import static com.solvanex.bokeh.BokehSettingsTest.openSettings;
import static com.solvanex.bokeh.BokehWallpaperServiceTest.frame;
import static com.solvanex.bokeh.BokehWallpaperServiceTest.start;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the wallpaper as the picker does, in Robolectric, and prints what the stand-in GL drew;
 * then opens the settings screen as the picker's Settings button does and picks 10 particles.
 * Not a test: it asserts nothing. Run it with mvn test -Dtest=HostRun.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		WallpaperService.Engine engine = start();
		frame();
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 960, 0));
		frame();
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -1080, 0);
		frame();
		System.out.println("Settings: number of particles set to 10");
		choose(openSettings(), "number", "10");
		frame();
		engine.onDestroy();
		frame();
	}
}
