package calrorel.hlt.ttm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * The start command (see README): the stand-in server, then the launcher screen in Robolectric,
 * saved as target/splash.png. Not a test: surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Started first so the launcher's requests get an answer.
		StandInServer server = StandIn.start();
		try {
			Activity splash = Robolectric.setupActivity(splash_Activity.class);
			View root = splash.getWindow().getDecorView();
			// Sized from the decor view, which setupActivity has already laid out.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// A relative path, so target must exist under the working directory.
			FileOutputStream out = new FileOutputStream("target/splash.png");
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} finally {
			// Stopped even when the screenshot fails.
			server.stop();
		}
	}
}
