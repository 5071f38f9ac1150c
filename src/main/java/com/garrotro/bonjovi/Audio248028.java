/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track cache entries that a background
 * task reconciles with the list. Loading, expanding and saving the playlist run in
 * Audio248028_PlaylistManager. That service hands its result over through a static
 * current-playlist slot and a broadcast, after which PlaylistManagerReceiver adopts the list,
 * merges it with the player's copy and saves it. Player state reaches the screen through
 * AudioServiceReceiver broadcasts, plus a one-second runnable that moves the seek bar while a
 * track plays. onStart binds both services and registers the three receivers, and onStop releases
 * all of them, so these links exist only between those two calls. Shuffle and repeat modes live in
 * a shared preferences file and are read back on every query, and the stored value wins over the
 * playlist's own fields.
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

/**
 * Serves as the click listener for the control buttons and as both the track click listener and
 * the track context menu listener that refreshTrackList passes to PlaylistAdapter.
 */
public class Audio248028 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Passed to ResourceHelper.getName when share text is built and no track label could be made.
     * No code in this class assigns it after construction.
     */
    int defaultResourceId = -1;

    /**
     * Dialog id of the indeterminate progress dialog shown while track info is fetched. The result
     * dialog uses the literal id 2. Dialog ids and permission request codes are separate spaces,
     * so sharing the value 3 with PERMISSION_REQUEST_FOR_ALARM does not clash.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * These three codes do two jobs: they are the context menu group ids for the sound entries and
     * the request codes for the storage permission request. The value that comes back therefore
     * also says which kind of system sound to set.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM = 3;
    /**
     * Pending sound request, with -1 meaning none. It has to outlive the write-settings screen and
     * the runtime permission dialog, because neither callback carries the track number.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index of the pending sound request, read back in onRequestPermissionsResult and
     * onActivityResult. It is -1 whenever permissionRequestCode is -1.
     */
    private int permissionRequestValue = -1;

    /**
     * File that the playlist manager loads the playlist from and saves it to. It is passed by name
     * in every load, expand and save intent.
     */
    private static final String PLAYLIST_FILENAME = "Audio248028_playlist.json";
    private static final String CACHE_FILENAME = "Audio248028_cache.dat";

    /**
     * The activity's own playlist. It is null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers it. On connect it may be replaced by the service's
     * matching instance, so both fields then refer to one object.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The views below are looked up lazily on first use. onStop clears trackTitleView and seekBar
     * so that they are fetched again after the activity restarts.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is reused, so a new message replaces the text of the toast already shown instead
     * of stacking a second one.
     */
    private Toast toast = null;

    /**
     * Placeholder tint that applyToolbarColors overwrites in onCreate. Active controls and the
     * current mode icons use it.
     */
    private int accentColor = -536870913;

    /**
     * Tint for shuffle and repeat icons whose mode is off. applyToolbarColors derives it from the
     * toolbar theme, or sets it equal to accentColor.
     */
    private int inactiveColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the player connection is established and cleared in onDestroy. Every call on it is
     * guarded by a null check.
     */
    private AudioService playerService;
    private boolean serviceBound = false;
    /**
     * Asks for a jump to the first track once both the playlist and the service are present. It is
     * consumed by playerConnection or by refreshTrackList.
     */
    private boolean pendingRefresh;
    /**
     * Set as soon as bindService is called, before the connection arrives. This stops onStart and
     * seekToTrack from binding twice, and it lets onStop unbind a connection that is still
     * pending.
     */
    private boolean bindRequested = false;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * it and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the track resources need expansion by the playlist manager instead of being built
     * directly. It survives restarts through the saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * These flags decide which entries onCreateTrackMenu adds and which choices
     * onContextItemSelected honours. With the values set here, only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * The refresh item of the current options menu, or null when the menu has none.
     * showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that arrived before the menu existed.
     * onCreateOptionsMenu then applies it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    private boolean shareMenuVisible = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across restarts and compared with the no_track string when deciding whether to blank the
     * title.
     */
    private String statusText;

    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity, which is the main thread. Runnables posted
     * to it can therefore remove dialogs and touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Holds cacheConnection while the cache service is bound and is null otherwise. onStart binds
     * only when it is null, and onStop unbinds only when it is set.
     */
    private ServiceConnection pendingDialog;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connect, the stored cache is loaded first and only then is a CacheSyncTask started. This
     * order lets the task see the entries read from CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the bound service returns a ServiceBinder, and the same holds for
            // the player connection below.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.loadCache(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio248028.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Clearing the field lets the next onStart bind again, and it makes onStop skip
            // unbinding a connection that is already gone.
            pendingDialog = null;
        }
    };

    /**
     * While playback is paused this runnable flips the current-time label on each tick. blinkOn
     * decides the next state and is then inverted, so the label alternates between visible and
     * invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    private int rotation = -1;

    /**
     * Polls the player position once a second. It reposts itself only while the player is playing,
     * so the chain ends on its own after a pause or stop. A position of -1 means unknown; it is
     * handed to the seek bar as is, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }

                    // updateSeekBar starts this chain. Each tick schedules the next one only while
                    // isPlaying holds.
                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * On connect, updates the seek bar and the blinking, then reconciles playlists. If the service
     * holds a non-empty list that matches ours, its instance is adopted so the current index and
     * order follow what is playing. If the service holds no list or an empty one, ours is handed
     * over. A non-empty list that does not match is left alone on both sides.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            playerService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service at connect time makes the time label blink at once, without waiting
            // for a state broadcast.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && playerService != null) {
                Playlist serviceList = playerService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        // Wherever this class hands a playlist to the service, it resets the start
                        // index to 0 and, in most places, also turns auto-play off.
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }

                if (pendingRefresh) {
                    seekToTrack(0);
                    pendingRefresh = false;
                }
            }

            // The icons show the stored modes, which may differ from the fields of the service's
            // list that was just adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * State of the track info dialogs. It is filled by showTrackInfo, saved in onSaveInstanceState
     * and restored in onCreate, so the dialogs can be rebuilt after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is non-null from the menu choice until a result or a
     * cancel arrives, and it is saved so the progress dialog can resume after a restart.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * A uri compared with each live-stream uri before a metadata fetch is started; when they are
     * equal, no fetch is made and empty info is shown instead. It is volatile so that a write from
     * a background task is visible on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True only when both the service and the playlist exist and the playlist matches the
     * service's list. Controls, broadcasts and the seek bar all use this to ignore a player that
     * is busy with some other list.
     */
    private boolean isPlayingThisPlaylist() {
        return playerService != null && playlist != null && playlist.matches(playerService.getPlaylist());
    }

    /**
     * Saves the list position and the playback state of the playlist.
     */
    private void saveListState() {
        // Does nothing before onCreate has created the layout manager.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // so the saved index falls back to 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            // Activity-private preferences. refreshTrackList reads listIndex back from them to
            // restore the scroll position.
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Expand the playlist file.
     */
    void expandPlaylist() {
        // The action string is scoped to this activity so that its manager requests stay separate
        // from those of other audio screens.
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248028.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248028_PlaylistManager.class);

        // The manager reads its template through the static setCurrentPlaylist slot, so the slot
        // must be filled before startService. It carries the id, load mode and the currently
        // stored modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio248028/playlist_728585_634419_248028";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio248028_PlaylistManager.setCurrentPlaylist(builder.build());

        // The track data is passed as resource array ids, and the manager reads the arrays itself.
        // With SAVE_AFTER_EXPANDING the result is also written to PLAYLIST_FILENAME.
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248028_track_files);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248028_track_titles);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248028_track_descriptions);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248028_track_types);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The result arrives as a PLAYLIST_EXPANDED broadcast, which hides the spinner again; an
        // ERROR broadcast with ERROR_EXPANDING hides it too.
        showRefreshAction();
    }

    /**
     * Loads the playlist file.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist. Callers pass a limit of 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 when
        // onCreate restores a track info dialog.
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248028.PlaylistManager.action.LOAD", null, this, Audio248028_PlaylistManager.class);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Applies the mode to the service and to the playlist, whichever exist, then updates the icon
     * and persists the mode. getRepeatMode reads the stored value, so persisting is what makes the
     * change stick.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (playerService != null)
            playerService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // The file name is shared with other audio screens, so the modes carry over between them.
        SharedPreferences settings = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and stay silent; the repeat button passes a message, which
        // appears as a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads REPEAT_MODE and defaults to OFF when it is absent. valueOf throws on a stored name
     * that is not a constant. The playlist and service fallbacks apply only when
     * getSharedPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (playerService != null)
                repeatMode = playerService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Sets the mode on the activity's list and on the service's list, and a switch to SHUFFLE
     * reshuffles them. SEQUENTIAL only changes the field and leaves the current order in place.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (playerService != null)
            serviceList = playerService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the activity list's.
            // When both fields refer to the same object, as after playerConnection adopts the
            // service's list, it was already shuffled above and is skipped here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL, following the same rules as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (playerService != null)
                shuffleMode = playerService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent tint. The view may be absent, and then
     * nothing changes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int repeatAllInactiveColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(repeatAllInactiveColor);
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL restores the icon and dims it. SHUFFLE only retints, leaving the drawable that is
     * already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so a title set while the view is missing is
     * still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Empty or null messages are dropped, so callers can pass an optional message straight
     * through.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the share text for a track: title with artist, album and year, followed by its address for web links.
     */
    private String formatTrackLabel(AudioItem item) {
        // For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
        // web link then appends a space and its uri. Without a title only the uri is used, or ""
        // if that is empty too. A non-empty result is wrapped in the listening_to string.
        String label;
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                if (item.showsUri()) {
                    if (label.length() > 0)
                        label = label + " ";
                    label = label + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    label = item.uri;
                else
                    label = "";
            }
        } else {
            label = "";
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }

    /**
     * Hands the given playlist to the player service, keeping the current track if the service already plays it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // No-op without a service or a list. When the service has no list, the new list is handed
        // over unchanged.
        if (playerService != null && newPlaylist != null) {
            Playlist serviceList = playerService.getPlaylist();
            if (serviceList != null) {
                Playlist.reset();
                // At both call sites playlist already equals newPlaylist, so this tests whether
                // the service holds that very instance. If it does, only the playback state is
                // copied across.
                if (!serviceList.isIdentical(playlist)) {
                    // The service is playing some other list, so it keeps that list and nothing is
                    // handed over.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its entry still equals the item actually
                    // playing. Otherwise the item is looked up in the new list by identity, then
                    // by uri. For example, index 3 pointing at a different item than the one
                    // playing leads to a search, and a miss gives -1.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new list's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new list inherits the service's playback state, so the adapter shows the
                // same state as before the reload.
                newPlaylist.playerState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * The playlist index moves even when nothing else happens. Playback starts only when the
     * adapter has an item at that position and the service exists.
     */
    private void seekToTrack(int trackNumber) {
        if (playlist != null)
            playlist.setCurrentIndex(trackNumber);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(trackNumber) : null) != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent serviceIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            serviceIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", trackNumber);
            startService(serviceIntent);
            // Dropping the cached title view makes updateSeekBar fetch it again and write the new
            // now-playing text.
            trackTitleView = null;
            // When the service is not bound yet, the play intent doubles as the bind intent, and
            // bindRequested keeps onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * A textColor of -1 means no explicit color was given, so the accent is taken from the toolbar
     * theme attribute, if there is one. The inactive tint is the theme's secondary color derived
     * from the accent, and it stays equal to the accent when the attribute resolves to 0.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
        } else {
            accentColor = textColor;
        }
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(accentColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat first get the inactive tint here. updateShuffleIcon and
        // updateRepeatIcon later switch them to the accent when their mode is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final void onTrackClick(int newTrackNumber) {
        // Negative positions are ignored.
        if (newTrackNumber >= 0) {
            seekToTrack(newTrackNumber);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int trackNumber) {
        // Each entry stores the action in its group id and the track number in its item id;
        // onContextItemSelected decodes both. Invalid track numbers produce an empty menu.
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without telephony are never offered the ringtone entry. setAsSound checks
            // the same condition again.
            if (ringtoneAllowed && isPhoneCapable())
                contextMenu.add(PERMISSION_REQUEST_FOR_RINGTONE, trackNumber, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                contextMenu.add(PERMISSION_REQUEST_FOR_NOTIFICATION, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                contextMenu.add(PERMISSION_REQUEST_FOR_ALARM, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                contextMenu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 carries no track number, so the base class handles it.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // The sound choices first need the write-settings permission and then storage.
            // requestWriteSettingsPermission resumes with requestStoragePermission once the
            // settings screen returns with access granted.
            case PERMISSION_REQUEST_FOR_RINGTONE:
                if (ringtoneAllowed)
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_FOR_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, id);
                    }
                break;
            case PERMISSION_REQUEST_FOR_NOTIFICATION:
                if (notificationAllowed)
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_FOR_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION, id);
                    }
                break;
            case PERMISSION_REQUEST_FOR_ALARM:
                if (alarmAllowed)
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_FOR_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM, id);
                    }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            String chooserTitle = formatTrackLabel(trackItem);
                            // An empty label, for example from an item with neither a title nor a
                            // uri, falls back to the activity's default resource name.
                            if (chooserTitle.length() == 0)
                                chooserTitle = getString(R.string.listening_to, ResourceHelper.getName(this, defaultResourceId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, chooserTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        // The track info dialog's preparation starts the fetch for trackInfoItem,
                        // so the field has to be set before showDialog.
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Groups 11 and 12 queue a download of a cacheable, non-live track. They use the bound
            // cache service when there is one and a DOWNLOAD intent otherwise. They differ only in
            // the last download argument and the AUTOPLAY extra, and only group 11 reports
            // analytics.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (!trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent download = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                String url = trackItem.uri;
                                download.putExtra("com.garrotro.bonjovi.extra.FROM_URI", url);
                                download.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (!trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent download = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                String url = trackItem.uri;
                                download.putExtra("com.garrotro.bonjovi.extra.FROM_URI", url);
                                download.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it the choice is silently dropped.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null)
                        cacheService.cancelDownload(trackItem.uri);
                }
                break;
            case 14:
                seekToTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                seekToTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop, in groups 16 and 17, act only when this list is the one playing and
            // the chosen track is its current one, so a menu for another row cannot stop the
            // current track.
            case 16:
                if (playerService != null) {
                    Playlist serviceList = playerService.getPlaylist();
                    if (playlist != null && playlist.matches(serviceList) && playlist.isCurrentIndex(id)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                }
                break;
            case 17:
                if (playerService != null) {
                    Playlist serviceList = playerService.getPlaylist();
                    if (playlist != null && playlist.matches(serviceList) && playlist.isCurrentIndex(id)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                }
                break;
            // Rewinds a track to 0. If it is the current track of the playing list, the player
            // seeks and the cached position is reset. Otherwise only the cached position is reset,
            // which needs the cache service. The list is redrawn only if something changed.
            case 18:
                if (playerService != null && playlist != null) {
                    Playlist serviceList = playerService.getPlaylist();
                    boolean updateAdapter = false;
                    if (playlist.matches(serviceList) && playlist.isCurrentIndex(id)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPosition(playlist.getUri(id), 0);
                        updateAdapter = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(id), 0);
                            updateAdapter = true;
                        }
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the track's cached copy through the bound service, or with a DELETE intent
            // when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent delete = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.garrotro.bonjovi.extra.FROM_URI", trackItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Index 0 is used when there is no playlist. With a playlist, getCurrentIndex supplies
            // it, and that can be -1.
            int index = 0;
            switch (view.getId()) {
                // Play hands the activity's list to the service first, so the service starts the
                // shown list even when it was playing another one.
                case R.id.play:
                    if (playerService != null) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        Intent serviceIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                        serviceIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (playerService != null) {
                        startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (playerService != null) {
                        startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // With the service on this list, the service moves to the previous track.
                    // Otherwise only the activity list's cursor moves and the rows are redrawn,
                    // and playback is untouched.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                    // counts as on.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new
                    // mode.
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
                    }
                    break;
            }
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only an explicit PHONE_TYPE_NONE rules a
     * device out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        return true;
    }

    /**
     * Records the pending request, then either applies the sound at once when storage access is
     * already granted, or asks for it. A grant reaches onRequestPermissionsResult, which uses the
     * recorded track number.
     */
    private void requestStoragePermission(final int requestCode, int trackNumber) {
        permissionRequestCode = requestCode;
        permissionRequestValue = trackNumber;

        // check if write storage is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // check if we should show an educational rationale dialog
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the recorded field, not the parameter, which has
                                        // the same value unless another request replaced it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(Audio248028.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionRequestValue = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending request
            // is cleared.
            switch (requestCode) {
                case PERMISSION_REQUEST_FOR_RINGTONE:
                    setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_FOR_NOTIFICATION:
                    setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_FOR_ALARM:
                    setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestValue = -1;
        }
    }

    private void setAsSound(int trackNumber, int soundType) {
        // The service copies the file to external storage, so nothing starts unless the storage is
        // mounted; a toast names the sound type instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackNumber))
                    item = playlist.getItem(trackNumber);
                else
                    item = null;

                if (item != null) {
                    // Live streams have no file to copy and are refused with a toast.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type are passed to
                        // SetRingtoneService, which does the work. Its result comes back as a
                        // broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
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
     * Maps the three RingtoneManager types to display names. Any other value throws, and every
     * caller here passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Records the pending request and asks the user whether to open the system write-settings
     * screen. The screen's result arrives in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackNumber) {
        permissionRequestCode = requestCode;
        permissionRequestValue = trackNumber;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // toggle.
                                grantIntent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                                startActivityForResult(grantIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestValue = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted and a request is still
        // pending, continue to the storage step. Otherwise drop the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestValue != -1)
                    requestStoragePermission(permissionRequestCode, permissionRequestValue);
            } else {
                permissionRequestCode = -1;
                permissionRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant result carries only the request code, so the track number comes from
        // permissionRequestValue. A denial just falls through to the reset below.
        switch (requestCode) {
            case PERMISSION_REQUEST_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, including codes passed on to the base
        // class.
        permissionRequestCode = -1;
        permissionRequestValue = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar as a visible action; otherwise the item is removed from
        // the menu.
        if (shareMenuVisible) {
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

        // Keeps a handle to the refresh item for the spinner. A spinner requested before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the base class also sees them after the mode is
        // set. The repeat items count as handled only when a playlist exists.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion so refreshTrackList can restore it
                // once the new list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;
            case R.id.share: {
                String tagLine = "";
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // and appends the item's uri when the item shows it. This branch is taken whenever
                // the service has any track, even from another list.
                if (playerService != null && playerService.hasTrack()) {
                    String titleText = playerService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
                        tagLine = getString(R.string.listening_to, titleText);
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (tagLine.length() > 0)
                            tagLine += " ";
                        tagLine += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    tagLine = formatTrackLabel(playlist.getCurrentItem());
                }

                if (tagLine.length() == 0)
                    tagLine = getString(R.string.listening_to, ResourceHelper.getName(this, defaultResourceId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, tagLine);
                startActivity(shareIntent);
            }
            break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes, so the menu always reflects
        // preferences rather than the service.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final int shuffleItemId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(shuffleItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int repeatItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(repeatItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int dialog) {
        switch (dialog) {
            // The track info dialog. Its view is kept in trackInfoView so onPrepareDialog can fill
            // it and onSaveInstanceState can read its scroll position. Both ways of closing it
            // clear showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog alert = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();

                return alert;
            // Cancelling the progress dialog stops the running fetch and removes the dialog, so
            // the next showDialog builds a fresh one. A cancel with no task running leaves the
            // dialog registered.
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialogInterface) {
                         if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                         }
                     }
                 });

                return progressDialog;
            default:
                return super.onCreateDialog(dialog);
        }
    }

    @Override
    protected void onPrepareDialog(int dialog, Dialog alertDialog) {
        super.onPrepareDialog(dialog, alertDialog);

        switch (dialog) {
            case 2:
                // Each section is filled when its value is non-empty and otherwise hidden together
                // with its heading and divider. A missing title shows the track_has_no_title
                // string instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restoring the saved scroll offset is posted because the
                                // ScrollView has no laid-out height until after this pass, and an
                                // immediate scrollTo would be clamped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the fetch for trackInfoItem. A live stream gets a metadata task unless its
            // uri equals lastBadHtml, in which case empty info is shown at once. A file track is
            // read from assets or as a stream.
            case GET_TRACK_INFO_DIALOG: {
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewStatusHtml(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio248028_MetadataListener(this, trackItem));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        String fromUri = trackItem.uri;
                        trackInfoItem = trackItem;
                        TrackInfoListener listener = new Audio248028_TrackInfoListener(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                // A null or empty folder leaves the uri unchanged.
                                String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + fromUri : fromUri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{fromUri});
                        }
                    }
                } else {
                    // Nothing to fetch, for example after a cancel or a restart without a saved
                    // item, so the progress dialog is removed on the next loop turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Result callback for the fetch tasks. The fields are cleared at once, and the dialog swap is
     * posted to the main-thread handler so it is safe when called from a background thread.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // TrackInfo2.empty() is compared by reference, so only that exact object
                    // counts as no information. Other results add the song title below the track
                    // title and build the status block.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = trackItem.title + sep + sep + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = trackItem.title;

                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = ((trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                sep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                sep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                sep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                sep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // These three fields are always blanked, so the artist, album and year
                    // sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatusHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml. Any other uri, including when lastBadHtml
     * is null, counts as new.
     */
    private boolean isNewStatusHtml(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * Always yields "audio_event": the literal "Audio" lowercased, with "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio248028_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio248028_activity_title);

        // The control bar is inflated from a stub. Setting NO_ID keeps the stub's own id on the
        // inflated layout, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // The layout must contain the recycler; unlike the buttons, it is used without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // for state restoration
        boolean showingTrackInfoDialog = false;
        // Restores the track info state and menu flags saved by onSaveInstanceState. A saved fetch
        // item or an open info dialog marks that the dialogs must be rebuilt.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfoDialog = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // When the manager is idle: an expandable list is loaded from file, and cached copies up
        // to a day old are accepted unless a track info dialog is being restored, in which case 0
        // is passed. A plain list is built straight from the resource arrays and shown at once.
        if (!Audio248028_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio248028_track_types, R.array.Audio248028_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !showingTrackInfoDialog ? 24 * 60 * 60 * 1000 : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio248028/playlist_728585_634419_248028";
                builder = builder.fromResources(this, R.array.Audio248028_track_files, R.array.Audio248028_track_titles, R.array.Audio248028_track_descriptions, R.array.Audio248028_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio248028_track_types, R.array.Audio248028_track_files);
            if (Audio248028_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Tints the controls from the theme now. onToolbarSwatchReady may tint them again with a
        // palette color.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch color; the control bar then keeps its background, and
        // only the text colors are reapplied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
        // and a SAVED one reloads the file with a one-day limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio248028_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means the scroll position survives even when the activity is later destroyed
        // without onStop.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved index.
     * A pending refresh starts the first track only when the player is stopped, or is paused on
     * some other list.
     */
    void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248028);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int scrollTo = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(scrollTo);
            }

            if (pendingRefresh && playlist != null && playerService != null) {
                boolean playlistIsCurrent = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playlistIsCurrent)) {
                    seekToTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player binds with the START action and a player type extra of 0, whatever playerType
        // holds.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent serviceIntent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // pendingDialog doubles as the bound flag for the cache service: it is set before binding,
        // and the connection callbacks update it.
        if (pendingDialog == null) {
            pendingDialog = cacheConnection;
            bindService(new Intent(this, AudioCacheService.class), pendingDialog, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // The service may already be bound from an earlier start, so the seek bar is refreshed
        // here rather than only on connect.
        updateSeekBar();
    }

    /**
     * Created by the cache connection each time it is established, and cancelled in onStop so it
     * does not outlive the bindings it reads.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the current playlist unless the manager is already saving or expanding, so a write
        // in progress is not overlapped.
        if (playlistExpandable && !Audio248028_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (blinker != null)
            blinker.stop();
        // The blinker may have been stopped while the label was hidden, so it is made visible
        // again.
        if (timeCurrentView != null)
            timeCurrentView.setVisibility(View.VISIBLE);
        // Unbinds whenever a bind was requested, even if the connection never arrived, then resets
        // both flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (pendingDialog != null) {
            unbindService(pendingDialog);
            pendingDialog = null;
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are dropped so they are looked up again, and the seek bar handlers are
        // attached again, after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled so it does not deliver into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        playerService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only an unfinished fetch is saved; onCreate restarts the progress dialog from it.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the description reopens at the
        // same place.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so a player busy with another list leaves this screen
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                String stateName = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show the pause button, Stopped and Paused show play. Only
                // Paused starts blinking; the other states stop it and make the time visible.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // The rows are redrawn after every state change so the adapter can mark the
                // current track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. A non-empty text that arrives while
                // stopped is blanked, unless the title already shows the placeholder, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * The seek bar is looked up on every call. It is enabled only while the service plays this
     * list, its maximum is the track duration, and the polling chain starts when the track is
     * playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // The title is written only when the cached title view was dropped, as after
                    // seekToTrack or onStop, so broadcast titles are not overwritten on every
                    // refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each call. Drags seek only when this list is
                // playing, but the time label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible; pause appears only when playing is true and the
     * service is on this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean sessionStarted = true;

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
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes and merge it with the service's list, and LOADED also saves it.
     * NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service with the old
                // list. It also holds when the service has no list yet.
                boolean isPlayingThisPlaylist = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio248028_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();
                    // A service that was idle or playing the old version of this list receives the
                    // new instance directly.
                    if (isPlayingThisPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    updateSeekBar();
                    // Restores blinking when the adopted list is paused in the service.
                    if (playerService != null && isPlayingThisPlaylist() && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except the list is not saved here and the spinner
                // is hidden afterwards.
                boolean isPlayingThisPlaylist = playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio248028_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf expects the status name that the manager sent. Only an expansion
                    // error hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        }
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
     * The spinner can be shown only once the menu has created its refresh item. Until then
     * progressPending remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The manager saves whatever sits in its static slot, so the slot is set to this list, which
     * may be null, before the service starts.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.garrotro.bonjovi.Audio248028.PlaylistManager.action.SAVE", null, this, Audio248028_PlaylistManager.class);
        saveIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio248028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * False without a bound cache service or for a null or empty uri; otherwise it checks the file
     * at the service's path for the uri.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles the cache entries with the playlist on a background thread. The activity is set
     * by the cache connection before execute. The result tells onPostExecute whether any entry
     * changed and the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio248028 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updated;
            if (activity.playlist != null && activity.cacheService != null) {
                // The local names are kept as they stand: the first flag comes from
                // isCachingEnabled and decides whether a cached flag may stay set while its file
                // still exists.
                boolean autoDeleteCachedFiles = CachePreferences.isCachingEnabled();
                boolean autoCacheFiles = CachePreferences.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    Playlist syncList = activity.playlist;
                    boolean playingThisPlaylist = syncList.matches(activity.playerService.getPlaylist());

                    AudioItem currentItem;
                    // With another list playing, an empty item stands in as current. Every check
                    // that uses thisItemIsCurrent also requires playingThisPlaylist.
                    if (playingThisPlaylist)
                        currentItem = activity.playerService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int trackCount = syncList.size();
                    updated = false;
                    for (int trackNum = 0; trackNum < trackCount; trackNum++) {
                        // Checked on every track, so onStop's cancel ends the loop early. Entries
                        // already changed stay changed.
                        if (isCancelled())
                            break;
                        AudioItem item = syncList.getItem(trackNum);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean thisItemIsCurrent = item.isSameAs(currentItem);

                            // Cached flags are cleared unless auto-delete is on and the file is
                            // still there. Queued entries are downloaded when auto-download is on
                            // and the track is cacheable and not live. A PLAYING or STREAMING
                            // entry that is not the current track becomes STOPPED.
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // release flagged entries unless auto-delete is on and the file is still there
                                if (cacheItem.cached && !(autoDeleteCachedFiles && activity.cachedFileExists(fromUri))) {
                                    activity.cacheService.setFlag(fromUri, false);
                                    updated = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.state;
                                if (autoCacheFiles && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!playingThisPlaylist || !thisItemIsCurrent)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, or PAUSED. A stopped player
                            // leaves it unchanged.
                            if (playingThisPlaylist && thisItemIsCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheItemStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are reconciled, using the same rule
                    // as above.
                    Playlist syncList = activity.playlist;
                    int trackCount = syncList.size();
                    updated = false;
                    for (int trackNum = 0; trackNum < trackCount; trackNum++) {
                        if (isCancelled())
                            break;

                        AudioItem item = syncList.getItem(trackNum);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.contains(fromUri) && activity.cacheService.getItem(fromUri).cached
                                    && !(autoDeleteCachedFiles && activity.cachedFileExists(fromUri))) {
                                activity.cacheService.setFlag(fromUri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                updated = false;
            }
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updated = (Boolean)result;
            // A cancelled task or an unchanged cache skips the redraw. The recycler is read from
            // the activity on the main thread here.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }
}
