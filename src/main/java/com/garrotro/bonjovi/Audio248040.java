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
import com.garrotro.bonjovi.Playlist.PlaylistLoadMode;
import com.garrotro.bonjovi.Playlist.RepeatMode;
import com.garrotro.bonjovi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio248040
	extends AndromoActivity
	implements View.OnClickListener,
	           PlaylistAdapter.TrackClickListener,
	           PlaylistAdapter.TrackMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity uses the same checker; isParentReachable asks it
	 * about the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Background color of the music controls, taken from the toolbar swatch.
	 */
	private        int                                toolbarColor;
	/**
	 * If <code>true</code>, service was bound, and {@link #onStop} needs to unbind it.
	 */
	private        boolean                            serviceBound = false;
	/**
	 * If <code>true</code>, binding to the service was requested.
	 */
	private        boolean                            bindRequested = false;
	/**
	 * When the service connection state changes, this field is set to the
	 * the connected service.
	 */
	private        AudioService                       mAudioService;
	/**
	 * Broadcast receiver that receives broadcasts from
	 * the {@link AudioService}, registered when the activity starts,
	 * and then de-registered when it is stopped.
	 */
	private        AudioServiceReceiver               audioReceiver;
	/**
	 * True from the cache service's onServiceConnected until its disconnect or onStop; onStart
	 * binds the cache service only while this is false, so one start never binds it twice.
	 */
	private        boolean                            cacheBound;
	/**
	 * Null before the cache connection and after onStop or a disconnect. The download and delete
	 * context actions fall back to starting AudioCacheService with an intent while this is null,
	 * but cancelling a download needs it set.
	 */
	private        AudioCacheService                  cacheService;
	/**
	 * Broadcast receiver that receives broadcasts from
	 * the {@link SetRingtoneService}, registered when the activity starts,
	 * and then de-registered when it is stopped.
	 */
	private        SetRingtoneReceiver                ringtoneReceiver;
	/**
	 * Created and registered in onStart, unregistered and cleared in onStop; its LOADED and
	 * EXPANDED handlers replace the playlist field.
	 */
	private        PlaylistManagerReceiver            playlistReceiver;
	
	/**
	 * A new task is created each time the cache service connects; onStop cancels it and clears the
	 * reference.
	 */
	private        CacheSyncTask                      cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads the scroll offset of its ScrollView.
	 */
	private        View                               trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView: saved in the bundle only while the dialog
	 * shows, restored in onCreate, reset to 0 by showTrackInfo, and applied by a scroll posted
	 * from onPrepareDialog.
	 */
	int                                               trackInfoScrollY;
	/**
	 * These six strings are the info dialog's content. setTrackInfo fills them, onPrepareDialog
	 * shows each non-empty one and hides its heading, separator and value when it is empty, and
	 * all of them survive recreation through the bundle.
	 */
	String                                            trackInfoTitle;
	String                                            trackInfoAlbum;
	String                                            trackInfoArtist;
	String                                            trackInfoYear;
	String                                            trackInfoShoutcast;
	String                                            trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3. It is saved as a parcelable so
	 * that onCreate knows a fetch was under way and skips the day-old reload. showTrackInfo,
	 * cancelling the progress dialog and a failed asset open each clear it.
	 */
	AudioItem                                         pendingTrackInfoItem;
	/**
	 * The running fetch task; cancelling the progress dialog cancels it with interruption and
	 * drops the reference.
	 */
	TrackInfoTask                                     trackInfoTask;
	/**
	 * Compared against a live stream's URI by hasNewHtml and carried through the bundle; volatile,
	 * so a read sees the latest write made from any thread.
	 */
	volatile       String                             lastBad7Html;
	/**
	 * If <code>true</code>, the {@link Playlist} can be saved and
	 * expanded.
	 */
	private        boolean                            playlistExpandable;
	
	/**
	 * When true, the service connection callback or refreshPlaylistView starts track 0 once and
	 * then clears it; onCreate resets it to false.
	 */
	private        boolean                            resumeOnConnect;
	/**
	 * Set while the activity is retained across a configuration change.
	 */
	private        boolean                            configChanging;

	/**
	 * The main RecyclerView where the playlist tracks are displayed
	 */
	protected      RecyclerView                       playlistView;
	/**
	 * Layout manager used to display the tracks in a vertical list.
	 */
	protected      LinearLayoutManager                layoutManager;
	/**
	 * The "refresh" action item in the toolbar.
	 */
	private        MenuItem                           refreshItem;
	/**
	 * When the "Refresh" menu item comes, if
	 * this is <code>true</code>, keep animating it.
	 */
	private        boolean                            refreshSpinning;
	/**
	 * If <code>true</code>, the track info dialog is showing.
	 */
	boolean                                           showingTrackInfo;
	/**
	 * The playlist that has been associated with this Activity, displayed
	 * in the {@link RecyclerView}, and played when the user taps the
	 * "Play" button or selects an item in the list.
	 */
	private        Playlist                           playlist;
	private        AudioCacheStore                    cacheSession;
	/**
	 * Progress bar displays play time.
	 */
	private        SeekBar                            seekBar;
	/**
	 * Left-aligned time indicator displays elapsed play time.
	 */
	private        TextView                           currentTimeView;
	/**
	 * Right-aligned time indicator displays total length of currently playing track.
	 */
	private        TextView                           totalTimeView;
	/**
	 * Shows the title of the current track.
	 */
	private        TextView                           titleView;
	/**
	 * Looked up lazily and cached; updatePlayPauseVisibility keeps exactly one of the two visible
	 * when both exist.
	 */
	private        ImageButton                        playButton;
	private        ImageButton                        pauseButton;
	/**
	 * Resource id given to ResourceHelper.getName to build the share text when neither the service
	 * nor the playlist yields any text.
	 */
	int                                               fallbackTitleRes = -1;
	/**
	 * If not -1, remember which sound type we are waiting for after a permission request.
	 */
	private        int                                pendingPermissionType = -1;
	/**
	 * If nonnegative, remember which track we are trying to set as a sound
	 * after we get the result of permission request.
	 */
	private        int                                pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private        PlayerType                         playbackMode = PlayerType.STREAM;

	/**
	 * This Toast is created once in {@link #showToast}, then it is reused.
	 */
	private        Toast                              toast = null;
	/**
	 * Primary color is used to draw most of the widgets.
	 */
	private        int                                primaryColor = -536870913;
	/**
	 * Secondary color is used to draw some widgets that are turned off.
	 */
	private        int                                secondaryColor = -536870913;
	/**
	 * These flags gate both the context-menu entries added in onCreateTrackMenu and their
	 * handlers. With their starting values, ringtone, notification and alarm entries stay hidden
	 * and only the share entry (when a playlist exists) is offered.
	 */
	private        boolean                            canSetRingtone = false;
	private        boolean                            canSetNotification = false;
	private        boolean                            canSetAlarm = false;
	private        boolean                            canShare = true;
	private        boolean                            showShareItem = true;
	/**
	 * True if currently position clock is visible during play.
	 */
	private        boolean                            blinkVisible = false;
	/**
	 * Created along with the activity and used to post work that builds or swaps the track info
	 * dialogs.
	 */
	private final  Handler                            handler = new Handler();
	
	/**
	 * This is set to the current display orientation.
	 */
	private        int                                displayRotation = -1;

	/**
	 * This connection sets the {@link #mAudioService} when the the service is connected.
	 */
	private        ServiceConnection                  playerConnection = new ServiceConnection() {
	        @Override
			public final void onServiceConnected(ComponentName name,
			                                  IBinder binder) {
         		// The binder must be a ServiceBinder whose serviceRef holds an AudioService; any
         		// other binder makes the cast throw ClassCastException.
         		final ServiceBinder manager = (ServiceBinder) binder;

			// Set before updateSeekBar runs, because that method reads this field to decide
			// whether to enable the bar.
			mAudioService = (AudioService) manager.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			
			// Initial UI state
			if(mAudioService.getPlaybackState() == PlaybackState.Paused) {
				// Connecting to a paused service stops the blinking clock, so the paused state
				// looks the same as when a Paused broadcast arrives.
				if(blinker != null) {
					blinker.stop();
				}
			}
			 
			// Three outcomes: a service with no or an empty playlist is given this one; a service
			// playing a matching playlist has its instance adopted here and in the adapter, so the
			// rows show its current index and state; a service playing something else is left
			// alone.
			if(playlist != null) {
				if(mAudioService != null) {
					Playlist servicePlaylist = mAudioService.getPlaylist();
					if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						// If service playlist is not set, set it according to playlist
						mAudioService.setPlaylist(playlist);
						mAudioService.startIndex = 0;
						mAudioService.setAutoPlay(false);
					}
					else if(playlist.matches(servicePlaylist)) {
						// If service playlist is same as current playlist, use it for display.
						playlist = servicePlaylist;
						mAudioService.startIndex = 0;
						mAudioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					
					// Only after the playlist choice above does a pending resume play track 0, so
					// playback always starts on the list the service was just given.
					if(resumeOnConnect) {
						playTrack(0);
						resumeOnConnect = false;
					}
				}
			}
			
			// The icons are redrawn here because loadShuffleMode and loadRepeatMode can fall back
			// to the now-available service.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
   		}
 
        @Override
		public final void onServiceDisconnected(ComponentName name) {
   			// Only the flag is cleared; mAudioService keeps pointing at the old service object.
   			serviceBound = false;
   		}
	};
				
	/**
	 * This connection sets the {@link #cacheService} when the service is available.
	 */
    private ServiceConnection              cacheConnection = new ServiceConnection() {
        @Override
        public final void                  onServiceConnected(ComponentName name,
                                                              IBinder binder) {
            final ServiceBinder manager = (ServiceBinder) binder;

            // The field is set before the task is created, because CacheSyncTask.doInBackground
            // reads activity.cacheService when it starts.
            cacheService = (AudioCacheService) manager.serviceRef.get();
			    cacheBound = true;
			    // Queues the screen's cache data file with the service, then starts a fresh sync
			    // pass over the playlist.
			    cacheService.queueFile("Audio248040_cache.dat");
			    cacheSyncTask = new CacheSyncTask();
			    cacheSyncTask.activity = Audio248040.this;
			    // The activity reference must be set before execute, since doInBackground reads
			    // playlist, cacheService and mAudioService through it.
			    cacheSyncTask.execute();
        }

        @Override
		public final void                  onServiceDisconnected(ComponentName name) {
			// cacheSession is dropped together with the service so no stale store outlives the
			// connection.
			cacheBound = false;
			cacheService = null;
            cacheSession = null;
        }
    };
				
	/**
	 * Runnable that blinks the position clock
	 */
	private BlinkTimer                     blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void                  run() {
			// Each run shows or hides the clock according to blinkVisible and then flips the flag,
			// so successive runs alternate; with the flag starting false, the first run hides the
			// clock.
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
			
				blinkVisible = !blinkVisible;
			}
        } });

	/**
	 * Runnable that updates the {@link #seekBar}
	 */
	private Runnable                       progressUpdater = new Runnable() {
        @Override
			public final void                  run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so the
			// chain ends on pause, stop, a null seek bar or a disconnected service; updateSeekBar
			// and the Playing broadcast start it again.
			if(mAudioService != null) {
				if(seekBar != null) {
					final int position = mAudioService.getPosition();
					// A position of -1 means the service has none; the bar then gets -1 and the
					// clock shows "0:00" instead of a formatted time.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(mAudioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}};
	
	/**
	 * Returns the text to share for the selected item.
	 * @param item the item from the list
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Title "Song", artist "Band", year "1999" and a URL u give "Song (Band, 1999) u" inside
		// the listening_to text. Without a title only the URL is used; without either, the
		// result is empty.
		String text;
		// A null item produces an empty string, so callers test the length and fall back to their
		// own text.
		if(item != null) {
			text = item.title;
			if((text != null) && (text.length() > 0)) {
				String         artist = item.artist;
				String         album = item.album;
				String         year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				// The parenthesis is added only when at least one detail exists; album alone gives
				// "Song (Album)", year alone "Song (1999)", and title alone is just "Song".
				if(hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if(hasArtist) {
						details += artist;
						if(hasAlbum) {
							details += ", " + album;
						}
						if(hasYear) {
							details += ", " + year;
						}
					}
					else if(hasAlbum) {
						details += album;
						if(hasYear) {
							details += ", " + year;
						}
					}
					else if(hasYear) {
						details += year;
					}
					text = details + ")";
				}
				// showsUri decides whether the URI is appended after a space, so the same item can
				// be shared with or without its link.
				if(item.showsUri()) {
					if(text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else {
				// With no title the URI alone is used, and it is not wrapped in parentheses.
				String url = item.uri;
				if((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		
		// A non-empty result is wrapped in the listening_to resource; an empty result stays empty
		// so share code can substitute the fallback title.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	
	/**
	 * This method is called when user selects one of the items
	 * in the context menu.
	 */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed;
		// onCreateTrackMenu adds each entry with the track index as item id and the action as
		// group id, so the id picks the track and the group picks the action.
		final int trackIndex = item.getItemId();
		if(trackIndex != -1) {
			final int groupId = item.getGroupId();
			switch(groupId) {
				// Groups 14 and 15 both start the selected track and do the same analytics calls.
				case 14:
				    playTrack(trackIndex);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 15:
				    playTrack(trackIndex);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				case 17:
					// Stop (17) and pause (16) are sent only when the service plays this very
					// playlist and the index is current, so they never act on a service playing a
					// different playlist.
					if((mAudioService != null) && (playlist != null) &&
						playlist.matches(mAudioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	                    mAudioService.startIndex = 0;
	                    mAudioService.setAutoPlay(false);
						Intent actionIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
						startService(actionIntent);
					}
					break;
				case 16:
					if((mAudioService != null) && (playlist != null) &&
						playlist.matches(mAudioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	                    mAudioService.startIndex = 0;
	                    mAudioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
						startService(pauseIntent);
					}
					break;
				// Rewind: when the track is the service's current one in this playlist, the
				// service seeks to 0 and the cached position is zeroed; for any other track only
				// the cached position is zeroed. The rows are redrawn only if one of these ran.
				case 18:
					if((mAudioService != null) && (playlist != null)) {
	                    boolean updated = false;
	                    if(playlist.matches(mAudioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
	                        mAudioService.startIndex = 0;
	                        mAudioService.setAutoPlay(false);
	                        mAudioService.seekTo(0);
	                        if(cacheService != null) {
	                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
	                        }
	                        updated = true;
	                    }
	                    else if(cacheService != null) {
	                        cacheService.setPosition(playlist.getUri(trackIndex), 0);
	                        updated = true;
	                    }
	                    if(updated) {
	                        RecyclerView.Adapter adapter = playlistView.getAdapter();
	                        if(adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
	                    }
					}
                    break;
				// Below Android 6 canWriteSettings is true, so the sound groups go straight to the
				// storage permission; from Android 6 on, the user is first sent to the
				// write-settings screen.
				case 1:
					// Set the item[i] as ringtone
					if(canSetRingtone) {
						if(canWriteSettings()) {
						    requestStoragePermission(1, trackIndex);
						}
						else {
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2:
					// Set the item[i] as a notification sound
					if(canSetNotification) {
						if(canWriteSettings()) {
						    requestStoragePermission(2, trackIndex);
						}
						else {
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3:
					// Set the item[i] as an alarm sound
					if(canSetAlarm) {
						if(canWriteSettings()) {
						    requestStoragePermission(3, trackIndex);
						}
						else {
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				// Shares the chosen row rather than the playing track; when buildNowPlayingText
				// yields nothing, the fallback title resource is used inside listening_to.
				case 4:
					// Share selected asset.
					if(canShare) {
						Intent intent = null;
					    if(playlist != null) {
					        AudioItem item1 = playlist.getItem(trackIndex);
					        if(item1 != null) {
					            String noInfo = buildNowPlayingText(item1);
					            if(noInfo.length() == 0) {
					                noInfo = getString(R.string.listening_to,
					                	ResourceHelper.getName(this, fallbackTitleRes));
					            }
					            
					            Intent shareIntent = new Intent(Intent.ACTION_SEND);
					            shareIntent.setType("text/plain");
					            shareIntent.putExtra(Intent.EXTRA_TEXT, noInfo);
					            intent = shareIntent;
					        }
							else {
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if(intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Group 11 asks for a download flagged to autoplay (true both in the direct call
				// and in the AUTOPLAY extra); group 12 does the same without autoplay. Both skip
				// live streams and items that are not cacheable.
				case 11:
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(item1.uri, false, true);
							}
							else {
								Intent downloadIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								
								downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
		    
							getAnalyticsEvent();
							getActivityTitleForAnalytics();	
						}
					}
					break;
				case 12:
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.download(item1.uri, false, false);
							}
							else {
								Intent downloadIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								
								downloadIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.garrotro.bonjovi.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Unlike download and delete, cancelling needs a bound cache service; without one
				// the entry does nothing.
				case 13:
					if((playlist != null) && (cacheService != null)) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if(item1 != null) {
							cacheService.cancelDownload(item1.uri);
						}
					}
					break;
				case 6:
					if(playlist != null) {
						AudioItem         item1 = playlist.getItem(trackIndex);
						if(item1 != null) {
						    item1.type.isLiveStream();
						    // Only the item is recorded here; showing dialog 3 makes
						    // onPrepareDialog start the actual fetch.
						    pendingTrackInfoItem = item1;
						    showDialog(3);
						}
					}
					break;
				// Deletion goes through the bound cache service when available, otherwise through
				// a DELETE intent carrying the URI.
				case 19:
					// Delete the file associated with the track
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if(item1 != null) {
							if(cacheService != null) {
					    		cacheService.deleteCachedFile(item1.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.garrotro.bonjovi.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								
								deleteIntent.putExtra("com.garrotro.bonjovi.extra.FROM_URI", item1.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// A group id not listed above goes to the superclass and skips the processed flag
				// set below.
				default:
					return super.onContextItemSelected(item);
			}
			processed = true;
		}
		else {
			// An item id of -1 carries no track index and is handed to the superclass unchanged.
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}
	
    /**
     * The "onCreate" method is called by the Android framework when the Activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, so the views looked up below must exist once it returns.
        super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio248040_activity_title);
		
		// The music controls are inflated into the stub once; if inflation yields nothing the stub
		// is hidden so it takes no space.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id its own layout gives it instead of
			// receiving a new one.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
	
		// The buttons are looked up only after the stub is inflated, since views of an uninflated
		// stub cannot be found.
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
    
	    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if(shuffleButton != null) {
	    	shuffleButton.setOnClickListener(this);
	    }
    
	    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
	    if(repeatButton != null) {
	        repeatButton.setOnClickListener(this);
	    }
    
	    // Recycler view manages the list
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of the list itself when rows change.
		playlistView.setHasFixedSize(true);
		
        // Display tracks vertically
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
	    
		// Set when the bundle holds an unfinished info fetch; it later stops the day-old playlist
		// reload from running during that fetch.
		boolean getTrackInfo = false;
	    // All keys read here are the ones written by onSaveInstanceState; a fresh start skips this
	    // block and leaves the defaults.
	    if(savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null) {
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored status text is shown right away, so the title survives a rotation
			// before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
			    setTrackTitle(statusText);
			}
			// A spinner that was running is remembered, so onCreateOptionsMenu can restart it once
			// the refresh item exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    
	    resumeOnConnect = false;
		// The playlist is built only when the manager is not already loading or expanding;
		// otherwise its broadcast will deliver the playlist later.
		if(!Audio248040_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio248040_track_types, R.array.Audio248040_track_files);
		  	if(playlistExpandable) {
		  		needRefresh = true;
				// Reload the stored playlist if it is more than a day old.
				boolean download = !showingTrackInfo && !getTrackInfo;
				// With an info dialog showing or being fetched the age passed is 0 instead of
				// 86400000 ms (24 × 60 × 60 × 1000).
				long maxAgeMillisecs = download ? 86400000L : 0L;
				startPlaylistLoad(maxAgeMillisecs);
		  	}
		  	else {
				// Use built-in playlist
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				// The built-in playlist uses the same id as the one expandPlaylist builds, so both
				// can match the service's playlist.
				expander.id = "Audio248040/playlist_728585_634419_248040";
				Playlist.PlaylistBuilder resources = expander.fromResources(this,
					R.array.Audio248040_track_files,
					R.array.Audio248040_track_titles,
					R.array.Audio248040_track_descriptions,
					R.array.Audio248040_track_types);
				// The last saved shuffle and repeat choices are applied to the built-in list
				// before it is shown.
				resources.loadMode = PlaylistLoadMode.AUTOMATIC;
				resources.shuffleMode = loadShuffleMode();
				resources.repeatMode = loadRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, the expandable flag and refresh item are recomputed only
			// on a fresh start; after recreation the bundle already restored them.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio248040_track_types, R.array.Audio248040_track_files);
				needRefresh = playlistExpandable;
			}
			if(Audio248040_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Loads an ad into the layout found under contentAdLayout.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is stored only when a display is returned; otherwise it stays -1.
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyColors take the text color from the toolbar theme instead of a given
        // color.
        applyColors(-1);
    }
	
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Produces "audio_event" from the lower-cased type name.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio248040_activity_title);
	}
	
    /**
     * Maps the three RingtoneManager type constants to label strings; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getTypeLabel(int type) {
   		String ringtoneTypeValue;

		// Determine the sound type
		switch(type) {
    		case RingtoneManager.TYPE_RINGTONE:
        		ringtoneTypeValue = getString(R.string.ringtone);
        		break;
    		case RingtoneManager.TYPE_NOTIFICATION:
        		ringtoneTypeValue = getString(R.string.notification_sound);
        		break;
    		case RingtoneManager.TYPE_ALARM:
        		ringtoneTypeValue = getString(R.string.alarm_sound);
        		break;
    		default:
        		throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return ringtoneTypeValue;
	}
	
	private String                       statusText;
	
    /**
     * The title is also kept in statusText, which onSaveInstanceState stores and the service
     * receiver compares against the no_track string.
     */
    private void                       setTrackTitle(String title) {
        statusText = title;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
		    titleView.setText(title);
        }
    }
	
	/**
	 * The view is looked up on first use and cached; after onStop or playTrack clears related
	 * views it is looked up again.
	 */
	private void                       setCurrentTimeText(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
    }
			
	private void                       setTotalTimeText(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * Starts the process to expand the playlist.
	 */
	void                       expandPlaylist() {
		// Builds a playlist holding only the id, modes and owner and hands it to the manager as
		// its current playlist, then starts EXPAND with the resource-array ids; the outcome
		// arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and both stop the spinner.
		Intent loadIntent = new Intent("com.garrotro.bonjovi.Audio248040.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio248040_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Audio248040/playlist_728585_634419_248040";
		expander.loadMode = PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The static setter must run before startService so the manager finds this playlist when
		// it handles EXPAND.
		Audio248040_PlaylistManager.setCurrentPlaylist(expander.build());
		
		loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio248040_track_files);
		loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio248040_track_titles);
		loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio248040_track_descriptions);
		loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio248040_track_types);
		loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248040_playlist.json");
		// Asks the manager to save the expanded list to the same JSON file that startPlaylistLoad
		// and savePlaylist use.
		loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		// The spinner starts now, or is deferred until the menu exists.
		startRefreshAnimation();
	}
		
	/**
	 * Shows or refreshes the view with the latest version of the current playlist.
	 */
	void                       refreshPlaylistView() {
	    // Nothing happens before the RecyclerView is found in onCreate.
	    if(playlistView != null) {
		    // The adapter is created once; later calls only swap its playlist, so the list keeps
		    // its adapter and listeners.
		    if(playlistView.getAdapter() == null) {
		        playlistView.setAdapter(new PlaylistAdapter(this, this, this,
		        	playlist, R.layout.audio_list_row_audio248040));
		    }
		    else {
		        PlaylistAdapter adapter3 = (PlaylistAdapter) playlistView.getAdapter();
		        if(adapter3 != null) {
		            adapter3.setPlaylist(playlist);
		        }
		    }
		    
		    // Restore display position from preferences
			SharedPreferences prefs;
			// Scrolls to the row stored under listIndex by savePlaybackState, or to row 0 when
			// nothing was saved.
			prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
		    
		    // Restore playing track index
			if(resumeOnConnect && (playlist != null) && (mAudioService != null)) {
				final Playlist servicePlaylist = mAudioService.getPlaylist();
				boolean same = playlist.matches(servicePlaylist);
				if(mAudioService.isStopped() || (mAudioService.isPaused() && !same)) {
					playTrack(0);
				}
				resumeOnConnect = false;
			}
		}
	}
	
	/**
	 * Shuffle mode is cached when user changes it. This way, next time
	 * user opens an audio activity, shuffle mode will be the way he chose last.
	 */
	private ShuffleMode                loadShuffleMode() {
		// The preferences file name is a fixed string, so any screen that uses the same name
		// shares the saved mode.
		ShuffleMode shuffleMode = null;
		// A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf
		// throw IllegalArgumentException.
		final SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			final String shuffleName = prefs.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleName);
		}
		
		// valueOf never returns null, so this fallback chain runs only when getSharedPreferences
		// returns null.
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(mAudioService != null) {
				shuffleMode = mAudioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Repeat mode is cached when user changes it. This way, next time
	 * user opens an audio activity, repeat mode will be the way he chose last.
	 */
	private RepeatMode                 loadRepeatMode() {
		// Same scheme as loadShuffleMode, under the REPEAT_MODE key with OFF as default.
		RepeatMode repeatMode = null;
		final SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			final String repeatName = prefs.getString("REPEAT_MODE",
				RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatName);
		}
		
		// Reached only when getSharedPreferences returns null; then the playlist, the service and
		// finally OFF are tried in turn.
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if(mAudioService != null) {
				repeatMode = mAudioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
    			
	/**
	 * Saves display state to preferences.
	 */
	private void                       savePlaybackState() {
		
		// Remember the scroll position.
		SharedPreferences prefs;
		// The labelled block lets the method stop early when the layout manager or preferences are
		// missing, writing nothing.
		findFirstVisible: {
			if(layoutManager == null) {
				break findFirstVisible;
			}
			
			// When no row is fully visible, NO_POSITION is replaced by 0 so refreshPlaylistView
			// later scrolls to the top.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			
			prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs == null) {
				break findFirstVisible;
			}
		
			// playerState and currentTrack are written in the same edit as listIndex, so all three
			// are saved together or not at all.
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putInt("listIndex", position);
			
				// Save playback state
				if(playlist != null) {
					String stateName = playlist.playerState.name();
					ed.putString("playerState", stateName);
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before the activity can be
				// paused further.
				ed.commit();
			}
		}
	}
	
    /**
	 * Returns true if the service is playing the displayed playlist.
	 */
	private boolean                    isServicePlayingPlaylist() {
		// True whenever the service's playlist matches the displayed one by Playlist.matches,
		// whether it is playing, paused or stopped.
		return (mAudioService != null) && (playlist != null) && playlist.matches(mAudioService.getPlaylist());
	}
	
    /**
	 * Returns <code>true</code> if user permission was granted to write settings.
	 */
	private boolean                    canWriteSettings() {
		// App must check for Settings.System.canWrite() on Android 6 or above
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
			Settings.System.canWrite(this);
	}
		
	/**
	 * Returns true if the device has a phone.
	 */
	private boolean                    hasTelephony() {
		// Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE reports no
		// telephony.
		boolean hasTelephony = true;
		final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			hasTelephony = false;
		}
		
		return hasTelephony;
	}

    /**
	 * Makes action view rotate while it is being updated.
	 */
	private void                       startRefreshAnimation() {
		// With the refresh item present the spinner layout is set now; otherwise refreshSpinning
		// records the request and onCreateOptionsMenu applies it.
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}
	
	/**
	 * Clears the pending flag even when there is no menu item, so a later menu creation does not
	 * start spinning.
	 */
	void                       stopRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	}
	
	/**
	 * If <code>true</code>, we need to refresh action.
	 */
	private boolean                    needRefresh;
	
	private void                       updateSeekBar() {
   		// The bar is looked up on every call because onStop clears the cached reference.
   		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			// The bar is enabled only when the service plays this playlist; otherwise it stays
			// disabled and ignores the service.
			if((mAudioService != null) && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				// Without a loaded track the bar is simply reset to 0 and no time labels are
				// touched.
				if(mAudioService.hasTrack()) {
					seekBar.setMax(mAudioService.getDuration());
					// The title is copied from the service only when titleView is not cached;
					// playTrack clears titleView, so the next update takes the new track's text.
					if(titleView == null) {
					    setTrackTitle(mAudioService.getNowPlayingText());
				    }
					
					final int position = mAudioService.getPosition();
					// -1 stands for no position or no duration, and both labels show "0:00" then;
					// for example a duration of 215000 ms becomes the max and is formatted for the
					// right-hand clock.
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					final int duration = mAudioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
	
					// Starts the once-a-second progressUpdater chain only while playing.
					if(mAudioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				// The listener is replaced on every call; only user drags are handled, and they
				// seek the service only while it still plays this playlist, though the clock label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new 
					SeekBar.OnSeekBarChangeListener(){
	  							
   					@Override
					public final void          onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if(fromUser && (mAudioService != null)) {
							if(isServicePlayingPlaylist()) {
								mAudioService.seekTo(progress);
							}
	    					setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
							  
					@Override
					public final void          onStartTrackingTouch(SeekBar bar) {}
	   		 	 
					@Override
					public final void          onStopTrackingTouch(SeekBar bar){}
				});
				
				// Play and pause visibility follows the service's playing flag each time the bar
				// is refreshed.
				updatePlayPauseVisibility(mAudioService.isPlaying());
			}
			else {
				// A service on another playlist, or no service, leaves the bar visible but
				// disabled.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Starts the playlist manager to save the current playlist to a file.
	 */
	private void                       savePlaylist() {
	   	// The playlist is handed over through the manager's static setter before SAVE is started,
	   	// and it is written to the file used by load and expand.
	   	Intent saveIntent = new Intent("com.garrotro.bonjovi.Audio248040.PlaylistManager.action.SAVE", null, this,
	   		Audio248040_PlaylistManager.class);
			
		saveIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248040_playlist.json");
		Audio248040_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	private void                       playTrack(int index) {
		if(playlist != null) {
			// The index is recorded even when no service is connected, so the list shows the
			// chosen row as current.
			playlist.setCurrentIndex(index);
		}
		// The item is taken from the adapter, so an index with no row there ends the method
		// without starting playback.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem      item = null;
		if(adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		// Playback starts only with an item and a connected service; the service gets this
		// playlist and a PLAY intent carrying TRACK_INDEX.
		if(item != null) {
			if(mAudioService != null) {
		 		mAudioService.setPlaylist(playlist);
		 		mAudioService.startIndex = 0;
		 		mAudioService.setAutoPlay(false);
		 		Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
				intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index);
	    		startService(intent);
		
				// Clearing the cached title view makes the next updateSeekBar copy the new track's
				// title from the service.
				titleView = null;
				// When not yet bound, the same PLAY intent is used to bind, and the connection
				// callback refreshes the seek bar; otherwise it is refreshed now.
				if(!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
		    		updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * Takes the service's playlist state over to the given playlist and hands it to the service.
	 */
	private void                       cloneOrSet(Playlist newPlaylist) {
		// Nothing is done without a connected service or a new playlist.
		if((mAudioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if(servicePlaylist != null) {
				// reset comes before the isIdentical and matches calls below.
				Playlist.reset();
				// The identity check compares with the displayed playlist field, not the new one;
				// when the service already holds that instance, no index is copied.
				if(!servicePlaylist.isIdentical(playlist)) {
					// A service playing an unrelated list keeps its own playlist, and the method
					// returns before handing anything over.
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept only if the item there is the one the service
					// reports as current; otherwise the current item is searched in the new list,
					// first as an item and then by URI, and -1 results when neither finds it.
					int index = servicePlaylist.getCurrentIndex();
					if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
						AudioItem currentItem = mAudioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own current index
					// unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies Playing, Paused or another state so rows can show the service's state on
				// the new list.
				newPlaylist.playerState = mAudioService.getPlaybackState();
			}
			// Reached also when the service had no playlist; then the new playlist is handed over
			// without any state transfer.
			mAudioService.setPlaylist(newPlaylist);
			mAudioService.startIndex = 0;
		}
	}
	
	@Override
	public final void                  onTrackClick(int index) {
		// Negative indexes, such as a tap that resolves to no row, are ignored.
		if(index >= 0) {
			playTrack(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
	public final void                  onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if(playlist != null) {
			if(playlist.isValidIndex(trackIndex)) {
				AudioItem item = playlist.getItem(trackIndex);
				if(item != null) {
					menu.setHeaderTitle(item.title);
					// The track info entry is offered only when the row has an item; its group id
					// 6 is routed by onContextItemSelected.
					menu.add(6,
						trackIndex, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
		
				// Do not show "Set as ringtone" option if phone does not exist
				if(canSetRingtone && hasTelephony()) {
					menu.add(1,
						trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if(canSetNotification) {
					menu.add(2,
						trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if(canSetAlarm) {
					menu.add(3,
						trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(canShare) {
					menu.add(4,
						trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
    /**
     * Finishes setting a sound once the storage permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type 1, 2 or 3 passed to requestPermissions, so each case
        // maps back to its RingtoneManager type.
        switch(requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared in every case, including codes forwarded to the superclass, so
        // a later result cannot reuse a stale track index.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
		
	@Override
	protected void                     onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings uses when opening the write-settings screen.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                // If the user allowed writing settings, the remembered type and track continue to
                // the storage-permission step; otherwise both are dropped.
                if((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Asks the user to let the app modify system settings.
	 */
	private void requestWriteSettings(int permissionType, int trackIndex) {
        // Remembered first because the answer arrives later in onActivityResult, after the
        // settings screen returns.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        // The same listener receives both buttons and switches on which one was pressed.
        showAlertDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void   onClick(DialogInterface dialog, int result) {
                    switch(result) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The action string is the system screen for granting permission to
                            // modify system settings, and the package URI points it at this app.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.garrotro.bonjovi"));
                            startActivityForResult(intent, 50);
                            break;
                        // Negative and any other button fall through to clearing the pending
                        // request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void   onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
	}
		
    /**
     * Checks whether we have write permission to external storage.
     * If yes, performs the operation. If no, the permission request will return
     * to {@link #onRequestPermissionsResult}.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        // Recorded before checking, since a granted permission is acted on immediately while a
        // request finishes in onRequestPermissionsResult.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE must be held before a track can be set as a sound.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When the system says an explanation should be shown, the user sees it first, and
                // OK then issues the request with the pending type as request code.
                showAlertDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void   onClick(DialogInterface dialog,
                            int result) {
                            switch(result) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio248040.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void   onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    permissionType);
            }
        } else {
            // Permission has already been granted
            switch(permissionType) {
                // Already granted: the type is mapped straight to its RingtoneManager constant (1
                // ringtone, 2 notification, 3 alarm) and the sound is set at once.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared right after use because no asynchronous result will follow in this branch.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Makes the track at the given position the ringtone, notification sound or alarm sound.
     */
    private void setAsSound(int position, int type) {
        // Each failure path shows a long toast; only the success path starts SetRingtoneService,
        // which reports back through SetRingtoneReceiver broadcasts.
        final String toast;
        // Must use external storage
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and leads to the could-not-get-item
                // toast.
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if(item != null) {
                    // Live streams cannot be stored as a sound file, and a ringtone needs a phone;
                    // both are rejected before any service is started.
                    if(item.type.isLiveStream()) {
                        toast = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's asset folder and the sound
                        // type as extras.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    toast = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                }
            } else {
                // There is no playlist. Should not happen.
                toast = getString(R.string.error_no_playlist);
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
            }
        } else {
            // SD card is not available
            toast = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }
				
    /**
     * Called when the user is navigating back to this activity
     */
    @Override
    protected void                     onRestart() {
    	// Work runs only for expandable playlists, where the ad is refreshed and the playlist
    	// state is checked again.
    	super.onRestart();
    	if(playlistExpandable) {
    		AdHelper.refresh();
			// If playlist is now expanded, expand it again. Else, if saved,
            // trigger the load process.
			PlaylistStatus status = Audio248040_PlaylistManager.getStatus(this);
			// An expanded but unsaved list is expanded again; a saved one is reloaded when older
			// than 86400000 ms. Any other status leaves things as they are.
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
    }
				
    @Override
    protected void                     onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
	 }
	 
	/**
     * Inflates the options menu and shows or removes the share and refresh items.
     */
    @Override
    public boolean                     onCreateOptionsMenu(Menu menu) {
    	// The share and refresh items come from the shared menu resource and are removed when this
    	// screen does not use them.
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share item is forced into the toolbar with its icon; when sharing is off it is
		// removed.
		if(showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only while needRefresh is true, and a spin requested before the
		// menu existed is applied now.
		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
		    if(refreshSpinning) {
			    startRefreshAnimation();
			}
		}
		else {
			// Clearing the reference makes startRefreshAnimation fall back to setting the pending
			// flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Do not include the submenus of AndromoActivity
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
		
	/**
     * Handles the items of the options menu.
     */
    @Override
    public boolean                     onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed = true;
        // message stays null, so the mode setters called from the menu show no toast, unlike the
        // toolbar buttons.
        String message = null;
        switch (item.getItemId()) {
	        case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	processed = true;
	        	break;
	        // Repeat choices need a playlist; without one the item is left unprocessed and goes to
	        // the superclass.
	        case R.id.repeat_mode_off:
	        	if(playlist != null) {
	            	setRepeatMode(RepeatMode.OFF, message);
	        	}
	        	else {
	        		processed = false;
	        	}
	        	break;
	        case R.id.repeat_mode_single:
	        	if(playlist != null) {
	            	setRepeatMode(RepeatMode.ONE_TRACK, message);
	        	}
	        	else {
	        		processed = false;
	        	}
	        	break;
	        case R.id.repeat_mode_all:
	        	if(playlist != null) {
	            	setRepeatMode(RepeatMode.ALL_TRACKS, message);
	        	}
	        	else {
	        		processed = false;
	        	}
	        	break;
	        // processed stays false here, so the item is also passed to
	        // super.onOptionsItemSelected after the mode changes.
	        case R.id.shuffle_mode_on:
	            setShuffleMode(ShuffleMode.SHUFFLE, message);
	            processed = false;
	        	break;
	        case R.id.shuffle_mode_off:
	            setShuffleMode(ShuffleMode.SEQUENTIAL, message);
	            processed = false;
	        	break;
	        // The scroll and player state are saved first, so refreshPlaylistView can restore them
	        // once the expanded playlist arrives.
	        case R.id.refresh:
	        	// Reload the playlist
                        savePlaybackState();
                        expandPlaylist();
    			getAnalyticsEvent();
    			getActivityTitleForAnalytics();
	        	processed = true;
    			break;
	        case R.id.share:
	            // Share the current track, or if there is none, the title of the app.
                String text = "";

                // A service with a track supplies the text, even when it plays another playlist;
                // its now-playing text is ignored when it equals the no_track string.
                if((mAudioService != null) && mAudioService.hasTrack()) {
                    String important = mAudioService.getNowPlayingText();
                    if(important != null && important.length() > 0 && !important.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, important);
                    }

                    // The service's current item adds its URI only when showsUri allows it,
                    // separated by a space from any text.
                    AudioItem item1 = mAudioService.getCurrentItem();
                    if((item1 != null) && item1.showsUri()) {
                        if(text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                }
                else {
                    // Without a service track, the displayed playlist's current item is described
                    // instead, if it has a current index.
                    if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item1 = playlist.getCurrentItem();
                        text = buildNowPlayingText(item1);
                    }
                }

                // Whatever path left the text empty, the fallback title resource is used inside
                // listening_to.
                if(text.length() == 0) {
                    text = getString(R.string.listening_to,
                        ResourceHelper.getName(this, fallbackTitleRes));
                }

                Intent intent;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
	        	processed = true;
	        	break;
	        // Stop is sent whenever a service is connected, whichever playlist it plays.
	        case R.id.stop:
	            if(mAudioService != null) {
	                Intent actionIntent = new Intent(mAudioService.getStopAction(),
	                    null, this, mAudioService.getClass());
                    startService(actionIntent);
	            }
	        	processed = true;
	        	break;
			default:
				processed = false;
				break;
        }
        if(processed == false) {
        	processed = super.onOptionsItemSelected(item);
        }
		return processed;
    }
	
	/**
	 * Handles the buttons of the music controls.
	 */
    @Override
	public void                        onClick(View view){
        if(view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and starts the current index, or 0 without a
			// playlist, with PLAYER_TYPE 0.
			if(id == R.id.play) {
				if(mAudioService != null) {
		 			mAudioService.setPlaylist(playlist);
		 			mAudioService.startIndex = 0;
					Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					intent.putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex(): 0);
					intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
	    			startService(intent);
			
					getAnalyticsEvent();
					getActivityTitleForAnalytics();	
				}
			} else if(id == R.id.next) {
				// Next and previous go to the service only while it plays this playlist; otherwise
				// they move the playlist's own cursor and redraw the rows without playing.
				if(isServicePlayingPlaylist()) {
			   		Intent nextIntent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
			    	startService(nextIntent);
				}
				else if(playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.pause) {
                if(mAudioService != null) {
                    Intent actionIntent = new Intent(mAudioService.getPauseAction(),
                        null, this, mAudioService.getClass());
                    startService(actionIntent);
                }
			} else if(id == R.id.prev) {
				if(isServicePlayingPlaylist()) {
			   		Intent prevIntent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
			    	startService(prevIntent);
				}
				else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
		            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.stop) {
				if(mAudioService != null) {
	                Intent actionIntent = new Intent(mAudioService.getStopAction(),
	                    null, this, mAudioService.getClass());
                    startService(actionIntent);
                }
			} else if(id == R.id.indicator_shuffle) {
				// The toggle reads the saved mode rather than the playlist, so it matches what the
				// icon shows.
				ShuffleMode shuffleMode = loadShuffleMode();
				if(shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				RepeatMode repeatMode = loadRepeatMode();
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
	public void                        onBackPressed() {
		super.onBackPressed();
	}

    @Override
	protected void                     onPause() {
        // Save the state of the audio display
        super.onPause();
        // Saving on every pause keeps listIndex, playerState and currentTrack current when the
        // activity is left or rotated.
        savePlaybackState();
		// Cleared on pause; onRetainCustomNonConfigurationInstance sets it again when the activity
		// is kept across a configuration change.
		configChanging = false;
	}
			
	/**
	 * This receiver receives the broadcasts of the playlist manager.
	 */
    public class PlaylistManagerReceiver
    	extends                            BroadcastReceiver {
			
   		@Override
   		public void                    onReceive(Context context, Intent intent) {
   			// LOADED and EXPANDED both take the manager's current playlist, give it the saved
   			// modes, transfer service state with cloneOrSet and redisplay it; NOT_LOADED starts an
   			// expand; ERROR stops the spinner only for ERROR_EXPANDING.
   			final String action = intent.getAction();
   			if("com.garrotro.bonjovi.Audio248040.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	   			// same is computed before the playlist field is replaced, so it compares the
	   			// service with the old list; it is also true when the service has no playlist, and
	   			// false with no service.
	   			boolean same = (mAudioService != null) &&
	   				((mAudioService.getPlaylist() == null) || mAudioService.getPlaylist().matches(playlist));
				RepeatMode newRepeatMode = loadRepeatMode();
				ShuffleMode newShuffleMode = loadShuffleMode();
				
        		Playlist newPlaylist = Audio248040_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
		    		// The new list replaces the displayed one before cloneOrSet, which compares
		    		// the service's list with this field.
		    		playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					cloneOrSet(playlist);
            		refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// A freshly loaded list is written back to its file right away.
					savePlaylist();
					// When the service was on the old list or had none, it is switched to the new
					// list regardless of what cloneOrSet decided.
					if(same) {
						mAudioService.setPlaylist(playlist);
						mAudioService.startIndex = 0;
					}
					updateSeekBar();
            		
            		// A paused service on this list stops the blinking clock, as at connection
            		// time.
            		if((mAudioService != null) && isServicePlayingPlaylist()) {
                		if(mAudioService.getPlaybackState() == PlaybackState.Paused) {
	      					if(blinker != null) {
	      						blinker.stop();
	      					}
                  		}
                    }
		    	}
        	}
        	else if("com.garrotro.bonjovi.Audio248040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		        // A load that found no usable stored list falls back to expanding from the
		        // resource arrays.
		        expandPlaylist();
        	}
			else if("com.garrotro.bonjovi.Audio248040.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	   			// Same steps as LOADED except that the list is not saved here and the seek bar is
	   			// not refreshed.
	   			boolean same = (mAudioService != null) &&
	   				((mAudioService.getPlaylist() == null) || mAudioService.getPlaylist().matches(playlist));
				RepeatMode newRepeatMode = loadRepeatMode();
				ShuffleMode newShuffleMode = loadShuffleMode();
				
        		Playlist newPlaylist = Audio248040_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
		    		playlist = newPlaylist;
					playlist.repeatMode = newRepeatMode;
					playlist.shuffleMode = newShuffleMode;
					cloneOrSet(playlist);
            		refreshPlaylistView();
            		
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if(same) {
						mAudioService.setPlaylist(playlist);
						mAudioService.startIndex = 0;
					}
            	}
            	// The spinner stops even when the manager had no playlist to deliver.
            	stopRefreshAnimation();
        	}
			else if("com.garrotro.bonjovi.Audio248040.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
        	else if("com.garrotro.bonjovi.Audio248040.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must be a PlaylistStatus constant; an unknown name makes valueOf
				// throw IllegalArgumentException, and a missing one skips the branch.
				final String statusName = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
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
	 * This receiver receives asynchronous reports from the {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver
    	extends                            BroadcastReceiver {

		@Override
		public void                        onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.garrotro.bonjovi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * This receiver receives event about other states of the {@link AudioService}.
	 */
    public class AudioServiceReceiver
    	extends                            BroadcastReceiver {
			
		@Override
				public void            onReceive(Context context, Intent intent) {
    		final String       action = intent.getAction();
    		// Every broadcast is ignored unless the service plays the displayed playlist, so a
    		// service working on another list never changes this screen.
    		if(isServicePlayingPlaylist()) {
    			if("com.garrotro.bonjovi.broadcast.STATE_CHANGED".equals(action)) {
	    			String stateName = intent.getStringExtra("com.garrotro.bonjovi.extra.STATE");
					intent.getIntExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);

	    			// The STATE extra must be present and name a PlaybackState. Otherwise valueOf
	    			// throws: NullPointerException for a missing extra, IllegalArgumentException
	    			// for an unknown name.
	    			PlaybackState state = PlaybackState.valueOf(stateName);
        			switch(state) {
        				// Stopped resets the bar and clock, shows the play button and starts the
        				// blink; the title is blanked unless it already reads no_track.
        				case Stopped:
        					if(seekBar == null) {
   								seekBar = (SeekBar) findViewById(R.id.seekbar);
	            			}
		      				if(seekBar != null) {
        						seekBar.setProgress(0);
        					}
	      					setCurrentTimeText("0:00");
	      					updatePlayPauseVisibility(false);
							
        					if((blinker != null) && (currentTimeView != null)) {
			        			blinker.start();
			        			currentTimeView.setVisibility(View.VISIBLE);
        					}
        					
		      				if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
   				            	setTrackTitle("");
   				        	}
        					break;
					    // Playing refreshes the whole bar, which also restarts the once-a-second
					    // progress updates.
					    case Playing:
   				        	updateSeekBar();
	    					updatePlayPauseVisibility(true);
	    					
        					if((blinker != null) && (currentTimeView != null)) {
			        			blinker.start();
			        			currentTimeView.setVisibility(View.VISIBLE);
        					}
        					break;
        				case Paused:
        					// Button toggles when pause changes
	    					updatePlayPauseVisibility(false);
        					
        					// Stop blinking the clock when paused
        					if(blinker != null) {
        						blinker.stop();
        					}
        					break;
			    		// Preparing shows the pause button and a zeroed clock before playback
			    		// starts, and takes the title from the service.
			    		case Preparing:
				            if(mAudioService != null) {
				                setTrackTitle(mAudioService.getNowPlayingText());
				            }
			        		updatePlayPauseVisibility(true);
        					if((blinker != null) && (currentTimeView != null)) {
			        			blinker.start();
			        			currentTimeView.setVisibility(View.VISIBLE);
        					}
   			   				if(seekBar != null) {
			   				    seekBar.setProgress(0);
			   				}
		      				setCurrentTimeText("0:00");
			    			break;
			    		default:
			    			break;
		      		}
					// Rows are redrawn after every state change so each row can reflect the new
					// state.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
		    		if(adapter != null) {
		    			adapter.notifyDataSetChanged();
		    		}
        		}
        		else if("com.garrotro.bonjovi.broadcast.POSITION_CHANGED".equals(action)) {
	        		// The position is applied only when the seek bar is already cached; a null bar
	        		// is not looked up here.
	        		if(seekBar != null) {
    	    			final int position = intent.getIntExtra("com.garrotro.bonjovi.extra.SEEK_POSITION", 0);
        				seekBar.setProgress(position);
       					setCurrentTimeText(TimeFormatter.format(position));
	        		}
        		}
        		else if("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		    // Empty text turns into the no_track string; while the service is stopped, any
        		    // other text is shown as blank unless the title already reads no_track.
        		    String text = intent.getStringExtra("com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT");
        		    if((text == null) || (text.length() == 0)) {
        		        text = getString(R.string.no_track);
        		    }
        		    else if((mAudioService != null) && (mAudioService.getPlaybackState() == PlaybackState.Stopped) &&
        		            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
        		        text = "";
        		    }
        		    setTrackTitle(text);
        		}
        		else if("com.garrotro.bonjovi.broadcast.ERROR".equals(action)) {
        			// An error message replaces the title; a broadcast without a message changes
        			// nothing.
        			String message = intent.getStringExtra("com.garrotro.bonjovi.extra.ERROR_MESSAGE");
        			if(message != null) {
	        		    setTrackTitle(message);
        			}
        		}
        	}
		}
	}
		
    /**
     * This receiver receives changes to the state of the {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver
    	extends                            BroadcastReceiver {
			
        @Override
   		public void                        onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * This task brings the cache states in line with the playlist and the player.
     */
   final class CacheSyncTask
    extends                                AsyncTask {
	   /**
	    * Must be set before execute; doInBackground reads the activity's playlist and services
	    * through it on a worker thread.
	    */
	   Audio248040                     activity;

        @Override
		protected final Object         doInBackground(Object[] args) {
            // Becomes true whenever a cache flag or status is written, so onPostExecute redraws
            // only when something changed.
            boolean changed = false;
			Playlist playlist = activity.playlist;
			AudioCacheService cacheService = activity.cacheService;
			AudioService audioService = activity.mAudioService;
			// Without a playlist or cache service the task does nothing and returns false.
			if((playlist != null) && (cacheService != null)) {
				boolean keepCached = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if(audioService != null) {
					// playing tells whether the service's playlist matches this one; when it does
					// not, currentItem is AudioItem.empty(), which this loop compares against
					// instead of the service's item.
					boolean playing = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = (playing ?
						audioService.getCurrentItem() : AudioItem.empty());

					int count = playlist.size();
					for(int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String         uri = item.uri;
							boolean current = item.isSameAs(currentItem);
							// Only URIs the cache service already knows are checked; others are
							// skipped apart from the player sync below.
							if(cacheService.contains(uri)) {
								CacheItem ci = cacheService.getItem(uri);
								// A file counts as present only with caching enabled and the file
								// on disk; with caching disabled, every set cached flag is
								// cleared.
								boolean exists = keepCached && (cacheService != null) &&
									(uri != null) && (uri.length() > 0) &&
									(new File(cacheService.getFilePath(uri)).exists());
								if(ci.cached && !exists) {
									// Flag is set, but it should be cleared
									cacheService.setFlag(uri, false);
									changed = true;
								}
								
								CacheItemStatus status = ci.state;
								// With auto-download on, a QUEUED entry starts downloading unless
								// the item is a live stream or not cacheable.
								if(autoDownload && (status == CacheItemStatus.QUEUED)) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								}
								else if((status == CacheItemStatus.PLAYING) || (status == CacheItemStatus.STREAMING)) {
									// Fix the status if the track is no longer playing.
									if(!playing || !current) {
										// A PLAYING or STREAMING status left on a track that is
										// not the current one of this playlist is set to STOPPED.
										cacheService.setStatus(uri, CacheItemStatus.STOPPED);
										changed = true;
									}
								}
							}
								
							// The current track of this playlist gets STREAMING or PLAYING while
							// playing, PAUSED while paused, and no change in any other state.
							if(playing && current) {
								// Sync with the state of the player.
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItemStatus.STREAMING);
										changed = true;
									}
									else {
										cacheService.setStatus(uri, CacheItemStatus.PLAYING);
										changed = true;
									}
								}
								else if(audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service only the cached flags are reconciled; statuses stay
					// as they are.
					int count = playlist.size();
					for(int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(cacheService.contains(uri)) {
								CacheItem ci = cacheService.getItem(uri);
								boolean exists = keepCached && (cacheService != null) &&
									(uri != null) && (uri.length() > 0) &&
									(new File(cacheService.getFilePath(uri)).exists());
								if(ci.cached && !exists) {
									// Flag is set, but it should be cleared
									cacheService.setFlag(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			// The result is boxed because this raw AsyncTask returns Object.
			return   new Boolean(changed);
		}
					
        @Override
		protected final void           onCancelled() {
		}
					
        @Override
		protected final void           onPostExecute(Object data) {
			Boolean changed = (Boolean) data;
			// A cancelled task never redraws, and an unchanged pass skips the redraw.
			if(!isCancelled() && changed) {
				if(activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}	
	
                @Override
	protected void                     onResume() {
		super.onResume();
	}
				
	@Override
	public Object                      onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained for a configuration change; onPause clears it
		// again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
								  
    /*
     * Save UI state changes to the savedInstanceState.     
     * This bundle will be passed to onCreate if the process is killed and restarted.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
      // Every key written here is read back in onCreate under the same name.
      super.onSaveInstanceState(savedInstanceState);
      // The pending item is saved so that after recreation onCreate sees a fetch was in progress;
      // the managed progress dialog comes back through showDialog's own restore, running
      // onPrepareDialog again.
      if(pendingTrackInfoItem != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	  }
      savedInstanceState.putString("LastBad7Html", lastBad7Html);
	  savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is captured only while the info dialog shows and its view exists;
	    // otherwise the last stored value is not written.
	    if(showingTrackInfo && (trackInfoView != null)) {
   		final View view = trackInfoView.findViewById(R.id.scrollview);
   		if(view != null) {
   	  		trackInfoScrollY = view.getScrollY();
   			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
   		}
   	}
   	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
   	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
   	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
   	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
   	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
   	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	  savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
	  savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
	  savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	  savedInstanceState.putString("StatusText", statusText);
    }
				
    @Override
    protected void                     onStart() {
        super.onStart();
		// Read on each start, so a changed preference applies after returning to the screen.
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// bindRequested stops a second bind while the first connection is still pending; onStop
		// clears both flags.
		if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent with PLAYER_TYPE 0 is only used to bind here, not passed to
            // startService.
            Intent intent = new Intent("com.garrotro.bonjovi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garrotro.bonjovi.extra.PLAYER_TYPE", 0);
    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding with BIND_AUTO_CREATE creates the cache service if it is not running.
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
		
        // React to the audio service's broadcasts.
        if(audioReceiver == null) {
	    	// TRACK_CHANGED is registered along with the other actions; every action is handled
	    	// only while the service plays this playlist.
	    	final IntentFilter intentFilter = new IntentFilter("com.garrotro.bonjovi.broadcast.STATE_CHANGED");
	    	intentFilter.addAction("com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garrotro.bonjovi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garrotro.bonjovi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garrotro.bonjovi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// Receivers are created only when null and cleared in onStop, so each start registers
			// each one exactly once.
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
        }

        // React to the SetRingtoneService's broadcasts.
        if(ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garrotro.bonjovi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
	
        // React to the PlaylistManager's broadcasts.
        if(playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.garrotro.bonjovi.Audio248040.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garrotro.bonjovi.Audio248040.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garrotro.bonjovi.Audio248040.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garrotro.bonjovi.Audio248040.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garrotro.bonjovi.Audio248040.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
		
		// Before the player connection completes the service field may be unset, and the bar is
		// then disabled until the connection callback refreshes it.
		updateSeekBar();
    }
				
    /**
     * Saves the playlist, unless the playlist manager is busy with it.
     */
    @Override
    protected void                     onStop() {
        super.onStop();
		 // An expandable list is saved on stop unless the manager is already saving or expanding
		 // it.
		 if(playlistExpandable &&
		  !Audio248040_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache service sync task, if it exists
        if(cacheSyncTask != null) {
            // cancel(true) may interrupt a running pass, and onPostExecute then skips its redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if(serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but not yet connected.
            unbindService(playerConnection);
            serviceBound = false;
			bindRequested = false;
        }
        // The cache service reference is cleared here, so context actions fall back to intents
        // until the next connection.
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Stop listening to the audio service's broadcasts.
        if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
        }

        // Stop listening to the SetRingtoneService's broadcasts.
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		
        // Stop listening to the PlaylistManager's broadcasts.
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
	
		// Remove view that may be recreated
		titleView = null;
		// The cached views are dropped so they are looked up again after the next start.
		seekBar = null;
		// Stops the spinner and clears its pending flag, since the menu item may be replaced
		// before the next start.
		stopRefreshAnimation();
    }

    @Override
    protected void                     onDestroy() {
        super.onDestroy();
		// The blink timer is stopped so it does not keep running after the activity is gone.
		if(blinker != null) {
			blinker.stop();
		}
    }
				
	private void                       applyColors(int textColor) {
		// -1 means use the toolbar theme's text color; when the theme attribute does not resolve,
		// primaryColor keeps its current value.
		if(textColor == -1) {
			// Get the default color from the toolbar theme
			int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(resid != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resid));
			}
		}
		else {
			primaryColor = textColor;
		}
		// The secondary color starts equal to the primary and is replaced by the theme's secondary
		// color derived from it when the theme resolves.
		secondaryColor = primaryColor;
		int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(resid != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resid),
				primaryColor);
		}
		
		// Play, pause, prev, next, title and both clocks use the primary color.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if(title != null) {
			title.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start tinted with the secondary color; updateShuffleIcon and
		// updateRepeatIcon retint them by mode later.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Shows the shuffle mode on the shuffle button.
	 */
    private void                       updateShuffleIcon(ShuffleMode mode) {
    	ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if(shuffleIndicator != null) {
    		// SHUFFLE keeps the current drawable and only takes the primary tint; SEQUENTIAL and
    		// any other value reset the drawable and use the secondary tint.
    		switch(mode) {
    			case SEQUENTIAL:
		    		shuffleIndicator.setImageDrawable(getResources().
		    			getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    				break;
    			case SHUFFLE:
		    		shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    				break;
    			default:
		    		shuffleIndicator.setImageDrawable(getResources().
		    			getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    				break;
    		}
		}
    }
	
	/**
	 * Change the shuffle mode of the playlist and service.
	 */
	private void                       setShuffleMode(ShuffleMode newMode, String toast) {
		// Update the playlists
		if(playlist != null) {
			// The displayed playlist is reshuffled each time SHUFFLE is chosen, even if it already
			// was in shuffle mode.
			playlist.shuffleMode = newMode;
			if(newMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's playlist gets the same mode and is shuffled only when hasSameOrder reports
		// an order different from the displayed list, or when there is no displayed list.
		Playlist servicePlaylist = null;
		if(mAudioService != null) {
			servicePlaylist = mAudioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			boolean otherTracks = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
			if((newMode == ShuffleMode.SHUFFLE) && otherTracks) {
				servicePlaylist.shuffle();
			}
		}
		
		// Save the mode in preferences
		updateShuffleIcon(newMode);
		// Stored under PLAYLIST_MODE, which loadShuffleMode reads for the icons, menus and new
		// playlists.
		final SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
			Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		
		// Show message to user
		if(toast != null && toast.length() > 0) {
			// Only non-empty messages are shown, so menu choices that pass null stay silent.
			showToast(toast);
		}
	}
		
	/**
	 * Shows the repeat mode on the repeat button.
	 */
    private void                       updateRepeatIcon(RepeatMode mode) {
    	ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    	if(repeatIndicator != null) {
    		// ONE_TRACK switches to the repeat-one drawable; OFF and any other value show the
    		// plain icon in the secondary tint, ALL_TRACKS the plain icon in the primary tint.
    		switch(mode) {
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
	 * Change the repeat modes of the playlist and service.
	 */
	private void                       setRepeatMode(RepeatMode newMode, String toast) {
		// Update the playlists
		if(mAudioService != null) {
			// The service gets the mode through its own setter while the displayed playlist gets
			// it directly; they may hold different instances.
			mAudioService.setRepeatMode(newMode);
		}
		if(playlist != null) {
			playlist.repeatMode = newMode;
		}
		
		// Save the mode in preferences
		updateRepeatIcon(newMode);
		// Stored under REPEAT_MODE, which loadRepeatMode reads back.
		final SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.AudioActivity",
			Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
		// Show message to user
		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * Displays a message to user.
	 */
    private void                       showToast(String message) {
	    // One Toast is created on first use and reused, so a new message replaces the text of the
	    // shown one instead of queueing another toast.
	    if((message != null) && message.length() > 0) {
            if(toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if(toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
	    }
    }
	
	/**
	 * Displays an Alert Dialog with "Yes" and "No" buttons.
	 * @param message message to display
	 * @param listener listener for the buttons
	 */
    private void                       showAlertDialog(String message,
    	DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button constant; back or
		// an outside tap goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).create().show();
    }
		
    @Override
	protected void                     onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the stored trackInfo strings; dialog 3 starts the fetch for
		// pendingTrackInfoItem.
		switch(id) {
			case 2:
				// The fields are filled only while showingTrackInfo is true and the view has been
				// inflated by onCreateDialog.
				if(showingTrackInfo && (trackInfoView != null)) {
						// Display title
						TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
						// An empty or null title shows the track_has_no_title string.
						if(title != null) {
							if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
    	    					title.setText(trackInfoTitle);
							}
							else {
								title.setText(getString(R.string.track_has_no_title));
							}
						}
						// Display artist, if it is set.
						View item = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
						// Each section is hidden as heading, separator and value together, so no
						// empty heading remains; the same pattern repeats for album, year, stream
						// data and description.
						if((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
							if(item != null) {
								item.setVisibility(View.GONE);
							}
							if(line != null) {
								line.setVisibility(View.GONE);
							}
							if(value != null) {
								value.setVisibility(View.GONE);
							}
						}
						else {
							if(item != null) {
								item.setVisibility(View.VISIBLE);
							}
							if(line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if(value != null) {
								value.setText(trackInfoArtist);
								value.setVisibility(View.VISIBLE);
							}
						}
						// Display album, if it is set.
						item = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						value  = (TextView) trackInfoView.findViewById(R.id.album_text);
						if((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
							if(item != null) {
								item.setVisibility(View.GONE);
							}
							if(line != null) {
								line.setVisibility(View.GONE);
							}
							if(value != null) {
								value.setVisibility(View.GONE);
							}
						}
						else {
							if(item != null) {
								item.setVisibility(View.VISIBLE);
							}
							if(line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if(value != null) {
								value.setText(trackInfoAlbum);
								value.setVisibility(View.VISIBLE);
							}
						}
						// Display the year, if it is set.
						item = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						value  = (TextView) trackInfoView.findViewById(R.id.year_text);
						if((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
							if(item != null) {
								item.setVisibility(View.GONE);
							}
							if(line != null) {
								line.setVisibility(View.GONE);
							}
							if(value != null) {
								value.setVisibility(View.GONE);
							}
						}
						else {
							if(item != null) {
								item.setVisibility(View.VISIBLE);
							}
							if(line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if(value != null) {
								value.setText(trackInfoYear);
								value.setVisibility(View.VISIBLE);
							}
						}
						// Display shoutcast data, if it is set.
						item = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						value  = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
							if(item != null) {
								item.setVisibility(View.GONE);
							}
							if(line != null) {
								line.setVisibility(View.GONE);
							}
							if(value != null) {
								value.setVisibility(View.GONE);
							}
						}
						else {
							if(item != null) {
								item.setVisibility(View.VISIBLE);
							}
							if(line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if(value != null) {
								value.setText(trackInfoShoutcast);
								value.setVisibility(View.VISIBLE);
							}
						}
						// Display the description, if it is set.
						item = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						value  = (TextView) trackInfoView.findViewById(R.id.description_text);
						if((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
							if(item != null) {
								item.setVisibility(View.GONE);
							}
							if(line != null) {
								line.setVisibility(View.GONE);
							}
							if(value != null) {
								value.setVisibility(View.GONE);
							}
						}
						else {
							if(item != null) {
								item.setVisibility(View.VISIBLE);
							}
							if(line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if(value != null) {
								value.setText(trackInfoDescription);
								value.setVisibility(View.VISIBLE);
								// The scroll is posted because the ScrollView has not laid out the
								// new text yet; the value read at run time is trackInfoScrollY, 0
								// for a new dialog.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if(scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
							    	    public final void run() {
		        				    	    scrollView.scrollTo(0, trackInfoScrollY);
									    }});
								}
							}
						}
				}
				break;
			case 3:
				// The item is read once into a final local so the posted runnables use it even
				// after the field is cleared.
				final AudioItem item = pendingTrackInfoItem;
				if(item != null) {
					boolean isLive = item.type.isLiveStream();
					if(isLive) {
						// A live stream is fetched with MetadataFetchTask only when its URI
						// differs from lastBad7Html; otherwise empty info is shown at once.
						if(hasNewHtml(item.uri)) {
							pendingTrackInfoItem = item;
							MetadataFetchTask task = new MetadataFetchTask(new TrackInfoFetchListener(this, item));
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						// Publish results on main thread
						pendingTrackInfoItem = item;
		   	  			// Non-live items report through a TrackInfoLoadedListener, from an asset
		   	  			// task for assets or a stream task otherwise.
		   	  			TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
						if(item.isAsset()) {
							// Read the ID3 track info
							AssetTrackInfoTask fileTask = new AssetTrackInfoTask(listener);
							// The task is stored before execute so cancelling the progress dialog
							// can reach it.
							trackInfoTask = fileTask;
							try {
								String assetName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// The asset path is folder plus name when the playlist has a
								// folder: folder "audio" and URI "a.mp3" give "audio/a.mp3"; no
								// folder gives "a.mp3".
								String path = ((folder != null) && !"".equals(folder)) ?
									folder + "/" + assetName : assetName;
								fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch(IOException e) {
								// A missing asset clears the pending fetch and posts the empty
								// info dialog, so the progress dialog is still replaced.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, TrackInfo2.empty());
										}});
								}
							}
						}
						else {
							// Read data from Shoutcast or Icecast server
							StreamInfoTask task = new StreamInfoTask(listener);
							// Stream items use the URI as the only argument to the task.
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no pending item, an empty info dialog is posted so the progress dialog
					// does not stay open.
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
       						public final void run() {
						    	showTrackInfo(AudioItem.empty(), TrackInfo2.empty());
				    	}});
					}
				}
				break;
		}
	}
	
	/**
	 * Returns <code>true</code> if the given text differs from the last bad HTML.
	 */
	private boolean                    hasNewHtml(String html) {
		// A null text counts as not new.
		return (html != null) && !html.equals(lastBad7Html);
	}
	
	/**
	 * Fills the fields of the track info dialog.
	 */
	private void                       setTrackInfo(AudioItem item, TrackInfo2 result) {
		// The empty result is detected by identity with TrackInfo2.empty(), so only that shared
		// instance takes the else path.
		if(result != null && result != TrackInfo2.empty()) {
			// Lines are joined with the platform line separator.
			String newLine = System.getProperty("line.separator");
			if(result.getSongTitle().length() > 0) {
				// Item title "Radio" and song title "Song" give "Radio", a blank line, then "Song".
				trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// Five lines: online or offline (any nonzero status means online), current and
			// unique listeners, peak, maximum, bitrate.
			trackInfoShoutcast =
				(result.status != 0 ? getString(R.string.metadata_status_online) :
				getString(R.string.metadata_status_offline)) + newLine +
				getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
					Integer.valueOf(result.uniqueListeners)) + newLine +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine +
				getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine +
				getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else {
			// Without stream data only the item's title is shown and the stream section is hidden.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so their sections stay hidden, while the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Replaces the progress dialog with the track info dialog.
	 */
	void                       showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		// The task and pending item are cleared immediately; the dialog swap itself is posted to
		// the handler.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so the next fetch
					// creates a fresh one through onCreateDialog.
					removeDialog(3);
					setTrackInfo(item, result);
					// A new result starts scrolled to the top; the flag makes onPrepareDialog fill
					// the fields and onSaveInstanceState save them.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}});
		}
	}
	
	@Override
	protected Dialog                    onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				// Set the layout for the dialog
				LayoutInflater factory1 = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView because onPrepareDialog and
				// onSaveInstanceState look up its child views.
				trackInfoView = factory1.inflate(R.layout.audio_track_info, null);
		
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
					    public final void onClick(DialogInterface dialogInterface, int whichButton) {
					    	// OK and cancel both clear showingTrackInfo, so a later rotation does
					    	// not reopen the dialog.
					    	showingTrackInfo = false;
					    }}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
					    	showingTrackInfo = false;
						}}).create();
				break;
			case 3:
				// An indeterminate progress dialog stays up until showTrackInfo removes it or the
				// user cancels it.
				ProgressDialog dialog1 = new ProgressDialog(this);
				dialog = dialog1;
				dialog1.setMessage(getString(R.string.getting_track_info));
				dialog1.setIndeterminate(true);
				dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						// Cancelling with a running task interrupts it and removes the dialog;
						// with no task the default dismissal applies.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// Dismiss the dialog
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
	protected boolean                  isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean                  getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean                  isDetailActivity() {
		return false;
	}
	
    @Override
	protected boolean                  isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return themeHelper.isReachable(this, "material");
	}
	
	@Override
	protected void                     onToolbarSwatchReady(int popupColor, int textColor) {
		// Change the music controls background
		if(popupColor != -1) {
			toolbarColor = popupColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// The text color is passed on as is, so -1 makes applyColors fall back to the toolbar
		// theme.
		applyColors(textColor);
	}
	
    @Override
	protected void                     onUserLeaveHint() {
	}
	
	@Override
	protected void                     setContentView() {
		// audio_main is the layout that holds the music controls stub, the list and the ad
		// container.
		setContentView(R.layout.audio_main);
	}
				
	@Override
	public String[]                    getParentClassNamesArray() {
		// The candidate parent classes come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
	public boolean                     onPrepareOptionsMenu(Menu menu) {
	
		// Show the correct shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// The saved modes, not the playlist's, decide which submenu entries are checked, matching
		// the toolbar icons.
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem modeItem = submenu.findItem((shuffleMode == ShuffleMode.SEQUENTIAL) ?
    				R.id.shuffle_mode_off: R.id.shuffle_mode_on);
   				if(modeItem != null) {
   					modeItem.setChecked(true);
   				}
			}
		}
		
		// Show the correct repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu submenu = item.getSubMenu();
			if(submenu != null) {
				int menuId;
				RepeatMode repeatMode = loadRepeatMode();
				switch(repeatMode) {
					case OFF:
    					menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
    					menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
    					menuId = R.id.repeat_mode_all;
						break;
					// Any mode other than the three known ones checks the off entry.
					default:
    					menuId = R.id.repeat_mode_off;
						break;
				}

				// Make an item checked
   				MenuItem modeItem = submenu.findItem(menuId);
   				if(modeItem != null) {
   					modeItem.setChecked(true);
   				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
    }
			
    /**
     * Shows the pause button while playing, else the play button.
     */
    private void updatePlayPauseVisibility(boolean playing) {
    	// The pause button appears only when playing and the service plays this list; for example
    	// playing true with the service on another playlist shows the play button.
    	final boolean showPause = playing && isServicePlayingPlaylist();
    	if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
    	if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }
			
    /**
     * Asks the playlist manager to load the stored playlist.
     */
	private void                       startPlaylistLoad(long maxAgeMillisecs) {
	   	// Starts LOAD for the playlist file with a maximum age in milliseconds; the manager
	   	// answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
	   	// expandPlaylist.
	   	Intent loadIntent = new Intent("com.garrotro.bonjovi.Audio248040.PlaylistManager.action.LOAD", null, this,
	   		Audio248040_PlaylistManager.class);

		loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", "Audio248040_playlist.json");
		loadIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}
}
