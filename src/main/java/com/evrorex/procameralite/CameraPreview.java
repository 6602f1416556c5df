package com.evrorex.procameralite;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Hands the preview surface to the camera and draws the grid and exposure bar on top of the
 * preview.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

	private static final String TAG = "CameraPro(preview)";

	private SurfaceHolder mHolder;
	private GridLines mGridLines;
	private ExposureDisplay mExposureDisplay;

	public CameraPreview(Context context, SurfaceView surface) {
		super(context);
		mHolder = surface.getHolder();
		mHolder.addCallback(this);
		mGridLines = new GridLines(context);
		mExposureDisplay = new ExposureDisplay(context);
		this.setWillNotDraw(false);
	}

	/**
	 * Hands the surface to the camera, once one is open, and redraws the overlays.
	 */
	public void initialize() {
		setPreviewDisplay(mHolder);
		invalidate();
	}

	private void setPreviewDisplay(SurfaceHolder holder) {
		if (ProCamera.gCamera != null) {
			try {
				ProCamera.gCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				Log.e(TAG, "Failed to set the preview display", e);
			}
		}
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (ProCamera.gPreviewActive) {
			mGridLines.drawAsset(canvas);
			mExposureDisplay.drawAsset(canvas, ProCamera.gExposure, ProCamera.gExposureStep,
					ProCamera.gExposureMin, ProCamera.gExposureMax);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		setPreviewDisplay(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// No children: the overlays are drawn straight onto this view's canvas.
	}

}
