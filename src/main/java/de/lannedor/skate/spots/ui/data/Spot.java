/*
 * Data holder for one skate spot, filled by Gson using the annotated JSON keys and by DataSource
 * from database rows.
 */
package de.lannedor.skate.spots.ui.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Spot {
    @SerializedName("id")
    public String id;

    @SerializedName("type")
    public Type type;
    /**
     * Stored by constant name and mapped by that name to SpotMapItem.Type, so renaming a constant
     * turns rows saved under the old name into Unkown.
     */
    public enum Type{
        Unkown, Hall, Shop, Park, Street
    }

    @SerializedName("name")
    public String name;

    @SerializedName("desc")
    public String description;

    @SerializedName("img_urls")
    public String[] imgUrls;

    @SerializedName("lat")
    public double latitude;

    @SerializedName("lon")
    public double longitude;

    @SerializedName("rating")
    public float rating;

    @SerializedName("fav")
    public boolean isFavorite;

    @SerializedName("price")
    public float price;

    @SerializedName("open_hrs")
    public String openingHours;

    @SerializedName("web")
    public String website;

    @SerializedName("is_valid")
    public boolean isValid;

    /**
     * Saved as comma-joined constant names; names that match no constant are dropped on read.
     */
    public enum Obstacles{
        FlatRail,
        HangRail,
        Ledge,
        Stairs,
        Wallride,
        ManualPad,
        Gap,
        Bank,
        Pyramide,
        Funbox,
        QuarterPipe,
        MiniRamp,
        HalfPipe,
        Bowl,
        Curb
    }

    @SerializedName("obstacles")
    public ArrayList<Obstacles> obstacles;

    /**
     * Spots are equal when their ids match, and the contains check in saveRawData relies on this.
     */
    @Override
    public boolean equals(Object obj){
        Spot spot = (Spot) obj;
        return spot.id.equals(this.id);
    }

}
