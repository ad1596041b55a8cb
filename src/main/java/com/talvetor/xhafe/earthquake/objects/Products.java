package com.talvetor.xhafe.earthquake.objects;

import com.google.gson.annotations.SerializedName;

/**
 * Class for convert Near to json object
 */
public class Products {
    /**
     * The hyphenated key cannot be a Java name, so the annotation maps it.
     */
    @SerializedName("nearby-cities")
    public NearbyCities[] nearbyCities;
}
