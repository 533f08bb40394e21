/*
 * Checks DataSource against a Robolectric database. It covers how saveRawData merges a server list
 * into the stored spots, how the type flags filter and order spots, and that a failed sync in
 * MainActivity leaves the stored data alone. Spots are built from JSON with Gson the same way the
 * sync parses them, using the same keys as the server list.
 */
package de.lannedor.skate.spots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.lannedor.skate.spots.ui.activities.MainActivity;
import de.lannedor.skate.spots.ui.data.DataBase;
import de.lannedor.skate.spots.ui.data.DataSource;
import de.lannedor.skate.spots.ui.data.Spot;
import de.lannedor.skate.spots.ui.data.SpotMapItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Spots as the sync gets them from the server's JSON (single quotes for brevity). */
    private static ArrayList<Spot> spots(String json) {
        // Gson reads with a lenient reader, which is why unquoted keys such as id: parse.
        return new Gson().fromJson(json, new TypeToken<ArrayList<Spot>>() {}.getType());
    }

    private static List<String> names(List<Spot> spots) {
        return spots.stream().map(s -> s.name).collect(Collectors.toList());
    }

    @Test
    public void saveRawDataUpdatesByIdKeepingFavouritesAndDeletesMissingSpots() {
        // First sync: three spots, none of them a favourite yet.
        DataSource.saveRawData(context, spots("[{id:'1',type:'Park',name:'b',img_urls:['u']},"
                + "{id:'2',type:'Hall',name:'A',img_urls:['u']},{id:'3',type:'Shop',name:'c',img_urls:[]}]"));
        assertTrue(DataSource.getAllFavorites(context).isEmpty());
        for (String id : new String[] {"1", "2"}) {
            Spot spot = DataSource.getSpot(context, id);
            spot.isFavorite = true;
            DataSource.saveSpot(context, spot);
        }

        // The second sync drops id 3 and renames id 1 from b to B. The favourite flags set above
        // must survive this update.
        DataSource.saveRawData(context, spots("[{id:'1',type:'Park',name:'B',img_urls:[]},"
                + "{id:'2',type:'Hall',name:'A',img_urls:[]}]"));

        assertTrue(DataSource.getSpot(context, "1").isFavorite);
        assertNull(DataSource.getSpot(context, "3"));
        // Expects A (id 2) before B (id 1), and B shows the renamed value.
        assertEquals(List.of("A", "B"), names(DataSource.getAllFavorites(context)));
    }

    @Test
    public void typeFlagsSelectSpotsInTheirOrderAndUnknownTypesReadBackAsUnkown() {
        DataSource.saveRawData(context, spots("[{id:'1',type:'Street',name:'S',img_urls:[]},"
                + "{id:'2',type:'Shop',name:'Sh',img_urls:[]},{id:'3',type:'Hall',name:'H',img_urls:[]},"
                + "{id:'4',type:'Park',name:'P',img_urls:[]},{id:'5',type:'Park',name:'X',img_urls:[]}]"));
        // Writes a type string the enum does not know straight into the table, bypassing
        // DataSource.
        new DataBase(context).getWritableDatabase().execSQL("UPDATE spots SET type = 'Ramp' WHERE id = '5'");

        // Going by the expected lists, the four flags pair with Park, Hall, Shop and Street in
        // that order. Spot 5, with its unknown type, appears in neither list.
        assertEquals(List.of("P", "H", "Sh", "S"), names(DataSource.getAllSpots(context, true, true, true, true)));
        assertEquals(List.of("H", "S"), names(DataSource.getAllSpots(context, false, true, false, true)));
        assertEquals(Spot.Type.Unkown, DataSource.getSpot(context, "5").type);
        for (SpotMapItem item : DataSource.getAllSpotMapItems(context)) {
            // Every map item is Unkown exactly when it belongs to spot 5.
            assertEquals(item.id.equals("5"), item.type == SpotMapItem.Type.Unkown);
        }
    }

    @Test
    public void anUnreachableServerLeavesTheStoredSpots() throws Exception {
        // Stored before launch so that the map has a pin to show even when the sync fails.
        DataSource.saveRawData(context, spots("[{id:'1',type:'Park',name:'P',img_urls:[],is_valid:true}]"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The map's own load runs after the sync (one serial executor), so its pin shows the sync is over.
        SpotServer.idleUntil(() -> !SpotSyncTest.pins(activity).isEmpty());
        assertEquals(Set.of("P"), SpotSyncTest.pins(activity).keySet());
        assertEquals("P", DataSource.getSpot(context, "1").name);
    }
}
