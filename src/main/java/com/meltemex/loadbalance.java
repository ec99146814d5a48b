package com.meltemex;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads texts that come in pieces: pages, playlists and info files.
 */
public class loadbalance {

    private loadbalance() {}

    /**
     * The whole text the reader holds, line breaks kept.
     */
    public static String read(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        int len;
        while ((len = reader.read(buffer)) != -1) {
            text.append(buffer, 0, len);
        }
        return text.toString();
    }
}
