/*
 * Runs a screen that lists one audio playlist with play, pause, seek, shuffle and repeat controls,
 * and drives a bound AudioService by sending it action intents and reacting to its state, position
 * and text broadcasts. The playlist comes either straight from resource arrays or from
 * Audio248037_PlaylistManager, which loads, expands and saves it as "Audio248037_playlist.json"
 * and hands the result back through a static current-playlist slot plus a broadcast. A bound
 * AudioCacheService tracks downloads, and CacheSyncTask reconciles its item states with the
 * playlist and the player on a background thread. onStart binds both services and registers the
 * receivers; onStop saves, cancels the sync task, unbinds and unregisters them, so every callback
 * that touches a service copes with a null reference. Track details go through two managed
 * dialogs: progress dialog 3 starts a metadata task, and info dialog 2 shows what the task
 * returned.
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
 * Acts as its own button listener and as both PlaylistAdapter listeners; refreshPlaylistView
 * passes this activity three times to the adapter, which then calls onTrackClick for a row tap and
 * onCreateTrackMenu for a long press.
 */
public class Audio248037 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
  private static boolean initialized = true;

  // Playback properties
  private boolean serviceBound  = false;
  /**
   * True from the moment bindService is called until onStop, so onStart does not bind a second
   * time while a connection is still pending, and onStop unbinds even if onServiceConnected never
   * arrived.
   */
  private boolean serviceBinding = false;

  /**
   * Shared by every instance because it is static; isParentReachable asks it whether the
   * "material" parent screen can be reached.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // Toolbar colors
  private int toolbarColor;
  /**
   * Only a starting value; applyThemeColors replaces both colours, first from onCreate and again
   * each time onToolbarSwatchReady reports a toolbar colour.
   */
  private int primaryColor = -536870913;
  private int accentColor  = -536870913;

  // Show/hide certain menu items
  private boolean ringtoneAllowed     = false;
  /**
   * These flags gate both steps of each context-menu action: onCreateTrackMenu adds a group only
   * when its flag is set, and onContextItemSelected checks the flag again before acting. With the
   * values given here only the share entry is ever added.
   */
  private boolean notificationAllowed = false;
  private boolean alarmAllowed        = false;
  private boolean shareAllowed        = true;

  // Menus
  private boolean showShareAction = true;

  // Models
  private   AudioService                   audioService;
  /**
   * Set in cacheConnection.onServiceConnected and read by CacheSyncTask on a background thread, so
   * it is null whenever the cache service is not bound.
   */
  private   AudioCacheService              audioCacheService;
  /**
   * Assigned in onCreate and then dereferenced without a null check by the receivers, playTrackAt
   * and the next and previous handlers.
   */
  protected RecyclerView                   recyclerView;
  protected LinearLayoutManager            layoutManager;
    /**
     * The activity's working list. It may be replaced by the service's own copy in
     * onServiceConnected or by the manager's copy on a loaded or expanded broadcast. After that
     * the two fields can share one object, so index and order changes show up on both sides.
     */
    private Playlist playlist;
  private   AudioServiceReceiver           audioServiceReceiver;
  private   SetRingtoneReceiver            setRingtoneReceiver;
  private   PlaylistManagerReceiver        playlistManagerReceiver;
    /**
     * A fresh task starts on every cache-service connection, and onStop cancels whichever task
     * this field holds.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Decides the whole load path: an expandable list goes through the playlist manager and is
     * saved in onStop and reloaded in onRestart, while a fixed list is built from resources in
     * onCreate.
     */
    private boolean                   playlistExpandable;  // true if playlist loaded, but might not be expanded
  private PlayerType streamType = PlayerType.STREAM;

  // Text views for status and seek bar
  private SeekBar       seekBar;
  private TextView      currentTimeView;
  private TextView      totalTimeView;
  private TextView      trackTitleView;
  private ImageButton   playButton;
  private ImageButton   pauseButton;
    /**
     * Mirrors the text last passed to setTrackTitle. The Stopped and now-playing handlers compare
     * it with the no_track string, and it is saved and restored across rotation.
     */
    private String statusText;

  // Play/pause blinking
  private boolean   blinkVisible   = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread even when the poster is a background task.
   */
  private final Handler uiHandler     = new Handler();

  // Manage tasks for setting ringtones and notification sounds
  private int pendingRingtoneType = -1;
  /**
   * pendingRingtoneType holds the menu type (1 ringtone, 2 notification, 3 alarm) and
   * pendingRequestCode holds the track's list position. Both stay set while a permission dialog or
   * the system settings screen is open, and -1 in either field means nothing is pending.
   */
  private int pendingRequestCode  = -1;

  // Screen rotation
  private int lastRotation = -1;

  // Refresh action state
  private boolean retainingInstance;
  /**
   * Says whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
   * playlists, and it is saved so a rotation keeps the menu the same.
   */
  private boolean needRefreshAction;
  /**
   * Held so startRefreshAnimation and stopRefreshAnimation can swap its action view; null while
   * the menu is not built or has no refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation that was requested before the menu existed; onCreateOptionsMenu
   * starts it once the item is found.
   */
  private boolean startProgressWhenReady;

  // Track info dialog
  private View trackInfoView;
    int                            defaultColor = -1;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after a rotation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by setTrackInfo or restored from the bundle and read by
     * onPrepareDialog, where a null or empty value hides the whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
  /**
   * The running metadata task. It is cancelled when the progress dialog is cancelled or the
   * activity is destroyed, and cleared by showTrackInfo once a result comes in.
   */
  TrackInfoTask      trackInfoTask;
    /**
     * The item whose details are being fetched; while it is non-null it is parcelled into the
     * saved state so a rotation can start the fetch again.
     */
    AudioItem gettingTrackInfo;
  /**
   * True while info dialog 2 should display data. OK and cancel clear it, and onPrepareDialog
   * fills the views only while it is true.
   */
  boolean showingTrackInfo;
  /**
   * Read by isNewHtml: a live-stream URI equal to this value skips the metadata fetch and shows
   * the info without stream data. It is volatile so a write made on another thread is seen by the
   * UI thread, and it is saved and restored with the instance state.
   */
  volatile String  lastBadHtml;

  // Start from the first track once the refreshed playlist is shown
  private boolean refreshOnResume;

  // Index - Class names
  @Override
  public String[] getParentClassNamesArray()
  {
      // Supplies the class names of possible parent screens from a resource array, for the base
      // activity's up navigation.
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  // Activity title
  @Override
  protected String getActivityTitleForAnalytics()
  {
      return getString(R.string.Audio248037_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
      return false;
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected boolean isDetailActivity() { return false; }

  // Activity type
  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  // Get the event name for reporting audio actions.
  private static String getAnalyticsEventName()
  {
      // Yields "audio_event": "Audio" lower-cased with "_event" appended.
      return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Reads REPEAT_MODE from the fixed "com.garrotro.bonjovi.AudioActivity" preference file and
     * defaults to OFF. valueOf throws IllegalArgumentException for a stored name that is not an
     * enum constant. The playlist, service and OFF fallbacks below apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences;

        if ((sharedPreferences = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE)) != null) {
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     * Because the preference file is not named per screen, the mode persists across launches
     * rather than living with one playlist.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences;

        if ((sharedPreferences = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE)) != null) {
            String shuffleModeName = sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // Saves the list position and the player state.
    private void savePlaylistState()
    {
        // Runs from onPause and before a refresh. It uses getPreferences, a file private to this
        // activity, unlike the shared mode preferences. refreshPlaylistView later reads listIndex
        // back to scroll the list.
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list or a single
            // row taller than the screen, so the stored index falls back to 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

  // Connection to the audio cache service.
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
      // Runs on the main thread after onStart's bind. It resolves the service from the binder's
      // reference, queues the cache data file, then starts a new CacheSyncTask, so every
      // reconnection triggers a fresh reconciliation pass.
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
          audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
          cacheServiceBound = true;

          audioCacheService.queueFile("Audio248037_cache.dat");
          cacheSyncTask = new CacheSyncTask();
          // Set before execute because doInBackground reads the playlist and both services through
          // this reference.
          cacheSyncTask.activity = Audio248037.this;
          cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
          // Clearing the connection marker lets the next onStart bind the cache service again.
          cacheServiceBound = false;
          pendingCacheItem = null;
      }
  };

  private boolean cacheServiceBound;
  /**
   * Holds cacheConnection while a cache bind is in effect: a non-null value stops onStart from
   * binding twice and tells onStop what to unbind.
   */
  private ServiceConnection pendingCacheItem;

  // True if the playback service is playing this activity's playlist.
  private boolean isPlayingCurrentPlaylist()
  {
      // Gates every AudioServiceReceiver update, the seek bar's enabled state, the pause button
      // and the next and previous routing. A missing service or playlist yields false.
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  // Returns true if we've already allowed write settings.
  private boolean canWriteSettings()
  {
      // Below API 23 the write-settings permission is granted at install, so only newer devices
      // need the Settings.System.canWrite check and the settings screen.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  // Returns true if the device has a phone radio (or its type can't be determined).
  private boolean isMobileNetwork()
  {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

      // A null TelephonyManager counts as a phone. The result hides the ringtone menu entry and
      // makes setAsRingtone refuse type 1 on devices without a radio.
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // Returns true if the cached file for the given URI exists on disk.
  private boolean isDownloadedFilePresent(String uri)
  {
      // Needs a bound cache service and a non-empty URI. It asks the service for the local path
      // and then checks the disk directly, so a deleted file reads as not downloaded even if the
      // cache still marks it.
      return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
  }

  // ActivityCompat.OnRequestPermissionsResultCallback

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
      // The request code is the menu ringtone type that handleRingtonePermission passed to
      // requestPermissions, and each case maps it to the type setAsRingtone expects: 1 to 1, 2 to
      // 2, 3 to 4. The track position comes from pendingRequestCode.
      switch (requestCode) {
          case 1:
              // An empty grantResults array, as when the request is interrupted, is treated as a
              // denial and nothing is set.
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setAsRingtone(pendingRequestCode, 1);
              break;
          case 2:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setAsRingtone(pendingRequestCode, 2);
              break;
          case 3:
              if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                  setAsRingtone(pendingRequestCode, 4);
              break;

          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
              break;
      }

      // Cleared in every case, granted or denied, so a stale type and position never carry into a
      // later request.
      pendingRingtoneType = -1;
      pendingRequestCode  = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      // 50 is the request code requestWriteSettingsPermission uses for the system settings screen.
      // The result code is not consulted; canWriteSettings is checked again. If writing is now
      // allowed, the pending action moves on to the storage permission step.
      if (requestCode == 50) {
          if (canWriteSettings()) {
              if (pendingRingtoneType != -1 && pendingRequestCode != -1) {
                  handleRingtonePermission(pendingRingtoneType, pendingRequestCode);
              }
          }
          else {
              pendingRingtoneType = -1;
              pendingRequestCode  = -1;
          }
      }

      // Every request code, including 50, is still passed to the base class.
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
      super.onBackPressed();
  }

  // Ringtone helpers

  private void handleRingtonePermission(int ringtoneType, int requestCode)
  {
      // Save the pending type and request code
      pendingRingtoneType = ringtoneType;
      pendingRequestCode  = requestCode;

      // The second gate after write-settings: writing the file needs WRITE_EXTERNAL_STORAGE. If
      // the user denied it before, a rationale dialog explains why first; otherwise the system
      // prompt appears directly. The grant arrives in onRequestPermissionsResult.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
              showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                      switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              // The menu type (1 to 3) doubles as the request code so
                              // onRequestPermissionsResult can tell which sound was requested,
                              // while the track position stays in pendingRequestCode.
                              ActivityCompat.requestPermissions(Audio248037.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                              break;

                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                              // Any button other than OK, including cancel, drops the pending
                              // request.
                              pendingRingtoneType = -1;
                              pendingRequestCode  = -1;
                              break;
                      }
                  }
              }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                      pendingRingtoneType = -1;
                      pendingRequestCode  = -1;
                  }
              });
          }
          else {
              ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
          }
      }
      else {
          // The permission is already held, so the action runs at once with the same 1/2/3 to
          // 1/2/4 mapping that onRequestPermissionsResult uses.
          switch (ringtoneType) {
              case 1:
                  setAsRingtone(requestCode, 1);
                  break;
              case 2:
                  setAsRingtone(requestCode, 2);
                  break;
              case 3:
                  setAsRingtone(requestCode, 4);
                  break;
              default:
                  break;
          }

          // Nothing is left waiting on a callback, so the pending state is cleared straight away.
          pendingRingtoneType = -1;
          pendingRequestCode  = -1;
      }
  }

  private void requestWriteSettingsPermission(int ringtoneType, int requestCode)
  {
      // Stored first because the settings round trip ends in onActivityResult, which needs both
      // values to resume.
      pendingRingtoneType = ringtoneType;
      pendingRequestCode  = requestCode;

      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
              switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                      Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      // The package: URI opens the write-settings page for this app instead of the
                      // generic list.
                      grantIntent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                      // Request code 50 is what onActivityResult checks to resume the ringtone
                      // action.
                      startActivityForResult(grantIntent, 50);
                      break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                      pendingRingtoneType = -1;
                      pendingRequestCode  = -1;
                      break;
              }
          }
      }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
              pendingRingtoneType = -1;
              pendingRequestCode  = -1;
          }
      });
  }

  /**
   * Accepts the setAsRingtone types 1, 2 and 4, not the menu types 1, 2 and 3:
   * getRingtoneTypeName(4) gives alarm_sound, while 3 throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
      String name;

      switch (ringtoneType) {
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
              throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
  }

  /**
   * Applies the mode in a fixed order: service, activity playlist, indicator icon, stored
   * preference, then an optional toast. The toolbar menu passes null to stay silent, and the
   * repeat button passes a message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
      if (audioService != null)
          audioService.setRepeatMode(repeatMode);

      // Set it in the playlist directly
      if (playlist != null) {
          playlist.repeatMode = repeatMode;
      }

      // Update the indicator
      updateRepeatIndicator(repeatMode);

      // Save the preference
      SharedPreferences sharedPreferences;
      // Stored under REPEAT_MODE so getRepeatMode and the options menu radio buttons read the same
      // value back.
      if ((sharedPreferences = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE)) != null) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          if (editor != null) {
              editor.putString("REPEAT_MODE", repeatMode.name());
              editor.commit();
          }
      }

      // Toast the user, if there is a message
      if (toastText != null && toastText.length() > 0)
          showToast(toastText);
  }

  /**
   * Shuffling reorders the activity's list at once. Switching to SEQUENTIAL only stores the mode;
   * no reordering happens here.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
      // Update the activity's playlist
      if (playlist != null) {
          playlist.shuffleMode = shuffleMode;
          if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
              playlist.shuffle();
      }

      Playlist servicePlaylist = null;
      if (audioService != null)
          servicePlaylist = audioService.getPlaylist();

      // The service's list gets the new mode as well, so its next advance follows it even when the
      // service keeps a separate copy.
      if (servicePlaylist != null) {
          servicePlaylist.shuffleMode = shuffleMode;

          // Only shuffle the service's copy if it differs from the activity's playlist
          boolean serviceDifferent;
          if (playlist != null)
              serviceDifferent = !servicePlaylist.hasSameOrder(playlist);
          else
              serviceDifferent = true;

          // The service copy is shuffled only when hasSameOrder reports its order differs from the
          // activity's list, or when the activity has no list, so it is not reordered a second
          // time right after the activity's list was shuffled above.
          if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && serviceDifferent) {
              // Shuffle the list
              servicePlaylist.shuffle();
          }
      }

      // Update the indicator
      updateShuffleIndicator(shuffleMode);

      // Save the preference
      SharedPreferences sharedPreferences;
      if ((sharedPreferences = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE)) != null) {
          SharedPreferences.Editor editor = sharedPreferences.edit();
          if (editor != null) {
              // Stored under PLAYLIST_MODE, the key getShuffleMode and expandPlaylist read.
              editor.putString("PLAYLIST_MODE", shuffleMode.name());
              editor.commit();
          }
      }

      if (toastText != null && toastText.length() > 0)
          showToast(toastText);
  }

  /**
   * The icon shape tells ONE_TRACK apart from the other modes, and the tint tells OFF
   * (accentColor) from an active mode (primaryColor). findViewById returns null when the music
   * controls were not inflated, and then nothing happens.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
      ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicatorImage != null) {
          switch (repeatMode) {
              case OFF:
                  indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                  break;

              case ONE_TRACK:
                  indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                  indicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                  break;

              case ALL_TRACKS:
                  indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                  indicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                  break;

              default:
                  indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                  indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                  break;
          }
      }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
      ImageButton indicatorImage = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicatorImage != null) {
          // default sits above SEQUENTIAL and falls into it, so an unknown mode looks like
          // sequential. SHUFFLE changes only the tint.
          switch (shuffleMode) {
              default:
              case SEQUENTIAL:
                  indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                  indicatorImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                  break;

              case SHUFFLE:
                  indicatorImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                  break;
          }
      }
  }

  // Fills in the track info fields from the item and its stream metadata.
  private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
  {
      // Compared by identity, so only the exact object returned by TrackInfo2.empty() counts as no
      // metadata. For item "Song" with stream title "Live Now", the title becomes "Song", two line
      // separators, then "Live Now".
      if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
          String separator = System.getProperty("line.separator");
          if (trackInfo.getSongTitle().length() > 0)
              trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
          else
              trackInfoTitle = audioItem.title;

          // Builds five lines separated by the platform line separator: online or offline, current
          // and unique listeners, peak listeners, max listeners and bitrate. Any non-zero status
          // counts as online.
          trackInfoShoutcast = new StringBuilder()
                  .append(trackInfo.status != 0 ? getString(R.string.metadata_status_online)
                          : getString(R.string.metadata_status_offline)).append(separator)
                  .append(getString(R.string.metadata_current_listeners,
                          Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                  .append(getString(R.string.metadata_peak_listeners,
                          Integer.valueOf(trackInfo.peakListeners))).append(separator)
                  .append(getString(R.string.metadata_max_listeners,
                          Integer.valueOf(trackInfo.maxListeners))).append(separator)
                  .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                  .toString();
      }
      else {
          trackInfoTitle = audioItem.title;
          trackInfoShoutcast = "";
      }

      // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
      // for every track.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = audioItem.description;
  }

  // Shows the track info dialog on the UI thread.
  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo)
  {
      // Cleared on the calling thread before the post, so cancelling the progress dialog in the
      // meantime finds no task to cancel.
      trackInfoTask = null;
      gettingTrackInfo = null;

      if (uiHandler != null) {
          uiHandler.post(new Runnable() {
              @Override
              public void run()
              {
                  // Removes progress dialog 3 instead of only dismissing it, so the next track
                  // info request builds a fresh one.
                  removeDialog(3);
                  // Must run before showDialog(2), because showDialog calls onPrepareDialog, which
                  // copies these fields into the views.
                  setTrackInfo(audioItem, trackInfo);
                  // A newly shown track starts scrolled to the top; only a rotation restores a
                  // saved offset.
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                  isNewHtml(audioItem.uri);
              }
          });
      }
  }

  @Override
  protected void onPrepareDialog(final int id, Dialog dialog)
  {
      // Managed dialogs call this on every showDialog and again when they are restored after
      // rotation. Id 2 copies the stored strings into the info view, and id 3 starts the metadata
      // fetch.
      super.onPrepareDialog(id, dialog);

      switch (id) {
          case 2:
              // trackInfoView is created in onCreateDialog(2). After OK or cancel,
              // showingTrackInfo is false and the views keep their old values.
              if (showingTrackInfo && trackInfoView != null) {
                  // Set heading info
                  TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                  if (textView != null) {
                      if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                          textView.setText(trackInfoTitle);
                      else
                          textView.setText(getString(R.string.track_has_no_title));
                  }

                  // Show only the fields that have values
                  View heading1 = trackInfoView.findViewById(R.id.artist_heading);
                  View line1 = trackInfoView.findViewById(R.id.artist_line);
                  TextView textView1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                  // Each of the five sections (artist, album, year, stream stats, description)
                  // shows its heading, divider and text only when its string is non-empty;
                  // otherwise all three are GONE so no empty heading remains.
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                      if (heading1 != null)
                          heading1.setVisibility(View.VISIBLE);
                      if (line1 != null)
                          line1.setVisibility(View.VISIBLE);
                      if (textView1 != null) {
                          textView1.setText(trackInfoArtist);
                          textView1.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading1 != null)
                          heading1.setVisibility(View.GONE);
                      if (line1 != null)
                          line1.setVisibility(View.GONE);
                      if (textView1 != null)
                          textView1.setVisibility(View.GONE);
                  }

                  View heading2 = trackInfoView.findViewById(R.id.album_heading);
                  View line2 = trackInfoView.findViewById(R.id.album_line);
                  TextView textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                      if (heading2 != null)
                          heading2.setVisibility(View.VISIBLE);
                      if (line2 != null)
                          line2.setVisibility(View.VISIBLE);
                      if (textView2 != null) {
                          textView2.setText(trackInfoAlbum);
                          textView2.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading2 != null)
                          heading2.setVisibility(View.GONE);
                      if (line2 != null)
                          line2.setVisibility(View.GONE);
                      if (textView2 != null)
                          textView2.setVisibility(View.GONE);
                  }

                  View heading3 = trackInfoView.findViewById(R.id.year_heading);
                  View line3 = trackInfoView.findViewById(R.id.year_line);
                  TextView textView3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0) {
                      if (heading3 != null)
                          heading3.setVisibility(View.VISIBLE);
                      if (line3 != null)
                          line3.setVisibility(View.VISIBLE);
                      if (textView3 != null) {
                          textView3.setText(trackInfoYear);
                          textView3.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading3 != null)
                          heading3.setVisibility(View.GONE);
                      if (line3 != null)
                          line3.setVisibility(View.GONE);
                      if (textView3 != null)
                          textView3.setVisibility(View.GONE);
                  }

                  View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                  View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                  TextView textView4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                      if (heading4 != null)
                          heading4.setVisibility(View.VISIBLE);
                      if (line4 != null)
                          line4.setVisibility(View.VISIBLE);
                      if (textView4 != null) {
                          textView4.setText(trackInfoShoutcast);
                          textView4.setVisibility(View.VISIBLE);
                      }
                  }
                  else {
                      if (heading4 != null)
                          heading4.setVisibility(View.GONE);
                      if (line4 != null)
                          line4.setVisibility(View.GONE);
                      if (textView4 != null)
                          textView4.setVisibility(View.GONE);
                  }

                  View heading5 = trackInfoView.findViewById(R.id.description_heading);
                  View line5 = trackInfoView.findViewById(R.id.description_line);
                  TextView textView5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                      if (heading5 != null)
                          heading5.setVisibility(View.VISIBLE);
                      if (line5 != null)
                          line5.setVisibility(View.VISIBLE);
                      if (textView5 != null) {
                          textView5.setText(trackInfoDescription);
                          textView5.setVisibility(View.VISIBLE);

                          // The scroll is posted so it runs after the new description text has
                          // been laid out. A restored offset of 420 px would otherwise be clamped
                          // against the old, shorter content.
                          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                          if (scrollView != null) {
                              scrollView.post(new Runnable() {
                                  @Override
                                  public void run()
                                  {
                                      scrollView.scrollTo(0, trackInfoScrollY);
                                  }
                              });
                          }
                      }
                  }
                  else {
                      if (heading5 != null)
                          heading5.setVisibility(View.GONE);
                      if (line5 != null)
                          line5.setVisibility(View.GONE);
                      if (textView5 != null)
                          textView5.setVisibility(View.GONE);
                  }
              }
              break;

          // Runs when progress dialog 3 is shown. Live streams use MetadataFetchTask unless their
          // URI is the last bad one, asset files use AssetTrackInfoTask on an opened descriptor,
          // and every other URI uses StreamInfoTask. Each listener gets this activity and the
          // item.
          case 3: {
              final AudioItem trackItem = gettingTrackInfo;
              if (trackItem != null) {
                  if (trackItem.type.isLiveStream()) {
                      if (isNewHtml(trackItem.uri)) {
                          gettingTrackInfo = trackItem;

                          MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio248037_MetadataListener(this, trackItem));
                          trackInfoTask = fetchTask;
                          fetchTask.execute(trackItem.uri);
                      }
                      else {
                          showTrackInfo(trackItem, TrackInfo2.empty());
                      }
                  }
                  else {
                      gettingTrackInfo = trackItem;

                      TrackInfoListener listener = new Audio248037_TrackInfoListener(this, trackItem);

                      // Assets can sit in a subfolder: folder "audio" with uri "song.mp3" opens
                      // "audio/song.mp3", while a null or empty folder opens the uri alone.
                      if (trackItem.isAsset()) {
                          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                          trackInfoTask = assetTask;

                          try {
                              String audioFile = trackItem.uri;
                              String folder = playlist != null ? playlist.folder : null;
                              if (folder != null && !"".equals(folder))
                                  audioFile = folder + "/" + audioFile;

                              // openFd throws IOException when the asset cannot be opened, which
                              // lands in the catch below.
                              AssetFileDescriptor afd = getAssets().openFd(audioFile);
                              assetTask.execute(afd);
                          } catch (IOException ioe) {
                              // On failure the task and item are dropped and the dialog still
                              // appears, just without stream metadata.
                              ioe.printStackTrace();
                              trackInfoTask = null;
                              gettingTrackInfo = null;

                              // Show the info without metadata
                              if (uiHandler != null) {
                                  uiHandler.post(new Runnable() {

                                      @Override
                                      public void run()
                                      {
                                          showTrackInfo(trackItem, TrackInfo2.empty());
                                      }
                                  });
                              }
                          }
                      }
                      else {
                          StreamInfoTask streamTask = new StreamInfoTask(listener);
                          trackInfoTask = streamTask;
                          streamTask.execute(trackItem.uri);
                      }
                  }
              }
              else if (uiHandler != null) {
                  uiHandler.post(new Runnable() {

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
  }

    // AudioService

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every action is ignored unless the service is playing this activity's playlist, so
         * broadcasts for another screen's list never touch these controls. valueOf throws if the
         * STATE extra is missing or not a PlaybackState name.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
                    String stateEnum = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                    intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateEnum);

                    switch (state) {
                        // A new track is loading: show its title and the pause button, stop
                        // blinking, and reset progress and time to zero.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            // The blink timer can stop while the time is hidden, so visibility is
                            // restored explicitly whenever blinking stops.
                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // updateSeekBar reloads duration and position and schedules
                            // seekUpdater, which then advances the bar every second while playback
                            // lasts.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            // Blink the current time
                            if (blinkHandler != null)
                                blinkHandler.start();
                            break;

                        // The lookup is repeated because onStop sets seekBar to null and this
                        // broadcast can arrive before updateSeekBar runs again.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHandler != null && currentTimeView != null) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared only when it is not already the no_track
                            // placeholder, for example "Song" becomes "" while "No track" stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        default:
                            break;
                    }

                    // Row icons depend on the player state, so every state change redraws the
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra reads as 0. The value uses the same units as
                        // getDuration, which updateSeekBar set as the bar's maximum.
                        int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Get the track title
                    String nowPlaying = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While the player is Stopped
                    // any other text is blanked, matching what the Stopped branch does.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the text if stopped
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
                    // A null message keeps the current title.
                    String errorStatusText = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                    if (errorStatusText != null)
                        setTrackTitle(errorStatusText);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Matches the given playlist's current track and state to the service, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Only the current track and player state are carried across. The early return leaves the
        // service holding an unrelated playlist untouched and skips the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();
                // Callers assign playlist before calling, so this checks whether the service
                // already holds that exact list. In that case no index mapping is needed.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int serviceTrack = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it still points at the item
                    // the service is playing. If the index is -1 or points elsewhere, the playing
                    // item is looked up in the new list, first as an item and then by URI.
                    if (serviceTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            serviceTrack = newPlaylist.indexOf(serviceAudioItem);
                            if (serviceTrack == -1)
                                serviceTrack = newPlaylist.indexOf(serviceAudioItem.uri);
                        }
                        else {
                            serviceTrack = -1;
                        }
                    }

                    // isValidIndex rejects -1 and out-of-range values, leaving the new list at its
                    // own current index.
                    if (newPlaylist.isValidIndex(serviceTrack)) {
                        newPlaylist.setCurrentIndex(serviceTrack);
                    }
                }

                // Copying the service state lets the adapter show the right play or pause icon on
                // the restored row.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // Each hand-over to the service also resets startIndex to 0, as the other hand-overs
            // in this activity do.
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives results from Audio248037_PlaylistManager. The list itself comes through the
         * manager's static current-playlist slot, not through the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.garrotro.bonjovi.Audio248037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the list the
                // activity showed before the load. A service with no playlist also counts as
                // playing the same list.
                boolean playingSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The stored modes override whatever the loaded copy carried, so the indicators,
                // menu and list agree.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take the playlist loaded by the playlist manager
                Playlist loadedPlaylist = Audio248037_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list and controls as they were.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // If the service was playing this playlist, hand it the loaded copy
                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Blink the current time if paused
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null)
                                blinkHandler.start();
                        }
                    }
                }
            }

            else if ("com.garrotro.bonjovi.Audio248037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();

            else if ("com.garrotro.bonjovi.Audio248037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without an explicit save, since expandPlaylist already
                // asked the manager to save after expanding.
                boolean playingSame = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Take the playlist expanded by the playlist manager
                Playlist loadedPlaylist = Audio248037_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the service was playing this playlist, hand it the expanded copy
                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the refresh spinner even when no expanded list came back.
                stopRefreshAnimation();
            }

            else if ("com.garrotro.bonjovi.Audio248037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.garrotro.bonjovi.Audio248037.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING ends the refresh
                // spinner; other errors leave the UI unchanged.
                String status = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Runs on the main thread after a bind from onStart or playTrackAt. It refreshes the seek
        // bar, blinks if paused, then either adopts the service's matching list or hands the
        // service this one, and finally repaints the indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Get the current track and set up the UI appropriately
            updateSeekBar();
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
                // Blink the current time
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list with no items is treated as no list, and the activity's own list
                // replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If it is the same playlist, use the service's copy
                    if (playlist.matches(servicePlaylist)) {
                        // From here both fields refer to one object, so index and order changes
                        // made on either side are seen by both.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        // Autoplay is switched off so that handing over or adopting a list does
                        // not start playback by itself.
                        audioService.setAutoPlay(false);

                        // Replace the local UI with the service version
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // Save our playlist into the playback service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshOnResume) {
                    // Start playing from the first track after a refresh
                    playTrackAt(0);
                    refreshOnResume = false;
                }
            }

            // Indicators are repainted from the stored modes after the service may have replaced
            // the list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

  /**
   * Asks the manager service to load the saved JSON file and passes maxAgeMillis as
   * MAX_AGE_MILLISECS. Callers pass 0 or one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
   * PlaylistManagerReceiver handles the LOADED broadcast and falls back to expandPlaylist on
   * NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
      // Ask the playlist manager to load the saved playlist
      Intent loadIntent = new Intent("com.garrotro.bonjovi.Audio248037.PlaylistManager.action.LOAD", null, this, Audio248037_PlaylistManager.class);
      loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248037_playlist.json");
      loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
  }

    // Playlist handling

    void expandPlaylist()
    {
        // Uses the application context for the intent. The manager gets the resource arrays to
        // build the tracks from, and the shell playlist set below carries the id, modes and owner
        // class.
        Intent expandIntent = new Intent("com.garrotro.bonjovi.Audio248037.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248037_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio248037/playlist_728585_634419_248037";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // Set before startService so the manager finds this shell playlist as its current one when
        // it begins expanding.
        Audio248037_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248037_track_files);
        expandIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248037_track_titles);
        expandIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248037_track_descriptions);
        expandIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248037_track_types);
        expandIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248037_playlist.json");
        expandIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner is stopped by the EXPANDED broadcast or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    void refreshPlaylistView()
    {
        // The first call builds the adapter with this activity as all three listeners; later calls
        // only swap in the new list so the RecyclerView keeps its adapter.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248037));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore list position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Restores the row that savePlaylistState recorded as the first fully visible one,
                // or 0 when nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (refreshOnResume && playlist != null && audioService != null) {
                boolean isAudioItemInList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isAudioItemInList))
                    playTrackAt(0);

                refreshOnResume = false;
            }
        }
    }

    private void savePlaylist()
    {
        // Uses the same file name as loading and expanding. The list travels through the manager's
        // static slot, so it is set before the service starts.
        Intent saveIntent = new Intent("com.garrotro.bonjovi.Audio248037.PlaylistManager.action.SAVE", null, this, Audio248037_PlaylistManager.class);
        saveIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248037_playlist.json");
        Audio248037_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

  // Menus, dialogs, and toasts

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set shuffle mode radio button state
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu is about to show, so the radio items always reflect the stored
        // modes, including changes made with the indicator buttons.
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off", and any other mode checks "on".
                int menuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem2 = subMenu.findItem(menuItemId);
                if (menuItem2 != null)
                    menuItem2.setChecked(true);
            }
        }

        // Set repeat mode radio button state
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // ONE_TRACK and ALL_TRACKS check their own items; OFF and any unknown mode check
                // "off".
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem2 = subMenu.findItem(menuItemId);
                if (menuItem2 != null)
                    menuItem2.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

  @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

    // Inflate the class menu:
    inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar as an icon, or removed from the menu when disabled.
        if (showShareAction) {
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

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu was built, for example by expandPlaylist during onCreate, starts here because
        // startProgressWhenReady was set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
  }

    // Index - Menu options
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();

        // Share prefers what the service is playing and falls back to the activity's current row.
        switch (itemId) {
            case R.id.share:
                String nowPlaying = "";

                // For a service track the text is listening_to with the title, plus the URI when
                // the item shows it. A title equal to the no_track placeholder is left out.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(audioItem);
                }

                // With no track at all, the share text names the app through
                // ResourceHelper.getName instead.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, ResourceHelper.getName(this, defaultColor));

                // The plain-text send intent is started directly, so the system picks the target
                // app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stops playback by sending the service its own stop action, as the stop
                    // button does.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Records the scroll position before the list is rebuilt, so refreshPlaylistView
                // can restore it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act, and count as handled, only once a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

    return handled || super.onOptionsItemSelected(item);
    }

    // Index - Dialog creation and event handling
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs are created once per id and kept until removeDialog. Id 2 inflates the track
        // info layout, and id 3 is the cancellable progress spinner shown while metadata loads.
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0)
                    {
                        // Cancelling only acts while a task exists: it interrupts the task,
                        // forgets the item and removes the dialog so the next request starts
                        // clean.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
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
  public boolean onContextItemSelected(MenuItem item)
  {
      boolean handled = false;
      // Item ids are track positions and group ids pick the action. onCreateTrackMenu adds
      // groups 1, 2, 3, 4 and 6 with the row position as the id.
      int menuItemId = item.getItemId();

      AudioItem audioItem = null;

      // A -1 item id means the item did not come from onCreateTrackMenu, so the base class handles
      // it.
      if (menuItemId != -1) {
          // Handle group events and individual item events.
          switch (item.getGroupId()) {
              // The ringtone, notification and alarm groups share one flow: get write-settings
              // access first if needed, then the storage permission, then setAsRingtone. The group
              // number is passed on as the menu type.
              case 1:
                  // Ringtone
                  if (ringtoneAllowed) {
                      if (canWriteSettings())
                          handleRingtonePermission(1, menuItemId);
                      else
                          requestWriteSettingsPermission(1, menuItemId);
                  }
                  break;

              case 2:
                  // Notification sound
                  if (notificationAllowed) {
                      if (canWriteSettings())
                          handleRingtonePermission(2, menuItemId);
                      else
                          requestWriteSettingsPermission(2, menuItemId);
                  }
                  break;

              case 3:
                  // Alarm sound
                  if (alarmAllowed) {
                      if (canWriteSettings())
                          handleRingtonePermission(3, menuItemId);
                      else
                          requestWriteSettingsPermission(3, menuItemId);
                  }
                  break;

              case 4:
                  // Share
                  if (shareAllowed) {
                      Intent intent = null;

                      // Builds the same text as the options-menu share for a playlist row, falling
                      // back to the app name, and toasts when there is no list or no item.
                      if (playlist != null) {
                          audioItem = playlist.getItem(menuItemId);
                          if (audioItem != null) {
                              String fileName = getNowPlayingText(audioItem);
                              if (fileName.length() == 0)
                                  fileName = getString(R.string.listening_to, ResourceHelper.getName(this, defaultColor));

                              intent = new Intent(Intent.ACTION_SEND);
                              intent.setType("text/plain");
                              intent.putExtra(Intent.EXTRA_TEXT, fileName);
                          }
                          else {
                              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                          }
                      }
                      else {
                          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                      }

                      // Launch the intent
                      if (intent != null)
                          startActivity(intent);
                  }
                  break;

              case 6:
                  // Track info
                  if (playlist != null) {
                      audioItem = playlist.getItem(menuItemId);
                      if (audioItem != null) {
                          audioItem.type.isLiveStream();
                          gettingTrackInfo = audioItem;
                          showDialog(3);
                      }
                  }
                  break;

              case 11:
                  // Download and play
                  if (playlist != null) {
                      audioItem = playlist.getItem(menuItemId);
                      // Only cacheable, non-live items can be downloaded. The bound service is
                      // used directly when available; otherwise the cache service is started with
                      // a DOWNLOAD intent. Groups 11 and 12 differ only in the third download
                      // argument and the AUTOPLAY extra.
                      if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                          if (audioCacheService != null) {
                              audioCacheService.download(audioItem.uri, false, true);
                          }
                          else {
                              Intent downloadIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
                              downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                              startService(downloadIntent);
                          }

                          getAnalyticsEventName();
                          getActivityTitleForAnalytics();
                      }
                  }
                  break;

              case 12:
                  // Download without playing
                  if (playlist != null) {
                      audioItem = playlist.getItem(menuItemId);
                      if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                          if (audioCacheService != null) {
                              audioCacheService.download(audioItem.uri, false, false);
                          }
                          else {
                              Intent downloadIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
                              downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                              startService(downloadIntent);
                          }
                      }
                  }
                  break;

              case 13:
                  // Cancel download
                  if (playlist != null && audioCacheService != null) {
                      audioItem = playlist.getItem(menuItemId);
                      if (audioItem != null)
                          audioCacheService.cancelDownload(audioItem.uri);
                  }
                  break;

              // Groups 14 and 15 both play the row at the item's position.
              case 14:
                  playTrackAt(menuItemId);
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  break;

              case 15:
                  playTrackAt(menuItemId);

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  break;

              case 16:
                  // Pause
                  if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId) ) {
                      audioService.startIndex = 0;
                      audioService.setAutoPlay(false);

                      Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                      startService(pauseIntent);
                  }
                  break;

              case 17:
                  // Stop
                  if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId) ) {
                      audioService.startIndex = 0;
                      audioService.setAutoPlay(false);

                      Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                      startService(stopIntent);
                  }
                  break;

              case 18:
                  // Reset the playback position
                  if (audioService != null && playlist != null) {
                      // For the playing row, playback seeks to 0 and the cached resume position is
                      // cleared. For any other row only the cached position is cleared, which
                      // needs the bound cache service. The list redraws only when something
                      // changed.
                      boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId);
                      boolean playlistChanged = false;

                      if (currentTrack) {
                          audioService.startIndex = 0;
                          audioService.setAutoPlay(false);
                          audioService.seekTo(0);

                          if (audioCacheService != null) {
                              audioCacheService.setPosition(playlist.getUri(menuItemId), 0);
                          }

                          playlistChanged = true;
                      }
                      else {
                          if (audioCacheService != null) {
                              audioCacheService.setPosition(playlist.getUri(menuItemId), 0);
                              playlistChanged = true;
                          }
                      }

                      if (playlistChanged) {
                          RecyclerView.Adapter adapter = recyclerView.getAdapter();
                          if (adapter != null)
                              adapter.notifyDataSetChanged();
                      }
                  }
                  break;

              case 19:
                  // Delete the downloaded file
                  if (playlist != null) {
                      audioItem = playlist.getItem(menuItemId);
                      if (audioItem != null) {
                          // Deletes through the bound service, or through a DELETE intent to the
                          // cache service when it is not bound.
                          if (audioCacheService != null) {
                              audioCacheService.deleteCachedFile(audioItem.uri);
                          }
                          else {
                              Intent deleteIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                              deleteIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
                              startService(deleteIntent);
                          }
                      }
                  }
                  break;

              default:
                  // Unknown groups return the base-class result directly, skipping handled = true.
                  return super.onContextItemSelected(item);
          }

          // Every known group reports handled, even when its flag or a null playlist meant nothing
          // was done.
          handled = true;
      }
      else {
          handled = super.onContextItemSelected(item);
      }

      return handled;
  }

    /* ############################################################################ */
    /* PlaylistAdapter listener routines */
    /* ############################################################################ */

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // Each entry carries the row position as its item id and the action as its group, so
        // onContextItemSelected can find the row again. An invalid position adds no entries, and a
        // null item gets the generic title and no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)  {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching setAsRingtone's refusal on
            // devices without one.
            if (ringtoneAllowed && isMobileNetwork())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // A negative position, such as a tap on a row that is no longer bound, is ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Helper method that produces "<track name> (<artist name>, <album name>, <year name>)"
    private String getNowPlayingText(AudioItem audioItem)
    {
        // For example, title "Song" with artist "Band" and album "Live" gives "Song (Band, Live)",
        // and album only gives "Song (Live)". A shareable item adds a space and its URI, and an
        // item without a title falls back to its URI. A non-empty result goes through
        // R.string.listening_to.
        String nowPlaying = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlaying = audioItem.title;
                // With no artist, album or year the title stands alone: "Song". Year alone gives
                // "Song (1999)", and artist with year gives "Song (Band, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum)
                            nowPlaying += (", " + album);
                        if (hasYear)
                            nowPlaying += (", " + year);
                    }
                    else if (hasAlbum) {
                        nowPlaying += (album);
                        if (hasYear)
                            nowPlaying += (", " + year);
                    }
                    else if (hasYear) {
                        nowPlaying += (year);
                    }

                    nowPlaying += ")";
                }

                if (audioItem.showsUri())
                    nowPlaying += (" " + audioItem.uri);
            } else {
                // A missing title with an empty URI leaves the text empty, and then the method
                // returns "" rather than a formatted string.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        // Callers get the listening_to wrapping already applied and must not format the text
        // again.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

  // Toggles the visibility of the current time while paused.
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
  {
      @Override
      public void run()
      {
          // blinkVisible starts false, so the first tick hides the time and the next shows it.
          // Callers that stop the timer set the view VISIBLE themselves, because it may stop while
          // hidden.
          if (currentTimeView != null) {
              if (blinkVisible)
                  currentTimeView.setVisibility(View.VISIBLE);
              else
                  currentTimeView.setVisibility(View.INVISIBLE);

              // Invert for the next run
              blinkVisible = !blinkVisible;
          }
      }
  });

  private Runnable seekUpdater = new Runnable()
  {
      @Override
      public void run()
      {
          // Reschedules itself every 1000 ms only while the service reports playing, so the chain
          // ends by itself on pause or stop and updateSeekBar restarts it.
          if (audioService != null) {
              if (seekBar != null) {
                  int playerPosition = audioService.getPosition();
                  // -1 means the player has no position yet, and the time shows 0:00.
                  if (playerPosition != -1) {
                      seekBar.setProgress(playerPosition);
                      setCurrentTimeText(TimeFormatter.format(playerPosition));
                  }
                  else {
                      seekBar.setProgress(playerPosition);
                      setCurrentTimeText("0:00");
                  }

                  if (audioService.isPlaying())
                      seekBar.postDelayed(seekUpdater, 1000);
              }
          }
      }
  };

  @Override
  public void onClick(View v)
  {
      if (v != null) {
          int id = v.getId();

          // Play hands the current list to the service and asks it to start at the list's current
          // index. The index is 0 only when there is no list, so a list without a current track
          // sends whatever getCurrentIndex returns.
          if (id == R.id.play) {
              if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;

                  Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                  int currentPlaylistIndex = 0;
                  if (playlist != null)
                      currentPlaylistIndex = playlist.getCurrentIndex();
                  playIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", currentPlaylistIndex);
                  // PLAYER_TYPE 0 matches the value onStart puts on its bind intent.
                  playIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                  startService(playIntent);

                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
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
              // When the service plays this list, previous and next go to the service. Otherwise
              // only the highlighted row moves, without starting playback.
              if (isPlayingCurrentPlaylist()) {
                  Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                  startService(backIntent);
              } else {
                  // Move to the previous track in the playlist
                  if (playlist != null) {
                      playlist.previous();
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null)
                          adapter.notifyDataSetChanged();
                  } else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
              }
          } else if (id == R.id.next) {
              if (isPlayingCurrentPlaylist()) {
                  Intent forwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(forwardIntent);
              } else {
                  // Move to the next track in the playlist
                  if (playlist != null) {
                      playlist.advance(Playlist.AdvanceReason.MANUAL);
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null)
                          adapter.notifyDataSetChanged();
                  } else {
                      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
              }
          } else if (id == R.id.indicator_shuffle) {
              Playlist.ShuffleMode shuffleMode = getShuffleMode();

              // The button toggles between the two modes and toasts the new state.
              if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
              else
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          } else if (id == R.id.indicator_repeat) {
              Playlist.RepeatMode repeatMode = getRepeatMode();

              // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
      }
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
      // Saves what onCreate needs to rebuild the track info dialog and the refresh state after a
      // rotation.
      super.onSaveInstanceState(outState);

      // The pending item is saved only when present, so onCreate reads null back and does not
      // restart a fetch.
      if (gettingTrackInfo != null)
          outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      // The scroll offset is read from the live view only while the dialog is showing; otherwise
      // the last stored value is saved.
      if (showingTrackInfo && trackInfoView != null) {
          View scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
              trackInfoScrollY = scrollView.getScrollY();
              outState.putInt("TrackInfoScrollY", trackInfoScrollY);
          }
      }

      outState.putString("TrackInfoTitle",        trackInfoTitle);
      outState.putString("TrackInfoAlbum",        trackInfoAlbum);
      outState.putString("TrackInfoArtist",       trackInfoArtist);
      outState.putString("TrackInfoYear",         trackInfoYear);
      outState.putString("TrackInfoShoutcast",    trackInfoShoutcast);
      outState.putString("TrackInfoDescription",  trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
  }

    // Other methods

    private void setAsRingtone(int position, int type)
    {
        // setAsRingtone needs mounted external storage, a list, a valid item and a non-live track,
        // and type 1 also needs a phone radio. Each failure shows a toast. Type is 1, 2 or 4, as
        // getRingtoneTypeName expects.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the selected item
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isMobileNetwork() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Set ringtone
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrackAt(int playlistIndex)
    {
        // The index is set first so the adapter highlights the row even when the service is not
        // available.
        if (playlist != null)
            playlist.setCurrentIndex(playlistIndex);

        AudioItem audioItem = null;
        // The item is looked up through the adapter, so nothing plays before refreshPlaylistView
        // has set one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(playlistIndex);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", playlistIndex);
                startService(playIntent);

                // Clearing the cached title view makes updateSeekBar set the title again, because
                // it writes the title only when this field is null.
                trackTitleView = null;

                // When not yet bound, the play intent doubles as the bind intent and
                // onServiceConnected refreshes the UI; when bound, the seek bar is refreshed
                // straight away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no gradient colour, and then the toolbar theme's text colour becomes primaryColor.
     * The accent colour is derived from the theme and primary colour, or equals primary when the
     * theme attribute does not resolve. Play, pause, prev, next, the title and the times use
     * primaryColor; shuffle and repeat use accentColor.
     */
    private void applyThemeColors(int gradientEndColor)
    {
        // If a gradient color was supplied, use that instead of the theme's color
        if (gradientEndColor == -1) {
            // resolveResourceId returns 0 when the attribute is not set, and then the current
            // colour is kept.
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, id));
        }
        else {
            primaryColor = gradientEndColor;
        }

        // Set the accent color
        accentColor = primaryColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, id), primaryColor);

        // Color the music controls
        ImageView bottomColorView = (ImageView) findViewById(R.id.play);
        if (bottomColorView != null)
            bottomColorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        bottomColorView = (ImageView) findViewById(R.id.pause);
        if (bottomColorView != null)
            bottomColorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView bottomTextView = (TextView) findViewById(R.id.track_title);
        if (bottomTextView != null)
            bottomTextView.setTextColor(primaryColor);
        bottomTextView = (TextView) findViewById(R.id.time_current);
        if (bottomTextView != null)
            bottomTextView.setTextColor(primaryColor);
        bottomColorView = (ImageView) findViewById(R.id.prev);
        if (bottomColorView != null)
            bottomColorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        bottomColorView = (ImageView) findViewById(R.id.next);
        if (bottomColorView != null)
            bottomColorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        bottomColorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (bottomColorView != null)
            bottomColorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        bottomColorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (bottomColorView != null)
            bottomColorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        bottomTextView = (TextView) findViewById(R.id.time_total);
        if (bottomTextView != null)
            bottomTextView.setTextColor(primaryColor);
    }

    // Index - On create
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires listeners, builds the list, restores rotation state,
        // chooses between the manager and resource-array load paths, then routes volume keys,
        // loads the ad and applies theme colours.
        super.onCreate(savedInstanceState);

    // Set the toolbar title
    setToolbarTitle(R.string.Audio248037_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is swapped for the music controls layout. With NO_ID as the inflated id,
            // the inflated root keeps the id from its own layout instead of taking the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View currentView = stub.inflate();
            if (currentView == null)
                stub.setVisibility(View.GONE);
        }

        // Set up the control buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null)
            backButton.setOnClickListener(this);

        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null)
            forwardButton.setOnClickListener(this);

        // Set up the shuffle and repeat buttons
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
            indicatorButton.setOnClickListener(this);

        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null)
            indicatorButton.setOnClickListener(this);

    // Initialize the list view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes never resize the RecyclerView, so it can skip relayout on adapter updates.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean loadingMetadata = false;

    // Restore values from a previous instance, especially a rotation event
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            // True when a track info fetch was pending or its dialog was open before the rotation;
            // it affects the maxAge passed to loadPlaylist below.
            loadingMetadata = gettingTrackInfo != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title goes back on screen before any service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

  // Clear certain transient properties
  refreshOnResume = false;

    // Load the playlist
  if (!Audio248037_PlaylistManager.isLoadingOrExpanding(this)) {
      // Check if this playlist should be expandable
      playlistExpandable = Playlist.isExpandable(this,
              R.array.Audio248037_track_types,
              R.array.Audio248037_track_files);

      // An expandable list is loaded through the manager: with maxAge 0 while track info is being
      // restored, otherwise one day. A fixed list is built right here from the four resource
      // arrays and shown at once.
      if (playlistExpandable) {
          needRefreshAction = true;

          // Load the playlist through the playlist manager
          if (showingTrackInfo || loadingMetadata)
              loadPlaylist(0);
          else
              loadPlaylist(24 * 60 * 60 * 1000L);
      }
      else {
          // Build the playlist from the resource arrays
          Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
          // The same id string as in expandPlaylist, so both load paths give the list the same id.
          playlistBuilder.id = "Audio248037/playlist_728585_634419_248037";
          playlistBuilder = playlistBuilder.fromResources(this,
                          R.array.Audio248037_track_files, R.array.Audio248037_track_titles,
                          R.array.Audio248037_track_descriptions, R.array.Audio248037_track_types);
          playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
          playlistBuilder.shuffleMode = getShuffleMode();
          playlistBuilder.repeatMode = getRepeatMode();
          playlistBuilder.ownerClassName = getClass().getName();
          playlist = playlistBuilder.build();

          refreshPlaylistView();
      }
  }
  else {
      // The playlist manager is already loading or expanding; don't recheck on a rotation.
      if (savedInstanceState == null) {
          // The manager is already busy and its broadcast will supply the list. On a fresh start
          // the flags are computed here; after a rotation they came from the bundle.
          needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio248037_track_types, R.array.Audio248037_track_files);
      }

      // With the menu not built yet, this only sets startProgressWhenReady, and
      // onCreateOptionsMenu starts the spinner later.
      if (Audio248037_PlaylistManager.isExpanding(this))
          startRefreshAnimation();

  }

      // Makes the hardware volume keys adjust the music stream on this screen even when nothing is
      // playing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up the ad layout
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();

        // -1 stands for no gradient colour, the same convention onToolbarSwatchReady passes on.
        applyThemeColors(-1);
    }

  private void setTrackTitle(String trackTitle)
  {
      // statusText is updated even when the view is missing, so the title still survives a
      // rotation.
      statusText = trackTitle;

      if (trackTitleView == null)
          trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
          trackTitleView.setText(trackTitle);
  }

  private void setTotalTimeText(String text)
  {
      if (totalTimeView == null)
          totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
          totalTimeView.setText(text);
  }

  private void setCurrentTimeText(String text)
  {
      // The view is looked up once and cached; setTotalTimeText caches its view the same way.
      if (currentTimeView == null)
          currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
          currentTimeView.setText(text);
  }

    private void startRefreshAnimation()
    {
    // The refresh_progress layout replaces the refresh icon as an action view. Without the menu
    // item the request is only recorded, saved with the instance state, and carried out in
    // onCreateOptionsMenu.
    if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        startProgressWhenReady = false;
    }
    else
        startProgressWhenReady = true;
  }

  void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    // The flag is cleared even without a menu item, cancelling a start that was still pending.
    startProgressWhenReady = false;
  }

    // Index - On retain custom non-configuration instance
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isNewHtml(String html)
    {
        // A null URI is never new. A URI equal to lastBadHtml is not new, so dialog 3 shows it
        // without stream metadata.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the saved player type
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent dummyIntent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
            dummyIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
            bindService(dummyIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service only if no cache connection is held; onServiceDisconnected and
        // onStop clear the marker.
        if (pendingCacheItem == null) {
            pendingCacheItem = cacheConnection;
            bindService(new Intent(this, AudioCacheService.class), pendingCacheItem, Context.BIND_AUTO_CREATE);
        }

    // Register for broadcasts
    IntentFilter filter;

    // Register to receive playback status broadcasts
    if (audioServiceReceiver == null) {
      filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
      filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
      filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
      filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
          registerReceiver(audioServiceReceiver, filter);
    }

    // Register to receive ringtone broadcasts
    if (setRingtoneReceiver == null) {
      filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
          registerReceiver(setRingtoneReceiver, filter);
    }

    // Register to receive playlist manager broadcasts
    if (playlistManagerReceiver == null) {
      filter = new IntentFilter("com.garrotro.bonjovi.Audio248037.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.garrotro.bonjovi.Audio248037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.garrotro.bonjovi.Audio248037.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.garrotro.bonjovi.Audio248037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.garrotro.bonjovi.Audio248037.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
          registerReceiver(playlistManagerReceiver, filter);
    }

    // Update the UI
    updateSeekBar();
    }

    private void updateSeekBar()
    {
        // Looked up afresh each call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this activity's list; otherwise it
            // is disabled and left as it was.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set up the seekbar for the new duration
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int playerPosition = audioService.getPosition();
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText(TimeFormatter.format(playerPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int playerDuration = audioService.getDuration();
                    // -1 means the duration is unknown, and the total then shows 0:00.
                    if (playerDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(playerDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second seekUpdater chain while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else {
                    // Reset the seekbar
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call, so only one seek handler is
                // active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser filters out the setProgress calls made by the receiver and
                        // seekUpdater, so only drags seek. Whether this list is playing is checked
                        // again when the user drags, since that can change after the listener was
                        // set.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

  /**
   * Shows either the Play or the Pause button. Pause is shown only while this activity's playlist is playing.
   *
   * @param isPlaying True if an item is playing.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
      // For example, a service playing another screen's list still shows Play here.
      isPlaying = isPlaying && isPlayingCurrentPlaylist();

      if (playButton == null)
          playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
          if (isPlaying)
              playButton.setVisibility(View.GONE);
          else
              playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
          pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
          if (isPlaying)
              pauseButton.setVisibility(View.VISIBLE);
          else
              pauseButton.setVisibility(View.GONE);
      }
  }

  @Override
  protected void onToolbarSwatchReady(int color, int gradientEndColor)
  {
      // Set the background color of the music controls
      if (color != -1) {
          toolbarColor = color;
          LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
          if (layout != null)
              layout.setBackgroundColor(toolbarColor);
      }

      applyThemeColors(gradientEndColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

    // Index - On stop
    @Override
    protected void onStop()
    {
        // Saves before anything is unbound. An expandable list is written unless the manager is
        // already saving or expanding. Then the sync task, both service connections and the three
        // receivers are released.
        super.onStop();

    if (playlistExpandable && !Audio248037_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();

    // Stop the background cache maintenance task after saving the playlist state
    if (cacheSyncTask != null) {
    	// Cancelling with interruption makes the sync loop's isCancelled check end it early, and
    	// onPostExecute then skips the list refresh.
    	cacheSyncTask.cancel(true);
    	cacheSyncTask = null;
    }

    // Unbind from the playback service
    if (serviceBound || serviceBinding) {
        // Unbinds even when only a bind was started, since serviceBinding covers a connection that
        // has not been delivered yet.
        unbindService(playbackConnection);
        serviceBound = false;
        serviceBinding = false;
   }
    if (pendingCacheItem != null) {
        unbindService(pendingCacheItem);
        pendingCacheItem = null;
        cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
        unregisterReceiver(setRingtoneReceiver);
        setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
        unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    // Clearing the cached views makes updateSeekBar and setTrackTitle look them up again after a
    // restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy()
  {
      super.onDestroy();

      // A running metadata task is cancelled so it cannot report into a destroyed activity.
      if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
      }

      gettingTrackInfo = null;
      audioService = null;
      // Stops the blink timer so it does not keep toggling a view that belongs to a destroyed
      // activity.
      if (blinkHandler != null) {
        blinkHandler.stop();
      }
  }

  @Override
  protected void onPause()
  {
      super.onPause();

      // Records the list scroll on every pause, so returning to the screen scrolls back to the
      // same row.
      savePlaylistState();

      retainingInstance = false;
  }

  @Override
  protected void onRestart()
  {
      super.onRestart();

    // Only expandable lists are refreshed when returning to the screen. The manager's stored
    // status decides: EXPANDED expands again, SAVED reloads with a one-day age limit, and any
    // other status does nothing.
    if (playlistExpandable) {
        AdHelper.refresh();

        // Reload or re-expand the playlist depending on its stored status
        PlaylistStatus status = Audio248037_PlaylistManager.getStoredStatus(this);

        if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else if (status == PlaylistStatus.SAVED)
            loadPlaylist(24 * 60 * 60 * 1000L);
    }
  }

    // Index - On resume
    @Override
    protected void onResume()
    {
        super.onResume();
    }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
      // OK and Cancel share one click listener, which tells them apart by the button id; the
      // cancel listener covers back and taps outside the dialog.
      new android.support.v7.app.AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, clickListener)
              .setNegativeButton(android.R.string.cancel, clickListener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
  }

  private void showToast(String message)
  {
      // One Toast is reused, so quick taps on the indicator buttons replace the message instead of
      // queueing several.
      if (message != null && message.length() > 0) {
          if (toast == null)
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          if (toast != null) {
              toast.setText(message);
              toast.show();
          }
      }
  }

  private Toast toast = null;

  // Synchronizes the cache item states with the playlist and the playback service.
  final class CacheSyncTask extends AsyncTask
  {
      /**
       * Set by cacheConnection before execute; the task reads the activity's fields through it.
       */
      Audio248037 activity;

      @Override
      protected final Object doInBackground(Object... args)
      {
      	boolean cacheSyncRequired;

      	// The fields are copied into locals once, so a service unbinding mid-loop does not switch
      	// references partway through.
      	Playlist playlist = activity.playlist;
      	AudioCacheService audioCacheService = activity.audioCacheService;
      	AudioService audioService = activity.audioService;
      	if (playlist != null && audioCacheService != null) {
          // deleteAfterPlay comes from CachePreferences.isCachingEnabled and queueItems from
          // isAutoDownloadEnabled.
          boolean deleteAfterPlay = CachePreferences.isCachingEnabled();
          boolean queueItems      = CachePreferences.isAutoDownloadEnabled();

          if (audioService != null) {
              // currentTrack is AudioItem.empty() when the service plays another list; currentItem
              // is only used together with playingCurrentPlaylist.
              boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
              AudioItem currentTrack = null;
              if (playingCurrentPlaylist)
                  currentTrack = audioService.getCurrentItem();
              else
                  currentTrack = AudioItem.empty();

              int count = playlist.size();
          	  cacheSyncRequired = false;
              // The loop stops at the first isCancelled check after onStop cancels the task.
              for (int i = 0; i < count && !isCancelled(); i++) {
              	AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null) {
                    String uri = audioItem.uri;
                    boolean currentItem = audioItem.isSameAs(currentTrack);

                    if (audioCacheService.contains(uri)) {
                        CacheItem cacheItem = audioCacheService.getItem(uri);

                        // Mark downloaded items as not downloaded unless their file can be kept
                        if (cacheItem.cached && !(deleteAfterPlay && activity.isDownloadedFilePresent(uri))) {
                            audioCacheService.setFlag(uri, false);

                            cacheSyncRequired = true;
                        }

                        CacheItem.CacheItemStatus cacheState = cacheItem.state;

                        // Start downloading queued items
                        if (queueItems && cacheState == CacheItem.CacheItemStatus.QUEUED) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                        }
                        else if ((cacheState == CacheItem.CacheItemStatus.PLAYING || cacheState == CacheItem.CacheItemStatus.STREAMING)
                                && (!playingCurrentPlaylist || !currentItem)) {
                            // Stop items that are no longer the current item of the current playlist
                            audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);

                            cacheSyncRequired = true;
                        }
                    }

                    // The current track of the playing list gets STREAMING, PLAYING or PAUSED
                    // whether or not it was in the cache. Other playing or streaming cache items
                    // were set to STOPPED above.
                    if (playingCurrentPlaylist && currentItem) {
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                cacheSyncRequired = true;
                            }
                            else {
                                audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                cacheSyncRequired = true;
                            }
                        }
                        else if (audioService.isPaused()) {
                            audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                            cacheSyncRequired = true;
                        }
                    }
                }
              }
          }
          else {
              // With no playback service, only the cached flags are reconciled.
              int count = playlist.size();
          	  cacheSyncRequired = false;
              for (int i = 0; i < count && !isCancelled(); i++) {
              	AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null) {
                    String uri = audioItem.uri;

                    if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).cached
                            && !(deleteAfterPlay && activity.isDownloadedFilePresent(uri))) {
                        audioCacheService.setFlag(uri, false);

                        cacheSyncRequired = true;
                    }
                }
              }
          }
        }
        else {
            if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            // Without a playlist or a bound cache service nothing is checked and the list is not
            // redrawn.
            cacheSyncRequired = false;
        }

        return new Boolean(cacheSyncRequired);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // Runs on the UI thread. Rows redraw only when the task was not cancelled and
        // doInBackground reported a change.
        Boolean modified = (Boolean) result;

        // Refresh the list
        if (!isCancelled() && modified && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
  }
}
