package calrorel.hlt.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class Utils {

	/**
	 * Draws the view, with its children, into a bitmap of the view's size.
	 */
	public static Bitmap parseViewtoBitmap(View view) {
		// The view must be laid out first, since createBitmap refuses a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
