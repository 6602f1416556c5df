/*
 * Runs a still-photo camera screen on the legacy android.hardware.Camera API. onCreate builds the
 * preview and touch overlay and wires the buttons. onResume opens the back camera, reads its
 * exposure range, applies fixed capture settings and dumps the driver parameters to a file. Button
 * handlers edit the shared gCamera and gParameters. A shutter tap runs takePicture, and
 * jpegCallback saves the JPEG under DCIM/Camera, tags EXIF, asks the media scanner to index it,
 * shows a thumbnail and restarts the preview. onPause releases everything. Camera state lives in
 * public static fields, so it outlives any one activity instance.
 */
package com.evrorex.procameralite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ProCamera extends Activity {

	// Non UI variables
	private static final String TAG = "Main";
	public static Camera gCamera = null;
	/**
	 * Working parameter set for gCamera. Most handlers refresh it with getParameters before
	 * editing, but the focus handler and jpegCallback reuse whatever copy it currently holds.
	 */
	public static Camera.Parameters gParameters = null;
	/**
	 * Gate for the shutter. It is set after startPreview, cleared on capture and in onPause, and
	 * set again once jpegCallback restarts the preview.
	 */
	public static boolean gPreviewActive = false;	
	/**
	 * While true, every support check in onResume and in the focus handler passes, whatever focus
	 * modes the driver reports.
	 */
	public static boolean gForcedAdvFeatures = true;
	public static boolean gFocusLocChanged = false;	
	
	
	public Context mainContext;
	/**
	 * mDensity is integer division of densityDpi by 160, so 480 dpi gives 3, 420 gives 2 and 120
	 * gives 0.
	 */
	public static int mScreenWidth, mScreenHeight, mDensity;
	public static DisplayMetrics metrics;
	
	// Exposure parameters
	public static int gExposureMin = 0, gExposureMax = 0, gExposure = 0;
	/**
	 * gExposure is an index in driver units; multiplied by gExposureStep it gives EV, so index 6
	 * with a step of 1/3 is +2 EV.
	 */
	public static float gExposureStep = 0.0f;
	public static boolean gExposureSupported = false;
	public static boolean deNoiseMode = false;
	
	private File gFileThumbnail;	
	private String deNoiseModes, fileName;
	/**
	 * Only the model check in onCreate sets this, and onResume passes it to setDisplayOrientation
	 * when it is non-zero.
	 */
	public static int gRotation_offset = 0;
	PowerManager.WakeLock mWakeLock;
	private PackageInfo pInfo;	
	
	
	// UI Variables
	private CameraPreview mPreview;
	private FocusSelection mFocus;
	private ImageButton btn_ExposureInc, btn_ExposureDec, btn_Shutter, btn_DeNoiseMode;
	public static ImageButton btn_FocusMode;
	public static TextView txt_DeNoiseMode, txt_FocusMode, title_FocusMode;
	ImageView imgView_Thumbnail;
	protected static final int GALLERY_PICTURE = 1;
	
	
	// Focus mode	
	public static int gFocusMode = 1;
	

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Package info, used for the Exif comment
		try {
			// versionName ends up in the EXIF user comment of each saved picture.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {

		}

		// Rotation offset
		if (Build.MODEL.toLowerCase().equals("nexus 5x")) {	
			gRotation_offset = 180;
		}				
		
		
		setContentView(R.layout.main);		
		
		metrics = Resources.getSystem().getDisplayMetrics();
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;
		mDensity = metrics.densityDpi / 160;	
		
		// Prevent screen from locking
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume once a camera is found, and released in onPause when held.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "");		
		
		// Create preview window
		mainContext = this;
		mPreview = new CameraPreview(mainContext, (SurfaceView) findViewById(R.id.previewWindow));
		mPreview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));		
		((FrameLayout)findViewById(R.id.camera_preview)).addView(mPreview);

		// Create touch area
		mFocus = new FocusSelection(mainContext, (SurfaceView) findViewById(R.id.touchZone));
		// The touch zone is added to the same FrameLayout after the preview, so it is drawn on top
		// of it and receives touches first.
		mFocus.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));		
		((FrameLayout)findViewById(R.id.camera_preview)).addView(mFocus);		
		
		// Shutter button
		btn_Shutter = (ImageButton) findViewById(R.id.button_shutter);
		btn_Shutter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				// gCamera is only non-null between onResume and onPause. takePicture stops the
				// preview, and jpegCallback restarts it; taps in between are ignored.
				if (gPreviewActive) {
					gPreviewActive = false;
					gCamera.takePicture(null, rawCallback, jpegCallback);
				}
			}
		});				
		
		// Button De-Noise mode
		btn_DeNoiseMode = (ImageButton)findViewById(R.id.button_Denoise);
		txt_DeNoiseMode = (TextView)findViewById(R.id.textDeNoise);
		btn_DeNoiseMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the static deNoiseMode flag and the icon together; onResume re-applies
				// the flag to each newly opened camera.
				gParameters = gCamera.getParameters();
				if (deNoiseMode) {
					deNoiseMode = false;
					gParameters.set("denoise","denoise-off");
					btn_DeNoiseMode.setImageResource(R.drawable.ic_blur_circular_white_36dp);
				} else {
					deNoiseMode = true;
					gParameters.set("denoise","denoise-on");
					btn_DeNoiseMode.setImageResource(R.drawable.ic_panorama_fish_eye_white_36dp);
				}					
				gCamera.setParameters(gParameters);
			}
		});			
		
		// Plus button to increase exposure
		btn_ExposureInc = (ImageButton) findViewById(R.id.button_plus);
		btn_ExposureInc.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	gParameters = gCamera.getParameters();
	        	if (gExposureSupported) {
					// Step is a quarter of the maximum, at least 1: with max 12 the index goes 0,
					// 3, 6, 9, 12, and with max 2 it goes by 1.
					if(gExposure < gExposureMax) {
						gExposure += Math.max(1, gExposureMax/4);		
					}
				}
				// Sent even when exposure is unsupported, in which case it just re-applies the
				// unchanged value read in onResume.
				gParameters.set("exposure-compensation",gExposure);
				gCamera.setParameters(gParameters);
				mPreview.invalidate();
	        }
		});
		
		// Minus button to decrease exposure
		btn_ExposureDec = (ImageButton) findViewById(R.id.button_minus);
		btn_ExposureDec.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gParameters = gCamera.getParameters();
				if (gExposureSupported) {
					if (gExposure > gExposureMin) {	
						// Mirrors the plus button using the negative minimum: with min -12 the
						// step is 3, and with min -2 it is 1.
						gExposure -= Math.max(1, -gExposureMin/4);
					}
				}
				gParameters.set("exposure-compensation",gExposure);
				gCamera.setParameters(gParameters);
				mPreview.invalidate();
			}
		});			
		
		// Focus mode
		btn_FocusMode = (ImageButton) findViewById(R.id.button_Focus);
		txt_FocusMode = (TextView) findViewById(R.id.text_Focus);
		title_FocusMode = (TextView) findViewById(R.id.title_Focus);
		btn_FocusMode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {								
				
				// Uses gParameters as held rather than re-reading it, so edits made by other
				// handlers since their own setParameters carry over.
				List<String> focusModes = gParameters.getSupportedFocusModes();								
				gFocusMode++;
				if (gFocusMode > 4)gFocusMode = 1;						
				
				
				// The four checks are plain ifs, not else-ifs, so an unsupported mode bumps
				// gFocusMode and the next check runs in the same tap; starting at 1 with auto
				// unsupported, one tap lands on infinity.
				if (gFocusMode == 1) {											
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || gForcedAdvFeatures) { 					
						gParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						gParameters.setFocusAreas(null);	
						btn_FocusMode.setImageResource(R.drawable.ic_crop_din_white_36dp);
					} else {
						gFocusMode++;
					}
				}
								
				if (gFocusMode == 2) {					
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) || gForcedAdvFeatures) {	
						gParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);	
						btn_FocusMode.setImageResource(R.drawable.ic_crop_free_white_36dp);
					}	else {
						gFocusMode++;
					}
				}
								
				if (gFocusMode == 3) {
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY) || gForcedAdvFeatures) {	
						gParameters.set("focus-mode", "infinity");
						gParameters.setFocusAreas(null);	
						btn_FocusMode.setImageResource(R.drawable.ic_crop_original_white_36dp);
					} 	else {
						gFocusMode++;
					}
				}
								
				if (gFocusMode == 4) {
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO) || gForcedAdvFeatures) {	
						gParameters.set("focus-mode", "macro");
						gParameters.setFocusAreas(null);	
						btn_FocusMode.setImageResource(R.drawable.ic_local_florist_white_36dp);
					} else {			
						// With 0 no mode is applied this tap, and the next tap's increment brings
						// the cycle back to 1.
						gFocusMode = 0;
					}
				}								
				
				try {
					// A forced mode that the driver rejects leaves the camera as it was, and
					// gParameters is read back to match it.
					gCamera.setParameters(gParameters);
				} catch (Exception e) {
					Log.e(TAG, "Error in focus mode(setParameters): " + e.getMessage());
					gParameters = gCamera.getParameters();
				}

			}
		});
		
		
		// ImageView for thumbnail
		imgView_Thumbnail = (ImageView)findViewById(R.id.thumbnail);
		// Starting empty means the first showThumbnail call has no old bitmap to recycle.
		imgView_Thumbnail.setImageDrawable(null);
		imgView_Thumbnail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		          
								
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);								
				// After a capture, the tap opens that file in a viewer; before any capture, or
				// when no output file could be made, it asks for any image viewer.
				if (gFileThumbnail != null) {
					intent.setDataAndType(Uri.fromFile(gFileThumbnail), "image/*");
					startActivityForResult(intent,GALLERY_PICTURE);
				} else {					
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setType("image/*");
					startActivityForResult(intent,GALLERY_PICTURE);					
				}
		    }
		});		
		
	}
  	
	// Find camera
	private int findBackFacingCamera() {
		// Returns the index of the first back-facing camera, or -1 when there is none.
		int cameraId = -1;	
		int numberOfCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraId = i;
					break;
				}
			}
		return cameraId;
	}
      	  	  
  
	@Override
	public void onResume() {
		super.onResume();
	  
		// Check for camera
		if (!hasCamera(mainContext)) {
			Toast toast = Toast.makeText(mainContext, "Resume Failed to acquire CAMERA", Toast.LENGTH_LONG);
			toast.show();
			finish();
			return;
		}
		
		// Prevent screen from locking
		mWakeLock.acquire();
	  	  
		// Preview starts with driver defaults; the parameters built below are applied later by
		// setParameters while it runs.
		gCamera = Camera.open(findBackFacingCamera());	
		gCamera.startPreview();	
		gPreviewActive = true;
		gParameters = gCamera.getParameters();
		
		// Enable exposure compensation
		gExposureStep = gParameters.getExposureCompensationStep();
		gExposureMax = gParameters.getMaxExposureCompensation();
		gExposureMin = gParameters.getMinExposureCompensation();			
		gExposure = gParameters.getExposureCompensation();
		// Needs a span of at least two indexes and a positive step: -12..12 with step 1/6
		// qualifies, 0..0 does not.
		if ((gExposureMax - gExposureMin) >= 2 && gExposureStep > 0) {
			gExposureSupported = true;	
		}
		
		// Denoise modes
		deNoiseModes = gParameters.get("denoise-values");	
		
		// Set manual mode
		gParameters.set("mode", "m");
		
	  
		// Use the first supported picture size
		List<Camera.Size> sizes = gParameters.getSupportedPictureSizes();
		Camera.Size mSize = sizes.get(0);
		  
		gParameters.setPictureSize(mSize.width, mSize.height);	
		gParameters.set("sharpness", 0);
		gParameters.setJpegQuality(100);
		gParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		gParameters.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
		
		// deNoiseMode is static and survives pause, so the choice made before the camera was
		// released is restored here.
		if (deNoiseMode) {
			gParameters.set("denoise","denoise-on");
		} else {
			gParameters.set("denoise","denoise-off");			
		}		
		
		// Resets the cycle to continuous-picture on every resume and syncs the icon; with forcing
		// off and no support, the previous gFocusMode and icon stay.
		if (gParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || gForcedAdvFeatures) { 							
			gParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			btn_FocusMode.setImageResource(R.drawable.ic_crop_din_white_36dp);
			gFocusMode = 1;
		} 		  
		
		if (gRotation_offset != 0) {
			gCamera.setDisplayOrientation(gRotation_offset);
		}
		
		
		// On rejection the error is only logged and startup continues with whatever settings the
		// driver kept.
		try {
			gCamera.setParameters(gParameters);
		} catch (Exception e) {
			Log.e(TAG, "Error in onResume(setParameters): " + e.getMessage());            
		}		
		  
		//set up layout of screen
		mPreview.initialize();
		
		// Set up touch focus area
		mFocus.initialize(true);
						
		// Write camera parameters to a debug file
		try {		
			// Overwrites DCIM/camera.prop on every resume with the flattened key=value string the
			// driver reports after setParameters.
			String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();		
			File mediaStorageDir = new File(DCIM);
			File txtFile = new File(mediaStorageDir.getPath() + File.separator + "camera.prop");
			FileOutputStream outStream = new FileOutputStream(txtFile);
			byte[] b;
			b = gCamera.getParameters().flatten().getBytes();
			try {
				outStream.write(b);
			} finally {
				outStream.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Failed to write debug data (FileNotFoundException)", e);
		} catch (IOException e) {
			Log.e(TAG, "Failed to write debug data (IOException)", e);
		}	
		
		
	} 
  
  
	@Override
	protected void onPause() {
		super.onPause();
			// The wake lock is released only if held, because onResume may have finished early
			// without acquiring it.
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			gPreviewActive = false;
			// Clearing gPreviewActive first means shutter taps are ignored from here until the
			// next onResume.
			releaseCamera();
	}
  
	// Check for camera
	private boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}	
	
	
	
	// RAW image callback
	private Camera.PictureCallback rawCallback = null;
	
	
	// JPEG image callback
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// Decide which directory to write file	
			File pictureFile = getOutputMediaFile();
			// Stored even when null, which sends the next thumbnail tap to the generic image
			// picker.
			gFileThumbnail = pictureFile;
			if (pictureFile == null) {
				
			} else {
				fileName = pictureFile.getName();
				try {
					FileOutputStream outStream = new FileOutputStream(pictureFile);
					try {
						outStream.write(data);
					} finally {
						outStream.close();
					}
					Toast toast = Toast.makeText(mainContext, "Picture saved: " + fileName, Toast.LENGTH_LONG);
					toast.show();
										
					try {
						// ExifInterface works from the path, so the tag is written only after the
						// stream is closed and the bytes are on disk.
						ExifInterface exif = new ExifInterface(pictureFile.getAbsolutePath());						
						exif.setAttribute(ExifInterface.TAG_USER_COMMENT, "ProCamera " + pInfo.versionName);
						exif.saveAttributes();
					} catch (IOException e) {
						Log.e(TAG, "Exif error");
					}		            
						
		            // The scan broadcast indexes the new file; the thumbnail is decoded from the
		            // in-memory bytes, not re-read from disk.
		            galleryAddPic(pictureFile);
					showThumbnail(data);					
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Failed to write data (FileNotFoundException)", e);
				} catch (IOException e) {
					Log.e(TAG, "Failed to write data (IOException)", e);
				}
			}
				
			// Resume preview
			try {						
				// Runs whether or not saving worked, so a failed write still brings the preview
				// back and re-arms the shutter.
				gCamera.setParameters(gParameters);
				gCamera.startPreview();					
				gPreviewActive = true;								
			} catch (Exception e) {
				Log.e(TAG, "Error in onResume(setParameters): " + e.getMessage());            
			}				
		}		
	};
	
	
	View.OnClickListener captureListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			gCamera.takePicture(null, rawCallback, jpegCallback);
		}
	};
	
	/**
	 * Builds DCIM/Camera/<timestamp>.jpg without creating the file; it returns null only when the
	 * folder is missing and mkdirs fails.
	 */
	private static File getOutputMediaFile() {
	    // To be safe, you should check that the SDCard is mounted
	    // using Environment.getExternalStorageState() before doing this.
	
	    // Use the Camera folder in the DCIM directory
		String DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();	
	    String DIRECTORY = DCIM + "/Camera";
	    File mediaStorageDir = new File(DIRECTORY);
	
	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        if (! mediaStorageDir.mkdirs()){
	            return null;
	        }
	    }
	    
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    // The pattern gives year, month and day, an underscore, then hour, minute and second, so
	    // names sort in capture order.
	    File mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
	
	    return mediaFile;
	}	
	
	// Add image to gallery
	private void galleryAddPic(File pictureFile) {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    Uri contentUri = Uri.fromFile(pictureFile);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);		
	}
  
	// Show thumbnail
	private void showThumbnail(byte[] data) {
		if(data != null) {
			// Clean up previous thumbnail
			Drawable oldDrawable = imgView_Thumbnail.getDrawable();			
			// The previous thumbnail is cast to BitmapDrawable, which holds because showThumbnail
			// is the only place shown that sets one.
			if(oldDrawable != null) {
				((BitmapDrawable)oldDrawable).getBitmap().recycle();										
			}
																						
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither=false;
			// Decodes at about one thirty-second per side, so a 4000 by 3000 JPEG yields roughly a
			// 125 by 94 bitmap.
			options.inSampleSize=32;			
			
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			Drawable drawable = new BitmapDrawable(getResources(), bitmap);
			imgView_Thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgView_Thumbnail.setImageDrawable(drawable);		 
		}
	}
  

	/**
	 * stopPreview and clearing the callback come before release, and nulling gCamera makes a
	 * second call do nothing.
	 */
	private void releaseCamera() {
		if (gCamera != null) {
			gCamera.stopPreview();
			gCamera.setPreviewCallback(null);
			gCamera.release();
			gCamera = null;
		}
	}  
	
  
}
