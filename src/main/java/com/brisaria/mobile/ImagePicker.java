package com.brisaria.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

public class ImagePicker {
	
	/**
	 * A chooser titled with the given text over a gallery pick of images, with a camera capture
	 * offered beside it.
	 */
	public static Intent getPickImageIntent(Context context, String title) {
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Intent chooserIntent = Intent.createChooser(pickIntent, title);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
		return chooserIntent;
	}
	
	/**
	 * A gallery pick hands back a URI, decoded through the content resolver. A camera capture
	 * with no output URI hands back its picture as the "data" extra. Null when neither is there.
	 */
	public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			return null;
		}
		Uri uri = data.getData();
		if (uri == null) {
			return data.getParcelableExtra("data");
		}
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
