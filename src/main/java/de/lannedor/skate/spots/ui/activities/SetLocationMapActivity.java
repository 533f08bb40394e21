/*
 * Lets the user place a spot on a map and returns the chosen coordinates to the caller. onCreate
 * maps the type extra to a Spot.Type and takes start coordinates from the intent. If they are
 * missing, it uses the network provider's last known location or a fixed point. It then adds a
 * SpotBaseMapView fragment. The fragment places the marker once it reports onMapReady and reports
 * later moves through onSetPosition. The search menu item geocodes a typed address and moves the
 * marker. onClickNext sends the current mLatitude and mLongitude back as the result.
 */
package de.lannedor.skate.spots.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import de.lannedor.skate.spots.R;
import de.lannedor.skate.spots.ui.data.Spot;
import de.lannedor.skate.spots.ui.utils.Utils;
import de.lannedor.skate.spots.ui.views.SpotBaseMapView;

import java.io.IOException;

public class SetLocationMapActivity extends ActionBarActivity implements SpotBaseMapView.Callback {
	
	private static final String TAG = SetLocationMapActivity.class.getSimpleName();
	
	private SpotBaseMapView mSpotMapView;
	
	/**
	 * Stays null when the extra matches none of the four type names.
	 */
	private Spot.Type mType;
	
	private double mLatitude;
	private double mLongitude;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_location);
		
		String type = getIntent().getStringExtra(SpotNewActivity.EXTRA_SPOT_TYPE);
		
		// Matched against each constant's toString(), so the caller must pass that exact string.
		if (Spot.Type.Hall.toString().equals(type)) {
			mType = Spot.Type.Hall;
		} else if (Spot.Type.Park.toString().equals(type)) {
			mType = Spot.Type.Park;
		} else if (Spot.Type.Street.toString().equals(type)) {
			mType = Spot.Type.Street;
		} else if (Spot.Type.Shop.toString().equals(type)) {
			mType = Spot.Type.Shop;
		}
		
		mLatitude = getIntent().getDoubleExtra(SpotNewActivity.EXTRA_SPOT_LAT, 0);
		mLongitude = getIntent().getDoubleExtra(SpotNewActivity.EXTRA_SPOT_LONG, 0);
		
		// A missing extra reads as 0, and either value being exactly 0 triggers the fallback
		// below.
		if(mLatitude == 0 || mLongitude == 0) {
			LocationManager locMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
			// Only the cached network fix is read; no new fix is requested.
			Location lastKnownLoc = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(lastKnownLoc != null) {
				mLatitude = lastKnownLoc.getLatitude();
				mLongitude = lastKnownLoc.getLongitude();
			} else {
				//fallback position if no location is known
				mLatitude = 52.519171;
				mLongitude = 13.406091199999992;
			}
		}
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		mSpotMapView = SpotBaseMapView.newInstance();
		mSpotMapView.setCallback(this);
		// Replaces whatever fragment currently sits in the map container.
		fragmentTransaction.replace(R.id.map, mSpotMapView);
		fragmentTransaction.commit();
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.set_location_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search_adress:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        alertDialog.setTitle(getString(R.string.new_spot_search));
	        alertDialog.setMessage(getString(R.string.new_spot_type_in_address));
	        final EditText input = new EditText(this);
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT,
	                LinearLayout.LayoutParams.MATCH_PARENT);
	        input.setLayoutParams(lp);
	        alertDialog.setView(input);
	
	        alertDialog.setPositiveButton(android.R.string.search_go,
	                new DialogInterface.OnClickListener() {
	                    @Override
		                public void onClick(DialogInterface dialog, int which) {
	                    	try {
	                    		// The lookup runs inside the click handler, and a null result or
	                    		// an IOException both show the same toast and leave the position
	                    		// unchanged.
	                    		LatLng latLng = Utils.getLocationFromAdress(SetLocationMapActivity.this, input.getText().toString());
	                    		if(latLng != null) {
	                    			mLatitude = latLng.latitude;
	                    			mLongitude = latLng.longitude;
	                    			// The fields are updated along with the marker, so onClickNext
	                    			// returns the searched point.
	                    			mSpotMapView.setMarker(latLng, mType);
	                    		} else {
	                    			Toast.makeText(SetLocationMapActivity.this, getString(R.string.new_spot_no_address_found), Toast.LENGTH_SHORT).show();
	                    		}
							} catch (IOException e) {
								e.printStackTrace();
								Toast.makeText(SetLocationMapActivity.this, getString(R.string.new_spot_no_address_found), Toast.LENGTH_SHORT).show();
							}
	                    }
	                });
	
	        alertDialog.setNegativeButton(android.R.string.cancel,
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	        alertDialog.show();

			break;
		default:
			break;
		}
		// Every item, including the handled search item, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onSetPosition(double latitude, double longitude) {
		// The last position reported by the map view is what onClickNext returns.
		mLatitude = latitude;
		mLongitude = longitude;
	}


	@Override
	public void onMapReady() {
		// Uses the start coordinates, or later ones if onSetPosition or a search already changed
		// them.
		mSpotMapView.setupMarker(mType, new LatLng(mLatitude, mLongitude));
	}
	
	public void onClickNext(View v) {
		
		Log.i(TAG, "Set Position, lat: " + mLatitude + ", lon: " + mLongitude);
		
		// Nothing is started with this intent; setResult only carries its extras back to the
		// caller.
		Intent intent = new Intent(this, SpotNewActivity.class);
        intent.putExtra(SpotNewActivity.EXTRA_SPOT_LAT, mLatitude);
        intent.putExtra(SpotNewActivity.EXTRA_SPOT_LONG, mLongitude);
        setResult(RESULT_OK, intent);
        finish();
	}
}
