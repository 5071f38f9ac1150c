/*
 * Drives a music screen: it shows a track list in a RecyclerView, plays tracks through a bound
 * AudioService, and tracks per-track cache state through a bound AudioCacheService. The list
 * either comes straight from resource arrays or is loaded or expanded by the
 * Audio248012_PlaylistManager service, which hands it back through a static holder and a
 * broadcast. Player, playlist-manager and ringtone broadcasts reach inner receivers that update
 * the seek bar, title, buttons and rows, but player updates apply only while this screen's
 * playlist matches the service's playlist. Services are bound and receivers registered in onStart
 * and released in onStop, so every service reference may be null between those calls. Setting a
 * ringtone is a chain of steps that carries the chosen type and row in pendingType and
 * pendingItemIndex. Those steps are the write-settings screen, the storage permission request and
 * then SetRingtoneService.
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
 * The activity is its own click listener for the transport buttons and its own track click and
 * track menu listener, so the adapter created in refreshPlaylistView calls back into onTrackClick
 * and onCreateTrackMenu.
 */
public class Audio248012 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener
{
    /**
     * Uses the audio_main layout, which must hold a view with id recycler, because onCreate calls
     * methods on it without a null check.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Set once in onCreate and never cleared, so receivers and tasks that run later can call
	 * getAdapter on it.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}	
	
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio248012_activity_title);
	}

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared static checker whether the parent with the key "material" can be reached
     * from this activity.
     */
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }
	
	private static boolean sOnDevice = true;
	
	/**
	 * Static, so one checker instance is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Name queued with the cache service as soon as it connects, before the cache check task
	 * starts.
	 */
	private static final String sFilename = "Audio248012_cache.dat";

    /**
     * Resource id passed to ResourceHelper.getName when share text would otherwise be empty; it
     * stays -1 here.
     */
    int fallbackStringId = -1;
	
	/**
	 * This screen's own list. It can be swapped for the service's list object when the two match,
	 * or for a list that the playlist manager loaded or expanded.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation and compared with no_track
	 * to decide whether a stopped player clears the title.
	 */
	private String statusText;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the resource arrays describe a list that must be loaded or expanded by the
	 * playlist manager. It also makes onStop save the list and onRestart reload it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set only by cacheServiceConnection; null until the cache service connects.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Background reconcile of cache records, cancelled and cleared in onStop.
	 */
	private CacheCheckTask cacheCheckTask;
	/**
	 * Non-null from the moment bindService is called for the cache service until onStop or a
	 * disconnect. onStart tests it so the service is not bound twice.
	 */
	private ServiceConnection cacheObserver;
	
	/**
	 * Second step of the ringtone flow, after write-settings access is confirmed. The type 1, 2 or
	 * 3 doubles as the permission request code, so onRequestPermissionsResult can map it back; for
	 * example, type 2 becomes request code 2 and then RingtoneManager.TYPE_NOTIFICATION.
	 */
	private void setRingtoneWithPermission(int type, int itemIndex)
	{
		// Stored before any dialog or request because the answer arrives later in a callback that
		// receives no arguments for them.
		pendingType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform wants a rationale, the request is sent only after the user
			// confirms the explanation dialog.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored pendingType as the request code, which is
									// the same value as type.
									ActivityCompat.requestPermissions(Audio248012.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
									break;

								// The Cancel button shares this listener, so any button other than
								// OK drops the pending request.
								default:
									pendingType = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},			
					new DialogInterface.OnCancelListener()
					{
						// Dismissing the dialog without a button also drops the pending request.
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingItemIndex = -1;
						}
					}
					);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}			
		}
		else
		{
			// Permission is already held, so the ringtone is set right away; any other type value
			// does nothing, yet the pending state is still cleared below.
			switch (type)
			{
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingItemIndex = -1;
		}
	}
	
	/**
	 * OK and Cancel both use clickListener and are told apart by the which argument. Back or an
	 * outside touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Most playback UI is gated on this check, so when the service holds another screen's list,
	 * this screen shows neither its progress nor its playing state.
	 */
	private boolean playlistIsCurrentList()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
		
	/**
	 * Refreshes the seek bar, times and buttons from the service. The bar is looked up again on
	 * every call because onStop nulls the cached field. When the service is playing this list, a
	 * one-second progress poll is started.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && playlistIsCurrentList())
			{
				seekBar.setEnabled(true);	
				
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// trackTitleView is nulled by playTrackAt and onStop, so the next refresh
					// after either of them pulls the title from the service.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
						
					int pos = audioService.getPosition();
					// -1 means the service has no position yet; 0:00 is shown and the bar goes to
					// its start.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int max = audioService.getDuration();
					if (max != -1)
					{
						setTotalTimeText(TimeFormatter.format(max));
					}
					else
					{
						setTotalTimeText("0:00");
					}
						
					// The poll reposts itself only while the service reports playing, so a paused
					// or stopped player ends the chain.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// A new listener is installed on each refresh and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
						
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						
						// Only user drags count. The service seeks only when it is playing this
						// list, but the time label follows the thumb either way.
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (playlistIsCurrentList())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
					);
					
				// The player state was read above, so the play and pause buttons are synced here
				// as well.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Starts a track by handing this screen's list to the service and sending it a play action
	 * with the row index as TRACK_INDEX.
	 */
	private void playTrackAt(int position)
	{
		// The list cursor moves even if nothing is sent below because the adapter or service is
		// missing.
		if (playlist != null)
			playlist.setCurrentIndex(position);
	
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter at the same position, so position must be a valid
		// adapter row.
		AudioItem thisItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (thisItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// Same reset of startIndex and auto-play that every hand-over in this activity
			// performs; the track to play travels in the intent extra.
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
		
			Intent playerIntent = new Intent(audioService.getPlayAction(), null, Audio248012.this, audioService.getClass());
			playerIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", position);	
		
			// startService keeps the player running after this activity unbinds in onStop.
			startService(playerIntent);

			// Forces updateSeekBar to fetch a fresh title for the new track.
			trackTitleView = null;
		
			// When the service was not bound, the play intent is also used to bind it, and the
			// connection callback then refreshes the UI; otherwise the refresh happens right away.
			if (!serviceBound)
			{
				// Marks a bind in progress, so onStart does not bind a second time and onStop
				// knows it must unbind.
				serviceStartRequested = true;
				bindService(playerIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ALL_TRACKS shows the same icon in the
	 * active tint, and ONE_TRACK switches to the repeat-one icon in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a repeat mode to the service and to this list, updates the icon, stores the mode so
	 * that getRepeatMode and later screens read it back, and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}	
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;	
		}
		
		updateRepeatIndicator(repeatMode);
		
		// Modes live in a named preferences file shared by name, not in this activity's own
		// getPreferences file that holds scroll data.
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes at once, so a following getRepeatMode already sees the new value.
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Tints the shuffle icon: inactive for SEQUENTIAL or unknown modes, active for SHUFFLE.
	 * SHUFFLE keeps whatever drawable is already set.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}					
		}
	}
	
	/**
	 * Sets the shuffle mode on this list and on the service's list, reshuffles as needed, updates
	 * the icon and stores the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reorders the list right away; turning it off only changes the
			// mode field here.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		// The service's list is treated separately because it may be a different object from this
		// screen's list.
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;

			// When both names refer to one object, this screen's shuffle already reordered it and
			// hasSameOrder is true, so it is not shuffled a second time. A separate list with a
			// different order, or no own list at all, is shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
			{
				serviceList.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * One-second poll posted on the seek bar's handler. It copies the service position into the
	 * bar and the time label, and it stops reposting once the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			public void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						int pos = audioService.getPosition();
						// -1 is the service's value for no position; the label then shows 0:00.
						if (pos != -1)
						{
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormatter.format(pos));
						}
						else
						{
							seekBar.setProgress(pos);
							setCurrentTimeText("0:00");
						}
						
						// Reposting only while playing keeps one chain per playback run, which
						// ends at pause or stop.
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};

	/**
	 * Receives player broadcasts while registered between onStart and onStop, and ignores every
	 * one of them unless this screen's list is the service's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}
		
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (playlistIsCurrentList())
			{
				if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
					intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must be a PlaybackState constant name, because valueOf
					// throws for null or unknown names.
					switch (AudioService.PlaybackState.valueOf(state))
					{
						case Playing:	
							updateSeekBar();
							updatePlayPauseButtons(true);

							// The blinker may have left the time hidden, so it is stopped and the
							// time is forced visible once playback resumes.
							if (titleBlinker != null && currentTimeView != null)
							{
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused makes the current time blink through titleBlinker.
						case Paused:
							updatePlayPauseButtons(false);
							if (titleBlinker != null)
							{
								titleBlinker.start();
							}
							break;

						// The bar may have been nulled by onStop, so it is looked up again before
						// being reset to 0.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (titleBlinker != null && currentTimeView != null)
							{
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A title other than the no_track text is cleared on stop. The
							// no_track text stays shown.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;

                        // While a track prepares, the pause button shows, the new title appears
                        // and the progress resets to 0:00.
                        case Preparing:
                        	if (audioService != null)
                        		setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (titleBlinker != null && currentTimeView != null)
							{
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
                            break;

						default:
							break;
					}

					// Rows can show play state, so all of them are redrawn after any state change.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// Reads the SEEK_POSITION extra in the same units as the bar; a missing
						// extra moves the bar to 0.
						int pos = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
				}
				else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty or missing text becomes the no_track string. A real title is
					// blanked while the player is stopped and a non-no_track status is showing,
					// which matches the Stopped case above.
					String nowPlayingText = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";	// Clear nowPlayingText when playback is stopped and statusText is set
						}
					}
					else
					{
						nowPlayingText = getString(R.string.no_track);
					}
					
					setTrackTitle(nowPlayingText);
				}
				else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action))
				{
					// Errors are shown in the title line; a missing message leaves the title
					// unchanged.
					String errorMessage = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}
		
		public void onReceive(Context context, Intent intent)
		{
		}
	};
	
	/**
	 * Once the cache service connects, the activity queues the cache data file and starts
	 * CacheCheckTask, which brings cache records in line with this list and the player.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder) service;
                // The service instance is taken from the binder's serviceRef; the cast assumes
                // this connection is used only for AudioCacheService.
                audioCacheService = (AudioCacheService) binder.serviceRef.get();
                cacheServiceBound = true;
				
				audioCacheService.queueFile(sFilename);
				// A new task is created on each connect, replacing any reference to an earlier
				// one.
				cacheCheckTask = new CacheCheckTask();
				cacheCheckTask.activity = Audio248012.this;
				cacheCheckTask.execute();
            }
            
            // Clearing cacheObserver lets the next onStart bind again.
            public void onServiceDisconnected(ComponentName arg0)
            {
                cacheServiceBound = false;
                cacheObserver = null;
            }
        };
	
	
	/**
	 * Once the player connects, the activity refreshes the UI and reconciles lists. It adopts the
	 * service's list object when the two match, hands over its own list when the service has none,
	 * and leaves the service's list alone when it holds a different one.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection()
		{
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;

				// updateSeekBar needs audioService, so it can only run after the field is set
				// above.
				updateSeekBar();
				
				// Playback that was already paused when the screen attached starts the time
				// blinking.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null)
					{
						titleBlinker.start();
					}
				}
				
				if (playlist != null)
				{
					if (audioService != null)
					{
						Playlist serviceList = audioService.getPlaylist();
						// A null or empty service list is treated as no list, so this screen's
						// list is handed over.
						if (serviceList != null && serviceList.size() != 0)
						{
							if (playlist.matches(serviceList))
							{
								// After this, shuffle, repeat and index changes made here act on
								// the same object the service plays from.
								playlist = serviceList;
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.setPlaylist(serviceList);
								}
							}
						}
						else
						{
							// The service had no usable list, so this screen's list becomes its
							// list without starting playback.
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							
							audioService.setAutoPlay(false);
						}
						
						// A deferred request to start from the first track, consumed once the
						// service exists.
						if (pendingRefresh)
						{
                        	playTrackAt(0);

							pendingRefresh = false;
						}
					}
				}

				// Indicators come from stored preferences, not from the service, so they match
				// what the options menu shows.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
            }
            
            public void onServiceDisconnected(ComponentName arg0)
            {
                serviceBound = false;
            }
        };

	/**
	 * Each tick flips the current-time label between visible and invisible; start and stop are
	 * driven by the paused and playing states.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(
		new Runnable()
		{
			public void run()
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
					blinkOn = !blinkOn;
				}
			}
		});

	/**
	 * Negative positions are ignored; any other row starts playing through playTrackAt.
	 */
	public void onTrackClick(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);		
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Builds a row's long-press menu. The group id encodes the action and the item id encodes the
	 * row, and onContextItemSelected reads both back; sharing row 5, for example, arrives as group
	 * 4 with id 5.
	 */
	public void onCreateTrackMenu(ContextMenu contextMenu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{		
			AudioItem thisItem = playlist.getItem(position);
			if (thisItem != null)
			{
				contextMenu.setHeaderTitle(thisItem.title);
				// Track info uses group 6 and is offered only when the item itself can be read.
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtone also requires a phone radio. With the flag defaults above, only track info
			// and share are added.
			if (ringtoneMenuEnabled && hasTelephony())
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Keeps statusText in step with the visible title, so it survives recreation; the view is
	 * found lazily and may be absent.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * The label is found lazily and kept until onStop nulls it.
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Attaches an adapter on first use or swaps in the current list, restores the scroll row saved
	 * by savePlaybackState, and may start the first track when a refresh is pending.
	 */
	void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			RecyclerView.Adapter currAdapter = recyclerView.getAdapter();
			// Adapter callbacks go back to this activity for clicks and menus and use a row layout
			// specific to this screen.
			if (currAdapter == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248012);
				recyclerView.setAdapter(adapter);
			}
			else
			{
                PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (audioAdapter != null)
					audioAdapter.setPlaylist(playlist);
			}
			
			// getPreferences is this activity's private file, which is separate from the shared
			// mode file, and it holds listIndex.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// A pending refresh starts track 0 only if the service is stopped, or paused on a
			// different list; playback of this list is left running.
			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrackAt(0);
				}
				
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * Asks the playlist manager to write the list to Audio248012_playlist.json. The list travels
	 * through the static setter, not through the intent, so the setter has to run before
	 * startService.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.garrotro.bonjovi.Audio248012.PlaylistManager.action.SAVE", null,
			this, Audio248012_PlaylistManager.class);
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248012_playlist.json");
		
		Audio248012_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}
	
	/**
	 * Asks the playlist manager to read the saved list, with a maximum age. The answer comes back
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent playlistIntent = new Intent("com.garrotro.bonjovi.Audio248012.PlaylistManager.action.LOAD", null,
			this, Audio248012_PlaylistManager.class);
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248012_playlist.json");
		// 86400000 ms is one day; onCreate passes 0 when track info was open or being fetched.
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		
		startService(playlistIntent);
	}
	
	/**
	 * Asks the playlist manager to expand the resource-defined sources into a full list and then
	 * save it. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
	 * in the meantime.
	 */
	void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.garrotro.bonjovi.Audio248012.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio248012_PlaylistManager.class);
		
		// The seed list has only the id, modes and owner, with no tracks; the tracks come from the
		// resource ids put in the intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio248012/playlist_728585_634419_248012";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist startList = builder.build();
		// Must be set before startService, because the intent carries no list.
		Audio248012_PlaylistManager.setCurrentPlaylist(startList);
		
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248012_track_files);
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248012_track_titles);
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248012_track_descriptions);
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248012_track_types);
		
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248012_playlist.json");

		// Makes the manager save the result to the same file that loadPlaylist reads.
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);
		
		// Starts at once if the menu exists, otherwise defers through startProgressWhenReady.
		startRefreshAnimation();
	}
	
	/**
	 * Returns the stored shuffle mode, or SEQUENTIAL when none is stored. valueOf never returns
	 * null, so the list and service fallbacks run only when no preferences object comes back. A
	 * stored name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
			
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)		
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Same lookup for repeat mode: the stored REPEAT_MODE, or OFF when absent; the list and
	 * service fallbacks apply only when there is no preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
			
		if (repeatMode == null)
		{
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
	 * Result of the storage permission request sent by setRingtoneWithPermission. Request codes 1,
	 * 2 and 3 map to ringtone, notification and alarm for the stored row, and a denial does
	 * nothing further.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Requests with an empty result array, as happens when the request is interrupted, are
			// skipped.
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Pending state is cleared for every request code, including those passed on to the
		// superclass.
		pendingType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Builds the screen: it inflates the controls, wires the buttons, sets up the list, restores
	 * saved state and picks the list source. Services and receivers are not attached here; that
	 * happens in onStart.
	 */
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio248012_activity_title);
		
		// The controls come from a ViewStub, so findViewById can only return them after inflate.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the ids from the music_controls
			// layout.
			stub.setInflatedId(-1);
			View infl = stub.inflate();
			if (infl == null)
				stub.setVisibility(View.GONE);
		}
		
		// The fields may already be set, so each lookup runs only when its field is empty.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// The list gets a fixed-size, linear vertical layout.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean restoringTrackInfo = false;
		
		// State comes back under the same keys that onSaveInstanceState writes.
		if (savedInstanceState != null)
		{
			// An open info dialog, or a fetch that was in progress, counts as restoring info; the
			// load below then passes a maximum age of 0.
			restoringTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved title is shown at once, before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Cleared here; refreshPlaylistView and the player connection consume it only when it is
		// true.
		pendingRefresh = false;
		// Work is started only when the manager is not already busy, for example after a rotation.
		// If it is busy, its broadcast will deliver the list through the receiver registered in
		// onStart.
		if (!Audio248012_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio248012_track_types,
				R.array.Audio248012_track_files);
			
			// An expandable list gets a refresh item in the menu, and the saved copy is loaded.
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 86400000L);		// Expand if more than 1 day old
			}
			else
			{
				// A list made only of resources is built at once from the arrays and shown without
				// the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio248012/playlist_728585_634419_248012";
				builder = builder.fromResources(this,
					R.array.Audio248012_track_files,
					R.array.Audio248012_track_titles,
					R.array.Audio248012_track_descriptions,
					R.array.Audio248012_track_types);
				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();				
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the flags are computed; after
			// recreation, the restored flags are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio248012_track_types,
					R.array.Audio248012_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner; a plain load does not.
			if (Audio248012_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys then adjust media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; AdHelper receives the view even if it is null.
        AdHelper.loadAd(this, adView);
        
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
        
        // -1 asks applyToolbarColors to derive colors from the toolbar theme.
        applyToolbarColors(-1);
    }
	
	/**
	 * Cancels a pending info fetch, drops the service reference and stops the blinker, so that no
	 * later callback touches this screen's views.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		// Unbinding already happened in onStop; this only clears the reference.
		audioService = null;
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
	}
	
	/**
	 * Marks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem itemToSelect = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemToSelect != null)
					itemToSelect.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// ONE_TRACK maps to single and ALL_TRACKS to all; OFF and anything else map to
				// off.
				Playlist.RepeatMode mode = getRepeatMode();
				int resId;
				switch (mode)
				{
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem itemToSelect = subMenu.findItem(resId);
				if (itemToSelect != null)
					itemToSelect.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the options menu, then keeps or removes the share and refresh items and starts a
	 * spinner that was requested before the menu existed.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// A visible share item is always shown as an action with the share icon; otherwise it is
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

		// refreshMenuItem is the handle used by startRefreshAnimation and stopRefreshAnimation;
		// null means no refresh item.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Picks up a spinner request deferred by startRefreshAnimation while refreshMenuItem
			// was still null.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Hands the inflated menu to the superclass variant that takes the inflater and a false
		// flag.
		return super.onCreateOptionsMenu(inflater, menu, false);   
	}

	/**
	 * Handles share, refresh, mode choices, stop and go-to-track. Unhandled items, including the
	 * shuffle entries, which leave handled false, also go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Built from the service's current track when it has one, otherwise from this
				// list's cursor.
				String nowPlayingText = "";
				// On the service path the title is wrapped in listening_to unless it is empty or
				// no_track, and the URI is appended when the item shows it; for example, "Song"
				// becomes the listening_to text for "Song" plus a space and the URI.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					// The URI is added even when no title was usable, in which case the text is
					// the bare URI.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText = nowPlayingText + " ";
						nowPlayingText = nowPlayingText + currentItem.uri;			
					}
				}
				else
				{
					// Without a service track, the list's current item is formatted by
					// getNowPlayingText; index -1 leaves the text empty.
					if (playlist != null)
					{
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1)
							nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				// An empty result falls back to the listening_to text with the name from
				// fallbackStringId.
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, ResourceHelper.getName(this, fallbackStringId));
				}
				
				String extraText = nowPlayingText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			// Scroll and track state are saved before expansion, because a new list will replace
			// the current one.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Shuffle choices apply through setShuffleMode without a toast; no list is required.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat choices need a list and are otherwise passed to the superclass.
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

			// Stop goes to the service as an intent; without a service the item still counts as
			// handled.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
				
			// Always shows a toast saying there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (handled)
			return handled;
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs the row's long-press action. Group ids 1 to 4 and 6 are added by onCreateTrackMenu;
	 * groups 11 to 19 cover cache, play, pause, stop, rewind and delete actions for a row.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set when the menu was built; -1 goes to the superclass.
		int itemIndex = item.getItemId();
		if (itemIndex != -1)
		{
			switch (item.getGroupId())
			{
				// Ringtone, notification and alarm follow one chain. Without write-settings
				// access, the settings screen is opened first, and onActivityResult resumes with
				// setRingtoneWithPermission for the stored type and row.
				case 1:
					if (ringtoneMenuEnabled)
					{
						// On Android versions before 6.0, canWriteSettings is always true, so the
						// chain starts at the storage permission.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, itemIndex);
						}			
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, itemIndex);
						}			
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, itemIndex);
						}			
					}
					break;
				// Shares one row's text; an item with no text uses the same fallback as the
				// options menu share.
				case 4:
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem thisItem = playlist.getItem(itemIndex);
							if (thisItem != null)
							{
								String nowPlayingText = getNowPlayingText(thisItem);
								// getNowPlayingText returns the empty string when it has nothing
								// to format, which triggers the fallback.
								if (nowPlayingText.length() == 0)
									nowPlayingText = getString(R.string.listening_to, ResourceHelper.getName(this, fallbackStringId));
								String extraText = nowPlayingText;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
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
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				// Track info stores the item and shows dialog 3; onPrepareDialog then starts the
				// fetch for it.
				case 6:
					if (playlist != null)
					{
						AudioItem thisItem = playlist.getItem(itemIndex);
						if (thisItem != null)
						{							
							thisItem.type.isLiveStream();
							pendingTrackInfoItem = thisItem;
							// Dialog 3 is the progress dialog; showTrackInfo or a failure runnable
							// later removes it.
							showDialog(3);
						}
					}
					break;
				// Downloads a cacheable, non-live row with auto-play set, either through the bound
				// cache service or by starting the service with a DOWNLOAD intent.
				case 11:
					if (playlist != null)
					{
						AudioItem thisItem = playlist.getItem(itemIndex);
						if (thisItem != null && thisItem.isCacheable() && !thisItem.type.isLiveStream())
						{
							// A bound service is called directly; otherwise the intent starts the
							// service and carries the URI and the AUTOPLAY flag.
							if (audioCacheService != null)
							{
								audioCacheService.download(thisItem.uri, false, true);
							}
							else
							{
								Intent downloadIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", thisItem.uri);
								downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Same download as group 11, but with auto-play off.
				case 12:
					if (playlist != null)
					{
						AudioItem thisItem = playlist.getItem(itemIndex);
						if (thisItem != null && thisItem.isCacheable() && !thisItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(thisItem.uri, false, false);
							}
							else
							{
								Intent downloadIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", thisItem.uri);
								downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancel works only through a bound cache service; without one, nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem thisItem = playlist.getItem(itemIndex);
						if (thisItem != null)
						{
							audioCacheService.cancelDownload(thisItem.uri);
						}
					}
					break;
				// Groups 14 and 15 both start the row like a tap does.
				case 14:
					playTrackAt(itemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(itemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause is sent only when the row is the current track of the list the service is
				// playing.
				case 16:
					if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				// Rewinding the playing track seeks the service to 0 and resets its cached
				// position. Any other row only has its cached position reset, which needs the
				// cache service.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean changed;
						// In both branches, the saved cache position is keyed by the row's URI.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
								
							if (audioCacheService != null)
							{
								audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
							changed = true;
						}
						else
						{
							changed = false;
						}
						// Rows are redrawn only when a position actually changed.
						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the row's cached file, either directly or through a DELETE intent that
				// starts the cache service.
				case 19:
					if (playlist != null)
					{
						AudioItem thisItem = playlist.getItem(itemIndex);
						if (thisItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(thisItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", thisItem.uri);
									
								startService(deleteIntent);
							}
						}
					}
					break;
				// Unknown groups go to the superclass; every handled group returns true below.
				default:
					return super.onContextItemSelected(item);
			}
			
			return true;
		}

		return super.onContextItemSelected(item);
	}
	
	/**
	 * Routes taps on the transport and mode controls; play, pause and stop do nothing until the
	 * player service is connected.
	 */
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			// Play hands this screen's list to the service and starts its current index, or 0
			// without a list.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
	
					Intent playerIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

					// Play resumes from the list cursor, which is 0 when there is no list.
					int position = playlist != null ? playlist.getCurrentIndex() : 0;
					playerIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", position);
					playerIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
					startService(playerIntent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next drive the service only when it is playing this list; otherwise
				// they just move this list's cursor and redraw the rows.
				boolean isCurrentList = playlistIsCurrentList();
				if (isCurrentList)
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
					
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				boolean isCurrentList = playlistIsCurrentList();
				if (isCurrentList)
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}			
			else if (id == R.id.indicator_repeat)
			{
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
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
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
		}	
	}

	/**
	 * Stores the info dialog, fetch state, menu flags and title under the keys that onCreate reads
	 * back.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a pending fetch item is written; onCreate treats its presence as restoring info.
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View thisView = trackInfoView.findViewById(R.id.scrollview);
			if (thisView != null)
			{
				trackInfoScrollY = thisView.getScrollY();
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
	
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Marks a configuration-change retention; onPause sets the flag back to false.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * When an expandable list returns to the foreground, it is refreshed by manager status. An
	 * expanded list is expanded again, a saved one is loaded with a one-day maximum age, and other
	 * statuses do nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio248012_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);			// Expand if more than 1 day old
			}
		}
	}

	/**
	 * Attaches to both services and registers the three receivers; onStop undoes each step. The
	 * guards keep repeated starts from binding or registering twice.
	 */
	protected void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
	
		// serviceStartRequested also covers a bind started by playTrackAt that has not connected
		// yet.
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			Intent intent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
			
			bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheObserver doubles as the bound marker for the cache service.
		if (cacheObserver == null)
		{
			cacheObserver = cacheServiceConnection;
			bindService(new Intent(this, AudioCacheService.class), cacheObserver, Context.BIND_AUTO_CREATE);
		}
		
		// Broadcasts are received only between onStart and onStop, so the UI never reacts while
		// hidden.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// The ringtone service's success and error broadcasts are both received, and the receiver
		// takes no action on either.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				this.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// The playlist manager's results arrive here after loadPlaylist, expandPlaylist or
		// savePlaylist.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// The service may not be bound yet, in which case the bar is simply disabled until the
		// connection callback refreshes it.
		updateSeekBar();
	}
	
	protected void onResume()
	{
		super.onResume();
	}
	
	protected void onPause()
	{
		super.onPause();

		// Scroll and track state are saved on every pause, so onCreate and refreshPlaylistView can
		// restore them.
		savePlaybackState();	

		retainingInstance = false;
	}
	
	/**
	 * Writes the first fully visible row as listIndex, or 0 when no row is fully visible, together
	 * with the list's player state and current index. For example, rows 3 to 9 fully visible store
	 * 3.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", position);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}		
		}
	}
	
	/**
	 * Saves an expandable list, cancels the cache task, unbinds both services, unregisters the
	 * receivers and drops cached views, reversing onStart.
	 */
	protected void onStop()
	{
		super.onStop();
		
		// Saving is skipped while the manager is already saving or expanding, since an expansion
		// saves on its own.
		if (playlistExpandable)
		{
			if (!Audio248012_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		
		if (cacheCheckTask != null)
		{
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		
		// Unbinds even if the connection never completed, since bindService was still called.
		if (serviceBound || serviceStartRequested)
		{
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheObserver != null)
		{
			unbindService(cacheObserver);
			cacheObserver = null;
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);	
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			this.unregisterReceiver(setRingtoneReceiver);	
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			this.unregisterReceiver(playlistManagerReceiver);	
			playlistManagerReceiver = null;
		}
		
		// These views are looked up again on next use, because onStart may run before any of them
		// is needed.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	// Carries the play position over from the playlist the audio service is using
	// and hands the new list to the service
	private void syncWithServicePlaylist(Playlist newList)
	{
		// Nothing happens without a service or a list; a service with no list simply receives the
		// new one.
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.reset();
			
				// An identical list keeps the index it already has. A list that differs but does
				// not match stops the method, so the service keeps its own list.
				if (!serviceList.isIdentical(playlist))
				{
					if (!serviceList.matches(newList))
						return;

					int currentTrack = serviceList.getCurrentIndex();
					// Relocates the index when the service list has none, or when its item at that
					// index is not the service's current item.
					if (currentTrack == -1 || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							// The item is looked up first by the item itself, then by URI. For
							// example, if the playing track moved from index 4 to 7 in the new
							// list, the cursor becomes 7.
							currentTrack = newList.indexOf(serviceItem);
							if (currentTrack == -1)
							{
								currentTrack = newList.indexOf(serviceItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					// An index that was not found, -1, leaves the new list's cursor unchanged.
					if (newList.isValidIndex(currentTrack))
					{
						newList.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes the player's live state, so the rows show the right play
				// state.
				newList.playerState = audioService.getPlaybackState();
			}
			
			// The list is handed to the service even when it had none before.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Applies results from the playlist manager. The list arrives through the manager's static
	 * getCurrentPlaylist, not in the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}
		
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked before the list is replaced. It is true when the service has no list or
				// its list matches the old one, and false when no service is bound.
				boolean isCurrentPlaylist = audioService == null ? false :
					((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio248012_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null)
				{
					// A loaded list takes the stored modes, not whatever it was saved with.
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithServicePlaylist(playlist);
				
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// The loaded list is saved again right away, which returns a PLAYLIST_SAVED
					// broadcast that is not acted on.
					savePlaylist();
					// When the old list was the service's list, the service is switched to the new
					// object as well.
					if (isCurrentPlaylist && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				
					updateSeekBar();
					
					// If playback was paused on this list, blinking resumes.
					if (audioService != null && playlistIsCurrentList())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (titleBlinker != null)
							{
								titleBlinker.start();
							}
						}
					}
				}		
			}
			else if ("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or stale saved list falls back to a full expansion.
				expandPlaylist();
			}
			else if ("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Mirrors the PLAYLIST_LOADED branch but does not save, because the expand intent
				// already asked for saving.
				boolean isCurrentPlaylist = audioService == null ? false :
					((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedList = Audio248012_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null)
				{
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithServicePlaylist(playlist);
				
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (isCurrentPlaylist && audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// The spinner stops even when the expanded list could not be retrieved.
				stopRefreshAnimation();
			}
			else if ("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Errors carry a PlaylistStatus name; only ERROR_EXPANDING stops the spinner, and
				// a missing status is ignored.
				String statusString = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					
					switch (playlistStatus)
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
	
	/**
	 * Runs off the main thread to bring cache records in line with this list. It clears cached
	 * flags whose file is gone, queues pending downloads again and corrects play states. It
	 * returns whether anything changed, so only then are the rows redrawn.
	 */
	final class CacheCheckTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Set by the cache connection before execute; the task reads the list and both services
		 * through it.
		 */
		Audio248012 activity;
		
		protected Object doInBackground(Object[] objects)
		{
			Boolean touched = false;
			// Without a list or a bound cache service, there is nothing to check, and the result
			// is false.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Cache preferences decide whether cached files are kept and whether queued
				// downloads may resume.
				boolean retainAudio = CachePreferences.isCachingEnabled();
				boolean retainQueued = CachePreferences.isAutoDownloadEnabled();

                AudioService service = activity.audioService;
                if (service != null)
                {
					boolean isCurrentPlaylist = activity.playlist.matches(service.getPlaylist());
					// When the service plays another list, the items are compared against
					// AudioItem.empty() instead of a real current item.
					AudioItem currentTrack = isCurrentPlaylist ?
						service.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on every row, so cancelling in onStop ends it
					// between rows.
					for (int j = 0; j < trackCount && !isCancelled(); j++)
					{
						AudioItem thisItem = activity.playlist.getItem(j);
						if (thisItem != null)
						{   
							String uri = thisItem.uri;
							boolean isCurrentTrack = thisItem.isSameAs(currentTrack);
							
							// Only rows the cache service knows are checked against files and
							// states.
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									File file = null;
									// With caching disabled, file stays null, so every cached flag
									// is cleared even if its file exists.
									if (retainAudio && activity.audioCacheService != null && uri != null && uri.length() > 0)
									{
										String path = activity.audioCacheService.getFilePath(uri);
										file = new File(path);
									}
									if (file == null || !file.exists())
									{
										activity.audioCacheService.setFlag(uri, false);
										touched = true;
									}
								}

								CacheItem.CacheItemStatus state = cacheItem.state;
								// A row still queued is sent for download again without auto-play,
								// and only when auto-download is on and the item is cacheable and
								// not live.
								if (retainQueued && state == CacheItem.CacheItemStatus.QUEUED)
								{
									if (thisItem.isCacheable() && !thisItem.type.isLiveStream())
									{
										activity.audioCacheService.download(thisItem.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING)
								{
									// A row marked playing or streaming that is not the current
									// track of this list is reset to STOPPED.
									if (!isCurrentPlaylist || !isCurrentTrack)
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
										touched = true;
									}
								}
							}
							
							// The current track's record takes the live state: STREAMING or
							// PLAYING while it plays, PAUSED while it is paused.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (service.isPlaying())
								{
									if (service.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
										touched = true;
									}
									else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
										touched = true;
									}
								}
								else if (service.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
									touched = true;
								}
							}
						}
					}
                }
                else
                {
                	// Without a player service, only the cached-file check runs.
                	int trackCount = activity.playlist.size();
                	for (int j = 0; j < trackCount && !isCancelled(); j++)
                	{
                		AudioItem thisItem = activity.playlist.getItem(j);
						if (thisItem != null)
						{
							String uri = thisItem.uri;
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									File file = null;
									if (retainAudio && activity.audioCacheService != null && uri != null && uri.length() > 0)
									{
										String path = activity.audioCacheService.getFilePath(uri);
										file = new File(path);
									}
									if (file == null || !file.exists())
									{
										activity.audioCacheService.setFlag(uri, false);
										touched = true;
									}
								}
							}
						}
					}
                }
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
				touched = false;
			}
			return new Boolean(touched);
		}
		
		protected void onCancelled()
		{
		}
		
		/**
		 * Redraws rows only when the task changed a record and was not cancelled.
		 */
		protected void onPostExecute(Object result)
		{
			boolean touched = ((Boolean) result).booleanValue();
			if (!isCancelled() && touched && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}
		
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	};
	
	protected void onUserLeaveHint() 
	{
	}

	/**
	 * Cached view references, found lazily and nulled in onStop so they are looked up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Next visibility the blinker applies; it flips on every tick.
	 */
	private boolean blinkOn = false;
	
	/**
	 * Tints the controls. The active color is swatchColor, or the toolbar theme's text color when
	 * swatchColor is -1. The inactive color is the theme's secondary color derived from the active
	 * one, or the active color itself when the theme has no toolbar_theme.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		// With -1 and no toolbar theme, the active color keeps its previous value.
		if (swatchColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else
		{
			activeIconColor = swatchColor;
		}
		// The inactive color starts equal to the active one, so shuffle and repeat look
		// active-colored unless a theme provides a secondary color.
		inactiveIconColor = activeIconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeIconColor);
		}
	
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
	
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeIconColor);
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null)
			current.setTextColor(activeIconColor);
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
	
		// Mode indicators start inactive; updateShuffleIndicator and updateRepeatIndicator retint
		// them once a mode is known.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
	
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null)
			total.setTextColor(activeIconColor);
	}
	
	/**
	 * A swatch other than -1 becomes the toolbar color and the controls' background, and
	 * alternateColor becomes the icon color through applyToolbarColors.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int alternateColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
		
			// The controls root is looked up by the music_controls id that it keeps after the stub
			// was inflated.
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) 
				controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(alternateColor);	
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
	 * access was granted and a request is pending, the ringtone flow continues; otherwise the
	 * pending request is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both values must still be set, since the dialogs clear them on cancel.
				if (pendingType != -1 && pendingItemIndex != -1)
				{
					setRingtoneWithPermission(pendingType, pendingItemIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingItemIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Write-settings access is needed only from Android 6.0 (M) onward; earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			writeSettings = Settings.System.canWrite(this);
		}
		else
		{
			writeSettings = true;
		}

		return writeSettings;
	}
	
	/**
	 * Returns whether the device reports a phone radio; when no TelephonyManager is available,
	 * telephony is assumed.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony;
		
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			hasTelephony = true;

		return hasTelephony;
	}
	
	/**
	 * First step of the ringtone flow when settings cannot be written. It stores the request and,
	 * after the user confirms, opens the system write-settings screen for this package with
	 * request code 50.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		pendingType = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			    			// The package: URI makes the settings screen show this app's toggle.
			    			intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
			    			startActivityForResult(intent, 50);
			    			break;
						}
						default:
						{
							pendingType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}
			},			
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingItemIndex = -1;
				}
			}
			);
	}
	
	/**
	 * Shows the spinner in the refresh item. When the menu is not built yet, it sets
	 * startProgressWhenReady so that onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the spinner and any deferred request, so a menu built later does not start one.
	 */
	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}
	
	private int toolbarColor;

    /**
     * -1 means no ringtone request in progress; otherwise these hold the ringtone type code and
     * the row, across dialogs, permission prompts and the settings screen.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
	private AudioService audioService;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean pendingRefresh;
	/**
	 * True only after the player connection completes.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop, including the time before the connection completes.
	 */
	private boolean serviceStartRequested = false;
	/**
	 * Menu feature flags; with these values, only sharing is offered among the ringtone,
	 * notification, alarm and share actions.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Starting tint used until applyToolbarColors replaces it in onCreate.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	private int displayRotation = -1;
	
	/**
	 * Reuses one Toast, so a new message replaces the text in place and does not queue a second
	 * toast; empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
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
	 * Last step of the ringtone flow. It checks for mounted external storage, a valid row, a
	 * non-live item and, for ringtones, a phone radio, then hands the item, the list's folder and
	 * the type to SetRingtoneService. Each failed check shows a toast.
	 */
	private void setRingtone(int itemIndex, int type)
	{
		String storageState = Environment.getExternalStorageState();
		// Any storage state other than mounted ends here with a toast that names the ringtone
		// type.
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				boolean enabled = playlist.isValidIndex(itemIndex);
				AudioItem thisItem = enabled ? playlist.getItem(itemIndex) : null;
				if (thisItem != null)
				{
					// Live streams cannot become a ringtone, notification or alarm.
					if (thisItem.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service does the work; its outcome comes back as a broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", thisItem);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Lowercases "Audio" and adds a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String rval;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				rval = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rval = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				rval = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return rval;
	}

	/**
	 * Shows the pause button only when playing and this list is the service's list; otherwise it
	 * shows the play button. Exactly one of the two is visible whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The argument is overridden by the list check, so a playing service on another list still
		// shows play here.
		if (isPlaying && playlistIsCurrentList())
		{
			isPlaying = true;
		}
		else
		{
			isPlaying = false;
		}
	
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
	
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * URI of the most recent failed info fetch; TrackInfoFailureRunnable records it and isNewHtml
	 * compares against it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open; saved so onCreate and onPrepareDialog can restore the
	 * dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, restored by a post after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running info fetch; cancelling dialog 3 or destroying the screen cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Content view of dialog 2, created in onCreateDialog and reused on each prepare.
	 */
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Item whose info is being fetched. It is saved across recreation and cleared once a result or
	 * failure arrives.
	 */
	AudioItem pendingTrackInfoItem;
	
	/**
	 * Returns true for a non-null URI that differs from the last failed one. Unlike the version in
	 * TrackInfoFailureRunnable, it does not record anything.
	 */
	private boolean isNewHtml(String html)
	{
		boolean newHtml;
		
		if (html != null && !html.equals(lastBadHtml))
		{
			newHtml = true;
		}
		else
		{
			newHtml = false;
		}
		
		return newHtml;
	}
	
	/**
	 * Posted when dialog 3 is prepared with no pending item; it closes the progress dialog and
	 * shows a toast that info is unavailable.
	 */
	private static class TrackInfoMissingRunnable implements Runnable
	{
		Audio248012 activity;
		
		public TrackInfoMissingRunnable(Audio248012 ac)
		{
			activity = ac;
		}
		
		public void run()
		{
			activity.removeDialog(3);
			activity.showToast(activity.getString(R.string.could_not_get_track_info));
		}
	};
	
	/**
	 * Delivers a fetch result. It clears the task and pending item, then on the main thread closes
	 * the progress dialog, fills the info fields and shows dialog 2. Without a handler, nothing is
	 * shown.
	 */
	void showTrackInfo(AudioItem theItem, TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Posting through the handler moves dialog work onto the main thread whatever thread
		// delivered the result.
		Handler theHandler = handler;
		if (theHandler != null)
		{
			final AudioItem item = theItem;
			final TrackInfo2 info = trackInfo;
			
			theHandler.post(
			new Runnable()
				{
					public void run()
					{
						removeDialog(3);
						
						String newLine = System.getProperty("line.separator");
						// Only a real, non-empty TrackInfo2 fills the stream block; empty() is
						// recognised by reference.
						if (info != null && info != TrackInfo2.empty())
						{
							if (info.getSongTitle().length() > 0)
								trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
							else
								trackInfoTitle = item.title;

							int labelId;
							// A non-zero status picks the online label; zero picks the offline
							// label.
							if (info.status != 0)
								labelId = R.string.metadata_status_online;
							else
								labelId = R.string.metadata_status_offline;

							// Five lines of stream facts are joined with the system line
							// separator. For example, 12 current and 10 unique listeners fill the
							// current-listeners line, and a bitrate of 128 fills the bitrate line.
							trackInfoShoutcast = getString(labelId) + newLine +
								getString(R.string.metadata_current_listeners, new Object[] { new Integer(info.currentListeners), new Integer(info.uniqueListeners) }) + newLine +
								getString(R.string.metadata_peak_listeners, new Object[] { new Integer(info.peakListeners) }) + newLine +
								getString(R.string.metadata_max_listeners, new Object[] { new Integer(info.maxListeners) }) + newLine +
								getString(R.string.metadata_bitrate, new Object[] { new Integer(info.bitrate) });
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						
						// Artist, album and year are always blank here, so onPrepareDialog hides
						// those sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						
						// A new result always opens at the top.
						trackInfoScrollY = 0;
			
						showingTrackInfo = true;
						showDialog(2);
			
						isNewHtml(item.uri);
					}
				}
				);
		}		
	}
	
	/**
	 * Handles a failed info fetch. It closes the progress dialog and picks a toast: the first
	 * failure for a URI is reported normally and recorded, a repeat failure for the same URI gets
	 * the warning text, and a URI without a scheme is reported as having no info.
	 */
	private static class TrackInfoFailureRunnable implements Runnable
	{
		Audio248012 activity;
		Uri theUri;
		
		public TrackInfoFailureRunnable(Audio248012 ac, AudioItem ai)
		{
			activity = ac;
			// An item whose URI has no scheme, such as a bare asset name like "a.mp3", takes the
			// no-info path.
			theUri = (ai != null) ? Uri.parse(ai.uri) : null;
		}
		
		/**
		 * Records the URI as the last failure the first time it fails, so a second failure for it
		 * returns false.
		 */
		private boolean isNewHtml(String html)
		{
			boolean newHtml;
			
			if (html != null && !html.equals(activity.lastBadHtml))
			{
				newHtml = true;
				activity.lastBadHtml = html;
			}
			else
			{
				newHtml = false;
			}
			
			return newHtml;
		}
		
		public void run()
		{
			if (activity != null)
			{
				activity.removeDialog(3);
			}
			
			String toastMessage;
			if (theUri != null && theUri.getScheme() != null)
			{
				boolean isNewHtml = isNewHtml(theUri.toString());
				// The check records the URI as a side effect, so the order of the two calls
				// matters.
				if (isNewHtml)
				{
					toastMessage = activity.getString(R.string.could_not_get_track_info);
				}
				else
				{
					toastMessage = activity.getString(R.string.could_not_get_track_info_warning);
				}
			}
			else
			{
				toastMessage = activity.getString(R.string.track_has_no_info);
			}

			activity.showToast(toastMessage);
		}
	};
	
	/**
	 * Title "Song", artist "A" and year "1999" give "Song (A, 1999)", followed by a space and the
	 * URI when the link is shareable. An empty title falls back to the URI with no details. The
	 * result is wrapped in the listening_to string unless it is empty.
	 */
	private String getNowPlayingText(AudioItem thisItem)
	{
		String trackTitle;
		
		if (thisItem != null)
		{	
			trackTitle = thisItem.title;
			// An empty title falls back to the URI, and a missing URI falls back to the empty
			// string.
			if (trackTitle == null || trackTitle.length() == 0)
			{
				trackTitle = thisItem.uri;
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = "";
			}
			else
			{
				String artist = thisItem.artist;
				String album = thisItem.album;
				String year = thisItem.year;
				boolean includeArtist = artist != null && artist.length() > 0;
				boolean includeAlbum = album != null && album.length() > 0;
				boolean includeYear = year != null && year.length() > 0;
				// Details are added only when at least one of artist, album or year is present,
				// joined by commas inside one pair of parentheses; for example, album "B" alone
				// gives "Song (B)".
				if (includeArtist || includeAlbum || includeYear)
				{
					trackTitle += " (";
					if (includeArtist)
					{
						trackTitle += artist;
						if (includeAlbum)
						{
							trackTitle += (", " + album);
						}
						if (includeYear)
						{
							trackTitle += (", " + year);
						}
					}
					else if (includeAlbum)
					{
						trackTitle += album;
						if (includeYear)
						{
							trackTitle += (", " + year);
						}
					}
					else if (includeYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}
				
				// The URI is appended only when the item allows it to be shown.
				if (thisItem.showsUri())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += thisItem.uri;
				}
			}
		}
		else
		{
			trackTitle = "";
		}
		
		// An empty result stays empty, so callers can substitute their own fallback text.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}
	
	/**
	 * Creates dialog 2, the track info view, and dialog 3, an indeterminate progress dialog; other
	 * ids go to the superclass.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			// The info view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
			// can reach its views.
			case 2:
				LayoutInflater linflater = LayoutInflater.from(this);
				trackInfoView = linflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Closing the dialog by OK or cancel clears the flag, so it is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
						)
					.create();
				break;
			// Cancelling the progress dialog aborts the fetch and removes the dialog. The next
			// showDialog(3) then builds and prepares it again, which starts a new fetch.
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackInfoItem = null;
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
	 * Runs each time a dialog is shown. For dialog 2 it fills each section, hiding the heading,
	 * rule and text of any empty field. For dialog 3 it starts the right fetch for the pending
	 * item.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			// Fields are filled only while the dialog is meant to show; a missing title shows the
			// track_has_no_title text.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (t != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						t.setText(trackInfoTitle);
					}
					else
					{
						t.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Each optional section shows or hides its heading, rule and text together.
				View header = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				t = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(trackInfoArtist);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (t != null)
						t.setVisibility(View.GONE);
				}
				
				header = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				t = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(trackInfoAlbum);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (t != null)
						t.setVisibility(View.GONE);
				}
				
				header = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				t = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(trackInfoYear);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (t != null)
						t.setVisibility(View.GONE);
				}

				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(trackInfoShoutcast);
						t.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (t != null)
						t.setVisibility(View.GONE);
				}
				
				header = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				t = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (header != null)
						header.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (t != null)
					{
						t.setText(trackInfoDescription);
						t.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier would have no height to scroll into.
							scrollView.post(
								new Runnable()
								{               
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
					if (header != null)
						header.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (t != null)
						t.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// The item is copied to a local, because the fallback paths may clear the field.
			final AudioItem theItem = pendingTrackInfoItem;
			if (theItem != null)
			{
				// Live streams use a metadata fetch, but a stream whose URI failed last time skips
				// it and shows empty info.
				if (theItem.type.isLiveStream())
				{
					if (isNewHtml(theItem.uri))
					{
						pendingTrackInfoItem = theItem;
						
						MetadataFetchTask.Listener listener = new Audio248012_MetadataListener(this, theItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(theItem.uri);
					}
					else
					{
						showTrackInfo(theItem, TrackInfo2.empty());
					}
				}
				else
				{
					// Other items use asset or stream tag reading through a TrackInfoListener for
					// this item.
					pendingTrackInfoItem = theItem;
					
					TrackInfoListener listener = new Audio248012_TrackInfoListener(this, theItem);
					// Assets are opened from the APK and read from a file descriptor; anything
					// else is read from its URI.
					if (theItem.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						
						try
						{
							String uri = theItem.uri;
							// A non-empty list folder is prefixed to the asset path; for example,
							// folder "music" and URI "t.mp3" open "music/t.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							AssetFileDescriptor fd = getAssets().openFd(uri);
							task.execute(fd);
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
	
							// When the asset cannot be opened, the fetch state is cleared and the
							// failure toast is posted, the same as for a failed fetch.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							
							Handler theHandler = handler;
							if (theHandler != null)
								theHandler.post(new TrackInfoFailureRunnable(this, theItem));
						}
					}
					else
					{
						// Non-asset, non-live items are fetched from their URI.
						StreamInfoTask task = new StreamInfoTask(listener);		
						trackInfoTask = task;
						task.execute(theItem.uri);
					}
				}
			}
			else 
			{
				// Without a pending item, for example after recreation without one, the dialog is
				// closed with a toast.
				Handler theHandler = handler;
				if (theHandler != null)
				{
					theHandler.post(new TrackInfoMissingRunnable(this));
				}			
			}
		}
	}
	
    /**
     * Created with the activity, so its Looper is the main thread's; the info runnables are posted
     * to it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
}
