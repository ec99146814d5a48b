/*
 * Sets up TV tests: put registers a ConnectableDevice with DiscoveryManager and records it so
 * clear can remove it and reset the player's static state; app launches FullscreenActivity with
 * the TV connector enabled and attaches a Heard listener; pick opens the connector's picker dialog
 * and clicks an entry. Heard logs each callback as an event name paired with its argument, in
 * arrival order.
 */
package com.meltemex;

import android.app.AlertDialog;
import android.widget.ListView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.meltemex.shortcut.FullscreenActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * TVs on the stand-in's network, the app with its TV connector, and what its listeners hear.
 */
public final class TV {
    /**
     * Capability names for a TV that can play video and report and control playback, for passing
     * as put's capabilities.
     */
    public static final String[] PLAYER = {"MediaPlayer.Play.Video", "MediaControl.Play", "MediaControl.Pause",
            "MediaControl.Seek", "MediaControl.Position", "MediaControl.Duration"};
    /**
     * Static, so devices stay listed across tests until clear runs.
     */
    static final List<ConnectableDevice> onNetwork = new ArrayList<>();

    private TV() {}

    public static ConnectableDevice put(String id, String name, DeviceService.PairingType pairing, String pin, String... capabilities) {
        ConnectableDevice tv = new ConnectableDevice(id, name, "127.0.0.1", pairing, pin, capabilities);
        DiscoveryManager.putDevice(tv);
        onNetwork.add(tv);
        return tv;
    }

    /**
     * Takes every TV off the network and forgets the connected one.
     */
    public static void clear() throws ReflectiveOperationException {
        for (ConnectableDevice tv : onNetwork) DiscoveryManager.removeDevice(tv);
        onNetwork.clear();
        Host.forgetTV();
    }

    /**
     * The app started with noappletv false, so its TV connector runs; heard listens to it.
     */
    public static ActivityController<FullscreenActivity> app(Heard heard) {
        ActivityController<FullscreenActivity> app =
                Robolectric.buildActivity(FullscreenActivity.class, Host.launch("noappletv", "false")).setup();
        // The listener is added after setup, so callbacks fired during create are not heard; the
        // idle then delivers what was posted.
        if (heard != null) app.get().allConnectPlugins.addListener(heard);
        Host.idle();
        return app;
    }

    /**
     * Opens the picker and chooses the TV at that place in its list.
     */
    public static void pick(FullscreenActivity activity, int position) {
        activity.allConnectPlugins.hConnectToggle();
        Host.idle();
        // The picker is taken as the most recent dialog, so nothing else may open a dialog between
        // the toggle and this line.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = picker.getListView();
        // The same position is passed as both the place and the row id.
        list.performItemClick(null, position, position);
        Host.idle();
    }

    public static class Heard implements AllConnectPlugins.device_connect_callback {
        public final List<String> events = new ArrayList<>();
        /**
         * values lines up with events by index, so last returns the argument of the latest event
         * with a name, or null when none was heard.
         */
        public final List<Object> values = new ArrayList<>();

        private void hear(String event, Object arg) {
            events.add(event);
            values.add(arg);
        }

        public void clear() {
            events.clear();
            values.clear();
        }

        public Object last(String event) {
            int i = events.lastIndexOf(event);
            return i < 0 ? null : values.get(i);
        }

        public void onDevice(Object arg) { hear("Device", arg); }

        public void onFail(Object arg) { hear("Fail", arg); }

        public void onDisconnect(Object arg) { hear("Disconnect", arg); }

        public void onSuccess(Object arg) { hear("Success", arg); }

        public void onPlay(Object arg) { hear("Play", arg); }

        public void onPlayState(Object arg) { hear("PlayState", arg); }

        public void onPaused(Object arg) { hear("Paused", arg); }

        public void onDuration(Object arg) { hear("Duration", arg); }

        public void onPosition(Object arg) { hear("Position", arg); }

        public void onSeek(Object arg) { hear("Seek", arg); }

        public void onVideoClosed(Object arg) { hear("VideoClosed", arg); }

        public void onError(Object arg) { hear("Error", arg); }

        public void onMediaInfo(Object arg) { hear("MediaInfo", arg); }
    }
}
