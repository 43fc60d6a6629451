package com.brarezo.myfirstwordslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the quiz in the ScreenSwitcher, with the category, typo and level given in the Intent.
 */
public class MainActivity extends Activity implements NavigationListener {

	private ScreenSwitcher mSwitcher;
	private QuizzScreen mQuizz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mSwitcher = findViewById(R.id.switcher);
		mQuizz = new QuizzScreen(mSwitcher);
		mQuizz.setListener(this);
		mSwitcher.mScreens = new Screen[] { mQuizz };

		final Intent intent = getIntent();
		mQuizz.reset(intent.getIntExtra("category", 0), intent.getIntExtra("typo", 0),
				intent.getIntExtra("level", 0));
	}

	@Override
	public void onBack() {
		finish();
	}

	@Override
	public void onButtonPressed(int button) {
		// The round is over: the next word comes behind the transition panels.
		mSwitcher.resetScreen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mQuizz.mute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mQuizz.unmute();
	}

	@Override
	protected void onDestroy() {
		mSwitcher.release();
		super.onDestroy();
	}
}
