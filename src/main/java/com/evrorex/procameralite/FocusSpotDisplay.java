/*
 * Holds a feedback rectangle and a colour mode, and strokes the rectangle onto a canvas that
 * another view supplies. NO_RECT draws nothing; each of the other modes picks its own colour
 * resource.
 */
package com.evrorex.procameralite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class FocusSpotDisplay extends View {

	/**
	 * Mode codes for setHaveTouch. Any value other than 1, 2 or 3 draws nothing, the same as
	 * NO_RECT.
	 */
	public final int NO_RECT = 0;
	public final int GRN_RECT = 1;
	public final int WHT_RECT = 2;
	public final int BLU_RECT = 3;

	private Rect spotLocation;
	private int mMode;

	private Paint paint;

	public FocusSpotDisplay(Context context) {
		super(context);
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		// The stroke width of 6 is in raw pixels and is not scaled by density.
		paint.setStrokeWidth(6);
		mMode = NO_RECT;
	}

	/**
	 * The Rect is stored by reference, so later changes to the caller's object show on the next
	 * draw.
	 */
	public void setHaveTouch(int value, Rect location) {
		

		mMode = value;
		spotLocation = location;
	}

	/**
	 * Every mode except NO_RECT needs a non-null location, which must be set by setHaveTouch
	 * before drawing.
	 */
	public void drawAsset(Canvas canvas) {
		if (mMode == GRN_RECT) {
			
			paint.setColor(getResources().getColor(R.color.green_focus_sel));
			canvas.drawRect(spotLocation.left, spotLocation.top,
					spotLocation.right, spotLocation.bottom, paint);
		}
		
		if (mMode == BLU_RECT) {
			
			paint.setColor(getResources().getColor(R.color.blue_focus_sel));
			canvas.drawRect(spotLocation.left, spotLocation.top,
					spotLocation.right, spotLocation.bottom, paint);
		}

		if (mMode == WHT_RECT) {
			paint.setColor(getResources().getColor(R.color.white_focus_sel));
			canvas.drawRect(spotLocation.left, spotLocation.top,
					spotLocation.right, spotLocation.bottom, paint);

		}
	}

}
