/*
 * An IntentService that loads, expands and saves a Playlist one intent at a time on its worker
 * thread, and keeps the result in a static field that other classes read through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so the static readStatus helpers can query progress from any ContextWrapper. Each outcome is
 * reported by a broadcast that carries filename, status or playlist-id extras. CANCEL is acted on
 * in onStartCommand on the main thread, so it reaches a loader or builder while an earlier intent
 * is still running. EXPAND works on whatever LOAD or setCurrentPlaylist left in currentPlaylist,
 * and SAVE writes that playlist out.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248009_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker. Once set, cancelled stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The playlist is static so it outlives each service instance and can be read or replaced from
     * outside through the static accessors.
     */
    private static Playlist currentPlaylist = null;

    public Audio248009_PlaylistManager() {
        super("Audio248009_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The loader is flagged by setting its state directly and the builder through cancel().
        // Work already running then sees the flag when onHandleIntent checks isCancelled.
        if(intent != null && "com.garrotro.bonjovi.Audio248009.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels any loader or builder that is
            // still pending or running.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is one that savePlaylist created, and it is left
        // alone so shutdown does not cancel a write in progress.
        if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.garrotro.bonjovi.Audio248009.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, one day; loadPlaylist treats zero or
                // less as "never stale".
                long maxAge = intent.getLongExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                playlist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading, either through the service flag or
                // through the loader's or builder's own state, so a playlist loaded just before a
                // cancel is discarded.
                if(this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                if(playlist != null) {
                    if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast goes out, so receivers that
                        // call getCurrentPlaylist already see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(loadedIntent);
                    }
                    return;
                }

                // The STATUS extra tells the cases apart: STALE, NOT_FOUND or ERROR_LOADING, the
                // last also when the loader reported failure.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(notLoadedIntent);
            } else if("com.garrotro.bonjovi.Audio248009.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expansion works on this one snapshot
                // even if setCurrentPlaylist replaces it meanwhile.
                Playlist playlist = currentPlaylist;
                if(playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied, because 0 is not a valid resource id
                    // and getStringArray would throw for it.
                    int filesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if(this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else {
                        if(playlist != null) {
                            String[] trackTypes = null;
                            Resources res = this.getResources();
                            if(res != null) {
                                // The builder is stored in the field so that onStartCommand and
                                // onDestroy can cancel it while addTracks or build is running.
                                this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if(this.playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    trackTypes = res.getStringArray(trackTypesResId);
                                    this.playlistExpander.author = playlist.author;
                                    this.playlistExpander.link = playlist.link;
                                    this.playlistExpander.description = playlist.description;
                                    this.playlistExpander.category = playlist.category;
                                    // Metadata is copied from the current playlist, and tracks
                                    // come from four parallel string arrays that are read from
                                    // resources.
                                    expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during the build takes priority over any playlist it may
                    // have returned.
                    if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if(expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            if(expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.sendBroadcast(expandedIntent);
                            }

                            // Saving runs after the EXPANDED broadcast, so listeners hear of the
                            // expansion before the SAVING and SAVED (or error) reports.
                            if(saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else if(!this.cancelled) {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if("com.garrotro.bonjovi.Audio248009.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
                this.savePlaylist(currentPlaylist, filename);
            } else {
                "com.garrotro.bonjovi.Audio248009.PlaylistManager.action.CANCEL".equals(action);
            }
        }

    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a service instance and report the last value recorded.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only on the FRESH path; in every other case it returns null and leaves
     * the reason in status. A cancel that is not a failure leaves status at LOADING, and
     * onHandleIntent then turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if(this.playlistLoader != null) {
            try {
                // now is taken before the load, so a slow read does not add to the measured age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if(this.playlistLoader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - this.playlistLoader.timestamp;
                // Example: maxAge 86,400,000 and a file saved 25 hours ago gives an age of
                // 90,000,000, so STALE. A timestamp in the future gives a negative age and also
                // counts as stale.
                if(maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = this.playlistLoader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The field is updated for this instance's broadcasts, and commit() writes synchronously so
     * readStatus in other components sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.garrotro.bonjovi.Audio248009.PlaylistManager", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }

    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.garrotro.bonjovi.Audio248009.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // valueOf needs an exact enum name; setStatus only ever stores status.name(), and a
            // missing key keeps UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The loader field is replaced by one that wraps the playlist, and onDestroy leaves it alone
     * while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This is reached on a null playlist, a null or empty filename, or an IOException during
        // the save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The STATUS extra is taken from the field, so every caller sets the status before it
     * broadcasts.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(intent);
    }
}
