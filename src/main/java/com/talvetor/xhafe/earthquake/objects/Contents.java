package com.talvetor.xhafe.earthquake.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Auxiliary class for converting NearbyJSON to json object
 */
public class Contents {
    /**
     * This JSON key is not a valid Java name, so the annotation maps it.
     */
    @SerializedName("nearby-cities.json")
    public NearbyJSON nearbyJSON;
}
