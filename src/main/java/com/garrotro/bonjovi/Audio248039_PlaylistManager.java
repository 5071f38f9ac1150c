/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel is caught earlier on the main thread in onStartCommand, which sets volatile flags
 * that the worker checks after each step. Each step records progress through setStatus, which sets
 * an instance field and also writes a private SharedPreferences entry that the static query
 * helpers read from any context. Results go out as broadcasts: LOADED, NOT_LOADED, EXPANDED,
 * SAVED, or ERROR carrying the status name. Expand and save act on the static current playlist,
 * which only a successful load or expand sets, so a load must come first.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.garrotro.bonjovi.Playlist.PlaylistBuilder;
import com.garrotro.bonjovi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248039_PlaylistManager extends IntentService {

    // playlist management actions
    public static final String ACTION_LOAD = "com.garrotro.bonjovi.Audio248039.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.garrotro.bonjovi.Audio248039.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.garrotro.bonjovi.Audio248039.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.garrotro.bonjovi.Audio248039.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts go out with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry EXTRA_STATUS, and the
     * filename or playlist id extra is added when known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.ERROR";

    /**
     * These keys serve both incoming requests and outgoing broadcasts; the four resource id extras
     * name the string arrays that an expand reads.
     */
    public static final String EXTRA_FILENAME = "com.garrotro.bonjovi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.garrotro.bonjovi.PlaylistManager.extra.STATUS";

    /**
     * Private preferences file and key that hold the name of the last status, read back by
     * getStatus.
     */
    private static final String PREFS_FILE = "com.garrotro.bonjovi.Audio248039.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // the currently loaded/expanded playlist
    private static Playlist currentPlaylist = null;

    /**
     * These fields are shared between the main thread (onStartCommand, onDestroy) and the worker
     * thread (onHandleIntent), hence volatile; cancelled is only ever set to true, so every later
     * load or expand in this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The newest loader and expander are kept here so that a cancel or onDestroy can reach them
     * while the worker thread is inside load, save or build.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;

    // the current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These helpers read the persisted status rather than the field, so they answer from any
     * context even when no instance of the service exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise maps the stored name back
     * through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio248039_PlaylistManager() {
        super("Audio248039_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches a load or
     * expand already running in onHandleIntent instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // cancel is a special case we need to handle immediately
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first so the worker sees it at its next check even when no
                // loader or expander exists yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // A cancel intent is still passed on and queued here; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // a running loader is only stopped while not saving
        if (status != PlaylistStatus.SAVING) {
            // Only the loader is spared during SAVING; the expander below is cancelled whatever
            // the status.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action string; a missing or unknown action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleActionLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleActionExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                handleActionSave(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here: cancel is handled in onStartCommand()
            }

        }
    }

    /**
     * Handles load playlist action
     */
    private void handleActionLoad(Intent intent) {

        // Set before anything else so isLoadingOrExpanding reports true for the whole load,
        // including the early error return.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24*60*60*1000 = 86,400,000 ms, one day; a value of 0 or less turns off
        // the age check in loadPlaylist.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

        Playlist playlist = null;

        // A null or empty name fails at once with ERROR_LOADING, and a null name is then left out
        // of the error broadcast.
        if (filename != null && !"".equals(filename)) {
            playlist = loadPlaylist(filename, maxAgeMillis);
        } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        // A cancel wins over a successful load: the playlist read is dropped and the current
        // playlist is kept. A loader cancel leaves status at LOADING, and this branch turns it
        // into CANCELLED_LOADING.
        if (cancelled
                // also make sure neither the loader nor the expander was cancelled
                || (loader != null && loader.isCancelled())
                || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else {
            if (playlist != null) {

                // and broadcast that we've done it
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so that a receiver calling getCurrentPlaylist
                    // already sees the new playlist; status stays FRESH from loadPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(broadcastIntent);
                }
            } else {
                // and broadcast that we failed to load the playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING. It is FRESH if readPlaylist
                // returned null.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Handles expand playlist action
     */
    private void handleActionExpand(Intent intent) {

        // Set before the work so isExpanding and isSavingOrExpanding return true during the build.
        setStatus(PlaylistStatus.EXPANDING);

        // retrieve the currently loaded playlist
        Playlist currentPlaylist = getCurrentPlaylist();

        // The local currentPlaylist above shadows the static field; id stays null when there is
        // nothing to expand, so that error broadcast carries only the status.
        String id = null;
        Playlist playlist = null;

        // proceed only if we have a current playlist to expand
        if (currentPlaylist != null) {

            // keep the playlist ID for error messages
            id = currentPlaylist.id;

            // All four ids are passed to getStringArray, so each must name a string-array
            // resource; 0 is used when an extra is absent.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // A missing filename gives null, which passes the empty-string test below;
            // savePlaylist then rejects it with ERROR_SAVING.
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

            // only save after expanding if save after expanding is true AND the filename isn't empty
            boolean saveAfterExpanding = !"".equals(saveFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // if we've been cancelled, broadcast a message
            if (cancelled) {
                // A cancel seen before the build skips all the work and returns, so only this one
                // report goes out.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;

            } else {
                if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field rather than a local so that onStartCommand and
                        // onDestroy can cancel it while build runs on this thread.
                        expander = new PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            PlaylistBuilder builder = expander;
                            // Metadata is copied from the loaded playlist, so only the tracks come
                            // from the resources.
                            builder.description = currentPlaylist.description;
                            builder.category = currentPlaylist.category;
                            builder.author = currentPlaylist.author;
                            builder.copyright = currentPlaylist.copyright;
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
            }
            // Checked after build so that a cancel arriving during the build discards the result,
            // even when build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);

            } else {
                if (playlist != null) {

                    // Status is EXPANDED before the optional save, which then moves it to SAVING
                    // and on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // and broadcast that we've done it
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // make sure to update the current playlist with the expanded playlist
                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        sendBroadcast(broadcastIntent);
                    }
                    // The save follows the EXPANDED broadcast, so receivers see EXPANDED before
                    // SAVED or the save error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
        } else {
            // Reached when no playlist has been loaded or expanded in this process.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
        }
    }

    /**
     * Handles save playlist action
     */
    private void handleActionSave(Intent intent) {

        // Marked SAVING here so the status changes even when savePlaylist fails its checks at
        // once.
        setStatus(PlaylistStatus.SAVING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Saves whatever the static current playlist holds; a null playlist gives ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
    }

    /**
     * Returns null unless the file opens, the loader is neither cancelled nor failed, and the
     * playlist is young enough. Status ends at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays
     * unchanged when the loader reports cancel.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Now is taken before load, so the time the load itself takes does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // if max age is > 0 then check the playlist isn't too old
                    long age = now - loader.timestamp;
                    // Example with the one-day default: a timestamp 90,000,000 ms before now gives
                    // age 90,000,000 > 86,400,000, so STALE; a timestamp after now gives a
                    // negative age, also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a young enough playlist is taken from the loader; every other path
                        // returns null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // This catch comes before the IOException one because FileNotFoundException is a
                // subclass, so a missing file reports NOT_FOUND rather than a read error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks the inputs, then writes through a new PlaylistLoader and reports SAVED or
     * ERROR_SAVING by broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused, so a cancel during the save sets this loader's state, while
        // onDestroy leaves it alone because status is SAVING.
        loader = new PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // and broadcast that we've done it
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcastIntent);

            } catch (IOException e) {

                e.printStackTrace();

                // Any IOException from save, FileNotFoundException included, ends here.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field that onDestroy and the broadcasts read, then persists the name for
     * getStatus; commit writes synchronously, so the stored value is in place before any broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status set just before the call, so callers must call setStatus first; a null
     * filename or id is left out.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        sendBroadcast(broadcastIntent);
    }
}
