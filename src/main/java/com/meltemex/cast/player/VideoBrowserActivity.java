package com.meltemex.cast.player;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meltemex.TVMediaPlayer;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The TV's media list, opened by startBrowserForTV with the current media index under "b_cache":
 * the titles of the TV player's playlist, the current one marked; a chosen one plays on the TV.
 */
public class VideoBrowserActivity extends CastBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TVMediaPlayer player = TVMediaPlayer.getInstance();
        final List<JSONObject> media = player.getAvailableMedia();
        List<String> titles = new ArrayList<>();
        if (media != null) {
            for (JSONObject video : media) titles.add(TVMediaPlayer.getValue(video, "title"));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemChecked(getIntent().getIntExtra("b_cache", -1), true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            player.setWhichMedia(position);
            player.playVideo(media.get(position));
        });
        setContentView(list);
    }
}
