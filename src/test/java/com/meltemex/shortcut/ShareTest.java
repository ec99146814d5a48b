/*
 * Tests Share.sharing, which builds a chooser intent limited to apps whose package is allowed.
 * share() registers ACTION_SEND handlers for text/plain with the shadow package manager and gives
 * Share that manager through setPM before returning it. Plain text becomes one ACTION_SEND; a JSON
 * message with "type", "uris" and "msg" becomes ACTION_SEND_MULTIPLE with file streams.
 */
package com.meltemex.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static Share share(String... activities) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String activity : activities) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            // The package name is the activity class name up to its last dot.
            info.activityInfo.packageName = activity.substring(0, activity.lastIndexOf('.'));
            info.activityInfo.name = activity;
            shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        Share share = new Share();
        share.setPM(pm);
        return share;
    }

    @Test
    public void textGoesToTheAllowedAppsOnly() {
        // Two handlers share the allowed package; the last one matched becomes the main intent,
        // the other goes into EXTRA_INITIAL_INTENTS, and the one from another package is dropped.
        Intent chooser = share("com.tencent.mm.First", "com.other.app.Main", "com.tencent.mm.Second").sharing("Subject", "hello");
        Intent main = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.tencent.mm.Second", main.getComponent().getClassName());
        assertEquals("hello", main.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Intent.ACTION_SEND, main.getAction());
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("com.tencent.mm.First", ((Intent) others[0]).getComponent().getClassName());
    }

    @Test
    public void jsonSharesItsFilesWithReadPermission() throws Exception {
        Intent chooser = share("com.tencent.mm.First").sharing("Subject",
                "{\"type\":\"image/*\",\"uris\":[\"/sdcard/a.png\",\"content://media/external/images/media/3\",\"\"],\"msg\":\"look\"}");
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, files.getAction());
        assertEquals("image/*", files.getType());
        assertEquals("look", files.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> streams = files.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(List.of(Uri.parse("file:///sdcard/a.png"), Uri.parse("content://media/external/images/media/3")), streams);
        // Shared streams carry the read-URI grant so the receiving app can open them.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, files.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // From target 24 on, the platform refuses file:// URIs that leave the app.
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        // The policy is enabled only where the target SDK is N or above; the earlier policy is
        // restored in finally so later tests are not affected.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            StrictMode.class.getMethod("enableDeathOnFileUriExposure").invoke(null);
        }
        try {
            // Launching the chooser under that policy is what this part checks.
            Robolectric.buildActivity(Activity.class).setup().get().startActivity(chooser);
        } finally {
            StrictMode.setVmPolicy(policy);
        }
    }

    @Test
    public void emptyTextOrNoAllowedAppGivesNothing() {
        // Null comes back when no registered app is allowed or when the text is empty.
        assertNull(share("com.other.app.Main").sharing("Subject", "hello"));
        assertNull(share("com.tencent.mm.First").sharing("Subject", ""));
    }
}
