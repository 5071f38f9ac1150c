/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. A load reads
 * a stored playlist and rejects it when it is older than a maximum age, an expand adds tracks from
 * string-array resources to the current playlist, and a save writes the current playlist to a
 * file. Results go out as broadcasts that carry a filename, a playlist id or a status name. The
 * static currentPlaylist links the three actions: load and expand replace it, and save reads it.
 * Each status is also stored in shared preferences for the static query methods, while a cancel is
 * handled at once on the main thread.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists. Playlists are loaded, expanded and saved asynchronously.
 */
public class Audio248036_PlaylistManager extends IntentService {

    /**
     * onHandleIntent matches these with equals, so an intent with any other action is queued and
     * then does nothing.
     */
    private static final String ACTION_LOAD = "com.garrotro.bonjovi.Audio248036.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garrotro.bonjovi.Audio248036.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garrotro.bonjovi.Audio248036.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garrotro.bonjovi.Audio248036.PlaylistManager.action.CANCEL";

    /**
     * Each outgoing intent also adds CATEGORY_DEFAULT along with one of these actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.garrotro.bonjovi.Audio248036.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.garrotro.bonjovi.Audio248036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.garrotro.bonjovi.Audio248036.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.garrotro.bonjovi.Audio248036.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.garrotro.bonjovi.Audio248036.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by incoming requests and outgoing broadcasts; on an expand request
     * EXTRA_FILENAME names the file to save the result to.
     */
    private static final String EXTRA_FILENAME = "com.garrotro.bonjovi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.garrotro.bonjovi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that keeps the last status under the key STATUS; setStatus writes it and
     * getStoredStatus reads it.
     */
    private static final String PLAYLISTMANAGER_PREFS = "com.garrotro.bonjovi.Audio248036.PlaylistManager";
    private static final String STATUS = "STATUS";

    // One day in milliseconds.
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

    /**
     * Loader of the latest load or save, replaced by each one; onStartCommand and onDestroy read
     * it on the main thread while the worker writes it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Builder of the latest expand; it stays set after the expand ends, so later cancel checks in
     * a load still see it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent; a new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * broadcastError and the not-loaded broadcast send this name, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status;

    /**
     * Shared by every instance and by callers through the static getter and setter, and it
     * outlives the service.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio248036_PlaylistManager() {
        // IntentService uses this name for its worker thread; status starts as UNKNOWN so it has a
        // name before the first setStatus.
        super("Audio248036_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop the service immediately.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Try to cancel ongoing tasks nicely.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; zero or a negative value turns off the
                // age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result. The flag, a cancelled loader, or
                    // a cancelled builder left by an earlier expand all give CANCELLED_LOADING and
                    // an error broadcast, even if a playlist was read.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(outIntent);
                        }
                    } else {
                        // Stale, missing or failed loads end here with currentPlaylist unchanged;
                        // EXTRA_STATUS carries the name loadPlaylist set, such as STALE or
                        // NOT_FOUND.
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(outIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expand works on one playlist even if a caller sets
                // another in the meantime.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String baseId = playlist.id;
                    // Missing ids default to 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException, so all four ids must be supplied.
                    final int filesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArray = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // A null saveAs passes this test; savePlaylist then rejects the null filename
                    // and reports ERROR_SAVING.
                    final boolean autoSave = !"".equals(saveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist albumPlaylist = null;
                    // A cancel that came before the build reports CANCELLED_EXPANDING and skips
                    // the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the build starts so a cancel from the
                            // main thread can reach this builder.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesArray);
                                final String[] titles = res.getStringArray(titlesArray);
                                final String[] descriptions = res.getStringArray(descriptionsArray);
                                final String[] trackTypes = res.getStringArray(trackTypesArray);
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                // The builder is given the current playlist's track arrays before
                                // addTracks receives the resource arrays.
                                expander.files = playlist.files;
                                expander.descriptions = playlist.descriptions;
                                expander.titles = playlist.titles;
                                expander.trackTypes = playlist.trackTypes;
                                albumPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before expanding began and already reported above.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (albumPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (albumPlaylist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = albumPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, albumPlaylist.id);
                            sendBroadcast(outIntent);
                        }
                        if (autoSave) {
                            savePlaylist(albumPlaylist, saveAs);
                        }
                    } else {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; savePlaylist reports an error for a
                // null playlist or a null or empty filename.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Loads through a new loader kept in playlistStorage so a cancel can reach it. It returns a
     * playlist only when the load neither failed nor was cancelled and the data is fresh;
     * otherwise it returns null with ERROR_LOADING, STALE or NOT_FOUND stored, or, after a plain
     * cancel, no new status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // Taken before the load, so the time spent reading is not counted in the age.
                final long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    playlist = null;
                    if (playlistStorage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = now - playlistStorage.timestamp;
                    // Example: with the one-day default and a timestamp 90,000,000 ms before now,
                    // the age exceeds 86,400,000 and the result is STALE. A timestamp later than
                    // now gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to
                // produce NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes through a new loader built from the playlist and broadcasts SAVED with the filename.
     * A null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistStorage so a cancel intent can mark it cancelled; onDestroy spares
            // it while status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent outIntent = new Intent();
                outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(outIntent);
                // Returning here limits the error steps below to invalid input or a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the last status stored by any instance and returns UNKNOWN when none is stored. A
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is in place before
     * the broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PLAYLISTMANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is always included; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(outIntent);
    }

    /**
     * Reads the stored value, so the result reflects the last status written, even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
