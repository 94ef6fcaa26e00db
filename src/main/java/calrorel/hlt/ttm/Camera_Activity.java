package calrorel.hlt.ttm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start of a report: asks the camera app for a photo, makes it square at the report size and
 * opens FbUpload_Activity with its path.
 */
public class Camera_Activity extends Activity {
	File photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File dir = new File(Environment.getExternalStorageDirectory(), ttpConfig.FILEPATH);
		dir.mkdirs();
		// Named by the current time, so each photo gets a file of its own.
		photo = new File(dir, System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the photo to this file, and the result is read back from it, not from
		// data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent;
		if (resultCode == RESULT_OK) {
			// Centre crop to a square, then scale to the report size and write it back.
			Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
			// For example, 4000x3000 gives side 3000, cut from x 500, y 0.
			int w = bitmap.getWidth(), h = bitmap.getHeight(), side = Math.min(w, h);
			bitmap = Bitmap.createScaledBitmap(
					Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side),
					ttpConfig.PHOTO_SIZE[0], ttpConfig.PHOTO_SIZE[1], true);
			try {
				// Overwrites the camera's file, so the path passed on holds the square photo.
				FileOutputStream out = new FileOutputStream(photo);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			intent = new Intent(this, FbUpload_Activity.class);
			intent.putExtra("IMAGE", photo.getAbsolutePath());
		} else {
			// Both callers finish when they open this screen, so no photo goes back to the main
			// screen as FbUpload_Activity's cancel does.
			intent = new Intent(this, main_Activity.class);
			// Opens the main screen on tab 2.
			intent.putExtra("GO_EVENT", 2);
		}
		startActivity(intent);
		// Finishes in both branches, so this screen never stays behind the next one.
		finish();
	}
}
