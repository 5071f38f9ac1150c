/*
 * Shows one audio playlist in a list with transport controls, driving playback through a bound
 * AudioService and download state through a bound AudioCacheService. The playlist is built from
 * resource arrays or, when expandable, loaded or expanded by Audio248022_PlaylistManager, whose
 * broadcasts PlaylistManagerReceiver turns into a new mPlaylist handed to the service. onStart
 * binds both services and registers three receivers, and onStop undoes all of it, so this wiring
 * lasts only while the activity is started. Commands leave as startService intents built from the
 * service's action strings, and state returns through AudioServiceReceiver and a one-second
 * progress poll. Sound-setting requests pass a write-settings then storage permission chain, with
 * pendingType and pendingIndex carrying the request between steps.
 */
package com.garrotro.bonjovi;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio248022 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    //region Fields
    private static final String PLAYLIST_KEY = "Audio248022/playlist_728585_634419_248022";
    /**
     * Maximum cache age handed to loadPlaylist in place of the one-day value when onCreate finds
     * track info being shown or fetched.
     */
    private static final int MAX_0_MILLISECS = 0;
    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int; it is
     * widened to long when passed to loadPlaylist.
     */
    private static final int MAX_24_HOURS_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * File name the playlist manager is given for every LOAD, EXPAND and SAVE request, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio248022_playlist.json";
    /**
     * Loaded into the cache service each time cacheConnection connects, before the sync task reads
     * cache entries.
     */
    private static final String CACHE_FILENAME = "Audio248022_cache.dat";

    // Activity and background task references.
    private static boolean autoStartEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
    /**
     * Last toolbar background colour from onToolbarSwatchReady; it is only replaced when the
     * swatch colour is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; saved under StatusText and compared with the no_track
     * string so a "no track" message is not blanked when playback stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every user checks it for null because
     * commands may arrive before binding finishes.
     */
    private AudioService audioService; // Reference to the audio service after service connection.
    /**
     * Holds cacheConnection while the cache-service binding exists; null tells onStart to bind and
     * tells onStop there is nothing left to unbind.
     */
    private ServiceConnection mPlaylistLoader;
    /**
     * Looked up in onCreate; later code calls getAdapter on it without a null check, so the layout
     * must provide R.id.recycler.
     */
    protected RecyclerView mRecyclerView;
    /**
     * Used by savePlaylistState to read the first fully visible row and by refreshPlaylistView to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * May be swapped for the service's own playlist instance in onServiceConnected, or for the
     * manager's playlist by PlaylistManagerReceiver, so other code must not keep its own reference
     * to the old list.
     */
    private Playlist mPlaylist;
    /**
     * Set from the binder in cacheConnection; it is read from the CacheSyncTask background thread
     * as well as the UI thread.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onStart creates
     * and registers, onStop unregisters and nulls.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set on cache connection, cleared on disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Started on each cache connection and cancelled in onStop so it stops touching cache state
     * once the activity is no longer started.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the first track is played as soon as both the playlist and the audio service are
     * ready; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Display rotation read in onCreate; -1 remains if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Set true when the activity hands off a retained instance for a configuration change and
     * reset in onPause.
     */
    private boolean retainingInstance;
    private boolean playlistExpandable; // Is remote playlist expandable?
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu starts the spinner once the menu is built; saved across recreation.
     */
    private boolean startProgressWhenReady;

    // Playlist refresh action vars.
    private MenuItem refreshMenuItem;
    /**
     * True when the options menu keeps the refresh item; onCreate sets it from whether the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    // Track info dialog vars.
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are filled by applyTrackInfo, drawn by onPrepareDialog for dialog 2
     * and written to the saved state so the dialog can be redrawn after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value in saved state makes onCreate treat track
     * info as still being loaded.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task for dialog 3; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * A live-stream url equal to this value is not fetched again by hasNewHtml; it is saved and
     * restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track-info dialog, captured on save and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    // Player status vars.
    private SeekBar seekBar;
    /**
     * These views are looked up lazily and cached; onStop nulls titleView and seekBar so they are
     * found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to ResourceHelper.getName to build the fallback share text when no track text is
     * available.
     */
    int listeningRegion = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept across the permission
     * steps; -1 means no request is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Toast for messages.
    private Toast toast = null;

    // Themable resources.
    private int mThemeColor = 0xDFFFFFFF;
    /**
     * mThemeColor and mAccentColor start at this value until applyThemeColors overwrites them; the
     * shuffle and repeat indicators use the theme colour for an active mode and the accent colour
     * otherwise.
     */
    private int mAccentColor = 0xDFFFFFFF;

    // Playback service.
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop resets it, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBindPending = false;

    // Flags used to enable/disable context and options menu items.
    private boolean ringtoneMenuEnabled = false;
    /**
     * These flags decide which groups onCreateTrackMenu adds and which of them
     * onContextItemSelected acts on; as initialised only sharing is enabled.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean shareMenuVisible = true;

    // Blinker.
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread; track-info and error callbacks post their dialog
     * and toast work through it.
     */
    private final Handler handler = new Handler();
    //endregion

    //region Nested classes
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Set before execute; the task reads the activity's playlist and both services through
         * this reference from its background thread.
         */
        Audio248022 activity;

        /**
         * Walks every playlist track and reconciles the cache service's per-url flags and statuses
         * with what is on disk and what the audio service is doing, returning true if any entry
         * changed. Without an audio service only stale cached flags are cleared; with one it also
         * queues downloads, resets stale play states and marks the service's current track.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean isDataSetChanged = false;
            Playlist playlist = activity.mPlaylist;

            if (playlist != null && activity.cacheService != null) {
                // With caching disabled every cached flag is dropped; with it enabled the flag
                // survives only if the file at the cache path still exists.
                boolean keepExisting = CachePreferences.isCachingEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService == null) {
                    int trackCount = playlist.size();
                    for (int trackNbr = 0; trackNbr < trackCount; ++trackNbr) {
                        // Checked on every track so the cancel(true) issued in onStop ends the
                        // loop early.
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(trackNbr);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // For example, caching on and the file present keeps the flag,
                                // while caching on and the file deleted clears it and marks the
                                // data set changed.
                                if (cacheItem.cached && (!keepExisting || !activity.isCachedFile(url))) {
                                    activity.cacheService.setFlag(url, false);
                                    isDataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only when the service holds a matching playlist is its current item used;
                    // otherwise AudioItem.empty() is compared against each track.
                    boolean isSameTrackList = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isSameTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int trackNbr = 0; trackNbr < trackCount; ++trackNbr) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(trackNbr);
                        if (item != null) {
                            String url = item.uri;
                            // Computed per track so the later branches can tell the service's
                            // current track from the rest.
                            boolean isActiveTrack = item.isSameAs(currentTrack);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached && (!keepExisting || !activity.isCachedFile(url))) {
                                    activity.cacheService.setFlag(url, false);
                                    isDataSetChanged = true;
                                }

                                CacheItem.CacheItemStatus cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry is downloaded without
                                // autoplay, but only for cacheable tracks that are not live
                                // streams.
                                if (downloadQueued && cacheState == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheItemStatus.PLAYING || cacheState == CacheItem.CacheItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING status left on any track other than
                                    // the service's current one is reset to STOPPED.
                                    if (!isSameTrackList || !isActiveTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                        isDataSetChanged = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // status as it is.
                            if (isSameTrackList && isActiveTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                        isDataSetChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                        isDataSetChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    isDataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Delivered to onPostExecute on the UI thread.
            return new Boolean(isDataSetChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean isDataSetChanged) {
            // A cancelled task changes no views; otherwise the whole list is redrawn only when
            // some cache entry changed.
            if (!isCancelled()) {
                if (isDataSetChanged && activity.mRecyclerView != null) {
                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from audio service broadcasts, but only while the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action.
            String action = intent.getAction();

            // Exit if this activity's playlist is not the one in the service.
            if (!isPlaylistPlaying()) return;

            // The STATE extra is parsed with valueOf, so it must be an exact PlaybackState name; a
            // missing or unknown value throws.
            if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.garrotro.bonjovi.extra.STATE"));
                intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);

                switch (state) {
                    // Preparing resets the time to 0:00, shows the pause button and stops the
                    // blinking time display.
                    case Preparing:
                        // Set title, buttons, current time, and stop blinking.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updateTransportButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so it may need to be found again here.
                    case Stopped:
                        // Make sure there is a seek bar.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);

                        // Reset progress bar to start, current time, and title.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updateTransportButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it currently shows the no_track
                        // text, which stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar restarts the one-second progress poll while the service is
                    // playing.
                    case Playing:
                        updateSeekBar();
                        updateTransportButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused blinks the current time through blinkHelper; the other states stop it
                    // and make the view visible again.
                    case Paused:
                        updateTransportButtons(false);
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                }

                // Every state change redraws the list so row indicators follow the new state.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is used both as seek-bar progress and as formatted time, so it
                // shares units with getDuration, which sets the bar's maximum.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
                // An empty or null title becomes the no_track text; a non-empty title is blanked
                // while the service is stopped, unless the no_track text is showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title slot; a null message leaves the title
                // unchanged.
                String errMsg = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                if (errMsg != null) setTrackTitle(errMsg);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results of the playlist manager's load, expand, save and error broadcasts to this
     * activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced: true when the service has no playlist or
                // its playlist matches the old one, and only then is the service given the new
                // list, so a different playlist already in the service is left alone.
                boolean sameTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(mPlaylist));
                // Modes are read from preferences and copied onto the incoming playlist so loading
                // never resets the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static holder rather than an intent
                // extra; a null result leaves everything unchanged.
                Playlist srcPlaylist = Audio248022_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    mPlaylist = srcPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(mPlaylist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again here; the expanded branch skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (sameTracks) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // updateSeekBar does not start blinking, so a paused service restarts it here.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) blinkHelper.start();
                        }
                    }
                }
            } else if ("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources, which also starts the
                // refresh spinner.
                expandPlaylist();
            } else if ("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist srcPlaylist = Audio248022_PlaylistManager.getCurrentPlaylist();
                if (srcPlaylist != null) {
                    mPlaylist = srcPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(mPlaylist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameTracks) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is stopped whether or not an expanded playlist came back.
                hideRefreshAction();
            } else if ("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, so the track title is not changed by an
                // error.
                String statusText = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region Services
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the seek bar and blinking, then reconciles
        // playlists: an empty or missing service playlist receives mPlaylist, a matching one
        // replaces mPlaylist so both share progress state, and a different one is left playing
        // untouched.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder localBinder = (ServiceBinder)service;
            audioService = (AudioService)localBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) blinkHelper.start();
            }

            if (mPlaylist != null && audioService != null) {
                Playlist srcPlaylist = audioService.getPlaylist();
                // For example, a freshly started service with no playlist is given this one with
                // autoplay off, so nothing starts playing just because the activity connected.
                if ((srcPlaylist == null) || (srcPlaylist.size() == 0)) {
                    audioService.setPlaylist(mPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (mPlaylist.matches(srcPlaylist)) {
                    /* Use the service's playlist instance to share progress state. */
                    mPlaylist = srcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
                    // The adapter must be pointed at the adopted instance or the list would keep
                    // drawing the discarded playlist.
                    if (adapter != null) adapter.setPlaylist(srcPlaylist);
                }

                // A play requested before the service connected is carried out now by starting
                // track 0.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are drawn from preferences, not from the service, since setShuffleMode
            // and setRepeatMode write preferences on every change.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the persisted cache file is loaded and a fresh CacheSyncTask reconciles cache
     * statuses in the background.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder localBinder = (ServiceBinder)service;
            cacheService = (AudioCacheService)localBinder.serviceRef.get();
            cacheServiceBound = true;

            // Loaded before the sync task starts so the task sees the persisted entries.
            cacheService.loadCache(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio248022.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clearing the connection holder makes the next onStart bind the cache service again.
            mPlaylistLoader = null;
        }
    };

    //endregion

    //region Event Handlers

    // region Audio Context Menu
    @Override
    public final void onTrackClick(int index) {

        // Play clicked item.
        if (index >= 0) {
            // Negative indexes are ignored; playTrackAt updates the playlist's current index and
            // asks the service to play it.
            playTrackAt(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Item ids carry the track index and group ids the command, which onContextItemSelected
     * switches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Invalid indexes get
     * no menu items.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            // Set menu header.
            AudioItem item = mPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // menu title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Create menu items for item.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    // endregion

    // region Skins & Ads

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio248022_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean value = true;
        return value;
    }

    /**
     * Called with the toolbar's palette; -1 for the background keeps the controls bar as it is,
     * while the accent value goes to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            // After the stub is inflated with NO_ID, this id matches only if the inflated layout's
            // root carries it; a null result is tolerated.
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(accentColor);
    }
//endregion

    //region Menu Items
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu from XML resources
        MenuInflater inflater = getMenuInflater();

        // Inflates the list menu, then removes or promotes the share and refresh items according
        // to the current flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share is forced into the action bar with its icon whenever it is visible.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The reference is kept so showRefreshAction and hideRefreshAction can swap in the
            // progress view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now.
            if (startProgressWhenReady) showRefreshAction();
        } else {
            // Clearing the reference makes later spinner calls only set startProgressWhenReady.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Show menu items.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes in preferences each time
     * the menu opens; for example ALL_TRACKS checks repeat_mode_all and SEQUENTIAL checks
     * shuffle_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prepare shuffle menu items.
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                MenuItem selection = subMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on
                );
                if (selection != null) selection.setChecked(true);
            }
        }

        // Prepare repeat menu items.
        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selection = subMenu.findItem(id);
                if (selection != null) {
                    selection.setChecked(true);
                }
            }
        }

        // Show menu items
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, stop, mode changes, goto-current and refresh; anything left unhandled,
     * including both shuffle items, is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {
            case R.id.share:
                // Create share intent.
                String msg = "";
                // The share text prefers the service's now-playing text plus the current item's
                // uri, for example a title "Song" gives the listening_to text for Song followed by
                // the url when the item shows it.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(mPlaylist.getCurrentItem());
                }
                // Falls back to the listening_to text with the region name when nothing else
                // produced text.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ResourceHelper.getName(this, listeningRegion));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                // Tell player to stop.
                if (audioService != null) {
                    // Stop goes through the service's own command path as a startService intent
                    // rather than a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false so the superclass also sees the shuffle selection.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; otherwise the
                // superclass gets them.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                /* Refresh remote playlist. */
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region Activity Events

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, restores saved dialog and UI state, then either waits for a
        // playlist the manager is already producing, asks it to load a remote playlist, or builds
        // the playlist from resources directly.
        super.onCreate(savedInstanceState);

        // Set activity title.
        setToolbarTitle(R.string.Audio248022_activity_title);

        // Inflate the music controls.
        ViewStub bottomControlStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; if inflation yields no view the stub
        // is hidden.
        if (bottomControlStub != null) {
            bottomControlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it a new one.
            bottomControlStub.setInflatedId(ViewStub.NO_ID);
            View view = bottomControlStub.inflate();
            if (view == null) {
                bottomControlStub.setVisibility(View.GONE);
            }
        }

        // Set control events.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton playNextButton = (ImageButton)findViewById(R.id.next);
        if (playNextButton != null) playNextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when only row contents change.
        mRecyclerView.setHasFixedSize(true);

        // Set a linear layout manager to position the list.
        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // If this is a restart, get saved data.
        boolean reloadTrackInfo = false;
        // Restores the track-info dialog data, title, spinner request and playlist flags; the keys
        // must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore track info dialog vars.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // reloadTrackInfo only shortens the playlist cache age below, so a reload does not
            // fight with the dialog being restored.
            reloadTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as track info being reloaded.
            if (gettingTrackInfo != null) reloadTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is shown right away, before the service connects and sends its own text.
            if (statusText != null) setTrackTitle(statusText);

            // Restore player vars.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore activity UI vars.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any play requested by an earlier instance is dropped.
        pendingRefresh = false;

        // Check if the playlist manager is already loading or expanding this playlist.
        if (Audio248022_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags here; a restart keeps the values restored
                // above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio248022_track_types, R.array.Audio248022_track_files);
                needRefreshAction = playlistExpandable;

            }
            // Expansion shows the refresh spinner, which onCreateOptionsMenu picks up if the menu
            // is not built yet.
            if (Audio248022_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Create playlist from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio248022_track_types, R.array.Audio248022_track_files);
            // An expandable playlist is requested from the manager and mPlaylist stays null until
            // PLAYLIST_LOADED arrives; for example a fresh start asks for a copy up to 86,400,000
            // ms old, while restoring an open dialog passes 0.
            if (playlistExpandable) {
                // Show 'Refresh' menu command.
                needRefreshAction = true;

                // Get remote playlist. Use cache for up to a day unless track info is being shown or fetched.
                loadPlaylist(!showingTrackInfo && !reloadTrackInfo ? MAX_24_HOURS_MILLISECS : MAX_0_MILLISECS);
            } else {
                // A fixed playlist is built from the four resource arrays with modes from
                // preferences and this class as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio248022_track_files,
                    R.array.Audio248022_track_titles,
                    R.array.Audio248022_track_descriptions,
                    R.array.Audio248022_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                mPlaylist = resourceBuilder.build();

                // Attaches the adapter and restores the list position.
                refreshPlaylistView();
            }
        }

        // Let volume buttons control music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads go into contentAdLayout.
        AdHelper.loadAd(this, adLayout);

        // Remember current rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Read from the window manager's default display.
        if (display != null) displayRotation = display.getRotation();

        // Apply theme colors to player controls.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Stops the track-info fetch, drops the service reference and stops blinking.
        super.onDestroy();

        /* Clean up track info task. */
        if (trackInfoLoader != null) {
            // cancel(true) also interrupts the task's thread if it is running.
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * Fields are restored in onCreate from the same bundle; this only lets the base class restore
     * views.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the dialog, player and playlist flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Save the user's current state.
        super.onSaveInstanceState(savedInstanceState);

        // Save state of track info dialog.
        if (gettingTrackInfo != null) savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the open dialog; when it is not showing, the key
        // is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of player.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Save state of activity.
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed: the manager's saved status decides between
        // re-expanding from resources (EXPANDED) and reloading the saved copy up to a day old
        // (SAVED); any other status changes nothing.
        super.onRestart();

        // Reload or expand remote playlist depending on its saved status.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio248022_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_24_HOURS_MILLISECS);
            }
        }
    }

    @Override
    protected void onStart() {
        // Refreshes the player type, binds both services, registers the three receivers and
        // refreshes the seek bar, each guarded so a second onStart does not repeat work already in
        // place.
        super.onStart();

        // Get current player type from preferences.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service if not already bound.
        if (!serviceBound && !serviceBindPending) {
            // Marked pending before binding so a second call cannot bind again while the
            // connection is being made.
            serviceBindPending = true;
            Intent baseIntent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
            baseIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and player type 0.
            bindService(baseIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to cache service if not already bound.
        if (mPlaylistLoader == null) {
            mPlaylistLoader = cacheConnection;
            bindService(new Intent(this, AudioCacheService.class), mPlaylistLoader, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers if they haven't been.
        if (audioServiceReceiver == null) {
            // The filter lists every service broadcast AudioServiceReceiver understands.
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Attach broadcast receiver for ringtone messages.
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Attach broadcast receiver for playlist manager messages.
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Make sure progress bar is current.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Saves a remote playlist, stops the sync task, unbinds both services, unregisters every
        // receiver and drops view references, reversing onStart.
        super.onStop();

        /* Save playlist if this is a remote playlist. */
        if (playlistExpandable && !Audio248022_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cache sync task.
        if (cacheSyncTask != null) {
            // cancel(true) ends the task's loop early through isCancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service.
        if (serviceBound || serviceBindPending) {
            // A pending bind is unbound too, since bindService already registered the connection.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        // Unbind cache service.
        if (mPlaylistLoader != null) {
            unbindService(mPlaylistLoader);
            mPlaylistLoader = null;
            cacheServiceBound = false;
        }

        // Unregister broadcast receivers if they exist.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references.
        titleView = null;
        // Nulling these makes the next lookup find fresh views after a restart.
        seekBar = null;
        // Also clears startProgressWhenReady so a stale spinner request does not survive.
        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        // Act on pause event.
        super.onPause();

        // Saves list position and player state to the activity's own preferences on every pause.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        // Layout hook called by the base class.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now granted and a request is pending, the storage step follows; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    ensureStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults) {

        // Request codes are the sound types 1, 2 and 3 used by ensureStoragePermission, and each
        // maps to a ringtone type passed to setItemAsSound: 1 to 1, 2 to 2 and 3 to 4. For example
        // an alarm grant calls setItemAsSound with pendingIndex and 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                );
                break;
        }

        // Cleared after every result, granted, denied or passed to the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ignore invalid values.
        int index = item.getItemId();
        // The item id carries the track index; -1 means no track and goes to the superclass.
        if (index == -1) return super.onContextItemSelected(item);

        // Determine which command to execute based on group id.
        int soundType = item.getGroupId();
        // Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download or cancel, 14
        // and 15 play, 16 to 18 pause, stop or rewind, and 19 deletes a download.
        switch (soundType) {
            case 1:
                // Set item's audio as ringtone.
                if (ringtoneMenuEnabled) {
                    // A sound request first needs write-settings access; without it the user is
                    // sent to the system screen and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Create share intent and start activity.
                if (shareMenuEnabled) {
                    // The intent is only started when a track was found; otherwise a toast
                    // explains what is missing.
                    Intent shareIntent = null;
                    if (mPlaylist != null) {
                        AudioItem item2 = mPlaylist.getItem(index);
                        if (item2 != null) {

                            // Create share intent.
                            String msg = buildNowPlayingText(item2);
                            // buildNowPlayingText returns empty for a track with neither title nor
                            // url, so the region text is used instead.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ResourceHelper.getName(this, listeningRegion));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }
                break;
            case 6:
                if (mPlaylist != null) {
                    AudioItem item2 = mPlaylist.getItem(index);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        gettingTrackInfo = item2;
                        // showDialog(3) builds the progress dialog and onPrepareDialog(3) starts
                        // the fetch for gettingTrackInfo.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download file and play it.
                if (mPlaylist != null) {
                    AudioItem item2 = mPlaylist.getItem(index);
                    // Only cacheable tracks that are not live streams are downloaded; the bound
                    // service is called directly, otherwise a DOWNLOAD intent starts it with the
                    // url and autoplay flag.
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        String url2 = item2.uri;
                        if (cacheService != null) {
                            cacheService.download(url2, false, true);
                        } else {
                            Intent serviceIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", url2);
                            serviceIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download file without playing it.
                if (mPlaylist != null) {
                    AudioItem item2 = mPlaylist.getItem(index);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        String url2 = item2.uri;
                        if (cacheService != null) {
                            // Same as group 11 but with autoplay off.
                            cacheService.download(url2, false, false);
                        } else {
                            Intent serviceIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", url2);
                            serviceIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the selection does nothing.
                if (mPlaylist != null && cacheService != null) {
                    AudioItem item2 = mPlaylist.getItem(index);
                    if (item2 != null) {
                        String url2 = item2.uri;
                        cacheService.cancelDownload(url2);
                    }
                }
                break;
            case 14:
                // Play selected item.
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Play selected item.
                playTrackAt(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause selected item if playing.
                if (audioService != null && mPlaylist != null) {
                    // Pause acts only when the service plays this playlist and the selected track
                    // is its current one; startIndex and autoplay are reset before the command is
                    // sent.
                    if (mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop selected item if playing.
                if (audioService != null && mPlaylist != null) {
                    if (mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Reset position for item.
                if (audioService != null && mPlaylist != null) {
                    boolean isItemChanged = false;

                    // For the playing track the service seeks to 0 and the cached position is
                    // zeroed; for any other track only the cached position is zeroed, which needs
                    // a bound cache service.
                    if (mPlaylist.matches(audioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(mPlaylist.getUri(index), 0);
                        }
                        isItemChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(mPlaylist.getUri(index), 0);
                        isItemChanged = true;
                    }

                    // The list is redrawn only if a position was actually reset.
                    if (isItemChanged) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete downloaded file.
                if (mPlaylist != null) {
                    AudioItem item2 = mPlaylist.getItem(index);
                    if (item2 != null) {
                        String url2 = item2.uri;
                        // Deletes through the bound service, or starts it with a DELETE intent
                        // carrying the url when not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(url2);
                        } else {
                            Intent serviceIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", url2);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                // If unknown, let system process event.
                return super.onContextItemSelected(item);
        }

        // Event complete, so return true to end context menu.
        return true;
    }

    //endregion

    //region Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs: 3 is the indeterminate progress dialog while track info
        // loads, 2 is the track-info view; other ids go to the superclass.
        Dialog dialog = null;

        switch (id) {
            case 3: {
                // Progress dialog shown while track info is loading.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back-cancelling the progress dialog stops the fetch and clears its state; when
                // no task exists the cancel has no further effect.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface d) {
                            if (trackInfoLoader != null) {
                                trackInfoLoader.cancel(true);
                                trackInfoLoader = null;
                                gettingTrackInfo = null;

                                // Make sure progress dialog has been dismissed.
                                removeDialog(3);
                            }
                        }
                    }
                );
            }
            break;

            case 2: {
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each showing, including the automatic re-show after recreation, so the
        // dialog contents always come from the current fields.
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and the view exists; otherwise it
        // keeps its previous contents.
        if (id == 2) {
            // Fill fields with data or hide if no data available.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        String title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                }

                // Each optional section hides its heading, rule and text together when its value
                // is empty, so no blank section is left in the dialog; the same pattern repeats
                // for album, year, the trackInfoShoutcast text and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (rule != null) rule.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Set vertical scroll position to saved value.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (rule != null) rule.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            /* Start loading track info for the selected item. */
            AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Remote stream: skip urls that failed before.
                    String url2 = audioItem.uri;
                    // A url equal to lastBadHtml, or a null url, skips fetching and shows the
                    // dialog with TrackInfo2.empty() right away.
                    if (hasNewHtml(url2)) {
                        gettingTrackInfo = audioItem;

                        final AudioItem foundItem = audioItem;
                        // The listener receives this activity and the item, and the task runs on
                        // the stream url.
                        MetadataFetchTask.Listener trackInfoHandler = new Audio248022_MetadataListener(this, foundItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(trackInfoHandler);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(url2);
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    // Asset or file.
                    gettingTrackInfo = audioItem;
                    final AudioItem foundItem = audioItem;
                    TrackInfoListener trackInfoHandler = new Audio248022_TrackInfoListener(this, foundItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoHandler);
                        trackInfoLoader = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            // The playlist folder is prefixed when set; for example folder
                            // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;

                            // openFd throws IOException for an asset it cannot open, which leads
                            // to the error path below.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoLoader = null;
                            gettingTrackInfo = null;

                            // The error path clears the fetch state and posts the dialog removal
                            // and toast to the handler, so they run after onPrepareDialog returns.
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss progress dialog.
                                            removeDialog(3);
                                            String msgFormat = getString(R.string.error_could_not_read_track_info);
                                            String msg = String.format(msgFormat, foundItem.title);
                                            showToast(msg);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(trackInfoHandler);
                        trackInfoLoader = streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                }
            } else {
                // Without a selected item the progress dialog is removed and an error toast shown.
                if (handler != null) {
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss progress dialog.
                                removeDialog(3);

                                String msg = getString(R.string.error_could_not_get_selected_item);
                                showToast(msg);
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url is false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    //endregion

    //region Custom Methods
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", year "1999" and no album give
     * "Song (A, 1999)". With no title the url is used instead. A non-empty result goes through the
     * listening_to format, so a null item yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            result = item.title;
            if (result != null && result.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showDate = date != null && date.length() > 0;

                // Artist, album and year join inside one pair of brackets in that order; for
                // example album "B" alone gives "Song (B)".
                if (showArtist || showAlbum || showDate) {
                    result += " (";

                    if (showArtist) {
                        result += artist;
                        if (showAlbum) {
                            result += ", " + album;
                        }
                        if (showDate) {
                            result += ", " + date;
                        }
                    } else if (showAlbum) {
                        result += album;
                        if (showDate) {
                            result += ", " + date;
                        }
                    } else if (showDate) {
                        result += date;
                    }

                    result += ")";
                }
                // The url is appended after a space when the item shows its uri.
                if (item.showsUri()) {
                    if (result.length() > 0) result += " ";
                    result += item.uri;
                }
            } else {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        }

        // An empty result stays empty instead of becoming a bare listening_to sentence.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Fills the dialog fields for an item: when metadata exists the title gains the song title
     * after a blank line and a five-line status block is built; without it only the item title and
     * description are set. Artist, album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        // If metadata is available, append it to the track title after a paragraph break.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            String metadataText = trackInfo.getSongTitle();
            if (metadataText.length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadataText;
            } else {
                trackInfoTitle = audioItem.title;
            }

            int online = trackInfo.status;
            // A non-zero status reads as online; for example status 1 gives the online text, then
            // listener counts, peak, max and bitrate, one per line.
            String status = online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + lineSeparator +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state immediately, then posts the UI work to the handler, where the
     * progress dialog is removed, fields are filled, the scroll is reset to the top and dialog 2
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoLoader = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss progress dialog.
                        removeDialog(3);

                        applyTrackInfo(item, trackInfo);

                        // Clear scroll position and show track info dialog.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        hasNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Both buttons share okHandler, whose switch on which sends any button other than
     * BUTTON_POSITIVE to the clearing branch; a back press goes to cancelHandler.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {

        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, okHandler);
        dialogBuilder.setNegativeButton(android.R.string.cancel, okHandler);

        dialogBuilder.setOnCancelListener(cancelHandler);
        dialogBuilder.create().show();
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and persists
     * the mode name under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so an immediate getRepeatMode already sees the new
                // value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Sets the mode on the local playlist, reshuffling it for SHUFFLE, then on the service's
     * playlist, persisting the mode under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        // Audio service playlist should match current playlist.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled separately only when there is no local list or the
                // two orders differ; a list already in the same order is left as is.
                if (mPlaylist == null || !servicePlaylist.hasSameOrder(mPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Asks the manager to load the stored playlist file if it is no older than maxAge; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("com.garrotro.bonjovi.Audio248022.PlaylistManager.action.LOAD", null, this, Audio248022_PlaylistManager.class);
        serviceIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * Publishes an empty playlist with the current modes as the manager's current playlist, then
     * asks the manager to expand it from the four resource arrays and save the result;
     * PLAYLIST_EXPANDED or ERROR reports the outcome.
     */
    void expandPlaylist() {
        Intent serviceIntent = new Intent("com.garrotro.bonjovi.Audio248022.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248022_PlaylistManager.class);

        // Hand the playlist manager an empty playlist with the current settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio248022_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248022_track_files);
        serviceIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248022_track_titles);
        serviceIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248022_track_descriptions);
        serviceIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248022_track_types);
        serviceIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // Starts the spinner, or marks it to start once the menu exists.
        showRefreshAction();
    }

    /**
     * Sets the two player colours and tints the controls with them.
     */
    private void applyThemeColors(int requestedBackColor) {
        // -1 means: take the primary color from the toolbar theme.
        if (requestedBackColor == -1) {
            // With -1 the theme colour comes from the toolbar theme's text colour; if that theme
            // cannot be resolved the previous colour is kept.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mThemeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            mThemeColor = requestedBackColor;
        }

        // Derive the accent color from the toolbar theme.
        mAccentColor = mThemeColor;
        // The accent is the theme's secondary colour, falling back to the theme colour when the
        // theme is missing or lacks one.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), mThemeColor);
        }

        // Set colors for player.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        // Transport icons, title and times use the theme colour, while the shuffle and repeat
        // indicators use the accent.
        if (playIcon != null) playIcon.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView2 = (TextView)findViewById(R.id.track_title);
        if (titleView2 != null) titleView2.setTextColor(mThemeColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(mThemeColor);

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(mThemeColor);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Records the request, then either asks for storage permission, explaining first when the
     * system suggests a rationale, or applies the sound at once when permission is already
     * granted.
     */
    private void ensureStoragePermission(int type, int itemIndex) {

        pendingType = type;
        pendingIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Explain why the permission is needed if the system asks for it, else request it directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // The request code is the pending sound type, which
                                    // onRequestPermissionsResult maps to a ringtone type.
                                    ActivityCompat.requestPermissions(
                                        Audio248022.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType
                                    );
                                    break;

                                default:
                                    // Any button other than OK drops the pending request.
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type
                );
            }
        } else {
            // Types map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, the same mapping used in
            // onRequestPermissionsResult.
            switch (type) {
                case 1:
                    setItemAsSound(itemIndex, 1);
                    break;
                case 2:
                    setItemAsSound(itemIndex, 2);
                    break;
                case 3:
                    setItemAsSound(itemIndex, 4);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Hands the track, playlist folder and ringtone type to SetRingtoneService once external
     * storage is mounted, the index is valid, the track is not a live stream and, for a ringtone,
     * the device has a phone service; each failed check shows its own toast.
     */
    private void setItemAsSound(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem item = mPlaylist.isValidIndex(index) ? mPlaylist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        serviceIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts ringtone types 1, 2 and 4 only; any other value throws, so callers must map alarm
     * type 3 to 4 first.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Runs on the sync task's thread; an empty or null url, or no cache service, counts as not
     * cached.
     */
    private boolean isCachedFile(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    private boolean canWriteSettings() {

        boolean result;

        // From API 23 writing system settings needs a separate grant; earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Records the request and offers to open the system write-settings screen for this package;
     * the screen returns with code 50 to onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        pendingType = type;
        pendingIndex = index;

        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent grantPermissionIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            grantPermissionIntent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                            startActivityForResult(
                                grantPermissionIntent,
                                50
                            );
                            break;

                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;

                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    pendingType = -1;
                    pendingIndex = -1;
                }
            }
        );
    }

    private void setTrackTitle(String trackTitle) {

        // Stored for save and restore even when no title view exists yet.
        statusText = trackTitle;

        // Update title if view exists.
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(trackTitle);
    }

    /**
     * Sets the playlist's current index, then, if the adapter has that row and the service is
     * known, hands the playlist to the service and sends a play command for the index.
     */
    private void playTrackAt(int index) {

        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
        // The item is read from the adapter, so an index outside its rows sends nothing.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Hand playlist to the service.
            audioService.setPlaylist(mPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Tell player service to play selected item.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Force update of title.
            titleView = null;

            // Binding with the play intent when not yet bound marks it pending so onStart does not
            // bind again.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Aligns the incoming playlist with what the service is doing, then gives it to the service.
     * When the service's list is not the same instance yet matches, the current index is carried
     * over; a non-matching service list returns early and is left in place.
     */
    private void syncPlaylist(Playlist srcPlaylist) {

        if (audioService != null && srcPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isIdentical(mPlaylist)) {
                    if (!servicePlaylist.matches(srcPlaylist)) return;

                    // Find the service's current track in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item equals the service's
                    // current item; otherwise the current item is searched in the new list, then
                    // by its url. For example a track at index 3 in the old list found at index 5
                    // makes 5 the new current index.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Match against the current item, then its url.
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = currentItem != null
                            ? srcPlaylist.indexOf(currentItem)
                            : -1;
                        if (currentIndex == -1 && currentItem != null) {
                            currentIndex = srcPlaylist.indexOf(currentItem.uri);
                        }
                    }
                    if (srcPlaylist.isValidIndex(currentIndex)) {
                        srcPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist inherits the service's playback state so rows draw as playing
                // or paused.
                srcPlaylist.playerState = audioService.getPlaybackState();
            }

            // Hand the playlist to the service.
            audioService.setPlaylist(srcPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL; valueOf throws on an unknown
     * stored name. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (-1 becomes 0), and with a playlist its player state name
     * and current index, in the activity's own preferences; refreshPlaylistView reads listIndex
     * back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItem == -1) {
                firstVisibleListItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleListItem);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The time views are looked up once and cached.
     */
    private void setCurrentTimeText(String time) {
        // Update time if view exists.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        // Update time if view exists.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Replaces the refresh item with the progress layout; without the item yet, it records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh item and clears any recorded request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter once, with this activity as context, click listener and menu listener,
     * then only swaps its playlist; the saved list position is restored afterwards.
     */
    void refreshPlaylistView() {

        if (mRecyclerView != null) {
            // Set adapter with playlist data.
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        mPlaylist,
                        R.layout.audio_list_row_audio248022
                    )
                );
            } else {
                PlaylistAdapter adapter = ((PlaylistAdapter)mRecyclerView.getAdapter());
                if (adapter != null) adapter.setPlaylist(mPlaylist);
            }

            // Restore list position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleListItem = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleListItem);
                }
            }

            // Play first track if a play was requested before the playlist was ready.
            if (pendingRefresh && mPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean newPlaylist = !mPlaylist.matches(servicePlaylist);
                // A pending play starts track 0 when the service is stopped, or paused on a
                // different playlist; in any other case the request is just dropped.
                if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    private void updateTransportButtons(boolean isPlaying) {

        // The pause button only shows when the service is playing this playlist.
        isPlaying = isPlaying && isPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the seek bar up again on each call, enables it only while the service plays this
     * playlist, sets its range and position from the service and starts the one-second poll while
     * playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Update title.
                    seekBar.setMax(audioService.getDuration());
                    // Only fills the title when the cached view was cleared, as after playTrackAt
                    // or onStop.
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());

                    // Update time.
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows as 0 and 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set total time display.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Update every second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Seek to position chosen by the user.
                            if (fromUser && audioService != null) {
                                // Dragging seeks only while this playlist is in the service, but
                                // the time text follows the thumb in either case.
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                // Update current time immediately, without waiting for service update.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                updateTransportButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when a service exists, a local playlist exists and the service's playlist matches
     * it.
     */
    private boolean isPlaylistPlaying() {
        boolean result = audioService != null && mPlaylist != null && mPlaylist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * SHUFFLE tints the icon with the theme colour; any other mode restores the plain icon with
     * the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the theme tint and
     * OFF with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(mThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Publishes mPlaylist as the manager's current playlist before asking it to save under the
     * shared file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.garrotro.bonjovi.Audio248022.PlaylistManager.action.SAVE", null, this, Audio248022_PlaylistManager.class);
        serviceIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio248022_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(serviceIntent);
    }
    //endregion

    //region OnClick
    @Override
    public void onClick(View v) {
        // Dispatches the control buttons: play, pause and stop go to the service, previous and
        // next go to the service or move the local list, and the indicators cycle their modes.
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands mPlaylist to the service and plays its current index, or 0 when
                    // there is no playlist.
                    audioService.setPlaylist(mPlaylist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Tell player to pause.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                // Tell player to stop.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Move to the previous track.
                if (isPlaylistPlaying()) {
                    // While the service plays this playlist the service moves tracks; otherwise
                    // only the local current index moves and the list is redrawn.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Move to the next track.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        // Advancing locally uses the MANUAL reason, as a user skip.
                        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Change shuffle status.
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
            }

            // Change repeat status.
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        String msg = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    case ONE_TRACK:
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    case ALL_TRACKS:
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                }
            }
        }
    }
    //endregion

    //region Runnable
    private BlinkTimer blinkHelper = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the current-time view between VISIBLE and INVISIBLE; INVISIBLE
                // keeps its layout space so the controls do not shift.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service's position once a second and reschedules itself only while the
            // service is playing; updateSeekBar starts it again.
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    // A -1 position is clamped by the seek bar to its minimum while the text shows
                    // 0:00.
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                // Schedule next request.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    //endregion Runnable
}
