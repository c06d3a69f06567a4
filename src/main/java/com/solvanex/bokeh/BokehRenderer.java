/*
 * Animates a live-wallpaper bokeh effect by drifting a set of soft, additively blended discs over
 * a blue-to-black gradient. Particle state is kept in parallel float arrays that are sized by
 * initParticles. Each onDrawFrame measures elapsed time, then update moves, wraps and resizes
 * every particle, then the background and one textured quad per particle are drawn.
 * onSurfaceChanged sets the aspect-based projection and spawn bounds and reloads the texture when
 * the GL instance changes. onTouch and setOffset only store values that the next update and draw
 * read.
 */
package com.solvanex.bokeh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.FloatMath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class BokehRenderer implements GLWallpaperService.Renderer {

    /**
     * Static and set by each constructor call, so the most recently built renderer's context is
     * the one used to open the texture resource.
     */
    public static Context mContext;
    
	private static String TAG = "Bokeh";
	
	private FloatBuffer mParticleVertexBuffer;
	private FloatBuffer mParticleColorBuffer;
	private FloatBuffer mParticleSizeBuffer;
	
	private float[] mParticlePositions;
	private float[] mParticleVels;
	private float[] mParticleSizes;
	private float[] mParticleColors;
	
	/**
	 * Sets the length of every particle array; changing it takes effect only through
	 * setNumParticles.
	 */
	private int mNumParticles = 50;
	
	private int mTex;
	private FloatBuffer mQuadVertexBuffer;
	private FloatBuffer mQuadColorBuffer;
	private FloatBuffer mQuadTexCoordBuffer;
	
	private Random mRndGen = new Random();
	private ImprovedNoise mNoise = new ImprovedNoise();
	
	private long mLastTime;
	private float mFrameTime;
	private float mTime;
	private float mTimeScale = 1.0f;
	private float mDriftX = 0.001f;
	private float mDriftY = 0.0005f;
	private float mMinSize = 0.05f;
	private float mMaxSize = 0.5f;
	private float mSize = 0.5f;
	private float mNoiseFreq = 2.0f;
	private float mJitterAmount = 0.03f;
	private float mSizeChangeAmount = 0.03f;
	private float mNoiseAnimRate = 0.3f;
	private float mDamping = 0.9f;
	private float mAspect;
	/**
	 * These bounds are placeholders until onSurfaceChanged replaces them with aspect-dependent
	 * values.
	 */
	private float mMinX = -2;
	private float mMaxX = 2;
	private float mMinY = -1;
	private float mMaxY = 1;
	private boolean mTouchDown = false;
	private int mEmitParticle = 0;
	private float mOffset = 0.0f;
	private int mWidth;
	private int mHeight;
    private float mTouchX;
    private float mTouchY;

    BokehRenderer(Context context) {
    	mContext = context;
    }
    
    public void setTimeScale(float f) {
    	// The factor of 2 means the service's "Medium" speed of 1.0 runs simulation time at twice
    	// real time.
    	mTimeScale = 2f * f;
    }
    
    public void setNumParticles(int n) {
    	mNumParticles = n;
    	// Reallocates and re-randomises all arrays, so every position, size and colour is reset,
    	// not just the count.
    	initParticles();
    }
    
    public void setSize(float size) {
    	// Only bounds the sizes given out by resetParticles; particles that wrap in update take
    	// sizes from the full mMinSize to mMaxSize range.
    	mSize = size;
    }
    
    private void initParticles() {
    	int i;
    	
    	// Positions and velocities are interleaved x,y pairs, and colours are RGBA quadruples
    	// indexed by particle.
    	mParticlePositions = new float[2 * mNumParticles];
    	mParticleVels = new float[2 * mNumParticles];
    	mParticleSizes = new float[mNumParticles];
    	mParticleColors = new float[4 * mNumParticles];
    	
    	resetParticles();

    	for (i = 0; i < mNumParticles; i++) {
    		float t = mRndGen.nextFloat();
    		// t picks a colour between orange (1, 0.7, 0) at t=0 and teal (0, 0.3, 0.6) at t=1, so
    		// t=0.5 gives (0.5, 0.5, 0.3).
    		mParticleColors[i*4 + 0] = lerp(1.0f, 0.0f, t);
    		mParticleColors[i*4 + 1] = lerp(0.7f, 0.3f, t);
    		mParticleColors[i*4 + 2] = lerp(0.0f, 0.6f, t);
    		// With ONE,ONE blending the source alpha does not weight the colour, so zero alpha
    		// does not hide the particle.
    		mParticleColors[i*4 + 3] = 0.0f;
    	}
    }
    
    private void resetParticles() {
    	for (int i = 0; i < mNumParticles; i++) {
    		mParticlePositions[2*i + 0] = mMinX + mRndGen.nextFloat() * (mMaxX - mMinX);
    		mParticlePositions[2*i + 1] = mMinY + mRndGen.nextFloat() * (mMaxY - mMinY);
    		// Gives a size in [mMinSize, mSize), for example 0.05 to 0.25 when the service picks
    		// "Medium".
    		mParticleSizes[i] = mMinSize + (mSize - mMinSize) * mRndGen.nextFloat();
    	}
    }
    
    /**
     * Replaces the projection with a -1..1 ortho so the unit quad fills the screen, then pops it
     * to restore the aspect projection set in onSurfaceChanged.
     */
    private void drawBackground(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glOrthof(-1, 1, -1, 1, -1, 1);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mQuadVertexBuffer);											
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mQuadColorBuffer);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    	gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glPopMatrix();
    }
    
    @Override
    public void onDrawFrame(GL10 gl) {
    	// Check how much time has passed since rendering the last frame
    	long time = SystemClock.uptimeMillis();
    	// Elapsed seconds since the previous frame, or since onSurfaceCreated for the first frame.
    	mFrameTime = (time - mLastTime)/1000.0f;
    	mLastTime = time;

    	gl.glDisable(GL10.GL_DEPTH_TEST);
    	
    	update(mFrameTime * mTimeScale);
    	
    	drawBackground(gl);
    	
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTex);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        
    	gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
    	gl.glEnable(GL10.GL_BLEND);
    	// Additive blending makes overlapping discs brighten each other instead of covering one
    	// another.
    	gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
        
    	drawQuads(gl);
    	
    	gl.glDisable(GL10.GL_TEXTURE_2D);
    	gl.glDisable(GL10.GL_BLEND);
    }
    
    private void drawQuads(GL10 gl) {
    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mQuadVertexBuffer);											
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mQuadTexCoordBuffer);            
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);     

        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        
    	for (int i = 0; i < mNumParticles; i++) {
    		gl.glPushMatrix();
    	
    		float size = mParticleSizes[i];
    		// Maps the largest size to depth 0 and the smallest to depth 1; with min 0.05 and max
    		// 0.5, a 0.275 disc gets depth 0.5.
    		float depth = 1 - (size - mMinSize) / (mMaxSize - mMinSize);
    		// The scroll offset is divided by 1 + depth, so large discs move by the full offset
    		// and the smallest by half, which gives parallax.
    		gl.glTranslatef(mParticlePositions[i*2 + 0] - mOffset / (1.0f + depth), mParticlePositions[i*2 + 1], 0.0f);
    		// The quad spans -1..1, so size is the half-width of the disc in world units.
    		gl.glScalef(size, size, 1.0f);
        	gl.glColor4f(mParticleColors[i*4 + 0], mParticleColors[i*4 + 1], mParticleColors[i*4 + 2], mParticleColors[i*4 + 3]); 
        	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        	gl.glPopMatrix();
        }
    	
    	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    	gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);     
    }
    
    private void drawPointSprites(GL11 gl) {
    	gl.glEnable(GL11.GL_POINT_SPRITE_OES);
    	gl.glTexEnvf(GL11.GL_POINT_SPRITE_OES, GL11.GL_COORD_REPLACE_OES, GL10.GL_TRUE);
    	gl.glPointSize(150f);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mParticleVertexBuffer);											
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, mParticleColorBuffer);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glPointSizePointerOES(GL10.GL_FLOAT, 0, mParticleSizeBuffer);
        gl.glEnableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
        gl.glDrawArrays(GL10.GL_POINTS, 0, mNumParticles);
    	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    	gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    	gl.glDisableClientState(GL11.GL_POINT_SIZE_ARRAY_OES);
    	gl.glDisable(GL11.GL_POINT_SPRITE_OES);
    }
    
    private void update(float t) {
    	for (int i = 0; i < mNumParticles; i++) {
    		float x = mParticlePositions[2*i + 0];
    		float y = mParticlePositions[2*i + 1];
    		float s = mParticleSizes[i];

    		// drift
    		x += mDriftX + mNoise.noise(mNoiseFreq * x, mNoiseFreq * y, mTime * mNoiseAnimRate) * mJitterAmount * t;
    		// Samples noise at shifted coordinates so the y jitter is not a copy of the x jitter;
    		// x has already been moved when it is sampled.
    		y += mDriftY + mNoise.noise(mNoiseFreq * x + 107, mNoiseFreq * y + 49, mTime * mNoiseAnimRate) * mJitterAmount * t;

    		// handle touch
    		if (mTouchDown) {
        		float depth = 1 - (s - mMinSize) / (mMaxSize - mMinSize);
    			// Uses the same parallax shift as drawQuads, so the touch is tested against where
    			// the particle appears on screen.
    			float parallaxX = x - mOffset / (1.0f + depth);
    			
    			float dx = parallaxX - mTouchX;
    			float dy = y - mTouchY;
    			float dist = FloatMath.sqrt(dx*dx + dy*dy);
    			float touchRadius = 0.5f;
    			if (dist < touchRadius) {
    				// Pushes the particle away from the touch, stronger near the centre: at dist
    				// 0.25, d is 0.5 and the velocity gains 10 times the offset.
    				float d = (dist / touchRadius);
    				mParticleVels[i*2 + 0] += (1-d) * dx * 20f;
    				mParticleVels[i*2 + 1] += (1-d) * dy * 20f;
    			}
    		}
    		
    		// create a new particle if out of range
    		if (x < mMinX - s) {
    			// A particle leaving one edge reappears just past the opposite edge with a fresh
    			// size, placed off screen by that size so it drifts in.
    			s = mMinSize + (mMaxSize - mMinSize) * mRndGen.nextFloat();
    			x = mMaxX + s;
    		}
    		if (x > mMaxX + s) {
    			s = mMinSize + (mMaxSize - mMinSize) * mRndGen.nextFloat();
    			x = mMinX - s;
    		}
    		if (y < mMinY - s) {
    			s = mMinSize + (mMaxSize - mMinSize) * mRndGen.nextFloat();
    			y = mMaxY + s;
    		}
    		if (y > mMaxY + s) {
    			s = mMinSize + (mMaxSize - mMinSize) * mRndGen.nextFloat();
    			y = mMinY - s;
    		}
    		
    		// apply velocity
    		mParticlePositions[2*i + 0] = x + mParticleVels[2*i + 0] * t;
    		mParticlePositions[2*i + 1] = y + mParticleVels[2*i + 1] * t;
    		
    		mParticleVels[2*i + 0] *= mDamping;
    		mParticleVels[2*i + 1] *= mDamping;
    		
    		// brownian noise
    		mParticleSizes[i] = s + mNoise.noise(mNoiseFreq * x + 37, mNoiseFreq * y + 91, mTime * mNoiseAnimRate) * mSizeChangeAmount * t;
			if (mParticleSizes[i] < mMinSize) mParticleSizes[i] = mMinSize;
			if (mParticleSizes[i] > mMaxSize) mParticleSizes[i] = mMaxSize;
    	}
    	mTime += t;
    	// A touch affects only the first update after it arrives.
    	mTouchDown = false;
    }
    
    private float lerp(float a, float b, float t) {
    	return a + t * (b - a);
    }

	public void onTouch(float x, float y) {
		// transform touch coords down to viewport coords
		mTouchX = x / mWidth;
		// Flips y because screen rows grow downward, then scales into the 0..1/aspect ortho range;
		// on 1080x1920, y=0 gives 1919/1920/0.5625, about 1.78, the top.
		mTouchY = (mHeight - 1 - y) / mHeight / mAspect;
		mTouchDown = true;
	}

	public void setOffset(float f) {
		// Maps the launcher's 0..1 scroll fraction to -2..2, so the middle screen gives no shift.
		mOffset = 4f * (f - 0.5f);
	}
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mAspect = (float)width/height;
		mMinX = -2;
		// X spans -2..3 while only 0..1 is visible, which leaves room for particles that parallax
		// shifting brings into view.
		mMaxX = 3;
		mMinY = 0;
		mMaxY = 1f/mAspect;
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
		gl.glOrthof(0, 1, 0, 1f/mAspect, -1, 1);
		resetParticles();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
		gl.glViewport(0, 0, width, height);
		mWidth = width;
		mHeight = height;
		
		// The texture is rebuilt only when the GL object differs from the one kept, because names
		// from an earlier context are not valid in a new one.
		if (gl != mGlContext) {
			mTex = createTextureFromStream(gl, mContext.getResources().openRawResource(R.raw.circle2));
		}
		
		// keep a reference on the current gl context
		mGlContext = gl;
	}

	GL10 mGlContext = null;

	private void createVertexBuffers() {
        // Each buffer holds four vertices: 3 floats of position, 4 of colour or 2 of texture
        // coordinates.
        mQuadVertexBuffer = BufferFactory.createFloatBuffer(3*4);
        mQuadColorBuffer = BufferFactory.createFloatBuffer(4*4);
        mQuadTexCoordBuffer = BufferFactory.createFloatBuffer(4*2);
        
        mQuadVertexBuffer.put(new float[] {
        		-1,-1,0,
        		 1,-1,0,
        		-1, 1,0,
        		 1, 1,0,
        });
        mQuadVertexBuffer.position(0);
        
        float c = 0.3f;
        // The two bottom vertices carry dark blue and the top two black, giving a vertical
        // gradient.
        mQuadColorBuffer.put(new float[] {
        		0,0,c,0,
        		0,0,c,0,
        		0,0,0,0,
        		0,0,0,0,
        });
        mQuadColorBuffer.position(0);
        
        // Texture corners follow the same vertex order as the triangle strip, so the image maps
        // unflipped onto the quad.
        mQuadTexCoordBuffer.put(new float[] {
        		0, 0,
        		1, 0,
        		0, 1,
        		1, 1,
        });
        mQuadTexCoordBuffer.position(0);
    }
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	// Seeding the clock here keeps the first frame's delta small.
    	mLastTime = SystemClock.uptimeMillis();
    	
    	// Particles and buffers must exist before the first onDrawFrame reads them.
    	initParticles();
    	createVertexBuffers();

    	mTex = createTextureFromStream(gl, mContext.getResources().openRawResource(R.raw.circle2));
    	mGlContext = gl;
	}


    private int createTexture(GL10 gl, int target) {
    	int[] tex = new int[1];
    	gl.glGenTextures(1, tex, 0);    	
		gl.glBindTexture(target, tex[0]);
        // Mipmap generation is enabled before the upload, so the mipmap minification filter has
        // levels to sample.
        gl.glTexParameterf(target, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);
        gl.glTexParameterf(target, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
        gl.glTexParameterf(target, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    	gl.glTexParameterf(target, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
    	gl.glTexParameterf(target, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
    	return tex[0];
    }
   
	private void loadTextureFromStream(int target, InputStream stream) {
        Bitmap bitmap;
		// The stream is closed even if decoding throws, and close failures are ignored; the bitmap
		// is recycled once GL holds a copy.
		try {
			bitmap = BitmapFactory.decodeStream(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		GLUtils.texImage2D(target, 0, bitmap, 0);
		bitmap.recycle();
	}
	
    private int createTextureFromStream(GL10 gl, InputStream stream) {
    	int tex = createTexture(gl, GL10.GL_TEXTURE_2D);
    	
        // Byte alignment lets rows of any width upload without padding assumptions.
        gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
        loadTextureFromStream(GL10.GL_TEXTURE_2D, stream);

        return tex;
    }

	public void release() {
		// Deletes the texture through the kept GL object, and clearing it makes later calls do
		// nothing.
		if (mGlContext != null) mGlContext.glDeleteTextures(1, new int[] { mTex }, 0);
		mGlContext = null;
	}
}
