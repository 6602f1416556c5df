/*
 * Robolectric tests run the ProCamera activity against a shadow camera and check what it does: the
 * parameters written at start, the grid and exposure overlay, the exposure, denoise and focus
 * buttons, tap-to-focus, saving a shot with its thumbnail and viewer, and letting go of the camera
 * on pause. Tests share ProCamera's static fields, so resetStatics clears the flags that tests
 * change and most tests call start() before reading gCamera. cameraReports has to run before
 * start() so that the activity reads the changed values. DeviceCamera adds device-like checks only
 * in tests that name it in @Config.
 */
package com.evrorex.procameralite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProCameraTest {

	/**
	 * Set by start() and used to pause or resume the same activity.
	 */
	private ActivityController<ProCamera> mController;
	private ProCamera mActivity;

	@Before
	public void resetStatics() {
		// Robolectric keeps ProCamera's statics between tests.
		ProCamera.deNoiseMode = false;
		// Cleared here so that each test starts with the flag that tap-to-focus sets.
		ProCamera.gFocusLocChanged = false;
	}

	/** Starts ProCamera as a device with a back camera has it. */
	private void start() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Without a registered camera at index 0 the activity would find no camera to open.
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// setup() runs create, start and resume, so the camera is open and previewing when this
		// returns.
		mController = Robolectric.buildActivity(ProCamera.class).setup();
		mActivity = mController.get();
	}

	/** Sets a value that the camera reports before ProCamera opens it. */
	private static void cameraReports(String key, String value) {
		// Opens, changes and releases camera 0; the release leaves it free for the activity to
		// open in start().
		Camera camera = Camera.open(0);
		Camera.Parameters p = camera.getParameters();
		p.set(key, value);
		camera.setParameters(p);
		camera.release();
	}

	/**
	 * The camera as a device drives it: setParameters refuses a focus mode that it does not list,
	 * and takePicture needs a running preview, stops it and answers later.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Static so that a test can answer the last takePicture call after the click handler has
		 * returned.
		 */
		static Camera.PictureCallback sJpegCallback;

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Refuses any focus mode missing from the supported list, as with focus-mode-values
			// set to continuous-picture and auto.
			if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// A second takePicture before the preview restarts throws, which is how the shutter
			// test detects a double shot.
			if (!isPreviewing()) {
				throw new RuntimeException("takePicture failed");
			}
			stopPreview();
			// Holding the callback instead of calling it lets the test choose when the picture
			// arrives.
			sJpegCallback = jpeg;
		}
	}

	private View child(int index) {
		// Index 2 is the overlay view that draws the grid and exposure marker; index 3 is the view
		// that takes taps and draws the focus square.
		return ((FrameLayout) mActivity.findViewById(R.id.camera_preview)).getChildAt(index);
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
	}

	private void assertIcon(int drawable, int id) {
		// Comparing constant states lets two drawables loaded from the same resource count as
		// equal.
		assertSame(mActivity.getDrawable(drawable).getConstantState(),
				((ImageView) mActivity.findViewById(id)).getDrawable().getConstantState());
	}

	private static ShadowCanvas draw(View view) {
		Canvas canvas = new Canvas();
		// The canvas records every drawing call so the tests can read lines, text and rects back
		// through its shadow.
		view.draw(canvas);
		return shadowOf(canvas);
	}

	private static Camera.Parameters cameraParameters() {
		// Reads back what the activity last set on the open camera.
		return ProCamera.gCamera.getParameters();
	}

	@Test
	public void startSetsUpTheCameraAndWritesItsParameters() throws Exception {
		start();

		Camera.Parameters p = cameraParameters();
		assertEquals("m", p.get("mode"));
		assertEquals(p.getSupportedPictureSizes().get(0), p.getPictureSize());
		assertEquals(0, p.getInt("sharpness"));
		assertEquals(100, p.getJpegQuality());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, p.getFlashMode());
		assertEquals(Camera.Parameters.ANTIBANDING_OFF, p.getAntibanding());
		assertEquals("denoise-off", p.get("denoise"));
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, p.getFocusMode());
		// The activity writes the flattened parameters to camera.prop in DCIM; the file must match
		// them exactly.
		File prop = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "camera.prop");
		assertEquals(p.flatten(), new String(Files.readAllBytes(prop.toPath())));

		SurfaceView window = (SurfaceView) mActivity.findViewById(R.id.previewWindow);
		assertSame(window.getHolder(), shadowOf(ProCamera.gCamera).getPreviewDisplay());
		assertTrue(shadowOf(ProCamera.gCamera).isPreviewing());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void startWithoutCameraToastsAndFinishes() {
		// Clears any camera left by an earlier test; with no camera info registered the activity
		// cannot open one.
		ProCamera.gCamera = null;
		ActivityController<ProCamera> controller = Robolectric.buildActivity(ProCamera.class).setup();

		assertEquals("Resume Failed to acquire CAMERA", ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		assertNull(ProCamera.gCamera);
		// Runs the rest of the lifecycle so that this failed start leaves nothing behind.
		controller.pause().stop().destroy();
	}

	@Test
	public void overlaysDrawGridAndExposureMarker() {
		start();
		// One plus step is 6 / 4, which is 1 in integer division, moving the exposure to index 1.
		click(R.id.button_plus);
		ShadowCanvas canvas = draw(child(2));

		ShadowCanvas.LinePaintHistoryEvent grid = canvas.getDrawnLine(0);
		// The first grid line is vertical at a third of the screen width.
		assertEquals(ProCamera.mScreenWidth / 3, grid.startX, 0);
		assertEquals(ProCamera.mScreenWidth / 3, grid.stopX, 0);
		assertEquals(mActivity.getColor(R.color.transparent_white_percent_50), grid.paint.getColor());
		// The camera reports -6..6 at step 0.5: ticks for -3..3 EV, index 1 is half a tick right of 0.
		assertEquals(7, canvas.getTextHistoryCount());
		assertEquals(" 3", canvas.getDrawnTextEvent(6).text);
		int segment = 160 * ProCamera.mDensity / 6;
		ShadowCanvas.LinePaintHistoryEvent marker = canvas.getDrawnLine(canvas.getLinePaintHistoryCount() - 1);
		assertEquals(ProCamera.mScreenWidth / 2 + Math.round(segment * 0.5f), marker.startX, 0);
		assertEquals(mActivity.getColor(R.color.exposure_grn_marker), marker.paint.getColor());

		mController.pause();
		// After pause the preview is no longer active, so the overlay draws nothing.
		assertEquals(0, draw(child(2)).getLinePaintHistoryCount());
	}

	@Test
	public void exposureButtonsStepWithinRangeAndRedraw() {
		// The camera reports -8..12, so + steps by 12 / 4 and - by 8 / 4.
		cameraReports("min-exposure-compensation", "-8");
		cameraReports("max-exposure-compensation", "12");
		start();
		View preview = child(2);

		shadowOf(preview).clearWasInvalidated();
		click(R.id.button_plus);
		// One plus click moves 0 to 12 / 4 = 3.
		assertEquals(3, cameraParameters().getExposureCompensation());
		assertTrue(shadowOf(preview).wasInvalidated());
		for (int i = 0; i < 5; i++) {
			click(R.id.button_plus);
		}
		// Five more clicks would reach 18, but the value stops at the maximum of 12.
		assertEquals(12, cameraParameters().getExposureCompensation());

		shadowOf(preview).clearWasInvalidated();
		click(R.id.button_minus);
		// One minus click moves 12 down by 8 / 4 = 2 to 10.
		assertEquals(10, cameraParameters().getExposureCompensation());
		assertTrue(shadowOf(preview).wasInvalidated());
		for (int i = 0; i < 11; i++) {
			click(R.id.button_minus);
		}
		// Eleven more steps of 2 would reach -12, but the value stops at the minimum of -8.
		assertEquals(-8, cameraParameters().getExposureCompensation());
	}

	@Test
	public void denoiseToggleIsKeptOverPauseAndResume() {
		start();

		click(R.id.button_Denoise);
		assertEquals("denoise-on", cameraParameters().get("denoise"));
		assertIcon(R.drawable.ic_panorama_fish_eye_white_36dp, R.id.button_Denoise);

		// The toggle lives in a static field, so pause and resume keep it.
		mController.pause().resume();
		assertEquals("denoise-on", cameraParameters().get("denoise"));

		click(R.id.button_Denoise);
		assertEquals("denoise-off", cameraParameters().get("denoise"));
		assertIcon(R.drawable.ic_blur_circular_white_36dp, R.id.button_Denoise);
	}

	@Test
	public void focusButtonCyclesModesAndIcons() {
		start();
		String[] modes = { Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_INFINITY,
				Camera.Parameters.FOCUS_MODE_MACRO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE };
		int[] icons = { R.drawable.ic_crop_free_white_36dp, R.drawable.ic_crop_original_white_36dp,
				R.drawable.ic_local_florist_white_36dp, R.drawable.ic_crop_din_white_36dp };

		// From continuous-picture the button cycles auto, infinity, macro, then back to
		// continuous-picture, changing the icon each time.
		for (int i = 0; i < modes.length; i++) {
			click(R.id.button_Focus);
			assertEquals(modes[i], cameraParameters().getFocusMode());
			assertIcon(icons[i], R.id.button_Focus);
		}
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void focusCycleGoesOnPastModesTheCameraRefuses() {
		cameraReports("focus-mode-values", "continuous-picture,auto");
		start();

		for (int i = 0; i < 4; i++) {
			click(R.id.button_Focus);
		}
		// DeviceCamera refuses infinity and macro, yet four clicks still land back on
		// continuous-picture with its icon.
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, cameraParameters().getFocusMode());
		assertIcon(R.drawable.ic_crop_din_white_36dp, R.id.button_Focus);
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, which is enough for the focus view to act.
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void assertSquare(int color, View focus) {
		ShadowCanvas.RectPaintHistoryEvent square = draw(focus).getLastDrawnRect();
		assertEquals(color, square.paint.getColor());
		// The square runs 100 px on each side of the tap at (160, 200).
		assertEquals(new Rect(60, 100, 260, 300), new Rect((int) square.left, (int) square.top, (int) square.right, (int) square.bottom));
	}

	@Test
	public void tapFocusesOnTheTappedArea() {
		start();
		View focus = child(3);
		int w = focus.getWidth();
		int h = focus.getHeight();

		tap(focus, 160, 200);
		Camera.Parameters p = cameraParameters();
		// Maps view pixels to the camera's -1000..1000 range as x * 2000 / width - 1000; if the
		// width were 320, x = 60 would give 375 - 1000 = -625.
		Rect area = new Rect(60 * 2000 / w - 1000, 100 * 2000 / h - 1000, 260 * 2000 / w - 1000, 300 * 2000 / h - 1000);
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
		assertEquals(area, p.getFocusAreas().get(0).rect);
		assertEquals(1000, p.getFocusAreas().get(0).weight);
		assertEquals(area, p.getMeteringAreas().get(0).rect);
		assertIcon(R.drawable.ic_crop_free_white_36dp, R.id.button_Focus);
		assertTrue(shadowOf(ProCamera.gCamera).hasRequestedAutoFocus());
		// Reporting a successful autofocus turns the square green.
		shadowOf(ProCamera.gCamera).invokeAutoFocusCallback(true, ProCamera.gCamera);

		// The square is green, white after 200 ms and gone after 1200 ms.
		assertSquare(Color.GREEN, focus);
		tap(focus, 200, 300);
		// A tap while the square is still shown leaves the focus area unchanged.
		assertEquals(area, cameraParameters().getFocusAreas().get(0).rect);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertSquare(Color.WHITE, focus);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals(0, draw(focus).getRectPaintHistoryCount());
		// Once the square is gone the flag set by the tap is cleared.
		assertFalse(ProCamera.gFocusLocChanged);

		// A square cut by the top edge still gives an area within -1000..1000.
		tap(focus, 160, 50);
		// The square would start at y = -50, above the view, and its top is held at -1000.
		assertEquals(-1000, cameraParameters().getFocusAreas().get(0).rect.top);
	}

	@Test
	public void tapIsIgnoredAtTheLeftEdgeAndInInfinityMode() {
		start();
		View focus = child(3);

		// A tap at x = 100 sets no focus area.
		tap(focus, 100, 200);
		assertNull(cameraParameters().getFocusAreas());

		click(R.id.button_Focus);
		// Two clicks from continuous-picture select infinity, where taps set no area and start no
		// autofocus.
		click(R.id.button_Focus);
		tap(focus, 160, 200);
		assertNull(cameraParameters().getFocusAreas());
		assertFalse(shadowOf(ProCamera.gCamera).hasRequestedAutoFocus());
	}

	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A real red JPEG, so the saved file can be decoded, tagged and scaled.
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private Bitmap thumbnail() {
		return ((BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
	}

	private static File pictures() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
	}

	@Test
	public void shutterSavesTaggedPictureAndShowsThumbnail() throws Exception {
		start();
		// ShadowCamera hands the JPEG callback no bytes, so a real JPEG is handed to it as a camera would.
		Field field = ProCamera.class.getDeclaredField("jpegCallback");
		field.setAccessible(true);
		((Camera.PictureCallback) field.get(mActivity)).onPictureTaken(jpeg(640, 480), ProCamera.gCamera);

		File picture = pictures().listFiles()[0];
		assertEquals("ProCamera 1.0", new ExifInterface(picture.getAbsolutePath()).getAttribute(ExifInterface.TAG_USER_COMMENT));
		Bitmap first = thumbnail();
		// The thumbnail is a thirty-second of the picture width: 640 / 32 = 20.
		assertEquals(640 / 32, first.getWidth());

		// Stopping the preview first shows that saving the shot starts it again.
		ProCamera.gCamera.stopPreview();
		click(R.id.button_shutter);
		String name = ShadowToast.getTextOfLatestToast().substring("Picture saved: ".length());
		// The saved name is eight digits, an underscore, six digits and .jpg.
		assertTrue(name.matches("\\d{8}_\\d{6}\\.jpg"));
		assertTrue(new File(pictures(), name).exists());
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to index the new file.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(new File(pictures(), name)), scan.getData());
		// The previous thumbnail bitmap is recycled once the new one replaces it.
		assertTrue(first.isRecycled());
		assertTrue(shadowOf(ProCamera.gCamera).isPreviewing());

		// With no folder for pictures (a link into a file) the shot is lost, but the preview runs again.
		assertTrue(pictures().renameTo(new File(pictures().getPath() + ".old")));
		// The relative link resolves beneath DCIM/camera.prop, which is a file, so no picture
		// folder can be used.
		Files.createSymbolicLink(pictures().toPath(), new File("camera.prop", "x").toPath());
		ProCamera.gCamera.stopPreview();
		click(R.id.button_shutter);
		assertTrue(shadowOf(ProCamera.gCamera).isPreviewing());
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void shutterIgnoresTapsUntilThePreviewRunsAgain() {
		cameraReports("focus-mode-values", "continuous-picture,auto");
		start();

		// The first click starts takePicture, which stops the preview; the second would throw in
		// DeviceCamera if it reached the camera.
		click(R.id.button_shutter);
		click(R.id.button_shutter);
		DeviceCamera.sJpegCallback.onPictureTaken(jpeg(640, 480), ProCamera.gCamera);
		// Exactly one file shows the second tap was dropped.
		assertEquals(1, pictures().listFiles().length);
		assertTrue(shadowOf(ProCamera.gCamera).isPreviewing());
	}

	@Test
	public void thumbnailOpensViewerOnTheLastPicture() {
		start();

		click(R.id.thumbnail);
		Intent general = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, general.getAction());
		assertEquals("image/*", general.getType());
		// With no picture taken yet the viewer opens with a type but no data.
		assertNull(general.getData());

		click(R.id.button_shutter);
		click(R.id.thumbnail);
		Intent viewer = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		// After a shot the viewer gets the saved file's URI.
		assertEquals(Uri.fromFile(pictures().listFiles()[0]), viewer.getData());
		assertEquals("image/*", viewer.getType());
	}

	@Test
	public void pauseReleasesWakeLockAndCamera() {
		start();
		Camera camera = ProCamera.gCamera;

		mController.pause();
		// Pausing releases the wake lock and the camera, and clears the shared reference to it.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(ProCamera.gCamera);
	}
}
