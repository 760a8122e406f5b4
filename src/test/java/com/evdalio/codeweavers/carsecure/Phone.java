/*
 * Test helper that prepares Robolectric's Bluetooth adapter and battery broadcast, starts the app
 * through LoadingActivity, and drives MainActivity. Work on the main looper runs by advancing its
 * clock. The app's socket threads are real, so waitUntil polls until they finish. The car's side
 * of the link is the shadow socket's input feeder and output sink.
 */
package com.evdalio.codeweavers.carsecure;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.PipedInputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper that plays the phone under Robolectric (Bluetooth with the paired car module, a
 * battery reading, the launcher, touches, time) and the car module's end of the socket.
 */
class Phone {
    /**
     * This is the only bonded device after setUp, so LoadingActivity always picks this address.
     */
    static final String CAR_ADDRESS = "00:11:22:33:44:55";

    /**
     * The static fields persist between tests in the same run, so they are reset here before each
     * scenario.
     */
    static void setUp(int batteryLevel, boolean charging) {
        StaticVariables.ConnectedBool = false;
        StaticVariables.deviceAddress = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(adapter.getRemoteDevice(CAR_ADDRESS))));
        battery(batteryLevel, charging);
    }

    /** The phone's sticky battery reading. */
    static void battery(int batteryLevel, boolean charging) {
        // The scale is 100, so the level is the percentage itself: 19 reads as 19%.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", batteryLevel).putExtra("scale", 100).putExtra(BatteryManager.EXTRA_STATUS,
                        charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /** Starts the app from its launcher, which opens MainActivity. */
    static ActivityController<MainActivity> launch() {
        LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
        // LoadingActivity finishes in onCreate after starting MainActivity. That captured intent
        // is replayed here into a full MainActivity lifecycle.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(loading).getNextStartedActivity()).setup();
    }

    /** Launches the app and lets the 2 s connect bring the link up. */
    static MainActivity connected() {
        return connect(launch()).get();
    }

    /** Lets the 2 s connect of a started MainActivity bring the link up. */
    static ActivityController<MainActivity> connect(ActivityController<MainActivity> controller) {
        final MainActivity activity = controller.get();
        // Advancing the clock by 2 s fires MainActivity's delayed connect. The socket itself then
        // opens on CarConnection's thread.
        idle(2000);
        waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Both must hold: the socket field is set, and the connecting dialog has been
                // dismissed.
                return activity.carConnection.socket != null && !activity.connectingProgressDialog.isShowing();
            }
        });
        return controller;
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper while the app's Bluetooth threads work, until done or 5 s. */
    static void waitUntil(BooleanSupplier done) {
        // Up to 500 rounds of 10 ms, about 5 s in all. Sleeping lets the background threads
        // progress, and idle() runs whatever they posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    static ShadowBluetoothSocket car(MainActivity activity) {
        return shadowOf(activity.carConnection.socket);
    }

    /** The car module sends text, and the app's reading thread hands it to MainActivity. */
    static void carSays(MainActivity activity, String text) throws IOException {
        car(activity).getInputStreamFeeder().write(text.getBytes());
        car(activity).getInputStreamFeeder().flush();
    }

    /** What the app has written to the car module since the last call. */
    static String sent(MainActivity activity) throws IOException {
        // Reads only what is already available, so the call does not wait for more bytes. The
        // bytes are consumed, so a later call returns only newer writes.
        PipedInputStream sink = car(activity).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    /** Holds the secure button for ms, then lets go. */
    static void hold(MainActivity activity, long ms) {
        // The up event's time is ms, and the looper clock is advanced by ms in between, so
        // MainActivity sees a press of that length.
        activity.secureButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(ms);
        activity.secureButton.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The texts of the latest dialog while it shows, else "". */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        // A dismissed latest dialog yields an empty string, so contains() checks fail once the
        // dialog is gone.
        if (dialog != null && dialog.isShowing()) {
            collectText(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // Each visible TextView, buttons included, adds its text followed by a |. Other view
        // groups are walked recursively, and hidden TextViews are skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static String imageName(MainActivity activity) {
        // Maps the title image's drawable back to its resource entry name, such as
        // disabled_text_english.
        return activity.getResources().getResourceEntryName(shadowOf(activity.titleImage.getDrawable()).getCreatedFromResId());
    }
}
