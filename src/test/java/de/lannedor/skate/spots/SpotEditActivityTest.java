/*
 * Runs the edit flow against a local spot server: MainActivity syncs spot 3, the details screen's
 * edit menu item starts the edit form, and the form downloads the spot behind a progress dialog
 * before the test changes the name, adds an obstacle and sends. The server's list then holds the
 * spot under its own id, and the fields the test left alone keep their prefilled values. A second
 * test checks that an id the app does not know makes the edit activity finish during creation.
 */
package de.lannedor.skate.spots;

import static de.lannedor.skate.spots.SpotNewActivityTest.latest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.lannedor.skate.spots.ui.activities.MainActivity;
import de.lannedor.skate.spots.ui.activities.SpotDetailsActivity;
import de.lannedor.skate.spots.ui.activities.SpotEditActivity;
import de.lannedor.skate.spots.ui.data.DataSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpotEditActivityTest {

    /**
     * The literal uses single quotes for readability, and replace turns them into the double
     * quotes JSON needs before the server loads it; the image list is one file URL plus five
     * copies of a drawable resource URL, six in all.
     */
    @Rule
    public SpotServer server = new SpotServer(("[{'id': '3', 'type': 'Hall', 'name': 'Halle',"
            + " 'desc': 'Indoor', 'lat': 52.5, 'lon': 13.4, 'price': 7.5, 'is_valid': true,"
            // More images than the form's five slots, the first one not to be had.
            + " 'img_urls': ['file:///none.jpg',"
            + String.join(",", Collections.nCopies(5,
                    "'android.resource://de.lannedor.skate.spots/drawable/pin_hall'")) + "],"
            + " 'open_hrs': '14:00 - 22:00', 'web': 'http://h.example',"
            + " 'obstacles': ['Funbox', 'Bowl']}]").replace('\'', '"'));

    @Test
    public void postsTheEditedSpotWithItsId() throws Exception {
        // See SpotNewActivityTest.setUpDevice.
        new ProgressBar(RuntimeEnvironment.getApplication());
        // Starting MainActivity pulls the server's spots into DataSource, and idleUntil waits for
        // spot 3 to arrive there, because the details screen below is opened with only that id.
        Robolectric.buildActivity(MainActivity.class).setup();
        SpotServer.idleUntil(
                () -> DataSource.getSpot(RuntimeEnvironment.getApplication(), "3") != null);
        SpotDetailsActivity details = Robolectric.buildActivity(SpotDetailsActivity.class,
                new Intent().putExtra(SpotDetailsActivity.EXTRA_SPOT_ID, "3")).setup().get();
        // The edit menu item only records the intent it starts; the edit activity is then built
        // from that intent by hand.
        shadowOf(details).clickMenuItem(R.id.action_edit);
        SpotEditActivity activity = Robolectric.buildActivity(SpotEditActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        // Taken right after setup, so this is the download dialog; idleUntil then runs the looper
        // until it closes or about five seconds pass.
        AlertDialog progress = latest();
        SpotServer.idleUntil(() -> !progress.isShowing());

        assertEquals(activity.getString(R.string.progress_downloading_spot),
                shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        SpotNewActivityTest.text(activity, R.id.new_spot_name, "Halle Neu");
        SpotNewActivityTest.click(activity.findViewById(R.id.new_spot_obstacle_ledge));
        assertEquals(activity.getString(R.string.new_spot_thanks),
                shadowOf(SpotNewActivityTest.send(activity)).getTitle());

        // The unchanged values come from the prefilled form.
        JsonObject spot = server.spots().get(0).getAsJsonObject();
        // The image count is checked and the array removed so the rest can be compared as one
        // object; rating and fav appear in the post although the served spot had neither.
        assertEquals(4, spot.remove("img_urls").getAsJsonArray().size());
        // Gson compares arrays in order, so the new Ledge must come before the kept Funbox and
        // Bowl.
        assertEquals(JsonParser.parseString("{id: '3', type: Hall, name: 'Halle Neu',"
                + " desc: Indoor, lat: 52.5, lon: 13.4, rating: 0, fav: false, price: 7.5,"
                + " open_hrs: '14:00 - 22:00', web: 'http://h.example', is_valid: true,"
                + " obstacles: [Ledge, Funbox, Bowl]}"), spot);
        // Still one entry, so the edit replaced spot 3 instead of adding a spot.
        assertEquals(1, server.spots().size());
    }

    @Test
    public void unknownIdFinishes() {
        // No sync runs in this test, so id 9 is unknown to the app.
        ActivityController<SpotEditActivity> controller = Robolectric.buildActivity(
                SpotEditActivity.class, new Intent().putExtra(SpotEditActivity.EXTRA_SPOT_ID, "9"));
        // Android destroys an activity that finishes in onCreate without starting it.
        assertTrue(controller.create().get().isFinishing());
        controller.destroy();
    }
}
