/*
 * Lays out keywords as randomly placed TextViews, at most one per text row, and animates them in
 * and out on flings. showDefault stores the keyword array and calls reflush, which refills the
 * keyword vector without duplicates and passes to goToShow. goToShow picks paired in/out motion
 * modes, animates current children away through disapper and builds new ones through show. show
 * gives each keyword a random row and a half-width column, moves x clear of a reserved barring
 * rectangle, and attaches the top and bottom groups nearest-to-centre first. onGlobalLayout reruns
 * disapper and show whenever the view's nonzero size changes.
 */
package com.syrerel.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrerel.R;

import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

public class RandomKeywordsView extends FrameLayout implements
		ViewTreeObserver.OnGlobalLayoutListener {

	private static final String TAG = "RandomKeywordsView";

	/**
	 * Slots in the int[4] tag each keyword TextView carries: left x, top y, measured text width,
	 * and vertical distance from the view centre.
	 */
	public static final int INDEX_X = 0;
	public static final int INDEX_Y = 1;
	public static final int INDEX_TXT_LENGTH = 2;
	public static final int INDEX_DIS_Y = 3;
	public static final int TEXT_SIZE = 16;

	/**
	 * Fling directions that goToShow maps onto a pair of the four per-text motion modes below.
	 */
	public static final int ANIMATION_IN = 1;
	public static final int ANIMATION_OUT = 2;

	public final static int OUTSIDE_TO_LOCATION = 1;
	public final static int LOCATION_TO_OUTSIDE = 2;

	public final static int CENTER_TO_LOCATION = 3;
	public final static int LOCATION_TO_CENTER = 4;

	public static final long ANIM_DURATION = 800;

	/**
	 * Start time of the last show, used by goToShow to ignore refresh requests that arrive before
	 * animDuration has elapsed.
	 */
	private long lastStartAnimationTime;
	private long animDuration;
	private View.OnClickListener itemClickListener;

	private int mTextViewHeight;
	/**
	 * Rectangle in pixels, read from dimension resources, that adjustXPos steers keyword text
	 * around.
	 */
	private int mTextBarringXPos;
	private int mTextBarringYPos;
	private int mTextBarringWidth;
	private int mTextBarringHeight;

	private Vector<String> mVecKeywords = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private int txtAnimINType;
	private int txtAnimOutType;
	private Random random = null;
	private String[] data;

	private GestureDetector mGestureDetector;
	private final int FILING_DISTANCE = 40;

	/**
	 * Shared by every getAnimationSet call; init creates them again for each instance.
	 */
	private static Interpolator interpolator;
	private static AlphaAnimation animAlpha2Opaque, animAlpha2Transparent;
	private static ScaleAnimation animScaleLarge2Normal, animScaleNormal2Large,
			animScaleNormal2Zero, animScaleZero2Normal;

	public RandomKeywordsView(Context context) {
		this(context, null);
	}

	public RandomKeywordsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		lastStartAnimationTime = 0;
		animDuration = ANIM_DURATION;
		random = new Random();
		mVecKeywords = new Vector<String>();
		// Layout callbacks drive the first show, since mWidth and mHeight stay zero until
		// onGlobalLayout sees a real size.
		getViewTreeObserver().addOnGlobalLayoutListener(this);
		// common resources.
		interpolator = AnimationUtils
				.loadInterpolator(getContext(), 
						android.R.anim.decelerate_interpolator);
		animAlpha2Opaque = new AlphaAnimation(0.0f, 1.0f);
		animAlpha2Transparent = new AlphaAnimation(1.0f, 0.0f);
		animScaleLarge2Normal = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f);
		animScaleNormal2Large = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f);
		animScaleZero2Normal = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f);
		animScaleNormal2Zero = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f);

		Resources resources = context.getResources();
		mTextViewHeight = resources
				.getDimensionPixelOffset(R.dimen.random_text_view_height);
		mTextBarringXPos = resources
				.getDimensionPixelOffset(R.dimen.random_text_barring_xpos);
		mTextBarringYPos = resources
				.getDimensionPixelOffset(R.dimen.random_text_barring_ypos);
		mTextBarringWidth = resources
				.getDimensionPixelOffset(R.dimen.random_text_barring_width);
		mTextBarringHeight = resources
				.getDimensionPixelOffset(R.dimen.random_text_barring_height);

		mGestureDetector = new GestureDetector(new GestureListener());
		// All touches go to the gesture detector, and only flings trigger a refresh; onDown
		// returning true is what lets the detector receive the rest of the gesture.
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	public long getDuration() {
		return animDuration;
	}

	public void setDuration(long duration) {
		this.animDuration = duration;
	}

	private boolean feedKeyword(String keyword) {
		boolean result = false;
		// Duplicates are skipped and return false, so a repeated entry in data appears once.
		if (!mVecKeywords.contains(keyword)) {
			result = mVecKeywords.add(keyword);
		}
		return result;
	}

	private boolean goToShow(int animType) {
		boolean startShow = false;
		// Throttle example: with the default 800 ms duration, a fling 500 ms after the last show
		// returns false and changes nothing.
		if ((System.currentTimeMillis() - lastStartAnimationTime) > animDuration) {

			// On ANIMATION_IN, new keywords fly in from outside while old ones shrink to the
			// centre. ANIMATION_OUT reverses this: new ones grow from the centre while old ones
			// fly outward.
			if (animType == ANIMATION_IN) {
				txtAnimINType = OUTSIDE_TO_LOCATION;
				txtAnimOutType = LOCATION_TO_CENTER;
			} else if (animType == ANIMATION_OUT) {
				txtAnimINType = CENTER_TO_LOCATION;
				txtAnimOutType = LOCATION_TO_OUTSIDE;
			}

			// Old children start their exit animation before show adds the new set, so both sets
			// animate at the same time.
			this.disapper();
			startShow = show();
		}
		return startShow;
	}

	private void disapper() {
		final int size = this.getChildCount();
		// Iterating backward keeps indexes valid while children are removed. Views hidden at the
		// end of an earlier round's animation are removed here, not when that animation ends.
		for (int i = size - 1; i >= 0; i--) {
			final TextView txt = (TextView) this.getChildAt(i);
			if (txt.getVisibility() == View.GONE) {
				this.removeView(txt);
				continue;
			}

			LayoutParams layParams = (LayoutParams) txt.getLayoutParams();
			// The position comes from the layout margins set in attch2Screen, so the exit
			// animation starts from where the text was placed.
			int[] xy = { layParams.leftMargin, layParams.topMargin,
					txt.getWidth() };

			AnimationSet anim = getAnimationSet(xy, mWidth >> 1, mHeight >> 1,
					txtAnimOutType);
			txt.startAnimation(anim);

			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Once hidden, the view loses its listener and becomes GONE, which marks it
					// for removal on the next disapper pass.
					txt.setOnClickListener(null);
					txt.setClickable(true);
					txt.setVisibility(View.GONE);
				}
			});
		}
	}

	private boolean show() {
		Log.w(TAG, "show()");
		// Returns false without recording a start time, so goToShow's throttle is not armed when
		// there is nothing to lay out.
		if (mWidth <= 0 || mHeight <= 0 || mVecKeywords == null
				|| mVecKeywords.size() <= 0) {
			return false;
		}
		lastStartAnimationTime = System.currentTimeMillis();
		// set random keywords text.
		// Keywords beyond the number of rows are left out of this round.
		final int size = Math.min(mVecKeywords.size(), mHeight / mTextViewHeight);
		LinkedList<Integer> listX = new LinkedList<Integer>();
		LinkedList<Integer> listY = new LinkedList<Integer>();
		final int xRecommendOffset = mWidth / 2;
		final int yRecommendOffset = mTextViewHeight;

		for (int i = 0; i < size; i++) {
			// Columns alternate between 0 and half the width, one entry per keyword; with 5
			// keywords the list is 0, w/2, 0, w/2, 0.
			listX.add(i % 2 * xRecommendOffset);
		}
		for (int i = 0; i < (mHeight / yRecommendOffset); i++) {
			// One candidate top per row: a 600 px view with 60 px rows gives tops 0, 60, …, 540,
			// and randomXY removes each one it uses, so no two keywords share a row.
			listY.add(i * yRecommendOffset);
		}

		// too nmuch keywords!
		if ((mHeight / yRecommendOffset) < size) {
			// size is capped at the row count above, e.g. 12 keywords for 10 rows show 10, so
			// randomXY never draws from an empty list.
			throw new RuntimeException("Random keywords too much! size=" + size);
		}

		final int xCenterScreen = mWidth >> 1;
		final int yCenterScreen = mHeight >> 1;
		LinkedList<TextView> listTxtTop = new LinkedList<TextView>();
		LinkedList<TextView> listTxtBottom = new LinkedList<TextView>();

		for (int i = 0; i < size; i++) {
			String keyword = mVecKeywords.get(i);
			TextView txt = new TextView(getContext());
			txt.setOnClickListener(itemClickListener);
			txt.setText(keyword);
			txt.setTextColor(Color.WHITE);
			txt.setAlpha(0.7f);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
			txt.setShadowLayer(2, 2, 2, 0xFF696969);
			txt.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			txt.setSingleLine();
			txt.setEms(10);

			// randomize the txt view's position.
			int[] xy = randomXY(random, listX, listY);
			Paint paint = txt.getPaint();
			// The real text width, rounded up, feeds both the barring adjustment and the centre
			// point used by the fly-in and fly-out translations.
			final int strWidth = (int) Math.ceil(paint.measureText(keyword));
			xy[INDEX_TXT_LENGTH] = strWidth;
			Log.i(TAG, "show() text=" + keyword);

			// adjust x pos to avoid text barring.
			xy[INDEX_X] = adjustXPos(xy[INDEX_X], xy[INDEX_Y],
					xy[INDEX_TXT_LENGTH]);

			// Distance from the vertical centre sets the order in which sortXYList attaches views,
			// nearest rows first.
			xy[INDEX_DIS_Y] = Math.abs(xy[INDEX_Y] - yCenterScreen);

			// The tag carries the position array on to attch2Screen and sortXYList.
			txt.setTag(xy);

			// add to the proper position list.
			if (xy[INDEX_Y] > yCenterScreen) {
				// Rows below the centre go to the bottom group; a row exactly at the centre counts
				// as top.
				listTxtBottom.add(txt);
			} else {
				listTxtTop.add(txt);
			}

		}

		// shows random keywords.
		attch2Screen(listTxtTop, xCenterScreen, yCenterScreen);
		// Each group is sorted and attached on its own, so within each half the children are added
		// nearest to the centre first.
		attch2Screen(listTxtBottom, xCenterScreen, yCenterScreen);

		return true;
	}

	/**
	 * Draws a fresh random x inside the allowed span; the column hint only decides which side of
	 * the barring rectangle to use. Example: barring x 200, barring width 100, view 720, text 150
	 * on the right side gives temp 720 - 450 = 270, so x lands in 300..569.
	 */
	private int adjustXPos(int xPos, int yPos, int width) {
		Log.i(TAG, "adjustXPos(xPos=" + xPos + ", yPos=" + yPos + ", width="
				+ width + "), mWidth=" + mWidth + ", mHeight=" + mHeight);
		Log.i(TAG, "BarringXPos=" + mTextBarringXPos + ", BarringYPos="
				+ mTextBarringYPos + ", BarringWidth=" + mTextBarringWidth
				+ ", BarringHeight=" + mTextBarringHeight);

		int newXPos;
		// in the barring area.
		if (yPos >= mTextBarringYPos
				&& yPos <= mTextBarringYPos + mTextBarringHeight) {
			// at the LEFT side of the icon
			if (xPos < mTextBarringXPos) {
				int temp = mTextBarringXPos - width;
				// When the text is wider than the gap on the left, temp is not positive and x
				// falls back to 0.
				newXPos = (temp > 0) ? random.nextInt(temp) : 0;
			}
			// at the RIGHT side of the icon
			else {
				int temp = mWidth
						- (mTextBarringXPos + mTextBarringWidth + width);
				newXPos = (temp > 0) ? (mTextBarringXPos + mTextBarringWidth + random
						.nextInt(temp)) : (mTextBarringXPos + mTextBarringWidth);
			}
		} else {
			// Outside the barring rows, any x that keeps the text inside the width is allowed;
			// nextInt's exclusive bound keeps x below mWidth - width.
			int temp = mWidth - width;
			newXPos = (temp > 0) ? random.nextInt(temp) : 0;
		}
		Log.i(TAG, "adjustXPos(), return " + newXPos);
		return newXPos;
	}

	private void attch2Screen(LinkedList<TextView> listTxt, int xCenter,
			int yCenter) {
		// add this sub view to this parent
		final int size = listTxt.size();
		sortXYList(listTxt, size);

		for (int i = 0; i < size; i++) {
			TextView txt = listTxt.get(i);
			int[] iXY = (int[]) txt.getTag();

			FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// Placement uses left/top margins from the tag, which disapper later reads back from
			// these same layout params.
			layParams.gravity = (Gravity.LEFT | Gravity.TOP);
			layParams.leftMargin = iXY[INDEX_X];
			layParams.topMargin = iXY[INDEX_Y];

			addView(txt, layParams);
			AnimationSet anim = getAnimationSet(iXY, xCenter, yCenter, txtAnimINType);
			txt.startAnimation(anim);
		}
	}

	/**
	 * Builds one child's motion for the given mode; the set's interpolator applies to its alpha,
	 * scale and translate parts, so they ease together.
	 */
	private AnimationSet getAnimationSet(int[] xy, int xCenter, int yCenter,
			int type) {
		AnimationSet animSet = new AnimationSet(true);
		animSet.setInterpolator(interpolator);

		if (type == OUTSIDE_TO_LOCATION) {
			animSet.addAnimation(animAlpha2Opaque);
			animSet.addAnimation(animScaleLarge2Normal);

			// Starts at twice the offset of the text's centre from the view centre, so the text
			// slides in from beyond its spot. Example: x 100, width 80, centre 360 gives a start
			// dx of ((100 + 40) - 360) * 2 = -440.
			TranslateAnimation translate = new TranslateAnimation(
					((xy[INDEX_X] + (xy[INDEX_TXT_LENGTH] >> 1)) - xCenter) << 1,
					0, (xy[INDEX_Y] - yCenter) << 1, 0);
			animSet.addAnimation(translate);
		} else if (type == LOCATION_TO_OUTSIDE) {
			animSet.addAnimation(animAlpha2Transparent);
			animSet.addAnimation(animScaleNormal2Large);

			TranslateAnimation translate = new TranslateAnimation(0,
					((xy[INDEX_X] + (xy[INDEX_TXT_LENGTH] >> 1)) - xCenter) << 1,
					0, (xy[INDEX_Y] - yCenter) << 1);
			animSet.addAnimation(translate);
		} else if (type == LOCATION_TO_CENTER) {
			animSet.addAnimation(animAlpha2Transparent);
			animSet.addAnimation(animScaleNormal2Zero);

			// Moves the text's left/top corner to the view centre while it shrinks and fades.
			TranslateAnimation translate = new TranslateAnimation(0,
					(xCenter - xy[INDEX_X]), 0, (yCenter - xy[INDEX_Y]));
			animSet.addAnimation(translate);
		} else if (type == CENTER_TO_LOCATION) {
			animSet.addAnimation(animAlpha2Opaque);
			animSet.addAnimation(animScaleZero2Normal);

			TranslateAnimation tranlate = new TranslateAnimation(
					xCenter - xy[INDEX_X], 0, yCenter - xy[INDEX_Y], 0);
			animSet.addAnimation(tranlate);
		}

		animSet.setDuration(animDuration);
		// Fill-before applies the first frame at once, so a text does not flash at its final spot
		// before animating in.
		animSet.setFillBefore(true);
		return animSet;
	}

	/**
	 * Sorts by INDEX_DIS_Y ascending, swapping entries in place; endIdx is the list size.
	 */
	private void sortXYList(LinkedList<TextView> listTxt, int endIdx) {
		for (int i = 0; i < endIdx; i++) {
			for (int k = i + 1; k < endIdx; k++) {
				if (((int[]) listTxt.get(k).getTag())[INDEX_DIS_Y] < ((int[]) listTxt
						.get(i).getTag())[INDEX_DIS_Y]) {
					TextView iTmp = listTxt.get(i);
					TextView kTmp = listTxt.get(k);
					listTxt.set(i, kTmp);
					listTxt.set(k, iTmp);
				}
			}
		}
	}

	private int[] randomXY(Random ran, LinkedList<Integer> listX,
			LinkedList<Integer> listY) {
		int[] arr = new int[4];
		// Removing each drawn entry keeps every column and row value to one keyword per show call.
		arr[INDEX_X] = listX.remove(ran.nextInt(listX.size()));
		arr[INDEX_Y] = listY.remove(ran.nextInt(listY.size()));
		return arr;
	}

	class GestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {

			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			boolean isTouched = true;
			// Horizontal movement is tested first, so a fling that moves more than 40 px in x is
			// decided by x alone. Right or down refreshes with ANIMATION_OUT; left or up refreshes
			// with ANIMATION_IN.
			if ((e2.getX() - e1.getX()) > FILING_DISTANCE) {
				reflush(ANIMATION_OUT);
			} else if ((e2.getX() - e1.getX()) < -FILING_DISTANCE) {
				reflush(ANIMATION_IN);
			} else if ((e2.getY() - e1.getY()) < -FILING_DISTANCE) {
				reflush(ANIMATION_IN);
			}

			else if ((e2.getY() - e1.getY()) > FILING_DISTANCE) {
				reflush(ANIMATION_OUT);
			} else {
				// Flings within 40 px on both axes are reported as unhandled.
				isTouched = false;
			}
			return isTouched;

		}

	}

	@Override
	public void onGlobalLayout() {
		final int tmpW = getWidth();
		final int tmpH = getHeight();
		// A zero size means layout is not finished. Skipping an unchanged size avoids rerunning
		// the cycle on every layout pass, including passes caused by addView.
		if (tmpW != 0 && tmpH != 0) {
			if ((mWidth != tmpW || mHeight != tmpH)) {
				mWidth = tmpW;
				mHeight = tmpH;
				this.disapper();
				// Called directly, so it skips goToShow's throttle and keeps the in and out modes
				// from the last goToShow.
				show();
			}
		}
	}

	/**
	 * Returns the live vector; reflush clears it before each refill.
	 */
	public Vector<String> getKeywords() {
		return mVecKeywords;
	}

	private void cleanKeywords() {
		mVecKeywords.clear();
	}

	public void cleanAllViews() {
		removeAllViews();
	}

	/**
	 * Refreshes with the ANIMATION_OUT pairing, so texts grow from the centre. If the size is not
	 * yet known, show returns false, and onGlobalLayout shows them once a size arrives.
	 */
	public void showDefault(String[] data) {
		this.data = data;
		reflush(ANIMATION_OUT);
	}

	private void feedKeywordsFlow() {
		// set default data when fling.
		for (int i = 0; i < data.length; i++) {
			String tmp = data[i];
			feedKeyword(tmp);
		}
	}

	private void reflush(int animType) {
		cleanKeywords();
		feedKeywordsFlow();
		goToShow(animType);
	}

}
