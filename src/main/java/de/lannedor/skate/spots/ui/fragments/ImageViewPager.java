/*
 * Each page of the pager shows one image, centre-cropped, and a tap opens ImageViewPagerActivity
 * at the same spot and image position. newInstance packs the URL, spot id and position into the
 * fragment arguments, and onCreateView reads them back. Keeping them in the arguments means they
 * are still there when the framework re-creates the fragment through its no-argument constructor.
 */
package de.lannedor.skate.spots.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import de.lannedor.skate.spots.ui.activities.ImageViewPagerActivity;

/**
 * One page of the details pager: shows a spot's image, and a tap opens it full screen.
 */
public class ImageViewPager extends Fragment {

    private static final String ARG_IMG_URL = "arg.img.url";
    private static final String ARG_SPOT_ID = "arg.spot.id";
    private static final String ARG_POSITION = "arg.position";

    public static ImageViewPager newInstance(String imgUrl, String spotId, int position) {
        Bundle args = new Bundle();
        args.putString(ARG_IMG_URL, imgUrl);
        args.putString(ARG_SPOT_ID, spotId);
        args.putInt(ARG_POSITION, position);
        ImageViewPager fragment = new ImageViewPager();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Final so that the click listener below can read the same arguments.
        final Bundle args = getArguments();
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Picasso loads the image asynchronously, so the view is returned before the image
        // arrives.
        Picasso.with(getActivity()).load(args.getString(ARG_IMG_URL)).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ImageViewPagerActivity.class);
                intent.putExtra(ImageViewPagerActivity.EXTRA_SPOT_ID, args.getString(ARG_SPOT_ID));
                intent.putExtra(ImageViewPagerActivity.EXTRA_IMAGE_POS, args.getInt(ARG_POSITION));
                startActivity(intent);
            }
        });
        return imageView;
    }
}
