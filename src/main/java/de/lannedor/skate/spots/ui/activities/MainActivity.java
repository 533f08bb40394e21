/*
 * Starts the app on the map screen and refreshes the stored spots each time the activity is
 * created. onCreate attaches or finds the MapFragment and then starts SpotSync on a background
 * thread. SpotSync downloads the JSON spot list, hands it to DataSource.saveRawData, and only then
 * asks the map fragment to reload its pins, so the map is rebuilt from the newly stored data.
 */
package de.lannedor.skate.spots.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import de.lannedor.skate.spots.R;
import de.lannedor.skate.spots.ui.data.DataSource;
import de.lannedor.skate.spots.ui.data.Spot;
import de.lannedor.skate.spots.ui.fragments.MapFragment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The app's start: shows the map and syncs the stored spots with the spot server.
 */
public class MainActivity extends ActionBarActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private MapFragment mMapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation adds a new fragment. After a restart the fragment manager has
        // already restored the old one, so it is looked up instead of being replaced by a fresh
        // instance.
        if (savedInstanceState == null) {
            mMapFragment = MapFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, mMapFragment).commit();
        } else {
            mMapFragment = (MapFragment) getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
        }
        // Runs on every creation, including a restart after a configuration change.
        new SpotSync().execute();
    }

    /**
     * Fetches the spot list from the spot server, stores it and reloads the map's pins. An
     * unreachable server leaves the stored spots as they are.
     */
    private class SpotSync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        getString(R.string.server_url)).openConnection();
                // Try-with-resources closes the reader before the finally block disconnects.
                try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                    ArrayList<Spot> spots = new Gson().fromJson(reader,
                            new TypeToken<ArrayList<Spot>>() {}.getType());
                    DataSource.saveRawData(getApplicationContext(), spots);
                } finally {
                    connection.disconnect();
                }
                // Reached only when download, parse and save all succeeded; any failure jumps to
                // the catch, and the map keeps its current pins.
                mMapFragment.initClusterManager();
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, "Cant sync spots with the server.", e);
            }
            return null;
        }
    }
}
