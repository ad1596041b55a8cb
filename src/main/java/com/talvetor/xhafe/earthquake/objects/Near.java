/*
 * Wraps the properties object of a nearby-cities lookup response.
 */
package com.talvetor.xhafe.earthquake.objects;

/**
 * Near class
 */
public class Near {
    public Properties properties;
}
