/*
 * Draws a transparent overlay over a camera preview: a focus square centred on the screen and a
 * cancel button in the bottom-right corner, redrawn once a second by a thread the view runs on
 * itself. The one-argument constructor copies both images from assets to the cache dir, decodes
 * them and scales them to the screen size, registers the touch listener and starts that thread;
 * the other two constructors do none of this. A touch inside the cancel square sets isUserCancel,
 * and detaching the view interrupts the thread.
 */
package com.brisaria.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CameraOverlayView extends SurfaceView implements SurfaceHolder.Callback,Runnable,View.OnTouchListener
{
	private Bitmap camerafocus;
	private int focusposx;
	private int focusposy;
	
	private Bitmap cancelcamera;
	private int cancelposx;
	private int cancelposy;
	private int cancelwidth;
	
	Thread mainLoop = null;
	
	/**
	 * Set by onTouch when the cancel button is hit; nothing in this class clears it after
	 * construction.
	 */
	public boolean isUserCancel = false;
	
	private Context mContext; 
	
	public CameraOverlayView(Context context, AttributeSet attrs) { 
        super(context, attrs); 
    } 

	public CameraOverlayView(Context context, AttributeSet attrs, int defStyle) { 
        super(context, attrs, defStyle); 
    } 

	public CameraOverlayView(Context context) {
		super(context);
		mContext = context;
		this.getHolder().setFormat(PixelFormat.TRANSPARENT);
		isUserCancel = false;
		
		DisplayMetrics dm = new DisplayMetrics();
    	((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int screenheight = dm.heightPixels;
    	int screenwidth = dm.widthPixels;
    	
    	// copy the asset to the cache dir so it can be decoded from a file
    	File f = new File(mContext.getCacheDir()+"/camerafocus.png");   
    	{
            try {
            	InputStream is = mContext.getAssets().open("XifaComm/camerafocus.png");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                    FileOutputStream fos = new FileOutputStream(f);
                    fos.write(buffer);
                    fos.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
	      BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	      Bitmap bm = BitmapFactory.decodeFile(mContext.getCacheDir()+"/camerafocus.png", bmOptions);
	      
		  // The focus square's side is half the screen height and the square is centred; on a
		  // 1920x1080 screen it is 540 pixels at (690, 270).
		  focusposx = (screenwidth - screenheight/2)/2;
		  focusposy = (screenheight - screenheight/2)/2;
		  camerafocus = Bitmap.createScaledBitmap(bm, screenheight/2, screenheight/2, false);
		  
		  
		  File f1 = new File(mContext.getCacheDir()+"/cancelcamera.png");   
	    	{
	            try {
	            	InputStream is = mContext.getAssets().open("XifaComm/cancelcamera.png");
	                int size = is.available();
	                byte[] buffer = new byte[size];
	                is.read(buffer);
	                is.close();
	                    FileOutputStream fos = new FileOutputStream(f1);
	                    fos.write(buffer);
	                    fos.close();
	            } catch (Exception e) {
	                throw new RuntimeException(e);
	            }
	        }
		      BitmapFactory.Options bmOptions1 = new BitmapFactory.Options();
		      bm = BitmapFactory.decodeFile(mContext.getCacheDir()+"/cancelcamera.png", bmOptions1);
		      // The cancel square's side is a sixth of the screen height and the square sits flush
		      // with the bottom-right corner; a 1920x1080 screen gives 180 pixels at (1740, 900).
		      cancelwidth = screenheight/6;
			  cancelposx = screenwidth - cancelwidth;
			  cancelposy = screenheight - cancelwidth;
			  cancelcamera = Bitmap.createScaledBitmap(bm, cancelwidth, cancelwidth, false);
			  
			  this.setOnTouchListener(this);
			  mainLoop = new Thread(this); 
		      mainLoop.start(); 
	}
	
	public void drawFocus(Canvas canvas){
		canvas.drawBitmap(camerafocus, focusposx, focusposy, null);
		canvas.drawBitmap(cancelcamera, cancelposx, cancelposy, null);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Interrupting ends run: if the interrupt lands while the thread is drawing, the
		// interrupted status stays set and the next sleep throws at once.
		if (mainLoop != null) mainLoop.interrupt();
	}

	@Override
	public void run() {
		// Redraws once a second until the view leaves its window and interrupts it. A null canvas
		// (no surface yet) skips the frame.
		while(true){
		Canvas canvas = this.getHolder().lockCanvas(); 
		if(canvas != null)
		{
			// Only the one-argument constructor sets camerafocus, so views built the other ways
			// draw nothing here.
			if(camerafocus != null){
				drawFocus(canvas);
			}
		this.getHolder().unlockCanvasAndPost(canvas); 
		}
		try {
			Thread.sleep(1000);
			Thread.yield();
		} catch (InterruptedException e) {
			return;
		}
		Thread.yield();
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		final float touched_x = event.getX();
		final float touched_y = event.getY();
		// Both bounds are inclusive; returning false for other touches leaves them unconsumed for
		// other handlers.
		if((touched_y >= cancelposy && touched_y <= (cancelposy+cancelwidth))
			&& (touched_x >= cancelposx && touched_x <= (cancelposx+cancelwidth))){
			isUserCancel = true;
			return true;
		}
		return false;
	}
	
	
}
