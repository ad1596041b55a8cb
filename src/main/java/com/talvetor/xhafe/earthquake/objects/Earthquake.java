/*
 * Represents one earthquake as public fields, filled either by Gson from feeds that use differing
 * key names or directly by the three constructors. It is Parcelable so it can be passed between
 * Android components through CREATOR and writeToParcel. The fields distanceFromUser and
 * updateMills are not written to the parcel, so a copy rebuilt from one has them at their default
 * values.
 */
package com.talvetor.xhafe.earthquake.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**It represents an earthquake*/

public class Earthquake implements Parcelable {
    /**
     * Gson reads the id from the key idm, or from unid when that is the key present. The other
     * SerializedName fields pair a main key with an alternate in the same way.
     */
    @SerializedName(value = "idm", alternate = "unid")
    public String id;
    public double mag;
    public String mag_string;
    @SerializedName(alternate = "flynn_region", value = "place")
    public String place;
    public double lat;
    public double lon;
    @SerializedName(alternate = "depth", value = "ipo")
    public String ipo;
    @SerializedName("dmin")
    public String dmin;
    @SerializedName(value = "updated", alternate = "lastupdate")
    public String updateTime;
    @SerializedName("time")
    public String timeString;
    /**
     * No constructor here sets this field, and it is not carried through the parcel.
     */
    public long updateMills;
    public long timeMills;
    public String distanceFromUser;
    @SerializedName("detail")
    public String detailURL;
    public String provider;
    public String dateFormat;

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; newArray returns a typed array of
     * the requested size.
     */
    public static final Creator<Earthquake> CREATOR = new Creator<Earthquake>() {
        @Override
        public Earthquake createFromParcel(Parcel in) {
            return new Earthquake(in);
        }

        @Override
        public Earthquake[] newArray(int size) {
            return new Earthquake[size];
        }
    };

    /**
     * Here depth comes before lat and lon, while the second constructor takes place, time and
     * update first. Many of the parameters are Strings, so swapped arguments still compile. The
     * value correctMills is stored as timeMills.
     */
    public Earthquake(String id, double magnitude, String mag_string, String depth, double lat, double lon,
                      String place, String time, String update, String dmin, String detailURL, String sig, String unid,
                      String provider,String dateFormat,long correctMills) {
        this.id = id;
        this.mag = magnitude;
        this.mag_string = mag_string;
        this.ipo = depth;
        this.lat = lat;
        this.lon = lon;
        this.place = place;
        this.timeString = time;
        this.updateTime = update;
        this.dmin = dmin;
        this.detailURL = detailURL;
        this.provider = provider;
        this.dateFormat = dateFormat;
        this.timeMills = correctMills;
    }

    public Earthquake(String id, double magnitude, String mag_string,
                      String place, String time, String update, double lat, double lon,
                      String depth, String dmin, String detailURL, String provider,
                      String dateFormat,long correctMills) {
        this.id = id;
        this.mag = magnitude;
        this.mag_string = mag_string;
        this.place = place;
        this.lat = lat;
        this.lon = lon;
        this.ipo = depth;
        this.timeString = time;
        this.updateTime = update;
        this.dmin = dmin;
        this.detailURL = detailURL;
        this.provider = provider;
        this.dateFormat = dateFormat;
        this.timeMills = correctMills;
    }

    /**
     * This constructor leaves updateTime and detailURL null.
     */
    public Earthquake(String id, double magnitude, String mag_string, String place,
                      String time, double lat, double lon, String depth, String dmin, String provider,
                      String dateFormat,long correctMills) {
        this.id = id;
        this.mag = magnitude;
        this.mag_string = mag_string;
        this.place = place;
        this.lat = lat;
        this.lon = lon;
        this.ipo = depth;
        this.timeString = time;
        this.dmin = dmin;
        this.provider = provider;
        this.dateFormat = dateFormat;
        this.timeMills = correctMills;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering either side
     * without the other shifts every later value, for example reading place into timeString.
     */
    private Earthquake(Parcel in) {
        id = in.readString();
        mag = in.readDouble();
        mag_string = in.readString();
        place = in.readString();
        timeString = in.readString();
        updateTime = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        ipo = in.readString();
        dmin = in.readString();
        detailURL = in.readString();
        provider = in.readString();
        dateFormat = in.readString();
        timeMills = in.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Any of these Strings may be null; writeString and readString carry null through
        // unchanged.
        parcel.writeString(id);
        parcel.writeDouble(mag);
        parcel.writeString(mag_string);
        parcel.writeString(place);
        parcel.writeString(timeString);
        parcel.writeString(updateTime);
        parcel.writeDouble(lat);
        parcel.writeDouble(lon);
        parcel.writeString(ipo);
        parcel.writeString(dmin);
        parcel.writeString(detailURL);
        parcel.writeString(provider);
        parcel.writeString(dateFormat);
        parcel.writeLong(timeMills);
    }

}
