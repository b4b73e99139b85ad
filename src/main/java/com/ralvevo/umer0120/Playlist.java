/*
 * Holds a playlist's fields and tracks and maps them to and from one JSON object with keys id,
 * name, author, category, description, version and a tracks array of objects with file, title,
 * description and type. FileLoader does the file I/O on the caller's thread and keeps a volatile
 * state that another thread may set to CANCELLED. The Playlist(FileLoader, Context) constructor
 * then reads the JSON the loader parsed. Expander builds a fresh playlist from parallel string
 * arrays and can be cancelled the same way.
 */
package com.ralvevo.umer0120;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks. It is read from and saved to a JSON file in the
 * app's files by a {@link FileLoader}, and built with new tracks by an {@link Expander}.
 */
public class Playlist {

    /**
     * One track of a playlist.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(final String file, final String title, final String description,
              final String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id;
    public String name;
    public String author;
    public String category;
    public String description;
    public int version;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Used only by Expander, which fills the fields itself.
     */
    private Playlist() {
    }

    /**
     * Makes a playlist from what the loader read.
     */
    public Playlist(final FileLoader loader, final Context context) {
        // Needs a loader whose load finished, since it reads the parsed JSON; missing string keys
        // read as empty, a missing version as 0 and a missing tracks array as no tracks.
        final JSONObject data = loader.data;
        id = data.optString("id");
        name = data.optString("name");
        author = data.optString("author");
        category = data.optString("category");
        description = data.optString("description");
        version = data.optInt("version");
        final JSONArray items = data.optJSONArray("tracks");
        for (int i = 0; items != null && i < items.length(); i++) {
            final JSONObject track = items.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    private JSONObject toJson() throws JSONException {
        final JSONArray items = new JSONArray();
        for (Track track : tracks) {
            items.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.trackType));
        }
        // org.json's put drops a key whose value is null, so a null field is left out and reads
        // back as an empty string.
        return new JSONObject().put("id", id).put("name", name).put("author", author)
                .put("category", category).put("description", description)
                .put("version", version).put("tracks", items);
    }

    /**
     * Loads a playlist from a file in the app's files, or saves one there.
     */
    public static class FileLoader {
        public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * its worker thread.
         */
        public volatile State state = State.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Null for a loader made for loading; only save uses it.
         */
        private final Playlist playlist;
        private JSONObject data;

        public FileLoader() {
            this(null);
        }

        public FileLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A FileNotFoundException from openFileInput passes through unwrapped, so callers can tell
         * a missing file from a parse error. A cancel, before or during the read, returns without
         * throwing and leaves data null and timestamp 0.
         */
        public void load(final Context context, final String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // The state is checked before every read, so a cancel stops reading within one
                // 8192-byte chunk.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                data = new JSONObject(text.toString("UTF-8"));
                // lastModified gives 0 when the time cannot be read.
                timestamp = context.getFileStreamPath(filename).lastModified();
                state = State.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                failIfUnfinished();
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            // Unlike load, save has no cancel check and sets RUNNING even over CANCELLED.
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
                state = State.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                failIfUnfinished();
            }
        }

        /**
         * A load or save that threw is left RUNNING: it failed.
         */
        private void failIfUnfinished() {
            // CANCELLED and FINISHED are left as they are.
            if (state == State.RUNNING) {
                state = State.FAILED;
            }
        }
    }

    /**
     * Builds a new playlist with the given id and name, the fields set on it and the tracks
     * added to it.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.PENDING;
        public String author;
        public String category;
        public String description;
        public int version;

        /**
         * Starts with no tracks; only tracks passed to addTracks end up in it.
         */
        private final Playlist playlist = new Playlist();

        public Expander(final String id, final String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * With 3 files and 2 titles, the third track gets an empty title; a null array gives empty
         * strings for every track, and entries past files.length are ignored.
         */
        private static String at(final String[] values, final int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Adds a track for each file; a title, description or type that is missing is empty.
         */
        public Expander addTracks(final String[] files, final String[] titles,
                                  final String[] descriptions, final String[] trackTypes) {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // Checks for a cancel before each track, so a cancel from another thread stops adding
            // part way, and build then returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i),
                        at(trackTypes, i)));
            }
            return this;
        }

        /**
         * @return the new playlist, or {@code null} if cancelled
         */
        public Playlist build() {
            // The four fields are copied at build time, so values set after addTracks still count;
            // every call returns the same Playlist object.
            if (isCancelled()) {
                return null;
            }
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.version = version;
            state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
