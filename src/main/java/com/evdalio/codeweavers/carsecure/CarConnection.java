/*
 * Runs one serial Bluetooth link to the address held in StaticVariables.deviceAddress. connect()
 * opens the socket on a worker thread, sets StaticVariables.ConnectedBool, and broadcasts
 * afterwards whether it succeeded or failed. On success a second thread reads chunks and posts
 * each one to MainActivity.messageHandler. sendCommand() and sendSettings() write through the same
 * socket field, and disconnect() closes it, which also ends the read loop.
 */
package com.evdalio.codeweavers.carsecure;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The serial (RFCOMM) link to the car's security module. Received text goes to
 * MainActivity.messageHandler; every connect attempt ends with the "ChangeFltBtnColor" broadcast.
 */
public class CarConnection {
    private static final String logTag = "CarConnection";
    /**
     * The service record that the socket looks up on the remote device to find its channel.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Context context;
    /**
     * Set only after connect() succeeds and never cleared by disconnect(), so a closed socket
     * stays here; that is why sendCommand() also checks isConnected(). Tests read this field
     * directly.
     */
    BluetoothSocket socket;

    public CarConnection(Context context) {
        this.context = context;
        // MainActivity sends "DisconnectConfirm" when the link drops.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnect();
            }
        }, new IntentFilter("DisconnectConfirm"));
    }

    /**
     * Opens the link to StaticVariables.deviceAddress off the main thread.
     */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any of these throws and lands in the catch below: a missing adapter, a null
                    // or malformed address, or a refused connection. The broadcast after the catch
                    // still goes out.
                    BluetoothSocket newSocket = BluetoothAdapter.getDefaultAdapter()
                            .getRemoteDevice(StaticVariables.deviceAddress)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    newSocket.connect();
                    socket = newSocket;
                    StaticVariables.ConnectedBool = true;
                    startReading(newSocket.getInputStream());
                } catch (Exception e) {
                    Log.d(logTag, "connect: failed " + e.getMessage());
                    StaticVariables.ConnectedBool = false;
                }
                // The flag is set first: MainActivity reads it when this broadcast arrives.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ChangeFltBtnColor"));
            }
        }).start();
    }

    private void startReading(final InputStream inputStream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each read returns whatever has arrived, up to 256 bytes. One reply such as $ONN#
                // may therefore come as $ON and then N#, and MainActivity joins the chunks.
                byte[] buffer = new byte[256];
                try {
                    int count;
                    // The loop ends at end of stream, or with an IOException once disconnect()
                    // closes the socket.
                    while ((count = inputStream.read(buffer)) != -1) {
                        MainActivity.messageHandler.obtainMessage(0, new String(buffer, 0, count)).sendToTarget();
                    }
                } catch (IOException e) {
                    Log.d(logTag, "reading stopped: " + e.getMessage());
                }
            }
        }).start();
    }

    public void sendCommand(String command) {
        // Reads the field once, so the null check and both writes use the same socket even if
        // connect() replaces it in the meantime.
        BluetoothSocket current = socket;
        if (current == null || !current.isConnected()) {
            Log.d(logTag, "sendCommand: no link, not sent: " + command);
            return;
        }
        try {
            current.getOutputStream().write(command.getBytes());
            current.getOutputStream().flush();
        } catch (IOException e) {
            Log.d(logTag, "sendCommand: " + e.getMessage());
        }
    }

    public void sendSettings(String settings) {
        sendCommand(settings);
    }

    /**
     * Closes the socket, which also ends the reading thread.
     */
    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.d(logTag, "disconnect: " + e.getMessage());
        }
    }
}
