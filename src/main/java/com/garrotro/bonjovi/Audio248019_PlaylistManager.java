package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248019_PlaylistManager extends IntentService
{

	public Audio248019_PlaylistManager()
	{
		// The name passed to IntentService labels its worker thread.
		super("Audio248019_PlaylistManager");
	}

	/**
	 * The Intent to expand the current playlist from the
	 * string arrays given by the *_RES_ID extras.
	 */
	public static final String ACTION_EXPAND = "com.garrotro.bonjovi.Audio248019.PlaylistManager.action.EXPAND";
	/**
	 * The Intent to load a playlist from a file
	 * requires one extra: "FILENAME" 
	 */
	public static final String ACTION_LOAD = "com.garrotro.bonjovi.Audio248019.PlaylistManager.action.LOAD";
	/**
	 * Saves currentPlaylist to the file named by EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = "com.garrotro.bonjovi.Audio248019.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand; it is still queued afterwards but onHandleIntent does nothing
	 * with it.
	 */
	public static final String ACTION_CANCEL = "com.garrotro.bonjovi.Audio248019.PlaylistManager.action.CANCEL";
	
	
	/** The filename extra */
	public static final String EXTRA_FILENAME = 
		"com.garrotro.bonjovi.PlaylistManager.extra.FILENAME";
	/**
	 * Carries PlaylistStatus.name() on the error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = 
		"com.garrotro.bonjovi.PlaylistManager.extra.STATUS";
	
	/**
	 * Sent on the expanded broadcast and on expansion error broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = 
			"com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Resource id for the String[] for the file names */
	public static final String EXTRA_FILES_RES_ID = 
		"com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID";
	/** Resource id for the String[] for the titles */
	public static final String EXTRA_TITLES_RES_ID = 
		"com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource id for the String[] for the descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource id for the String[] for the track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Boolean extra. 
	 * If true: If expanding, save after expanding. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Long extra. 
	 * If LOAD and positive: loads the playlist only if it was saved
	 * within the specified number of millisecs, otherwise it is
	 * reported as stale
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, the age limit for LOAD when
	 * EXTRA_MAX_AGE_MILLISECS is absent.
	 */
	public static final int DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 
		24 * 60 * 60 * 1000;
	
	
	
	
	/**
	 * Carries only the filename; receivers get the playlist itself from getCurrentPlaylist, which
	 * is set before this is sent.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent when loading ends without a playlist; EXTRA_STATUS tells STALE, NOT_FOUND or
	 * ERROR_LOADING apart.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_ERROR = 
		"com.garrotro.bonjovi.Audio248019.PlaylistManager.broadcast.ERROR";
	

	/**
	 * Preferences file name; the "STATUS" key in it holds a PlaylistStatus name.
	 */
	public static final String PLAYLIST_MANAGER_PREFS_KEY = "com.garrotro.bonjovi.Audio248019.PlaylistManager";
	

	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist obj) {
		currentPlaylist = obj;
	}

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, every later LOAD and EXPAND handled by this instance reports itself cancelled.
	 */
	private volatile boolean cancelled;
	
	
	
	/**
	 * Returns a playlist only if the loader finishes without cancel or failure and the saved
	 * timestamp is within maxAgeMillis. With a limit of 86,400,000 and a file saved 25 hours ago,
	 * age is 90,000,000, so the status becomes STALE and null is returned. A limit of 0 or less
	 * turns the age check off. A timestamp later than now gives a negative age, which also counts
	 * as stale.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader reports cancelled, no status is set here; if it failed,
				// ERROR_LOADING is set. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// now was taken before load, so time spent loading does not add to the age.
					final long age = now - loader.timestamp;
					if (maxAgeMillis > 0 &&
							(age < 0 || age > maxAgeMillis)) {
						// too old
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// stop the current IO operation gracefully
		if (status == PlaylistStatus.SAVING) {
			// a running save is left to finish
		} else {
			if (loader != null) {
				if (loader.isRunning() ||
					loader.isPending()) {
						
					// The loader is cancelled by setting its state directly; a save in progress is
					// not touched.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() ||
				expander.isPending()) {
					
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStoredStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, 
									Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	/**
	 * commit() writes synchronously, so the stored status is readable by readStoredStatus as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = 
			this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, 
									  MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Sends whatever status is current, so callers set the status first.
	 */
	private void broadcastError(final String filename, 
							    final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * new loader replaces the loader field. SAVING is set first so onDestroy leaves the write
	 * running.
	 */
	private void savePlaylist(final Playlist playlist, 
			  final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, 
								DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,maxAgeMillis);

					// Cancellation is checked after loadPlaylist returns and overrides a loaded
					// playlist. A cancelled expander left over from an earlier EXPAND also makes
					// this load report cancelled.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a change to currentPlaylist during the build
				// does not affect this request.
				final Playlist curr = currentPlaylist;
				if (curr != null) {
					final String playlistId = curr.id;
					// Absent resource-id extras default to 0.
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
								intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
								intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = 
								intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
								intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the follow-up save. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = 
								(!("".equals(filename)) && 
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
														   false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curr.id);
					} else if (curr != null) {
						final Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(
									curr.id, curr.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The rebuilt playlist keeps the current playlist's id, name,
								// owner, creation time, version and flags; its tracks come from
								// the four resource arrays.
								expander.ownerId     = curr.ownerId;
								expander.created   = curr.created;
								expander.version     = curr.version;
								expander.flags       = curr.flags;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					
					// The status is already CANCELLED_EXPANDING only if the cancelled flag was
					// seen before building.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported above
					} else if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so receivers see it.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(i);
						}
						
						// The save runs after EXPANDED is broadcast, so a SAVED or save-error
						// broadcast follows it.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again itself, or ERROR_SAVING if the playlist or
				// filename is missing.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * These helpers read only the stored status, so any ContextWrapper can call them without
	 * binding to the service.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return readStoredStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus stored = readStoredStatus(cw);
		return stored == PlaylistStatus.LOADING ||
		 	   stored == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus stored = readStoredStatus(cw);
		return stored == PlaylistStatus.SAVING ||
		 	   stored == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL reach a load or
	 * expansion already running on the worker. stopSelf() leads to onDestroy, which cancels the
	 * loader and expander again unless a save is running.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, 
						      final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio248019_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
