/*
 * A SurfaceView whose render thread draws the current Screen every frame and plays a two-half
 * panel transition when a switch is requested. switchScreen and resetScreen run on the caller's
 * thread under this view's monitor: they allocate a snapshot bitmap and set flags. The render
 * thread, drawing under the same monitor, then snapshots the old screen, unloads it, loads the
 * target, slides panels in, swaps the index and redraws the snapshot, then slides the panels out.
 * Each surfaceChanged restarts the thread, which reruns initScale, so mScreens must be assigned
 * before the surface appears.
 */
package com.brarezo.myfirstwordslite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

/**
 * Surface view that draws the current screen and animates the transitions
 * between screens.
 */
public class ScreenSwitcher extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Start time of the current transition
	 */
	private long mTransitionTime;
	/**
	 * Length in milliseconds of each half of a transition, so a whole transition spans twice this.
	 */
	public static final long TRANSITION_ANIM_DURATION = 1000;
	

	/**
	 * Indicate whether a pending transition still has to be set up
	 */
	private boolean mInitialize = false;
	/**
	 * Set by initScale on the render thread and cleared by surfaceChanged, so a new surface is
	 * measured and its screens reloaded; touches are ignored while it is false.
	 */
	private boolean mHasBeenInitialized;
	
	private SurfaceThread mThread;
	
	/**
	 * All the screens we can navigate
	 */
	public Screen[] mScreens;
	private int mCurrentScreen;
	/**
	 * -1 means no index change is pending; the render thread resets it to -1 once it has adopted
	 * the target.
	 */
	private int mTransitionToScreen = -1;
	
	private final SurfaceHolder mHolder;
	
	/**
	 * True from switchScreen or resetScreen until the second half ends; while set, the transition
	 * path draws and touches are dropped.
	 */
	private boolean mIsAnimating;
	

	/**
	 * Holds the outgoing screen during the first half and the incoming one during the second; it
	 * is recycled and nulled when the transition ends.
	 */
	private Bitmap mStaticScreen;
	private Canvas mStaticScreenCanvas;
	
	private Bitmap mTransitionImageLeft;
	private Bitmap mTransitionImageRight;
	

	private MediaPlayer mIntroSnd;

	/**
	 * mWidth takes the shorter view side and mHeight the longer, so an 800x480 surface gives
	 * 480x800 and layout stays portrait.
	 */
	private int mWidth;
	private int mHeight;
	
	protected final Paint mPaint = new Paint( Paint.FILTER_BITMAP_FLAG );

	public ScreenSwitcher(Context context) throws Exception {
		this(context, null);
	}

	public ScreenSwitcher(Context context, AttributeSet attrs) throws Exception {
		this(context, attrs, 0);
	}
	
	public ScreenSwitcher(Context context, AttributeSet attrs, int defStyle) throws Exception {
		// register our interest in hearing about changes to our surface
		super(context, attrs, defStyle);
		mHolder = getHolder();
		mHolder.setFormat( PixelFormat.TRANSLUCENT );
		// Registering as callback makes the holder report create, change and destroy, which start
		// and stop the render thread.
		mHolder.addCallback(this);

	}
	
	private static final Bitmap.Config BITMAPCONFIG = Bitmap.Config.ARGB_8888;
	
	public Bitmap.Config getConfig() {
		return BITMAPCONFIG;
	}

	public int getActualWidth() {
		return mWidth;
	}
	
	public int getActualHeight() {
		return mHeight;
	}
	

	/**
	 * Runs on the render thread before its first frame: sets portrait dimensions, calls init on
	 * every screen, reloads screen 0 and scales both transition panels to full height.
	 */
	private void initScale() {
		if(!mHasBeenInitialized) {
			mWidth = Math.min(getWidth(), getHeight());
			mHeight = Math.max(getWidth(), getHeight());

			for( int i = 0; i < mScreens.length; i++ ) {
				mScreens[i].init();
			}
	
			// Load the first screen
			mScreens[0].unload();
			mScreens[0].load();
			
			// Panels from an earlier initialization are recycled before new ones are decoded.
			if ( mTransitionImageLeft != null ) {
				mTransitionImageLeft.recycle();
			}
			mTransitionImageLeft = BitmapFactory.decodeResource(this.getResources(), R.drawable.left_trans);
			// The panel is scaled to the full height, keeping its aspect ratio: a 100x400 image
			// with mHeight 800 gives ratio 2, so 200x800.
			int w = mTransitionImageLeft.getWidth();
			int h = mTransitionImageLeft.getHeight();
			float ratio = (float) mHeight / h;
			Bitmap bmp = mTransitionImageLeft;
	        mTransitionImageLeft = Bitmap.createScaledBitmap(mTransitionImageLeft, (int) (w*ratio), 
	        		mHeight, true);
	        // createScaledBitmap can return the source itself when the size is unchanged, so the
	        // source is recycled only when a new bitmap came back.
	        if(mTransitionImageLeft != bmp) {
	        	bmp.recycle();
	        }
	        mTransitionImageLeft.prepareToDraw();
			
			
			if ( mTransitionImageRight != null ) {
				mTransitionImageRight.recycle();
			}
			mTransitionImageRight = BitmapFactory.decodeResource(this.getResources(), R.drawable.right_trans);
			w = mTransitionImageRight.getWidth();
			h = mTransitionImageRight.getHeight();
			ratio = (float) mHeight / h;
			bmp = mTransitionImageRight;
	        mTransitionImageRight = Bitmap.createScaledBitmap(mTransitionImageRight, (int) (w*ratio), 
	        		mHeight, true);
	        if(mTransitionImageRight != bmp) {
	        	bmp.recycle();
	        }
	        mTransitionImageRight.prepareToDraw();
					
			mHasBeenInitialized = true;

		} 
	}

	public Screen getCurrentScreen() {
		return mScreens[mCurrentScreen];
	}

	/**
     * Forwards touch events to the current screen.
     */
    @Override 
    public boolean onTouchEvent(MotionEvent event) {
    	// Screens get no input mid-transition or before initScale has loaded them.
    	if(mIsAnimating || !mHasBeenInitialized) {
    		return false;
    	}
    	return mScreens[mCurrentScreen].onTouchEvent( event );
    }

	public boolean isAnimating() {
		return mIsAnimating;
	}
	

	/** Release all resources this View holds, such as media players, bitmaps, etc. */
    public void release() {

    	// Stops the render thread first so no frame draws with the resources recycled below.
    	surfaceDestroyed( null );

    	
        for( int i = 0; i < mScreens.length; i++ ) {
        	mScreens[i].unload();
        }
        
        mTransitionImageLeft.recycle();
        mTransitionImageRight.recycle();


		// A failure here is printed and ignored so the bitmap cleanup below still runs.
		try {
			mIntroSnd.release();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

        if(mStaticScreen != null) {
        	mStaticScreen.recycle();
        }
    }
    
    
/**
 * Render loop: each pass locks the canvas, draws under the ScreenSwitcher monitor and posts, until
 * setRunning(false) is called and the surface callbacks join it.
 */
private class SurfaceThread extends Thread {
		
    	
    	private boolean mRun = false;

        public void setRunning(boolean run) {
            mRun = run;
        }
        
        @Override
        public void run() {
            Canvas c = null;
            // Measuring here, inside the new thread, means initScale sees the size of the surface
            // that started it.
            initScale();
            while (mRun) {
                try {
                    c = mHolder.lockCanvas(null);
                    // switchScreen and resetScreen replace the snapshot under the same lock.
                    if(c != null) {
	                    synchronized (ScreenSwitcher.this) {
	                    	doDraw( c );
	                    }
                    }
                } finally {
                    // Unlocking in finally posts the canvas even when a screen's draw throws.
                    if (c != null) {
                        mHolder.unlockCanvasAndPost(c);
                    }
                }
            }
        }
        
		/**
		 * Without a transition the current screen draws straight to the canvas; during one, the
		 * elapsed time picks the phase and the panel offsets.
		 */
		private void doDraw( Canvas canvas ) {
			if(mIsAnimating) {

				// First transition frame: the outgoing screen is drawn into the snapshot before it
				// is unloaded, then the target loads and the clock starts; for resetScreen the
				// target is the same screen, so it is reloaded.
				if(mInitialize) {
					mScreens[mCurrentScreen].doDraw( mStaticScreenCanvas );
					mScreens[mCurrentScreen].unload();

	                mScreens[mTransitionToScreen].load();
					mTransitionTime = AnimationUtils.currentAnimationTimeMillis();

					mInitialize = false;
				}
	
				float ratio1 = 0;
				float ratio2 = 0;
				float elapsed = AnimationUtils.currentAnimationTimeMillis() - mTransitionTime;
				// First half: panels slide in from both edges over the snapshot. At elapsed=500,
				// ratio1=-0.5 and ratio2=-0.5, so each panel is half on screen.
				if ( elapsed < TRANSITION_ANIM_DURATION ) {
					ratio1 = elapsed/TRANSITION_ANIM_DURATION - 1;
					ratio2 = -elapsed/TRANSITION_ANIM_DURATION;
					canvas.drawBitmap( mStaticScreen, 0, 0, mPaint );
				} else if ( elapsed < (2*TRANSITION_ANIM_DURATION) ) {
					// Second half: panels slide back out. At elapsed=1500,
					// ratio1=(1000-1500)/1000=-0.5 and ratio2=500/1000-1=-0.5.
					ratio1 = (TRANSITION_ANIM_DURATION-elapsed)/TRANSITION_ANIM_DURATION;
					ratio2 = (elapsed - TRANSITION_ANIM_DURATION)/TRANSITION_ANIM_DURATION - 1;
	                // Runs once, on the first second-half frame, while the panels fully cover the
	                // screen, so the swap is hidden.
	                if ( mTransitionToScreen != -1 ) {
	                	// switch to the new screen and draw it into the static bitmap
	                	mCurrentScreen = mTransitionToScreen;

	                	//adapt first frame clocks
	                	long drawStart = AnimationUtils.currentAnimationTimeMillis();
		                mScreens[mCurrentScreen].doDraw( mStaticScreenCanvas );
	                	long drawEnd = AnimationUtils.currentAnimationTimeMillis();
	                	// Moving the start time by the draw cost keeps the slide-out from jumping
	                	// ahead: a 40 ms draw shifts it 40 ms later.
	                	mTransitionTime += (drawEnd - drawStart);
	                	
		                mTransitionToScreen = -1;
	                }  
					canvas.drawBitmap( mStaticScreen, 0, 0, mPaint );
				} else {
	                // Last frame: ratio1=-1 puts the left panel fully off the left edge and
	                // ratio2=0 starts the right one at mWidth; the snapshot is then freed and
	                // later frames draw the screen directly.
	                mIsAnimating = false;

					ratio1 = -1;
					ratio2 = 0;
					canvas.drawBitmap( mStaticScreen, 0, 0, mPaint );
					
					if(mStaticScreen != null) {
						mStaticScreen.recycle();
						mStaticScreen = null;
					}
				}
				
				// Left x is width*ratio1 and right x is mWidth+width*ratio2; with width 200 and
				// both ratios -0.5, left sits at -100 and right at mWidth-100.
				int off = (int)(mTransitionImageLeft.getWidth()*ratio1);
				canvas.drawBitmap( mTransitionImageLeft, off, 0, mPaint );
				
				off = (int)(mTransitionImageRight.getWidth()*ratio2);
				canvas.drawBitmap( mTransitionImageRight, mWidth+off, 0, mPaint );
			} else {
		        mScreens[mCurrentScreen].doDraw( canvas );
	        }
		}
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Stops and joins any running thread, retrying on interrupt, then starts a new one with
		// initialization cleared so initScale reruns with the new size.
		Log.d( ScreenSwitcher.this.getClass().getName(), "surface changed " + format + ":" + width + ":" + height );
		
		if(mThread != null) {
	        boolean retry = true;
			mThread.setRunning(false);
	        while (retry) {
	            try {
					mThread.join();
	        		retry = false;
				} catch (InterruptedException e) {
				}
	        }
		}
		mThread = new SurfaceThread();
		mThread.setRunning(true);
		mHasBeenInitialized = false;
		mThread.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The intro sound plays only before initialization; a previous player is stopped and
		// released first, create may return null so start is guarded, and any error is printed.
		if(!mHasBeenInitialized) {
			try {
				if ( mIntroSnd != null ) {
					mIntroSnd.stop(); 
					mIntroSnd.release();
				}
	    		mIntroSnd = MediaPlayer.create(getContext(), R.raw.intro);
	    		if ( mIntroSnd != null ) {
	        		mIntroSnd.start();
	        	}
	        } catch ( Throwable ex ) {
				ex.printStackTrace();
	        }
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        // Returns only after the render thread has exited, so no frame touches the surface
        // afterwards.
        boolean retry = true;
		mThread.setRunning(false);
        while (retry) {
            try {
				mThread.join();
        		retry = false;
			} catch (InterruptedException e) {
			}
        }
	}

	/**
	 * Shares the render thread's lock, so the snapshot is never swapped mid-frame; the bitmap uses
	 * mWidth and mHeight, which initScale must already have set.
	 */
	public synchronized void switchScreen ( int screenIdx ) {
		if ( mStaticScreen != null ) {
			mStaticScreen.recycle();
		}
		mStaticScreen = Bitmap.createBitmap(mWidth, mHeight, getConfig());
		mStaticScreenCanvas = new Canvas( mStaticScreen );

		mTransitionToScreen = screenIdx;
		mInitialize = true;
		mIsAnimating = true;
	}
	
	/**
	 * Same as switchScreen with the current screen as target, so it is snapshotted, unloaded,
	 * reloaded and redrawn behind the panels.
	 */
	public synchronized void resetScreen () {
		if ( mStaticScreen != null ) {
			mStaticScreen.recycle();
		}
		mStaticScreen = Bitmap.createBitmap(mWidth, mHeight, getConfig());
		mStaticScreenCanvas = new Canvas( mStaticScreen );

		mTransitionToScreen = mCurrentScreen;
		mInitialize = true;
		mIsAnimating = true;
	}	
}
