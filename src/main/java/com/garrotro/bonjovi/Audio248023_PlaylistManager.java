/*
 * Runs playlist loading, expansion from string-array resources and saving as queued background
 * work, driven by intents with LOAD, EXPAND or SAVE actions, and answers each with a broadcast.
 * The last loaded or expanded playlist is kept in a static field that other code reads and
 * replaces through the static getter and setter, so EXPAND and SAVE act on whatever LOAD or
 * setPlaylist left there. Each status change goes both to a field and to private shared
 * preferences, so the static query methods can report progress to other components. A CANCEL
 * intent is caught in onStartCommand before it is queued, and it flags the running loader or
 * builder so the worker reports a cancellation.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248023_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives this service instance; LOAD and EXPAND replace it, and SAVE writes
     * whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they do.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because the worker thread creates it while onStartCommand and onDestroy, on the
     * main thread, mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD and EXPAND check it after their work and
     * report a cancellation instead of a result.
     */
    private volatile boolean cancelled;
    
    public Audio248023_PlaylistManager()
    {
        super("Audio248023_PlaylistManager");
        // Only the field is set here; the preferences keep whatever status was last stored until
        // the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns null when the read is cancelled or failed, the copy is too old, the file is missing,
     * or an IO error occurs. A cancelled read leaves status unchanged; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(playlistStore != null)
        {
            try
            {
                // Taken before the read, so the age is measured from the start of the load, not
                // its end.
                long curr = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if(playlistStore.isCancelled() || playlistStore.hasFailed())
                {
                    if(playlistStore.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example with maxAge 1000: a timestamp 500 ms before curr gives 500 and FRESH;
                // 2000 ms before gives STALE; a timestamp after curr gives a negative delta and
                // also STALE.
                long delta_ms = curr - playlistStore.timestamp;
                // a non-positive maximum age accepts any saved playlist
                if(maxAge > 0L && (delta_ms < 0L || delta_ms > maxAge))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static PlaylistStatus getStatus(ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference name must match the one in setStatus, or every query returns UNKNOWN.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.garrotro.bonjovi.Audio248023.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
        return status;
    }
    
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        try
        {
            // A null playlist or a null or empty filename goes to the else branch, which reports
            // ERROR_SAVING with no playlist written.
            if(playlist != null && filename != null && !"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if(playlistStore != null)
                {
                    // keeps the IOException handler reachable
                    if(false)
                        throw (IOException) null;
                    playlistStore.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // sees the finished state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent;
                    (intent = new Intent()).setAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.Audio248023.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new value is already readable through
                // getStatus when any broadcast after it arrives.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;
        (intent = new Intent()).setAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Sends the current status field, so callers set the error status first.
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper wrapper)
    {
        // Reads the persisted status rather than a field, so it works from any component without a
        // reference to the service.
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        boolean result = false;
        if(status == PlaylistStatus.LOADING)
            result = true;
        else
            if(status == PlaylistStatus.EXPANDING)
                result = true;
        return result;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        boolean result = false;
        if(status == PlaylistStatus.SAVING)
            result = true;
        else
            if(status == PlaylistStatus.EXPANDING)
                result = true;
        return result;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // The loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            // LOAD: reads the named file and, if it is fresh enough, makes it the current
            // playlist.
            if("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
                // This default applies only when the extra is absent; a caller passing zero or a
                // negative value turns the age check off.
                long maxAge = intent.getLongExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns; the flag, a cancelled loader
                    // or a cancelled builder all lead to CANCELLED_LOADING.
                    if(!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent loadedIntent;
                                (loadedIntent = new Intent()).setAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory("android.intent.category.DEFAULT");
                                // Published before the broadcast, so a receiver that calls
                                // getPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadedIntent);
                            }
                        }
                        else
                        {
                            Intent notLoadedIntent;
                            (notLoadedIntent = new Intent()).setAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            notLoadedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else
            if("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot, so a setPlaylist call from another thread during expansion
                // does not change which playlist is built.
                Playlist current = currentPlaylist;
                if(current != null)
                {
                    String playlistId = current.id;
                    // All four IDs default to 0, so callers must pass valid string-array resource
                    // IDs; with 0, getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
                    Playlist expanded = null;
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test; saving then reaches savePlaylist,
                    // which reports ERROR_SAVING.
                    if(!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else
                    if(current != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The builder takes only the id and name, so the other metadata is
                            // copied across field by field below.
                            playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
                            if(playlistExpander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = current.description;
                                playlistExpander.modified = current.modified;
                                playlistExpander.created = current.created;
                                playlistExpander.version = current.version;
                                expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        } else
                        {
                            expanded = null;
                        }
                    }
                    // A cancelled builder is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist, and the current playlist stays unchanged.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expanded != null)
                        {
                            Intent expandedIntent;
                            (expandedIntent = new Intent()).setAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread right after expansion, so the
                        // status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.SAVE".equals(action))
            {
                // With no current playlist, or no filename extra, savePlaylist turns this into
                // ERROR_SAVING plus an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME"));
            } else
            if("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.CANCEL".equals(action));
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so these flags reach
        // a worker that is still busy with an earlier intent; the CANCEL intent is still queued
        // after this and does nothing in onHandleIntent.
        if(intent != null && "com.garrotro.bonjovi.Audio248023.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service also runs onDestroy, which cancels a running loader or builder
            // as well.
            stopSelf();
        }
        // The superclass call queues the intent for onHandleIntent on the worker thread, one
        // intent at a time.
        return super.onStartCommand(intent, flags, startId);
    }
}
