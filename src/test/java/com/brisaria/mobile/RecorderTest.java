/*
 * Checks Device's video recorder on Robolectric's ShadowCamera. It covers the preview size chosen
 * from the low and high flags, failure when no camera exists, and preview frames rotated by facing
 * and split for fetchRecorder. It also covers frames dropped inside the interval, rotateNV21 on a
 * tiny frame, toggling to the other facing, and reading and setting exposure. Each test starts
 * with no known cameras and an empty record and closes the recorder afterwards, and the open
 * camera is read from Device's static mCamera field.
 */
package com.brisaria.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;

import com.garlebex.ichat2.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    @Before
    public void launch() {
        EngineStandIn.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        // No cameras are known until a test adds them.
        ShadowCamera.clearCameraInfo();
        // a new recording session: the first frame always passes
        Device.startVideoRecordingTime = 0;
    }

    @After
    public void close() {
        // Also runs after tests that have already closed, so a second close must not fail.
        Device.closeRecorder();
        idle();
    }

    @Test
    public void previewSizeFollowsTheQualityRule() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // {low, high} -> {width, height}
        boolean[][] qualities = {{false, false}, {true, false}, {false, true}, {true, true}};
        // Low wins over high: with both flags set the size is 176x144, the same as with low alone.
        int[][] sizes = {{320, 240}, {176, 144}, {640, 480}, {176, 144}};
        for (int i = 0; i < qualities.length; i++) {
            Device.openRecorder(0, qualities[i][0], qualities[i][1]);
            idle();
            Camera.Size size = camera().getParameters().getPreviewSize();
            assertArrayEquals(sizes[i], new int[]{size.width, size.height});
            // Closed inside the loop, so each quality gets a fresh open.
            close();
        }
        for (EngineStandIn.Call result : EngineStandIn.calls("openRecorderResult")) {
            assertEquals(true, result.args[0]);
        }
        // Four opens give four results, all true.
        assertEquals(4, EngineStandIn.calls("openRecorderResult").size());
    }

    @Test
    public void withNoCameraTheEngineHearsOfFailure() {
        // No camera was added, so the open fails and the first openRecorderResult is false.
        Device.openRecorder(0, false, false);
        idle();
        assertArrayEquals(new Object[]{false}, EngineStandIn.calls("openRecorderResult").get(0).args);
    }

    @Test
    public void framesReachTheEngineRotatedAndSplit() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Device.openRecorder(0, false, false);
        idle();
        byte[] frame = new byte[320 * 240 * 3 / 2];
        // Each byte is its index modulo 251, so each luma position below can be traced back to its
        // source.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i % 251);
        shadowOf(camera()).invokePreviewCallback(frame);
        idle();
        close();

        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Device.openRecorder(0, false, false);
        idle();
        SystemClock.sleep(1);
        shadowOf(camera()).invokePreviewCallback(frame);
        idle();

        List<EngineStandIn.Call> frames = EngineStandIn.calls("fetchRecorder");
        assertEquals(2, frames.size());
        for (int f = 0; f < 2; f++) {
            Object[] args = frames.get(f).args;
            byte[] y = (byte[]) args[0];
            assertEquals(320 * 240, y.length);
            assertEquals(320 * 240 / 2, ((byte[]) args[2]).length);
            // Rotation makes the 320x240 frame 240 wide and 320 tall. So 240 appears in args 1, 3
            // and 4, 320 in arg 5, and arg 6 is false.
            assertArrayEquals(new Object[]{240, 240, 240, 320, false},
                    new Object[]{args[1], args[3], args[4], args[5], args[6]});
            for (int row = 0; row < 320; row++) {
                for (int col = 0; col < 240; col++) {
                    // back: rotated 90, front: rotated 270
                    int source = f == 0 ? (239 - col) * 320 + row : col * 320 + 319 - row;
                    assertEquals(frame[source], y[row * 240 + col]);
                }
            }
        }
    }

    @Test
    public void framesCloserThanTheIntervalAreDropped() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // With interval 1000 and frames 600 apart, the first frame passes and the second is
        // dropped. The third, 1200 after the first, passes, making two in all.
        Device.openRecorder(1000, false, false);
        idle();
        byte[] frame = new byte[320 * 240 * 3 / 2];
        shadowOf(camera()).invokePreviewCallback(frame);
        SystemClock.sleep(600);
        shadowOf(camera()).invokePreviewCallback(frame);
        SystemClock.sleep(600);
        shadowOf(camera()).invokePreviewCallback(frame);
        idle();
        assertEquals(2, EngineStandIn.calls("fetchRecorder").size());
    }

    @Test
    public void rotateNV21MovesEachPixelAndItsChroma() {
        // 4x2: Y 0..7 in rows of 4, then one row of two V,U pairs
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // At 90 the 4x2 frame becomes 2 wide and 4 tall. Row 0 is source column 0 read bottom to
        // top (4, 0), and the one row of chroma is unchanged.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 8, 9, 10, 11}, Device.rotateNV21(frame, 4, 2, 90));
        // At 180 the luma is reversed and the two V,U pairs swap places, with V still before U in
        // each.
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 10, 11, 8, 9}, Device.rotateNV21(frame, 4, 2, 180));
        // At 270 row 0 is source column 3 read top to bottom (3, 7), and the chroma pairs swap as
        // at 180.
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 10, 11, 8, 9}, Device.rotateNV21(frame, 4, 2, 270));
    }

    @Test
    public void toggleReopensOnTheOtherFacingOnlyWhenOneExists() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        Device.openRecorder(0, false, false);
        idle();
        Camera first = camera();
        // The first open may take either id, so the toggle must open the other one, 1 - firstId.
        int firstId = ShadowCamera.getLastOpenedCameraId();
        Device.toggleCamera();
        assertEquals(1 - firstId, ShadowCamera.getLastOpenedCameraId());
        // The previous camera is released on the toggle.
        assertTrue(shadowOf(first).isReleased());
        close();

        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Device.openRecorder(0, false, false);
        idle();
        Camera only = camera();
        // With only a back camera there is nothing to toggle to, so the same camera stays open and
        // unreleased.
        Device.toggleCamera();
        assertSame(only, camera());
        assertFalse(shadowOf(only).isReleased());
    }

    @Test
    public void exposureIsReadAndSetOnTheOpenCamera() {
        // With no camera open, all three values are 0.
        assertArrayEquals(new int[]{0, 0, 0}, Device.getCameraInformation());
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Device.openRecorder(0, false, false);
        idle();
        // After open the values are -6, 6 and 0, and setBrightness(4) changes only the third.
        assertArrayEquals(new int[]{-6, 6, 0}, Device.getCameraInformation());
        Device.setBrightness(4);
        assertArrayEquals(new int[]{-6, 6, 4}, Device.getCameraInformation());

        Camera camera = camera();
        close();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        // Close releases the camera, clears mCamera and returns the values to zeros.
        assertArrayEquals(new int[]{0, 0, 0}, Device.getCameraInformation());
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        // the parameters that every later open of this camera gets
        ShadowCamera.ShadowParameters parameters = Shadow.extract(Camera.open(id).getParameters());
        // The list of supported preview sizes is started afresh before the three sizes are added.
        parameters.initSupportedPreviewSizes();
        parameters.addSupportedPreviewSize(176, 144);
        parameters.addSupportedPreviewSize(320, 240);
        parameters.addSupportedPreviewSize(640, 480);
    }

    private static Camera camera() {
        // Null when no camera is open, as the check after close relies on.
        return ReflectionHelpers.getStaticField(Device.class, "mCamera");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
