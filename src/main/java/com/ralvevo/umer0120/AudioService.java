/*
 * PlaylistManager retains each playlist it loads and releases the old one after an expand.
 * Playlist does not override equals, so the set works by identity: retaining one object twice
 * keeps one entry, and one release removes it.
 */
package com.ralvevo.umer0120;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the playlists that are in use, so that they stay alive until they are released.
 */
public class AudioService {
    private static final Set<Playlist> retainedPlaylists =
            Collections.synchronizedSet(new HashSet<Playlist>());

    static void retainPlaylist(final Playlist playlist) {
        if (playlist != null) {
            retainedPlaylists.add(playlist);
        }
    }

    static void releasePlaylist(final Playlist playlist) {
        retainedPlaylists.remove(playlist);
    }
}
