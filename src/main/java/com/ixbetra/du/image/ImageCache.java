/*
 * A two-level image cache keyed by URL: a byte-bounded LruCache of bitmaps in front of one file
 * per URL under the app's cache folder. get falls back from memory to the file and moves a decoded
 * file into memory; put fills both levels with the bytes as downloaded.
 */
package com.ixbetra.du.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.ixbetra.du.log.Logger;
import com.ixbetra.du.pinyin.MiscUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Loaded images kept in memory (least recently used first out) and as files in a cache folder.
 */
public class ImageCache {

	private static final Logger log = Logger.forClass(ImageCache.class);

	private final LruCache<String, Bitmap> memory;

	private final File folder;

	private ImageCache(File folder, int memoryMegabytes) {
		this.folder = folder;
		// The limit is in bytes to match sizeOf; 4 megabytes gives 4,194,304.
		memory = new LruCache<String, Bitmap>(memoryMegabytes * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Bytes per row times the number of rows, which is the bitmap's pixel memory.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * A cache whose files lie in the folder dir of the app's cache folder and whose memory part
	 * holds up to memoryMegabytes of bitmaps.
	 */
	public static ImageCache create(Context context, String dir, int memoryMegabytes) {
		File folder = new File(context.getCacheDir(), dir);
		folder.mkdirs();
		return new ImageCache(folder, memoryMegabytes);
	}

	/** The image of the url from memory, else from its file; null when neither has it. */
	public Bitmap get(String url) {
		Bitmap bitmap = memory.get(url);
		if (bitmap == null) {
			File file = fileOf(url);
			if (file.isFile()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					// A file hit is kept in memory, so the next get skips decoding.
					memory.put(url, bitmap);
				}
			}
		}
		return bitmap;
	}

	/** Keeps the image's bytes as its file and the decoded bitmap in memory. */
	public void put(String url, byte[] data, Bitmap bitmap) {
		memory.put(url, bitmap);
		try {
			FileOutputStream out = new FileOutputStream(fileOf(url));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed write loses only the file copy; the bitmap stays in memory.
			log.warn(e);
		}
	}

	public void clearMemory() {
		memory.evictAll();
	}

	private File fileOf(String url) {
		// Names each file after the hash of its URL, so the same URL always maps to the same file.
		return new File(folder, MiscUtils.md5(url));
	}
}
