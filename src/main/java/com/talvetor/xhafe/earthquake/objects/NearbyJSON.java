package com.talvetor.xhafe.earthquake.objects;

/**
 * Auxiliary class for converting Near to json object
 */
public class NearbyJSON {
    /**
     * Only the url field is mapped from this object.
     */
    public String url;
}
