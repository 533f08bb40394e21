/*
 * Defines the SQLite schema for locally stored skate spots and supplies the helper that DataSource
 * opens for each read and write. One table holds one row per spot, and its column order is what
 * DataSource reads back by position.
 */
package de.lannedor.skate.spots.ui.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class DataBase extends SQLiteOpenHelper {
    private static final String DB_NAME = "data_spots.db";
    private static final int DB_VERSION = 2;

    interface Tables {
        String SPOTS = "spots";
    }

    public interface SpotsColumns {
        String ID = "id";
        String NAME = "name";
        String DESCRIPTION = "description";
        String IMG_URLS = "img_urls";
        String TYPE = "type";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String RATING = "rating";
        String PRICE = "price";
        String OPENING_HOURS = "opening_hours";
        String WEBSITE = "website";
        String FAVORITE = "favorite";
        String IS_VALID = "isValid";
        String OBSTACLES = "obstacles";
    }

    public static final String CONTENT_URI_BASE = "content://de.lannedor.skate.spots.ui.provider";
    public static final String AUTHORITY = "de.lannedor.skate.spots.ui.provider";
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_BASE + "/" + DB_NAME);

    public DataBase(Context context){
        super(context, DB_NAME,
                null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Columns are created in the order the cursor readers in DataSource index them, 0 for id
        // through 13 for obstacles. Adding or reordering a column here shifts every one of those
        // indexes.
        String initSql = "CREATE TABLE " + Tables.SPOTS + "("
                + SpotsColumns.ID  + " TEXT, "
                + SpotsColumns.NAME + " TEXT, "
                + SpotsColumns.DESCRIPTION + " TEXT,"
                + SpotsColumns.IMG_URLS + " TEXT,"
                + SpotsColumns.TYPE + " TEXT,"
                + SpotsColumns.LATITUDE + " TEXT, "
                + SpotsColumns.LONGITUDE + " INTEGER, "
                + SpotsColumns.RATING + " INTEGER, "
                + SpotsColumns.PRICE + " FLOAT, "
                + SpotsColumns.OPENING_HOURS + " TEXT, "
                + SpotsColumns.WEBSITE + " TEXT, "
                + SpotsColumns.FAVORITE + " INTEGER, "
                + SpotsColumns.IS_VALID + " INTEGER, "
                + SpotsColumns.OBSTACLES + " TEXT)";
        sqLiteDatabase.execSQL(initSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any version change drops the table and rebuilds it empty, so every stored spot is lost
        // until data is saved again. That includes favorites, which exist only in this table.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + Tables.SPOTS);
        onCreate(sqLiteDatabase);
    }
}
