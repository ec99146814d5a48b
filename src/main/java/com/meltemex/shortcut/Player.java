/*
 * Holds a FullscreenActivity; construction runs an empty setup step, and errorHandling asks the
 * activity to load its player again.
 */
package com.meltemex.shortcut;

import android.os.Bundle;

public class Player {
    FullscreenActivity ctx;
    Player(FullscreenActivity ctx, Bundle savedInstanceState )
    {
        this.ctx = ctx;
        onCreate(savedInstanceState);
    }
    private void onCreate(Bundle savedInstanceState){

    };

    protected void errorHandling(Bundle savedInstanceState){
        ctx.loadPlayer();
    }
}
