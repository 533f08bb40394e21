/*
 * Shows skate spots on a clustered map, filtered by four type checkboxes, with a floating button
 * to start creating a spot and a menu entry to search a place. Each map setup and each checkbox
 * toggle starts a DataLoader task. That task calls initClusterManager on a background thread to
 * read the spot items, then posts to the UI thread to build a new ClusterManager. The new manager
 * is wired to the map, fed the items that pass the filter, and replaces the previous one. A
 * location connection and a search result both move the camera, and a search result also draws a
 * red radius circle.
 */
package de.lannedor.skate.spots.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.melnykov.fab.FloatingActionButton;

import de.lannedor.skate.spots.R;
import de.lannedor.skate.spots.ui.activities.SearchActivity;
import de.lannedor.skate.spots.ui.activities.SpotDetailsActivity;
import de.lannedor.skate.spots.ui.activities.SpotNewActivity;
import de.lannedor.skate.spots.ui.data.DataSource;
import de.lannedor.skate.spots.ui.data.Spot;
import de.lannedor.skate.spots.ui.data.SpotMapItem;
import de.lannedor.skate.spots.ui.utils.Locations;
import de.lannedor.skate.spots.ui.utils.Utils;
import de.lannedor.skate.spots.ui.views.SpotBaseMapView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * mMap, getMap() and mLocationClient used below come from SpotBaseMapView; the fragment registers
 * itself as the listener of all four filter checkboxes.
 */
