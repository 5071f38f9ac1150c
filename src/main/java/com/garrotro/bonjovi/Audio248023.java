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
 * Activity that owns the playlist view and also serves as PlaylistAdapter's click and context-menu
 * listener, so row taps arrive in onTrackClick and row menus are built in onCreateTrackMenu.
 */
public class Audio248023 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * File name handed to the playlist manager for LOAD, EXPAND and SAVE; loadSavedPlaylist,
	 * expandPlaylist and savePlaylist must all pass the same name so a saved list can be found
	 * again.
	 */
	private static final String PLAYLIST_FILENAME = "Audio248023_playlist.json";

	/** Context menu group IDs **/
	private static final int PLAY_TRACK = 15;
	/**
	 * These group IDs are the switch keys in onContextItemSelected; they must stay distinct from
	 * the groups 1 to 4 and MENU_TRACK_INFO that share that switch.
	 */
	private static final int RESTART_TRACK = 14;
	private static final int DELETE_TRACK = 19;
	private static final int REWIND_TRACK = 18;
	private static final int CANCEL_DOWNLOAD_TRACK = 13;
	private static final int CACHE_TRACK = 12;
	private static final int DOWNLOAD_TRACK = 11;
	/**
	 * Group ID of the track info context entry; onContextItemSelected starts the info fetch for
	 * the track index carried as the item ID.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int PAUSE_TRACK = 16;
	private static final int STOP_TRACK = 17;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending set-as-sound request.
	 */
	private static final int MODE_CHANGE_REQUEST_CODE = 50;

	/**
	 * These three values are used at once as context menu group IDs (onCreateTrackMenu adds groups
	 * 1, 2 and 3), as the ringtoneType argument to requestStoragePermission and as permission
	 * request codes, so onRequestPermissionsResult can map a code straight back to a
	 * RingtoneManager type.
	 */
	private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Context menu group for sharing a track's text; 4 keeps it apart from the storage request
	 * groups 1 to 3.
	 */
	private static final int SHARE_TEXT_GROUP_ID = 4;

	/**
	 * Managed dialog IDs passed to showDialog and removeDialog and switched on in onCreateDialog
	 * and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean sInitialized = true;
	/**
	 * Shared across instances; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Resource passed to ResourceHelper.getName to build share text when neither the service nor
	 * the playlist yields any.
	 */
	int fallbackTextRes = -1;

	/**
	 * The pending set-as-sound request survives the trip to the permission prompt or the settings
	 * screen; -1 in both fields means nothing is pending, and every outcome path resets them to
	 * -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Builds the event name by lowercasing the type: "Audio" becomes "audio", giving
	 * "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio248023_activity_title);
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

	/**
	 * Resumes a set-as-sound request after the write-settings screen returns; the decision rests
	 * on canWriteSettings rather than resultCode, and a refusal clears the pending pair so a later
	 * permission result cannot act on it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MODE_CHANGE_REQUEST_CODE) {
			if (canWriteSettings()) {
				// Both pending values must be set; either one at -1 means the request was already
				// consumed or cancelled.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches every control in the music bar by view ID; a null view does nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The service is handed this activity's playlist first, so the play action
					// starts this list even if the service held another one; the track index is
					// the playlist's current index, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Start or re-start playing
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio248023.this,
							audioService.getClass());
					intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio248023.this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio248023.this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist it moves tracks itself; otherwise only
				// the local playlist's current index moves and the list is redrawn so the
				// highlighted row follows, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio248023.this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio248023.this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The mode is read from preferences, not from the playlist field, so the toggle
				// matches what the menu shows; any mode other than SEQUENTIAL switches back to
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				switch (shuffleMode) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;

					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles the persisted repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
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
	public final void onTrackClick(int pos) {
		if (pos >= 0) {
			playTrackAt(pos);

			// Google Analytics
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int adapterPos) {
		if (playlist != null && playlist.isValidIndex(adapterPos)) {
			AudioItem item = playlist.getItem(adapterPos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, adapterPos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires telephony, as judged by isMobileDataAvailable.
			if (ringtoneMenuEnabled && isMobileDataAvailable()) {
				menu.add(1, adapterPos, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, adapterPos, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, adapterPos, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(SHARE_TEXT_GROUP_ID, adapterPos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Sets up the control bar, the list and the playlist; the controls stub must be inflated
	 * before the buttons are looked up, because play, pause and the other controls live in the
	 * inflated layout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call super
		super.onCreate(savedInstanceState);

		// Toolbar
		setToolbarTitle(R.string.Audio248023_activity_title);

		// Music controls - stub is in the content layout
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which leaves the inflated root with whatever ID its own layout
			// gives it.
			stub.setInflatedId(-1);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are cached fields, so they are looked up only when not yet
		// found; the other buttons are local lookups.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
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

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}

		ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}

		// Recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in playTrackAt and the receivers, so
		// the content layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore state
		boolean trackInfoPending = false;
		// Restores the track info dialog and the fetch state; trackInfoPending becomes true when
		// the dialog was showing or a fetch was in progress, and it later selects a max age of 0
		// instead of ONE_DAY for loading the saved playlist.
		if (savedInstanceState != null) {
			showingTrackInfo = trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// refreshPending is reset on every creation; onServiceConnected and refreshPlaylistView
		// read it to decide whether to play the first track.
		refreshPending = false;
		// Three paths: an expandable list is loaded from the saved file in the background, a plain
		// list is built synchronously from resource arrays, and a load already running in the
		// manager is only reflected in the UI.
		if (!Audio248023_PlaylistManager.isLoadingOrExpanding(this)) {
			// Not loading or expanding in the background
			// Check whether the playlist has to be expanded
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio248023_track_types, R.array.Audio248023_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadSavedPlaylist(showingTrackInfo || trackInfoPending ? 0 : ONE_DAY);
			} else {
				// Create new playlist directly from resources
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				// The same playlist ID is given in expandPlaylist, so both paths build playlists
				// that carry one identity.
				expander.id = "Audio248023/playlist_728585_634419_248023";
				Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this,
						R.array.Audio248023_track_files,
						R.array.Audio248023_track_titles,
						R.array.Audio248023_track_descriptions,
						R.array.Audio248023_track_types);
				// Shuffle and repeat modes come from preferences so a rebuilt list keeps the
				// user's last choice.
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// Already working on a playlist in the background
			// Without saved state, check again whether the playlist is expandable
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio248023_track_types, R.array.Audio248023_track_files);
				// needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
				needRefreshAction = playlistExpandable;
			}
			if (Audio248023_PlaylistManager.isExpanding(this)) {
				// Update UI
				showRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad layout
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// Remember the current display rotation
		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the icon color from the toolbar theme;
		// onToolbarSwatchReady later calls it again with a real text color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								// Both OK and cancel clear showingTrackInfo, so a closed dialog is
								// not reopened after a configuration change.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						}).create();

				break;

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				// Cancelling the dialog will cancel the trackInfoTask
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and clears trackInfoItem so it
				// is not saved and resumed; removeDialog makes the next showDialog rebuild the
				// dialog and run onPrepareDialog, which starts a fresh fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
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

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			// The refresh item is remembered so showRefreshProgress can put a progress view on it;
			// a progress request made before the menu existed (startProgressWhenReady) is honoured
			// here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the three-argument onCreateOptionsMenu overload from AndromoActivity with the same
		// inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancel the track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.share: {
				String nowPlayingText = "";

				// Share text prefers the service's current track whenever it has one; for example
				// a title of "Song" becomes the listening_to string formatted with "Song",
				// followed by a space and the URI when the item shows its URI.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.showsUri()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(item2);
				}

				// Fall back to the default text
				if (nowPlayingText.length() == 0) {
					// Fallback when both sources produced an empty string, including a title equal
					// to the no_track text.
					nowPlayingText = getString(R.string.listening_to, ResourceHelper.getName(this, fallbackTextRes));
				}

				// Send intent to share now playing text
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				result = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio248023.this,
							audioService.getClass()));
				}
				result = true;
				break;

			case R.id.refresh: {
				// The scroll position and playback state are saved before expanding, so
				// refreshPlaylistView can restore the list position afterwards.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			// Shuffle items return false so the superclass also sees them; the repeat items report
			// handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
				result = false;
				break;
		}

		// An unhandled item, or one answered with false, is passed on to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider and text only when its string is non-empty, and is hidden
				// entirely otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the dialog's ScrollView has not been
							// laid out yet during prepare; trackInfoScrollY holds the offset saved
							// across a configuration change.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Every showDialog(DIALOG_PROGRESS) with trackInfoItem set starts a new task here, so
			// the fetch follows the dialog lifecycle and restarts after the dialog is recreated.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the network fetch and shows
					// empty info straight away.
					if (isNewTrackInfo(item.uri)) {
						trackInfoItem = item;
						MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
							public void onResult(TrackInfo2 properties) {
								// Remember the bad metadata HTML so we don't keep trying it
								if (properties == null || properties.status == 0) {
									// A null result or status 0 records the stream URI as
									// lastBadHtml, so the next info request for that stream goes
									// directly to empty info.
									if (lastBadHtml == null || !lastBadHtml.equals(item.uri)) {
										lastBadHtml = item.uri;
									}
								}

								// Show dialog
								if (properties != null) {
									showTrackInfo(item, properties);
								} else {
									showTrackInfo(item, TrackInfo2.empty());
								}
							}

							// A bad status page is followed by an empty result, which onResult records
							public void onStatus(String html, int status) {
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					// Get current track info
					trackInfoItem = item;

					// Listener for both asset and URI track info
					TrackInfoListener listener = new Audio248023_TrackInfoListener(this, item);

					// Asset tracks are opened from the APK assets, prefixed with the playlist
					// folder when there is one: folder "tracks" and URI "a.mp3" open
					// "tracks/a.mp3".
					if (item.isAsset()) {
						// Use this for asset file descriptors
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileDescriptor = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileDescriptor = folder + "/" + fileDescriptor;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileDescriptor)});
						} catch (IOException e) {
							// When the asset cannot be opened the pending state is cleared, and
							// the dialog swap is posted so it runs after the current prepare call
							// returns.
							e.printStackTrace();

							// Cleanup
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						// Use this for URIs
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed on the next handler turn
				// rather than during its own prepare.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = loadShuffleMode();
				MenuItem menuItem = submenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Choose the current repeat mode
		MenuItem submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int check = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						check = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						check = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						check = R.id.repeat_mode_all;
						break;

					default:
						check = R.id.repeat_mode_off;
						break;
				}
				MenuItem menuItem = submenu.findItem(check);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case STORAGE_PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case STORAGE_PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clean up permission request
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			// Expand or reload the playlist depending on its status
			PlaylistStatus playlistStatus = Audio248023_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is less than one day old
				loadSavedPlaylist(ONE_DAY);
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only when the dialog is showing; otherwise
		// the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

	@Override
	protected void onStart() {
		super.onStart();

		playbackPreference = PodcastPreferences.getPlayerType(this);

		// serviceStarting marks a bind in progress so onStop unbinds even if onServiceConnected
		// has not run yet.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent appIntent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
			appIntent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);

			bindService(appIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// pendingCacheTask holds the cache connection while bound; null means unbound, and both
		// onStop and onServiceDisconnected clear it.
		if (pendingCacheTask == null) {
			pendingCacheTask = cacheConnection;
			bindService(new Intent(this, AudioCacheService.class), pendingCacheTask, Context.BIND_AUTO_CREATE);
		}

		// Register the player receiver if needed
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
			filter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the ringtone service receiver if needed
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the playlist manager receiver if needed
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Attach seek bar listener and start SeekBar updates
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio248023_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);

			serviceBound = false;
			serviceStarting = false;
		}
		if (pendingCacheTask != null) {
			unbindService(pendingCacheTask);
			pendingCacheTask = null;
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart; a null
		// trackTitleView also makes updateSeekBar reload the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			// Set the background of the status layout
			final LinearLayout statusLayout =
					(LinearLayout)findViewById(R.id.music_controls);
			if (statusLayout != null) {
				statusLayout.setBackgroundColor(toolbarColor);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns service broadcasts into UI updates; broadcasts are ignored unless the service is
	 * playing this activity's playlist, so playback started from another list does not change this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Make sure we're playing the playlist
			if (!isPlayingPlaylist()) {
				return;
			}

			// Update the UI in response to player status changes
			if ("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
				// State of current track changed - playing/paused/stopped
				String stateName = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
				intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of a PlaybackState constant, because
				// Enum.valueOf throws for a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Playing:
						// Update the seek bar
						updateSeekBar();

						updatePlayPauseButtons(true);

						// Stop / hide blinker
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						// Start / show blinker
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;

					case Preparing:
						// Display the track title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						// Stop / hide blinker
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset the seek bar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// Reset the seek bar
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						// Stop / hide blinker
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear the status text unless it is the 'no track' text
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Update list items
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
				// SeekBar needs to update its position
				if (seekBar != null) {
					// The service pushes the position in the seek bar's units; the same value is
					// formatted for the time label.
					int seekPosition = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);

					// Update the UI
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get the current track title
				String text = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; when the player is stopped and the status still
				// shows a real title from before, the title is cleared to "" instead.
				if (text == null || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null) {
					// Check player state
					AudioService.PlaybackState state = audioService.getPlaybackState();

					if (state == AudioService.PlaybackState.Stopped) {

						// Did we have a status text set from the previous playlist?
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				// Update the UI
				setTrackTitle(text);
			} else if ("com.garrotro.bonjovi.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
				// Display the error message from the service
				String errorMessage = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
				// A service error message replaces the track title; a null message leaves it
				// unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results; loaded and expanded lists are taken from the
	 * manager's static slot, never from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// setService is decided against the old local playlist before it is replaced: it
				// is true when the service has no playlist or holds one matching the list being
				// replaced.
				boolean setService = (audioService != null) && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				// Take the playlist from the PlaylistManager's static copy
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist loadedPlaylist = Audio248023_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The persisted modes override whatever the stored playlist carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// A freshly loaded list is written back through the manager, which also
					// refreshes the saved file.
					savePlaylist();

					if (setService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Update the seek bar
					updateSeekBar();

					// Start progress blinking
					if (audioService != null && isPlayingPlaylist()) {
						// Reattaching to a paused service restarts the time blinker so the paused
						// state is visible.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							// Start / show blinker
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist was not loaded from the saved file - expand it in the Service
				expandPlaylist();
			} else if ("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean setService = (audioService != null) && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().matches(playlist));

				// Take the playlist from the PlaylistManager's static copy
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist loadedPlaylist = Audio248023_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (setService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Update UI
				hideRefreshProgress();
			} else if ("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garrotro.bonjovi.Audio248023.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Check status
				String status = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes the UI, by stopping the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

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
			} else if ("com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's entry in the cache service with the
	 * preferences and the player, returning true when anything changed so onPostExecute redraws
	 * the list; it reads the activity's fields directly.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio248023 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean result = false;

			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			AudioService audioService = activity.audioService;
			// Make sure there is an initialized cache service
			if (playlist != null && cache != null) {
				// Get the preferences
				boolean autoCache = CachePreferences.isCachingEnabled();
				// autoCache holds the caching preference. A pinned track stays pinned only
				// when it is on and the track's cached file exists.
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (audioService != null) {
					// Only when the service plays this playlist is a current item known; otherwise
					// AudioItem.empty() stands in, so no item counts as the current track.
					boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = isActivePlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();

					// Update track status for all items in playlist
					int listSize = playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);

							// Check if the URI is currently in the map
							if (cache.contains(uri)) {
								// Get the cached item metadata
								CacheItem ci = cache.getItem(uri);

								// Unpin the track unless its cached file is available
								if (ci.cached && !(autoCache && activity.isCachedFileAvailable(uri))) {
									cache.setFlag(uri, false);
									result = true;
								}

								// Get the status
								CacheItem.CacheItemStatus status = ci.state;

								// Determine whether to automatically download tracks
								if (autoDownload && (status == CacheItem.CacheItemStatus.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										cache.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheItemStatus.PLAYING ||
										status == CacheItem.CacheItemStatus.STREAMING) &&
										(!isActivePlaylist || !currentTrack)) {
									// Stop tracks if we're not playing them
									cache.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
									result = true;
								}
							}

							// Set current track to PLAYING, STREAMING or PAUSED, if needed
							if (isActivePlaylist && currentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cache.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
										result = true;
									} else {
										cache.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
										result = true;
									}
								} else if (audioService.isPaused()) {
									cache.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// No audio service - only update pinned tracks
					int listSize = playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Unpin the track unless its cached file is available
							if (cache.contains(uri) && cache.getItem(uri).cached &&
									!(autoCache && activity.isCachedFileAvailable(uri))) {
								cache.setFlag(uri, false);
								result = true;
							}
						}
					}
				}
			} else {
				// Without both a playlist and a cache service nothing is reconciled and the result
				// is false.
				if (playlist != null) {
					AudioCacheService cacheService = cache;
				}
				result = false;
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean success = (Boolean) result;
			if (!isCancelled() && success.booleanValue() && activity.recyclerView != null) {
				// Update the UI
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Set in onServiceConnected and nulled in onDestroy; the binding ends in onStop, so callers
	 * check it for null before each use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	private AudioCacheService cacheService;
	private CacheStatusTask cacheStatusTask;
	private boolean cacheServiceBound;

	private int toolbarColor;
	/**
	 * Placeholder icon colors that applyThemeColors replaces from the toolbar theme or the swatch
	 * text color.
	 */
	private int primaryIconColor = -536870913;
	private int inactiveIconColor = -536870913;

	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with no_track
	 * to decide whether a stale title should be cleared.
	 */
	private String statusText;

	/**
	 * serviceBound is true between connect and disconnect; serviceStarting is true from
	 * bindService until onStop, so the two together tell onStop whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These flags decide which context entries onCreateTrackMenu adds and which
	 * onContextItemSelected acts on; with these values only share and track info appear.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	private boolean showShareAction = true;

	// Whether the next blink step shows the current time
	private boolean blinkShowNext = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private PlayerType playbackPreference = PlayerType.STREAM;

	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, and it is saved as a
	 * Parcelable so the fetch restarts after recreation.
	 */
	AudioItem trackInfoItem;

	/**
	 * True while the track info dialog is open; saved and restored along with the scroll offset of
	 * its text.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Dialog strings read by onPrepareDialog; an empty or null string hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private Toast toast = null;

	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URI whose last metadata fetch failed; isNewTrackInfo compares against it to skip
	 * repeat fetches.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable chooses the manager-based load paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean needRefreshAction;
	private boolean retainingInstance;

	/**
	 * refreshMenuItem and startProgressWhenReady form a handshake: progress requested before the
	 * menu exists is recorded in the flag and started in onCreateOptionsMenu.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	/**
	 * Derives the primary color from the argument, or from the toolbar theme when it is -1, and
	 * the inactive color from the theme's secondary color; buttons and labels get the primary
	 * color while the shuffle and repeat indicators start out inactive.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		// Set up the default primary color
		if (toolbarTextColor == -1) {
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, themeAttr));
			}
		} else {
			primaryIconColor = toolbarTextColor;
		}

		// Set up the default inactive icon color
		inactiveIconColor = primaryIconColor;
		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			int baseColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeAttr), primaryIconColor);
			inactiveIconColor = baseColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryIconColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryIconColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Before API 23 there is no write-settings permission, so the check reports true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		// Write settings permission was added in API 23
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Builds share text from an item: a title with artist "A" and year "1999" but no album gives
	 * "Song (A, 1999)", followed by the URI when the item shows it; with no title the URI alone is
	 * used; an empty result stays empty instead of being wrapped.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean foundNameAttribute = false;
				boolean foundLocationAttribute = false;
				boolean foundYearAttribute = false;
				if (artist != null && artist.length() > 0) {
					foundNameAttribute = true;
				}
				if (album != null && album.length() > 0) {
					foundLocationAttribute = true;
				}
				if (year != null && year.length() > 0) {
					foundYearAttribute = true;
				}
				if (foundNameAttribute || foundLocationAttribute || foundYearAttribute) {
					text = text + " (";
					if (foundNameAttribute) {
						text = text + artist;
						if (foundLocationAttribute) {
							text = text + ", " + album;
						}
						if (foundYearAttribute) {
							text = text + ", " + year;
						}
					} else if (foundLocationAttribute) {
						text = text + album;
						if (foundYearAttribute) {
							text = text + ", " + year;
						}
					} else if (foundYearAttribute) {
						text = text + year;
					}
					text = text + ")";
				}
				if (item.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				text = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			}
			nowPlayingText = text;
		}
		// The result is wrapped in the listening_to string unless the track text is empty.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		// The binder exposes the service through serviceRef. The player state is read right
		// away, so the reference must be set when binding completes.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// The bound service is reached through the binder's serviceRef; the player state is
			// read right away, so the seek bar and blinker reflect the service's state as soon as
			// binding completes.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Start / show blinker
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// Reconciles playlists: an empty service receives this list without autoplay, a
			// matching service list replaces the local one so its current index and order win, and
			// an unrelated service list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// Update the Activity's playlist from the Service's playlist
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending refresh starts the first track once the service is available.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// After binding, the cache service is given this screen's cache file name and a fresh
			// CacheStatusTask is started; onStop cancels that task.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			cacheService.queueFile(CACHE_FILENAME);
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = Audio248023.this;
			cacheStatusTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			pendingCacheTask = null;
		}
	};

	private static final String CACHE_FILENAME = "Audio248023_cache.dat";

	/**
	 * Records the pending request, then either asks for storage permission (showing a rationale
	 * first when the platform suggests it) or, if already granted, sets the sound at once and
	 * clears the pending pair.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Request storage permission if needed
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog to ask permission
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Act on positive button click
								ActivityCompat.requestPermissions(Audio248023.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Act on negative button click
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Act on cancel
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// Request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Permission already granted
			switch (ringtoneType) {
				case STORAGE_PERMISSION_REQUEST_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case STORAGE_PERMISSION_REQUEST_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Puts an empty builder-made playlist with this screen's ID and modes into the manager's
	 * static slot, then asks the manager service to fill it from the resource arrays and save it;
	 * the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING arrives.
	 */
	void expandPlaylist() {
		// Load playlist from client resources
		Intent playlistIntent = new Intent("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio248023_PlaylistManager.class);

		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Audio248023/playlist_728585_634419_248023";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio248023_PlaylistManager.setPlaylist(expander.build());
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio248023_track_files);
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio248023_track_titles);
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio248023_track_descriptions);
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio248023_track_types);
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Save it to storage every time
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		// Update UI
		showRefreshProgress();
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION mapped to 0, plus the player state and
	 * current track; commit writes synchronously, so the values are in place before the activity
	 * can be stopped.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	/**
	 * Creates the adapter on the first call and swaps its playlist afterwards, then scrolls to the
	 * row saved by savePlaybackState.
	 */
	void refreshPlaylistView() {
		// Set the recyclerview adapter
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio248023));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshPending) {
				// Start playing the first track if stopped, or if paused on another playlist
				if (playlist != null && audioService != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					boolean playNewTrack = audioService.isStopped();
					if (audioService.isPaused() && !samePlaylist) {
						playNewTrack = true;
					}
					if (playNewTrack) {
						playTrackAt(0);
					}
					refreshPending = false;
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved file; a file older than maxAgeMilliseconds is expected to
	 * produce PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void loadSavedPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.LOAD",
				null, this, Audio248023_PlaylistManager.class);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	// Hands the new playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// Both callers have already assigned newPlaylist to the playlist field, so this
				// compares the service list against the new list; an unrelated service list leaves
				// the service untouched.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only when it still points at the
					// service's current item; otherwise the item is found in the new list by
					// identity and then by URI, so a track playing at index 3 whose URI sits at
					// index 5 in the new list becomes index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the player's state so the rows show the correct playing
				// state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only when a cache service is bound and the file it maps the URI to exists on disk.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	private final Handler handler = new Handler();

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, within int range before widening
	 * to long.
	 */
	private static final long ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * False for a null URI or for the URI recorded as the last failed metadata fetch.
	 */
	private boolean isNewTrackInfo(String uri) {
		return ((uri != null) && (!uri.equals(lastBadHtml)));
	}

	/**
	 * True when the bound service's playlist matches this screen's playlist; most UI updates from
	 * the service are gated on it.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Treats the device as having telephony unless the phone type is PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as available.
	 */
	private boolean isMobileDataAvailable() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return !(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName;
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
	 * Records the pending request and asks the user to open the system write-settings screen for
	 * this package; the answer returns through onActivityResult with MODE_CHANGE_REQUEST_CODE,
	 * while declining or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// Show dialog to ask permission
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Act on positive button click
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
						startActivityForResult(intent, MODE_CHANGE_REQUEST_CODE);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Act on negative button click
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Act on cancel
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that telephony exists; then SetRingtoneService
	 * does the work with the item, folder and type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are only set on devices with telephony
						if (!isMobileDataAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Start the SetRingtoneService
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears the pending fetch state immediately, then posts the dialog swap so it runs on the
	 * handler's thread: the progress dialog is removed and the info dialog shown with freshly
	 * built strings.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 streamProperties) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog
					removeDialog(DIALOG_PROGRESS);

					// Set the strings for the dialog view
					String separator = System.getProperty("line.separator");
					// Stream details are filled only for a non-null result that is not the
					// TrackInfo2.empty() instance, compared by reference. Any other result shows
					// the item title and a blank stream section.
					if (streamProperties != null && streamProperties != TrackInfo2.empty()) {
						if (streamProperties.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator +
									separator + streamProperties.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The stream section is built from localized lines for online or offline
						// status, current and unique listeners, peak, maximum and bitrate, joined
						// by the platform line separator.
						trackInfoShoutcast =
								((streamProperties.status != 0) ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)) +
										separator + getString(R.string.metadata_current_listeners,
										streamProperties.currentListeners,
										streamProperties.uniqueListeners) +
										separator + getString(R.string.metadata_peak_listeners,
										streamProperties.peakListeners) +
										separator + getString(R.string.metadata_max_listeners,
										streamProperties.maxListeners) +
										separator + getString(R.string.metadata_bitrate,
										streamProperties.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so only title, stream status
					// and description appear for results delivered this way.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Initialize the scroll
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show the dialog
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	// Toggles the current time view to blink while paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility; blinkShowNext starts false, so the first tick hides the
			// time and the second shows it again.
			if (currentTimeView != null) {
				if (blinkShowNext) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkShowNext = !blinkShowNext;
			}
		}
	});

	/**
	 * Refreshes the bar and time label from the service and reposts itself every 1000 ms, stopping
	 * as soon as the service is no longer playing; -1 from getPosition shows "0:00".
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Update the SeekBar position
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Update again in one second
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the seek bar up again each time and enables it only while the service plays this
	 * playlist; it sets the maximum to the track duration, shows position and total time, starts
	 * the updater when playing and wires user drags to seekTo.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Make sure there is an audio player
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				// Check if there is an active AudioTrack
				if (audioService.hasTrack()) {

					// Get the current track duration
					seekBar.setMax(audioService.getDuration());

					// If the title is out of date, get it again
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the SeekBar position
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Update total time for current track, if known
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// If playing, start the SeekBar updater Runnable
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					// Reset the SeekBar
					seekBar.setProgress(0);
				}

				// Listen for changes from the user
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing;
						// the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							// Check the state of the audioService
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							// Update the current time display
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// audioService is known non-null here because the enclosing branch checked it.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable the SeekBar until the audioService connects
				seekBar.setEnabled(false);
			}
		}
	}

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * statusText is stored even when the view is missing, so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while playing this playlist, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean active = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(active ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Moves the local index, gets the item through the adapter and, when both item and service
	 * exist, gives the service this playlist and sends a play intent with the index; if not yet
	 * bound the same intent is used to bind.
	 */
	private void playTrackAt(int trackOffset) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackOffset);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackOffset) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start or re-start playing
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio248023.this,
					audioService.getClass());
			intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", trackOffset);
			startService(intent);

			// Clear current track title so it refreshes
			trackTitleView = null;

			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Update the seek bar
				updateSeekBar();
			}
		}
	}

	private ServiceConnection pendingCacheTask;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case STORAGE_PERMISSION_REQUEST_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Setting a sound needs write-settings access first; the early break skips
						// the settings request once that access exists.
						if (canWriteSettings()) {
							requestStoragePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, trackIndex);
							break;
						}
						requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, trackIndex);
					}
					break;

				case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
							break;
						}
						requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, trackIndex);
					}
					break;

				case STORAGE_PERMISSION_REQUEST_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM, trackIndex);
							break;
						}
						requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM, trackIndex);
					}
					break;

				case SHARE_TEXT_GROUP_ID:
					if (shareMenuEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem audio = playlist.getItem(trackIndex);
							if (audio != null) {
								// An empty text from buildNowPlayingText falls back to
								// listening_to with the fallback resource name.
								String text = buildNowPlayingText(audio);
								String shareText = text.length() == 0
										? getString(R.string.listening_to, ResourceHelper.getName(this, fallbackTextRes))
										: text;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case MENU_TRACK_INFO:
					if (playlist != null) {
						AudioItem audio = playlist.getItem(trackIndex);
						if (audio != null) {
							audio.type.isLiveStream();
							// Setting trackInfoItem before showDialog matters: onPrepareDialog
							// starts the fetch for that item.
							trackInfoItem = audio;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				case DOWNLOAD_TRACK:
					// Download the track and autoplay it
					if (playlist != null) {
						AudioItem audio = playlist.getItem(trackIndex);
						if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
							// With a bound cache service the download starts directly with
							// autoplay; otherwise the cache service is started with a DOWNLOAD
							// intent carrying the URI and the autoplay flag.
							if (cacheService != null) {
								cacheService.download(audio.uri, false, true);
							} else {
								// Get the service started
								Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audio.uri);
								intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
								startService(intent);
							}

							// Google Analytics
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case CACHE_TRACK:
					// Download the track but do not autoplay it
					if (playlist != null) {
						AudioItem audio = playlist.getItem(trackIndex);
						if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audio.uri, false, false);
								break;
							}
							// Get the service started
							Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audio.uri);
							intent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;

				case CANCEL_DOWNLOAD_TRACK:
					// Cancel cache download
					if (playlist != null && cacheService != null) {
						AudioItem audio = playlist.getItem(trackIndex);
						if (audio != null) {
							cacheService.cancelDownload(audio.uri);
						}
					}
					break;

				case RESTART_TRACK:
					playTrackAt(trackIndex);

					// Google Analytics
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PLAY_TRACK:
					playTrackAt(trackIndex);

					// Google Analytics
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case PAUSE_TRACK:
					// Only pause the current track
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							// The pause applies only if the service plays this playlist and
							// isCurrentIndex allows the given track.
							if (playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								startService(new Intent(audioService.getPauseAction(), null, Audio248023.this,
										audioService.getClass()));
							}
						}
					}
					break;

				case STOP_TRACK:
					// Only stop the current track
					if (audioService != null && playlist != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(trackIndex)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);

								startService(new Intent(audioService.getStopAction(), null, Audio248023.this,
										audioService.getClass()));
							}
						}
					}
					break;

				case REWIND_TRACK:
					if (audioService != null && playlist != null) {
						boolean handled;

						// If the current track is playing, seek it to the start
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setPosition(playlist.getUri(trackIndex), 0);
							}

							handled = true;
						} else if (cacheService != null) {
							// Reset the stored position
							cacheService.setPosition(playlist.getUri(trackIndex), 0);
							handled = true;
						} else {
							handled = false;
						}

						if (handled) {
							// Update all tracks in list
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case DELETE_TRACK:
					// Delete the cached track
					if (playlist != null) {
						AudioItem audio = playlist.getItem(trackIndex);
						if (audio != null) {
							// With a bound cache service the file is deleted directly; otherwise
							// the service is started with a DELETE intent for the URI.
							if (cacheService != null) {
								cacheService.deleteCachedFile(audio.uri);
								break;
							}
							// Get the service started
							Intent intent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", audio.uri);
							startService(intent);
						}
					}
					break;

				default:
					// Returning here skips the handled result below, so unknown groups report what
					// the superclass decides.
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Removes the spinner view and cancels any deferred start, so a later menu creation does not
	 * show progress.
	 */
	void hideRefreshProgress() {
		// Stop the progress indicator
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		// Do not start progress animation when the menu is created
		startProgressWhenReady = false;
	}

	/**
	 * The playlist goes through the manager's static slot and the intent names only the file; the
	 * manager broadcasts PLAYLIST_SAVED when done.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.garrotro.bonjovi.Audio248023.PlaylistManager.action.SAVE",
				null, this, Audio248023_PlaylistManager.class);
		playlistIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio248023_PlaylistManager.setPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Without a menu item yet, the request is stored in startProgressWhenReady and honoured in
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Shuffles the local list and the service's list, but the service list only when its order
	 * differs from the local one, so a service list that is the same object or already in the same
	 * order is not reshuffled; then the indicator, preference and toast are updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Save shuffle mode
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only recolors the indicator with the primary color; SEQUENTIAL and any other mode
	 * reset the icon and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicatorView != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indicatorView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator and persists the
	 * mode under REPEAT_MODE in the same preference file that loadRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save repeat mode
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted with the primary
	 * color, while OFF and unknown modes use the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicatorView != null) {
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A missing REPEAT_MODE key yields OFF; the stored string must name a RepeatMode constant,
	 * because valueOf throws otherwise, and the playlist and service fallbacks are reached only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// See if there is a saved value
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode, keyed by PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// See if there is a saved value
		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Check the playlist
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	private int lastRotation = -1;

	/**
	 * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which argument; a
	 * dismissal without a button goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The playlist every control acts on; it may be replaced by the service's playlist in
	 * onServiceConnected or by the manager's result in the playlist receiver.
	 */
	private Playlist playlist;
}
