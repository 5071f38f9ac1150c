/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a
 * playlist file and accepts it only if its timestamp is within a maximum age, EXPAND rebuilds the
 * current playlist with tracks from four string-array resources, and COMMIT_SAVE writes the
 * current playlist to a file. Results are shared through the static currentPlaylist, which is set
 * just before each success broadcast. Progress is shared through a status that setStatus keeps in
 * a field and also writes to private shared preferences, so other components can poll it through
 * getStoredStatus and the isExpanding-style helpers. Failures go through broadcastError, which
 * copies the status field into the STATUS extra, so the status must be set before it is called;
 * CANCEL is acted on in onStartCommand on the main thread, while the worker may still be busy.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248031_PlaylistManager extends IntentService {

	//	constants ...

	private static final String		PREFERENCES_FILE_NAME					= "com.garrotro.bonjovi.Audio248031.PlaylistManager";

	/**
	 * Single key under which setStatus stores the enum name and getStoredStatus reads it back.
	 */
	private static final String		STATUS_PREFERENCES_KEY					= "STATUS";

	//	One day.
	private static final long		DEFAULT_MAX_AGE_MILLISECS				= 86400000L;

	//	broadcasts ...

	private static final String		BROADCAST_ACTION_PLAYLIST_LOADED		= "com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String		BROADCAST_ACTION_PLAYLIST_NOT_LOADED	= "com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String		BROADCAST_ACTION_PLAYLIST_SAVED			= "com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String		BROADCAST_ACTION_PLAYLIST_EXPANDED		= "com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent for every failure and cancellation; it always carries STATUS, and FILENAME and
	 * PLAYLIST_ID only when they are non-null.
	 */
	private static final String		BROADCAST_ACTION_ERROR					= "com.garrotro.bonjovi.Audio248031.PlaylistManager.broadcast.ERROR";

	//	actions ...

	private static final String		ACTION_LOAD								= "com.garrotro.bonjovi.Audio248031.PlaylistManager.action.LOAD";

	/**
	 * Its string value ends in SAVE; it saves whatever currentPlaylist holds, not a playlist
	 * carried in the intent.
	 */
	private static final String		ACTION_COMMIT_SAVE						= "com.garrotro.bonjovi.Audio248031.PlaylistManager.action.SAVE";

	private static final String		ACTION_EXPAND							= "com.garrotro.bonjovi.Audio248031.PlaylistManager.action.EXPAND";

	/**
	 * Handled in onStartCommand before queueing, so it can reach work already running on the
	 * worker thread.
	 */
	private static final String		ACTION_CANCEL							= "com.garrotro.bonjovi.Audio248031.PlaylistManager.action.CANCEL";

	//	extra keys ...

	private static final String		EXTRA_KEY_FILENAME						= "com.garrotro.bonjovi.PlaylistManager.extra.FILENAME";

	/**
	 * Read as a long; when it is absent the one-day default applies, and a value of 0 or less
	 * turns the age check off.
	 */
	private static final String		EXTRA_KEY_MAX_AGE_MILLISECS				= "com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String		EXTRA_KEY_PLAYLIST_ID					= "com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Honoured only for EXPAND, and only when the FILENAME extra is not the empty string.
	 */
	private static final String		EXTRA_KEY_SAVE_AFTER_EXPANDING			= "com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String		EXTRA_KEY_STATUS						= "com.garrotro.bonjovi.PlaylistManager.extra.STATUS";

	/**
	 * The four RES_ID extras name string-array resources that EXPAND reads together; a missing
	 * extra is read as id 0.
	 */
	private static final String		EXTRA_KEY_FILES_RES_ID					= "com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID";

	private static final String		EXTRA_KEY_TITLES_RES_ID					= "com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID";

	private static final String		EXTRA_KEY_DESCRIPTIONS_RES_ID			= "com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String		EXTRA_KEY_TRACK_TYPES_RES_ID			= "com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	//	state ...

	private volatile Playlist.PlaylistLoader	playlistFile				= null;

	/**
	 * Builder of the latest EXPAND, kept in a field so the main thread can cancel it; it stays set
	 * after the build, so a later LOAD also checks it for cancellation.
	 */
	private volatile Playlist.PlaylistBuilder				playlistExpander			= null;

	/**
	 * Written on the main thread and read on the worker, hence volatile; nothing here resets it,
	 * so after a CANCEL each later LOAD, and each EXPAND with a current playlist, in this instance
	 * reports cancellation.
	 */
	private volatile boolean			cancelled								= false;

	/**
	 * Static, so it outlives this service instance and is shared with callers in the same process
	 * through getCurrentPlaylist.
	 */
	private static Playlist				currentPlaylist							= null;

	//	life cycle ...

	public Audio248031_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( Audio248031_PlaylistManager.class.getSimpleName() );
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// status stays SAVING from the COMMIT_SAVE step and inside savePlaylist until SAVED or
		// ERROR_SAVING is written, and only then is the loader left untouched here.
		if( status != PlaylistStatus.SAVING )
		{
			if( playlistFile != null &&
				( playlistFile.isPending() || playlistFile.isRunning() ) )
			{
				// Don't interrupt a save in progress; cancel any other operation.

				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Unlike the loader, the builder is cancelled here whatever the status.
		if( playlistExpander != null &&
			( playlistExpander.isPending() || playlistExpander.isRunning() ) )
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
		// onHandleIntent is busy with earlier work.
		if( intent != null &&
			ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;

			// Only a loader or builder already created can be marked; work that has not started
			// yet sees the cancelled flag instead.
			if( playlistFile != null )
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if( playlistExpander != null )
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			if( ACTION_LOAD.equals( action ) )
			{
				// Written before any check so pollers using isLoadingOrExpanding see LOADING while
				// the file is read.
				setStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( EXTRA_KEY_FILENAME );

				long maxAgeMilliSecs = intent.getLongExtra( EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );

				// A null filename gives an ERROR broadcast with no FILENAME extra, while an empty
				// one is included.
				if( filename == null ||
					"".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					// Returns null for a stale, missing or unreadable file and leaves the reason
					// in status.
					final Playlist	playlist	= loadPlaylist( filename, maxAgeMilliSecs );

					// Cancellation is tested before the result, so a playlist that loaded fully is
					// dropped if CANCEL arrived meanwhile; a builder left cancelled by an earlier
					// EXPAND also counts.
					if( cancelled ||
						( playlistFile != null &&
						  playlistFile.isCancelled() ) ||
						( playlistExpander != null &&
						  playlistExpander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( playlist != null )
					{
						if( playlist != null )
						{
							Intent	broadcast = new Intent();

							broadcast.setAction( BROADCAST_ACTION_PLAYLIST_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// Set before sendBroadcast so a receiver calling getCurrentPlaylist
							// sees the new playlist; status is left at FRESH from loadPlaylist.
							setCurrentPlaylist( playlist );
							broadcast.putExtra( EXTRA_KEY_FILENAME, filename );
							sendBroadcast( broadcast );
						}
					}
					else
					{
						// The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It is ERROR_LOADING also if open() failed without throwing.
						Intent	broadcast = new Intent();

						broadcast.setAction( BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						broadcast.putExtra( EXTRA_KEY_STATUS, status.name() );
						broadcast.putExtra( EXTRA_KEY_FILENAME, filename );
						sendBroadcast( broadcast );
					}
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = null;

				// The static is read once, so the whole expansion works from one playlist even if
				// another thread replaces it meanwhile.
				Playlist original = currentPlaylist;

				if( original != null )
				{
					// Kept so the error broadcasts below name the playlist that was being
					// expanded.
					final String		playlistID						= original.id;

					// All four extras must be supplied: id 0 is not a valid resource, and
					// getStringArray throws Resources.NotFoundException for it.
					final int			filesResID						= intent.getIntExtra( EXTRA_KEY_FILES_RES_ID, 0 );
					final int			titlesResID						= intent.getIntExtra( EXTRA_KEY_TITLES_RES_ID, 0 );
					final int			descriptionsResID				= intent.getIntExtra( EXTRA_KEY_DESCRIPTIONS_RES_ID, 0 );
					final int			trackTypesResID					= intent.getIntExtra( EXTRA_KEY_TRACK_TYPES_RES_ID, 0 );

					final String		filename						= intent.getStringExtra( EXTRA_KEY_FILENAME );

					// "".equals(null) is false, so a missing FILENAME still enables saving here;
					// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
					final boolean		saveAfterExpanding				= !"".equals( filename ) &&
																		  intent.getBooleanExtra( EXTRA_KEY_SAVE_AFTER_EXPANDING, false );

					// Checked only before building; a CANCEL that arrives during the build is seen
					// through the builder's isCancelled below.
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, original.id );

						playlist = null;

						return;
					}
					else if( original != null )
					{
						final Resources r = getResources();

						if( r != null )
						{
							// The new playlist keeps the original id and name, its tracks come
							// only from the resource arrays, and four metadata fields are copied
							// below.
							playlistExpander = new Playlist.PlaylistBuilder( original.id, original.name );

							if( playlistExpander != null )
							{

								final String[]	files			= r.getStringArray( filesResID );
								final String[]	titles			= r.getStringArray( titlesResID );
								final String[]	descriptions	= r.getStringArray( descriptionsResID );
								final String[]	trackTypes		= r.getStringArray( trackTypesResID );

								final Playlist.PlaylistBuilder	builder	= playlistExpander;

								builder.author		= original.author;
								builder.link		= original.link;
								builder.description	= original.description;
								builder.artwork		= original.artwork;

								playlist = builder
								.addTracks( files, titles, descriptions, trackTypes )
								.build();
							}
						}
					}

					// A cancelled builder takes priority over a built playlist, so a result
					// finished after CANCEL is discarded.
					if( playlistExpander != null &&
						playlistExpander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistID );
					}
					else if( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );

						if( playlist != null )
						{
							Intent	broadcast = new Intent();

							broadcast.setAction( BROADCAST_ACTION_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaces the shared playlist before the broadcast, as LOAD does.
							setCurrentPlaylist( playlist );
							broadcast.putExtra( EXTRA_KEY_PLAYLIST_ID, playlist.id );
							sendBroadcast( broadcast );
						}

						// Saving runs in the same worker pass after EXPANDED is broadcast, so
						// listeners receive EXPANDED first and then SAVED or ERROR.
						if( saveAfterExpanding )
						{
							savePlaylist( playlist, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistID );
					}
				}
				else
				{
					// With no current playlist there is nothing to expand; the error carries
					// neither filename nor id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_COMMIT_SAVE.equals( action ) )
			{
				// Set before savePlaylist so onDestroy leaves the loader running; savePlaylist
				// sets it again.
				setStatus( PlaylistStatus.SAVING );

				final String filename = intent.getStringExtra( EXTRA_KEY_FILENAME );

				// If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist( currentPlaylist, filename );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				//	Cancelling is handled in onStartCommand().
			}
		}
	}

	//	state management methods ...

	static void setCurrentPlaylist( Playlist playlist )
	{
		Audio248031_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio248031_PlaylistManager.currentPlaylist;
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sets the current status and stores it in the shared preferences.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		// The field feeds onDestroy and broadcastError; the preference copy is what
		// getStoredStatus reads from other components.
		status = newStatus;

		final SharedPreferences preferences = getSharedPreferences( PREFERENCES_FILE_NAME, MODE_PRIVATE );

		if( preferences != null )
		{
			final SharedPreferences.Editor editor	= preferences.edit();

			if( editor != null )
			{
				editor.putString( STATUS_PREFERENCES_KEY, newStatus.name() );
				// commit writes synchronously, so the stored value is in place before the caller's
				// next step, such as a broadcast whose receiver polls the status.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; otherwise the last value written, which may be a
	 * finished state such as SAVED.
	 */
	static PlaylistStatus getStoredStatus( ContextWrapper c )
	{
		PlaylistStatus	result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = c.getSharedPreferences( PREFERENCES_FILE_NAME, MODE_PRIVATE );

		if( preferences != null &&
			preferences.contains( STATUS_PREFERENCES_KEY ) )
		{
			// valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(
							preferences.getString( STATUS_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name() ) );
		}

		return result;
	}

	//	playlist management methods ...

	/**
	 * Loads the playlist unless it is older than maxAgeMilliSecs (a value of 0 or less means no limit).
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
	{
		Playlist	result	= null;

		// Stored in the field so onStartCommand and onDestroy can mark the read cancelled from the
		// main thread.
		playlistFile = new Playlist.PlaylistLoader();

		if( playlistFile != null )
		{
			try
			{
				// Taken before load, so time spent reading is not counted in the age.
				final long currentTimeMillis	= System.currentTimeMillis();

				playlistFile.load( this, filename );

				if( !playlistFile.isCancelled() &&
					!playlistFile.hasFailed() )
				{
					// Example: a file stamped one hour earlier gives 3600000, within the one-day
					// default of 86400000, so it is FRESH; a timestamp later than now gives a
					// negative age and is STALE unless the limit is off.
					final long	cacheAge	= currentTimeMillis - playlistFile.timestamp;

					if( maxAgeMilliSecs <= 0 ||
						( cacheAge >= 0 &&
						  cacheAge <= maxAgeMilliSecs ) )
					{
						result = playlistFile.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
					else
					{
						setStatus( PlaylistStatus.STALE );
					}
				}
				else if( !playlistFile.isCancelled() )
				{
					// Reached when the load failed without being cancelled; a cancelled load sets
					// no status here and the caller turns it into CANCELLED_LOADING.
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch( FileNotFoundException e )
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND separately.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return result;
	}


	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING.
		if( playlist != null &&
			filename != null &&
			!"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );

			// Replaces the field, so onDestroy and CANCEL now act on this save loader rather than
			// the one from the last load.
			playlistFile = new Playlist.PlaylistLoader( playlist );

			if( playlistFile == null )
			{
				return;
			}

			try
			{
				// SAVED and its broadcast follow only if save returns without throwing.
				playlistFile.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				final Intent broadcast = new Intent();

				broadcast.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( EXTRA_KEY_FILENAME, filename );
				sendBroadcast( broadcast );

				//	Return rather than fall into error code below ...

				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}

		//	IF WE GET HERE, THERE WAS AN ERROR!

		setStatus( PlaylistStatus.ERROR_SAVING );
		// Reports ERROR_SAVING with the filename when it is non-null.
		broadcastError( filename, null );
	}

	private void broadcastError( String filename, String playlistID )
	{
		final Intent	broadcast	= new Intent();

		broadcast.setAction( BROADCAST_ACTION_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// Taken from the field, which is why every caller sets the status first.
		broadcast.putExtra( EXTRA_KEY_STATUS, status.name() );
		if( filename != null )
		{
			broadcast.putExtra( EXTRA_KEY_FILENAME, filename );
		}

		if( playlistID != null )
		{
			broadcast.putExtra( EXTRA_KEY_PLAYLIST_ID, playlistID );
		}

		sendBroadcast( broadcast );
	}

	//	convenience methods, querying current state ..

	static boolean isExpanding( ContextWrapper c )
	{
		// Reads preferences rather than the field, so it works from any component with a
		// ContextWrapper, even when no service instance exists.
		final PlaylistStatus status = getStoredStatus( c );

		return( status == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding( ContextWrapper c )
	{
		final PlaylistStatus	status	= getStoredStatus( c );

		return( status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper c )
	{
		final PlaylistStatus	status	= getStoredStatus( c );

		return( status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING );
	}

}		//	Class: Audio248031_PlaylistManager
