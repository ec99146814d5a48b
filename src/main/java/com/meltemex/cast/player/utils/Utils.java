package com.meltemex.cast.player.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Display and time helpers of the player screens.
 */
public class Utils {

    private Utils() {}

    /**
     * The display's size in pixels.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * A duration as h:mm:ss, or m:ss under an hour: 3725000 gives 1:02:05, 65000 gives 1:05.
     */
    public static String formatMillis(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
