/*
 * Tests the new-spot form against a local spot server. Before each test, setUpDevice creates a
 * ProgressBar once and registers an activity for image capture. The static helpers, which
 * SpotEditActivityTest also uses, click through views and dialogs, run the main looper, return
 * faked photo results and send the form. The tests cover posting from the map's floating button,
 * which fields each spot type shows, the five photo slots, validation, opening hours, a failing
 * server, and choosing the position on a map or by address search.
 */
package de.lannedor.skate.spots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.lannedor.skate.spots.ui.activities.MainActivity;
import de.lannedor.skate.spots.ui.activities.SetLocationMapActivity;
import de.lannedor.skate.spots.ui.activities.SpotNewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SpotNewActivityTest {

    @Rule
    public SpotServer server = new SpotServer("[]");

    @Before
    public void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // Host: AppCompat's TintResources load the spinner's drawable class with the system class
        // loader, here the plain android-all; a first load through the app's resources caches it.
        new ProgressBar(app);
        // Registers an activity for ACTION_IMAGE_CAPTURE with the shadow package manager so that
        // intent resolves; the package and class names do not need to exist.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock, so tasks
     * posted with a delay stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The click listener runs at once, and idling afterwards runs whatever it posted, such as
     * showing a dialog, before the caller inspects the screen.
     */
    static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * The dialog must already be shown, because getButton gives null before that and the click
     * would then throw.
     */
    static void ok(AlertDialog dialog) {
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * Robolectric's most recently shown AlertDialog, which stays the same instance until another
     * dialog is shown, even after it is dismissed.
     */
    static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Opens the add-photo chooser, clicks item source (0 is used with a camera bitmap and 1 with a
     * content Uri), then hands result back as RESULT_OK for the intent that the choice started.
     */
    static void addPhoto(Activity activity, int source, Intent result) {
        click(activity.findViewById(R.id.new_spot_add_button));
        shadowOf(latest()).clickOnItem(source);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, result);
    }

    /**
     * Without an output Uri, a capture result carries its bitmap in the "data" extra; an 8 by 8
     * image is enough here.
     */
    static Intent cameraResult() {
        return new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    /**
     * The cast assumes the button opened a TimePickerDialog, and it throws if the button opened
     * another kind of dialog.
     */
    static void setTime(Activity activity, int button, int hour, int minute) {
        click(activity.findViewById(button));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        ok(picker);
    }

    /**
     * Presses OK, keeps the dialog shown at that moment (the upload progress) and waits for a
     * newer one, the thanks or error dialog; if none comes within about five seconds, the progress
     * dialog itself is returned.
     */
    static AlertDialog send(Activity activity) throws InterruptedException {
        click(activity.findViewById(R.id.action_bar_button_ok));
        AlertDialog progress = latest();
        SpotServer.idleUntil(() -> latest() != progress);
        return latest();
    }

    /**
     * Passes the type through EXTRA_SPOT_TYPE and runs the form up to resumed.
     */
    static SpotNewActivity newSpot(String type) {
        return Robolectric.buildActivity(SpotNewActivity.class,
                new Intent().putExtra(SpotNewActivity.EXTRA_SPOT_TYPE, type)).setup().get();
    }

    /**
     * Takes the map view's last child as the pin and reads the Marker from its tag, so the pin has
     * to be the newest child.
     */
    static LatLng pin(ViewGroup map) {
        return ((Marker) map.getChildAt(map.getChildCount() - 1).getTag()).getPosition();
    }

    static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void postsASpotFromTheMapButton() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The floating button opens a type chooser; item 1 is chosen, and the posted type Park
        // shows which type that is.
        click(main.findViewById(R.id.button_floating_action));
        AlertDialog types = latest();
        shadowOf(types).clickOnItem(1);
        ok(types);
        SpotNewActivity activity = Robolectric.buildActivity(SpotNewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        addPhoto(activity, 0, cameraResult());
        text(activity, R.id.new_spot_name, "Bowl Park");
        text(activity, R.id.new_spot_description, "Deep bowl");
        text(activity, R.id.new_spot_price, "3.5");
        text(activity, R.id.new_spot_website, "http://Bowl.example");
        click(activity.findViewById(R.id.new_spot_obstacle_bowl));
        setTime(activity, R.id.new_spot_open_from, 9, 5);
        setTime(activity, R.id.new_spot_open_till, 21, 30);
        AlertDialog thanks = send(activity);

        // The id is dropped because the test did not choose it.
        JsonObject spot = server.spots().get(0).getAsJsonObject();
        spot.remove("id");
        assertEquals(1, spot.remove("img_urls").getAsJsonArray().size());
        // No location was set in this test, so lat and lon are whatever the form starts with. The
        // typed website arrives lowercased, the times are zero-padded as 09:05 and 21:30, and a
        // new spot is posted with is_valid false.
        assertEquals(JsonParser.parseString("{type: Park, name: 'Bowl Park', desc: 'Deep bowl',"
                + " lat: 52.519171, lon: 13.406091199999992, rating: 0, fav: false, price: 3.5,"
                + " open_hrs: '09:05 - 21:30', web: 'http://bowl.example', is_valid: false,"
                + " obstacles: [Bowl]}"), spot);
        assertEquals(activity.getString(R.string.new_spot_thanks), shadowOf(thanks).getTitle());
        ok(thanks);
        // Confirming the thanks dialog goes back to MainActivity; the flags are compared exactly,
        // so no flag other than FLAG_ACTIVITY_CLEAR_TOP may be set.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    }

    @Test
    public void formShowsTheFieldsOfItsType() {
        int[] fields = {R.id.new_spot_price, R.id.new_spot_website, R.id.new_spot_obstacles_card,
                R.id.new_spot_opening_hours_card};
        // Each entry is a type followed by one digit per field, in the order price, website,
        // obstacles card and opening hours card, with 1 for visible; Street 0010, for example,
        // shows only the obstacles card.
        for (String shown : new String[] {"Street 0010", "Park 1111", "Hall 1111", "Shop 0101"}) {
            String type = shown.split(" ")[0], visible = "";
            SpotNewActivity activity = newSpot(type);
            for (int field : fields) {
                visible += activity.findViewById(field).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            assertEquals(shown, type + " " + visible);
        }
        // An unknown type shows no form, and starting it does not crash.
        newSpot("Ramp");
    }

    @Test
    public void photosFillFreeSlotsUpToFiveAndCanBeRemoved() {
        SpotNewActivity activity = newSpot("Shop");
        // The gallery Uri is backed by a real 4 by 4 PNG so that the form has an image to read.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        ViewGroup slots = (ViewGroup) activity.findViewById(R.id.new_spot_img_container);
        View add = activity.findViewById(R.id.new_spot_add_button);
        // Each gallery pick fills the next free slot, checked by index, and the fifth pick
        // disables the add button.
        for (int i = 0; i < 5; i++) {
            addPhoto(activity, 1, new Intent().setData(uri));
            assertEquals(View.VISIBLE, slots.getChildAt(i).getVisibility());
        }
        assertFalse(add.isEnabled());

        // Clicking a filled slot asks for confirmation first; removing slot 2 hides that slot and
        // enables the add button again.
        click(slots.getChildAt(2));
        ok(latest());
        assertEquals(View.GONE, slots.getChildAt(2).getVisibility());
        assertTrue(add.isEnabled());
    }

    @Test
    public void emptyOrNumericNameOrNoImageIsNotPosted() {
        SpotNewActivity activity = newSpot("Street");
        String invalid = activity.getString(R.string.new_spot_no_valid_data);
        text(activity, R.id.new_spot_name, "Curbs");
        // A name without a photo is rejected.
        click(activity.findViewById(R.id.action_bar_button_ok));
        assertEquals(invalid, shadowOf(latest()).getMessage());
        addPhoto(activity, 0, cameraResult());
        // With a photo added, an empty name and a purely numeric name are each rejected; the
        // previous dialog is dismissed before each attempt.
        for (String name : new String[] {"", "42"}) {
            latest().dismiss();
            text(activity, R.id.new_spot_name, name);
            click(activity.findViewById(R.id.action_bar_button_ok));
            assertEquals(invalid, shadowOf(latest()).getMessage());
        }
    }

    @Test
    public void oneOpeningTimeAloneSendsNoOpeningHours() throws Exception {
        SpotNewActivity activity = newSpot("Hall");
        addPhoto(activity, 0, cameraResult());
        text(activity, R.id.new_spot_name, "Hall Y");
        setTime(activity, R.id.new_spot_open_from, 9, 0);
        send(activity);
        // With only the from time set, open_hrs is still posted, but as JSON null; if the key were
        // missing, get would return null and this line would throw.
        assertTrue(server.spots().get(0).getAsJsonObject().get("open_hrs").isJsonNull());
    }

    @Test
    public void serverErrorKeepsTheEntries() throws Exception {
        SpotNewActivity activity = newSpot("Hall");
        addPhoto(activity, 0, cameraResult());
        text(activity, R.id.new_spot_name, "Hall X");
        // Calling after() kills the server process; the rule calls after() again when the test
        // ends, and destroy and waitFor on a process that has already ended return at once.
        server.after(); // the server is gone
        AlertDialog error = send(activity);

        assertEquals(activity.getString(R.string.new_spot_error_uploading),
                shadowOf(error).getMessage());
        ok(error);
        // The form stays open with the typed name, and cancelling then asks before quitting.
        assertFalse(activity.isFinishing());
        assertEquals("Hall X",
                ((EditText) activity.findViewById(R.id.new_spot_name)).getText().toString());
        click(activity.findViewById(R.id.action_bar_button_cancel));
        assertEquals(activity.getString(R.string.new_spot_quit), shadowOf(latest()).getMessage());
    }

    @Test
    public void positionFromThePickerMovesThePreviewPin() {
        // The preview pin starts at this last known network location.
        Location last = new Location(LocationManager.NETWORK_PROVIDER);
        last.setLatitude(48.137);
        last.setLongitude(11.575);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(
                Activity.LOCATION_SERVICE)).setLastKnownLocation(last.getProvider(), last);
        SpotNewActivity activity = newSpot("Street");
        MapView preview = (MapView) activity.findViewById(R.id.new_spot_map);
        LatLng start = new LatLng(48.137, 11.575);
        assertEquals(start, pin(preview));

        // Clicking the preview only records an intent for SetLocationMapActivity; the picker is
        // built from that intent, and its pin starts at the same place.
        click(preview);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetLocationMapActivity.class.getName(), pick.getComponent().getClassName());
        SetLocationMapActivity picker =
                Robolectric.buildActivity(SetLocationMapActivity.class, pick).setup().get();
        ViewGroup frame = (ViewGroup) picker.findViewById(R.id.map);
        MapView map = (MapView) frame.getChildAt(0);
        assertEquals(start, pin(map));
        // A tap at the map's top right corner: north-east of the pin in the middle.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, map.getWidth() - 1, 1, 0));
        }
        // Runs what the tap posted before the pin is read.
        idle();
        LatLng moved = pin(map);
        assertTrue(moved.latitude > start.latitude && moved.longitude > start.longitude);

        // The second child of the map frame's parent is the button that confirms and finishes the
        // picker; its result is then handed back to the form by hand.
        click(((ViewGroup) frame.getParent()).getChildAt(1));
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        assertEquals(moved, pin(preview));
    }

    /**
     * With the PlaceGeocoder shadow in place, Atlantis finds nothing, so the pin stays and a toast
     * appears, while Hamburg moves the pin to 53.55, 9.99.
     */
    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void addressSearchMovesThePickerPinOrSaysNotFound() {
        SetLocationMapActivity picker = Robolectric.buildActivity(SetLocationMapActivity.class,
                new Intent().putExtra(SpotNewActivity.EXTRA_SPOT_TYPE, "Park")).setup().get();
        MapView map = (MapView) ((ViewGroup) picker.findViewById(R.id.map)).getChildAt(0);
        LatLng start = pin(map);
        for (String address : new String[] {"Atlantis", "Hamburg"}) {
            shadowOf(picker).clickMenuItem(R.id.action_search_adress);
            ((EditText) shadowOf(latest()).getView()).setText(address);
            ok(latest());
            if (address.equals("Atlantis")) {
                assertEquals(picker.getString(R.string.new_spot_no_address_found),
                        ShadowToast.getTextOfLatestToast());
                assertEquals(start, pin(map));
            }
        }
        assertEquals(new LatLng(53.55, 9.99), pin(map));
        // Called with null for its view, onClickNext still puts the pin's latitude into
        // EXTRA_SPOT_LAT.
        picker.onClickNext(null);
        assertEquals(53.55, shadowOf(picker).getResultIntent()
                .getDoubleExtra(SpotNewActivity.EXTRA_SPOT_LAT, 0), 0);
    }
}
