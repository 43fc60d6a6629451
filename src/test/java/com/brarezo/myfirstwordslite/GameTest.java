/*
 * Drives MainActivity under Robolectric and checks the quiz through its private fields, read by
 * reflection. Each test calls start, which builds the activity from an intent, creates the surface
 * and waits for the draw thread's frames. Time moves only through play, in 100 ms clock steps,
 * each followed by two posted frames. Touches go through the switcher with quiz units multiplied
 * by mScale. The helpers build on one another: place picks a target, grab picks up a tile and
 * moveTo drags it there. fill chains grab and moveTo.
 */
package com.brarezo.myfirstwordslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The shadow gives the switcher's holder a real canvas and counts posted frames, so the draw
 * thread runs as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCanvasSurfaceView.class)
public class GameTest {

	/**
	 * All four are set by start and replaced on each call.
	 */
	private ActivityController<MainActivity> mController;
	private ScreenSwitcher mSwitcher;
	private QuizzScreen mQuizz;
	private ShadowCanvasSurfaceView.CanvasHolder mHolder;

	@Before
	public void setUp() throws Exception {
		// Gives each data source an empty MediaInfo, so the shadowed MediaPlayers accept the app's
		// sounds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// SoundManager's pool is static: each test starts with a new one.
		set(SoundManager.class, "m_init", false);
	}

	@After
	public void tearDown() {
		// Tests that destroyed their own activity are skipped here.
		if (mController != null && !mController.get().isDestroyed()) {
			mController.pause().stop().destroy();
		}
	}

	// The started app draws a word of the intent's category.
	@Test
	public void startDrawsAWordOfTheGivenCategory() throws Exception {
		// First word index of categories 0 to 2; the word must be one of the category's first
		// three, e.g. 22 to 24 for category 1.
		final int[] first = { 0, 22, 37 };
		for (int category = 0; category < 3; category++) {
			start(category, 0, 0);
			final int word = wordIdx();
			assertTrue(word >= first[category] && word <= first[category] + 2);
			assertTrue(((MediaPlayer) get(mSwitcher, "mIntroSnd")).isPlaying());
			final MediaPlayer background = (MediaPlayer) get(mQuizz, "mBckSnd");
			// Only category 0 gets a background player.
			assertEquals(category == 0, background != null);
			if (background != null) {
				assertTrue(background.isPlaying() && background.isLooping());
			}
			// Each category needs its own activity, so this one ends before the next start.
			mController.pause().stop().destroy();
		}
	}

	// A resetScreen brings a new word behind the panels, ignoring touches meanwhile.
	@Test
	public void resetScreenLoadsAnotherWordWhileTouchesAreIgnored() throws Exception {
		start(1, 0, 0);
		for (int round = 0; round < 6; round++) {
			final int word = wordIdx();
			final Object letters = get(mQuizz, "mLetters");
			final Bitmap star = (Bitmap) get(mQuizz, "mStar");
			mSwitcher.resetScreen();
			// 1000 ms into the transition the panels still cover the screen, and the touch is
			// refused.
			play(1000);
			assertFalse(touch(MotionEvent.ACTION_DOWN, 1, 1));
			// By 2100 ms the transition is over and a new word, tile array and star bitmap are in
			// place.
			play(1100);
			assertFalse(mSwitcher.isAnimating());
			assertNotEquals(word, wordIdx());
			assertNotEquals(letters, get(mQuizz, "mLetters"));
			assertTrue(star.isRecycled());
		}
		// Once the panels are gone the same touch is handled.
		assertTrue(touch(MotionEvent.ACTION_DOWN, 1, 1));
		// A reset while loaded frees the previous word's tiles.
		final Object letter = letters()[0];
		mQuizz.reset();
		// Two frames pass before the old tile's image is checked.
		mHolder.awaitFrames(2);
		assertTrue(((Bitmap) get(letter, "mImg")).isRecycled());
	}

