/*
 * Checks the main screen after a normal launch, and that a pin reload after the activity is
 * destroyed does not throw.
 */
package de.lannedor.skate.spots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.android.gms.maps.MapView;

import de.lannedor.skate.spots.ui.activities.MainActivity;
import de.lannedor.skate.spots.ui.fragments.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheMapScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup container = (ViewGroup) activity.findViewById(R.id.map_fragment_container);
        // The first child of the map container is the MapView, and all four spot-type boxes start
        // checked, so every type is shown at launch.
        assertTrue(container.getChildAt(0) instanceof MapView);
        for (int id : new int[] {R.id.map_show_hall, R.id.map_show_parks, R.id.map_show_shops,
                R.id.map_show_street}) {
            assertTrue(((CheckBox) activity.findViewById(id)).isChecked());
        }
        assertEquals(activity.getString(R.string.title_map), activity.getTitle());
    }

    @Test
    public void aBackgroundLoadAfterTheMapIsGoneLoadsNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MapFragment map = (MapFragment) controller.setup().get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // Runs the activity through pause, stop and destroy while this test still holds the
        // fragment object. The test has no assertion: it passes as long as the reload below does
        // not throw on a fragment whose activity is gone.
        controller.pause().stop().destroy();
        // What the sync and the type boxes run in the background, here after the screen closed.
        map.initClusterManager();
    }
}
