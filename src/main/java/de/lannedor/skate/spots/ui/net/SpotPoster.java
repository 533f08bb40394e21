/*
 * Uploads a spot built from form fields, together with its images, to the server named by
 * R.string.server_url. The constructor copies the fields into a fresh Spot. onPreExecute reports
 * the start on the UI thread, doInBackground builds the JSON body and sends it, and onPostExecute
 * reports the outcome back on the UI thread. The generic bound on the constructor makes one object
 * serve both as the Context that supplies the server URL and as the Callback.
 */
package de.lannedor.skate.spots.ui.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.lannedor.skate.spots.R;
import de.lannedor.skate.spots.ui.data.Spot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Posts a spot with its images to the spot server: a new spot when the id is null, else the
 * replacement of the stored spot with that id. The body is the spot's JSON plus "images", the
 * JPEGs in Base64.
 */
public class SpotPoster extends AsyncTask<Void, Void, Boolean> {

    /**
     * Called on the UI thread: onStartPost before the upload, then onSuccess or onError once it
     * ends.
     */
    public interface Callback {
        void onStartPost();

        void onSuccess();

        void onError();
    }

    private static final String TAG = SpotPoster.class.getSimpleName();

    private final Callback mCallback;
    private final String mServerUrl;
    private final Spot mSpot = new Spot();
    private final ArrayList<Bitmap> mImages;

    public <T extends Context & Callback> SpotPoster(T activity, Spot.Type type, String name,
            String description, double latitude, double longitude, String price, String website,
            ArrayList<Spot.Obstacles> obstacles, String id, ArrayList<Bitmap> images,
            String openingHours) {
        mCallback = activity;
        mServerUrl = activity.getString(R.string.server_url);
        mSpot.id = id;
        mSpot.type = type;
        mSpot.name = name;
        mSpot.description = description;
        mSpot.latitude = latitude;
        mSpot.longitude = longitude;
        try {
            // A price that does not parse as a float, such as "free", is stored as 0.
            mSpot.price = Float.parseFloat(price);
        } catch (NumberFormatException e) {
            mSpot.price = 0;
        }
        mSpot.website = website;
        mSpot.obstacles = obstacles;
        mSpot.openingHours = openingHours;
        mImages = images;
    }

    @Override
    protected void onPreExecute() {
        mCallback.onStartPost();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        JsonObject body = new Gson().toJsonTree(mSpot).getAsJsonObject();
        JsonArray images = new JsonArray();
        for (Bitmap image : mImages) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Each image is re-encoded as JPEG at quality 90, then as Base64 without line breaks,
            // so no string in the JSON array contains a newline.
            image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            images.add(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        }
        body.add("images", images);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mServerUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Only HTTP 200 counts as posted. Any other status, such as 201, is reported through
            // onError.
            boolean posted = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return posted;
        } catch (IOException e) {
            Log.e(TAG, "Cant post the spot.", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean posted) {
        if (posted) {
            mCallback.onSuccess();
        } else {
            mCallback.onError();
        }
    }
}
