/*
 * Runs an audio player screen. It builds a playlist from resource arrays or gets one from
 * Audio248016_PlaylistManager, shows it in a RecyclerView, and sends play, pause, seek, shuffle
 * and repeat commands to a bound AudioService. The manager works through started-service intents
 * and answers with PLAYLIST_* broadcasts; these replace the shared playlist field, which is then
 * passed to the service through syncServicePlaylist. Service STATE_CHANGED, POSITION_CHANGED and
 * text broadcasts drive the seek bar, time labels, title and play/pause buttons. A second bound
 * AudioCacheService holds per-URL download state, which CacheStateTask reconciles with the
 * playlist on a background thread. onStart binds both services and registers the receivers, and
 * onStop unbinds and unregisters them, so broadcast-driven updates only arrive between those two
 * calls.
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the transport buttons and as the row-click and row-menu
 * listener that PlaylistAdapter is given in refreshList. The adapter therefore reports row indices
 * straight back into playTrack and onCreateTrackMenu.
 */
public class Audio248016 extends AndromoActivity implements View.OnClickListener,
                                                                            PlaylistAdapter.TrackClickListener,
                                                                            PlaylistAdapter.TrackMenuListener {
    /**
     * Sent as the FILENAME extra in every LOAD, SAVE and EXPAND intent, so loading, saving and
     * expanding all use the same stored playlist file.
     */
    private static final String FILENAME_PLAYLIST = "Audio248016_playlist.json";
    /**
     * Passed to audioCacheService.queueFile as soon as the cache service connects, before
     * CacheStateTask starts reading cache entries.
     */
    private static final String FILENAME_CACHE = "Audio248016_cache.dat";
    /**
     * Set as the id of both the resource-built playlist in onCreate and the seed playlist handed
     * to the manager in expandPlaylist, so both paths produce playlists with the same id.
     */
    private static final String CACHE_KEY = "Audio248016/playlist_728585_634419_248016";
    /**
     * This key and the string keys after it name the Bundle entries written in onSaveInstanceState
     * and read back in onCreate. Renaming one on only one side loses that value on recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs in onCreateDialog and onPrepareDialog. Showing DIALOG_PROGRESS
     * is what starts a metadata fetch, and the fetch result later replaces it with
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult only resumes a pending
     * ringtone request when it sees this code.
     */
    private static final int REQUEST_SET_RINGTONE = 50;

    // Sound types used as permission request codes.
    private static final int SOUND_RINGTONE = 1;
    /**
     * These values also drive the switches in startSetSound and onRequestPermissionsResult. Any
     * other request code falls through to the superclass there.
     */
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_ALARM = 3;

    // Context menu groups.
    private static final int MENU_RINGTONE = 1;
    /**
     * In the row context menu the group id chooses the action and the item id carries the track
     * index. onContextItemSelected reads both, so a new entry must follow the same scheme.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CLEAR_CACHE = 13;
    private static final int MENU_PLAY_ONLINE = 14;
    private static final int MENU_PLAY_CACHED = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_CLEAR_POSITION = 18;
    private static final int MENU_DELETE = 19;

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Current playlist of this screen. It is replaced by PlaylistManagerReceiver and by
     * audioConnection (which may swap in the service's own object). CacheStateTask also reads it
     * from a background thread.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Compared against a live-stream URI in isNotLastBad. A matching stream skips the metadata
     * fetch and shows empty info. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it. When it is restored as true, onCreate loads the playlist with a maximum age of
     * zero.
     */
    boolean showingTrackInfo;
    /**
     * These strings hold the dialog text. showTrackInfo fills them, onPrepareDialog copies them
     * into views, and they survive recreation through the Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is read from the live ScrollView when state is
     * saved and re-applied in a posted runnable after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * Background fetch feeding the info dialog. Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) and read by
     * onPrepareDialog. Being saved in the Bundle lets a fetch restart after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. It can stay set
     * after onStop unbinds, so nearly every use is null-checked instead of relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Non-null once a cache bind has been requested. onStart binds only while it is null; onStop
     * and onServiceDisconnected reset it so the next onStart binds again.
     */
    private ServiceConnection cacheConnection;
    private CacheStateTask cacheStateTask;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu. It is null before the menu exists or when the item was
     * removed, and updateRefreshAction then defers the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * applies the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists, which are loaded through the manager.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * onCreate always resets this to false. When it is true, the next refreshList or service
     * connection starts track 0 and clears it.
     */
    private boolean refreshPending;
    private int toolbarColor;
    /**
     * ARGB default tint for the transport controls; applyThemeColor overwrites it and
     * indicatorColor with theme or swatch colours.
     */
    private int controlColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound means the audio service is connected. bindingPending means bindService was
     * called, possibly still waiting. Together they stop onStart from binding twice and tell
     * onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Feature switches for the row context menu. With these values only the track-info and share
     * entries are added, and the matching handlers in onContextItemSelected check the same flags
     * again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the blinking current-time label, flipped on each run of the blink runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Last text put into the title view. It is kept so it can be saved across recreation and
     * compared against the no_track string.
     */
    private String statusText;
    /**
     * Created when the activity is constructed, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Passed to ResourceHelper.getName to build the fallback "listening to" share text when a
     * track gives no description.
     */
    int themeAttr = -1;
    /**
     * Each run toggles the current-time label between visible and invisible, which makes it blink.
     * BlinkTimer decides when runs happen; the receivers and audioConnection start and stop it as
     * the playback state changes.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The view shows the phase chosen on the previous run and then flips it, so
                // consecutive runs alternate visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * A value of -1 means no request is waiting. Both values survive the permission dialog and the
     * system settings round trip so the request can resume later.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Default until onStart reads the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so rapid mode changes replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * First step of setting a track as ringtone, notification or alarm sound; type is one of the
     * SOUND_* values. Without storage permission it either explains first or requests at once,
     * using type as the request code so onRequestPermissionsResult knows which sound to set. With
     * permission it calls setSound right away and clears the pending state.
     */
    private void startSetSound(int type, int track) {
        pendingRingtoneType = type;
        pendingTrackIndex = track;
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explanation shown when the system says the user has already refused storage
                // permission once.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog uses this one listener for both buttons. OK requests the
                        // permission, and Cancel falls through to the reset below.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission.
                                ActivityCompat.requestPermissions(Audio248016.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRingtoneType);
                                break;
                            }
                            // Empty on purpose: Cancel falls through into the shared reset that
                            // clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                            }
                            case DialogInterface.BUTTON_NEUTRAL:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing with back or an outside touch also drops the pending request, the
                // same as Cancel.
                DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, c);
            }
            else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else {
            // Permission has already been granted.
            switch (type) {
                // Maps the screen's SOUND_* codes to RingtoneManager types, which setSound and
                // getSoundTypeName expect.
                case SOUND_RINGTONE: {
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SOUND_NOTIFICATION: {
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SOUND_ALARM: {
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request finished here without a permission round trip, so nothing stays pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks each precondition in turn and reports the first failure with a toast: external
     * storage writable, a playlist present, a valid index, not a live stream, and a phone radio
     * for ringtones. Only when all pass does it start SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type. type must be a RingtoneManager constant,
     * because getSoundTypeName throws on anything else.
     */
    private void setSound(int index, int type) {
        final String STATE = Environment.getExternalStorageState();
        // MEDIA_MOUNTED is the read-write mounted state; read-only or removed storage goes to the
        // final else branch.
        if (Environment.MEDIA_MOUNTED.equals(STATE)) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null, so it reaches the "could not get
                // selected item" toast rather than an exception.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no file that could be copied for the sound, so they are
                    // refused with a message naming the sound type.
                    if (item.type.isLiveStream()) {
                        // Streams can't be ringtones.
                        Toast.makeText(Audio248016.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only ringtones need telephony. Notification and alarm sounds are still
                        // allowed on a Wi-Fi-only device.
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            // Wi-fi only, cannot set ringtone.
                            Toast.makeText(Audio248016.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The service gets everything it needs in the intent; its result comes
                            // back as the RINGTONE_SET or ERROR broadcast that SetRingtoneReceiver
                            // listens for.
                            Intent intent = new Intent(Audio248016.this, SetRingtoneService.class);
                            intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    // There is no selected item
                    Toast.makeText(Audio248016.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio248016.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External storage is not writable, can't set ringtones or notification sounds.
            Toast.makeText(Audio248016.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Assumes a phone when no TelephonyManager is available. Otherwise any phone type other than
     * PHONE_TYPE_NONE counts as having a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            hasPhone = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so this returns true
     * there. From API 23 on, the user must allow it, and Settings.System.canWrite reports that.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we are allowed to write ringtones.
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Remembers the request and asks the user to open the system "modify settings" screen. OK
     * launches that screen for this package under REQUEST_SET_RINGTONE, and onActivityResult
     * re-checks the permission and re-enters startSetSound. Cancel or dismissal drops the request.
     */
    private void requestWriteSettings(int type, int track) {
        pendingRingtoneType = type;
        pendingTrackIndex = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data URI makes the settings screen open directly on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                        startActivityForResult(intent, REQUEST_SET_RINGTONE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                    }
                    case DialogInterface.BUTTON_NEUTRAL:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener and tell themselves apart through the which argument. No
     * neutral button is added, so that case is reached only through the default branch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Audio248016.this);
        dialogBuilder.setMessage(message)
                     .setPositiveButton(android.R.string.ok, listener)
                     .setNegativeButton(android.R.string.cancel, listener)
                     .setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    // <editor-fold defaultstate="collapsed" desc="Inner Classes">
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
     * service is playing this screen's playlist (hasPlayingCurrent), so another playlist's
     * playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String message;
            if (hasPlayingCurrent()) {
                if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                    int playerTypeValue = intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant; valueOf throws
                    // for any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // updateSeekBar sets the max and position and restarts the one-second
                        // seekUpdater loop; the buttons then switch to show pause.
                        case Playing: {
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Stopping the blink timer freezes the current-time label in whatever
                        // visibility the last blink left.
                        case Paused: {
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        }
                        // onStop nulls seekBar, so it is looked up again before being reset. The
                        // title is cleared, unless it already shows the no_track text, so a
                        // finished track does not stay named.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                statusText = "";
                                setTrackTitle(statusText);
                            }
                            break;
                        }
                        // The service's now-playing text becomes the title while the track loads,
                        // and the position display resets to the start.
                        case Preparing: {
                            if (audioService != null) {
                                statusText = audioService.getNowPlayingText();
                                setTrackTitle(statusText);
                            }
                            updatePlayButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                    }
                    // Every state change rebinds all rows so they reflect the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        message = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                        message = text;
                    }
                    statusText = message;
                    setTrackTitle(statusText);
                }
                else if ("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
                    // Only a present message replaces the title; an ERROR broadcast without text
                    // leaves the title unchanged.
                    String text = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                    if (text != null) {
                        statusText = text;
                        setTrackTitle(statusText);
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
            }
            else if ("com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. It receives the results of loadPlaylist,
     * expandPlaylist and savePlaylistFile from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean servicePlaying = false;

            if ("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    // Computed before playlist is replaced, so it compares the service's list with
                    // the old one. A service holding no playlist also counts as true. The flag can
                    // only be true when audioService is non-null, which makes the later
                    // dereference safe.
                    servicePlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through static state; the broadcast
                // itself carries no playlist.
                Playlist tempPlaylist = Audio248016_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // Shuffle and repeat come from preferences, not from the saved file, so the
                    // user's latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Also makes this playlist the manager's current one before the SAVE request.
                    savePlaylistFile();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && hasPlayingCurrent()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays. That
                // rebuild answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    servicePlaying = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio248016_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise. Only a failed expansion needs the refresh spinner stopped here.
                String statusName = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Posted when an asset's descriptor cannot be opened. It shows the info dialog with empty
     * TrackInfo2, so the dialog contains only the item's own title and description.
     */
    final class ErrorNotifier implements Runnable {
        private Audio248016 activity;
        private AudioItem item;

        public ErrorNotifier(Audio248016 instance, AudioItem audioItem) {
            activity = instance;
            item = audioItem;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Posted when the progress dialog is prepared with no item to fetch; it simply removes the
     * spinner.
     */
    final class EmptyNotifier implements Runnable {
        private Audio248016 activity;

        public EmptyNotifier(Audio248016 instance) {
            activity = instance;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_PROGRESS);
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. The activity field
     * must be set before execute(), as cacheServiceConnection does. It returns whether any cache
     * entry changed, and onPostExecute rebinds the rows only in that case.
     */
    final class CacheStateTask extends AsyncTask {
        Audio248016 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // A local copy keeps the loop on one list even if a broadcast replaces
            // activity.playlist meanwhile.
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CachePreferences.isCachingEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // playingItem is the empty item when the service plays another list, so
                    // isSameAs then matches nothing.
                    boolean servicePlaying = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem = servicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel(true) end a long scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isItemPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached flag is cleared when caching is off or the file is
                                // gone. For example, with caching disabled every cached entry is
                                // cleared, even if its file still exists.
                                if (cacheItem.cached && !(keepFiles && activity.isFileCached(url))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus state = cacheItem.state;
                                // Auto-download starts queued cacheable, non-live items without
                                // autoplay; live streams and non-cacheable items stay queued.
                                if (autoDownloadEnabled && state == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item is reset to STOPPED.
                                    if (!servicePlaying || !isItemPlaying) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item then gets its real status. It counts as
                            // STREAMING or PLAYING when it is playing and PAUSED when paused; a
                            // stopped service changes nothing.
                            if (servicePlaying && isItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service bound, only the cached flags are reconciled, because
                    // playback status cannot be known.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).cached
                                    && !(keepFiles && activity.isFileCached(url))) {
                                activity.audioCacheService.setFlag(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // AsyncTask is raw here, so the result goes out as an Object holding a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object v) {
            // A cancelled task skips the UI update, because its activity may already be stopped.
            if (!isCancelled()) {
                Boolean value = (Boolean) v;
                if (value && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }
// </editor-fold>

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio248016_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Also records the text in statusText, so later saves and no_track checks see what is on
     * screen. The view is looked up lazily, because onStop and playTrack null it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looked up lazily so calls made before the controls exist do nothing instead of failing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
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

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the "listIndex" row saved by saveListPosition (default 0). When refreshPending is
     * set, it starts track 0 if the service is stopped, or paused on another list.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio248016);
                recyclerView.setAdapter(playlistAdapter);
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean servicePlaying = playlist.matches(audioService.getPlaylist());
                // For example, a service paused on this same playlist is left alone, but one
                // paused on a different list is switched to track 0 here.
                if (audioService.isStopped() || (audioService.isPaused() && (!servicePlaying))) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playback is active and the
     * service holds this screen's playlist; otherwise play shows.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingCurrent = (isPlaying && hasPlayingCurrent());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks index as current and takes the item from the adapter. It does nothing if there is no
     * adapter, no item or no service. Otherwise it gives the service this playlist and starts its
     * play action with the index. trackTitleView is nulled so the next updateSeekBar sets the
     * title again from the service's now-playing text.
     */
    private void playTrack(int index) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Playback comes from the explicit play intent below, not from the service
                // starting on its own.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // audioService can remain set after onStop unbinds, so this binds again; once
                // connected, onServiceConnected refreshes the seek bar.
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Inflates the control bar, wires the buttons and prepares the RecyclerView. It restores
     * dialog and refresh state from the Bundle. An expandable playlist is requested from the
     * manager, whose broadcast fills the list later; otherwise the list is built from resources at
     * once. Finally it sets the volume stream, ads, rotation and control colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio248016_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of getting one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved item means a fetch was running, and a saved flag means the dialog was open;
            // either one counts as restoring.
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // Recreation never carries a pending first-track start over.
        refreshPending = false;
        // If the manager is already loading or expanding, its later broadcast will deliver the
        // list, so no second request is sent.
        if (!Audio248016_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio248016_track_types, R.array.Audio248016_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // DAY_IN_MILLIS is 86,400,000, passed as the maximum age of the saved playlist;
                // restoring the info dialog passes 0 instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Load files from resource arrays into the list display (and build playlist object).
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = CACHE_KEY;
                Playlist.PlaylistBuilder b = builder.fromResources(this,
                                    R.array.Audio248016_track_files,
                                    R.array.Audio248016_track_titles,
                                    R.array.Audio248016_track_descriptions,
                                    R.array.Audio248016_track_types);
                // Resource-built playlists get the same load mode, modes and owner class name as
                // the seed built in expandPlaylist.
                b.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.ownerClassName = getClass().getName();
                playlist = b.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out again. On recreation the restored
            // flags stay, because the manager's run is still going.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio248016_track_types, R.array.Audio248016_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Requests the spinner now; if the menu does not exist yet, onCreateOptionsMenu
            // applies it later.
            if (Audio248016_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Volume keys on this screen then adjust music volume instead of the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // A value of -1 means the colours are resolved from the toolbar theme, not from a supplied
        // swatch.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads "PLAYLIST_MODE" from shared preferences, defaulting to SEQUENTIAL. valueOf throws on
     * an unknown name and never returns null, so the fallbacks to the playlist, then the service,
     * then SEQUENTIAL run only when getSharedPreferences gives null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the mode on this screen's playlist and shuffles it, then sets the mode on the service's
     * playlist. The service list is shuffled only if its order differs from the local list, so a
     * service sharing the same object is not shuffled twice. The icon, the stored preference and
     * an optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = (!servicePlaylist.hasSameOrder(playlist));
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode right after sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the brighter controlColor. Any other mode resets
     * the drawable and uses indicatorColor, so the two states look different.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in indicatorColor. ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the plain icon, both in controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A null or empty message shows nothing. The Toast is created once with empty text and then
     * only re-texted.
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
     * Unlike shuffle, repeat goes to the service through its setter before the local playlist is
     * updated. The new mode is stored under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to save is handed to the manager
     * through setCurrentPlaylist before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248016.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio248016_PlaylistManager.class);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Audio248016_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Requests a LOAD of the saved playlist file with the given maximum age. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248016.PlaylistManager.action.LOAD",
                                    null,
                                    this,
                                    Audio248016_PlaylistManager.class);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's id, modes and owner. It
     * passes the resource array ids to build from and asks the manager to save afterwards. The
     * refresh spinner starts now, and PLAYLIST_EXPANDED or a failed-expansion ERROR stops it.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248016.PlaylistManager.action.EXPAND",
                                   null,
                                   this.getApplicationContext(),
                                   Audio248016_PlaylistManager.class);

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = CACHE_KEY;
        b.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.ownerClassName = getClass().getName();
        Audio248016_PlaylistManager.setCurrentPlaylist(b.build());
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248016_track_files);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248016_track_titles);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248016_track_descriptions);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248016_track_types);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible
     * (findFirstCompletelyVisibleItemPosition gives -1). It also stores the player state and
     * current track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new list exist. When the service has no
        // playlist yet, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service still holds a list identical to the old local one, the service's
                // index is not carried over and only the player state is copied. Otherwise the new
                // list must match the service's list, or the service keeps its own list and the
                // method returns here.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list. For
                    // example, a service index of 3 whose item was moved to 5 becomes 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Look the item up in the new playlist, then fall back to its URL.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state, so the new list reports the same state the
                // service is in.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A file counts as cached only with the cache service bound, a non-empty URL, and an existing
     * file at the path the service gives for that URL.
     */
    private boolean isFileCached(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * On return from the system settings screen the permission is checked again rather than
     * trusting resultCode. If it is granted, the pending request resumes through startSetSound,
     * which still has to pass the storage permission step. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SET_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    startSetSound(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons by view id. Actions that need playback do nothing while the
     * service is not connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Hands this playlist to the service and plays its current index, or index 0 when
                // no playlist exists.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
                    intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, with nothing
                // played.
                if (hasPlayingCurrent()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (hasPlayingCurrent()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two modes, each with a toast saying the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF: {
                        // OFF -> ONE_TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        // ONE_TRACK -> ALL_TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        // ALL_TRACKS -> OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same lookup as getShuffleMode, reading "REPEAT_MODE" with OFF as the default and the
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
                                                       Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Builds the long-press menu for one row. The item id of every entry is the row index and the
     * group picks the action. A null item gets a generic header and no info entry, and the sound
     * and share entries depend only on the feature flags.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item id is the track index and the group id picks the action. An id of -1, or an unknown
     * group, goes to the superclass. Every handled group returns true, even when its preconditions
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                case MENU_RINGTONE: {
                    // Sound actions check the write-settings permission first; the storage
                    // permission is then requested inside startSetSound.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startSetSound(SOUND_RINGTONE, index);
                        }
                        else {
                            requestWriteSettings(SOUND_RINGTONE, index);
                        }
                    }
                    break;
                }
                case MENU_NOTIFICATION: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            startSetSound(SOUND_NOTIFICATION, index);
                        }
                        else {
                            requestWriteSettings(SOUND_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case MENU_ALARM: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            startSetSound(SOUND_ALARM, index);
                        }
                        else {
                            requestWriteSettings(SOUND_ALARM, index);
                        }
                    }
                    break;
                }
                // Cancels the track's download in the cache service.
                case MENU_CLEAR_CACHE: {
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_CLEAR_POSITION: {
                    if (audioService != null && playlist != null) {
                        // The row is only "current" when the service holds a matching playlist and
                        // this index is that playlist's current one.
                        boolean playingCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        boolean dirty = false;
                        // For the current track, playback also seeks to 0. Either way the cache
                        // service's stored position becomes 0 and the rows are redrawn.
                        if (playingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            dirty = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean playingCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        // Stop and pause only reach the service when the row is its current track;
                        // on other rows they do nothing.
                        if (playingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean playingCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (playingCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_PLAY_ONLINE: {
                    // Both play entries go through playTrack and are not told apart here.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_PLAY_CACHED: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_SHARE: {
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // describeItem returns "" when the item has neither a title nor a
                                // URI, and then the app-name fallback is shared.
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceHelper.getName(this, themeAttr));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                intent = null;
                                // There is no selected item
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case MENU_TRACK_INFO: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before the dialog is shown, because
                            // onPrepareDialog reads it to choose and start the fetch.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded. The bound service is used
                        // when connected; otherwise an intent starts it with the URI and autoplay
                        // on.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_DOWNLOAD: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as download-and-play, but with autoplay off, both through
                                // the bound service and through the fallback intent.
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_DELETE: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound service, or through a DELETE intent
                                // when the service is not connected.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Only checks that the service holds a playlist matching this screen's. A paused or stopped
     * service on the same list still returns true.
     */
    private boolean hasPlayingCurrent() {
        boolean playingCurrent = false;
        if (audioService != null && playlist != null) {
            playingCurrent = (playlist.matches(audioService.getPlaylist()));
        }
        return playingCurrent;
    }

    /**
     * Each dialog is created once and reused until removeDialog. The info layout is kept in
     * trackInfoView so onPrepareDialog can fill it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog adb = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK button and cancellation both clear the flag, so a later
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = adb;
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling the spinner aborts the fetch, forgets the item and removes the
                // dialog, but only while a task is recorded.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned as an always-visible action. The refresh item is kept only when
     * needRefreshAction is set, and it picks up a spinner deferred by updateRefreshAction. The
     * result comes from the base class's own variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set before updateRefreshAction runs, so the deferred spinner applies
        // now instead of being deferred again.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else, including the screen's SOUND_* codes.
     */
    private String getSoundTypeName(int type) {
        String soundType = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundType = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundType = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundType = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return soundType;
    }

    /**
     * Cancels any running fetch and drops the service reference, so late callbacks find nothing to
     * act on.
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

    /**
     * Share builds text from the service's now-playing text plus the URI when the item shows it.
     * With no service track it uses describeItem on the playlist's current item, and as a last
     * resort the app-name "listening to" string.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text, so it is never shared as a
                    // title.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showsUri()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, ResourceHelper.getName(this, themeAttr));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, so refreshList can restore it once the expanded
                // list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle entries return false even though the mode changed, so the superclass
                // also receives the item.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    // Repeat entries change the mode only when a playlist exists; otherwise they
                    // are passed on unhandled.
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
            }
        }

        // The superclass only sees items this method did not handle.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means the scroll row is stored even when the activity is not stopped
        // afterwards.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Clears the task and item at once, because this can run on a task's callback thread. The UI
     * work is posted to the main thread: it removes the spinner, builds the title and the block of
     * listener numbers, fills the trackInfo fields, and shows the info dialog.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 response) {
        trackInfoTask = null;
        trackInfoItem = null;
        final AudioItem trackItem = item;
        final TrackInfo2 result = response;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String title;
                    // The comparison with TrackInfo2.empty() is by reference, so only the exact
                    // instance that empty() returns takes the plain branch.
                    if (result != null && result != TrackInfo2.empty()) {
                        String line = System.getProperty("line.separator");

                        // For example, item title "Radio" and song "News" give "Radio", two line
                        // separators, then "News".
                        if (result.getSongTitle().length() > 0)  {
                            title = trackItem.title + line + line + result.getSongTitle();
                        }
                        else {
                            title = trackItem.title;
                        }
                        // Five lines: online or offline from a non-zero status, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line +
                                             getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line +
                                             getString(R.string.metadata_peak_listeners, result.peakListeners) + line +
                                             getString(R.string.metadata_max_listeners, result.maxListeners) + line +
                                             getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        title = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoTitle = title;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBad(trackItem.uri);
                }
            });
        }
    }

    /**
     * A null URL returns false, so it is treated the same as a URI that matches lastBadHtml.
     */
    private boolean isNotLastBad(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Runs before each showDialog. For the info dialog it copies the trackInfo fields into the
     * views. For the progress dialog it starts the fetch that matches the item's kind; every path
     * ends in showTrackInfo or in a posted notifier that removes the spinner.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = null;
                View headingView = null;
                View lineView = null;
                TextView infoText = null;
                // A missing title shows the track_has_no_title string instead of a blank line.
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section works the same way: non-empty text shows its heading, divider and
                // text, and empty text hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use the metadata fetch, unless the URI equals lastBadHtml, in which
                // case empty info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isNotLastBad(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask.Listener listener = new Audio248016_MetadataListener(Audio248016.this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoListener listener = new Audio248016_TrackInfoListener(Audio248016.this, item);
                    // Assets are read through a file descriptor, and a playlist folder is
                    // prefixed. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String baseUrl = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                // We're within a folder: prepend the folder name to the asset name.
                                baseUrl = assetFolder + "/" + baseUrl;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch below turns that into empty info instead of a
                            // stuck spinner.
                            AssetFileDescriptor afd = getAssets().openFd(baseUrl);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ErrorNotifier(Audio248016.this, item));
                            }
                        }
                    }
                    else {
                        // Any other track is inspected through its URI by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no item, for example a progress dialog restored without a pending fetch,
                // the spinner is just removed.
                if (handler != null) {
                    handler.post(new EmptyNotifier(Audio248016.this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * opens, so the checked state always follows the preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * The request code is the sound type chosen in startSetSound. A grant sets that sound for the
     * pending track directly, because the write-settings check already passed. Denial or an empty
     * result (a cancelled request) does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SOUND_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SOUND_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SOUND_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes the ad and resyncs with the
     * manager. An EXPANDED status expands again, a SAVED status reloads with a one-day maximum
     * age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio248016_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                final long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance stays true only until the next onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key read in onCreate. While the info dialog is open, the scroll offset is read
     * from the live view first, so the stored value is current.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once, using bindingPending to ignore repeated calls. It binds the
     * cache service and registers each receiver only when it is not already active, then refreshes
     * the seek bar from any service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindingPending) {
                // Set before bindService, so an onStop that comes before the connection still
                // unbinds.
                bindingPending = true;
                Intent audioIntent = new Intent("com.garrotro.bonjovi.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                audioIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (cacheConnection == null) {
            cacheConnection = cacheServiceConnection;
            // Connecting starts CacheStateTask in cacheServiceConnection.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding. It then cancels
     * the cache scan, unbinds both services, unregisters the receivers and drops cached views, so
     * onStart sets them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio248016_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinding also covers a bind that has not connected yet; otherwise that connection would
        // outlive the stop.
        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheConnection != null) {
            unbindService(cacheConnection);
            cacheConnection = null;
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are looked up again next time, because the layout can be replaced before the
        // activity starts again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * With -1, controlColor becomes the toolbar theme's text colour, or keeps its value when no
     * theme is set. Otherwise the given colour is used. indicatorColor is then a secondary colour
     * derived from it, and the play, pause, skip and time views take controlColor while shuffle
     * and repeat take indicatorColor.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                Context themedContext = ThemeUtils.resolveTheme(this, styleResId);
                controlColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else {
            controlColor = color;
        }
        indicatorColor = controlColor;
        int styleResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            Context themedContext = ThemeUtils.resolveTheme(this, styleResId);
            indicatorColor = ThemeUtils.getSecondaryColor(themedContext, controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int indicatorColor) {
        // A swatch of -1 leaves the control bar background unchanged. The indicatorColor argument
        // hides the field of the same name and becomes the control colour in applyThemeColor.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(indicatorColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the progress view on the refresh item when it exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a menu created later does not show a stale spinner.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // From this point the cache service is usable; its cache file is queued before the
            // reconciling task reads entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile(FILENAME_CACHE);
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio248016.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheConnection lets the next onStart bind again and keeps onStop from
            // unbinding a dead connection.
            cacheBound = false;

            // Clear the service connection.
            cacheConnection = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // After connecting, this stores the service, refreshes the seek bar and stops the
            // blink if playback is paused. If the service already has a non-empty playlist that
            // matches this screen's, the screen adopts the service's own object, so later changes
            // are shared. If the service has no playlist or an empty one, it gets this screen's.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a different, non-empty playlist is left alone, and the screen
                // keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending first-track start waits until the service exists and is taken care of
                // here.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Repeats every 1000 ms while the service reports playing and stops rescheduling once it does
     * not. A position of -1 shows "0:00"; ProgressBar clamps the -1 progress to its minimum of 0.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Always looks the seek bar up again, because onStop nulls it. The bar is enabled only while
     * the service holds this screen's playlist. With a track loaded it sets the max from the
     * duration, the title if not yet set, the position and total labels, and starts seekUpdater
     * when playing. It then installs the drag listener and syncs the buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && hasPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service after playTrack or onStop has
                    // nulled trackTitleView, so statusText set by broadcasts is not overwritten on
                    // every refresh.
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act here. The seek reaches the service only while it
                        // holds this playlist, and the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (hasPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by " " and
     * the URL when showUrl is true. An untitled item uses its URL alone. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the parts that are present appear, joined by ", ". Artist alone gives "Song
                // (A)", and album plus year without an artist gives "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                // An item without a title falls back to its URI; with no URI the text stays empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
                else {
                    text = "";
                }
            }
        }

        // An empty result is returned unwrapped, so callers can test its length and substitute
        // their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }
}
