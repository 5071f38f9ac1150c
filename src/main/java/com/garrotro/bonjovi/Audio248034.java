/*
 * Runs one audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands tracks to a bound AudioService for playback, while a bound AudioCacheService keeps records
 * of downloaded copies. onStart binds both services and registers three broadcast receivers;
 * onStop saves an expandable playlist, unbinds and unregisters them. Loading and expansion run in
 * Audio248034_PlaylistManager, whose broadcasts replace the playlist field, sync it with the
 * player and refresh the list. Track info is fetched when the progress dialog is prepared and
 * shown through the trackInfo fields, which survive recreation through the saved instance state;
 * shuffle and repeat choices live in shared preferences.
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

public class Audio248034 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**************************************************************************
     * Private constants
     *************************************************************************/
    private static final String SHARED_PREFS_NAME = "com.garrotro.bonjovi.AudioActivity";
    /**
     * Preference keys under SHARED_PREFS_NAME that hold the ShuffleMode and RepeatMode constant
     * names as strings; getSavedShuffleMode and getSavedRepeatMode parse them back with valueOf,
     * and setShuffleMode and setRepeatMode write them.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request codes 1 to 3 go to requestPermissions and are also kept in pendingRequestCode across
     * the write-settings detour. handleStoragePermission and onRequestPermissionsResult map each
     * one to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog fills it each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**************************************************************************
     * Static fields
     *************************************************************************/
    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether this activity's
     * parent can be reached under the material style.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**************************************************************************
     * Private fields
     *************************************************************************/
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when no title view exists. It is saved under
     * StatusText, restored in onCreate, and compared with no_track to decide whether a Stopped
     * state or a stopped text change blanks the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; cacheConnection
     * being non-null is what onStart and onStop test.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created each time the cache service connects, with activity set before execute, and
     * cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog to fill the sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * True when the track resources need expanding by the playlist manager. Such playlists are
     * loaded from and saved to Audio248034_playlist.json, and onRestart and onStop act only for
     * them.
     */
    private boolean playlistExpandable;
    /**
     * Checked in onServiceConnected and refreshList, each of which plays track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu. Until then
     * startRefreshAnimation sets progressStartPending instead, and onCreateOptionsMenu starts the
     * animation when it finds the flag set.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private ServiceConnection cacheConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Permission request and playlist index waiting for a permission answer or a return from the
     * settings screen. A value of -1 means nothing is pending; every path that finishes or refuses
     * the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused afterwards with new text.
     */
    private Toast toast = null;
    /**
     * Both are recomputed by applyThemeColors. The active color tints the controls and modes that
     * are on, the inactive color tints modes that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are clear, playTrack binds when serviceBound is clear,
     * and onStop unbinds if either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates one context-menu entry: onCreateTrackMenu adds it and onContextItemSelected
     * acts on it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility applied on the next blink tick. It starts false, so the first tick hides the
     * time.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no display is returned.
     */
    private int lastRotation = -1;

    /**************************************************************************
     * Protected/package-level fields
     *************************************************************************/
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog. showTrackInfo or the track-info listener fills them,
     * onSaveInstanceState keeps them across recreation, and onPrepareDialog hides any section
     * whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo, so a recreated activity
     * that re-prepares the progress dialog fetches it again; showTrackInfo, onDestroy and a
     * cancelled progress dialog clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved under the LastBad7Html key; hasNewHtml compares stream URIs against
     * it to decide whether to fetch.
     */
    volatile String lastHtml;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the info dialog should be open; its OK and cancel handlers clear it, and onCreate
     * reads it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * String resource whose name ResourceHelper.getName supplies when no now-playing text exists
     * for sharing.
     */
    int fallbackNameRes = -1;

    /**
     * Connection to AudioService. On connect it takes the service, refreshes the seek bar, then
     * reconciles the player's playlist with this activity's before refreshing the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read from the ServiceBinder's serviceRef; every later use of
            // audioService goes through this field.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update UI
            updateSeekBar();

            // A player already paused when the connection arrives makes the current time blink,
            // the same as the Paused broadcast does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Compare the player's playlist with the one of this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist counts as no playlist, so ours replaces it.
                // A non-empty one that does not match ours is left with the player.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both lists match, this activity switches to the player's object, so
                    // index and state changes made by the player show up in this list and its
                    // adapter.
                    if (playlist.matches(servicePlaylist)) {
                        // Playlist already being played; use the player's copy
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update adapter playlist
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Player has no playlist; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh marked pending before the service connected plays track 0 now, then
                // the flag is cleared so it plays only once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, queues Audio248034_cache.dat with the cache service and starts a CacheStatusTask
     * to reconcile cache records with the playlist. On disconnect it clears cacheConnection, so
     * the next onStart binds again.
     */
    private ServiceConnection cacheConnectionListener = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.queueFile("Audio248034_cache.dat");
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio248034.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipping after applying means successive ticks alternate INVISIBLE and VISIBLE;
                // stopBlinking forces the time visible again so a stop between ticks never leaves
                // it hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player about once a second while it plays. Each run sets the seek bar and current
     * time from getPosition and reposts itself only if the player still plays, so a pause or stop
     * ends the loop. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 is still passed to the bar, but the label shows 0:00 rather
                    // than formatting -1.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**************************************************************************
     * Private methods
     *************************************************************************/
    private String buildNowPlayingText(AudioItem item) {
        // Examples: title "T", artist "A", year "Y" give "T (A, Y)"; title "T" and album "B" give
        // "T (B)". A shareable item's URI follows after a space. Without a title only the URI is
        // used, with no details and regardless of showsUri. A non-empty result is wrapped in
        // listening_to.
        String nowPlaying;

        if (item != null) {
            // We have item; set nowPlaying to the title
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                // Add artist, album and year as applicable
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Separators depend on which parts exist. Artist alone gives T (A), album and year
                // give T (B, Y), and all three give T (A, B, Y).
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }

                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // Append the URI where it may be shared
                if (item.showsUri()) {
                    // A title exists on this branch, so nowPlaying is never empty here and the URI
                    // always follows a single space.
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }

            } else {
                // If no title, use the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }

        // An empty string tells both share paths to fall back to the fallbackNameRes name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Runs the ringtone action for requestCode once WRITE_EXTERNAL_STORAGE is granted. The request
     * and index are stored first because the answer arrives later, in onRequestPermissionsResult.
     * When the system asks for a rationale, a dialog explains the request before asking. With the
     * permission already held, the ringtone is set at once and the pending values are cleared.
     */
    private void handleStoragePermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String message = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE, the OK button. The negative
                            // button shares this listener and, like cancelling, drops the pending
                            // request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio248034.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio248034.this.pendingRequestCode);
                                break;
                            default:
                                Audio248034.this.pendingRequestCode = -1;
                                Audio248034.this.pendingItemIndex = -1;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio248034.this.pendingRequestCode = -1;
                        Audio248034.this.pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // User has already granted permission
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type. Any other code does nothing
                // but still clears the pending values below.
                case REQUEST_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio248034_PlaylistManager to load the saved JSON playlist, passing maxAgeMilliSecs on
     * as an extra. Answers come as broadcasts handled by PlaylistManagerReceiver: LOADED installs
     * the playlist and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248034.PlaylistManager.action.LOAD", null,
                this, Audio248034_PlaylistManager.class);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248034_playlist.json");
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Reports a stream metadata result; onPrepareDialog also calls it directly when it skips a
     * fetch. The task and pending item are cleared at once, and the dialogs are swapped inside the
     * posted runnable. Artist, album and year are always cleared here, so only title, Shoutcast
     * text and description appear for streams.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        // Posting lets a caller on any thread use this method, while the dialogs change on the
        // thread that created the Handler with the activity.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // An identity test: it matches the very object TrackInfo2.empty() returned,
                    // which is what onPrepareDialog passes when it skips the fetch.
                    if (result == null || result == TrackInfo2.empty()) {
                        // No metadata result
                        Audio248034.this.trackInfoTitle = item.title;
                        Audio248034.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Song" give "Radio", two line
                        // separators, then "Song". An empty song title leaves the item title
                        // alone.
                        if (result.getSongTitle().length() > 0) {
                            Audio248034.this.trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + result.getSongTitle();
                        } else {
                            Audio248034.this.trackInfoTitle = item.title;
                        }

                        // Any non-zero status reads as online. Current and unique listeners,
                        // peak, max and bitrate follow on separate lines.
                        Audio248034.this.trackInfoShoutcast =
                                (result.status != 0 ? Audio248034.this.getString(R.string.metadata_status_online) :
                                        Audio248034.this.getString(R.string.metadata_status_offline)) + lineSeparator +
                                Audio248034.this.getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + lineSeparator +
                                Audio248034.this.getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + lineSeparator +
                                Audio248034.this.getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + lineSeparator +
                                Audio248034.this.getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }

                    Audio248034.this.trackInfoArtist = "";
                    Audio248034.this.trackInfoAlbum = "";
                    Audio248034.this.trackInfoYear = "";
                    Audio248034.this.trackInfoDescription = item.description;

                    // The scroll offset resets so each new result starts at the top of the
                    // description.
                    Audio248034.this.trackInfoScrollY = 0;
                    Audio248034.this.showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    Audio248034.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable the button already has. SEQUENTIAL
     * and any other value restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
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
     * Applies the mode to this playlist and to the player's, updates the indicator, persists the
     * mode and, with non-empty text, shows a toast. With a playlist of our own, the player's list
     * is shuffled only when hasSameOrder reports that its order differs from ours. Without one,
     * SHUFFLE always reshuffles the player's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist otherPlaylist = this.audioService != null ?
                this.audioService.getPlaylist() :
                null;

        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!otherPlaylist.hasSameOrder(this.playlist)) {
                        otherPlaylist.shuffle();
                    }
                } else {
                    otherPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode, for example from
                // onPrepareOptionsMenu, already reads the new mode.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and are
     * told apart only by the inactive or active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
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
     * Unlike shuffle, repeat goes to the service through setRepeatMode rather than onto its
     * playlist. It is then set on this playlist, shown, persisted and, with non-empty text,
     * toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back
     * presses and outside taps go to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Pause shows only while the player is playing this activity's playlist; otherwise play shows.
     * The two buttons always get opposite visibility, and each view is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean play = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (play) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (play) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the path the service
     * maps it to exists. CacheStatusTask uses it to clear cached flags whose files are gone.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null value that differs from lastHtml; null never counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Asks the user to allow writing system settings, which needs the settings screen rather than
     * a runtime request. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code
     * 50, and onActivityResult then continues to handleStoragePermission if access was given. Any
     * other button or a cancel drops the pending request.
     */
    private void handleWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        final String message = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        goToSettings.setData(Uri.parse("package:com.garrotro.bonjovi"));
                        Audio248034.this.startActivityForResult(goToSettings, 50);
                        break;
                    }
                    default:
                        Audio248034.this.pendingRequestCode = -1;
                        Audio248034.this.pendingItemIndex = -1;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio248034.this.pendingRequestCode = -1;
                Audio248034.this.pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    // Hands the given playlist to the player, keeping the player's current track
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. Both callers assign newPlaylist
        // to the playlist field first, so the isIdentical test below compares the player's list with
        // the new one as well.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the player holds another object, the new list takes over only if it is the
                // same playlist by matches. A different list stays with the player, and the
                // method returns without touching it.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The player's own current index is kept if its item is the one the player is
                    // on. Otherwise the current item is looked up in the new list, first as an
                    // item and then by URI. Example: the player's index 4 holds another item, and
                    // the current item sits at 2 in the new list, so 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        // Look up the player's current track in the new playlist
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Sync player state
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            // Reached with a bound service and a non-null list whether or not the player had a
            // playlist; only the early return above skips handing the list over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the active color from the argument or, when it is -1, from the toolbar theme's text
     * color; if that theme can't be resolved, the previous activeColor stays. The inactive color
     * is the theme's secondary color for it, or the active color itself. Transport buttons and
     * time labels get the active color and both mode indicators the inactive one, until the mode
     * updates retint them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeId));
            }

        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), this.activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for one playlist item after checks in this order: external storage
     * mounted, playlist present, index valid, item not a live stream, and phone service present
     * when setting a ringtone. Each failed check shows its own long toast. getTypeName throws for
     * any type but the three RingtoneManager types, which are the only ones passed here.
     */
    private void setRingtone(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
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
            String typeName = getTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Makes position current in this playlist, hands the whole playlist to the player and starts
     * the play action for that index. The item is read from the adapter, so nothing plays before
     * refreshList has installed one, and nothing happens without a service. If not yet bound, it
     * binds with the same intent; otherwise it redraws the seek bar.
     */
    private void playTrack(int position) {
        // Start playing selected track
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ?
                (AudioItem) adapter.getItem(position) :
                null;

        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent playIntent =
                    new Intent(this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());
            playIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", position);
            this.startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar reload the title from
            // getNowPlayingText.
            this.trackTitleView = null;

            // If not bound yet, bind to service
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent,
                        this.playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * statusText is set even when no view is found, so the text can still be saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist with this screen's id, the saved modes and the owner class name, then
     * publishes it as the manager's current playlist. It then asks Audio248034_PlaylistManager to
     * expand it from the four track resource arrays and save the result to the JSON file. The
     * refresh animation started here is stopped by the PLAYLIST_EXPANDED or ERROREXPANDING
     * broadcast, or in onStop.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248034.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio248034_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio248034/playlist_728585_634419_248034";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // Pass it to the manager as the current Playlist
        Audio248034_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio248034_track_files);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio248034_track_titles);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio248034_track_descriptions);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio248034_track_types);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME",
                "Audio248034_playlist.json");
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Starting after startService means an item not yet in the menu is recorded in
        // progressStartPending instead.
        startRefreshAnimation();
    }

    /**
     * Installs a PlaylistAdapter on first use or points the existing one at the current playlist.
     * It then scrolls to the row savePosition stored under listIndex, defaulting to 0, and starts
     * track 0 if a refresh is pending and the player is ready.
     */
    void refreshList() {
        if (this.recyclerView != null) {

            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio248034));

            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // If refresh was pending, start playing first track
            if (this.refreshPending && this.playlist != null && this.audioService != null) {

                // In the test below, && binds tighter than ||. Track 0 plays when the player is
                // stopped, or when it is paused on a different list; a player that is playing
                // anything, or paused on this list, is left alone.
                boolean playlistsMatch = this.playlist.matches(this.audioService.getPlaylist());

                // Start the list if stopped, or if paused on another playlist
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored name, defaulting to OFF when none is stored. valueOf throws, instead of
     * returning null, for a stored name that is not a RepeatMode constant, so the fallback chain
     * below runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(
                    REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode, with SEQUENTIAL as the default when nothing is stored and
     * the same valueOf rule for unknown names.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, or 0 when none is fully visible, for
     * refreshList to scroll back to. It also stores the playlist's player state name and current
     * index. All of this goes to the activity's own preferences, not SHARED_PREFS_NAME.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save playlist state
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for most player commands and broadcasts: true only when a service is set and this
     * playlist matches the one the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.matches(this.audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 on; before that no special access is checked, so
     * writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
     * none, which hides the ringtone menu entry and blocks setRingtone with a toast.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item's view with the progress layout. Without the item yet,
     * progressStartPending defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }
    }

    /**
     * Clears the deferred start as well, so a menu built later shows the plain refresh item.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressStartPending = false;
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

    /**
     * Looks the seek bar up again on every call and enables it only while this playlist is the one
     * playing. With a track loaded, it sets max to the duration, sets position and both time
     * labels, and starts progressUpdater if playing. It also installs the seek listener and syncs
     * the play and pause buttons. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                // Set up seek bar
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int progress = this.audioService.getPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act here; setProgress calls from the updater and
                        // broadcasts arrive with fromUser false. The label follows the thumb, but
                        // the player seeks only while it plays this playlist.
                        if (fromUser) {
                            if (Audio248034.this.audioService != null) {
                                if (Audio248034.this.isPlayingThisPlaylist()) {
                                    Audio248034.this.audioService.seekTo(progress);
                                }
                                Audio248034.this.setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { return; }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { return; }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());

            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist as the manager's and asks it to write
     * Audio248034_playlist.json; onStop calls this for expandable playlists and PLAYLIST_LOADED
     * calls it after applying the stored modes.
     */
    private void savePlaylist() {
        // Save the playlist asynchronously
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248034.PlaylistManager.action.SAVE", null,
                this, Audio248034_PlaylistManager.class);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248034_playlist.json");
        Audio248034_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Reads the stored modes, not the playlist's, so the indicators always show what preferences
     * hold.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**************************************************************************
     * Playlist adapter callbacks
     *************************************************************************/
    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id chosen here selects the action in onContextItemSelected, and the item id
     * carries the row position. Track info is offered only for a real item, the ringtone entry
     * also needs phone service, and the other entries follow their enable flags.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio248034_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the settings screen opened by handleWriteSettingsPermission.
     * If access was given and a request is pending, it continues into the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    handleStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play, with a service bound, resets the service's playlist to
     * this one and plays its current index, or index 0 without a playlist. Prev and next go to the
     * player only when it plays this list; otherwise they move this list's current index and
     * redraw. Shuffle toggles SEQUENTIAL and SHUFFLE, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Make sure playlist is set in audio service
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent playIntent =
                            new Intent(this.audioService.getPlayAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                    playIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(),
                            null,
                            this,
                            this.audioService.getClass()));

                } else if (this.playlist != null) {
                    // No player for this list; move the start position here
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass()));

                } else if (this.playlist != null) {
                    // No player for this list; move the start position here
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Reads the stored mode, not the playlist's, so the toggle follows what the
                // indicator shows.
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = this.getSavedRepeatMode();
                // Cycle example: a stored OFF becomes ONE_TRACK, the next click gives ALL_TRACKS,
                // and the one after returns to OFF, each with its own toast.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action. Groups 1 to 3 need
     * write-settings access first; with it they go to the storage permission step, and without it
     * to the settings screen. Every handled group returns true, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean processed;

        // An item id of -1 carries no row, so the superclass handles it.
        if (position == -1) {
            // No item selected
            processed = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // The break inside the inner if leaves the switch, skipping the write-settings
                // request when access is already held.
                case 1: // Ringtone
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_RINGTONE, position);
                            break;
                        }
                        handleWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                    break;

                case 2: // Notification sound
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_NOTIFICATION_SOUND, position);
                            break;
                        }
                        handleWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                    break;

                case 3: // Alarm sound
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(REQUEST_ALARM_SOUND, position);
                            break;
                        }
                        handleWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                    break;

                // Builds the same text the options-menu share uses for one item. When
                // buildNowPlayingText yields nothing, the fallbackNameRes name is wrapped in
                // listening_to instead.
                case 4: // Share
                    if (this.shareEnabled) {
                        Intent sendIntent;

                        if (this.playlist != null) {
                            AudioItem listItem = this.playlist.getItem(position);
                            if (listItem != null) {
                                String nowPlaying = this.buildNowPlayingText(listItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ResourceHelper.getName(this, this.fallbackNameRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // The item's type is read here, but live streams and files both go on to the
                // progress dialog.
                case 6: // Track info
                    if (this.playlist != null) {
                        AudioItem listItem = this.playlist.getItem(position);
                        if (listItem != null) {
                            listItem.type.isLiveStream();
                            // pendingTrackInfoItem must be set before showDialog, because
                            // onPrepareDialog reads it to start the fetch; with it null, the
                            // dialog removes itself.
                            this.pendingTrackInfoItem = listItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                // With the cache service bound, download is called with a final true that matches
                // the AUTOPLAY extra used otherwise. Unbound, the same request goes as a DOWNLOAD
                // intent that starts the service. Live streams and non-cacheable items are
                // skipped.
                case 11: // Download and play
                    if (this.playlist != null) {
                        AudioItem listItem = this.playlist.getItem(position);
                        if (listItem != null
                                && listItem.isCacheable()
                                && !listItem.type.isLiveStream()) {

                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(listItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", listItem.uri);
                                intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download-and-play, but with autoplay false in both paths; the break
                // after the bound call skips the intent.
                case 12: // Download
                    if (this.playlist != null) {
                        AudioItem listItem = this.playlist.getItem(position);
                        if (listItem != null
                                && listItem.isCacheable()
                                && !listItem.type.isLiveStream()) {

                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(listItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", listItem.uri);
                            intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: // Cancel download
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14: // Play
                    this.playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    this.playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the row the player is on, and only when the player
                // holds this playlist.
                case 16: // Pause
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null,
                                this, this.audioService.getClass()));
                    }
                    break;

                case 17: // Stop
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null,
                                this, this.audioService.getClass()));
                    }
                    break;

                // Seeks the player to 0 when this row is the one playing, and zeros the cache's
                // stored position for the row whenever the cache service is bound. The list is
                // redrawn only if one of these happened.
                case 18: // Reset position
                    if (this.audioService != null && this.playlist != null) {
                        boolean itemChanged;

                        if (this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
                            }
                            itemChanged = true;

                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getUri(position), 0);
                            itemChanged = true;
                        } else {
                            itemChanged = false;
                        }

                        if (itemChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // With the cache service bound the file is deleted directly; otherwise a DELETE
                // intent carrying the item's URI starts the service to do it.
                case 19: // Delete cached file
                    if (this.playlist != null) {
                        AudioItem listItem = this.playlist.getItem(position);
                        if (listItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(listItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", listItem.uri);
                            this.startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            processed = true;
        }
        return processed;
    }

    /**************************************************************************
     * Overridden protected methods for OnCreate, etc.
     *************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the music controls, wires the buttons and the list, and restores track-info
        // state, then obtains a playlist. Expandable playlists are loaded through the manager
        // unless a load is already running; fixed ones are built straight from resources. Finally
        // it sets the volume stream, loads the ad, records the rotation and applies theme colors
        // with -1 so the toolbar theme decides.
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio248034_activity_title);

        // Initialize controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the stub simply has no control bar; every button lookup below tolerates
        // a null result.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Track info being shown or fetched before the restart
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Either an unfinished fetch or an open info dialog counts as track info pending.
            trackInfoPending = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        this.refreshPending = false;

        // Check to see if expand/load in progress
        if (!Audio248034_PlaylistManager.isLoading(this)) {
            // Expandability depends only on the track type and file arrays, so it is computed
            // afresh here rather than taken from saved state.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio248034_track_types,
                    R.array.Audio248034_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // While track info is shown or being fetched the maximum age passed is 0;
                // otherwise it is 86400000 ms, 24 hours.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {

                // A fixed playlist is built synchronously from the four resource arrays, with the
                // stored modes, and shown at once without a manager round trip.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio248034/playlist_728585_634419_248034";
                Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this,
                        R.array.Audio248034_track_files,
                        R.array.Audio248034_track_titles,
                        R.array.Audio248034_track_descriptions,
                        R.array.Audio248034_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getSavedShuffleMode();
                resourceExpander.repeatMode = this.getSavedRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();

                this.playlist = resourceExpander.build();
                this.refreshList();
            }

        } else {
            // Load or expand in progress
            if (savedInstanceState == null) {
                // Without saved state both flags are computed from the resources; with it, the
                // values restored above stand.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio248034_track_types,
                        R.array.Audio248034_track_files);
            }

            // An expansion still running keeps its progress indicator across recreation.
            if (Audio248034_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Only the rotation is recorded; the cast assumes WINDOW_SERVICE returns a WindowManager,
        // as it does on Android.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills its content every time it is shown.
     * OK and cancel on the info dialog both clear showingTrackInfo, so the dialog is not treated
     * as open after recreation. Cancelling the progress dialog cancels the running fetch and
     * forgets the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio248034.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio248034.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task, as after a failed asset open, the cancel only dismisses
                        // the dialog and leaves pendingTrackInfoItem as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

    /**
     * The share item stays on the action bar when shareMenuVisible, otherwise it is removed. The
     * refresh item is kept only when needRefreshAction, and its reference lets
     * startRefreshAnimation and stopRefreshAnimation swap its view; a start requested before the
     * menu existed runs here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Optional share item
        if (this.shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Optional progress / refresh item for reloading playlist
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                startRefreshAnimation();
            }

        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running fetch so no result arrives after destruction, drops the pending item and
     * the service reference, and stops the blinker.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // With a track loaded, the text is the player's now-playing text unless it equals
                // no_track, plus the current item's URI where it may be shown. Without a track, it
                // is built from the playlist's current item. An empty result falls back to the
                // fallbackNameRes name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }

                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ResourceHelper.getName(this, this.fallbackNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                processed = true;
                break;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
                processed = true;
                break;

            // The list position is saved first, so refreshList can restore it once the expanded
            // playlist arrives.
            case R.id.refresh:
                savePosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // Both shuffle items return false, so super.onOptionsItemSelected also runs for them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;

            // The repeat items act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;

            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here stores the visible row and track before the screen can be stopped or
        // destroyed.
        this.savePosition();

        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Every section (artist, album, year, Shoutcast and description) shows its
                // heading, divider and text only when its field is non-empty, and hides all three
                // otherwise. The title alone falls back to track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {

                    TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text.setText(this.trackInfoTitle);
                        } else {
                            text.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View view = this.trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = this.trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(R.id.album_heading);
                    view2 = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(R.id.year_heading);
                    view2 = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    view = this.trackInfoView.findViewById(R.id.description_heading);
                    view2 = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                final ScrollView scrollView = scroll;
                                // The scroll is posted so it runs after the new description has
                                // been laid out; an immediate scrollTo would apply to the old
                                // content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio248034.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }

                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                        }

                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            // The progress dialog starts the fetch here. The fetch therefore restarts when the
            // framework re-shows this managed dialog after the activity is recreated with
            // pendingTrackInfoItem restored. Live streams use MetadataFetchTask, assets
            // AssetTrackInfoTask and other URIs StreamInfoTask; streams report through
            // showTrackInfo, the others through Audio248034_TrackInfoListener.
            case TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // Fetch stream metadata
                        if (hasNewHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;

                            // A new stream URI starts MetadataFetchTask with that URI as its only
                            // argument; its listener reports back through showTrackInfo.
                            MetadataFetchTask.Listener listener = new Audio248034_MetadataListener(this, item);
                            MetadataFetchTask streamInfoTask = new MetadataFetchTask(listener);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});

                        } else {
                            // A stream URI equal to lastHtml is not fetched again. The info is
                            // shown at once with the empty result.
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                    } else {
                        this.pendingTrackInfoItem = item;

                        TrackInfoListener listener = new Audio248034_TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                            this.trackInfoTask = assetTrackInfoTask;
                            try {
                                String assetFilename = item.uri;
                                String folderName = this.playlist != null ? this.playlist.folder : null;

                                // Prepend the asset folder name, if any
                                String assetPath = folderName != null && !"".equals(folderName) ?
                                        folderName + "/" + assetFilename : assetFilename;
                                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the URI alone.
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});

                            } catch (IOException e) {
                                // When the asset cannot be opened, no task runs. The task and item
                                // are cleared, and the removal is posted so it happens after
                                // onPrepareDialog returns rather than while the dialog is being
                                // prepared.
                                e.printStackTrace();

                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask remoteTrackInfoTask = new StreamInfoTask(listener);
                            this.trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // With no pending item there is nothing to fetch, so the dialog removes itself
                    // on the next message loop.
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is shown; an unknown
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item1 = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item2 = subMenu.findItem(resId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item index comes from pendingItemIndex, set when the request was made. A denied or empty
     * result does nothing, unknown codes go to the superclass, and both pending values are reset
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes the ad and reads the manager's
     * status: EXPANDED expands again, and SAVED reloads with a maximum age of 86400000 ms. Any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio248034_PlaylistManager.readStatus(this);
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
        // Marks that state is being retained for a configuration change; onPause clears the flag
        // again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those onCreate reads. The pending item is written only when
     * set, so onCreate gets null otherwise. The scroll offset is saved only while the info dialog
     * is showing, leaving the earlier value in place otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds the player unless a bind was already requested or completed,
     * binds the cache service if no connection is held, registers the three receivers if they are
     * not registered, and updates the seek bar. onStop undoes each step, and the null checks keep
     * a receiver from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.streamingMode = PodcastPreferences.getPlayerType(this);

        // If service not bound, bind it here
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; this intent is only used
            // to bind and is not sent with startService.
            Intent playIntent = new Intent("com.garrotro.bonjovi.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            playIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);

            this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheConnection == null) {
            this.cacheConnection = this.cacheConnectionListener;
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver listens for the player's state, text, position, track and error broadcasts;
        // AudioServiceReceiver drops all of them unless the player holds this playlist.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services and unregisters the receivers, so no broadcast reaches a stopped
     * activity. The cached title and seek bar views are dropped so they are looked up again, and
     * the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless a save or expansion is in progress
        if (this.playlistExpandable && !Audio248034_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheConnection != null) {
            this.unbindService(this.cacheConnection);
            this.cacheConnection = null;
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the control bar as it is. The text color is always passed to
     * applyThemeColors, where -1 again means the toolbar theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces the field, takes the
     * stored modes, is synced with the player and shown. A failed load falls back to expansion,
     * and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the player unless it is playing another one
                boolean updatePlayer = true;
                // updatePlayer is decided against the old playlist, before the field is replaced.
                // It is false with no service, or when the service holds a playlist that does not
                // match ours, and true when the service holds none.
                if (Audio248034.this.audioService == null
                        || Audio248034.this.audioService.getPlaylist() != null
                        && !Audio248034.this.audioService.getPlaylist().matches(Audio248034.this.playlist)) {
                    updatePlayer = false;
                }

                // Persisted repeat and shuffle modes override the playlist's
                Playlist.RepeatMode repeat = Audio248034.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = Audio248034.this.getSavedShuffleMode();

                Playlist newPlaylist = Audio248034_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio248034.this.playlist = newPlaylist;
                    Audio248034.this.playlist.repeatMode = repeat;
                    Audio248034.this.playlist.shuffleMode = shuffle;
                    Audio248034.this.syncPlaylistWithService(Audio248034.this.playlist);
                    Audio248034.this.refreshList();
                    Audio248034.this.updateModeIndicators();

                    // Save the playlist with new values
                    Audio248034.this.savePlaylist();

                    // audioService is non-null here, because updatePlayer is false whenever no
                    // service exists.
                    if (updatePlayer) {
                        Audio248034.this.audioService.setPlaylist(Audio248034.this.playlist);
                        Audio248034.this.audioService.startIndex = 0;
                    }

                    Audio248034.this.updateSeekBar();

                    // A player paused on this list makes the time blink, as after a fresh
                    // connection.
                    if (Audio248034.this.audioService != null && Audio248034.this.isPlayingThisPlaylist()
                            && Audio248034.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio248034.this.startBlinking();
                    }
                }

            } else if ("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio248034.this.expandPlaylist();

            } else if ("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except the playlist is not saved again and the
                // refresh animation stops whether or not a playlist arrived.
                boolean updatePlayer = true;
                if (Audio248034.this.audioService == null
                        || Audio248034.this.audioService.getPlaylist() != null
                        && !Audio248034.this.audioService.getPlaylist().matches(Audio248034.this.playlist)) {
                    updatePlayer = false;
                }

                Playlist.RepeatMode repeat = Audio248034.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = Audio248034.this.getSavedShuffleMode();

                Playlist newPlaylist = Audio248034_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio248034.this.playlist = newPlaylist;
                    Audio248034.this.playlist.repeatMode = repeat;
                    Audio248034.this.playlist.shuffleMode = shuffle;
                    Audio248034.this.syncPlaylistWithService(Audio248034.this.playlist);
                    Audio248034.this.refreshList();
                    Audio248034.this.updateModeIndicators();

                    if (updatePlayer) {
                        Audio248034.this.audioService.setPlaylist(Audio248034.this.playlist);
                        Audio248034.this.audioService.startIndex = 0;
                    }
                }

                Audio248034.this.stopRefreshAnimation();

            } else if ("com.garrotro.bonjovi.Audio248034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A present STATUS extra must name a PlaylistStatus, since valueOf throws
                // otherwise; only ERROR_EXPANDING has an effect.
                String statusStr = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio248034.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Ignores every player broadcast unless the player holds this playlist. State changes set
     * title, buttons, blinking and seek bar and then redraw the list. Position changes move the
     * bar, text changes set the title, and errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {

                if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {

                    String stateStr = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                    intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);

                    // valueOf throws on a missing or unknown state name: NullPointerException for
                    // null, IllegalArgumentException otherwise. The extra must therefore carry a
                    // PlaybackState constant name.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Preparing:
                            // Get info again, title could be missing previously
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Preparing shows pause, stops blinking and resets the bar and time to
                            // 0 before the track starts.
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (Audio248034.this.seekBar != null) {
                                Audio248034.this.seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Stopped blanks the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {

                    if (Audio248034.this.seekBar != null) {
                        int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                        Audio248034.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");

                    // An empty or missing text becomes no_track. A non-empty text is blanked while
                    // the player is stopped, unless the title already shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // Clear the text if the player is stopped
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio248034.this.getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);

                } else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread once per cache connection and reconciles the cache service's
     * records with the playlist. Entries flagged cached lose the flag when caching is off or the
     * file is gone. With a player, queued items download when auto-download is on, stale PLAYING
     * or STREAMING entries become STOPPED, and the selected item gets STREAMING, PLAYING or
     * PAUSED. The Boolean result says whether anything changed.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio248034 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updated;
            Playlist playlist = this.activity.playlist;
            AudioCacheService audioCacheService = this.activity.audioCacheService;
            AudioService audioService = this.activity.audioService;
            if (playlist != null && audioCacheService != null) {

                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When this list is not the player's, the selection is AudioItem.empty(), and
                    // isPlaying being false also turns off the selected-item status updates below.
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    AudioItem selectedItem = isPlaying ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    updated = false;
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSelected = item.isSameAs(selectedItem);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // Clear the cached flag if the file is no longer usable
                                if (cacheItem.cached && !(cacheEnabled && this.activity.isCachedFileOnDisk(uri))) {
                                    audioCacheService.setFlag(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.state;
                                // Example: with auto-download on, a QUEUED item that is cacheable
                                // and not live starts a background download. A PLAYING entry for
                                // an item the player is not on becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING
                                        || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!isPlaying || !isSelected)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // Status follows the player: streaming gives STREAMING, playing from a
                            // file gives PLAYING, and paused gives PAUSED. A stopped player leaves
                            // the entry unchanged.
                            if (isPlaying && isSelected) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                        updated = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flags are checked; download and status
                    // states are left alone.
                    int count = playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri)
                                    && audioCacheService.getItem(uri).cached
                                    && !(cacheEnabled && this.activity.isCachedFileOnDisk(uri))) {
                                audioCacheService.setFlag(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
