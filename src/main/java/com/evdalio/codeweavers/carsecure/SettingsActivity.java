/*
 * Screen that edits the low-battery limit, the password and the reset flag, and saves them through
 * PrefManager. Saving validates the limit first. Only if it passes are the values written, with
 * the settings-changed flag raised last.
 */
package com.evdalio.codeweavers.carsecure;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Makes the settings that MainActivity sends to the car at the next connect: the low-battery
 * limit, a new password and the reset flag.
 */
public class SettingsActivity extends AppCompatActivity {
    EditText batteryLimitInput;
    EditText passwordInput;
    CheckBox resetCheckBox;
    PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefManager = new PrefManager(this);
        batteryLimitInput = findViewById(R.id.battery_limit_input);
        passwordInput = findViewById(R.id.password_input);
        resetCheckBox = findViewById(R.id.reset_checkbox);
        // The password field starts empty, so leaving it blank keeps the stored password.
        batteryLimitInput.setText(String.valueOf(prefManager.getLowBatteryLimit()));
        resetCheckBox.setChecked(prefManager.isResetEnabled());
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
    }

    void saveSettings() {
        int limit;
        try {
            // Surrounding spaces are trimmed. An empty or non-numeric entry becomes -1, so the
            // range check below refuses it.
            limit = Integer.parseInt(batteryLimitInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            limit = -1;
        }
        // Refusing here returns before any write. For example, 100 or an empty field leaves every
        // stored setting untouched, including the password.
        if (limit < 0 || limit > 99) {
            Toast.makeText(this, R.string.limit_refused, Toast.LENGTH_SHORT).show();
            return;
        }
        prefManager.setLowBatteryLimit(limit);
        String password = passwordInput.getText().toString().trim();
        if (!password.isEmpty()) {
            prefManager.setPassword(password);
        }
        prefManager.setResetEnabled(resetCheckBox.isChecked());
        // Set after the values are stored. MainActivity sends them at the next connect and then
        // clears this flag.
        prefManager.setSettingsChanged(true);
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
