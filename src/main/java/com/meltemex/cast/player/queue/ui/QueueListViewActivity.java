package com.meltemex.cast.player.queue.ui;

import com.meltemex.cast.player.CastBaseActivity;

/**
 * The Chromecast queue, opened while a Cast session is connected.
 */
public class QueueListViewActivity extends CastBaseActivity {
}
