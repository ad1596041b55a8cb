/*
 * Holds the display fields of a pushed notification, all as plain strings.
 */
package com.talvetor.xhafe.earthquake.objects;

public class Notification {
    public String title;
    public String body;
    public String icon;
    public String sound;
    public String click_action;
    public String color;
}
