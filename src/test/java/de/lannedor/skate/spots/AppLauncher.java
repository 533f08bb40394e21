/*
 * Launches the app in Robolectric and prints the map screen's state instead of asserting on it. It
 * waits until the map shows at least one pin. It then prints the title, each spot-type check box
 * as [x] or [ ] with its label, and every pin's name with its marker position.
 */
package de.lannedor.skate.spots;

import android.widget.CheckBox;

import com.google.android.gms.maps.model.Marker;

import de.lannedor.skate.spots.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app: launches MainActivity in Robolectric, lets it sync with the
 * spot server, and prints what the map screen shows. Run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until a pin appears, so nothing is printed before the spots are on the map.
        SpotServer.idleUntil(() -> !SpotSyncTest.pins(activity).isEmpty());
        System.out.println("== " + activity.getTitle());
        for (int id : new int[] {R.id.map_show_hall, R.id.map_show_parks, R.id.map_show_shops,
                R.id.map_show_street}) {
            CheckBox box = (CheckBox) activity.findViewById(id);
            System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
        }
        SpotSyncTest.pins(activity).forEach((name, pin) ->
                System.out.println("pin " + name + " at " + ((Marker) pin.getTag()).getPosition()));
    }
}
