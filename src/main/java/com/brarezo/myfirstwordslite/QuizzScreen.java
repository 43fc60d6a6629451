package com.brarezo.myfirstwordslite;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class QuizzScreen extends ScreenAbstract {
	private final static float END_ANIM_DURATION = 2500;
	private final static long RESET_ANIM_DURATION = 1000;
	private final static int PRECISION = 30;
	private final static String BACKGROUND_PREFIX = "background";
	private final static String IMAGE_PREFIX = "image";
	private final static String END_IMAGE_PREFIX = "endimage";
	private final static String WORD_PREFIX = "word";
	private final static String SOUND_PREFIX = "sound";
	private final static String BACKGROUND_SOUND_PREFIX = "bcksound";
	private final static String LETTER_PREFIX = "lettre_";

	private final static int FIRST_ANIMAL_IDX = 0;
	private final static int LAST_ANIMAL_IDX = 2;
	private final static int FIRST_FRUIT_IDX = 22;
	private final static int LAST_FRUIT_IDX = 24;
	private final static int FIRST_COLOR_IDX = 37;
	private final static int LAST_COLOR_IDX = 39;

	private boolean mRedrawNeeded = true;

	private String mTypoPostFix;
	private int mWordIdx;
	private int mCategory;
	private int mLetterHeight;
	private int mLetterWidth;
	private Place[] mPlaces;
	private Letter[] mLetters;
	private Rect mBackCoord;
	private float mScale;
	private Bitmap mStaticBackground;
	private Bitmap mStar;
	private Point[] mStarCoord;
	private Animation[] mStarAnim;
	private Letter mMovingLetter;
	private int mMovingLetterPadX;
	private int mMovingLetterPadY;
	private int mNextOrderedIdx;
	private long mEndAnimTime;
	private int mLevel;
	private Bitmap mEndImg;
	private int mSnd;

	private final Transformation mAnimTrans = new Transformation();
	private boolean mCompleted;
	private MediaPlayer mBckSnd;
	/**
	 * Field initializers run after super(parent), so mParent is already set here. mTransPaint is a
	 * copy, so its alpha changes leave the shared paint alone.
	 */
	private final Paint mPaint = mParent.mPaint;
	private final Paint mTransPaint = new Paint(mPaint);
	private Canvas mStaticBackgroundCanvas;
	private boolean mAnimating;

	public QuizzScreen(ScreenSwitcher parent) {
		super(parent);
	}

	private void redraw() {
		final int cvWidth = mParent.getActualWidth();
		final int cvHeight = mParent.getActualHeight();
		final Resources res = mParent.getResources();

		// Choose a new word of the category at random
		int wordIdx = mWordIdx;
		// Draws until the index differs from the current word, so the same word never comes twice
		// in a row; mCategory must be 0, 1 or 2. Math.random() * 3 truncates to 0, 1 or 2, so
		// fruits give 22 to 24.
		while (mWordIdx == wordIdx) {
			switch (mCategory) {
			case 0:
				wordIdx = FIRST_ANIMAL_IDX
						+ (int) (Math.random() * (LAST_ANIMAL_IDX
								- FIRST_ANIMAL_IDX + 1));
				break;
			case 1:
				wordIdx = FIRST_FRUIT_IDX
						+ (int) (Math.random() * (LAST_FRUIT_IDX
								- FIRST_FRUIT_IDX + 1));
				break;
			case 2:
				wordIdx = FIRST_COLOR_IDX
						+ (int) (Math.random() * (LAST_COLOR_IDX
								- FIRST_COLOR_IDX + 1));
				break;
			}
		}
		mWordIdx = wordIdx;
		mNextOrderedIdx = 0;

		// Load images and prepare letters
		try {
			// Load background image
			final Bitmap background = BitmapFactory
					.decodeResource(
							res,
							R.drawable.class.getField(BACKGROUND_PREFIX
									+ wordIdx).getInt(null));
			// Fits the background inside the canvas, keeping its ratio. A canvas of 800x480 and a
			// background of 400x300 give min(2.0, 1.6) = 1.6.
			mScale = Math.min((float) cvWidth / background.getWidth(),
					(float) cvHeight / background.getHeight());

			// These are margins in background units that centre the scaled content: (800 / 1.6 -
			// 400) / 2 = 50 horizontally, and (480 / 1.6 - 300) / 2 = 0 vertically.
			final int deltaX = Math.round((cvWidth / mScale - background
					.getWidth()) / 2);
			final int deltaY = Math.round((cvHeight / mScale - background
					.getHeight()) / 2);

			// The background is stretched over the whole canvas before the scale is applied.
			// Everything drawn from here until restoreToCount is in background units.
			mStaticBackgroundCanvas.drawBitmap(background, null, new Rect(0, 0,
					cvWidth, cvHeight), mPaint);
			background.recycle();

			int sc = mStaticBackgroundCanvas.save();
			mStaticBackgroundCanvas.scale(mScale, mScale);

			// Load foreground image
			Bitmap aBitmap = BitmapFactory.decodeResource(res, R.drawable.class
					.getField(IMAGE_PREFIX + wordIdx).getInt(null));
			mStaticBackgroundCanvas.drawBitmap(aBitmap,
					(background.getWidth() - aBitmap.getWidth()) / 2 + deltaX,
					deltaY / 2, mPaint);
			aBitmap.recycle();

			// Prepare letters
			final int top = deltaY / 2 + background.getHeight() * 2 / 3;

			aBitmap = BitmapFactory.decodeResource(res, R.drawable.back);
			mBackCoord = new Rect(0, 0, aBitmap.getWidth(), aBitmap.getHeight());
			mStaticBackgroundCanvas.drawBitmap(aBitmap, mBackCoord.left,
					mBackCoord.top, mPaint);
			aBitmap.recycle();

			// Prepare letter placeholders
			aBitmap = BitmapFactory.decodeResource(res, R.drawable.letterplace);
			final String word = res.getString(R.string.class.getField(
					WORD_PREFIX + wordIdx).getInt(null));
			if (mLetters != null) {
				// Release previous letters
				for (int i = 0; i < mLetters.length; ++i) {
					mLetters[i].release();
				}
			}
			mLetters = new Letter[word.length()];
			// Letter width is capped so the whole word fits in the background width: 400 wide and
			// 8 letters give at most 50. Height keeps the placeholder ratio. Both must be set
			// before any Letter is built, since its constructor scales to them.
			mLetterWidth = Math.min(aBitmap.getWidth(),
					background.getWidth() / mLetters.length);
			mLetterHeight = mLetterWidth * aBitmap.getHeight()
					/ aBitmap.getWidth();
			mPlaces = new Place[mLetters.length];
			int left = (Math.round(cvWidth / mScale) - mLetterWidth
					* mLetters.length)
					/ 2;

			// Create placeholders
			final ColorFilter grayedOutCF = new PorterDuffColorFilter(
					Color.GRAY, PorterDuff.Mode.MULTIPLY);
			for (int i = 0; i < mLetters.length; ++i) {
				final char aChar = word.charAt(i);
				mPlaces[i] = new Place(aChar, left, top);

				// Create letter
				mLetters[i] = new Letter(aChar, left, top);
				left += mLetterWidth;

				if (mLevel == 0) {
					// Grayed-out hint on level 0 only
					mPaint.setColorFilter(grayedOutCF);
					mLetters[i].draw(mStaticBackgroundCanvas);
					mPaint.setColorFilter(null);
				}
				mStaticBackgroundCanvas.drawBitmap(aBitmap, null,
						mLetters[i].getCoord(), mPaint);
				// Each letter starts one letter height below its placeholder; reset() later slides
				// it from the placeholder back down to this row.
				mLetters[i].getCoord().offset(0, mLetterHeight);
			}
			aBitmap.recycle();

			if (mEndImg != null) {
				// Recycle previous image
				mEndImg.recycle();
			}

			if (mCategory == 2) {
				// Load scaled end screen image for colors
				aBitmap = BitmapFactory.decodeResource(res, R.drawable.class
						.getField(END_IMAGE_PREFIX + wordIdx).getInt(null));
				// Scaled by mScale because doDraw draws it at 0,0 without the canvas scale.
				// createScaledBitmap can return the source itself when the sizes match, hence the
				// identity check before recycling.
				mEndImg = Bitmap.createScaledBitmap(aBitmap,
						Math.round(aBitmap.getWidth() * mScale),
						Math.round(aBitmap.getHeight() * mScale), true);
				if (mEndImg != aBitmap) {
					aBitmap.recycle();
				}
			}

			if (mStar != null) {
				// Recycle previous star
				mStar.recycle();
			}

			aBitmap = BitmapFactory.decodeResource(res, R.drawable.etoile);
			// Stars are drawn in canvas pixels, not background units, so they are scaled here.
			mStar = Bitmap.createScaledBitmap(aBitmap,
					Math.round(aBitmap.getWidth() * mScale),
					Math.round(aBitmap.getHeight() * mScale), true);
			if (mStar != aBitmap) {
				aBitmap.recycle();
			}

			// Remove scale transformation
			mStaticBackgroundCanvas.restoreToCount(sc);

			// Stop and delete previous sound track if any
			if (mBckSnd != null) {
				try {
					mBckSnd.stop();
					mBckSnd.release();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (mCategory == 0) {
				// Load background sound for animals only
				mBckSnd = MediaPlayer.create(
						mParent.getContext(),
						R.raw.class.getField(BACKGROUND_SOUND_PREFIX + wordIdx)
								.getInt(null));
				if (mBckSnd != null) {
					// Start playing background sound track for animals
					try {
						mBckSnd.setLooping(true);
						mBckSnd.start();
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

			// Delete previous sound effect
			SoundManager.unload(mSnd);
			mSnd = SoundManager.load(mParent.getContext(),
					R.raw.class.getField(SOUND_PREFIX + wordIdx).getInt(null));
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		mStarAnim = null;

		// Create star coordinates
		mStarCoord = new Point[50];
		for (int i = 0; i < mStarCoord.length; ++i) {
			// Each star is placed so its whole bitmap stays inside the canvas.
			mStarCoord[i] = new Point(
					(int) Math.round(Math.random() * (cvWidth - mStar.getWidth())),
					(int) Math.round(Math.random() * (cvHeight - mStar
							.getHeight())));
		}

		// Shuffle letters
		for (int i = mLetters.length - 1; i > 0; --i) {
			final Rect coord0 = mLetters[i].getCoord();
			final Rect coord1 = mLetters[(int) Math.rint(Math.random() * i)]
					.getCoord();
			// Jitter coordinates slightly
			final int newLeft0 = coord0.left
					+ (int) Math.rint(Math.random() * 10);
			final int newTop0 = coord0.top
					+ (int) Math.rint(Math.random() * 20);
			coord0.offsetTo(coord1.left, coord1.top);
			coord1.offsetTo(newLeft0, newTop0);
		}

		mMovingLetter = null;
		mEndAnimTime = -1;
		mCompleted = false;
		mAnimating = false;

		// Ok redrawn
		mRedrawNeeded = false;
	}

	/**
	 * Pause the current background sound track if any.
	 */
	public void mute() {
		// After a switch away from animals, mBckSnd still holds the earlier, released player, so
		// the category is checked first.
		if (mCategory == 0 && mBckSnd != null) {
			try {
				mBckSnd.pause();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Start playing again background sound track if any.
	 */
	public void unmute() {
		if (mCategory == 0 && mBckSnd != null) {
			try {
				mBckSnd.start();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Restart the current game.
	 * 
	 * @param cat
	 *            : category
	 * @param typo
	 *            : typo
	 */
	public void reset(int cat, int typo, int level) {
		mLevel = level;
		mCategory = cat;
		// Typo 1 and 2 pick the "_b" and "_c" letter images; any other value picks the plain ones.
		// The new word is built on the next doDraw.
		switch (typo) {
		case 1:
			mTypoPostFix = "_b";
			break;
		case 2:
			mTypoPostFix = "_c";
			break;
		default:
			mTypoPostFix = "";
			break;
		}
		reset();
	}

	/**
	 * Restart the current game.
	 */
	public void reset() {
		mRedrawNeeded = true;
	}

	@Override
	public void init() {
		// NOP
	}

	@Override
	public void load() {
		// Create an off-screen canvas
		mStaticBackground = Bitmap.createBitmap(mParent.getActualWidth(),
				mParent.getActualHeight(), mParent.getConfig());
		mStaticBackgroundCanvas = new Canvas(mStaticBackground);
		mRedrawNeeded = true;
	}

	@Override
	public synchronized void doDraw(Canvas canvas) {
		// redraw() runs inside the synchronized draw and needs the off-screen canvas that load()
		// creates.
		if (mRedrawNeeded) {
			redraw();
		}

		canvas.drawBitmap(mStaticBackground, 0, 0, null);

		final Animation[] anim = mStarAnim;
		if (anim != null) {
			for (int i = 0; i < mStarCoord.length; ++i) {
				int sc = canvas.save();
				anim[i].getTransformation(
						AnimationUtils.currentAnimationTimeMillis(), mAnimTrans);
				canvas.concat(mAnimTrans.getMatrix());
				canvas.drawBitmap(mStar, mStarCoord[i].x, mStarCoord[i].y, null);
				canvas.restoreToCount(sc);
			}
		}

		int sc = canvas.save();
		canvas.scale(mScale, mScale);

		// Draw letters
		for (int i = 0; i < mLetters.length; ++i) {
			mLetters[i].draw(canvas);
		}

		// Restore coordinates
		canvas.restoreToCount(sc);

		// Animate end screen
		if (mEndAnimTime > 0) {
			final long animTime = AnimationUtils
					.currentAnimationTimeMillis() - mEndAnimTime;
			if (mCategory == 2) {
				// END_ANIM_DURATION is a float, so this is float division: 1250 ms into the fade
				// gives alpha round(127.5) = 128, capped at 255 from 2500 ms on.
				mTransPaint
						.setAlpha(Math.round(255 * Math.min(1, animTime
								/ END_ANIM_DURATION)));
				canvas.drawBitmap(mEndImg, 0, 0, mTransPaint);
			}
			// mCompleted makes the listener fire once per round even though doDraw keeps running.
			if (animTime > END_ANIM_DURATION && !mCompleted) {
				mCompleted = true;
				if (mListener != null) {
					mListener.onButtonPressed(0);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Get touch event type
		int eventaction = event.getAction();

		// Get current position.
		// Take into account the coordinate system applied when drawing
		// the canvas on screen (i.e. scaling).
		final int x = Math.round(event.getX() / mScale);
		final int y = Math.round(event.getY() / mScale);

		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:
			// Touch down
			if (mMovingLetter == null && !mAnimating) {
				// Backward loop so that if a letter is on top of another, one
				// grabs the top letter
				for (int idx = mLetters.length - 1; idx >= 0; --idx) {
					if (!mLetters[idx].isLocked()) {
						// Ignore locked letters
						Rect btnCoord = mLetters[idx].getCoord();
						if (btnCoord.contains(x, y)) {
							// One of the letter has been hit, start moving it
							// around
							mMovingLetter = mLetters[idx];

							// Save current position within the letter
							mMovingLetterPadX = x - btnCoord.left;
							mMovingLetterPadY = y - btnCoord.top;

							// Play a short acknowledgment sound
							mMovingLetter.play();

							// Letters are drawn in array order, so moving the grabbed one to the
							// end keeps it on top while it is dragged. The backward hit-test loop
							// relies on the same order to pick the topmost letter.
							final int lastIdx = mLetters.length - 1;
							if (idx != lastIdx) {
								// Move moving letter at the end
								// By doing that we can right away correctly
								// display all left over letters
								mLetters[idx] = mLetters[lastIdx];
								mLetters[lastIdx] = mMovingLetter;
							}
							return true;
						}
					}
				}

				// No letter has been touched, check back button
				if (mBackCoord.contains(x, y)) {
					if (mListener != null) {
						mListener.onBack();
					}
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Gesture on the move
			if (mMovingLetter != null) {
				// Update moving letter coordinates
				mMovingLetter.getCoord().offsetTo(x - mMovingLetterPadX,
						y - mMovingLetterPadY);

				// Check whether the moving letter is close enough to a place
				// holder
				for (int i = 0; i < mLetters.length; ++i) {
					// mLetters and mPlaces always have the same length. A free place within
					// PRECISION of the letter's corner snaps the letter to it. On levels other
					// than 2, a wrong character is not snapped and keeps following the finger.
					if (!mPlaces[i].isFilled()
							&& mMovingLetter.hitTest(mPlaces[i].getCoord().x,
									mPlaces[i].getCoord().y)) {
						// Check whether the correct letter has been found, if
						// any; on level 2 any letter is OK
						if (mLevel == 2
								|| mMovingLetter.getChar() == mPlaces[i]
										.getChar()) {
							mMovingLetter.getCoord().offsetTo(
									mPlaces[i].getCoord().x,
									mPlaces[i].getCoord().y);
							// Once locked, the letter is skipped by ACTION_DOWN and can no longer
							// be dragged.
							mMovingLetter.setLocked(i);

							// Check whenever the end of game has been completed
							checkCompletion();

							// No more moving around
							mMovingLetter = null;

							return true;
						}
					}
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mMovingLetter != null) {
				mMovingLetter = null;
				return true;
			}
			break;
		default:
			// NOP
			break;
		}

		return false;
	}

	/**
	 * Checks for the end of game.
	 */
	private void checkCompletion() {
		// Check whether all the letters have been placed in the place holders
		int i = 0;
		boolean complete = true;
		for (; i < mLetters.length; ++i) {
			// The round ends only when every letter is locked. Correctness is checked afterwards,
			// which matters on level 2, where any letter can be locked in any place.
			if (!mLetters[i].isLocked()) {
				complete = false;
				break;
			}
		}

		if (complete) {
			// Check that all letters are at the right spot
			boolean win = true;
			for (i = 0; i < mLetters.length; ++i) {
				if (!mLetters[i].isCorrect()) {
					win = false;
					break;
				}
			}

			mAnimating = true;
			if (win) {
				// All of the word letters letters are in front of their
				// placeholder, animate placing them in sequence
				if (mNextOrderedIdx == mPlaces.length) {
					// Prepare star animation
					final Animation[] anim = new Animation[mStarCoord.length];
					for (int idx = 0; idx < anim.length; ++idx) {
						// Stars grow from their own centre, then shrink back once (REVERSE, one
						// repeat), each phase lasting END_ANIM_DURATION.
						anim[idx] = new ScaleAnimation(0, 1, 0, 1,
								mStarCoord[idx].x + mStar.getWidth() / 2,
								mStarCoord[idx].y + mStar.getHeight() / 2);
						anim[idx]
								.setDuration((long) END_ANIM_DURATION);
						anim[idx].setRepeatCount(1);
						anim[idx].setRepeatMode(Animation.REVERSE);
						anim[idx].initialize(0, 0, 0, 0);
					}
					mStarAnim = anim;
				}

				// Ok it's ordered, place them one by one
				AnimationListener listener = new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						// Play winning sound
						// Correct word has been formed, so show next round
						SoundManager.play(mSnd);
						mEndAnimTime = AnimationUtils
								.currentAnimationTimeMillis();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// NOP
					}

					@Override
					public void onAnimationStart(Animation animation) {
						// NOP
					}
				};
				// The listener chain is built from the last place back to the first, so each
				// letter's slide starts the next one. With three places: place 0 ends, place 1
				// slides and plays, then place 2, and only after place 2 the word sound plays and
				// the end timer starts.
				for (i = mPlaces.length - 1; i > 0; --i) {
					final Letter localLetter = mPlaces[i].getLetter();
					final AnimationListener localListener = listener;
					listener = new AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							localLetter.reset(localListener);
							localLetter.play();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							// NOP
						}

						@Override
						public void onAnimationStart(Animation animation) {
							// NOP
						}
					};
				}

				final Letter firstLetter = mPlaces[0].getLetter();
				firstLetter.play();
				firstLetter.reset(listener);
			} else {
				// Reset the wrong letters placed after the first wrong one
				for (int j = mLetters.length - 1; j > i; --j) {
					if (!mLetters[j].isCorrect()) {
						mLetters[j].reset(null);
						mLetters[j].setLocked(-1);
					}
				}

				// Animate reset on first failure
				mLetters[i].reset(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						mAnimating = false;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
						// NOP
					}

					@Override
					public void onAnimationStart(Animation animation) {
						// NOP
					}
				});
				mLetters[i].setLocked(-1);
			}
		}
	}

	@Override
	public void unload() {
		if (mStaticBackground != null) {
			mStaticBackground.recycle();
			mStaticBackground = null;
		}
		if (mLetters != null) {
			for (int i = 0; i < mLetters.length; ++i) {
				mLetters[i].release();
			}
			mLetters = null;
		}
		// Stop and delete the background sound track if any
		if (mBckSnd != null) {
			try {
				mBckSnd.stop();
				mBckSnd.release();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			mBckSnd = null;
		}
		SoundManager.unload(mSnd);
	}

	/**
	 * Place holder class for word letters.
	 */
	private final class Place {
		private final char mChar;
		private final Point mCoord;
		private Letter mLetter;

		public Place(char c, int x, int y) {
			mChar = c;
			mCoord = new Point(x, y);
		}

		public char getChar() {
			return mChar;
		}

		public Point getCoord() {
			return mCoord;
		}

		/**
		 * @return true if there is already a letter on that place holder
		 */
		public boolean isFilled() {
			return mLetter != null;
		}

		public Letter getLetter() {
			return mLetter;
		}

		public void setLetter(Letter letter) {
			mLetter = letter;
		}
	}

	/**
	 * Letter class holds coordinate and image for each letter.
	 */
	private final class Letter {
		private final char mChar;
		private final Bitmap mImg;
		private final int mSnd;
		private final Rect mCoord;
		private int mLocked = -1;
		private Animation mAnim;
		private boolean mReset;

		public Letter(char c, int x, int y) throws IllegalArgumentException,
				SecurityException, IllegalAccessException,
				NoSuchFieldException {
			mChar = c;
			Bitmap aBitmap = BitmapFactory.decodeResource(
					mParent.getResources(), R.drawable.class.getField(
							LETTER_PREFIX + mChar + mTypoPostFix).getInt(null));
			mSnd = SoundManager.load(mParent.getContext(),
					R.raw.class.getField(Character.toString(mChar)).getInt(
							null));
			mImg = Bitmap.createScaledBitmap(aBitmap, mLetterWidth,
					mLetterHeight, true);
			if (mImg != aBitmap) {
				aBitmap.recycle();
			}
			mCoord = new Rect(0, 0, mLetterWidth, mLetterHeight);
			mCoord.offset(x, y);
		}

		public Rect getCoord() {
			return mCoord;
		}

		public char getChar() {
			return mChar;
		}

		public boolean isCorrect() {
			return mLocked != -1 && mChar == mPlaces[mLocked].getChar();
		}

		/**
		 * TranslateAnimation moves only the drawing, not mCoord. mReset makes draw() add the same
		 * mLetterHeight to mCoord once the animation ends, so the letter stays where it slid to.
		 */
		public synchronized void reset(AnimationListener listener) {
			// Slide the letter down by one letter height
			mReset = true;

			mAnim = new TranslateAnimation(0, 0, 0, mLetterHeight);
			mAnim.setDuration(RESET_ANIM_DURATION);
			mAnim.setAnimationListener(listener);
			mAnim.initialize(0, 0, 0, 0);
		}

		public boolean isLocked() {
			return mLocked != -1;
		}

		/**
		 * mNextOrderedIdx counts places filled strictly left to right. Any unlock sets it to -1,
		 * and it stays there until the next redraw, so stars appear only if the word was built in
		 * order with no retry.
		 */
		public void setLocked(int lockIdx) {
			// Unlock previous place
			if (lockIdx != mLocked) {
				if (lockIdx == -1) {
					mPlaces[mLocked].setLetter(null);
					// Abort next letter order preparation
					mNextOrderedIdx = -1;
				} else {
					if (mNextOrderedIdx == lockIdx) {
						// Next order found
						++mNextOrderedIdx;
					}

					// Occupy new place holder
					mPlaces[lockIdx].setLetter(this);
				}
				mLocked = lockIdx;
			}
		}

		/**
		 * Compares top-left corners only: the letter must be within 29 units on both axes.
		 */
		public boolean hitTest(int x, int y) {
			// Increase the hit surface a little, otherwise letters must be almost on top of the place holder to be locked
			return Math.abs(x - mCoord.left) < PRECISION
					&& Math.abs(y - mCoord.top) < PRECISION;
		}

		public void play() {
			SoundManager.play(mSnd);
		}

		public synchronized void draw(Canvas canvas) {
			if (mAnim != null && !mAnim.hasEnded()) {
				// Draw with the running animation, e.g. for reset effect
				int sc = canvas.save();
				mAnim.getTransformation(
						AnimationUtils.currentAnimationTimeMillis(), mAnimTrans);
				canvas.concat(mAnimTrans.getMatrix());
				canvas.drawBitmap(mImg, null, mCoord, mPaint);
				canvas.restoreToCount(sc);
			} else {
				// Draw directly on canvas, normal operation
				if (mReset) {
					// Reset coordinates at end of the animation
					mCoord.offset(0, mLetterHeight);
					mReset = false;
				}
				canvas.drawBitmap(mImg, null, mCoord, mPaint);
			}
		}

		public void release() {
			SoundManager.unload(mSnd);
			mImg.recycle();
		}
	}
}
