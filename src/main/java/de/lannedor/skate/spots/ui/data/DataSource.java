/*
 * Moves spots between Spot objects and the single spots table defined by DataBase. Writes join
 * image URLs and obstacles into comma-separated strings, then insert or update by id. saveRawData
 * also deletes rows whose id is not in the given list, so the table ends up mirroring it. Reads
 * convert each row with cursorToSpot, or with the lighter cursorToSpotMapItem for the map, and
 * both read columns by schema position. Methods given an SQLiteDatabase leave it open; the others
 * open their own helper and close the database before returning.
 */
package de.lannedor.skate.spots.ui.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class DataSource {
    /**
     * Makes the table match the given list: each spot is inserted or updated by id, then rows
     * whose ids are absent are deleted. The favorite column is never written here, so updating an
     * existing row keeps its favorite flag. One writable database serves every step and is closed
     * at the end.
     */
    public static void saveRawData(Context context, ArrayList<Spot> spots){
        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        for(Spot spot :spots){           
            ContentValues values = new ContentValues();
            values.put(DataBase.SpotsColumns.ID, spot.id);
            values.put(DataBase.SpotsColumns.TYPE, spot.type.toString());
            values.put(DataBase.SpotsColumns.NAME, spot.name);
            values.put(DataBase.SpotsColumns.DESCRIPTION, spot.description);

            // URLs are joined with commas, e.g. {"a.jpg","b.jpg"} becomes "a.jpg,b.jpg". An empty
            // array leaves null, which is stored as NULL, and cursorToSpot splits on the same
            // comma when reading.
            String images = null;
            for(String img : spot.imgUrls){
                if(images == null){
                    images = img;
                }else{
                    images += ","+img;
                }
            }
            values.put(DataBase.SpotsColumns.IMG_URLS, images);

            values.put(DataBase.SpotsColumns.LATITUDE, spot.latitude);
            values.put(DataBase.SpotsColumns.LONGITUDE, spot.longitude);
            values.put(DataBase.SpotsColumns.RATING, spot.rating);
            values.put(DataBase.SpotsColumns.PRICE, spot.price);
            values.put(DataBase.SpotsColumns.OPENING_HOURS, spot.openingHours);
            values.put(DataBase.SpotsColumns.WEBSITE, spot.website);
            values.put(DataBase.SpotsColumns.IS_VALID, spot.isValid? 1:0);

            // A null obstacle list stores NULL in the column and is replaced with an empty list on
            // the caller's own spot object.
            String obstacles = null;
            if(spot.obstacles != null) {
                for (Spot.Obstacles obstacle : spot.obstacles) {
                    String obst = obstacle.toString();
                    if (obstacles == null) {
                        obstacles = obst;
                    } else {
                        obstacles += "," + obst;
                    }
                }
            }else{
                spot.obstacles = new ArrayList<>();
            }
            values.put(DataBase.SpotsColumns.OBSTACLES, obstacles);

            // This overload shares the open database. A null result means no row has this id, so
            // the row is inserted; otherwise its columns are overwritten.
            if(getSpot(context, sqlDb, spot.id) == null) {
                sqlDb.insert(DataBase.Tables.SPOTS, null, values);
            }else{
                sqlDb.update(DataBase.Tables.SPOTS, values,
                        DataBase.SpotsColumns.ID+" = ?", new String[] {spot.id});
            }
        }
        // Returns null when the table is empty, hence the check below.
        ArrayList<Spot> dbSpots = getAllSpots(sqlDb, context);
        // remove stored spots that are no longer part of the given data
        if(dbSpots != null) {
            for(int i = dbSpots.size()-1; i >= 0; i--){
                Spot curDbSpot = dbSpots.get(i);
                // contains relies on Spot.equals, so a stored row is kept only if some given spot
                // has the same id.
                if(!spots.contains(curDbSpot)){
                    sqlDb.delete(DataBase.Tables.SPOTS,
                            DataBase.SpotsColumns.ID+" = ?", new String[] {curDbSpot.id});
                }
            }
        }
        sqlDb.close();
    }
    /**
     * Inserts or updates one spot by id. Unlike saveRawData, it writes the favorite flag and never
     * deletes other rows. A null image array counts as empty. A null obstacle list leaves the
     * column out, so an update keeps the stored obstacles while an insert leaves them NULL.
     */
    public static void saveSpot(Context context, Spot spot){
        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDb = db.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(DataBase.SpotsColumns.ID, spot.id);
            values.put(DataBase.SpotsColumns.TYPE, spot.type.toString());
            values.put(DataBase.SpotsColumns.NAME, spot.name);
            values.put(DataBase.SpotsColumns.DESCRIPTION, spot.description);

            String images = null;
            for(String img : spot.imgUrls != null ? spot.imgUrls : new String[0]){
                if(images == null){
                    images = img;
                }else{
                    images += ","+img;
                }
            }
            values.put(DataBase.SpotsColumns.IMG_URLS, images);

            values.put(DataBase.SpotsColumns.LATITUDE, spot.latitude);
            values.put(DataBase.SpotsColumns.LONGITUDE, spot.longitude);
            values.put(DataBase.SpotsColumns.RATING, spot.rating);
            // The boolean is bound as 1 or 0, which getAllFavorites matches with FAVORITE = 1.
            values.put(DataBase.SpotsColumns.FAVORITE, spot.isFavorite);
            values.put(DataBase.SpotsColumns.PRICE, spot.price);
            values.put(DataBase.SpotsColumns.OPENING_HOURS, spot.openingHours);
            values.put(DataBase.SpotsColumns.WEBSITE, spot.website);
            values.put(DataBase.SpotsColumns.IS_VALID, spot.isValid? 1:0);

            if(spot.obstacles != null) {
                String obstacles = null;
                for (Spot.Obstacles obstacle : spot.obstacles) {
                    String obst = obstacle.toString();
                    if (obstacles == null) {
                        obstacles = obst;
                    } else {
                        obstacles += "," + obst;
                    }
                }
                values.put(DataBase.SpotsColumns.OBSTACLES, obstacles);
            }

            if(getSpot(context, spot.id) == null) {
                sqlDb.insert(DataBase.Tables.SPOTS, null, values);
            }else{
                sqlDb.update(DataBase.Tables.SPOTS, values,
                        DataBase.SpotsColumns.ID+" = ?", new String[] {spot.id});
            }
        sqlDb.close();
    }

    /**
     * Builds a map item from the current row, reading only id, name, type, coordinates and the
     * valid flag by schema position. Returns null only when the cursor holds no rows.
     */
    public static SpotMapItem cursorToSpotMapItem(Cursor cursor){
        SpotMapItem item = null;
        if(cursor.getCount() > 0) {
            item = new SpotMapItem();
            item.id = cursor.getString(0);
            item.name = cursor.getString(1);

            // The type is matched by Spot.Type constant name, e.g. "Hall" gives Hall. A NULL or
            // unmatched value becomes Unkown.
            String type = cursor.getString(4);
            if (Spot.Type.Park.toString().equals(type)) {
                item.type = SpotMapItem.Type.Park;
            } else if (Spot.Type.Shop.toString().equals(type)) {
                item.type = SpotMapItem.Type.Shop;
            } else if (Spot.Type.Hall.toString().equals(type)) {
                item.type = SpotMapItem.Type.Hall;
            } else if (Spot.Type.Street.toString().equals(type)) {
                item.type = SpotMapItem.Type.Street;
            } else {
                item.type = SpotMapItem.Type.Unkown;
            }

            double latitude = cursor.getDouble(5);
            double longitude = cursor.getDouble(6);
            item.latLng = new LatLng(latitude, longitude);

            item.isValid = cursor.getInt(12) > 0;
        }
        return item;
    }

    /**
     * Converts the current row into a full Spot, reading all fourteen columns by their index in
     * DataBase's CREATE TABLE order. Returns null when the cursor holds no rows, and runs
     * synchronized on the class.
     */
    public static synchronized Spot cursorToSpot(Cursor cursor){
        Spot spot = null;
        if(cursor.getCount() > 0) {
            spot = new Spot();
            spot.id = cursor.getString(0);
            spot.name = cursor.getString(1);
            spot.description = cursor.getString(2);

            String imgUrls = cursor.getString(3);
            // A NULL column leaves imgUrls null; "a,b" becomes {"a","b"}.
            if(imgUrls != null) {
                spot.imgUrls = imgUrls.split(",");
            }

            String type = cursor.getString(4);
            if (Spot.Type.Park.toString().equals(type)) {
                spot.type = Spot.Type.Park;
            } else if (Spot.Type.Shop.toString().equals(type)) {
                spot.type = Spot.Type.Shop;
            } else if (Spot.Type.Hall.toString().equals(type)) {
                spot.type = Spot.Type.Hall;
            } else if (Spot.Type.Street.toString().equals(type)) {
                spot.type = Spot.Type.Street;
            } else {
                spot.type = Spot.Type.Unkown;
            }

            spot.latitude = cursor.getDouble(5);
            spot.longitude = cursor.getDouble(6);
            spot.rating = cursor.getInt(7);
            spot.price = cursor.getFloat(8);
            spot.openingHours = cursor.getString(9);
            spot.website = cursor.getString(10);
            spot.isFavorite = cursor.getInt(11) > 0;
            spot.isValid = cursor.getInt(12) > 0;

            // Each comma-separated token is compared with every Obstacles name, e.g.
            // "Ledge,Gap,Foo" gives [Ledge, Gap] and drops Foo. If no token matches, the list
            // stays null rather than empty.
            String obstaclesStr = cursor.getString(13);
            if(obstaclesStr != null) {
                String[] obstacles = obstaclesStr.split(",");
                Spot.Obstacles[] posObstacles = Spot.Obstacles.values();
                for(String obstacle : obstacles){
                    for(Spot.Obstacles posOb : posObstacles){
                        if(posOb.toString().equals(obstacle)){
                            if(spot.obstacles == null){
                                spot.obstacles = new ArrayList<>();
                            }
                            spot.obstacles.add(posOb);
                        }
                    }
                }
            }
        }
        return spot;
    }

    /**
     * Looks a spot up by id through a database the caller holds open, and leaves it open. Returns
     * null when no row has that id.
     */
    public static Spot getSpot(Context context, SQLiteDatabase sqlDb, String id) {
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM " + DataBase.Tables.SPOTS + " WHERE " +
                DataBase.SpotsColumns.ID + " = ?", new String[] {String.valueOf(id)});
        Spot spot = null;
        if (cursor != null) {
            // On an empty result no row is found, and the row-count check in cursorToSpot then
            // yields null instead of reading columns.
            cursor.moveToFirst();
            spot = cursorToSpot(cursor);

            cursor.close();
        }
        return spot;
    }
    /**
     * Same lookup as the overload above, but it opens its own helper and closes the database once
     * the cursor is read.
     */
    public static Spot getSpot(Context context, String id) {
        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM " + DataBase.Tables.SPOTS + " WHERE " +
                DataBase.SpotsColumns.ID + " = ?", new String[] {String.valueOf(id)});
        Spot spot = null;
        if (cursor != null) {
            cursor.moveToFirst();
            spot = cursorToSpot(cursor);

            cursor.close();
            sqlDb.close();
        }
        return spot;
    }
    /**
     * Returns spots whose favorite flag is 1, sorted by name ignoring case, e.g. "alpha", "Beta",
     * "gamma". No matches gives an empty list, not null.
     */
    public static ArrayList<Spot> getAllFavorites(Context context) {
        ArrayList<Spot> retVal = new ArrayList<>();

        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        String query = "SELECT * FROM " + DataBase.Tables.SPOTS + " WHERE " + DataBase.SpotsColumns.FAVORITE + " = 1" +
                " ORDER BY " + DataBase.SpotsColumns.NAME + " COLLATE NOCASE ASC;";
        Cursor cursor = sqlDb.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Spot spot = cursorToSpot(cursor);
            retVal.add(spot);

            cursor.moveToNext();
        }
        sqlDb.close();

        cursor.close();
        return retVal;
    }
    /**
     * Runs a separate query for each enabled type and appends the results in the fixed order
     * parks, halls, shops, streets. Spots of type Unkown are never included, and all flags false
     * yields an empty list.
     */
    public static ArrayList<Spot> getAllSpots(Context context, boolean parks,
                                              boolean hall, boolean shops,  boolean street) {
        ArrayList<Spot> retVal = new ArrayList<>();
        if(parks){
            retVal.addAll(getAllSpots(context, Spot.Type.Park));
        }
        if(hall){
            retVal.addAll(getAllSpots(context, Spot.Type.Hall));
        }
        if(shops){
            retVal.addAll(getAllSpots(context, Spot.Type.Shop));
        }
        if(street){
            retVal.addAll(getAllSpots(context, Spot.Type.Street));
        }
        return retVal;
    }
    /**
     * Matches the type by constant name and closes its database before returning. No rows gives an
     * empty list.
     */
    private static ArrayList<Spot> getAllSpots(Context context, Spot.Type type) {
        ArrayList<Spot> retVal = new ArrayList<>();

        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM " + DataBase.Tables.SPOTS + " WHERE " +
                DataBase.SpotsColumns.TYPE + " = ?", new String[] {type.toString()});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Spot spot = cursorToSpot(cursor);
            retVal.add(spot);

            cursor.moveToNext();
        }

        sqlDb.close();

        cursor.close();
        return retVal;
    }

    /**
     * Reads every row through the caller's open database without closing it, which saveRawData
     * needs for its deletion pass. Returns null rather than an empty list when the table has no
     * rows.
     */
    public static ArrayList<Spot> getAllSpots(SQLiteDatabase sqlDb, Context context) {
        ArrayList<Spot> retVal = new ArrayList<>();

        Cursor cursor = sqlDb.rawQuery("SELECT * FROM " + DataBase.Tables.SPOTS, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Spot spot = cursorToSpot(cursor);
            retVal.add(spot);

            cursor.moveToNext();
        }
        if(cursor.getCount() <= 0){
            retVal = null;
        }

        cursor.close();
        return retVal;
    }

    /**
     * Works like the overload above, but with its own helper and closing the database. It also
     * returns null when the table is empty.
     */
    public static ArrayList<Spot> getAllSpots(Context context) {
        ArrayList<Spot> retVal = new ArrayList<>();

        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM " + DataBase.Tables.SPOTS, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Spot spot = cursorToSpot(cursor);
            retVal.add(spot);

            cursor.moveToNext();
        }
        sqlDb.close();
        if(cursor.getCount() <= 0){
            retVal = null;
        }

        cursor.close();
        return retVal;
    }
    /**
     * Map variant of the full read, built through cursorToSpotMapItem. Returns null on an empty
     * table, so callers must check before iterating.
     */
    public static ArrayList<SpotMapItem> getAllSpotMapItems(Context context) {
        ArrayList<SpotMapItem> retVal = new ArrayList<>();

        DataBase db = new DataBase(context);
        SQLiteDatabase sqlDb = db.getWritableDatabase();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM " + DataBase.Tables.SPOTS, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SpotMapItem spot = cursorToSpotMapItem(cursor);
            retVal.add(spot);

            cursor.moveToNext();
        }
        sqlDb.close();
        if(cursor.getCount() <= 0){
            retVal = null;
        }

        cursor.close();
        return retVal;
    }
}
