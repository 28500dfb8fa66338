package com.melnetor.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melnetor.launchAds.download.ApkDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 磁盘缩略图缓存: one JPEG file per key (file name = MD5 of the key). When the files pass
 * maxBytes, the least recently used ones are deleted. Files left from an earlier run are taken in,
 * oldest first.
 */
public class DiskLruCache {
	private static final String TAG = "DiskLruCache";
	private static final int QUALITY = 90;

	private final File mCacheDir;
	private final long mMaxBytes;
	private long mSize = 0;
	/** 文件名 -> 文件, in access order: the eldest entry is the least recently used. */
	private final LinkedHashMap<String, File> mEntries = new LinkedHashMap<String, File>(32, 0.75f, true);

	private DiskLruCache(File cacheDir, long maxBytes) {
		mCacheDir = cacheDir;
		mMaxBytes = maxBytes;
		File[] files = cacheDir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) {
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			for (File file : files) {
				mEntries.put(file.getName(), file);
				mSize += file.length();
			}
		}
	}

	/**
	 * The same cache folder as the APK downloads use: external cache when the card is mounted,
	 * otherwise the internal one.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		return ApkDownloader.getDiskCacheDir(context, uniqueName);
	}

	public static DiskLruCache openCache(Context context, File cacheDir, long maxBytes) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new DiskLruCache(cacheDir, maxBytes);
	}

	/** The cached bitmap for key, or null. */
	public synchronized Bitmap get(String key) {
		File file = mEntries.get(fileName(key));
		if (file == null) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	public synchronized void put(String key, Bitmap bmp) {
		String name = fileName(key);
		File file = new File(mCacheDir, name);
		File old = mEntries.remove(name);
		if (old != null) {
			mSize -= old.length();
		}
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
		} catch (IOException e) {
			Log.e(TAG, "put failed: " + key, e);
			file.delete();
			return;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
		mEntries.put(name, file);
		mSize += file.length();
		Iterator<Map.Entry<String, File>> it = mEntries.entrySet().iterator();
		while (mSize > mMaxBytes && it.hasNext()) {
			File eldest = it.next().getValue();
			mSize -= eldest.length();
			eldest.delete();
			it.remove();
		}
	}

	private static String fileName(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
