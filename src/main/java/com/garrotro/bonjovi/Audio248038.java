/*
 * Runs a track-list screen: a RecyclerView shows a Playlist, and a control bar with play, pause,
 * previous, next, shuffle, repeat and a seek bar drives an AudioService that is bound in onStart
 * and unbound in onStop. Commands go out as intents built from the service's action strings, and
 * state comes back as broadcasts that inner receivers turn into title, seek bar, time label and
 * row updates. The playlist is built from resource arrays or, when expandable, loaded, expanded
 * and saved by Audio248038_PlaylistManager, then reconciled with the service's list. A bound
 * AudioCacheService and a background task keep cache status matched to files on disk.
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

/**
 * Acts as the click listener for the control bar buttons and as the row-click and context-menu
 * listener that PlaylistAdapter calls back. Most of its state is plain fields that lifecycle
 * callbacks, broadcast receivers and the background cache task all read, so most methods check for
 * null before using a view or a service.
 */
public class Audio248038
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be reached, using the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    static private boolean enabled = true;

    /**
     * Passed to ResourceHelper.getName to build the fallback "listening to" share text when no
     * track label can be built. It is not changed anywhere in this class.
     */
    int titleIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * the flag. onCreate resets it to false, so it does not carry over from an earlier instance.
     */
    private boolean awaitingPlaylistRefresh = false;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance = false;
    /**
     * The refresh action item; it exists only after onCreateOptionsMenu runs and only while
     * needRefreshAction is true, so showRefreshAction and hideRefreshAction both check it for
     * null.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * Remembers a spinner request that came in before the options menu existed;
     * onCreateOptionsMenu reads it and shows the spinner once the item is available. It is also
     * saved in the instance-state bundle.
     */
    private boolean startProgressWhenReady = false;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; it decides
     * whether the playlist is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable = false;
    /**
     * Controls whether the refresh item stays in the options menu. It is set whenever the playlist
     * is expandable and is restored from the bundle.
     */
    private boolean needRefreshAction = false;
    /**
     * True while the track-info dialog (id 2) is open. Its OK button and cancel both clear it, and
     * onCreate skips the normal one-day playlist load when it comes back true from the bundle.
     */
    boolean showingTrackInfo = false;
    /**
     * The inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView = null;
    /**
     * Text shown in the track-info dialog rows. Each row is hidden when its string is null or
     * empty, and all of these strings survive rotation through the instance-state bundle.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * Vertical scroll offset of the description area. onPrepareDialog restores it after layout,
     * and it is captured again in onSaveInstanceState.
     */
    int trackInfoScrollY = 0;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. A non-null
     * value also stops onCreate from running the normal playlist load, and it is saved as the
     * "GettingTrackInfo" parcelable.
     */
    AudioItem pendingTrackItem = null;
    /**
     * The running info-fetch AsyncTask. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask = null;
    /**
     * The sound-setting request waiting on a permission: type 1 is ringtone, 2 is notification, 3
     * is alarm, and the item is the playlist index. Both fields go back to -1 once the request is
     * finished or refused.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private Playlist playlist = null;
    /**
     * Non-null from the moment the cache service bind is requested until onStop or a disconnect.
     * onStart checks it so that it does not bind twice.
     */
    private ServiceConnection cacheConnectionState = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    private SeekBar seekBar = null;
    private TextView currentTimeView = null;
    private TextView totalTimeView = null;
    private TextView trackTitleView = null;
    private int toolbarColor;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * The last stream URL held as bad. It is read back from the bundle under "LastBad7Html", and
     * isNewBadHtml compares it with a stream's URL to decide whether metadata is fetched. It is
     * volatile so that reads from other threads see the current value.
     */
    volatile String lastBadHtml = null;
    /**
     * The last text given to setTrackTitle. It is kept so the title can be restored after rotation
     * and compared with the "no track" string.
     */
    private String statusText = null;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerTypeObject = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private AudioService audioService = null;
    private AudioCacheService audioCacheService = null;
    private Audio248038.AudioServiceReceiver audioServiceReceiver = null;
    private Audio248038.SetRingtoneReceiver ringtoneReceiver = null;
    /**
     * Tint colors for the control bar. applyToolbarColors replaces them with theme or palette
     * colors; active tints show an enabled mode and inactive tints a disabled one.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested is true from the bindService call onward, and serviceBound only once
     * onServiceConnected has run. onStop unbinds when either one is set, so a bind that is still
     * pending is also released.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound = false;
    /**
     * These flags decide which context-menu entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on them. Ringtone, notification and alarm start disabled; sharing
     * starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareEnabled = true;
    /**
     * The next visibility that the blink runnable gives the current-time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    private Audio248038.PlaylistCacheSyncTask cacheSyncTask = null;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. Work
     * posted from task callbacks therefore touches views on that thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;    // display rotation value, or -1 if unknown

    /**
     * Builds the share text for a track: the title, then any present album, artist and year in
     * parentheses, then the URI if the item shows it. When the title is empty, the URI alone is
     * used. For example, title "Song", album "Live", no artist and year "1999" give "Song (Live,
     * 1999)". A null item yields an empty string.
     */
    private String buildTrackLabel(AudioItem ai)
    {
        String text = "";

        if (ai != null)
        {
            text = ai.title;
            if (text != null && text.length() > 0)
            {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part lists only the fields that are present, in album, artist,
                // year order and separated by commas, so artist plus year alone gives "(Artist,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                          text += ", " + artist;

                        if (hasYear)
                          text += ", " + year;
                    } else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                          text += ", " + year;
                    } else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }

                // The URI is added after the title here. In the no-title branch below, the URI
                // becomes the whole label.
                if (ai.showsUri())
                {
                    if (text.length() > 0)
                      text += " ";
                    text += ai.uri;
                }
            } else
              text = (ai.uri != null && ai.uri.length() > 0 ? ai.uri : "");
        }

        // The text is wrapped in the listening_to format unless it is empty.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

        return text;
    }

    /**
     * Runs the ringtone, notification or alarm action once WRITE_EXTERNAL_STORAGE is granted, and
     * asks for it when it is not. If the user refused before, a confirm dialog explains the
     * request first. If the permission is already granted, the action runs at once.
     */
    private void requestPermissionForType(int type, int menuId)
    {
        // The request is stored before anything else because the permission result comes back
        // later in onRequestPermissionsResult, which reads the item index from these fields.
        pendingPermissionType = type;
        pendingPermissionItem = menuId;
        int hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission
            (
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            );

        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // True after an earlier refusal; the request is then made only after the user confirms
            // the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                (
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ))
            {

                showConfirmDialog
                    (
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface d, int button)
                            {
                                switch (button)
                                {
                                    // Cancel, back, or any other button drops the pending request,
                                    // so a later onActivityResult does not replay it.
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;

                                    case Dialog.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult can map 1, 2 or 3 back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions
                                            (
                                                Audio248038.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType
                                            );
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                    );
            } else
            {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions
                    (
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type
                    );
            }
        } else
        {
            // permission is granted
            switch (type)
            {
                // With the permission already held, the type maps straight to a RingtoneManager
                // constant. A type other than 1 to 3 does nothing here, but it still clears the
                // pending fields below.
                case 1:
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending request is cleared after the immediate action, because no permission
            // result will arrive for it.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks Audio248038_PlaylistManager to load the saved playlist JSON. maxAgeMillisecs is passed
     * through as an extra; onCreate and onRestart give one day (86,400,000 ms) or 0.
     * PlaylistManagerReceiver handles the LOADED, NOT_LOADED and ERROR broadcasts for this action.
     */
    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        Intent intent = new Intent
            (
                "com.garrotro.bonjovi.Audio248038.PlaylistManager.action.LOAD",
                null,
                this,
                Audio248038_PlaylistManager.class
            );
        intent.putExtra
            (
                "com.garrotro.bonjovi.PlaylistManager.extra.FILENAME",
                "Audio248038_playlist.json"
            );
        intent.putExtra
            (
                "com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs
            );
        startService(intent);
    }

    /**
     * Fills the track-info fields and opens dialog 2, closing the progress dialog first. The work
     * is posted to mainHandler, so callers on other threads do not touch dialogs directly. The
     * task and pending item are cleared at once, so a rotation from here on does not restart the
     * fetch.
     */
    void showTrackInfo
        (
            final AudioItem item,
            final TrackInfo2 ti
        )
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
        {
            mainHandler.post
            (
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);

                            String eol = System.getProperty("line.separator");
                            // Identity comparison with the empty sentinel: without real info, only
                            // the playlist title is shown and the stream-status row is left empty,
                            // which hides it.
                            if (ti == null || ti == TrackInfo2.empty())
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else
                            {
                                String title = ti.getSongTitle();

                                // A song title from the stream goes under the item title after a
                                // blank line. For example, "Radio One" and "Track X" become "Radio
                                // One", an empty line, then "Track X".
                                if (title.length() > 0)
                                  trackInfoTitle = item.title + eol + eol + title;
                                else
                                  trackInfoTitle = item.title;

                                // Any non-zero status counts as online. The current-listeners line
                                // takes two numbers, current and unique (e.g. 12 and 10). The
                                // other lines take one number each.
                                String status = (ti.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                status += eol;

                                status += getString
                                (
                                    R.string.metadata_current_listeners,
                                    ti.currentListeners,
                                    ti.uniqueListeners
                                );
                                status += eol;
                                status += getString
                                (
                                    R.string.metadata_peak_listeners,
                                    ti.peakListeners
                                );
                                status += eol;
                                status += getString
                                (
                                    R.string.metadata_max_listeners,
                                    ti.maxListeners
                                );
                                status += eol;
                                status += getString
                                (
                                    R.string.metadata_bitrate,
                                    ti.bitrate
                                );
                                trackInfoShoutcast = status;
                            }

                            // Artist, album and year are always blank on this path, so
                            // onPrepareDialog hides those three rows. The description comes from
                            // the playlist item.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // A fresh dialog opens scrolled to the top. Only a saved bundle value
                            // carries a non-zero offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the message if one is given.
     * Choosing SHUFFLE reshuffles each list every time it is picked.
     */
    private void setCurrentPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
              playlist.shuffle();
        }
        if (audioService != null)
        {
            Playlist p = audioService.getPlaylist();
            if (p != null)
            {
                p.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE)
                {
                    // When the service's list is absent from this activity, or isIdentical does
                    // not report it as the activity's own list, it is shuffled separately;
                    // otherwise the shuffle done above is not repeated.
                    if (playlist == null || !p.isIdentical(playlist))
                      p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Shuffle and repeat choices live in the named preferences file
        // "com.garrotro.bonjovi.AudioActivity". This is separate from this activity's
        // getPreferences file, which holds the list position and playback state.
        SharedPreferences settings = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {

            // commit() writes synchronously, so getPlaylistModeSetting reads the new value
            // straight afterwards, for example when onClick toggles the mode again.
            SharedPreferences.Editor spe = settings.edit();
            if (spe != null)
            {
                spe.putString("PLAYLIST_MODE", mode.name());
                spe.commit();
            }
        }

        // Options-menu callers pass null and get no toast; the toolbar indicator buttons pass a
        // message.
        if (message != null && message.length() > 0)
          showToast(message);
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and use the inactive tint. SHUFFLE
     * keeps the current drawable and switches to the active tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        final ImageButton b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, updates the indicator,
     * and persists the mode name under REPEAT_MODE in the shared preferences file that
     * getRepeatModeSetting reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
          audioService.setRepeatMode(mode);

        if (playlist != null)
          playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor spe = settings.edit();
            if (spe != null)
            {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }

        if (message != null && message.length() > 0)
          showToast(message);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF, ALL_TRACKS and unknown values use the plain
     * repeat icon, and only OFF and unknown values get the inactive tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        final ImageView b = (ImageView) findViewById(R.id.indicator_repeat);
        if (b != null)
        {
            switch (mode)
            {
                case OFF:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    b.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    b.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    b.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener receives both buttons and tells them apart by the button constant. Dismissing
     * the dialog with back goes to the cancel listener instead.
     */
    private void showConfirmDialog
        (
            String title,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
        )
    {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible at a time. Pause shows only when show is true and
     * the service is running this activity's playlist; for example, show true while the service
     * plays another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        boolean isThisPlaylist = (show && isPlayingCurrentPlaylist());

        if (playButton == null)
          playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isThisPlaylist)
              playButton.setVisibility(View.GONE);
            else
              playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
          pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isThisPlaylist)
              pauseButton.setVisibility(View.VISIBLE);
            else
              pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml, and false for null or for the
     * remembered URL. onPrepareDialog uses it to skip the metadata fetch for a remembered stream.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean result = false;
        if (url != null)
        {
            if (!url.equals(lastBadHtml))
              result = true;
        }

        return result;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and then has its text replaced, so
            // repeated messages reuse one toast.
            if (toast == null)
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when the app lacks system-settings write access. After confirmation it opens the system
     * screen for this package with request code 50, and onActivityResult continues with
     * requestPermissionForType using the stored pending values.
     */
    private void requestWriteSettingsPermission(int type, int menuId)
    {
        pendingPermissionType = type;
        pendingPermissionItem = menuId;
        showConfirmDialog
            (
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface d, int button)
                    {
                        switch (button)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface d)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
            );
    }

    /**
     * The view is looked up lazily and cached. onStop does not reset this cache, unlike the cached
     * title view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
          totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
          totalTimeView.setText(text);
    }

    /**
     * Tints the control bar. A swatch title color of -1 means no palette color, and the active
     * tint then falls back to the toolbar theme's text color. The inactive tint is the theme's
     * secondary color derived from the active one, or the active color itself when there is no
     * toolbar theme.
     */
    private void applyToolbarColors(int swatchTitleColor)
    {
        if (swatchTitleColor == -1)
        {
            int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolBarTheme != 0)
              activeIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolBarTheme));
        } else
        {
            activeIconColor = swatchTitleColor;
        }
        // Without a toolbar theme, the inactive tint stays equal to the active one, so mode
        // indicators look the same when on and off.
        inactiveIconColor = activeIconColor;

        int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolBarTheme != 0)
          inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolBarTheme), activeIconColor);

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
          iv.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
          iv.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
          textView.setTextColor(activeIconColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
          textView.setTextColor(activeIconColor);

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
          iv.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
          iv.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; the indicator updaters apply the active
        // tint when a mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
          iv.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
          iv.setColorFilter(inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
          textView.setTextColor(activeIconColor);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not being set on a device without a phone
     * radio. Any failure shows a long toast. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type. type must be one of the three RingtoneManager constants, since
     * getSoundTypeName throws for other values.
     */
    private void setAsRingtoneOrSound(int menuId, int type)
    {
        boolean externalStorageWritable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
          externalStorageWritable = true;
        if (externalStorageWritable)
        {
            if (playlist != null)
            {
                AudioItem ai = null;
                if (playlist.isValidIndex(menuId))
                  ai = playlist.getItem(menuId);
                if (ai != null)
                {
                    if (ai.type.isLiveStream())
                    {
                        Toast.makeText
                            (
                                    this,
                                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                    Toast.LENGTH_LONG
                            ).show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Reached only for TYPE_RINGTONE when hasCellularRadio reports
                        // PHONE_TYPE_NONE. Notification and alarm sounds are still allowed on such
                        // devices.
                        Toast.makeText
                            (
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                    } else
                    {
                        // The folder is sent along with the item, which lets the service resolve
                        // an item's relative URI the way onPrepareDialog does for assets.
                        Intent srs = new Intent
                            (
                                this,
                                SetRingtoneService.class
                            );
                        srs.putExtra
                            (
                                "com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM",
                                ai
                            );
                        srs.putExtra
                            (
                                "com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                            );
                        srs.putExtra
                            (
                                "com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE",
                                type
                            );
                        startService(srs);
                    }
                } else
                {
                    Toast.makeText
                        (
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                        ).show();
                }
            } else
            {
                Toast.makeText
                    (
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
            }
        } else
        {
            Toast.makeText
                (
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
                ).show();
        }
    }

    /**
     * The view is cached lazily; the blink timer toggles the same view's visibility.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
          currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
          currentTimeView.setText(text);
    }

    /**
     * Plays one row. It marks the index current, reads the item through the adapter, hands the
     * playlist to the service and sends the play action with TRACK_INDEX. Nothing is sent until
     * the service is connected, because audioService must be non-null. The index must be valid for
     * the adapter's list.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
          playlist.setCurrentIndex(index);

        PlaylistAdapter pa = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = (pa != null ? (AudioItem) pa.getItem(index) : null);
        if (item != null && audioService != null)
        {
            // The playlist is handed over before the play intent so the service resolves
            // TRACK_INDEX against this list and not an older one.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent
                (
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
            serviceIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBar fetch the now-playing
            // text from the service.
            trackTitleView = null;

            // When the service is not yet bound, binding with the same intent makes
            // onServiceConnected call updateSeekBar later. When it is bound, the seek bar is
            // refreshed now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService
                    (
                        serviceIntent,
                        playerConnection,
                        BIND_AUTO_CREATE
                    );
            } else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The prefix is fixed, so this always returns "audio_event": "Audio" in lower case, plus "_",
     * plus "event".
     */
    private static String getAnalyticsEventName()
    {
        String result = "";
        String prefix = "Audio";

        if (prefix != null && prefix.length() > 0)
          result = prefix.toLowerCase() + "_";

        result += "event";

        return result;
    }

    /**
     * Maps a RingtoneManager type to its display string for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int type)
    {
        String result = null;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * statusText is updated even when the view is missing, so the text can be saved and applied
     * once the view exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
          trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
          trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A bare playlist carrying
     * the id, current shuffle and repeat preferences and owner class is published first. The
     * EXPAND intent then names the four arrays and asks for a save afterwards. The refresh spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    void expandPlaylist()
    {
        Intent expandIntent = new Intent
            (
                "com.garrotro.bonjovi.Audio248038.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio248038_PlaylistManager.class
            );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio248038/playlist_728585_634419_248038";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = this.getClass().getName();
        // The bare playlist is published through the manager's static setter before the EXPAND
        // intent is sent, so it is already in place when the manager handles the intent.
        Audio248038_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra
            (
                "com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio248038_track_files
            );
        expandIntent.putExtra
            (
                "com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio248038_track_titles
            );
        expandIntent.putExtra
            (
                "com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio248038_track_descriptions
            );
        expandIntent.putExtra
            (
                "com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio248038_track_types
            );
        expandIntent.putExtra
            (
                "com.garrotro.bonjovi.PlaylistManager.extra.FILENAME",
                "Audio248038_playlist.json"
            );
        expandIntent.putExtra
            (
                "com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
            );
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Attaches a PlaylistAdapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the first row saved by savePlaylistState. If a refresh is awaited, it starts
     * track 0 when the service is stopped, or paused on a different playlist.
     */
    void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter
                    (
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio248038
                    );
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                if (pa != null)
                  pa.setPlaylist(playlist);
            }

            // getPreferences(0) is the activity's own private file, separate from the shared file
            // holding shuffle and repeat.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                int listItemCount = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                  layoutManager.scrollToPosition(listItemCount);
            }

            if (awaitingPlaylistRefresh && playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                boolean playlistsEqual = playlist.matches(p);
                // A service that is playing, or paused on this same list, is left alone, so a
                // refresh does not interrupt the listener.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual))
                  playTrackAt(0);
                awaitingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            String s = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }

        if (mode == null)
        {
            if (playlist != null)
              mode = playlist.repeatMode;
            else if (audioService != null)
              mode = audioService.getRepeatMode();
            else
              mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatModeSetting, for PLAYLIST_MODE with SEQUENTIAL as the default. The
     * playlist, service and SEQUENTIAL chain runs only when settings is null.
     */
    private Playlist.ShuffleMode getPlaylistModeSetting()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            String s = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        if (mode == null)
        {
            if (playlist != null)
              mode = playlist.shuffleMode;
            else if (audioService != null)
              mode = audioService.getShuffleMode();
            else
              mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, the player state name and the current track index into
     * the activity's own preferences. Nothing is written when the layout manager is missing.
     */
    private void savePlaylistState()
    {
        int firstVisible = 0;
        if (layoutManager != null)
        {
            // -1 means no row is completely visible, for example when one tall row fills the
            // screen. 0 is stored instead, so the restore scrolls to the top.
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
              firstVisible = 0;
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null)
            {
                SharedPreferences.Editor spe = prefs.edit();
                if (spe != null)
                {
                    spe.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // Player state and track are written only when a playlist exists; the
                        // scroll row is written regardless.
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whether or not audio is actually playing.
     * Seek, next, previous and broadcast handling use it to tell whether the service's commands
     * apply here.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            Playlist p = audioService.getPlaylist();
            result = playlist.matches(p);
        }

        return result;
    }

    /**
     * On Android M and later the system-settings write access is checked live. Earlier versions
     * are treated as always granted.
     */
    private boolean canWriteSettings()
    {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Settings.System.canWrite(this))
              result = true;
        } else
        {
            // Before Marshmallow the permission is granted at install time
            result = true;
        }

        return result;
    }

    /**
     * Treats the device as phone-capable unless the TelephonyManager reports PHONE_TYPE_NONE. A
     * missing TelephonyManager also counts as having a radio.
     */
    private boolean hasCellularRadio()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
              result = false;
        }

        return result;
    }

    /**
     * Replaces the refresh item with the progress layout. Before the menu exists, the request is
     * only recorded, and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and any deferred request, so a later menu creation does not bring the
     * spinner back.
     */
    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
          android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    /**
     * Handles the AudioService bind. It takes the service object, refreshes the seek bar and blink
     * state, and reconciles playlists: it adopts the service's instance when the lists match, or
     * hands ours over when the service has none. Finally it reapplies the indicators from
     * preferences.
     */
    private ServiceConnection playerConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder must be a ServiceBinder whose serviceRef yields the AudioService;
                // otherwise the casts throw here.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                updateSeekBar();

                // A paused service is shown by a blinking time label; the Playing and Stopped
                // broadcasts stop the blinking.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (timeLabelBlinker != null)
                      timeLabelBlinker.start();
                }

                if (playlist != null && audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    // A non-empty service playlist is never replaced here. A non-matching one
                    // keeps playing, and the activity keeps its own list.
                    if (p != null && p.size() != 0)
                    {
                        // The service already runs a playlist with the same tracks; use its instance
                        if (playlist.matches(p))
                        {
                            // Adopting the service's instance means the list rows and the service
                            // read current index and state from one object.
                            playlist = p;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // The adapter may not exist yet if this connection comes before
                            // refreshPlaylistView; it then picks up the adopted playlist later.
                            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                            if (pa != null)
                              pa.setPlaylist(p);
                        }
                    } else
                    {
                        // The service has no playlist or an empty one; give it ours
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A refresh waiting for the service is served now and cleared, so
                    // refreshPlaylistView does not start track 0 a second time.
                    if (awaitingPlaylistRefresh)
                    {
                        playTrackAt(0);
                        awaitingPlaylistRefresh = false;
                    }
                }

                updateShuffleIndicator(getPlaylistModeSetting());
                updateRepeatIndicator(getRepeatModeSetting());
            }

            // Only the flag is cleared. audioService keeps pointing at the old object until
            // onDestroy.
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };

    /**
     * Handles the AudioCacheService bind. On connect it queues the cache data file and starts a
     * PlaylistCacheSyncTask for this activity. On disconnect it clears the connection state so the
     * next onStart binds again.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                // "Audio248038_cache.dat" is the cache file name for this screen's playlist,
                // passed to the service before the sync pass runs.
                audioCacheService.queueFile("Audio248038_cache.dat");
                cacheSyncTask = new Audio248038.PlaylistCacheSyncTask();
                cacheSyncTask.activity = Audio248038.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheServiceBound = false;
                cacheConnectionState = null;
            }
        };

    /**
     * Blinks the current-time label while paused. BlinkTimer runs the runnable on each tick, and
     * each run flips between VISIBLE and INVISIBLE. Callers that stop the timer also force the
     * label visible, so it does not stay hidden.
     */
    private BlinkTimer timeLabelBlinker = new BlinkTimer
        (
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        if (blinkVisible)
                          currentTimeView.setVisibility(View.VISIBLE);
                        else
                          currentTimeView.setVisibility(View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
        );

    /**
     * Refreshes the seek bar from the service. It is disabled unless the service runs this
     * playlist; otherwise it gets the duration, position and time texts. While playing,
     * seekBarUpdater is posted one second later to keep it moving. It also installs the drag
     * listener and updates play and pause.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) Audio248038.this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            final int SEEKBAR_INTERVAL = 1000; // update seekbar every 1000 milliseconds
            // Returning early leaves the play and pause buttons as they were; only the bar is
            // disabled.
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            // With no track loaded, the bar is reset to 0 and the time texts are left unchanged.
            if (!audioService.hasTrack())
            {
                seekBar.setProgress(0);
            } else
            {
                // audio is playing, show progress
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when the cached title view is empty.
                // playTrackAt and onStop clear that cache to force this refresh.
                if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());

                // update seekbar
                int currentPosition = audioService.getPosition();
                // -1 means the service has no position yet; the bar and label then show zero.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime != -1)
                  setTotalTimeText(TimeFormatter.format(totalTime));
                else
                  setTotalTimeText("0:00");

                if (audioService.isPlaying())
                  seekBar.postDelayed(seekBarUpdater, SEEKBAR_INTERVAL);
            }
            seekBar.setOnSeekBarChangeListener
                (
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only drags by the user seek. Progress set by code, such as from the
                            // updater, also reaches this callback but is ignored.
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                  audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                            // Don't do anything special when seeking starts
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                            // Don't do anything special when seeking stops
                        }
                    }
                );

            // Uses the real playing state, so a paused service shows the play button.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Use a Runnable class to update the seek bar progress
    private Runnable seekBarUpdater =
        new Runnable()
        {
            @Override
            public void run()
            {
                // Each run reschedules itself only while playing, so updates stop on pause or
                // stop. The Playing broadcast calls updateSeekBar, which starts them again.
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        // Update the progress bar
                        int position = audioService.getPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        // If we're still playing, repeat this every one second
                        if (audioService.isPlaying())
                          seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        };

    /**
     * Publishes the current playlist through the manager's static setter and then sends SAVE with
     * the JSON file name that startPlaylistLoad reads back.
     */
    private void savePlaylist()
    {
        final String SAVE_PLAYLIST_INTENT = "com.garrotro.bonjovi.Audio248038.PlaylistManager.action.SAVE";
        Intent saveIntent = new Intent
            (
                SAVE_PLAYLIST_INTENT,
                null,
                this,
                Audio248038_PlaylistManager.class
            );
        saveIntent.putExtra
            (
                "com.garrotro.bonjovi.PlaylistManager.extra.FILENAME",
                "Audio248038_playlist.json"
            );

        Audio248038_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping playback position. If
     * the service's list is not the activity's own and does not match the new one, the method
     * returns and leaves the service alone. Otherwise the current track is carried over by index,
     * or found again in the new list, and the playback state is copied.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // Sync playlist state up with the service's playlist
            Playlist p = audioService.getPlaylist();
            // A service with no playlist skips reconciliation and receives the new list directly
            // below.
            if (p != null)
            {
                Playlist.reset();
                if (!p.isIdentical(playlist))
                {
                    // Only a service playlist with the same tracks is brought up to date
                    if (!p.matches(newPlaylist))
                      return;

                    int currentIndex = p.getCurrentIndex();
                    // The service's index is trusted only when its item is the one actually
                    // loaded. Otherwise the loaded item is searched for in the new list, first as
                    // an item and then by URI; for example, a track moved from index 3 to 5 by
                    // expansion is found at 5.
                    if (currentIndex == -1 || !AudioItem.areSame(p.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null)
                        {
                            currentIndex = newPlaylist.indexOf(ai);
                            if (currentIndex == -1)
                              currentIndex = newPlaylist.indexOf(ai.uri);
                        } else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                      newPlaylist.setCurrentIndex(currentIndex);
                }
                // The service's real state is copied so the rows in the new list show playing or
                // paused correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Request code 50 returns from the system write-settings screen. If access was granted, the
     * stored request goes on to the storage permission step; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // Both pending fields must be set; a request cleared by the dialog in the
                    // meantime is not replayed.
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                      requestPermissionForType(pendingPermissionType, pendingPermissionItem);
                } else
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indexes from the adapter, such as a row without a position, are ignored.
        if (index >= 0)
        {
            String analyticsEventName = getAnalyticsEventName();
            String analyticsDescription = getActivityTitleForAnalytics();

            playTrackAt(index);
        }
    }

    /**
     * Builds the context menu for one row. The item id is the track index, and the group id
     * selects the action in onContextItemSelected: 6 is track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem ai = playlist.getItem(index);
            if (ai != null)
            {
                menu.setHeaderTitle(ai.title);
                menu.add
                    (
                        6,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info
                    );
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching the check in
            // setAsRingtoneOrSound.
            if (ringtoneMenuEnabled && hasCellularRadio())
            {
                menu.add
                    (
                        1,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone
                    );
            }
            if (notificationMenuEnabled)
            {
                menu.add
                    (
                        2,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound
                    );
            }
            if (alarmMenuEnabled)
            {
                menu.add
                    (
                        3,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound
                    );
            }
            if (shareMenuEnabled)
            {
                menu.add
                    (
                        4,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_share
                    );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio248038_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        return;
    }

    /**
     * Dispatches the control bar by view id. Next and previous command the service only while it
     * runs this playlist; otherwise they just move the local selection and redraw the rows.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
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
                    // Play always hands this playlist to the service first, replacing whatever
                    // list it held.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent
                        (
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    // Starts at the playlist's current index, for example 4 after the user moved
                    // there with next, or 0 when there is no playlist.
                    serviceIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    String analyticsEventName = getAnalyticsEventName();
                    String analyticsDescription = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent
                        (
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(intent);
                }
            } else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent
                        (
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(intent);
                }
            } else if (id == R.id.next)
            {
                // isPlayingCurrentPlaylist returns true only with a non-null audioService, so the
                // action getters below can use it directly.
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent
                        (
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(serviceIntent);
                } else
                {
                    // With no playback here, next only advances the selection as a manual advance,
                    // and the redraw shows the new current row.
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                          a.notifyDataSetChanged();
                    } else
                    {
                        Toast.makeText
                            (
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                    }
                }
            } else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent
                        (
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(serviceIntent);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                          a.notifyDataSetChanged();
                    } else
                    {
                        Toast.makeText
                            (
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // The saved preference, not the playlist field, decides the toggle, so the
                // indicator and the persisted mode stay in step.
                Playlist.ShuffleMode spm = getPlaylistModeSetting();
                if (spm == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setCurrentPlaylistMode
                        (
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                        );
                } else
                {
                    setCurrentPlaylistMode
                        (
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                        );
                }
            } else if (id == R.id.indicator_repeat)
            {
                // An unrecognised stored mode matches no case and leaves the mode unchanged.
                Playlist.RepeatMode rpm = getRepeatModeSetting();
                switch (rpm)
                {
                    case OFF:
                        setRepeatMode
                            (
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                            );
                        break;

                    case ONE_TRACK:
                        setRepeatMode
                            (
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                            );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode
                            (
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                            );
                        break;
                }
            }
        }
    }

    /**
     * Handles context-menu picks. getItemId carries the track index and getGroupId the action. An
     * id of -1, or a group not listed here, goes to the superclass. Every listed group reports the
     * pick as handled, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    {
                        playTrackAt(index);

                        String analyticsEventName = getAnalyticsEventName();
                        String analyticsDescription = getActivityTitleForAnalytics();

                        result = true;
                    }
                    break;

                case 15:
                    {
                        playTrackAt(index);

                        String analyticsEventName = getAnalyticsEventName();
                        String analyticsDescription = getActivityTitleForAnalytics();

                        result = true;
                    }
                    break;

                // Group 11 downloads the track and asks for autoplay; group 12 downloads without
                // it. Cacheable, non-live items only.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                        {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent starts AudioCacheService with the same URI and autoplay
                            // choice.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download
                                    (
                                        ai.uri,
                                        false,
                                        true
                                    );
                            } else
                            {
                                // Service isn't bound for the moment, so build the download request and fire it off
                                Intent downloadIntent = new Intent
                                    (
                                        "com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            String analyticsEventName = getAnalyticsEventName();
                            String analyticsDescription = getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download
                                    (
                                        ai.uri,
                                        false,
                                        false
                                    );
                            } else
                            {
                                // Service isn't bound for the moment, so build the download request and fire it off
                                Intent downloadIntent = new Intent
                                    (
                                        "com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", ai.uri);
                                downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Cancelling needs the bound service; without it, the pick is consumed and nothing
                // happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null)
                        {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    result = true;
                    break;

                // Group 19 deletes the cached file, through the bound service or a DELETE intent
                // when it is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(ai.uri);
                            } else
                            {
                                Intent deleteIntent = new Intent
                                    (
                                        "com.garrotro.bonjovi.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                deleteIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", ai.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                // Groups 16 and 17 pause and stop, and group 18 rewinds. Each acts only when the
                // row is the current track of the service's matching playlist.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        Playlist p = audioService.getPlaylist();
                        boolean isActivePlaylist = (playlist.matches(p) && playlist.isCurrentIndex(index));
                        if (isActivePlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent
                                (
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                                );
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        Playlist p = audioService.getPlaylist();
                        boolean isActivePlaylist = (playlist.matches(p) && playlist.isCurrentIndex(index));
                        if (isActivePlaylist)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent
                                (
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                                );
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean doRefresh = false;
                        Playlist p = audioService.getPlaylist();
                        boolean isActivePlaylist = (playlist.matches(p) && playlist.isCurrentIndex(index));
                        if (isActivePlaylist)
                        {
                            doRefresh = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // The cache service's stored position is also reset, so the next play
                            // starts from zero rather than a resume point.
                            if (audioCacheService != null)
                              audioCacheService.setPosition(playlist.getUri(index), 0);
                        } else if (audioCacheService != null)
                        {
                            // For a track that is not playing, only the stored resume position is
                            // reset, and the rows are redrawn.
                            doRefresh = true;
                            audioCacheService.setPosition(playlist.getUri(index), 0);
                        }
                        if (doRefresh)
                        {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null)
                              a.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null)
                        {
                            ai.type.isLiveStream();
                            // Showing dialog 3 makes onPrepareDialog start the fetch for this
                            // stored item.
                            pendingTrackItem = ai;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;

                case 1:
                    if (ringtoneMenuEnabled)
                    {
                        // System-settings write access is obtained first; the storage permission
                        // step follows from onActivityResult, or directly when the access is
                        // already held.
                        if (canWriteSettings())
                          requestPermissionForType(1, index);
                        else
                          requestWriteSettingsPermission(1, index);
                    }
                    result = true;
                    break;

                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                          requestPermissionForType(2, index);
                        else
                          requestWriteSettingsPermission(2, index);
                    }
                    result = true;
                    break;

                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                          requestPermissionForType(3, index);
                        else
                          requestWriteSettingsPermission(3, index);
                    }
                    result = true;
                    break;

                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null)
                            {
                                String list = buildTrackLabel(ai);
                                // An empty label, for example an item with no title and no URI,
                                // falls back to the name from ResourceHelper.
                                if (list.length() == 0)
                                  list = getString
                                      (
                                          R.string.listening_to,
                                          ResourceHelper.getName(this, titleIndex)
                                      );

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, list);
                            } else
                            {
                                Toast.makeText
                                    (
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                    ).show();
                            }
                        } else
                        {
                            Toast.makeText
                                (
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                                ).show();
                        }

                        if (shareIntent != null)
                          startActivity(shareIntent);
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Wires the screen and decides how the playlist arrives. If the manager is idle and the
     * playlist is expandable, the saved JSON is loaded. A non-expandable playlist is built
     * straight from the resource arrays. While the manager is busy, only the flags and spinner are
     * set, and the receiver delivers the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio248038_activity_title);

        ViewStub infoPaneStub = (ViewStub) findViewById(R.id.music_controls);
        if (infoPaneStub != null)
        {
            infoPaneStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id set in the music_controls layout on
            // the inflated view.
            infoPaneStub.setInflatedId(-1);
            View v = infoPaneStub.inflate();
            if (v == null)
              infoPaneStub.setVisibility(View.GONE);
        }

        if (playButton == null)
          playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
          playButton.setOnClickListener(this);

        if (pauseButton == null)
          pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
          pauseButton.setOnClickListener(this);

        // Both arrow buttons route to onClick, which tells them apart by view id.
        ImageButton nextButton = (ImageButton) findViewById(R.id.prev);
        if (nextButton != null)
          nextButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.next);
        if (prevButton != null)
          prevButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
          shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
          repeatButton.setOnClickListener(this);

        // findViewById here must succeed: the recycler is used without a null check, so audio_main
        // has to contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean loadPlaylist = true;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info dialog or fetch in progress skips the normal playlist load; the saved
            // playlist is reloaded with a max age of 0 instead.
            loadPlaylist = !(pendingTrackItem != null || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
              setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so only code after this point can ask for a refresh play.
        awaitingPlaylistRefresh = false;
        // A load or expansion started by an earlier instance is not repeated; its broadcast will
        // reach the receiver registered in onStart.
        if (!Audio248038_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable
                (
                    this,
                    R.array.Audio248038_track_types,
                    R.array.Audio248038_track_files
                );
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, for a normal start. Restoring a
                // track-info dialog passes 0.
                long maxAge;
                if (!showingTrackInfo && loadPlaylist)
                  maxAge = 24L * 60L * 60L * 1000L;
                else
                  maxAge = 0L;
                startPlaylistLoad(maxAge);
            } else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio248038/playlist_728585_634419_248038";
                // For a fixed playlist, the four parallel arrays give files, titles, descriptions
                // and types by index, and the saved shuffle and repeat choices are applied.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources
                    (
                        this,
                        R.array.Audio248038_track_files,
                        R.array.Audio248038_track_titles,
                        R.array.Audio248038_track_descriptions,
                        R.array.Audio248038_track_types
                    );
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistModeSetting();
                trackBuilder.repeatMode = getRepeatModeSetting();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else
        {
            // Only a first launch recomputes expandability; after rotation the restored bundle
            // values are kept.
            if (savedInstanceState == null)
            {
                // First launch; check if playlist is expandable and needs refresh action
                playlistExpandable = Playlist.isExpandable
                    (
                        this,
                        R.array.Audio248038_track_types,
                        R.array.Audio248038_track_files
                    );
                needRefreshAction = playlistExpandable;
            }

            if (Audio248038_PlaylistManager.isExpanding(this))
              showRefreshAction();
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
          displayRotation = display.getRotation();

        // Theme-based tints apply at once; onToolbarSwatchReady replaces them once a palette color
        // is known.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the info task. Dialog 2 is
     * the track-info view, kept in trackInfoView so onPrepareDialog can fill it. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialog)
    {
        Dialog dlg = null;

        switch (dialog)
        {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dlg = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling removes the dialog only while a task is running; without one, the
                // dialog is just dismissed.
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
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

            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton
                            (
                                android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface d, int id)
                                    {
                                        // OK and cancel both clear the flag, so the dialog is not
                                        // reopened after rotation.
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                        .setOnCancelListener
                            (
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface d)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                            )
                        .create();
                }
                break;

            default:
                dlg = super.onCreateDialog(dialog);
                break;
        }

        return dlg;
    }

    /**
     * Inflates the options menu. Share becomes an always-visible icon or is removed. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested earlier is applied
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
              item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without the refresh action, the item reference is cleared too, so the spinner methods do
        // nothing.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
              showRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the info task, the blink timer and the service reference. Unbinding and receiver
     * removal already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (timeLabelBlinker != null)
        {
            timeLabelBlinker.stop();
        }
    }

    /**
     * Handles the options menu. Shuffle picks leave handled false, so the superclass also sees
     * them. Repeat picks count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent = null;
        String eventName = null;
        String activityDescription = null;

        switch (item.getItemId())
        {
            // Share text prefers the service's now-playing text, skipped when it equals the "no
            // track" string, plus the item's URI when it shows one. Next comes the playlist's
            // current item label, then the ResourceHelper name.
            case R.id.share:
                {
                    String list = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                          list = getString
                              (
                                  R.string.listening_to,
                                  title
                              );
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null && ai.showsUri())
                        {
                            if (list.length() > 0)
                              list += " ";
                            list += ai.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // Used when the service has no track but the playlist has a current index,
                        // for example after next was pressed while idle.
                        list = buildTrackLabel(playlist.getCurrentItem());
                    }
                    if (list.length() == 0)
                      list = getString
                          (
                              R.string.listening_to,
                              ResourceHelper.getName(this, titleIndex)
                          );

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, list);
                    handled = true;
                    startActivity(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent
                        (
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setCurrentPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setCurrentPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText
                    (
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                    ).show();
                handled = true;
                break;

            // The scroll row is saved before expanding so refreshPlaylistView restores it once the
            // expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                eventName = getAnalyticsEventName();
                activityDescription = getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
          handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Scroll position and player state are saved here, so they survive even when the activity is
     * not stopped.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the info fetch for dialog 3. Artist, album,
     * year, stream status and description each use a heading, divider and text that are shown
     * together or hidden together, depending on whether the string is non-empty.
     */
    @Override
    protected void onPrepareDialog(int dialog, Dialog dlg)
    {
        super.onPrepareDialog(dialog, dlg);

        if (dialog == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = null;
                View v = null;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the "track has no title" string rather than a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                      textView.setText(trackInfoTitle);
                    else
                      textView.setText(getString(R.string.track_has_no_title));
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (v != null)
                      v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                      v2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (v != null)
                      v.setVisibility(View.GONE);
                    if (v2 != null)
                      v2.setVisibility(View.GONE);
                    if (textView != null)
                      textView.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (v != null)
                      v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                      v2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (v != null)
                      v.setVisibility(View.GONE);
                    if (v2 != null)
                      v2.setVisibility(View.GONE);
                    if (textView != null)
                      textView.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (v != null)
                      v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                      v2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (v != null)
                      v.setVisibility(View.GONE);
                    if (v2 != null)
                      v2.setVisibility(View.GONE);
                    if (textView != null)
                      textView.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (v != null)
                      v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                      v2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (v != null)
                      v.setVisibility(View.GONE);
                    if (v2 != null)
                      v2.setVisibility(View.GONE);
                    if (textView != null)
                      textView.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (v != null)
                      v.setVisibility(View.VISIBLE);
                    if (v2 != null)
                      v2.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the saved scroll position once the view is laid out
                            scrollView.post
                                (
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                        }
                    }
                } else
                {
                    if (v != null)
                      v.setVisibility(View.GONE);
                    if (v2 != null)
                      v2.setVisibility(View.GONE);
                    if (textView != null)
                      textView.setVisibility(View.GONE);
                }
            }
        } else if (dialog == 3)
        {
            // Chooses the info source. A live stream gets a MetadataFetchTask unless its URL is
            // the remembered bad one. An asset is read through AssetTrackInfoTask from an asset
            // descriptor. Any other item gets a StreamInfoTask. Each task is stored so it can be
            // cancelled.
            if (pendingTrackItem != null)
            {
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        MetadataFetchTask.Listener metadataCallback = new Audio248038_MetadataListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else
                    {
                        // A remembered bad stream skips the network and shows the dialog with only
                        // the item title.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else
                {
                    pendingTrackItem = item;
                    TrackInfoListener trackInfoCallback = new Audio248038_TrackInfoListener(this, item);

                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        try
                        {
                            // Asset paths are relative to the playlist folder; for example, folder
                            // "music" and URI "a.mp3" open "music/a.mp3". A null or empty folder
                            // uses the URI as it is.
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                              path = folder + "/" + path;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null)
                            {
                                mainHandler.post
                                    (
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                showTrackInfo(item, TrackInfo2.empty());
                                            }
                                        }
                                    );
                            }
                        }
                    } else
                    {
                        StreamInfoTask task = new StreamInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
            } else
            {
                // Without a pending item, for example after a cancelled fetch, the progress dialog
                // is removed in a posted runnable, which runs after this callback returns.
                if (mainHandler != null)
                {
                    mainHandler.post
                        (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            }
                        );
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat preferences each time the
     * menu opens. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode spm = getPlaylistModeSetting();

                int targetIndex = (spm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = submenu.findItem(targetIndex);
                if (subItem != null)
                  subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode rpm = getRepeatModeSetting();

                int targetIndex = R.id.repeat_mode_off;
                switch (rpm)
                {
                    case ONE_TRACK:
                        targetIndex = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        targetIndex = R.id.repeat_mode_all;
                        break;

                    default:
                        targetIndex = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = submenu.findItem(targetIndex);
                if (subItem != null)
                  subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type: 1 ringtone, 2 notification, 3 alarm. A denial does
     * nothing. Pending fields are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, do the task
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, do the task
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, do the task
                    setAsRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For an expandable playlist, refreshes the ad and picks up manager results from while the
     * screen was hidden. EXPANDED runs expansion again, SAVED reloads with a one-day max age, and
     * other states do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus ps = Audio248038_PlaylistManager.getStatus(this);
            if (ps == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24L * 60L * 60L * 1000L);
            }
        }

        return;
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
        // Marks the instance as retained across a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and toolbar state under the keys onCreate reads back. The scroll offset is
     * read from the live view only while dialog 2 is showing; otherwise the last stored value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a non-null item is stored, so onCreate reads null back when no fetch was running.
        if (pendingTrackItem != null)
          savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action, binds the cache service, and registers the
     * playback, ringtone and playlist-manager receivers. Each is guarded by its own field so a
     * repeated start does not double-register, and onStop reverses each one.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerTypeObject = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!serviceBindRequested)
            {
                // The request flag is set before bindService, so a second onStart before the
                // connection arrives does not bind again.
                serviceBindRequested = true;
                // Get the audio service running
                Intent intent = new Intent
                    (
                        "com.garrotro.bonjovi.audio.action.START",
                        null,
                        this,
                        AudioService.class
                    );
                intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                bindService
                    (
                        intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE
                    );
            }
        }
        if (cacheConnectionState == null)
        {
            cacheConnectionState = cacheConnection;
            bindService(new Intent(this, AudioCacheService.class), cacheConnectionState, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
            filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio248038.AudioServiceReceiver();
            if (audioServiceReceiver != null)
              registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio248038.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
              registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio248038.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
              registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service connects, so at first the bar is disabled; onServiceConnected
        // refreshes it.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops the
     * cached views. Everything released here is set up again in onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio248038_PlaylistManager.isSavingOrExpanding(this))
              savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are tested so a bind that has not connected yet is still unbound; otherwise
        // the connection would stay registered.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheConnectionState != null)
        {
            unbindService(cacheConnectionState);
            cacheConnectionState = null;
            cacheServiceBound = false;
        }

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

        // These cached views are cleared so updateSeekBar and the title refresh look them up again
        // after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch color of -1 leaves the control bar background alone. The title color is always
     * passed on, and -1 there falls back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout infoPane = (LinearLayout) findViewById(R.id.music_controls);
            if (infoPane != null)
              infoPane.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        return;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with disk and playback in the background. A cached flag is cleared
     * when its file is missing, queued items are downloaded when auto-download is on, and PLAYING,
     * STREAMING and PAUSED statuses are moved to match the service. It returns whether rows
     * changed, and onPostExecute redraws them unless cancelled.
     */
    final class PlaylistCacheSyncTask
        extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; every field read in doInBackground goes through
         * this reference.
         */
        Audio248038 activity = null;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cachingEnabled = false;
            boolean autoUpdateCache = false;

            boolean refreshNeeded = false;
            // The playlist and services are read once into locals, so later replacements on the
            // main thread do not affect this pass.
            Playlist playlist = activity.playlist;
            AudioCacheService audioCacheService = activity.audioCacheService;
            AudioService audioService = activity.audioService;
            if (playlist != null && audioCacheService != null)
            {
                cachingEnabled = CachePreferences.isCachingEnabled();
                autoUpdateCache = CachePreferences.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean isPlaylistActive = playlist.matches(audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() stands in as the
                    // current item, which the isCurrentItem checks then compare against.
                    AudioItem currentItem = (isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty());

                    final int trackCount = playlist.size();
                    // The loop checks isCancelled each time, so onStop's cancel ends the pass
                    // between items.
                    for (int itemIndex = 0; itemIndex < trackCount && !isCancelled(); itemIndex++)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean actualFileExists = false;
                                    // With caching disabled, or a blank URI, actualFileExists
                                    // stays false, so every cached flag is cleared; for example,
                                    // turning caching off resets all rows to not-cached.
                                    if
                                    (
                                        cachingEnabled &&
                                        audioCacheService != null &&
                                        uri != null &&
                                        uri.length() > 0
                                    )
                                    {
                                        File testFile = new File
                                        (
                                            audioCacheService.getFilePath(uri)
                                        );
                                        actualFileExists = testFile.exists();
                                    }

                                    if (!actualFileExists)
                                    {
                                        audioCacheService.setFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                                CacheItem.CacheItemStatus cacheState = cacheItem.state;
                                // Only QUEUED items are auto-downloaded, without autoplay, and
                                // only cacheable non-live ones.
                                if (autoUpdateCache && cacheState == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                      audioCacheService.download
                                        (
                                            item.uri,
                                            false,
                                            false
                                        );
                                } else if (cacheState == CacheItem.CacheItemStatus.PLAYING || cacheState == CacheItem.CacheItemStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING status left on a track the service is
                                    // not playing is reset to STOPPED.
                                    if (!isPlaylistActive || !isCurrentItem)
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: streaming, playing
                            // from file, or paused. A stopped service leaves it as it is.
                            if (isPlaylistActive && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                        refreshNeeded = true;
                                    } else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                        refreshNeeded = true;
                                    }
                                } else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // No audioService
                    final int trackCount = playlist.size();
                    for (int itemIndex = 0; itemIndex < trackCount && !isCancelled(); itemIndex++)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean actualFileExists = false;
                                    if (cachingEnabled && audioCacheService != null && uri != null && uri.length() > 0)
                                    {
                                        File testFile = new File(audioCacheService.getFilePath(uri));
                                        actualFileExists = testFile.exists();
                                    }

                                    // There's a flag indicating this item is cached, but the file can't be found, so clean up the flag
                                    if (!actualFileExists)
                                    {
                                        audioCacheService.setFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean refresh = (Boolean) result;
            if (!isCancelled())
            {
                // Rows are redrawn only when at least one status or flag changed during the pass.
                if (refresh && activity.recyclerView != null)
                {
                    RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                    if (recyclerViewAdapter != null)
                      recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies playback broadcasts to the screen, but only while the service runs this activity's
     * playlist, so broadcasts about another list change nothing here. After any state change, the
     * rows are redrawn.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
                    intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the service must send
                    // a PlaybackState name in this extra.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing resets the bar and time to zero, shows the new title and the
                        // pause button, and stops blinking.
                        case Preparing:
                            if (audioService != null)
                              setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            // Stop blinking and show the time
                            if (timeLabelBlinker != null && currentTimeView != null)
                            {
                                timeLabelBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                              seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // The seek bar may have been cleared by onStop, so it is looked up
                            // again before being reset.
                            if (Audio248038.this.seekBar == null)
                              Audio248038.this.seekBar = (SeekBar) Audio248038.this.findViewById(R.id.seekbar);
                            if (seekBar != null)
                              seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stop blinking and show the time
                            if (timeLabelBlinker != null && currentTimeView != null)
                            {
                                timeLabelBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is cleared unless it already shows the "no track"
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                              setTrackTitle("");
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (timeLabelBlinker != null)
                              timeLabelBlinker.start();
                            break;

                        // Playing restarts the seek updates through updateSeekBar, which was
                        // halted when playback paused.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            // Stop blinking and show the time
                            if (timeLabelBlinker != null && currentTimeView != null)
                            {
                                timeLabelBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                      a.notifyDataSetChanged();
                } else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates apply only while the seek bar reference is set, which is
                    // between updateSeekBar and onStop.
                    if (seekBar != null)
                    {
                        int currentPosition = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        String positionString = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(positionString);
                    }
                } else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String npt = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes "no track". While stopped, a text other
                    // than "no track" becomes empty, matching the Stopped handling above.
                    if (npt == null || npt.length() == 0)
                      npt = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                          npt = "";
                    }
                    setTrackTitle(npt);
                } else if ("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action))
                {
                } else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action))
                {
                    // Service errors are shown in the title line and stay until the next title
                    // update.
                    String errorText = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
                    if (errorText != null)
                      setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
     * saved shuffle and repeat modes, sync it with the service and refresh the list and
     * indicators; LOADED also saves it and restores blinking. NOT_LOADED falls back to expanding.
     * An ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the activity's playlist is replaced, so the service's list is
                // compared with the previous one; a service with no list also gets the new one.
                boolean pushPlaylistToService = false;
                if (audioService != null)
                {
                    Playlist p = audioService.getPlaylist();
                    if (p == null || p.matches(Audio248038.this.playlist))
                      pushPlaylistToService = true;
                }
                Playlist.RepeatMode currentRepeat = getRepeatModeSetting();
                Playlist.ShuffleMode currentShuffle = getPlaylistModeSetting();
                // The result is read from the manager's static current playlist rather than from
                // the intent.
                Playlist playlist = Audio248038_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio248038.this.playlist = playlist;
                    Audio248038.this.playlist.repeatMode = currentRepeat;
                    Audio248038.this.playlist.shuffleMode = currentShuffle;

                    syncPlaylistWithService(Audio248038.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // Writing the loaded list back keeps the saved JSON in line with the modes
                    // just applied.
                    savePlaylist();
                    if (pushPlaylistToService)
                    {
                        audioService.setPlaylist(Audio248038.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeLabelBlinker != null)
                          timeLabelBlinker.start();
                    }
                }

            } else if ("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load, for example a missing or outdated file, rebuilds the list from
                // the resource arrays.
                expandPlaylist();

            } else if ("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean pushPlaylistToService = false;
                if
                (
                    audioService != null &&
                   (
                       audioService.getPlaylist() == null ||
                       audioService.getPlaylist().matches(Audio248038.this.playlist)
                   )
                )
                  pushPlaylistToService = true;
                Playlist.RepeatMode currentRepeat = getRepeatModeSetting();
                Playlist.ShuffleMode currentShuffle = getPlaylistModeSetting();
                Playlist playlist = Audio248038_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio248038.this.playlist = playlist;
                    Audio248038.this.playlist.repeatMode = currentRepeat;
                    Audio248038.this.playlist.shuffleMode = currentShuffle;

                    syncPlaylistWithService(Audio248038.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (pushPlaylistToService)
                    {
                        audioService.setPlaylist(Audio248038.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to deliver.
                hideRefreshAction();

            } else if ("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            } else if ("com.garrotro.bonjovi.Audio248038.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // valueOf throws if the status extra is not a PlaylistStatus name; statuses
                    // other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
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

    /**
     * Listens for the ringtone service's success and error broadcasts; both are received and
     * neither changes the screen.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do, really
            } else if ("com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do, really
            }
        }
    }
}
