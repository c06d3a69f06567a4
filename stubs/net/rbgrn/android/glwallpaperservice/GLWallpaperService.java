/*
 * Stand-in for the GLWallpaperService library, which no registry serves: only the members that
 * this project calls. The engine hands its renderer the surface's creation and size and, while
 * visible, draws frames on the main looper. The GPU is a device and is not rebuilt: the GL that
 * the renderer gets is a proxy that gives out texture names and logs every call under tag "GL".
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL11;

public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer extends GLSurfaceView.Renderer {
	}

	public class GLEngine extends Engine {

		private static final long FRAME_MILLIS = 16;

		private Handler mHandler = new Handler(Looper.getMainLooper());
		private Renderer mRenderer;
		private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private GL11 mGl;
		private boolean mVisible;
		private int mNextTexture = 1;

		private Runnable mFrame = new Runnable() {
			public void run() {
				mRenderer.onDrawFrame(mGl);
				if (mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) mHandler.postDelayed(this, FRAME_MILLIS);
			}
		};

		public void setRenderer(Renderer renderer) {
			mRenderer = renderer;
		}

		public void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mGl = createGl();
			mRenderer.onSurfaceCreated(mGl, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mRenderer.onSurfaceChanged(mGl, width, height);
			updateFrames();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			mVisible = visible;
			updateFrames();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mGl = null;
			updateFrames();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mVisible = false;
			updateFrames();
		}

		/** Frames run while the engine is visible and has a surface. */
		private void updateFrames() {
			mHandler.removeCallbacks(mFrame);
			if (mVisible && mGl != null) mHandler.post(mFrame);
		}

		private GL11 createGl() {
			return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class },
					(proxy, method, args) -> {
						if (method.getName().equals("glGenTextures")) {
							int[] names = (int[]) args[1];
							for (int i = 0; i < (Integer) args[0]; i++) names[(Integer) args[2] + i] = mNextTexture++;
						}
						Log.d("GL", method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
						return null;
					});
		}
	}
}
