/*
 * Checks the rules behind the user actions, at their edges. Replies are fed straight into
 * MainActivity.messageHandler, or the connect broadcast is resent by hand, so each rule can be
 * tested without a real reply or reconnect. PrefManager is read back to see what MainActivity
 * stored.
 */
package com.evdalio.codeweavers.carsecure;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules that those user actions rest on: receiving, arming, the password, the settings line,
 * the connection and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    PrefManager prefManager;

    @Before
    public void setUp() {
        // 80% and not charging is above the default 20% limit, so arming is allowed unless a test
        // changes the battery.
        Phone.setUp(80, false);
        prefManager = new PrefManager(RuntimeEnvironment.getApplication());
    }

    static void receive(String chunk) {
        // Skips the socket and the reading thread: the chunk goes to the handler just as the
        // reading thread would post it, and idle(10) lets it run.
        MainActivity.messageHandler.obtainMessage(0, chunk).sendToTarget();
        Phone.idle(10);
    }

    @Test
    public void receivedRepliesAndPassword() {
        MainActivity activity = Phone.launch().get();
        // #$ON alone stores nothing. Once N# arrives, the reply $ONN# is complete and security is
        // on.
        receive("#$ON");
        assertFalse(prefManager.isSecurityOn());
        receive("N#");
        assertTrue(prefManager.isSecurityOn());
        // One chunk can carry two replies, handled in order: $OFF# switches security off, and
        // $RECEIVED# shows the snackbar.
        receive("$OFF#$RECEIVED#");
        assertFalse(prefManager.isSecurityOn());
        assertEquals("Settings Successfully Applied",
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // A password is taken from between % and *. Without the * the stored value stays NNNNNN,
        // and the split %5678* case shows that chunks are joined here too.
        receive("$CONNECT#%99");
        assertEquals("NNNNNN", prefManager.getPassword());
        receive("$CONNECT#%1234*");
        assertEquals("1234", prefManager.getPassword());
        receive("$CONNECT#");
        receive("%5678*");
        assertEquals("5678", prefManager.getPassword());
    }

    @Test
    public void armingRules() throws Exception {
        MainActivity activity = Phone.connected();
        // A 500 ms hold is too short: nothing is sent and the progress bar is still at 0.
        Phone.hold(activity, 500);
        assertEquals("", Phone.sent(activity));
        assertEquals(0, activity.progressBar.getProgress());

        // 20% equals the limit and is not below it, so arming goes ahead. With no reply within 5
        // s, the failure dialog shows.
        Phone.battery(20, false);
        Phone.hold(activity, 1100);
        assertEquals("^A1B1#", Phone.sent(activity));
        Phone.idle(5000);
        assertTrue(Phone.dialogText().contains("Operation Unsuccessful"));

        // Sending the arm command already saved security as on, so it is reset here to get the arm
        // command again. 10% is below the limit, but charging allows arming.
        prefManager.setSecurityOn(false);
        Phone.battery(10, true);
        Phone.hold(activity, 1100);
        assertEquals("^A1B1#", Phone.sent(activity));
    }

    /** The broadcast that CarConnection sends after each connect, then the 3 s send delay. */
    static void changeFltBtnColor() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("ChangeFltBtnColor"));
        Phone.idle(3100);
    }

    @Test
    public void settingsLineRules() throws Exception {
        MainActivity activity = Phone.connected();
        Phone.idle(3000);
        assertEquals("", Phone.sent(activity));

        UserActionsTest.saveSettings("85", "", true);
        changeFltBtnColor();
        // The limit 85 is sent as two digits, and Reset1 brings up the restart dialog.
        assertEquals("[Sett1][85][AT+PSWD=NNNNNN][Reset1]", Phone.sent(activity));
        assertTrue(Phone.dialogText().contains("Application restart required!!"));

        UserActionsTest.saveSettings("7", "", false);
        changeFltBtnColor();
        // 7 is zero-padded to 07. With Reset0 no restart dialog appears, and 6 s without
        // $RECEIVED# brings up Setting Not Applied!.
        assertEquals("[Sett1][07][AT+PSWD=NNNNNN][Reset0]", Phone.sent(activity));
        assertFalse(Phone.dialogText().contains("Application restart required!!"));
        Phone.idle(6000);
        assertTrue(Phone.dialogText().contains("Setting Not Applied!"));
    }

    @Test
    public void settingsWaitWhileNotConnectedAndHoldTheBackKey() {
        UserActionsTest.saveSettings("7", "", false);
        // With no address and no bonded device, connect cannot proceed, and the pending settings
        // must survive until a later connect.
        StaticVariables.deviceAddress = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>());
        MainActivity activity = Phone.launch().get();
        activity.connectButton.performClick();
        Phone.idle(10);
        assertFalse(Phone.dialogText().contains("Applying Settings"));
        assertTrue(prefManager.isSettingsChanged());

        Phone.setUp(80, false);
        activity = Phone.connected();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedConnectStillClosesTheDialog() {
        MainActivity activity = Phone.launch().get();
        // Set after launch so that the 2 s connect uses it. getRemoteDevice rejects it, and the
        // dialog must still close.
        StaticVariables.deviceAddress = "not an address";
        Phone.idle(2000);
        Phone.waitUntil(UserActionsTest.dialogGone(activity.connectingProgressDialog));
        assertEquals("Connect to device", activity.connectButton.getText().toString());
        assertFalse(activity.secureButton.isEnabled());
    }

    @Test
    public void noBluetoothAdapterClosesTheScreen() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity activity = Phone.launch().get();
        Phone.idle(2000);
        assertEquals("Fatal Error - Bluetooth Not supported. Aborting.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsScreenRefusesAnEmptyLimit() {
        // The empty limit fails validation before any write, so the password 55 is not stored
        // either.
        UserActionsTest.saveSettings("", "55", false);
        assertEquals(20, prefManager.getLowBatteryLimit());
        assertEquals("NNNNNN", prefManager.getPassword());
        assertFalse(prefManager.isSettingsChanged());
    }
}
