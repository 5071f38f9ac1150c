/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService with play, pause, stop, previous and next intents, while the seek
 * bar, title and play/pause buttons follow the service's broadcasts. Expandable playlists are
 * loaded, expanded and saved through Audio248010_PlaylistManager, and its broadcasts swap the new
 * playlist in and pass it to the service. A second bound AudioCacheService downloads, deletes and
 * tracks cached files, and CacheSyncTask brings its entries in line with the playlist on a
 * background thread. Shuffle and repeat modes are kept in shared preferences and are applied to
 * both the local playlist and the service's playlist. Bindings and receivers are created in
 * onStart and released in onStop, so any code that uses the services must allow audioService or
 * audioCacheService to be null.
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
import android.content.res.AssetManager;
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

/**
 * The activity is the click listener for the transport buttons and also the adapter's track click
 * and track menu listener. That is why refreshPlaylistView passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio248010 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * One instance shared by all instances of the screen. Only isParentReachable uses it, to test
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Package-visible so that CacheSyncTask.onPostExecute can reach the adapter through the
     * activity reference and redraw the list.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to read the first fully visible row and by refreshPlaylistView to
     * scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's own playlist. It is replaced by the service's instance when onServiceConnected
     * finds a matching one, and by the manager's playlist when a load or expand broadcast arrives.
     * It stays null until one of those paths or the resource build in onCreate sets it, which is
     * why nearly every use checks for null.
     */
    private Playlist playlist;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Text for the track info dialog (id 2). setTrackInfo fills these fields, and they are saved
     * and restored with the instance state, so a recreated activity can rebuild the dialog with
     * the same content and scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Set when showRefreshAction runs before the refresh menu item exists. onCreateOptionsMenu
     * checks it and starts the spinner once the item has been found. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists. When it is false, onCreateOptionsMenu removes the
     * refresh item completely.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether onCreate loads the saved playlist, whether onRestart reloads or expands it,
     * and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * onCreate clears it on every creation. When set, onServiceConnected and refreshPlaylistView
     * start track 0 once and then clear it.
     */
    private boolean pendingRefresh;
    /**
     * Set true when the framework asks for a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog should be visible. The dialog's OK and cancel listeners
     * clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle. It is saved so the title survives recreation. The
     * stopped-state handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * Passed to ResourceHelper.getName to build the fallback share text when there is no track
     * text. Nothing in this class changes it from -1.
     */
    int currentStreamId = -1;

    private static boolean firstRun = true;

    /**
     * Kept from onCreateOptionsMenu so that showRefreshAction and hideRefreshAction can swap its
     * action view. It is null when the menu has no refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * isNewPageHtml compares a live stream uri against this value to decide whether to fetch
     * metadata again. In this class it gets a value only from the saved instance state.
     */
    volatile String lastPageHtml;

    /**
     * The item whose details are being fetched while progress dialog 3 is up. It is cleared when
     * the fetch finishes, is cancelled or fails. It is saved as a parcelable, so after recreation
     * onPrepareDialog(3) starts the fetch again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch. It is kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset from it.
     */
    View trackInfoView;
    /**
     * Together with pendingRequestValue, records which sound kind (1 ringtone, 2 notification, 3
     * alarm) and which playlist index are waiting on a permission. -1 means nothing is pending.
     * The pair carries the request across the settings screen and the permission dialog round
     * trips.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The palette swatch colour last applied to the music controls background in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint for the play, pause, skip, title and time views. It is kept until
     * applyThemeColors resolves a theme colour or receives a toolbar title colour.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from primaryColor.
     */
    private int accentColor = -536870913;
    /**
     * True from the bindService call until onStop. Together with serviceBound it stops onStart
     * from binding twice, and it tells onStop to unbind even if the connection never completed.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in playerConnection. It is null until the first connection and again
     * after onDestroy. Disconnection only clears serviceBound and leaves this reference in place.
     */
    private AudioService audioService;

    private AudioCacheStore cacheHelper;

    private boolean serviceBound = false;
    /**
     * These flags control which context menu entries are offered and whether their handlers act.
     * Nothing in this class changes them, so only the share entry is offered and handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * The visibility the blink timer gives currentTimeView on its next tick. It flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    private boolean showShareAction = true;
    /**
     * Created with the activity on its thread. Dialog removal and display are posted to it, so
     * they run after the current dialog or task callback has returned.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate. It stays -1 if no default display is returned.
     */
    private int displayRotation = -1;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to the player service. On connect it decides whether the screen adopts the
     * service's playlist or hands its own playlist over.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
            // The binder exposes its service through serviceRef. The cast assumes AudioService
            // binds with a ServiceBinder whose reference is still set.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed first, so duration, position and title match the service
            // before the playlist is reconciled below.
            updateSeekBar();

            // A paused service stops the blink timer, so the current time stops flashing.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.stop();
                }
            }

            // Three cases follow. If the service holds a non-empty playlist that matches, the
            // screen adopts the service's instance so both share one current index and order. If
            // it holds a non-empty playlist that differs, neither side changes. If it holds none,
            // or an empty one, the service gets this playlist. startIndex 0 and disabled auto-play
            // mean that binding alone does not start playback.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was available starts track 0 now, only
                // once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are drawn from the stored preferences, which may differ from the
            // service playlist's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. audioService keeps pointing at the old instance, and
            // onStart uses serviceBound to decide whether to bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each connection starts a new CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            // The file name is passed to the service before CacheSyncTask starts. The task gets
            // this activity explicitly because it reads the playlist and both services from it on
            // a background thread.
            audioCacheService.queueFile("Audio248010_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio248010.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. Because blinkVisible starts
     * false, the first tick after start hides the time and the next one shows it.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service while it plays. It copies the position into the seek bar and the current
     * time text, then reposts itself on the seek bar one second later only while the service still
     * reports playing, so the loop stops on pause or stop. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activity class names come from a string array resource, not from
        // code.
        return this.getResources().getStringArray(com.garrotro.bonjovi.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker for the "material" parent type.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the share and now-playing text. Example: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)". Title "Song" with only album "B" gives "Song (B)". With no title the uri
     * is used instead. When showsUri is true, a space and the uri are appended. A non-empty
     * result is wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // showsUri is checked only for titled items. An untitled item already uses its uri
                // as the whole text.
                if (item.showsUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // An empty result is returned as "" without formatting. Callers test for that to fall back
        // to the stream name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * onCreateTrackMenu gives each menu item the playlist index as its item id and the action as
     * its group id. An id of -1 goes straight to the superclass. Every group listed here counts as
     * consumed even when its action is skipped. Unknown groups return the superclass result
     * directly.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean consumed;
        String shareMsg;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound is a two-step permission chain. Write-settings access is
                    // checked first, through the settings screen with result code 50 when it is
                    // missing, and storage permission comes next. The group number is also the
                    // permission request code, so onRequestPermissionsResult knows which sound
                    // type to set.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Share text comes from the chosen item. When the item has neither title nor uri,
                // the stream name from ResourceHelper is used. A missing item or playlist shows an
                // error toast and starts nothing.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                shareMsg = buildNowPlayingText(audioItem);
                                if (shareMsg.length() == 0) {
                                    shareMsg = getString(R.string.listening_to,
                                                         ResourceHelper.getName(this, currentStreamId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // This only stores the item and shows progress dialog 3. onPrepareDialog for that
                // id starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Only cacheable, non-live items can be downloaded. When the cache service is
                // bound, the download goes through it with auto-play on. Otherwise the service is
                // started with a DOWNLOAD intent that carries the same uri and an AUTOPLAY extra
                // of true.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as group 11, except the download is queued without auto-play: the third
                // argument and the AUTOPLAY extra are false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri , false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                // Cancelling works only while the cache service is bound. Unlike download and
                // delete, there is no intent-based route here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track at the chosen index.
                case 14:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause (16) and stop (17) act only when the chosen row is the service's current
                // track on a matching playlist. For any other row they do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Rewinds to the start. For the playing row the service seeks to 0, and the cached
                // position is reset if the cache service is bound. For any other row only the
                // cached position is reset, which needs the cache service. The list is redrawn
                // only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting a cached file goes through the bound cache service when connected.
                // Otherwise a DELETE intent with the uri starts the service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly and skip the shared
                // consumed = true below.
                default:
                    return super.onContextItemSelected(item);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is set right after super.onCreate, so the toolbar shows it before the rest of
        // the layout is wired.
        setToolbarTitle(com.garrotro.bonjovi.R.string.Audio248010_activity_title);

        // Inflates the music controls into their stub. Passing -1 to setInflatedId leaves the
        // inflated root with its own layout id, which onToolbarSwatchReady later looks up as
        // R.id.music_controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A button is looked up only when it is not cached yet, and each one found is wired to
        // onClick. Any button missing from the layout is skipped without error.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is assumed to exist. Fixed size means adapter changes do not trigger a
        // relayout of the RecyclerView itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the previous instance was showing or fetching track info. It makes the
        // playlist load below ask for a maximum age of 0.
        boolean fromRecreate = false;
        if (savedInstanceState != null) {
            fromRecreate = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            lastPageHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                fromRecreate = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is written back to the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, including recreation, so a restored instance does not
        // auto-start track 0.
        pendingRefresh = false;

        // Three paths. If the manager is idle and the playlist is expandable, the saved JSON is
        // loaded; the receiver expands from resources when nothing loads. If it is idle and not
        // expandable, the playlist is built straight from resource arrays. If the manager is busy,
        // the activity waits for its broadcast and shows the spinner only while it is expanding.
        if (!Audio248010_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio248010_track_types, R.array.Audio248010_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a normal start asks for a saved playlist
                // at most a day old. A recreation during track info passes 0.
                long maxAge = fromRecreate ? 0 : (24 * 60 * 60 * 1000); // 24 hours
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string, modes and owner class as expandPlaylist gives its builder.
                builder.id = "Audio248010/playlist_728585_634419_248010";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio248010_track_files,
                        R.array.Audio248010_track_titles, R.array.Audio248010_track_descriptions,
                        R.array.Audio248010_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start. After recreation these flags come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio248010_track_types, R.array.Audio248010_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio248010_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust music volume while the screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(com.garrotro.bonjovi.R.id.contentAdLayout));

        // Records the current rotation once the window manager returns a display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to resolve colours from the toolbar theme, because no palette
        // swatch is available yet.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info display and id 3 is the indeterminate progress shown
     * while details are fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.garrotro.bonjovi.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:

                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes the managed dialog. Nothing is done if no task is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

    /**
     * Share is pinned to the action bar or removed, depending on showShareAction. The refresh item
     * is kept only for expandable playlists. Its reference is stored so a spinner requested before
     * the menu existed can be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes false as the extra argument to the base class variant of onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any track info fetch and drops the service reference, so late callbacks find nothing
     * to act on. The blink timer is stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                consumed = true;
                break;

            // The list position is saved before the manager is asked to rebuild the playlist.
            // refreshPlaylistView scrolls back to it when the expanded broadcast arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            // The shuffle entries do not set consumed, so they also reach the superclass handler.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries change nothing without a playlist, and in that case they are not
            // consumed.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // Prefers the service's now-playing text, but skips it when it equals the no_track
            // placeholder. The current item's uri is appended if that item shows it. Without a
            // service track, the local current item is used. If the text is still empty, the
            // stream name is used, so the share intent always carries some text.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.showsUri()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = buildNowPlayingText(currentItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ResourceHelper.getName(this, currentStreamId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                consumed = true;
                break;

            // Stop is sent to the service through an intent. The item counts as consumed even when
            // no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                }
                consumed = true;
                break;

            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and player state are saved on every pause, so refreshPlaylistView can
     * restore the scroll after recreation.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For id 2 it fills the views; for id 3 it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text only when its value is non-empty. Otherwise all three are
            // GONE, so the section takes no space. The title always shows, with a placeholder when
            // it is empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, restoring the offset that
                        // onSaveInstanceState captured. A new info result resets that offset to 0.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item there is nothing to fetch, so the dialog is removed on the next
            // handler turn, after it has been shown.
            AudioItem nowGettingTrackInfoItem = gettingTrackInfoItem;
            if (nowGettingTrackInfoItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else {
                // Live streams fetch metadata only when their uri differs from lastPageHtml.
                // Otherwise they show empty info at once, which opens the dialog with the item's
                // title and description only.
                if (nowGettingTrackInfoItem.type.isLiveStream()) {
                    if (isNewPageHtml(nowGettingTrackInfoItem.uri)) {
                        this.gettingTrackInfoItem = nowGettingTrackInfoItem;
                        String url = nowGettingTrackInfoItem.uri;
                        final AudioItem item = nowGettingTrackInfoItem;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio248010_MetadataListener(this, item));
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { url });
                    } else {
                        showTrackInfo(nowGettingTrackInfoItem, TrackInfo2.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = nowGettingTrackInfoItem;
                    final AudioItem item = nowGettingTrackInfoItem;
                    TrackInfoListener infoListener = new Audio248010_TrackInfoListener(this, item);
                    // Asset items are read from the APK. A playlist folder is put in front of the
                    // name, so folder "music" and uri "a.mp3" open "music/a.mp3". An empty or
                    // missing folder uses the uri as it is.
                    if (nowGettingTrackInfoItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(infoListener);
                        this.trackInfoTask = assetTrackInfoTask;
                        try {
                            String assetName = nowGettingTrackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetManager assets = getAssets();
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] { assets.openFd(assetName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read from their uri by
                        // StreamInfoTask.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { nowGettingTrackInfoItem.uri });
                    }
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastPageHtml. A null uri gives false.
     */
    private boolean isNewPageHtml(final String uri) {
        return uri != null && !uri.equals(lastPageHtml);
    }

    /**
     * Fills the track info fields; stream status lines are added when metadata is available.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo2 result) {
        // The empty result is recognised by identity with the shared TrackInfo2.empty() instance.
        if (result != null && result != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                // The song from the metadata goes under the item title after a blank line. For
                // title "Radio" and song "Tune" the text is "Radio", an empty line, then "Tune".
                trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners, and bitrate, each formatted by
            // its string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so those sections of the info dialog stay
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completes a track info request. The fetch state is cleared at once, then on the handler the
     * progress dialog is removed, the fields are filled, the scroll is reset to the top and dialog
     * 2 is shown. onPrepareDialog also calls it directly for a repeated live stream.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewPageHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown. Repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(repeatMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission. A grant sets the matching sound for
     * the index in pendingRequestValue, and a denial does nothing. The pending pair is cleared for
     * every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Code 50 returns from the system write-settings screen. The user may come back without
     * granting, so canWriteSettings is checked again. On success the chain continues with the
     * storage permission step for the same pending request. On failure the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        boolean shouldSetRingtone = false;
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    shouldSetRingtone = true;
                } else {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
                break;
        }
        if (shouldSetRingtone) {
            if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                requestStoragePermission(pendingRequestCode, pendingRequestValue);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only expandable playlists react. The ad is refreshed, and depending on the manager's status
     * the playlist is expanded again (EXPANDED) or reloaded with the one-day age limit (SAVED).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio248010_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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

    /**
     * The scroll offset is read from the live dialog view only while the dialog is showing.
     * Otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a changed preference applies after
        // returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when neither bound nor in progress. The START intent with player
        // type 0 is also the intent that BIND_AUTO_CREATE uses to create the service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.garrotro.bonjovi.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        // Each new connection starts a fresh CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null. onStop unregisters them and
        // nulls the fields, so they are registered exactly once per start/stop cycle.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar up to date with an already bound service. For a new binding,
        // onServiceConnected repeats this step.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio248010_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player connection is released if it was bound or still binding, and both flags are
        // reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached title and seek bar views are dropped, so they are looked up again. A null
        // titleView also lets updateSeekBar rewrite the title from the service.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF. valueOf throws
     * rather than returning null, so the playlist, then service, then OFF fallback is reached only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Shuffle counterpart of getRepeatMode. It reads PLAYLIST_MODE with SEQUENTIAL as the default
     * and has the same fallback order when the preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode  = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row in the activity's private preferences, and the player
     * state and current track when there is a playlist. NO_POSITION (-1), as for an empty list, is
     * stored as 0. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

    /**
     * The adapter is created on the first call and only given the new playlist after that. The
     * list then scrolls to the row savePlaybackState stored, or to row 0.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248010));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int position = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or is paused on
            // a different playlist. Either way the flag is cleared.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylists = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The text is recorded in statusText even when the title view is missing, so it can still be
     * saved and restored.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * SEQUENTIAL or an unknown mode shows the shuffle icon in the accent colour. SHUFFLE tints the
     * current icon with the primary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton i = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (i != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent colour. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView i = (ImageView)findViewById(R.id.indicator_repeat);
        if (i != null) {
            switch (repeatMode) {
                case OFF:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    i.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to the local playlist, which is shuffled right away for SHUFFLE, and to
     * the service's playlist. The service's list is shuffled only when hasSameOrder reports it
     * differs from the local one, or when there is no local playlist. The mode is then stored as
     * PLAYLIST_MODE, and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.hasSameOrder(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference, in that order. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Pause is visible only when the service is playing this screen's playlist; in every other
     * case play is visible. For example, a track from another screen's playlist leaves play
     * showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean everythingAdded = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (everythingAdded) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (everythingAdded) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's playlist matches this screen's, whatever the playback state. Every
     * transport and seek action that goes through the service checks it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the
     * service's path for that uri exists on disk.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands the loaded playlist to the player service, carrying over the current track and player state
     * when the service is already playing an equivalent playlist.
     */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                // If the service is not already holding this screen's playlist instance, the
                // position is carried over only when its playlist matches the loaded one.
                // Otherwise the method returns and the service keeps its own playlist.
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service playlist's current index is used only when it points at the item
                    // the service is actually on. Otherwise that item is looked up in the loaded
                    // list, first as an item and then by uri. For example, if the index says 3 but
                    // the service is on an item found at 5 in the loaded list, index 5 is
                    // selected.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = loadedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, the loaded one takes the service's playback
                // state, so the list shows the same state.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist before the SAVE
     * intent is started; the intent carries only the target file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.garrotro.bonjovi.Audio248010.PlaylistManager.action.SAVE", null, this, Audio248010_PlaylistManager.class);
        serviceIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248010_playlist.json");
        Audio248010_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stores the pending request and asks the user to confirm. OK opens the system write-settings
     * screen for this package with request code 50. Cancel, any other button, or dismissing the
     * dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int value) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = value;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Before Android M there is no separate write-settings permission, so this returns true. From
     * M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                canWrite = true;
            } else {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Three outcomes. If storage permission is already granted, the sound is set now and the
     * pending pair is cleared. If a rationale is due, a confirm dialog asks first. Otherwise the
     * system permission dialog opens with the sound kind as request code, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int requestCode, final int value) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = value;

        int diskWriteAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (diskWriteAccess != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when the button
                                // is clicked. It still holds the value stored when the dialog was
                                // shown.
                                ActivityCompat.requestPermissions(Audio248010.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     * Dismissing the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Any phone type other than NONE counts as telephony. If no TelephonyManager is returned, the
     * device is treated as having telephony.
     */
    private boolean hasPhoneTelephony() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Selects the row locally, then takes the item from the adapter at the same position. Nothing
     * is played without both an item and a service. The service gets the playlist and a PLAY
     * intent with the index. titleView is cleared so updateSeekBar rewrites the title. If the
     * service is not bound, the same intent is used to bind.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts. Any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for the ringtone type only, a phone radio present. Each failure shows its
     * own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int selectedIndex, final int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        boolean canAccessExternalStorage = Environment.MEDIA_MOUNTED.equals(storageState);
        if (canAccessExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        startIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
                        startIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        startIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(startIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached. Text is dropped without error when the layout has no
     * such view.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Empty or null messages are ignored. The single toast is created on first use and reused with
     * new text.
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
     * Shows a progress spinner in place of the refresh icon. If the menu has not been built yet,
     * startProgressWhenReady is set so onCreateOptionsMenu shows it later.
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
     * Restores the plain refresh icon and clears any deferred spinner request.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The seek bar is looked up again on each call. It is enabled only while the service holds
     * this screen's playlist. Max is the track duration, and a position of -1 shows as 0 and 0:00.
     * The one-second progress loop starts when the service is playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it plays this playlist. The time text
                // follows the drag whenever a service is connected. Changes made by code are
                // ignored because fromUser is false.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the manager to read Audio248010_playlist.json, giving the maximum age in milliseconds.
     * The result arrives through the LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248010.PlaylistManager.action.LOAD", null,
                this, Audio248010_PlaylistManager.class);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248010_playlist.json");
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * The manager gets an empty template playlist with this screen's id, modes and owner class
     * through its static slot, plus the resource array ids of files, titles, descriptions and
     * types. It saves the result after expanding, and the spinner shows until the EXPANDED or
     * error broadcast.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.garrotro.bonjovi.Audio248010.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio248010_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio248010/playlist_728585_634419_248010";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio248010_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248010_track_files);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248010_track_titles);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248010_track_descriptions);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248010_track_types);
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248010_playlist.json");
        intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids here match the cases in onContextItemSelected, and the item id carries the row
     * position. The info entry is added only for a real item. The ringtone entry also needs a
     * phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio248010_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Runs on a background thread and reads the activity's playlist and both services through the
     * activity field, which must be set before execute. It returns a Boolean saying whether any
     * cache entry changed, and onPostExecute redraws the list only then, and only if the task was
     * not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio248010 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if (playlist != null && audioCacheService != null) {
                boolean keepCached;
                boolean queued;
                boolean playListPlaying;
                String fileName;
                AudioItem currentItem;
                // Whether cached files are kept, and whether queued entries are downloaded, come
                // from the cache preferences each time the task runs.
                keepCached = CachePreferences.isCachingEnabled();
                queued = CachePreferences.isAutoDownloadEnabled();
                // The current item is the service's only when this playlist is the one playing.
                // Otherwise an empty placeholder item is used for the comparisons below.
                if (audioService != null) {
                    playListPlaying = playlist.matches(audioService.getPlaylist());
                    if (playListPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            fileName = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                // The cached flag is cleared when the file should not count as
                                // cached: caching is off, or the file is missing on disk. For
                                // example, with caching on and the file present, the flag stays.
                                if (cacheItem.cached && !(keepCached && activity.isCachedFileAvailable(fileName))) {
                                    audioCacheService.setFlag(fileName, false);
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.state;
                                // With auto-download on, queued entries for cacheable, non-live
                                // items are downloaded without auto-play.
                                if (queued && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                    if (!playListPlaying || !isCurrent) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry as it is.
                            if (playListPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheItemStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheItemStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached flags are checked. Playback
                    // statuses are left unchanged.
                    for (int i = 0, count = playlist.size(); i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            fileName = audioItem.uri;
                            if (audioCacheService.contains(fileName)
                                    && audioCacheService.getItem(fileName).cached
                                    && !(keepCached && activity.isCachedFileAvailable(fileName))) {
                                audioCacheService.setFlag(fileName, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts while the activity is started. On LOADED or
     * EXPANDED it swaps the manager's playlist in and syncs it to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the local playlist is replaced: true when the service has no
                // playlist or one matching the old local playlist, so the service is then switched
                // to the new one.
                boolean reloadPlaylist = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.matches(playlist)) {
                        reloadPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio248010_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat preferences replace whatever modes the loaded
                    // playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back to the same file straight away.
                    savePlaylist();
                    if (reloadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this playlist, blinking stops, as in
                    // onServiceConnected.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.stop();
                        }
                    }
                }

            } else if ("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as LOADED except it does not save; the expand request already asked the
                // manager to save. The refresh spinner is hidden at the end.
                boolean reloadPlaylist = false;
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.matches(playlist)) {
                        reloadPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio248010_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (reloadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();

            } else if (!"com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            }
        }
    }

    /**
     * Every broadcast is ignored while the service is on another playlist, so this screen reflects
     * only its own playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                    intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(message);
                    switch (playerState) {

                        // Paused shows the play button and stops the blink timer.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.stop();
                            }
                            break;

                        // Playing refreshes the seek bar, which restarts the progress loop, shows
                        // pause and starts the blink timer with the time visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Stopped resets the bar and time to zero and shows play. The title is
                        // blanked unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the upcoming track's text, switches to the pause button
                        // and resets the bar and time before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        default:
                            break;
                    }
                    // The list is redrawn after any state change so row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and time only when the seek bar has been
                    // looked up.
                    if (seekBar != null) {
                        int message = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(message);
                        setCurrentTimeText(TimeFormatter.format(message));
                    }
                } else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track placeholder. While the service is stopped,
                    // a new text blanks the title unless it currently shows that placeholder. For
                    // example, "Song" arriving when stopped with title "Old" shows "".
                    String message = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
                    String statusTitle = message;
                    if (statusTitle == null || statusTitle.length() == 0) {
                        statusTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusTitle = "";
                        }
                    }
                    setTrackTitle(statusTitle);
                } else if (!"com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)
                        && "com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Transport and mode buttons. Actions that need the service do nothing while it is not
     * connected.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist, then asks it to play the current index, or
                // 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the local current index moves and the list is redrawn. Without a playlist an
                // error toast is shown.
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                        break;
                }
            }
        }
    }

    /**
     * -1 means the colour is resolved from the toolbar theme. If that attribute does not resolve,
     * primaryColor keeps its previous value. The accent starts equal to primary and is replaced by
     * the theme's secondary colour. Controls, title and times get primary; the shuffle and repeat
     * indicators get accent until their update methods recolour them by mode.
     */
    private void applyThemeColors(final int themePrimaryColor) {
        if (themePrimaryColor == -1) {
            int primaryThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primaryThemeResId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, primaryThemeResId));
            }
        } else {
            primaryColor = themePrimaryColor;
        }

        this.accentColor = this.primaryColor;
        int primaryDarkThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (primaryDarkThemeResId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, primaryDarkThemeResId), this.primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 means there is no palette colour, so the controls background is left
     * unchanged. The controls are then recoloured with the toolbar title colour, which may itself
     * be -1 and fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int toolbarTitleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarTitleColor);
    }

    /**
     * Supplies the screen layout to the base class, which calls this method during its own setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
