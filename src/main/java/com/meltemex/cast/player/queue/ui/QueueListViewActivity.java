/*
 * Lists the titles of the Cast receiver's queue once, when the screen is created, in a plain
 * single-line list; nothing here updates the list while it is shown.
 */
package com.meltemex.cast.player.queue.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.meltemex.cast.player.CastBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The Chromecast queue, opened while a Cast session is connected: the titles of the media queue
 * that the receiver reports through the session's RemoteMediaClient.
 */
public class QueueListViewActivity extends CastBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        RemoteMediaClient client = getRemoteMediaClient();
        // With no RemoteMediaClient or no media status the list is left empty instead of failing.
        MediaStatus status = client == null ? null : client.getMediaStatus();
        if (status != null) {
            for (MediaQueueItem item : status.getQueueItems()) {
                // Each title is read from the item's media metadata under KEY_TITLE, in queue
                // order.
                titles.add(item.getMedia().getMetadata().getString(MediaMetadata.KEY_TITLE));
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        setContentView(list);
    }
}
