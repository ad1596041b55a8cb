package com.talvetor.xhafe.earthquake.objects;

/**
 * Class to convert string in array JSON
 */
public class NearbyCities {
    /**
     * Each entry wraps contents, whose nearby-cities.json key holds a URL.
     */
    public Contents contents;
}
