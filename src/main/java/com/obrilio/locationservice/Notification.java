package com.obrilio.locationservice;

/**
 * notification code
 */
public class Notification {

    /** poor network connection. */
    public static final int POOR_CONNECTION = 1;

}
