/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService and a CacheSyncTask keep each item's cache state in step with
 * the files and the player. onStart binds both services and registers three broadcast receivers;
 * onStop saves an expandable playlist, cancels the sync task, unbinds and unregisters, so service
 * broadcasts reach the screen only while it is started. Expandable playlists are loaded or
 * expanded by Audio248032_PlaylistManager, which hands the result back through its static current
 * playlist plus a broadcast, and fixed ones are built from resource arrays in onCreate. Shuffle
 * and repeat modes live in a shared preferences file that getShuffleMode and getRepeatMode read
 * first. Track details are fetched behind progress dialog 3 and shown in dialog 2, whose fields
 * are carried across recreation in the saved instance state.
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

/**
 * Listens for taps on the control bar buttons through onClick, and receives row taps and context
 * menu requests from PlaylistAdapter through onTrackClick and onCreateTrackMenu; setupPlaylistList
 * passes this activity to the adapter it creates.
 */
public class Audio248032 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean debugMode = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Resource id handed to ResourceHelper.getName when share text is built and no track text is
     * available; it starts at -1.
     */
    int audioSource = -1;

    // Request code and track position waiting for a permission answer
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track to set as a sound, not a sound type; the sound type
     * follows from pendingRequestCode. Both fields are -1 when nothing is waiting, and
     * onActivityResult resumes only when both differ from -1.
     */
    private int pendingRequestType = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message updates the toast already created instead of
     * building another one.
     */
    private Toast toast = null;

    // For coloring toolbars
    private int normalColor = -0x20000001;
    /**
     * Both colors start at the same value; applyToolbarColors replaces them, normalColor for the
     * play controls and texts and activeColor for the shuffle and repeat indicators.
     */
    private int activeColor = -0x20000001;

    // -------------------- Audio globals --------------------

    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
     * time while a connection is still pending, and onStop also unbinds a connection that was
     * requested but has not connected yet.
     */
    private boolean serviceBinding = false;
    /**
     * Each of these flags gates both the matching context menu entry in onCreateTrackMenu and the
     * matching branch of onContextItemSelected; shareMenuVisible instead controls the share item
     * of the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Filled in onServiceConnected and cleared in onDestroy; callers check it for null because it
     * stays null until the first connection arrives.
     */
    private AudioService audioService;
    /**
     * Filled by cacheServiceConnection; while it is null the download and delete actions fall back
     * to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background task started after each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View references looked up lazily through findViewById; onStop nulls seekBar and
     * trackTitleView so they are fetched again from the current layout.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;

    // Used for updating color scheme of controls if toolbar color changes
    private int toolbarColor;

    private int displayRotation = -1;

    // -------------------- Persist these values on config change --------------------

    // For reflecting the fields below if we need to re-inflate the dialog
    int trackInfoScrollY;
    /**
     * Track info dialog contents, filled by fillTrackInfo and written to the saved instance state
     * so onPrepareDialog can refill a dialog recreated after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last text passed to setTrackTitle; saved and restored so the title line survives recreation,
     * and compared with the no_track string before the title is cleared.
     */
    private String statusText;
    /**
     * Inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Item whose details dialog 3 is fetching; saved under "GettingTrackInfo" so a recreated
     * activity knows a fetch was under way, and cleared once showTrackInfo runs or the progress
     * dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Whichever background fetch currently runs; cancelled when the progress dialog is cancelled
     * and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewTrackHtml with a live stream's uri to decide whether new metadata must be
     * fetched; saved and restored under "LastBad7Html".
     */
    volatile String lastTrackInfoHtml;
    /**
     * True while dialog 2 should be showing; onPrepareDialog fills that dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Whether the track resources describe a playlist that the playlist manager must expand; it
     * decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both a playlist and the service exist; consumed by
     * onServiceConnected or setupPlaylistList, whichever sees both first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    // -------------------- Reset these values on config change --------------------

    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshItem call made before the options menu existed, so
     * onCreateOptionsMenu can show the spinner then.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    // -------------------- Finally, the current playlist --------------------

    private Playlist playlist;

    private AudioCacheStore audioCacheHelper;

    /**
     * Visibility to apply to the time text on the next blink tick.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, the UI thread, so runnables posted here
     * by showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the AudioService once a bindService call from onStart or playTrackAt succeeds, and
     * reconciles which playlist object the activity and the service share.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder; the service instance comes from its serviceRef.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            bindSeekBar();
            // The check does not look at which playlist the service is paused on, so a paused
            // service restarts the blinking time after each connection.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            // Worked cases: the service holds a non-empty playlist matching ours, so the activity
            // adopts the service's object and shares its current index and state; the service
            // holds nothing or an empty list, so it gets ours; the service holds a non-empty
            // playlist that does not match, so neither object changes and the other playlist keeps
            // playing.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Take over the service's copy if it plays this playlist
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // playlistView is set in onCreate, so only the adapter may be missing
                        // here; it is pointed at the adopted object so its rows follow the
                        // service's copy.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Starts the first track through playTrackAt, which also rebinds the seek bar, and
                // clears the request so setupPlaylistList does not start it again.
                if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Refreshes the shuffle and repeat icons from the stored preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Loads the cache index from the named file and then starts a CacheSyncTask; the task's
     * activity field is set before execute because doInBackground reads the playlist and both
     * services through it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio248032_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio248032.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheHelper = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer progressHandler = new BlinkTimer(new Runnable()
    {
        // Called by BlinkTimer on each tick; the timer owns the interval and the start and stop
        // calls.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick alternates shown and hidden; stopBlinking sets the view
                // visible again so the time is not left hidden when blinking ends on an off tick.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run reads the position, updates the bar
     * and time text, and posts itself again only if the service still reports playing, so a pause
     * or stop ends the loop until bindSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar receives that value and the
                    // text shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // The delay is in milliseconds, and the runnable runs on the UI thread
                        // that owns the seek bar.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "Band", no album, year
     * "1990" gives "Song (Band, 1990)", and if showsUri is true the uri follows after a space. An
     * empty title falls back to the bare uri without the bracket part, and an empty result returns
     * "" rather than a listening_to string, which lets callers substitute their own fallback.
     */
    private String buildNowPlayingText(AudioItem audioTemp)
    {
        String text;
        if (audioTemp != null)
        {
            text = audioTemp.title;
            if ((text != null) && (text.length() > 0))
            {
                String artist = audioTemp.artist;
                String album = audioTemp.album;
                String year = audioTemp.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Parts are joined with ", " in the order artist, album, year, and the bracket is
                // opened only if at least one is present, so a lone "Song" stays "Song".
                if (haveArtist || haveAlbum || haveYear)
                {
                    text += " (";
                    if (haveArtist)
                    {
                        text += artist;
                        if (haveAlbum) text += ", " + album;
                        if (haveYear) text += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        text += album;
                        if (haveYear) text += ", " + year;
                    }
                    else if (haveYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                if (audioTemp.showsUri())
                {
                    if (text.length() > 0) text += " ";
                    text += audioTemp.uri;
                }
            }
            else
            {
                if ((audioTemp.uri != null) && (audioTemp.uri.length() > 0))
                {
                    text = audioTemp.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }
        // listening_to is a format string that receives the built text as its single argument.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // -------------------- Permission handling methods --------------------

    private void checkStoragePermissionThenSet(int requestCode, int position)
    {
        // Three paths: without the storage permission and with a rationale due, a dialog explains
        // first and only its OK button requests it; without the permission otherwise, it is
        // requested at once; with it granted, the sound is set immediately and the pending fields
        // are cleared. Requests carry the code 1, 2 or 3, which onRequestPermissionsResult maps
        // back to the sound type and combines with pendingRequestType as the position.
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel and any other button clear the pending fields; only OK leaves
                        // them in place for onRequestPermissionsResult.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissionTypes = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // Uses the recorded code, which equals the requestCode argument
                                // because it was stored at the top of the method.
                                ActivityCompat.requestPermissions(Audio248032.this, permissionTypes, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showChoiceDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else
            {
                String[] permissionTypes = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissionTypes, requestCode);
            }
        }
        else
        {
            // Permission is already granted
            switch (requestCode)
            {
                // The same mapping as onRequestPermissionsResult and the context menu groups: 1
                // ringtone, 2 notification sound, 3 alarm sound; other codes set nothing but still
                // clear the pending fields.
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    // Simple helper to bring up playlist manager
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        // Asks Audio248032_PlaylistManager to load the saved playlist file; the answer arrives
        // later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
        // PlaylistManagerReceiver expand the playlist instead. onCreate passes 0 when track info
        // is pending and 86400000 otherwise.
        Intent loadIntent = new Intent("com.garrotro.bonjovi.Audio248032.PlaylistManager.action.LOAD", null, this, Audio248032_PlaylistManager.class);
        loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248032_playlist.json");
        loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Fills the fields onPrepareDialog reads for dialog 2. TrackInfo2.empty() is compared by
     * reference, so only that exact object counts as no result. Artist, album and year are always
     * cleared here, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 result)
    {
        if ((result != null) && (result != TrackInfo2.empty()))
        {
            // Example: item title "Radio" and song title "Live Set" give "Radio", two line
            // separators, then "Live Set"; an empty song title leaves just the item title.
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Five lines: online when status is nonzero and offline when it is 0, current with
            // unique listeners, peak, maximum, then bitrate, joined by the platform line separator
            // without a trailing one.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item whether or not a result arrived, so it shows even
        // when the fetch returned nothing.
        trackInfoDescription = item.description;
    }

    /**
     * Called with the fetched result or TrackInfo2.empty(); the task and pending item are cleared
     * first, so a state save after this point no longer records a fetch in progress. The dialog
     * work is posted to handler, so it runs on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before dialog 2 opens, and the fields are
                    // filled before showDialog because onPrepareDialog copies them into the view;
                    // the scroll offset is reset so a new result starts at the top.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value load the shuffle icon and tint it activeColor; SHUFFLE keeps
     * whatever drawable is present and tints it normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorImageView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be
     * separate objects or the same one after onServiceConnected adopted the service's copy, then
     * updates the icon, persists the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist localPlaylist;
        if (audioService != null) localPlaylist = audioService.getPlaylist();
        else localPlaylist = null;
        if (localPlaylist != null)
        {
            localPlaylist.shuffleMode = mode;

            // Only reshuffle the service playlist if it does not already share our order
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !localPlaylist.hasSameOrder(playlist) : true))
            {
                localPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE in the shared file com.garrotro.bonjovi.AudioActivity, which
        // getShuffleMode reads before any playlist; commit writes synchronously so the next read
        // sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
    }

    /**
     * OFF and any other value show the repeat icon tinted activeColor; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both ending tinted normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorImageView != null)
        {
            switch (mode)
            {
                case OFF:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its setter while the activity's playlist gets it
     * directly; the mode is persisted under REPEAT_MODE in the same shared file as the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) showToast(toastText);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal by the back key or an outside tap, so callers can clear their
     * pending state when no button is pressed.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Example: the service plays another playlist, so
     * isCurrentPlaylistPlaying is false, isPlaying becomes false and play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Only show pause (for playing this playlist) if listening to this playlist
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * path the service maps the uri to; CacheSyncTask also calls it from its background thread.
     */
    private boolean isCached(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null lastTrackInfoHtml makes any non-null argument count as new; a null argument never
     * counts as new.
     */
    private boolean hasNewTrackHtml(String html)
    {
        return ((html != null) && !html.equals(lastTrackInfoHtml));
    }

    /**
     * Writing system settings from API 23 on needs a grant on the system settings screen, not a
     * runtime dialog. OK opens that screen for this package with request code 50, and
     * onActivityResult continues with the storage permission step using the pending fields
     * recorded here; cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch settings intent to write settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showChoiceDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
    }

    // Carries the current track and state of the service playlist over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Cases: the service plays the activity's current playlist object, checked by isIdentical,
        // so only its state is copied; it plays a playlist matching the new one, so the current
        // track is carried over; it plays an unrelated playlist, so the method returns and the
        // service keeps it. When the service has no playlist, the new one is handed over without
        // copying state.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.reset();
                if (!audioServicePlaylist.isIdentical(playlist))
                {
                    if (!audioServicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current; otherwise the item is looked up in the new
                    // playlist, first as an item and then by its uri, and -1 remains when neither
                    // is found.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            index = newPlaylist.indexOf(audioServiceItem);
                            if (index == -1) index = newPlaylist.indexOf(audioServiceItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state into the new playlist before the service
                // takes it over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A title of -1 means no color was supplied, so the text color of the toolbar theme is used
     * when that attribute resolves; otherwise the given color is used. activeColor is then the
     * theme's secondary color relative to normalColor, or stays equal to normalColor when the
     * theme attribute resolves to 0.
     */
    private void applyToolbarColors(int title)
    {
        if (title == -1)
        {
            int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resID != 0) normalColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resID));
        }
        else normalColor = title;
        activeColor = normalColor;

        // Indicators get a color that differs from the other toolbar controls
        int resID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resID != 0) activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resID), normalColor);

        // Play and pause, the title, both time texts and the previous and next buttons take
        // normalColor; the two indicators take activeColor.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(normalColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(normalColor);
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.next);
        if (img != null) img.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) text.setTextColor(normalColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and telephony for ringtones; each failure shows a long toast naming the problem.
     * When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type and does the work as a service.
     */
    private void setAsRingtoneOrSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
                else audioItem = null;
                if (audioItem != null)
                {
                    // Live streams cannot be set as sounds, and ringtones need telephony
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is cached after the first lookup; nothing is shown if the layout has no time_total
     * view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    // Start playback at the specified position
    private void playTrackAt(int trackIndex)
    {
        // Moves the playlist cursor first, then takes the item from the adapter; without an
        // adapter or an item nothing plays. The playlist goes to the service and the play intent
        // goes through startService, so the service is started rather than only bound; TRACK_INDEX
        // names the row to play.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes bindSeekBar look it up again and take the now
            // playing text from the service, since it sets the title only while that view is null.
            trackTitleView = null;
            // When not bound yet, the bind is requested and onServiceConnected later calls
            // bindSeekBar; when bound, the seek bar is rebound at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                bindSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private static String getAnalyticsEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are valid and anything else throws
     * IllegalArgumentException; callers in this class pass only those types.
     */
    private String getTypeLabel(int type)
    {
        String typeLabel;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    private void setTrackTitle(String text)
    {
        // Kept in statusText so onSaveInstanceState saves the text even if the view is missing.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    void expandPlaylist()
    {
        // The playlist to expand reaches the manager through its static setter, built empty with
        // the same id, modes and owner as onCreate uses; the intent carries the resource array
        // ids, the file name and a request to save once expanded. The spinner stays until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches hideRefreshItem.
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248032_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio248032/playlist_728585_634419_248032";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio248032_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248032_track_files);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248032_track_titles);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248032_track_descriptions);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248032_track_types);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248032_playlist.json");
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress in the action bar while expanding
        showRefreshItem();
    }

    // Set up the RecyclerView list for tracks
    void setupPlaylistList()
    {
        // Creates the adapter on the first call and swaps its playlist on later ones, so a
        // reloaded or expanded playlist reuses the same adapter. The scroll position comes from
        // the listIndex that savePlaylistState wrote, defaulting to 0.
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248032));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int savedListIndex = prefs.getInt("listIndex", 0);
                if (playlistLayoutManager != null)
                {
                    playlistLayoutManager.scrollToPosition(savedListIndex);
                }
            }

            // Autoplay starts track 0 only when the service is stopped, or paused on a different
            // playlist; a service paused on this playlist stays paused. The request is dropped
            // either way.
            if (autoPlayPending && (playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Stored preference first, then the playlist, then the service
    private Playlist.RepeatMode getRepeatMode()
    {
        // Enum valueOf returns a constant or throws, never null, so the fallback branch runs only
        // when no preferences object is returned; with nothing stored the default OFF is used, and
        // a stored name matching no constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    // Stored preference first, then the playlist, then the service
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, with SEQUENTIAL as the default when PLAYLIST_MODE is not
        // stored.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
        if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Writes to the activity's own preferences, separate from the shared mode file: the first
     * fully visible row, or 0 when none is fully visible, plus the playlist's player state name
     * and current index. onPause and the refresh action call it.
     */
    private void savePlaylistState()
    {
        if (playlistLayoutManager != null)
        {
            int firstVisible = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            int indexToSave = (firstVisible != -1) ? firstVisible : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", indexToSave);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches the activity's, whether the service plays, is
     * paused or is stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no per-app write settings grant to check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Acts only once the time view has been looked up; stops the timer and leaves the time
     * visible.
     */
    private void stopBlinking()
    {
        if ((progressHandler != null) && (currentTimeView != null))
        {
            progressHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item with the refresh_progress layout as its action view.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            // Menu not created yet, show it once it is
            progressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings the plain refresh icon back; the deferred flag is cleared
     * too, so a menu created later does not show the spinner.
     */
    void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the bar up if needed, sets it to 0 and resets the time text.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Looked up afresh on each call because onStop nulls the field. The bar is enabled only while
     * the service's playlist matches ours: its maximum is the duration, position and both time
     * texts come from the service, and polling starts if it plays. User drags seek only for our
     * playlist but update the time text either way.
     */
    private void bindSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only while trackTitleView is null, which is the case after
                    // playTrackAt or onStop cleared it.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                // Play and pause then follow the service, under the same playlist check.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setter before the SAVE intent, which
     * carries only the file name; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED
     * reply.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248032.PlaylistManager.action.SAVE", null, this, Audio248032_PlaylistManager.class);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248032_playlist.json");
        Audio248032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (progressHandler != null)
        {
            progressHandler.start();
        }
    }

    /**
     * Both icons follow the stored preferences first, through getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // -------------------- Playlist list callbacks --------------------

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry encodes its action in the group id and the row position in the item id, which
     * onContextItemSelected reads back. The ringtone entry also needs telephony, and the track
     * info entry appears only for a non-null item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // -------------------- Main Activity Lifecycle Methods --------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio248032_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker, passing the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write settings screen opened by
        // requestWriteSettingsPermission. If the grant was given, the storage step resumes with
        // the recorded code and position; if not, the request is dropped. Every code, this one
        // included, still reaches the base class.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingRequestType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Control bar taps. Play hands the playlist to the service and starts its current index, or 0
     * without a playlist; pause and stop reach the service as intents.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service when it plays our playlist; otherwise
                // only the local cursor moves and the list is redrawn to show the new current row
                // without starting playback.
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in onCreateTrackMenu. A
     * NO_POSITION item and unknown groups go to the base class; each known group reports handled
     * even when its checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
            switch (item.getGroupId())
            {
                case 1:         // Set as ringtone
                    // Setting a sound needs two grants in order, write settings first and then
                    // storage. With write settings already allowed the storage check runs and
                    // break skips the settings request; otherwise the settings screen is offered
                    // and onActivityResult continues later.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionThenSet(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:         // Set as notification sound
                    if (notificationSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionThenSet(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:         // Set as alarm sound
                    if (alarmSoundAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermissionThenSet(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;

                case 4:         // Share
                    if (shareAllowed)
                    {
                        Intent intent;
                        if (playlist != null)
                        {
                            AudioItem audioTemp = playlist.getItem(position);
                            if (audioTemp != null)
                            {
                                String audioText = buildNowPlayingText(audioTemp);
                                // With no text for the item, the share falls back to listening_to
                                // with the name ResourceHelper returns for audioSource.
                                if (audioText.length() == 0) audioText = getString(R.string.listening_to, ResourceHelper.getName(this, audioSource));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, audioText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:         // Track info
                    if (playlist != null)
                    {
                        // Stores the item and opens the progress dialog; onPrepareDialog for
                        // dialog 3 then starts the fetch that ends in showTrackInfo.
                        AudioItem audioTemp = playlist.getItem(position);
                        if (audioTemp != null)
                        {
                            audioTemp.type.isLiveStream();
                            pendingTrackItem = audioTemp;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:        // Download and play
                    if (playlist != null)
                    {
                        // Downloads only cacheable items that are not live streams. With the cache
                        // service bound the call goes straight to it; otherwise an intent starts
                        // AudioCacheService with the uri and AUTOPLAY true.
                        AudioItem audioTemp = playlist.getItem(position);
                        if ((audioTemp != null) && audioTemp.isCacheable() && !audioTemp.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioTemp.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioTemp.uri);
                                intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:        // Download
                    if (playlist != null)
                    {
                        // As for download and play, with autoplay off; break after the direct call
                        // skips the intent.
                        AudioItem audioTemp = playlist.getItem(position);
                        if ((audioTemp != null) && audioTemp.isCacheable() && !audioTemp.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioTemp.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioTemp.uri);
                            intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:        // Cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioTemp = playlist.getItem(position);
                        if (audioTemp != null)
                        {
                            audioCacheService.cancelDownload(audioTemp.uri);
                        }
                    }
                    break;

                case 14:
                case 15:        // Play
                    // Both groups play the row.
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:        // Pause
                    // Pause and stop act only when our playlist is the service's and the row is
                    // its current track, so a menu on another row does nothing.
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:        // Stop
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:        // Rewind to the start
                    // For the current track of our playlist on the service, the service seeks to 0
                    // and the cached position is reset too; for any other row only the cached
                    // position is reset, which needs the cache service. The list redraws only when
                    // something changed.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:        // Delete cached file
                    if (playlist != null)
                    {
                        // Deletes directly through the bound cache service, or with a DELETE
                        // intent when it is not bound.
                        AudioItem audioTemp = playlist.getItem(position);
                        if (audioTemp != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioTemp.uri);
                                break;
                            }
                            Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioTemp.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen, restores saved state and chooses how the playlist arrives. When the
        // manager is idle, an expandable playlist is loaded asynchronously and reaches
        // PlaylistManagerReceiver, while a fixed one is built from the resource arrays at once.
        // When the manager is still busy from an earlier instance, its broadcast delivers the
        // playlist.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio248032_activity_title);

        // Inflate the audio controls bar into its ViewStub
        ViewStub separateMusicStub = (ViewStub)findViewById(R.id.music_controls);
        if (separateMusicStub != null)
        {
            separateMusicStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
            separateMusicStub.setInflatedId(-1);
            View inflated = separateMusicStub.inflate();
            if (inflated == null) separateMusicStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // onClick and other methods read playlistView without checking it, so the layout must
        // contain the recycler view.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item or an open dialog both count as track info pending, which
            // changes the load age below.
            trackInfoPending = (pendingTrackItem != null) ? true : showingTrackInfo;

            // Reflect variables if we need to re-show dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line through setTrackTitle, which also keeps statusText.
            if (statusText != null) setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Cleared on each creation.
        autoPlayPending = false;

        if (!Audio248032_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio248032_track_types, R.array.Audio248032_track_files);
            if (playlistExpandable)
            {
                // Expandable multi-track playlist; accept a saved copy up to one day old unless track info is pending
                needRefreshAction = true;
                startPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio248032/playlist_728585_634419_248032";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio248032_track_files, R.array.Audio248032_track_titles, R.array.Audio248032_track_descriptions, R.array.Audio248032_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                setupPlaylistList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // A fresh start while the manager is busy still needs the flags; after recreation
                // they come from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio248032_track_types, R.array.Audio248032_track_files);
            }
            // Shows the spinner again if an expansion is still running.
            if (Audio248032_PlaylistManager.isExpanding(this)) showRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save initial rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 requests the theme's text color.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: showDialog creates each id once through this method and calls
     * onPrepareDialog on each showing, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:         // Track info
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // inflated views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag on OK and on cancel keeps a later recreation from
                        // reopening the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:         // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) creates a fresh one whose preparation starts a
                        // new fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its icon while visible; otherwise the item is
        // removed.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Remove refresh option if we do not support refreshing this playlist
        if (needRefreshAction)
        {
            // The refresh item is kept for showRefreshItem, and a spinner requested before the
            // menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload also takes the inflater and a flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels a running fetch, drops the pending item and the service reference, and stops the
        // blink timer so it no longer touches the view.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (progressHandler != null) progressHandler.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Share prefers what the service plays: its now playing text unless it is the no_track
            // placeholder, plus the uri when the item shows it. Without a service track it uses
            // the playlist's current item, and when both give nothing it falls back to the
            // audioSource name.
            case R.id.share:
                String audioText = "";

                // Prefer what the service is playing, else the current playlist item
                if ((audioService != null) && audioService.hasTrack())
                {
                    String audioName = audioService.getNowPlayingText();
                    if ((audioName != null) && (audioName.length() > 0) && !audioName.equals(getString(R.string.no_track))) audioText = getString(R.string.listening_to, audioName);
                    AudioItem audioTemp = audioService.getCurrentItem();
                    if ((audioTemp != null) && audioTemp.showsUri())
                    {
                        if (audioText.length() > 0) audioText += " ";
                        audioText += audioTemp.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    audioText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (audioText.length() == 0) audioText = getString(R.string.listening_to, ResourceHelper.getName(this, audioSource));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position, then expands the playlist again with the
                // spinner shown.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries return false, so the base class also receives them; the repeat
            // entries count as handled only with a playlist.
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
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The base class runs for each item not marked handled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved on each pause so setupPlaylistList can restore it.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, copies the saved fields into the inflated view; for dialog 3, starts a fetch
     * each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView;
                    View heading;
                    View line;
                    final ScrollView scrollView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title shows the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) textView.setText(trackInfoTitle);
                        else textView.setText(getString(R.string.track_has_no_title));
                    }

                    // Each section's heading, divider line and text are shown only when its field
                    // is non-empty and hidden otherwise.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the layout is done
                            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Live streams fetch metadata only when hasNewTrackHtml reports their uri as new,
                // and otherwise open the dialog with an empty result. Other items read their
                // details from an asset file descriptor for assets and from the uri otherwise;
                // both report back through a callback holding this activity and the item.
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null)
                {
                    if (pendingItem.type.isLiveStream())
                    {
                        if (hasNewTrackHtml(pendingItem.uri))
                        {
                            this.pendingTrackItem = pendingItem;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataCallback(this, pendingItem));
                            trackInfoTask = task;
                            task.execute(pendingItem.uri);
                        }
                        else
                        {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        this.pendingTrackItem = pendingItem;
                        TrackInfoListener listener = new TrackInfoCallback(this, pendingItem);

                        if (pendingItem.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                // Load the asset from the playlist's folder
                                String pendingPath = pendingItem.uri;
                                String audioPath = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String assetPath = ((audioPath != null) && !"".equals(audioPath)) ? audioPath + "/" + pendingPath : pendingPath;
                                task.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the dialog still opens with an
                                // empty result.
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(pendingItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(pendingItem.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed; posting runs the removal after this showDialog call completes.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes; an unknown repeat
     * value checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle state before showing the menu
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int shuffleModeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleSubMenuMode = shuffleSubMenu.findItem(shuffleModeId);
                if (shuffleSubMenuMode != null) shuffleSubMenuMode.setChecked(true);
            }
        }

        // Check the current repeat state before showing the menu
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null)
            {
                int repeatModeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatSubMenuMode = repeatSubMenu.findItem(repeatModeId);
                if (repeatSubMenuMode != null) repeatSubMenuMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Maps codes 1, 2 and 3 back to the sound type and uses pendingRequestType as the
        // position; a denial or an empty result array sets nothing. The pending fields are cleared
        // for every code, including those passed to the base class.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneOrSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload on restart: a stored EXPANDED status expands again, and
        // SAVED reloads the file with a maximum age of 86400000 ms, which is 24 hours. Other
        // statuses do nothing here.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio248032_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The track info dialog's scroll offset is read only while it shows; otherwise the
        // previously stored offset is written. The keys match those read in onCreate.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding)
        {
            // Binds with the START action and player type 0; serviceBinding blocks a second bind
            // until onStop.
            serviceBinding = true;
            Intent intent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Connects through cacheServiceConnection, which loads the cache and starts CacheSyncTask;
        // the flag turns true only in that callback.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up audio service broadcast receiver
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered at most once per start and nulled in onStop after
            // unregistering, so registrations and unregistrations stay paired.
            IntentFilter intentFilter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Set up ringtone/"set as" broadcast receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Set up PlaylistManager broadcast receiver
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.garrotro.bonjovi.Audio248032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garrotro.bonjovi.Audio248032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garrotro.bonjovi.Audio248032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garrotro.bonjovi.Audio248032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garrotro.bonjovi.Audio248032.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // On a first start audioService is still null, so this only disables the bar;
        // onServiceConnected runs bindSeekBar again once connected.
        bindSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio248032_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheSyncTask != null)
        {
            // Cancelled with interruption allowed; the task checks isCancelled between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, then clears both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister our receivers
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking is restarted by onServiceConnected after the next bind
        stopBlinking();

        // Dump our pointer to the UI elements
        trackTitleView = null;
        seekBar = null;

        // The spinner is dropped; expandPlaylist shows it again when onRestart expands once more.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int title)
    {
        // -1 means no background color; title goes on to applyToolbarColors, where -1 selects the
        // theme text color.
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(title);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the replies to load, expand and save requests sent to Audio248032_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garrotro.bonjovi.Audio248032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service only if it has none of another source
                boolean updateService = true;
                // Decided before the playlist field changes, because the check compares with the
                // old playlist. Examples: no service gives false; a service holding a playlist
                // that does not match the old one gives false; a service with no playlist gives
                // true.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    updateService = false;
                }
                // Modes are read from preferences before the swap so the loaded playlist takes the
                // stored choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio248032_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: the sync hands the new playlist to the service when their contents
                    // match, the list and icons refresh, the playlist is saved back, and the seek
                    // bar and blinking then follow the service's state.
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.garrotro.bonjovi.Audio248032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, so the playlist is expanded from the resources instead.
                expandPlaylist();
            }
            else if ("com.garrotro.bonjovi.Audio248032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, but without saving, rebinding the seek bar or blinking; the
                // spinner started by expandPlaylist is hidden even when no playlist was returned.
                boolean updateService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio248032_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if (!"com.garrotro.bonjovi.Audio248032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garrotro.bonjovi.Audio248032.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING hides the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service's playlist matches ours, so playback of
     * another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying())
            {
                if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                    intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows the new title and pause and zeroes the bar; Stopped
                        // resets the bar and clears a title other than no_track; Playing rebinds
                        // the bar, which restarts polling; Paused shows play and starts blinking.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                        case Playing:
                            bindSeekBar();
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

                    // Each state change redraws the rows so they reflect the new state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing extra reads as 0.
                        int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty or missing text shows the no_track string; a non-empty text is
                    // blanked while the service is stopped and a title other than no_track is
                    // shown.
                    String text = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
                    if ((text != null) && (text.length() != 0))
                    {
                        // A stopped service keeps the title cleared
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if (!"com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)
                        && "com.garrotro.bonjovi.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title line; TRACK_CHANGED broadcasts are
                    // ignored.
                    String message = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                    if (message != null) setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it on a background thread.
         */
        Audio248032 activity;

        /**
         * Per playlist item: a cache entry flagged cached loses the flag when caching is disabled
         * or its file is gone; a queued entry is downloaded when auto download is on; a PLAYING or
         * STREAMING entry that is not the service's current item becomes STOPPED; the current item
         * then gets STREAMING, PLAYING or PAUSED from the service. Without a service only the flag
         * check runs. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (audioCacheService != null))
            {
                boolean storageAvailable = CachePreferences.isCachingEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, the comparison target is
                    // AudioItem.empty(), and isCurrentPlaylist also blocks the status updates
                    // below.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Example: caching disabled makes storageAvailable false, so each
                                // entry still flagged cached is unflagged whether or not its file
                                // exists.
                                if (cacheItem.cached && !(storageAvailable && activity.isCached(uri)))
                                {
                                    audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.state;
                                if (downloadAllowed && (status == CacheItem.CacheItemStatus.QUEUED))
                                {
                                    // Live streams and non-cacheable items stay queued.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (((status == CacheItem.CacheItemStatus.PLAYING) || (status == CacheItem.CacheItemStatus.STREAMING)) && (!isCurrentPlaylist || !isCurrentItem))
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the cached flag is checked.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).cached && !(storageAvailable && activity.isCached(uri)))
                            {
                                audioCacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioCacheService cacheService = audioCacheService;
                }
                changed = false;
            }
            // Boxed so the result fits the Object result type of this raw AsyncTask.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the rows are redrawn only if something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.playlistView != null))
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
