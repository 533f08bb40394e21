/*
 * Lets the user pick a search centre and radius, either by typing a place name or from the
 * device's last known location, and returns them to the caller. Both buttons run a background
 * geocoding lookup on the single ADDRESS_LOADER. onLoadFinished writes the found locality into the
 * text field and, for a search that found an address, returns its coordinates and the radius in km
 * as the activity result. The radius is the seek bar progress plus MIN_VALUE. The typed place and
 * the progress are saved to private preferences in onDestroy and restored in onCreate.
 */
package de.lannedor.skate.spots.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

import de.lannedor.skate.spots.R;

import java.io.IOException;
import java.util.List;

public class SearchActivity extends FragmentActivity implements 
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LoaderManager.LoaderCallbacks<Result> {
	//Request codes
	public static final int REQUEST_MY_POSITION = 1;
	public static final int REQUEST_SEARCH = 3;
	
	//Preferences
	private static final String PREFERENCE_LAST_INPUT = "search.last.input";
	private static final String PREFERENCE_LAST_PROGRESS = "search.last.progress";
	
	//Offset for search circuit
	private static final int MIN_VALUE = 10;
	
	//Extras
	public static final String EXTRA_LOCATION = "extra.location";
	public static final String EXTRA_RADIUS_KM = "extra.radius.km";
	
	private static final int ADDRESS_LOADER = 0; //only one loader is used here
	
	//Loader request constants
	private static final String EXTRA_ADDRESS = "extra.address";
	private static final String EXTRA_APPLY = "extra.apply";
	private static final String EXTRA_REQUEST = "extra.request";
	
	//Views
	private EditText mPlace;
	private SeekBar mRadiusSeekBar;
	
	private View mMyPositionButton;
	private View mMyPositionProgress;
	
	private View mSearchButton;
	private View mSearchProgress;
	
	//Members
    private LocationClient mClient;
    private Geocoder mGeocoder;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		setTitle(getString(R.string.search_activity_title));
		
        mPlace = (EditText) findViewById(R.id.place);
        mRadiusSeekBar = (SeekBar) findViewById(R.id.radius);
        mGeocoder = new Geocoder(this); 
		
        // The activity is its own connection listener, and onMyPositionPressed does nothing until
        // this connection has completed.
        mClient = new LocationClient(this, this, this);
        mClient.connect();
        
		//Initialize the loader
		LoaderManager loaderManager = getSupportLoaderManager();
		// With null args the first load yields a Result with request -1 and no address, which
		// onLoadFinished passes over without changing anything.
		loaderManager.initLoader(ADDRESS_LOADER, null, this);
		
        final TextView radiusLabel = (TextView) findViewById(R.id.radius_label);
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // A null default leaves the field empty on the first start.
        mPlace.setText(prefs.getString(PREFERENCE_LAST_INPUT, null));
        // Moves the cursor to the end of the restored text.
        mPlace.setSelection(mPlace.getText().length());
        
        final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows km, not raw progress, so a progress of 5 shows 15 km.
				radiusLabel.setText(getString(R.string.search_activity_circuit) 
						+ " (" + String.valueOf(progress + MIN_VALUE) + " km)");
			}
		};
        
		mRadiusSeekBar.setOnSeekBarChangeListener(listener);
		
        //progress must not be larger than the max-progress
        int progress = Math.min(mRadiusSeekBar.getMax(), prefs.getInt(PREFERENCE_LAST_PROGRESS, 0));

        // For example, a stored 80 on a bar whose max is 50 is set as 50.
        mRadiusSeekBar.setProgress(progress);
        
		//run before the user changes something
		listener.onProgressChanged(mRadiusSeekBar, progress, false);
		
		mMyPositionButton = findViewById(R.id.my_position_button);
		mMyPositionProgress = findViewById(R.id.my_position_progress);
		
		mSearchButton = findViewById(R.id.search_button);
		mSearchProgress = findViewById(R.id.search_progress);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The saved progress is the raw bar value, not the km value, so it is restored unchanged.
		mClient.disconnect();
		
		getPreferences(MODE_PRIVATE)
				.edit()
				.putString(PREFERENCE_LAST_INPUT, String.valueOf(mPlace.getText()))
				.putInt(PREFERENCE_LAST_PROGRESS, mRadiusSeekBar.getProgress())
				.apply();
	}
	
	public void onSearchPressed(View view) {
		// Re-enabled in onLoadFinished once the REQUEST_SEARCH result arrives, or when a my-position
		// lookup replaces this one.
		mSearchButton.setEnabled(false);
		mSearchButton.setAlpha(0.5F);
		mSearchProgress.setVisibility(View.VISIBLE);
		
		Bundle bundle = new Bundle();
		// An empty field still sends an empty string, and loadInBackground therefore takes the
		// address branch, not the location one.
		bundle.putString(EXTRA_ADDRESS, String.valueOf(mPlace.getText()));
		bundle.putInt(EXTRA_REQUEST, REQUEST_SEARCH);
		bundle.putBoolean(EXTRA_APPLY, true);
		
		LoaderManager loaderManager = getSupportLoaderManager();
		// Both buttons share ADDRESS_LOADER, so this replaces any running lookup with one for the
		// new arguments. A replaced my-position lookup never finishes, so its button is restored.
		mMyPositionButton.setEnabled(true);
		mMyPositionButton.setAlpha(1.0F);
		mMyPositionProgress.setVisibility(View.INVISIBLE);
		loaderManager.restartLoader(ADDRESS_LOADER, bundle, this);
	}
	
	public void onMyPositionPressed(View view) {
        // Without a connection or a last known location the press does nothing and shows nothing.
        if (mClient.isConnected()) {
            Location location = mClient.getLastLocation();
            if (location != null) {
            	mMyPositionButton.setEnabled(false);
            	mMyPositionButton.setAlpha(0.5F);
        		mMyPositionProgress.setVisibility(View.VISIBLE);
        		
        		Bundle bundle = new Bundle();
        		bundle.putInt(EXTRA_REQUEST, REQUEST_MY_POSITION);
        		bundle.putParcelable(EXTRA_LOCATION, location);

        		// This replaces a running search, which then never finishes, so its button is restored.
        		mSearchButton.setEnabled(true);
        		mSearchButton.setAlpha(1.0F);
        		mSearchProgress.setVisibility(View.INVISIBLE);
        		LoaderManager loaderManager = getSupportLoaderManager();
        		loaderManager.restartLoader(ADDRESS_LOADER, bundle, this);
            }
        }
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		//Intentionally empty
	}

	@Override
	public void onDisconnected() {
		//Intentionally empty
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		//Intentionally empty
	}

	@Override
	public Loader<Result> onCreateLoader(int id, final Bundle args) {
		//If args is null, the result will always be null
		final int request = args == null ? -1 : args.getInt(EXTRA_REQUEST, -1);
		return new AsyncTaskLoader<Result>(this) {
			@Override
			protected void onStartLoading() {
				// No result is cached, so every time the loader starts it runs a fresh lookup.
				forceLoad();
			}
			
			@Override
			public Result loadInBackground() {
				// An address string wins over a location, but each bundle built here holds only
				// one of the two.
				if (args != null) {
					String address = args.getString(EXTRA_ADDRESS);
					if (address != null) {
						return new Result(fromLocationName(address), request);
					}
				}
				
				if (args != null) {
					Location location = args.getParcelable(EXTRA_LOCATION);
					if (location != null) {
						return new Result(fromLocation(location), request);
					}
				}
				
				return new Result(null, request);
			}

			private Address fromLocationName(String address) {
				Address foundAddress = null;
				
				try {
					// This is a blocking call, which is why it runs in loadInBackground; only the
					// single best match is requested.
					List<Address> list = mGeocoder.getFromLocationName(address, 1);
					// A match that arrives after the loader was reset is dropped.
					if(!isReset() && list != null && list.size() != 0) {
						foundAddress = list.get(0);
					}
				} catch (IOException e) {
					// A geocoder failure gives a null address, so onLoadFinished still restores
					// the button.
					e.printStackTrace();
				}
				
				return foundAddress;
			}
			
			private Address fromLocation(Location location) {
				//init
				Address foundAddress = null;
				
				try {
					double lat = location.getLatitude();
					double lon = location.getLongitude();
					
					// Reverse geocodes the fix to at most one address.
					List<Address> list = mGeocoder.getFromLocation(lat, lon, 1);
					if (!isReset() && list != null && list.size() != 0) {
						foundAddress = list.get(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				return foundAddress;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<Result> loader, Result data) {
		// A failed lookup leaves the typed text untouched.
		if (data.address != null) {
			String text = data.address.getLocality();
			mPlace.setText(text);
			// getLocality may be null, which empties the field, and the cursor is then put at 0.
			mPlace.setSelection(text != null ? text.length() : 0);
		}
		
		switch (data.request) {
		case REQUEST_MY_POSITION:
    		mMyPositionButton.setEnabled(true);
    		mMyPositionButton.setAlpha(1.0F);
    		mMyPositionProgress.setVisibility(View.INVISIBLE);
    		break;
		case REQUEST_SEARCH:
			mSearchButton.setEnabled(true);
    		mSearchButton.setAlpha(1.0F);
    		mSearchProgress.setVisibility(View.INVISIBLE);
    		
    		// Only a found address closes the activity; otherwise the user stays to edit the
    		// place.
    		if (data.address != null) {
    			Intent result = new Intent();
    			Location location = new Location("");
    			location.setLatitude(data.address.getLatitude());
    			location.setLongitude(data.address.getLongitude());
    			result.putExtra(EXTRA_LOCATION, location);
    			// The bar is read when the lookup finishes, so a change made during the lookup
    			// still counts; progress 20 sends 30 km.
    			int radius = mRadiusSeekBar.getProgress() + MIN_VALUE;
    			result.putExtra(EXTRA_RADIUS_KM, radius);
    			setResult(RESULT_OK, result);
    			finish();
    		}
    		break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Result> loader) {
		//Intentionally empty
	}
}
