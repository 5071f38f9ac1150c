/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast while mirroring progress into a status kept
 * both in a field and in SharedPreferences. The static current playlist links the jobs: a
 * successful LOAD publishes it, EXPAND rebuilds it from string-array resources and replaces it,
 * and SAVE writes it out, so EXPAND and SAVE depend on an earlier load or expand in the same
 * process. CANCEL is acted on in onStartCommand on the main thread, setting flags that the worker
 * checks once a load or expansion returns.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248016_PlaylistManager extends IntentService {
	/**
	 * Volatile because the main thread (onDestroy) and the worker thread both read it; other
	 * components see only the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL on the main thread and not cleared anywhere here, so once set, every later
	 * LOAD in this instance ends as CANCELLED_LOADING and every later EXPAND as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the latest load or save, kept so CANCEL and onDestroy can mark it CANCELLED from
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder of the latest expansion; it outlives its intent, so a later LOAD also checks it for
	 * cancellation.
	 */
	private volatile Playlist.PlaylistBuilder expander;


	/**
	 * Static, so it survives the service being destroyed between intents; no lock guards it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Reads the status last committed by setStatus, or UNKNOWN if none was stored; any component
	 * can call it because the preferences file name is fixed.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.garrotro.bonjovi.Audio248016.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// setStatus stores name(), so valueOf maps the string back to the same constant.
			String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}

		return status;
	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	public Audio248016_PlaylistManager() {
		super("Audio248016_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// While saving, onDestroy leaves the loader alone, so closing the service does not mark a
		// save as cancelled; a load's loader is marked.
		if (status != PlaylistStatus.SAVING) {
			// If it's being loaded, cancel it
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL acts while another job is
		// still running instead of waiting its turn.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.garrotro.bonjovi.Audio248016.PlaylistManager.action.CANCEL".equals(action)) {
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

		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent postExecuteIntent;
			String action = intent.getAction();
			if ("com.garrotro.bonjovi.Audio248016.PlaylistManager.action.LOAD".equals(action)) {
				//region Playlist load action
				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; zero or a negative value turns off the
				// age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// A null or empty name skips loading and reports ERROR_LOADING; broadcastError
				// adds the filename extra only when it is non-null.
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					// Checked after the load returns, so a cancel that arrived mid-load overrides
					// any status loadPlaylist set, even FRESH, and the playlist is dropped
					// unpublished.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (loadedPlaylist != null) {
						// Notify receivers that the playlist loaded successfully
						if (loadedPlaylist != null) {
							postExecuteIntent = new Intent();
							postExecuteIntent.setAction("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_LOADED");
							postExecuteIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Published before the broadcast so receivers can read it through
							// getCurrentPlaylist.
							setCurrentPlaylist(loadedPlaylist);
							postExecuteIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", playlistFilename);

							sendBroadcast(postExecuteIntent);
						}
					}
					else {
						// The STATUS extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						postExecuteIntent = new Intent();
						postExecuteIntent.setAction("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						postExecuteIntent.addCategory(Intent.CATEGORY_DEFAULT);

						postExecuteIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
						postExecuteIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", playlistFilename);

						sendBroadcast(postExecuteIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				//endregion
			}
			else if ("com.garrotro.bonjovi.Audio248016.PlaylistManager.action.EXPAND".equals(action)) {
				//region Playlist expand action
				setStatus(PlaylistStatus.EXPANDING);

				Resources resources;
				// This local shadows the static field; clearing it below affects only this method.
				Playlist currentPlaylist = getCurrentPlaylist();
				Playlist playlist = null;

				if (null != currentPlaylist) {
					String metadataId = currentPlaylist.id;

					// Missing ids default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int fileArrayResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleArrayResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionArrayResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeArrayResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFilename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
					// A null name passes this test; if the flag is set, savePlaylist then rejects
					// it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked once before building; a cancel during the build is caught by
					// expander.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						// Skip expanding
						currentPlaylist = null;
						return;
					}

					if (null != currentPlaylist) {
						resources = getResources();
						if (null != resources) {
							{
								// Stored in the field before building so a CANCEL arriving during
								// addTracks can reach it.
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							}

							if (null != expander) {
								String[] fileArray = resources.getStringArray(fileArrayResId);
								String[] titleArray = resources.getStringArray(titleArrayResId);
								String[] descArray = resources.getStringArray(descriptionArrayResId);
								String[] trackTypeArray = resources.getStringArray(trackTypeArrayResId);

								// Only the tracks come from resources; the rest of the metadata is
								// carried over from the current playlist.
								expander.description = currentPlaylist.description;
								expander.artwork = currentPlaylist.artwork;
								expander.author = currentPlaylist.author;
								expander.language = currentPlaylist.language;

								// Expand the playlist
								playlist = expander.addTracks(fileArray, titleArray, descArray, trackTypeArray).build();
							}
						}
					}

					// Tested before the result, so a cancel during the build wins even if a
					// playlist was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, metadataId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify receivers that the playlist expanded successfully
						if (playlist != null) {
							postExecuteIntent = new Intent();
							postExecuteIntent.setAction("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							postExecuteIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);
							postExecuteIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							sendBroadcast(postExecuteIntent);
						}

						// Runs on this same worker call after the EXPANDED broadcast, moving the
						// status on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, metadataId);
					}
				}
				else {
					// No current playlist means nothing was loaded or expanded earlier in this
					// process.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				//endregion
			}
			else if ("com.garrotro.bonjovi.Audio248016.PlaylistManager.action.SAVE".equals(action)) {
				//region Playlist save action
				setStatus(PlaylistStatus.SAVING);

				String playlistFilename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current when this intent is handled, which may be the
				// result of an earlier EXPAND.
				savePlaylist(getCurrentPlaylist(), playlistFilename);
				//endregion
			}
			else if ("com.garrotro.bonjovi.Audio248016.PlaylistManager.action.CANCEL".equals(action)) {
				// Action handled in onStartCommand()
			}
		}
	}


	private void savePlaylist(Playlist playlist, String playlistFilename) {
		IOException exception = null;
		Intent postExecuteIntent;

		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			// Set again because the expand path calls this without the SAVE action; it also keeps
			// onDestroy from cancelling this loader.
			setStatus(PlaylistStatus.SAVING);

			boolean savedSuccessfully = false;

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFilename);
				savedSuccessfully = true;
			}
			catch (IOException e) {
				exception = e;
			}

			if (savedSuccessfully) {
				setStatus(PlaylistStatus.SAVED);
				// Success!!
				postExecuteIntent = new Intent();
				postExecuteIntent.setAction("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.PLAYLIST_SAVED");
				postExecuteIntent.addCategory(Intent.CATEGORY_DEFAULT);

				postExecuteIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", playlistFilename);

				sendBroadcast(postExecuteIntent);
				return;
			}
		}

		// exception is non-null only when save threw; a null playlist or empty name reaches here
		// without one.
		if (exception != null) {
			exception.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}


	/**
	 * Returns a playlist only when the file loads, is neither cancelled nor invalid, and is fresh;
	 * otherwise null. A cancelled file leaves the status unchanged; an invalid one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so time spent reading does not count toward the file's age.
				long now = System.currentTimeMillis();

				loader.load(this, playlistFilename);

				// Skip cancelled loads and invalid files
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;

					// With the 24-hour default, a file stamped 90000000 ms before now has age
					// 90000000 > 86400000 and is STALE; a stamp later than now gives a negative
					// age and is STALE too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.Audio248016.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the broadcast that usually follows.
				editor.commit();
			}
		}
	}


	/**
	 * STATUS is taken from the status field, so callers must call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent postExecuteIntent = new Intent();
		postExecuteIntent.setAction("com.garrotro.bonjovi.Audio248016.PlaylistManager.broadcast.ERROR");
		postExecuteIntent.addCategory(Intent.CATEGORY_DEFAULT);

		postExecuteIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			postExecuteIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			postExecuteIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(postExecuteIntent);
	}
}
