/*
 * Draws an exposure-compensation scale onto a canvas the caller supplies: a shaded backdrop, a
 * horizontal bar with one labelled tick per whole value, and a green marker at the current value.
 * The bar geometry is fixed from the shared ProCamera screen size and density when the object is
 * created, so those statics must already be set by then. drawAsset converts index-based exposure
 * limits into scaled values before it lays out the ticks.
 */
package com.evrorex.procameralite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ExposureDisplay extends View {

	private final static String TAG = "ProCameraClassic(exposureDisp)";

	private Paint mPaintTransparent;
	private Paint mPaintGreen;
	private Paint mDrawWhite;
	private Paint mTextWhite;
	/**
	 * The bar size in pixels scales with the integer density. The bar is centred horizontally and
	 * sits 12 density units above the bottom of the screen.
	 */
	private int mBarLength = 160 * ProCamera.mDensity;
	private int mBarHeight = 6 * ProCamera.mDensity;
	private int mMarginLeft = ProCamera.mScreenWidth / 2
			- (mBarLength / 2);
	private int mMarginTop = ProCamera.mScreenHeight - 12 * ProCamera.mDensity;

	public ExposureDisplay(Context context) {
		super(context);
		mPaintTransparent = new Paint();
		mPaintTransparent.setStyle(Paint.Style.FILL);
		mPaintTransparent.setColor(getResources().getColor(
				R.color.transparent_black_percent_15));
		mPaintGreen = new Paint();
		mPaintGreen.setStyle(Paint.Style.STROKE);
		mPaintGreen.setColor(getResources().getColor(
				R.color.exposure_grn_marker));
		mPaintGreen.setAntiAlias(false);
		mPaintGreen.setStrokeWidth(4 * ProCamera.mDensity);
		mDrawWhite = new Paint();
		mDrawWhite.setStyle(Paint.Style.STROKE);
		mDrawWhite.setColor(getResources().getColor(
				R.color.transparent_white_percent_65));
		mDrawWhite.setAntiAlias(false);
		mDrawWhite.setStrokeWidth(ProCamera.mDensity);
		mTextWhite = new Paint();
		mTextWhite.setStyle(Paint.Style.STROKE);
		mTextWhite.setColor(getResources().getColor(
				R.color.transparent_white_percent_65));
		mTextWhite.setAntiAlias(true);
		mTextWhite.setStrokeWidth(ProCamera.mDensity);
		mTextWhite.setTextSize(8 * ProCamera.mDensity);
	}

	/**
	 * Exposure, ExposureMin and ExposureMax are indices that are multiplied by ExposureStep. For
	 * example, limits of -12..12 with a step of 0.5 give the values -6..6, which is thirteen
	 * ticks.
	 */
	protected void drawAsset(Canvas canvas, float Exposure, float ExposureStep, int ExposureMin, int ExposureMax) {
		
		int mExposureMin = Math.round(ExposureMin * ExposureStep);
		int mExposureMax = Math.round(ExposureMax * ExposureStep);
		int mExposureStepCnt = mExposureMax - mExposureMin + 1;
		 float mExposure = Exposure * ExposureStep;
		
		// With fewer than two ticks the segment divisor below would be zero, so nothing is drawn.
		if (mExposureStepCnt < 2 || ExposureStep == 0) {
			return;
		}

		int pos;
		int i;
		
		canvas.drawRect(mMarginLeft - 8 * ProCamera.mDensity, mMarginTop
				- 18 * ProCamera.mDensity, mMarginLeft + mBarLength
				+ 8 * ProCamera.mDensity, mMarginTop + mBarHeight,
				mPaintTransparent);

		canvas.drawLine(mMarginLeft, mMarginTop, mMarginLeft + mBarLength,
				mMarginTop, mDrawWhite);

		// Integer division truncates here: with density 1 and twelve gaps, 160/12 gives 13 pixels
		// per segment.
		int segmentLength = mBarLength / (mExposureStepCnt - 1);

		pos = mMarginLeft;

		for (i = mExposureMin; i < mExposureMax + 1; i++) {
			canvas.drawLine(pos, mMarginTop - mBarHeight, pos, mMarginTop,
					mDrawWhite);
			// "%2d" pads each label to two characters, and the 4.3-density shift moves the text
			// left so it sits over its tick.
			canvas.drawText(String.format("%2d", i), pos - (int) (4.3 * ProCamera.mDensity), 
					mMarginTop - mBarHeight - 3 * ProCamera.mDensity, mTextWhite);

			pos += segmentLength;
		}

		// The marker is measured from the centre of the bar, not from the first tick. A scaled
		// exposure of 2 with 13-pixel segments lands 26 pixels right of centre.
		pos = mMarginLeft + (mBarLength / 2) + Math.round(segmentLength * mExposure);

		canvas.drawLine(pos, mMarginTop - mBarHeight - ProCamera.mDensity, pos, mMarginTop
				- mBarHeight + 12 * ProCamera.mDensity, mPaintGreen);

	}

}
