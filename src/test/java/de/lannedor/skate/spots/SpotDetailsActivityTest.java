/*
 * Checks SpotDetailsActivity against spots stored through DataSource.saveRawData. It covers the
 * shown fields and cards, the image pager and full-screen viewer, the share, navigate, edit and up
 * actions, the hiding of empty parts, an unknown id, and toggling the favourite. Every spot comes
 * from the spot helper with id "1", type Hall and position 52.5, 13.4 unless a test changes it,
 * and open() always shows id "1".
 */
package de.lannedor.skate.spots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.lannedor.skate.spots.ui.activities.ImageViewPagerActivity;
import de.lannedor.skate.spots.ui.activities.MainActivity;
import de.lannedor.skate.spots.ui.activities.SpotDetailsActivity;
import de.lannedor.skate.spots.ui.activities.SpotEditActivity;
import de.lannedor.skate.spots.ui.data.DataSource;
import de.lannedor.skate.spots.ui.data.Spot;
import de.lannedor.skate.spots.ui.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpotDetailsActivityTest {

    @Test
    public void showsTheSpotAndItsActionsWork() {
        Spot s = spot("Hall", "Indoor", new String[] {"http://localhost:8765/images/a.jpg",
                "http://localhost:8765/images/b.jpg"}, 7.5f, "http://x.org", "10 - 20");
        s.obstacles = new ArrayList<>(Arrays.asList(Spot.Obstacles.Bowl, Spot.Obstacles.Gap));
        DataSource.saveRawData(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(s)));
        SpotDetailsActivity a = open();

        // The title is the spot's name, not its type; here both happen to read Hall.
        assertEquals("Hall", a.getTitle());
        assertEquals("Indoor", text(a, R.id.card_spot_description));
        // The expected price goes through the same format resource, so only the value 7.5 is
        // checked, not the wording.
        assertEquals(a.getString(R.string.detail_spot_price, 7.5f), text(a, R.id.card_spot_price));
        assertEquals("http://x.org", text(a, R.id.card_spot_url));
        assertEquals("Opening hours: 10 - 20", text(a, R.id.card_spot_opening_hours));
        // Obstacles are listed one per line after a heading, each line prefixed with a dash and
        // two spaces.
        assertEquals("Obstacles:\n-  Bowl\n-  Gap", text(a, R.id.card_spot_obstacles));
        MapView map = (MapView) a.findViewById(R.id.card_map_map);
        // The marker on the card's map sits at the stored position.
        assertEquals(new LatLng(52.5, 13.4), ((Marker) map.getChildAt(0).getTag()).getPosition());

        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The first page lies at left 0, so the only child with a positive left is the second
            // image; clicking it passes position 1.
            if (pager.getChildAt(i).getLeft() > 0) {
                pager.getChildAt(i).performClick(); // the second image
            }
        }
        Intent images = shadowOf(a).getNextStartedActivity();
        ViewPager full = (ViewPager) Robolectric.buildActivity(ImageViewPagerActivity.class, images)
                .setup().get().findViewById(R.id.view_pager);
        // The viewer opens at the clicked image and pages through both images as PhotoView
        // children.
        assertEquals(1, full.getCurrentItem());
        assertEquals(2, full.getAdapter().getCount());
        assertTrue(full.getChildAt(0) instanceof uk.co.senab.photoview.PhotoView);

        menu(a).performIdentifierAction(R.id.action_share, 0);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(Utils.createShareText(a, s), share.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.card_map_navigate_to).performClick();
        map.performClick();
        // The navigate button and a click on the map each start the same maps intent, so the test
        // pops two intents and compares both.
        for (int i = 0; i < 2; i++) {
            assertEquals("http://maps.google.com/maps?daddr=52.5,13.4",
                    shadowOf(a).getNextStartedActivity().getDataString());
        }

        menu(a).performIdentifierAction(R.id.action_edit, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(SpotEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen is opened for the same id.
        assertEquals("1", edit.getStringExtra(SpotEditActivity.EXTRA_SPOT_ID));

        Toolbar bar = (Toolbar) a.findViewById(R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick(); // up
            }
        }
        // Only the declared parent, MainActivity, is asserted; nothing checks an intent started by
        // the up click.
        assertEquals(MainActivity.class.getName(),
                NavUtils.getParentActivityIntent(a).getComponent().getClassName());
    }

    @Test
    public void hidesEmptyPartsAndCards() {
        // Empty description, no images, price 0 and empty website each hide their part; only the
        // opening hours stay visible.
        Spot hours = spot("Street", "", new String[0], 0, "", "9 - 5");
        Spot bare = spot("Bare", "", new String[0], 0, "", null);
        // Both helper spots start with id 1, so the second needs its own id; otherwise saving it
        // would overwrite the first.
        bare.id = "2";
        DataSource.saveRawData(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(hours, bare)));
        SpotDetailsActivity a = open();
        for (int id : new int[] {R.id.card_spot_description, R.id.detail_spot_img_container,
                R.id.card_spot_price, R.id.card_spot_url, R.id.card_spot_obstacles}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.card_spot_opening_hours).getVisibility());

        SpotDetailsActivity b = Robolectric.buildActivity(SpotDetailsActivity.class, new Intent()
                .putExtra(SpotDetailsActivity.EXTRA_SPOT_ID, "2")).setup().get();
        ViewGroup cards = (ViewGroup) b.findViewById(R.id.detail_spot_container);
        // With null opening hours the container keeps only two cards, and the opening-hours view
        // is absent rather than just hidden.
        assertEquals(2, cards.getChildCount());
        assertNull(b.findViewById(R.id.card_spot_opening_hours));
    }

    @Test
    public void unknownIdShowsErrorAndFinishes() {
        // Nothing in this test stores a spot, so id 1 is unknown: a toast appears and the activity
        // finishes.
        SpotDetailsActivity a = open();
        assertEquals(a.getString(R.string.detail_spot_error_loading), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void favouriteIsStoredAndUnmarked() {
        Spot s = spot("Street", "", new String[0], 0, "", null);
        DataSource.saveRawData(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(s)));
        // Toggling a spot that is not yet a favourite stores it as one.
        menu(open()).performIdentifierAction(R.id.action_favorit, 0);
        assertEquals("1", DataSource.getAllFavorites(RuntimeEnvironment.getApplication()).get(0).id);

        SpotDetailsActivity again = open();
        // A newly opened screen reads the stored flag and shows the marked icon.
        assertEquals(R.drawable.ic_favorite_marked, favIcon(again));
        menu(again).performIdentifierAction(R.id.action_favorit, 0);
        // Idles the main looper so that anything the action posted has run before the icon and the
        // store are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_favorite_unmarked, favIcon(again));
        assertTrue(DataSource.getAllFavorites(again).isEmpty());
    }

    private static Spot spot(String name, String desc, String[] imgs, float price, String web,
            String hours) {
        Spot s = new Spot();
        s.id = "1";
        s.type = Spot.Type.Hall;
        s.name = name;
        s.description = desc;
        s.imgUrls = imgs;
        s.latitude = 52.5;
        s.longitude = 13.4;
        s.price = price;
        s.website = web;
        s.openingHours = hours;
        return s;
    }

    private static SpotDetailsActivity open() {
        return Robolectric.buildActivity(SpotDetailsActivity.class, new Intent()
                .putExtra(SpotDetailsActivity.EXTRA_SPOT_ID, "1")).setup().get();
    }

    private static String text(SpotDetailsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Menu menu(SpotDetailsActivity a) {
        return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
    }

    private static int favIcon(SpotDetailsActivity a) {
        // Identifies the icon by the drawable resource it was created from.
        return shadowOf(menu(a).findItem(R.id.action_favorit).getIcon()).getCreatedFromResId();
    }
}
