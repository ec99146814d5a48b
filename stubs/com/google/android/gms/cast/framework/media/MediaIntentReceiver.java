package com.google.android.gms.cast.framework.media;

/**
 * Stand-in for Google Cast's MediaIntentReceiver: the actions of the Cast notification.
 */
public class MediaIntentReceiver {
    public static final String ACTION_SKIP_NEXT = "com.google.android.gms.cast.framework.action.SKIP_NEXT";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK";
    public static final String ACTION_STOP_CASTING = "com.google.android.gms.cast.framework.action.STOP_CASTING";
}
