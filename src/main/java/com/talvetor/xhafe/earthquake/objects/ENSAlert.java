/*
 * Holds a pushed alert's action, statement and one feature record.
 */
package com.talvetor.xhafe.earthquake.objects;

public class ENSAlert {
    public String action;
    public String statement;
    public Features data;
}
