/*
 * Shows the contact title and text in the info layout shared by the drawer's text screens. It
 * keeps no state and sends nothing.
 */
package com.evdalio.codeweavers.carsecure;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Drawer screen: How to get in touch.
 */
public class ContactActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.info_title)).setText(R.string.contact);
        ((TextView) findViewById(R.id.info_text)).setText(R.string.contact_text);
    }
}
