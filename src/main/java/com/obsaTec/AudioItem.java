/*
 * Holds the mutable fields a player screen uses: PlayerScreen builds one from its URI, and play
 * writes time.
 */
package com.obsaTec;

/**
 * One track: its title, where the audio is (a file path or a URL) and its length as m:ss text,
 * empty until the track has been loaded.
 */
public class AudioItem {

    public String title;
    public String path;
    public String time = "";

    public AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
