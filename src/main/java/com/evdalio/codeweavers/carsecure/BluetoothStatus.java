/*
 * Caches whether a Bluetooth adapter exists and is enabled. checkStatus() refreshes the cache and
 * isBluetoothOn() reads it, so a caller must call checkStatus() first to get a current answer.
 */
package com.evdalio.codeweavers.carsecure;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

/**
 * Remembers whether the phone's Bluetooth was on at the last check.
 */
public class BluetoothStatus {
    private boolean bluetoothOn = false;

    public BluetoothStatus(Activity activity) {
    }

    public void checkStatus() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A phone with no adapter counts as off.
        bluetoothOn = adapter != null && adapter.isEnabled();
    }

    /**
     * True only when, at the last checkStatus(), an adapter existed and was on.
     */
    public boolean isBluetoothOn() {
        return bluetoothOn;
    }
}
