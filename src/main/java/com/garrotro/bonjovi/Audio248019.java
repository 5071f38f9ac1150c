/*
 * Runs one playlist screen: it builds or loads the track list, shows it in a RecyclerView and
 * drives playback through a bound AudioService, while a bound AudioCacheService holds download
 * state. Broadcasts registered in onStart and dropped in onStop update the seek bar, buttons,
 * title line and list. When the playlist is expandable, Audio248019_PlaylistManager expands, saves
 * and loads it, passing results through its static current playlist. Dialog 3 starts a background
 * track info lookup whose listener fills the trackInfo fields and opens dialog 2. Shuffle and
 * repeat modes live in shared preferences and are copied to both this screen's playlist and the
 * service's.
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
 * Audio248019 Activity
 */

public class Audio248019 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Id given to the playlist built from resources in onCreate and to the one seeded in
	 * expandPlaylist, so both count as this screen's playlist.
	 */
	private static final String PLAYLIST_KEY = "Audio248019/playlist_728585_634419_248019";

	// List Fields
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate; refreshAdapter scrolls it to the saved row, and savePreferences reads
	 * the first fully visible row from it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * No method here assigns it, so it stays -1; the share actions pass it to
	 * ResourceHelper.getName when no now-playing text can be built.
	 */
	int sourceIndex = -1;

	// Track last error/bad HTML page
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 shows track info. The dialog's OK and cancel listeners clear it, it is
	 * saved across recreation, and onCreate uses it to choose the age limit for loading the saved
	 * playlist.
	 */
	boolean showingTrackInfo;

	// Track info fields and dialog
	private View trackInfoView;
	/**
	 * Item whose info dialog 3 is fetching. It is saved as GettingTrackInfo so a recreated screen
	 * knows a lookup was under way, and it is cleared when the lookup ends, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task; cancelled when dialog 3 is cancelled and in onDestroy, and cleared by
	 * showTrackInfo or an asset open failure.
	 */
	TrackInfoTask trackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's scroll view, saved in onSaveInstanceState only while the
	 * dialog shows and reapplied after its description is set.
	 */
	int trackInfoScrollY;

	// View/playlist fields
	private Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager instead of being read
	 * directly; it decides whether onStop saves the playlist and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;

	// Saved Instance State or dynamic Action fields
	private boolean pendingScrollRefresh;
	private boolean retainingConfig;
	/**
	 * Set when showRefreshAction runs before the menu has a refresh item, so onCreateOptionsMenu
	 * starts the spinner once the item exists; hideRefreshAction clears it and it survives
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it. Set
	 * for an expandable playlist in onCreate.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	/**
	 * Last text passed to setTrackTitle. It is saved and restored so the title line survives
	 * recreation, and the Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;

	// Audio service and status fields
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected, while serviceStarting marks a bind that was
	 * requested; onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * No method here changes these flags, so with ringtone, notification and alarm false
	 * onCreateTrackMenu adds none of those entries and their context cases do nothing; only
	 * sharing is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	// Audio cache service and status fields
	private ServiceConnection playlistLoader;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Started each time the cache service connects, and cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private AudioServiceReceiver serviceReceiver;

	// Track state for enabling actions
	private int pendingIndex = -1;
	/**
	 * pendingIndex holds the requested kind (1 ringtone, 2 notification, 3 alarm) and pendingType
	 * the track index; both return to -1 once the request is carried out, refused or cancelled.
	 */
	private int pendingType = -1;

	// App configuration constants
	private static boolean initialized = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether any class listed in
	 * activity_000_classes resolves to an activity of this app.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Theme colors
	private int toolbarColor;
	/**
	 * Defaults until applyThemeColors finds a toolbar_theme. themeColor tints the main controls
	 * and text; accentColor tints the shuffle indicator when off, the repeat indicator when off,
	 * and both indicators at first.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	// Share action status
	private boolean shareActionVisible = true;

	// View fields
	private PlayerType playbackMode = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * One toast reused by showToast, so each new message is set on the same toast instead of
	 * making another.
	 */
	private Toast toast = null;

	// Display rotation at creation time
	private int lastRotation = -1;

	// Blinker
	private boolean blinkVisible = false;
	/**
	 * Flips the current-time text between visible and invisible on each run, starting hidden
	 * because blinkVisible begins false. The receiver starts the blinker on Paused and stops it,
	 * leaving the text visible, on Playing, Stopped and Preparing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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

	// Handlers
	private final Handler mainHandler = new Handler();

	// Delayed Seekbar updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself after 1000 ms only while the service reports playing, so a pause or
			// stop ends the loop; a position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Receiver implementations
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every action is ignored unless the service plays this screen's playlist, so events
			// for another playlist leave the seek bar, buttons and title alone.
			if (isPlayingThisPlaylist()) {
				if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
					intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
					// The STATE extra must name an AudioService.PlaybackState constant; valueOf
					// throws for a null or unknown name.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Pausing starts the blinker so the frozen time flashes until playback
						// resumes or stops.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Stopped:
							// onStop drops seekBar, so it is looked up again before being reset to
							// 0.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared only when it shows something other than
							// no_track, so an explicit no_track message stays.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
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
							setCurrentTime("0:00");
							break;
						default:
							break;
					}
					// The whole list is redrawn after every state change so each row reflects the
					// new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
					// Empty or missing text falls back to no_track; otherwise, while the service
					// is stopped, a title other than no_track is blanked instead of showing the
					// new text.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do for a track change
				} else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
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
	 * Takes the playlist manager's results: a load or an expansion replaces this screen's playlist
	 * with the manager's current one, reapplies the saved modes and passes it to the service; a
	 * failed load starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured against the old playlist before it is replaced below: true when the
				// service has no playlist or one matching this screen's. Only then does the
				// service also get the new playlist at the end.
				boolean currentlyPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				// The saved modes override whatever the manager's playlist carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode playlistMode = loadPlaylistMode();
				Playlist loadedPlaylist = Audio248019_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					loadPlaylistFromManager(playlist);

					refreshAdapter();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					// The loaded playlist, now carrying the current modes, is written back through
					// savePlaylist.
					savePlaylist();

					if (currentlyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// If the service was already paused on this playlist, the blinker restarts so
					// the time flashes again.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist can be loaded, the tracks are expanded afresh, which also
				// shows the spinner.
				expandPlaylist();
			} else if ("com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for a load, taken before the field is replaced.
				boolean currentlyPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode playlistMode = loadPlaylistMode();
				Playlist expandedPlaylist = Audio248019_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					loadPlaylistFromManager(playlist);

					refreshAdapter();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					if (currentlyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Expansion has finished, so the spinner stops. Unlike a load, no savePlaylist
				// call follows here; expandPlaylist already passed SAVE_AFTER_EXPANDING with its
				// request.
				hideRefreshAction();
			} else if ("com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved
			} else if ("com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
				// Without a status the error is ignored; of all statuses only ERROR_EXPANDING
				// acts, stopping the refresh spinner. An unknown status name makes valueOf throw.
				if (statusCode == null) return;
				PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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

	/**
	 * Walks the playlist in doInBackground to bring the cache service's cached flags and statuses
	 * in line with the files on disk and with what the player is doing, then redraws the list on
	 * the main thread when anything changed.
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * Set by cacheConnection before execute; doInBackground reaches the screen's playlist and
		 * both services through it.
		 */
		Audio248019 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			// A local reference keeps the walk on one list even if the field is replaced meanwhile.
			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// isCachingEnabled decides whether stale entries with a file on disk keep their flag.
				// isAutoDownloadEnabled decides whether queued entries start downloading here.
				boolean clearUnused = CachePreferences.isCachingEnabled();
				boolean downloadNext = CachePreferences.isAutoDownloadEnabled();
				// With a bound player the loop also corrects play statuses; without one it only
				// clears stale cached flags.
				if (activity.audioService != null) {
					boolean currentlyPlaying = playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() replaces the service's
					// current item, and each row is compared against it.
					AudioItem currentItem = currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.cached) {
									boolean hasLocalFile = activity.audioCacheService != null
											&& itemUri != null && itemUri.length() > 0
											&& new File(activity.audioCacheService.getFilePath(itemUri)).exists();
									// The cached flag is kept only when caching is enabled and the
									// file exists. For example, caching on with the file gone
									// clears it, and caching off clears it whether or not the file
									// is there.
									if (!clearUnused || !hasLocalFile) {
										activity.audioCacheService.setFlag(itemUri, false);
										modified = true;
									}
								}
								CacheItem.CacheItemStatus status = cacheItem.state;
								// A queued entry starts downloading, without autoplay, when
								// auto-download is on and the item is cacheable and not live;
								// otherwise a PLAYING or STREAMING entry that is not the current
								// item of this playlist drops to STOPPED.
								if (downloadNext && status == CacheItem.CacheItemStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
										&& (!currentlyPlaying || !isCurrent)) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemStatus.STOPPED);
									modified = true;
								}
							}
							// The current item then takes its status from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if (currentlyPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemStatus.STREAMING);
										modified = true;
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemStatus.PLAYING);
										modified = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheItemStatus.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					int numItems = playlist.size();
					for (int i = 0; i < numItems; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.cached) {
									boolean hasLocalFile = activity.audioCacheService != null
											&& itemUri != null && itemUri.length() > 0
											&& new File(activity.audioCacheService.getFilePath(itemUri)).exists();
									if (!clearUnused || !hasLocalFile) {
										activity.audioCacheService.setFlag(itemUri, false);
										modified = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean modified = (Boolean) result;
			// A cancelled task or a pass with no changes leaves the list alone.
			if (!isCancelled() && modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// Audio service and cache service communication connections
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder boundService) {
			// Both service connections receive a ServiceBinder whose serviceRef gives the service
			// instance.
			ServiceBinder binder = (ServiceBinder) boundService;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A service that is already paused restarts the blinker.
			final boolean currentlyPaused = audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
			if (currentlyPaused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playlistService = audioService.getPlaylist();
				// An empty service takes this screen's playlist without autoplay. A service
				// already holding a matching playlist is kept, and this screen and the adapter
				// switch to the service's instance so both share one state. A different playlist
				// in the service is left alone.
				if (playlistService == null || playlistService.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(playlistService)) {
					playlist = playlistService;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistService);
					}
				}

				if (pendingScrollRefresh) {
					playTrackAt(0);
					pendingScrollRefresh = false;
				}
			}

			// Indicators are refreshed from the saved modes once the service is known.
			Playlist.ShuffleMode playlistMode = loadPlaylistMode();
			updateShuffleIndicator(playlistMode);

			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder boundService) {
			ServiceBinder binder = (ServiceBinder) boundService;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// Queues this screen's cache data file, then starts a new CacheUpdateTask now that the
			// cache service is bound.
			audioCacheService.queueFile("Audio248019_cache.dat");
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio248019.this;
			cacheUpdateTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Clearing playlistLoader lets the next onStart bind the cache service again.
			playlistLoader = null;
		}
	};

	// Override paths
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean isParentReachable() {
		// True when a parent screen from activity_000_classes resolves; the base onCreate uses it
		// to show the up arrow, and onOptionsItemSelected to go up.
		return parentChecker.isReachable(this, "material");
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio248019_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		// Yields audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	// Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base sets the layout and configures the toolbar before any view here is looked up.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio248019_activity_title);

		// View setup
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			// The stub becomes the music_controls layout; setInflatedId(-1), the View.NO_ID value,
			// leaves the inflated view with the id from its own layout, and the stub is hidden if
			// inflation gives nothing.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			final View controlButtons = musicControlsStub.inflate();
			if (controlButtons == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Player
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Check if there is any Saved Instance State data to restore
		boolean gettingTrackInfo = false;
		// Saved state restores the info dialog's fields, the title line and the refresh flags. A
		// pending lookup, or an open dialog, sets gettingTrackInfo, which picks the age passed to
		// loadPlaylist below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			} else {
				gettingTrackInfo = showingTrackInfo;
			}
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingScrollRefresh = false;

		// When the manager is idle, the playlist is either built straight from the four resource
		// arrays or, if expandable, loaded from its saved file. When it is loading or expanding,
		// nothing is built here; only the flags and the spinner are set.
		if (!Audio248019_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio248019_track_types, R.array.Audio248019_track_files);

			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio248019_track_files,
						R.array.Audio248019_track_titles,
						R.array.Audio248019_track_descriptions,
						R.array.Audio248019_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadPlaylistMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			} else {
				// Load the saved playlist, accepting any age while track info is being shown
				needRefresh = true;
				// Otherwise the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
			}
		} else {
			// Without saved state the flags are computed fresh; with it, the restored values
			// stand.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio248019_track_types, R.array.Audio248019_track_files);
			}
			// A running expansion shows the spinner, deferred through progressWhenReady if the
			// menu is not built yet.
			if (Audio248019_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Init Ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 resolves colours from the toolbar theme; onToolbarSwatchReady later reapplies
		// them with the toolbar's text colour.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
		// The base passes colorPrimary first and the toolbar's text colour second. A first value
		// of -1 skips tinting the music controls, while the second always goes to
		// applyThemeColors.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			// View setup
			final LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryDarkColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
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

		// The refresh item stays only when needRefresh is set, and a spinner requested before the
		// menu existed starts now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passing false makes the result whatever the base menu creation returns.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode playlistMode;
		Playlist.RepeatMode repeatMode;

		int submenuItemId;
		MenuItem menuItem;
		MenuItem submenuItem;
		SubMenu submenu;
		// Checks the submenu entry matching the saved shuffle mode: SEQUENTIAL checks the off
		// entry, any other mode the on entry.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				playlistMode = loadPlaylistMode();
				submenuItemId = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				submenuItem = submenu.findItem(submenuItemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			submenu = menuItem.getSubMenu();
			if (submenu != null) {
				repeatMode = loadRepeatMode();
				// Any repeat mode outside the three listed falls back to the off entry.
				switch (repeatMode) {
					case ONE_TRACK:
						submenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						submenuItemId = R.id.repeat_mode_all;
						break;
					case OFF:
						submenuItemId = R.id.repeat_mode_off;
						break;
					default:
						submenuItemId = R.id.repeat_mode_off;
				}
				submenuItem = submenu.findItem(submenuItemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		switch (id) {
			case R.id.share: {
				String nowPlayingText = "";
				// Share text prefers the service's now-playing text, wrapped in listening_to, with
				// the current item's uri appended when it is shown; failing that, the playlist's
				// current item through formatNowPlaying; failing both, the source name.
				if (audioService != null && audioService.hasTrack()) {
					nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText == null || nowPlayingText.length() <= 0
							|| nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					} else {
						nowPlayingText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.showsUri()) {
						if (nowPlayingText.length() > 0) nowPlayingText += " ";
						nowPlayingText += nowPlayingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, ResourceHelper.getName(this, sourceIndex));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// Refresh saves the list position and the track state, then re-expands the playlist
			// and starts the spinner.
			case R.id.refresh: {
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so the base handler also receives them.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat entries act only when a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		AudioItem item;
		String itemUri;
		// Context items carry the track index as their id and the action as their group; an id of
		// -1 goes straight to the base class, as does any unlisted group.
		int index = menuItem.getItemId();
		if (index != -1) {
			int group = menuItem.getGroupId();
			handled = true;
			switch (group) {
				// Groups 11 and 12 download a cacheable, non-live track, with autoplay for 11 and
				// without for 12; with no bound cache service the request goes out as a DOWNLOAD
				// intent to AudioCacheService instead.
				case 11:
					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, true);
								} else {
									Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", item.uri);
									intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item.uri, false, false);
								} else {
									Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", item.uri);
									intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Group 13 cancels the download, but only through a bound cache service.
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							item = playlist.getItem(index);
							if (item != null) {
								itemUri = item.uri;
								audioCacheService.cancelDownload(itemUri);
							}
						}
					}
					break;
				// Groups 14 and 15 both play the track.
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
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						// Pause acts only when the selected row is the current track of the
						// playlist the service plays.
						boolean isSelectedPlayingTrack = playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (isSelectedPlayingTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						// Stop uses the same rule as pause.
						boolean isSelectedPlayingTrack = playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						if (isSelectedPlayingTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// Reset
					if (audioService != null && playlist != null) {
						// Reset seeks the playing track to 0 and zeroes its saved position. For
						// any other track it only zeroes the saved position in the cache service,
						// and the list redraws when either step changed something.
						boolean isSelectedPlayingTrack = playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index);
						boolean modified = false;
						if (isSelectedPlayingTrack) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUri(index), 0);
							}
							modified = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUri(index), 0);
								modified = true;
							}
						}
						if (modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Group 19 deletes the cached file, through the bound service or else a DELETE
				// intent.
				case 19:
					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							itemUri = item.uri;
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(itemUri);
							} else {
								Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", itemUri);
								startService(intent);
							}
						}
					}
					break;
				// Groups 1 to 3 set a ringtone, notification or alarm sound. With write-settings
				// access the storage permission is checked next; otherwise the user is first asked
				// to grant that access.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				// Group 4 shares the chosen track's text, with toasts when the item or the
				// playlist is missing.
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							item = playlist.getItem(index);
							if (item != null) {
								String nowPlayingText = formatNowPlaying(item);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ResourceHelper.getName(this, sourceIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Group 6 opens dialog 3, whose onPrepareDialog starts the lookup for
				// pendingTrackItem.
				case 6:
					if (playlist != null) {
						item = playlist.getItem(index);
						if (item != null) {
							item.type.isLiveStream();
							pendingTrackItem = item;
							showDialog(3);
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index) {
		// Entries use the action as group and the track index as id, matching the switch in
		// onContextItemSelected; the ringtone entry also needs isNotGsmPhone.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isNotGsmPhone()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this screen's playlist to the service and starts at its current
					// index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service when it plays this playlist; otherwise they only
				// move the local cursor and redraw the list, or toast when there is no playlist.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode playlistMode = loadPlaylistMode();
				// The shuffle button flips between SEQUENTIAL and SHUFFLE and toasts the new
				// state.
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
				// each new mode.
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keys here must match those read in onCreate; the item is saved only while a lookup is
		// pending.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while it shows.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and the track state each time the screen leaves the front.
		savePreferences();

		retainingConfig = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Each bind and each receiver is guarded, so a repeated onStart does not bind or register
		// twice; onStop resets the guards.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent("com.garrotro.bonjovi.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (playlistLoader == null) {
			// playlistLoader holds the cache connection while it is bound; onStop unbinds it, and
			// a disconnect clears it.
			playlistLoader = cacheConnection;
			bindService(new Intent(this, AudioCacheService.class), playlistLoader, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// With no bound player yet, this only disables the seek bar.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio248019_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache sync is cancelled here; a new one starts when the cache service connects
		// again.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinds when bound or when a bind was requested, then resets both flags so onStart binds
		// again.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (playlistLoader != null) {
			unbindService(playlistLoader);
			playlistLoader = null;
			cacheServiceBound = false;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped and looked up again on next use.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A lookup still running is cancelled and its item dropped.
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist the manager's stored status decides: EXPANDED expands again,
		// SAVED reloads with the one-day age limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio248019_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
			// from which onSaveInstanceState reads the scroll offset; OK or cancel clears
			// showingTrackInfo.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			// Dialog 3 is an indeterminate progress dialog. Cancelling it while a lookup runs
			// cancels the lookup, forgets the item and removes the dialog, so the next
			// showDialog(3) builds it afresh.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields each time it is shown. An empty title shows
		// track_has_no_title, and every other section hides its heading, line and text when its
		// field is null or empty.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					} else {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams are queried unless the uri equals lastBadHtml, in which case the dialog
			// opens with TrackInfo2.empty(). A null uri also skips the query.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String url = item.uri;
					if (differsFromLastHtml(url)) {
						pendingTrackItem = item;
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio248019_MetadataListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{url});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener callback = new Audio248019_TrackInfoListener(this, item);
					// Assets are opened through the asset manager as a file descriptor; any other
					// non-live item goes to a StreamInfoTask by its uri.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetPath = item.uri;
							// A playlist folder prefixes the asset path; for example, folder music
							// and uri a.mp3 give music/a.mp3.
							String playListFolder = playlist != null ? playlist.folder : null;
							if (playListFolder != null && !"".equals(playListFolder)) {
								assetPath = playListFolder + "/" + assetPath;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoAlbum = item.album;
										trackInfoArtist = item.artist;
										trackInfoYear = item.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						StreamInfoTask remoteTask = new StreamInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, dialog 2 opens with every field empty.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							trackInfoTitle = "";
							trackInfoAlbum = "";
							trackInfoArtist = "";
							trackInfoYear = "";
							trackInfoShoutcast = "";
							trackInfoDescription = "";
							showingTrackInfo = true;
							showDialog(2);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 50 returns from the write-settings screen opened by
		// requestWriteSettingsPermission: if access is now granted the pending ringtone request
		// continues, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingIndex != -1 && pendingType != -1) {
					ensureStoragePermission(pendingIndex, pendingType);
				}
			} else {
				pendingIndex = -1;
				pendingType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		// The request code is the kind (1 ringtone, 2 notification, 3 alarm) and pendingType the
		// track index. A grant sets the sound, and the pending pair is cleared whatever the
		// outcome.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingIndex = -1;
		pendingType = -1;
	}

	// Timer helper methods
	private void setCurrentTime(String currentTime) {
		// The view is looked up once and kept until onStop.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	// Playlist helper methods
	private void loadPlaylistFromManager(Playlist newPlaylist) {
		// Hands a playlist from the manager to the service while keeping playback where it is.
		if (audioService != null && newPlaylist != null) {
			Playlist nowPlaying = audioService.getPlaylist();
			if (nowPlaying != null) {
				Playlist.reset();
				// When the service holds another object than this screen's playlist, the new
				// playlist must match it, or nothing changes. Its current index carries over, or
				// is found again by item and then by uri when it no longer points at the service's
				// current item; for example, a current item moved to row 5 gives 5.
				if (!nowPlaying.isIdentical(playlist)) {
					// Leave the service alone when it plays an unrelated playlist
					if (!nowPlaying.matches(newPlaylist)) {
						return;
					}
					int index = nowPlaying.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(nowPlaying.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOf(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist also takes the service's playback state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is kept even when the view is missing, so the text reaches
		// onSaveInstanceState.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void updateSeekBar() {
		// The bar is looked up each time, since onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist. Its max is the track
			// duration and its progress the position, both shown as time text, with 0:00 standing
			// for -1.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the once-a-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, final int position, boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist;
						// the time text follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(position);
								}
								setCurrentTime(TimeFormatter.format(position));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Seeds the manager with a playlist built only from this screen's id, modes and owner, then
	 * asks it to expand the four resource arrays into Audio248019_playlist.json and save
	 * afterwards. The spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	void expandPlaylist() {
		Intent intent = new Intent("com.garrotro.bonjovi.Audio248019.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio248019_PlaylistManager.class);

		// Prepare PlaylistManager and ask it to expand the track files
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = PLAYLIST_KEY;
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = loadPlaylistMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio248019_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248019_track_files);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248019_track_titles);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248019_track_descriptions);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248019_track_types);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248019_playlist.json");
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void savePlaylist() {
		// Prepare PlaylistManager and ask it to save the current playlist
		Intent intent = new Intent("com.garrotro.bonjovi.Audio248019.PlaylistManager.action.SAVE",
				null, this, Audio248019_PlaylistManager.class);
		// The playlist travels through the manager's static current playlist, not through the
		// intent.
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248019_playlist.json");
		Audio248019_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * that savePreferences stored under listIndex.
	 */
	void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio248019);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// pendingScrollRefresh starts playback at row 0 when the service is stopped, or paused
			// on another playlist, and is cleared after one try.
			if (pendingScrollRefresh && playlist != null && audioService != null) {
				boolean currentlyPlaying = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentlyPlaying)) {
					playTrackAt(0);
				}
				pendingScrollRefresh = false;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
		Playlist playlistService = null;

		// Shuffles this screen's playlist. The service's playlist is shuffled only when there is
		// no screen playlist or hasSameOrder says its order differs, so the same order is not
		// shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			playlistService = audioService.getPlaylist();
		}
		if (playlistService != null) {
			playlistService.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !playlistService.hasSameOrder(playlist) : true) {
					playlistService.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		// The mode is stored by name under PLAYLIST_MODE in the com.garrotro.bonjovi.AudioActivity
		// preferences, where loadPlaylistMode reads it back.
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service and this screen's playlist both take the mode, and REPEAT_MODE stores it for
		// loadRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Handlers use this to ignore service events and controls when the service plays another
		// playlist.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key reads as SEQUENTIAL; a stored name that is no ShuffleMode constant
			// makes valueOf throw, so the fallbacks below run only when the preferences object is
			// null.
			playlistMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same rule, with OFF as the default.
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

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 there is no runtime write-settings grant, so the answer is true.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private boolean isNotGsmPhone() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// True for any phone type but PHONE_TYPE_NONE, and also when no telephony service is
			// returned.
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private void savePreferences() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives -1, stored as row 0; the playlist's player state and
			// current index are saved alongside.
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Asks the manager to load Audio248019_playlist.json with the given maximum age; the receiver
	 * handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageMillis) {
		Intent intent = new Intent("com.garrotro.bonjovi.Audio248019.PlaylistManager.action.LOAD",
				null, this, Audio248019_PlaylistManager.class);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248019_playlist.json");
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	private void requestWriteSettingsPermission(int item, int index) {
		// pendingIndex takes the kind and pendingType the track index, as in
		// ensureStoragePermission.
		pendingIndex = item;
		pendingType = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int either) {
						switch (either) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// OK opens the system write-settings screen for this package,
								// returning to onActivityResult with code 50; the other button
								// clears the pending request.
								intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingIndex = -1;
								pendingType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingIndex = -1;
						pendingType = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the button id it receives.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void ensureStoragePermission(int item, int index) {
		pendingIndex = item;
		pendingType = index;

		// Without storage permission, a rationale dialog comes first when Android asks for one,
		// and the request code is the kind, read back in onRequestPermissionsResult. With
		// permission the sound is set at once and the pending pair cleared.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int either) {
								switch (either) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio248019.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingIndex);
										break;
									default:
										pendingIndex = -1;
										pendingType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								pendingIndex = -1;
								pendingType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						item);
			}
		} else {
			switch (item) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingIndex = -1;
			pendingType = -1;
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is reported and the service plays this playlist; otherwise
		// play shows.
		boolean playEnabled = playing;
		if (playing) {
			playEnabled = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playEnabled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playEnabled) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Shuffle on tints the icon with themeColor and keeps the current drawable; off, or
			// any other mode, resets the drawable and uses accentColor.
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// One-track and all-tracks tint with themeColor, each with its own icon; off uses
			// accentColor.
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void applyThemeColors(int fallbackColor) {
		// -1 takes themeColor from the text colour of the toolbar_theme theme if that attribute
		// resolves, keeping the old value otherwise; any other value is used as is. accentColor is
		// then derived from themeColor through getSecondaryColor.
		if (fallbackColor == -1) {
			int toolbarPopupThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarPopupThemeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarPopupThemeId));
			}
		} else {
			themeColor = fallbackColor;
		}

		accentColor = themeColor;
		int toolbarPopupThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarPopupThemeId != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarPopupThemeId), themeColor);
		}

		// The main controls and time text take themeColor, and the shuffle and repeat indicators
		// accentColor.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	void hideRefreshAction() {
		// Removing the action view stops the spinner, and clearing progressWhenReady cancels a
		// deferred start.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	private void showRefreshAction() {
		// Without a menu item yet, the spinner is deferred through progressWhenReady until
		// onCreateOptionsMenu runs.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The index is set on the playlist first and the item taken from the adapter; a null
			// item plays nothing.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Dropping trackTitleView makes updateSeekBar fetch the now-playing text again.
				trackTitleView = null;
				// If the service is not bound yet, the play intent is also used to bind it.
				if (!serviceBound) {
					serviceStarting = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private String getTypeName(int ringtoneType) {
		String typeName;
		// Only the three RingtoneManager types are accepted; any other throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private void setRingtone(int index, int ringtoneType) {
		// Needs mounted external storage and a valid index. Live streams are refused, and a
		// ringtone needs isNotGsmPhone while notification and alarm sounds do not. The work goes
		// to SetRingtoneService with the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (isNotGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * For example, title "Song", album "Live", year "1999" and no artist give "Song (Live, 1999)",
	 * followed by the uri when it is for display, all wrapped in listening_to unless empty.
	 * Without a title, only the uri is used.
	 */
	private String formatNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean albumSet = album != null && album.length() > 0;
				boolean artistSet = artist != null && artist.length() > 0;
				boolean yearSet = year != null && year.length() > 0;
				if (albumSet || artistSet || yearSet) {
					text += " (";
					if (albumSet) {
						text += album;
						if (artistSet) {
							text += ", " + artist;
						}
						if (yearSet) {
							text += ", " + year;
						}
					} else if (artistSet) {
						text += artist;
						if (yearSet) {
							text += ", " + year;
						}
					} else if (yearSet) {
						text += year;
					}
					text += ")";
				}
				if (item.showsUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// An empty result stays empty, so callers can fall back to the source name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is made once with empty text and reused for each message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean differsFromLastHtml(String html) {
		// Compares with equals, so only an exact match with lastBadHtml counts; null gives false.
		boolean differs = html != null && !html.equals(lastBadHtml);
		return differs;
	}

	// Fills the track info fields from the item and stream result, then shows the track info dialog
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		// Clears the task and the item at once so a later dialog 3 starts fresh; the UI work is
		// posted to the main handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// TrackInfo2.empty() is compared by identity, so only that instance counts as
					// no data.
					if (result != null && result != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// A song title follows after a blank line; for example, item Station
							// and song Track give Station, two line separators, then Track.
							trackInfoTitle = item.title + nl + nl + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline, and any other value as online.
						trackInfoShoutcast = (result.status != 0 ?
								getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
								+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always emptied on this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}
}
