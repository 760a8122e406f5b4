/*
 * Entry screen that stores a Bluetooth address in StaticVariables.deviceAddress, then hands over
 * to MainActivity and closes itself without showing anything.
 */
package com.evdalio.codeweavers.carsecure;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

/**
 * The launcher. Takes the address of the paired car module (the first bonded device) and opens
 * MainActivity, which also handles a phone without Bluetooth or without a paired device.
 */
public class LoadingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or no bonded device the address stays as it was, and MainActivity still
        // opens.
        if (adapter != null) {
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            if (bondedDevices != null && !bondedDevices.isEmpty()) {
                // Set iteration order is unspecified, so with several bonded devices it is not
                // fixed which one is taken.
                StaticVariables.deviceAddress = bondedDevices.iterator().next().getAddress();
            }
        }
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps this screen off the back stack.
        finish();
    }
}
