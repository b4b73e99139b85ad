/*
 * Drives the PlaylistManager intent service through Robolectric and checks the local broadcasts
 * and stored status each job leaves behind. Each test builds intents with action, runs them
 * through handle, which creates the service, handles one intent on the test thread and drains the
 * main looper. The receiver registered in setUp collects every broadcast into a list that last and
 * assertLast read. Every test starts from the same two-track playlist set in setUp, and tearDown
 * unregisters the receiver so lists from earlier tests never grow.
 */
package com.ralvevo.umer0120;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's jobs, each started by an intent as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are this prefix plus a name such as PLAYLIST_SAVED; the filter and every
     * action assertion build on it.
     */
    private static final String BROADCAST =
            PlaylistManager.getActionPrefix() + "broadcast.";
    /**
     * Prefix for every extra key the tests put on intents or read from broadcasts, e.g. EXTRA +
     * "STATUS".
     */
    private static final String EXTRA = "com.example.player0120.PlaylistManager.extra.";

    /**
     * Filled in arrival order, so index 0 is the first broadcast of a test and last() the most
     * recent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Used both as the context for intents and to read files and status the service persisted.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // A filter lacking a category that a broadcast carries rejects it, so the default category
        // is added to let such broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The four arrays are parallel, one entry per track: file, title, description and type,
        // giving tracks a.mp3/A and b.mp3/B under id mix-1.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander("mix-1", "Morning mix")
                        .addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                                new String[] {"first", "second"}, new String[] {"audio", "audio"})
                        .build());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Builds an explicit intent for the service whose action is the manager prefix plus "action."
     * plus name, e.g. "SAVE" or "CANCEL".
     */
    private static Intent action(final String name) {
        return new Intent(PlaylistManager.getActionPrefix()
                + "action." + name, null, RuntimeEnvironment.getApplication(),
                PlaylistManager.class);
    }

    private IntentServiceController<PlaylistManager> handle(
            final Intent intent) {
        IntentServiceController<PlaylistManager> controller =
                Robolectric.buildIntentService(
                        PlaylistManager.class, intent)
                        .create().handleIntent();
        // Local broadcasts are posted to the main looper, so without idling here the list would
        // still be empty when a test asserts.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /**
     * Throws on an empty list, so a job that broadcasts nothing fails the test here.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Checks the action, that the STATUS extra is the enum name, and that the same status was
     * persisted and reads back.
     */
    private void assertLast(final String action, final PlaylistStatus status) {
        assertEquals(BROADCAST + action, last().getAction());
        assertEquals(status.name(), last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, PlaylistManager.readStatus(app));
    }

    @Test
    public void savedPlaylistLoadsBack() {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "mix.json")).destroy();
        assertEquals(BROADCAST + "PLAYLIST_SAVED", last().getAction());
        assertEquals(PlaylistStatus.SAVED,
                PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isSaving(app));
        // Clearing the in-memory playlist makes the following checks prove the data came from the
        // saved file.
        PlaylistManager.setCurrentPlaylist(null);

        handle(PlaylistManager.createLoadIntent(app, "mix.json"))
                .destroy();

        assertEquals(BROADCAST + "PLAYLIST_LOADED", last().getAction());
        assertEquals("mix.json", last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals("mix-1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH,
                PlaylistManager.readStatus(app));
        assertFalse(PlaylistManager.isLoading(app));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning mix", loaded.name);
        assertEquals(2, loaded.tracks.size());
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        assertEquals("B", loaded.tracks.get(1).title);
        assertEquals("second", loaded.tracks.get(1).description);
    }

    @Test
    public void loadReportsMissingEmptyAndStaleFiles() {
        handle(PlaylistManager.createLoadIntent(app, "none.json"))
                .destroy();
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        handle(PlaylistManager.createLoadIntent(app, ""))
                .destroy();
        // An empty filename is reported as a loading error, unlike a missing file, which is
        // NOT_FOUND.
        assertLast("ERROR", PlaylistStatus.ERROR_LOADING);

        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json")).destroy();
        // Backdates the saved file so the next load treats it as stale instead of loading it.
        assertTrue(app.getFileStreamPath("old.json")
                .setLastModified(System.currentTimeMillis() - 90000000L));
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json")).destroy();
        assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void expandAddsResourceTracksAndSaves() {
        // Author and version are set on the old instance to check that expanding carries them into
        // the new one.
        final Playlist old = PlaylistManager.getCurrentPlaylist();
        old.author = "Ann";
        old.version = 3;
        handle(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json")).destroy();

        // Expansion broadcasts first and the save requested by SAVE_AFTER_EXPANDING follows, so
        // index 0 and the last entry differ.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("mix-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", last().getAction());
        final Playlist expanded =
                PlaylistManager.getCurrentPlaylist();
        assertNotSame(old, expanded);
        assertEquals("Morning mix", expanded.name);
        assertEquals("Ann", expanded.author);
        assertEquals(3, expanded.version);
        final String[] files = app.getResources().getStringArray(android.R.array.phoneTypes);
        // The track count must equal the length of the files array read from the same resource.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[0], expanded.tracks.get(0).file);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandAndSaveFailWithoutPlaylistOrFilename() {
        // A playlist is present here, so the failure comes only from the missing FILENAME extra.
        handle(action("SAVE")).destroy();
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);

        PlaylistManager.setCurrentPlaylist(null);
        handle(action("EXPAND")).destroy();
        assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertFalse(PlaylistManager.isExpanding(app));

        // A filename alone is not enough; with no current playlist the save still fails.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json")).destroy();
        assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelEndsLoadAndExpand() {
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "cancel.json")).destroy();
        // Only created, not handled, so the load intent is still pending when the cancel arrives.
        IntentServiceController<PlaylistManager> controller =
                Robolectric.buildIntentService(
                        PlaylistManager.class,
                        PlaylistManager
                                .createLoadIntent(app, "cancel.json")).create();
        // The cancel arrives on the main thread while the load waits for its turn.
        controller.get().onStartCommand(action("CANCEL"), 0, 2);
        // Handles the pending load, which must see the earlier cancel and report
        // CANCELLED_LOADING.
        controller.handleIntent();
        shadowOf(getMainLooper()).idle();
        assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);

        // Same service instance, so the cancel is still in effect and the expansion is cancelled
        // too.
        controller.get().onHandleIntent(action("EXPAND"));
        shadowOf(getMainLooper()).idle();
        assertLast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // The cancelled-expansion broadcast carries no FILENAME extra.
        assertNull(last().getStringExtra(EXTRA + "FILENAME"));
        controller.destroy();
    }
}
