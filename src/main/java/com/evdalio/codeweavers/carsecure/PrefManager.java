/*
 * Wraps one private SharedPreferences file with a getter and setter per key, and each getter
 * supplies a default when its key is absent. SettingsActivity writes the settings and the changed
 * flag. The tests read back the security state, language and password that MainActivity stores
 * here.
 */
package com.evdalio.codeweavers.carsecure;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved state and settings, kept in its SharedPreferences so that every screen and a
 * restart see the same values.
 */
public class PrefManager {
    private static final String PREF_NAME = "carsecure";
    private static final String SECURITY_ON = "securityOn";
    private static final String URDU = "urdu";
    private static final String SETTINGS_CHANGED = "settingsChanged";
    private static final String PASSWORD = "password";
    private static final String RESET_ENABLED = "resetEnabled";
    private static final String LOW_BATTERY_LIMIT = "lowBatteryLimit";
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        // Every PrefManager built from any Context of the app opens the same file, so separate
        // instances share the same values.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isSecurityOn() {
        return pref.getBoolean(SECURITY_ON, false);
    }

    public void setSecurityOn(boolean securityOn) {
        // commit() writes synchronously before returning, so a read from another screen or
        // instance right afterwards sees the new value. Its boolean result is ignored.
        pref.edit().putBoolean(SECURITY_ON, securityOn).commit();
    }

    public boolean isUrdu() {
        return pref.getBoolean(URDU, false);
    }

    public void setUrdu(boolean urdu) {
        pref.edit().putBoolean(URDU, urdu).commit();
    }

    /**
     * True when settings were saved on the settings screen and not yet sent to the car.
     */
    public boolean isSettingsChanged() {
        return pref.getBoolean(SETTINGS_CHANGED, false);
    }

    public void setSettingsChanged(boolean settingsChanged) {
        pref.edit().putBoolean(SETTINGS_CHANGED, settingsChanged).commit();
    }

    /**
     * The car module's password. "NNNNNN" means no new password.
     */
    public String getPassword() {
        // This default also appears in the settings line, as AT+PSWD=NNNNNN.
        return pref.getString(PASSWORD, "NNNNNN");
    }

    public void setPassword(String password) {
        pref.edit().putString(PASSWORD, password).commit();
    }

    public boolean isResetEnabled() {
        return pref.getBoolean(RESET_ENABLED, false);
    }

    public void setResetEnabled(boolean resetEnabled) {
        pref.edit().putBoolean(RESET_ENABLED, resetEnabled).commit();
    }

    /**
     * The battery percentage (0-99) below which arming is refused unless the phone is charging.
     */
    public int getLowBatteryLimit() {
        // Defaults to 20: at 19% without a charger arming is blocked, while at exactly 20% it is
        // allowed.
        return pref.getInt(LOW_BATTERY_LIMIT, 20);
    }

    public void setLowBatteryLimit(int lowBatteryLimit) {
        pref.edit().putInt(LOW_BATTERY_LIMIT, lowBatteryLimit).commit();
    }
}
