/*
 * Carries out playlist LOAD, EXPAND and SAVE requests in order on the IntentService worker thread,
 * while CANCEL requests take effect at once in onStartCommand on the main thread. Progress is kept
 * as a PlaylistStatus in a volatile field and in private SharedPreferences, which the static
 * readStatus helpers let other components query. The static currentPlaylist links the steps: a
 * load or an expansion sets it, expansion builds on it, and saving writes it. Results go out as
 * broadcasts, and error and cancellation broadcasts carry the status set immediately before them.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248022_PlaylistManager extends IntentService {

	/* The static variables */
	
	private static Playlist currentPlaylist;
	
	/* The instance variables */
	
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The volatile fields let the main thread, in onStartCommand and onDestroy, see and cancel the
	 * loader or builder that the worker thread last assigned.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last status written by setStatus, kept in memory for broadcastError and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this; the worker reads it after loading and when an expansion
	 * begins.
	 */
	private volatile boolean cancelRequested;
		
	/* The constructor */

	public Audio248022_PlaylistManager() {
		super("Audio248022_PlaylistManager");
	}

	/* The static methods */
	
	static Playlist getCurrentPlaylist() {
		// One playlist slot shared across service instances and callers, replaced by successful
		// LOAD and EXPAND requests.
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the STATUS key is absent; valueOf throws
		// IllegalArgumentException for text that names no PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.garrotro.bonjovi.Audio248022.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/* The private load method */
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Non-null only for a load that completed, was not cancelled and passed the age check;
		// otherwise status records why.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load so the age reflects the request's start time.
				long loadStartMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a start of 5,000,000 and a timestamp of 1,000,000 give 4,000,000 ms
					// of age, inside a one-day limit, so FRESH; a timestamp of 6,000,000 gives
					// −1,000,000 and is treated as STALE.
					long ageMillisecs = loadStartMillisecs - loader.timestamp; 
					// Passing zero or a negative maximum age disables the check entirely.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/* The private save method */
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Any failed precondition skips the save and ends in ERROR_SAVING with the filename,
		// possibly null, in the error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigning loader here lets a CANCEL flag the save, while onDestroy skips it because
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// keeps the IOException handler below legal
				if (false) {
					throw (IOException) null;
				}
				loader.save(this, filename);
				// The early return keeps a successful save from reaching the error path below.
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/* The private helper methods */
	
	private void setStatus(PlaylistStatus status) {
		// commit() blocks until the value is stored, so readStatus callers see it immediately;
		// callers set status before broadcastError because that method sends this field.
		this.status = status;
		SharedPreferences settings = this.getSharedPreferences("com.garrotro.bonjovi.Audio248022.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Each extra is attached only when its argument is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
		
	}
	
	/* The overridden lifecycle methods */

	@Override public void onCreate() {
		super.onCreate();
	}
	
	@Override public void onDestroy() {
		// An ongoing save is not interrupted; a running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.hasFailed())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The worker thread delivers intents here one after another, so the three actions never run
	 * concurrently within one service instance.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garrotro.bonjovi.Audio248022.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad request still shows
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from any source discards the loaded playlist, reporting
					// CANCELLED_LOADING even when the read succeeded.
					if (cancelRequested || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so that receivers reading
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries STALE, NOT_FOUND or ERROR_LOADING. It is FRESH if read
							// returned null, and ERROR_LOADING if the loader failed without
							// throwing.
							broadcastIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.garrotro.bonjovi.Audio248022.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion starts from the current shared playlist; if that is null,
				// ERROR_EXPANDING is broadcast without extras.
				Playlist skeleton = currentPlaylist;
				if (skeleton != null) {
					String skeletonId = skeleton.id;
					// Absent ids fall back to 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					int filesResId = intent.getIntExtra(
							"com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					boolean saveAfterExpanding = false;
					String filename = intent.getStringExtra(
							"com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving; a null one still allows it, and
					// savePlaylist then fails with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expanded = null;
					// cancelRequested is volatile and can change on the main thread, so its value
					// is read once and reused for both checks below.
					boolean cancelledAtStart = cancelRequested;
					if (cancelledAtStart) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeleton.id);
					} else if (skeleton != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(skeleton.id, skeleton.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder is created from id and name alone, so these
								// assignments carry the remaining skeleton metadata onto the
								// result.
								expander.artwork = skeleton.artwork;
								expander.genre = skeleton.genre;
								expander.author = skeleton.author;
								expander.extra = skeleton.extra;
								expanded = expander.addTracks(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Tests the captured flag: if cancelRequested were read again, a CANCEL
					// arriving during the build would skip every report below.
					if (cancelledAtStart) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						// Catches a CANCEL received during addTracks or build, which
						// onStartCommand delivered by calling expander.cancel().
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, skeletonId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.garrotro.bonjovi.Audio248022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							playlistExpandedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(playlistExpandedIntent);
						}
						if (saveAfterExpanding) {
							// Writes the freshly built playlist under this intent's filename,
							// after the EXPANDED broadcast has gone out.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, skeletonId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if ("com.garrotro.bonjovi.Audio248022.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING here means an invalid request still passes through SAVING before
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.garrotro.bonjovi.Audio248022.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here. Loading or expanding is switched off in onStartCommand().
			}
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation must act here because onHandleIntent would only reach this intent after
			// the current work had finished.
			if ("com.garrotro.bonjovi.Audio248022.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the system to stop the service; super.onStartCommand then still
				// queues this CANCEL intent, whose handler does nothing.
				stopSelf();
			}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
