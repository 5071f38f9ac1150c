/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * and reports each step both as a PlaylistStatus and as broadcasts. The status is kept in an
 * instance field and also committed to a private SharedPreferences file, so other components can
 * poll it through the static getStatus helpers. A static currentPlaylist carries the result of a
 * LOAD or EXPAND into a later EXPAND or SAVE. EXPAND and SAVE therefore need an earlier successful
 * LOAD, EXPAND or setCurrentPlaylist call. CANCEL is intercepted in onStartCommand and raises
 * flags that the worker checks after each long step.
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

public class Audio248010_PlaylistManager extends IntentService {
												
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
	 * it, and onDestroy uses it to spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and nothing in this class clears it. It
	 * therefore holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	
	
	public Audio248010_PlaylistManager() {
		
		super("Audio248010_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. On cancel the
	 * status is left unchanged, so it stays LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long cutOffAge) {
		
		// Checks run in order: a cancelled or failed load returns early, then the age test runs,
		// and only a fresh result is converted with getPlaylist. For example, with cutOffAge
		// 86400000 and a timestamp 90000000 ms before timeNow, age is 90000000, which exceeds
		// cutOffAge, so the result is STALE and null. A timestamp in the future gives a negative
		// age, which is also STALE. A cutOffAge of 0 or below skips the age test.
		Playlist appPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			
			try {
				
				final long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() ||
					playlistStore.hasFailed()) {
					if (playlistStore.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return appPlaylist;
				}
				
				long age = timeNow - playlistStore.timestamp;
				if (cutOffAge > 0 &&
					(age < 0 || age > cutOffAge)) {
					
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
	
	/**
	 * Returns UNKNOWN until setStatus has stored something. setStatus writes only status.name(),
	 * which valueOf accepts; any other string under STATUS would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.garrotro.bonjovi.Audio248010.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS"))
			retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * with an error broadcast. An IOException from save takes the same path after its stack trace
	 * is printed. SAVING is set before playlistStore is replaced, so onDestroy leaves the save
	 * loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null &&
			filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try {
				
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	
	/**
	 * The field is updated before the preferences so that broadcastError sees the new value.
	 * commit writes synchronously before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences("com.garrotro.bonjovi.Audio248010.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * IntentService delivers intents here one at a time, so LOAD, EXPAND and SAVE never overlap
	 * within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if ("com.garrotro.bonjovi.Audio248010.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
				// When the extra is absent, this defaults to 86400000 ms, which is one day (24 ×
				// 60 × 60 × 1000).
				final long maxAgeMillisecs = intent.getLongExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS",
																 86400000L);
				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the null result, because a cancelled load also returns null
					// and must be reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled ||
					    (playlistStore != null && playlistStore.isCancelled()) ||
					    (playlistExpander != null && playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null)
						{
							
							// The STATUS extra tells receivers why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent freshIntent = new Intent();
							freshIntent.setAction("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
							freshIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", status.name());
							freshIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(freshIntent);
						}
						else
							if (playlist != null) {
							
							Intent freshIntent = new Intent();
							freshIntent.setAction("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_LOADED");
							freshIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							freshIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(freshIntent);
						}
				}
			} else
				if ("com.garrotro.bonjovi.Audio248010.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				// Each id defaults to 0 when its extra is absent. All four extras must name
				// string-array resources, since getStringArray throws Resources.NotFoundException
				// for an id that doesn't exist.
				final int filesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
				final boolean save = !"".equals(filename) &&
									 intent.getBooleanExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
															false);
				Playlist playlist = null;
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else
					if (sourcePlaylist == null)
						playlist = null;
					else {
					
					final Resources resources = getResources();
					if (resources == null)
						playlist = null;
					else {

						// The expanded playlist keeps the source id and name and copies its
						// category, author, description and artwork. Its tracks come from the four
						// resource arrays.
						playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
						if (playlistExpander != null) {

							final String [] files = resources.getStringArray(filesResId),
											titles = resources.getStringArray(titlesResId),
											descriptions = resources.getStringArray(descriptionsResId),
											trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.category = sourcePlaylist.category;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.artwork = sourcePlaylist.artwork;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
													   .build();
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else
					if (playlist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {

					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {

						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.garrotro.bonjovi.Audio248010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(expandedIntent);
					}

					if (save)
						savePlaylist(playlist, filename);
				}
			} else
				if ("com.garrotro.bonjovi.Audio248010.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
							 intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME"));
			} else
					if ("com.garrotro.bonjovi.Audio248010.PlaylistManager.action.CANCEL".equals(action)) {

					// Handled via onStartCommand
						}
		}
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
	}


	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy with an earlier intent. The loader is stopped by setting its state directly; the
	 * builder is stopped through cancel(). The CANCEL intent still goes to super and later reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null &&
			"com.garrotro.bonjovi.Audio248010.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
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

	/**
	 * During teardown, a pending or running loader is cancelled unless the status is SAVING, so a
	 * save is not cut short. A pending or running builder is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING &&
			playlistStore != null &&
			(playlistStore.isPending() ||
			 playlistStore.isRunning()))
			
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null &&
			(playlistExpander.isPending() ||
			 playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

											

}
