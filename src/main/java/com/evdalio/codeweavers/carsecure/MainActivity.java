/*
 * Runs the main screen of an app that talks to one paired Bluetooth module, whose address is held
 * in StaticVariables. The user connects to it, arms or disarms its security state by holding a
 * button, and pushes saved settings to it. Link state comes from system ACL broadcasts filtered by
 * that address and is kept in the shared StaticVariables.ConnectedBool flag, which the UI refresh
 * methods read. Commands go out through CarConnection. Replies arrive as text chunks on the static
 * messageHandler, are buffered until a '#' terminator and are matched against fixed tokens that
 * update PrefManager and close the waiting dialogs. Each waiting dialog runs a countdown that
 * shows a failure alert if no reply closes it first.
 */
package com.evdalio.codeweavers.carsecure;

import android.animation.ObjectAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * Implements the navigation listener so that taps on drawer items arrive in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static String logTag = "Main";
    ImageView titleImage;
    ProgressBar progressBar;
    ObjectAnimator progressAnimator;
    AlertDialog alertDialog;
    /**
     * Static, so it can be reached without a reference to this activity; it is replaced each time
     * onCreate runs, and only messages whose what is 0 are handled.
     */
    public static Handler messageHandler;
    Button connectButton;
    BluetoothStatus bluetoothStatus;
    PrefManager prefManager;
    boolean securityArmed = false;
    public ImageButton secureButton;
    CarConnection carConnection;
    /**
     * Delay, in milliseconds, before the Bluetooth check and connect attempt that onResume
     * schedules.
     */
    private static int connectDelayMs = 2000;
    private BluetoothAdapter bluetoothAdapter = null;
    IntentFilter aclIntentFilter;
    BluetoothDevice bondedDevice = null;
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.3F);
    int progressDurationMs = 1000;
    /**
     * Ten milliseconds longer than the 1000 ms progress animation, so the bar is full by the time
     * the hold timer fires.
     */
    int holdDurationMs = 1010;
    int tickIntervalMs = 505;
    ProgressDialog waitProgressDialog;
    CountDownTimer dialogTimer;
    ProgressDialog settingsApplyingDialog;
    /**
     * Collects reply chunks across several messages; it is cleared only after a terminated reply
     * has been processed.
     */
    private StringBuilder receivedBuffer = new StringBuilder();
    boolean dataReady = false;
    /**
     * Stays 0 until the first battery reading arrives, then keeps the latest computed percentage.
     */
    int batteryLevel = 0;
    String lastCommand = "aaa";
    /**
     * Four bracketed fields of the settings command: a header, the battery limit, the password and
     * the reset flag. The last one starts at its reset-off value.
     */
    String[] commandParts = {"", "", "", "[Reset0]"};
    NavigationView navigationView;
    Handler delayHandler;

    /**
     * Reacts only to events for the stored module address and keeps StaticVariables.ConnectedBool
     * in step with the ACL link.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Only the car module's own link changes the connection state.
            if (device == null || !device.getAddress().equals(StaticVariables.deviceAddress)) {
                return;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d(logTag, "onReceive: ACTION_FOUND");
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // The flag is set first because updateLabels, called below, reads it to choose the
                // button text.
                StaticVariables.ConnectedBool = true;
                enableSecureButton();
                Log.d(logTag, "onReceive: ACTION_ACL_CONNECTED");
                updateLabels();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(logTag, "onReceive: ACTION_DISCOVERY_FINISHED");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Log.d(logTag, "onReceive: ACTION_ACL_DISCONNECT_REQUESTED");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d(logTag, "onReceive: ACTION_ACL_DISCONNECTED");

                try {
                    // Tells other local listeners that the link dropped; a failure here is only
                    // logged, so the state update below still runs.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("DisconnectConfirm"));
                } catch (Exception e) {
                    Log.d(logTag, "onReceive: Exception is " + e.getMessage());
                }
                StaticVariables.ConnectedBool = false;
                disableSecureButton();
                connectButton.setBackgroundColor(getResources().getColor(R.color.grey_floating_button));
                updateLabels();
            }
        }
    };


    BroadcastReceiver settingsReceiver;
    CountDownTimer timer;
    ProgressDialog connectingProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because most of the following setup reads preferences through it.
        prefManager = new PrefManager(this);
        aclIntentFilter = new IntentFilter();
        aclIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        aclIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        aclIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered for the three ACL actions only; it is unregistered in onDestroy.
        registerReceiver(bluetoothReceiver, aclIntentFilter);
        carConnection = new CarConnection(getBaseContext());
        Log.i(logTag, "Number 1");
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_action_black_horse_1);


        // Collects incoming data until a '#' terminator arrives, then reacts to the known replies
        messageHandler = new Handler() {
            // Runs on the thread that created the handler, so it can touch views directly. Any
            // other message code is ignored.
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    String incomingMessage = (String) msg.obj;
                    receivedBuffer.append(incomingMessage);
                    // The search starts at index 1. For a buffer "$ONN#" the result is 4 and the
                    // chunk is processed. For a lone "#" the result is -1 and the buffer waits for
                    // more.
                    int endOfLineIndex = receivedBuffer.indexOf("#", 1);
                    Log.d(logTag, "handleMessage: endOfLineIndex=" + endOfLineIndex);
                    // Only a '#' after position 0 triggers processing. A buffer that starts with
                    // '#' keeps growing until a later '#' arrives. A buffer ending in "$CONNECT#"
                    // also waits, because the password follows that '#' in a later chunk.
                    if (endOfLineIndex > 0 && !receivedBuffer.toString().endsWith("$CONNECT#")) {
                        String receivedData = receivedBuffer.toString();
                        Log.d(logTag, "handleMessage: data ==" + receivedData);

                        // The token checks do not exclude each other, so a buffer holding both
                        // "$ONN#" and "$RECEIVED#" runs both handlers in this order.
                        if (receivedData.contains("$ONN#")) {
                            Log.d(logTag, "handleMessage: receivedData.contains(on):" + receivedData.contains("$ONN#"));
                            onSecurityOnReply();
                        }
                        if (receivedData.contains("$OFF#")) {
                            Log.d(logTag, "handleMessage: receivedData.contains(off):" + receivedData.contains("$OFF#"));
                            onSecurityOffReply();

                        }
                        if (receivedData.contains("$RECEIVED#")) {
                            Log.d(logTag, "handleMessage: receivedData.contains(received):" + receivedData.contains("$RECEIVED#"));
                            onSettingsApplied();

                        }
                        if (receivedData.contains("$CONNECT#")) {
                            Log.d(logTag, "handleMessage: receivedData.contains(connect):" + receivedData.contains("$CONNECT#"));
                            // storePasswordFromReply reads receivedBuffer directly, so it has to
                            // run before the buffer is cleared below.
                            storePasswordFromReply();

                        }

                        // Cleared after every terminated chunk, even when no token matched, so
                        // unmatched text is dropped and does not leak into the next reply.
                        receivedBuffer.delete(0, receivedBuffer.length());
                    }
                }
            }
        };


        // Must run before the secureButton and navigationView uses below, because findViews
        // assigns those fields.
        findViews();
        bluetoothStatus = new BluetoothStatus(this);
        // Refreshes the cached adapter state that isBluetoothOn reports in the click handler.
        bluetoothStatus.checkStatus();


        // Shows the stored armed image at once, before any link exists.
        if (prefManager.isSecurityOn()) {
            secureButton.setBackgroundResource(R.drawable.disabled);
        }

        // Assigned here, before updateConnectButtonColor and updateLabels read it a few lines
        // down.
        connectButton = findViewById(R.id.connect_btn_id);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts a connection first, when the app is disconnected and an address is known.
                // The connecting dialog opens only when the flag still reads disconnected and the
                // adapter is on.
                onConnectPressed();
                if (!StaticVariables.ConnectedBool && bluetoothStatus.isBluetoothOn()) {
                    sendSavedSettings();
                    showConnectingDialog();

                }
            }
        });

        // Brings colour, enablement and labels in line with the current flag and preferences.
        updateConnectButtonColor();
        updateConnectionUi();
        updateLabels();


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        Log.i(logTag, "Number 2");

        // Installs the press-and-hold handler that arms and disarms.
        setupArmButton();

        // Sets the drawer checkbox icons to match the stored language.
        updateLanguageIcons();


    }

    @Override
    protected void onDestroy() {
        // Switches the whole adapter off, not only this app's link, whenever it was on at
        // teardown.
        if(bluetoothStatus.isBluetoothOn()) {
            bluetoothAdapter.disable();
        }
        unregisterReceiver(bluetoothReceiver);
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        if(bluetoothStatus.isBluetoothOn()) {
            carConnection.disconnect();
        }
        // Assumes onResume has already created connectingProgressDialog through
        // showConnectingDialog.
        if (connectingProgressDialog.isShowing()) {
            connectingProgressDialog.dismiss();
        }
        if (delayHandler != null)
            delayHandler.removeMessages(0);

        // Matches the registration in onResume, so the local receiver is active only while the
        // screen is in the foreground.
        unregisterSettingsReceiver();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.d(logTag, "onResume: isBatteryCharging()=" + isBatteryCharging());
        // The receiver that closes the connecting dialog is registered before that dialog is
        // shown.
        registerSettingsReceiver();
        // Any failure to show the connecting dialog is ignored, and the delayed check below still
        // runs.
        try {
            showConnectingDialog();
        } catch (Exception e) {

        }
        // Returns null on a device with no Bluetooth, a case ensureBluetoothEnabled handles.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        delayHandler = new Handler();
        // After connectDelayMs, turns Bluetooth on if needed, checks its state again and then
        // either sends the user to system settings or connects.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureBluetoothEnabled();
                bluetoothStatus.checkStatus();
                if (!bluetoothStatus.isBluetoothOn()) {
                    if (connectingProgressDialog.isShowing()) {
                        Log.i(logTag, "GoToBluetoothSettings() called in onResume");
                    }
                    // Closes the connecting dialog before leaving, because gotoBluetoothSettings
                    // finishes this activity.
                    connectingProgressDialog.cancel();
                    gotoBluetoothSettings();
                } else if (StaticVariables.deviceAddress != null)
                    carConnection.connect();

            }
        }, connectDelayMs);


    }

    void findViews() {
        secureButton = findViewById(R.id.secureBtn);
        progressBar = findViewById(R.id.circular_progress_bar);
        navigationView = findViewById(R.id.nav_view);
        titleImage = findViewById(R.id.immobilzer_text_imageview);
    }

    /**
     * Grey while disconnected, the connect colour while connected.
     */
    public void updateConnectButtonColor() {
        if (!StaticVariables.ConnectedBool) {
            connectButton.setBackgroundColor(getResources().getColor(R.color.grey_floating_button));
        } else {
            connectButton.setBackgroundColor(getResources().getColor(R.color.colorConnectBtn));
        }
    }

    /**
     * Chooses the language first, then the title image from the security state and the button text
     * from the link state. The escaped strings are the texts used when the Urdu preference is set.
     */
    void updateLabels() {
        if (!prefManager.isUrdu()) {
            if (prefManager.isSecurityOn()) {
                titleImage.setImageResource(R.drawable.active_text_english);
            } else {
                titleImage.setImageResource(R.drawable.disabled_text_english);
            }
            if (!StaticVariables.ConnectedBool) {
                connectButton.setText("Connect to device");
            } else connectButton.setText("Connected");
        } else if (prefManager.isUrdu()) {


            if (prefManager.isSecurityOn()) {
                titleImage.setImageResource(R.drawable.active_text_urdu);
            } else {
                titleImage.setImageResource(R.drawable.disabled_text_urdu);
            }
            if (!StaticVariables.ConnectedBool) {
                connectButton.setText("\u0631\u0627\u0628\u0637\u06c1 \u0645\u0646\u0633\u0644\u06a9 \u06a9\u0631\u06cc\u06ba");
            } else connectButton.setText("\u0631\u0627\u0628\u0637\u06c1 \u0645\u0646\u0633\u0644\u06a9 \u06be\u06d2");
        }
    }

    /**
     * The secure button is usable only while a link exists.
     */
    void updateConnectionUi() {

        if (StaticVariables.ConnectedBool) {
            enableSecureButton();
        } else if (!StaticVariables.ConnectedBool) {
            disableSecureButton();

        }
    }

    /**
     * Full opacity marks the button as usable. The connect button also turns to its connected
     * colour.
     */
    void enableSecureButton() {
        Log.d(logTag, "EnableBtn_Status: called");
        secureButton.setEnabled(true);
        secureButton.setAlpha(1f);
        connectButton.setBackgroundColor(getResources().getColor(R.color.colorConnectBtn));
    }

    /**
     * Dims the secure button to 40% opacity and greys the connect button.
     */
    void disableSecureButton() {
        secureButton.setEnabled(false);
        secureButton.setAlpha(0.4f);
        connectButton.setBackgroundColor(getResources().getColor(R.color.grey_floating_button));
    }


    /**
     * Sets both the button background and the title image for the disarmed look, in the chosen
     * language.
     */
    void showDisabledState() {
        secureButton.setBackgroundResource(R.drawable.disabled);
        if (!prefManager.isUrdu()) {
            titleImage.setImageResource(R.drawable.disabled_text_english);
        } else {
            titleImage.setImageResource(R.drawable.disabled_text_urdu);
        }
    }

    /**
     * Counterpart of showDisabledState for the armed look.
     */
    void showEnabledState() {
        secureButton.setBackgroundResource(R.drawable.enabled);
        if (!prefManager.isUrdu()) {
            titleImage.setImageResource(R.drawable.active_text_english);
        } else {
            titleImage.setImageResource(R.drawable.active_text_urdu);
        }
    }

    /**
     * Changes the visuals only while connected; when disconnected, whatever is shown is left as it
     * is.
     */
    void updateSecureState() {
        if (prefManager.isSecurityOn() && StaticVariables.ConnectedBool) {
            showEnabledState();
        } else if (!prefManager.isSecurityOn() && StaticVariables.ConnectedBool) {
            showDisabledState();
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK unpairs the module and
     * restarts the app.
     */
    void showRestartDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setTitle("Application restart required!!");
        alertDialogBuilder.setMessage("Click OK to restart application.");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Looks up the device from the stored address, so StaticVariables.deviceAddress
                // must be set by this point.
                bondedDevice = bluetoothAdapter.getRemoteDevice(StaticVariables.deviceAddress);
                removeBond(bondedDevice);
                restartApp();
            }


        });
        alertDialogBuilder.show();


    }


    /**
     * Schedules LoadingActivity one second ahead and then ends the process, so the app comes back
     * fresh.
     */
    void restartApp() {
        Intent mStartActivity = new Intent(this, LoadingActivity.class);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code before
        // this one is created.
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        // Ends the whole process, so nothing after this call runs. The alarm set above starts the
        // app again.
        System.exit(0);


    }


    /**
     * Runs on a "$RECEIVED#" reply. Closing the applying dialog here also stops its countdown at
     * the next tick, so the failure alert does not appear.
     */
    private void onSettingsApplied() {
        showSnackbar("Settings Successfully Applied", Snackbar.LENGTH_LONG);
        dismissSettingsDialog();

    }


    /**
     * Calls BluetoothDevice.removeBond through reflection because it is not public API. Any
     * failure is only logged and the restart goes ahead.
     */
    private void removeBond(BluetoothDevice bondedDevice) {
        try {

            Method m = bondedDevice.getClass().getMethod("removeBond");
            m.invoke(bondedDevice);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }


    }

    /**
     * Runs on the "$ONN#" reply. It confirms the stored state, closes the wait dialog so its
     * timeout alert is skipped, and shows the armed look.
     */
    private void onSecurityOnReply() {
        prefManager.setSecurityOn(true);

        cancelWaitDialog();
        showEnabledState();

    }

    /**
     * Runs on the "$OFF#" reply and mirrors onSecurityOnReply for the disarmed state.
     */
    private void onSecurityOffReply() {

        prefManager.setSecurityOn(false);
        cancelWaitDialog();
        showDisabledState();
    }

    /**
     * Shows a short toast and finishes only this activity.
     */
    private void showFatalErrorAndExit(String title, String msg) {
        Toast.makeText(this, title + " - " + msg, Toast.LENGTH_SHORT).show();
        Log.i(logTag, "Exiting Due to error");
        finish();
    }

    /**
     * Does nothing when already connected or when no device address has been stored.
     */
    private void onConnectPressed() {
        Log.i(logTag, "onConnectPressed: StaticVariables.ConnectedBool=" + StaticVariables.ConnectedBool);
        if (!StaticVariables.ConnectedBool && StaticVariables.deviceAddress != null) {
            Log.i(logTag, "p_1 in MainActivity");
            connectButton.setBackgroundColor(getResources().getColor(R.color.grey_floating_button));
            carConnection.connect();
        }
    }

    /**
     * Takes the text between the first '%' and the first '*' in the buffer. For "$CONNECT#%1234*"
     * it stores "1234". If either marker is missing the substring call throws, the exception is
     * swallowed and no password is stored.
     */
    private void storePasswordFromReply() {
        try {
            String password = receivedBuffer.substring(receivedBuffer.indexOf("%") + 1, receivedBuffer.indexOf("*"));
            prefManager.setPassword(password);
        } catch (Exception e) {

        }
        Log.i(logTag, "password set");

    }

    /**
     * Registers a one-shot receiver. Because the battery-changed broadcast is sticky, it is
     * delivered right after registration.
     */
    private void readBatteryLevel() {
        BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering on the first delivery keeps one press from leaving receivers
                // behind.
                context.unregisterReceiver(this);
                int rawLevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                if (rawLevel >= 0 && scale > 0) {
                    // Scales the raw level to a percentage: level 90 on scale 200 gives 45. A
                    // missing level or a non-positive scale leaves batteryLevel unchanged.
                    level = (rawLevel * 100) / scale;
                    batteryLevel = level;
                }
                Log.i(logTag, "Battery Level Remaining: " + level + "%");

            }
        };
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, batteryFilter);
    }


    /**
     * Sends the stored settings only when they have changed and a link exists; otherwise it only
     * logs.
     */
    public void sendSavedSettings() {

        Log.i(logTag, "SendSavedSettingsToCar() called");
        if (prefManager.isSettingsChanged() && StaticVariables.ConnectedBool) {
            commandParts[0] = "[Sett1]";
            // Pads the limit to two digits: a limit of 5 becomes "[05]" and 25 becomes "[25]".
            if (prefManager.getLowBatteryLimit() < 10) {
                commandParts[1] = "[0" + prefManager.getLowBatteryLimit() + "]";
            } else {
                commandParts[1] = "[" + prefManager.getLowBatteryLimit() + "]";
            }
            commandParts[2] = "[AT+PSWD=" + prefManager.getPassword() + "]";
            if (prefManager.isResetEnabled())
                commandParts[3] = "[Reset1]";
            else
                commandParts[3] = "[Reset0]";


            // For example, a limit of 5 with reset off gives
            // "[Sett1][05][AT+PSWD=<password>][Reset0]".
            lastCommand = commandParts[0] + commandParts[1] + commandParts[2] + commandParts[3];


            // Waits 3 seconds before sending. The applying dialog shown below covers that wait and
            // its own 9-second timeout.
            timer = new CountDownTimer(3000, tickIntervalMs) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    carConnection.sendSettings(lastCommand);
                    Log.i(logTag, "Saved Data sent");
                    Log.i(logTag, "timer completed to send data");
                    // The changed flag is cleared once the command is sent, so later calls do not
                    // send it again.
                    prefManager.setSettingsChanged(false);
                    savedSettingsSent = true;
                    // When reset is enabled or the password differs from that literal, the
                    // applying dialog is closed and a restart is demanded. If the restart dialog
                    // cannot be shown, the app restarts at once.
                    if(prefManager.isResetEnabled() || !prefManager.getPassword().equals("NNNNNN")) {
                        dismissSettingsDialog();
                        try {
                            if (!isFinishing())
                                showRestartDialog();
                        } catch (Exception e) {
                            restartApp();
                            e.printStackTrace();
                        }

                    }

                }
            }.start();

            // Shown right after the timer starts, so the user sees progress during the 3-second
            // delay.
            showSettingsApplyingDialog();
        } else {
            if (!prefManager.isSettingsChanged()) {
                Log.d(logTag, "SendSavedSettingsToCar: prefManager.isSettingsChanged()=" + prefManager.isSettingsChanged());
                Log.d(logTag, "SendSavedSettingsToCar: StaticVariables.ConnectedBool=" + StaticVariables.ConnectedBool);
            }
        }

    }


    boolean savedSettingsSent = false;


    void setupArmButton() {


        // Fetched once and captured by the touch handler to buzz for 800 ms on each arm or disarm.
        final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        buttonClick.setDuration(600);
        buttonClick.setRepeatCount(2);
        secureButton.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {

                // Each press starts the progress animation, refreshes the battery reading and
                // starts a fresh hold timer.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // the button has to be held until the timer finishes to toggle security
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 1000);
                    progressAnimator.setDuration(progressDurationMs);
                    progressAnimator.start();

                    Log.i(logTag, "Yes111111111111111" + progressBar.getProgress());
                    readBatteryLevel();
                    // The hold timer is stored in the shared timer field so that the release
                    // branch can cancel it.
                    timer = new CountDownTimer(holdDurationMs, tickIntervalMs) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            Log.i(logTag, "low battery limit= " + prefManager.getLowBatteryLimit());


                            // The branches are tried in order. Disarm when armed. Otherwise arm
                            // when charging, or when the last battery reading is at least the
                            // limit. Otherwise show the low-battery alert. With limit 20, reading
                            // 15 and no charger, the alert appears.
                            if (prefManager.isSecurityOn()) {
                                // The preference is flipped before any reply arrives; the reply
                                // handler then sets it again and updates the visuals.
                                carConnection.sendCommand("^A0B0#");
                                prefManager.setSecurityOn(false);
                                showWaitDialog();
                                securityArmed = false;
                                v.vibrate(800);

                            } else if (!prefManager.isSecurityOn() && isBatteryCharging()) {

                                carConnection.sendCommand("^A1B1#");
                                showWaitDialog();
                                prefManager.setSecurityOn(true);
                                securityArmed = true;
                                v.vibrate(800);

                            } else if (!prefManager.isSecurityOn() && batteryLevel>=prefManager.getLowBatteryLimit()) {
                                carConnection.sendCommand("^A1B1#");
                                showWaitDialog();
                                prefManager.setSecurityOn(true);
                                securityArmed = true;
                                v.vibrate(800);


                            } else if (batteryLevel < prefManager.getLowBatteryLimit()) {


                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                                if (!prefManager.isUrdu()) {
                                    alertDialogBuilder.setTitle("Low Battery Alert!");
                                    alertDialogBuilder.setMessage("According to your settings, you cannot turn Smart Security On when mobile phone's battery level is below " + prefManager.getLowBatteryLimit() + "%!");
                                } else{
                                    // The Urdu branch sets a message but no title.
                                    alertDialogBuilder.setMessage("\u0622\u067e \u0645\u0648\u0628\u0627\u0626\u0644 \u06a9\u0627 \u0628\u06cc\u0679\u0631\u06cc \u0644\u06cc\u0648\u0644 " + prefManager.getLowBatteryLimit() + "% \u0633\u06d2 \u06a9\u0645 \u06be\u0648\u0646\u06d2 \u067e\u0631 \u0633\u0645\u0627\u0631\u0679 \u0633\u06a9\u06cc\u0648\u0631\u0679\u06cc \u0622\u0646 \u0646\u06be\u06cc\u06ba \u06a9\u0631 \u0633\u06a9\u062a\u06d2!");

                                }
                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int id) {

                                        dialog.dismiss();
                                    }
                                });

                                alertDialogBuilder.show();


                            }


                        }
                    }.start();

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {


                    // A release or cancel before the hold timer ends resets the bar and cancels
                    // both the animation and the timer, so nothing is sent.
                    Log.i(logTag, "progress is" + progressBar.getProgress());

                    progressBar.setProgress(0);
                    progressAnimator.cancel();
                    timer.cancel();
                }
                // Returning true consumes every touch event, so the button never gets a normal
                // click.
                return true;
            }


        });
    }

    public boolean isBatteryCharging() {
        // A null receiver reads the sticky battery intent without registering anything.
        Intent intent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // Only the charging status counts; a full or discharging battery returns false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    /**
     * Not cancellable, so only a reply handler or the timeout below can close it.
     */
    public void showWaitDialog() {
        waitProgressDialog = new ProgressDialog(MainActivity.this);
        waitProgressDialog.setMessage("Processing");
        waitProgressDialog.setCancelable(false);
        waitProgressDialog.show();
        // Waits 5 seconds and checks every 100 ms. Once a reply has closed the dialog, the next
        // tick cancels the countdown held in dialogTimer.
        dialogTimer = new CountDownTimer(5000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

                if (!waitProgressDialog.isShowing()) {
                    dialogTimer.cancel();
                }
            }

            @Override
            public void onFinish() {
                // Reached only when no reply closed the dialog within 5 seconds; it replaces the
                // dialog with a failure alert.
                if (waitProgressDialog.isShowing() && waitProgressDialog != null) {
                    alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("Operation Unsuccessful");
                    alertDialog.setMessage("Please try again.");

                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            alertDialog.cancel();
                        }
                    });
                    cancelWaitDialog();
                    alertDialog.show();
                    // The neutral button exists only after show(), so the full-width layout change
                    // has to come after it.
                    Button b = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    b.setLayoutParams(layoutParams);
                }
            }

        }.start();
    }

    /**
     * Safe to call at any time; it does nothing when no wait dialog exists or it is already
     * closed.
     */
    public void cancelWaitDialog() {
        Log.d(logTag, "cancelWaitProgressDialog: ");
        if (waitProgressDialog != null && waitProgressDialog.isShowing()) {
            waitProgressDialog.cancel();
        }

    }


    public void showSettingsApplyingDialog() {
        Log.d(logTag, "showSettingsApplyingProgressDialog: called");
        // Refuses to stack a second applying dialog while one is still visible.
        if (settingsApplyingDialog != null && settingsApplyingDialog.isShowing()) {
            Log.d(logTag, "showSettingsApplyingProgressDialog: Request to show multiple settingsApplyingDialog denied");
        } else {
            settingsApplyingDialog = new ProgressDialog(MainActivity.this);
            settingsApplyingDialog.setMessage("Applying Settings");
            settingsApplyingDialog.setCancelable(false);

            try {
                // Showing a dialog for a finishing activity is skipped, and any failure is
                // printed, so the timer below still starts.
                if (!isFinishing())
                    settingsApplyingDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Gives the module 9 seconds to send "$RECEIVED#" before the failure alert appears.
            dialogTimer = new CountDownTimer(9000, 100) {
                @Override
                public void onTick(long millisUntilFinished) {

                    if (!settingsApplyingDialog.isShowing()) {
                        dialogTimer.cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // Reached only when the applying dialog is still visible at the timeout; it
                    // swaps it for a "Setting Not Applied" alert.
                    if (settingsApplyingDialog.isShowing() && settingsApplyingDialog != null) {
                        alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Setting Not Applied!");
                        alertDialog.setMessage("Please try again.");

                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                alertDialog.cancel();
                            }
                        });
                        dismissSettingsDialog();
                        alertDialog.show();
                        Button b = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) b.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        b.setLayoutParams(layoutParams);
                    }
                }

            }.start();

        }
    }

    /**
     * Closes the applying dialog only if it is showing; its countdown then stops at the next tick.
     */
    private void dismissSettingsDialog() {
        if (settingsApplyingDialog != null && settingsApplyingDialog.isShowing()) {
            settingsApplyingDialog.cancel();
        }
    }

    /**
     * A new receiver is created on every resume, and the field always holds the one that is
     * currently registered.
     */
    private void registerSettingsReceiver() {
        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On each "ChangeFltBtnColor" broadcast, refreshes labels, colours and enablement,
                // sends pending settings and closes the connecting dialog.
                updateLabels();
                updateConnectButtonColor();
                updateConnectionUi();
                updateSecureState();
                sendSavedSettings();
                if (connectingProgressDialog.isShowing()) {
                    try {
                        Log.d(logTag, "onReceive: progressDialog.dismiss()");
                        connectingProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Local broadcast only, so only senders inside this app reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver, new IntentFilter("ChangeFltBtnColor"));
        Log.d(logTag, "registerLocalBroadcastReceiver: ");
    }


    private void unregisterSettingsReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
        Log.d(logTag, "unregisterLocalBroadcastReceiver: ");
    }

    /**
     * Opens the system Bluetooth settings and finishes this activity, so the user comes back
     * through a fresh start.
     */
    public void gotoBluetoothSettings() {
        Log.i(logTag, "GotoBluetoothSettings");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
        finish();
    }

    public void ensureBluetoothEnabled() {
        Log.i(logTag, "Checking bluetooth state");

        // A null adapter means the device has no Bluetooth, so the activity finishes.
        if (bluetoothAdapter == null) {
            showFatalErrorAndExit("Fatal Error", "Bluetooth Not supported. Aborting.");
            return;
        } else {

            // Asks once to switch the adapter on. If it is not on by the check that follows, the
            // caller leaves for the system Bluetooth settings.
            if (!bluetoothAdapter.isEnabled()) {


                bluetoothAdapter.enable();
                Log.d(logTag, "...Enabling Bluetooth...");
            }

        }
    }

    /**
     * Anchored to the coordinator layout.
     */
    void showSnackbar(String message, int duration) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.mainActivity_coordinator_layout), message, duration);

        snackbar.show();
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        // Each menu id starts its screen, except the language items, which only update the
        // preference, the labels and the checkbox icons.
        if (id == R.id.faqs) {
            startActivity(new Intent(MainActivity.this, FAQsActivity.class));

        } else if (id == R.id.contact) {
            startActivity(new Intent(MainActivity.this, ContactActivity.class));

        } else if (id == R.id.other_smart_devices) {
            startActivity(new Intent(MainActivity.this, OtherDevicesActivity.class));

        } else if (id == R.id.settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));

        } else if (id == R.id.facebook_icon) {
            // Tries the app link first. If no handler accepts it, the exception leads to the same
            // page as a web URL.
            try {
                // get the Facebook app if possible
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("fb://facewebmodel/f?href=http://www.facebook.com/ExamplePage")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/ExamplePage/")));
            }

        } else if (id == R.id.urdu) {
            // Stores the choice, redraws the labels and ticks this item while clearing the other
            // language item.
            prefManager.setUrdu(true);
            updateLabels();
            item.setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        } else if (id == R.id.english) {
            prefManager.setUrdu(false);
            updateLabels();
            item.setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        } else if (id == R.id.about) {
            startActivity(new Intent(MainActivity.this, UnicornDevicesActivity.class));
        }

        // The drawer closes after any item, and returning true marks the item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * Ticks exactly one of the two language items, based on the stored preference.
     */
    void updateLanguageIcons() {
        if (prefManager.isUrdu()) {
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_outline_blank_24dp);
        } else {
            navigationView.getMenu().findItem(R.id.english).setIcon(R.drawable.ic_check_box_24dp);
            navigationView.getMenu().findItem(R.id.urdu).setIcon(R.drawable.ic_check_box_outline_blank_24dp);

        }
    }


    /**
     * An open drawer is closed first. Otherwise the screen is left in every case but one: with
     * changed settings and a live link, back does nothing.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (prefManager.isSettingsChanged() && !StaticVariables.ConnectedBool) {
            super.onBackPressed();
        } else if (!prefManager.isSettingsChanged() && !StaticVariables.ConnectedBool) {
            super.onBackPressed();
        } else if (!prefManager.isSettingsChanged() && StaticVariables.ConnectedBool) {
            super.onBackPressed();
        }


    }


    void showConnectingDialog() {
        try {
            // Creates the dialog with no title or message, then swaps in a custom layout. It
            // cannot be cancelled, so the local broadcast receiver, onPause or the delayed resume
            // check has to close it.
            connectingProgressDialog = ProgressDialog.show(this, null, null);
            connectingProgressDialog.setContentView(R.layout.connecting_progressgialog);
            connectingProgressDialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(logTag, "showConnectingProgressDialog: called");
    }


}
