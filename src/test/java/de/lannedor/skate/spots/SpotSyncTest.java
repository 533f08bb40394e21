/*
 * Checks that the spots served at start reach MainActivity's map. The four valid spots appear as
 * pins with their type's icon, and the invalid one does not. The parks switch removes the park
 * pin, and clicking a pin starts SpotDetailsActivity with that spot's id. pins() reads the pins
 * from the map view's children.
 */
package de.lannedor.skate.spots;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import de.lannedor.skate.spots.ui.activities.MainActivity;
import de.lannedor.skate.spots.ui.activities.SpotDetailsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SpotSyncTest {

    /**
     * One spot of each type plus a second Street spot with is_valid false; only ids, types and
     * names are set.
     */
    @Rule
    public SpotServer server = new SpotServer(("[{'id':'1','type':'Park','name':'P','is_valid':true},"
            + "{'id':'2','type':'Street','name':'S','is_valid':true},"
            + "{'id':'3','type':'Hall','name':'H','is_valid':true},"
            + "{'id':'4','type':'Shop','name':'Sh','is_valid':true},"
            + "{'id':'5','type':'Street','name':'Invalid','is_valid':false}]").replace('\'', '"'));

    /** The map's pins by their title. */
    static Map<String, TextView> pins(MainActivity activity) {
        // The map view is the container's first child; children tagged with a Marker are pins,
        // keyed by their text, so two pins with the same title would collapse into one entry.
        ViewGroup map = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.map_fragment_container)).getChildAt(0);
        Map<String, TextView> pins = new TreeMap<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker) {
                TextView pin = (TextView) map.getChildAt(i);
                pins.put(pin.getText().toString(), pin);
            }
        }
        return pins;
    }

    @Test
    public void serverSpotsReachTheMapFilteredByTypeAndOpenTheirDetails() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four pins, not five, because the spot with is_valid false must stay off the map.
        SpotServer.idleUntil(() -> pins(activity).size() == 4);
        Map<String, Integer> icons = new TreeMap<>();
        // The first compound drawable is the pin's icon, and the shadow reports which drawable
        // resource it was made from.
        pins(activity).forEach((name, pin) ->
                icons.put(name, shadowOf(pin.getCompoundDrawables()[0]).getCreatedFromResId()));
        assertEquals(Map.of("P", R.drawable.pin_park, "S", R.drawable.pin_street,
                "H", R.drawable.pin_hall, "Sh", R.drawable.pin_shop), icons);

        // The parks switch removes P; waiting for three pins gives the map time to redraw.
        activity.findViewById(R.id.map_show_parks).performClick();
        SpotServer.idleUntil(() -> pins(activity).size() == 3);
        assertEquals(Set.of("S", "H", "Sh"), pins(activity).keySet());

        pins(activity).get("H").performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpotDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("3", details.getStringExtra(SpotDetailsActivity.EXTRA_SPOT_ID));
    }
}
