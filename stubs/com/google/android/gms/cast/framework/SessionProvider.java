package com.google.android.gms.cast.framework;

/**
 * Stand-in for Google Cast's SessionProvider: a further kind of session; the app adds none.
 */
public abstract class SessionProvider {
}