	// A tile snaps only to a free place of its own letter, and is then locked.
	@Test
	public void aTileLocksOnlyOnItsOwnPlace() throws Exception {
		start(0, 0, 0);
		final Object letter = letters()[0];
		assertSame(letter, grab(letter));
		// The picked-up tile moves to the end of mLetters, the end that grab treats as on top.
		assertSame(letter, letters()[letters().length - 1]);
		// Picking up plays the raw sound named after the tile's letter.
		assertTrue(sounds().wasResourcePlayed(raw(get(letter, "mChar").toString())));
		final int own = place(letter, true);
		final int other = place(letter, false);
		// Over a place of another letter the tile only follows the finger, corner on the place's
		// corner.
		moveTo(other, 0);
		assertFalse(locked(letter));
		final Point to = (Point) get(places()[other], "mCoord");
		assertEquals(to, topLeft(letter));
		// Releasing clears the moving tile but leaves it where it was dropped.
		touch(MotionEvent.ACTION_UP, 0, 0);
		assertNull(get(mQuizz, "mMovingLetter"));
		assertEquals(to, topLeft(letter));

		grab(letter);
		moveTo(own, 0);
		assertTrue(locked(letter));
		assertEquals(get(places()[own], "mCoord"), topLeft(letter));
		final Rect at = (Rect) get(letter, "mCoord");
		// mCoord is in quiz units, so the centre is scaled to view pixels; a locked tile cannot be
		// picked up.
		touch(MotionEvent.ACTION_DOWN, at.centerX() * scale(), at.centerY() * scale());
		assertNull(get(mQuizz, "mMovingLetter"));
	}

	// On level 2 any letter snaps, but only to a free place within reach.
	@Test
	public void onLevelTwoAnyTileLocksOnAFreePlaceWithinReach() throws Exception {
		start(1, 0, 2);
		final Object[] letters = letters();
		Object letter = grab(letters[letters.length - 1]);
		final int other = place(letter, false);
		// 35 units below the place is out of reach and 20 units is within it.
		moveTo(other, 35);
		assertFalse(locked(letter));
		moveTo(other, 20);
		assertTrue(locked(letter));

		// The next tile cannot lock on the place that is now taken.
		letter = grab(letters()[letters.length - 2]);
		moveTo(other, 0);
		assertFalse(locked(letter));
	}

	// The tiles slide, the word's sound plays, the colour fades in and the next word comes;
	// stars only when built in order.
	@Test
	public void aWonWordPlaysItsSoundThenTheNextWordComes() throws Exception {
		start(2, 0, 0);
		// The first round fills the places back to front, the second in order.
		for (boolean inOrder : new boolean[] { false, true }) {
			final int word = wordIdx();
			final int length = places().length;
			for (int i = 0; i < length; i++) {
				final int idx = inOrder ? i : length - 1 - i;
				fill(idx, idx);
			}
			final int sound = raw("sound" + word);
			// The tiles slide for about a second each: with 3 places the sound has not played at
			// 2500 ms, and has by 3500 ms.
			play(1000 * length - 500);
			assertFalse(sounds().wasResourcePlayed(sound));
			play(1000);
			assertTrue(sounds().wasResourcePlayed(sound));
			assertEquals(inOrder, get(mQuizz, "mStarAnim") != null);
			play(1200);
			// Between 2200 and 3400 ms after the sound the colour is fading in, so alpha is
			// strictly between 0 and 255.
			final int alpha = ((Paint) get(mQuizz, "mTransPaint")).getAlpha();
			assertTrue(alpha > 0 && alpha < 255);
			play(1400);
			assertTrue(mSwitcher.isAnimating());
			play(2100);
			assertNotEquals(word, wordIdx());
			// Clears the record, so the next round's first check sees only its own sounds.
			sounds().clearPlayed();
		}
	}

