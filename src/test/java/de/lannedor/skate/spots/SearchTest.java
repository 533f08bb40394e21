/*
 * Drives the search screen end to end, with PlaceGeocoder answering the geocoding. The first test
 * opens the search from the map's menu, submits a place and radius, and passes the result back to
 * MainActivity. It then checks the camera and the single search circle. The other tests run
 * SearchActivity alone to check three cases: nothing matches, the device position is looked up,
 * and one lookup replaces the other. Each started lookup is followed by SpotServer.idleUntil with
 * the condition that marks its end.
 */
package de.lannedor.skate.spots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import de.lannedor.skate.spots.ui.activities.MainActivity;
import de.lannedor.skate.spots.ui.activities.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceGeocoder.class)
public class SearchTest {

    @Test
    public void searchMovesTheMapToThePlaceAndDrawsOneCircle() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup container = (ViewGroup) main.findViewById(R.id.map_fragment_container);
        MapView map = (MapView) container.getChildAt(0);

        // Radius progress 5 is expected to draw a circle of 15000.0 m centred on the found place,
        // with the camera moved to the same point.
        search(main, open(main), "Berlin", 5);
        LatLng target = map.getMap().getCameraPosition().target;
        assertEquals(52.52, target.latitude, 1e-9);
        assertEquals(13.405, target.longitude, 1e-9);
        assertEquals(List.of(new LatLng(52.52, 13.405) + " 15000.0"), circles(map));

        // The next search starts from the last input and radius; its circle replaces the first.
        ActivityController<SearchActivity> again = open(main);
        assertEquals("Berlin", place(again.get()).getText().toString());
        assertEquals(5, radius(again.get()).getProgress());
        // Passing -1 leaves the seek bar at the carried-over 5, so the Hamburg circle has the same
        // 15000.0 m radius. Because the list holds only one entry, the Berlin circle must have
        // been removed.
        search(main, again, "Hamburg", -1);
        assertEquals(List.of(new LatLng(53.55, 9.99) + " 15000.0"), circles(map));
    }

    @Test
    public void noMatchKeepsTheSearchOpen() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Atlantis matches neither known locality, so the lookup finds nothing.
        place(search).setText("Atlantis");
        View button = search.findViewById(R.id.search_button);
        button.performClick();
        // The button is disabled while the lookup runs; it becoming enabled again marks the end.
        assertFalse(button.isEnabled());
        SpotServer.idleUntil(button::isEnabled);

        assertTrue(button.isEnabled());
        // Alpha back at 1 and the hidden progress show that the busy state was fully undone. The
        // screen stays open with RESULT_CANCELED.
        assertEquals(1f, button.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, search.findViewById(R.id.search_progress).getVisibility());
        assertFalse(search.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
    }

    @Test
    public void myPositionFillsThePlaceWithItsLocality() throws Exception {
        // PlaceGeocoder's reverse lookup matches the last known GPS location to Hamburg.
        SearchActivity search = inHamburg();
        View button = search.findViewById(R.id.my_position_button);
        button.performClick();
        assertFalse(button.isEnabled());
        SpotServer.idleUntil(button::isEnabled);

        assertEquals("Hamburg", place(search).getText().toString());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.my_position_progress).getVisibility());
        assertFalse(search.isFinishing());
    }

    @Test
    public void aLookupThatReplacesTheOtherFreesItsButton() {
        SearchActivity search = inHamburg();
        View searchButton = search.findViewById(R.id.search_button);
        View myPosition = search.findViewById(R.id.my_position_button);
        // There is no idling between the clicks, so the second lookup starts while the first is
        // still pending, and the first button must be freed at once.
        searchButton.performClick();
        myPosition.performClick();
        assertTrue(searchButton.isEnabled());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.search_progress).getVisibility());

        // The reverse case: starting a search frees the position button.
        searchButton.performClick();
        assertTrue(myPosition.isEnabled());
        assertEquals(View.INVISIBLE, search.findViewById(R.id.my_position_progress).getVisibility());
    }

    /** A started search whose device was last located in Hamburg. */
    private static SearchActivity inHamburg() {
        // Uses the same coordinates as PlaceGeocoder.HAMBURG, so the reverse lookup matches it
        // with a distance of zero.
        Location hamburg = new Location(LocationManager.GPS_PROVIDER);
        hamburg.setLatitude(53.55);
        hamburg.setLongitude(9.99);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        shadowOf((LocationManager) search.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, hamburg);
        return search;
    }

    /** Opens the search from the map's action. */
    private static ActivityController<SearchActivity> open(MainActivity main) {
        // Fails unless the search action is visible in the map's menu and handles the click. The
        // click must start SearchActivity, and the started intent builds the returned controller.
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_search).isVisible());
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup();
    }

    /** Searches the text (and the radius unless -1), hands the result to the map, closes the search. */
    private static void search(MainActivity main, ActivityController<SearchActivity> controller,
            String text, int progress) throws Exception {
        SearchActivity search = controller.get();
        place(search).setText(text);
        if (progress >= 0) {
            // A negative progress skips setting the radius, so a carried-over value stays.
            radius(search).setProgress(progress);
        }
        search.findViewById(R.id.search_button).performClick();
        // Waits for the search to close itself, which the no-match test shows does not happen
        // without a match.
        SpotServer.idleUntil(search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Hands the result intent to MainActivity, using the search's own intent as the request.
        shadowOf(main).receiveResult(search.getIntent(), Activity.RESULT_OK,
                shadowOf(search).getResultIntent());
        controller.pause().stop().destroy();
    }

    private static List<String> circles(MapView map) {
        List<String> circles = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Circles are found through the tags of the MapView's child views. Each one becomes
            // its centre and radius joined by a space, in the same form as the expected strings in
            // the first test.
            if (map.getChildAt(i).getTag() instanceof Circle) {
                Circle circle = (Circle) map.getChildAt(i).getTag();
                circles.add(circle.getCenter() + " " + circle.getRadius());
            }
        }
        return circles;
    }

    private static EditText place(Activity activity) {
        return (EditText) activity.findViewById(R.id.place);
    }

    private static SeekBar radius(Activity activity) {
        return (SeekBar) activity.findViewById(R.id.radius);
    }
}
