package com.evdalio.codeweavers.carsecure;

/**
 * State shared by the app's classes.
 */
public class StaticVariables {
    /**
     * True while the Bluetooth link to the car module is up.
     */
    public static boolean ConnectedBool = false;
    /**
     * Bluetooth address of the paired car module, null until LoadingActivity finds it.
     */
    public static String deviceAddress = null;
}
