/*
 * Shows one stored spot, looked up by the id in the launching intent, as a column of cards added
 * to a scrolling container: a description card with an image pager, an information card added only
 * when it has something to show, and a fixed map card. If the spot can't be loaded, the activity
 * shows a toast and finishes, so each card builder may read mSpot freely. The lifecycle and menu
 * callbacks guard against the null map view and null spot left behind in that case. The map view's
 * lifecycle is forwarded from the activity callbacks. The options menu toggles and saves the
 * favorite flag, shares a text summary or opens the editor.
 */
package de.lannedor.skate.spots.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.viewpagerindicator.LinePageIndicator;

import de.lannedor.skate.spots.R;
import de.lannedor.skate.spots.ui.data.DataSource;
import de.lannedor.skate.spots.ui.data.Spot;
import de.lannedor.skate.spots.ui.fragments.ImageViewPager;
import de.lannedor.skate.spots.ui.utils.Utils;

public class SpotDetailsActivity extends ActionBarActivity {

	private static final String TAG = SpotDetailsActivity.class.getSimpleName();
	/**
	 * Intent extra key carrying the spot id; the editor declares the same key string.
	 */
	public static final String EXTRA_SPOT_ID = "extra.spot.id";

	/**
	 * Stays null when the spot fails to load, because inflateCardMap never runs then; each
	 * lifecycle override tests for that before forwarding.
	 */
	private MapView mMapView;
	private LinearLayout mContainer;
	private Spot mSpot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		Log.i(TAG, "start onCreate SpotDetailsActivity");

		final String spotId = getIntent().getStringExtra(
				SpotDetailsActivity.EXTRA_SPOT_ID);

		// A null result, for a missing or unknown id, ends the activity at once without building
		// any card.
		mSpot = DataSource.getSpot(this, spotId);
		if (mSpot == null) {
			Toast
					.makeText(this,
							getString(R.string.detail_spot_error_loading),
							Toast.LENGTH_SHORT).show();
			finish();
		} else {

			setTitle(mSpot.name);

			mContainer = (LinearLayout) findViewById(R.id.detail_spot_container);

			// The cards are appended to mContainer in this order, which fixes their order on
			// screen; the map card gets the saved state so its MapView can restore itself.
			inflateCardDescription();
			inflateCardInformation();
			inflateCardMap(savedInstanceState);

			// scroll to top
			ScrollView scrollView = (ScrollView) findViewById(R.id.detail_spot_scrollview);
			scrollView.scrollTo(0, 0);

			// load ad
			AdView adView = (AdView) findViewById(R.id.detail_container)
					.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("YOUR_TEST_DEVICE_ID").build();
			adView.loadAd(adRequest);

			Log.i(TAG, "end onCreate SpotDetailsActivity");

			// Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Fills the top card with name, description and images. An empty description hides its text
	 * view, and a null image array hides the whole image area. A non-null array gets one pager
	 * page per URL, with the line indicator tracking the pager.
	 */
	private void inflateCardDescription() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.card_spot_details_top, null);

		TextView tvName = (TextView) view.findViewById(R.id.card_spot_name);
		tvName.setText(mSpot.name);

		TextView tvDescription = (TextView) view
				.findViewById(R.id.card_spot_description);
		tvDescription.setText(mSpot.description);
		tvDescription
				.setVisibility(mSpot.description.length() == 0 ? View.GONE
						: View.VISIBLE);

		// setup the image view pager
		final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		final LinePageIndicator indicator = (LinePageIndicator) view
				.findViewById(R.id.indicator);

		if (mSpot.imgUrls != null) {
			PagerAdapter adapter = new FragmentPagerAdapter(
					getSupportFragmentManager()) {
				@Override
				public Fragment getItem(int position) {
					// Each page is built from the URL at its position plus the spot id and that
					// index; an empty array gives a pager with no pages.
					return ImageViewPager.newInstance(mSpot.imgUrls[position],
							mSpot.id, position);
				}

				@Override
				public int getCount() {
					return mSpot.imgUrls.length;
				}
			};

			pager.setAdapter(adapter);
			indicator.setViewPager(pager);

		} else {
			ViewGroup group = (ViewGroup) view
					.findViewById(R.id.detail_spot_img_container);
			group.setVisibility(View.GONE);
		}

