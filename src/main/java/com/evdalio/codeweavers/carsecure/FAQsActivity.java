/*
 * Fills the shared info layout with the FAQ title and answer text from string resources. Nothing
 * else happens on this screen.
 */
package com.evdalio.codeweavers.carsecure;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Drawer screen: Answers to common questions.
 */
public class FAQsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ((TextView) findViewById(R.id.info_title)).setText(R.string.faqs);
        ((TextView) findViewById(R.id.info_text)).setText(R.string.faqs_text);
    }
}
