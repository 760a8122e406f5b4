/*
 * Displays the about title and text in the shared info layout, the same layout the other drawer
 * text screens fill.
 */
package com.evdalio.codeweavers.carsecure;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Drawer screen: About the app.
 */
public class UnicornDevicesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.info_title)).setText(R.string.about);
        ((TextView) findViewById(R.id.info_text)).setText(R.string.about_text);
    }
}
