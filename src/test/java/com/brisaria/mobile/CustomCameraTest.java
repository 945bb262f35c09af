/*
 * Checks Device's camera screen. Opening it must add a CameraPreview and a CameraOverlayView to
 * the window's root, and a taken picture must be written to the given path with status 1. A touch
 * at the overlay's bottom-right corner must set status 2 and stop later pictures from being saved.
 * Closing must remove both views and end the overlay's drawing thread. PhotoCamera replaces
 * Camera.takePicture so that a picture delivers fixed bytes at once, and each test opens a single
 * back-facing camera and closes it afterwards.
 */
package com.brisaria.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garlebex.ichat2.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CustomCameraTest.PhotoCamera.class)
public class CustomCameraTest {
    /**
     * The fixed bytes that the saved file must equal.
     */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /** A camera whose pictures are JPEG bytes. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The JPEG callback runs at once on the calling thread, with no Camera object. It gets
            // a copy, so the constant stays unchanged for the file comparison.
            jpeg.onPictureTaken(JPEG.clone(), null);
        }
    }

    private MainActivity activity;
    private File photo;

    @Before
    public void openCamera() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each test knows only one camera, id 0, facing back.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        photo = new File(activity.getCacheDir(), "photo.jpg");
        // The photo path is given at open, but status 0 and an empty image path are expected until
        // a picture is saved.
        Device.openCamera(photo.getPath());
        // Runs the queued main-looper work so the views can be found.
        idle();
    }

    @After
    public void closeCamera() {
        Device.closeCamera();
        idle();
    }

    @Test
    public void photoIsSavedAtThePathAndTheStatusFollows() throws Exception {
        assertNotNull(view(CameraPreview.class));
        assertEquals(0, Device.getCameraStatus());
        assertEquals("", Device.getImagePath());

        Device.autoTakePicture();
        idle();
        // Status 1 and the path appear only after the bytes have been written.
        assertEquals(1, Device.getCameraStatus());
        assertEquals(photo.getPath(), Device.getImagePath());
        assertArrayEquals(JPEG, Files.readAllBytes(photo.toPath()));

        Device.resetCameraStatus();
        assertEquals(0, Device.getCameraStatus());
        // Reset returns the path to empty along with the status.
        assertEquals("", Device.getImagePath());
    }

    @Test
    public void onlyATouchOnTheCancelSquareCancelsAndThenNoPhotoIsTaken() {
        CameraOverlayView overlay = view(CameraOverlayView.class);
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        // A touch at the screen centre must leave the status at 0.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                screen.widthPixels / 2f, screen.heightPixels / 2f, 0));
        assertEquals(0, Device.getCameraStatus());
        // The last pixel of the screen lies in the bottom-right square and gives status 2.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                screen.widthPixels - 1, screen.heightPixels - 1, 0));
        assertEquals(2, Device.getCameraStatus());

        Device.autoTakePicture();
        idle();
        // After cancel, no file is written and the path stays empty.
        assertFalse(photo.exists());
        assertEquals("", Device.getImagePath());
    }

    @Test
    public void closeRemovesThePreviewAndTheOverlay() throws Exception {
        // Read before close, since close takes the view out of the root.
        Thread drawing = view(CameraOverlayView.class).mainLoop;
        Device.closeCamera();
        idle();
        assertNull(view(CameraPreview.class));
        assertNull(view(CameraOverlayView.class));
        // Waits up to 2 seconds for the drawing loop to end.
        drawing.join(2000);
        assertFalse(drawing.isAlive());
    }

    /**
     * Searches only the direct children of the decor view, and returns null when none is of the
     * given type.
     */
    private <T extends View> T view(Class<T> type) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return type.cast(root.getChildAt(i));
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
