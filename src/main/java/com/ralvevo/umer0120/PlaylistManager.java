/*
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread, while
 * CANCEL is handled at once on the main thread in onStartCommand by setting volatile fields the
 * worker checks. The playlist in use lives in the static currentPlaylist, which a successful load
 * or expand replaces before its broadcast goes out. Every step records a PlaylistStatus both in
 * the status field and in SharedPreferences, so readStatus, isLoading, isSaving and isExpanding
 * can report progress from any context, even with no service running. Results go out as local
 * broadcasts carrying EXTRA_STATUS, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
 */
package com.ralvevo.umer0120;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 * <p>
 * <b>NOTE</b>: This IntentService calls stopSelf() when manually cancelled.
 * <p>
 * Example usage:<pre>
 *     Intent intent = PlaylistManager.createLoadIntent(this, filename);
 *     startService(intent);
 * </pre>
 *
 * @see android.app.IntentService
 */
public class PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. It is replaced only by a successful load or
     * expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the SharedPreferences file that holds the status; persistStatus and readStatus must
     * use the same name, and changing it makes a stored status read as UNKNOWN.
     */
    private static final String PREFS_NAME = "com.example.player0120.Audioplayer_1596505651_c385f66562.PlaylistManager";

    /**
     * The only key written to that file.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    // intent data
    private static final String ACTION_PREFIX =
          "com.example.player0120.Audioplayer_1596505651_c385f66562.PlaylistManager";
    /**
     * Extras use this prefix, which differs from the one that actions and broadcasts share.
     */
    private static final String EXTRA_PREFIX = "com.example.player0120.PlaylistManager.extra";

    /**
     * Broadcast names are this prefix plus .PLAYLIST_LOADED and so on; all go through
     * LocalBroadcastManager, so only receivers in this process hear them.
     */
    private static final String BROADCAST_PREFIX =
          ACTION_PREFIX + ".broadcast";

    /**
     * Action names are the prefix plus .action.X; an intent must carry one of these four or
     * onHandleIntent does nothing with it.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
          BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
          BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
          BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
          BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
          BROADCAST_PREFIX + ".ERROR";

    /**
     * Read by LOAD and SAVE, and by EXPAND as the file to save to; also copied into the LOADED,
     * NOT_LOADED, SAVED and some error broadcasts.
     */
    private static final String EXTRA_FILENAME =
          EXTRA_PREFIX + ".FILENAME";
    /**
     * Read with getLongExtra, so it must be put as a long; an int under this key is not found as a
     * long, and the one-day default is used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
          EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
          EXTRA_PREFIX + ".PLAYLIST_ID";

    /**
     * Resource ids of the four string arrays EXPAND reads; the files array sets the track count,
     * and the others may be shorter.
     */
    private static final String EXTRA_FILES_RES_ID =
          EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
          EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
          EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
          EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * A boolean, honoured only when FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
          EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus name such as CANCELLED_LOADING, which PlaylistStatus.valueOf turns
     * back into the constant.
     */
    private static final String EXTRA_STATUS =
          EXTRA_PREFIX + ".STATUS";

    // intent data end

    private volatile Playlist.FileLoader fileLoader;
    /**
     * Set only by EXPAND and kept after it ends, so a later cancel or onDestroy still sees its
     * last state; like fileLoader it is volatile because the main thread reads and changes it
     * while the worker runs.
     */
    private volatile Playlist.Expander expander;
    /**
     * A new instance, created after the service has stopped, starts again with false.
     */
    private volatile boolean cancelled;

    /**
     * UNKNOWN until this instance's first setStatus; readStatus reads the stored copy, not this
     * field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast path can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The returned prefix includes the trailing dot.
     */
    public static String getActionPrefix() {
        // Both action and broadcast names start with this string, so appending action.EXPAND,
        // action.SAVE or action.CANCEL gives the names of the actions that have no factory here.
        return ACTION_PREFIX + ".";
    }

    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("PlaylistManager");
    }

    /**
     * Static, so every instance and thread shares it; null until a load succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Constructs an Intent for performing a playlist load.
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        // The intent names this class as its component, so startService delivers it to this
        // service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Call this before any broadcast. broadcastError and the NOT_LOADED broadcast copy this.status
     * into the intent.
     */
    private void setStatus(final PlaylistStatus status) {
        // Each call writes to disk synchronously through persistStatus, on the calling thread.
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Stores the enum's name() under key; readStatus turns it back with valueOf.
     */
    private void persistStatus(final String key, final PlaylistStatus value) {
        SharedPreferences appPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit() writes synchronously, so readStatus called from elsewhere sees the new
                // status as soon as setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Works from any context without a running service. A status stored by a process that has
     * since ended stays until the next setStatus, so it can still read, for example, LOADING.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences appPrefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (appPrefs != null && appPrefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws if the stored name matches no PlaylistStatus constant, so renaming or
            // removing a constant breaks reading values that are already stored.
            status = PlaylistStatus
                    .valueOf(appPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * False while a save that follows an expand runs, because savePlaylist has set SAVING by then.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and also as saving, because an expand may end in a save.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist without asking AudioService to retain or release either one.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Broadcasts an error with the current status and, if given,
     * the filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId !=  null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService stops itself when its queue runs empty, so this also runs after normal work; a
     * loader or expander that is FINISHED or FAILED by then is left alone.
     */
    @Override
    public void onDestroy() {

        // A running save is left alone. Only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.state == Playlist.FileLoader.State.PENDING
                || fileLoader.state == Playlist.FileLoader.State.RUNNING)) {
            fileLoader.state = Playlist.FileLoader.State.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // handle explicit action to cancel
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // This runs on the main thread while onHandleIntent may be busy on the worker thread.
            // The fields it touches are volatile so the worker sees the change. The cancel intent
            // is still passed to super and queued, and onHandleIntent then ignores it.
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.state = Playlist.FileLoader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() with no start id asks for a stop whatever other start requests are
            // pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see IntentService
     * If the calling intent is the cancel action, no action will take place.
     * Note also that this call synchronously blocks until the action completes.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        // Dispatches on the action; an intent with an unknown action or none sets no status and
        // sends nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set first, so isLoading reads true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // still reported as CANCELLED_LOADING if a cancel arrived meanwhile. The
                    // cancelled flag is never cleared, so every later intent this instance handles
                    // sees it set.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // loadPlaylist may already have set CANCELLED_LOADING; setting it here
                        // also covers a cancel that came after the load had finished.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (playlist != null) {
                        // broadcast ok
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                              .setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so
                        // receivers reading getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // The id is whatever the file held, or an empty string if it had no id
                        // key.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // broadcast not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a setCurrentPlaylist from another thread during the
                // expand does not change which playlist is used.
                final Playlist theOldPlaylist = currentPlaylist;

                if (theOldPlaylist != null) {

                    // Kept for the error broadcasts, which name the old playlist.
                    String playlistId = theOldPlaylist.id;
                    // A missing extra reads as 0, which is not a valid resource id. getStringArray
                    // then throws Resources.NotFoundException, so all four ids must be supplied.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);

                    boolean expandedPlaylistToBeSaved = false;

                    // A null filename still passes this test and enables saving. savePlaylist then
                    // reports ERROR_SAVING for it.
                    if (!"".equals(filenameToSave)) {
                        expandedPlaylistToBeSaved = intent
                              .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist theNewPlaylist = null;

                    // A cancel that came before this point skips reading the resources altogether.
                    if (!cancelled) {
                        // load resources
                        Resources res = getResources();
                        if (res != null) {
                            // Only id, name, author, category, description and version come from
                            // the old playlist; its tracks are not copied, so the new playlist
                            // holds just the tracks from the resource arrays.
                            expander = new Playlist.Expander(theOldPlaylist.id,
                                  theOldPlaylist.name);
                            // The files array sets how many tracks are added; missing entries in
                            // the shorter arrays become empty strings.
                            String[] itemFilenames = res.getStringArray(resIdFiles);
                            String[] itemTitles = res.getStringArray(resIdTitles);
                            String[] itemDescriptions = res.getStringArray(resIdDescriptions);
                            String[] itemTrackTypes = res.getStringArray(resIdTrackTypes);
                            expander.author = theOldPlaylist.author;
                            expander.category = theOldPlaylist.category;
                            expander.description = theOldPlaylist.description;
                            expander.version = theOldPlaylist.version;
                            theNewPlaylist = expander
                                  .addTracks(itemFilenames, itemTitles,
                                        itemDescriptions, itemTrackTypes)
                                  .build();
                        }
                    }

                    // The expander's own flag is checked too, since onDestroy cancels it without
                    // setting cancelled.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (theNewPlaylist != null) {
                        // EXPANDED is set before AudioService drops its hold on the old playlist
                        // and before the new one is published.
                        setStatus(PlaylistStatus.EXPANDED);

                        // broadcast result
                        AudioService.releasePlaylist(theOldPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                              .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = theNewPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, theNewPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving runs on this worker thread after the EXPANDED broadcast. Status
                        // then moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (expandedPlaylistToBeSaved) {
                            // call saving method directly
                            savePlaylist(theNewPlaylist, filenameToSave);
                        }
                    } else {
                        // cannot expand, due to error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reached only when getResources returned null: build returns null only
                        // after a cancel, and a cancel takes the first branch.
                        broadcastError(null, playlistId);
                    }
                } else {
                    // EXPANDING requires a loaded currentPlaylist. Without one, nothing is
                    // expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist is when this intent is handled. A null playlist
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Sets {@link #fileLoader} and calls {@link Playlist.FileLoader#load(Context, String)}
     * (on that loader) to make a {@link Playlist} that is loaded from the
     * file referenced by 'filename'.
     *
     *
     * The resulting playlist is also immediately handed to the
     * AudioService, so that it is retained by it.
     *
     *
     * @param filename name of the file to be loaded and parsed to
     *                 {@link Playlist}
     * @param maxAgeMillisecs a maximum age in millisecs that defines how stale a loaded
     *                        file can be before it is discarded
     * @return loaded playlist, or {@code null} if it could not be loaded, was cancelled
     *         or is stale
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        // A new loader replaces the field on every load, so a cancel always targets the load in
        // progress.
        fileLoader = new Playlist.FileLoader();

        try {
            // Taken before the file is opened, so the age is measured from when the load began.
            long startTime = System.currentTimeMillis();

            // Throws FileNotFoundException for a missing file and other IOExceptions for read or
            // parse failures; a cancel returns normally with the loader CANCELLED.
            fileLoader.load(this, filename);

            if (fileLoader.isCancelled() || fileLoader.state == Playlist.FileLoader.State.FAILED) {
                // loader was cancelled or failed
                setStatus(fileLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                        : PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Age of the loaded file relative to the start of this load. With a one-day limit of
            // 86400000, a timestamp 90000000 ms before startTime counts as stale. A timestamp
            // after startTime gives a negative age, which is also treated as stale.
            long loadTime = startTime - fileLoader.timestamp;

            // A maxAgeMillisecs of 0 or less turns the staleness check off. createLoadIntent
            // always passes 0, so the one-day default applies only to intents built without that
            // extra.
            if (maxAgeMillisecs > 0
                  && (loadTime < 0 || loadTime > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // The load has finished here, so the parsed JSON the constructor reads is in place.
            Playlist result = new Playlist(fileLoader, this);
            // Receivers hear of the result only after this method returns, when onHandleIntent
            // broadcasts it.
            setStatus(PlaylistStatus.FRESH);

            // AudioService retains every playlist returned from here. An expand releases it later.
            AudioService.retainPlaylist(result);

            return result;

        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file gives NOT_FOUND rather
            // than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Initializes {@link #fileLoader} to a new
     * {@link Playlist.FileLoader} created from 'playlist'.
     *
     *
     * Then calls {@link Playlist.FileLoader#save(Context, String)} on
     * {@link #fileLoader} to write the contents of 'playlist' into the
     * file referenced by 'filename'.
     *
     *
     * @param playlist playlist containing the data to be written to a
     *                 file
     * @param filename name of the file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // For the SAVE action, a currentPlaylist that was never loaded arrives here as null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }

        // Replaces fileLoader, which is why onDestroy checks for SAVING before cancelling it.
        fileLoader = new Playlist.FileLoader(playlist);
        try {
            // Runs on the worker thread; openFileOutput with MODE_PRIVATE replaces any earlier
            // content of the file.
            fileLoader.save(this, filename);

            // SAVED is stored before the broadcast, so a receiver calling readStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Notify everyone that playlist has been saved;
     * provide its filename.
     */
    private void broadcastPlaylistSaved(final String filename) {
        // Unlike broadcastError, this carries no EXTRA_STATUS; a receiver can call readStatus to
        // get SAVED.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