	// On level 2 a wrong word frees its wrong tiles, and the word can then be finished.
	@Test
	public void aWrongWordFreesItsWrongTiles() throws Exception {
		start(0, 0, 2);
		final int word = wordIdx();
		final int length = places().length;
		// Places 0 and 1 take each other's letters.
		for (int i = 0; i < length; i++) {
			// fill(0, 1) and fill(1, 0) swap the first two letters; level 2 lets them lock anyway.
			fill(i, i < 2 ? 1 - i : i);
		}
		// After 1100 ms the two wrong tiles are freed and every other place keeps its tile.
		play(1100);
		assertNull(get(places()[0], "mLetter"));
		assertNull(get(places()[1], "mLetter"));
		for (int i = 2; i < length; i++) {
			assertNotNull(get(places()[i], "mLetter"));
		}
		fill(0, 0);
		fill(1, 1);
		// A full build takes about a second per tile plus the time before the sound.
		play(1000 * length + 2600);
		assertTrue(sounds().wasResourcePlayed(raw("sound" + word)));
		play(2100);
		assertNotEquals(word, wordIdx());
	}

	// Typo 1 and 2 load the "_b" and "_c" letter images.
	@Test
	public void typoPicksTheLetterImages() throws Exception {
		final String[] postfix = { "", "_b", "_c" };
		for (int typo = 0; typo < 3; typo++) {
			start(0, typo, 0);
			for (Object letter : letters()) {
				final String image = "drawable/lettre_" + get(letter, "mChar") + postfix[typo];
				final ShadowBitmap bitmap = Shadow.extract(get(letter, "mImg"));
				// The trailing space keeps typo 0's "lettre_x" from matching the "lettre_x_b" or
				// "lettre_x_c" images.
				assertTrue(bitmap.getDescription(), bitmap.getDescription().contains(image + " "));
			}
			mController.pause().stop().destroy();
		}
	}

	// Touching the back button leaves the quiz.
	@Test
	public void theBackButtonFinishesTheActivity() throws Exception {
		start(0, 0, 0);
		// (5, 5) in view pixels lies on the back button; handling it calls onBack, which finishes
		// the activity.
		assertTrue(touch(MotionEvent.ACTION_DOWN, 5, 5));
		assertTrue(mController.get().isFinishing());
	}

	// The animal background sound pauses and goes on.
	@Test
	public void pauseAndResumeMuteTheBackgroundSound() throws Exception {
		start(0, 0, 0);
		final MediaPlayer background = (MediaPlayer) get(mQuizz, "mBckSnd");
		mController.pause();
		assertFalse(background.isPlaying());
		mController.resume();
		assertTrue(background.isPlaying());
	}

	// Ending the activity stops the draw thread and frees the intro and background sounds.
	@Test
	public void destroyStopsTheDrawThreadAndReleasesTheIntro() throws Exception {
		start(0, 0, 0);
		final Thread thread = (Thread) get(mSwitcher, "mThread");
		final ShadowMediaPlayer intro = Shadow.extract(get(mSwitcher, "mIntroSnd"));
		final ShadowMediaPlayer background = Shadow.extract(get(mQuizz, "mBckSnd"));
		mController.pause().stop().destroy();
		assertFalse(thread.isAlive());
		assertEquals(ShadowMediaPlayer.State.END, intro.getState());
		assertEquals(ShadowMediaPlayer.State.END, background.getState());
		// Destroying the quiz also drops its tile array.
		assertNull(get(mQuizz, "mLetters"));
	}

	/**
	 * setup runs the activity up to resumed; creating the surface at the view's size fires the
	 * holder callbacks that start drawing, and two frames later the word must be loaded.
	 */
	private void start(int category, int typo, int level) throws Exception {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("category", category).putExtra("typo", typo).putExtra("level", level);
		mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		mSwitcher = mController.get().findViewById(R.id.switcher);
		mQuizz = (QuizzScreen) mSwitcher.mScreens[0];
		mHolder = ((ShadowCanvasSurfaceView) Shadow.extract(mSwitcher)).getCanvasHolder();
		mHolder.create(mSwitcher.getWidth(), mSwitcher.getHeight());
		mHolder.awaitFrames(2);
		assertNotNull(get(mQuizz, "mLetters"));
	}

