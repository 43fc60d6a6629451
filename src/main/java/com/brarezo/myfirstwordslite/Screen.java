package com.brarezo.myfirstwordslite;

import android.graphics.Canvas;
import android.view.MotionEvent;

public interface Screen {
	/**
	 * Loads all resources needed by this screen.
	 * If called multiple times, must be safe to unload and load again even if 
	 * the screen is initialized externally by a call to init().
	 */
	void load();
	
	/**
	 * Unload all resources and set references to null so they can be garbage collected.
	 */
	void unload();
	
	/**
	 * This method should import external resource references so they are available to this Screen.
	 */
	void init();
	
	/**
	 * ScreenAbstract passes this to its NavigationListener, if one is set.
	 */
	void back();
	
	/**
	 * Draws the whole screen onto the given canvas.
	 */
	void doDraw( Canvas c );
	
	/**
	 * Only called while no transition is animating and after the surface is set up; the result
	 * becomes the view's own touch result.
	 */
	boolean onTouchEvent( MotionEvent event );
}
