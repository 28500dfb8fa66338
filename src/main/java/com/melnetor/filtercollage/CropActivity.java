/*
 * Lets the user crop one picture and hands the result to EditorActivity as JPEG bytes in the
 * shared mConfig.mCropByte. onCreate calls loadImage, which reads the picture from a shared
 * stream, from the intent's data URI or from a "path" extra. It keeps the raw encoded bytes in
 * mFileBuff, a preview bitmap capped at 1024 by 1024, and the orientation-corrected original size
 * in mOriginalW and mOriginalH. The buttons switch the CropImageView between a square window and a
 * free window. On OK, JPEG or pathless input is cropped from the raw bytes with the window mapped
 * to the original size, and other input is cropped from the preview and re-encoded.
 */
package com.melnetor.filtercollage;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetor.ad.gdt.AdUtils;
import com.melnetor.filtercollage.editor.EditorActivity;
import com.melnetor.stat.StatApi;
import com.melnetor.util.BitmapUtil;
import com.melnetor.util.DebugUtil;
import com.melnetor.util.ExifUtil;
import com.melnetor.util.ToastUtil;
import com.melnetor.util.Util;
import com.edmodo.cropper.CropImageView;
import com.edmodo.cropper.CropUtil;
import com.qq.e.ads.banner.BannerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CropActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "CropActivity";
    private CropImageView mCropImageView = null;
    private ImageView mIvCancel = null;
    private ImageView mIvOk = null;
    private ImageView mIvCropResult = null;
    private TextView mTvCrop1_1 = null;
    private TextView mTvCropFree = null;

    /**
     * Decoded preview shown in the crop view; it is recycled in onDestroy.
     */
    private Bitmap mOriginalBmp = null;
    private Handler mHandler = new Handler();
    /**
     * Undecoded file bytes; the JPEG branch of OK crops these rather than the scaled preview.
     */
    private byte[] mFileBuff = null;
    /**
     * Stays -1 until loadImage reads the bounds; width and height are swapped for pictures stored
     * rotated by 90 or 270 degrees.
     */
    private int mOriginalW = -1;
    private int mOriginalH = -1;
    /**
     * Set only from the "path" extra, so shared images and data URIs sent without that extra leave
     * it null and take the raw-byte crop.
     */
    private String mFilePath = null;

    /**
     * Bounds passed to BitmapUtil.getBitmap for the preview, so the preview can be smaller than
     * mOriginalW by mOriginalH.
     */
    public static final int MAX_IMAGE_WIDTH   = 1024;
    public static final int MAX_IMAGE_HEIGHT  = 1024;
    public static final String PATH = "path";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        mCropImageView = (CropImageView)findViewById(R.id.CropImageView);
        mIvCancel = (ImageView)findViewById(R.id.crop_cancel);
        mIvOk = (ImageView)findViewById(R.id.crop_ok);
        mTvCrop1_1 = (TextView)findViewById(R.id.crop_1_1);
        mTvCropFree = (TextView)findViewById(R.id.crop_free);
        mIvCropResult  = (ImageView)findViewById(R.id.crop_result);   

        // A missing or undecodable picture ends the activity before any listener is attached.
        if(!loadImage()){
            ToastUtil.showShortToast(this, R.string.crop_decode_bmp_err);
            finish();

        }else{
            
            mCropImageView.setImageBitmap(mOriginalBmp);
            // The square button starts out selected to match the 10:10 window set below.
            mCropImageView.setGuidelines(2);            
            mIvOk.setOnClickListener(this);
            mTvCrop1_1.setOnClickListener(this);
            mIvCancel.setOnClickListener(this);
            mTvCropFree.setOnClickListener(this);
            mTvCrop1_1.setSelected(true);
    
            // Both sides must exceed 40 px for the lock to apply at once. A 30 by 200 picture gets
            // it only through the delayed job, while the 10:10 ratio below is set straight away in
            // either case.
            if(mOriginalBmp.getWidth() > 40 && mOriginalBmp.getHeight() > 40)
                mCropImageView.setFixedAspectRatio(true);
            else//images of 40px or less: apply the fixed ratio after a delay
            {
                mHandler.postDelayed(new Runnable(){
                    public void run() {
                        mCropImageView.setFixedAspectRatio(true);
                        mCropImageView.setAspectRatio(10, 10);
                    }
                }, 1000);
            }
            mCropImageView.setAspectRatio(10, 10);
            
            initAds();            
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.crop_cancel:
            StatApi.onEvent(this, "button_click", "btn_crop_cancel");
            if(mIvCropResult.getVisibility() == View.VISIBLE){
                mCropImageView.setVisibility(View.VISIBLE);
                mIvCropResult.setVisibility(View.GONE);
                if(mConfig.mBmpResult != null && !mConfig.mBmpResult.isRecycled()){
                    mConfig.mBmpResult.recycle();
                    mConfig.mBmpResult = null;
                }
            }else{
                finish();
            }
            break;
        case R.id.crop_ok:
            StatApi.onEvent(this, "button_click", "btn_crop_ok");
            // The suffix test is case-sensitive, so a name ending in ".JPG" takes the bitmap
            // branch below.
            if(mFilePath == null || mFilePath.endsWith("jpg") || mFilePath.endsWith("jpeg")) {   //jpeg or unknown path: crop from the raw file bytes
                Util.startBackgroundJob(this, "", "", new Runnable(){
                    public void run() {     
                        CropUtil cu = new CropUtil();
                        // The window is converted using the full original size rather than the
                        // preview size, so the rectangle addresses pixels in mFileBuff.
                        RectF rect =  mCropImageView.getTransformRectF(mOriginalW,mOriginalH);
                        mConfig.mCropByte =  cu.tsCropusebytes(mFileBuff, rect);
                        // An empty or null crop leaves the activity open with no message.
                        if(mConfig.mCropByte!= null && mConfig.mCropByte.length >0){
                            // start next activity    
                            Intent intent = new Intent(CropActivity.this, EditorActivity.class);
                            // CLEAR_TOP drops any activities stacked above an existing
                            // EditorActivity in the task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            CropActivity.this.startActivity(intent);            
                            CropActivity.this.finish();
                        }
                    }
                }, mHandler);
            }else {   
                // Crops the displayed preview, so the output is at most the preview's resolution.
                Bitmap bmp = mCropImageView.getCroppedImage();
                mConfig.mCropByte = BitmapUtil.SaveBitmapToMemory(bmp, Bitmap.CompressFormat.JPEG);
                // The bitmap is no longer needed once its JPEG bytes are in mConfig.
                if(bmp != null && !bmp.isRecycled()){
                    bmp.recycle();
                    bmp = null;
                }
                if(mConfig.mCropByte!= null && mConfig.mCropByte.length >0){
                    // start next activity    
                    Intent intent = new Intent(CropActivity.this, EditorActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    CropActivity.this.startActivity(intent);                        
                    CropActivity.this.finish();
                }
            }
            break;
        case R.id.crop_1_1:
            StatApi.onEvent(this, "button_click", "btn_crop_1_1");
            mTvCrop1_1.setSelected(true);
            mTvCropFree.setSelected(false);
            mCropImageView.setFixedAspectRatio(true); 
            mCropImageView.setAspectRatio(10, 10);            
            break;
        case R.id.crop_free:
            StatApi.onEvent(this, "button_click", "btn_crop_free");
            mTvCrop1_1.setSelected(false);
            mTvCropFree.setSelected(true);
            // Only the lock is cleared; the stored ratio stays for when the square button is
            // pressed again.
            mCropImageView.setFixedAspectRatio(false);           
            break;
        }
    }
    /**
     *  load image
     * @return
     */
    private boolean loadImage(){
        //Load bmp
        boolean isOK = false;
        Intent intent = getIntent();
        // String.valueOf turns a null MIME type into "null", which fails the "image/" test and
        // falls through to the data-URI and path branch.
        if(Intent.ACTION_SEND.equals(intent.getAction()) && String.valueOf(intent.getType()).startsWith("image/")){  //start by "image share" action
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if(imageUri == null){
                DebugUtil.logE(TAG, "No image iput, exit.");
                return false;
            }
            // A file URI that resolves inside this app's data directory is refused.
            if(imageUri != null && "file".equalsIgnoreCase(imageUri.getScheme())
                    && isInPrivateDir(imageUri.getPath())){
                DebugUtil.logE(TAG, "Image path not readable, exit.");
                return false;
            }
            mFileBuff = loadBuff(imageUri);
            // File URIs are decoded by path; any other scheme, such as content, goes through the
            // content resolver.
            if(imageUri.getScheme().equalsIgnoreCase("file")){  
                mOriginalBmp = loadImage(imageUri.getPath());
            }else{
                mOriginalBmp = loadImage(imageUri);
            }
        }else{
            if(intent == null){
                DebugUtil.logE(TAG, "No image iput, exit.");
                return false;
            }
            Uri data = intent.getData();
            mFilePath = intent.getStringExtra(PATH);
            if(data != null){
                if("file".equalsIgnoreCase(data.getScheme()) && isInPrivateDir(data.getPath())){
                    DebugUtil.logE(TAG, "Image path not readable, exit.");
                    return false;
                }
                mFileBuff = loadBuff(data);
                if(data.getScheme().equalsIgnoreCase("file")){
                    mOriginalBmp = loadImage(data.getPath());
                }else{
                    mOriginalBmp = loadImage(data);
                }
                
            }else{
                // A null mFilePath passes this check because isInPrivateDir returns false for
                // null.
                if(isInPrivateDir(mFilePath)){
                    DebugUtil.logE(TAG, "Image path not readable, exit.");
                    return false;
                }
                // The path may name an asset or a file; both helpers try assets first.
                mFileBuff = loadBuff(mFilePath);
                mOriginalBmp = loadImage(mFilePath);
                
            }
        }
        // Success depends only on the preview bitmap; mFileBuff may still be null here.
        if(mOriginalBmp != null){
            isOK = true;
        }
        return isOK;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. With a data directory of
     * /data/data/pkg, /data/data/pkg/files/a.jpg matches, but /data/data/pkgx/a.jpg does not
     * because the separator is appended to the base.
     */
    private boolean isInPrivateDir(String path) {
        if(path == null) return false;
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as private, so the caller refuses it.
            return true;
        }
    }
    
    private byte[] loadBuff(Uri uri) {
        byte[] buff = null;
        if(uri.getScheme().equalsIgnoreCase("file")){  
            String path = uri.getPath();
            File file = new File(path);
            // The buffer is sized to the file length and filled by a single read call.
            buff = new byte[(int)file.length()];
            InputStream is = null;
            try{                 
                is = new FileInputStream(file);
                is.read(buff);

            }catch(IOException e){
                StackTraceElement[] stack = e.getStackTrace();
                Log.e(TAG, "Err in loadBuff IOException--->Line"+stack[0].getLineNumber());
                
                buff = null;
            }finally{
                if(is!= null){
                    try {
                        is.close();
                    }catch (IOException e) {
                        
                    }
               }
            }
        }else{
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(uri);            
                // Content streams have no known length, so they are copied in 4 KB chunks until
                // read returns -1.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] temp = new byte[4096];
                int len;
                while(true){
                    len = is.read(temp);
                    if(len != -1)
                        bos.write(temp, 0, len);
                    else
                        break;
                }
                buff = bos.toByteArray();
                
            } catch (FileNotFoundException e) {  
                StackTraceElement[] stack = e.getStackTrace();
                Log.e(TAG, "Err in loadBuff FileNotFoundException--->Line"+stack[0].getLineNumber());
                buff = null;  
            } catch (IOException e) {
                StackTraceElement[] stack = e.getStackTrace();
                Log.e(TAG, "Err in loadBuff IOException--->Line"+stack[0].getLineNumber());
                buff = null;  
            }finally{
                if(is!= null){
                    try {
                        is.close();
                    }catch (IOException e) {
                        
                    }
               }
            }
        } 
        return buff;        
    }

    /**
     * Tries the path as an asset first and falls back to opening it as a file when the asset
     * cannot be opened.
     */
    private byte[] loadBuff(String path) {
        File file = new File(path);
        byte[] buff = new byte[(int)file.length()];
        // File.length() is 0 for a file that does not exist, for example an asset-only path such
        // as gallery/g12.jpg, so a 1 KB scratch buffer is used instead.
        if(buff == null || buff.length == 0)    buff = new byte[1024];
        
        InputStream is = null;
        try{
            is = getAssets().open(path);           
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            while (true) {
                len = is.read(buff);
                if (len != -1) {  // File in Assets Folder
                    baos.write(buff, 0, len);
                } else {
                    // For an asset, buff is replaced by the accumulated bytes, so its final length
                    // is the asset's size.
                    buff = baos.toByteArray();
                    break;
                }
            }
        } catch(IOException e){           
            // The asset stream is closed and cleared here so the finally block does not close the
            // file stream a second time.
            if(is!= null){
              try {
                  is.close();
              }catch (IOException e2) {
                  
              } 
              is = null;
            }    
            
            try {
                is = new FileInputStream(file);                
                is.read(buff);
            } catch(IOException e1){
                StackTraceElement[] stack = e1.getStackTrace();
                Log.e(TAG, "Err in loadBuff IOException--->Line"+stack[0].getLineNumber());
                buff = null;
                
            }finally{
                if(is!= null){
                    try {
                        is.close();
                    }catch (IOException e2) {
                        
                    } 
                }
            }
        }finally{
            if(is!= null){
                try {
                    is.close();
                }catch (IOException e) {
                    
                }
            }
        }
        return buff;
    }
    
    /**
     * File URIs give their path directly. Other URIs are looked up in the media store's DATA
     * column, and the result is null when the query returns no cursor or no rows.
     */
    public String getRealPathAccordUri(ContentResolver contentResolver, Uri content){
        String filePath = null;
        if ("file".equals(content.getScheme())) {
            filePath = content.getPath();
        } else {
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(content, proj, null, null, null);
            if (cursor != null) {
                try {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks
                    // the column; the finally block still closes the cursor.
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(column_index);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return filePath;
    }
    
    public Bitmap loadImage(Uri uri) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;
        InputStream is = null;
        try{
            is = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, opts);
            mOriginalW = opts.outWidth;
            mOriginalH = opts.outHeight;
            //swap width and height when the image is rotated by 90 degrees
            int degree = ExifUtil.getOrientation(uri,mConfig.appContext);
            // Both 90 and 270 give 90 modulo 180, so either rotation swaps the sides. A 4000 by
            // 3000 picture at 270 degrees is recorded as 3000 by 4000.
            if( ( degree % 180 ) == 90 ) { 
                mOriginalW = opts.outHeight;
                mOriginalH = opts.outWidth;
            }
            
        }catch (FileNotFoundException e) {  
            // When the stream cannot be opened, the dimensions keep their earlier values and the
            // scaled decode below still runs.
            DebugUtil.logE(TAG, "loadImage(uri) getOriginal width&height fatal",e);  
        }finally{
            if(is != null){
                try {
                    is.close();
                }catch (IOException e) {
                    
                }
            }
        }
        return BitmapUtil.getBitmap(uri, this, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
    }
    
    public Bitmap loadImage(String path) {  
        Bitmap bmp = null;   
        try{
            InputStream is = getAssets().open(path);
            // These four bundled assets record 720 by 720 as their original size.
            String[] pic = {"gallery/g12.jpg", "gallery/g13.jpg", "gallery/g14.jpg", "gallery/g15.jpg"};
            for(String str : pic){
                if(str.equals(path)){
                    mOriginalH = 720;
                    mOriginalW = 720;
                }
            }            
            bmp = BitmapFactory.decodeStream(is);
            is.close();
            // A null decode falls through to the file path below instead of returning.
            if(bmp != null)    return bmp;
        }catch(IOException e){
        }        
        
        try{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            mOriginalW = opts.outWidth;
            mOriginalH = opts.outHeight;
            //swap width and height when the image is rotated by 90 degrees
            int degree = ExifUtil.getOrientation(path);
            if(( degree % 180 ) == 90 ) {
                mOriginalW = opts.outHeight;
                mOriginalH = opts.outWidth;
            }
            // Any exception in this block is swallowed and leaves bmp null, which makes
            // loadImage() report failure.
            bmp = BitmapUtil.getBitmap(path, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
        }catch(Exception ex){
        }        
        return bmp;     
    }
     
    
    @Override
    protected void onDestroy() {
        if(mOriginalBmp != null && !mOriginalBmp.isRecycled()){
            mOriginalBmp.recycle();
            mOriginalBmp = null;
        }
        // The banner created in initAds is torn down with the activity.
        AdUtils.destory(mGdtBannerView);
        super.onDestroy(); 
    }
     
    /***************Ads*****************/
    protected BannerView mGdtBannerView = null;

    protected void initAds(){
        mGdtBannerView = AdUtils.loadBannerAds(this, "YOUR_GDT_BANNER_ID");
    }

}
