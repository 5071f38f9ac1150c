/*
 * Playlist screen with play, pause, previous, next, shuffle and repeat controls; playback itself
 * is driven by binding to AudioService and sending it start-service intents. An expandable
 * playlist is loaded, expanded and saved by Audio248041_PlaylistManager, whose broadcasts hand the
 * result back through its static current playlist; otherwise the playlist is built directly from
 * resource arrays. A second binding to AudioCacheService runs a CacheSyncTask that aligns item
 * cache states with the player. Shuffle and repeat modes persist in shared preferences and are
 * pushed into both the local and the service playlist. Track info is fetched behind a progress
 * dialog and shown in a dialog whose fields survive recreation through the saved-state bundle.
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

import com.garrotro.bonjovi.AudioService.PlaybackState;
import com.garrotro.bonjovi.CacheItem.CacheItemStatus;
import com.garrotro.bonjovi.Playlist.AdvanceReason;
import com.garrotro.bonjovi.Playlist.PlaylistBuilder;
import com.garrotro.bonjovi.Playlist.PlaylistLoadMode;
import com.garrotro.bonjovi.Playlist.RepeatMode;
import com.garrotro.bonjovi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * An activity to show an audio playlist with music controls.
 */
public class Audio248041 extends AndromoActivity 
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	//
	// Constants

	private static final String AUDIO_PREFERENCES = "com.garrotro.bonjovi.AudioActivity";
	/**
	 * Keys in the AUDIO_PREFERENCES file. The stored values are enum names, written by
	 * setShuffleMode and setRepeatMode and read back by getShuffleMode and getRepeatMode through
	 * valueOf.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. This is passed as the maximum playlist age
	 * when loading in onCreate and onRestart.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Keys in the activity's own getPreferences file, all written by savePlaybackPosition.
	 * KEY_LIST_INDEX is read back by refreshPlaylistView to restore the list scroll position.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog. 2 is the track
	 * info dialog and 3 is the indeterminate progress dialog shown while info is fetched.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_INFO_DIALOG = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open or pending
	 * info dialog and its text are restored after recreation.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	/**
	 * Action on the intent used only to bind to AudioService in onStart.
	 */
	private static final String PLAYER_START_ACTION = "com.garrotro.bonjovi.audio.action.START";

	/**
	 * Bundle keys for the deferred refresh animation, the need for the refresh menu item, the
	 * expandable flag and the status text.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	// Request code for the write settings screen
	private static final int WRITE_SETTINGS_REQUEST = 50;

	// Context menu groups (the first three are also used as permission request codes)
	private static final int RINGTONE = 1;
	/**
	 * The item id of each context menu entry carries the playlist position. The group id therefore
	 * picks the action and the item id picks the track, and onContextItemSelected reads them that
	 * way.
	 */
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int ENQUEUE_AND_PLAY = 11;
	private static final int QUEUE_DOWNLOAD = 12;
	private static final int STOP_DOWNLOAD = 13;
	private static final int PLAY_FILE = 14;
	private static final int PLAY = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int FORCE_RESTART = 18;
	private static final int DELETE_DOWNLOAD = 19;

	//
	// Static fields

	private static boolean enabled = true;

	/**
	 * Shared by all instances. isParentReachable passes it this activity with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//
	// Fields

	protected RecyclerView recyclerView;
	/**
	 * Kept so that savePlaybackPosition can read the first fully visible row and
	 * refreshPlaylistView can scroll back to it.
	 */
	protected LinearLayoutManager layoutManager;

	// Toolbar fields

	private int toolbarColor;			// color of toolbar "swatch"

	/**
	 * -1 means not yet resolved. onCreate fills it, and the share actions pass it to
	 * ResourceHelper.getName for their fallback text.
	 */
	int defaultResourceId = -1;

	// Saved state items

	private String statusText;		// Text above seek bar (so we can retain it over configuration changes)
	/**
	 * When true, the next refreshPlaylistView, or the next player service connection, may start
	 * track 0 and then clears the flag. onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * True only for an expandable playlist. onCreateOptionsMenu keeps the refresh menu item only
	 * when it is set.
	 */
	private boolean refreshNeeded;
	/**
	 * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
	 * can start it once the item is found. It is saved in the bundle.
	 */
	private boolean refreshAnimating;
	/**
	 * Chooses between the manager path (load, expand, save) and building directly from resources.
	 * It also gates reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// Action bar menu items

	private MenuItem refreshMenuItem;

	// Meta data display dialog

	int trackInfoScrollY;
	/**
	 * Track info dialog state. showingTrackInfo is cleared by the dialog's OK and cancel. The text
	 * fields are filled by fillTrackInfo or the info listeners and copied into views by
	 * onPrepareDialog, and all of them are kept in the bundle.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is requested. The track info menu action sets it before showing dialog 3,
	 * and onPrepareDialog reads it to start the fetch. It is cleared when a result arrives or the
	 * fetch is cancelled, and it is parcelled into the bundle while set.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Kept so that cancelling dialog 3, or onDestroy, can cancel the running fetch.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile, so a write from another thread becomes visible to the UI thread. It is saved in
	 * the bundle and compared with an item uri by hasNewBadHtml; a live stream fetch is skipped
	 * when the two are equal.
	 */
	volatile String lastErrorHtml;
	/**
	 * Inflated in onCreateDialog for dialog 2 and queried by onPrepareDialog and
	 * onSaveInstanceState. It stays null until that dialog is first created.
	 */
	private View trackInfoView;

	// Audio cache service, connection to player service, and broadcast receivers

	private ServiceConnection cacheItemHolder;
	/**
	 * cacheItemHolder works as the bind flag for the cache service: non-null means bindService was
	 * called. onStart binds only while it is null, and onStop unbinds and clears it.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A new task is started on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Custom view items

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The activity's playlist. When the service's playlist matches it on connect, the service
	 * instance replaces it, so both sides then share one object.
	 */
	private Playlist playlist;

	// Pending ringtone request (request type and playlist position)

	private int pendingPositionType = -1;
	/**
	 * -1 means no request is parked. The type and position survive the permission dialogs and the
	 * write settings screen, and both go back to -1 after every outcome.
	 */
	private int pendingPositionItem = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	// Toast for showing messages when icons are tapped

	private Toast toast = null;

	// Default icon color, and color of the toggle indicators

	private int defaultIconColor = 0xDFFFFFFF;
	/**
	 * Both colors are recomputed by applyThemeColors; until then they hold the same default.
	 */
	private int selectedIconColor = 0xDFFFFFFF;

	private boolean serviceBound = false; // Service bound to
	/**
	 * serviceBinding keeps onStart from binding twice while a bind is in flight. onStop unbinds if
	 * either flag is set.
	 */
	private boolean serviceBinding = false; // Service bind pending

	// Flags specifying if ringtone, notification, or alarm sound is enabled

	private boolean ringtoneEnabled = false;			// Ringtone sound
	private boolean notificationEnabled = false;		// Notification sound
	private boolean alarmEnabled = false;      		// Alarm sound

	// Flag specifying whether sharing a song is enabled, and whether the menu item is showing

	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;	// True if share menu item is visible

	// Flag indicating whether blinking current time is currently visible or hidden

	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	// Connection to player service

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is a ServiceBinder, and its serviceRef yields the running service
			// instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A player that is already paused on reconnect gets the blinking time again, since
			// onStop stopped the timer.
			if(audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles the two playlists. A matching non-empty service playlist replaces the
			// local one, so the position and state come from the service. A missing or empty one
			// receives the local playlist. A non-matching service playlist is left untouched.
			// Autoplay is turned off so that connecting never starts playback by itself.
			if((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if(playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service does not have a playlist...
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh requested before the service was bound is honoured here by starting
				// the first track.
				if(refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Both indicators use the stored preferences, which take priority over either
			// playlist's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// On each connection the service is told this screen's cache data file name, and a
			// fresh CacheSyncTask is started. That task reads the playlist and both services from
			// the activity in the background.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueFile("Audio248041_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio248041.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Clearing the holder lets the next onStart bind again.
			cacheItemHolder = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer progressHandler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each BlinkTimer tick applies the current blinkVisible and then flips it. The time
			// view therefore alternates between visible and invisible, and two ticks make one
			// blink.
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Polls the player once a second. It reposts itself only while isPlaying is true, so
			// pausing or stopping ends the loop. A position of -1 shows 0:00 as text.
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	//
	// Methods

	private void playTrackFromStart() {
		playTrack(0);
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1990" gives "Song (A,
	 * 1990)". A shareable uri is appended after a space.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String location;
		if(audioItem != null) {
			location = audioItem.title;
			if((location != null) && (location.length() > 0)) {
				String city = audioItem.artist;
				String region = audioItem.album;
				String country = audioItem.year;
				boolean hasCity = (city != null) && (city.length() > 0);
				boolean hasRegion = (region != null) && (region.length() > 0);
				boolean hasCountry = (country != null) && (country.length() > 0);
				// Artist, album and year are joined with ", " in that order, and only the
				// non-empty ones appear inside the parentheses. With none of them present, the
				// title stands alone.
				if(hasCity || hasRegion || hasCountry) {
					String withPlace = location + " (";
					if(hasCity) {
						withPlace += city;
						if(hasRegion) {
							withPlace += ", " + region;
						}
						if(hasCountry) {
							withPlace += ", " + country;
						}
					} else if(hasRegion) {
						withPlace += region;
						if(hasCountry) {
							withPlace += ", " + country;
						}
					} else if(hasCountry) {
						withPlace += country;
					}
					location = withPlace + ")";
				}
				// showsUri decides per item whether the uri follows the text, separated by a
				// space.
				if(audioItem.showsUri()) {
					if(location.length() > 0) {
						location += " ";
					}
					location += audioItem.uri;
				}
			} else {
				// Without a title, only the uri is used. With neither, the result is empty.
				String uri = audioItem.uri;
				location = (uri != null) && (uri.length() > 0) ? audioItem.uri : "";
			}
		} else {
			location = "";
		}
		// An empty location yields "" rather than a formatted listening_to text, so callers can
		// detect it and substitute their fallback name.
		String listeningTo = location.length() > 0 ? getString(R.string.listening_to, location) : "";
		return listeningTo;
	}

	private void requestSavePermission(int type, int positionItem) {
		// Type and position are parked because a permission grant arrives later in
		// onRequestPermissionsResult, which reads pendingPositionItem. The request code is the
		// type itself, so 1, 2 or 3.
		pendingPositionType = type;
		pendingPositionItem = positionItem;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a dialog comes first. OK requests the
			// permission with the parked type, and Cancel, any other button or a back press drop
			// the parked request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio248041.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPositionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPositionType = -1;
							pendingPositionItem = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPositionType = -1;
						pendingPositionItem = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission is already held, so the sound is set at once and the parked request is
			// cleared. Any other type does nothing apart from the clearing.
			switch(type) {
			case RINGTONE:
				setAsRingtone(positionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND:
				setAsRingtone(positionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND:
				setAsRingtone(positionItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPositionType = -1;
			pendingPositionItem = -1;
		}
	}

	private void startPlaylistLoad(long maxAge) {
		// Asks the playlist manager service to load the saved JSON playlist, passing maxAge
		// through. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
		// the latter leads to expandPlaylist.
		Intent startIntent = new Intent("com.garrotro.bonjovi.Audio248041.PlaylistManager.action.LOAD", null, this,
				Audio248041_PlaylistManager.class);
		startIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248041_playlist.json");
		startIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startIntent);
	}

	// Fills the track info dialog fields from the item and its stream metadata
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		// TrackInfo2.empty() is compared by reference as a no-data marker. In that case, or with
		// null, only the item title is shown.
		if((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
			// Example: item title "Radio X" and song title "Tune" give "Radio X", two line
			// separators, then "Tune". An empty song title leaves only the item title.
			String lineSeparator = System.getProperty("line.separator");
			if(trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines joined by the platform line separator: online or offline (any non-zero
			// status counts as online), current and unique listeners, peak listeners, maximum
			// listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(trackInfo.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections
		// for metadata results.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// The task and pending item are cleared at once, so a later cancel or state save does not
		// treat the fetch as running. The UI work is posted to mainHandler, so it runs on the main
		// thread whichever thread calls this. Dialog 3 is removed before dialog 2 opens, and the
		// scroll offset is reset to 0 for the new content.
		infoTask = null;
		pendingInfoItem = null;
		if(mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_INFO_DIALOG);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(ShuffleMode shuffle) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			// SHUFFLE keeps the current drawable and tints it with defaultIconColor. SEQUENTIAL
			// and any other value reset the drawable and tint it with selectedIconColor.
			switch(shuffle) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(ShuffleMode mode, String message) {
		// The mode goes to the local playlist and to the service's playlist. When switching to
		// SHUFFLE, the service list is shuffled only if its order then differs from the freshly
		// shuffled local one, so a list already in the same order is not shuffled twice.
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if(audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
				if(mode == ShuffleMode.SHUFFLE) {
					boolean sameOrder = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
					if(!sameOrder) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator(mode);
		// The mode name is committed to preferences, which getShuffleMode reads before any
		// playlist. commit writes synchronously, so the next read sees the new value.
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		// A null or empty message makes a silent change, as the options menu items use.
		if((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			// ONE_TRACK switches to the repeat-one drawable, and the other modes use the plain
			// repeat drawable. OFF and the default case tint with selectedIconColor, while
			// ONE_TRACK and ALL_TRACKS finish with defaultIconColor.
			switch(mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// Unlike shuffle, the service receives the mode through setRepeatMode rather than by
		// editing its playlist. The local playlist, indicator and preference follow, then the
		// optional toast.
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, which tells them apart by its which argument.
		// Back or an outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service is playing this playlist; otherwise play
		// shows. The buttons are looked up lazily because the controls come from an inflated
		// ViewStub.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isCachedFile(String uri) {
		// True only when the cache service is bound, the uri is non-empty, and the file at the
		// service's path for that uri exists on disk.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * When lastErrorHtml is null, any non-null uri counts as new.
	 */
	private boolean hasNewBadHtml(String html) {
		return (html != null) && !html.equals(lastErrorHtml);
	}

	private void writeSettingsPermissionDialog(int type, int positionItem) {
		// Parks the request like requestSavePermission does. OK opens the system write settings
		// screen for this package, and onActivityResult carries on from there. Cancel, any other
		// button or a back press drop the parked request.
		pendingPositionType = type;
		pendingPositionItem = positionItem;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPositionType = -1;
					pendingPositionItem = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPositionType = -1;
				pendingPositionItem = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	private void setCurrentPlaylistFromService(Playlist receivedPlaylist) {
		// Hands a freshly loaded playlist to the service while keeping the service on its track.
		// If the service list is not identical to the local one and does not match the received
		// list, the method returns without changes. Otherwise the current index comes from the
		// service list. When that index is -1 or points at a different item than the service's
		// current one, the current item is looked up in the received list, first as an item and
		// then by uri.
		if((audioService != null) && (receivedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.reset();
				if(!servicePlaylist.isIdentical(playlist)) {
					if(!servicePlaylist.matches(receivedPlaylist)) {
						return;
					}
					int receivedCurrentIndex = servicePlaylist.getCurrentIndex();
					if((receivedCurrentIndex == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(receivedCurrentIndex), audioService.getCurrentItem())) {
						// Example: index 2 of the service list holds item B, but the service is
						// playing C. C sits at index 5 of the received list, so 5 becomes the
						// received current index. If C is not found, the index stays -1 and is not
						// applied.
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							receivedCurrentIndex = receivedPlaylist.indexOf(currentItem);
							if(receivedCurrentIndex == -1) {
								receivedCurrentIndex = receivedPlaylist.indexOf(currentItem.uri);
							}
						} else {
							receivedCurrentIndex = -1;
						}
					}
					if(receivedPlaylist.isValidIndex(receivedCurrentIndex)) {
						receivedPlaylist.setCurrentIndex(receivedCurrentIndex);
					}
				}
				// The playback state is copied as well, so the new list reports the same state as
				// the player.
				receivedPlaylist.playerState = audioService.getPlaybackState();
			}
			// With no service playlist, the received list is set directly, and no index or state
			// is copied.
			audioService.setPlaylist(receivedPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void showToast(String text) {
		if((text != null) && (text.length() > 0)) {
			// A single Toast is reused, so rapid taps replace the text shown instead of queuing
			// several toasts.
			if(toast == null) {
				// Create the toast
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				// Set the text and show the toast
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int textColor) {
		// -1 means there is no custom text color. The icon color is then taken from the toolbar
		// theme's text color when that theme resolves to a non-zero id; otherwise the current
		// value stays.
		if(textColor == -1) {
			// No custom color provided: take it from the toolbar theme
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
			}
		} else {
			// Otherwise use custom color
			defaultIconColor = textColor;
		}
		// The indicator color is the toolbar theme's secondary color, falling back to the icon
		// color when no theme resolves. Every control that is found is then tinted, and any
		// control not found is skipped.
		selectedIconColor = defaultIconColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			selectedIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId), defaultIconColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(defaultIconColor);
		}
		TextView timeIndicator = (TextView)findViewById(R.id.time_current);
		if(timeIndicator != null) {
			timeIndicator.setTextColor(defaultIconColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if(timeTotal != null) {
			timeTotal.setTextColor(defaultIconColor);
		}
	}

	private void setAsRingtone(int position, int type) {
		// Checks run in order: external storage mounted, playlist present, valid position, item
		// not a live stream, and for ringtones a device with telephony. Each failure shows a long
		// toast, and only when every check passes does SetRingtoneService get the item, the
		// playlist folder and the type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem selectedAudioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(selectedAudioItem != null) {
					if(selectedAudioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if(!isCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void playTrack(int position) {
		// The current index is set before the playlist is handed over, so the service sees the
		// chosen position. Nothing is sent when the adapter has no item at that position or the
		// service is not connected.
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// Start playback of selected item
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", position);
			startService(startIntent);
			// titleView is nulled so that the next updateSeekBar takes the title from the service.
			// If the player is not yet bound, a bind follows and onServiceConnected refreshes the
			// seek bar; otherwise it refreshes now.
			titleView = null;
			if(!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type) {
		// Throws IllegalArgumentException for any type other than the three RingtoneManager types,
		// so setAsRingtone accepts only those.
		String typeName;
		switch(type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is absent, so the text is saved in the bundle
		// and the Stopped-state checks can compare against it.
		statusText = text;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	void expandPlaylist() {
		// Publishes a playlist built from only the id, modes and owner class through the manager's
		// static setCurrentPlaylist. It then asks the manager service to expand the resource track
		// arrays and save the result to the JSON file. Completion arrives as PLAYLIST_EXPANDED or
		// ERROR broadcasts, which stop the animation started here.
		Intent startIntent = new Intent("com.garrotro.bonjovi.Audio248041.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio248041_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.id = "Audio248041/playlist_728585_634419_248041";
		builder.loadMode = PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio248041_PlaylistManager.setCurrentPlaylist(builder.build());
		startIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248041_track_files);
		startIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248041_track_titles);
		startIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio248041_track_descriptions);
		startIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio248041_track_types);
		startIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248041_playlist.json");
		startIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
		startRefreshAnimation();
	}

	void refreshPlaylistView() {
		if(recyclerView != null) {
			// The adapter is created on first use; later calls only swap its playlist. The list
			// then scrolls to the saved row, or 0 when none was saved.
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248041));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh starts track 0 only when the player is stopped, or paused on
			// another playlist. A player that is playing, or paused on this list, is left alone,
			// and the flag is cleared either way.
			if(refreshPending && (playlist != null) && (audioService != null)) {
				boolean wasPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !wasPlayingThisPlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	private RepeatMode getRepeatMode() {
		// Preferences win. OFF is the default when no key is stored, so the playlist and service
		// fallbacks apply only when getSharedPreferences returns null. valueOf throws on a stored
		// name that is not a RepeatMode.
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
		if(preferences != null) {
			String modeString = preferences.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeString);
		}
		if(mode == null) {
			mode = playlist != null ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF);
		}
		return mode;
	}

	private ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode: the stored name first, with SEQUENTIAL as the default, and
		// the playlist or service only when the preferences object is null.
		ShuffleMode shuffle = null;
		SharedPreferences preferences = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
		if(preferences != null) {
			String modeString = preferences.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
			shuffle = ShuffleMode.valueOf(modeString);
		}
		if(shuffle == null) {
			shuffle = playlist != null ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL);
		}
		return shuffle;
	}

	private void savePlaybackPosition() {
		// Nothing is saved before layoutManager exists. A result of -1 means no row is fully
		// visible, for example in an empty list, and is stored as 0. Player state and current
		// index are written only when a playlist exists.
		if(layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(KEY_LIST_INDEX, listIndex);
					if(playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// The service's playlist, which may be null, is passed to matches on the local playlist.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23, and earlier versions are treated as always
		// allowed.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private void stopBlinking() {
		// Stopping also forces the time visible, since the timer may have left it hidden
		// mid-blink.
		if((progressHandler != null) && (currentTimeView != null)) {
			progressHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCellularPhone() {
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// With the menu item present, the progress layout replaces its icon at once. Otherwise
		// refreshAnimating remembers the request, and onCreateOptionsMenu replays it.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			// Start once the menu item is available
			refreshAnimating = true;
		}
	}

	void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshAnimating = false;
	}

	private void resetSeekBar() {
		// Shows 0:00 and progress 0 without asking the service.
		if(seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateSeekBar() {
		// The seek bar is always looked up again because onStop nulls it. It is enabled only while
		// the service plays this playlist. It then takes the track duration as its maximum, the
		// title only when titleView was reset, and position and duration as text, where -1 shows
		// 0:00. Polling starts if the track is playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if(titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on every call. Only user drags seek, and only while
				// this playlist plays; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && (audioService != null)) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The play and pause buttons are updated only on this enabled path.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		// The playlist goes through the manager's static slot before the SAVE intent, because the
		// intent carries only the file name.
		Intent startIntent = new Intent("com.garrotro.bonjovi.Audio248041.PlaylistManager.action.SAVE", null, this,
				Audio248041_PlaylistManager.class);
		startIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248041_playlist.json");
		Audio248041_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

	private void startBlinking() {
		if(progressHandler != null) {
			progressHandler.start();
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		// An invalid position adds nothing. The track info entry needs a real item, the ringtone
		// entry also needs a phone, and notification, alarm and share follow their enable flags.
		if((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && isCellularPhone()) {
				menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio248041_activity_title);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write settings screen: if the permission is now granted and a request is
		// parked, the request continues to the storage permission step; otherwise it is dropped.
		// Every request code still reaches the superclass.
		if(requestCode == WRITE_SETTINGS_REQUEST) {
			if(canWriteSettings()) {
				if((pendingPositionType != -1) && (pendingPositionItem != -1)) {
					requestSavePermission(pendingPositionType, pendingPositionItem);
				}
			} else {
				pendingPositionType = -1;
				pendingPositionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			// Play hands the playlist to the service and starts at the playlist's current index,
			// or 0 without a playlist. Previous and next go through the service only when it plays
			// this playlist; otherwise they move the local current index and redraw the list.
			int id = v.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					// Start playback of current item
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track = playlist != null ? playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", track);
					startIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					// Pause playback of current item
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					// Stop playback of current item
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS, then back to OFF, each change with a toast.
				if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item id is the playlist position, and -1 goes to the superclass. Any known group
		// returns true even when its action was skipped, and unknown groups go to the superclass.
		int onTrack = item.getItemId();
		if(onTrack != -1) {
			switch(item.getGroupId()) {
			case RINGTONE:
				if(ringtoneEnabled) {
					// Write settings must be allowed before the storage permission is asked. Both
					// branches park the group and position for the later steps.
					if(canWriteSettings()) {
						requestSavePermission(RINGTONE, onTrack);
					} else {
						writeSettingsPermissionDialog(RINGTONE, onTrack);
					}
				}
				break;
			case NOTIFICATION_SOUND:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						requestSavePermission(NOTIFICATION_SOUND, onTrack);
					} else {
						writeSettingsPermissionDialog(NOTIFICATION_SOUND, onTrack);
					}
				}
				break;
			case ALARM_SOUND:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						requestSavePermission(ALARM_SOUND, onTrack);
					} else {
						writeSettingsPermissionDialog(ALARM_SOUND, onTrack);
					}
				}
				break;
			case SHARE:
				if(shareEnabled) {
					Intent shareIntent;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(onTrack);
						if(audioItem != null) {
							String listening = buildListeningText(audioItem);
							// An item with neither title nor uri yields empty text, so the share
							// falls back to the default resource name.
							String listeningTo = (listening.length() == 0)
									? getString(R.string.listening_to, ResourceHelper.getName(this, defaultResourceId))
									: listening;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case TRACK_INFO:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(onTrack);
					if(audioItem != null) {
						audioItem.type.isLiveStream();
						// The fetch starts in onPrepareDialog for dialog 3, which reads
						// pendingInfoItem.
						pendingInfoItem = audioItem;
						showDialog(GETTING_INFO_DIALOG);
					}
				}
				break;
			case ENQUEUE_AND_PLAY:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(onTrack);
					// Only cacheable, non-live items are downloaded. With the cache service bound
					// the call is direct; otherwise a DOWNLOAD intent starts the service. This
					// entry asks for autoplay, and QUEUE_DOWNLOAD below does not.
					if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case QUEUE_DOWNLOAD:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(onTrack);
					if((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if(audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case STOP_DOWNLOAD:
				// Cancelling a download needs the bound service; there is no intent path here.
				if((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(onTrack);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case PLAY_FILE:
				playTrack(onTrack);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case PLAY:
				playTrack(onTrack);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case PAUSE:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if(isPlayingCurrentPlaylist() && playlist.isCurrentIndex(onTrack)) {
					// Pause if playing
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case STOP:
				if(isPlayingCurrentPlaylist() && playlist.isCurrentIndex(onTrack)) {
					// Stop if playing
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case FORCE_RESTART:
				if((audioService != null) && (playlist != null)) {
					boolean changedPlayState;
					// If this row is the service's current track, playback seeks to 0. Either way,
					// the cached resume position for the uri is reset to 0 when the cache service
					// is bound, and the list is redrawn when something changed.
					if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(onTrack)) {
						// Restart if playing
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(onTrack), 0);
						}
						changedPlayState = true;
					} else if(audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(onTrack), 0);
						changedPlayState = true;
					} else {
						changedPlayState = false;
					}
					if(changedPlayState) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DELETE_DOWNLOAD:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(onTrack);
					if(audioItem != null) {
						// Deleting works whether or not the cache service is bound, using a DELETE
						// intent in the unbound case.
						if(audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/*
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		// Order matters: the controls stub is inflated before buttons are looked up, and
		// recyclerView exists before any refreshPlaylistView.
		super.onCreate(savedState);
		setToolbarTitle(R.string.Audio248041_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1, which is View.NO_ID, leaves the inflated layout's own id unchanged.
			viewStub.setInflatedId(-1);
			if(viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Setup play list contained in a recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(defaultResourceId == -1) {
			defaultResourceId = ResourceHelper.getDefaultId(this);
		}

		// Restore saved state
		boolean restoringTrackInfo;
		if(savedState != null) {
			showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO);
			lastErrorHtml = savedState.getString(LAST_BAD_7_HTML);
			pendingInfoItem = (AudioItem) savedState.getParcelable(GETTING_TRACK_INFO);
			// True when a fetch was in progress or the info dialog was open at save time.
			restoringTrackInfo = (pendingInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLLY, 0);
			statusText = savedState.getString(STATUS_TEXT);
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}

		refreshPending = false;
		// If the manager is already loading, no new load is started; the result arrives later by
		// broadcast.
		if(!Audio248041_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio248041_track_types, R.array.Audio248041_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				long maxAge = DEFAULT_MAX_PLAYLIST_AGE_MILLISECS;
				// When track info is open or being restored, maxAge is 0 instead of one day.
				if(showingTrackInfo || restoringTrackInfo) {
					maxAge = 0L;
				}
				startPlaylistLoad(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.id = "Audio248041/playlist_728585_634419_248041";
				PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio248041_track_files,
						R.array.Audio248041_track_titles,
						R.array.Audio248041_track_descriptions,
						R.array.Audio248041_track_types);
				trackBuilder.loadMode = PlaylistLoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Without saved state these flags were not restored, so they are recomputed from the
			// resources.
			if(savedState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio248041_track_types,
						R.array.Audio248041_track_files);
			}
			if(Audio248041_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Allow media volume to be adjusted even if player is not active
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(d != null) {
			lastRotation = d.getRotation();
		}
		// -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
		// color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs are created once per id until removeDialog, while onPrepareDialog runs
		// on every showDialog and fills or starts their content.
		switch(id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case GETTING_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch and forgets the pending
			// item. With no task running, the cancel only closes it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if(infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingInfoItem = null;
						removeDialog(GETTING_INFO_DIALOG);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and an animation requested
		// earlier starts now that the item exists.
		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The fetch is cancelled and its references dropped. audioService is nulled because the
		// binding ended in onStop.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
		case R.id.stop:
			if(audioService != null) {
				// Stop playback of current item
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.share:
			String location = "";
			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, plus the item uri when the item shows it. Without a track it uses the
			// playlist's current item, and when that gives nothing it uses the default resource
			// name.
			if((audioService != null) && audioService.hasTrack()) {
				String broadcast = audioService.getNowPlayingText();
				if((broadcast != null) && (broadcast.length() > 0) &&
						!broadcast.equals(getString(R.string.no_track))) {
					location = getString(R.string.listening_to, broadcast);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if((audioItem != null) && audioItem.showsUri()) {
					if(location.length() > 0) {
						location += " ";
					}
					location += audioItem.uri;
				}
			} else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				location = buildListeningText(playlist.getCurrentItem());
			}
			String listeningTo = (location.length() == 0)
					? getString(R.string.listening_to, ResourceHelper.getName(this, defaultResourceId)) : location;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);
			handled = true;
			break;

		// The shuffle items leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;

		// Repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			// The scroll position is saved first, so refreshPlaylistView can restore it after the
			// expansion.
			savePlaybackPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll row, player state and current index are saved on every pause.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For dialog 2, each section shows its heading, divider and text only when its field is
		// non-empty. An empty or null title shows track_has_no_title instead.
		if(id == TRACK_INFO_DIALOG) {
			if(showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					String t = trackInfoTitle;
					if(t != null && t.length() > 0) {
						titleText.setText(t);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				String artist = trackInfoArtist;
				if(artist != null && artist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				String album = trackInfoAlbum;
				if(album != null && album.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(album);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				String year = trackInfoYear;
				if(year != null && year.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(year);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				String shoutcast = trackInfoShoutcast;
				if(shoutcast != null && shoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(shoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				String description = trackInfoDescription;
				if(description != null && description.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(description);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted, so the saved scroll offset is applied after the new text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == GETTING_INFO_DIALOG) {
			// For dialog 3 the fetch starts here, so showing dialog 3 with pendingInfoItem set is
			// what triggers it.
			final AudioItem pendingItem = pendingInfoItem;
			if(pendingItem != null) {
				// Live stream metadata is fetched only when the uri differs from lastErrorHtml.
				// Otherwise the dialog opens with empty info.
				if(pendingItem.type.isLiveStream()) {
					if(hasNewBadHtml(pendingItem.uri)) {
						pendingInfoItem = pendingItem;
						MetadataFetchTask.Listener trackInfoListener = new Audio248041_MetadataListener(this, pendingItem);
						MetadataFetchTask metaDataFetchTask = new MetadataFetchTask(trackInfoListener);
						infoTask = metaDataFetchTask;
						metaDataFetchTask.execute(new String[]{pendingItem.uri});
					} else {
						showTrackInfo(pendingItem, TrackInfo2.empty());
					}
				} else {
					pendingInfoItem = pendingItem;
					TrackInfoListener trackInfoListener = new Audio248041_TrackInfoListener(this, pendingItem);
					// Asset items open a file descriptor from the assets, prefixed with the
					// playlist folder when set: folder "music" and uri "a.mp3" open "music/a.mp3".
					// Other items are read by StreamInfoTask from the uri.
					if(pendingItem.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
						infoTask = assetTrackInfoTask;
						try {
							String pendingUri = pendingItem.uri;
							String playlistFolder = playlist != null ? playlist.folder : null;
							String resolvedUri = ((playlistFolder != null) && !"".equals(playlistFolder)) ?
									playlistFolder + "/" + pendingUri : pendingUri;
							assetTrackInfoTask.execute(getAssets().openFd(resolvedUri));
						} catch(IOException e) {
							// If the asset cannot be opened, the info dialog still appears through
							// showTrackInfo with null, showing only the item title and
							// description.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if(mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(pendingItem, null);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{pendingItem.uri});
					}
				}
			} else if(mainHandler != null) {
				// With no pending item, the progress dialog is removed through a post rather than
				// from inside this method.
				mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_INFO_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the submenu entries that match the stored shuffle and repeat
		// modes are checked.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if(shuffleSubMenu != null) {
				MenuItem activeShuffleItem = shuffleSubMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(activeShuffleItem != null) {
					activeShuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if(repeatSubMenu != null) {
				int id;
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem activeRepeatItem = repeatSubMenu.findItem(id);
				if(activeRepeatItem != null) {
					activeRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu group, so 1 to 3 map to the three ringtone types. The
		// parked request is cleared afterwards whatever the result, for other codes too.
		switch(requestCode) {
		case RINGTONE:
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPositionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND:
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPositionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_SOUND:
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingPositionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPositionType = -1;
		pendingPositionItem = -1;
	}

	/*
	 * Called after the activity has been stopped.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or expand the playlist depending on its state
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio248041_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastErrorHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise it
		// is not saved and is restored as 0.
		if(showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Every binding and receiver set up here has a matching release in onStop, and each is
		// created only when not already present.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binding to the player happens once: serviceBinding blocks a second bind while the first
		// is still pending.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(PLAYER_START_ACTION, null, this, AudioService.class);
			intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(cacheItemHolder == null) {
			cacheItemHolder = cacheConnection;
			bindService(new Intent(this, AudioCacheService.class), cacheItemHolder, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			// Dynamically register a receiver for player state changes
			IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null) {
			// Dynamically register a receiver to get intents from set ringtone service
			IntentFilter ringtonesIntentFilter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
			ringtonesIntentFilter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
			ringtonesIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtonesIntentFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// Run last so the seek bar reflects a service that is already bound; a fresh bind
		// refreshes it again on connection.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist if not already saved
		if(playlistExpandable && !Audio248041_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// If there is a task running to sync cache contents, cancel it
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// If service is bound or a bind is pending, unbind from it
		if(serviceBound || serviceBinding) {
			// Unbinding while a bind is still pending also gives up that bind, so both flags are
			// reset together.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheItemHolder != null) {
			unbindService(cacheItemHolder);
			cacheItemHolder = null;
			cacheServiceBound = false;
		}

		// If broadcast receivers were registered, unregister them
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stop blinking; it is started again when the service reconnects in a paused state
		if(progressHandler != null) {
			progressHandler.stop();
		}

		// Clear references to dynamically inflated views
		titleView = null;
		seekBar = null;
		// This also clears refreshAnimating, so the menu does not replay the animation after a
		// restart.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// A swatch of -1 leaves the controls background unchanged. The colors are reapplied with
		// the supplied text color either way.
		if(swatch != -1) {
			toolbarColor = swatch;
			LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(playerLayout != null) {
				playerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored
			// modes, sync it into the service, redraw the list and update the indicators. LOADED
			// also saves the playlist, updates the seek bar and resumes blinking for a paused
			// player. NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING stops
			// the refresh animation.
			String action = intent.getAction();
			if("com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced. It is true when the service has
				// no playlist or its playlist matches the old local one, and in that case the new
				// list is also handed to the service.
				boolean wasPlayingThisPlaylist = (audioService != null)
						? (audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist) : false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio248041_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setCurrentPlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if(wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if("com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlayingThisPlaylist = (audioService != null)
						? (audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist) : false;
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio248041_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setCurrentPlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(wasPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if("com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if("com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws on a status name that is not a PlaylistStatus.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Every player broadcast is ignored unless the service is playing this activity's
			// playlist.
			String action = intent.getAction();
			if(isPlayingCurrentPlaylist()) {
				if("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
					intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is absent or is not a PlaybackState name.
					// Every handled state ends with the list being redrawn so the row indicators
					// follow the player.
					switch(PlaybackState.valueOf(stateName)) {
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Force blank title if no audio playing
						if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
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
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar moves only while it exists, since onStop clears it.
					if(seekBar != null) {
						int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. While stopped, any other title is
					// replaced by an empty one unless the current title is already no_track.
					if((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else if((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped)) {
						// Force blank title if no audio playing
						if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
					if(message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the player and storage preferences
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute. doInBackground then reads the activity's fields from the background
		 * thread.
		 */
		Audio248041 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			Playlist playlist = activity.playlist;
			AudioCacheService audioCacheService = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			// With the player bound, each item is checked in turn. A cached flag without the file
			// in preferred storage is cleared, queued items start downloading when auto download
			// is on, and PLAYING or STREAMING states on items other than the current one become
			// STOPPED. The current item then gets STREAMING, PLAYING or PAUSED from the service.
			if((playlist != null) && (audioCacheService != null)) {
				boolean usePreferredStorage = CachePreferences.isCachingEnabled();
				boolean autoDownloadEnqueued = CachePreferences.isAutoDownloadEnabled();
				if(audioService != null) {
					boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// Check each item against audio service
					AudioItem currentItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled, as onStop does, and changed
					// then reflects only the items already checked.
					for(int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if(audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// Cached entries whose file is no longer in preferred storage go
								// back to not cached.
								if(cacheItem.cached && !(usePreferredStorage && activity.isCachedFile(uri))) {
									// Storage preferences changed: go to non-cached state
									audioCacheService.setFlag(uri, false);
									changed = true;
								}
								CacheItemStatus cacheState = cacheItem.state;
								if(autoDownloadEnqueued && (cacheState == CacheItemStatus.QUEUED)) {
									if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false, false);
									}
								} else if(((cacheState == CacheItemStatus.PLAYING) || (cacheState == CacheItemStatus.STREAMING))
										&& (!isPlayingCurrentPlaylist || !isCurrentItem)) {
									// Service moved to a different title
									audioCacheService.setStatus(uri, CacheItemStatus.STOPPED);
									changed = true;
								}
							}
							// isCurrentItem is used only together with isPlayingCurrentPlaylist,
							// so an item never counts as current while another playlist plays.
							if(isPlayingCurrentPlaylist && isCurrentItem) {
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItemStatus.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(uri, CacheItemStatus.PLAYING);
										changed = true;
									}
								} else if(audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Reset cached items whose files are no longer in preferred storage
					int n = playlist.size();
					changed = false;
					for(int i = 0; (i < n) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							if(audioCacheService.contains(uri) && audioCacheService.getItem(uri).cached
									&& !(usePreferredStorage && activity.isCachedFile(uri))) {
								audioCacheService.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if(activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			// The Boolean is passed to onPostExecute, which runs on the UI thread.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if(!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
