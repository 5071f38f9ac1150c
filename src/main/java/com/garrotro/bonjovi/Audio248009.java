/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * sends play, pause, stop and skip requests to a bound AudioService as intents. Broadcast
 * receivers registered in onStart and removed in onStop carry player and playlist-manager events
 * back, and player events update the controls only while the service holds a playlist matching
 * this one. A second binding to AudioCacheService handles downloads and deletions, and
 * CacheStateTask reconciles each item's cache flags with the player once that binding connects.
 * Shuffle and repeat modes persist in shared preferences and are pushed into both the local and
 * the service playlist.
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

public class Audio248009 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * The keys from here through STATUS_TEXT name entries in the instance-state bundle, written in
	 * onSaveInstanceState and read back in onCreate. LIST_INDEX, CURRENT_TRACK and PLAYER_STATE go
	 * instead into the activity's private preferences through savePlaybackState and
	 * refreshAdapter.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_ACTION = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";
	/**
	 * Names the shared-preferences file that holds PLAYLIST_MODE and REPEAT_MODE. getShuffleMode
	 * and getRepeatMode read it on every call, so the saved choice wins over whatever a loaded
	 * playlist carries.
	 */
	private static final String ACTIVITY_SETTINGS = "com.garrotro.bonjovi.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * DATA_FILENAME is the file the playlist manager loads from, and the file it saves to after a
	 * save or an expand. CACHE_FILE is handed to the cache service's queueFile as soon as that
	 * service binds.
	 */
	private static final String DATA_FILENAME = "Audio248009_playlist.json";
	private static final String CACHE_FILE = "Audio248009_cache.dat";
	/**
	 * These actions are used only when the cache service is not bound. The same download or delete
	 * is then requested by starting AudioCacheService with an intent instead of calling its
	 * methods.
	 */
	private static final String ACTION_DOWNLOAD = "com.garrotro.bonjovi.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.garrotro.bonjovi.AudioCache.action.DELETE";
	/**
	 * These are context-menu group ids. Each track menu item uses one of them as its group and the
	 * track position as its item id, so onContextItemSelected picks the action from the group and
	 * reads the track back from the id.
	 */
	private static final int CONTEXTTYPE_RINGTONE = 1;
	private static final int CONTEXTTYPE_NOTIFICATION = 2;
	private static final int CONTEXTTYPE_ALARM = 3;
	private static final int CONTEXTTYPE_SHARE = 4;
	private static final int CONTEXTTYPE_INFO = 6;
	private static final int CONTEXTTYPE_CACHE = 11;
	private static final int CONTEXTTYPE_NOT_CACHE = 12;
	private static final int CONTEXTTYPE_UNCACHE = 13;
	private static final int CONTEXTTYPE_PLAY = 14;
	private static final int CONTEXTTYPE_QUEUE = 15;
	private static final int CONTEXTTYPE_PAUSE = 16;
	private static final int CONTEXTTYPE_STOP = 17;
	private static final int CONTEXTTYPE_RESET = 18;
	private static final int CONTEXTTYPE_DELETE = 19;
	/**
	 * The first three codes tell onRequestPermissionsResult and requestStoragePermission which
	 * RingtoneManager type to set. REQUEST_WRITE_SETTINGS marks the return from the system
	 * write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_RINGTONE_CHECK = 1;
	private static final int REQUEST_NOTIFICATION_CHECK = 2;
	private static final int REQUEST_ALARM_CHECK = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * These ids are passed to showDialog, onCreateDialog and onPrepareDialog. DIALOG_LOAD_INFO is
	 * the spinner shown while track details are fetched, and DIALOG_TRACK_INFO is the dialog that
	 * displays them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOAD_INFO = 3;
	/**
	 * These are the broadcast actions and extras the audio service sends. The actions are
	 * registered in onStart and handled by AudioServiceReceiver.
	 */
	private static final String STATE_CHANGED_ACTION = "com.garrotro.bonjovi.broadcast.STATE_CHANGED";
	private static final String POSITION_CHANGED_ACTION = "com.garrotro.bonjovi.broadcast.POSITION_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String TRACK_CHANGED_ACTION = "com.garrotro.bonjovi.broadcast.TRACK_CHANGED";
	private static final String ERROR_ACTION = "com.garrotro.bonjovi.broadcast.ERROR";
	private static final String ERROR_MSG_EXTRA = "com.garrotro.bonjovi.extra.ERROR_MESSAGE";
	private static final String POSITION_EXTRA = "com.garrotro.bonjovi.extra.SEEK_POSITION";
	private static final String TRACK_INDEX_EXTRA = "com.garrotro.bonjovi.extra.TRACK_INDEX";
	private static final String NOW_PLAYING_TEXT_EXTRA = "com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT";
	/**
	 * This is the maximum age of a saved playlist that a load will accept. It works out as 24 × 60
	 * × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long PLAYLIST_AGE_MILLISECONDS = 86400000L;  // 24 hours
	private static boolean sFirstLaunch = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	/**
	 * These three flags are saved across recreation. mIsPlaylistExpandable means the playlist
	 * comes through the playlist manager. mNeedRefresh keeps the refresh menu item in the menu.
	 * mStartProgress asks for the refresh spinner to be shown once that menu item exists.
	 */
	private boolean mIsPlaylistExpandable;
	private boolean mNeedRefresh;
	private boolean mStartProgress;
	private TextView mTitleText;
	private TextView mTotalTimeText;
	private TextView mCurrentTimeText;
	private SeekBar mSeekBar;
	/**
	 * onStart sets mIsServiceBinding just before bindService, and onServiceConnected sets
	 * mIsServiceBound. onStop unbinds when either flag is set, so a bind that has not yet
	 * connected is released too.
	 */
	private boolean mIsServiceBound = false;
	private boolean mIsServiceBinding = false;
	private AudioServiceReceiver mAudioServiceReceiver;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;
	private MenuItem mRefreshActionItem;

    protected RecyclerView mRecycler;
	protected LinearLayoutManager mLayoutManager;

	private AudioService mAudioService;
	private AudioCacheService mAudioCacheService;
	/**
	 * Passed to ResourceHelper.getName to build the share text when no track information is
	 * available.
	 */
	int mFallbackSource = -1;
	private PlayerType mPlayerType = PlayerType.STREAM;
	private boolean mEnableRingtoneContext = false;
	private boolean mEnableNotificationContext = false;
	private boolean mEnableAlarmContext = false;
	private boolean mEnableShareContext = true;
	private boolean mShowShareMenuItem = true;
	private boolean mPendingRefresh;
	/**
	 * Flipped on each tick of mBlinkTimer so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean mBlinkVisible = false;
	private final Handler mHandler = new Handler();
	/**
	 * Set when the framework asks for a retained instance during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean mRetainingConfig;
	private View mTrackInfoView;
	/**
	 * showTrackInfo fills these fields; onPrepareDialog reads them to populate the track-info
	 * dialog. They are saved in the bundle so the dialog can be rebuilt after recreation.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	boolean mShowingTrackInfo;
	/**
	 * mPendingItem is the track whose details are being fetched, and mPendingTask is the task
	 * doing the fetch. Both are cleared when the fetch finishes, when the spinner is cancelled, or
	 * on destroy. A pending item restored in onCreate counts as a visible info dialog.
	 */
	AudioItem mPendingItem;
	TrackInfoTask mPendingTask;
	/**
	 * It is volatile so a write on one thread is seen by reads on another. It is saved and
	 * restored with the instance state, and hasNewStatus compares stream URLs against it.
	 */
	volatile String mLastBad7Html;
	private int mLastRotation = -1;
	private String mStatusText;
	/**
	 * Both colors keep these defaults until applyThemeColors resolves them from the toolbar theme
	 * or from the toolbar swatch.
	 */
	private int mPrimaryColor = 0xDFFFFFFF;
	private int mSecondaryColor = 0xDFFFFFFF;
    private int mToolbarColor;

	private Playlist mPlaylist;
	/**
	 * Hold a ringtone request across the write-settings and storage-permission steps. A value of
	 * -1 in either field means nothing is pending; every exit path of that flow resets both
	 * fields.
	 */
	private int mPendingItemIndex = -1;
	private int mPendingRequestCode = -1;
	/**
	 * Non-null from the moment the cache bind is requested until onStop unbinds or the service
	 * disconnects. onStart binds only while it is null.
	 */
	private ServiceConnection mCacheBinding;
	private boolean mCacheBound;
	private CacheStateTask mCacheTask;
	/**
	 * A single Toast is reused so that quick successive mode changes replace the message instead
	 * of queueing several toasts.
	 */
	private Toast mToast = null;

	/**
	 * Runs on the main thread once the audio service binds. It stores the service, shows its
	 * position, resumes the paused blink, and then decides which side's playlist both will use.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			mIsServiceBound = true;
			updateSeekBar();
			if (mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (mBlinkTimer != null)
					mBlinkTimer.start();
			}

			// Make sure to load the list of tracks
			if (mPlaylist != null && mAudioService != null) {
				// There are three cases. A non-empty service playlist that matches ours replaces
				// the local copy, so both share one current index and state. A non-empty one that
				// does not match is left playing untouched. A null or empty one receives our
				// playlist.
				Playlist servicePlaylist = mAudioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (mPlaylist.matches(servicePlaylist)) {
						// Use the service's copy of the same playlist
						mPlaylist = servicePlaylist;
						// The start index is reset and autoplay is turned off, so handing over the
						// playlist does not by itself start playback.
						mAudioService.startIndex = 0;
						mAudioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
                    // Save the current list of tracks in the service
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoPlay(false);
                }

                if (mPendingRefresh) {
                    // Start playing
                    playTrack(0);
                    mPendingRefresh = false;
                }
			}

			// The indicators are refreshed from the saved preferences now that the service can
			// also be updated.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mIsServiceBound = false;
		}
	};

	/**
	 * Tracks the cache service binding. On connect it queues CACHE_FILE and starts a fresh
	 * CacheStateTask, which needs both the playlist and the cache service to do any work.
	 */
	private ServiceConnection mCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			mCacheBound = true;
			mAudioCacheService.queueFile(CACHE_FILE);
			mCacheTask = new CacheStateTask();
			mCacheTask.activity = Audio248009.this;
			mCacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mCacheBound = false;
			mCacheBinding = null;
		}
	};

	/**
	 * Each tick shows the current-time label if mBlinkVisible is set, hides it otherwise, and then
	 * flips the flag. The result is a blink that starts on Paused and stops on Preparing, Playing
	 * and Stopped.
	 */
	private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (null != mCurrentTimeText) {
				if (mBlinkVisible) {
					mCurrentTimeText.setVisibility(View.VISIBLE);
				} else {
					mCurrentTimeText.setVisibility(View.INVISIBLE);
				}
				mBlinkVisible = !mBlinkVisible;
			}
		}
	});

	/**
	 * Pulls the position from the service once a second. It reposts itself only while the service
	 * reports playing, so it stops by itself on pause or stop, and updateSeekBar restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (mAudioService != null) {
				if (mSeekBar != null) {
					int position = mAudioService.getPosition();
					// A position of -1 means the service has no position yet. The progress is
					// still set, but the label shows "0:00" instead of a formatted time.
					if (position != -1) {
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						mSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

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
	 * Handles replies from the playlist manager service: a finished load, a failed load, a
	 * finished expand, and errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service plays our playlist is decided before mPlaylist is replaced,
				// because afterwards the comparison would be made against the new list. A bound
				// service with a null playlist leaves this true, so the loaded list is handed to
				// it.
				boolean isCurrentPlaylist = true;
				if (mAudioService == null) {
					isCurrentPlaylist = false;
				} else {
					Playlist playingPlaylist = mAudioService.getPlaylist();
					if (null != playingPlaylist) {
						isCurrentPlaylist = playingPlaylist.matches(mPlaylist);
					}
				}
				// The modes are read from preferences and written onto the loaded playlist, so the
				// user's saved choice overrides whatever the stored playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio248009_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					// updatePlaylist moves the service's current track and player state onto the
					// loaded list before the adapter shows it.
					updatePlaylist(mPlaylist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A successful load is written straight back, which refreshes the saved file's
					// age.
					savePlaylist();

					if (isCurrentPlaylist) {
						// Save the tracks in the service
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}

					// If the service is paused on this playlist, the blink is restarted because
					// the seek bar was just rebuilt.
					updateSeekBar();
					if (null != mAudioService && isPlayingCurrentPlaylist()
							&& mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (null != mBlinkTimer)
							mBlinkTimer.start();
					}
				} // else we will try again later
			} else if ("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist was found, so a fresh list is built by expanding the
				// resource arrays.
				refreshPlaylist();
			} else if ("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a finished load, except there is no savePlaylist call because
				// refreshPlaylist already asked the manager to save after expanding. The spinner
				// is hidden even when no playlist came back.
				boolean isCurrentPlaylist = true;
				if (mAudioService == null) {
					isCurrentPlaylist = false;
				} else {
					Playlist playingPlaylist = mAudioService.getPlaylist();
					if (null != playingPlaylist) {
						isCurrentPlaylist = playingPlaylist.matches(mPlaylist);
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio248009_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					mPlaylist = loadedPlaylist;
					mPlaylist.repeatMode = repeatMode;
					mPlaylist.shuffleMode = shuffleMode;
					updatePlaylist(mPlaylist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isCurrentPlaylist) {
						// Save the tracks in the service
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}
				} // else we will try again later
				hideRefreshAction();
			} else if ("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus constant name, and valueOf throws if it
				// names none. Only ERROR_EXPANDING stops the refresh spinner.
				String statusStr = intent
						.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

	/**
	 * Every player broadcast is ignored unless the service holds a playlist matching this
	 * screen's. A screen showing a different list therefore keeps its controls idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if (STATE_CHANGED_ACTION.equals(action)) {
					String playbackState = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
					intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
					// The STATE extra must carry the name of an AudioService.PlaybackState
					// constant for valueOf to resolve it.
					switch (AudioService.PlaybackState.valueOf(playbackState)) {
					// While a track prepares, the now-playing text is shown, the pause button
					// appears, the blink stops with the label left visible, and position and time
					// reset to zero.
					case Preparing: {
						if (mAudioService != null)
							setTrackTitle(mAudioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (mBlinkTimer != null && mCurrentTimeText != null) {
							mBlinkTimer.stop();
							mCurrentTimeText.setVisibility(View.VISIBLE);
						}
						if (mSeekBar != null)
							mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						updateSeekBar();

						updatePlayPauseButtons(true);

						if (mBlinkTimer != null && mCurrentTimeText != null) {
							mBlinkTimer.stop();
							mCurrentTimeText.setVisibility(View.VISIBLE);
						}
						break;
					}
					// The play button is shown again and the current time starts blinking until
					// the next state change.
					case Paused: {
						updatePlayPauseButtons(false);

						if (mBlinkTimer != null) {
							mBlinkTimer.start();
						}
						break;
					}
					case Stopped: {
						// onStop drops mSeekBar, so it is looked up again here before being reset.
						if (null == mSeekBar)
							mSeekBar = (SeekBar) findViewById(R.id.seekbar);
						if (mSeekBar != null)
							mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (mBlinkTimer != null && mCurrentTimeText != null) {
							mBlinkTimer.stop();
							mCurrentTimeText.setVisibility(View.VISIBLE);
						}

						// The title is cleared on stop unless it already shows the no-track text,
						// which is left in place.
						if (mStatusText != null
								&& !mStatusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
					}
					// Rows are redrawn on every state change so the per-track play state shown in
					// the list follows the player.
					RecyclerView.Adapter adapter = mRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (POSITION_CHANGED_ACTION.equals(action)) {
					if (null != mSeekBar) {
						// Missing position extras count as 0.
						int position = intent.getIntExtra(POSITION_EXTRA, 0);
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
					String title = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);

					// Empty text falls back to the no-track string. Otherwise, if the player is
					// stopped and the title is not already the no-track text, the title is
					// blanked, matching what the Stopped case shows.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (mAudioService != null && mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& mStatusText != null
							&& !mStatusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setTrackTitle(title);
				} else if (TRACK_CHANGED_ACTION.equals(action)) {
				} else if (ERROR_ACTION.equals(action)) {
					String errorMsg = intent.getStringExtra(ERROR_MSG_EXTRA);
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This is the return from the system write-settings screen. If permission was granted and
		// a ringtone request is still pending, the flow continues with the storage permission for
		// the same item. Otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (mPendingRequestCode != -1 && mPendingItemIndex != -1) {
					requestStoragePermission(mPendingRequestCode,
							mPendingItemIndex);
				}
			} else {
				mPendingRequestCode = -1;
				mPendingItemIndex = -1;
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
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (mAudioService != null) {
					// Play always hands the local playlist to the service first and then asks it
					// to play the playlist's current index. Without a playlist it plays index 0.
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startIndex = 0;
					Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					if (mPlaylist != null) {
						intent.putExtra(TRACK_INDEX_EXTRA, mPlaylist.getCurrentIndex());
					} else {
						intent.putExtra(TRACK_INDEX_EXTRA, 0);
					}
					intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (mAudioService != null) {
					Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (mAudioService != null) {
					Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and Next go through the service only when it holds this playlist.
				// Otherwise they just move the local current index and redraw the list, without
				// starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
					startService(intent);
				} else if (mPlaylist != null) {
					mPlaylist.previous();
					RecyclerView.Adapter adapter = mRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
					startService(intent);
				} else if (mPlaylist != null) {
					mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = mRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes; the string is shown as a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position set in onCreateTrackMenu. An id of -1 is passed
		// to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Only records which item to describe and opens the spinner dialog. onPrepareDialog
			// for DIALOG_LOAD_INFO then starts the actual fetch.
			case CONTEXTTYPE_INFO: {
				if (mPlaylist != null) {
					AudioItem selectedItem = mPlaylist.getItem(position);
					if (null != selectedItem) {
						selectedItem.type.isLiveStream();
						mPendingItem = selectedItem;
						showDialog(DIALOG_LOAD_INFO);
					}
				}
				break;
			}
			// On Android M and later, writing system settings must be allowed before the storage
			// permission is asked for. Otherwise the write-settings request runs first and resumes
			// from onActivityResult.
			case CONTEXTTYPE_RINGTONE: {
				if (mEnableRingtoneContext) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_RINGTONE_CHECK,
								position);
					} else {
						requestWriteSettings(REQUEST_RINGTONE_CHECK, position);
					}
				}
				break;
			}
			case CONTEXTTYPE_NOTIFICATION: {
				if (mEnableNotificationContext) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_NOTIFICATION_CHECK,
								position);
					} else {
						requestWriteSettings(REQUEST_NOTIFICATION_CHECK,
								position);
					}
				}
				break;
			}
			case CONTEXTTYPE_ALARM: {
				if (mEnableAlarmContext) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_ALARM_CHECK, position);
					} else {
						requestWriteSettings(REQUEST_ALARM_CHECK, position);
					}
				}
				break;
			}
			// Shares the selected track's text as plain text through the system chooser. Empty
			// text falls back to the listening_to string built from mFallbackSource.
			case CONTEXTTYPE_SHARE: {
				if (mEnableShareContext) {
					Intent shareIntent = null;
					if (mPlaylist != null) {
						AudioItem selectedItem = mPlaylist.getItem(position);
						if (null != selectedItem) {
							String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								// Didn't get any info, so generate a safe default
								nowPlayingText = getString(R.string.listening_to,
										ResourceHelper.getName(this, mFallbackSource));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != shareIntent)
						startActivity(shareIntent);
				}
				break;
			}
			// Only items that are cacheable and not live streams are downloaded. A bound service
			// is called directly; otherwise the download is requested by intent with AUTOPLAY set,
			// where NOT_CACHE below sets it false.
			case CONTEXTTYPE_CACHE: {
				if (mPlaylist != null) {
					AudioItem cacheItem = mPlaylist.getItem(position);
					// Only cache files that aren't live
					if (null != cacheItem && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
						if (mAudioCacheService != null) {
							mAudioCacheService.download(cacheItem.uri, false, true);
						} else {
							Intent cacheIntent = new Intent(ACTION_DOWNLOAD, null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", cacheItem.uri);
							cacheIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case CONTEXTTYPE_NOT_CACHE: {
				if (mPlaylist != null) {
					AudioItem cacheItem = mPlaylist.getItem(position);
					// Only cache files that aren't live
					if (null != cacheItem && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
						if (mAudioCacheService != null) {
							mAudioCacheService.download(cacheItem.uri, false, false);
							// This break leaves the switch, so the intent fallback below runs only
							// when the cache service is not bound.
							break;
						}
						Intent cacheIntent = new Intent(ACTION_DOWNLOAD, null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", cacheItem.uri);
						cacheIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
				break;
			}
			case CONTEXTTYPE_UNCACHE: {
				// Cancelling a download needs the bound service; there is no intent fallback.
				if (mPlaylist != null && mAudioCacheService != null) {
					AudioItem cacheItem = mPlaylist.getItem(position);
					if (null != cacheItem) {
						mAudioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			}
			case CONTEXTTYPE_PLAY: {
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Queue currently starts the track exactly as Play does.
			case CONTEXTTYPE_QUEUE: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case CONTEXTTYPE_PAUSE: {
				// Pause and Stop act only when the selected row is the current track of the
				// playlist the service holds.
				if (mAudioService != null && mPlaylist != null) {
					boolean isCurrentPlaylist = mPlaylist
							.matches(mAudioService.getPlaylist())
							&& mPlaylist.isCurrentIndex(position);
					if (isCurrentPlaylist) {
						mAudioService.startIndex = 0;
						mAudioService.setAutoPlay(false);
						Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXTTYPE_STOP: {
				if (mAudioService != null && mPlaylist != null) {
					boolean isCurrentPlaylist = mPlaylist
							.matches(mAudioService.getPlaylist())
							&& mPlaylist.isCurrentIndex(position);
					if (isCurrentPlaylist) {
						mAudioService.startIndex = 0;
						mAudioService.setAutoPlay(false);
						Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case CONTEXTTYPE_RESET: {
				// For the current track the player seeks to 0 and any stored cache position is
				// cleared. For other tracks only the stored cache position is cleared, which needs
				// the cache service. The list is redrawn only if something was reset.
				if (mAudioService != null && mPlaylist != null) {
					boolean needNotifyAdapter;
					boolean isCurrentPlaylist = mPlaylist
							.matches(mAudioService.getPlaylist())
							&& mPlaylist.isCurrentIndex(position);
					if (isCurrentPlaylist) {
						mAudioService.startIndex = 0;
						mAudioService.setAutoPlay(false);
						mAudioService.seekTo(0);
						if (mAudioCacheService != null) {
							mAudioCacheService.setPosition(mPlaylist.getUri(position), 0);
						}
						needNotifyAdapter = true;
					} else if (mAudioCacheService != null) {
						mAudioCacheService.setPosition(mPlaylist.getUri(position), 0);
						needNotifyAdapter = true;
					} else {
						needNotifyAdapter = false;
					}

					if (needNotifyAdapter) {
						RecyclerView.Adapter adapter = mRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CONTEXTTYPE_DELETE: {
				if (mPlaylist != null) {
					AudioItem cacheItem = mPlaylist.getItem(position);
					if (null != cacheItem) {
						// As with NOT_CACHE, the break skips the intent fallback when the service
						// can be called directly.
						if (mAudioCacheService != null) {
							mAudioCacheService.deleteCachedFile(cacheItem.uri);
							break;
						}
						Intent cacheIntent = new Intent(ACTION_DELETE, null,
								getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", cacheItem.uri);
						startService(cacheIntent);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			}
			// Every known group reports the item as handled, even when a disabled feature flag
			// meant nothing was done.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio248009_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is ViewStub.NO_ID, so the inflated layout keeps the id from its own root. If
			// inflation yields nothing, the stub is hidden.
			stub.setInflatedId(-1);
			if (null == stub.inflate()) {
				stub.setVisibility(View.GONE);
			}
		}
		if (mPlayButton == null)
			mPlayButton = (ImageButton) findViewById(R.id.play);
		if (mPlayButton != null)
			mPlayButton.setOnClickListener(this);
		if (mPauseButton == null)
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mPauseButton != null)
			mPauseButton.setOnClickListener(this);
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

		mRecycler = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so RecyclerView can skip relayout when
        // items change.
        mRecycler.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecycler.setLayoutManager(mLayoutManager);

        boolean showTrackInfo;
        if (savedInstanceState != null) {
			mShowingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			mLastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);
			mPendingItem = (AudioItem) savedInstanceState
					.getParcelable(PENDING_TRACK_INFO_ITEM);
			// A fetch that was pending at recreation counts as showing the info dialog. It reaches
			// the same flag that was saved.
			showTrackInfo = mPendingItem != null ? true : mShowingTrackInfo;
			mTrackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			mTrackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			mTrackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			mTrackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			mTrackInfoShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			mTrackInfoDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			mTrackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y,
					0);
			mStatusText = savedInstanceState.getString(STATUS_TEXT);
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}
			mStartProgress = savedInstanceState
					.getBoolean(START_PROGRESS_ACTION);
			mNeedRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			mIsPlaylistExpandable = savedInstanceState
					.getBoolean(IS_EXPANDABLE);
		} else {
			showTrackInfo = false;
		}

		mPendingRefresh = false;
		// When the manager is idle, an expandable playlist is loaded from the saved file, while a
		// fixed one is built directly from the resource arrays. When the manager is busy, only the
		// flags are set and the spinner is shown if an expand is running.
		if (!Audio248009_PlaylistManager.isLoadingOrExpanding(this)) {
			mIsPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio248009_track_types, R.array.Audio248009_track_files);
			if (mIsPlaylistExpandable) {
                mNeedRefresh = true;

				// Accept a day-old saved list unless the track info is being shown
				long maxAge = 0;
				// With no info dialog involved, a saved list up to 24 hours old is accepted.
				// Otherwise maxAge stays 0.
				if (!mShowingTrackInfo && !showTrackInfo) {
					maxAge = PLAYLIST_AGE_MILLISECONDS;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Get the playlist contents from the arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // refreshPlaylist builds its playlist with this same id.
                builder.id = "Audio248009/playlist_728585_634419_248009";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio248009_track_files,
                        R.array.Audio248009_track_titles,
                        R.array.Audio248009_track_descriptions, R.array.Audio248009_track_types);
                loadedBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                mPlaylist = loadedBuilder.build();
                refreshAdapter();
            }
        } else {
			// After recreation these flags already came from the bundle, so they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null) {
				mIsPlaylistExpandable = Playlist.isExpandable(this,
                        R.array.Audio248009_track_types, R.array.Audio248009_track_files);
				mNeedRefresh = mIsPlaylistExpandable;
			}

            if (Audio248009_PlaylistManager.isExpanding(this)) {
				// The list is currently being refreshed, so include a
				// progress view in the menu item
				showRefreshAction();
			}
		}

		// Volume up and down should affect music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout lv = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, lv);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			mLastRotation = display.getRotation();
		}
        // -1 lets the toolbar theme supply the control colors until onToolbarSwatchReady provides
        // a real one.
        applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOAD_INFO: {
			ProgressDialog infoDialog = new ProgressDialog(this);
			dialog = infoDialog;
			infoDialog.setMessage(getString(R.string.getting_track_info));
			infoDialog.setIndeterminate(true);
			infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (mPendingTask != null) {
						mPendingTask.cancel(true);
						mPendingTask = null;
						mPendingItem = null;
						removeDialog(DIALOG_LOAD_INFO);
					}
				}
			});
			break;
		}
		case DIALOG_TRACK_INFO: {
			mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mShowingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mShowingTrackInfo = false;
				}
			}).create();
			break;
		}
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
		// When sharing is enabled, the share item is always shown in the toolbar with the share
		// icon. Otherwise it is removed from the menu.
		if (mShowShareMenuItem) {
            MenuItem shareMenuItem = menu
                    .findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is shown now that the item is available.
		if (mNeedRefresh) {
			mRefreshActionItem = menu.findItem(R.id.refresh);
			if (mStartProgress) {
				showRefreshAction();
			}
		} else {
			mRefreshActionItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (null != mPendingTask) {
			mPendingTask.cancel(true);
			mPendingTask = null;
		}
		mPendingItem = null;
		mAudioService = null;
		if (mBlinkTimer != null) {
			mBlinkTimer.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
        // The share text comes from the service when it has a track: "listening to" plus its
        // title, then the item's URI if it shows one. Otherwise it is built from the local current
        // item, with a generic default as a last resort.
        case R.id.share: {
            String nowPlayingText = "";
            if (mAudioService != null && mAudioService.hasTrack()) {
                String title = mAudioService.getNowPlayingText();
                // The title is skipped when it is empty or is the no-track placeholder, leaving
                // only the URI or the default.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = mAudioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUri()) {
                    // For streams, include the URL in the text
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                nowPlayingText = buildNowPlayingText(mPlaylist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0) {
                // Didn't get any info, so generate a safe default
                nowPlayingText = getString(R.string.listening_to,
                        ResourceHelper.getName(this, mFallbackSource));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            break;
        }
        case R.id.stop: {
            if (mAudioService != null) {
                Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
            break;
        }
        case R.id.refresh: {
            // The list scroll position and the playback data are saved before the playlist is
            // rebuilt.
            savePlaybackState();

            refreshPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }
        // These return false even after acting, so the superclass also receives the shuffle items.
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        }
        // The repeat items change the mode only when a playlist exists; otherwise they fall
        // through to the superclass.
        case R.id.repeat_mode_off: {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;
        }
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;
        }
        default:
            result = false;
            break;
        }
		// A handled item returns true without consulting the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		mRetainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (mShowingTrackInfo && mTrackInfoView != null) {
				TextView titleText = (TextView) mTrackInfoView
						.findViewById(R.id.title_text);
				if (null != titleText) {
					if (null != mTrackInfoTitle && mTrackInfoTitle.length() > 0) {
						titleText.setText(mTrackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = mTrackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) mTrackInfoView
						.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (null != artistText) {
						artistText.setText(mTrackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.GONE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.GONE);
					}
					if (null != artistText) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = mTrackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = mTrackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) mTrackInfoView
						.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (null != albumText) {
						albumText.setText(mTrackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.GONE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.GONE);
					}
					if (null != albumText) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = mTrackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) mTrackInfoView
						.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (null != yearText) {
						yearText.setText(mTrackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.GONE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.GONE);
					}
					if (null != yearText) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = mTrackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = mTrackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) mTrackInfoView
						.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null
						&& mTrackInfoShoutcast.length() > 0) {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastText) {
						shoutcastText.setText(mTrackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (null != shoutcastText) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = mTrackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = mTrackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) mTrackInfoView
						.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (null != descriptionText) {
						descriptionText.setText(mTrackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) mTrackInfoView
								.findViewById(R.id.scrollview);
						if (null != scroll) {
							// The scroll is restored in a posted Runnable, so it runs after the
							// dialog has laid out its content.
							scroll.post(new Runnable() {
								public void run() {
									scroll.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (null != descriptionText) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOAD_INFO) {
			// Chooses how to fetch details for mPendingItem. A live stream gets a metadata fetch
			// unless hasNewStatus is false. An asset file is opened from the app's assets.
			// Anything else is probed as a stream. Each task is kept in mPendingTask so it can be
			// cancelled.
			final AudioItem trackItem = mPendingItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// When the URL is null or equals mLastBad7Html, no fetch is made and the
					// dialog shows empty details.
					if (!hasNewStatus(trackItem.uri)) {
						showTrackInfoAndShow(trackItem, TrackInfo2.empty());
					} else {
						// Fetch the current stream metadata
						mPendingItem = trackItem;
						MetadataFetchTask task = new MetadataFetchTask(new Audio248009_MetadataListener(this, trackItem));
						mPendingTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				} else {
					mPendingItem = trackItem;
					TrackInfoListener listener = new Audio248009_TrackInfoListener(this, trackItem);

					if (trackItem.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						mPendingTask = task;
						try {
							String filename = trackItem.uri;
							String assetFolder = mPlaylist != null ? mPlaylist.folder : null;
							// Asset URIs are relative to the playlist folder, so folder "audio"
							// and URI "a.mp3" open "audio/a.mp3". A null or empty folder leaves
							// the URI unchanged.
							if (assetFolder != null && !"".equals(assetFolder)) {
								// Filename is relative to the assets folder
								filename = assetFolder + "/" + filename;
							}
							AssetFileDescriptor assetFD = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { assetFD });
						} catch (IOException e) {
							e.printStackTrace();
							mPendingTask = null;
							mPendingItem = null;
							if (mHandler != null) {
								final Runnable runnable = new Runnable() {
									public void run() {
										removeDialog(DIALOG_LOAD_INFO);
										showTrackInfo(trackItem, TrackInfo2.empty());
										mTrackInfoScrollY = 0;
										mShowingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								};
								// Posted so the dialog swap runs after onPrepareDialog has
								// returned.
								mHandler.post(runnable);
							}

						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						mPendingTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			} else {
				// With nothing pending, such as after a cancel, the spinner is just removed.
				if (mHandler != null) {
					final Runnable runnable = new Runnable() {
						public void run() {
							removeDialog(DIALOG_LOAD_INFO);
						}
					};
					mHandler.post(runnable);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current saved mode each time the menu opens.
		// An unknown repeat mode checks "off".
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleSubmenu = shuffleModeMenu
						.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != shuffleSubmenu) {
					shuffleSubmenu.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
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
					break;
				}

				MenuItem repeatSubmenu = repeatModeMenu.findItem(resId);
				if (null != repeatSubmenu) {
					repeatSubmenu.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Handles the user's response to the request for the WRITE_EXTERNAL_STORAGE
	// permission
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// An empty result array means the request was cancelled. Only a grant sets the sound type
		// that the request code names.
		switch (requestCode) {
		case REQUEST_RINGTONE_CHECK: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(mPendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_NOTIFICATION_CHECK: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(mPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_ALARM_CHECK: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(mPendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		// The pending request is cleared whatever the outcome, including for request codes handled
		// by the superclass.
		mPendingRequestCode = -1;
		mPendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to an expandable playlist, a list last left expanded is expanded again. A list
		// last left saved is reloaded, accepting a save up to 24 hours old.
		if (mIsPlaylistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio248009_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(PLAYLIST_AGE_MILLISECONDS);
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
		mRetainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (null != mPendingItem) {
			outState.putParcelable(PENDING_TRACK_INFO_ITEM, mPendingItem);
		}

		outState.putString(LAST_BAD7_HTML, mLastBad7Html);

		outState.putBoolean(SHOWING_TRACK_INFO, mShowingTrackInfo);
		if (mShowingTrackInfo && mTrackInfoView != null) {
			// Store the scroll position of the info dialog
			View scroll = mTrackInfoView.findViewById(R.id.scrollview);
			if (null != scroll) {
				mTrackInfoScrollY = scroll.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, mTrackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, mTrackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, mTrackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, mTrackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, mTrackInfoDescription);

		outState.putBoolean(START_PROGRESS_ACTION, mStartProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, mNeedRefresh);
		outState.putBoolean(IS_EXPANDABLE, mIsPlaylistExpandable);
		outState.putString(STATUS_TEXT, mStatusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		mPlayerType = PodcastPreferences.getPlayerType(this);

		if (!mIsServiceBound && !mIsServiceBinding) {
			mIsServiceBinding = true;
			// The bind intent carries the START action and PLAYER_TYPE 0. BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.garrotro.bonjovi.audio.action.START",
									   null,
									   this,
									   AudioService.class);
			intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		if (mCacheBinding == null) {
			mCacheBinding = mCacheConnection;
			bindService(new Intent(this, AudioCacheService.class), mCacheBinding, Context.BIND_AUTO_CREATE);
		}

		if (mAudioServiceReceiver == null) {
			IntentFilter mediaIntentFilter = new IntentFilter(STATE_CHANGED_ACTION);
			mediaIntentFilter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
			mediaIntentFilter.addAction(POSITION_CHANGED_ACTION);
			mediaIntentFilter.addAction(TRACK_CHANGED_ACTION);
			mediaIntentFilter.addAction(ERROR_ACTION);
			mediaIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			mAudioServiceReceiver = new AudioServiceReceiver();
			if (null != mAudioServiceReceiver) {
				// Each receiver gets a filter with the default category plus its actions, matching
				// the broadcasts this screen listens for.
				registerReceiver(mAudioServiceReceiver, mediaIntentFilter);
			}
		}

		if (mSetRingtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (null != mSetRingtoneReceiver) {
				registerReceiver(mSetRingtoneReceiver,
						ringtoneIntentFilter);
			}
		}
		if (mPlaylistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.garrotro.bonjovi.Audio248009.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (null != mPlaylistManagerReceiver) {
				registerReceiver(mPlaylistManagerReceiver,
						playlistIntentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is not saved while the manager is already saving or expanding, so that work
		// is not overwritten.
		if (mIsPlaylistExpandable && !Audio248009_PlaylistManager.isSavingOrExpanding(this)) {
			// Only save if we're not refreshing or already saving
			savePlaylist();
		}

		if (null != mCacheTask) {
			mCacheTask.cancel(true);
			mCacheTask = null;
		}

		// Unbind from the service
		if (mIsServiceBound || mIsServiceBinding) {
			unbindService(mConnection);
			mIsServiceBound = false;
			mIsServiceBinding = false;
		}
		if (mCacheBinding != null) {
			unbindService(mCacheBinding);
			mCacheBinding = null;
			mCacheBound = false;
		}

		if (mAudioServiceReceiver != null) {
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}
		if (mSetRingtoneReceiver != null) {
			unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}
		if (mPlaylistManagerReceiver != null) {
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}

		// Cached views are dropped here, and the setters find them again on next use.
		mTitleText = null;
		mSeekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // A background of -1 means no swatch color; only text colors are applied then.
        if (backgroundColor != -1) {
            mToolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controlLayout) {
                controlLayout.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
			AudioItem item = mPlaylist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXTTYPE_INFO, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (mEnableRingtoneContext && isCellularPhone()) {
				menu.add(CONTEXTTYPE_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (mEnableNotificationContext) {
				menu.add(CONTEXTTYPE_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (mEnableAlarmContext) {
				menu.add(CONTEXTTYPE_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (mEnableShareContext) {
				menu.add(CONTEXTTYPE_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio248009_activity_title);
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
		// "material" is the label passed to the shared parent checker.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    // A text color of -1 means the toolbar theme decides the colors
    private void applyThemeColors(int textColor) {
        // The primary color comes from the toolbar theme's text color. The secondary color comes
        // from the same theme, with the primary color passed as its fallback. Shuffle and repeat
        // use the secondary color; all other controls use the primary.
        if (textColor == -1) {
            final int textColorAttr = R.attr.toolbar_theme;
            int styleId = ThemeUtils.resolveResourceId(this, textColorAttr);
            if (0 != styleId) {
                mPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, styleId));
            }
        } else {
            mPrimaryColor = textColor;
        }

        mSecondaryColor = mPrimaryColor;
        final int textColorAttr = R.attr.toolbar_theme;
        int styleId = ThemeUtils.resolveResourceId(this, textColorAttr);
        if (0 != styleId) {
            mSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, styleId), mPrimaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (null != playView) {
            playView.setColorFilter(mPrimaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(mPrimaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (null != titleText) {
            titleText.setTextColor(mPrimaryColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (null != currentText) {
            currentText.setTextColor(mPrimaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (null != prevView) {
            prevView.setColorFilter(mPrimaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (null != nextView) {
            nextView.setColorFilter(mPrimaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            shuffleIndicator.setColorFilter(mSecondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            repeatIndicator.setColorFilter(mSecondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (null != totalText) {
            totalText.setTextColor(mPrimaryColor);
        }
    }

	private boolean canWriteSettings() {
		boolean hasPermission = true;
		// Before Android M, writing system settings needs no runtime grant, so the answer is
		// always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	private boolean isCellularPhone() {
		boolean isCellularPhone = false;
		TelephonyManager tMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a phone radio counts as Wi-Fi only
		if (tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			isCellularPhone = true;
		}
		return isCellularPhone;
	}

	private void startPlaylistLoad(long maxAge) {
		// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.garrotro.bonjovi.Audio248009.PlaylistManager.action.LOAD", null, this,
				Audio248009_PlaylistManager.class);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", DATA_FILENAME);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }

	// Start a refresh by expanding the playlist
	void refreshPlaylist() {
		// Seeds the manager's current playlist with one built with this screen's id and modes. It
		// then passes the four resource arrays to expand from and asks for a save afterwards. The
		// spinner shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		Intent intent = new Intent("com.garrotro.bonjovi.Audio248009.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio248009_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio248009/playlist_728585_634419_248009";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio248009_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio248009_track_files);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio248009_track_titles);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio248009_track_descriptions);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio248009_track_types);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", DATA_FILENAME);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	// Show the refresh action in its progress state, or remember to do so
	// once the menu item exists
	private void showRefreshAction() {
		// If the menu has not been created yet, mStartProgress defers the spinner to
		// onCreateOptionsMenu.
		if (mRefreshActionItem != null) {
			MenuItemCompat.setActionView(mRefreshActionItem, R.layout.refresh_progress);
			mStartProgress = false;
		} else {
			mStartProgress = true;
		}
	}

	// Return the refresh action to its normal state
	void hideRefreshAction() {
		if (mRefreshActionItem != null) {
			MenuItemCompat.setActionView(mRefreshActionItem, null);
		}
		mStartProgress = false;
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view is missing, because it is saved in the bundle
		// and compared with the no-track string elsewhere.
		mStatusText = title;
		if (null == mTitleText)
			mTitleText = (TextView) findViewById(R.id.track_title);
		if (null != mTitleText) {
			mTitleText.setText(title);
		}
	}

	private void setTotalTimeText(String text) {
		if (null == mTotalTimeText) {
			mTotalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (null != mTotalTimeText) {
			mTotalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (null == mCurrentTimeText) {
			mCurrentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (null != mCurrentTimeText) {
			mCurrentTimeText.setText(text);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
			// the primary color. OFF and any other value show the plain icon in the secondary
			// color, so an active mode stands out.
			switch (repeatMode) {
			case OFF: {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK: {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS: {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// Shuffle on tints the indicator with the primary color; off, or any other value,
			// restores the plain icon in the secondary color.
			switch (shuffleMode) {
			case SHUFFLE: {
				indicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SEQUENTIAL: {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default: {
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, because onStop clears it. It is enabled
		// only while the service plays this playlist; otherwise the bar is disabled and left as it
		// was.
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != mSeekBar) {
			if (null != mAudioService && isPlayingCurrentPlaylist()) {
				mSeekBar.setEnabled(true);
				if (mAudioService.hasTrack()) {
					// The bar's maximum is the track duration. Position and duration of -1 show as
					// "0:00", as in progressUpdater.
					mSeekBar.setMax(mAudioService.getDuration());

					if (null == mTitleText) {
						setTrackTitle(mAudioService.getNowPlayingText());
					}
					int position = mAudioService.getPosition();
					if (position != -1) {
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = mAudioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (mAudioService.isPlaying()) {
						mSeekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					mSeekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while this playlist is still the one
				// playing. The label follows the drag either way.
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (mAudioService != null) {
								if (isPlayingCurrentPlaylist()) {
									mAudioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The buttons are synced to the actual play state, because this may run long after
				// the last state broadcast.
				updatePlayPauseButtons(mAudioService.isPlaying());
			} else {
				mSeekBar.setEnabled(false);
			}
		}
	}

	// Carry the service's track position and play state over to a reloaded playlist
	private void updatePlaylist(Playlist playlist) {
		if (mAudioService != null && playlist != null) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// If the service already holds this very playlist, only the player state is
				// copied. A non-matching service playlist is left alone and the method returns
				// early.
				if (!servicePlaylist.isIdentical(mPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// The service's index is kept when the item at that index is the service's
					// current item. Otherwise the current item is looked up in the new list, first
					// by object and then by URI. For example, an item found only by URI at 5 moves
					// the new list to index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
						AudioItem currentItem = mAudioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's current
					// index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = mAudioService.getPlaybackState();
			}
			mAudioService.setPlaylist(playlist);
			mAudioService.startIndex = 0;
		}
	}

	void refreshAdapter() {
		// Creates the adapter on first use and afterwards swaps in the current playlist. The list
		// is then scrolled to the row saved by savePlaybackState, defaulting to the top.
		if (mRecycler != null) {
			if (mRecycler.getAdapter() == null) {
				mRecycler.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist,
						R.layout.audio_list_row_audio248009));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(mPlaylist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				int listIndex = prefs.getInt(LIST_INDEX, 0);
				if (mLayoutManager != null) {
					mLayoutManager.scrollToPosition(listIndex);
				}
			}
			if (mPendingRefresh && mPlaylist != null && mAudioService != null) {
				boolean isCurrentPlaylist = mPlaylist.matches(mAudioService.getPlaylist());
				if (mAudioService.isStopped() || mAudioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
				mPendingRefresh = false;
			}
		}
	}

	private void updatePlayPauseButtons(boolean show) {
		// The pause button shows only when playing is requested and the service holds this
		// playlist. In every other case the play button shows instead.
		boolean playingPlaylist = show && isPlayingCurrentPlaylist();

		if (mPlayButton == null)
			mPlayButton = (ImageButton) findViewById(R.id.play);
		if (mPlayButton != null) {
			if (playingPlaylist) {
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null)
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		if (mPauseButton != null) {
			if (playingPlaylist) {
				mPauseButton.setVisibility(View.VISIBLE);
			} else {
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		// Builds "listening to" text from the title plus any artist, album and year in
		// parentheses, then the URI if the item shows it. For example, title "Song", artist "A"
		// and year "1999" give "Song (A, 1999)". Without a title the URI alone is used, and with
		// neither the result is "".
		String media = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			media = item.title;

			final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;
			boolean artistDefined = artist != null && artist.length() > 0;
			boolean albumDefined = album != null && album.length() > 0;
			boolean yearDefined = year != null && year.length() > 0;
			if (artistDefined || albumDefined || yearDefined) {
				// We have some additional information, so make it part of the title.
				media += " (";
				if (artistDefined) {
					media += artist;
					if (albumDefined) {
						media += ", " + album;
					}
					if (yearDefined) {
						media += ", " + year;
					}
				} else if (albumDefined) {
					media += album;
					if (yearDefined) {
						media += ", " + year;
					}
				} else if (yearDefined) {
					media += year;
				}
				media += ")";
			}

			if (item.showsUri()) {
				if (media.length() > 0) {
					media += " ";
				}
				media += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			media = item.uri;
		}

		return media.length() > 0 ? getString(R.string.listening_to, media) : "";
	}

    // Play the selected track
    private void playTrack(int index) {
        if (mPlaylist != null) {
            // The local current index moves even when the service is missing. Playback is started
            // only when the adapter has an item at that index and the service is available.
            mPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecycler.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && mAudioService != null) {
            // Save the tracks in the service
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startIndex = 0;
            mAudioService.setAutoPlay(false);

            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar re-read the now-playing text.
            mTitleText = null;

            // When not yet bound, the play intent is also used to bind. onServiceConnected will
            // then update the seek bar.
            if (!mIsServiceBound) {
                mIsServiceBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getTypeLabel(int type) {
		// Only the three RingtoneManager types handled here are accepted; any other type throws
		// IllegalArgumentException.
		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons and tells them apart by the button id it
		// receives. Dismissing the dialog calls the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestWriteSettings(int requestType, int index) {
		// The request is stored before the dialog opens. OK sends the user to this package's
		// write-settings page, whose result comes back to onActivityResult. Cancel, or dismissing
		// the dialog, clears the request.
		mPendingRequestCode = requestType;
		mPendingItemIndex = index;

		String requestMsg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				}
				case Dialog.BUTTON_NEGATIVE:
				default: {
					mPendingRequestCode = -1;
					mPendingItemIndex = -1;
					break;
				}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mPendingRequestCode = -1;
				mPendingItemIndex = -1;
			}
		};
		showConfirmDialog(requestMsg, listener, cancelListener);
	}

	private void requestStoragePermission(int requestType, int index) {
		// If storage access is already granted, the sound is set at once and the request is
		// cleared. Otherwise the permission is requested, after an explanation dialog when the
		// system says one should be shown. The grant comes back to onRequestPermissionsResult
		// using the stored index.
		mPendingRequestCode = requestType;
		mPendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String requestMsg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio248009.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, mPendingRequestCode);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							mPendingRequestCode = -1;
							mPendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingRequestCode = -1;
						mPendingItemIndex = -1;
					}
				};
				showConfirmDialog(requestMsg, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			switch (requestType) {
			case REQUEST_RINGTONE_CHECK:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_CHECK:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_CHECK:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			mPendingRequestCode = -1;
			mPendingItemIndex = -1;
		}
	}

	private void setAsRingtone(int itemToRing, int ringtoneType) {
		// Refuses with a toast when external storage is not mounted, the item cannot be found, or
		// the item is a live stream. A phone ringtone on a device without a phone radio is refused
		// too. Otherwise the item, its playlist folder and the type go to SetRingtoneService.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (mPlaylist != null) {
				AudioItem item = null;
				if (mPlaylist.isValidIndex(itemToRing)) {
					item = mPlaylist.getItem(itemToRing);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Live streaming content can't be assigned to a ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// A device without a phone radio has no use for a ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Start a service to set the item as a ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
						intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.garrotro.bonjovi.Audio248009.PlaylistManager.action.SAVE", null, this,
				Audio248009_PlaylistManager.class);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", DATA_FILENAME);
		// The manager works on the shared current playlist, so it is set before the save starts.
		Audio248009_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(intent);
	}

	private void savePlaybackState() {
		if (null != mLayoutManager) {
            // The first fully visible row is saved for refreshAdapter to scroll back to; an empty
            // list saves 0.
            int firstItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					// Save position data
					editor.putInt(LIST_INDEX, firstItem);
					if (mPlaylist != null) {
						// Save current playback data
						editor.putString(PLAYER_STATE, mPlaylist.playerState
								.name());
						editor.putInt(CURRENT_TRACK,
								mPlaylist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// continues pausing.
					editor.commit();
				}
			}
		}
	}

	private boolean hasNewStatus(String url) {
		// True for any non-null URL that differs from mLastBad7Html; while mLastBad7Html is null,
		// every non-null URL counts as new.
		return url != null && !url
				.equals(mLastBad7Html);
	}

	private boolean cacheFileExists(String url) {
		// False without a bound cache service or a non-empty URL; otherwise it asks whether the
		// cache file exists on disk.
		return mAudioCacheService != null && url != null && url.length() > 0
				&& new File(mAudioCacheService.getFilePath(url)).exists();
	}

	// Returns true if the player is connected and is playing the current
	// playlist
	private boolean isPlayingCurrentPlaylist() {
		// A null service playlist is passed to Playlist.matches as-is.
		return null != mAudioService && mPlaylist != null
				&& mPlaylist.matches(mAudioService.getPlaylist());
	}

	private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text, then reused by replacing its message.
            if (null == mToast) {
                int duration = Toast.LENGTH_SHORT;
                mToast = Toast.makeText(this, "", duration);
            }
            if (null != mToast) {
                mToast.setText(message);
                mToast.show();
            }
        }
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The preference falls back to OFF when nothing is stored. A stored name that is not a
		// RepeatMode constant makes valueOf throw. The chain after it runs only when no
		// preferences object is returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_SETTINGS, Context.MODE_PRIVATE);
		if (null != prefs) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (null == repeatMode) {
			if (null != mPlaylist) {
				repeatMode = mPlaylist.repeatMode;
			} else if (null != mAudioService) {
				repeatMode = mAudioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Works the same as getRepeatMode, with SEQUENTIAL as the stored default.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_SETTINGS, Context.MODE_PRIVATE);
		if (null != prefs) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (null == shuffleMode) {
			if (null != mPlaylist) {
				shuffleMode = mPlaylist.shuffleMode;
			} else if (null != mAudioService) {
				shuffleMode = mAudioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the service, the local playlist and the indicator, then saves it so
		// getRepeatMode returns it from now on.
		if (null != mAudioService) {
			mAudioService.setRepeatMode(mode);
		}
		if (null != mPlaylist) {
			mPlaylist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(ACTIVITY_SETTINGS, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				String saveMode = mode.name();
				editor.putString(REPEAT_MODE, saveMode);
				editor.commit();
			}
		}

		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Turning shuffle on reshuffles the local list. The service's list is reshuffled only when
		// its order differs from the local one, or when there is no local list. That avoids
		// shuffling the same shared playlist twice.
		if (null != mPlaylist) {
			mPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				mPlaylist.shuffle();
			}
		}

		Playlist playlist = null;
		if (null != mAudioService) {
			playlist = mAudioService.getPlaylist();
		}
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (mPlaylist != null ? !playlist.hasSameOrder(mPlaylist) : true)) {
				playlist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(ACTIVITY_SETTINGS, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				String saveMode = mode.name();
				editor.putString(PLAYLIST_MODE, saveMode);
				editor.commit();
			}
		}

		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	private void showTrackInfo(AudioItem item, TrackInfo2 info) {
		// With real details, the dialog title is the item title, two line breaks, then the song
		// title if there is one. mTrackInfoShoutcast gets five lines: status (online when
		// nonzero), current and unique listeners, peak, maximum and bitrate.
		if (info != null && info != TrackInfo2.empty()) {
			final String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                mTrackInfoTitle = item.title + lineSep + lineSep
                        + info.getSongTitle();
            } else {
                mTrackInfoTitle = item.title;
            }

			int onlineStatus = info.status;
			String onlineStatusStr = onlineStatus != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
			String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
			String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
			String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
            mTrackInfoShoutcast = onlineStatusStr + lineSep
                    + listeners + lineSep
                    + peakListeners + lineSep
                    + maxListeners + lineSep
                    + bitrate;
        } else {
            mTrackInfoTitle = item.title;
            mTrackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections. The
        // description comes from the item.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

	void showTrackInfoAndShow(final AudioItem item, final TrackInfo2 info) {
		// Clears the pending fetch, then swaps the spinner for the info dialog in a posted
		// Runnable. The dialog starts scrolled to the top.
		mPendingTask = null;
		mPendingItem = null;
		if (mHandler != null) {
			final Runnable runnable = new Runnable() {
				public void run() {
					removeDialog(DIALOG_LOAD_INFO);
					showTrackInfo(item, info);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewStatus(item.uri);
				}
			};
			mHandler.post(runnable);
		}
	}

	// Brings the cache state of the playlist's items in line with the player
	final class CacheStateTask extends AsyncTask {
		Audio248009 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			Playlist playlist = activity.mPlaylist;
			AudioCacheService audioCacheService = activity.mAudioCacheService;
			AudioService audioService = activity.mAudioService;
			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCachingEnabled();
				boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String sourceUrl = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (audioCacheService.isCached(sourceUrl)) {
								CacheItem cacheItem = audioCacheService.getItem(sourceUrl);
								// A cached flag is cleared when caching is disabled or the file no
								// longer exists on disk.
								if (cacheItem.cached && !(cacheEnabled && activity.cacheFileExists(sourceUrl))) {
									audioCacheService.setFlag(sourceUrl, false);
									changed = true;
								}
								CacheItem.CacheItemStatus state = cacheItem.state;
								if (queueEnabled && state == CacheItem.CacheItemStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheItemStatus.PLAYING || state == CacheItem.CacheItemStatus.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(sourceUrl, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the player: STREAMING or PLAYING
							// while playing, depending on whether the service streams, and PAUSED
							// while paused.
							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(sourceUrl, CacheItem.CacheItemStatus.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(sourceUrl, CacheItem.CacheItemStatus.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(sourceUrl, CacheItem.CacheItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the cache flags are checked.
					int count = playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String sourceUrl = item.uri;
							if (audioCacheService.isCached(sourceUrl)
									&& audioCacheService.getItem(sourceUrl).cached
									&& !(cacheEnabled && activity.cacheFileExists(sourceUrl))) {
								audioCacheService.setFlag(sourceUrl, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.mRecycler != null) {
				RecyclerView.Adapter adapter = activity.mRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
