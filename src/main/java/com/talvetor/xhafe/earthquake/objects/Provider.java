/*
 * Holds the array of feature records parsed from an earthquake feed.
 */
package com.talvetor.xhafe.earthquake.objects;

public class Provider {
    public Features[] features;
}
