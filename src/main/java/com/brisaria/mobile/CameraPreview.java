package com.brisaria.mobile;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	private Camera mCamera = null;
	
	public boolean isDone = false;
	public String mImagePath;
	// 0 nothing yet, 1 the photo is saved at mImagePath
	public int status = 0;
	
	public CameraPreview(Activity activity, String imagePath) {
		super(activity);
		mImagePath = imagePath;
		this.getHolder().addCallback(this);
	}
	
	/**
	 * Opens the back camera on first use and previews into this view's holder. It runs again
	 * once the surface exists, since the preview shows only on a created surface.
	 */
	public void startPreview() {
		try {
			if (mCamera == null) {
				mCamera = Camera.open();
			}
			mCamera.setPreviewDisplay(this.getHolder());
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The JPEG bytes go to mImagePath, and only then are isDone and status set. Taking a picture
	 * stops the preview until resetCameraStatus.
	 */
	public void takePhoto() {
		if (mCamera == null) {
			return;
		}
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				try {
					FileOutputStream fos = new FileOutputStream(mImagePath);
					fos.write(data);
					fos.close();
					isDone = true;
					status = 1;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public void resetCameraStatus() {
		isDone = false;
		status = 0;
		startPreview();
	}
	
	public void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
