package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Stand-in for Google Cast's CastButtonFactory: the Cast button is the menu's item, shown only
 * while a Chromecast is available.
 */
public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        CastContext.getSharedInstance(context).addRouteButton(item);
        return item;
    }
}
