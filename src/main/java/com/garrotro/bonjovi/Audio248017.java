/*
 * Runs a music screen: a list of tracks in a RecyclerView above play, pause, previous, next, seek
 * and shuffle/repeat controls, with playback handed to a bound AudioService and caching to a bound
 * AudioCacheService. onStart binds both services and registers receivers for player, ringtone and
 * playlist-manager broadcasts, and onStop undoes each of these, so the two must stay paired. The
 * track list is either built straight from resource arrays or, when expandable, loaded or expanded
 * by Audio248017_PlaylistManager, which hands results back through its static current playlist
 * plus a broadcast. Shuffle and repeat modes live in SharedPreferences and are pushed onto both
 * the activity's playlist and the service's. Per-track context menus set ringtones after
 * permission checks, share, show fetched track info, and manage cached downloads.
 */
package com.garrotro.bonjovi;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import com.garrotro.bonjovi.AudioService.PlaybackState;
import com.garrotro.bonjovi.CacheItem.CacheItemStatus;
import com.garrotro.bonjovi.Playlist.AdvanceReason;
import com.garrotro.bonjovi.Playlist.RepeatMode;
import com.garrotro.bonjovi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio248017 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Returned by getActivityTypeForAnalytics; the title side of the analytics pair comes from a
     * string resource instead.
     */
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Private preferences file shared by setPlaylistMode, setRepeatMode, getShuffleMode and
     * getRepeatMode. The two keys below hold enum names written with name() and read back with
     * valueOf, so a stored value must be an exact constant name or valueOf throws.
     */
    private static final String PREFERENCES_FILE = "com.garrotro.bonjovi.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static boolean initialized = true;
    /**
     * Static so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Set from the palette colour in onToolbarSwatchReady, and only when that colour is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Mirrors the text last shown in the track title view. Saved and restored across recreation,
     * and compared with the no_track string so a stop does not blank out a "no track" message.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null and onStop unregisters and nulls it, which keeps
     * register/unregister calls balanced.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background task started on each cache-service connection and cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and read back by onPrepareDialog and
     * onSaveInstanceState to fill in fields and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info cache: setTrackInfo fills these strings, onPrepareDialog renders them, and
     * onSaveInstanceState/onCreate carry them across recreation so an open info dialog can be
     * rebuilt. An empty or null value hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Set before showDialog(3), read by onPrepareDialog to start
     * the fetch, cleared once showTrackInfo runs or the progress dialog is cancelled, and saved as
     * a parcelable so a restart knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write from another thread is seen here. isDifferentFromLastBad
     * compares a stream URI against it to decide whether to fetch metadata or show empty info
     * straight away.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager. Decides between an
     * asynchronous load and a direct build in onCreate, and whether onStop saves the list file and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0 and clears the
     * flag.
     */
    private boolean refreshPending;
    /**
     * Set true when a configuration-change instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh menu item only while needRefreshAction is set; null otherwise, which makes
     * showRefreshAction fall back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once the item is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be up; the dialog's OK and cancel handlers
     * reset it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own track list. After a service connection or a playlist-manager broadcast it
     * may be the very object the service plays, so index or mode changes made here can reach the
     * service too.
     */
    private Playlist playlist;
    /**
     * Non-null while a cache-service bind is outstanding; onStart binds only when it is null and
     * onStop unbinds only when it is set.
     */
    private ServiceConnection cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ResourceHelper.getName to build the fallback share text when no track text is
     * available.
     */
    int defaultSourceId = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and track index kept while a
     * permission or system-settings round trip runs; -1 in both means nothing pending. Every exit
     * path of that flow resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colours for the control tints; applyThemeColors replaces both in onCreate and again
     * when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceStarting marks a bind that has been
     * requested. onStop unbinds when either is set, so a bind made from onStart or from playTrack
     * is always matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blink tick to alternate the current-time view between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts onto the main thread; used to move dialog switches
     * out of task callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Captured in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Connection to AudioService: on connect it stores the service, refreshes the seek bar and
     * blinking, and reconciles which playlist object the service and the activity share.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance; get() reads it and the cast
            // assumes the binder comes from AudioService.
            Audio248017.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio248017.this.serviceBound = true;
            // Refreshes the bar now that duration and position can be read; it stays disabled
            // unless the service plays this activity's list.
            Audio248017.this.updateSeekBar();
            Audio248017.isSeekBarLoggingEnabled();
            // A paused service restores the blinking time display that a fresh activity would not
            // otherwise show.
            if (Audio248017.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                Audio248017.this.startBlinking();
            }
            if (Audio248017.this.playlist != null && Audio248017.this.audioService != null) {
                Playlist audioServicePlaylist = Audio248017.this.audioService.getPlaylist();
                // If the service already holds a non-empty list that matches ours, the activity
                // adopts the service's object so current index and state are shared; if the
                // service holds no list or an empty one, ours is handed over. A non-empty list
                // that does not match is left alone, so the service keeps playing its own tracks.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (Audio248017.this.playlist.matches(audioServicePlaylist)) {
                        Audio248017.this.playlist = audioServicePlaylist;
                        Audio248017.this.audioService.startIndex = 0;
                        Audio248017.this.audioService.setAutoPlay(Audio248017.isAutoPlayEnabled());
                        Audio248017.isAutoPlayEnabled();
                        // The adapter is pointed at the adopted list so row highlighting follows
                        // the service's current index.
                        PlaylistAdapter pAdapter = (PlaylistAdapter) Audio248017.this.recyclerView.getAdapter();
                        if (pAdapter != null) {
                            pAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    Audio248017.this.audioService.setPlaylist(Audio248017.this.playlist);
                    Audio248017.this.audioService.startIndex = 0;
                    Audio248017.this.audioService.setAutoPlay(Audio248017.isAutoPlayEnabled());
                }
                Audio248017.isAutoPlayEnabled();
                // A deferred start request is honoured once the service exists: play from the
                // first track and clear the flag.
                if (Audio248017.this.refreshPending) {
                    Audio248017.this.playTrack(0);
                    Audio248017.this.refreshPending = false;
                }
            }
            // Indicators read the stored shuffle and repeat modes, so they are correct regardless
            // of which playlist object was kept.
            Audio248017.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio248017.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: on connect it queues the cache data file and starts a fresh
     * CacheRefreshTask to reconcile cache state with this playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio248017.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio248017.this.cacheServiceBound = true;
            Audio248017.this.audioCacheService.queueFile("Audio248017_cache.dat");
            // A new task per connection, since an AsyncTask can be executed only once; the
            // activity reference is set before execute because doInBackground reads it
            // immediately.
            Audio248017.this.cacheTask = new CacheRefreshTask();
            Audio248017.this.cacheTask.activity = Audio248017.this;
            Audio248017.this.cacheTask.execute();
            Audio248017.isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio248017.this.cacheServiceBound = false;
            // Clearing cacheLoader lets the next onStart bind again.
            Audio248017.this.cacheLoader = null;
            Audio248017.isAutoPlayEnabled();
        }
    };
    /**
     * Blink tick for paused playback: each run shows or hides the current-time view and flips
     * blinkVisible. Starting from false, the first tick hides the view (INVISIBLE keeps its space)
     * and sets the flag true, the next tick shows it, and so on; stopBlinking forces it visible
     * again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            boolean z = false;
            if (Audio248017.this.currentTimeView != null) {
                if (Audio248017.this.blinkVisible) {
                    Audio248017.this.currentTimeView.setVisibility(0);
                } else {
                    Audio248017.this.currentTimeView.setVisibility(4);
                }
                Audio248017 audio248017 = Audio248017.this;
                if (!Audio248017.this.blinkVisible) {
                    z = true;
                }
                audio248017.blinkVisible = z;
            }
        }
    });
    /**
     * Progress poller: reads the service position, updates the bar and time text, and reposts
     * itself every 1000 ms for as long as the service reports playing, so the loop ends by itself
     * once playback pauses or stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio248017.this.audioService != null) {
                if (Audio248017.this.seekBar != null) {
                    int position = Audio248017.this.audioService.getPosition();
                    if (position != -1) {
                        Audio248017.this.seekBar.setProgress(position);
                        Audio248017.this.setCurrentTime(Audio248017.getTimeText(position));
                    } else {
                        Audio248017.this.seekBar.setProgress(position);
                        Audio248017.this.setCurrentTime("0:00");
                    }
                    if (Audio248017.this.audioService.isPlaying()) {
                        Audio248017.this.seekBar.postDelayed(Audio248017.this.progressUpdater, 1000L);
                    }
                } else {
                    Audio248017.isSeekBarLoggingEnabled();
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio248017.isAutoPlayEnabled();
        }
    }

    /**
     * Player broadcasts are applied only while the service plays this activity's list, so a
     * service playing another list cannot repaint these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio248017.this.isPlayingCurrentPlaylist()) {
                if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateCode = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                    intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState constant name; valueOf throws on a
                    // null or unknown value.
                    switch (PlaybackState.valueOf(stateCode)) {
                        // Preparing: show the now-playing text, switch to the pause button, stop
                        // blinking and reset the position to zero before the new track starts.
                        case Preparing:
                            if (Audio248017.this.audioService != null) {
                                Audio248017.this.setStatusText(Audio248017.this.audioService.getNowPlayingText());
                            }
                            Audio248017.this.updatePlayPauseButtons(true);
                            Audio248017.this.stopBlinking();
                            if (Audio248017.this.seekBar != null) {
                                Audio248017.this.seekBar.setProgress(0);
                            }
                            Audio248017.this.setCurrentTime("0:00");
                            break;
                        // Stopped: zero the bar and show play. The title is cleared except when it
                        // shows the no_track text, which is kept.
                        case Stopped:
                            Audio248017.this.resetSeekBar();
                            Audio248017.this.updatePlayPauseButtons(false);
                            Audio248017.this.stopBlinking();
                            if (Audio248017.this.statusText != null && !Audio248017.this.statusText.equals(Audio248017.this.getString(R.string.no_track))) {
                                Audio248017.this.setStatusText("");
                            }
                            break;
                        // Playing: updateSeekBar reloads duration and position and starts the
                        // progress poller.
                        case Playing:
                            Audio248017.isSeekBarUpdateEnabled();
                            Audio248017.this.updateSeekBar();
                            Audio248017.this.updatePlayPauseButtons(true);
                            Audio248017.this.stopBlinking();
                            break;
                        case Paused:
                            Audio248017.this.updatePlayPauseButtons(false);
                            Audio248017.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track state, so every state change redraws the list.
                    RecyclerView.Adapter adapter = Audio248017.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio248017.this.seekBar != null) {
                        int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                        Audio248017.this.seekBar.setProgress(position);
                        Audio248017.this.setCurrentTime(Audio248017.getTimeText(position));
                    } else {
                        Audio248017.isSeekBarLoggingEnabled();
                    }
                } else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    Audio248017.isNowPlayingUpdateEnabled();
                    // An empty or missing text becomes the no_track string. Otherwise, when the
                    // service is stopped and the title does not already read no_track, the text is
                    // blanked; for example "Song A" arriving after a stop leaves the title empty
                    // rather than naming a track that is not playing.
                    String nowPlayingText = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio248017.this.getString(R.string.no_track);
                    } else if (Audio248017.this.audioService != null && Audio248017.this.audioService.getPlaybackState() == PlaybackState.Stopped && Audio248017.this.statusText != null && !Audio248017.this.statusText.equals(Audio248017.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio248017.this.setStatusText(nowPlayingText);
                } else if (!"com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)
                        && "com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Audio248017.this.setStatusText(error);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist-manager results: a loaded or expanded list replaces the activity's list and
     * is synchronised with the service, a missing saved list triggers expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean useActivityPlaylist = true;
            String action = intent.getAction();
            if ("com.garrotro.bonjovi.Audio248017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag ends up true only when the service exists and either has no list or has
                // one matching ours; for example a bound service with no list yet receives the new
                // list, while one playing a different list keeps it. Because the flag requires a
                // non-null service, the later setPlaylist call cannot see a null service.
                if (Audio248017.this.audioService == null || (Audio248017.this.audioService.getPlaylist() != null && !Audio248017.this.audioService.getPlaylist().matches(Audio248017.this.playlist))) {
                    useActivityPlaylist = false;
                }
                // Modes are read from preferences before the list is replaced, so the user's
                // shuffle and repeat choices carry over onto the loaded list instead of whatever
                // it was saved with.
                RepeatMode repeatMode = Audio248017.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio248017.this.getShuffleMode();
                // The manager passes its result through a static field rather than the broadcast's
                // extras; null means nothing to apply.
                Playlist loadedPlaylist = Audio248017_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio248017.this.playlist = loadedPlaylist;
                    Audio248017.this.playlist.repeatMode = repeatMode;
                    Audio248017.this.playlist.shuffleMode = shuffleMode;
                    Audio248017.this.syncServicePlaylist(Audio248017.this.playlist);
                    Audio248017.this.refreshList();
                    Audio248017.this.updateModeIndicators();
                    // The loaded list is written back so it is stored with the current modes.
                    Audio248017.this.savePlaylistFile();
                    if (useActivityPlaylist) {
                        Audio248017.this.audioService.setPlaylist(Audio248017.this.playlist);
                        Audio248017.this.audioService.startIndex = 0;
                    }
                    Audio248017.isSeekBarUpdateEnabled();
                    Audio248017.this.updateSeekBar();
                    Audio248017.isSeekBarLoggingEnabled();
                    // Restores blinking when the service is paused on this same list.
                    if (Audio248017.this.audioService != null && Audio248017.this.isPlayingCurrentPlaylist()
                            && Audio248017.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                        Audio248017.this.startBlinking();
                    }
                    Audio248017.isAutoPlayEnabled();
                }
            } else if ("com.garrotro.bonjovi.Audio248017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved list, so the tracks are expanded from
                // resources instead.
                Audio248017.this.expandPlaylist();
            } else if ("com.garrotro.bonjovi.Audio248017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio248017.this.audioService == null || (Audio248017.this.audioService.getPlaylist() != null && !Audio248017.this.audioService.getPlaylist().matches(Audio248017.this.playlist))) {
                    useActivityPlaylist = false;
                }
                RepeatMode repeatMode = Audio248017.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio248017.this.getShuffleMode();
                Playlist expandedPlaylist = Audio248017_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio248017.this.playlist = expandedPlaylist;
                    Audio248017.this.playlist.repeatMode = repeatMode;
                    Audio248017.this.playlist.shuffleMode = shuffleMode;
                    Audio248017.this.syncServicePlaylist(Audio248017.this.playlist);
                    Audio248017.this.refreshList();
                    Audio248017.this.updateModeIndicators();
                    if (useActivityPlaylist) {
                        Audio248017.this.audioService.setPlaylist(Audio248017.this.playlist);
                        Audio248017.this.audioService.startIndex = 0;
                    }
                    Audio248017.isAutoPlayEnabled();
                }
                Audio248017.this.hideRefreshAction();
            } else if (!"com.garrotro.bonjovi.Audio248017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garrotro.bonjovi.Audio248017.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING has an effect, hiding the spinner so it does not spin forever.
                String stat = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    switch (PlaylistStatus.valueOf(stat)) {
                        case ERROR_EXPANDING:
                            Audio248017.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager service to load the saved list file, passing a maximum age in milliseconds;
     * callers pass 86,400,000 (24 × 60 × 60 × 1000, one day) or 0. The result arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248017.PlaylistManager.action.LOAD", null, this, Audio248017_PlaylistManager.class);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248017_playlist.json");
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio248017_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks parent reachability against the "material" variant using the shared static
        // helper.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getTimeText(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Builds a track's context menu. The group id encodes the action (1 ringtone, 2 notification,
     * 3 alarm, 4 share, 6 info) and the item id carries the track index i, which
     * onContextItemSelected reads back with getItemId. An invalid index or null playlist yields an
     * empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; hasPhoneService also treats a missing
            // TelephonyManager as having one.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int i) {
        // Negative indices from the adapter are ignored so playTrack never receives -1.
        if (i >= 0) {
            playTrack(i);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the result of the system write-settings screen opened by
        // requestSettingsPermission. If writing is now allowed and a request is pending, the flow
        // continues to the storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    requestRingtonePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        // An item id of -1 carries no track index and goes straight to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone-type groups first need WRITE_SETTINGS (canWriteSettings); when allowed,
                // requestRingtonePermission handles storage permission, otherwise a dialog offers
                // the system settings screen. The group number doubles as the pending request
                // code.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                            break;
                        }
                        requestSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                            break;
                        }
                        requestSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                            break;
                        }
                        requestSettingsPermission(3, index);
                    }
                    break;
                // Shares the selected track's text; an empty text (no title and no URI) falls back
                // to "listening to" the default source name.
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(index);
                            if (shareItem != null) {
                                String text = buildListeningText(shareItem);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to, ResourceHelper.getName(this, this.defaultSourceId)) : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Stores the item and opens progress dialog 3; onPrepareDialog then picks the item
                // up and starts the matching fetch task.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            this.pendingTrackInfoItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable non-stream track with autoplay, calling the bound cache
                // service directly or, when it is not bound, sending the same request as a
                // DOWNLOAD intent to start it.
                case 11:
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(index);
                        if (playItem != null && playItem.isCacheable() && !playItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(playItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", playItem.uri);
                                intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same download path as above but without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(cacheItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the selection is consumed
                // with no effect.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(index);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing, so a menu on another row cannot stop unrelated playback.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind: if the row is the service's current track, seek it to 0 and clear
                    // its stored cache position; for any other row only the stored cache position
                    // is reset, which needs the bound cache service. Rows are redrawn only when
                    // something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the track's cached file through the bound service or, if unbound, by a
                // DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(index);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(deleteItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports handled, even when its conditions stopped it from
            // acting.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's list to the service and asks it to play the list's current
            // index, or index 0 when there is no list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast naming
                // the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step persisted
                // and announced by a toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: inflate the controls stub, wire the buttons, prepare the RecyclerView,
        // restore saved state, then obtain the playlist either asynchronously from the manager or
        // directly from resources.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio248017_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id; onToolbarSwatchReady later finds the
            // controls by R.id.music_controls.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        // Button fields are looked up only if still null, and updatePlayPauseButtons uses the same
        // lazy lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean haveTrackInfo = false;
        // Restores the track-info cache, the pending-fetch item, the status text and the
        // refresh-spinner flags that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                haveTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.refreshPending = false;
        // While the manager is already loading or expanding, no new request is sent; a fresh start
        // only recomputes whether a refresh action is needed, and an expansion in progress shows
        // the spinner. The result arrives through PlaylistManagerReceiver.
        if (Audio248017_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio248017_track_types, R.array.Audio248017_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio248017_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio248017_track_types, R.array.Audio248017_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // With track info being restored, the load passes a maximum age of 0 instead of
                // one day (86,400,000 ms).
                long maxAgeMillis = (this.showingTrackInfo || haveTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes; the id string matches the one used in expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio248017/playlist_728585_634419_248017";
                Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this, R.array.Audio248017_track_files, R.array.Audio248017_track_titles, R.array.Audio248017_track_descriptions, R.array.Audio248017_track_types);
                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshList();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive colours from the toolbar theme rather than from a
        // palette colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog can
            // fill it and onSaveInstanceState can read its scroll offset; OK and cancel both clear
            // showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        Audio248017.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio248017.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is the indeterminate progress shown while info is fetched. Cancelling it
            // cancels the task, drops the pending item and removes the dialog so the next
            // showDialog(3) builds a fresh one.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio248017.this.trackInfoTask != null) {
                            Audio248017.this.trackInfoTask.cancel(true);
                            Audio248017.this.trackInfoTask = null;
                            Audio248017.this.pendingTrackInfoItem = null;
                            Audio248017.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with the share icon, or removed
        // entirely when disabled.
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed, and a spinner requested
        // before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any info fetch so its callback does not reach a destroyed activity, and stops
        // the blink timer.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.progressBlinker != null) {
            this.progressBlinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text prefers the service's now-playing title, skipped when it equals
                // no_track, plus the current item's URI when it shows one; for example title
                // "Song" and URI "u" give the listening_to text for "Song" followed by " u".
                // Without a service track, the list's current item is used, and empty text falls
                // back to the default source name.
                String playText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (playText.length() > 0) {
                            playText = playText + " ";
                        }
                        playText = playText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    playText = buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = playText.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getName(this, this.defaultSourceId)) : playText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh saves scroll state, then re-expands the list from resources, which shows the
            // spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle menu choices report unhandled, so the superclass also receives the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and current track on every pause so refreshList can
        // restore them.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the cached strings. Each optional section (artist, album, year,
        // stream info, description) shows its heading, divider and text only when its string is
        // non-empty and hides all three otherwise; a missing title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new description text is not laid
                            // out yet; scrolling immediately would be clamped to the old height
                            // and lose the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio248017.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Starting dialog 3 launches the fetch that fits the item: live streams use
            // MetadataFetchTask unless the URI equals lastBadHtml, which shows empty info at once;
            // assets read the file descriptor; other URIs use StreamInfoTask. Each listener ends
            // in showTrackInfo.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.Listener metadataListener = new Audio248017_MetadataListener(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    TrackInfoListener trackInfoListener = new Audio248017_TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets are opened relative to the playlist folder when one is set;
                            // for example folder "music" and URI "a.mp3" give "music/a.mp3", while
                            // a null or empty folder uses "a.mp3" as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio248017.this.removeDialog(3);
                                        Audio248017.this.setTrackInfo(audioItem, TrackInfo2.empty());
                                        Audio248017.this.trackInfoScrollY = 0;
                                        Audio248017.this.showingTrackInfo = true;
                                        Audio248017.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio248017.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode and then the stored repeat
        // mode; anything other than ONE_TRACK or ALL_TRACKS checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subMenuItem;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                    if (subMenuItem != null) {
                        subMenuItem.setChecked(true);
                    }
                } else {
                    subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                    if (subMenuItem != null) {
                        subMenuItem.setChecked(true);
                    }
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu2 = item.getSubMenu();
            if (subMenu2 != null) {
                MenuItem subMenuItem2;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subMenuItem2 = subMenu2.findItem(R.id.repeat_mode_single);
                        if (subMenuItem2 != null) {
                            subMenuItem2.setChecked(true);
                            break;
                        }
                        break;
                    case ALL_TRACKS:
                        subMenuItem2 = subMenu2.findItem(R.id.repeat_mode_all);
                        if (subMenuItem2 != null) {
                            subMenuItem2.setChecked(true);
                            break;
                        }
                        break;
                    default:
                        subMenuItem2 = subMenu2.findItem(R.id.repeat_mode_off);
                        if (subMenuItem2 != null) {
                            subMenuItem2.setChecked(true);
                            break;
                        }
                        break;
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 (ringtone, notification,
        // alarm), and a first result of 0 is PERMISSION_GRANTED. The pending request is cleared
        // whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
                return;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
                return;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
                return;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists returning from the background: a manager status of EXPANDED
        // re-expands, SAVED reloads with a one-day maximum age, and other statuses change nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio248017_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-reads the player type preference each time the activity becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with flag 1 (BIND_AUTO_CREATE), creating the service if needed; serviceStarting
        // blocks a second bind before the connection callback arrives.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent startServiceIntent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, this.serviceConnection, 1);
        }
        // Binds the cache service once per start; its connection callback queues the cache file
        // and launches CacheRefreshTask.
        if (this.cacheLoader == null) {
            this.cacheLoader = this.cacheServiceConnection;
            bindService(new Intent(this, AudioCacheService.class), this.cacheLoader, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.bonjovi.Audio248017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.bonjovi.Audio248017.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects as well, so the bar starts disabled until the service
        // plays this list.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list file is saved only when the manager is not already saving or expanding, which
        // would otherwise write the same file concurrently.
        if (this.playlistExpandable && !Audio248017_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // The cache task is cancelled before unbinding because it reads the cache service from the
        // activity.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheLoader != null) {
            unbindService(this.cacheLoader);
            this.cacheLoader = null;
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so setStatusText and updateSeekBar look them up again; a null
        // titleView also makes updateSeekBar refresh the title from the service.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int actionBarColor) {
        // A palette colour of -1 leaves the controls background unchanged, while the tint colours
        // are always recomputed.
        if (paletteColor != -1) {
            this.controlsBackgroundColor = paletteColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(actionBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "listening to" text from title, details and URI. Title "T", artist "B", year "Y", URI
     * "u" gives "T (B, Y) u". Without a title only the URI is used, and without either the text is
     * empty and not formatted.
     */
    private String buildListeningText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details join with commas in the order album, artist, year; for example album
                // "A", artist "B" and year "Y" give "T (A, B, Y)", and album alone gives "T (A)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = text + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // A non-empty result is wrapped in the listening_to resource; empty stays empty so callers
        // can pick their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound: stores the pending request, then needs
     * WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED). If granted it sets the sound at once,
     * mapping request 1/2/3 to type 1/2/4; otherwise it asks, showing a rationale dialog first
     * when Android suggests one, and the answer returns to onRequestPermissionsResult under the
     * same request code.
     */
    private void requestRingtonePermission(int request, int index) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both buttons: -1 is BUTTON_POSITIVE and
                        // requests the permission, -2 is BUTTON_NEGATIVE and clears the pending
                        // request.
                        switch (which) {
                            case -2:
                                Audio248017.this.pendingPermissionRequest = -1;
                                Audio248017.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio248017.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio248017.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio248017.this.pendingPermissionRequest = -1;
                                Audio248017.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio248017.this.pendingPermissionRequest = -1;
                        Audio248017.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        } else {
            switch (request) {
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
                default:
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the info cache. Only info that is non-null and not the TrackInfo2.empty() object
     * (compared by reference) adds the song title and stream statistics; for example title "Radio"
     * with song "X" becomes "Radio", two line separators, then "X". Artist, album and year are
     * always cleared and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch listeners when info is ready. The task fields are cleared at once, and
     * the dialog swap from progress to info is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio248017.this.removeDialog(3);
                    Audio248017.this.setTrackInfo(item, info);
                    Audio248017.this.trackInfoScrollY = 0;
                    Audio248017.this.showingTrackInfo = true;
                    Audio248017.this.showDialog(2);
                    Audio248017.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL or an unexpected mode resets the icon with the inactive tint; SHUFFLE only
     * applies the active tint to whatever icon is already set.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both lists and persists it. The service list is reshuffled only
     * when it is not the same object as the activity's list, so a shared list is shuffled once,
     * not twice. commit() writes synchronously, so getShuffleMode sees the new value right away.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isIdentical(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                // OFF uses the plain repeat icon with the inactive tint; ONE_TRACK switches to the
                // repeat-one icon and ALL_TRACKS to the plain icon, both with the active tint.
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the activity list directly, then
     * is persisted with commit() so getRepeatMode sees it immediately.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while playing this activity's list; otherwise play is
        // shown, so exactly one of the two is visible (GONE removes the other from layout).
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    // Always true in this build; the results are not used
    private static boolean isSeekBarUpdateEnabled() {
        return true;
    }

    private boolean haveCachedFile(String uri) {
        // True only when the cache service is bound, the URI is non-empty and the cache service's
        // path for it exists on disk.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null URI counts as not different, so live streams without a URI get empty info instead
        // of a fetch.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when WRITE_SETTINGS is missing: OK opens the system
     * write-settings screen for this package and the result returns under request code 50 to
     * onActivityResult; cancel or dismiss clears the pending request.
     */
    private void requestSettingsPermission(int request, int index) {
        this.pendingPermissionRequest = request;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio248017.this.pendingPermissionRequest = -1;
                        Audio248017.this.pendingTrackIndex = -1;
                        break;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                        Audio248017.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Audio248017.this.pendingPermissionRequest = -1;
                        Audio248017.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio248017.this.pendingPermissionRequest = -1;
                Audio248017.this.pendingTrackIndex = -1;
            }
        });
    }

    // Points the service at the given playlist, keeping the current track when both lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list is a different object that matches the new one, its
                // current track carries over. If the service list's current index no longer points
                // at the item actually playing, the item is searched in the new list by identity
                // and then by URI; for example a playing "b.mp3" found at index 3 makes 3 current.
                // An invalid result leaves the index alone.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service list that matches neither the activity's list nor the new one
                        // returns early, so the service keeps its own tracks.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list's rows reflect what the service is
                // doing.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast so quick repeated taps replace the message instead of queueing a toast per
     * tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    // Always false in this build; the results are not used
    private static boolean isSeekBarLoggingEnabled() {
        return false;
    }

    private void applyThemeColors(int color) {
        // -1 means derive the active colour from the toolbar theme's text colour; any other value
        // is used directly. The inactive colour is the theme's secondary colour for it, or the
        // active colour when the theme cannot be resolved. Play, pause, previous, next and the
        // time/title texts get the active colour, and the indicators start inactive.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    private void setAsRingtone(int index, int type) {
        // Setting a sound needs mounted external storage, a playlist and a valid index. Live
        // streams are refused, and type 1 (ringtone) is refused on devices without telephony. The
        // work itself is done by SetRingtoneService from the item, the list folder and the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Duration 1 is Toast.LENGTH_LONG; the message names the sound type, so
                        // type must be 1, 2 or 4.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 1).show();
                    } else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 1).show();
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    // Always true in this build; the results are not used
    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Sets the list's current index, then plays only if the adapter has an item there and the
     * service is known: the service receives this list and a play intent for the index. titleView
     * is cleared so the title is refreshed from the service; an unbound service is bound again
     * with the same intent, otherwise the bar updates right away.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
            startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.serviceConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    // Always false in this build
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Records the text in statusText so it survives recreation, even when the title view cannot be
     * found.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Starts expansion: an empty shell list carrying the fixed id and the stored modes is placed
     * in the manager's static slot, and the manager expands the four resource arrays into it,
     * saves the file and broadcasts PLAYLIST_EXPANDED. The spinner is shown or deferred until the
     * menu exists.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248017.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio248017_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio248017/playlist_728585_634419_248017";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio248017_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248017_track_files);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248017_track_titles);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248017_track_descriptions);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248017_track_types);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248017_playlist.json");
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is created once with this activity as its click and menu listeners;
            // later calls only swap in the current list.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio248017));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Scrolls to the first visible row saved by savePlaylistState, 0 when nothing was
            // saved.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // A pending start plays track 0 when the service is stopped, or when it is paused
                // on a different list; a pause on this same list is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * The stored name decides the mode, with OFF when nothing is stored; the playlist, service and
     * OFF fallbacks below apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = RepeatMode.valueOf(sharedPreferences.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle key, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = ShuffleMode.valueOf(sharedPreferences.getString(PREFS_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is completely visible and is stored as 0. The player state and
            // current index are saved alongside when a list exists.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The gate used throughout: true only when both the service and a list exist and the
        // activity's list matches the one the service holds.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS became a special permission at API 23; earlier versions need no runtime
        // check.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only acts once the current-time view has been found, leaving it visible after the timer
     * stops.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as having phone service.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item available, the item's action view becomes the progress layout; before the
     * menu exists the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // The bar is looked up on every call and is enabled only while the service plays this
        // list. With a loaded track it sets max to the duration, shows position and total time
        // ("0:00" for -1), and starts the one-second poller if playing. The change listener is
        // reattached each time, and user drags seek the service only for this list.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setStatusText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio248017.this.audioService != null) {
                            if (Audio248017.this.isPlayingCurrentPlaylist()) {
                                Audio248017.this.audioService.seekTo(progress);
                            }
                            Audio248017.this.setCurrentTime(Audio248017.getTimeText(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saving hands the list through the manager's static slot and then starts the SAVE action for
     * the playlist file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248017.PlaylistManager.action.SAVE", null, this,
                Audio248017_PlaylistManager.class);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248017_playlist.json");
        Audio248017_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Background pass that reconciles AudioCacheService entries with this playlist and the player.
     * doInBackground returns whether any flag or status changed, and onPostExecute redraws the
     * rows only for a true result on a task that was not cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio248017 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist playlist = this.activity.playlist;
            AudioCacheService cacheService = this.activity.audioCacheService;
            AudioService audioService = this.activity.audioService;
            // Without both a playlist and the cache service there is nothing to reconcile and the
            // result is false.
            if (playlist != null && cacheService != null) {
                boolean autoDelete = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistActive = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // The loop checks isCancelled each step so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A cached flag survives only when caching is enabled and the file
                                // exists on disk; for example with caching disabled every cached
                                // entry is unflagged.
                                if (cacheItem.cached && !(autoDelete && this.activity.haveCachedFile(uri))) {
                                    cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                CacheItemStatus state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on,
                                // skipping non-cacheable items and live streams.
                                if (autoDownload && state == CacheItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItemStatus.PLAYING || state == CacheItemStatus.STREAMING) && (!playlistActive || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (playlistActive && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player known, only the cached flags are reconciled and playback
                    // statuses are left untouched.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).cached
                                    && !(autoDelete && this.activity.haveCachedFile(uri))) {
                                cacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService audioCacheService = cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
