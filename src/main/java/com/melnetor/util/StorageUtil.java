/*
 * Saves camera images as files under the public DCIM Camera folder and keeps the system MediaStore
 * image table in step with them through a ContentResolver. It also checks free space for that
 * folder and for /data. addImage is the main path: it writes the bitmap as JPEG, stamps an EXIF
 * orientation when one is given, then calls insertImageToMediaStore to add the row and return its
 * Uri. updateImageToMediaStore renames a file and rewrites its row, while deleteImageMediaStore
 * removes a row only. The folder paths are fixed once at class load, and getAvailableSpace returns
 * negative sentinel codes instead of a size when the storage cannot be measured.
 */
package com.melnetor.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore.Images;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageUtil {

	private static final String TAG = "CameraStorage";

	/**
	 * Static fields are set in textual order, so DCIM is ready before ORIGINAL_DIR below is built
	 * from it; the value is computed once and is not refreshed if storage changes later.
	 */
	private static final String DCIM = getSystemExternalDICMStorageDir();

	public static String getSystemExternalStorageDir() {
		String systemDir = Environment.getExternalStorageDirectory().toString();
		// When Models.getModel() returns this one model string, the platform's path is replaced by
		// a fixed root.
		if("Lenovo_A398t+".equals(Models.getModel())){
			systemDir = "/storage/sdcard";
		}
		return systemDir;
	}

	public static String getSystemExternalDICMStorageDir() {
		String systemDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
		// Same model check as above, but it points at a different storage root than
		// getSystemExternalStorageDir uses.
		if("Lenovo_A398t+".equals(Models.getModel())){
			systemDir = "/storage/sdcard1/DCIM";
		}
		return systemDir;
	}

	public static final String ORIGINAL_DIR = DCIM + "/Camera";

	private static final int BUFSIZE = 4096;

	/**
	 * All three size sentinels are negative, so any comparison against a positive byte threshold,
	 * as in checkStorage, treats them as not enough space.
	 */
	public static final long UNAVAILABLE = -1L;
	public static final long PREPARING = -2L;
	public static final long UNKNOWN_SIZE = -3L;
	public static final long LOW_STORAGE_THRESHOLD = 3000000L;
	public static final long PICTURE_SIZE = 1500000L;

	public static Uri addImage(ContentResolver resolver, String filePath,
			long time, Location loc, int orientation, Bitmap bmp) {
		// A failed write returns null before any EXIF or MediaStore work, so no row is added for a
		// file that was not written.
		if (!saveImageToStorage(filePath, bmp)) {
			return null;
		}

		//设置图片的方向值
		if(orientation!=0){
			// Any non-zero angle other than 90 or 180, such as 270 or -90, is written as the 270
			// code. EXIF errors are only printed, and the MediaStore row is still inserted.
			try{
				ExifInterface exif = new ExifInterface(filePath);
				// orientation is in degrees, as the MediaStore row takes it; EXIF stores its own codes.
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation == 90 ? ExifInterface.ORIENTATION_ROTATE_90
						: orientation == 180 ? ExifInterface.ORIENTATION_ROTATE_180 : ExifInterface.ORIENTATION_ROTATE_270));
				exif.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The size column is passed as 0 here rather than the file's length.
		return insertImageToMediaStore(filePath, bmp.getWidth(),
				bmp.getHeight(), time, orientation, 0, loc, resolver);
	}
	
	private static boolean saveImageToStorage(String filePath, Bitmap bmp) {
		 FileOutputStream out = null;
		   try {

		       out = new FileOutputStream(filePath);
		       // JPEG quality is 80 out of 100, and an existing file at filePath is overwritten.
		       bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		       return true;
		   } catch (Exception e) {
			   DebugUtil.logE(TAG, "Failed to write image",e);
		   } finally {
		       try {
		          // If the stream could not be opened, out is still null and the exception from
		          // close is swallowed by the empty catch.
		          out.close();
		       } catch (Exception e) {}
		   }		   
		   return false;
	}

	/**
	 * Writes the bytes unchanged, with the same open, close and failure handling as the Bitmap
	 * overload.
	 */
	private static boolean saveImageToStorage(String filePath, byte[] data) {
		 FileOutputStream out = null;
		   try {

		       out = new FileOutputStream(filePath);
		       out.write(data);
		       return true;
		   } catch (Exception e) {
			   DebugUtil.logE(TAG, "Failed to write image",e);
		   } finally {
		       try {
		          out.close();
		       } catch (Exception e) {}
		   }		   
		   return false;
	}

	public static Uri insertImageToMediaStore(String path, int width,
			int height, long dateTaken, int orientation, long size,
			Location loc, ContentResolver resolver) {

		// The title is the file name without its extension: ".../Camera/IMG_01.jpg" gives title
		// IMG_01 and extension jpg. The path must have a dot after its last slash, otherwise end
		// is -1 or before begin and substring throws.
		int begin = path.lastIndexOf("/") +1;
		int end = path.lastIndexOf(".");
		String title = path.substring(begin, end);
		  
		String extension = path.substring(end+1);  
		// Extensions that MimeTypeMap does not know fall back to image/jpeg, which matches what
		// addImage writes.
		String mimeType =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) == null ? "image/jpeg" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				
		// Nine is only an initial capacity; the map grows as width, height, location and path_type
		// are added.
		ContentValues values = new ContentValues(9);
		values.put(Images.ImageColumns.TITLE, title);
		values.put(Images.ImageColumns.DISPLAY_NAME, title + "." + extension);
		values.put(Images.ImageColumns.DATE_TAKEN, dateTaken);
		values.put(Images.ImageColumns.MIME_TYPE, mimeType);
		values.put(Images.ImageColumns.ORIENTATION, orientation);
		values.put(Images.ImageColumns.DATA, path);
		values.put(Images.ImageColumns.SIZE, size);
		if (ApiHelper.HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT) {
			values.put("width", width);
			values.put("height", height);
		}
		
		if (loc != null) {
			values.put(Images.Media.LATITUDE, loc.getLatitude());
			values.put(Images.Media.LONGITUDE, loc.getLongitude());
		}
		Uri uri = null;
		if(resolver != null){
            // 加入MediaStore移除SD卡会被删除的标记
			Cursor cursor = resolver.query(Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				if (cursor.getColumnIndex("path_type") != -1){
					values.put("path_type",1);
				}
				cursor.close();
			}
			
			uri = resolver.insert(Images.Media.EXTERNAL_CONTENT_URI,
					values);
		}

		// A null resolver and an insert that the provider answers with null both end here, with a
		// logged error and a null return.
		if (uri == null) {
			DebugUtil.logE(TAG, "Failed to write MediaStore");
		}

		return uri;
	}
	
	public static boolean updateImageToMediaStore(Uri updateUri, String oldPath, String newPath,
			int width,
			int height, long dateTaken, int orientation, long size,
			Location loc, ContentResolver resolver) {

		// The file is renamed first; if that fails, the MediaStore row is left untouched and false
		// is returned.
		try {
			File oldFile = new File(oldPath);
			File newFile = new File(newPath);
			if (!oldFile.renameTo(newFile)) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		
		
		int begin = newPath.lastIndexOf("/") +1;
		int end = newPath.lastIndexOf(".");
		String title = newPath.substring(begin, end);
		  
		String extension = newPath.substring(end+1);  
		// Unlike insertImageToMediaStore there is no image/jpeg fallback, so an unknown extension
		// stores a null MIME type.
		String mimeType =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				
		ContentValues values = new ContentValues(9);
		values.put(Images.ImageColumns.TITLE, title);
		values.put(Images.ImageColumns.DISPLAY_NAME, title + "." + extension);
		values.put(Images.ImageColumns.DATE_TAKEN, dateTaken);
		values.put(Images.ImageColumns.MIME_TYPE, mimeType);
		values.put(Images.ImageColumns.ORIENTATION, orientation);
		values.put(Images.ImageColumns.DATA, newPath);
		values.put(Images.ImageColumns.SIZE, size);
		if (ApiHelper.HAS_MEDIA_COLUMNS_WIDTH_AND_HEIGHT) {
			values.put("width", width);
			values.put("height", height);
		}
		
		if (loc != null) {
			values.put(Images.Media.LATITUDE, loc.getLatitude());
			values.put(Images.Media.LONGITUDE, loc.getLongitude());
		}
		
		boolean success =false;
		
		try {
            // 替换MediaStore移除SD卡会被删除的标记
			Cursor cursor = resolver.query(Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			if (cursor != null) {
				if (cursor.getColumnIndex("path_type") != -1){
					values.put("path_type", 1);
				}
				cursor.close();
			}
			// The returned row count is not checked, so true means only that the query and update
			// threw nothing, even if no row matched updateUri. A null resolver throws and lands in
			// the catch as false.
			resolver.update(updateUri, values, null, null);
			success = true;
		} catch (Throwable th) {
			// ignored, reported through the return value
		}

		return success;
	}
	
	public static boolean deleteImageMediaStore(Uri uri, ContentResolver resolver){
		boolean success = false;
		try {
			// As with update, true means only that delete did not throw, whether or not a row was
			// removed; the image file itself is not touched.
			resolver.delete(uri, null, null);
			success = true;
		} catch (Throwable th) {
			// ignored, reported through the return value
		}
		return success;
		
	} 

	public static long getAvailableSpace() {
		String state = Environment.getExternalStorageState();
		DebugUtil.logV(TAG, "External storage state=" + state);
		// While the card is being checked, PREPARING is returned before any directory is touched.
		if (Environment.MEDIA_CHECKING.equals(state)) {
			return PREPARING;
		}
		
		long size = UNKNOWN_SIZE;
		
		File dir = new File(ORIGINAL_DIR);
		// mkdirs creates the Camera folder if it is missing, so a fresh card still yields a size
		// instead of UNAVAILABLE.
		dir.mkdirs();
		DebugUtil.logV(TAG, " ="+ dir.isDirectory() + ",,"+ dir.canWrite());
		if (dir.isDirectory() && dir.canWrite()) {
			try {
				StatFs stat = new StatFs(ORIGINAL_DIR);
				// Both factors are widened to long before multiplying: 1,000,000 free blocks of
				// 4096 bytes is 4,096,000,000, which is past the int range.
				size = ((long) stat.getAvailableBlocks() * (long) stat
						.getBlockSize());
			} catch (Exception e) {
				DebugUtil.logE(TAG, "Fail to access external storage",e);
				size = UNKNOWN_SIZE;
			}
		} else
			size = UNAVAILABLE;

		return size;

	}
	
	public static void ensureOSXCompatible() {
        File dir = new File(ORIGINAL_DIR);
        // Only logs when the folder cannot be created, and does not throw.
        if (!dir.exists() && !dir.mkdirs()) {
        	DebugUtil.logE(TAG, "Failed to create " + dir.getPath());
        }
    }
	
	public static boolean checkStorage() {
		long remaining = getAvailableSpace();
		// The check is strictly greater: exactly 3,000,000 bytes, or any negative sentinel, counts
		// as low storage.
		return remaining > LOW_STORAGE_THRESHOLD;
	}
	
	/*
	 * 返回data目录可用空间（单位是byte）
	 */
	public static long getSystemAvailableSize(){
		return getAvailableSize("/data");
	}

	/**
	 * 返回目录可用空间（单位是byte）
	 */
	private static long getAvailableSize(String path) {
		StatFs fileStats = new StatFs(path);
		// restat reloads the figures for the path before they are read. The multiplication is
		// widened to long, as in getAvailableSpace.
		fileStats.restat(path);
		return (long) fileStats.getAvailableBlocks()
				* fileStats.getBlockSize();
	}

}
