/*
 * Runs as a background IntentService that loads a saved playlist from a file, expands the
 * in-memory playlist with tracks taken from string-array resources, and saves it back, announcing
 * each outcome by broadcast. onHandleIntent handles one action at a time on the service's worker
 * thread. The current playlist sits in a static field shared with callers through the getter and
 * setter. Each step is recorded in the status field and also in a SharedPreferences "STATUS"
 * entry, which the static readers query from other components. Cancel requests arrive through
 * onStartCommand on the main thread and set volatile state the worker checks. EXPAND works on
 * currentPlaylist, so a successful LOAD or a setCurrentPlaylist call must come first.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248034_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; the service replaces it only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; loading and saving both reuse this one field.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
     * their STATUS extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared on this instance.
     */
    private volatile boolean cancelled = false;

    public Audio248034_PlaylistManager() {
        super("Audio248034_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist thePlaylist) {
        currentPlaylist = thePlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or hold no STATUS key; otherwise parses the
     * stored name, and valueOf throws IllegalArgumentException if that name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.garrotro.bonjovi.Audio248034.PlaylistManager", MODE_PRIVATE);
        if (sp == null || !sp.contains("STATUS")) {
            return retVal;
        }
        return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
     * sees an expand in progress.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper cw) {
        if (readStatus(cw) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * commit() writes synchronously, so the new value is stored before any broadcast that follows;
     * readStatus in another component then sees the same state the receiver is told about.
     */
    private void setStatus(PlaylistStatus stat) {
        this.status = stat;
        SharedPreferences sp = getSharedPreferences("com.garrotro.bonjovi.Audio248034.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent processes intents one after another, and a
        // CANCEL queued behind a running load would only run after it finished. Marking the loader
        // and builder lets the running work notice.
        if (intent != null && "com.garrotro.bonjovi.Audio248034.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by super, so onHandleIntent later receives it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only while it is running or pending and the status is not SAVING, so
        // a save in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || playlistLoader == null || (!playlistLoader.isRunning() && !playlistLoader.isPending()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(playlistExpander == null || (!playlistExpander.isRunning() && !playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if ("com.garrotro.bonjovi.Audio248034.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = intent.getLongExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A missing filename sends the error broadcast without a FILENAME extra, since
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    expandedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel signal (flag, loader or builder) turns the outcome into
                    // CANCELLED_LOADING even when a playlist came back; that playlist is then
                    // discarded and currentPlaylist stays as it was.
                    if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled())
                            && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // Assigned before sending, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // The status goes out as loadPlaylist left it: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent2 = new Intent();
                            broadcastIntent2.setAction("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent2.addCategory("android.intent.category.DEFAULT");
                            broadcastIntent2.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent2.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent2);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.garrotro.bonjovi.Audio248034.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist rawPlaylist = currentPlaylist;
                if (rawPlaylist != null) {
                    String playlistId = rawPlaylist.id;
                    // Each id defaults to 0, which names no resource, so callers must supply all
                    // four for the getStringArray calls below to succeed.
                    int filesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check because !"".equals(null) is true;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before building so a cancel that arrived earlier ends the expand
                    // with no work done.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (rawPlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field before tracks are added so a cancel arriving
                            // through onStartCommand can reach the builder.
                            this.playlistExpander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.name);
                            if (this.playlistExpander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder playlistExpander = this.playlistExpander;
                                // Only the raw playlist's metadata carries over; its tracks are
                                // replaced by those from the resource arrays.
                                playlistExpander.description = rawPlaylist.description;
                                playlistExpander.category = rawPlaylist.category;
                                playlistExpander.author = rawPlaylist.author;
                                playlistExpander.artwork = rawPlaylist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder wins over a built result, so currentPlaylist keeps the
                    // unexpanded playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent3 = new Intent();
                            broadcastIntent3.setAction("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent3.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent3);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread after the broadcast, moving
                            // the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand, so the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garrotro.bonjovi.Audio248034.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist reports a null playlist or
                // filename as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME"));
            } else if ("com.garrotro.bonjovi.Audio248034.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IO error. Cancel leaves
     * the status unchanged; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist retVal = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return retVal;
        }
        try {
            // Taken before load runs, so the file's age is measured from the start of the load.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                if (this.playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return retVal;
            }
            // a saved playlist older than maxAgeMillis (or dated in the future) is stale
            long delta = now - this.playlistLoader.timestamp;
            // A maxAgeMillis of zero or less skips the age check. Example: with the one-day
            // default and a timestamp 90,000,000 ms before now, delta exceeds 86,400,000 and the
            // result is STALE.
            if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return retVal;
            }
            retVal = this.playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return retVal;
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return retVal;
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching the loader field.
     */
    private void savePlaylist(Playlist thePlaylist, String filename) {
        if (thePlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Repeated here because the expand path reaches savePlaylist with the status still
        // EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field so onDestroy sees the save in progress, and it leaves the save
        // running because the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(thePlaylist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            // The saved broadcast is sent only when save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra is always present and reflects whatever the caller just set; FILENAME and
     * PLAYLIST_ID are included only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            errorIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
