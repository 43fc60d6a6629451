/*
 * Base for screens that keeps the owning ScreenSwitcher, an optional popup screen and a navigation
 * listener; back() calls the listener's onBack only when one is set.
 */
package com.brarezo.myfirstwordslite;

public abstract class ScreenAbstract implements Screen {

	protected final ScreenSwitcher mParent;
		
	protected NavigationListener mListener;
	

	protected Screen mPopup;
	
	
	public ScreenAbstract( ScreenSwitcher parent ) {
		mParent = parent; 
	}
	
	public void setListener( NavigationListener listener ) {
		mListener = listener;
	}
	
	@Override
	public void back() {
		if ( mListener != null ) {
			mListener.onBack();
		}
	}
	
}
