/*
 * Shows a list of photo folders, headed by a built-in sample folder, and hands the tapped folder
 * to the host activity. onAttach takes the activity as the OnPageLodingClickListener.
 * onActivityCreated finds the views, starts the loading animation and runs ImageAsyncTask, which
 * fills mDataBuckets from GalleryUtil.loadBuckets off the UI thread. Its onPostExecute then hides
 * the animation and installs BucketAdapter. Row 0 is always the sample entry, built from
 * GalleryActivity's mSample names under GLSAMPLE, and row n maps to mDataBuckets index n - 1, so
 * the adapter and the click handler both need the loaded list before the adapter is set.
 */
package com.melnetor.gallery;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetor.filtercollage.R;
import com.melnetor.gallery.GalleryUtil.BucketInfo;
import com.melnetor.gallery.GalleryUtil.PhotoInfo;
import com.melnetor.stat.StatApi;
import com.melnetor.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoFolderFragment extends Fragment{

    private ListView mLvBucket = null;
    private ContentResolver mContentResolver = null;
    
    private List<BucketInfo> mDataBuckets = null;
    
    
    /**
     * Taken from the host activity in onAttach; a host that does not implement the interface makes
     * that cast throw ClassCastException.
     */
    private OnPageLodingClickListener onPageLodingClickListener;
    /**
     * Static, so this view and its animation are shared by every instance of this fragment; the
     * most recent onActivityCreated owns them, and onDestroyView lets them go.
     */
    private static ImageView animImage ;
    //加载第一个初始动画
    private static AnimationDrawable animationDrawable = null; 
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Because of the null check, the first activity this instance attaches to stays the
        // listener for any later attach.
        if (onPageLodingClickListener == null)
            onPageLodingClickListener = (OnPageLodingClickListener) activity;   
    }

    /**
     * isSample is true only for the sample bucket built for row 0.
     */
    public interface OnPageLodingClickListener{
         //显示照片,是否是Sample
         void onPageLodingClickListener(BucketInfo bucket, boolean isSample);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photofolder, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // getView() is the layout returned by onCreateView, so it is non-null at this point in the
        // lifecycle.
        mLvBucket = (ListView) getView().findViewById(R.id.listview_bucket);
        mContentResolver = getActivity().getContentResolver();
        
        animImage = (ImageView) getView().findViewById(R.id.loadingLay);
        // controlCallAnimation casts this background to AnimationDrawable, so the resource must
        // produce one.
        animImage.setBackgroundResource(R.anim.load_anim);
        // Must come after setBackgroundResource, since controlCallAnimation reads animImage's
        // background.
        controlCallAnimation(true);
         // The list has no adapter, and so shows nothing, until this task's onPostExecute runs.
         new ImageAsyncTask().execute();
        
        mLvBucket.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                GalleryActivity activity = (GalleryActivity)getActivity();
                // getActivity() is null once the fragment is detached, and the click is then
                // ignored.
                if (activity != null){
                    if (position == 0){
                        // The sample bucket is built fresh on each tap: every name in mSample
                        // becomes a PhotoInfo whose path is GLSAMPLE + "/" + name, so a name
                        // "a.jpg" gives GLSAMPLE/a.jpg.
                        BucketInfo bucket = new BucketInfo();
                        List<PhotoInfo> item = new ArrayList<PhotoInfo>();
                        for (int i=0;i<activity.mSample.length;i++){
                            PhotoInfo info = new PhotoInfo();
                            info._data = GalleryActivity.GLSAMPLE + "/" + activity.mSample[i];
                            item.add(i, info);
                        }
                        bucket.bucket_display_name = getString(R.string.gallery_sample_name);
                        bucket.innerItem = item;
                        
                        if (onPageLodingClickListener != null)
                            onPageLodingClickListener.onPageLodingClickListener(bucket,true);
                        
                        // Records the sample tap as a "button_click" statistics event.
                        StatApi.onEvent(activity, "button_click", "btn_gallery_to_sample");
                    }
                    else{
                        if (onPageLodingClickListener != null){
                            // Undoes the sample row's offset: tapping row 3 opens mDataBuckets
                            // index 2.
                            BucketInfo bucket = mDataBuckets.get(position - 1);
                            onPageLodingClickListener.onPageLodingClickListener(bucket,false);
                        }
                    }
                }
            }
        });
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and drops the shared animation before the static view reference is cleared, so
        // neither outlives this view.
        controlCallAnimation(false);
        animImage = null;
    }
    
    public class BucketAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // One more than the folder count for the sample row, so 5 folders give 6 rows.
            return mDataBuckets.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not a bucket; the click handler reads mDataBuckets directly
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewholder;
            // On first inflation the child views are looked up once and cached in a ViewHolder on
            // the row's tag; recycled rows take them back from the tag.
            if (convertView == null){
                viewholder = new ViewHolder(); 
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.bucket_item, null);
                viewholder.imageview = (ImageView) convertView.findViewById(R.id.imageview);
                viewholder.ivnext  = (ImageView) convertView.findViewById(R.id.ivnext);
                viewholder.tvnew = (TextView) convertView.findViewById(R.id.textview_new);
                viewholder.tvname = (TextView) convertView.findViewById(R.id.textview_name);
                viewholder.tvcount = (TextView) convertView.findViewById(R.id.textview_count);
                convertView.setTag(viewholder);
            }
            else{
                viewholder = (ViewHolder) convertView.getTag();
            }
                    
            GalleryActivity activity = (GalleryActivity)getActivity();
            if (activity != null){
                if (position != 0){
                    BucketInfo bucket = mDataBuckets.get(position-1);
                    viewholder.tvname.setText(bucket.bucket_display_name);
                    viewholder.tvcount.setText(String.valueOf(bucket.count));
                    // The "new" label is shown only on the sample row, so it is hidden here in
                    // case this view was recycled from row 0.
                    viewholder.tvnew.setVisibility(View.GONE);
                    
                    // The thumbnail is loaded through the activity's GalleryUtil, which also
                    // receives the activity's mBmpDrawable bitmap.
                    activity.mGalleryUtil.loadBitmap(bucket.thumb_data, viewholder.imageview,activity.mBmpDrawable.getBitmap());
                }
                else{
                    String  samplename = getResources().getString(R.string.gallery_sample_name);
                    viewholder.tvname.setText(samplename);
                    // Shows 0 when mSample is null.
                    viewholder.tvcount.setText(String.valueOf(activity.mSample == null? 0 : activity.mSample.length));
                    viewholder.tvnew.setVisibility(View.VISIBLE);
                    
                    // The first sample file serves as the sample row's thumbnail.
                    activity.mGalleryUtil.loadBitmap(GalleryActivity.GLSAMPLE + "/" + activity.mSample[0], viewholder.imageview,activity.mBmpDrawable.getBitmap());
                }
            }
            
           
            return convertView;
        }
        
        private class ViewHolder{
            ImageView imageview;
            ImageView ivnext;
            TextView tvnew;
            TextView tvname;
            TextView tvcount;
        }
        
    }
    
    /**
     * doInBackground writes mDataBuckets on a worker thread; onPostExecute runs on the UI thread
     * after it, so the adapter it creates sees the filled list.
     */
    private class ImageAsyncTask extends AsyncTask<Void, Void, Object>{

        @Override
        protected Object doInBackground(Void... params) {
        	LogUtil.startLogTime("bug");
            mDataBuckets = GalleryUtil.loadBuckets(mContentResolver);
            LogUtil.stopLogTime("bug");
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // animImage is static and cleared in onDestroyView, so this check covers a view
            // destroyed before loading finished.
            if (animImage != null)
                animImage.setVisibility(View.GONE);
            controlCallAnimation(false);
            // The adapter is set only while attached, because its getView needs the activity and
            // its resources.
            if(getActivity() != null){
                BucketAdapter bucketAdapter = new BucketAdapter();
                mLvBucket.setAdapter(bucketAdapter);
            }
        }
    }
    
    //控制加载动画
    private static void controlCallAnimation(boolean open){
        
        // With open false, stops and forgets the current animation. With open true, and only when
        // none is held or it is not running, takes animImage's background and defers start() to a
        // pre-draw listener, so it begins once the view is about to draw. The listener returns
        // true so drawing goes on, and it stays registered, so it starts the animation on each
        // pre-draw while animationDrawable is set and does nothing after it is cleared.
        if(!open){
            if(animationDrawable!=null){
                animationDrawable.stop();
                animationDrawable=null;
            }
        }else{
            // A call while the animation is running adds nothing; any other call adds another
            // listener.
            if(animationDrawable==null||!animationDrawable.isRunning()){
                animationDrawable = (AnimationDrawable) animImage.getBackground();
               ViewTreeObserver.OnPreDrawListener ll= new ViewTreeObserver.OnPreDrawListener() {
                   @Override
                   public boolean onPreDraw() {
                          if(animationDrawable!=null)
                               animationDrawable.start();
                        return true;
                   }
              };
              animImage.getViewTreeObserver().addOnPreDrawListener(ll);
            }
        }
      }
	
}
