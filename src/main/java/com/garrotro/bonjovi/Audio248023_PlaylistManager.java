package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. Status is
 * mirrored to shared preferences so other components can read it.
 */
public class Audio248023_PlaylistManager extends IntentService
{
    /**
     * Static so the playlist outlives this instance; LOAD and EXPAND write it, EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by CANCEL and never cleared, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    
    public Audio248023_PlaylistManager()
    {
        super("Audio248023_PlaylistManager");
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
    private Playlist loadPlaylist(String s, long l)
    {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(playlistStore != null)
        {
            try
            {
                long curr = System.currentTimeMillis();
                playlistStore.load(this, s);
                if(playlistStore.isCancelled() || playlistStore.hasFailed())
                {
                    if(playlistStore.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: a maximum age of 86,400,000 ms and a save 90,000,000 ms ago gives
                // STALE. A save time in the future (negative delta) is also STALE.
                long delta_ms = curr - playlistStore.timestamp;
                // a non-positive maximum age accepts any saved playlist
                if(l > 0L && (delta_ms < 0L || delta_ms > l))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status and gives UNKNOWN if none is stored. A stored name that matches
     * no PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus Unknown = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.garrotro.bonjovi.Audio248023.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            Unknown = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", Unknown.name()));
        return Unknown;
    }
    
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
     * Success ends in SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        try
        {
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
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes before returning, so the static status readers see the new value.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.garrotro.bonjovi.Audio248023.PlaylistManager", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, so callers set the failure status first. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent;
        (intent = new Intent()).setAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }
    
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        boolean flag = false;
        if(playliststatus == PlaylistStatus.LOADING)
            flag = true;
        else
            if(playliststatus == PlaylistStatus.EXPANDING)
                flag = true;
        return flag;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        boolean flag = false;
        if(playliststatus == PlaylistStatus.SAVING)
            flag = true;
        else
            if(playliststatus == PlaylistStatus.EXPANDING)
                flag = true;
        return flag;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A running read or write is marked cancelled, except while status is SAVING.
        if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }
    
    /**
     * A null intent or an unknown action does nothing. CANCEL also arrives here after
     * onStartCommand has acted on it, and it is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String s = intent.getAction();
            if("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.LOAD".equals(s))
            {
                setStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
                // The default 0x5265c00 ms is 86,400,000 ms, one day. Zero or negative accepts any
                // age.
                long l = intent.getLongExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(s1 != null && !"".equals(s1))
                {
                    Playlist playlist = loadPlaylist(s1, l);
                    // Checked after the read, so a CANCEL during the load gives CANCELLED_LOADING,
                    // not a loaded broadcast.
                    if(!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                Intent intent1;
                                (intent1 = new Intent()).setAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent1.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                intent1.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", s1);
                                sendBroadcast(intent1);
                            }
                        }
                        else
                        {
                            // The status tells receivers why nothing loaded, for example STALE or
                            // NOT_FOUND.
                            Intent intent2;
                            (intent2 = new Intent()).setAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory("android.intent.category.DEFAULT");
                            intent2.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", s1);
                            sendBroadcast(intent2);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                }
            } else
            if("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.EXPAND".equals(s))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist1 = currentPlaylist;
                if(playlist1 != null)
                {
                    String s2 = playlist1.id;
                    // Each id must name a string-array resource. A missing extra defaults to 0,
                    // which getStringArray cannot resolve.
                    int i = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int l1 = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s3 = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
                    Playlist playlist2 = null;
                    boolean flag = false;
                    // A missing filename still passes this check, so the later save ends in
                    // ERROR_SAVING.
                    if(!"".equals(s3))
                        flag = intent.getBooleanExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        return;
                    } else
                    if(playlist1 != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.name);
                            if(playlistExpander != null)
                            {
                                String s12[] = resources.getStringArray(i);
                                String s13[] = resources.getStringArray(j);
                                String s14[] = resources.getStringArray(k);
                                String as[] = resources.getStringArray(l1);
                                Playlist.PlaylistBuilder playlistexpander = playlistExpander;
                                playlistexpander.description = playlist1.description;
                                playlistexpander.modified = playlist1.modified;
                                playlistexpander.created = playlist1.created;
                                playlistexpander.version = playlist1.version;
                                playlist2 = playlistexpander.addTracks(s12, s13, s14, as).build();
                            }
                        } else
                        {
                            playlist2 = null;
                        }
                    }
                    // Checked before the result, so a cancel during the expand takes precedence
                    // over a finished expansion.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s2);
                    } else
                    if(playlist2 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist2 != null)
                        {
                            Intent intent3;
                            (intent3 = new Intent()).setAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast, so a receiver calling getPlaylist
                            // gets the expanded playlist.
                            currentPlaylist = playlist2;
                            intent3.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            sendBroadcast(intent3);
                        }
                        // Saving moves the status past EXPANDED to SAVING, then SAVED or
                        // ERROR_SAVING.
                        if(flag)
                            savePlaylist(playlist2, s3);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s2);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.SAVE".equals(s))
            {
                // A null current playlist makes the save end in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME"));
            } else
            if("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.CANCEL".equals(s));
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // CANCEL is handled here on the main thread because onHandleIntent waits for the current
        // intent to finish. It flags cancellation, stops the running loader or expander, and ends
        // the service.
        if(intent != null && "com.garrotro.bonjovi.Audio248023.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
