package com.meltemex.cast.player;

/**
 * The TV's media list, opened by startBrowserForTV with the current media index under "b_cache".
 */
public class VideoBrowserActivity extends CastBaseActivity {
}
