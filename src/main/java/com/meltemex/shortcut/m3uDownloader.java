package com.meltemex.shortcut;

import android.text.TextUtils;

import java.util.ArrayList;

public class m3uDownloader {
    private static final String TAG = m3uDownloader.class.getSimpleName();
    private static String validTAG = "#EXTM3U";
    private static String endTAG = "#EXT-X-ENDLIST";
    private static String linefeed = "\n";
    protected static String extinf = "^#(?i)(EXTINF|EXT-X-STREAM-INF)[\\s\\S]*$";

    private m3uDownloader() {
    }

    /**
     * For example, "#EXTM3U\n#EXTINF:10,\na.ts\n#EXT-X-ENDLIST" gives ["#EXTM3U\n#EXTINF:10,\n",
     * "a.ts", "#EXT-X-ENDLIST\n"].
     */
    public static ArrayList<String> parse(String ts) {

        ArrayList<String> flist = new ArrayList<>();
        if (TextUtils.isEmpty(ts)) return flist;

        StringBuilder block = new StringBuilder();
        String[] lines = ts.split(linefeed);
        if (lines[0].toUpperCase().startsWith(validTAG)) {
            for (int x = 0; x < lines.length; x++) {
                lines[x] = lines[x].trim();
                block.append(lines[x]).append(linefeed);
                if (lines[x].matches(extinf) && x + 1 < lines.length) {
                    // Header block up to this tag, then the line that follows it, trimmed like
                    // the rest. A tag on the last line stays in the block.
                    flist.add(block.toString());
                    flist.add(lines[++x].trim());
                    block = new StringBuilder();
                }
            }
        }
        flist.add(block.toString());
        return flist;
    }

}
