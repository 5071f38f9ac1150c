/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of playback controls, and drives
 * playback through the bound AudioService and downloads through the bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio248024_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Buttons, list clicks and context menu entries send intents or direct
 * calls to the service. The service's state, position and text broadcasts update the seekbar,
 * title and buttons only while isPlayingPlaylist() holds. Shuffle and repeat modes are kept in the
 * "com.garrotro.bonjovi.AudioActivity" preferences, which win over any playlist or service mode.
 * Service bindings and broadcast receivers are made in onStart and released in onStop, and the
 * ringtone flow carries pendingType and pendingTrack across the settings screen and the permission
 * prompts.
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
import com.garrotro.bonjovi.Playlist.RepeatMode;
import com.garrotro.bonjovi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio248024 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /*
     * Last stream url whose metadata page could not be read
     */
    volatile String lastBadHtml;
    /**
     * Started each time the cache service connects, and cancelled and cleared in onStop so no pass
     * outlives the binding.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Passed as the second argument to ResourceHelper.getName to build the fallback share text;
     * nothing here assigns it again.
     */
    int defaultColor = -1;
    /*
     * Status text, shown in the track title view
     */
    private String statusText;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /*
     * The media player service, responsible for media playback
     */
    private AudioService audioService;
    /*
     * AudioCacheService, for caching and downloading files
     */
    private AudioCacheService cacheService;
    /**
     * Holds the return value of bindService, so onStop only unbinds a binding that was actually
     * made.
     */
    private boolean cacheBound;
    /*
     * Receivers for broadcast intents we're interested in
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A non-null receiver means it is registered. onStop unregisters each one and nulls it so the
     * next onStart registers a fresh one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /*
     * Asynctask used to read a track's metadata
     */
    TrackInfoTask trackInfoTask;
    /*
     * Flag that indicates we're showing a dialog with track metadata
     */
    boolean showingTrackInfo;
    /*
     * The item whose metadata is being fetched
     */
    AudioItem pendingTrackItem;
    /**
     * May be replaced by the service's own playlist object in playerConnection when the two match,
     * or by the manager's current playlist after a load or an expansion.
     */
    private Playlist playlist;
    private AudioCacheStore cacheManager;
    /*
     * Views
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again on every updateSeekBar call and set to null in onStop; POSITION_CHANGED
     * broadcasts are ignored while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and playTrackAt. A null value makes updateSeekBar refill the title
     * from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Play and pause share one slot: updatePlayPauseButtons shows one of them and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /*
     * View of the track metadata dialog. Not retained in instance state.
     */
    private View trackInfoView;
    /*
     * Whether the options menu shows the refresh action
     */
    private boolean needRefreshAction;
    /*
     * Set when playback of the first track should start once the playlist and service are ready
     */
    private boolean pendingPlayback;
    /**
     * When true, the playlist comes from the manager service; onStop saves it, and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /*
     * Set while the activity is being recreated for a configuration change
     */
    private boolean retainingInstance;
    /**
     * Null before the options menu exists or when the refresh entry was removed. In that case
     * startRefreshAnimation only sets progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed. onCreateOptionsMenu replays
     * it, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /*
     * Metadata dialog scroll position
     */
    int trackInfoScrollY;
    /**
     * This field and the next five hold the sections of the metadata dialog. showTrackInfo fills
     * them, onPrepareDialog(2) shows them, and they are saved in instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last toolbar swatch color that was not -1; it is painted onto the controls bar.
     */
    private int toolbarColor;
    /**
     * Pending ringtone action, with -1 meaning none. Type 1 is ringtone, 2 notification sound and
     * 3 alarm, matching both the context menu group and the permission request code.
     */
    private int pendingType = -1;
    /**
     * Track index for the pending ringtone action; it is reset to -1 together with pendingType
     * whenever the flow ends or is declined.
     */
    private int pendingTrack = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused so quick mode toggles replace the text on screen instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors replaces both at the end of onCreate and again when
     * the toolbar swatch is ready.
     */
    private int activeColor = -536870913, inactiveColor = -536870913;
    /**
     * bindRequested is true from the bindService call until onStop. Together with serviceBound it
     * stops onStart from binding twice, and it makes onStop unbind even before the connection
     * arrives.
     */
    private boolean serviceBound = false, bindRequested = false;
    /*
     * Flags to control the buildup of the playlist context menu and the share action
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * True forces the share entry to always show in the action bar with an icon; false removes it
     * from the menu.
     */
    private boolean shareInActionBar = true;
    /*
     * Blink timer controls an on-off display of the current playback time view
     */
    private boolean blinkOn = false;
    /**
     * Created along with the activity, so its runnables run on the thread that builds the
     * activity. It is used to move dialog and toast work out of dialog preparation and task
     * callbacks.
     */
    private final Handler handler = new Handler();
    /*
     * The last display rotation value
     */
    private int lastRotation = -1;
    
    /**
     * Builds the long-press menu for a row. Every entry uses the track index as its item id and a
     * group id for the action, which onContextItemSelected decodes. Nothing is added for an
     * invalid index.
     */
    @Override
    public void onCreateTrackMenu(final ContextMenu contextMenu, final int trackIndex)
    {
        if ((this.playlist != null) && (this.playlist.isValidIndex(trackIndex)))
        {
            // A null item still gets the action entries below, but with the generic header and no
            // track info entry.
            AudioItem trackItem = this.playlist.getItem(trackIndex);
            if (trackItem != null)
            {
                contextMenu.setHeaderTitle(trackItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // The ringtone entry is offered only on devices that report a phone type.
            if (this.ringtoneMenuEnabled == true && hasTelephony())
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            
            if (this.notificationMenuEnabled == true)
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            
            if (this.alarmMenuEnabled == true)
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            
            if (this.shareMenuEnabled == true)
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio248024_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
        return Audio248024.parentResolver.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        switch (requestCode)
        {
            // Returning from the "modify system settings" screen
            case 50:
                // If the grant now exists, the flow resumes at the storage permission step;
                // otherwise the pending action is dropped.
                if (canWriteSettings() == true)
                {
                    // Both values must still be set; either one at -1 means the flow was abandoned
                    // in the meantime.
                    if ((this.pendingType != -1) && (this.pendingTrack != -1))
                        checkStoragePermissionAndSet(this.pendingType, this.pendingTrack);
                }
                else
                {
                    this.pendingType = -1;
                    this.pendingTrack = -1;
                }
                break;
            
            default:
                break;
        }
        
        // Every request code is also passed to the base class, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Dispatches the control bar buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            
            if (viewId == R.id.play)
            {
                // Play is ignored until the audio service is bound.
                if (this.audioService != null)
                {
                    // The service gets this playlist before the play intent so TRACK_INDEX refers
                    // to it. The start index restarts at 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            
            else if (viewId == R.id.pause)
            {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            
            else if (viewId == R.id.stop)
            {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            
            else if (viewId == R.id.prev)
            {
                // Prev and next reach the service only when it is playing this playlist. Otherwise
                // they just move the activity playlist's cursor and redraw the list, without
                // starting playback.
                if (isPlayingPlaylist() == true)
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist() == true)
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                
                else
                {
                    if (this.playlist != null)
                    {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle flips between its two modes and shows a toast with the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            
            else if (viewId == R.id.indicator_repeat)
            {
                // Example: starting from OFF, two presses go to ONE_TRACK and then to ALL_TRACKS,
                // and a third press returns to OFF.
                RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode)
                {
                    // Toggle repeat mode
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                     
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Decodes entries built by onCreateTrackMenu and other row menus: the item id is the track
     * index and the group id selects the action. Known groups report handled even when their
     * action is skipped.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        boolean handled = true;
        
        int trackIndex = menuItem.getItemId();
        // An id of -1 means the entry is not tied to a track, so it goes straight to the base
        // class.
        if (trackIndex != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Ringtone
                case 1:
                    // The enabled flag is checked again, so a disabled action does nothing even
                    // though its group is consumed.
                    if (this.ringtoneMenuEnabled == true)
                    {
                        // From API 23 on, setting a system sound needs the write-settings grant.
                        // With it, the flow goes to the storage permission step; without it, the
                        // user is asked first.
                        if (canWriteSettings() == true)
                            checkStoragePermissionAndSet(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                    break;
                
                // Notification sound
                case 2:
                    if (this.notificationMenuEnabled == true)
                    {
                        if (canWriteSettings() == true)
                            checkStoragePermissionAndSet(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                    break;
                
                // Alarm sound
                case 3:
                    if (this.alarmMenuEnabled == true)
                    {
                        if (canWriteSettings() == true)
                            checkStoragePermissionAndSet(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                    break;
                
                // Share
                case 4:
                    if (this.shareMenuEnabled == true)
                    {
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null)
                            {
                                // buildNowPlayingText returns an empty string when the item has
                                // neither a title nor a uri, so the app-name text is used instead.
                                String trackText = buildNowPlayingText(trackItem);
                                if (trackText.length() == 0)
                                    trackText = getString(R.string.listening_to, ResourceHelper.getName(this, this.defaultColor));
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                
                // Track info
                case 6:
                    // Stores the item and shows progress dialog 3; onPrepareDialog(3) then starts
                    // the actual fetch.
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            this.pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                
                // Download and play
                case 11:
                    // Download and play applies only to cacheable items that are not live streams.
                    // The bound service is called directly with true as the last argument;
                    // otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache service.
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && trackItem.type.isLiveStream() == false)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(trackItem.uri, false, true);
                            }
                            else
                            {
                                Intent newIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                newIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", trackItem.uri);
                                newIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                                startService(newIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                
                // Queue download
                case 12:
                    // Queue download follows the same path as download and play, but with autoplay
                    // off on both paths.
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && trackItem.type.isLiveStream() == false)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.download(trackItem.uri, false, false);
                            }
                            else
                            {
                                Intent newIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                newIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", trackItem.uri);
                                newIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                                startService(newIntent);
                            }
                        }
                    }
                    break;
                
                // Cancel download
                case 13:
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null)
                            this.cacheService.cancelDownload(trackItem.uri);
                    }
                    break;
                
                // Play
                case 14:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                
                // Play
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                
                // Pause
                case 16:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track; any other row is ignored. Autoplay is
                    // turned off before the intent is sent.
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                
                // Stop
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                
                // Seek to start
                case 18:
                    // If the row is the service's current track, playback seeks to 0 and the
                    // cached resume position is reset. For any other row, only the cached position
                    // is reset, which needs the cache service. The list is redrawn only when
                    // something changed.
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean changed;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
                        {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null)
                                this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setPosition(this.playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        else
                            changed = false;
                        
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                
                // Delete cached file
                case 19:
                    // Deleting the cached file works whether the cache service is bound or not,
                    // through deleteCachedFile or a DELETE intent.
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.deleteCachedFile(trackItem.uri);
                            }
                            else
                            {
                                Intent newIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                newIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", trackItem.uri);
                                startService(newIntent);
                            }
                        }
                    }
                    break;
                
                default:
                    // Any unknown group goes to the base class, and its answer becomes the return
                    // value.
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(menuItem);
        return handled;
    }
    
    /**
     * Sets up the views, restores any saved state, and then builds or requests the playlist. The
     * views must exist first, because restoring the status text writes into the title view.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //init views
        setToolbarTitle(R.string.Audio248024_activity_title);
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of receiving a
            // new one.
            controlStub.setInflatedId(View.NO_ID);
            
            if (controlStub.inflate() == null)
                controlStub.setVisibility(View.GONE);
        }
        // The buttons are kept in fields because updatePlayPauseButtons toggles their visibility
        // later.
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        
        
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own dimensions,
        // so it can skip a full layout pass.
        this.recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        
        // Restore state saved by onSaveInstanceState
        boolean hasSavedState = false;
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            // The "LastBad7Html" key must stay identical to the one written in
            // onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a metadata fetch was pending or the dialog was open; this forces the saved
            // playlist below to be loaded with age 0.
            hasSavedState = (this.pendingTrackItem != null) ? true : this.showingTrackInfo;
            
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingPlayback = false;
        
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (Audio248024_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Whether the playlist needs expanding is decided from the track types and files
            // resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio248024_track_types, R.array.Audio248024_track_files);
            
            if (this.playlistExpandable == true)
            {
                this.needRefreshAction = true;
                
                // Saved playlist expires after one day, unless track info is being shown or fetched
                long expansionCacheAge = ((this.showingTrackInfo == false) && (hasSavedState == false)) ? 86400000L : 0L;
                
                // 86400000 equals 24 × 60 × 60 × 1000 milliseconds, which is one day. The load
                // result arrives later through PlaylistManagerReceiver, so the list stays empty
                // until then.
                loadPlaylist(expansionCacheAge);
            }
            else
            {
                // A non-expandable playlist is built at once from the resource arrays. It uses the
                // same id string as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio248024/playlist_728585_634419_248024";
                builder = builder.fromResources(this, R.array.Audio248024_track_files, R.array.Audio248024_track_titles, R.array.Audio248024_track_descriptions, R.array.Audio248024_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, so the stored preferences win
                // over any default.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                
                // Refresh the list on the device.
                refreshList();
            }
        }
        else
        {
            // After recreation the flags come from the saved bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio248024_track_types, R.array.Audio248024_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            
            // The spinner is restarted here because an expansion survives recreation while the
            // menu's action view does not.
            if (Audio248024_PlaylistManager.isExpanding(this) == true)
            {
                startRefreshAnimation();
            }
        }
        //keyboard volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.lastRotation = display.getRotation();
        
        // -1 tells applyThemeColors to take its colors from the toolbar theme attribute.
        applyThemeColors(-1);
    }
    
    
    /**
     * Builds the two managed dialogs: 2 shows track metadata, and 3 is the progress shown while
     * that metadata is fetched. onPrepareDialog fills them in each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Track metadata
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Clears the flag that is saved in instance state, so a closed dialog is
                        // not treated as open after recreation.
                        Audio248024.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        Audio248024.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            
            // Progress while fetching metadata
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and drops the dialog, so the next
                        // showDialog(3) builds a new one. Nothing happens if no task was stored.
                        if (Audio248024.this.trackInfoTask != null)
                        {
                            Audio248024.this.trackInfoTask.cancel(true);
                            Audio248024.this.trackInfoTask = null;
                            Audio248024.this.pendingTrackItem = null;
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
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Inflates the list's options menu and then trims it according to the share and refresh
        // flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (this.shareInActionBar == false)
            menu.removeItem(R.id.share);
        else
        {
            // The share entry is pinned to the action bar with its icon whenever it is kept.
            MenuItem sharetItem = menu.findItem(R.id.share);
            if (sharetItem != null)
            {
                sharetItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (sharetItem != null)
                {
                    sharetItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharetItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh entry exists only for expandable playlists; without it, spinner requests are
        // just recorded in progressPending.
        if (this.needRefreshAction == false)
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed, for example during an
            // expansion that started in onCreate.
            if (this.progressPending == true)
                startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Stops work tied to this instance: the metadata fetch and the blinking of the time view.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        // Items that stay unhandled fall through to the base class at the end.
        boolean handled = false;
        
        Intent intent;
        switch (menuItem.getItemId())
        {
            case R.id.share:
                // Share text from the service: "listening_to" wraps its now-playing text unless
                // that text is empty or equals no_track, and a cacheable item's uri is appended.
                // Example: text "Song" with uri "a.mp3" gives the listening_to string for "Song"
                // followed by " a.mp3".
                String trackText = "";
                if (this.audioService != null && this.audioService.hasTrack() == true)
                {
                    String builtText = this.audioService.getNowPlayingText();
                    if (builtText != null && builtText.length() > 0 && builtText.equals(getString(R.string.no_track)) == false)
                    {
                        trackText = getString(R.string.listening_to, builtText);
                    }
                    
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.isCacheable() == true)
                    {
                        if (trackText.length() > 0)
                            trackText += " ";

                        trackText += item.uri;
                    }
                }
                else
                {
                    // Without a service track, the activity's current item is used;
                    // buildNowPlayingText already wraps it in listening_to.
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    {
                        AudioItem trackItem = this.playlist.getCurrentItem();
                        trackText += buildNowPlayingText(trackItem);
                    }
                }
                
                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, ResourceHelper.getName(this, this.defaultColor));
                
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;
            
            case R.id.stop:
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                
                handled = true;
                break;
            
            case R.id.refresh:
                // Saves the scroll position and player state before asking the manager to rebuild
                // the playlist.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            
            // The shuffle entries leave handled false, so the base class also sees the selection
            // after the mode has changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            
            case R.id.repeat_mode_off:
                // Repeat entries change the mode only when a playlist exists; otherwise the base
                // class gets the item.
                if (this.playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            
            // This entry only shows a toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            
            default:
                break;
        }
        
        if (handled == false)
            handled = super.onOptionsItemSelected(menuItem);
        
        return handled;
    }
    
    @Override
    protected void onPause()
    {
        // Saves the scroll position, player state and current index each time the activity leaves
        // the foreground.
        super.onPause();
        savePlaylistState();
        
        // Clears the flag that onRetainCustomNonConfigurationInstance sets for the next
        // recreation.
        this.retainingInstance = false;
    }
    
    /**
     * For dialog 2, copies the metadata fields into the view. For dialog 3, starts the fetch that
     * will later call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Fields are filled only while showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // The title is always shown, falling back to track_has_no_title when it is
                    // empty.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        tv.setText(this.trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }
                View headingTv = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineTv = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, shoutcast and description sections each follow one
                // rule: with text, the heading, divider line and value are shown; when empty or
                // null, all three are hidden.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (headingTv != null)
                        headingTv.setVisibility(View.VISIBLE);
                    
                    if (lineTv != null)
                        lineTv.setVisibility(View.VISIBLE);
                    
                    if (tv != null)
                    {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingTv != null)
                        headingTv.setVisibility(View.GONE);
                    
                    if (lineTv != null)
                        lineTv.setVisibility(View.GONE);
                    
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                headingTv = this.trackInfoView.findViewById(R.id.album_heading);
                lineTv = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (headingTv != null)
                        headingTv.setVisibility(View.VISIBLE);
                    
                    if (lineTv != null)
                        lineTv.setVisibility(View.VISIBLE);
                    
                    if (tv != null)
                    {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingTv != null)
                        headingTv.setVisibility(View.GONE);
                    
                    if (lineTv != null)
                        lineTv.setVisibility(View.GONE);
                    
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                headingTv = this.trackInfoView.findViewById(R.id.year_heading);
                lineTv = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (headingTv != null)
                        headingTv.setVisibility(View.VISIBLE);
                    
                    if (lineTv != null)
                        lineTv.setVisibility(View.VISIBLE);
                    
                    if (tv != null)
                    {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingTv != null)
                        headingTv.setVisibility(View.GONE);
                    
                    if (lineTv != null)
                        lineTv.setVisibility(View.GONE);
                    
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                headingTv = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineTv = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (headingTv != null)
                        headingTv.setVisibility(View.VISIBLE);
                    
                    if (lineTv != null)
                        lineTv.setVisibility(View.VISIBLE);
                    
                    if (tv != null)
                    {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingTv != null)
                        headingTv.setVisibility(View.GONE);
                    
                    if (lineTv != null)
                        lineTv.setVisibility(View.GONE);
                    
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                headingTv = this.trackInfoView.findViewById(R.id.description_heading);
                lineTv = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (headingTv != null)
                        headingTv.setVisibility(View.VISIBLE);
                    
                    if (lineTv != null)
                        lineTv.setVisibility(View.VISIBLE);
                    
                    if (tv != null)
                    {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        
                        // Restore the saved scroll position of the metadata
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio248024.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingTv != null)
                        headingTv.setVisibility(View.GONE);
                    
                    if (lineTv != null)
                        lineTv.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            // Starts the fetch that matches the pending item's kind; each branch stores the task
            // so cancelling the progress dialog can stop it.
            if (id == 3)
            {
                // Retrieve the track metadata asynchronously
                final AudioItem trackItem = this.pendingTrackItem;
                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream() == true)
                    {
                        // A live stream whose metadata page failed last time (lastBadHtml) is not
                        // fetched again and shows an empty result at once. A page without a
                        // status (codes -3 and -1) is kept in lastBadHtml.
                        boolean newHtml = isNewHtml(trackItem.uri);
                        if (newHtml == true)
                        {
                            // The metadata task reads the stream's page, and
                            // Audio248024_MetadataListener hands its result back to this activity.
                            this.pendingTrackItem = trackItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio248024_MetadataListener(this, trackItem));
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {trackItem.uri});
                        }
                        else
                            showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                    else
                    {
                        // Non-live tracks are read directly: packaged assets through
                        // AssetTrackInfoTask on an asset file descriptor, and any other uri
                        // through StreamInfoTask.
                        this.pendingTrackItem = trackItem;
                        TrackInfoListener listener = new Audio248024_TrackInfoListener(this, trackItem);
                        if (trackItem.isAsset() == true)
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            this.trackInfoTask = assetTask;

                            try {
                                String filename = trackItem.uri;
                                // The playlist's folder becomes a path prefix; for example, folder
                                // "audio" with uri "a.mp3" opens "audio/a.mp3".
                                String assetPath = (this.playlist != null) ? this.playlist.folder : null;
                                if (assetPath != null && "".equals(assetPath) == false)
                                    filename = assetPath + "/" + filename;

                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            pendingTrackItem = null;
                                            Toast.makeText(Audio248024.this, getString(R.string.error_could_not_get_track_info, trackItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[] {trackItem.uri});
                        }
                    }
                }
                else if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio248024.this, getString(R.string.error_could_not_get_track_info, getString(R.string.no_track)), Toast.LENGTH_LONG).show();
                        }
                    });
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, which are read
     * from preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null)
        {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                    modeMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    modeMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }
        
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null)
        {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int repeatModeId;
                RepeatMode repeatMode = getRepeatMode();
                // Any mode outside the three known ones checks the "off" entry.
                switch (repeatMode)
                {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                modeMenuItem = subMenu.findItem(repeatModeId);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /*
     * Callback from Android when application is given/denied a requested permission
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // The request code equals the pending type (1 ringtone, 2 notification, 3 alarm), as
        // passed by checkStoragePermissionAndSet. The sound is applied only when the first result
        // is granted.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // Reached for every request code, so a denial or a foreign code also ends the pending
        // ringtone flow.
        this.pendingType = -1;
        this.pendingTrack = -1;
    }
    
    @Override
    protected void onRestart()
    {
        // When returning to a stopped activity with an expandable playlist, the playlist is
        // refreshed from the manager's last status: an expanded one is expanded again, and a saved
        // one is reloaded with a one-day limit.
        super.onRestart();
        if (this.playlistExpandable == true)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio248024_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set flag that this activity is being recreated for a configuration change
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys that onCreate reads back; the key names on both sides must stay in step.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Stored only when non-null, so on restore getParcelable returns null and no fetch is
        // resumed.
        if (this.pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        
        outState.putString("LastBad7Html", this.lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // value is kept.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        
        outState.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds both services, registers the three receivers, and then syncs the controls with any
     * playback already running.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        this.playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds with the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates the service if
        // it is not running, and the connection arrives later in playerConnection.
        if (this.serviceBound == false && this.bindRequested == false)
        {
            /*
             * Bind to AudioService
             */
            this.bindRequested = true;
            Intent intent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.cacheBound == false)
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        
        if (this.audioServiceReceiver == null)
        {
            /*
             * Register a receiver for audio service broadcast messages.
             */
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (this.ringtoneReceiver == null)
        {
            /*
             * Register a receiver for ringtone creator broadcast messages.
             */
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null)
        {
            /*
             * Register a receiver for playlist manager broadcast messages.
             */
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.bonjovi.Audio248024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.bonjovi.Audio248024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                registerReceiver(this.playlistReceiver, filter);
        }
        // Update activity in case there's a track playing
        updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
        // Releases everything that onStart acquired and saves an expandable playlist, unless the
        // manager is already saving or expanding it.
        super.onStop();
        
        if (this.playlistExpandable && !Audio248024_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        
        // Also unbinds when only a request is outstanding, since the binding already exists from
        // the moment bindService was called.
        if (this.serviceBound == true || this.bindRequested == true)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound == true)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null)
        {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the view references makes the next updateSeekBar and setTrackTitle calls look
        // the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int color, final int contentMachingColor)
    {
        // A color of -1 means there is no swatch, so the controls bar keeps its background. The
        // text and icon colors come from the second argument in either case.
        if (color != -1)
        {
            this.toolbarColor = color;
            
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null)
                controlsBar.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(contentMachingColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /*
     * Called on a playlist item click, start the media player service
     */
    @Override
    public void onTrackClick(final int index)
    {
        // Negative positions, such as -1 for a row without a position, are ignored.
        if (index >= 0)
        {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }
    
    /**
     * Applies service broadcasts to the control bar. Every action is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingPlaylist() == true)
            {
                if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra must hold the name of a PlaybackState constant, since
                    // valueOf maps it back to the enum.
                    String stateName = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                    intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                    
                        // Preparing shows the service's text and the pause button, stops the
                        // blinking so the time stays visible, and resets progress to 0:00.
                        case Preparing:
                            if (Audio248024.this.audioService != null)
                                setTrackTitle(Audio248024.this.audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio248024.this.seekBar != null)
                                Audio248024.this.seekBar.setProgress(0);
                            
                            setCurrentTime("0:00");
                            break;
                        
                        // Stopped resets progress and shows the play button. The title is blanked
                        // unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio248024.this.statusText != null && Audio248024.this.statusText.equals(getString(R.string.no_track)) == false)
                                setTrackTitle("");
                            break;
                        
                        // Playing refreshes the seekbar, which also starts the once-per-second
                        // progress polling.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        
                        // Paused makes the current-time view blink until another state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            
                            break;
                        
                        default:
                            break;
                    }
                    // Redrawn on every state change so the rows reflect the new playback state.
                    RecyclerView.Adapter adapter = Audio248024.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position is in the same unit as the seekbar's maximum, which is the
                        // service duration, and it is also formatted as text.
                        int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackText = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
                    // Example: a non-empty text that arrives while the service is stopped and the
                    // title is not no_track becomes "". An empty or missing text shows no_track.
                    if (trackText != null && trackText.length() != 0)
                    {
                        // While stopped, show a blank track title unless it already shows "no track"
                        if (Audio248024.this.audioService != null && Audio248024.this.audioService.getPlaybackState() == PlaybackState.Stopped
                                && Audio248024.this.statusText != null && Audio248024.this.statusText.equals(getString(R.string.no_track)) == false)
                            trackText = "";
                    }
                    else
                        trackText = getString(R.string.no_track);
                    
                    setTrackTitle(trackText);
                }
                
                else if ("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action))
                {
                    // Errors replace the title text; a missing message leaves the title unchanged.
                    String message = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    
    /*
     * Brings the cache state of the playlist items in line with the files and the player
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned by cacheConnection before execute; doInBackground reads the activity's playlist
         * and both service references through it.
         */
        Audio248024 activity;
        
        /**
         * Walks the playlist once off the main thread and corrects each cached entry's state. It
         * returns true when any entry changed so onPostExecute knows to redraw. A cancel stops the
         * loop between items.
         */
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            AudioCacheService cacheService = this.activity.cacheService;
            AudioService audioService = this.activity.audioService;
            if (playlist != null && cacheService != null)
            {
                // When caching is disabled, fileExists is always false below, so the flag of every
                // cached entry is cleared.
                boolean removeBrokenCacheRefs = CachePreferences.isCachingEnabled();
                boolean autoDownloadNext = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean playlistIsPlaying = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, each item is compared against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem audioPlayingItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameAs(audioPlayingItem);
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = removeBrokenCacheRefs && cacheService != null && uri != null && uri.length() > 0 &&
                                                         new File(cacheService.getFilePath(uri)).exists();
                                    if (!fileExists)
                                    {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItemStatus status = cacheItem.state;
                                // Only QUEUED entries are downloaded, and only if they are
                                // cacheable and not live streams. Because of the else, a QUEUED
                                // entry never reaches the status reset.
                                if (autoDownloadNext && status == CacheItemStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItemStatus.PLAYING || status == CacheItemStatus.STREAMING))
                                {
                                    // A stale PLAYING or STREAMING mark, such as one left on a
                                    // track that is no longer current, becomes STOPPED.
                                    if (!playlistIsPlaying || !itemIsPlaying)
                                    {
                                        cacheService.setStatus(uri, CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the service is playing then gets its live status: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and no change
                            // otherwise.
                            if (playlistIsPlaying && itemIsPlaying)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItemStatus.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItemStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only missing files are checked; playback statuses
                    // are left as they are.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = removeBrokenCacheRefs && cacheService != null && uri != null && uri.length() > 0 &&
                                                         new File(cacheService.getFilePath(uri)).exists();
                                    if (!fileExists)
                                    {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService audioCacheService = cacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        /**
         * The adapter is redrawn only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Adopts playlists delivered by the manager service and keeps the audio service, list and
     * indicators in step with them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.garrotro.bonjovi.Audio248024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced. It is true when the service exists
                // and either has no playlist or holds one that matches the activity's previous
                // playlist.
                boolean playlistIsServicePlaylist = !(Audio248024.this.audioService == null || (Audio248024.this.audioService.getPlaylist() != null && !Audio248024.this.audioService.getPlaylist().matches(Audio248024.this.playlist)));
                
                // The current modes are read before the swap and stamped onto the loaded playlist,
                // so a load never changes the user's modes.
                RepeatMode repeatMode = Audio248024.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio248024.this.getShuffleMode();
                Playlist playlist = Audio248024_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio248024.this.playlist = playlist;
                    Audio248024.this.playlist.repeatMode = repeatMode;
                    Audio248024.this.playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(Audio248024.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written straight back through the manager with a SAVE
                    // request.
                    savePlaylist();
                    
                    // If the service was on the old playlist, it is moved to the new object so
                    // both share it.
                    if (playlistIsServicePlaylist == true)
                    {
                        Audio248024.this.audioService.setPlaylist(Audio248024.this.playlist);
                        Audio248024.this.audioService.startIndex = 0;
                    }
                    
                    updateSeekBar();
                    if (Audio248024.this.audioService != null && Audio248024.this.isPlayingPlaylist() == true)
                    {
                        if (Audio248024.this.audioService.getPlaybackState() == PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.garrotro.bonjovi.Audio248024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing could be loaded, the playlist is rebuilt from resources; that
                // expansion also saves it.
                expandPlaylist();
            }
            else if ("com.garrotro.bonjovi.Audio248024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same steps as a load, but without a save, since the expand request
                // already asked for one. The spinner stops whether or not a playlist arrived.
                boolean playlistIsServicePlaylist = !(Audio248024.this.audioService == null || (Audio248024.this.audioService.getPlaylist() != null && !Audio248024.this.audioService.getPlaylist().matches(Audio248024.this.playlist)));
                
                RepeatMode repeatMode = Audio248024.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio248024.this.getShuffleMode();
                Playlist playlist = Audio248024_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio248024.this.playlist = playlist;
                    Audio248024.this.playlist.repeatMode = repeatMode;
                    Audio248024.this.playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(Audio248024.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (playlistIsServicePlaylist == true)
                    {
                        Audio248024.this.audioService.setPlaylist(Audio248024.this.playlist);
                        Audio248024.this.audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.garrotro.bonjovi.Audio248024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.garrotro.bonjovi.Audio248024.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING is acted on,
                // by stopping the spinner.
                String message = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both ringtone result actions are accepted and ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /*
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // Nothing happens unless both the service and the new playlist exist.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // When the service's playlist is not identical to the activity's current one, the
                // new playlist is handed over only if it matches the service's; otherwise the
                // method returns and the service keeps its own.
                if (servicePlaylist.isIdentical(this.playlist) == false)
                {
                    if (servicePlaylist.matches(newPlaylist) == false)
                        return;
                    
                    // The service's index is trusted only if the item there is the one the service
                    // is playing. Otherwise the playing item is searched in the new playlist,
                    // first as an item and then by uri. Example: index -1, with the playing item
                    // found at row 4, gives 4.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem()) == false)
                    {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(playingItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index that is still invalid, such as -1, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex) == true)
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The new playlist inherits the service's playback state before replacing the
                // service's playlist.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /*
     * Builds the "listening to" text for an item: title with artist, album and year, plus its uri when remote
     */
    private String buildNowPlayingText(final AudioItem item)
    {
        // Example: title "Song", artist "Band", no album, year "X" gives "Song (Band, X)". A
        // cacheable item then gets " " and its uri appended. With no title, the uri alone is used,
        // and with neither the result is "".
        String trackName;
        if (item != null)
        {
            trackName = item.title;
            if (trackName != null && trackName.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String text = trackName + " (";
                    if (hasArtist)
                    {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    }
                    else if (hasYear)
                    {
                        text = text + year;
                    }
                    trackName = text + ")";
                }
                if (item.isCacheable())
                {
                    if (trackName.length() > 0)
                        trackName = trackName + " ";
                    trackName = trackName + item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    trackName = item.uri;
                else
                    trackName = "";
            }
        }
        else
            trackName = "";
        
        // The name is wrapped in listening_to unless it is empty.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }
    
    /**
     * Records the pending action, then makes sure storage write permission is held before applying
     * the sound. When it is missing, the request is completed in onRequestPermissionsResult with
     * the type as request code.
     */
    private void checkStoragePermissionAndSet(final int type, final int index)
    {
        this.pendingType = type;
        this.pendingTrack = index;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for a rationale after an earlier denial. In that case a confirm
            // dialog comes first, and only OK requests the permission again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            else
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when OK is pressed, and it still holds the
                                // type recorded above.
                                ActivityCompat.requestPermissions(Audio248024.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio248024.this.pendingType);
                                break;
                            
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio248024.this.pendingType = -1;
                                Audio248024.this.pendingTrack = -1;
                                break;
                            
                            default:
                                Audio248024.this.pendingType = -1;
                                Audio248024.this.pendingTrack = -1;
                                break;
                        }
                    }
                };
                
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        Audio248024.this.pendingType = -1;
                        Audio248024.this.pendingTrack = -1;
                    }
                    
                });
            }
        }
        else
        {
            // With the permission already granted, the sound is set at once and the pending action
            // is cleared.
            switch (type)
            {
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                
                default:
                    break;
            }
            this.pendingType = -1;
            this.pendingTrack = -1;
        }
    }
    
    /*
     *  Asks the playlist manager service to load the saved playlist, treating it as expired after the given age.
     */
    private void loadPlaylist(final long expireAfterMillisecs)
    {
        // The file name matches the one used by savePlaylist and expandPlaylist, so all three work
        // on the same saved playlist.
        Intent newIntent = new Intent("com.garrotro.bonjovi.Audio248024.PlaylistManager.action.LOAD", null, this, Audio248024_PlaylistManager.class);
        newIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248024_playlist.json");
        newIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAfterMillisecs);
        startService(newIntent);
    }
    
    /**
     * Receives a fetch result from a listener, or TrackInfo2.empty() from onPrepareDialog for a
     * known-bad stream. It clears the fetch state right away and posts the dialog swap to the
     * handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        
        if (this.handler != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // A null or empty result shows only the item's title and leaves the shoutcast
                    // section blank, so onPrepareDialog hides it.
                    if (result != null && result != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is placed under the item title after a blank line; for
                        // example, "Station", an empty line, then "Now Song".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator  + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        
                        // A non-zero status reads as online. The current and unique listener
                        // counts, the peak, the maximum and the bitrate each follow on their own
                        // line.
                        trackInfoShoutcast = ((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                             getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                             getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                             getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                             getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked, so their sections stay hidden for
                    // fetched metadata.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * SHUFFLE only recolors the current drawable; the other cases also reset the drawable to the
     * shuffle icon.
     */
    private void updateShuffleIndicator(final ShuffleMode mode)
    {
        ImageButton modeView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeView != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case SHUFFLE:
                    modeView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                default:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the activity's playlist, shuffling it when turned on, then to the
     * service's playlist, and stores the mode's name for getShuffleMode.
     */
    private void setShuffleMode(final ShuffleMode mode, final String statusMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        // The service's playlist is changed separately because it can be a different object from
        // this.playlist.
        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // Do not shuffle the service playlist again if it has the same tracks as the activity playlist.
            if ((mode == ShuffleMode.SHUFFLE) && ((this.playlist != null) ? servicePlaylist.hasSameOrder(this.playlist) == false : true))
                servicePlaylist.shuffle();
        }
        
        updateShuffleIndicator(mode);
        
        // Store current playlist mode in preferences
        SharedPreferences preferences = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored as the enum name, which getShuffleMode turns back into a mode with
                // valueOf; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }
    
    /**
     * ONE_TRACK uses its own icon, while ALL_TRACKS shares the plain repeat icon and is told apart
     * from OFF only by the active color.
     */
    private void updateRepeatIndicator(final RepeatMode mode)
    {
        ImageView modeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeView != null)
        {
            switch(mode)
            {
                case OFF:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case ONE_TRACK:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                case ALL_TRACKS:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    modeView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                
                default:
                    modeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Unlike shuffle, repeat is set on the service itself as well as on the activity's playlist,
     * and it is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(final RepeatMode mode, final String statusMessage)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        
        // Store current mode in preferences
        SharedPreferences preferences = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }
    
    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Empty or null text shows nothing.
     */
    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /*
     *  Sets themeable colors for the player controls and the shuffle/repeat indicators
     */
    private void applyThemeColors(final int themeColor)
    {
        // With -1, the active color is the text color of the toolbar theme, and it keeps its old
        // value if the attribute does not resolve to a non-zero id. Any other argument is used
        // directly.
        int color = (themeColor == -1) ? ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme) : themeColor;
        if (themeColor == -1)
        {
            if (color != 0)
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, color));
        }
        else
            this.activeColor = color;
        
        // The inactive color defaults to the active one and becomes the theme's secondary color
        // when the toolbar theme resolves.
        this.inactiveColor = this.activeColor;
        color = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (color != 0)
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, color), this.activeColor);
        
        // Play/pause buttons
        ImageView button = (ImageView) findViewById(R.id.play);
        // Play, pause, prev and next, the title and both time labels use the active color. The
        // shuffle and repeat indicators start in the inactive color until their update methods
        // recolor them.
        if (button != null)
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        
        // Track title
        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null)
            view.setTextColor(this.activeColor);
        
        // "Current time" text
        view = (TextView) findViewById(R.id.time_current);
        if (view != null)
            view.setTextColor(this.activeColor);
        
        // Prev/next buttons
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        
        // Shuffle indicator
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        
        // Repeat indicator
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        
        // "Total time" text
        view = (TextView) findViewById(R.id.time_total);
        if (view != null)
            view.setTextColor(this.activeColor);
    }
    
    /**
     * Sets a track as a ringtone, notification or alarm sound through SetRingtoneService. Each
     * check that fails shows a toast and stops: external storage must be mounted, the item must
     * exist, it must not be a live stream, and a ringtone needs telephony.
     */
    private void setRingtoneOrSound(final int index, final int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == true)
        {
            if (this.playlist != null)
            {
                AudioItem item = (this.playlist.isValidIndex(index)) ? this.playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder for resolving its
                        // path, and the RingtoneManager type; its results are broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
    
    /*
     *      Sets the total time display
     */
    private void setTotalTime(final String time)
    {
        // The view is looked up lazily and kept, so the time can be set before or after the
        // controls inflate.
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }
    
    /*
     *  Tells the audio service to start playback of the selected item
     */
    private void playTrackAt(final int index)
    {
        // Set the playlist track for the play to occur on
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        
        // Relies on refreshList having installed a PlaylistAdapter on the list.
        PlaylistAdapter adapter = (PlaylistAdapter) Audio248024.this.recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (currentItem != null && this.audioService != null)
        {
            // The service receives this playlist before the play intent, so TRACK_INDEX refers to
            // a row in it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio248024.this, this.audioService.getClass());
            intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            // If the service is not bound yet, the play intent also binds it; otherwise the
            // seekbar is synced at once.
            if (Audio248024.this.serviceBound == false)
            {
                Audio248024.this.bindRequested = true;
                bindService(intent, Audio248024.this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                Audio248024.this.updateSeekBar();
        }
    }
    
    /**
     * The view is looked up lazily and kept; it is also the view that the blink timer shows and
     * hides.
     */
    private void setCurrentTime(final String time)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }
    
    /*
     * Returns the analytics event name for this activity type
     */
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws, and
     * setRingtoneOrSound only passes the three handled types.
     */
    private String getTypeName(final int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    
    /**
     * Receives a track uri. It returns false for null and for the uri stored in lastBadHtml, and
     * true for any other uri.
     */
    private boolean isNewHtml(final String html)
    {
        return (html != null && html.equals(this.lastBadHtml) == false) ? true : false;
    }
    
    /**
     * Records the pending action, then offers to open the system screen where this package can be
     * allowed to modify settings. The result comes back in onActivityResult with code 50;
     * declining or cancelling clears the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        this.pendingType = type;
        this.pendingTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                        startActivityForResult(intent, 50);
                        break;
                    
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio248024.this.pendingType = -1;
                        Audio248024.this.pendingTrack = -1;
                        break;
                    
                    default:
                        Audio248024.this.pendingType = -1;
                        Audio248024.this.pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                Audio248024.this.pendingType = -1;
                Audio248024.this.pendingTrack = -1;
            }
        });
    }
    
    /**
     * statusText is updated even when the view is missing, so the text still survives recreation
     * through instance state.
     */
    private void setTrackTitle(final String text)
    {
        this.statusText = text;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }
    
    /*
     * Asks the playlist manager service to expand the playlist from the track resources and save it afterwards.
     */
    void expandPlaylist()
    {
        // Installs a new playlist with the shared id and the current modes as the manager's
        // current playlist, then passes the resource arrays to expand. The manager saves the
        // result and announces it with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248024.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248024_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio248024/playlist_728585_634419_248024";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio248024_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248024_track_files);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248024_track_titles);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248024_track_descriptions);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248024_track_types);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248024_playlist.json");
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Installs the adapter the first time and later swaps in the current playlist. It then
     * restores the saved scroll row and, if requested, starts the first track.
     */
    void refreshList()
    {
        if (this.recyclerView != null)
        {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null)
            {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio248024));
            }
            else
            {
                adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Restore the scroll position of the list
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                // "listIndex" is written by savePlaylistState; row 0 is used when nothing is
                // stored.
                int listPosition = settings.getInt("listIndex", 0);
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(listPosition);
                }
            }
            /*
             * If set, start playing the first track once the playlist has loaded.
             */
            if (this.pendingPlayback == true && this.playlist != null && this.audioService != null)
            {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean playingCurrentPlaylist = this.playlist.matches(servicePlaylist);
                // Playback starts only if the service is stopped, or paused on another playlist;
                // either way the request is consumed.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && (playingCurrentPlaylist == false)))
                {
                    playTrackAt(0);
                }
                this.pendingPlayback = false;
            }
        }
    }
    
    /**
     * The stored preference is read with OFF as its default and turned back into a mode with
     * valueOf. The playlist's and then the service's mode are used only when no preference store
     * is available.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        
        // A repeat mode stored in the preferences overrides any other mode.
        SharedPreferences preferences = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        
        if (mode == null)
        {
            // No stored preference, so use the current playlist's or service's repeat mode
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else
            {
                if (this.audioService != null)
                    mode = this.audioService.getRepeatMode();
                
                else
                    mode = RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Mirrors getRepeatMode for the shuffle mode, with SEQUENTIAL as the default stored under
     * "PLAYLIST_MODE".
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        
        // A shuffle mode stored in the preferences overrides any other mode.
        SharedPreferences preferences = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
            mode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        
        if (mode == null)
        {
            // No stored preference, so use the current playlist's or service's shuffle mode
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else
            {
                if (this.audioService != null)
                    mode = this.audioService.getShuffleMode();
                else
                    mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state name and current index.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Central test used before forwarding controls and before applying service broadcasts: the
     * service must be bound and hold a playlist matching this one.
     */
    private boolean isPlayingPlaylist()
    {
        return (this.audioService != null && this.playlist != null && (this.playlist.matches(this.audioService.getPlaylist()) == true)) ? true : false;
    }
    
    /**
     * Before API 23 no grant is needed, so the result is always true there.
     */
    private boolean canWriteSettings()
    {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allow = Settings.System.canWrite(this);
        
        return allow;
    }
    
    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
     * returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
    }
    
    /**
     * Without the refresh item, the request is only recorded, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
        else
        {
            this.progressPending = true;
        }
    }
    
    /**
     * Also clears any recorded request, so a spinner that was stopped before the menu existed does
     * not appear later.
     */
    void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        this.progressPending = false;
    }
    
    /*
     * Updates the seekbar and time displays from the current state of the audio service
     */
    private void updateSeekBar()
    {
        // Syncs the controls with the service. When the service is not playing this playlist, the
        // bar is disabled instead.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && isPlayingPlaylist() == true)
            {
                this.seekBar.setEnabled(true);
                
                // There is something playing, so set seekbar max and position
                if (this.audioService.hasTrack())
                {
                    // The maximum is the service duration, so broadcast and polled positions map
                    // directly onto the bar.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null)
                    {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    
                    int position = this.audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    
                    // Starts the one-second polling only while playing; progressUpdater keeps
                    // rescheduling itself from there.
                    if (this.audioService.isPlaying() == true)
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
                else
                    this.seekBar.setProgress(0);
                
                // When user does a seekbar change, let the service seek to the appropriate position.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // Only user drags seek. The time label follows the drag even when the
                        // service is on another playlist, but the seek is sent only for this
                        // playlist.
                        if (fromUser == true)
                        {
                            if (Audio248024.this.audioService != null)
                            {
                                if (isPlayingPlaylist() == true)
                                {
                                    Audio248024.this.audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                };
                this.seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
                this.seekBar.setEnabled(false);
        }
    }
    
    /**
     * Hands this playlist to the manager as its current playlist and asks for it to be written to
     * the shared file.
     */
    private void savePlaylist()
    {
        // Do asynchronous save of the playlist
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248024.PlaylistManager.action.SAVE", null, this, Audio248024_PlaylistManager.class);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248024_playlist.json");
        Audio248024_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        // Pause is shown only while playing this playlist; in every other case the play button is
        // shown.
        boolean visible = (isPlaying == true && isPlayingPlaylist() == true) ? true : false;
        
        // Play button
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        
        if (this.playButton != null)
        {
            if (visible == true)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        // Pause button
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (this.pauseButton != null)
        {
            if (visible == true)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }
    
    /*
     *  Runnable that updates playback progress bar and timestamp display every second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (Audio248024.this.audioService != null)
            {
                if (Audio248024.this.seekBar != null)
                {
                    int position = Audio248024.this.audioService.getPosition();
                    if (position != -1)
                    {
                        Audio248024.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        Audio248024.this.seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (Audio248024.this.audioService.isPlaying() == true)
                        Audio248024.this.seekBar.postDelayed(Audio248024.this.progressUpdater, 1000);
                }
            }
        }
    };
    
    /*
     *  Controls and animates the display of the "current time" view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn == true)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                
                blinkOn = !blinkOn;
            }
        }
    });
    
    /*
     *  Service connection for AudioService. Once connected, the activity is synced with the service's state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            Audio248024.this.audioService = (AudioService)binder.serviceRef.get();
            Audio248024.this.serviceBound = true;
            
            // Update seek bar and player controls from current state of audio service
            updateSeekBar();
            // A service that is already paused makes the time view blink at once.
            if (Audio248024.this.audioService.getPlaybackState() == PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }
            if (Audio248024.this.playlist != null && Audio248024.this.audioService != null)
            {
                Playlist servicePlaylist = Audio248024.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {

                    if (Audio248024.this.playlist.matches(servicePlaylist) == true)
                    {
                        Audio248024.this.playlist = servicePlaylist;
                        Audio248024.this.audioService.startIndex = 0;
                        Audio248024.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio248024.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so give it ours
                    Audio248024.this.audioService.setPlaylist(Audio248024.this.playlist);
                    Audio248024.this.audioService.startIndex = 0;
                    Audio248024.this.audioService.setAutoPlay(false);
                    
                }
                // A deferred first-track start runs here if the playlist existed before the
                // service connected.
                if (Audio248024.this.pendingPlayback == true)
                {
                    playTrackAt(0);
                    Audio248024.this.pendingPlayback = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio248024.this.serviceBound = false;
        }
    };
    
    /**
     * When the cache service connects, it loads this activity's cache file and a new CacheSyncTask
     * reconciles the list with it. Disconnecting drops both service references.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            Audio248024.this.cacheService = (AudioCacheService)binder.serviceRef.get();
            Audio248024.this.cacheBound = true;
            Audio248024.this.cacheService.queueFile("Audio248024_cache.dat");
            Audio248024.this.cacheSyncTask = new CacheSyncTask();
            Audio248024.this.cacheSyncTask.activity = Audio248024.this;
            Audio248024.this.cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName componentName)
        {
            Audio248024.this.cacheBound = false;
            Audio248024.this.cacheManager = null;
            Audio248024.this.cacheService = null;
        }
    };
  
}
