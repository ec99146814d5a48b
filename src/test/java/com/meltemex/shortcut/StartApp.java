/*
 * Starts the activity through Host.start with the home and menu pages taken from system
 * properties, defaulting to about:blank, then prints what its two web views last loaded, the
 * options menu's titles with hidden ones marked, and every stored preference after the activity
 * stops.
 */
package com.meltemex.shortcut;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.meltemex.Host;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric with the pages given as -Dhome=URL -Dmenu=URL, and prints what
 * it shows. Left out of the test run; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ActivityController<FullscreenActivity> app = Host.start(
                "home", System.getProperty("home", "about:blank"), "menu", System.getProperty("menu", "about:blank"));
        FullscreenActivity activity = app.get();
        System.out.println("page: " + Shadows.shadowOf(activity.mWebView).getLastLoadedUrl());
        System.out.println("menu page: " + Shadows.shadowOf(activity.mMenuView).getLastLoadedUrl());
        // A PopupMenu anchored to the page view supplies a fresh Menu that onCreateOptionsMenu
        // then fills.
        Menu menu = new PopupMenu(activity, activity.mWebView).getMenu();
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("menu item: " + item.getTitle() + (item.isVisible() ? "" : " (hidden)"));
        }
        // Stopping first lets preferences written on pause or stop show up below.
        app.pause().saveInstanceState(new android.os.Bundle()).stop();
        // A TreeMap sorts the settings by key so the printout comes in a fixed order.
        for (Map.Entry<String, ?> setting : new java.util.TreeMap<>(activity.getPreferences(0).getAll()).entrySet()) {
            System.out.println("setting " + setting.getKey() + " = " + setting.getValue());
        }
    }
}
