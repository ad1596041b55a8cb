package com.talvetor.xhafe.earthquake.objects;

/**Represents a cloud message with earthquake parameters required*/

public class Message {
    /**
     * The earthquake payload and the display fields arrive as separate objects.
     */
    public ENSAlert message;
    public Notification notification;
}
