/*
 * Connects an Android activity to native code through static methods. Location fixes, throttled
 * and rotated camera preview frames, microphone chunks and picked images or videos each end in a
 * native method. Audio coming from native is played per user through AudioThread, and a custom
 * camera screen is layered over the window. All state is static and shared across threads, and
 * setActivity must run first because most paths reach the activity through getCurrentActivity.
 * Most entry points post their work to the UI thread and answer later through a native result
 * callback instead of a return value. openAudio must have run before closeAudio can run, and
 * before playAudio has any effect.
 */
package com.brisaria.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.ViewGroup;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Device {
    private static String TAG = "com.brisaria.mobile.Device";
    /**
     * Activity behind every UI-thread post, system service, content query and
     * startActivityForResult here; null until setActivity, and methods that reach it fail before
     * then.
     */
    static Activity curActivity;
    /**
     * Created once by startGPS, guarded by isDeviceInstance.
     */
    private static Device self;

    /**
     * Replaces any earlier activity; posted runnables read curActivity when they run, so ones
     * already queued also see the new one.
     */
    public static void setActivity(final Activity mActivity) {
        curActivity = mActivity;
    }

    static Activity getCurrentActivity() {
        return curActivity;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the current activity's content resolver, on the
     * calling thread.
     */
    public static String getSerialID() {
        return Secure.getString(curActivity.getContentResolver(),
                Secure.ANDROID_ID);
    }


    /**
     * Both are created on the UI thread inside startGPS and kept so that a later startGPS can
     * unregister the old listener.
     */
    static LocationManager locationManager;
    static LocationListener gpsListener;

    /**
     * Receives each fix as float degrees, latitude then longitude.
     */
    private native static void fetchGPS(float lat, float lon);

    /**
     * Registers with the location service from the UI thread, whose looper then delivers the
     * listener callbacks; the call returns before registration happens. Location permission must
     * already be granted for the providers to accept the listener.
     */
    public static void startGPS() {
        // isDeviceInstance is declared further down, but as a static field it is already false on
        // the first call.
        if (!isDeviceInstance) {
            isDeviceInstance = true;
            self = new Device();
        }

        Log.d("GPS", "startGPS");
        getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                // A repeated start replaces the earlier listener instead of adding another.
                if (gpsListener != null) locationManager.removeUpdates(gpsListener);
                gpsListener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        Log.d("GPS", "onLocationChangedforcoarch");

                        // Narrowing to float keeps about 24 bits: near latitude 45 the step is
                        // 2^-18 degree, about 3.8e-6, roughly 0.4 m.
                        float lat = (float) location.getLatitude();
                        float lon = (float) location.getLongitude();

                        // Runs on the UI thread, so the native fetchGPS is called there.
                        _fetchGPS(lat, lon);
                    }

                    public void onProviderDisabled(String provider) {
                    }

                    public void onProviderEnabled(String provider) {
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };

                // Fetched after the removal above; on the first call gpsListener is still null, so
                // the then-null locationManager is never used for removeUpdates.
                locationManager = (LocationManager) curActivity.getSystemService(Context.LOCATION_SERVICE);
                // Minimum time and distance of 0 ask for every update; network and GPS fixes both
                // reach the same listener, so native receives them interleaved with no mark of the
                // provider.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, gpsListener);
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
            }
        });

    }

    /**
     * Public entry that forwards to the native fetchGPS unchanged.
     */
    public static void _fetchGPS(float lat, float lon) {
        Log.d("GPS", "_fetchGPS");
        fetchGPS(lat,lon);
    }




    // camera preview and recorder
    private static CameraPreview mCameraPreview = null;
    /**
     * Together with mCameraPreview, non-null from the openCamera post until closeCamera's post;
     * the status and photo calls read both.
     */
    private static CameraOverlayView mCameraOverlayView = null;
    /**
     * Path given to the CameraPreview that openCamera creates; set even when a preview already
     * exists and no new one is made.
     */
    private static String mImagePath = "";
    /**
     * Set once by startGPS together with self.
     */
    private static boolean isDeviceInstance = false;

    /**
     * Called with the rotated frame split into its luma plane and its interleaved chroma plane;
     * each pitch equals the rotated width because rows are packed, and isYUV is false from this
     * code.
     */
    private native static void fetchRecorder(byte[] yBuffer, int yPitch, byte[] uvBuffer, int uvPitch, int width, int height, boolean isYUV);

    /**
     * Reports whether _openRecorder got a running preview; openRecorder itself returns before this
     * happens.
     */
    private native static void openRecorderResult(boolean isSuccess);

    /**
     * Preview camera used for frame capture, null when none is open; openRecorder and toggleCamera
     * close it before reopening.
     */
    private static Camera mCamera = null;
    /**
     * Minimum milliseconds between frames forwarded by cb; kept after close so toggleCamera can
     * reopen with it.
     */
    static float mInterval = 0;
    private static boolean mIsLowQuality = false;
    private static boolean mUseHighQuality = false;
    /**
     * Which facing to open; front by default, flipped by toggleCamera, and also by _openRecorder
     * when the requested facing is absent.
     */
    static boolean isFrontCamera = true;

    /**
     * Settings are stored on the calling thread, then the UI thread closes any open camera and
     * opens a new one; the outcome comes back through openRecorderResult.
     */
    public static void openRecorder(float interval, boolean isLowQuality, boolean useHighQuality) {
        mInterval = interval;
        mIsLowQuality = isLowQuality;
        mUseHighQuality = useHighQuality;
        getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mCamera != null) _closeRecorder();
                _openRecorder(mInterval, mIsLowQuality, mUseHighQuality);
            }
        });
    }

    /**
     * Returns the index of the first camera with the wanted facing, or -1 when none has it or the
     * enumeration throws. With a back camera at 0 and a front one at 1, true gives 1 and false
     * gives 0.
     */
    private static int getCameraInfo(boolean mIsFrontCamera) {
        int cameraId = -1;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();

            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);

                if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && mIsFrontCamera)
                        || (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && !mIsFrontCamera)) {
                    cameraId = i;
                    break;
                }
            }
        } catch (Exception e) {
            cameraId = -1;
        }

        return cameraId;
    }

    /**
     * Runs on the calling thread, unlike openRecorder, and reopens with the last interval and
     * quality flags.
     */
    public static void toggleCamera() {
        int cameraID = -1;
        if (isFrontCamera) {
            cameraID = getCameraInfo(false);
        } else {
            cameraID = getCameraInfo(true);
        }

        // When no camera of the other facing exists nothing changes, the open camera keeps running
        // and no result is reported.
        if (cameraID != -1) {
            isFrontCamera = !isFrontCamera;
            if (mCamera != null) _closeRecorder();
            _openRecorder(mInterval, mIsLowQuality, mUseHighQuality);
        }
    }

    /**
     * Opens the camera facing the way isFrontCamera says. If that facing is absent, it flips
     * isFrontCamera and tries the other one. Any exception, or no camera of either facing, reports
     * failure through openRecorderResult and leaves mCamera null.
     */
    private static void _openRecorder(float interval, boolean isLowQuality, boolean useHighQuality) {
        mInterval = interval;
        mIsLowQuality = isLowQuality;
        mUseHighQuality = useHighQuality;

        try {
            if (getCameraInfo(isFrontCamera) != -1) {
                // Both lookups scan the same list, so the index opened is the one just checked.
                mCamera = Camera.open(getCameraInfo(isFrontCamera));
            } else {
                isFrontCamera = !isFrontCamera;
                if (getCameraInfo(isFrontCamera) != -1) {
                    mCamera = Camera.open(getCameraInfo(isFrontCamera));
                }
            }
        } catch (Exception e) {
            mCamera = null;
            openRecorderResult(false);
            return;
        }
        if (mCamera == null) {
            openRecorderResult(false);
            return;
        }

        // set preview size:
        Camera.Parameters prm = mCamera.getParameters();
        // Chooses the smallest-area supported size whose longer side is strictly above properSet.
        // For sizes 640x480, 352x288 and 320x240 with 300, all qualify and 320x240 wins; with 400
        // only 640x480 qualifies. Square sizes never qualify, since both tests are strict.
        List<Camera.Size> sl = prm.getSupportedPreviewSizes();
        int properSet = 300;
        if (mUseHighQuality) properSet = 400;
        // Checked last, so the low-quality threshold of 100 wins when both flags are set.
        if (isLowQuality) properSet = 100;
        Camera.Size dsize = null;
        for (int i = 0; i < sl.size(); i++) {
            if ((sl.get(i).width > sl.get(i).height && sl.get(i).width > properSet) ||
                    (sl.get(i).height > sl.get(i).width && sl.get(i).height > properSet)) {
                if (dsize == null || (sl.get(i).width * sl.get(i).height < dsize.width * dsize.height))
                    dsize = sl.get(i);
            }
        }
        prm.setPreviewSize(dsize.width, dsize.height);
        // fps
        List<int[]> fpss = prm.getSupportedPreviewFpsRange();
        // Picks the range with the highest maximum, keeping the earliest on ties; values are
        // frames per second times 1000. Among {15000,15000}, {7000,30000} and {30000,30000},
        // {7000,30000} is chosen.
        int[] dfps = fpss.get(0);
        for (int i = 0; i < fpss.size(); i++) {
            if (fpss.get(i)[1] > dfps[1])
                dfps = fpss.get(i);
        }
        prm.setPreviewFpsRange(dfps[0], dfps[1]);

        // NV21 gives width*height luma bytes followed by interleaved chroma pairs at half
        // resolution in each direction; rotateNV21 and the decode helpers index frames by this
        // layout.
        prm.setPreviewFormat(ImageFormat.NV21);

        prm.set("orientation", "portrait");

        mCamera.setParameters(prm);

        // cb receives every preview frame; the throttling by mInterval happens inside it.
        mCamera.setPreviewCallback(cb);
        try {
            // sft is an offscreen texture, so the preview runs without any visible view; an
            // IOException here is printed and startPreview still runs.
            mCamera.setPreviewTexture(sft);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();

        // Success is reported only after startPreview has returned without throwing.
        openRecorderResult(true);
    }

    /**
     * Public entry that forwards to the native openRecorderResult.
     */
    public static void _openRecorderResult(boolean res) {
        openRecorderResult(res);
    }

    // returns {min, max, current} exposure compensation, all 0 when no camera is open
    public static int[] getCameraInformation() {
        int[] info = new int[3];
        if (mCamera != null) {
            Camera.Parameters prm = mCamera.getParameters();
            info[0] = prm.getMinExposureCompensation();
            info[1] = prm.getMaxExposureCompensation();
            info[2] = prm.getExposureCompensation();
            Log.d("MIN", String.valueOf(info[0]));
            Log.d("MAX", String.valueOf(info[1]));
            Log.d("CUR", String.valueOf(info[2]));
        } else {
            info[0] = 0;
            info[1] = 0;
            info[2] = 0;
        }
        return info;
    }

    /**
     * Sets the exposure compensation index, expected within the minimum and maximum returned by
     * getCameraInformation; does nothing when no camera is open.
     */
    public static void setBrightness(int v) {
        if (mCamera != null) {
            Camera.Parameters prm = mCamera.getParameters();
            prm.setExposureCompensation(v);
            mCamera.setParameters(prm);
        }
    }

    private static final boolean isPortrait = true;
    /**
     * Offscreen preview target shared by every camera opened in _openRecorder.
     */
    private static SurfaceTexture sft = new SurfaceTexture(10);
    private static int previewWidth = 100;
    private static int previewHeight = 56;

    /**
     * Time in milliseconds of the last forwarded frame, 0 before the first; it is not reset on
     * close, so a reopen continues the spacing from the last frame sent.
     */
    static long startVideoRecordingTime = 0;
    /**
     * Forwards a frame only when more than mInterval ms have passed since the last one. With
     * mInterval 100 and frames every 33 ms, frames at 0 and 132 ms go out while 33, 66 and 99 are
     * dropped, about one in four.
     */
    private static Camera.PreviewCallback cb = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (System.currentTimeMillis() - startVideoRecordingTime > mInterval || startVideoRecordingTime == 0) {
                startVideoRecordingTime = System.currentTimeMillis();

                // The conversion runs later on the UI thread, so the camera may have been released
                // by then.
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Camera.Parameters parameters = null;
                        try {
                            // getParameters on a released camera throws, and the frame is then
                            // dropped.
                            parameters = camera.getParameters();
                            if (parameters == null)
                                return;
                        } catch (Exception e) {
                            return;
                        }

                        // The size comes from the camera's current parameters, not from the data
                        // array.
                        int picHeight = parameters.getPreviewSize().height;
                        int picWidth = parameters.getPreviewSize().width;

                        // Front frames turn 270 degrees and back frames 90, and both come out
                        // portrait: width and height swap, so native gets picHeight as width and
                        // picWidth as height. A 320x240 frame has 115200 bytes, 76800 of luma and
                        // 38400 of chroma, sent as 240 wide and 320 high with pitch 240.
                        if (isFrontCamera) {
                            byte[] temp = rotateNV21(data, picWidth, picHeight, 270);
                            byte[] Y = new byte[picWidth * picHeight];
                            System.arraycopy(temp, 0, Y, 0, picWidth * picHeight);
                            byte[] UV = new byte[temp.length - picWidth * picHeight];
                            System.arraycopy(temp, picWidth * picHeight, UV, 0, temp.length - picWidth * picHeight);

                            _fetchRecorder(Y, picHeight, UV, picHeight, picHeight, picWidth, false);
                        } else {
                            byte[] temp = rotateNV21(data, picWidth, picHeight, 90);
                            byte[] Y = new byte[picWidth * picHeight];
                            System.arraycopy(temp, 0, Y, 0, picWidth * picHeight);
                            byte[] UV = new byte[temp.length - picWidth * picHeight];
                            System.arraycopy(temp, picWidth * picHeight, UV, 0, temp.length - picWidth * picHeight);

                            _fetchRecorder(Y, picHeight, UV, picHeight, picHeight, picWidth, false);
                        }
                    }
                });
            }
        }
    };

    /**
     * Returns the same array for 0 and throws unless rotation is 90, 180 or 270. Each source
     * pixel's position is mapped into the output, and its luma byte and chroma pair are copied
     * there, so the output has the input's length and layout.
     */
    static byte[] rotateNV21(final byte[] yuv,
                             final int width,
                             final int height,
                             final int rotation) {
        if (rotation == 0) return yuv;
        if (rotation % 90 != 0 || rotation < 0 || rotation > 270) {
            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }

        final byte[] output = new byte[yuv.length];
        final int frameSize = width * height;
        // At 90, swap and xflip hold, so pixel (i, j) goes to (height-1-j, i), a clockwise turn;
        // 180 flips both axes, and 270 swaps and flips y, giving (j, width-1-i). With width 4 and
        // height 2 at 90, the top-left pixel lands at index 1, the end of the 2-wide first row.
        final boolean swap = rotation % 180 != 0;
        final boolean xflip = rotation % 270 != 0;
        final boolean yflip = rotation >= 180;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                final int yIn = j * width + i;
                // Each 2x2 block of pixels shares one chroma pair, found by halving the row and
                // rounding the column down to even; copied as a unit, the pair keeps its byte
                // order.
                final int uIn = frameSize + (j >> 1) * width + (i & ~1);
                final int vIn = uIn + 1;

                final int wOut = swap ? height : width;
                final int hOut = swap ? width : height;
                final int iSwapped = swap ? j : i;
                final int jSwapped = swap ? i : j;
                final int iOut = xflip ? wOut - iSwapped - 1 : iSwapped;
                final int jOut = yflip ? hOut - jSwapped - 1 : jSwapped;

                final int yOut = jOut * wOut + iOut;
                final int uOut = frameSize + (jOut >> 1) * wOut + (iOut & ~1);
                final int vOut = uOut + 1;

                // Values are copied unchanged; the mask and cast cancel out.
                output[yOut] = (byte) (0xff & yuv[yIn]);
                output[uOut] = (byte) (0xff & yuv[uIn]);
                output[vOut] = (byte) (0xff & yuv[vIn]);
            }
        }
        return output;
    }

    // output is interleaved Y, Cb, Cr per pixel
    private static byte[] decodeYUV420YCbCr(byte[] yuv420sp, int width, int height) {
        // Offsets luma by 16, floors it at 0, and pairs each pixel with the chroma of its 2x2
        // block, reading the first byte of each pair as cr and the second as cb. The result holds
        // frameSize*3 bytes.
        final int frameSize = width * height;

        byte[] YCbCr = new byte[frameSize * 3];
        int yIndex = 0;
        int uvIndex = 0;


        int i, y1, cb = 0, cr = 0;
        for (int j = 0; j < height; j++) {
            // Restarting at the row's chroma line, halved by j >> 1, lets rows 2k and 2k+1 read
            // the same chroma.
            uvIndex = frameSize + (j >> 1) * width;
            for (i = 0; i < width; i++) {

                y1 = (yuv420sp[yIndex] & 0xff) - 16;
                if (y1 < 0) {
                    y1 = 0;
                }

                // Only even columns read a new pair, so each odd pixel reuses its left neighbour's
                // cb and cr.
                if ((i & 1) == 0) {
                    cr = (0xff & yuv420sp[uvIndex++]);
                    cb = (0xff & yuv420sp[uvIndex++]);
                }
                YCbCr[yIndex * 3] = (byte) y1;
                YCbCr[yIndex * 3 + 1] = (byte) cb;
                YCbCr[yIndex * 3 + 2] = (byte) cr;

                yIndex++;
            }
        }
        return YCbCr;
    }

    /**
     * Same as decodeYUV420YCbCr but into ints, giving luma 0 to 239 and chroma 0 to 255 without
     * byte wrap.
     */
    private static int[] decodeYUV420YCbCrInt(byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;

        int[] YCbCr = new int[frameSize * 3];
        int yIndex = 0;
        int uvIndex = 0;


        int i, y1, cb = 0, cr = 0;
        for (int j = 0; j < height; j++) {
            uvIndex = frameSize + (j >> 1) * width;
            for (i = 0; i < width; i++) {

                y1 = (yuv420sp[yIndex] & 0xff) - 16;
                if (y1 < 0) {
                    y1 = 0;
                }

                if ((i & 1) == 0) {
                    cr = (0xff & yuv420sp[uvIndex++]);
                    cb = (0xff & yuv420sp[uvIndex++]);
                }
                YCbCr[yIndex * 3] = y1;
                YCbCr[yIndex * 3 + 1] = cb;
                YCbCr[yIndex * 3 + 2] = cr;

                yIndex++;
            }
        }
        return YCbCr;
    }

    /**
     * Converts NV21 to packed R, G, B bytes in fixed point scaled by 1024: 1192, 1634, 833, 400
     * and 2066 are the BT.601 factors 1.164, 1.596, 0.813, 0.391 and 2.018 times 1024. Chroma is
     * centred by subtracting 128 before use.
     */
    private static byte[] decodeYUV420RGB(byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;

        byte[] RGB = new byte[frameSize * 3];
        int yIndex = 0;
        int uvIndex = 0;

        int i, y1, y2, cb = 0, cr = 0, b, g = 0, r = 0;
        for (int j = 0; j < height; j++) {
            uvIndex = frameSize + (j >> 1) * width;
            cb = 0;
            cr = 0;
            for (i = 0; i < width; i++) {

                y1 = (yuv420sp[yIndex] & 0xff) - 16;
                if (y1 < 0) {
                    y1 = 0;
                }

                if ((i & 1) == 0) {
                    cr = (yuv420sp[uvIndex++] & 0xff) - 128;
                    cb = (yuv420sp[uvIndex++] & 0xff) - 128;
                }

                y2 = y1 * 1192;
                r = y2 + 1634 * cr;
                g = (y2 - 833 * cr - 400 * cb);
                b = (y2 + 2066 * cb);

                // 262143 is 2^18 - 1, so after >> 10 each channel fits 0 to 255. Luma 235 with
                // neutral chroma gives y2 = 219 * 1192 = 261048 and 254 in all three channels;
                // luma 16 or lower gives 0.
                if (r < 0) {
                    r = 0;
                } else if (r > 262143) {
                    r = 262143;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 262143) {
                    g = 262143;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 262143) {
                    b = 262143;
                }

                RGB[yIndex * 3] = (byte) ((r >> 10) & 0xff);
                RGB[yIndex * 3 + 1] = (byte) ((g >> 10) & 0xff);
                RGB[yIndex * 3 + 2] = (byte) ((b >> 10) & 0xff);

                yIndex++;
            }
        }
        return RGB;
    }

    /**
     * Same conversion as decodeYUV420RGB, one int per pixel packed as 0x00RRGGBB with the top byte
     * left 0; luma 235 with neutral chroma gives 0x00FEFEFE.
     */
    private static int[] decodeYUV420RGBInt(byte[] yuv420sp, int width, int height) {
        final int frameSize = width * height;

        int[] RGB = new int[frameSize];
        int yIndex = 0;
        int uvIndex = 0;

        int i, y1, y2, cb = 0, cr = 0, b, g = 0, r = 0;
        for (int j = 0; j < height; j++) {
            uvIndex = frameSize + (j >> 1) * width;
            cb = 0;
            cr = 0;
            for (i = 0; i < width; i++) {

                y1 = (yuv420sp[yIndex] & 0xff) - 16;
                if (y1 < 0) {
                    y1 = 0;
                }

                if ((i & 1) == 0) {
                    cr = (yuv420sp[uvIndex++] & 0xff) - 128;
                    cb = (yuv420sp[uvIndex++] & 0xff) - 128;
                }

                y2 = y1 * 1192;
                r = y2 + 1634 * cr;
                g = (y2 - 833 * cr - 400 * cb);
                b = (y2 + 2066 * cb);

                if (r < 0) {
                    r = 0;
                } else if (r > 262143) {
                    r = 262143;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 262143) {
                    g = 262143;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 262143) {
                    b = 262143;
                }

                RGB[yIndex] = (((r >> 10) & 0xff) << 16) |
                        (((g >> 10) & 0xff) << 8) |
                        (((b >> 10) & 0xff));
                yIndex++;
            }
        }
        return RGB;
    }

    /**
     * Posted to the UI thread, so it runs after any openRecorder already queued there.
     */
    public static void closeRecorder() {
        getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mCamera != null) _closeRecorder();
            }
        });
    }

    /**
     * Callers check mCamera first. Stopping the preview and clearing the callback before release
     * stops new frames reaching cb; nulling mCamera marks the camera closed for every check above.
     */
    private static void _closeRecorder() {
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
    }

    /**
     * Public entry forwarding a split frame to the native fetchRecorder unchanged.
     */
    public static void _fetchRecorder(byte[] yBuffer, int yPitch, byte[] uvBuffer, int uvPitch, int width, int height, boolean isYUV) {
        fetchRecorder(yBuffer, yPitch, uvBuffer, uvPitch, width, height, isYUV);
    }


    //麦克
    static int recordBufferSize=0;
    /**
     * recordBufferSize is the byte capacity of audioBuffer and so the most sent per chunk;
     * readBufferSize is the bytes per read, the platform's minimum buffer size for the chosen
     * format.
     */
    private static int readBufferSize = 0;
    static AudioRecord recorder = null;
    static Thread recordingThread = null;
    /**
     * Volatile because the UI thread sets it and stopAudioRecording clears it while the recording
     * thread reads it each loop.
     */
    static volatile boolean isRecording = false;

    /**
     * Reports whether startAudioRecording got a running recorder.
     */
    private native static void openAudioResult(boolean isSuccess);

    /**
     * On the UI thread a recorder is found, started and drained by a new thread, and the outcome
     * returns through openAudioResult. Exceptions from findAudioRecord are caught here, and a null
     * recorder is reported as failure.
     */
    public static void startAudioRecording(final int bufferSize) {
        getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                recordBufferSize = bufferSize;
                try {
                    recorder = findAudioRecord();
                } catch (Exception e) {
                }

                if (recorder == null) {
                    _openAudioResult(false);
                    return;
                }

                recorder.startRecording();
                // Set before the thread starts, so its loop does not exit at once.
                isRecording = true;
                recordingThread = new Thread(new Runnable() {
                    public void run() {
                        readAudioBuffer();
                    }
                }, "AudioRecorder Thread");
                recordingThread.start();

                _openAudioResult(true);
            }
        });

    }

    public static void _openAudioResult(boolean res) {
        openAudioResult(res);
    }

    /**
     * Only 16 kHz, 16-bit PCM, mono is tried. On success the format goes into the RECORDER_ fields
     * sent with every chunk, recordBufferSize is raised to at least one read, and the accumulation
     * buffer is allocated empty. Otherwise null is returned.
     */
    static AudioRecord findAudioRecord() {
        for (int rate : new int[]{16000}) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO}) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                        // An unsupported combination ends the search at once with null.
                        if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
                            return null;

                        // At most two attempts, with the failed first recorder released before the
                        // second.
                        for (int trialTimes = 0; trialTimes < 2; trialTimes++) {
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                // Success
                                RECORDER_SAMPLERATE = rate;
                                RECORDER_CHANNELS = channelConfig;
                                RECORDER_AUDIO_ENCODING = audioFormat;
                                readBufferSize = bufferSize;
                                if (readBufferSize > recordBufferSize) recordBufferSize = readBufferSize;
                                // Fresh buffer and index each time a recorder is found, so no
                                // bytes from an earlier session remain.
                                audioBuffer = new byte[recordBufferSize];
                                currentAudioIndex = 0;
                                return recorder;
                            } else {
                                // Failed
                                if (trialTimes == 0) {
                                    // Can't initialize, try once more after release
                                    // recorder's resources
                                    recorder.release();
                                    continue;
                                } else {
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("coarchrec", rate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Defaults used only until findAudioRecord first succeeds.
     */
    private static int RECORDER_SAMPLERATE = 8000;
    private static int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;


    private static byte[] audioBuffer = null;

    /**
     * Splits each sample little-endian, low byte first, and zeroes the input as it goes; 0x1234
     * becomes 0x34 then 0x12.
     */
    private static byte[] short2byte(short[] sData) {
        int shortArrsize = sData.length;
        byte[] bytes = new byte[shortArrsize * 2];

        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }

        return bytes;
    }

    /**
     * Bytes filled in audioBuffer; used only by the recording thread after findAudioRecord resets
     * it.
     */
    private static int currentAudioIndex = 0;

    /**
     * Runs on the recording thread. Reads of readBufferSize bytes pile up in audioBuffer, and
     * when the next read would not fit, the pile is sent and the buffer restarts. With
     * recordBufferSize 4096 and reads of 1280, three reads (3840 bytes) go out together when the
     * fourth arrives.
     */
    static void readAudioBuffer() {
        byte[] sData = new byte[readBufferSize];

        boolean isSaying = true;
        // Once isRecording turns false the loop ends, and bytes still piled in audioBuffer are not
        // sent.
        while (isRecording) {
            recorder.read(sData, 0, readBufferSize);


            if (currentAudioIndex + readBufferSize > recordBufferSize) {

                if (isSaying) {
                    // A copy is sent because audioBuffer is zeroed and reused right after.
                    byte[] data = Arrays.copyOf(audioBuffer, currentAudioIndex);

                    // Checked again so a chunk is not sent after stopAudioRecording has cleared
                    // the flag.
                    if (isRecording) {
                        if (currentAudioIndex > 0) {
                            _fetchAudio(data, currentAudioIndex);
                        }
                    }
                }

                currentAudioIndex = 0;
                Arrays.fill(audioBuffer, (byte) 0);
            }

            // Fits because recordBufferSize is at least readBufferSize and the buffer was just
            // emptied when it would overflow.
            System.arraycopy(sData, 0, audioBuffer, currentAudioIndex, readBufferSize);
            currentAudioIndex += readBufferSize;
            Thread.yield();
        }
    }

    /**
     * Runs on the calling thread, not posted, and does nothing when no recorder exists; clearing
     * the flag first lets the loop end after its current pass.
     */
    public static void stopAudioRecording() {
        if (null != recorder) {
            isRecording = false;
            recorder.stop();
            // The reading loop may still be inside a read, so release waits for it to end.
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recorder.release();

            recorder = null;
            recordingThread = null;
        }
    }

    /**
     * Receives each chunk with the format found by findAudioRecord.
     */
    private native static void fetchAudio(byte[] data, int impl_audioData_len, int sampleRate, int audioEncoding, int channels);

    /**
     * Adds the sample rate, encoding and channel setting stored by findAudioRecord.
     */
    public static void _fetchAudio(byte[] data, int impl_audioData_len) {
        fetchAudio(data, impl_audioData_len, RECORDER_SAMPLERATE, RECORDER_AUDIO_ENCODING, RECORDER_CHANNELS);
    }


    //播放音频
    private static boolean isAudioPlaying = false;
    /**
     * isAudioPlaying gates playAudio: buffers arriving while it is false are dropped and no
     * players are created. audioThreads holds one AudioThread per userid, read and changed only
     * while holding playLock.
     */
    private static ArrayList<AudioThread> audioThreads = null;
    private static Lock playLock = null;//可重入锁
    /**
     * Holds only the most recently started playback thread.
     */
    private static Thread playThread = null;

    /**
     * Creates the list and lock once and keeps them across later opens. The work is posted, so
     * playAudio calls made before the post runs still see isAudioPlaying false and are dropped.
     */
    public static void openAudio(final int smpl) {
        getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (audioThreads == null) {
                    audioThreads = new ArrayList<AudioThread>();
                }
                if (playLock == null) {
                    playLock = new ReentrantLock();
                }
                isAudioPlaying = true;

            }
        });
    }

    /**
     * Needs openAudio's post to have run, since playLock and audioThreads are created there.
     * Clearing the flag before taking the lock keeps playback threads from adding players after
     * this has emptied the list.
     */
    public static void closeAudio() {
        getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                isAudioPlaying = false;
                playLock.lock();
                for (int i = 0; i < audioThreads.size(); i++) {
                    AudioThread at = audioThreads.get(i);
                    at.Stop();
                }
                audioThreads.clear();
                playLock.unlock();

            }
        });
    }


    /**
     * Each call starts a new thread and clones buff so the caller may reuse its array. Under
     * playLock the user's player is found or created, sized from this call's length; Play is
     * called after unlocking, so the lock is not held while it runs.
     */
    public static void playAudio(final int userid, byte[] buff, int length, int mSampleRate, int audioFormat, int channels) {
        if (isAudioPlaying) {

            final int bufsizbytes = length;
            final byte[] buffer = buff.clone();
            playThread = new Thread(new Runnable() {
                public void run() {
                    AudioThread at = null;
                    playLock.lock();
                    for (int i = 0; i < audioThreads.size(); i++) {
                        AudioThread temp = audioThreads.get(i);
                        if (temp.userid == userid) {
                            at = temp;
                            break;
                        }
                    }
                    // None is created once closeAudio has begun.
                    if (at == null && isAudioPlaying) {
                        at = new AudioThread(
                                bufsizbytes, userid);

                        audioThreads.add(at);
                    }
                    playLock.unlock();

                    if (at != null) {
                        at.Play(buffer, bufsizbytes);
                    }
                }
            });
            playThread.start();
        }
    }

    /**
     * Java evaluates the sum left to right, so the first byte of each pair is the low one and the
     * second is shifted up as the high one.
     */
    private static short[] byte2short(byte[] sData) {
        int shortArrsize = sData.length;
        short[] bytes = new short[shortArrsize / 2];

        for (int i = 0; i < shortArrsize; ) {
            bytes[i / 2] = (short) (sData[i++] + (sData[i++] << 8));
        }

        return bytes;
    }


    /**
     * Receives the picked image as packed pixel bytes with its size and dimensions, or an empty
     * array and zeros on cancel.
     */
    private native static void fetchCameraAndPickerResult(byte[] imgData, int imgDataSize, int width, int height);

    private native static void fetchVideoPickerResult(boolean isSuccess, String videoPath);

    /**
     * Request codes that processActivityResult matches; the activity must pass its results on for
     * picker results to arrive.
     */
    private final static int PICK_IMAGE_ID = 9234;
    private final static int PICK_VIDEO_ID = 9235;

    // Opens camera, decorated with ImagePicker
    public static void openCameraAndPicker(String pickImageText, String galleryText, String cameraText, String cancelText) {
        // Launches the ImagePicker chooser; the image comes back later through
        // processActivityResult under PICK_IMAGE_ID.
        Intent chooseImageIntent = ImagePicker.getPickImageIntent(getCurrentActivity(), pickImageText);
        getCurrentActivity().startActivityForResult(chooseImageIntent, PICK_IMAGE_ID);
    }

    /**
     * Must be called from the activity's result handling; other request codes are ignored.
     */
    public static void processActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_IMAGE_ID:
                if (resultCode == Activity.RESULT_OK) {
                    Bitmap bitmap = ImagePicker.getImageFromResult(getCurrentActivity(), resultCode, data);
                    // Pixels are copied in the bitmap's memory order, getByteCount bytes in all.
                    int size = bitmap.getByteCount();
                    ByteBuffer byteBuffer = ByteBuffer.allocate(size);
                    bitmap.copyPixelsToBuffer(byteBuffer);
                    byte[] bytes = byteBuffer.array();

                    // Integer division gives bytes per pixel; at 4, each pixel's fourth byte is
                    // dropped and the first three kept, so a 100x50 bitmap goes from 20000 bytes
                    // to 15000. Other depths are sent unchanged.
                    if (size / bitmap.getWidth() / bitmap.getHeight() == 4) {
                        byte[] nbyte = new byte[bitmap.getWidth() * bitmap.getHeight() * 3];
                        for (int i = 0; i < bitmap.getHeight(); i++) {
                            for (int j = 0; j < bitmap.getWidth(); j++) {
                                int sindex = (bitmap.getWidth() * i + j) * 4;
                                int tindex = (bitmap.getWidth() * i + j) * 3;
                                nbyte[tindex] = bytes[sindex];
                                nbyte[tindex + 1] = bytes[sindex + 1];
                                nbyte[tindex + 2] = bytes[sindex + 2];
                            }
                        }
                        bytes = nbyte;
                        size = bitmap.getWidth() * bitmap.getHeight() * 3;
                    }
                    _fetchCameraAndPickerResult(bytes, size, bitmap.getWidth(), bitmap.getHeight());
                } else {
                    // Cancel or failure sends an empty array with zero size and dimensions.
                    byte[] bytes = new byte[0];
                    _fetchCameraAndPickerResult(bytes, 0, 0, 0);
                }
                break;
            case PICK_VIDEO_ID:
                // No result data counts as failure with an empty path.
                if (data == null) {
                    _fetchVideoPickerResult(false, "");
                } else {
                    Uri selectedVideoUri = data.getData();
                    selectedVideoUri.getPath();
                    // getPath may give null, which is still reported as success.
                    String selectedVideoPath = getPath(selectedVideoUri);
                    _fetchVideoPickerResult(true, selectedVideoPath);
                }
                break;
        }
    }

    public static void _fetchCameraAndPickerResult(byte[] imgData, int imgDataSize, int width, int height) {
        fetchCameraAndPickerResult(imgData, imgDataSize, width, height);
    }

    /**
     * Opens a chooser for any video type; the choice returns through processActivityResult under
     * PICK_VIDEO_ID.
     */
    public static void pickVideoFromGallery(String pickVideoText) {
        final Intent intent = new Intent();

        intent.setType("video/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);

        getCurrentActivity().startActivityForResult(Intent.createChooser(intent, pickVideoText), PICK_VIDEO_ID);
    }

    /**
     * Queries the file-path column for the uri and returns the first row's value, or null when the
     * query gives no cursor.
     */
    public static String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getCurrentActivity().getContentResolver().query(uri, projection, null, null, null);
        String result = null;
        if (cursor != null) {

            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
            cursor.close();

        }

        return result;
    }

    public static void _fetchVideoPickerResult(boolean isSuccess, String path) {
        fetchVideoPickerResult(isSuccess, path);
    }


    //自定义相机
    public static void openCamera(final String path) {
        // Ignored when there is no activity or a preview is already shown, though the path is
        // stored either way. On the UI thread the preview is added to the window's root view and
        // started, then the overlay is added after it.
        mImagePath = path;
        if (getCurrentActivity() != null && mCameraPreview == null) {
            getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mCameraPreview = new CameraPreview(getCurrentActivity(), mImagePath);
                    ((ViewGroup) getCurrentActivity().getWindow().getDecorView().getRootView()).addView(mCameraPreview);
                    mCameraPreview.setZOrderOnTop(true);
                    mCameraPreview.bringToFront();
                    mCameraPreview.startPreview();

                    mCameraOverlayView = new CameraOverlayView(getCurrentActivity());
                    ((ViewGroup) getCurrentActivity().getWindow().getDecorView().getRootView()).addView(mCameraOverlayView);
                    mCameraOverlayView.setZOrderOnTop(true);
                }
            });
        }
    }

    /**
     * The path comes from the preview once it reports isDone, and is "" otherwise.
     */
    public static String getImagePath() {
        if (mCameraPreview != null && mCameraPreview.isDone) {
            return mCameraPreview.mImagePath;
        } else {
            return "";
        }
    }

    /**
     * 2 when the user cancelled in the overlay, which takes precedence; otherwise the preview's
     * own status, or 0 when no preview exists.
     */
    public static int getCameraStatus() {
        if (mCameraOverlayView != null && mCameraOverlayView.isUserCancel) {
            return 2;
        } else if (mCameraPreview != null) {
            return mCameraPreview.status;
        } else {
            return 0;
        }
    }

    public static void resetCameraStatus() {
        if (mCameraPreview != null) {
            mCameraPreview.resetCameraStatus();
        }
    }

    /**
     * Nothing happens after the user has cancelled or without a preview; otherwise takePhoto runs
     * on the UI thread.
     */
    public static void autoTakePicture() {
        if (mCameraOverlayView != null && !mCameraOverlayView.isUserCancel) {
            if (mCameraPreview != null) {
                getCurrentActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mCameraPreview.takePhoto();
                    }
                });
            }
        }
    }

    /**
     * Only mCameraPreview is checked, since openCamera creates the overlay in the same post. Both
     * views are removed and nulled, after which openCamera can show a new camera.
     */
    public static void closeCamera() {
        if (mCameraPreview != null) {
            getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mCameraPreview.releaseCamera();
                    mCameraPreview.setZOrderOnTop(false);
                    ((ViewGroup) getCurrentActivity().getWindow().getDecorView().getRootView()).removeView(mCameraPreview);
                    mCameraPreview.destroyDrawingCache();
                    mCameraPreview = null;
                    mCameraOverlayView.setZOrderOnTop(false);
                    ((ViewGroup) getCurrentActivity().getWindow().getDecorView().getRootView()).removeView(mCameraOverlayView);
                    mCameraOverlayView.destroyDrawingCache();
                    mCameraOverlayView = null;
                }
            });
        }
    }
}
