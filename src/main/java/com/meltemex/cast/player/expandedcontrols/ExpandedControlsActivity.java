package com.meltemex.cast.player.expandedcontrols;

import com.meltemex.cast.player.CastBaseActivity;

/**
 * The target of the Cast notification and the expanded controller.
 */
public class ExpandedControlsActivity extends CastBaseActivity {
}
