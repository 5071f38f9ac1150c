/*
 * Runs playlist work in an Android IntentService: LOAD, SAVE and EXPAND intents are handled one at
 * a time on its worker thread, while CANCEL is caught on the main thread in onStartCommand so it
 * can flag and stop work already under way. Each step records its progress as a PlaylistStatus,
 * both in the status field and in a private SharedPreferences entry, which the static readers let
 * other components query without a service instance. Results go out as broadcasts carrying
 * filename, playlist id or status extras. A loaded or expanded playlist is published through the
 * static currentPlaylist, which SAVE and EXPAND later read.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248015_PlaylistManager extends IntentService {

    // the playlist shared with the rest of the app
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel running work; each holds only the latest loader or
     * builder.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Set only by a CANCEL intent and stays set for the life of this instance; LOAD checks it
     * after loading, EXPAND before building.
     */
    private volatile boolean cancelRequested = false;

    // the current status is persisted in shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio248015_PlaylistManager() {
        super("Audio248015_PlaylistManager");
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, failed or cancelled. On failure
     * ERROR_LOADING is written; on cancel no status is written here, so the status stays as the
     * caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // returns a playlist or null
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Time is taken before loading, so a slow read does not add to the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (! playlistLoader.isCancelled() &&
                        ! playlistLoader.hasFailed()) {
                    // check the age of the stored playlist
                    long age = now - playlistLoader.timestamp;

                    // A maxAgeMillis of zero or less turns the age check off; a negative age,
                    // meaning a timestamp later than now, counts as stale. With the default
                    // 86400000 ms, a playlist saved 25 hours ago has age 90000000 and is rejected
                    // as STALE.
                    if (maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis)) {
                        // its too old; dont use it
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // its ok; use it
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fx) {
                // not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;  // may be null
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Same preferences file and key that setStatus writes, so any context in the app sees the
        // service's last status, even after the service has stopped.
        SharedPreferences prefs =
                context.getSharedPreferences("com.garrotro.bonjovi.Audio248015.PlaylistManager",
                        MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException for a string that is no constant name;
            // setStatus writes name(), so values stored by this class match.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Replaces the playlist that a later SAVE or EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // sets the current playlist static variable
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built around it, moving status from SAVING to
     * SAVED and broadcasting PLAYLIST_SAVED with the filename; a null playlist or a null or empty
     * filename stops before any write.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // check for errors
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            // Status is set before broadcastError because that method copies the current status
            // into the broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // set the status
        setStatus(PlaylistStatus.SAVING);

        // instantiate the loader initialized with the playlist
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            // cant happen
            return;
        }

        // save it
        try {
            playlistLoader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver that calls readStatus already
            // sees it.
            setStatus(PlaylistStatus.SAVED);

            // broadcast: saved
            Intent intent = new Intent();
            intent.setAction("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException iox) {
            // in case of an exception, broadcast error
            iox.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so broadcastError sees the new value even if preferences
        // cannot be written; commit blocks until the write is done, which runs on the worker
        // thread for every caller here.
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences("com.garrotro.bonjovi.Audio248015.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status as its reason; filename and playlist id
     * extras are added only when non-null, so LOAD and SAVE errors carry a filename and EXPAND
     * errors a playlist id when one is known.
     */
    private void broadcastError(String filename, String playlist_id) {

        // broadcast the error
        Intent intent = new Intent();
        intent.setAction("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component, and
     * a status stored by a stopped service is still reported.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return
                status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return
                status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a pending or running load unless the status is SAVING, so a file being written is
     * left to finish, and cancels any pending or running expansion, all before super.onDestroy
     * stops the worker.
     */
    @Override
    public void onDestroy() {
        // request cancellation of unfinished work
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() ||
                playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() ||
            playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so a SAVE or EXPAND sent
     * after a LOAD sees the playlist that LOAD published.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // null intents are a no-op
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.garrotro.bonjovi.Audio248015.PlaylistManager.action.LOAD".equals(action)) {

            // set the status
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
            // The default max age is 86400000 ms, which is 24 hours; passing zero or less accepts
            // a playlist of any age.
            final long maxAgeMillis = intent.getLongExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000);

            // LOADING was already stored, so this case overwrites it with ERROR_LOADING before
            // broadcasting.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = null;

            // load the playlist
            playlist = loadPlaylist(filename, maxAgeMillis);

            // broadcast results (not found, loaded or cancelled)
            if (cancelRequested ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                // Cancellation is checked before the result, so a playlist that finished loading
                // is discarded and currentPlaylist left unchanged if a CANCEL arrived meanwhile.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {

                // broadcast: loaded
                if (playlist != null) {
                    Intent bintent = new Intent();
                    bintent.setAction("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes shared before the broadcast goes out, so receivers can
                    // fetch it with getCurrentPlaylist.
                    currentPlaylist = playlist;
                    bintent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(bintent);
                }

            } else {

                // broadcast: not loaded (status will show not found, error loading, or stale)
                Intent bintent = new Intent();
                bintent.setAction("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers tell the reason from this extra: NOT_FOUND, ERROR_LOADING or STALE.
                bintent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
                bintent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(bintent);
            }

        } /* load */ else if ("com.garrotro.bonjovi.Audio248015.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when
            // currentPlaylist is null or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME"));

        } else if ("com.garrotro.bonjovi.Audio248015.PlaylistManager.action.EXPAND".equals(action)) {

            // Builds a new playlist with the current one's id, name, description, category,
            // language and genre, adding tracks from four string-array resources whose IDs come in
            // the intent; on success the result replaces currentPlaylist.
            setStatus(PlaylistStatus.EXPANDING);

            boolean saveAfterExpandRequested = false;

            // take the current playlist
            Playlist oldPlaylist = currentPlaylist;
            Playlist newPlaylist = null;

            String error_playlistId = null;

            // get all parameters
            if (oldPlaylist != null) {
                error_playlistId = oldPlaylist.id;
                // Each ID defaults to 0 and is passed to getStringArray, which throws
                // Resources.NotFoundException for an ID that names no array.
                final int filesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", 0);

                final int titlesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                final int trackTypesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String savePlaylistFilename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check, so with SAVE_AFTER_EXPANDING true a save
                // is still attempted and savePlaylist reports ERROR_SAVING; an empty filename
                // turns the save off.
                saveAfterExpandRequested =
                        ! "".equals(savePlaylistFilename) &&
                        intent.getBooleanExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // check if we were cancelled first
                if (cancelRequested) {

                    // broadcast expanding cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // Checked before building, so a CANCEL that arrived earlier skips the resource
                    // reads entirely.
                    broadcastError(null, oldPlaylist.id);

                } else if (oldPlaylist != null) {

                    // expand the current playlist
                    Resources r = getResources();
                    if (r != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder expander = playlistExpander;
                            expander.description = oldPlaylist.description;
                            expander.category = oldPlaylist.category;
                            expander.language = oldPlaylist.language;
                            expander.genre = oldPlaylist.genre;
                            // Built through the builder stored in playlistExpander, so a CANCEL on
                            // the main thread can reach it mid-build.
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // expanded or not?
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // A builder cancelled mid-build wins over any playlist it returned.
                    broadcastError(null, error_playlistId);
                } else if (newPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // broadcast: expanded
                    if (newPlaylist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, as in LOAD; the save that may follow
                        // writes this new playlist, not the old one.
                        currentPlaylist = newPlaylist;
                        bintent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        sendBroadcast(bintent);
                    }

                    // save playlist if requested
                    if (saveAfterExpandRequested) {
                        // Saving follows the EXPANDED broadcast, so status moves from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, savePlaylistFilename);
                    }
                } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                    // error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Reached when getResources or build gives null; the status check above keeps
                    // an early cancel from also being reported as an expand error, so only one
                    // ERROR broadcast goes out.
                    broadcastError(null, error_playlistId);
                }

            } else {
                // error expanding
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // No current playlist exists to expand, so the error carries neither filename nor
                // playlist id.
                broadcastError(null, null);
            }

        } else if ("com.garrotro.bonjovi.Audio248015.PlaylistManager.action.CANCEL".equals(action)) {
            // no-op: handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so CANCEL reaches work already
            // running on the worker thread instead of waiting behind it.
            if ("com.garrotro.bonjovi.Audio248015.PlaylistManager.action.CANCEL".equals(action)) {

                // set the cancelled flag
                cancelRequested = true;

                // cancel the playlist loader
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // shutdown the service; calls onDestroy()
                this.stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL later reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
