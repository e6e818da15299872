package com.obrilio.locationservice;

/**
 * Error codes passed to onError; 0 means success and the rest run from 1 to 18.
 */
public class Errors {
    /** OK, no error */
    public static final int OK = 0;

    /** some parameters are invalid or missing */
    public static final int ERR_PARAMS = 1;

    /** service error */
    public static final int ERR_SERVICE = 2;

    /** service is not initialized */
    public static final int ERR_SERVICE_NOT_INITIALIZED = 3;

    /** wifi is disabled */
    public static final int ERR_WIFI_DISABLED = 4;

    /** device id error */
    public static final int ERR_GET_DEVICE_ID = 5;

    /** connect to server error */
    public static final int ERR_CONN_SERVER = 6;

    /** write to server error */
    public static final int ERR_WRITE_SERVER = 7;

    /** read from server error */
    public static final int ERR_READ_SERVER = 8;

    /** message crc check failed */
    public static final int ERR_CRC = 9;

    /** server is overload */
    public static final int ERR_SERVER_OVERLOAD = 10;

    /** server is down */
    public static final int ERR_SERVER_DOWN = 11;

    /** location request failed */
    public static final int ERR_LOCATION_REQ_FAIL = 12;

    /** server unknown error */
    public static final int UNKNOWN_SERVER_ERR = 13;

    /** wrong device */
    public static final int ERR_WRONG_DEVICE = 14;

    /** sequence id error */
    public static final int ERR_SEQ_ID = 15;

    /** terminated by server */
    public static final int ERR_TERMINATED_BY_SERVER = 16;

    /** connection lost */
    public static final int ERR_CONN_LOST = 17;

    /** receiver crashed */
    public static final int ERR_CRASH = 18;

}
