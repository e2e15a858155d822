/*
 * displayImage records the URL as the view's latest request. It then shows a cached bitmap at
 * once, or sets the default and starts a LoadTask on the thread pool. The task downloads, decodes
 * and caches the bytes, and back on the main thread it sets the bitmap only if the view's latest
 * request is still that URL, so a reused list row never shows an older image. The WeakHashMap lets
 * a view drop out once nothing else holds it.
 */
package com.ixbetra.du.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixbetra.du.log.Logger;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images by URL into ImageViews in the background through an ImageCache, showing a default
 * image meanwhile. A view that was handed another URL before its load ended keeps the newer one.
 * After setting a loaded bitmap it tells the callback.
 */
public class ImageLoader {

	private static final Logger log = Logger.forClass(ImageLoader.class);

	private final ImageCache cache;

	private int defaultImage;

	private ImageLoadListener callback;

	/** The URL each view was last handed. */
	private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	public ImageLoader(ImageCache cache) {
		this.cache = cache;
	}

	/** The image shown while loading and when a load fails. */
	public void setDefaultImage(int resId) {
		defaultImage = resId;
	}

	public void setImageLoadListener(ImageLoadListener listener) {
		this.callback = listener;
	}

	public void displayImage(String url, ImageView imageView) {
		// Recorded first, so a load still running for this view's previous URL is ignored when it
		// ends.
		requests.put(imageView, url);
		Bitmap cached = TextUtils.isEmpty(url) ? null : cache.get(url);
		if (cached != null) {
			show(url, cached, imageView);
			return;
		}
		// With no default set (0), the view keeps whatever it showed before.
		if (defaultImage != 0) {
			imageView.setImageResource(defaultImage);
		}
		// An empty URL only gets the default; nothing is fetched.
		if (!TextUtils.isEmpty(url)) {
			new LoadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void show(String url, Bitmap bitmap, ImageView imageView) {
		imageView.setImageBitmap(bitmap);
		if (callback != null) {
			callback.display(url, bitmap, imageView, defaultImage);
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {

		private final String url;

		private final ImageView imageView;

		LoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				URLConnection conn = new URL(url).openConnection();
				conn.setConnectTimeout(6 * 1000);
				conn.setReadTimeout(30 * 1000);
				InputStream in = conn.getInputStream();
				byte[] bytes = IOUtils.toByteArray(in);
				in.close();
				// Undecodable bytes give null, which is neither cached nor shown.
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bitmap != null) {
					cache.put(url, bytes, bitmap);
				}
				return bitmap;
			} catch (IOException e) {
				log.warn("load failed. url={}, err={}", url, e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed load leaves the default image in place.
			if (bitmap != null && url.equals(requests.get(imageView))) {
				show(url, bitmap, imageView);
			}
		}
	}
}
