/*
 * Reads images from the media store grouped by folder and loads small thumbnails into ImageViews
 * on background tasks. Folder lists come either from one query per folder (initData) or from a
 * single query grouped in memory (loadBuckets). Both produce parcelable BucketInfo objects holding
 * their PhotoInfo entries, so they can travel in fragment arguments. A thumbnail request through
 * loadBitmap gives the view an AsyncDrawable pointing at its BitmapWorkerTask, so a later request
 * for the same view can cancel or reuse that task. The task checks the disk cache, decodes from
 * assets or the file system, stores the result and cross-fades it in only if the view still
 * belongs to it.
 */
package com.melnetor.gallery;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.melnetor.util.BitmapUtil;
import com.melnetor.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GalleryUtil {

	/**
	 * Queries each distinct bucket id with its name; the distinct keyword rides in the projection.
	 * It then runs one JPEG-only query per bucket. Folders with no JPEG are dropped. Each kept
	 * folder's thumbnail is its newest photo, because the inner query sorts by date added,
	 * descending. If the outer query gives no cursor, an empty list is returned.
	 */
	public static ArrayList<BucketInfo> initData(Context context){
		com.melnetor.util.LogUtil.startLogTime("bug");
		ContentResolver cr = context.getContentResolver();
		Cursor cs = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] {
				 		"distinct bucket_id",
		  				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				},null,null,null);
		
		ArrayList<BucketInfo> buckets = new ArrayList<BucketInfo>();
		
		if(null!=cs){
		    int len = cs.getCount();  
		    // The cursor is walked by count: moveToFirst, then moveToNext at the end of each pass.
		    cs.moveToFirst();
		    BucketInfo temp = null;
	        for (int i = 0; i < len; i++)  {  
	        	temp = new BucketInfo();
	        	temp.bucket_id = cs.getInt(0);
	        	temp.bucket_display_name = cs.getString(1);
	        	temp.innerItem = GalleryUtil.initData(cr,temp.bucket_id);
	        	temp.count = temp.innerItem.size();
	        	if(temp.count == 0){
	        		temp.thumb_data = null;
	        	}else{
	        		temp.thumb_data = temp.innerItem.get(0)._data;
	        		buckets.add(temp);
	        		
	        		
	        	}
	        	
	        	cs.moveToNext();
	        }
		    com.melnetor.util.LogUtil.stopLogTime("bug");
	        try{
	        	cs.close();
	        }catch(Exception e){
	        	
	        }
	        
		}else{
			return buckets; 
		}
		return buckets;
	}
	
	
	
	/**
	 * 获取图片的相关信息
	 * 
	 * @param bucket_id 目录ID
	 * @return list <Photo>
	 */
	public static List<PhotoInfo> initData(ContentResolver cr,int bucket_id) {
		// Lists the JPEG images of one bucket, newest first, each with path, add time and row id;
		// the bucket id is bound as a selection argument. Returns null when the query gives no
		// cursor, and an empty list when the bucket holds no JPEG.
		List<PhotoInfo> res = new ArrayList<PhotoInfo>();
		
        Cursor cs = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		new String[] {
                		MediaStore.Images.Media.DATA,
                		MediaStore.Images.Media.DATE_ADDED,
                		MediaStore.Images.Media._ID
		  		}, 
		  		MediaStore.Images.Media.MIME_TYPE + "='image/jpeg'" + " and " + MediaStore.Images.Media.BUCKET_ID + "=?",
		  		new String[] {String.valueOf(bucket_id)}, 
		  		MediaStore.Images.Media.DATE_ADDED+" DESC");
        PhotoInfo temp = null;
        if (null != cs) {
            int len = cs.getCount();
            cs.moveToFirst();
            for (int i = 0; i < len; i++) {
                temp = new PhotoInfo();
                temp._data = cs.getString(0);
                temp.date_added = cs.getLong(1);
                temp._id = cs.getInt(2);
                res.add(i,temp);
                cs.moveToNext();
            }

        try{
		    cs.close();
	    }catch(Exception e){
	    }
            return res;
        }else{
            return null;
        }
	}
	
	/**
	 * Groups every image into folders with a single query sorted newest first. hmap finds a folder
	 * by bucket id, while list keeps folders in the order their newest image appeared, so
	 * thumb_data is that newest image. A folder seen again is taken out of list and put back at
	 * the same index, leaving the order unchanged. For example, rows from buckets A, B, A give [A
	 * with 2, B with 1].
	 */
	public static List<BucketInfo> loadBuckets(ContentResolver cr){
		LogUtil.startLogTime("temp");
		List<BucketInfo> list = new ArrayList<BucketInfo>();
		Cursor cs = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
				new String[] {
                		MediaStore.Images.Media.DATA,
                		MediaStore.Images.Media.DATE_ADDED,
                		MediaStore.Images.Media._ID,
                		MediaStore.Images.Media.BUCKET_ID,
                		MediaStore.Images.Media.BUCKET_DISPLAY_NAME
		  		},null,null,
	  		MediaStore.Images.Media.DATE_ADDED+" DESC");
		
		if(null != cs){
			int len = cs.getCount();
			HashMap<Integer, BucketInfo> hmap = new HashMap<Integer, BucketInfo>();
			cs.moveToFirst();
		    for (int i = 0; i < len; i++) {
		    	PhotoInfo photoInfo = new PhotoInfo();
		    	photoInfo._data = cs.getString(0);
		    	photoInfo.date_added = cs.getLong(1);
		    	photoInfo._id = cs.getInt(2);
		    	int bucket_id = cs.getInt(3);
		    	String bucket_display_name = cs.getString(4);
		    	
		    	if(!hmap.containsKey(bucket_id)){
		    		BucketInfo bucketInfo = new BucketInfo();
		    		bucketInfo.bucket_display_name = bucket_display_name;
		    		bucketInfo.bucket_id = bucket_id;
		    		bucketInfo.thumb_data = photoInfo._data ;
		    		bucketInfo.innerItem = new ArrayList<GalleryUtil.PhotoInfo>();
		    		bucketInfo.innerItem.add(photoInfo);
		    		bucketInfo.count = bucketInfo.innerItem.size();
		    		hmap.put(bucket_id, bucketInfo);
		    		list.add(bucketInfo);
		    	}else{
		    		int index = 0;
		    		BucketInfo bucketInfo = hmap.remove(bucket_id);
		    		if(list.contains(bucketInfo)){
		    			index = list.indexOf(bucketInfo);
		    			list.remove(index);
		    		}
		    		bucketInfo.bucket_display_name = bucket_display_name;
		    		bucketInfo.bucket_id = bucket_id;
		    		bucketInfo.innerItem.add(photoInfo);
		    		bucketInfo.count = bucketInfo.innerItem.size();
		    		hmap.put(bucket_id, bucketInfo);
		    		list.add(index,bucketInfo);
		    	}
		    	
		    	
		    	cs.moveToNext();
		    }
		    
		    try{
		    	cs.close();
		    }catch(Exception e){
		    }
		    LogUtil.stopLogTime("temp");
		   
		    return list;
		}else{
			try{
		    	cs.close();
		    }catch(Exception e){
		    }
		}
		
		return list;
	}
	
	/**
	 * One image folder: id, display name, image count, newest image path used as its thumbnail,
	 * and its images.
	 */
	public static class  BucketInfo implements Parcelable  {
		public int bucket_id;
		public int count;
		public String bucket_display_name;
		public String thumb_data;
		
		public List<PhotoInfo> innerItem;
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			
			// Fields are written in exactly the order the Parcel constructor reads them, so both
			// sides must change together.
			dest.writeInt(this.bucket_id);
			dest.writeInt(this.count);
			dest.writeString(this.bucket_display_name);
			dest.writeString(this.thumb_data);
			dest.writeList(this.innerItem);
		}

		public BucketInfo() { 
		} 

		public BucketInfo(Parcel source) { 
			this.bucket_id = source.readInt();
			this.count = source.readInt();
			this.bucket_display_name = source.readString();
			this.thumb_data = source.readString();
			// readList fills an existing list, so a new one is made first. The PhotoInfo class
			// loader lets its entries be rebuilt.
			this.innerItem =  new ArrayList<GalleryUtil.PhotoInfo>();
			source.readList(this.innerItem, PhotoInfo.class.getClassLoader());
		} 

		public static final Parcelable.Creator<BucketInfo> CREATOR = new Creator<BucketInfo>() { 
			
		public BucketInfo[] newArray(int size) { 
			return new BucketInfo[size]; 
			} 

		public BucketInfo createFromParcel(Parcel source) { 
			return new BucketInfo(source); 
			} 
		}; 
		
	}
	
	/**
	 * One image row: file path in _data, add time and media row id.
	 */
	public static class PhotoInfo  implements Parcelable   {
		public long date_added;
		public int _id;
		public String _data;
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order matches the reads in the Parcel constructor.
			dest.writeLong(this.date_added);
			dest.writeInt(this._id);
			dest.writeString(_data);
		}

		public PhotoInfo() { 
		} 

		public PhotoInfo(Parcel source) { 
			this.date_added = source.readLong();
			this._id = source.readInt();
			this._data = source.readString();
		} 

		public static final Parcelable.Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>() { 
			public PhotoInfo createFromParcel(Parcel source) { 
			return new PhotoInfo(source); 
			} 

			public PhotoInfo[] newArray(int size) { 
			return new PhotoInfo[size]; 
			} 
		}; 
		

		
	}
	
	
	
	public static  GalleryUtil mGalleryUtil;
	
	/**
	 * The first call creates the shared instance with its context. Later calls ignore the context
	 * passed and return that same object.
	 */
	public static GalleryUtil getInstance(Context context){
		if(mGalleryUtil == null)
			mGalleryUtil = new GalleryUtil(context);
		return mGalleryUtil;
	}
	
	public GalleryUtil(Context context) {
		mContext = context;
		// sizeOf counts kilobytes. For example, a 120 by 120 ARGB_8888 bitmap has 480 row bytes
		// and counts as 480 * 120 / 1024 = 56.
		mMemoryCache = new LruCache<String, Bitmap>(memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
		// The disk cache lives in a thumbnails subfolder and is passed 1024 * 1024 * 20 = 20971520
		// as its size.
		File cacheDir = DiskLruCache.getDiskCacheDir(context, DISK_CACHE_SUBDIR);
		mDiskCache = DiskLruCache.openCache(context, cacheDir, DISK_CACHE_SIZE);
	}
	
	private Context mContext;
	/** 磁盘缓存目录 */
	private static final String DISK_CACHE_SUBDIR = "thumbnails";
	
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * While false, loadBitmap skips the memory lookup and addBitmapToCache skips the memory store,
	 * so only the disk cache is used.
	 */
	static final boolean INIT_LRUCACHE = false;
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB
	private final static int memCacheSize = 1024 * 1024 * 4;
	
	
	public DiskLruCache mDiskCache;
	
	/**
	 * bmp is shown as a placeholder only if it is non-null and not recycled; otherwise the view is
	 * cleared. Either way the view's drawable links it to its task for cancelPotentialWork.
	 */
	public void loadBitmap(String uri, ImageView imageView,Bitmap bmp) {
		Bitmap bitmap = null;
        if(INIT_LRUCACHE) 
        	bitmap = getBitmapFromMemCache(uri);
        if (bitmap != null ) {
        	imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(uri, imageView)) {
        	
        	// Reached only when cancelPotentialWork found no task already loading this uri into
        	// the view.
        	final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        	if(null!= bmp && !bmp.isRecycled()){
        		final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(),bmp, task);
            	imageView.setImageDrawable(asyncDrawable);
        	}else{
        		imageView.setImageDrawable(new AsyncDrawable(mContext.getResources(), null, task));
        	}
        	
        	// The uri becomes params[0] in doInBackground.
        	task.execute(uri);
        }

	}
	
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
	    // A task for a different uri is cancelled with interruption. uri is set only inside
	    // doInBackground, so a queued task that has not started has a null uri and is always
	    // cancelled.
	    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	    if (bitmapWorkerTask != null) {
	        final String bitmapData = bitmapWorkerTask.uri;
	        // If the bitmapData is not yet set or it differs from the new data
	        if (!data.equals(bitmapData)) {
	            // Cancel previous task
	            bitmapWorkerTask.cancel(true);
	        } else {
	            // The same work is already in progress
	            return false;
	        }
	    }
	    // No task associated with the ImageView, or an existing task was
	    // cancelled
	    return true;
	}
	
	/**
	 * The task is found through the AsyncDrawable on the view. Any other drawable, a null view or
	 * a collected task yields null.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	   if (imageView != null) {
	       final Drawable drawable = imageView.getDrawable();
	       if (drawable instanceof AsyncDrawable) {
	           final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	           return asyncDrawable.getBitmapWorkerTask();
	       }
	    }
	    return null;
	}
	
	  public Bitmap getBitmapFromMemCache(String key) {
	        return mMemoryCache.get(key);
	    }

	/**
	 * An inner class, so it uses the enclosing instance's disk cache and getBmp.
	 */
	public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private String uri;
		public BitmapWorkerTask(ImageView imageview) {
			// Use a WeakReference to ensure the ImageView can be garbage
			// collected
			imageViewReference = new WeakReference<ImageView>(imageview);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			
			Bitmap bmp;
			 // Recorded so cancelPotentialWork can compare this task's uri with a new request.
			 uri = params[0];
			 
            if (isCancelled()) {
                return null;
            }
            // On a disk hit the bitmap is returned without decoding or storing it again.
            bmp = mDiskCache.get(uri);
            
            if (bmp != null) {
                return bmp;
            }
            
			// Assets are tried first. If getBmp returns null, the uri is decoded as a file at 120
			// by 120.
			bmp = getBmp(uri);
            if(bmp == null)
            	bmp = BitmapUtil.getBitmap(uri, 120, 120);
            
            // A null result is not written to the disk cache, because addBitmapToDiskCache checks
            // for it.
            addBitmapToCache(uri, bmp);
			return bmp;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			// A cancelled task never touches the view.
			if (isCancelled()) {
				result = null;
			}
			if (imageViewReference != null && result != null) {
				final ImageView imageView = imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = GalleryUtil.getBitmapWorkerTask(imageView);
                // While INIT_LRUCACHE is false, the bitmap is applied only if the view is alive
                // and its AsyncDrawable still points to this task. A view reused for another uri
                // is therefore not overwritten.
                if( INIT_LRUCACHE ||(this == bitmapWorkerTask && imageView != null)) {
				
                	 // Fades from transparent to the thumbnail over 300 ms. Replacing the
                	 // AsyncDrawable detaches the view from this task.
                	 final TransitionDrawable td =  new TransitionDrawable(new Drawable[] {new ColorDrawable(android.graphics.Color.TRANSPARENT),new BitmapDrawable(result)});
                    td.setCrossFadeEnabled(true);
                    
                    imageView.setImageDrawable(td);
                    td.startTransition(300);
                }
			}
		}
	}
	
	/**
	 * Placeholder drawable that weakly references the task loading the view's image, so a view can
	 * be matched to its task without keeping the task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			// The bitmap may be null, giving an empty placeholder.
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
    
    /**
     * uri is first tried as an asset path. If opening it throws IOException, it is treated as a
     * file and a thumbnail is made at 120 by 120.
     */
    public Bitmap getBmp(String uri) {
		Bitmap bmp;
		try {
			InputStream is = mContext.getAssets().open(uri);
			final String[] samples = {"gallery/g12.jpg","gallery/g13.jpg","gallery/g14.jpg","gallery/g15.jpg"};
			
			// Bundled sample images are decoded with a fixed downsampling
			for(String samplePath:samples){
				if(samplePath.equals(uri)){
					BitmapFactory.Options options = new BitmapFactory.Options();  
					// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, halving memory for
					// the large samples.
					options.inSampleSize = 6;
					options.inJustDecodeBounds = false;  
					options.inPreferredConfig = Bitmap.Config.RGB_565;

					Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
					is.close();
					return bitmap;
				}
						
			}
			
			// Other assets are decoded toward 120 by 120.
			bmp = BitmapUtil.decodeBitmapFromAsset(is, 120, 120,
					false);
			is.close();

		} catch (IOException e) {
			bmp = BitmapUtil.getThumbnail(uri, 120, 120, false);
		}
		return bmp;
	}

    /**
     * Adds a bitmap to the disk cache, and to the memory cache when it is enabled.
     * @param data Unique identifier for the bitmap to store
     * @param bitmap The bitmap to store
     */
    public void addBitmapToCache(String data, Bitmap bitmap) {
        // Add to memory cache
        if (INIT_LRUCACHE && mMemoryCache != null && mMemoryCache.get(data) == null) {
        	addBitmapToMemoryCache(data,bitmap);
        }

        // Also add to disk cache
        addBitmapToDiskCache(data,bitmap);
    }

	/**
	 * Locks on the cache object and stores only when the key is absent and neither key nor bitmap
	 * is null. Exceptions are printed, not thrown.
	 */
	public void addBitmapToMemoryCache(String data, Bitmap bmp) {
		synchronized (mMemoryCache) {
			try{
				if (getBitmapFromMemCache(data) == null && data != null && bmp != null) {
						mMemoryCache.put(data, bmp);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
    }

	public void addBitmapToDiskCache(String data, Bitmap bmp) {
		// An existing key or a null argument skips the write, so each uri is stored once.
		if (mDiskCache.get(data) == null&& data != null && bmp != null)
			mDiskCache.put(data, bmp);
    }
}
