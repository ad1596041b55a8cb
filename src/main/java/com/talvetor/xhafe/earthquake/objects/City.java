package com.talvetor.xhafe.earthquake.objects;

/**
 * Auxiliary class for converting cities JSON to json object
 */
public class City {
    /**
     * Population, distance and direction are kept as text, not as numbers.
     */
    public String name;
    public String population;
    public String distance;
    public String direction;

    public double latitude;
    public double longitude;
}
