package com.brisaria.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.garlebex.ichat2.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

// real decoding and pixel memory; the host keeps the colour channels in another order than a
// device, so the picked image is grey, and each pixel tells only its place and its dropped alpha
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // Cleared so each test counts only its own results.
        EngineStandIn.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void pickedImageReachesTheEngineAsRgbAndACancelAsEmpty() {
        Device.openCameraAndPicker("Pick a photo", "Gallery", "Camera", "Cancel");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9234, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("Pick a photo", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser's main intent is the gallery pick, and its first initial intent is the
        // camera capture.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());

        // A 2x2 grey image with one level per pixel, row by row: 10, 80, 160, 240.
        Bitmap image = Bitmap.createBitmap(new int[]{Color.rgb(10, 10, 10), Color.rgb(80, 80, 80),
                        Color.rgb(160, 160, 160), Color.rgb(240, 240, 240)},
                2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded as PNG, so the picked URI goes through the content resolver and a real decode.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/42");
        // The content resolver returns these PNG bytes when the picked URI is opened.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // A result with a URI takes the gallery path and is decoded from the resolver stream.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // a camera capture hands back its picture as the "data" extra
        Device.openCameraAndPicker("Pick a photo", "Gallery", "Camera", "Cancel");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", image));
        // A cancel with no intent must still send exactly one result, and an empty one.
        Device.openCameraAndPicker("Pick a photo", "Gallery", "Camera", "Cancel");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        List<EngineStandIn.Call> results = EngineStandIn.calls("fetchCameraAndPickerResult");
        assertEquals(3, results.size());
        for (int i = 0; i < 2; i++) {
            // The result from the URI and the one from the extra must match byte for byte.
            assertArrayEquals(new byte[]{10, 10, 10, 80, 80, 80, (byte) 160, (byte) 160, (byte) 160, (byte) 240, (byte) 240, (byte) 240},
                    (byte[]) results.get(i).args[0]);
            // 12 is 2*2 pixels times 3 bytes, followed by width 2 and height 2.
            assertArrayEquals(new Object[]{12, 2, 2}, Arrays.copyOfRange(results.get(i).args, 1, 4));
        }
        // A cancel sends an empty array, with length, width and height all 0.
        assertEquals(0, ((byte[]) results.get(2).args[0]).length);
        assertArrayEquals(new Object[]{0, 0, 0}, Arrays.copyOfRange(results.get(2).args, 1, 4));
    }

    @Test
    public void pickedVideoReachesTheEngineAsItsMediaStorePath() {
        Robolectric.setupContentProvider(Videos.class, "videos.test");
        Device.pickVideoFromGallery("Pick a video");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9235, chooser.requestCode);
        assertEquals("Pick a video", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals("video/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://videos.test/clips/3")));

        List<EngineStandIn.Call> results = EngineStandIn.calls("fetchVideoPickerResult");
        assertEquals(1, results.size());
        // Through Videos.query, the URI's last segment, 3, becomes /storage/emulated/0/DCIM/3.mp4.
        assertArrayEquals(new Object[]{true, "/storage/emulated/0/DCIM/3.mp4"}, results.get(0).args);
    }

    /** A media store of videos whose DATA column is a path made from the clip's id. */
    public static class Videos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One DATA column in one row, whatever the projection, selection or order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media.DATA});
            cursor.addRow(new Object[]{"/storage/emulated/0/DCIM/" + uri.getLastPathSegment() + ".mp4"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed video/mp4.
            return "video/mp4";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert returns no URI, and delete and update below report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
