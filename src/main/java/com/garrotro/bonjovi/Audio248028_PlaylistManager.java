/*
 * Runs a background queue that loads, expands and saves one shared playlist, held in a static
 * field, and reports each outcome as a broadcast intent. Every step passes its state through
 * setStatus, which keeps it in a field and also writes it to SharedPreferences, so the static
 * getStatus and is* helpers can read it from any context without reaching the service.
 * onHandleIntent runs the LOAD, EXPAND and SAVE actions one at a time on a worker thread. CANCEL
 * is caught in onStartCommand on the main thread, which flags the loader or builder the worker is
 * using. EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist and can save
 * the result right after.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio248028_PlaylistManager extends IntentService {
   /**
    * Shared by all instances; replaced only after a successful load or expand, and read by SAVE
    * and EXPAND.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Set only by a CANCEL in onStartCommand and never reset in this class, so after a cancel every
    * later LOAD or EXPAND in the same instance reports a cancelled status.
    */
   private volatile boolean cancelled;
   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
    * on the main thread to cancel the running work.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistBuilder playlistExpander;
   private volatile PlaylistStatus status;

   public Audio248028_PlaylistManager() {
      super("Audio248028_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns null when the file is stale, missing, unreadable, cancelled or failed. After a cancel
    * the status is not changed here and stays as the caller set it; a failure sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      // A new loader for each call, stored in the field so a CANCEL arriving during load() flags
      // this loader and not an older one.
      this.playlistLoader = new Playlist.PlaylistLoader();
      if(this.playlistLoader != null) {
         try {
            // The time is taken before loading, so age is measured from when the request started.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
               long age = now - this.playlistLoader.timestamp;
               // A maxAgeMillis of zero or less turns the age check off. With the default 86400000
               // and a timestamp 25 hours old, age is 90000000, which is over the limit, so the
               // result is STALE. A timestamp in the future gives a negative age, which is also
               // STALE.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.playlistLoader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
            } else if(this.playlistLoader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The preferences name and the STATUS key must match the ones setStatus writes.
      SharedPreferences preferences = wrapper.getSharedPreferences("com.garrotro.bonjovi.Audio248028.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         // Enum valueOf throws IllegalArgumentException if the stored text is not a constant name.
         // A missing key leaves the result UNKNOWN.
         status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      // A null playlist, or a null or empty fileName, skips saving and falls through to
      // ERROR_SAVING below.
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         // While the status is SAVING, onDestroy leaves the loader uncancelled so the write can
         // finish.
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if(this.playlistLoader == null) {
            return;
         }

         try {
            this.playlistLoader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(broadcast);
            // Returning here keeps a successful save from reaching the error status and error
            // broadcast below.
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.garrotro.bonjovi.Audio248028.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            // commit writes synchronously, so getStatus callers see the new value as soon as this
            // returns.
            editor.commit();
         }
      }

   }

   private void broadcastError(String fileName, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory("android.intent.category.DEFAULT");
      // Reads the status field when the broadcast is sent, so callers must call setStatus before
      // this.
      broadcast.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         broadcast.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         broadcast.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(broadcast);
   }

   /**
    * Like the two helpers below, this reads the persisted status, so it reflects the last step
    * recorded by any instance.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(getStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      boolean result;
      if(status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus status = getStatus(wrapper);
      boolean result;
      if(status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public void onCreate() {
      super.onCreate();
   }

   public void onDestroy() {
      // The loader's state is set directly instead of calling a cancel method. Skipping this
      // during SAVING lets a save in progress finish.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.garrotro.bonjovi.Audio248028.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.garrotro.bonjovi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
               // Any cancellation (the flag, the loader or the builder) overrides a loaded result,
               // so a playlist read just before a cancel is dropped.
               if(this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               } else if(loaded != null) {
                  if(loaded != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     // The static playlist is replaced before the broadcast, so a receiver that
                     // calls getCurrentPlaylist gets the new one.
                     currentPlaylist = loaded;
                     broadcast.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(broadcast);
                  }
               } else {
                  // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  broadcast.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME", fileName);
                  this.sendBroadcast(broadcast);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.garrotro.bonjovi.Audio248028.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy so the rest of the expansion uses one playlist even if the static
            // field changes.
            Playlist current = currentPlaylist;
            Playlist expanded;
            if(current != null) {
               String playlistId = current.id;
               // The four resource ids name parallel string arrays and are passed to addTracks in
               // this order.
               int filesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.garrotro.bonjovi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // A null fileName passes this check, so a save can be requested without a name.
               // savePlaylist then reports ERROR_SAVING.
               if(!"".equals(fileName)) {
                  boolean saveRequested = intent.getBooleanExtra("com.garrotro.bonjovi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  if(saveRequested) {
                     saveAfterExpanding = true;
                  }
               }

               // A cancel that arrived before the build starts ends the intent here and leaves the
               // current playlist unchanged.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  expanded = null;
                  return;
               } else {
                  if(current != null) {
                     Resources resources = this.getResources();
                     if(resources != null) {
                        this.playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
                        if(this.playlistExpander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistBuilder builder = this.playlistExpander;
                           // Copies the current playlist's metadata so the expanded playlist keeps
                           // it.
                           builder.name = current.name;
                           builder.author = current.author;
                           builder.description = current.description;
                           builder.comment = current.comment;
                           expanded = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               }

               // A cancel made while the builder ran wins over any result, and the expanded
               // playlist is dropped.
               if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(expanded != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction("com.garrotro.bonjovi.Audio248028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = expanded;
                     broadcast.putExtra("com.garrotro.bonjovi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.sendBroadcast(broadcast);
                  }

                  // The save runs after the EXPANDED broadcast, so the status moves on from
                  // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               // Reached when no playlist has been loaded or set, so the error broadcast carries
               // no playlist id.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.garrotro.bonjovi.Audio248028.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A null current playlist or a missing FILENAME extra ends in ERROR_SAVING inside
            // savePlaylist.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.garrotro.bonjovi.PlaylistManager.extra.FILENAME"));
         } else if("com.garrotro.bonjovi.Audio248028.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }

   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      // Handled here on the main thread because intents reach onHandleIntent in order, so a CANCEL
      // queued there would only run after the work it is meant to stop.
      if(intent != null && "com.garrotro.bonjovi.Audio248028.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         // stopSelf asks the service to stop; onDestroy then repeats the loader and builder cancel
         // checks.
         this.stopSelf();
      }

      // The CANCEL intent is still passed to super, so it is queued and reaches onHandleIntent,
      // which does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