		// The card is added in every case, with or without images.
		mContainer.addView(view);
	}

	/**
	 * Builds the information card and hides each line that has no value: price 0, an empty
	 * website, null opening hours or a null obstacle list. The card is attached only if at least
	 * one line remains, so a spot with price 0, no website, no hours and no obstacles gets no
	 * information card.
	 */
	private void inflateCardInformation() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.card_spot_details_information,
				null);

		TextView tvPrice = (TextView) view.findViewById(R.id.card_spot_price);
		tvPrice.setText(getString(R.string.detail_spot_price, mSpot.price));
		boolean add = mSpot.price != 0;
		tvPrice.setVisibility(add ? View.VISIBLE : View.GONE);

		TextView tvUrl = (TextView) view.findViewById(R.id.card_spot_url);
		tvUrl.setText(mSpot.website);
		add = mSpot.website.length() > 0;
		tvUrl.setVisibility(add ? View.VISIBLE : View.GONE);

		TextView tvOpeningHours = (TextView) view
				.findViewById(R.id.card_spot_opening_hours);
		add = mSpot.openingHours != null;
		if (add) {
			String hours = getString(R.string.detail_spot_opening_hours,
					mSpot.openingHours);
			tvOpeningHours.setText(hours);
		}
		tvOpeningHours.setVisibility(add ? View.VISIBLE : View.GONE);

		TextView tvObstacles = (TextView) view
				.findViewById(R.id.card_spot_obstacles);
		add = false;
		StringBuilder stringBuilder = new StringBuilder();
		if (mSpot.obstacles != null) {
			add = true;
			for (Spot.Obstacles obst : mSpot.obstacles) {
				// Each obstacle goes on its own line, so two obstacles give two lines, each
				// starting with a newline, a dash and two spaces; the joined text is then put into
				// the detail_spot_obstacles format string.
				stringBuilder.append("\n-  " + obst.toString());
			}
		} else {
			tvObstacles.setVisibility(View.GONE);
		}
		tvObstacles.setText(getString(R.string.detail_spot_obstacles,
				stringBuilder.toString()));

		// A non-null but empty obstacle list still sets add and keeps the card.
		if (add || tvUrl.getVisibility() == View.VISIBLE
				|| tvPrice.getVisibility() == View.VISIBLE
				|| tvOpeningHours.getVisibility() == View.VISIBLE) {
			mContainer.addView(view);
		}

	}

	/**
	 * Builds the map card: a non-interactive map centered on the spot with a pin chosen by spot
	 * type. A tap on the map or on the navigate text hands off to showInMaps.
	 */
	private void inflateCardMap(Bundle savedInstance) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.card_spot_details_map, null);

		TextView tvNavigateTo = (TextView) view
				.findViewById(R.id.card_map_navigate_to);
		tvNavigateTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInMaps();
			}
		});

		mMapView = (MapView) view.findViewById(R.id.card_map_map);
		// The MapView must get onCreate with the saved state before its map is used; onResume,
		// onPause, onSaveInstanceState, onDestroy and onLowMemory forward the rest of the lifecycle
		// to it.
		mMapView.onCreate(savedInstance);

		// initialize to show in first time
		MapsInitializer.initialize(this);

		// make it not clickable except navigation
		UiSettings settings = mMapView.getMap().getUiSettings();
		// With gestures and zoom buttons off, the small map stays on the spot; taps are used only
		// through the map click listener set below.
		settings.setAllGesturesEnabled(false);
		settings.setZoomControlsEnabled(false);

		// create marker
		MarkerOptions marker = new MarkerOptions();
		final LatLng position = new LatLng(mSpot.latitude, mSpot.longitude);
		marker.position(position);
		// Anchors the icon's bottom-left corner at the spot's coordinates.
		marker.anchor(0, 1);
		int res = 0;
		switch (mSpot.type) {
		case Shop:
			res = R.drawable.pin_shop;
			break;

		case Hall:
			res = R.drawable.pin_hall;
			break;

		case Street:
			res = R.drawable.pin_street;
			break;

		case Park:
			res = R.drawable.pin_park;
			break;
		}
		marker.icon(BitmapDescriptorFactory.fromResource(res));
		mMapView.getMap().addMarker(marker);

		// move the camera to the spot
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, 15.8f);
		// Centers on the spot at zoom level 15.8, moving there with an animation.
		mMapView.getMap().animateCamera(update);

		mMapView.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				showInMaps();
			}
		});

		mContainer.addView(view);
	}

	private void showInMaps() {
		// Create a Uri from an intent string. Use the result
		// to create an Intent.
		StringBuilder sb = new StringBuilder();
		sb.append("http://maps.google.com/maps?daddr=");
		sb.append(mSpot.latitude);
		sb.append(",");
		sb.append(mSpot.longitude);
		String uri = sb.toString();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(uri));
		intent.setClassName("com.google.android.apps.maps",
				"com.google.android.maps.MapsActivity");
		startActivity(intent);
	}

	@Override
	public void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			// Lets the map write its own state into the bundle that onCreate later passes back
			// through inflateCardMap.
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.details_menu, menu);
		// Skipped when the spot failed to load. Otherwise the icon shows the current favorite
		// flag, and invalidateOptionsMenu after a toggle rebuilds the menu through this method.
		if (mSpot != null) {
			MenuItem favItem = menu.findItem(R.id.action_favorit);
			favItem.setIcon(mSpot.isFavorite ? R.drawable.ic_favorite_marked
					: R.drawable.ic_favorite_unmarked);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation returns true without calling super; the other handled items fall
			// through to super's result.
			NavUtils.navigateUpFromSameTask(this);
			return true;

		case R.id.action_favorit:
			// Flips the flag, saves the whole spot through DataSource, then rebuilds the menu so
			// the icon follows the new value.
			mSpot.isFavorite = !mSpot.isFavorite;
			DataSource.saveSpot(this, mSpot);
			invalidateOptionsMenu();
			break;

		case R.id.action_share:
			// Sends the text from Utils.createShareText as plain text to any app that accepts
			// ACTION_SEND.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, Utils.createShareText(this,
					mSpot));
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;

		case R.id.action_edit:
			Intent intent = new Intent(this, SpotEditActivity.class);
			// Only the id is passed; the editor loads the spot again from DataSource by this id.
			intent.putExtra(SpotEditActivity.EXTRA_SPOT_ID, mSpot.id);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
