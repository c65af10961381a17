/*
 * DisplayImage records which URL each ImageView last asked for. It shows a memory-cached bitmap at
 * once, and otherwise queues a Loader on a shared five-thread pool. The Loader reads or downloads
 * the file through load, puts the bitmap in this loader's memory cache, and posts back to the main
 * thread. There the bitmap is applied only if the view still wants that URL. The pool and the
 * on-disk folder serve all instances, while the memory cache and the view map belong to one
 * loader.
 */
package com.mivolia.buzzapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mivolia.buzzapp.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.FileUtils;

/**
 * Shows remote images in ImageViews. Each URL is downloaded once into a file cache shared by
 * all loaders (so getImagePathbyURL finds what any loader fetched); until it is ready the view
 * shows stub_id. A path that is not an http(s) URL is read as a local file.
 */
public class BuzzAppImageLoader {
	/**
	 * Target width and height passed to Utility.calculateInSampleSize when isSample is set.
	 */
	private static final int REQUIRED_SIZE = 150;

	/**
	 * Daemon threads, with at most five loads running at a time; further loads wait in the pool's
	 * queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(5,
			new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "image-loader");
					t.setDaemon(true);
					return t;
				}
			});

	/**
	 * The resource shown while an image loads and for an empty URL; set it before calling
	 * DisplayImage.
	 */
	public int stub_id = R.drawable.default_profile_pic;
	/** Decode a size near REQUIRED_SIZE instead of the full image. */
	public boolean isSample;

	private final File cacheDir;
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			Utility.cacheSize());
	/**
	 * Holds the latest URL per view. Its weak keys let discarded views drop out, and a Loader's
	 * result is applied only when its URL still matches the entry here.
	 */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BuzzAppImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, null);
	}

	/** As DisplayImage(url, imageView), with progress shown while the image loads. */
	public void DisplayImage(String url, ImageView imageView, ProgressBar progress) {
		// Null becomes "", so the map and the equals check never see null. An empty URL shows the
		// stub and hides the progress.
		if (url == null)
			url = "";
		imageViews.put(imageView, url);
		Bitmap bitmap = url.isEmpty() ? null : memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(stub_id);
			if (!url.isEmpty()) {
				if (progress != null)
					progress.setVisibility(View.VISIBLE);
				// The progress stays visible until the Loader's main-thread step hides it; the
				// return skips the hide below.
				executor.execute(new Loader(url, imageView, progress));
				return;
			}
		}
		if (progress != null)
			progress.setVisibility(View.GONE);
	}

	/** The local file that holds (or will hold) the image of url. */
	public String getImagePathbyURL(String url) {
		return fileFor(url).getAbsolutePath();
	}

	private static boolean isRemote(String url) {
		return url.startsWith("http://") || url.startsWith("https://");
	}

	private File fileFor(String url) {
		// A remote URL maps to a cache file named by the URL's hashCode in decimal, so a hash of
		// -12345 gives the file "-12345". Anything else is taken as a file path.
		return isRemote(url) ? new File(cacheDir, String.valueOf(url.hashCode())) : new File(url);
	}

	private Bitmap load(String url) {
		File file = fileFor(url);
		try {
			// Downloads only when the file is missing, so each remote URL is fetched once across
			// loaders. A local path that does not exist yields null.
			if (!file.exists() && isRemote(url))
				download(url, file);
			if (!file.exists())
				return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With isSample, a bounds-only pass reads the size and the second decode uses the
			// chosen sample factor. Without it, the full image is decoded.
			if (isSample) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				options.inSampleSize = Utility.calculateInSampleSize(options, REQUIRED_SIZE,
						REQUIRED_SIZE);
				options.inJustDecodeBounds = false;
			}
			return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		} catch (Exception e) {
			L.w("Image not loaded " + url + ": " + e);
		} catch (OutOfMemoryError e) {
			// On out-of-memory the memory cache is emptied to free bitmaps, and null is returned
			// so the view keeps the stub.
			memoryCache.evictAll();
		}
		return null;
	}

	/** Writes the body beside the target first, so a half-written file is never read. */
	private void download(String url, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// 30 second limits for connecting and for reading; a timeout throws, and load logs it.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setInstanceFollowRedirects(true);
		try {
			// Any status other than 200 writes no file, so load returns null and a later request
			// tries again.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return;
			File tmp = new File(file.getPath() + ".part");
			FileUtils.copyInputStreamToFile(conn.getInputStream(), tmp);
			tmp.renameTo(file);
		} finally {
			conn.disconnect();
		}
	}

	private class Loader implements Runnable {
		private final String url;
		private final ImageView imageView;
		private final ProgressBar progress;

		Loader(String url, ImageView imageView, ProgressBar progress) {
			this.url = url;
			this.imageView = imageView;
			this.progress = progress;
		}

		public void run() {
			// Runs on a pool thread. The memory cache is filled even when the view has moved on,
			// so a later request for the same URL is served at once.
			final Bitmap bitmap = load(url);
			if (bitmap != null)
				memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				public void run() {
					// The view may have been given another URL since (a recycled list row).
					if (!url.equals(imageViews.get(imageView)))
						return;
					// A failed load leaves the stub in place and still hides the progress.
					if (bitmap != null)
						imageView.setImageBitmap(bitmap);
					if (progress != null)
						progress.setVisibility(View.GONE);
				}
			});
		}
	}
}
