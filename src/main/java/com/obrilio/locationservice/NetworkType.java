/*
 * Bit flags: TYPE_MOBILE is TYPE_WIFI shifted left, value 2.
 */
package com.obrilio.locationservice;

/**
 * network type
 */
public class NetworkType {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = TYPE_WIFI << 1;
}
