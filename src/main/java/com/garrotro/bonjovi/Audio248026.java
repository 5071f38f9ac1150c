/*
 * Runs a playlist screen that shows tracks in a RecyclerView and sends play, pause, stop, skip and
 * seek requests to a bound AudioService. It mirrors that service's broadcasts in the transport
 * controls. onStart binds AudioService and AudioCacheService and registers three broadcast
 * receivers; onStop saves an expandable playlist, unbinds and unregisters them. An expandable
 * playlist is built asynchronously by Audio248026_PlaylistManager, which passes results back
 * through its static current playlist plus LOADED or EXPANDED broadcasts. Shuffle and repeat modes
 * live in shared preferences and are pushed into both the local and the service's playlist.
 * Context-menu entries open track info dialogs, drive caching, share text, or set a track as a
 * system sound after permission steps.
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
import android.graphics.drawable.Drawable;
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
import android.support.v7.app.AlertDialog;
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

public class Audio248026 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    private static boolean firstRun = true;

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. A null
     * field is what tells onStart to register a fresh receiver after a restart.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared only in onDestroy.
     * Most callers test it for null, because clicks and broadcasts can arrive before the
     * connection callback has run.
     */
    private AudioService audioService;
    /**
     * Playlist shown by this screen. After onServiceConnected adopts a matching service playlist,
     * this field and the service hold the same object, so a call such as setCurrentIndex here
     * moves the service's cursor too.
     */
    private Playlist playlist;

    /**
     * Views are looked up lazily through findViewById and cached. onStop clears titleView and
     * seekBar, so they are looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Texts for the track info dialog. setTrackInfo fills them, onPrepareDialog(2) displays them,
     * and they pass through the instance-state bundle so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be visible; its OK and cancel handlers clear it.
     * When restored as true, onCreate passes a playlist age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle. The receiver compares it with R.string.no_track to decide
     * whether a stop or a new text should blank the title line.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState samples it,
     * onPrepareDialog(2) reapplies it, and showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Resource id whose name ResourceHelper.getName returns for the fallback share text, used when
     * formatNowPlaying or the service yields nothing.
     */
    int defaultTitleId = -1;

    /**
     * Bound through cacheConnection. CacheStateTask reads this field from its background thread,
     * so it can be seen while the connection changes.
     */
    private AudioCacheService cacheService;
    private AudioCacheStore cacheStore;
    /**
     * Started once per cache connection and cancelled in onStop, which makes its scan loop stop
     * early and suppresses onPostExecute.
     */
    private CacheStateTask cacheStateTask;

    /**
     * Colour from the toolbar swatch, applied as the background of the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Sound type (1 to 3) and track position kept across the settings and permission round trips.
     * -1 means no request is pending; each path that ends or cancels the request resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when bindService for the cache returned true; a false return leaves it clear so the next
     * onStart tries again.
     */
    private boolean cacheBound;
    private Toast toast = null;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks a bindService call whose
     * callback may not have arrived yet. onStart skips binding while either is set, and onStop
     * unbinds when either is set, which also releases a bind still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches read by onCreateTrackMenu and onContextItemSelected. With these values, of the
     * sound and share entries only the share entry is offered and handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with an icon; when false
     * it removes the action.
     */
    private boolean shareInMenu = true;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every action is ignored unless the
     * service's playlist matches this screen's playlist, so playback of another playlist never
     * moves this seek bar, title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf converts it and accepts nothing else.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is starting. Show its text, switch to the pause button, stop any
                    // blinking, and put the bar and elapsed label at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updateSeekBar reads the duration and position from the service and schedules
                    // the once-a-second progress updates.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused starts the blink timer, which flashes the elapsed-time label until
                    // resetBlink stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        pauseBlink();
                        break;
                    // A stop blanks the title only when it shows real text. If it shows the
                    // no-track placeholder, the placeholder stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Any state change can alter the per-row play markers, so the whole list is
                // rebound rather than one row.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            } else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no-track placeholder. Non-empty text arriving
                // while the service is stopped is blanked, unless the title currently shows the
                // placeholder or nothing has been set yet. In those two cases the text is kept.
                String nowPlayingText = (intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT"));
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as getDuration, which set the bar's maximum
                    // in updateSeekBar, so the bar and the formatted label agree.
                    int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
        }
    }

    /**
     * Applies results from Audio248026_PlaylistManager. The playlist comes from the manager's
     * static getCurrentPlaylist, not from the intent, so this reads whatever the manager last
     * stored there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old playlist, and then the service is pointed
                // at the new object below.
                boolean forceSave = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The user's saved shuffle and repeat modes override whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio248026_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshModeIndicators();
                    // This branch writes the loaded list back through the manager; the EXPANDED
                    // branch does not call savePlaylist.
                    savePlaylist();
                    if (forceSave) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blink is re-applied when the service is paused on this playlist, because
                    // updateSeekBar only switches the buttons.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        pauseBlink();
                    }
                }
            } else if ("com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy came back, so the list is rebuilt from the track resources
                // by expansion.
                expandPlaylist();
            } else if ("com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forceSave = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio248026_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    refreshModeIndicators();
                    if (forceSave) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when getCurrentPlaylist returned null, so the refresh spinner ends
                // either way.
                stopRefresh();
            } else if ("com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant for valueOf. Only
                    // ERROR_EXPANDING has an effect: it ends the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Item whose details are being fetched. Non-null means a fetch is pending, so
     * onSaveInstanceState saves it as GettingTrackInfo and onPrepareDialog(3) starts a task for
     * it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml. A live stream whose uri equals it skips the metadata fetch and
     * shows empty info. Declared volatile, so a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for the track resources. It decides whether the playlist
     * manager loads and expands the list, whether onStop saves it, and whether onRestart resumes
     * loading.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears it again;
     * onCreate sets it to false.
     */
    private boolean needsPlaylistSync;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reconciles cache entries with the playlist and the player on a background thread. It returns
     * TRUE when any entry changed, so onPostExecute rebinds the list only then. The audio field
     * must be set before execute, as cacheConnection does.
     */
    final class CacheStateTask extends AsyncTask {
        Audio248026 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = audio.playlist;
            AudioCacheService cacheService = audio.cacheService;
            AudioService audioService = audio.audioService;
            // Without a playlist or a bound cache there is nothing to reconcile. The expression is
            // then false, so the task reports no change.
            if (playlist == null || cacheService == null) {
                return new Boolean(
                        playlist != null
                                && cacheService != null);
            }
            boolean cachingEnabled = CachePreferences.isCachingEnabled();
            boolean autoCacheQueuedItems = CachePreferences.isAutoDownloadEnabled();
            boolean anyChanged = false;
            if (audioService != null) {
                // Whether the service is playing this playlist. When it is not, nowPlaying is
                // AudioItem.empty() and both checks that depend on the playing item are decided by
                // isPlayingCurrentPlaylist alone.
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                AudioItem nowPlaying = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = playlist.size();
                // The loop tests isCancelled on each pass, so a cancel from onStop ends the scan
                // between items.
                for (int i = 0; i < trackCount && !isCancelled(); i += 1) {
                    AudioItem listItem = playlist.getItem(i);
                    if (listItem == null) {
                        continue;
                    }
                    String itemPath = listItem.uri;
                    boolean isNowPlayingItem = listItem.isSameAs(nowPlaying);
                    if (cacheService.contains(itemPath)) {
                        CacheItem cacheItem = cacheService.getItem(itemPath);
                        // A cached flag survives only while caching is enabled and the file still
                        // exists at the cache service's path; otherwise the flag is cleared and
                        // the change recorded.
                        if (cacheItem.cached) {
                            if (cachingEnabled &&
                                    audio.isCachedFileReady(itemPath)) {
                                // Do nothing.
                            } else {
                                cacheService.setFlag(itemPath, false);
                                anyChanged = true;
                            }
                        }
                        CacheItem.CacheItemStatus cacheState = cacheItem.state;
                        // With auto-download on, QUEUED entries start downloading without
                        // autoplay, except live streams and items that are not cacheable. For
                        // example, a QUEUED entry with auto-download off falls to the else-if,
                        // which does not match QUEUED, so nothing changes.
                        if (autoCacheQueuedItems &&
                                cacheState == CacheItem.CacheItemStatus.QUEUED) {
                            if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                cacheService.download(
                                        listItem.uri,
                                        false, false);
                            }
                        } else if ((cacheState == CacheItem.CacheItemStatus.PLAYING ||
                                cacheState == CacheItem.CacheItemStatus.STREAMING) &&
                                (!isPlayingCurrentPlaylist || !isNowPlayingItem)) {
                            cacheService.setStatus(itemPath,
                                    CacheItem.CacheItemStatus.STOPPED);
                            anyChanged = true;
                        }
                    }
                    if (!isPlayingCurrentPlaylist) {
                        continue;
                    }
                    if (!isNowPlayingItem) {
                        continue;
                    }
                    // For the item now playing, the status follows the player: STREAMING or
                    // PLAYING while playing, PAUSED while paused. Any other player state leaves
                    // the entry as it is.
                    if (audioService.isPlaying()) {
                        if (audioService.isStreaming()) {
                            cacheService.setStatus(itemPath, CacheItem.CacheItemStatus.STREAMING);
                            anyChanged = true;
                        } else {
                            cacheService.setStatus(itemPath, CacheItem.CacheItemStatus.PLAYING);
                            anyChanged = true;
                        }
                    } else if (audioService.isPaused()) {
                        cacheService.setStatus(itemPath, CacheItem.CacheItemStatus.PAUSED);
                        anyChanged = true;
                    }
                }
            } else {
                // Without the audio service only the cached-flag check runs, and play marks are
                // left untouched.
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i += 1) {
                    AudioItem listItem = playlist.getItem(i);
                    if (listItem != null) {
                        String itemPath = listItem.uri;
                        if (cacheService.contains(itemPath)) {
                            CacheItem cacheItem = cacheService.getItem(itemPath);
                            if (cacheItem.cached) {
                                if (cachingEnabled &&
                                        audio.isCachedFileReady(itemPath)) {
                                    // Do nothing.
                                } else {
                                    cacheService.setFlag(itemPath, false);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rebinds only when the scan ran to completion and changed at least one entry.
            if (!isCancelled() && ((Boolean) result).booleanValue()) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Refresh action item found in onCreateOptionsMenu. It stays null when the menu has not been
     * built or the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefresh runs before the menu exists. onCreateOptionsMenu then starts the
     * spinner. The flag is saved across recreation.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;

    /**
     * Created with the constructing thread's looper, the main thread for an activity.
     * showTrackInfo and the asset error path post dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Builds the controls, restores saved dialog and refresh state, then either starts or joins an
     * asynchronous playlist load, or builds a fixed playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio248026_activity_title);
        // The transport controls are inflated into this stub. setInflatedId(-1) leaves the
        // inflated layout with its own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in audio_main. Unlike the other views it is used without a null
        // check, here and later.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A saved GettingTrackInfo item marks a fetch
        // that was in progress, which onPrepareDialog(3) starts again if that dialog is prepared
        // again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown at once, before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared here, so creating the activity never starts track 0 on its own.
        needsPlaylistSync = false;
        // A new load starts only when the manager is idle. Otherwise the work already running
        // delivers the playlist through the receiver's broadcasts.
        if (!Audio248026_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio248026_track_types, R.array.Audio248026_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age handed to the manager for the saved copy. While the info dialog is
                // shown or being fetched, 0 is passed instead.
                long playlistAge = 86400000L; // 1 day (24 hours).
                if (showingTrackInfo || gettingTrackInfo) {
                    playlistAge = 0L;
                }
                startPlaylistLoad(playlistAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes. Its id string matches the one expandPlaylist uses, so
                // matching checks treat both as the same list.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                String filename = "Audio248026/playlist_728585_634419_248026";
                playlistBuilder.id = filename;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Audio248026_track_files,
                        R.array.Audio248026_track_titles,
                        R.array.Audio248026_track_descriptions,
                        R.array.Audio248026_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // With no saved state, expandability and the need for a refresh action are worked out
            // again; restored state keeps its saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio248026_track_types, R.array.Audio248026_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner if expansion is under way. When the menu does not exist yet,
            // startRefresh sets refreshPending to defer it.
            if (Audio248026_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyColorTheme derive the primary colour from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * One checker shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result is true. From
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Shows a confirmation dialog.
     *
     * @param message        The display message.
     * @param buttonListener The listener for the dialog buttons.
     * @param cancelListener The listener for the dialog-cancel event.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. Back or
        // an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array, as from an interrupted request, is treated like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses. If settings access is now granted and
        // a request is pending, the storage-permission step runs with the remembered type and
        // track; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    requestWritePermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Other request codes pass through to the superclass, and so does this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of setting a sound. It stores the request, then asks for permission to write
     * external storage, first showing a rationale dialog when the platform advises one. If the
     * permission is already held, setAsSound runs at once, with type 3 mapped to sound type 4.
     */
    private void requestWritePermission(final int type, final int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending sound type doubles as the request code, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio248026.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed; the type is the request code here too.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when the app may not write system settings. It explains why, then opens the
     * system screen for this package with request code 50. onActivityResult continues from there
     * with the remembered type and track.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy and passes the largest age it
     * may have. The outcome comes back as the broadcasts PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long playlistAgeMillisecs) {
        Intent playlistIntent = new Intent("com.garrotro.bonjovi.Audio248026.PlaylistManager.action.LOAD", null, this, Audio248026_PlaylistManager.class);
        String filename = "Audio248026_playlist.json";
        playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
        playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistAgeMillisecs);
        startService(playlistIntent);
    }

    /**
     * Negative positions are ignored. Otherwise the tapped row starts playing through playTrackAt.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry carries the track position as its item id and a group id that picks the action in
     * onContextItemSelected. Menu.FIRST is 1, so the groups added here are 1 to 4 and 6. An
     * invalid position adds nothing.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, as reported by hasTelephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the track position as item id. Groups 1 to 3 set sounds, 4
     * shares, 6 shows track info, 11 to 13 download or cancel caching, 14 to 18 control playback
     * and 19 deletes a cached file. Other groups, and items with id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        boolean handled;
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // With settings access, the storage-permission step runs directly and the
                    // break skips requestWriteSettings; without it, the settings step comes first.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(1, position);
                            break;
                        }
                        requestWriteSettings(1, position);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(2, position);
                            break;
                        }
                        requestWriteSettings(2, position);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWritePermission(3, position);
                            break;
                        }
                        requestWriteSettings(3, position);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // An item that formats to an empty string is shared with the
                                // default-title text.
                                String playMessage = formatNowPlaying(item);
                                if (playMessage.length() == 0) {
                                    playMessage = getString(R.string.listening_to, ResourceHelper.getName(this, defaultTitleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Records the item and shows the progress dialog. onPrepareDialog(3) then starts
                // the matching fetch task.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads with autoplay through the bound cache service. If the cache is not
                // bound, it starts AudioCacheService with a DOWNLOAD intent carrying the same uri
                // and autoplay flag.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", item.uri);
                                intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as group 11 but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", item.uri);
                            intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing. Autoplay is turned off first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restarts a track from zero. The player seeks only when this row is its current
                // track; the cache's saved position is reset whenever the cache is bound. The list
                // is redrawn only if one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache, or else starts AudioCacheService with a DELETE
                // intent for the uri.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                                break;
                            }
                            Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Reached by every listed group, so each is reported as handled even when its guard
            // prevented any action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Lower-cases the category and appends a suffix; "Audio" gives "audio_event".
     */
    private static String getEventName() {
        String category = "Audio";
        return category.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio248026_activity_title);
    }

    /**
     * Records the text in statusText even when no title view exists, so onSaveInstanceState can
     * restore it later.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Pause shows only when isPlaying is true and the service plays this playlist; in every other
     * case play shows. Example: isPlaying true while another playlist plays leaves play visible
     * and pause gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        int tempVisibility = isPlaying && isPlayingPlaylist() ? View.VISIBLE : View.GONE;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (tempVisibility != View.GONE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (tempVisibility != View.GONE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the mode stored by setRepeatMode, defaulting to OFF. valueOf either returns a constant
     * or throws, so the fallbacks below run only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it with a
     * synchronous commit, and shows a toast when a message is given. Menu selections pass null, so
     * they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the mode stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. As with repeat, the
     * fallbacks run only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on shuffles the local list. The service's list is shuffled only when there
     * is no local list or hasSameOrder reports a different order from it. Turning shuffle off only
     * sets the mode and leaves the current order as it is.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both indicators are driven by the stored preferences, not by either playlist.
     */
    private void refreshModeIndicators() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Unlike updateSeekBar, this keeps a cached seek bar and only looks it up when none is held.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again. It is enabled only while the service plays this playlist. For
     * a loaded track the maximum becomes the duration, position and duration are shown, -1 showing
     * as 0:00, and progressUpdater is scheduled a second later while playing. The listener is
     * attached again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when no title view has been looked up
                    // yet, as after onStop or playTrackAt clear it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks the service only while it plays this playlist. The elapsed label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar) {
                                // Do nothing.
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar) {
                                // Do nothing.
                            }
                        });
                // Button state comes from the service, so it is right after binding or a restart.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Starts flashing the elapsed time; the timer's runnable toggles the label.
     */
    private void pauseBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer only once currentTimeView has been looked up, then forces the label visible
     * so a blink cannot leave it hidden.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 without a
     * playlist, with player type 0. Prev and next go through the service when it plays this
     * playlist; otherwise they only move the local cursor and redraw. Shuffle toggles. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent serviceIntent = null;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
            } else if (id == R.id.prev) {
                // isPlayingPlaylist guarantees audioService is non-null in this branch.
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            // Only one service intent is sent per click, and none when the service was not
            // available.
            if (serviceIntent != null) {
                startService(serviceIntent);
            }
        }
    }

    /**
     * True only when the bound service holds a playlist matching this one; the seek bar, buttons
     * and receiver are all gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the primary colour. SEQUENTIAL and any
     * other value reset the icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with the primary
     * colour, and OFF or any other value with the secondary one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Drawable repeatDrawable;
            switch (mode) {
                case OFF:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatDrawable);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(repeatDrawable);
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatDrawable);
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(repeatDrawable);
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a phone type of PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        hasTelephony = (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasTelephony;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the refresh action only when refreshNeeded is true. If a refresh was requested before
     * the menu existed, the spinner starts now that refreshItem is set. The base overload receives
     * the inflater and an unhandled flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean mHandled = false;
        return super.onCreateOptionsMenu(inflater, menu, mHandled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Sharing prefers the service's loaded track: its now-playing text in the listening_to
        // string, then its uri after a space when showsUri. Otherwise the local current item is
        // formatted. An empty result uses the default title. Example: text "X" with no uri shown
        // gives listening_to("X").
        if (id == R.id.share) {
            String playMessage = "";
            if (audioService != null && audioService.hasTrack()) {
                String streamTitle = audioService.getNowPlayingText();
                if (streamTitle != null && streamTitle.length() > 0) {
                    if (!streamTitle.equals(getString(R.string.no_track))) {
                        playMessage = getString(R.string.listening_to, streamTitle);
                    }
                }
                AudioItem playItem = audioService.getCurrentItem();
                if (playItem != null && playItem.showsUri()) {
                    if (playMessage.length() > 0) {
                        playMessage += " ";
                    }
                    playMessage += playItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                playMessage = formatNowPlaying(playlist.getCurrentItem());
            }
            if (playMessage.length() == 0) {
                playMessage = getString(R.string.listening_to, ResourceHelper.getName(this, defaultTitleId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, playMessage);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expansion so refreshList can scroll back to it.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // The repeat entries act and report handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            // This entry only shows a no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Only the instance returned by TrackInfo2.empty() counts as no result, since the comparison
     * is by identity. A non-empty song title follows the item title after a blank line.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 result) {
        // null, like the empty instance, leads to the else branch, which shows the item title
        // alone.
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "A" with song title "B" gives "A", two line separators, then
            // "B".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status;
            // A non-zero status reads as online and zero as offline. The next lines add listener
            // counts, peak, maximum and bitrate, one per line.
            if (result.status != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast = status + newline +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three are blanked on every call, so onPrepareDialog(2) hides their sections after
        // this method runs.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a fetched result, TrackInfo2.empty() or null. It clears the fetch markers at
     * once, then, on the main thread, drops the progress dialog and shows the info dialog scrolled
     * to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(3);
                                 setTrackInfo(item, result);
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 String newPath = item.uri;
                                 isNewHtml(newPath);
                             }
                         }
            );
        }
    }

    /**
     * Dialog 2 holds the info view, built once and filled by onPrepareDialog each time. Dialog 3
     * is an indeterminate progress dialog; cancelling it aborts the running fetch and removes the
     * dialog, so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                dialog = alertDialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Cancels a fetch in flight so its callback finds no pending item, and stops the blink timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause; retainingInstance is
        // cleared here too.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For 2, each optional section shows with its heading and rule only when its text is
     * non-empty: artist, album, year, trackInfoShoutcast and description. The title falls back to
     * a fixed string. For 3, preparing the progress dialog is what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // scrolling at once could be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams fetch stream metadata unless their uri equals lastBadHtml, in which
            // case empty info is shown straight away. Other items read tags from a packaged asset
            // or from their URL. With no pending item the dialog is just removed.
            case 3:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream()) {
                        final AudioItem itemRef = item;
                        String newPath = item.uri;
                        if (isNewHtml(newPath)) {
                            trackInfoItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio248026_MetadataListener(this, itemRef));
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{itemRef.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        final AudioItem itemRef = item;
                        trackInfoItem = item;
                        TrackInfoListener callback = new Audio248026_TrackInfoListener(this, itemRef);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    // The playlist folder prefixes the asset name when set; folder
                                    // "music" and uri "a.mp3" open "music/a.mp3".
                                    filename = path + "/" + filename;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    showTrackInfo(itemRef, null);
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         removeDialog(3);
                                     }
                                 }
                    );
                }
                break;
        }
    }

    /**
     * For expandable playlists this resumes by the manager's stored status. EXPANDED expands
     * again, SAVED reloads with a one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio248026_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Everything onCreate restores is written here. The scroll offset is written only while the
     * info dialog shows; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent and player type 0, binds the cache, registers the
     * receivers, then refreshes the seek bar. The bind flags stop a second bind while one is
     * pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, releases both bindings and every receiver, drops the title and seek bar views,
     * and ends the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio248026_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE action starts;
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.garrotro.bonjovi.Audio248026.PlaylistManager.action.SAVE", null, this, Audio248026_PlaylistManager.class);
        String filename = "Audio248026_playlist.json";
        playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
        Audio248026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible. INVISIBLE keeps its
     * space in the layout, so the controls do not shift while it blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself once a second while the service is playing and stops as soon as isPlaying
     * is false or the seek bar is gone. A position of -1 goes to the bar, which clamps it to its
     * minimum, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean blinkVisible = false;

    /**
     * Seeds the manager with a builder-made playlist carrying only the id, modes and owner. It
     * then passes the four resource array ids, the file name and a save-after-expanding flag, and
     * starts the spinner. The result arrives as PLAYLIST_EXPANDED.
     */
    void expandPlaylist() {
        Intent playlistIntent = new Intent("com.garrotro.bonjovi.Audio248026.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248026_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        String filename = "Audio248026/playlist_728585_634419_248026";
        playlistBuilder.id = filename;
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio248026_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248026_track_files);
        playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248026_track_titles);
        playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248026_track_descriptions);
        playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248026_track_types);
        String filename2 = "Audio248026_playlist.json";
        playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename2);
        playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefresh();
    }

    /**
     * Moves the local cursor first. If the adapter has an item there and the service is bound,
     * this playlist goes to the service and that index starts with autoplay off. When the
     * connection has not arrived, it binds again with the play intent; otherwise it refreshes the
     * seek bar.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter must be a PlaylistAdapter, as refreshList installs.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Cleared so updateSeekBar takes the new track's text from the service.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * scrolls to the row saved by saveListState, or 0 when nothing is saved.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248026);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                int position = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (needsPlaylistSync && playlist != null && audioService != null) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                // Starts track 0 when the service is stopped, or paused on a different playlist;
                // the flag is cleared whether or not playback starts.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * A null URL never counts as new. Example: with lastBadHtml null, any non-null URL is new.
     */
    private boolean isNewHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * -1 takes the primary colour from the toolbar theme's text colour and leaves it unchanged
     * when no toolbar theme resolves; any other value is used as the colour itself. The secondary
     * colour comes from the theme and the primary when a toolbar theme exists, else equals the
     * primary.
     */
    private void applyColorTheme(int themeId) {
        // -1 means: derive the primary colour from the toolbar theme.
        if (themeId == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            primaryColor = themeId;
        }
        secondaryColor = primaryColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }
        // Transport buttons and time labels take the primary colour, and the shuffle and repeat
        // indicators take the secondary one.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Starting colours used until applyColorTheme runs from onCreate.
     */
    private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;

    /**
     * A colour of -1 leaves the controls' background unchanged. defaultColor goes to
     * applyColorTheme, so -1 there derives the colours from the theme again.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(defaultColor);
    }

    /**
     * Without the menu item yet, it only sets refreshPending. onCreateOptionsMenu starts the
     * spinner later, and the flag survives recreation through the saved state.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItem item = refreshItem;
            if (item != null) {
                MenuItemCompat.setActionView(item, R.layout.refresh_progress);
                refreshPending = false;
            }
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending as well, so a deferred spinner is not started later.
     */
    void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is visible. With a playlist it also
     * stores the player state name and current index. All go to the activity's private preferences
     * with a synchronous commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Wraps a non-empty text in the listening_to string. The title falls back to the path, and with
     * that fallback no details are added. For example, title "Song", album "A", artist "B" and
     * year "1999" give "Song (A, B, 1999)". A year alone gives "Song (1999)".
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            // The uri replaces a missing title. In that case no details or extra uri are appended.
            if (title == null || title.length() == 0) {
                title = item.uri;
                if (title == null || title.length() == 0) {
                    title = "";
                } else {
                    title = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasAuthor = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasAuthor || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasAuthor) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAuthor) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // With showsUri the uri follows the details after a space, so "Song (A)" becomes
                // "Song (A)", a space, then the uri.
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        // An empty title yields "", which callers replace with the default-title text.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Needs mounted external storage and a valid item that is not a live stream. Ringtones, type
     * 1, also need telephony, while types 2 and 4 do not. On success SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back through the broadcasts
     * registered in onStart.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || soundType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names. Any other value, such as 3, throws
     * IllegalArgumentException, so callers must convert type 3 to 4 first.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case 1:
                soundTypeName = getString(R.string.ringtone);
                break;
            case 2:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case 4:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

    /**
     * False when the cache is not bound or the path is empty. Otherwise it checks whether the file
     * the cache service maps the path to exists. Called from CacheStateTask's background thread.
     */
    private boolean isCachedFileReady(String path) {
        boolean cachedFileReady = false;
        if (cacheService != null && path != null && path.length() > 0) {
            cachedFileReady = new File(cacheService.getFilePath(path)).exists();
        }
        return cachedFileReady;
    }

    /**
     * Points the service at a newly loaded playlist. A service playlist that neither is the
     * current field's list nor matches pl stops here. For a matching one the current index carries
     * over: the service's index when its item is still the one playing, otherwise the playing
     * item's position in pl, found by item and then by uri. pl also takes the service's playback
     * state.
     */
    private void applyPlaylist(Playlist pl) {
        if (audioService == null || pl == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.reset();
            if (!currentPlaylist.isIdentical(playlist)) {
                if (!currentPlaylist.matches(pl)) {
                    return;
                }
                int index = currentPlaylist.getCurrentIndex();
                // Example: service index 3 holds a different item than the one playing, which sits
                // at 5 in pl, so pl's cursor moves to 5. When no match is found, index stays -1
                // and isValidIndex decides whether it is set.
                if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = pl.indexOf(item);
                        if (index == -1) {
                            index = pl.indexOf(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (pl.isValidIndex(index)) {
                    pl.setCurrentIndex(index);
                }
            }
            pl.playerState = audioService.getPlaybackState();
        }
        // Reached when the service had no playlist too, so it then receives pl directly.
        audioService.setPlaylist(pl);
        audioService.startIndex = 0;
    }

    /**
     * Takes the service from the binder's reference and updates the controls. A service with no
     * playlist, or an empty one, receives this one. One that already plays a matching playlist is
     * adopted instead, so this screen and the service then share the same object, cursor and
     * modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Paused) {
                pauseBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                if (needsPlaylistSync) {
                    playTrackAt(0);
                    needsPlaylistSync = false;
                }
            }
            refreshModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Passes the cache data file name to queueFile, then starts a fresh CacheStateTask tied to
     * this activity, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            String filename = "Audio248026_cache.dat";
            cacheService.queueFile(filename);
            cacheStateTask = new CacheStateTask();
            cacheStateTask.audio = Audio248026.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Reuses one Toast, created once with empty text, so rapid mode changes replace the message
     * instead of queueing new toasts. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            final String m = message;
            if (toast == null) {
                Context context = Audio248026.this;
                String dummyMessage = "";
                toast = Toast.makeText(context, dummyMessage, Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(m);
                toast.show();
            }
        }
    }
}
