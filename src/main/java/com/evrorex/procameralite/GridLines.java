/*
 * Draws a rule-of-thirds grid, two vertical and two horizontal lines, onto a canvas the caller
 * supplies. It uses the ProCamera screen size read once at construction.
 */
package com.evrorex.procameralite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class GridLines extends View {

	private Paint mGridPaint;
	private int mThirdScreenWidth;
	private int mThirdScreenHeight;

	public GridLines(Context context) {
		super(context);
		// Integer thirds: a width of 1080 gives 360, so the vertical lines fall at 360 and
		// 1080-360 = 720.
		mThirdScreenWidth = ProCamera.mScreenWidth / 3;
		mThirdScreenHeight = ProCamera.mScreenHeight / 3;
		mGridPaint = new Paint();
		mGridPaint.setAntiAlias(false);
		// The stroke width of 3 is in raw pixels and is not scaled by density.
		mGridPaint.setStrokeWidth(3);
		mGridPaint.setStyle(Paint.Style.STROKE);
		mGridPaint.setColor(getResources().getColor(
				R.color.transparent_white_percent_50));
	}

	public void drawAsset(Canvas canvas) {
		canvas.drawLine(mThirdScreenWidth, 0, mThirdScreenWidth,
				ProCamera.mScreenHeight, mGridPaint);
		// The second line is placed one third in from the far edge, so any remainder lost in the
		// division stays in the middle band.
		canvas.drawLine(ProCamera.mScreenWidth - mThirdScreenWidth, 0,
				ProCamera.mScreenWidth - mThirdScreenWidth,
				ProCamera.mScreenHeight, mGridPaint);
		canvas.drawLine(0, mThirdScreenHeight, ProCamera.mScreenWidth,
				mThirdScreenHeight, mGridPaint);
		canvas.drawLine(0, ProCamera.mScreenHeight - mThirdScreenHeight,
				ProCamera.mScreenWidth, ProCamera.mScreenHeight
						- mThirdScreenHeight, mGridPaint);

	}



}
