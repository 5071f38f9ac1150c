/*
 * Shows a list of audio tracks and controls playback through a bound AudioService, with a bound
 * AudioCacheService for cached downloads. The list is built straight from resource arrays, or
 * comes from Audio248039_PlaylistManager, which loads saved JSON or expands the tracks and replies
 * by broadcast to PlaylistManagerReceiver. AudioServiceReceiver copies playback state, position
 * and now-playing text into the seek bar, labels and buttons, but only while the service plays
 * this screen's playlist. onStart binds both services and registers three receivers, and onStop
 * undoes each, so updates arrive only in between. Context menus add track info, sharing, cache
 * actions and setting device sounds after permission checks.
 */
package com.garrotro.bonjovi;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.format.DateUtils;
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

public class Audio248039 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  /**
   * Activity-managed dialog ids for showDialog and onCreateDialog: id 2 is the info dialog that
   * onPrepareDialog fills from the trackInfo* fields, and id 3 is the progress dialog whose
   * preparation starts the lookup.
   */
  private static final int DIALOG_TRACK_INFO_ID = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;
  /**
   * The system write-settings screen is opened with startActivityForResult under this code, and
   * onActivityResult uses it to resume a stored sound request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  // Request codes for setting a track as a device sound.
  private static final int REQUEST_SET_RINGTONE = 1;
  /**
   * These codes are also the requestCode of the storage permission request, so
   * onRequestPermissionsResult can tell which sound type to set for pendingTrackIndex.
   */
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;

  // Context menu groups for the track list.
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  /**
   * The group id of a context menu item picks the action in onContextItemSelected, while the item
   * id carries the track index.
   */
  private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AUTOPLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
  private static final int MENU_GROUP_INSTANT_PLAY_PAUSE = 14;
  private static final int MENU_GROUP_INSTANT_PLAY = 15;
  private static final int MENU_GROUP_INSTANT_PAUSE = 16;
  private static final int MENU_GROUP_INSTANT_STOP = 17;
  private static final int MENU_GROUP_INSTANT_RESTART = 18;
  private static final int MENU_GROUP_DELETE = 19;

  protected RecyclerView playlistRecycler;
  protected LinearLayoutManager layoutManager;
  
  /**
   * Last text passed to setTrackTitle; it is saved across recreation and compared with the
   * no_track string to decide whether a stop should blank the title.
   */
  private String statusText;
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private Playlist playlist;
  
  /**
   * Set when playerConnection connects and cleared only in onDestroy, so it keeps pointing at the
   * service between onStop and the next connection; serviceBound tracks the live binding.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;

  int soundLabelIndex = -1;
  /**
   * When true, onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists and
   * kept across recreation.
   */
  private boolean refreshNeeded;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that a refresh animation was asked for before refreshMenuItem existed;
   * onCreateOptionsMenu starts the animation once the menu is built.
   */
  private boolean progressWhenReady;
  private boolean configRetained;
  
  private AudioCacheService cacheService;
  /**
   * Track whose info is being fetched. Preparing the progress dialog reads it, showTrackInfo and
   * cancellation clear it, and onSaveInstanceState parcels it so a recreated screen treats the
   * lookup as still in progress.
   */
  AudioItem pendingTrackItem;

  /**
   * True while the info dialog should be on screen; the dialog's OK and cancel listeners clear it,
   * and onCreate uses it to pick the playlist load age.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Vertical offset of the info dialog's scroll view, read from the live view in
   * onSaveInstanceState and reapplied in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Url that hasNewHtml compares against; a live stream whose url equals it skips the metadata
   * fetch. Restored from saved state under the key LastBad7Html.
   */
  volatile String lastHtml;
  /**
   * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it, and
   * showTrackInfo drops the reference when results arrive.
   */
  TrackInfoTask trackInfoTask;
  private CacheSyncTask cacheSyncTask;

  /**
   * Whether the track resources need expanding by the playlist manager. When false, onCreate
   * builds the list from resources at once, and onStop and onRestart skip saving and reloading.
   */
  private boolean playlistExpandable;

  private int toolbarColor;
  /**
   * When set, the next service connection plays track 0, or refreshList does so when the service
   * is stopped or paused on another list; onCreate clears it.
   */
  private boolean refreshPending;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  
  private Toast toast = null;
  private static boolean autoStartEnabled = true;
  /**
   * Non-null once onStart has issued the cache bind. onStart binds only while it is null, and both
   * onStop and a cache disconnect set it back to null.
   */
  private ServiceConnection cacheHandle;
  /**
   * Together with pendingTrackIndex, -1 means no sound request is waiting. Both are set before any
   * permission prompt so the result callbacks can finish the request, and reset to -1 once it ends
   * or is refused.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  private PlayerType playerType = PlayerType.STREAM;

  private boolean cacheBound;

  /**
   * primaryColor tints play, pause, prev, next and the text labels; secondaryColor tints the
   * shuffle and repeat indicators while their mode is off. applyThemeColors recomputes both.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;
  
  /**
   * Toggled on each blink tick; the tick shows the elapsed-time label when this is true and hides
   * it when false, so the label flashes while paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so it is bound to the main thread's looper and the runnables posted
   * by lookup callbacks run where views may be touched.
   */
  private final Handler handler = new Handler();
  
  /**
   * bindRequested marks a bind call already made, so onStart and playTrack don't bind a second
   * time; onStop clears it together with serviceBound when it unbinds.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags decide both which items onCreateTrackMenu adds and whether onContextItemSelected
   * acts on them; ringtone, notification and alarm start off, share starts on.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  private boolean shareInOptionsMenu = true;
  /**
   * Display rotation read once in onCreate.
   */
  private int lastRotation = -1;

  /**
   * With title "Song", artist "Band" and year "1999" but no album, the caption is "Song (Band,
   * 1999)". A space and the url follow when showsUri is true. With no title, the url alone is
   * used whatever showsUri says; with neither, the caption is empty. A non-empty caption is
   * wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String caption = "";
    
    if (audioItem != null) { 
      caption = audioItem.title;
      if (caption != null && caption.length() > 0) {
        // append any available metadata.
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        
        if (hasArtist || hasAlbum || hasYear) {
          caption += " (";
          if (hasArtist) {
            caption += artist;
            if (hasAlbum) {
              caption += ", " + album;
            }
            if (hasYear) {
              caption += ", " + year;
            }
          }
          else if (hasAlbum) {
            caption += album;
            if (hasYear) {
              caption += ", " + year;
            }
          }
          else if (hasYear) {
            caption += year;
          }
          caption += ")";
        }
        
        // A titled item appends the url here; an untitled one already uses the url as its whole
        // caption in the branch below.
        if (audioItem.showsUri()) {
          if (caption.length() > 0) caption += " ";
          caption += audioItem.uri;
        }
      }
      else {
        String url = audioItem.uri;
        if (url != null && url.length() > 0) {
          caption = audioItem.uri;
        }
        else {
          caption = "";
        }
      }
    }
    
    // An empty caption is returned as an empty string instead of being wrapped, which lets the
    // share handlers detect it by length and substitute a fallback label.
    String res = caption.length() > 0 ? getString(R.string.listening_to, caption) : "";
    
    return res;
  }

  /**
   * Stores the request before anything else, so the dialog listeners and
   * onRequestPermissionsResult can finish it later. With storage write permission already granted
   * it sets the sound at once; otherwise it asks, showing an explanation first when the platform
   * reports an earlier refusal. Called from onContextItemSelected once settings can be written,
   * and from onActivityResult after the settings screen returns.
   */
  private void checkPermissionAndSetSound(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    
    // Check if we have write permission for external storage
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // No permission yet, need to ask for it.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // The user has previously denied this permission, so explain why it is needed before asking again.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio248039.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              // The dialog passes this one listener for both buttons, so the negative button and
              // any other choice fall through to dropping the pending request.
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };

        // Dismissing the explanation without a button also drops the request, so onActivityResult
        // cannot replay it later.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
      }
      else {
        // We can make the request directly now.
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      // Got permission, do the requested operation now.
      switch (requestCode) {
        case REQUEST_SET_RINGTONE:
          setSoundItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION_SOUND:
          setSoundItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM_SOUND:
          setSoundItem(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after the direct path as well, so a later onActivityResult finds -1 and does not
      // replay this request.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Registered in onStart for SetRingtoneService's success and error actions and unregistered in
   * onStop.
   */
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
   * Sends the LOAD action to the playlist manager service with the JSON file name and the
   * maxAgeMillis value as extras. The reply comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
   * which makes PlaylistManagerReceiver expand the tracks instead.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // Load the existing saved Playlist, or expand the tracks if none has been saved.
    Intent intent = new Intent("com.garrotro.bonjovi.Audio248039.PlaylistManager.action.LOAD", null, this, Audio248039_PlaylistManager.class);
    intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248039_playlist.json");
    intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Takes the lookup result, clears trackInfoTask and pendingTrackItem so a saved state won't
   * report the lookup as still running, and posts the dialog work to handler so it runs on the
   * handler's thread whichever thread calls this. Artist, album and year are blanked here, which
   * hides those sections in onPrepareDialog.
   */
  void showTrackInfo(final AudioItem trackItem, final TrackInfo2 trackInfo) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);

          String lineSeparator = System.getProperty("line.separator");

          // The empty result is compared by reference, so only the object TrackInfo2.empty()
          // returns counts as no result.
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // With track title "Radio" and song title "Tune", the dialog title becomes "Radio",
            // two line separators, then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
              trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            }
            else {
              trackInfoTitle = trackItem.title;
            }
            
            // Five lines of status and listener figures; a status of 0 gives the offline line and
            // any other value the online line. An empty string in the other branch hides this
            // section.
            trackInfoShoutcast = 
                (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }
          else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO_ID);

          hasNewHtml(trackItem.uri);
        }
      });
    }
  }

  /**
   * On connect it takes the service object from the binder, refreshes the seek bar and restarts
   * the blink if paused, then reconciles playlists: a service with no list or an empty one gets
   * this screen's list without autoplay, a service whose list matches hands its copy to this
   * screen, and a service playing a different list is left alone. The indicators are then redrawn
   * from the saved modes.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      
      updateSeekBar();

      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      
      if (playlist != null) {
        if (audioService != null) {
          Playlist playlist = audioService.getPlaylist();
          
          // An empty service list counts the same as none, e.g. a service started without a list
          // gets this screen's list.
          boolean reloadPlaylist = (playlist == null || playlist.size() == 0);
          
          if (reloadPlaylist) {
            audioService.setPlaylist(Audio248039.this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
          }
          else {
            // When the lists match, the service's object replaces this screen's, so both
            // references point to one object and the adapter shows the service's current index and
            // state.
            if (Audio248039.this.playlist.matches(playlist)) {
              Audio248039.this.playlist = playlist;
              
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);

              // The service already has this list, so show its copy.
              PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
              
              if (adapter != null) {
                adapter.setPlaylist(playlist);
              }
            }
          }
          
          // A refresh requested before the service connected starts track 0 now.
          if (refreshPending) {
            playTrack(0);
            refreshPending = false;
          }
        }
      }  
      
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // audioService is left set, so methods keep reaching the old object until onDestroy clears
      // it.
      serviceBound = false;
    }
  };

  /**
   * Applies the mode to this screen's list and the service's list, shuffling each when turning
   * shuffle on; a service list that hasSameOrder with this screen's list is not shuffled again.
   * The mode is saved by enum name under PLAYLIST_MODE, where getShuffleMode reads it back, and a
   * non-empty message is toasted.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    
    Playlist servicePlaylist = null;
    
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Don't re-shuffle a list that's already shuffled like the one we're about to set.
        boolean sameList = false;
        
        if (playlist != null) {
          sameList = servicePlaylist.hasSameOrder(playlist);
        }
        
        if (!sameList) {
          servicePlaylist.shuffle();
        }
      }
    }
    
    updateShuffleIndicator(shuffleMode);
    
    SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously on this thread; its success result is not checked.
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE only retints, keeping the drawable already set; every other mode resets the shuffle
   * icon and dims it with secondaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the service first, then on this screen's list, redraws the indicator and
   * saves the mode under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    
    updateRepeatIndicator(repeatMode);
    
    SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
   * primaryColor, and ALL_TRACKS the plain icon in primaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * True for a non-null url that differs from lastHtml; while lastHtml is null, any non-null url
   * counts as new.
   */
  private boolean hasNewHtml(String url) {
    // Only fetch again if the url differs from the last fetch.
    return url != null && !url.equals(lastHtml);
  }
  
  /**
   * On connect it queues the cache file and starts a CacheSyncTask over the current playlist;
   * onStop cancels that task. A disconnect nulls cacheHandle, so a later onStop skips
   * unbindService and the next onStart binds again.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true; 
      
      cacheService.queueFile("Audio248039_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio248039.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheHandle = null;
    }
  };
  
  /**
   * Each tick flips the elapsed-time label, e.g. a tick with blinkVisible false hides it and the
   * next shows it. The timer starts when playback pauses and stops, with the label forced visible,
   * on Preparing, Stopped and Playing.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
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
   * Every broadcast is ignored while the service plays a different playlist, so another list's
   * progress never moves this screen's controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      if (isPlayingCurrentPlaylist()) {
        if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
          // The state extra must be a PlaybackState constant name, as Enum.valueOf throws for
          // anything else, null included.
          String sstate = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
          intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
          
          switch (AudioService.PlaybackState.valueOf(sstate)) {
            // As a track loads, the title is refreshed, the pause button shows, and the clock
            // resets to 0:00 with the blink stopped.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);

              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              // onStop nulls seekBar, so it is looked up again before being reset.
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              
              setCurrentTimeText("0:00");
              
              updatePlayPauseButtons(false);
              
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              
              // A real title is blanked when playback stops, while the no_track text itself stays
              // on screen.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              
              if (blinkTimer != null && currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);

              if (blinkTimer != null) {
                blinkTimer.start();
              }
              break;
            default:
              break;
          }

          // Every state change redraws all rows so each row can reflect the new playback state;
          // this also runs for states no case handles.
          RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
          // Update the seek bar and elapsed time display.
          if (seekBar != null) {
            // The position extra, 0 when missing, drives the seek bar in the same units as the
            // maximum set from getDuration, and TimeFormatter turns it into the elapsed-time
            // label.
            int pos = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
        }
        else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
          
          // Empty text becomes the no_track string; with the service stopped and a real title on
          // screen, non-empty text is blanked instead, matching the Stopped case above.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          }
          else {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
          
          setTrackTitle(text);
        }
        else if ("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
          String msg = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
          if (msg != null) {
            setTrackTitle(msg);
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
   * Handles replies from the playlist manager. LOADED and EXPANDED adopt the manager's current
   * playlist with the saved repeat and shuffle modes, hand it to the service and redraw the list
   * and indicators; LOADED also saves it back and restarts the blink if paused. NOT_LOADED falls
   * back to expanding the tracks, and an ERROR with ERROR_EXPANDING stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean updateService = true;
      String action = intent.getAction();

      if ("com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // updateService becomes false when no service is bound, or when the service's list does
        // not match the list held before this broadcast. Since && binds tighter than ||, a service
        // with a null list keeps it true.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio248039_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist runs before the list is redrawn, so the service's current index
          // and state are copied into the new list first.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();

          // updateService stays true only with a non-null audioService, which is why this call
          // needs no null check of its own.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio248039_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops whether or not the manager produced a playlist.
        stopRefreshAnimation();
      }
      else if ("com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");

        if (status != null) {
          // A status name that is not a PlaylistStatus constant makes valueOf throw.
          switch (PlaylistStatus.valueOf(status)) {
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

  // Keeps the current track and playback state when the service is handed a newly loaded playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service list, the new list is handed over with nothing copied. If the service's list
    // isIdentical to this screen's list, only the playback state is copied. Otherwise a service
    // list that doesn't match the new list leaves the service untouched, and a matching one passes
    // on its current index: kept if the service list's item there is the service's current item,
    // else looked up in the new list by item and then by uri.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.reset();

        if (!servicePlaylist.isIdentical(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();

          // E.g. a service index of -1 with the current item at position 5 of the new list gives
          // 5; with no current item the index becomes -1.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();

            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }

          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        newPlaylist.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Polls the service once a second while it plays, reposting itself on the seek bar; the loop
   * ends as soon as isPlaying returns false, since nothing is reposted then. A position of -1
   * shows 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        
        if (seekBar != null) {
          int pos = audioService.getPosition();

          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));            
          }
          else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");            
          }
          
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Looks up the seek bar on each call, since onStop drops it. The bar is disabled unless the
   * service plays this screen's list; otherwise its maximum, position and both time labels come
   * from the service, polling starts if playing, a listener seeks on user drags, and the play and
   * pause buttons follow isPlaying.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
      }
      else {
        seekBar.setEnabled(true);
        
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          
          // The title is read from the service only when the title view has not been looked up
          // yet, which playTrack and onStop bring about by nulling trackTitleView.
          if (trackTitleView == null) { 
            setTrackTitle(audioService.getNowPlayingText());
          }

          int pos = audioService.getPosition();
  
          // A -1 position or duration shows 0:00 on its label; the position case also sets
          // progress 0.
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));            
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");            
          }
          
          int dur = audioService.getDuration();
          
          if (dur != -1) {
            setTotalTimeText(TimeFormatter.format(dur));
          }
          else {
            setTotalTimeText("0:00");            
          }
          
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              // Once a service is bound, a drag updates the label, but the service seeks only
              // while it plays this screen's list.
              if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                  audioService.seekTo(progress);
                }
                // If we got here from user interaction, show the user the correct position info.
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
      }
    }
  }

  /**
   * False when either the service or this screen's list is null; otherwise Playlist.matches
   * decides, given the service's list, which may itself be null.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()); 
  }

  /**
   * One button of the pair is shown: pause while playing this screen's list, play otherwise, so a
   * service busy with another list still shows play here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }    

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }    
  }

  /**
   * The list reaches the manager through its static current-playlist slot, filled before the SAVE
   * intent starts, rather than through the intent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.garrotro.bonjovi.Audio248039.PlaylistManager.action.SAVE", null, this, Audio248039_PlaylistManager.class);
    intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248039_playlist.json");
    Audio248039_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setTrackTitle(String msg) {
    // statusText is recorded even when the view is missing, so the text can still be saved and
    // restored.
    statusText = msg;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    
    if (trackTitleView != null) {
      trackTitleView.setText(msg);
    }
  }

  private void setCurrentTimeText(String msg) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    
    if (currentTimeView != null) {
      currentTimeView.setText(msg);
    }
  }

  private void setTotalTimeText(String msg) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    
    if (totalTimeView != null) {
      totalTimeView.setText(msg);
    }
  }

  /**
   * Gives the manager a playlist built with only the id, modes and owner class, then asks it to
   * expand the four resource arrays and save to the same JSON file loadPlaylist reads. The reply,
   * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, stops the spinner started here.
   */
  void expandPlaylist() {
    Intent intent = new Intent("com.garrotro.bonjovi.Audio248039.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248039_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio248039/playlist_728585_634419_248039";
    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio248039_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248039_track_files);
    intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248039_track_titles);
    intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248039_track_descriptions);
    intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248039_track_types);
    intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248039_playlist.json");
    // Save the playlist to storage once it has been expanded.
    intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the
   * listIndex saved by savePlaybackState, or 0 when none was saved.
   */
  void refreshList() {
    if (playlistRecycler != null) {
      if (playlistRecycler.getAdapter() == null) {
        playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248039));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
        
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      
      SharedPreferences globalPrefs = getPreferences(Context.MODE_PRIVATE);
  
      if (globalPrefs != null) {
        int listIndex = globalPrefs.getInt("listIndex", 0);
        
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }  
      
      // A pending refresh plays track 0 if the service is stopped, or paused on another list; in
      // every other case the flag is just cleared.
      if (refreshPending && playlist != null && audioService != null) {
        boolean sameList = playlist.matches(audioService.getPlaylist());
        
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
        
        refreshPending = false;
      }
    }
  }
  
  /**
   * Moves this screen's current index, gives the service this list without autoplay, and sends the
   * service's play action with the index. trackTitleView is nulled so the next updateSeekBar
   * reloads the title from the service. Without a live connection it binds, and onServiceConnected
   * then refreshes the seek bar.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    
    PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
    AudioItem selectedItem = null;

    if (adapter != null) {
      // The adapter's item decides whether anything plays; a null item sends nothing, though the
      // list's current index has already moved.
      selectedItem = (AudioItem)adapter.getItem(index);
    }

    if (selectedItem != null) {
      if (audioService != null) {          
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
        
        // Start playback for the selected track.
        startService(playIntent);

        trackTitleView = null;
        
        if (!serviceBound) {
          bindRequested = true;
          bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Any value other than the three RingtoneManager types throws IllegalArgumentException, so
   * callers must pass one of those.
   */
  private String getSoundTypeName(int soundType) {
    String soundTypeName = null;
    
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        soundTypeName = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        soundTypeName = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        soundTypeName = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType); 
    }
    
    return soundTypeName;
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * track is not a live stream, and, for ringtones, that the device has telephony; each failure
   * shows its own toast. On success SetRingtoneService gets the item, the playlist folder and the
   * type, and its result actions are the ones SetRingtoneReceiver listens for.
   */
  private void setSoundItem(int trackIndex, int soundType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The saved preference wins, with SEQUENTIAL as its default; the fallbacks below apply only if
   * getSharedPreferences returns null. A stored name that is not a ShuffleMode constant makes
   * valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);

    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    
    return shuffleMode;
  }

  /**
   * Same order as getShuffleMode: the saved REPEAT_MODE first, defaulting to OFF, and the list,
   * the service or OFF only if no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
  
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    
    return repeatMode;
  }


  /**
   * A -1 first visible position, as with an empty list or no fully visible row, is saved as 0.
   * These values go to the activity's own preferences, apart from the shared file holding the
   * modes.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      
      if (listIndex == -1) {
        listIndex = 0;
      }
  
      // Save the list index and playback state
      SharedPreferences globalPrefs = getPreferences(Context.MODE_PRIVATE);
      
      if (globalPrefs != null) {
        SharedPreferences.Editor editor = globalPrefs.edit();
        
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

  @Override
  protected void onPause() {
    super.onPause();

    // Saving here keeps the scroll position and player state even if the process is ended while in
    // the background.
    savePlaybackState();
    
    configRetained = false;
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio248039_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  /**
   * Runs in the background and reconciles the cache service's records with the playlist: entries
   * marked cached are unpinned when caching is off or the file is gone, queued cacheable non-live
   * items start downloading if auto download is on, and PLAYING or STREAMING entries that aren't
   * the current item drop to STOPPED. The current item gets STREAMING, PLAYING or PAUSED. activity
   * must be set before execute; the result tells onPostExecute whether to redraw.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio248039 activity;
    
    @Override
    protected final Object doInBackground(Object... params) {
      boolean dataChanged = false;
      
      Playlist playlist = activity.playlist;
      AudioCacheService cacheService = activity.cacheService;
      AudioService audioService = activity.audioService;
      if (playlist != null && cacheService != null) {
        boolean autoDelete = CachePreferences.isCachingEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

        if (audioService != null) {
          boolean useCurrentItem = playlist.matches(audioService.getPlaylist());
          // When the service plays another list, rows are compared with AudioItem.empty() instead
          // of the service's current item.
          AudioItem audioItem = useCurrentItem ? audioService.getCurrentItem() : AudioItem.empty();
          
          int count = playlist.size();
          // isCancelled is checked before each row, so onStop's cancel ends the loop at the next
          // item.
          for (int j = 0; j < count && !isCancelled(); ++j) {
            AudioItem thisItem = playlist.getItem(j);
            
            if (thisItem != null) {
              String url = thisItem.uri; 
              boolean trackIsCurrent = thisItem.isSameAs(audioItem);
              
              // Update cache item as needed.
              if (cacheService.contains(url)) {
                CacheItem cacheItem = cacheService.getItem(url);
                
                // Un-pin unless auto delete is on and the cached file exists.
                if (cacheItem.cached) {
                  // E.g. with caching enabled and the file present the pin stays; with caching
                  // disabled every cached entry is unpinned.
                  if (!autoDelete || cacheService == null || url == null || url.length() == 0 || 
                      !new File(cacheService.getFilePath(url)).exists()) {
                    cacheService.setFlag(url, false);
                    dataChanged = true;
                  }
                }
                
                CacheItem.CacheItemStatus cacheState = cacheItem.state;
                
                // Start downloading queued items if auto download is enabled.
                if (autoDownload && cacheState == CacheItem.CacheItemStatus.QUEUED) {
                  if (thisItem.isCacheable() && !thisItem.type.isLiveStream()) {
                    cacheService.download(thisItem.uri, false, false);
                  }
                }
                // Reset PLAYING => STOPPED && STREAMING => STOPPED
                else if (cacheState == CacheItem.CacheItemStatus.PLAYING || cacheState == CacheItem.CacheItemStatus.STREAMING) {
                  if (!useCurrentItem || !trackIsCurrent) {
                    cacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                    dataChanged = true;
                  }
                }
                
              }
              
              // Set current item status.
              if (useCurrentItem && trackIsCurrent) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                    dataChanged = true;
                  }
                  else {
                    cacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                    dataChanged = true;
                  }
                }
                else if (audioService.isPaused()) {
                  cacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                  dataChanged = true;
                }
              }
            }
          }
        }
        else {
          // With no service bound, only the unpin pass runs.
          int count = playlist.size();
          for (int j = 0; j < count && !isCancelled(); ++j) {
            AudioItem thisItem = playlist.getItem(j);
            
            if (thisItem != null) {
              String url = thisItem.uri; 
              
              // Update cache item as needed.
              if (cacheService.contains(url)) {
                CacheItem cacheItem = cacheService.getItem(url);

                // Un-pin unless auto delete is on and the cached file exists.
                if (cacheItem.cached) {
                  if (!autoDelete || cacheService == null || url == null || url.length() == 0 ||
                      !new File(cacheService.getFilePath(url)).exists()) {
                    cacheService.setFlag(url, false);
                    dataChanged = true;
                  }
                }
              }
            }
          }
        }
      }
      else {
        if (playlist != null) {
          if (cacheService != null) {
          }
        }
      }

      return Boolean.valueOf(dataChanged);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      Boolean b = (Boolean)result;
        
      if (!isCancelled() && b) {
        if (activity.playlistRecycler != null) {
          RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
  
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
    
    @Override
    protected final void onCancelled() {
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Inflates the control panel, wires the controls to onClick, sets up the list and restores
   * dialog and refresh state from the bundle. It then gets the playlist: when the manager is idle,
   * an expandable list is loaded from storage and a plain one is built from resources at once;
   * when the manager is busy, its broadcast will deliver the list and only the spinner is
   * restarted.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio248039_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id set in its own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    // Set up music controls.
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
    
    // Set up music indicator buttons.
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Set up the UI list.
    playlistRecycler = (RecyclerView)findViewById(R.id.recycler);
    playlistRecycler.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    playlistRecycler.setLayoutManager(layoutManager);

    // Flag indicating a track info dialog is being re-displayed.
    boolean gettingTrackInfo = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup that was pending or a dialog that was open counts as track info being
      // re-displayed.
      gettingTrackInfo = pendingTrackItem != null || showingTrackInfo;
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
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    refreshPending = false;

    if (!Audio248039_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio248039_track_types, R.array.Audio248039_track_files);
      
      if (playlistExpandable) {
        refreshNeeded = true;
        // A day is the max age on a normal start; zero is sent while a track info dialog is being
        // restored.
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
      }
      else {
        // The track list cannot be expanded, so show the files immediately.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio248039/playlist_728585_634419_248039";
        builder = builder.fromResources(this, R.array.Audio248039_track_files, R.array.Audio248039_track_titles, R.array.Audio248039_track_descriptions, R.array.Audio248039_track_types);
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    else {
      // After recreation the saved flags still hold; only a first launch with the manager busy
      // recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio248039_track_types, R.array.Audio248039_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio248039_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Add the banner ad to the bottom of the layout.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyThemeColors take the colors from the toolbar theme until onToolbarSwatchReady
    // supplies a text color.
    applyThemeColors(-1);
  }

  /**
   * Posted when the progress dialog opens with no pending track; it closes the dialog and toasts
   * no_track.
   */
  class NoTrackRunnable implements Runnable {
    Audio248039 owner;
    
    NoTrackRunnable(Audio248039 owner) {
      this.owner = owner;
    }
    @Override
    public final void run() {
      owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
      Toast.makeText(owner, R.string.no_track, Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Posted when opening the asset fails; it shows the info dialog with only the title and
   * description, as the empty result clears the stats.
   */
  class ErrorRunnable implements Runnable {
    AudioItem item;
    Audio248039 owner;
    
    ErrorRunnable(Audio248039 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
    }
    @Override
    public final void run() {
      owner.removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
      owner.showTrackInfo(item, TrackInfo2.empty());
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          // Permission to write settings granted, retry the saved request.
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
          }
        }
        else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save the pending track item and track info to restore later on.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastHtml);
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    
    if (!serviceBound && !bindRequested) {
      // Bind to the audio service
      bindRequested = true;
      Intent playIntent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
      bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (cacheHandle == null) {
      cacheHandle = cacheConnection;
      bindService(new Intent(this, AudioCacheService.class), cacheHandle, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, intentFilter);
      }
    }
    
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneIntentFilter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
      }
    }
    
    if (playlistReceiver == null) {
      IntentFilter playlistIntentFilter = new IntentFilter("com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248039.PlaylistManager.broadcast.ERROR");
      playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistIntentFilter);
      }
    }
    
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, unbinds both services and unregisters all three receivers, so no broadcast reaches
   * the UI while stopped. seekBar and trackTitleView are dropped for a fresh lookup.
   */
  @Override
  protected void onStop() {
    super.onStop();
  
    if (playlistExpandable) {
      if (!Audio248039_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding also covers a bind that was requested but never connected, since bindService
    // registers the connection at call time.
    if (serviceBound || bindRequested) {
      // Unbind from the audio service
      unbindService(playerConnection); 
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheHandle != null) {
      unbindService(cacheHandle);
      cacheHandle = null;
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
    
    trackTitleView = null;
    seekBar = null;
    
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The lookup is cancelled and audioService dropped so no late result or call reaches this
    // destroyed activity through them.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
      
    audioService = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    
    if (playlistExpandable) {
      AdHelper.refresh();
      
      PlaylistStatus status = Audio248039_PlaylistManager.getStatus(this);
      
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000);
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
    // Match the media control panel's background to the toolbar color.
    if (rgb != -1) {
      toolbarColor = rgb;
      
      LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
  
      if (mediaControls != null) {
        mediaControls.setBackgroundColor(toolbarColor);
      }
    }
    
    applyThemeColors(titleTextColor);
  }
  
  /**
   * -1 takes the primary color from the toolbar theme's text color, leaving it unchanged when the
   * theme attribute doesn't resolve; secondaryColor derives from primary through the theme, or
   * equals primary without one. Controls and labels then get primary and both indicators
   * secondary, until their update methods retint them.
   */
  private void applyThemeColors(int titleTextColor) {
    // -1 means: take the color from the toolbar theme.
    if (titleTextColor == -1) {
      int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      if (currentTheme != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, currentTheme));
      }
    }
    else {
      primaryColor = titleTextColor;
    }
    
    secondaryColor = primaryColor;
    int currentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

    if (currentTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, currentTheme), primaryColor);
    }

    ImageView ibutton = (ImageView) findViewById(R.id.play);

    if (ibutton != null) {
      ibutton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ibutton = (ImageView) findViewById(R.id.pause);

    if (ibutton != null) {
      ibutton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView textView = (TextView) findViewById(R.id.track_title);
    
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    ibutton = (ImageView) findViewById(R.id.prev);

    if (ibutton != null) {
      ibutton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ibutton = (ImageView) findViewById(R.id.next);

    if (ibutton != null) {
      ibutton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ibutton = (ImageView) findViewById(R.id.indicator_shuffle);

    if (ibutton != null) {
      ibutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ibutton = (ImageView) findViewById(R.id.indicator_repeat);

    if (ibutton != null) {
      ibutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    
    textView = (TextView) findViewById(R.id.time_total);
    
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public final void onTrackClick(int index) {
    if (index >= 0) {
      playTrack(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);        
      }
      
      // The ringtone item also requires telephony, matching the check setSoundItem makes later.
      if (ringtoneMenuEnabled && hasTelephony()) {
        menu.add(MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationMenuEnabled) {
        menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmMenuEnabled) {
        menu.add(MENU_GROUP_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        // Play resends this screen's list with its current index, so after browsing with prev and
        // next while another list plays, the service switches to this list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
          
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.prev) {
        // Prev and next go to the service only while it plays this list; otherwise they move the
        // local index and redraw the rows.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        }
        else {
          if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
        }
        else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();

        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();

    // An id of -1 holds no track index, so the superclass handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    
    switch (item.getGroupId()) {
      case MENU_GROUP_SET_RINGTONE:
        if (ringtoneMenuEnabled) {
          // Sound actions need the write-settings permission first; without it the user is sent to
          // the system screen and onActivityResult resumes the request.
          if (canWriteSettings()) {
            checkPermissionAndSetSound(REQUEST_SET_RINGTONE, itemId);
          }
          else {
            requestWriteSettingsAndSetSound(REQUEST_SET_RINGTONE, itemId);
          }
        }
        // The click is consumed even when the group is disabled.
        return true;
      case MENU_GROUP_SET_NOTIFICATION_SOUND:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSetSound(REQUEST_SET_NOTIFICATION_SOUND, itemId);
          }
          else {
            requestWriteSettingsAndSetSound(REQUEST_SET_NOTIFICATION_SOUND, itemId);
          }
        }
        return true;
      case MENU_GROUP_SET_ALARM_SOUND:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            checkPermissionAndSetSound(REQUEST_SET_ALARM_SOUND, itemId);
          }
          else {
            requestWriteSettingsAndSetSound(REQUEST_SET_ALARM_SOUND, itemId);
          }
        }
        return true;
      case MENU_GROUP_SHARE:
        if (shareMenuEnabled) {
          Intent shareIntent = null;
          
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            
            if (audioItem != null) {
              String shareText = buildNowPlayingText(audioItem);              
              // An empty caption falls back to the label at soundLabelIndex, wrapped in
              // listening_to.
              if (shareText.length() == 0) {
                String soundLabel = ResourceHelper.getName(this, soundLabelIndex);
                shareText = getString(R.string.listening_to, soundLabel);
              }
              
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            
            // Showing the progress dialog runs onPrepareDialog, which starts the lookup for
            // pendingTrackItem.
            pendingTrackItem = audioItem;
            showDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
          }
        }
        return true;
      case MENU_GROUP_DOWNLOAD_AUTOPLAY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          
          // Only cacheable non-live tracks download; the bound service is used directly, or a
          // DOWNLOAD intent starts the cache service when none is bound.
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, true);
            }
            else {
              Intent cacheIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
              startService(cacheIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        return true;
      case MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.uri, false, false);
            }
            else {
              Intent cacheIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
              cacheIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
              startService(cacheIntent);
            }
          }
        }
        return true;
      case MENU_GROUP_DOWNLOAD_CANCEL:
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);

          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        return true;
      case MENU_GROUP_INSTANT_PLAY_PAUSE:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case MENU_GROUP_INSTANT_PLAY:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case MENU_GROUP_INSTANT_PAUSE:
        // Pause and stop act only when the chosen row is the current track of the list the service
        // plays.
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        return true;
      case MENU_GROUP_INSTANT_STOP:
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);

          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        return true;
      case MENU_GROUP_INSTANT_RESTART:
        // The current track is sought to 0 and its cached resume position reset; any other track
        // only has its cached position reset, which needs the cache service. The rows are redrawn
        // only when one of these ran.
        boolean restartActioned = false;
        
        if (audioService != null && playlist != null) {
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            
            if (cacheService != null) {
              cacheService.setPosition(playlist.getUri(itemId), 0);
            }
            restartActioned = true;
          }
          else if (cacheService != null) {
            cacheService.setPosition(playlist.getUri(itemId), 0);
            restartActioned = true;
          }
        }

        if (restartActioned) {
          RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
          
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        return true;
      case MENU_GROUP_DELETE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
            }
            else {
              Intent deleteIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        return true;
      default:
        // Not one of ours, let the superclass handle it.
        return super.onContextItemSelected(item);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO_ID) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView textView;
          View view1;
          View view2;
          
          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          
          if (textView != null) {
            // An empty or null title shows the track_has_no_title string instead.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            }
            else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          view1 = trackInfoView.findViewById(R.id.artist_heading);
          view2 = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view1 != null) view1.setVisibility(View.VISIBLE);
            if (view2 != null) view2.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view1 != null) view1.setVisibility(View.GONE);
            if (view2 != null) view2.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          view1 = trackInfoView.findViewById(R.id.album_heading);
          view2 = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view1 != null) view1.setVisibility(View.VISIBLE);
            if (view2 != null) view2.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view1 != null) view1.setVisibility(View.GONE);
            if (view2 != null) view2.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          view1 = trackInfoView.findViewById(R.id.year_heading);
          view2 = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view1 != null) view1.setVisibility(View.VISIBLE);
            if (view2 != null) view2.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view1 != null) view1.setVisibility(View.GONE);
            if (view2 != null) view2.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          
          view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
          view2 = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view1 != null) view1.setVisibility(View.VISIBLE);
            if (view2 != null) view2.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view1 != null) view1.setVisibility(View.GONE);
            if (view2 != null) view2.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          view1 = trackInfoView.findViewById(R.id.description_heading);
          view2 = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view1 != null) view1.setVisibility(View.VISIBLE);
            if (view2 != null) view2.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null) {
                // Restore the last vertical scrollbar position.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() { 
                    scrollView.scrollTo(0, trackInfoScrollY); 
                  } 
                });
              }
            }
          }
          else {
            if (view1 != null) view1.setVisibility(View.GONE);
            if (view2 != null) view2.setVisibility(View.GONE);
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == DIALOG_TRACK_INFO_PROGRESS_ID) {
      if (pendingTrackItem != null) {
        // Fetch the track's info depending on its source.
        AudioItem item = pendingTrackItem;

        if (item.type.isLiveStream()) {
          String url = item.uri;
          if (hasNewHtml(url)) {
            pendingTrackItem = item;
            MetadataFetchTask.Listener listener = new Audio248039_MetadataListener(this, item);
            trackInfoTask = new MetadataFetchTask(listener);
            trackInfoTask.execute(new String[] {url});
          }
          else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        }
        else {
          pendingTrackItem = item;
          TrackInfoListener listener = new Audio248039_TrackInfoListener(this, item);
          if (item.isAsset()) {
            trackInfoTask = new AssetTrackInfoTask(listener);
            try {
              String audioFile = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // E.g. folder "audio" and file "a.mp3" open "audio/a.mp3"; a null or empty folder
              // opens the file name alone.
              String filePath = audioFile;
              if (folder != null && !"".equals(folder)) {
                filePath = folder + "/" + audioFile;
              }
              AssetFileDescriptor afd = getAssets().openFd(filePath);
              trackInfoTask.execute(new AssetFileDescriptor[] {afd});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackItem = null;
              if (handler != null) {
                handler.post(new ErrorRunnable(this, item));
              }
            }
          }
          else {
            trackInfoTask = new StreamInfoTask(listener);
            trackInfoTask.execute(new String[] {item.uri});
          }
        }
      }
      else {
        if (handler != null) {
          handler.post(new NoTrackRunnable(this));
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    LayoutInflater inflater;
    DialogInterface.OnCancelListener onCancelListener;
    DialogInterface.OnClickListener onClickListener;

    switch (id) {
      case DIALOG_TRACK_INFO_ID:
        inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        onClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        };

        onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        };

        // Create the track info dialog from the inflated layout.
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, onClickListener).setOnCancelListener(onCancelListener).create();
        break;
      case DIALOG_TRACK_INFO_PROGRESS_ID:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling cancels the running lookup and removes the dialog so the next request builds
        // a fresh one; with no task running nothing is done.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_TRACK_INFO_PROGRESS_ID);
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
   * Both buttons share one click listener, which tells them apart by its which argument.
   */
  private void showConfirmDialog(String confirmationQuestion, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmationQuestion).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareInOptionsMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
  
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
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
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    
    if (shuffleMode != null) {
      SubMenu shuffleModeSubmenu = shuffleMode.getSubMenu();
      
      if (shuffleModeSubmenu != null) {
        MenuItem shuffleModeItem; 
        
        shuffleModeItem = shuffleModeSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }
    
    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    
    if (repeatMode != null) {
      SubMenu repeatModeSubmenu = repeatMode.getSubMenu();
      
      if (repeatModeSubmenu != null) {
        MenuItem repeatModeItem; 
        
        int resId;
        
        switch (getRepeatMode()) {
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
        }
        
        repeatModeItem = repeatModeSubmenu.findItem(resId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Swaps the refresh item's view for a progress layout; without the item yet, the request waits
   * in progressWhenReady.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressWhenReady = false;
    }
    else {
      // Start once the refresh menu item is available.
      progressWhenReady = true;
    }
  }

  void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    
    progressWhenReady = false;
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled = true;
 
    switch (itemId) {
      // Saves the scroll position first, then rebuilds the list from the track resources.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.share:
        String shareText = "";
        String soundLabel;

        // With a track loaded, the text is the service's now-playing text wrapped in listening_to,
        // e.g. "Song", plus a space and the url when the item shows its url; otherwise it comes
        // from this list's current item.
        if (audioService != null && audioService.hasTrack()) { 
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            // Share the URL if it's meaningful to the general public.
            if (audioItem.showsUri()) {
              if (shareText.length() > 0) shareText += " ";                      
              shareText += audioItem.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }
        
        if (shareText.length() == 0) {
          soundLabel = ResourceHelper.getName(this, soundLabelIndex);
          shareText = getString(R.string.listening_to, soundLabel);
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.shuffle_mode_on:
        // The shuffle items leave handled false, so the superclass also sees them after the mode
        // is set.
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // The repeat items need a playlist; without one they pass to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      default:
        handled = false;
        break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * Reuses one Toast, so each new message replaces the text already on screen rather than queueing
   * another toast.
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

  /**
   * Settings.System.canWrite exists from API 23; below that the permission is granted at install,
   * so the result is true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = false;
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (Settings.System.canWrite(this)) {
        canWrite = true;
      }
    }
    else {
      canWrite = true;
    }
    
    return canWrite;
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
    // absent.
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Stores the request, then asks before opening the system screen where the user can allow this
   * package to modify settings; the result returns to onActivityResult under
   * REQUEST_WRITE_SETTINGS.
   */
  private void requestWriteSettingsAndSetSound(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String confirmationQuestion = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @SuppressLint("InlinedApi")
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Let the user allow this app to modify system settings.
            Intent i = new Intent();
            i.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            Uri packageUri = Uri.parse("package:" + "com.garrotro.bonjovi");
            i.setData(packageUri);
            startActivityForResult(i, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    
    showConfirmDialog(confirmationQuestion, onClickListener, onCancelListener);
  }
  
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    
    // A granted first result sets the stored track as the matching sound type; the pending pair is
    // cleared afterwards for every request code, refusals included.
    switch (requestCode) {
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM_SOUND:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
        
      default:
        // Invoke the super class for all other permissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
}
