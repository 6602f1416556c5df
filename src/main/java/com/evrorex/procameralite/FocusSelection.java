/*
 * Overlay ViewGroup that turns a tap on the preview into a camera focus and metering area, starts
 * autofocus and briefly shows a feedback rectangle. It works through ProCamera statics: gCamera
 * and gParameters receive the area, gFocusMode gates taps and may be changed, and gFocusLocChanged
 * blocks new taps from the moment focusing starts until a delayed task clears it. initialize must
 * run while a camera exists before any tap is handled. The rectangle is drawn only while
 * gPreviewActive is set.
 */
package com.evrorex.procameralite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FocusSelection extends ViewGroup implements SurfaceHolder.Callback {
	private static final int FOCUS_AREA_SIZE = 300;

	private static final String TAG = "CameraPro(focusSel)";
	

	/**
	 * listenerSet enables tap handling and drawingViewSet enables the feedback rectangle. Only
	 * initialize sets them, and only when a camera is present.
	 */
	private boolean listenerSet = false;
	private boolean drawingViewSet = false;
	private FocusSpotDisplay mFocusSpotDisplay;

	/**
	 * The last tapped square in view pixels, shared with the delayed runnables that redraw it.
	 */
	private Rect touchRect;

	public FocusSelection(Context context, SurfaceView surface) {
		super(context);
		mFocusSpotDisplay = new FocusSpotDisplay(context);
		this.setWillNotDraw(false);
	}



	public void initialize(boolean setListener) {
		if (ProCamera.gCamera != null) {
			listenerSet = setListener;
			requestLayout();
			drawingViewSet = true;
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (ProCamera.gPreviewActive) {
			mFocusSpotDisplay.drawAsset(canvas);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The full size from each spec is taken whatever the spec mode is.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Taps are ignored until initialize enables them, while an earlier focus is still pending,
		// and in focus modes 0 and 3.
		if (listenerSet && !ProCamera.gFocusLocChanged && ProCamera.gFocusMode != 0 && ProCamera.gFocusMode != 3) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				float x = event.getX();
				float y = event.getY();

				// A 200-pixel square centred on the touch point, in view coordinates.
				touchRect = new Rect((int) (x - 100), (int) (y - 100), (int) (x + 100), (int) (y + 100));
				// map the view coordinates to the camera's -1000..1000 area space
				final Rect targetFocusRect = new Rect(touchRect.left * 2000 / this.getWidth() - 1000, touchRect.top
						* 2000 / this.getHeight() - 1000, touchRect.right * 2000 / this.getWidth() - 1000,
						touchRect.bottom * 2000 / this.getHeight() - 1000);
				// Camera areas must lie within -1000..1000, so a square at an edge is cut to fit.
				targetFocusRect.intersect(-1000, -1000, 1000, 1000);

				Log.d(TAG, "event.getX() " + x);
				Log.d(TAG, "event.getY() " + y);
				Log.d(TAG, "touchRect.left " + touchRect.left);
				Log.d(TAG, "touchRect.top " + touchRect.top);
				Log.d(TAG, "touchRect.right " + touchRect.right);
				Log.d(TAG, "touchRect.bottom " + touchRect.bottom);

				// only do focus selection when the touch lies within the
				// horizontal bounds
				if ((touchRect.left >= (40 * ProCamera.mDensity)) && (touchRect.right <= (570 * ProCamera.mDensity))) {

					doTouchFocus(targetFocusRect);
					if (drawingViewSet) {
						// The square shows green first. After 200 ms it turns white, and after
						// 1200 ms it is cleared and gFocusLocChanged is reset so the next tap is
						// accepted.
						mFocusSpotDisplay.setHaveTouch(mFocusSpotDisplay.GRN_RECT, touchRect);
						invalidate();
	
						// The Handler binds to the thread that handles the touch, so both
						// runnables run on the UI thread and may call invalidate.
						Handler handlerA = new Handler();
						handlerA.postDelayed(new Runnable() {
							public void run() {
								mFocusSpotDisplay.setHaveTouch(mFocusSpotDisplay.WHT_RECT, touchRect);
								invalidate();
							}
						}, 200);
						Handler handlerB = new Handler();
						handlerB.postDelayed(new Runnable() {
							public void run() {
								mFocusSpotDisplay.setHaveTouch(mFocusSpotDisplay.NO_RECT, new Rect(0, 0, 0, 0));
								ProCamera.gFocusLocChanged = false;
								invalidate();
							}
						}, 1200);
					}
				}
			}
		}
		// Returning false leaves the event unconsumed, so later events of the same gesture are not
		// delivered to this view.
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d(TAG, "FocusSelection.onLayout called " + this.getChildCount());
		if (changed && getChildCount() > 0) {
			final View child = getChildAt(0);

			final int width = r - l;
			final int height = b - t;

			// The preview size is taken from the view itself, so the two cross-products below are
			// equal, the else branch runs, and the child fills the whole view.
			int previewWidth = width;
			int previewHeight = height;

			// Center the child SurfaceView within the parent.
			if (width * previewHeight > height * previewWidth) {
				final int scaledChildWidth = previewWidth * height / previewHeight;
				child.layout((width - scaledChildWidth) / 2, 0, (width + scaledChildWidth) / 2, height);
			} else {
				final int scaledChildHeight = previewHeight * width / previewWidth;
				child.layout(0, (height - scaledChildHeight) / 2, width, (height + scaledChildHeight) / 2);
			}
			Log.d(TAG, "width: " + width);
			Log.d(TAG, "height: " + height);
			Log.d(TAG, "scaledChildWidth: " + previewWidth * height / previewHeight);
			Log.d(TAG, "scaledChildHeight: " + previewHeight * width / previewWidth);
		}
	}

	/**
	 * On success, cancelAutoFocus is called on the shared camera; a failed pass leaves the camera
	 * as it is.
	 */
	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (success) {
				
				ProCamera.gCamera.cancelAutoFocus();
			}
		}

	};

	/**
	 * Runs only when no focus is pending. gFocusLocChanged is set last, so an exception leaves it
	 * false and a later tap can retry.
	 */
	public void doTouchFocus(Rect tfocusRect) {
		if (!ProCamera.gFocusLocChanged) {

			try {
				List<Camera.Area> focusList = new ArrayList<Camera.Area>();
				// 1000 is the top of the Camera.Area weight range.
				Camera.Area firstFocusArea = new Camera.Area(tfocusRect, 1000);

				// Mode 1 is switched to mode 2: FOCUS_MODE_AUTO is set and the button icon is
				// updated before the parameters are applied.
				if (ProCamera.gFocusMode == 1) {
					ProCamera.gFocusMode = 2;
					ProCamera.btn_FocusMode.setImageResource(R.drawable.ic_crop_free_white_36dp);
					ProCamera.gParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}

				if (ProCamera.gParameters.getMaxNumFocusAreas() > 0) {
					focusList.add(firstFocusArea);
					ProCamera.gParameters.setFocusAreas(focusList);
					float[] distances = new float[3];
					ProCamera.gParameters.getFocusDistances(distances);
					Log.d(TAG, "Focus Distance: " + distances[Camera.Parameters.FOCUS_DISTANCE_OPTIMAL_INDEX]);
				}

				if (ProCamera.gParameters.getMaxNumMeteringAreas() > 0) {
					ProCamera.gParameters.setMeteringAreas(focusList);
				}
				// The parameters are applied before autoFocus so that the new areas and mode are
				// in effect for this focus pass.
				ProCamera.gCamera.setParameters(ProCamera.gParameters);
				ProCamera.gCamera.autoFocus(myAutoFocusCallback);
				ProCamera.gFocusLocChanged = true;
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "Unable to autofocus and/or set metering area.");
			}
		}

	}

}