	/** Moves the clock on in steps of 100 ms, with frames drawn after each. */
	private void play(long ms) throws InterruptedException {
		// A time that is not a multiple of 100 rounds up: 1050 ms gives 11 steps.
		for (long t = 0; t < ms; t += 100) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			mHolder.awaitFrames(2);
		}
	}

	private boolean touch(int action, float x, float y) throws InterruptedException {
		// Down time and event time are 0 and x, y are view pixels; the result tells whether the
		// switcher handled the event.
		final boolean result = mSwitcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		mHolder.awaitFrames(2);
		return result;
	}

	/** Touches the letter where no tile drawn above it lies; returns the tile picked up. */
	private Object grab(Object letter) throws Exception {
		final Object[] letters = letters();
		final Rect rect = (Rect) get(letter, "mCoord");
		// Samples the tile on a 6-unit grid, starting 2 units inside its edges.
		for (int y = rect.top + 2; y < rect.bottom; y += 6) {
			for (int x = rect.left + 2; x < rect.right; x += 6) {
				boolean free = true;
				// Walks the tiles above this one; a point is free if each of them is locked or
				// lies elsewhere, since locked tiles take no touch.
				for (int i = letters.length - 1; letters[i] != letter; i--) {
					free &= locked(letters[i]) || !((Rect) get(letters[i], "mCoord")).contains(x, y);
				}
				if (free) {
					touch(MotionEvent.ACTION_DOWN, x * scale(), y * scale());
					return get(mQuizz, "mMovingLetter");
				}
			}
		}
		// Every sampled point lies under an unlocked tile above.
		throw new AssertionError("tile hidden");
	}

	/** Drops a free tile with the letter of place from on place to. */
	private void fill(int to, int from) throws Exception {
		for (Object letter : letters()) {
			// Picks the first unlocked tile with place from's letter; if none is left, nothing is
			// moved.
			if (!locked(letter) && get(letter, "mChar").equals(get(places()[from], "mChar"))) {
				grab(letter);
				moveTo(to, 0);
				return;
			}
		}
	}

	/** Moves the tile picked up so that its corner lies off units below the place's. */
	private void moveTo(int place, int off) throws Exception {
		final Point to = (Point) get(places()[place], "mCoord");
		// The pads are the finger's offset from the picked-up tile's corner, so adding them puts
		// the corner on the place.
		final int x = to.x + (int) get(mQuizz, "mMovingLetterPadX");
		final int y = to.y + off + (int) get(mQuizz, "mMovingLetterPadY");
		touch(MotionEvent.ACTION_MOVE, x * scale(), y * scale());
	}

	/** The first place whose letter is (or is not) the tile's. */
	private int place(Object letter, boolean same) throws Exception {
		final Object[] places = places();
		for (int i = 0; i < places.length; i++) {
			// The place must also be free.
			if (get(places[i], "mChar").equals(get(letter, "mChar")) == same && get(places[i], "mLetter") == null) {
				return i;
			}
		}
		throw new AssertionError("no such place");
	}

	private Point topLeft(Object letter) throws Exception {
		final Rect rect = (Rect) get(letter, "mCoord");
		return new Point(rect.left, rect.top);
	}

	private boolean locked(Object letter) throws Exception {
		// -1 marks a free tile; any other value counts as locked.
		return (int) get(letter, "mLocked") != -1;
	}

	private Object[] letters() throws Exception {
		return (Object[]) get(mQuizz, "mLetters");
	}

	private Object[] places() throws Exception {
		return (Object[]) get(mQuizz, "mPlaces");
	}

	private int wordIdx() throws Exception {
		return (int) get(mQuizz, "mWordIdx");
	}

	private float scale() throws Exception {
		// Factor from quiz units to view pixels.
		return (float) get(mQuizz, "mScale");
	}

	private ShadowSoundPool sounds() throws Exception {
		// SoundManager's static pool, rebuilt after setUp clears m_init.
		return Shadow.extract(get(SoundManager.class, "m_pool"));
	}

	private static int raw(String name) throws Exception {
		return R.raw.class.getField(name).getInt(null);
	}

	private static Object get(Object owner, String name) throws Exception {
		// A Class owner reads a static field; getDeclaredField finds only fields declared on that
		// exact class.
		final Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The null owner limits this to static fields.
		field.set(null, value);
	}
}
