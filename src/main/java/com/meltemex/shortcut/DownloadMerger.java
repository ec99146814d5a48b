package com.meltemex.shortcut;

import java.util.regex.Pattern;

/**
 * The names that the m3u8 download gives the pieces of a video.
 */
public class DownloadMerger {

    private DownloadMerger() {}

    static class DF {
        /**
         * A segment file, savedir/s00001.ts; group 1 is its video's name, the folder.
         */
        static final Pattern segments = Pattern.compile("^(?:.*/)?([^/]+)/s\\d+\\.\\w+$");
    }
}
