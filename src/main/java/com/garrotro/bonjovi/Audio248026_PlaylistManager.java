/*
 * Handles playlist requests one at a time on a background worker and reports every outcome by
 * broadcast. A load reads a file through a Playlist.PlaylistLoader, drops it when older than the
 * allowed age, and stores the result in a process-wide static playlist. An expand builds a new
 * playlist from that stored one and four string-array resources, optionally saving it, and a save
 * writes the stored playlist. Each status change is written to private shared preferences, where
 * the static is* queries read it. A cancel is handled in onStartCommand before queuing: it flags
 * the active loader and builder and stops the service.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The worker thread runs queued intents while onStartCommand and onDestroy run on the main thread
 * and use the same fields, which is why those fields are volatile.
 */
public class Audio248026_PlaylistManager extends IntentService
{
	/**
	 * CANCEL takes effect on arrival; LOAD, EXPAND and SAVE are processed in the order received.
	 */
	public static final String ACTION_LOAD = "com.garrotro.bonjovi.Audio248026.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.garrotro.bonjovi.Audio248026.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.garrotro.bonjovi.Audio248026.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.garrotro.bonjovi.Audio248026.PlaylistManager.action.SAVE";
	
	/**
	 * Broadcasts carry the default category; ERROR adds EXTRA_STATUS plus EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID when known.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.garrotro.bonjovi.Audio248026.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.garrotro.bonjovi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras give string-array resource ids consumed by an expand.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.garrotro.bonjovi.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file and key for the persisted status name, shared by setStatus and readStatus.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.garrotro.bonjovi.Audio248026.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Becomes true on a cancel and is never reset, so every later intent on this instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so a cancel or onDestroy can mark them while the worker is blocked in load,
	 * save or build.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Last status in memory; broadcast extras and the checks in onDestroy and after expansion read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by all instances in the process, so the next request finds the playlist left by an
	 * earlier one; only a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * UNKNOWN when no status was stored; a stored name that matches no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS))
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return s;
	}
	
	/**
	 * commit is synchronous, so a receiver reacting to the next broadcast already finds this
	 * status in preferences.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			
			if (edit != null)
			{
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Based on the persisted value, so callers need no service instance and see the last status
	 * written.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	public Audio248026_PlaylistManager()
	{
		super("Audio248026_PlaylistManager");
	}

	/**
	 * Gives back a playlist only when loading succeeded, was not cancelled and the file is within
	 * the age limit; otherwise null. A failed load sets ERROR_LOADING, while a cancelled one sets
	 * nothing here and the caller reports it. A limit of zero or less disables the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilisecs)
	{
		Playlist playlist = null;

		store = new Playlist.PlaylistLoader();

		if (store == null)
		{
			return playlist;
		}

		try
		{
			// Taken before loading, so the age is measured from the start of the request.
			long timeNow = System.currentTimeMillis();

			store.load(this, filename);

			if (store.isCancelled() || store.hasFailed())
			{
				// Cancelled or failed: no playlist is returned
				if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else
			{
				// Reject the file if it is older than the allowed age
				long ageInMilisecs = timeNow - store.timestamp;

				// A negative age, meaning a timestamp ahead of the clock, is rejected too.
				// Example: with a limit of 3,600,000 ms, ages of 3,000,000 pass, 4,000,000 is
				// STALE, and -500 is STALE.
				if (maxAgeInMilisecs > 0 && (ageInMilisecs < 0 || ageInMilisecs > maxAgeInMilisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException ex)
		{
			// FileNotFoundException is caught before its superclass IOException, giving a missing
			// file the separate NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast;
	 * otherwise a new loader wrapping the playlist writes it and PLAYLIST_SAVED is broadcast with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// With SAVING set first, onDestroy will not cancel this loader during the write.
		setStatus(PlaylistStatus.SAVING);
		
		store = new Playlist.PlaylistLoader(playlist);

		if (store == null)
		{
			return;
		}
		
		try
		{
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status field for EXTRA_STATUS, so the caller must set the error status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Skipped while saving so a write can complete; otherwise a running or pending loader, and
		// a running or pending builder, is cancelled.
		if (status != PlaylistStatus.SAVING && store != null)
		{
			if (store.isRunning() || store.isPending())
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// One queued intent per call on the worker thread; null is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms, 24 × 60 × 60 × 1000, computed in int range and
				// widened to long.
				long maxAgeInMiliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// An absent or empty filename fails before any loader is created.
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					final Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeInMiliseconds);
	
					// Any sign of cancellation, from the flag, the loader, or a builder left by an
					// earlier expand, wins over a successful read and gives CANCELLED_LOADING.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							// We loaded the playlist from a local file:
							if (loadedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Storing the playlist before broadcasting lets receivers fetch it
								// with getCurrentPlaylist straight away.
								setCurrentPlaylist(loadedPlaylist);
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Works on the stored static playlist; if there is none it ends right away with
				// ERROR_EXPANDING and no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = getCurrentPlaylist();
				String playlistId = loadedPlaylist == null ? null : loadedPlaylist.id;

				if (loadedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Resource ids not supplied come back as 0.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty name blocks the save, so a null filename with the flag set
					// goes on to savePlaylist and ends as ERROR_SAVING.
					boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived before building is reported immediately with the
					// loaded playlist's id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					}
					else
					{
						if (loadedPlaylist == null)
						{
							// Nothing to expand
						}
						else
						{
							// We have a valid playlist, so now do the expansion
	
							final Resources resources = getResources();
	
							if (resources == null)
							{
								// Without resources nothing is expanded
							}
							else
							{
								// Stored in the field before building so a cancel from
								// onStartCommand can reach it during addTracks or build.
								expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
				
								if (expander == null)
								{
									// Without an expander nothing is expanded
								}
								else
								{
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
				
									// Only id and name go through the constructor; the other
									// metadata is copied here and tracks come solely from the
									// resource arrays.
									expander.description = loadedPlaylist.description;
									expander.category = loadedPlaylist.category;
									expander.author = loadedPlaylist.author;
									expander.language = loadedPlaylist.language;
				
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
	
					// The flag covers a cancel before or during building; the status test stops a
					// second error broadcast when the early cancel branch already sent one.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						if (status != PlaylistStatus.CANCELLED_EXPANDING)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
	
							// We have expanded the playlist:
							if (expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is swapped for the expanded one before
								// broadcasting, and the optional save then writes that playlist.
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(broadcastIntent);
							}
							
							if (saveExpandedPlaylist)
								savePlaylist(expandedPlaylist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and reports a missing current playlist or
				// filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String bundleFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), bundleFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called on the main thread per request before it is queued, which lets a cancel act while
		// the worker is mid-task.
		final String action = intent == null ? null : intent.getAction();

		if (intent != null)
		{
			if (ACTION_CANCEL.equals(action))
			{
				// The loader is cancelled by setting its state and the builder by cancel; the
				// worker checks both after load or build returns.
				cancelled = true;

				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping runs onDestroy and drops intents still waiting in the queue.
				stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
