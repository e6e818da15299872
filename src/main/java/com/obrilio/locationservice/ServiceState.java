package com.obrilio.locationservice;

/**
 * indoor location service state
 */
public class ServiceState {

    /** connecting */
    public static final int CONNECTING = 1;

    /** connected */
    public static final int CONNECTED = 2;

    /** location requesting */
    public static final int LOC_REQUESTING = 3;

    /** location requested */
    public static final int LOC_REQUESTED = 4;

}
