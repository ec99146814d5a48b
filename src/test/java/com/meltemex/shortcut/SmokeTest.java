package com.meltemex.shortcut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "android_id", "abc");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FullscreenActivity.class)
                .putExtra("home", "http://localhost/home").putExtra("menu", "http://localhost/menu");
        ActivityController<FullscreenActivity> c = Robolectric.buildActivity(FullscreenActivity.class, i).setup();
        assertEquals("http://localhost/home", shadowOf(c.get().mWebView).getLastLoadedUrl());
    }
}
