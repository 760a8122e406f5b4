/*
 * Drives each user action end to end. The app is launched through LoadingActivity and the link
 * comes up over Robolectric's shadow socket. Each test then holds the secure button, lets the car
 * reply through Phone, saves settings on SettingsActivity or picks drawer items. It checks what
 * was sent, what was stored in PrefManager and what was shown. saveSettings and dialogGone are
 * shared with RulesTest.
 */
package com.evdalio.codeweavers.carsecure;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each thing a user does, driven as a user would through the launcher and MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActionsTest {
    Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every test gets fresh statics, a paired car module and an 80% battery. Tests that need
        // another battery call setUp again.
        Phone.setUp(80, false);
    }

    static int color(TextView button) {
        // Assumes the button background is a plain ColorDrawable; any other drawable makes the
        // cast throw.
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    static int drawableId(android.graphics.drawable.Drawable drawable) {
        // Robolectric's shadow records which resource id a drawable was loaded from, so images can
        // be compared by id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    static BooleanSupplier dialogGone(final android.app.Dialog dialog) {
        // Used with Phone.waitUntil, which polls it while the reading thread delivers a reply.
        return new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !dialog.isShowing();
            }
        };
    }

    @Test
    public void startShowsTheMainScreen() {
        // Before any connect: the English title image, a grey connect button, and a secure button
        // that is disabled and dimmed to 40% opacity.
        MainActivity activity = Phone.launch().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getLogo());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals("disabled_text_english", Phone.imageName(activity));
        assertEquals("Connect to device", activity.connectButton.getText().toString());
        assertEquals(context.getResources().getColor(R.color.grey_floating_button), color(activity.connectButton));
        assertFalse(activity.secureButton.isEnabled());
        assertEquals(0.4f, activity.secureButton.getAlpha(), 0.01);
    }

    @Test
    public void connectBringsTheLinkUpAndSwitchesBluetoothOn() {
        // Bluetooth starts off, and the test expects connect to switch it on before the link comes
        // up.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = Phone.connected();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Connected", activity.connectButton.getText().toString());
        assertEquals(context.getResources().getColor(R.color.colorConnectBtn), color(activity.connectButton));
        assertFalse(activity.connectingProgressDialog.isShowing());
    }

    @Test
    public void armSendsTheCommandAndTheCarConfirms() throws Exception {
        MainActivity activity = Phone.connected();
        // 1.1 s is long enough to arm. The command is sent, the phone vibrates, and security is
        // saved as on before the car answers.
        Phone.hold(activity, 1100);
        assertEquals("^A1B1#", Phone.sent(activity));
        assertTrue(Phone.dialogText().contains("Processing"));
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(new PrefManager(context).isSecurityOn());
        // The car's $ONN# confirmation closes the processing dialog and switches the image and the
        // button to the active state.
        Phone.carSays(activity, "$ONN#");
        Phone.waitUntil(dialogGone(activity.waitProgressDialog));
        assertEquals("active_text_english", Phone.imageName(activity));
        assertEquals(R.drawable.enabled, drawableId(activity.secureButton.getBackground()));
    }

    @Test
    public void disarmSendsTheCommandAndTheCarConfirms() throws Exception {
        // With security saved as on, the same hold disarms and sends ^A0B0# instead.
        new PrefManager(context).setSecurityOn(true);
        MainActivity activity = Phone.connected();
        Phone.hold(activity, 1100);
        assertEquals("^A0B0#", Phone.sent(activity));
        Phone.carSays(activity, "$OFF#");
        Phone.waitUntil(dialogGone(activity.waitProgressDialog));
        assertEquals("disabled_text_english", Phone.imageName(activity));
        assertEquals(R.drawable.disabled, drawableId(activity.secureButton.getBackground()));
    }

    @Test
    public void lowBatteryBlocksArming() throws Exception {
        // 19% without charging is below the default limit of 20. Nothing is sent, and the alert
        // names the limit.
        Phone.setUp(19, false);
        MainActivity activity = Phone.connected();
        Phone.hold(activity, 1100);
        assertEquals("", Phone.sent(activity));
        assertTrue(Phone.dialogText().contains("Low Battery Alert!"));
        assertTrue(Phone.dialogText().contains("below 20%"));
        assertFalse(new PrefManager(context).isSecurityOn());
    }

    @Test
    public void receivingJoinsChunksUntilTheTerminator() throws Exception {
        final MainActivity activity = Phone.connected();
        // The reply arrives in two reads 100 ms apart and takes effect after N# completes it.
        Phone.carSays(activity, "$ON");
        Phone.idle(100);
        Phone.carSays(activity, "N#");
        Phone.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return new PrefManager(context).isSecurityOn();
            }
        });
        assertEquals("active_text_english", Phone.imageName(activity));
    }

    @Test
    public void passwordFromTheCarIsSaved() throws Exception {
        MainActivity activity = Phone.connected();
        // The password between % and * is stored once the reading thread delivers it, hence the
        // polling.
        Phone.carSays(activity, "$CONNECT#%1234*");
        Phone.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return new PrefManager(context).getPassword().equals("1234");
            }
        });
    }

    static void saveSettings(String limit, String password, boolean reset) {
        // setupActivity runs onCreate, so the fields are bound and prefilled before being
        // overwritten. Clicking save runs the same validation a user would hit.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.batteryLimitInput.setText(limit);
        settings.passwordInput.setText(password);
        settings.resetCheckBox.setChecked(reset);
        settings.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void settingsScreenStoresTheSettings() {
        // With valid input, all three values are stored and the flag marks them for sending.
        saveSettings("7", "1234", true);
        PrefManager prefManager = new PrefManager(context);
        assertEquals(7, prefManager.getLowBatteryLimit());
        assertEquals("1234", prefManager.getPassword());
        assertTrue(prefManager.isResetEnabled());
        assertTrue(prefManager.isSettingsChanged());
    }

    @Test
    public void savedSettingsAreSentAtTheNextConnect() throws Exception {
        saveSettings("7", "1234", false);
        // Connecting with pending settings shows Applying Settings. 3 s later the line goes out
        // with the new password and the flag is cleared. This case also shows the restart dialog,
        // and $RECEIVED# then brings the success snackbar.
        MainActivity activity = Phone.connected();
        assertTrue(Phone.dialogText().contains("Applying Settings"));
        Phone.idle(3000);
        assertEquals("[Sett1][07][AT+PSWD=1234][Reset0]", Phone.sent(activity));
        assertFalse(new PrefManager(context).isSettingsChanged());
        assertTrue(Phone.dialogText().contains("Application restart required!!"));
        Phone.carSays(activity, "$RECEIVED#");
        Phone.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
                return snackbar != null && snackbar.getText().toString().equals("Settings Successfully Applied");
            }
        });
    }

    @Test
    public void languageSwitchesAndIsRemembered() {
        // Choosing Urdu from the drawer swaps the title image, the connect button text and the two
        // check icons.
        MainActivity activity = Phone.connected();
        Menu menu = activity.navigationView.getMenu();
        menu.performIdentifierAction(R.id.urdu, 0);
        assertEquals("disabled_text_urdu", Phone.imageName(activity));
        assertEquals("\u0631\u0627\u0628\u0637\u06c1 \u0645\u0646\u0633\u0644\u06a9 \u06be\u06d2", activity.connectButton.getText().toString());
        assertEquals(R.drawable.ic_check_box_24dp, drawableId(menu.findItem(R.id.urdu).getIcon()));
        assertEquals(R.drawable.ic_check_box_outline_blank_24dp, drawableId(menu.findItem(R.id.english).getIcon()));
        // A fresh launch still shows the Urdu image and check, so the choice outlives the screen.
        MainActivity next = Phone.launch().get();
        assertEquals("disabled_text_urdu", Phone.imageName(next));
        assertEquals(R.drawable.ic_check_box_24dp, drawableId(next.navigationView.getMenu().findItem(R.id.urdu).getIcon()));
    }

    @Test
    public void drawerOpensEachScreen() {
        MainActivity activity = Phone.launch().get();
        // The two arrays are parallel: each drawer id must open the screen class at the same
        // index.
        int[] ids = {R.id.settings, R.id.faqs, R.id.contact, R.id.other_smart_devices, R.id.about};
        @SuppressWarnings("unchecked")
        Class<? extends Activity>[] screens = new Class[]{SettingsActivity.class, FAQsActivity.class, ContactActivity.class,
                OtherDevicesActivity.class, UnicornDevicesActivity.class};
        for (int i = 0; i < ids.length; i++) {
            activity.navigationView.getMenu().performIdentifierAction(ids[i], 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i], intent).setup().get();
            // The settings screen is recognised by its save button, and the text screens by the
            // shared info_text view.
            assertNotNull(screen.findViewById(i == 0 ? R.id.save_button : R.id.info_text));
        }
        activity.navigationView.getMenu().performIdentifierAction(R.id.facebook_icon, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("fb://"));
    }

    @Test
    public void linkDropGreysTheButtons() {
        MainActivity activity = Phone.connected();
        // A drop from another device is ignored. Only the car's address resets the buttons and
        // closes the socket.
        aclDisconnected(activity, "66:77:88:99:AA:BB");
        assertTrue(activity.secureButton.isEnabled());
        aclDisconnected(activity, Phone.CAR_ADDRESS);
        assertEquals("Connect to device", activity.connectButton.getText().toString());
        assertEquals(context.getResources().getColor(R.color.grey_floating_button), color(activity.connectButton));
        assertFalse(activity.secureButton.isEnabled());
        assertFalse(activity.carConnection.socket.isConnected());
    }

    static void aclDisconnected(MainActivity activity, String address) {
        // The broadcast carries the device, so MainActivity can compare its address with the
        // car's.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
        Phone.idle(10);
    }

    @Test
    public void leavingClosesTheDrawerFirstThenDisconnects() {
        ActivityController<MainActivity> controller = Phone.launch();
        MainActivity activity = controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation. The back key must first start closing the
        // drawer, seen as STATE_SETTLING, instead of finishing the screen.
        drawer.openDrawer(GravityCompat.START, false);
        final int[] drawerState = {-1};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        activity.onBackPressed();
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        assertFalse(activity.isFinishing());
        // With the drawer closed, back finishes the screen.
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        controller = Phone.connect(Phone.launch());
        activity = controller.get();
        // Pausing a connected screen closes the socket, and destroying it switches Bluetooth off.
        controller.pause();
        assertFalse(activity.carConnection.socket.isConnected());
        controller.destroy();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
