package com.brarezo.myfirstwordslite;

/**
 * Told by a screen when the player leaves it or ends a round.
 */
public interface NavigationListener {

	/**
	 * The player leaves the screen.
	 */
	void onBack();

	/**
	 * The screen ends its round; QuizzScreen sends 0 once the end animation is over.
	 */
	void onButtonPressed(int button);
}