public class MapFragment extends SpotBaseMapView implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = MapFragment.class.getSimpleName();
    /**
     * The manager currently bound to the map as its listener; each reload swaps in a new one and
     * empties the old one.
     */
    private ClusterManager<SpotMapItem> mClusterManager;
    /**
     * Written on the DataLoader's background thread and read afterwards inside the posted UI
     * runnable.
     */
    private ArrayList<SpotMapItem> mAllSpotMapItems;

    /**
     * Passed to startActivityForResult for the search screen and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_SEARCH = 0;

    private static final int ENTRIES_LOADER = 0;
    private static final HashMap<String, BitmapDescriptor> markerIcons = new HashMap<String, BitmapDescriptor>();

    /**
     * At most one search circle is kept; a new search result removes the old one first.
     */
    private Circle mCircle;
    private CheckBox mShowHall;
    private CheckBox mShowPark;
    private CheckBox mShowShops;
    private CheckBox mShowStreet;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    public MapFragment(){
        super();
        // Without this flag onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_map, container, false);
        ViewGroup mapContainer = (ViewGroup) layout.findViewById(R.id.map_fragment_container);
        // The map view made by the base class is placed inside this layout's container, so the
        // checkboxes and button share the screen with the map.
        mapContainer.addView(super.onCreateView(inflater, container, savedInstanceState));

        FloatingActionButton fab = (FloatingActionButton) layout.findViewById(R.id.button_floating_action);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.choose_type_of_spot));
                // Index 0 is preselected and no item listener is set, so the choice is only read
                // when OK is pressed.
                builder.setSingleChoiceItems(R.array.new_spot_types, 0, null);


                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alert = (AlertDialog) dialog;
                        // Positions follow the order of R.array.new_spot_types: 0 Street, 1 Park,
                        // 2 Hall, 3 Shop; any other value, such as -1 when nothing is checked,
                        // falls back to Street.
                        int selectedType = alert.getListView().getCheckedItemPosition();
                        String type = null;
                        Log.v(TAG, "selected type: " + selectedType);
                        switch (selectedType) {
                            case 0: type = Spot.Type.Street.toString();
                                break;
                            case 1: type = Spot.Type.Park.toString();
                                break;
                            case 2: type = Spot.Type.Hall.toString();
                                break;
                            case 3: type = Spot.Type.Shop.toString();
                                break;
                            default: type = Spot.Type.Street.toString();
                        }
                        Intent newSpot = new Intent(getActivity(), SpotNewActivity.class);
                        newSpot.putExtra(SpotNewActivity.EXTRA_SPOT_TYPE, type);
                        startActivity(newSpot);
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // no Option on cancel.
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Every checkbox change runs onCheckedChanged, which reloads and refilters all spots.
        mShowHall = (CheckBox) layout.findViewById(R.id.map_show_hall);
        mShowHall.setOnCheckedChangeListener(this);

        mShowPark = (CheckBox) layout.findViewById(R.id.map_show_parks);
        mShowPark.setOnCheckedChangeListener(this);

        mShowShops = (CheckBox) layout.findViewById(R.id.map_show_shops);
        mShowShops.setOnCheckedChangeListener(this);

        mShowStreet = (CheckBox) layout.findViewById(R.id.map_show_street);
        mShowStreet.setOnCheckedChangeListener(this);

        return layout;
    }

    @Override
    protected void setUpMapIfNeeded() {
        super.setUpMapIfNeeded();
        // Loading starts only after the base map setup; initClusterManager returns early if the
        // map is still null.
        new DataLoader().execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_map, menu);

        // Search needs the location client, so the item is hidden unless it is connected when the
        // menu is created.
        boolean gmsConnected = mLocationClient.isConnected();
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(gmsConnected);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_search:
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivityForResult(intent, REQUEST_SEARCH);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        super.onConnected(dataBundle);
        // The last known fix can be null when no location is available yet; the camera then stays
        // where it is.
        Location location = mLocationClient.getLastLocation();

        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Bounds around the fix, built with 15000f for both distances, are shown with 64 px
            // padding.
            LatLngBounds bounds = Utils.boundsWithCenterAndLatLngDistance(latLng, 15000f, 15000f);
            // newLatLngBounds throws IllegalStateException when the map has not been laid out yet;
            // it is caught so the connection callback does not crash.
            try {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 64));
            }catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Chooses one of four pin images by the item's type for each unclustered marker.
     */
    private class MarkerRenderer extends DefaultClusterRenderer<SpotMapItem>{
        private BitmapDescriptor mDescShop;
        private BitmapDescriptor mDescHall;
        private BitmapDescriptor mDescStreet;
        private BitmapDescriptor mDescPark;

        /**
         * The four descriptors are created once per renderer and reused for every marker it draws.
         */
        public MarkerRenderer(ClusterManager<SpotMapItem> clusterManager) {
            super(getActivity(), mMap, clusterManager);
            mDescShop = BitmapDescriptorFactory.fromResource(R.drawable.pin_shop);
            mDescHall = BitmapDescriptorFactory.fromResource(R.drawable.pin_hall);
            mDescStreet = BitmapDescriptorFactory.fromResource(R.drawable.pin_street);
            mDescPark = BitmapDescriptorFactory.fromResource(R.drawable.pin_park);
        }

        @Override
        protected void onBeforeClusterItemRendered(SpotMapItem item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
            markerOptions
                    .position(item.latLng);

            // Anchor (0, 1) puts the image's bottom-left corner at the spot's position instead of
            // the default bottom-center.
            markerOptions.anchor(0f, 1f);

            // A type outside these four keeps the renderer's default icon.
            switch (item.type){
                case Shop:
                    markerOptions.icon(mDescShop);
                    break;
                case Hall:
                    markerOptions.icon(mDescHall);
                    break;
                case Street:
                    markerOptions.icon(mDescStreet);
                    break;
                case Park:
                    markerOptions.icon(mDescPark);
                    break;
                default:
                    break;
            }
            markerOptions.title(item.name);
        }
    }

    /**
     * Runs on the DataLoader's background thread, so data access happens here and all map work is
     * posted to the UI thread.
     */
    public void initClusterManager(){
        Log.i(TAG, "Start Update Markers.");
        // A fragment detached before this background run has no activity left to load into.
        final Activity activity = getActivity();
        if(getMap() == null || activity == null){
            return;
        }
        mAllSpotMapItems = DataSource.getAllSpotMapItems(activity.getApplicationContext());
        // Null from DataSource means there are no spots on the device, so no manager is built and
        // the old markers stay.
        if(mAllSpotMapItems == null){
            Log.i(TAG, "Cant show Pins. No Spots on Device.");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have gone between posting and running, so it is checked again
                // before touching the map.
                if (getActivity() == null) {
                    return;
                }
                final ClusterManager<SpotMapItem> clusterManager = new ClusterManager<SpotMapItem>(getActivity(), getMap());
                clusterManager.setRenderer(new MarkerRenderer(clusterManager));
                // Setting these listeners on the map detaches the previous manager, so only the
                // new one reacts to camera moves and clicks.
                getMap().setOnCameraChangeListener(clusterManager);
                getMap().setOnMarkerClickListener(clusterManager);
                getMap().setOnInfoWindowClickListener(clusterManager);
                clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<SpotMapItem>() {
                    @Override
                    public void onClusterItemInfoWindowClick(SpotMapItem spotMapItem) {
                        Log.i(TAG, "onClusterItemInfoWindowClick");
                        Intent i = new Intent(getActivity(), SpotDetailsActivity.class);
                        i.putExtra(SpotDetailsActivity.EXTRA_SPOT_ID, spotMapItem.id);
                        startActivity(i);
                    }
                });

                for (SpotMapItem spotMapItem : mAllSpotMapItems) {
                    // An item is added only if it is valid and its type's checkbox is checked; for
                    // example, a valid Park item is skipped while "parks" is unchecked.
                    if (spotMapItem.isValid &&
                            (spotMapItem.type == SpotMapItem.Type.Hall && mShowHall.isChecked() ||
                            spotMapItem.type == SpotMapItem.Type.Shop && mShowShops.isChecked() ||
                            spotMapItem.type == SpotMapItem.Type.Park && mShowPark.isChecked() ||
                            spotMapItem.type == SpotMapItem.Type.Street && mShowStreet.isChecked()
                           )) {
                        clusterManager.addItem(spotMapItem);}
                }

                Log.i(TAG, "Added Pins to ClusterManager. Start Cluster.");
                // Clustering renders the added items as markers or cluster icons.
                clusterManager.cluster();

                // The old manager's items are cleared and reclustered so its markers leave the map
                // before the reference is replaced.
                if(mClusterManager!=null){
                    mClusterManager.clearItems();
                    mClusterManager.cluster();
                }
                mClusterManager = clusterManager;

                Log.i(TAG, "Finished Update Markers.");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful search result that carries data is handled.
        if (requestCode == REQUEST_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
            Location location = data.getParcelableExtra(SearchActivity.EXTRA_LOCATION);
            // -1 is the default when the extra is missing, so the radiusKm > 0 check also rejects
            // results without a radius.
            int radiusKm = data.getIntExtra(SearchActivity.EXTRA_RADIUS_KM, -1);
            if(location != null && radiusKm > 0){
                LatLngBounds bounds = Locations.getBounds(location, radiusKm);
                // Zooms to bounds around the searched location, with 200 px padding.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));

                if(mCircle != null){
                    mCircle.remove();
                    mCircle = null;
                }

                // ARGB values: a translucent red fill with alpha 0x44 and a fully opaque red
                // outline.
                int fillColor = 0x44ff0000;
                int strokeColor = 0xffff0000;
                // The circle radius is in meters, so radiusKm 5 gives 5000.
                CircleOptions circleOptions = new CircleOptions()
                                .center(new LatLng(location.getLatitude(), location.getLongitude()))
                                .radius(radiusKm*1000)
                                .fillColor(fillColor)
                                .strokeColor(strokeColor)
                                .strokeWidth(8);
                mCircle = mMap.addCircle(circleOptions);
            }
        }

        // The title is reset after every result, including cancelled or unrelated requests.
        getActivity().setTitle(getString(R.string.title_map));
    }

    /**
     * Runs initClusterManager off the UI thread; it returns no result, because the UI work is
     * posted from inside that method.
     */
    private class DataLoader extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            initClusterManager();
            return null;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Any toggle rebuilds the whole manager from freshly loaded data rather than adding or
        // removing single markers.
        new DataLoader().execute();
    }

}
