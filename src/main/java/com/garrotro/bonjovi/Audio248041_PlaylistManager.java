/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread. The playlist is
 * held in one static field shared across service instances, and a status is persisted in shared
 * preferences, which other components query through the static readStatus helpers. Each LOAD,
 * EXPAND or SAVE intent writes a status before its work and another after it, then sends a
 * broadcast that describes the outcome. A CANCEL intent is caught in onStartCommand on the calling
 * thread, where it flags the active loader or builder and stops the service. EXPAND needs a
 * current playlist already set, and it can chain into a save.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248041_PlaylistManager extends IntentService {
	/**
	 * Set by a successful LOAD, a successful EXPAND or setCurrentPlaylist, and read by EXPAND and
	 * SAVE. Because it is static, it outlives each service instance between intents.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Only ever set to true, so once a cancel arrives, later intents on this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status passed to writeStatus. The error and not-loaded broadcasts read it
	 * for their STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Held in fields rather than locals so that onStartCommand and onDestroy, on another thread,
	 * can cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Returns the playlist only when it is fresh; a stale, missing, unreadable, failed or
     * cancelled load returns null. A failed load that throws nothing writes ERROR_LOADING; a
     * cancelled load writes no status here.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMs) {
        Playlist playlist;
        playlist = null;
        // A new loader replaces the field on every load, so a cancel reaches only the load
        // currently running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The time is taken before the read, so the age is measured from the start of the
            	// load.
            	long now = System.currentTimeMillis();
            	loader.load(this, playlistFileName);
            	if (!loader.isCancelled() && !loader.hasFailed()) {
	                long ageMs = now - loader.timestamp;
	                // a non-positive maximum age means the playlist never goes stale
	                boolean playlistIsOldEnough = (maxPlaylistAgeMs > 0) && ((ageMs < 0) || (ageMs > maxPlaylistAgeMs));
	                // With the default maximum of 86,400,000 ms, a playlist stamped 90,000,000 ms
	                // ago gives ageMs 90,000,000, which exceeds the maximum, so it is STALE. A
	                // timestamp in the future gives a negative age, which is also stale.
	                if (playlistIsOldEnough) {
	                	writeStatus(PlaylistStatus.STALE);
	                } else {
	                	playlist = loader.getPlaylist(this);
	    				writeStatus(PlaylistStatus.FRESH);
	                }
            	} else if (loader.hasFailed()) {
            		writeStatus(PlaylistStatus.ERROR_LOADING);
            	}
            } catch (FileNotFoundException exn) {
            	writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exn) {
            	exn.printStackTrace();
            	writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
	/**
	 * Static so that any component can check progress with its own context. It uses the same
	 * preferences file as writeStatus and returns UNKNOWN when nothing is stored. valueOf throws
	 * IllegalArgumentException if the stored name is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		SharedPreferences statusPrefs;
		PlaylistStatus stat;
		
		stat = PlaylistStatus.UNKNOWN;
		
		statusPrefs = ctx.getSharedPreferences("com.garrotro.bonjovi.Audio248041.PlaylistManager", MODE_PRIVATE);
		if ((statusPrefs != null) && statusPrefs.contains("STATUS")) {
			stat = PlaylistStatus.valueOf(
				statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return stat;
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because an expand can end in a save.
	 */
	static boolean isBusyLoading(ContextWrapper ctx) {
		PlaylistStatus stat;
		
		stat = readStatus(ctx);
		
		return 
			(stat == PlaylistStatus.LOADING)
			|| (stat == PlaylistStatus.EXPANDING)
			;
	}
    
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus stat;
		
		stat = readStatus(ctx);
		
		return 
			(stat == PlaylistStatus.SAVING)
			|| (stat == PlaylistStatus.EXPANDING)
			;
	}
	
	/**
	 * A null or empty file name, or a null playlist, fails at once with ERROR_SAVING. Otherwise
	 * the loader field is replaced by one that wraps the playlist, which onDestroy leaves alone
	 * while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
    	if ((playlist == null) || (playlistFileName == null) || ("".equals(playlistFileName))) {
    		writeStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFileName, null);
    	} else {
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if ((loader != null)) {
				try {
					loader.save(this, playlistFileName);
					writeStatus(PlaylistStatus.SAVED);

					// broadcast PLAYLIST_SAVED event
					Intent broadcastIntent;

					broadcastIntent = new Intent();
					broadcastIntent.setAction(
						"com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						"com.garrotro.bonjovi.PlaylistManager.extra.FILENAME",
						playlistFileName);
					sendBroadcast(broadcastIntent);

				} catch (IOException exn) {
					exn.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
    }

    /**
     * The field is updated first so that a broadcast sent next reads the new value. commit writes
     * synchronously, so a readStatus from another component right afterwards sees it. Its boolean
     * result is ignored.
     */
    private void writeStatus(PlaylistStatus stat) {
    	SharedPreferences statusPrefs;
    	SharedPreferences.Editor editor;
    
    	status = stat;
    	
    	statusPrefs = getSharedPreferences("com.garrotro.bonjovi.Audio248041.PlaylistManager", MODE_PRIVATE);
    	if (statusPrefs != null) {
    		editor = statusPrefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", stat.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The STATUS extra comes from the status field, so every caller writes the failure status
     * before calling. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcastIntent;
		
		broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.garrotro.bonjovi.PlaylistManager.extra.STATUS",
			status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra(
				"com.garrotro.bonjovi.PlaylistManager.extra.FILENAME",
				playlistFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
				"com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		sendBroadcast(broadcastIntent);
    }
    
    /**
     * The string names the worker thread. Status starts at UNKNOWN so that onDestroy and
     * broadcastError never dereference null.
     */
    public Audio248041_PlaylistManager() {
        super("Audio248041_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// A loader running while the status is SAVING is not cancelled. The expander is cancelled
    	// whenever it is pending or running.
    	if ((loader != null) && (!status.equals(PlaylistStatus.SAVING))
    		&& (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if (ACTION_LOAD.equals(action)) {
    			writeStatus(PlaylistStatus.LOADING);
    			
    			String playlistFileName;
    			playlistFileName = intent.getStringExtra(
    				"com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
    			
    			long maxPlaylistAgeMs;
    			// The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
    			maxPlaylistAgeMs = intent.getLongExtra(
    				"com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
    			
    			if ((playlistFileName == null) || ("".equals(playlistFileName))) {
    				writeStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(playlistFileName, null);
    			} else {
    				Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMs);

    				// Cancellation is checked before the null result, because a cancelled load
    				// also returns null. An expander left cancelled by an earlier EXPAND on this
    				// instance also makes this load report CANCELLED_LOADING.
    				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    					writeStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(playlistFileName, null);
    				} else if (playlist == null) {
	                    // broadcast PLAYLIST_NOT_LOADED event
	                    Intent notLoadedIntent;
	                    
	                    notLoadedIntent = new Intent();
	                    notLoadedIntent.setAction(
	                        "com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
	                    notLoadedIntent.putExtra(
	                    	"com.garrotro.bonjovi.PlaylistManager.extra.STATUS",
	                    	status.name());
	                    notLoadedIntent.putExtra(
	                    	"com.garrotro.bonjovi.PlaylistManager.extra.FILENAME",
	                    	playlistFileName);
	                    sendBroadcast(notLoadedIntent);
    				} else {
    					if (playlist != null) {
    					    // broadcast PLAYLIST_LOADED event
    					    {
    						    Intent loadedIntent;

    						    loadedIntent = new Intent();
    						    loadedIntent.setAction(
    							    "com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_LOADED");
    						    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						    
    							// The static playlist is replaced before the broadcast goes out,
    							// so receivers that call getCurrentPlaylist see the new one.
    							currentPlaylist = playlist;
    						    loadedIntent.putExtra(
    						    	"com.garrotro.bonjovi.PlaylistManager.extra.FILENAME",
    						    	playlistFileName);
    						    sendBroadcast(loadedIntent);
    					    }
    					}
    				}
    			}
    		}
    		
    		else if (ACTION_EXPAND.equals(action)) {
    			writeStatus(PlaylistStatus.EXPANDING);
    			
    			final Playlist oldPlaylist = Audio248041_PlaylistManager.getCurrentPlaylist();
    			
    			if (oldPlaylist != null) {
	    			final String playlistId = oldPlaylist.id;
	    			
					int titleArrayId;
					int descrArrayId;
					int fileArrayId;
					int trackTypeArrayId;
					// A missing resource id extra defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four ids
					// must be supplied.
					titleArrayId =
						intent.getIntExtra(
							"com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID",
							0);
					descrArrayId =
						intent.getIntExtra(
							"com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					fileArrayId =
						intent.getIntExtra(
							"com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID",
							0);
					trackTypeArrayId =
						intent.getIntExtra(
							"com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
    		        String newPlaylistFileName = intent.getStringExtra(
    		            "com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");

    		        // A null file name passes the empty-string test, so with the flag set,
    		        // savePlaylist is called and reports ERROR_SAVING.
    		        boolean savePlaylistAfterExpanding = !("".equals(newPlaylistFileName))
    					&& intent.getBooleanExtra(
    					"com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    				
					Playlist newPlaylist = null;
					
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources res = getResources();
	    				if (res != null) {
		        			// The builder gets only the old id and name plus the four metadata
		        			// fields copied below. Its tracks come from the four resource arrays.
		        			expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
		        			
		        			if (expander != null) {
		        				final String[] titles = res.getStringArray(titleArrayId);
		    					final String[] descrs = res.getStringArray(descrArrayId);
		    					final String[] files = res.getStringArray(fileArrayId);
		    					final String[] trackTypes = res.getStringArray(trackTypeArrayId);
		    					
		        				expander.description = oldPlaylist.description;
		        				expander.category = oldPlaylist.category;
		        				expander.author = oldPlaylist.author;
		        				expander.version = oldPlaylist.version;
		        				
		        				newPlaylist = 
		        					expander.
		        						addTracks(files, titles, descrs, trackTypes).
		        						build();
		        			}
	    				}
					}
					
					// The status test stops a second CANCELLED_EXPANDING write and broadcast when
					// the early cancelled branch has already sent one.
					if ((expander != null) && expander.isCancelled()
						&& (status != PlaylistStatus.CANCELLED_EXPANDING)) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
	                        // broadcast EXPANDED event
	                        Intent expandedIntent;

	                        expandedIntent = new Intent();
	                        expandedIntent.setAction(
	                            "com.garrotro.bonjovi.Audio248041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
							// The current playlist is swapped before the PLAYLIST_EXPANDED
							// broadcast, so receivers read the expanded playlist.
							Audio248041_PlaylistManager.setCurrentPlaylist(newPlaylist);
	                        expandedIntent.putExtra(
	                        	"com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID",
	                        	newPlaylist.id);
			                sendBroadcast(expandedIntent);
						}
						
						// The save runs after the EXPANDED broadcast. It then moves the status on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(newPlaylist, newPlaylistFileName);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
    			} else {
					// Expanding needs a playlist already loaded or set, so without one the error
					// broadcast carries no id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
    			}
			}
    		
    		else if (ACTION_SAVE.equals(action)) {
    			// savePlaylist writes SAVING again, or writes ERROR_SAVING when no current
    			// playlist or file name is available.
    			writeStatus(PlaylistStatus.SAVING);

				savePlaylist(
					Audio248041_PlaylistManager.getCurrentPlaylist(), 
					intent.getStringExtra(
						"com.garrotro.bonjovi.PlaylistManager.extra.FILENAME"
						));
    			
			}
    		
			else if (ACTION_CANCEL.equals(action)) {
				
			}
    		
    	}
    	
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel takes effect while
    	// onHandleIntent is still busy with earlier work. stopSelf then leads to onDestroy, which
    	// cancels again.
    	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		
    		if (loader != null) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    		if (expander != null) {
    			expander.cancel();
    		}
    		
    		stopSelf();
    	}
    	// The CANCEL intent is still queued by the superclass, and onHandleIntent treats it as a
    	// no-op.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    // Intent fields
    private static final String ACTION_LOAD = "com.garrotro.bonjovi.Audio248041.PlaylistManager.action.LOAD";
    /**
     * Actions dispatched by onHandleIntent. CANCEL is also intercepted in onStartCommand.
     */
    private static final String ACTION_EXPAND = "com.garrotro.bonjovi.Audio248041.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garrotro.bonjovi.Audio248041.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garrotro.bonjovi.Audio248041.PlaylistManager.action.CANCEL";


}
