/*
 * Shows the photos of one folder in a four-column grid and reports a tapped photo to the host
 * activity. onActivityCreated reads the folder from the "bucketinfo" parcelable argument and the
 * "issample" flag, then builds an ImageAdapter over the folder's innerItem list. Each cell is an
 * ImageItemView sized as a square from the screen width, which loads its photo path along with the
 * activity's mBmpDrawable bitmap. Taps go to the OnPhotoSelectClickListener that onAttach takes
 * from the host activity.
 */
package com.melnetor.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.melnetor.filtercollage.R;
import com.melnetor.gallery.GalleryUtil.BucketInfo;
import com.melnetor.gallery.GalleryUtil.PhotoInfo;
import com.melnetor.widget.ImageItemView;

import java.util.List;

public class PhotoFragment extends Fragment{
    
    public static final String TAG = "PhotoFragment";
    private GridView mGvImage;
    private BucketInfo mBucketInfo;
    private OnPhotoSelectClickListener onPhotoSelectClickListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The first attached activity stays the listener; a host that does not implement the
        // interface makes this cast throw ClassCastException.
        if (onPhotoSelectClickListener == null)
            onPhotoSelectClickListener = (OnPhotoSelectClickListener) activity;
    }
    
    public interface OnPhotoSelectClickListener{
        void onPhotoSelectClickListener(PhotoInfo photo);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photoselect, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mGvImage = (GridView) getView().findViewById(R.id.gridview_image);
        
        // The creator must supply these arguments; without a "bucketinfo" parcelable the grid gets
        // no adapter and stays empty.
        Bundle arg = getArguments();
        mBucketInfo = arg.getParcelable("bucketinfo");
        boolean isSample = arg.getBoolean("issample");
        if (mBucketInfo != null)
        {
        	ImageAdapter imageAdapter = new ImageAdapter(mBucketInfo.innerItem,isSample);
            mGvImage.setAdapter(imageAdapter);
        }
    }

    
    public class ImageAdapter extends BaseAdapter{
        public List<PhotoInfo> innerItem = null;
        /**
         * Set only by the two-argument constructor; false otherwise.
         */
        public boolean mSample = false;

        public ImageAdapter(List<PhotoInfo> item){
            innerItem = item;
        }
        
        public ImageAdapter(List<PhotoInfo> item,boolean isSample){
            innerItem = item;
            mSample = isSample;
        }
        
        @Override
        public int getCount() {
            // A null list gives an empty grid instead of throwing.
            return innerItem == null ? 0:innerItem.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the photo's path string, not the PhotoInfo.
            return innerItem == null ? null: innerItem.get(position)._data;
        }

        @Override
        public long getItemId(int position) {
            return innerItem == null ? 0: position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ImageItemView imageview;
            if (convertView == null){
                imageview = new ImageItemView(getActivity());
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int w_screen = dm.widthPixels;
                // About 2.5 dp rounded to whole pixels: density 2.0 gives (int)(5.0 + 0.5) = 5 px.
                int margin = (int)(dm.density*2.5+0.5);
                // Four columns, each reduced by five margins: on a 1080 px wide screen with margin
                // 5, 1080 / 4 - 25 = 245 px square cells.
                int w_v = w_screen /4 - (5 * margin);
                AbsListView.LayoutParams params=new AbsListView.LayoutParams(w_v, w_v);
                imageview.setLayoutParams(params);
                
                imageview.setSelectImage(R.drawable.glimage_item_selector);
            }
            else{
                imageview = (ImageItemView) convertView;
            }
            
            // Final so the click listener captures this row's photo; since the listener is
            // replaced on every getView, a recycled cell reports the photo it shows now.
            final PhotoInfo item = innerItem.get(position);
            // The cast requires the host to be a GalleryActivity.
            imageview.loadBmp(item._data, ((GalleryActivity)PhotoFragment.this.getActivity()).mBmpDrawable.getBitmap());
            imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPhotoSelectClickListener != null)
                        onPhotoSelectClickListener.onPhotoSelectClickListener(item);
                }
            });
            return imageview;
        }
        
        
        
    }
}
