/*
 * Runs a music player screen that lists a playlist in a RecyclerView and mirrors the playback
 * state of a bound AudioService. It also binds an AudioCacheService so each row's cache flag and
 * status can be reconciled with what is actually playing. The playlist is built straight from
 * resource arrays, or, when it is expandable, loaded or expanded by Audio248015_PlaylistManager;
 * that manager's broadcasts replace the activity's list and hand it to the service. The seek bar,
 * time labels, play/pause buttons and shuffle/repeat indicators are updated from AudioService
 * broadcasts, a one-second polling runnable and the service connection callback. Service bindings
 * and receivers are set up in onStart and released in onStop, so code reached from callbacks
 * checks audioService, cacheService and the cached views for null. Shuffle and repeat choices
 * persist in the "com.garrotro.bonjovi.AudioActivity" preferences, while the list scroll position
 * goes to the activity's own preferences.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio248015 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Ids for the legacy managed-dialog API: showDialog and removeDialog take these,
     * onCreateDialog builds each dialog once, and onPrepareDialog fills it in before each showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume the pending ringtone, notification or alarm
     * request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups.
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * Each context menu item carries one of these as its group, which picks the action in
     * onContextItemSelected, and the track's playlist position as its item id. The values 1, 2 and
     * 3 are also passed as the permission type and request code through checkWritePermission and
     * onRequestPermissionsResult, whose switches test the literals 1, 2 and 3, so these three must
     * keep their values.
     */
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD = 11;
    private static final int GROUP_ID_DOWNLOAD_ONLY = 12;
    private static final int GROUP_ID_STOP_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_TOGGLE = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESTART = 18;
    private static final int GROUP_ID_DELETE_CACHED_FILE = 19;

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar colour reported by onToolbarSwatchReady, painted onto the music controls
     * background there.
     */
    private int toolbarColor;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playback broadcasts registered in onStart. Nothing is handled unless the
     * service is playing this activity's own playlist, so playback started from another list never
     * moves this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            // The early return covers every action, including ERROR and NOW_PLAYING_TEXT_CHANGED,
            // so a list mismatch also hides service errors from this screen.
            if (!isPlayingPlaylist()) return;
            if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(actionName)) {
                // State changed.
                String stateName = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the name is null or not a constant, so the service must
                // always send a valid state name with this action.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts the blinker, which flashes the
                    // current-time label to mark the held position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Playing:
                        // updateSeekBar resets the maximum, labels and listener, and posts
                        // progressUpdater while the service is playing. The blinker is stopped and
                        // the label forced visible because a stopped blink can leave it INVISIBLE.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        // Preparing marks a new track starting: the title comes from the service,
                        // and the position is reset to 0 before any POSITION_CHANGED arrives.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before the reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it does not already show the "no track"
                        // text, so that message stays visible after a stop.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the adapter can show the new playback
                // state; recyclerView is assumed set, as onCreate does.
                RecyclerView.Adapter refAdapter = recyclerView.getAdapter();
                if (refAdapter != null) refAdapter.notifyDataSetChanged();
            } else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(actionName)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateSeekBar sets from getDuration, and TimeFormatter turns it into the
                    // label text.
                    int seekPosition = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String nowPlayingText = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows "no track". Any other text is blanked while the
                // service is stopped, unless the title already reads "no track": for example, a
                // stopped service sending "Song A" over a title of "Song A" leaves the title
                // empty.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(actionName)) {
                // Not used.
            } else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(actionName)) {
                // Only a non-null message replaces the title; playback controls are left as they
                // are.
                String message = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Background job started whenever the cache service connects. It walks this activity's
     * playlist and corrects each item's cached flag and cache status to match the disk and the
     * live AudioService, then returns whether anything changed. The activity field must be set
     * before execute, as cacheConnection does, because every input is read through it.
     */
    final class CacheStateTask extends AsyncTask {

        Audio248015 activity;

        @Override
        protected final Object doInBackground(Object[] futures) {
            boolean changed;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (cacheService != null)) {
                // The cached flag is cleared unless the caching preference is on and the file
                // really exists. For example, cached=true, caching on and file missing clears the
                // flag; with caching off it is cleared even when the file exists.
                boolean deleteAfterPlay = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Only when both lists match is the service's current item used as the
                    // comparison target. Otherwise AudioItem.empty() is compared, and the status
                    // block further down is skipped anyway because sameAsService is false.
                    boolean sameAsService = playlist.matches(audioService.getPlaylist());
                    AudioItem serviceItem = sameAsService ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount; ++i) {
                        // Checked on every item so the cancel(true) issued in onStop ends the walk
                        // early; AsyncTask then calls onCancelled instead of onPostExecute, so a
                        // partial result never refreshes the list.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue; // Invalid.
                        String uri = item.uri;
                        boolean isSameItem = item.isSameAs(serviceItem);
                        if (cacheService.contains(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if ((cacheItem.cached) && !((deleteAfterPlay) && (activity.hasCachedFile(uri)))) {
                                cacheService.setFlag(uri, false);
                                changed = true;
                            }
                            CacheItem.CacheItemStatus status = cacheItem.state;
                            // With auto-download on, a queued item is fetched with the same
                            // arguments as the download-only menu action, but only if it is
                            // cacheable and not a live stream.
                            if ((autoDownload) && (status == CacheItem.CacheItemStatus.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item of this same list is reset to STOPPED,
                                // which clears marks left over from an earlier track or list.
                                if ((!(sameAsService)) || (!(isSameItem))) {
                                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live service state, even when the cache service has no entry for it. A
                        // stopped current item keeps whatever status it had.
                        if ((sameAsService) && (isSameItem)) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    changed = true;
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound audio service only the cached flag is reconciled; statuses are
                    // left untouched because nothing tells which item is current.
                    int itemCount = playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue; // Invalid.
                        String uri = item.uri;
                        if ((cacheService.contains(uri)) && (cacheService.getItem(uri).cached)
                                && !((deleteAfterPlay) && (activity.hasCachedFile(uri)))) {
                            cacheService.setFlag(uri, false);
                            changed = true;
                        }
                    }
                }
            } else {
                changed = false;
            }
            // Boxed because the raw AsyncTask result type is Object; onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread, so notifying the adapter here is allowed; nothing is redrawn
            // when no item changed.
            Boolean changed = (Boolean) result;
            if ((!(isCancelled())) && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter refAdapter = activity.recyclerView.getAdapter();
                    if (refAdapter != null) refAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the results of the playlist manager service: a loaded or expanded list replaces this
     * activity's list, a missing list triggers an expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Computed before the list is swapped. It is true when the service has no list or
                // holds one matching the current list, so the new list can be given to the service
                // without displacing another screen's playback; it stays false while the service
                // is unbound.
                boolean isPlaying = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))) {
                        isPlaying = true;
                    } else {
                        // Another playlist is playing.
                    }
                }
                // The saved modes are read from preferences before the swap and written onto the
                // incoming list, so a list read from file cannot override the user's current
                // shuffle and repeat choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist incomingList = Audio248015_PlaylistManager.getCurrentPlaylist();
                // The manager publishes its result through a static holder rather than the intent,
                // so a null here means there is nothing to apply.
                if (incomingList != null) {
                    // Activity view list.
                    playlist = incomingList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Service list.
                    syncServicePlaylist(playlist);
                    // Refresh the list.
                    refreshList();
                    // Update shuffle indicator.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the playlist.
                    savePlaylist();
                    // The list is handed over a second time with startIndex reset to 0.
                    // syncServicePlaylist only does this when the service is bound, and it can
                    // return early without handing it over.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update the seekbar, if playing.
                    updateSeekBar();
                    // After a reload, a paused service of this list needs the blinker restarted,
                    // because updateSeekBar only posts the progress updater while playing.
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        // Set UI to paused in case we are paused.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // No usable saved list, so the list is expanded from the resource arrays;
                // expandPlaylist starts the spinner, and a PLAYLIST_EXPANDED or ERROR broadcast
                // follows.
                expandPlaylist();
            } else if ("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                // Follows the same steps as PLAYLIST_LOADED but skips savePlaylist, since
                // expandPlaylist already asks the manager to save after expanding. The spinner is
                // stopped even when no list arrives.
                boolean isPlaying = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist))) {
                        isPlaying = true;
                    } else {
                        // Another playlist is playing.
                    }
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist incomingList = Audio248015_PlaylistManager.getCurrentPlaylist();
                if (incomingList != null) {
                    // Activity view list.
                    playlist = incomingList;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Service list.
                    syncServicePlaylist(playlist);
                    // Refresh the list.
                    refreshList();
                    // Update shuffle indicator.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
                // Not used.
            } else if ("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                // Only ERROR_EXPANDING has an effect, clearing the spinner that expandPlaylist
                // started; PlaylistStatus.valueOf throws on a name that is not a constant.
                String s = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService results so those broadcasts reach this screen
     * while it is visible.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
                // Not used.
            } else if ("com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(actionName)) {
                // Not used.
            }
        }
    }

    /**
     * Resource reference passed to ResourceHelper.getName to build the share text when no track
     * can be described.
     */
    int fallbackColorRes = -1;

    /**
     * pendingPermissionType and pendingPermissionTrack hold the requested action (1 ringtone, 2
     * notification, 3 alarm) and the playlist position across the rationale dialog, the permission
     * prompt and the write-settings screen. -1 means nothing is pending, and each outcome path
     * resets both.
     */
    private int pendingPermissionType = -1;

    private int pendingPermissionTrack = -1;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    View trackInfoView;

    /**
     * Text shown by the track info dialog. It is saved and restored with the instance state so the
     * dialog can be rebuilt after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while the busy dialog is up. It is parcelled into the
     * saved state, and on restore its presence makes onCreate reload the playlist at once.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata or stream info task; it is cancelled when the busy dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's URI in isTrackInfoChanged so a stream whose metadata fetch
     * failed before is not fetched again; volatile makes a write from another thread visible here.
     */
    volatile String lastBadHtml;

    /**
     * Set only by the connection callbacks and null until binding completes; onDestroy clears
     * audioService.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * the player binding is never doubled or leaked.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean cacheBound;
    /**
     * Set when the system asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True from the moment the track info dialog is shown until OK or cancel; saved so recreation
     * knows to reload at once.
     */
    boolean showingTrackInfo;

    /**
     * This screen's list. When it matches the service's list, onServiceConnected swaps in the
     * service's instance so both refer to the same object.
     */
    private Playlist playlist;
    private AudioCacheStore cacheSession;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable lists.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the list and the service are ready, either
     * in refreshList or in onServiceConnected.
     */
    private boolean refreshPending;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStateTask cacheTask;

    private Toast toast = null;

    /**
     * Starting colours; applyToolbarColor overwrites themeColor and accentColor, using themeColor
     * for the active indicator states and accentColor for the idle ones.
     */
    private int themeColor = -536870913;

    private int accentColor = -536870913;

    private MenuItem refreshItem;

    /**
     * These flags gate both the creation of the context menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Mirrors the title text even when the view is missing. It is saved across recreation and
     * compared with the "no track" string to decide whether a stop clears the title.
     */
    private String statusText;

    /**
     * blinkOn flips on every tick of the BlinkTimer, so the current-time label alternates between
     * VISIBLE and INVISIBLE while paused.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created without a Looper argument, so it posts to the thread that builds the activity; task
     * callbacks use it to touch dialogs and toasts there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect, this shares the playlist with the service. If the service has no list or an
     * empty one, it gets this list with autoplay off. If its list matches, its instance is adopted
     * and given to the adapter. A different non-empty list is left playing untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update the UI.
            updateSeekBar();
            // Reopening the screen over a paused service resumes the blinking that onDestroy
            // stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Start blinking.
                if (blinker != null) blinker.start();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist existingList = audioService.getPlaylist();
                    if ((existingList == null) || (existingList.size() == 0)) {
                        // Construct a playlist for the service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(existingList)) {
                        // Use the service's list since the two
                        // might not be the same instance.
                        playlist = existingList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update the current row in case set changed.
                        PlaylistAdapter refAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (refAdapter != null) refAdapter.setPlaylist(existingList);
                    }
                }
                // Runs only when a list was already present, so a start that was deferred because
                // the service was not bound happens now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Re-read from preferences after binding so the indicators follow the stored modes and
            // not the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, this passes the cache service this screen's data file name and starts a
     * CacheStateTask to reconcile row states; the task is cancelled in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Audio248015_cache.dat");
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio248015.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the cache session on disconnect; cacheService itself is left set.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Polls the service once a second and reposts itself only while the service reports playing,
     * so the loop ends by itself after a pause or stop. A position of -1 is passed to the seek
     * bar, while the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition); // -1
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text of the form "title (artist, album, year)", skipping empty parts. For
     * example, title "T", artist "A", no album and year "Y" give "T (A, Y)". The URI is appended
     * when the item shows it. With no title the URI alone is used, and a non-empty result is
     * wrapped in the "listening to" string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // For example, no artist, album "B" and year "Y" take the album branch and give "T
                // (B, Y)".
                boolean valid1 = artist != null && artist.length() > 0;
                boolean valid2 = album != null && album.length() > 0;
                boolean valid3 = year != null && year.length() > 0;
                if (valid1 || valid2 || valid3) {
                    String br = title + " (";
                    if (valid1) {
                        br += artist;
                        if (valid2) br += ", " + album;
                        if (valid3) br += ", " + year;
                    } else if (valid2) {
                        br += album;
                        if (valid3) br += ", " + year;
                    } else if (valid3) {
                        br += year;
                    }
                    br += ")";
                    title = br;
                }
                // When the item shows its URI, the URI follows the title after a space, as in "T
                // (A) http-uri".
                if (item.showsUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                trackDescription = title;
            } else {
                // No title.
                String location = item.uri;
                if ((location != null) && (location.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        // The description is wrapped in the "listening to" format only when something was found;
        // callers treat an empty return as the signal to use their own fallback.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Checks external storage write access before handing a ringtone job over. If access is
     * missing, it either shows a rationale dialog first or requests it directly, with type as the
     * request code, and onRequestPermissionsResult finishes the job. If access is granted, it acts
     * at once on 1 ringtone, 2 notification or 3 alarm. Other types do nothing.
     */
    private void checkWritePermission(final int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is used instead of the type parameter, so the request
                                // code matches whatever is pending when OK is pressed.
                                ActivityCompat.requestPermissions(Audio248015.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through.
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Already have permission to write in external storage.
            switch (type) {
                case 1:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list no older than maxAgeMillis;
     * the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistService = new Intent("com.garrotro.bonjovi.Audio248015.PlaylistManager.action.LOAD", null, this, Audio248015_PlaylistManager.class);
        playlistService.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248015_playlist.json");
        playlistService.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistService);
    }

    /**
     * Fills the dialog fields from an item and an optional metadata result. With metadata, the
     * title becomes the item title, two line breaks, and the song title, and the listener block is
     * built with status online when status is non-zero. Artist, album and year are set empty, so
     * onPrepareDialog hides those sections.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 result) {
        // A reference comparison with TrackInfo2.empty(), so only the same object it returns is
        // treated as no metadata.
        if ((result != null) && (result != TrackInfo2.empty())) {
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String status = (result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + newLine +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Entry point for the info task listeners, which are built with this activity. It clears the
     * task and pending item first, so a later recreation will not start a fetch again, then posts
     * the dialog work to the UI thread.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 result) {
        infoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted as one unit so the busy dialog is removed before the info dialog is
                    // shown.
                    removeDialog(DIALOG_BUSY);
                    showTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle keeps the current drawable and tints it with themeColor; sequential or any other
     * mode restores the plain shuffle icon in accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    // Fall through.
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, then persists it and shows
     * the optional toast. The service list is shuffled only when it differs in order from the
     * just-shuffled activity list, or when there is no activity list. When both names refer to one
     * instance, this skips a second reshuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under "PLAYLIST_MODE"; getShuffleMode reads it back with
                // valueOf, so only constant names may be written here.
                editor.putString(PREFS_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Repeat all and one-track use themeColor with their own icons, and off uses the plain icon in
     * accentColor; the final setColorFilter call decides the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    // Fall through.
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the repeat mode directly, while the activity list only has its field
     * updated; then the mode is persisted under "REPEAT_MODE" and the toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        alert.create().show();
    }

    /**
     * A playing state counts only when the service plays this list; otherwise the play button
     * shows. Exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) isPlaying = isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    // Returns true when the page differs from the last bad one.
    private boolean isTrackInfoChanged(String newHtml) {
        // A null URI returns false, and a null lastBadHtml makes any non-null URI count as
        // changed.
        return (newHtml != null) && (!newHtml.equals(lastBadHtml));
    }

    // True when the cached file for the given URI exists.
    private boolean hasCachedFile(String uri) {
        // A missing cache service or an empty URI returns false before any file check.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands an incoming list to the service while keeping its playback position. If the service's
     * list is neither identical to the current list nor matching the incoming one, the method
     * returns without handing it over, so the service keeps the other list. Otherwise the
     * service's current item is found in the incoming list, its playback state is copied, and the
     * list is given to the service. A service with no list is handed the incoming list directly.
     */
    private void syncServicePlaylist(Playlist incoming) {
        if ((audioService != null) && (incoming != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                if (!(serviceList.isIdentical(playlist))) {
                    if (!(serviceList.matches(incoming))) {
                        return;
                    }
                    // The service list's index is kept only if it still points at the service's
                    // current item. Otherwise the item is searched in the incoming list, first as
                    // an item and then by URI. Example: index 3 now holds another item and the
                    // current item is found at 5, so the incoming list gets index 5; if it is not
                    // found, -1 fails isValidIndex and nothing is set.
                    int selected = serviceList.getCurrentIndex();
                    if ((selected == -1) ||
                        (!(AudioItem.areSame(serviceList.getItem(selected), audioService.getCurrentItem())))) {
                        AudioItem sourceSelected = audioService.getCurrentItem();
                        selected = -1;
                        if (sourceSelected != null) {
                            selected = incoming.indexOf(sourceSelected);
                            if (selected == -1) {
                                selected = incoming.indexOf(sourceSelected.uri);
                            }
                        }
                    }
                    if (incoming.isValidIndex(selected)) {
                        incoming.setCurrentIndex(selected);
                    }
                }
                incoming.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(incoming);
            // Don't auto play.
            audioService.startIndex = 0;
        }
    }

    /**
     * Opens the system screen that grants this package permission to modify system settings.
     * onActivityResult handles the return and re-enters checkWritePermission while the pending
     * request is still stored.
     */
    private void requestWriteSettings(final int type, final int itemIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through.
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * One Toast is reused, so quick toggles replace the text shown instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 takes the text colour of the toolbar theme; any other value is used as is.
     * The accent is derived from the theme's secondary colour when the theme resolves. If the
     * theme does not resolve, the previous themeColor stays and the accent equals it. The result
     * is then applied to the buttons, labels and indicators.
     */
    private void applyToolbarColor(int integerColor) {
        if (integerColor == -1) {
            int themePrimaryRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themePrimaryRes != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themePrimaryRes));
            }
        } else {
            themeColor = integerColor;
        }
        accentColor = themeColor;
        int themePrimaryRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themePrimaryRes != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themePrimaryRes), themeColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView text;
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) text.setTextColor(themeColor);
        ImageView button = (ImageView) findViewById(R.id.prev);
        if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null) button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) text.setTextColor(themeColor);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) text.setTextColor(themeColor);
        ImageView buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks that external storage is mounted, that the index is valid and that the item is not a
     * live stream, then passes the item, folder and type to SetRingtoneService. Each failure shows
     * its own long toast.
     */
    private void setRingtoneFor(final int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) item = playlist.getItem(itemIndex);
                if (item != null) {
                    if (!(item.type.isLiveStream())) {
                        // Ringtones need a device with telephony.
                        if ((isNonGsmPhone()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getTypeName throws for any type other than the three RingtoneManager
                        // types, which are the only ones passed here.
                        String mediaType = getTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaType), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String mediaType = getTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaType), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * Marks the row current and requires the adapter to have an item there. It then hands the list
     * to the service with autoplay off and sends the play action with the track index. Without a
     * binding, it binds with the same intent; otherwise it resyncs the seek bar.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioItem rowItem = null;
        PlaylistAdapter refAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (refAdapter != null) rowItem = (AudioItem) refAdapter.getItem(itemIndex);
        if (rowItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", itemIndex);
                startService(playIntent);
                // Clearing titleView makes updateSeekBar set the title from the service, because
                // that call only runs when titleView is null.
                titleView = null;
                if (!(serviceBound)) {
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        } else {
            // Ignore. We have no item on this row position.
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * Lower-cases "Audio" and appends "_event", returning "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return typeName;
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState still keeps
     * the title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(trackTitle);
    }

    /**
     * Publishes an empty list with this screen's id, modes and owner class as the manager's
     * current list. The manager then fills it from the four resource arrays and saves it as JSON.
     * The result arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    void expandPlaylist() {
        Intent playlistService = new Intent("com.garrotro.bonjovi.Audio248015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248015_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio248015/playlist_728585_634419_248015";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio248015_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistService.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248015_track_files);
        playlistService.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248015_track_titles);
        playlistService.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248015_track_descriptions);
        playlistService.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248015_track_types);
        playlistService.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248015_playlist.json");
        playlistService.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistService);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list. It then scrolls back to
     * the top row that savePosition stored, and starts the first track if a start is pending.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio248015));
            } else {
                PlaylistAdapter refAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (refAdapter != null) refAdapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int topPosition = prefs.getInt("listIndex", 0);
                // Go back to last top item.
                if (layoutManager != null) layoutManager.scrollToPosition(topPosition);
            }
            // Start playing now, if expanding playlist was scheduled.
            if (refreshPending) {
                if ((playlist != null) && (audioService != null)) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    // Starts track 0 only when the service is stopped, or paused on a different
                    // list, so a paused session of this same list is left alone. The pending flag
                    // stays set when the list or service is missing, so onServiceConnected can act
                    // on it later.
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!(sameList)))) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Preferences decide first, with OFF as the default. valueOf throws if the stored text is not
     * a constant name. The list, service and OFF fallbacks apply only when getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, defaultMode));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default and the value stored under the
     * "PLAYLIST_MODE" key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, defaultMode));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, along with the list's player state and current index, in
     * the activity's own preferences; refreshList reads "listIndex" back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Save the scrolled to state of the list view.
            int currentTopItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, and 0 is stored instead.
            if (currentTopItem == RecyclerView.NO_POSITION) currentTopItem = 0;
            // Save for later.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentTopItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list matching this one, whatever its playback state, including
     * stopped.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = (audioService != null) &&
            (playlist != null) && (playlist.matches(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so this is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    private boolean isNonGsmPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean notGsm = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return notGsm;
    }

    /**
     * Swaps the refresh item for a progress view, or, before the menu exists, sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Looks up the seek bar each time, because onStop clears it. With this list playing and a
     * track loaded, it sets the maximum to the duration, shows position and total, attaches a drag
     * listener and starts polling while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    // A duration of -1 means none is known, and the total shows 0:00.
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a new listener in place of the last one. Only user drags
                // seek, and only when this list is playing; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Set icons now.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The list is stored in the manager's static holder before the save action starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistService = new Intent("com.garrotro.bonjovi.Audio248015.PlaylistManager.action.SAVE", null, this, Audio248015_PlaylistManager.class);
        playlistService.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248015_playlist.json");
        Audio248015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistService);
    }

    @Override
    public final void onTrackClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION for a row being removed, is
        // ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics(); // Screen name.
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, which onContextItemSelected uses to find the
        // track. Track info is added only for a real item, and the ringtone entry also needs
        // isNonGsmPhone.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem entry = playlist.getItem(position);
                if (entry != null) {
                    menu.setHeaderTitle(entry.title);
                    menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneAllowed) && (isNonGsmPhone())) {
                    menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio248015_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission continues with the
        // storage check for the stored request; a refusal clears the pending request.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    checkWritePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button hands this list to the service and starts at its current
                    // index, or 0 without a list. This takes over the service even when it was
                    // playing another list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics(); // Screen name.
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this list, prev and next only move this list's
                // selection and redraw the rows; nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Update the list.
                        RecyclerView.Adapter refAdapter = recyclerView.getAdapter();
                        if (refAdapter != null) refAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Update the list.
                        RecyclerView.Adapter refAdapter = recyclerView.getAdapter();
                        if (refAdapter != null) refAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode, save and show the user a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode, save and show the user a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        // Ignore.
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int groupId = item.getGroupId();
        int itemIndex = item.getItemId();
        // An item id of -1 means the item did not come from the track menu, which always uses the
        // row position, so the base class handles it. Unknown groups also return the base class
        // result.
        if (itemIndex != -1) {
            handled = true;
            switch (groupId) {
                case GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        // Setting system sounds needs the write settings permission.
                        if (canWriteSettings()) {
                            checkWritePermission(GROUP_ID_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettings(GROUP_ID_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;
                case GROUP_ID_ALARM_SOUND:
                    if (alarmAllowed) {
                        // Setting system sounds needs the write settings permission.
                        if (canWriteSettings()) {
                            checkWritePermission(GROUP_ID_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettings(GROUP_ID_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;
                case GROUP_ID_RINGTONE:
                    if (ringtoneAllowed) {
                        // Setting system sounds needs the write settings permission.
                        if (canWriteSettings()) {
                            checkWritePermission(GROUP_ID_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettings(GROUP_ID_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case GROUP_ID_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem entry = playlist.getItem(itemIndex);
                            if (entry != null) {
                                String trackDescription = describeTrack(entry);
                                // With nothing describable, the share text falls back to the
                                // "listening to" format around the name from fallbackColorRes.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, ResourceHelper.getName(this, fallbackColorRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case GROUP_ID_PLAY:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics(); // Screen name.
                    break;
                case GROUP_ID_TOGGLE:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics(); // Screen name.
                    break;
                case GROUP_ID_PAUSE:
                    if (audioService != null) {
                        boolean playing = (playlist != null) && (playlist.matches(audioService.getPlaylist()));
                        // Pause and stop act only on the row that is current in the list the
                        // service is playing; other rows are ignored.
                        if (playing && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case GROUP_ID_STOP:
                    if (audioService != null) {
                        boolean playing = (playlist != null) && (playlist.matches(audioService.getPlaylist()));
                        if (playing && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case GROUP_ID_RESTART:
                    // Rewinds the service when the row is the one playing, and resets the cached
                    // resume position to 0 whenever the cache service is bound, so the row
                    // restarts from the beginning next time.
                    if ((audioService != null) && (playlist != null)) {
                        boolean playing = playlist.matches(audioService.getPlaylist());
                        boolean updateList = false;
                        if (playing && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Update the cache data too.
                            if (cacheService != null) cacheService.setPosition(playlist.getUri(itemIndex), 0);
                            updateList = true;
                        } else if (cacheService != null) {
                            // Simply update the cache data.
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter refAdapter = recyclerView.getAdapter();
                            if (refAdapter != null) refAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(itemIndex);
                        if (entry != null) {
                            entry.type.isLiveStream();
                            // Get info.
                            pendingTrack = entry;
                            showDialog(DIALOG_BUSY);
                        }
                    }
                    break;
                case GROUP_ID_DOWNLOAD_ONLY:
                    // Download the file without playing it.
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(itemIndex);
                        // Downloads only cacheable, non-live items. Without a bound cache service
                        // the request goes out as an intent to AudioCacheService, with the
                        // autoplay flag set false here and true in the download-and-play case.
                        if ((entry != null) && (entry.isCacheable()) && (!(entry.type.isLiveStream()))) {
                            if (cacheService != null) {
                                cacheService.download(entry.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", entry.uri);
                                intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_ID_DOWNLOAD:
                    // Download the file and play when it is available.
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(itemIndex);
                        if ((entry != null) && (entry.isCacheable()) && (!(entry.type.isLiveStream()))) {
                            if (cacheService != null) {
                                cacheService.download(entry.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", entry.uri);
                                intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics(); // Screen name.
                        }
                    }
                    break;
                case GROUP_ID_STOP_DOWNLOAD:
                    // Cancel the download of the file.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem entry = playlist.getItem(itemIndex);
                        if (entry != null) {
                            cacheService.cancelDownload(entry.uri);
                        }
                    }
                    break;
                case GROUP_ID_DELETE_CACHED_FILE:
                    // Delete an already downloaded file.
                    if (playlist != null) {
                        AudioItem entry = playlist.getItem(itemIndex);
                        if (entry != null) {
                            // The delete goes out as an intent when the cache service is not
                            // bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(entry.uri);
                            } else {
                                Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", entry.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle saved) {
        // The controls stub is inflated before any button lookup, because the play, pause, prev,
        // next and indicator views exist only after inflation.
        super.onCreate(saved);
        setToolbarTitle(R.string.Audio248015_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // Setup playback buttons.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.next);
        if (b != null) b.setOnClickListener(this);
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) indicatorButton.setOnClickListener(this);
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) indicatorButton.setOnClickListener(this);
        // Set up the track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Recreate state as necessary.
        boolean startPlayerProgress = false;
        if (saved != null) {
            // Recreate state when the activity is quit by Android because of low
            // memory, change of layout, etc.
            showingTrackInfo = saved.getBoolean("ShowingTrackInfo");
            lastBadHtml = saved.getString("LastBad7Html");
            pendingTrack = saved.getParcelable("GettingTrackInfo");
            // A fetch or dialog in progress before recreation makes the playlist reload with a
            // maximum age of 0.
            startPlayerProgress = (pendingTrack != null) || showingTrackInfo;
            trackInfoTitle = saved.getString("TrackInfoTitle");
            trackInfoAlbum = saved.getString("TrackInfoAlbum");
            trackInfoArtist = saved.getString("TrackInfoArtist");
            trackInfoYear = saved.getString("TrackInfoYear");
            trackInfoShoutcast = saved.getString("TrackInfoShoutcast");
            trackInfoDescription = saved.getString("TrackInfoDescription");
            trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);
            statusText = saved.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = saved.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = saved.getBoolean("NeedRefreshAction");
            playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // If the manager is already loading or expanding, for example across a rotation, no second
        // request is sent; the flags and spinner are restored so the pending broadcast completes
        // the job.
        if (!(Audio248015_PlaylistManager.isLoadingOrExpanding(this))) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio248015_track_types, R.array.Audio248015_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload at once while track information is pending; otherwise
                // accept a saved list up to a day old.
                long maxAge = 0;
                // The day-long limit is 24 × 3,600,000 = 86,400,000 ms.
                if ((showingTrackInfo) || (startPlayerProgress)) maxAge = 0;
                else maxAge = 24 * 3600000;
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built synchronously from the resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio248015/playlist_728585_634419_248015";
                expander = expander.fromResources(this,
                    R.array.Audio248015_track_files,
                    R.array.Audio248015_track_titles,
                    R.array.Audio248015_track_descriptions,
                    R.array.Audio248015_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these; a recreated instance keeps the values restored
            // from the bundle.
            if (saved == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio248015_track_types, R.array.Audio248015_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio248015_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();
        // Starts with theme-derived colours; onToolbarSwatchReady can recolour later.
        applyToolbarColor(-1);
    }

    /**
     * The managed-dialog API calls this once per id until removeDialog. The busy dialog is removed
     * after each use, so it is rebuilt every time, while the track info dialog is reused and
     * refilled by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this)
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
                });
                dialog = alert.create();
                break;
            case DIALOG_BUSY:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the busy dialog stops the fetch and clears the pending item, so the
                // later listener callback and any recreation have nothing to show.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_BUSY);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // hidden.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a spinner requested earlier is
        // started now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater, menu and false on to the base class overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the task and clearing the service reference stops late callbacks from
        // reaching a destroyed activity; the blinker is stopped so it no longer toggles the label.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        switch (item.getItemId()) {
            case R.id.share:
                String trackDescription = "";
                // With a track loaded, the share text comes from the service's now-playing text,
                // unless it is empty or the "no track" text, plus the URI when the item shows it.
                // Otherwise the current playlist item is described, and if nothing results, the
                // fallback name is used.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!(title.equals(getString(R.string.no_track))))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.showsUri())) {
                        if (trackDescription.length() > 0) trackDescription += " ";
                        trackDescription += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackDescription += describeTrack(playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, ResourceHelper.getName(this, fallbackColorRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(sendIntent);
                done = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics(); // Screen name.
                done = true;
                break;
            case R.id.shuffle_mode_on:
                // done stays false for the shuffle items, so super.onOptionsItemSelected is also
                // called for them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items report handled only when a list exists; otherwise the base
                // class receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            default:
                break;
        }
        return done || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row, player state and current track even if the
        // process is later killed.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For track info it fills the title and shows only the non-empty
     * sections. For the busy dialog it starts the fetch that matches the pending item: live stream
     * metadata, asset file info or stream info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the description.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after layout, when the restored offset can
                            // be applied to measured content.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_BUSY) {
            final AudioItem rowEntry = pendingTrack;
            if (rowEntry != null) {
                if (rowEntry.type.isLiveStream()) {
                    // Only fetch again if this page did not fail before.
                    if (isTrackInfoChanged(rowEntry.uri)) {
                        pendingTrack = rowEntry;
                        MetadataFetchTask.Listener listener = new Audio248015_MetadataListener(this, rowEntry);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{ rowEntry.uri });
                    } else {
                        TrackInfo2 emptyResult = TrackInfo2.empty();
                        showTrackInfoDialog(rowEntry, emptyResult);
                    }
                } else {
                    pendingTrack = rowEntry;
                    TrackInfoListener listener = new Audio248015_TrackInfoListener(this, rowEntry);
                    if (rowEntry.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetFile = rowEntry.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder unless the folder
                            // is null or empty.
                            if ((assetFolder != null) && (!("".equals(assetFolder)))) {
                                assetFile = assetFolder + "/" + assetFile;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{ descriptor });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio248015.this, R.string.error_retrieving_metadata, Toast.LENGTH_LONG).show();
                                        TrackInfo2 emptyResult = TrackInfo2.empty();
                                        showTrackInfoDialog(rowEntry, emptyResult);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{ rowEntry.uri });
                    }
                }
            } else {
                // Without a pending item, only a toast is posted.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Audio248015.this, R.string.error_retrieving_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the entries for the stored shuffle and repeat modes each time the menu opens, so they
     * match changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select current Shuffle mode.
        MenuItem modeCategoryMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeCategoryMenuItem != null) {
            SubMenu mainMenu = modeCategoryMenuItem.getSubMenu();
            if (mainMenu != null) {
                MenuItem child;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    child = mainMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    child = mainMenu.findItem(R.id.shuffle_mode_on);
                }
                if (child != null) child.setChecked(true);
            }
        }
        // Select current Repeat mode.
        modeCategoryMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeCategoryMenuItem != null) {
            SubMenu mainMenu = modeCategoryMenuItem.getSubMenu();
            if (mainMenu != null) {
                MenuItem child;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        child = mainMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        child = mainMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                        // Fall through.
                    default:
                        child = mainMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (child != null) child.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the types sent by checkWritePermission, and the track comes from
        // the pending field. Pending state is cleared after every result, including codes handled
        // by the base class.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    // So set the file as ringtone.
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    // So set the file as notification.
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted.
                    // So set the file as alarm.
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload the remote list when necessary.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio248015_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check to see if we have a newer list.
                long maxAge = 24 * 3600 * 1000; // 24h in ms.
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the system is keeping a non-configuration instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        // The pending item is written only when present, so a restored null means no fetch was in
        // progress.
        if (pendingTrack != null) saved.putParcelable("GettingTrackInfo", pendingTrack);
        saved.putString("LastBad7Html", lastBadHtml);
        saved.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is captured only while the dialog is showing; otherwise
        // the key is not written and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                saved.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saved.putString("TrackInfoTitle", trackInfoTitle);
        saved.putString("TrackInfoAlbum", trackInfoAlbum);
        saved.putString("TrackInfoArtist", trackInfoArtist);
        saved.putString("TrackInfoYear", trackInfoYear);
        saved.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saved.putString("TrackInfoDescription", trackInfoDescription);
        saved.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        saved.putBoolean("NeedRefreshAction", refreshNeeded);
        saved.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saved.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the player only when no binding exists or is under way, but binds the cache
        // service on every start; onStop unbinds both. Each receiver is registered once and
        // cleared in onStop.
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the audio service.
        if ((!(serviceBound)) && (!(serviceStarting))) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.bonjovi.Audio248015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }
        // Make sure we get updates to the seek bar and icons.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding, so two writes of the same file do not overlap.
        if (playlistExpandable) {
            // Save the playlist only when it isn't saving or expanding the list.
            if (!(Audio248015_PlaylistManager.isSavingOrExpanding(this))) {
                savePlaylist();
            }
        }
        // Cancelling the cache task before unbinding keeps it from using the service after the
        // connection is released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Disconnect from the player service.
        if ((serviceBound) || (serviceStarting)) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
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
        // Cached views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarIntegerColor, int backgroundColor) {
        // A toolbar colour of -1 means no swatch colour, and the controls keep their background;
        // the background colour is passed to applyToolbarColor either way, where -1 selects the
        // theme colour.
        if (toolbarIntegerColor != -1) {
            toolbarColor = toolbarIntegerColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout, which must hold the music controls stub,
        // the recycler and the ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
