/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and publishes
 * each outcome as a broadcast. The loaded or expanded playlist is kept in a static field shared
 * across service instances, so an expand or save request works on whatever the latest load or
 * expand left there. Each step writes its status to SharedPreferences, which lets other components
 * query progress through the static helpers. A cancel request is caught in onStartCommand on the
 * main thread while the worker may still be busy, and it flags the loader and builder that the
 * worker is using.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248044_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =
            "com.garrotro.bonjovi.Audio248044.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.garrotro.bonjovi.Audio248044.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.garrotro.bonjovi.Audio248044.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND =
            "com.garrotro.bonjovi.Audio248044.PlaylistManager.action.EXPAND";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.garrotro.bonjovi.Audio248044.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.garrotro.bonjovi.Audio248044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.garrotro.bonjovi.Audio248044.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.garrotro.bonjovi.Audio248044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            "com.garrotro.bonjovi.Audio248044.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.garrotro.bonjovi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            "com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =
            "com.garrotro.bonjovi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String SHARED_PREFS_NAME =
            "com.garrotro.bonjovi.Audio248044.PlaylistManager";
    public static final String SHARED_PREFS_STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader storage = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * Static so the playlist outlives this service instance and can be read and replaced by other
     * classes in the same process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set only by a cancel request on the main thread; the worker checks it between steps.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError reads it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the header first and builds the full playlist only when it is fresh enough. Sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns null in every case but FRESH.
     */
    private Playlist loadPlaylist(final String filename, final long max_age) {
        Playlist loaded = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                long start_time = System.currentTimeMillis();
                storage.load(this, filename);
                // If the header read was cancelled the status stays LOADING, if it failed it is
                // ERROR_LOADING; either way null is returned.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Example: with max_age 86400000 and a file stamped 90000000 ms before
                    // start_time, age exceeds max_age and the result is STALE. A timestamp later
                    // than start_time gives a negative age, which is also STALE unless max_age is
                    // non-positive.
                    long age = start_time - storage.timestamp;
                    // A non-positive max_age accepts a playlist of any age
                    if (max_age <= 0L || (age >= 0L && age <= max_age)) {
                        loaded = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded;
    }

    /**
     * Reads the status from preferences, so it works from any component without a running service.
     * Without a stored key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREFS_STATUS_KEY)) {
                // The stored string is the enum name written by setStatus, so valueOf maps it back
                // to the same constant.
                stat = PlaylistStatus.valueOf(
                    prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return stat;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * and the error broadcast.
     */
    private void savePlaylist(final Playlist toSave, final String filename) {
        if (toSave != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write so that onDestroy leaves this loader alone and does
            // not cancel it mid-save.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(toSave);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent local = new Intent();
                    local.setAction(BROADCAST_PLAYLIST_SAVED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(local);

                    // Returning here keeps the success path from falling through to the error
                    // status below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS_KEY, stat.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast reports the current status field, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error  = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * These three checks read the persisted status, so they reflect the last step that any
     * instance recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    public Audio248044_PlaylistManager() {
        super("Audio248044_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops the work the worker thread is still doing when the service is torn down. A loader is
     * left running only while SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isRunning() || storage.isPending()) {
                // Marking the state CANCELLED is what storage.isCancelled() later detects in
                // onHandleIntent.
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename reports ERROR_LOADING without touching storage.
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, max_age);

                    // Cancellation is checked after loading and takes precedence over any playlist
                    // that was loaded.
                    if (cancelled || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent local = new Intent();
                            local.setAction(BROADCAST_PLAYLIST_LOADED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(loaded);
                            local.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(local);
                        }
                    } else {
                        Intent local = new Intent();
                        local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason it was not loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        local.putExtra(EXTRA_STATUS, status.name());
                        local.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(local);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a current playlist from an earlier load or from
                // setCurrentPlaylist; without one the request ends with ERROR_EXPANDING and an
                // error broadcast with no id.
                final Playlist source = getCurrentPlaylist();
                if (source != null) {
                    // Kept here so error broadcasts can name the playlist even when expansion
                    // produces nothing.
                    final String playlistId = source.id;

                    // Missing resource ids default to 0, so callers are expected to supply all
                    // four arrays.
                    int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descs_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the flag alone decides;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean save_after_expand = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        resources = getResources();
                        if (resources != null) {
                            // Built from the source's id and name and its descriptive fields, so
                            // only the tracks come from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                // The four arrays are handed to addTracks together; their contents
                                // and lengths come from the caller's resources.
                                String[] files = resources.getStringArray(files_id);
                                String[] titles = resources.getStringArray(titles_id);
                                String[] descs = resources.getStringArray(descs_id);
                                String[] types = resources.getStringArray(types_id);

                                // The local alias keeps using this builder for the build below
                                // while the volatile field stays visible to a concurrent cancel.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = source.description;
                                builder.genre = source.genre;
                                builder.author = source.author;
                                builder.artwork = source.artwork;
                                expanded = builder.addTracks(files, titles, descs, types).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // On success the status moves EXPANDED, then SAVING and SAVED or
                        // ERROR_SAVING if a save was requested, each step overwriting the stored
                        // status.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent local = new Intent();
                            local.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            local.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(local);
                        }

                        if (save_after_expand) {
                            // Saving runs after the expanded broadcast, so listeners get both the
                            // expanded and the saved or error broadcasts.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes the current playlist, whichever request last set it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy cancelling any
                // loader or builder still running.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent takes no action on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
