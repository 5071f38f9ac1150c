/*
 * Handles LOAD, EXPAND, SAVE and CANCEL requests on an IntentService worker thread, using action
 * strings, broadcast actions and a preferences file all prefixed Audio248012, while the extra keys
 * are shared. LOAD reads a file into currentPlaylist if it is younger than a maximum age. EXPAND
 * rebuilds currentPlaylist with tracks from four string-array resources and can then save it. SAVE
 * writes currentPlaylist to a file. Each outcome is committed as a PlaylistStatus for the static
 * query helpers and announced by broadcast, and CANCEL is acted on early in onStartCommand.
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

public class Audio248012_PlaylistManager extends IntentService {

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the current load or save and is replaced on each loadPlaylist and
	 * savePlaylist call. It is volatile because onStartCommand and onDestroy mark it CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Holds the builder from the most recent EXPAND. It stays set afterwards, so a later LOAD on
	 * the same instance also checks whether it was cancelled.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread after a successful LOAD or EXPAND, or through
	 * setCurrentPlaylist. It is read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Audio248012_PlaylistManager() {

		// Used as the name of the IntentService worker thread.
		super("Audio248012_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. On cancel the
	 * status stays LOADING; on failure it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long cutOffAge) {

		Playlist appPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {

			try {

				// Taken before load, so age is measured from the moment the load started.
				final long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return appPlaylist;
				}

				long age = timeNow - playlistStore.timestamp;
				if (cutOffAge > 0 && (age < 0 || age > cutOffAge)) {

					setStatus(PlaylistStatus.STALE);
				} else {

					appPlaylist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException exc) {

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exc) {

				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return appPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.garrotro.bonjovi.Audio248012.PlaylistManager", Context.MODE_PRIVATE);
		// A stored name that isn't a PlaylistStatus constant would make valueOf throw
		// IllegalArgumentException. setStatus writes only status.name().
		if (prefs != null && prefs.contains("STATUS"))
			retVal = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return retVal;
	}

	static boolean isExpanding(ContextWrapper context) {

		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * The save goes ahead only with a non-null playlist and a non-empty filename; otherwise the
	 * method ends in ERROR_SAVING plus an error broadcast. An IOException from save takes the same
	 * path. Because SAVING is set before the loader is swapped, onDestroy leaves this loader
	 * alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try {

				playlistStore.save(this, filename);
				// SAVED is committed before PLAYLIST_SAVED is sent, so a receiver calling
				// getStatus sees the final state.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException exc) {

				exc.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {

		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.Audio248012.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {

				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as the STATUS extra, so setStatus must be called before this.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if ("com.garrotro.bonjovi.Audio248012.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// This check comes first because a cancelled load also returns null. A cancel
					// raised on the builder of an earlier EXPAND also counts here.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {

						// Receivers learn the reason from STATUS: STALE, NOT_FOUND or ERROR_LOADING.
						Intent freshIntent = new Intent();
						freshIntent.setAction("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
						freshIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
						freshIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(freshIntent);
					} else if (playlist != null) {

						Intent freshIntent = new Intent();
						freshIntent.setAction("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_LOADED");
						freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						freshIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(freshIntent);
					}
				}
			} else if ("com.garrotro.bonjovi.Audio248012.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on whatever the last LOAD, EXPAND or setCurrentPlaylist left here.
				// If nothing is there, it fails with no playlist id in the broadcast.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				final int filesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. With SAVE_AFTER_EXPANDING true, savePlaylist
				// is still called and reports ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist == null)
					playlist = null;
				else {

					final Resources resources = getResources();
					if (resources == null)
						playlist = null;
					else {

						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistExpander != null) {

							final String[] files = resources.getStringArray(filesResId),
										   titles = resources.getStringArray(titlesResId),
										   descriptions = resources.getStringArray(descriptionsResId),
										   trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.category = sourcePlaylist.category;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlist = playlistExpander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// A CANCEL that reached the builder while it ran is reported as
				// CANCELLED_EXPANDING, even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {

					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {

						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.garrotro.bonjovi.Audio248012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(expandedIntent);
					}

					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(playlist, filename);
				}
			} else if ("com.garrotro.bonjovi.Audio248012.PlaylistManager.action.SAVE".equals(action)) {

				// savePlaylist sets SAVING again itself. A null currentPlaylist or a missing
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME"));
			} else if ("com.garrotro.bonjovi.Audio248012.PlaylistManager.action.CANCEL".equals(action)) {

				// Handled via onStartCommand
			}
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches the
	 * flags while the worker is still busy. The CANCEL intent is then queued as usual and ignored
	 * by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null
				&& "com.garrotro.bonjovi.Audio248012.PlaylistManager.action.CANCEL".equals(intent
						.getAction())) {

			cancelled = true;
			if (playlistStore != null) {

				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// A loader still pending or running is cancelled unless the status is SAVING, which keeps
		// a save from being interrupted during teardown.
		if (status != PlaylistStatus.SAVING	&& playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))

			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

}
