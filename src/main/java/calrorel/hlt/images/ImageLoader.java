/*
 * Binds downloaded bitmaps to list image views without blocking the UI thread. DisplayImage first
 * records the url the view now waits for. It then either sets a cached bitmap at once, or clears
 * the view and queues work on a pool of three threads that every loader shares. The worker checks
 * the cache again, downloads and decodes, stores the bitmap under its url and posts to the main
 * looper. There the bitmap is set only if the view still waits for that url.
 */
package calrorel.hlt.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import calrorel.hlt.ttm.source.NtConnection;

/**
 * Loads list images off the UI thread and keeps each loaded bitmap for reuse. Rows are reused, so
 * a bitmap is set only on a view that still waits for its url.
 */
public class ImageLoader {

	private static ExecutorService executor = Executors.newFixedThreadPool(3);
	private Map<String, Bitmap> cache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let views that are gone drop out. A recycled row that asks again replaces its url
	 * here, so an older download for that row is not shown.
	 */
	private Map<ImageView, String> waiting = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler handler;

	public ImageLoader(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		waiting.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageDrawable(null);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap loaded = cache.get(url);
				if (loaded == null) {
					InputStream is = new NtConnection().downloadUrl(url);
					if (is == null) {
						return;
					}
					loaded = BitmapFactory.decodeStream(is);
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (loaded == null) {
						return;
					}
					cache.put(url, loaded);
				}
				final Bitmap show = loaded;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(waiting.get(imageView))) {
							imageView.setImageBitmap(show);
						}
					}
				});
			}
		});
	}
}
