/*
 * Shows the images of one spot as swipeable, zoomable pages. onCreate reads the spot id and start
 * position from the intent, looks the spot up through DataSource and keeps its image URL array.
 * The inner adapter reads that array for its page count and, for each page, has Picasso load the
 * URL into a PhotoView.
 */
package de.lannedor.skate.spots.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import de.lannedor.skate.spots.R;
import de.lannedor.skate.spots.ui.data.DataSource;
import de.lannedor.skate.spots.ui.data.Spot;

import uk.co.senab.photoview.PhotoView;

public class ImageViewPagerActivity extends ActionBarActivity {
	
	//Bundle data
	public static String EXTRA_SPOT_ID = "extras.spot.id";
	public static String EXTRA_IMAGE_POS = "extras.image.pos";
	
	private ViewPager mViewPager;
	/**
	 * Null when no spot matches the id, and getCount then reports zero pages.
	 */
	private String[] mImgUrls;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view_pager);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
        
		setContentView(mViewPager);
		
		String spotId = getIntent().getStringExtra(EXTRA_SPOT_ID);
		// Defaults to the first page when the caller passed no position.
		int imgPos = getIntent().getIntExtra(EXTRA_IMAGE_POS, 0);
        Spot spot = DataSource.getSpot(this, spotId);
        if (spot != null) {
            mImgUrls = spot.imgUrls;
        }
        
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        mViewPager.setAdapter(adapter);
        
        //set item to current image position
        mViewPager.setCurrentItem(imgPos);
	}

	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater mInflater = 
				(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        public ImagePagerAdapter() {
        }
		
        @Override
        public int getCount() {
            return mImgUrls == null ? 0 : mImgUrls.length;
        }
		
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent, so its size comes from the layout params given to addView
            // below.
            View rowView = mInflater.inflate(R.layout.photoview, null);
            PhotoView photoView = (PhotoView) rowView.findViewById(R.id.photoview);
            Picasso.with(ImageViewPagerActivity.this)
            	.load(mImgUrls[position])
            	.into(photoView);
            
            // The pager needs the page attached to the container before it is returned, and the
            // same view serves as the key object that isViewFromObject compares.
            container.addView(rowView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return rowView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view returned by instantiateItem, so the cast holds.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
