/*
 * Drives the wallpaper engine through the host's lifecycle calls on Robolectric's main looper,
 * which only runs posted work when idled. Results are read only from GL calls logged under tag
 * "GL": particle count, texture binding, motion, respread on resize, presses and commands,
 * parallax on scroll, and teardown. start, frame, quads and push are shared with
 * BokehSettingsTest.
 */
package com.solvanex.bokeh;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Runs the wallpaper as its host does and reads what the stand-in GL logged. */
@RunWith(RobolectricTestRunner.class)
public class BokehWallpaperServiceTest {

	/**
	 * Surface size in pixels, portrait. push() scales drawn units by W because they are screen
	 * widths.
	 */
	static final int W = 1080, H = 1920;

	/** Binds the service and starts its engine: surface created, sized W x H, shown, first frame. */
	static WallpaperService.Engine start() {
		WallpaperService.Engine engine = Robolectric.buildService(BokehWallpaperService.class).create().bind().get().onCreateEngine();
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, W, H);
		engine.onVisibilityChanged(true);
		// Runs the first frame that the visible engine posted; its calls stay in the log.
		shadowOf(getMainLooper()).idle();
		return engine;
	}

	/** Runs one frame and returns its GL calls. A frame already due runs first, unlogged. */
	static List<String> frame() {
		// Running now-due work before clearing drops its calls; idleFor(16) then advances one
		// frame period, so only the next scheduled frame is logged.
		shadowOf(getMainLooper()).idle();
		ShadowLog.clear();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
		return calls();
	}

	static List<String> calls() {
		// Each message is the method name followed by its arguments in brackets, for example
		// "glTranslatef[0.3, 1.2, 0.0]".
		return ShadowLog.getLogsForTag("GL").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** Drawn x, y and size of each particle quad in the frame. */
	static List<float[]> quads(List<String> calls) {
		List<float[]> quads = new ArrayList<>();
		for (int i = 0; i < calls.size(); i++) {
			// Each quad is a translate followed by a call whose first argument is its size.
			// Translate args 0.3, 1.2 and a next call starting 0.08 give {0.3, 1.2, 0.08}.
			if (!calls.get(i).startsWith("glTranslatef")) continue;
			float[] t = args(calls.get(i));
			quads.add(new float[] { t[0], t[1], args(calls.get(i + 1))[0] });
		}
		return quads;
	}

	static float[] args(String call) {
		// Reads the text between the first '[' and the last ']' as comma-separated floats.
		String[] parts = call.substring(call.indexOf('[') + 1, call.lastIndexOf(']')).split(", ");
		float[] values = new float[parts.length];
		for (int i = 0; i < parts.length; i++) values[i] = Float.parseFloat(parts[i]);
		return values;
	}

	/** Index of the particle drawn nearest to x = 0.6. */
	static int nearCentre(List<float[]> quads) {
		// Ties keep the lower index, and an empty list gives 0.
		int best = 0;
		for (int i = 1; i < quads.size(); i++) {
			if (Math.abs(quads.get(i)[0] - 0.6f) < Math.abs(quads.get(best)[0] - 0.6f)) best = i;
		}
		return best;
	}

	interface Touch {
		void at(float px, float py);
	}

	/** Touches 0.2 to the left of a particle and returns how far right it went in the next frame. */
	static float push(Touch touch) {
		List<float[]> before = quads(frame());
		int i = nearCentre(before);
		float[] q = before.get(i);
		// Drawn units are screen widths, with y counted up from the bottom.
		touch.at((q[0] - 0.2f) * W, H - 1 - q[1] * W);
		// The same index is read in the next frame, so particles must be drawn in the same order
		// every frame.
		return quads(frame()).get(i)[0] - q[0];
	}

	static long count(List<String> calls, String prefix) {
		return calls.stream().filter(c -> c.startsWith(prefix)).count();
	}

	@Test
	public void startedEngineUploadsTextureAndDrawsMovingParticles() {
		start();
		List<String> first = frame();
		// 50 particles by default, plus one further draw.
		assertEquals(1 + 50, count(first, "glDrawArrays"));
		assertEquals(50, quads(first).size());
		// Texture name 1 is the first name the logging GL gives out.
		assertEquals(1, count(first, "glBindTexture[3553, 1]"));
		List<float[]> a = quads(first), b = quads(frame());
		// A delta of 0 means every particle's x must change at all.
		for (int i = 0; i < 50; i++) assertNotEquals(a.get(i)[0], b.get(i)[0], 0f);
	}

	@Test
	public void surfaceChangeRespreadsParticlesWithinNewBounds() {
		WallpaperService.Engine engine = start();
		// Width and height swapped to landscape; y must then stay within 0 to 1080 / 1920 = 0.5625
		// widths.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, H, W);
		for (float[] q : quads(frame())) {
			assertTrue(q[0] > -2.01f && q[0] < 3.01f);
			assertTrue(q[1] > -0.01f && q[1] < (float) W / H + 0.01f);
		}
	}

	@Test
	public void pressPushesNearbyParticlesAwayAndMoveDoesNot() {
		WallpaperService.Engine engine = start();
		// Android delivers touches only to an engine whose window is touchable.
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		// A move must barely shift the particle (under 0.005), while a press must shift it more
		// than 0.02.
		assertTrue(push((x, y) -> engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0))) < 0.005f);
		assertTrue(push((x, y) -> engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))) > 0.02f);
	}

	@Test
	public void tapAndDropCommandsPushAndOtherActionsDoNot() {
		WallpaperService.Engine engine = start();
		// A secondary tap must not push.
		assertTrue(push((x, y) -> engine.onCommand("android.wallpaper.secondaryTap", (int) x, (int) y, 0, null, false)) < 0.005f);
		for (String action : new String[] { "android.wallpaper.tap", "android.home.drop" }) {
			assertTrue(push((x, y) -> engine.onCommand(action, (int) x, (int) y, 0, null, false)) > 0.02f);
			// Forty frames let the first push settle before the second action is measured.
			for (int i = 0; i < 40; i++) frame();
		}
	}

	@Test
	public void scrollShiftsLargeParticlesMoreThanSmallOnes() {
		WallpaperService.Engine engine = start();
		List<float[]> before = quads(frame());
		// Scrolls one full page: x offset 1 with step 0.25, and x pixels of minus one screen
		// width.
		engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -W, 0);
		List<float[]> after = quads(frame());
		int large = 0, small = 0;
		for (int i = 0; i < before.size(); i++) {
			// The largest and smallest are chosen from the first frame's sizes; ties keep the
			// first found.
			if (before.get(i)[2] > before.get(large)[2]) large = i;
			if (before.get(i)[2] < before.get(small)[2]) small = i;
		}
		float largeShift = before.get(large)[0] - after.get(large)[0];
		float smallShift = before.get(small)[0] - after.get(small)[0];
		// Every particle must move at least 0.9 widths left, and the largest at least 0.1 further
		// than the smallest.
		assertTrue(smallShift > 0.9f && largeShift > smallShift + 0.1f);
	}

	@Test
	public void destroyStopsFramesAndDeletesTexture() {
		WallpaperService.Engine engine = start();
		frame();
		ShadowLog.clear();
		engine.onDestroy();
		// Destroying the engine must log only the deletion of texture 1.
		assertEquals(List.of("glDeleteTextures[1, [1], 0]"), calls());
		// With the engine no longer visible, no further frame may run.
		assertTrue(frame().isEmpty());
	}
}
