/*
 * Shows an audio playlist with play, pause, previous and next controls, a seek bar, and shuffle
 * and repeat indicators. Playback runs through a bound AudioService, and a bound AudioCacheService
 * records which tracks have files on disk. The playlist is either built straight from resource
 * arrays or loaded and expanded by Audio248031_PlaylistManager, whose results arrive as broadcasts
 * and reach the service through syncServicePlaylist. Service state changes also arrive as
 * broadcasts and update the buttons, seek bar, title and blinking time label. Bindings and
 * receivers exist only between onStart and onStop. Context menu actions include ringtone setting
 * after permission round trips, sharing, and a track info dialog filled by background tasks.
 */
package com.garrotro.bonjovi;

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
 * Clicks on the control buttons go to onClick, taps on list rows go to onTrackClick, and long
 * presses build menus in onCreateTrackMenu. Each menu choice comes back through
 * onContextItemSelected, which uses the group id as the action and the item id as the playlist
 * index.
 */
public class Audio248031 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	// Synchronises the cache state of the playlist items with the audio service
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * The activity whose playlist, cache service and audio service are read. It must be set
		 * before execute(), as cacheConnection does, because doInBackground dereferences it
		 * without a check.
		 */
		Audio248031 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Becomes true whenever a cache flag or status is written, so onPostExecute redraws
			// the list only when an entry actually changed.
			boolean changed = false;
			// The fields are read once, so a playlist replaced or a service reference cleared on
			// the main thread does not change what this pass works on.
			Playlist playlist = owner.playlist;
			AudioCacheService cache = owner.cacheService;
			AudioService audioService = owner.audioService;

			// With no playlist or no bound cache service the pass does no work and returns false,
			// so the list is not redrawn.
			if ((playlist != null) && (cache != null))
			{
				// Both preferences are read once per pass, so a setting changed during the loop
				// takes effect on the next sync.
				boolean keepFiles = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (audioService != null)
				{
					// The service counts as playing this list only when its playlist matches the
					// activity's. Otherwise AudioItem.empty() stands in as the current track, so
					// isSameAs marks no row as playing.
					boolean audioServicePlaying = playlist.matches(audioService.getPlaylist());
					AudioItem audioServiceTrack = (audioServicePlaying) ? (audioService.getCurrentItem()) : (AudioItem.empty());

					int trackCount = playlist.size();
					for (int index = 0; index < trackCount; index++)
					{
						// onStop cancels with cancel(true). Checking on each iteration ends the
						// loop early, and the writes made so far are kept.
						if (isCancelled()) break;

						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean itemIsPlaying = audioItem.isSameAs(audioServiceTrack);

							// Only entries the cache service already knows are corrected here.
							// Items it has never seen get no flag or status change in this block.
							if (cache.contains(uri))
							{
								CacheItem cacheItem = cache.getItem(uri);

								// Without "keep files", downloaded items whose file is not kept are removed from the cache
								if (cacheItem.cached && !(keepFiles && owner.isCachedFileOnDisk(uri)))
								{
									cache.setFlag(uri, false);
									changed = true;
								}

								CacheItem.CacheItemStatus cacheState = cacheItem.state;
								// With auto download on, a QUEUED entry starts downloading if it
								// is cacheable and not a live stream. The call passes the same
								// arguments as the "Download but don't play" menu action, group
								// 12.
								if (autoDownload && (cacheState == CacheItem.CacheItemStatus.QUEUED))
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										cache.download(audioItem.uri, false, false);
									}
								}
								else if (((cacheState == CacheItem.CacheItemStatus.PLAYING) || (cacheState == CacheItem.CacheItemStatus.STREAMING)) &&
									(!audioServicePlaying || !itemIsPlaying))
								{
									// A PLAYING or STREAMING status on a row the service is not
									// playing is stale. It is reset to STOPPED so at most the
									// service's current row shows active.
									cache.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}

							// The row the service is on then takes its status from the live
							// player: STREAMING or PLAYING while playing, PAUSED while paused. In
							// any other state the status set above is left as it is.
							if (audioServicePlaying && itemIsPlaying)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cache.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
										changed = true;
									}
									else
									{
										cache.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
										changed = true;
									}
								}
								else if (audioService.isPaused())
								{
									cache.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service there is no playback state to mirror, so only
					// the cached flag is corrected and statuses are not touched.
					int trackCount = playlist.size();
					for (int index = 0; index < trackCount; index++)
					{
						if (isCancelled()) break;

						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String uri = audioItem.uri;

							if (cache.contains(uri) && cache.getItem(uri).cached &&
								!(keepFiles && owner.isCachedFileOnDisk(uri)))
							{
								cache.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService cacheService = owner.cacheService;
				}
			}

			// The result is boxed so that onPostExecute can unbox it to decide whether to redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancel that lands between the background pass and this callback skips the redraw.
			// The recycler must also exist.
			if ((!isCancelled()) && changed && (owner.playlistView != null))
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() { }
	}

	private static boolean isFirstLaunch = true;
	/**
	 * Shared by every instance of this activity. isParentReachable queries it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True while the track info dialog (id 2) should be visible. The dialog's OK and cancel clear
	 * it, and it is saved in instance state. onCreate uses it to pass 0 as the playlist's maximum
	 * age.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up. It is cleared
	 * when a result or failure shows dialog 2, when the progress dialog is cancelled, and in
	 * onDestroy. It is saved as a parcelable so a recreated activity resumes the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The fetch currently running for the track info dialog. Cancelling the progress dialog or
	 * onDestroy cancels it with interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A uri for which shouldQueryShoutcast returns false, so track info for that live stream skips
	 * the Shoutcast fetch. It is volatile, so a write from another thread is visible to the UI
	 * thread. It survives recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The playlist shown in the list. It is null until loaded when the playlist is expandable. It
	 * can be swapped for the service's own matching instance in onServiceConnected, or for the
	 * manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * serviceStarting is set when bindService is requested and serviceBound when the connection
	 * arrives. Together they keep onStart from binding twice and tell onStop whether to unbind.
	 * onStop clears both.
	 */
	private boolean serviceBound = false, serviceStarting = false;
	/**
	 * The seek bar and text views are looked up lazily by their setters. onStop drops seekBar and
	 * trackTitleView, and playTrackAt drops trackTitleView, so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;

	/**
	 * The inflated body of the track info dialog. onSaveInstanceState reads its scroll offset from
	 * here.
	 */
	private View trackInfoView;
	/**
	 * The vertical scroll of the info dialog. It is saved while the dialog shows and applied by a
	 * posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The texts shown in dialog 2, filled by setTrackInfo. They are saved and restored across
	 * recreation so the dialog can be rebuilt without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The list of tracks. onCreate requires R.id.recycler to exist because it is used without a
	 * null check.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The last text passed to setTrackTitle. The state broadcasts compare it with the no_track
	 * string, and it is saved and restored.
	 */
	private String statusText;
	private ImageButton playButton, pauseButton;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast that showToast reuses, replacing its text on each call.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Tints for the active and inactive controls. These start values hold until applyThemeColors
	 * first runs at the end of onCreate.
	 */
	private int accentColor = -0x20000001, secondaryColor = -0x20000001;
	private boolean playlistExpandable;
	/**
	 * Set when the framework asks for a retained instance, and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These flags decide which context menu entries onCreateTrackMenu adds and which ones
	 * onContextItemSelected acts on. shareMenuEnabled controls the share item in the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Toggles the visibility of the current time while paused
	private boolean blinkOn = false;

	/**
	 * A Handler bound to the thread that builds the activity. Track info listeners post dialog
	 * changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set in onCreateOptionsMenu only while needRefresh is true. showRefreshAction and
	 * hideRefreshAction swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed. onCreateOptionsMenu
	 * honours it, and it is saved across recreation.
	 */
	private boolean startProgressPending;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist can be expanded.
	 */
	private boolean needRefresh;

	/**
	 * A resource id given to ResourceHelper.getName when a share text would otherwise be empty.
	 */
	int fallbackTitleId = -1;
	/**
	 * When true, the next service connection or refreshPlaylistAdapter call starts track 0 and
	 * clears the flag. onCreate sets it to false.
	 */
	private boolean pendingPlaylistRefresh;
	private int lastRotation = -1;

	/**
	 * The ringtone request being carried across permission dialogs: type 1 ringtone, 2
	 * notification, 3 alarm, plus the playlist index. -1 means none. Each outcome path resets
	 * both.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;
	/**
	 * Each receiver is registered in onStart only when the field is null, and unregistered and
	 * nulled in onStop. This keeps registrations one per started period.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * A new sync task is started on each cache service connection. onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheStore cacheOperation;
	/**
	 * Taken from the binder on connect. onServiceDisconnected leaves it set, and onDestroy clears
	 * it.
	 */
	private AudioService audioService;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	/**
	 * Passed to cacheService.queueFile on every cache connection.
	 */
	private static final String CACHE_FILENAME = "Audio248031_cache.dat";

	/**
	 * On connect, the activity and the service agree on which playlist object to use before the
	 * controls are drawn.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder must be a ServiceBinder; another type would throw ClassCastException
			// here.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Run now because until this point setupSeekBar had no service and left the bar
			// disabled.
			setupSeekBar();

			// If playback is already paused when the activity binds, the time label starts
			// blinking straight away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it. The activity adopts that instance
				// only when it matches, so both share one object and its current index. A
				// non-matching service playlist is left alone.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Use same playlist as the service
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Same reset as in playTrackAt: start index 0 and autoplay off. The
						// explicit play intents choose the track.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// If the service has no playlist, use same playlist as activity
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A refresh that arrived before the service was bound starts track 0 now. Clearing
				// the flag keeps it from firing again in refreshPlaylistAdapter.
				if (pendingPlaylistRefresh)
				{
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}

			// Redraws the shuffle and repeat indicators from the stored modes.
			setupActionBar();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			// Queues the cache file and then starts a fresh sync pass. owner is set before
			// execute() because doInBackground reads it at once.
			cacheService.queueFile(CACHE_FILENAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio248031.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// cacheOperation is dropped together with the binding.
			cacheOperation = null;
		}
	};

	/**
	 * Each tick shows or hides the current time label and then flips blinkOn, so the label flashes
	 * while paused. stopBlinking stops the timer and forces the label visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
		{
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
					blinkOn = !blinkOn;
				}
			}
		});

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((audioService != null) && (seekBar != null))
			{
				// A position of -1 means the service has no position. The bar receives it as is
				// and the label shows "0:00".
				int timeElapsed = audioService.getPosition();
				if (timeElapsed != -1)
				{
					seekBar.setProgress(timeElapsed);
					setCurrentTime(TimeFormatter.format(timeElapsed));
				}
				else
				{
					seekBar.setProgress(timeElapsed);
					setCurrentTime("0:00");
				}

				// The updater reschedules itself only while playing, so a pause or stop ends the
				// loop. setupSeekBar posts it again on the next Playing state.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		// The activity layout that holds the recycler, the control stub and the ad container.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets a track as a system sound once storage permission is granted. The request is recorded
	 * first, so a later permission callback or settings return can finish it. Without permission,
	 * the request code equals whichSetting, and onRequestPermissionsResult maps codes 1, 2 and 3
	 * back to the ringtone types.
	 */
	private void setTrackAsAudio(int whichSetting, int index)
	{
		pendingRequestType = whichSetting;
		pendingRequestIndex = index;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has already denied the permission once. An explanation dialog
			// then comes before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code reads pendingRequestType, which at this point
								// still equals whichSetting.
								ActivityCompat.requestPermissions(Audio248031.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestIndex = -1;
								break;
							}
						}
					}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingRequestIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, whichSetting);
			}
		}
		else
		{
			// With permission granted the sound is set at once. An unknown type does nothing, and
			// the pending request is cleared either way.
			switch (whichSetting)
			{
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Builds the share text for one item. For example, title "Song", artist "Band", no album and
	 * year "1999" give "Song (Band, 1999)". A URL item also gets its uri appended after a space,
	 * and a non-empty result is wrapped in listening_to. Without a title the uri is used alone; a
	 * null item gives an empty text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0))
		{
			text = item.title;

			boolean artist = (item.artist != null) && (item.artist.length() > 0);
			boolean album = (item.album != null) && (item.album.length() > 0);
			boolean year = (item.year != null) && (item.year.length() > 0);

			if (artist || album || year)
			{
				text += " (";
				if (artist)
				{
					text += item.artist;
					if (album) text += ", " + item.album;
					if (year) text += ", " + item.year;
				}
				else if (album)
				{
					text += item.album;
					if (year) text += ", " + item.year;
				}
				else if (year)
				{
					text += item.year;
				}
				text += ")";
			}
			if (item.showsUri()) { if (text.length() > 0) text += " "; text += item.uri; }
		}
		else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
		{
			text = item.uri;
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given maximum
	 * age. PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the result and
	 * PLAYLIST_NOT_LOADED by expanding the playlist from scratch.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.garrotro.bonjovi.Audio248031.PlaylistManager.action.LOAD", null, this, Audio248031_PlaylistManager.class);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248031_playlist.json");
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Fills the dialog 2 fields. With Shoutcast info, the title is the item title, two line
	 * separators and the song title; for example "Radio" and "Tune" give Radio, a blank line,
	 * Tune. The Shoutcast text has five lines: online or offline, current and unique listeners,
	 * peak, maximum, bitrate. Artist, album and year are blanked so showTrackInfoField hides those
	 * rows.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info)
	{
		// The shared empty instance is detected by reference, so it gets the same title-only
		// treatment as null.
		if ((info != null) && (info != TrackInfo2.empty()))
		{
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append((info.status != 0) ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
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
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the metadata listener with the fetched info. Clearing the task and pending item
	 * first stops a cancel on the progress dialog from touching a finished fetch. The dialog work
	 * is posted to the handler so it runs on the UI thread: dialog 3 is removed before dialog 2 is
	 * shown, with the scroll reset to the top.
	 */
	void showShoutcastInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldQueryShoutcast(item.uri);
				}
			});
		}
	}

	/**
	 * Builds an empty playlist shell carrying the id, the stored modes and the owner class, and
	 * registers it as the manager's current playlist. It then asks the manager to expand it from
	 * the four resource arrays and save the result. The local variable shadows the field, which
	 * changes only when PLAYLIST_EXPANDED arrives. The refresh progress stays up until that
	 * broadcast or ERROR_EXPANDING hides it.
	 */
	void expandPlaylist()
	{
		Intent intent = new Intent("com.garrotro.bonjovi.Audio248031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio248031_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio248031/playlist_728585_634419_248031";
		playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Playlist playlist = playlistBuilder.build();

		Audio248031_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248031_track_files);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248031_track_titles);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248031_track_descriptions);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248031_track_types);

		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248031_playlist.json");
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * The first call creates the adapter, with this activity as both the click and the menu
	 * listener. Later calls only swap in the current playlist. The list then scrolls to the row
	 * saved by savePlaylistPosition.
	 */
	void refreshPlaylistAdapter()
	{
		if (playlistView == null) return;

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248031));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			int listIndex = sharedPref.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// With a pending refresh, track 0 starts when the service is stopped, or when it is paused
		// on a different playlist. && binds tighter than ||, so a stopped service starts over even
		// on the same list. The flag is cleared whether or not playback starts.
		if (pendingPlaylistRefresh && (playlist != null) && (audioService != null))
		{
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
			{
				playTrackAt(0);
			}
			pendingPlaylistRefresh = false;
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF. Enum.valueOf either
	 * returns a constant or throws IllegalArgumentException for an unknown stored name. The
	 * fallback below therefore runs only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sharedPref = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (sharedPref != null)
		{
			String repeatModeName = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null)
		{
			// No preference found, get current repeat mode from existing playlist or service
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Works like getRepeatMode with the PLAYLIST_MODE key and a default of SEQUENTIAL. A stored
	 * name that is not a ShuffleMode constant throws.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sharedPref = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (sharedPref != null)
		{
			String shuffleModeName = sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		if (shuffleMode == null)
		{
			// No preference found, get current shuffle mode from existing playlist or service
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Runs on pause and before a refresh. It stores the first fully visible row, or 0 when none
	 * is, plus the player state and current index in this activity's private preferences. commit()
	 * writes synchronously, so the values are on disk before the activity goes further.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager == null) return;

		// Find the first completely visible item
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
		{
			index = 0;
		}

		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref == null) return;
		SharedPreferences.Editor editor = sharedPref.edit();
		if (editor == null) return;

		editor.putInt("listIndex", index);
		if (playlist != null)
		{
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
	}

	/**
	 * The gate used by the broadcast handler, the seek bar and the previous/next buttons. It is
	 * true only while the service plays a playlist matching the one shown.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Called from CacheSyncTask's background thread. It needs a bound cache service and a
	 * non-empty uri, then checks the file at the service's path for that uri.
	 */
	private boolean isCachedFileOnDisk(String uri)
	{
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for a null uri and for the uri stored in lastBadHtml. It decides between a live
	 * Shoutcast fetch and showing empty info.
	 */
	private boolean shouldQueryShoutcast(String uri)
	{
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/**
	 * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, and then to the
	 * service's playlist. The service's copy is shuffled only when its order differs from the
	 * activity's. A shared instance that was just shuffled therefore keeps that order. The mode is
	 * then shown, persisted and optionally announced.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		Playlist current = null;

		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		if (audioService != null)
		{
			current = audioService.getPlaylist();
		}

		if (current != null)
		{
			current.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!current.hasSameOrder(playlist)))) current.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPref = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * SEQUENTIAL and any other value reset the icon with the inactive tint. SHUFFLE keeps the
	 * current drawable and tints it with the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The order is service, then local playlist, then indicator, then preferences. The preference
	 * write makes getRepeatMode return the new mode on the next read.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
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

		SharedPreferences sharedPref = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
	 * colour. OFF and any other value use the plain icon in the secondary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. The cancel
	 * listener covers back and outside taps, which press neither button.
	 */
	private void showConfirmDialog(String message,
		final DialogInterface.OnClickListener onClickListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when playing and the service is on this playlist. Otherwise the
	 * play button shows, so exactly one of the two is visible whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The local index is always updated. A play intent is sent only when the adapter yields an
	 * item at that index and a service reference exists. The index is read from the adapter, which
	 * is assumed to follow the playlist's order. The title view is dropped so setupSeekBar reloads
	 * the title from the service. When not bound, binding with the same intent means
	 * onServiceConnected does the seek bar setup instead.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				setupSeekBar();
			}
		}
	}

	/**
	 * The playlist is handed to the manager first and then the SAVE intent names the same JSON
	 * file that loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.garrotro.bonjovi.Audio248031.PlaylistManager.action.SAVE", null, this, Audio248031_PlaylistManager.class);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248031_playlist.json");
		Audio248031_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * statusText is kept even when the view is missing, so the title survives in saved state.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Empty or null messages are ignored. The toast is created on first use and then only has its
	 * text replaced.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	/**
	 * Forcing the label visible keeps a blink cycle that stopped in its hidden phase from leaving
	 * the time hidden. Nothing happens until currentTimeView has been looked up.
	 */
	private void stopBlinking()
	{
		if ((blinkTask != null) && (currentTimeView != null))
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the bar and label, looking the bar up first if onStop dropped it.
	 */
	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Swaps the refresh icon for the refresh_progress layout as its action view.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressPending = false;
		}
		else
		{
			// The menu is not created yet, so start the progress once it is
			startProgressPending = true;
		}
	}

	/**
	 * Removing the action view restores the refresh icon. Clearing the pending flag stops a later
	 * menu creation from showing progress again.
	 */
	void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressPending = false;
	}

	/**
	 * Gives the service a new playlist while keeping its current track selected. When the
	 * service's playlist is not the activity's own object and does not match the new one, the
	 * method returns without touching the service, which keeps its other list. Otherwise the
	 * service's index is reused if it still points at the playing item; if not, the item is looked
	 * up in the new list, first as an item and then by uri. For example, a service at index 4
	 * whose row 4 is still the playing item selects row 4.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// Keep the track the service is playing selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem playing = audioService.getCurrentItem();
						if (playing != null)
						{
							index = newPlaylist.indexOf(playing);
							if (index == -1) index = newPlaylist.indexOf(playing.uri);
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes the service's playback state so its rows show the live
				// status.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by requestWriteSettings. If
	 * writing is now allowed and a request is pending, setTrackAsAudio resumes it, which may still
	 * ask for storage permission. Otherwise the pending request is dropped. The superclass always
	 * sees the result too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestType != -1) && (pendingRequestIndex != -1))
				{
					setTrackAsAudio(pendingRequestType, pendingRequestIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestIndex = -1;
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
	 * Looks the bar up afresh on each call. The bar is enabled only while the service plays this
	 * playlist. With a track loaded, the maximum is set to the duration and the title is filled
	 * only when its view is not cached. The position and total use -1 for unknown and show "0:00"
	 * in that case. The progress updater is posted only while playing.
	 */
	private void setupSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int timeElapsed = audioService.getPosition();
					if (timeElapsed != -1)
					{
						seekBar.setProgress(timeElapsed);
						setCurrentTime(TimeFormatter.format(timeElapsed));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on the current playlist. The label
						// follows the thumb even when no seek is sent.
						if (fromUser && (audioService != null))
						{
							if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Below API 23 no runtime grant exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Negative indices are ignored.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group ids chosen here are what onContextItemSelected switches on: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share. The item id carries the row index. The ringtone entry also
	 * needs a phone service. An invalid index adds nothing at all.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Shuffle choices leave itemHandled false, so the superclass handler also runs. Repeat choices
	 * count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;

		switch (item.getItemId())
		{
		case R.id.share:
			{
				// With a loaded track, the share text comes from the service's now-playing text,
				// skipped when it equals no_track, plus the uri for items that show it. Otherwise
				// it comes from the playlist's current item, and if still empty from the fallback
				// title.
				String nowPlaying = "";

				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && (item2.showsUri()))
					{
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += item2.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, ResourceHelper.getName(this, fallbackTitleId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);

				itemHandled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			itemHandled = true;
			break;
		case R.id.refresh:
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			itemHandled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			itemHandled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			itemHandled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
			break;
		default:
			break;
		}

		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Play hands the playlist to the service and starts at the playlist's current index, or 0
	 * without a playlist. Previous and next go through the service only while it plays this list.
	 * Otherwise they move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", (playlist != null) ? (playlist.getCurrentIndex()) : (0));
					intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
				break;
			case R.id.indicator_shuffle:
				// The toggle reads the stored mode, not the playlist's, so the indicator and the
				// preferences stay in step.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				{
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step
					// shows its own toast.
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
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Registered in onStart for the service's state, now-playing, position, track and error
	 * broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onStatusChangedBroadcast(intent);
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * another list's playback cannot change these controls.
	 */
	private void onStatusChangedBroadcast(Intent intent)
	{
		String action = intent.getAction();

		if (isPlayingCurrentPlaylist())
		{
			if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
				intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState name, because valueOf throws for
				// anything else.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
				// Preparing shows the pause button and the new title, with progress at zero.
				// Stopped clears the title unless it already reads no_track. Playing rebuilds the
				// seek bar and restarts the updater. Paused blinks the time. After any state
				// change the rows are redrawn so their status icons follow.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					setupSeekBar();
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

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int elapsedTime = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(elapsedTime);
					setCurrentTime(TimeFormatter.format(elapsedTime));
				}
			}
			else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. While the service is stopped and the title is
				// not no_track, the text is blanked instead, which keeps the cleared title from
				// the Stopped state.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
	 * and a ringtone is refused on devices without a phone service. Otherwise the item, playlist
	 * folder and type go to SetRingtoneService. getRingtoneTypeName throws for any type other than
	 * the three RingtoneManager constants used here.
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!(hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registered in onStart for SetRingtoneService's result and error actions.
	 */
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Gives the user-facing word for a sound type in messages. Any value other than the three
	 * RingtoneManager constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeString = null;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:			typeString = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION:		typeString = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM:			typeString = getString(R.string.alarm_sound); break;
		default:									throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean itemHandled = false;

		// The item id is the playlist index set in onCreateTrackMenu. An id of -1 and any
		// unknown group go to the superclass.
		int index = item.getItemId();

		if (index != -1)
		{
			switch (item.getGroupId())
			{
			// The feature flag is checked again here. When writing settings is not yet allowed
			// (API 23 and up), the write-settings dialog comes first, and storage permission is
			// then handled by setTrackAsAudio.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings()) setTrackAsAudio(1, index);
					else requestWriteSettings(1, index);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings()) setTrackAsAudio(2, index);
					else requestWriteSettings(2, index);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings()) setTrackAsAudio(3, index);
					else requestWriteSettings(3, index);
				}
				break;
			// The share text for the chosen row follows the same rules as buildNowPlayingText,
			// with the fallback title when that is empty.
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);

						if (track != null)
						{
							String text = buildNowPlayingText(track);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ResourceHelper.getName(this, fallbackTitleId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// Only stores the item and shows the progress dialog. onPrepareDialog for id 3 starts
			// the matching fetch.
			case 6:
				{
					// Track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();

							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;
			// Goes through the bound cache service when present. Otherwise an intent starts the
			// service with the uri and the autoplay flag.
			case 11: // Download and play
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && (audioItem.isCacheable() && !audioItem.type.isLiveStream()))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12: // Download but don't play
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && (audioItem.isCacheable() && !audioItem.type.isLiveStream()))
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13: // Cancel download
				{
					// Cancelling needs a bound cache service. Without one this action does
					// nothing.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			// Groups 14 and 15 both just play the chosen row.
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
			case 16: // Pause
				// Pause and stop act only when the row is the service's current track on this
				// playlist.
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // Seek to start
				if (audioService != null && playlist != null)
				{
					// On the playing row, the service seeks to 0 and the cached position is reset.
					// On any other row only the cached position is reset. The list is redrawn
					// whenever something changed.
					boolean refresh = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						refresh = true;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setPosition(playlist.getUri(index), 0);
					}
					else if (cacheService != null)
					{
						refresh = true;
						cacheService.setPosition(playlist.getUri(index), 0);
					}

					if (refresh)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes through the bound cache service, or by intent when unbound.
			case 19: // Delete from cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// An unknown group goes to the superclass. Every listed group counts as handled even
			// when its conditions stop it from acting.
			default:
				return super.onContextItemSelected(item);
			}

			itemHandled = true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return itemHandled;
	}

	/**
	 * Request codes 1 to 3 are the ringtone types used in setTrackAsAudio. A grant finishes the
	 * stored request. A denial, or empty results from an interrupted prompt, does nothing. The
	 * pending request is cleared for every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestType, String permissions[], int[] grantResults)
	{
		switch (requestType)
		{
		case 1:
			if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestType, permissions, grantResults);
			break;
		}

		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing. Otherwise the key
	 * is absent and onCreate falls back to 0. Every key written here must match the read in
	 * onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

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

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio248031_activity_title);
	}

	/**
	 * Builds "audio_event" from the fixed activity type.
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Marks that the framework is retaining state for recreation. onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Records the request and then explains why writing settings is needed. OK opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult handles.
	 * Any other button or a cancel drops the request.
	 */
	private void requestWriteSettings(final int type, int index)
	{
		pendingRequestType = type;
		pendingRequestIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
							startActivityForResult(intent, 50);
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestType = -1;
					pendingRequestIndex = -1;
				}
			});
	}

	/**
	 * Redraws both indicators from the stored modes.
	 */
	private void setupActionBar()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Share becomes an always-visible action with its icon when enabled, and is removed when
	 * disabled. The refresh item is kept only when needRefresh is set, and a progress request made
	 * before the menu existed is shown now. The result comes from the superclass's three-argument
	 * overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) { showRefreshAction(); }
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each time the menu opens, the submenu entry matching the stored shuffle and repeat mode is
	 * checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem = subMenu.findItem(
					(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on)
					);
				if (shuffleItem != null) { shuffleItem.setChecked(true); }
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;

				switch (repeatMode)
				{
				case OFF:			id = R.id.repeat_mode_off;		break;
				case ONE_TRACK:		id = R.id.repeat_mode_single;	break;
				case ALL_TRACKS:	id = R.id.repeat_mode_all;		break;
				default:			id = R.id.repeat_mode_off;		break;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null) { item.setChecked(true); }
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the controls, then restores saved state, then picks a playlist source. If the manager
	 * is idle, an expandable list is loaded from its saved file and a fixed list is built from
	 * resources and shown at once. If the manager is busy, its broadcast will deliver the playlist
	 * later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio248031_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from the music_controls
			// layout.
			musicControls.setInflatedId(-1);

			View view = musicControls.inflate();
			if (view == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		ImageButton imageButton;

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the recycler skip re-measuring itself when rows change.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was running or the dialog was showing. Either case affects the
			// playlist age passed below.
			trackInfoPending = (pendingTrackInfoItem != null) ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored title is put straight back in the title view.
			if (statusText != null) setTrackTitle(statusText);

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		pendingPlaylistRefresh = false;

		if (!Audio248031_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio248031_track_types, R.array.Audio248031_track_files);

			if (playlistExpandable)
			{
				// The refresh menu item is needed so the user can re-expand the list. The maximum
				// age is 86400000 ms (24 hours) normally, or 0 while track info is involved.
				needRefresh = true;

				// Load the saved playlist, but don't let it expire while track info is shown
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio248031/playlist_728585_634419_248031";
				builder = builder.fromResources(this, R.array.Audio248031_track_files, R.array.Audio248031_track_titles, R.array.Audio248031_track_descriptions, R.array.Audio248031_track_types);
				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only on a fresh start, whether the list can be expanded sets both fields. After
				// recreation the saved values stay.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio248031_track_types, R.array.Audio248031_track_files);
			}

			if (Audio248031_PlaylistManager.isExpanding(this))
			{
				// Restore the progress indicator while the playlist manager is still expanding
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		// -1 tells applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * -1 takes the accent from the toolbar theme's text colour. Any other value is used directly.
	 * The secondary colour defaults to the accent and is derived from the theme when one exists.
	 * Without a toolbar theme and with -1, the accent keeps its previous value. Play, pause,
	 * previous, next and the text get the accent. Shuffle and repeat get the secondary colour
	 * until their update methods retint them.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		}
		else
		{
			accentColor = color;
		}

		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(accentColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(accentColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(accentColor);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone service. Only a reported PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Id 2 is the track info dialog. Its view is inflated at creation and kept in trackInfoView.
	 * OK and cancel clear showingTrackInfo. Id 3 is the indeterminate progress dialog. Cancelling
	 * it stops the fetch and removes the dialog, so the next showDialog(3) builds a new one and
	 * onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
			break;
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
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
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * An empty or null value hides the heading, divider and text together, so rows for fields such
	 * as the blanked artist, album and year vanish. Otherwise all three become visible with the
	 * value set.
	 */
	private void showTrackInfoField(View heading, View line, TextView text, String value)
	{
		if ((value != null) && (value.length() > 0))
		{
			if (heading != null)
			{
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null)
			{
				line.setVisibility(View.VISIBLE);
			}
			if (text != null)
			{
				text.setText(value);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
			{
				heading.setVisibility(View.GONE);
			}
			if (line != null)
			{
				line.setVisibility(View.GONE);
			}
			if (text != null)
			{
				text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs on every show. Id 2 fills the views from the stored fields. Id 3 starts the fetch for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing or empty title shows the track_has_no_title text.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				showTrackInfoField(trackInfoView.findViewById(R.id.artist_heading), trackInfoView.findViewById(R.id.artist_line),
					(TextView)trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
				showTrackInfoField(trackInfoView.findViewById(R.id.album_heading), trackInfoView.findViewById(R.id.album_line),
					(TextView)trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
				showTrackInfoField(trackInfoView.findViewById(R.id.year_heading), trackInfoView.findViewById(R.id.year_line),
					(TextView)trackInfoView.findViewById(R.id.year_text), trackInfoYear);
				showTrackInfoField(trackInfoView.findViewById(R.id.shoutcast_heading), trackInfoView.findViewById(R.id.shoutcast_line),
					(TextView)trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				showTrackInfoField(descriptionHeading, descriptionLine, descriptionText, trackInfoDescription);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0) && (descriptionText != null))
				{
					// Restore the scroll position of the description
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posting waits until the dialog has been laid out, since an earlier
						// scrollTo would have no content to scroll.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem trackInfoItem = pendingTrackInfoItem;
			if (trackInfoItem != null)
			{
				// Live streams use Shoutcast data, assets go to AssetTrackInfoTask, and everything
				// else goes to StreamInfoTask with the uri.
				if (trackInfoItem.type.isLiveStream())
				{
					// A live stream whose uri is in lastBadHtml skips the fetch and shows the
					// dialog with empty info.
					if (shouldQueryShoutcast(trackInfoItem.uri))
					{
						pendingTrackInfoItem = trackInfoItem;
						MetadataFetchTask task = new MetadataFetchTask(new Audio248031_MetadataListener(this, trackInfoItem));
						trackInfoTask = task;
						task.execute(new String[] { trackInfoItem.uri });
					}
					else
					{
						showShoutcastInfo(trackInfoItem, TrackInfo2.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = trackInfoItem;
					TrackInfoListener listener = new Audio248031_TrackInfoListener(this, trackInfoItem);
					if (trackInfoItem.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String fileName = trackInfoItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths join the playlist folder and the uri, for example folder
							// "audio" and uri "a.mp3" give "audio/a.mp3". Without a folder the uri
							// is used alone.
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still opens showing only
							// the title and description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										removeDialog(3);
										setTrackInfo(trackInfoItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { trackInfoItem.uri });
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed on the next loop pass.
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Stops a running fetch so its listener does not reach this activity, and stops the blink
	 * timer.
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
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTask != null)
		{
			blinkTask.stop();
		}
	}

	/**
	 * Saves the list position on every pause. retainingInstance is cleared here.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	/**
	 * When the activity comes back, an expandable playlist is refreshed according to the manager's
	 * stored status: re-expanded if it was EXPANDED, reloaded with a maximum age of 86400000 ms if
	 * it was SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio248031_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the audio service with the START action unless it is already bound or binding. The
	 * cache service is bound on every start, matching the unconditional unbind in onStop. The
	 * three receivers are registered, and the seek bar is set up with whatever service is already
	 * known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!serviceStarting))
		{
			serviceStarting = true;
			Intent intent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) { registerReceiver(audioReceiver, filter); }
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) { registerReceiver(ringtoneReceiver, filter); }
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) { registerReceiver(playlistReceiver, filter); }
		}

		setupSeekBar();
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The cache
	 * sync is then cancelled, and both services are unbound. Cached views are dropped so the next
	 * start looks them up again, and refresh progress is hidden.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio248031_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged. The text colour is then applied,
	 * and -1 makes applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Receives playlist manager broadcasts for this activity.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// updateService is computed before the playlist is replaced. It is true when a service
			// exists and has no playlist or one matching the old list. For example, a null service
			// gives false. The stored repeat and shuffle modes override whatever the loaded list
			// carries. The list is then synced to the service, shown, and saved back.
			if ("com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the playlist to the service if it is not playing a different playlist
				boolean updateService = !((audioService == null) || (audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

				Playlist pending = Audio248031_PlaylistManager.getCurrentPlaylist();
				if (pending != null)
				{
					playlist = pending;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					setupActionBar();
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					setupSeekBar();

					// A service that is already paused on this list makes the time label blink at
					// once.
					if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() ==
						AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be used, so the playlist is rebuilt by expanding it from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED without the save, since expandPlaylist asked the
				// manager to save after expanding. The refresh progress ends here.
				boolean updateService = !((audioService == null) || (audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

				Playlist pending = Audio248031_PlaylistManager.getCurrentPlaylist();
				if (pending != null)
				{
					playlist = pending;
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					setupActionBar();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must hold a PlaylistStatus name. Only ERROR_EXPANDING hides
					// the refresh progress.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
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
}
