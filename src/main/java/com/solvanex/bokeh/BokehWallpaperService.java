/*
 * Runs the bokeh live wallpaper by giving each engine its own BokehRenderer that draws
 * continuously. The engine reads the stored number, speed and size settings at start and again
 * whenever they change, and passes them to the renderer. Touch-down events, tap and drop commands
 * become renderer touches, and home-screen scrolling becomes parallax offset.
 */
package com.solvanex.bokeh;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class BokehWallpaperService extends GLWallpaperService {

    /**
     * Set by the service constructor and handed to each renderer for resource access.
     */
    public static Context mContext;

	private static String TAG = "Bokeh";
	/**
	 * Preferences file read by every engine; settings written under another name are not seen.
	 */
	public static final String SHARED_PREFS_NAME = "bokeh_settings";

    public BokehWallpaperService() {
    	mContext = this;
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new MyEngine();
    }

    class MyEngine extends GLWallpaperService.GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {

    	private SharedPreferences mPrefs;
    	BokehRenderer mRenderer = null;
    	
    	public MyEngine() {
            super();
            
            mRenderer = new BokehRenderer(BokehWallpaperService.mContext);

            mPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);

            // Applies the stored values once at start; the renderer exists by now, so they reach it.
            onSharedPreferenceChanged(mPrefs, null);

            setRenderer(mRenderer);
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            setTouchEventsEnabled(true);
    	}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			String numstr = prefs.getString("number", "50");
			// A non-numeric stored value makes parseInt throw NumberFormatException.
			int num = Integer.parseInt(numstr);
			String speedstr = prefs.getString("speed", "Medium");
			float speed = 1.0f;
			// Any unrecognised speed string keeps 1.0, which setTimeScale then doubles.
			if (speedstr.equals("Slow")) speed = 0.5f;
			else if (speedstr.equals("Fast")) speed = 2.0f;
			String sizestr = prefs.getString("size", "Large");
			float size = 0.5f;
			if (sizestr.equals("Large")) size = 0.5f;
			else if (sizestr.equals("Medium")) size = 0.25f;
			else if (sizestr.equals("Small")) size = 0.1f;
			
			if (mRenderer != null) {
				// Size is set before the count because setNumParticles re-initialises particles
				// using the current size.
				mRenderer.setSize(size);
				mRenderer.setNumParticles(num);
				mRenderer.setTimeScale(speed);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Stops preference callbacks from reaching an engine whose renderer is about to be
			// released.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);

			if (mRenderer != null) mRenderer.release();
			mRenderer = null;
		}

		@Override
		public void onTouchEvent(MotionEvent me) {
			// Only the initial press is forwarded; moves and releases are ignored.
			if (me.getAction() == MotionEvent.ACTION_DOWN) {
				mRenderer.onTouch(me.getX(), me.getY());
			}
            super.onTouchEvent(me);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Only the horizontal fraction is used; the vertical offset and pixel values are
			// dropped.
			mRenderer.setOffset(xOffset);
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			if (action.equals("android.wallpaper.tap")) {
				// Tap and drop coordinates are passed as pixels, the same units that onTouch
				// expects from MotionEvent.
				mRenderer.onTouch(x, y);
			} else if (action.equals("android.home.drop")) {
				mRenderer.onTouch(x, y);
			}
			return null;
		}
    }  
}
