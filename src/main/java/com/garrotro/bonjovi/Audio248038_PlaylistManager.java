/*
 * Runs playlist work off the main thread: it loads a stored playlist, expands the current one with
 * tracks from resource string arrays, and saves it. It keeps one process-wide current playlist in
 * a static field and records progress as a status name in shared preferences, which other
 * components read through the static helpers. Each intent passes through onHandleIntent, which
 * picks LOAD, EXPAND or SAVE and reports the outcome as a broadcast in the DEFAULT category.
 * Cancellation goes through onStartCommand on the main thread. It sets volatile fields that the
 * worker checks between steps and cancels the active loader or builder.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248038_PlaylistManager extends IntentService {
    static final String ACTION_CANCEL = "com.garrotro.bonjovi.Audio248038.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.garrotro.bonjovi.Audio248038.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.garrotro.bonjovi.Audio248038.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.garrotro.bonjovi.Audio248038.PlaylistManager.action.SAVE";
    /**
     * Shared by every caller in the process. A successful LOAD or EXPAND replaces it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.garrotro.bonjovi.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.garrotro.bonjovi.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PACKAGE_NAME = "com.garrotro.bonjovi.Audio248038.PlaylistManager";
    static final String PREF_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the running expansion so that onStartCommand and onDestroy can cancel
     * it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the loader of the latest load or save; savePlaylist replaces the load-time loader with
     * a writer.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, so either check treats an expansion as
     * busy.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio248038_PlaylistManager() {
        super("Audio248038_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running load as cancelled, but leaves the loader alone while a save
        // is in progress.
        if (status != PlaylistStatus.SAVING && this.store != null
                && (this.store.isRunning() || this.store.isPending())) {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Set only on the EXPAND path and read after the expanded playlist has been broadcast.
        boolean saveAfterExpanding = false;
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms, which is 24 hours, when the intent carries no maximum
                // age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load whatever its result, so a playlist that
                // finished loading just before a cancel is discarded and the current playlist
                // stays unchanged.
                if (this.cancelled || ((this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast goes out, so a receiver calling
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    broadcast = new Intent();
                    broadcast.setAction("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so another thread replacing it cannot change the
                // source playlist mid-expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String currentPlaylistId = current.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the save flag is set and the filename is not the empty
                    // string. For example, a null filename with the flag set gives true, and
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        expanded = null;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if (this.expander != null) {
                                // All four ids must name string-array resources; the arrays are
                                // handed together to addTracks.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypesStr = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source's load mode, flags, mode
                                // and sort order, and its id and name come from the constructor.
                                this.expander.loadMode = current.loadMode;
                                this.expander.flags = current.flags;
                                this.expander.mode = current.mode;
                                this.expander.sortOrder = current.sortOrder;
                                expanded = this.expander.addTracks(files, titles, descriptions, trackTypesStr).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Builder cancellation is checked first, so an expansion cancelled after it
                    // produced a result is not published.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // Saving happens after the EXPANDED broadcast, so the stored status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else if (!this.cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty path ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, path);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches an
        // intent already being handled. The CANCEL intent itself still reaches onHandleIntent,
        // which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so a receiver that calls getStatus after a
                // broadcast sees the status that was set before it.
                sharedPrefsEditor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Taken before loading, so the time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    long age = now - this.store.timestamp;
                    // a stored playlist older than the maximum age (or dated in the future) is stale
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means a later cancel or onDestroy acts on this save rather than
            // on an earlier load.
            this.store = new Playlist.PlaylistLoader(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // The status name is always sent; the filename and playlist id are added only when they
        // are non-null.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }
}
