/*
 * Runs the app once under Robolectric as a demonstration. After the phone is set up and the
 * connect completes, it prints the connect button text, the title image name, whether arming is
 * enabled, the drawer's titles and the visible dialog text. It asserts nothing itself beyond the
 * helpers' wait.
 */
package com.evdalio.codeweavers.carsecure;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by the README's start command and kept out of the test run: Robolectric plays the
 * phone (Bluetooth on, the car module paired, a battery reading), the launcher opens MainActivity,
 * the 2 s connect runs, and what MainActivity shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Phone.setUp(80, false);
        MainActivity activity = Phone.connected();
        System.out.println("Connect button: " + activity.connectButton.getText());
        System.out.println("Title image: " + Phone.imageName(activity));
        System.out.println("Secure button enabled: " + activity.secureButton.isEnabled());
        Menu menu = activity.navigationView.getMenu();
        StringBuilder titles = new StringBuilder();
        // Titles are joined with commas, the first one without a leading comma.
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        }
        System.out.println("Drawer: " + titles);
        System.out.println("Dialog showing: " + Phone.dialogText());
    }
}
