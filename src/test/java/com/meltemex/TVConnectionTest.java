/*
 * Robolectric tests for how FullscreenActivity finds, pairs with, connects to and drops a TV,
 * driving the screen through ActivityController and the TV and Host helpers. Each test starts and
 * ends with TV.clear, so devices and connections from one test do not reach the next, and close
 * tears down whichever screen is still held in app. The tests follow one order: a device is put,
 * the screen picks it by its position in the available list, and the asserts read the device's
 * connection state, the events a TV.Heard recorded, dialogs and toasts.
 */
package com.meltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService.PairingType;
import com.meltemex.shortcut.FullscreenActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TVConnectionTest {
    /**
     * The screen under test. close destroys it only when it is non-null, so a test that has
     * already destroyed its screen sets this to null to avoid a second teardown.
     */
    private ActivityController<FullscreenActivity> app;

    @Before
    public void noTV() throws ReflectiveOperationException {
        TV.clear();
    }

    @After
    public void close() throws ReflectiveOperationException {
        // Runs the lifecycle down in order, so the screen's own teardown happens before TV.clear
        // resets the devices.
        if (app != null) app.pause().stop().destroy();
        TV.clear();
    }

    @Test
    public void foundTVIsPickedConnectedShownAndReconnectedWhenFoundAgain() throws Exception {
        TV.Heard heard = new TV.Heard();
        app = TV.app(heard);
        FullscreenActivity activity = app.get();
        // Put after the screen exists, so the screen's discovery must report it:
        // heard.last("Device") checks the listener and getAvailableDevices checks the list.
        ConnectableDevice tv = TV.put("tv-1", "Living room", PairingType.NONE, null, TV.PLAYER);
        Host.idle();
        assertEquals(tv, heard.last("Device"));
        assertEquals(List.of(tv), activity.allConnectPlugins.getAvailableDevices());

        // Index 0 is the only entry, the device just put; with PairingType.NONE the connection
        // needs no code dialog.
        TV.pick(activity, 0);
        assertTrue(tv.isConnected());
        assertEquals(tv, heard.last("Success"));
        // A fresh menu passed to onCreateOptionsMenu lets the test read the TV item, whose title
        // becomes the connected device's name.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(com.meltemex.cast.player.R.id.action_show_TV);
        assertTrue(item.isVisible());
        assertEquals("Living room", item.getTitle());

        // Destroying the only screen disconnects the TV. A new screen built with no listener then
        // reconnects the same device, and getTv returns it.
        app.pause().stop().destroy();
        app = null;
        assertFalse(tv.isConnected());
        Host.forgetTV();
        app = TV.app(null);
        assertTrue(tv.isConnected());
        assertEquals(tv, app.get().allConnectPlugins.getTv());
    }

    /**
     * The code dialog's input is the first child of the frame under android.R.id.custom.
     */
    private static EditText codeField(AlertDialog dialog) {
        return (EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    @Test
    public void pinIsAskedOnceThenSentAgainAndAWrongOneFails() throws Exception {
        // Three PIN devices: two accept the code 1234 and the third wants 9999, so sending 1234 to
        // it again must fail.
        ConnectableDevice first = TV.put("tv-2", "Bedroom", PairingType.PIN_CODE, "1234", TV.PLAYER);
        ConnectableDevice second = TV.put("tv-3", "Kitchen", PairingType.PIN_CODE, "1234", TV.PLAYER);
        ConnectableDevice other = TV.put("tv-4", "Office", PairingType.PIN_CODE, "9999", TV.PLAYER);
        TV.Heard heard = new TV.Heard();
        app = TV.app(heard);
        FullscreenActivity activity = app.get();

        TV.pick(activity, 0);
        // Picking the first PIN device opens a code dialog; the test types the matching code and
        // presses the positive button.
        AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(code.isShowing());
        codeField(code).setText("1234");
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(first.isConnected());

        // The toggle on a connected screen disconnects. The second device then connects right
        // after its pick with no code typed for it, and the latest dialog is no longer the code
        // dialog answered above.
        activity.allConnectPlugins.hConnectToggle();
        Host.idle();
        assertFalse(first.isConnected());
        TV.pick(activity, 1);
        assertTrue(second.isConnected());
        assertNotSame(code, ShadowDialog.getLatestDialog());

        // The third device is picked with the earlier code, which it does not accept: it stays
        // disconnected, the listener hears Fail and a toast shows failed_to_connect.
        activity.allConnectPlugins.hConnectToggle();
        TV.pick(activity, 2);
        assertFalse(other.isConnected());
        assertEquals(other, heard.last("Fail"));
        assertEquals(activity.getString(com.meltemex.cast.player.R.string.failed_to_connect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectingAPlayingTVAsksWithTheVideoTitleThenAnotherTVPlaysIt() throws Exception {
        ConnectableDevice tv = TV.put("tv-5", "Den", PairingType.NONE, null, TV.PLAYER);
        TV.Heard heard = new TV.Heard();
        app = TV.app(heard);
        FullscreenActivity activity = app.get();
        TV.pick(activity, 0);
        // A video entry with src, title and mime, the keys playVideo is given throughout these
        // tests.
        JSONObject movie = new JSONObject().put("src", "http://127.0.0.1/v.mp4").put("title", "Movie").put("mime", "video/mp4");
        activity.allConnectPlugins.TMPlayer.playVideo(movie);
        Host.idle();

        // Toggling while a video plays does not disconnect at once: a dialog asks, with the
        // video's title as its message, and the TV stays connected until the positive button is
        // clicked.
        activity.allConnectPlugins.hConnectToggle();
        Host.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Movie", shadowOf(ask).getMessage().toString());
        assertTrue(tv.isConnected());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(tv.isConnected());
        assertEquals(tv, heard.last("Disconnect"));

        // A second device put later is index 1, after the dropped one; the same movie then plays
        // on it with Play heard and no Error.
        ConnectableDevice study = TV.put("tv-6", "Study", PairingType.NONE, null, TV.PLAYER);
        Host.idle();
        TV.pick(activity, 1);
        assertTrue(study.isConnected());
        // Clearing the events here means Play and Error can only come from the second device.
        heard.clear();
        activity.allConnectPlugins.TMPlayer.playVideo(movie);
        Host.idle();
        assertNull(heard.last("Error"));
        assertTrue(heard.events.contains("Play"));
    }

    @Test
    public void aDroppedTVStaysDroppedAndTheLastScreenToGoDisconnects() throws Exception {
        // Only two capability strings are given here, unlike the TV.PLAYER set the other tests
        // use.
        ConnectableDevice tv = TV.put("tv-7", "Hall", PairingType.NONE, null, "MediaPlayer.Play.Video", "MediaControl.Seek");
        TV.app(null).pause().stop().destroy(); // a screen that picked no TV
        app = TV.app(null);
        TV.pick(app.get(), 0);
        app.get().allConnectPlugins.TMPlayer.playVideo(new JSONObject().put("src", "http://127.0.0.1/v.mp4"));
        app.get().allConnectPlugins.hConnectToggle(); // before the launch answers: no media control
        // The disconnect is checked before Host.idle, so it must take effect within the toggle
        // call itself.
        assertFalse(tv.isConnected());
        Host.idle();

        // Rebuilding the screen must not reconnect a TV that was dropped: getTv stays null until
        // the device is picked again.
        app.pause().stop().destroy();
        app = TV.app(null);
        assertFalse(tv.isConnected());
        assertNull(app.get().allConnectPlugins.getTv());
        TV.pick(app.get(), 0);
        assertTrue(tv.isConnected());
        // This screen is the last one alive, since the screen built first was destroyed earlier,
        // so destroying it disconnects the TV.
        app.pause().stop().destroy();
        app = null;
        assertFalse(tv.isConnected());
    }
}
