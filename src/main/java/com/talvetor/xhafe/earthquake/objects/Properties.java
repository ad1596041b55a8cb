/*
 * Holds the products object, one level of the nearby-cities response.
 */
package com.talvetor.xhafe.earthquake.objects;

public class Properties {
    public Products products;
}
