package com.brarezo.myfirstwordslite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part, test side: a SurfaceView whose holder hands a canvas on a bitmap and tells its
 * callbacks that the surface is there, as a device does. Robolectric's own holder hands no canvas.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {

	private final CanvasHolder mHolder = new CanvasHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return mHolder;
	}

	public CanvasHolder getCanvasHolder() {
		return mHolder;
	}

	public static class CanvasHolder extends FakeSurfaceHolder {
		private Bitmap mBitmap;
		private Canvas mCanvas;
		private final AtomicInteger mFrames = new AtomicInteger();

		/** Creates the surface at the given size and tells the callbacks. */
		public void create(int width, int height) {
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			for (Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.TRANSLUCENT, width, height);
			}
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return mCanvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			mFrames.incrementAndGet();
		}

		/** Waits until the draw thread has posted n more frames; fails if it draws none. */
		public void awaitFrames(int n) throws InterruptedException {
			final int target = mFrames.get() + n;
			final long end = System.currentTimeMillis() + 10000;
			while (mFrames.get() < target) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the draw thread posts no frame");
				}
				Thread.sleep(1);
			}
		}
	}
}
