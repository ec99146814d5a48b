/*
 * Serves as a base for helpers attached to an activity. It holds the baseActivity and, when built
 * from an AppCompatActivity, that activity as delgator. It opens the private "MyPref"
 * SharedPreferences for string get/set. Its lifecycle hooks only log, for subclasses to override.
 * The constructor calls onCreate last, so a subclass's onCreate runs before that subclass's own
 * field initializers and constructor body.
 */
package com.meltemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class activityPlugins {

    public activityPlugins(AppCompatActivity ctx, Bundle savedInstanceState) {
        this(new baseActivity(ctx), savedInstanceState);
        // delgator is assigned only after the chained constructor has already run onCreate, so it
        // is still null inside onCreate.
        delgator = ctx;
    }
    public activityPlugins(baseActivity ctx, Bundle savedInstanceState) {
        this.ctx = ctx;
        if (ctx != null) { //initiate only in delegate class other classes can also use this class
            // If getSharedPreferences throws NullPointerException, preferences stays null;
            // getValue then returns the default and setValue does nothing.
            try {
                preferences = ctx.getSharedPreferences(pref, Context.MODE_PRIVATE);
            } catch (NullPointerException e) {
                Log.d(TAG, "Ignoring here for delgation class");
            }
        }
        onCreate(savedInstanceState);
    }

    private static final String pref = "MyPref";
    protected SharedPreferences preferences;
    private static final String TAG = "activityPlugins";
    public AppCompatActivity delgator;
    public baseActivity ctx;
    protected String getValue(String Key, String DefValue) {
        Log.d(TAG, "Cannot initiate preference");
        if (preferences == null)
            return DefValue;
        return preferences.getString(Key, DefValue);
    }

    protected String getValue(String Key) {
        return getValue(Key, "");
    }

    protected void setValue(String Key, String Value) {
        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Key, Value);
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        editor.apply();
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate:"+ savedInstanceState);
    }

    public void onRequestPermissionsResult(Bundle e) {
        Log.d(TAG, "onRequestpermission:" + e);
    }
    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onRestart() {
        Log.d(TAG, "onRestart");
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "saveInstanceState" + savedInstanceState);
    }

    public void onDestroy() {
        Log.d(TAG, "Destroying");
    }

    protected void onStop() {
        Log.d(TAG, "Stopped");
    }

    public void onProgressChanged(Bundle e) {

    }
}
