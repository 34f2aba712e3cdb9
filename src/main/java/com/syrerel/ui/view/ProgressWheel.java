package com.syrerel.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syrerel.R;

/**
 * Round countdown wheel: a filled circle, a rim ring and a bar arc from 12 o'clock covering
 * the progress in degrees (0..360). With SpinStyle.INCREASE the drawn bar grows towards a larger
 * progress by spinSpeed degrees every delayMillis instead of jumping.
 */
public class ProgressWheel extends View {

	public enum SpinStyle {
		INCREASE
	}

	private int mProgress = 0;
	private int mShownProgress = 0;
	private SpinStyle mSpinStyle;
	private int mSpinSpeed;
	private int mDelayMillis;
	private int mRadius;
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		mBarPaint.setColor(a.getColor(R.styleable.ProgressWheel_pbarColor, Color.WHITE));
		mBarPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_pbarWidth, 8));
		mBarPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setColor(a.getColor(R.styleable.ProgressWheel_primColor, Color.TRANSPARENT));
		mRimPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_primWidth, 8));
		mRimPaint.setStyle(Paint.Style.STROKE);
		mCirclePaint.setColor(a.getColor(R.styleable.ProgressWheel_pcircleColor, Color.TRANSPARENT));
		mRadius = a.getDimensionPixelSize(R.styleable.ProgressWheel_pradiusOfWheel, 0);
		mSpinSpeed = a.getInt(R.styleable.ProgressWheel_pspinSpeed, 360);
		mDelayMillis = a.getInt(R.styleable.ProgressWheel_pdelayMillis, 20);
		a.recycle();
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	public void setSpinSpeed(int spinSpeed) {
		mSpinSpeed = spinSpeed;
	}

	public void setSpinStyle(SpinStyle spinStyle) {
		mSpinStyle = spinStyle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mSpinStyle == SpinStyle.INCREASE && mShownProgress < mProgress) {
			mShownProgress = Math.min(mShownProgress + mSpinSpeed, mProgress);
			postInvalidateDelayed(mDelayMillis);
		} else {
			mShownProgress = mProgress;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float stroke = Math.max(mBarPaint.getStrokeWidth(), mRimPaint.getStrokeWidth());
		float r = mRadius > 0 ? mRadius : Math.min(cx, cy) - stroke / 2;
		mBounds.set(cx - r, cy - r, cx + r, cy + r);
		canvas.drawCircle(cx, cy, r, mCirclePaint);
		canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
		canvas.drawArc(mBounds, -90, Math.min(mShownProgress, 360), false, mBarPaint);
	}
}
