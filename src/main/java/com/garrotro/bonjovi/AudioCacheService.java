/*
 * Keeps a map of cached audio files keyed by URI and runs it as an Android service that can be
 * both bound and started. Downloads, cache saving and cache loading are handed to separate
 * services through intents, and three inner receivers catch the broadcasts that report their
 * results. Status changes in the map pass through a relay listener, which rebroadcasts them and
 * forwards them to one client listener. Switching to another cache file goes through queueFile:
 * the current file is saved first, the new name waits in pendingFile, and the load starts once the
 * save ends in any way. savingFile and loadingFile hold the name of the job in flight, so replies
 * for other names are ignored.
 */
package com.garrotro.bonjovi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * loadedFile names the cache file whose map is in memory and is set only when a load reply
     * arrives; pendingFile names a file to load after the current save ends. An empty string means
     * none.
     */
    private String loadedFile = "", pendingFile = "";
    /**
     * Every store call delegates to this map. The loader's reply replaces it, and onDestroy sets
     * it to null, so the delegating methods check for null first.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * The single client listener; setListener replaces it rather than adding another.
     */
    private CacheStatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the save in flight. saveCache skips a request with the same name, and the saver
     * receiver matches replies against it.
     */
    private String savingFile;
    private boolean loading;
    /**
     * Name of the load in flight, used the same way for loadCache and the loader receiver.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a missing map or the shared EMPTY map with a fresh one, so store calls have a
        // map of their own to write into.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // The relay listener. It must be installed again on any map the loader supplies, because a
        // replaced map keeps this one.
        cache.setListener(new CacheStatusListener() {
            @Override
            public void onStatusChanged(String fileUri, CacheItem.CacheItemStatus status) {
                broadcastStatusChange(fileUri, status);
                if (listener != null)
                    listener.onStatusChanged(fileUri, status);
            }
        });
        // Registers the receiver for FileDownloader results only if none is registered yet;
        // onDestroy unregisters it and clears the field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garrotro.bonjovi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garrotro.bonjovi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garrotro.bonjovi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        // Registers the receiver for the saver's three outcomes and starts with no save recorded.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garrotro.bonjovi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garrotro.bonjovi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }
        // Registers the receiver for the loader's three outcomes and starts with no load recorded.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garrotro.bonjovi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garrotro.bonjovi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garrotro.bonjovi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 registerReceiver accepts an export flag; RECEIVER_NOT_EXPORTED keeps other
        // apps from delivering broadcasts to these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so this instance does not handle
        // that save's reply.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Must run before cache is set to null, because saveCache needs the map to put in the
        // intent. If nothing was ever loaded, loadedFile is "" and no save happens.
        saveCache(loadedFile);
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only make sure the service is running. An action that matches no
        // branch does nothing.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // No action needed
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty file name falls back to CACHE_FILENAME, for both save and load.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0)
                fileName = CACHE_FILENAME;
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0)
                fileName = CACHE_FILENAME;
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // No action needed
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
            // overwrite and autoPlay default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(fileUri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fileUri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until another start request arrives.
        return Service.START_NOT_STICKY;
    }

    private void saveCache(String fileName) {
        // Skips an empty name, a missing map, or a save already running under the same name. A
        // different name starts a second save and replaces savingFile, so only the newer save's
        // reply is matched.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            // The map travels as a parcelable extra, which requires the store to be an
            // AudioCacheMap; that holds for the default map and for every map the loader returns.
            i.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            i.putExtra(EXTRA_FILENAME, fileName);

            saving = true;
            savingFile = fileName;

            startService(i);
        }
    }

    void loadCache(String fileName) {
        // Uses the same guard as saveCache, keyed on loadingFile. loadedFile does not change until
        // the LOADED reply arrives.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFile)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra(EXTRA_FILENAME, fileName);

            loading = true;
            loadingFile = fileName;

            startService(i);
            // Clears pendingFile when it names the file now loading, so the saver receiver does
            // not start the same load again.
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Loads the given cache file. If another cache file is loaded, it is saved first and the load
     * is pended; if the same file is already loaded, pending actions are cancelled.
     * @param fileName a file name
     */
    public void queueFile(String fileName) {
        // Example: with "a.dat" loaded, queueFile("b.dat") sets pendingFile to "b.dat" and saves
        // "a.dat"; the saver reply then loads "b.dat". Calling queueFile("a.dat") before that
        // reply clears the pending load, and the save still runs. With nothing loaded, the file
        // loads at once without a save. An empty name is ignored.
        if (fileName.length() > 0)
            if (loadedFile != null && loadedFile.length() != 0) {
                // From another file, pend the load, save the current loaded file
                if (!fileName.equals(loadedFile)) {
                    pendingFile = fileName;
                    saveCache(loadedFile);
                } else {
                    // From the same file, cancel pending actions
                    pendingFile = "";
                }
            } else
                loadCache(fileName);
    }

    // <editor-fold defaultstate="collapsed" desc="AudioCache implementation">
    @Override
    public String createFilePath(String fileUri) {
        return cache != null ? cache.createFilePath(fileUri) : "";
    }

    /**
     * Returns true when the file was already on disk or a download request was sent. Returns false
     * for a missing map or URI, or when caching is disabled.
     */
    public boolean download(String fileUri, boolean overwrite, boolean autoPlay) {
        if (cache == null || fileUri == null || fileUri.length() <= 0)
            return false;
        // With overwrite false, the cached mark is checked against the disk; if the file is gone,
        // the method falls through to a fresh download.
        if (!overwrite && cache.isCached(fileUri)) {
            String filePath = cache.getFilePath(fileUri);
            // Double-check that the file truly exists
            File file = new File(filePath);
            if (file.exists()) {
                // Marks the item READY and broadcasts its path and the autoPlay choice, so
                // listeners can use the file at once.
                cache.setStatus(fileUri, CacheItem.CacheItemStatus.READY);
                Intent i = new Intent();
                i.setAction(BROADCAST_ALREADY_IN_CACHE);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, fileUri);
                i.putExtra(EXTRA_TO_PATH, filePath);
                i.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(i);
                return true;
            }
        }
        // The caching preference is checked only after the already-cached path, so files already
        // on disk are still served while caching is off.
        if (!CachePreferences.isCachingEnabled())
            return false;

        // The item is QUEUED until the downloader's DOWNLOADING broadcast moves it on in
        // FileDownloaderReceiver.
        cache.setStatus(fileUri, CacheItem.CacheItemStatus.QUEUED);

        // Creates the cache directory and any missing parents before the downloader writes into
        // it.
        File outFile = new File(cache.getCacheDirPath());
        outFile.mkdirs();

        // A new path is generated and stored for the URI on every download request, including
        // overwrites.
        String filePath = cache.createFilePath(fileUri);
        cache.setFilePath(fileUri, filePath);

        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra(EXTRA_FROM_URI, fileUri);
        i.putExtra(EXTRA_TO_PATH, cache.getFilePath(fileUri));
        i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        i.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
        i.putExtra(EXTRA_AUTOPLAY, autoPlay);

        startService(i);

        return true;
    }

    @Override
    public String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public String getFileName(String fileUri) {
        return cache != null ? cache.getFileName(fileUri) : "";
    }

    @Override
    public String getFilePath(String fileUri) {
        return cache != null ? cache.getFilePath(fileUri) : "";
    }

    @Override
    public CacheItem getItem(String fileUri) {
        return cache != null ? cache.getItem(fileUri) : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheItemStatus getStatus(String fileUri) {
        return cache != null ? cache.getStatus(fileUri) :
                CacheItem.CacheItemStatus.NONE;
    }

    @Override
    public boolean isCached(String fileUri) {
        return cache != null && cache.isCached(fileUri);
    }

    @Override
    public boolean contains(String fileUri) {
        return cache != null && cache.contains(fileUri);
    }

    @Override
    public void setFilePath(String fileUri, String filePath) {
        if (cache != null)
            cache.setFilePath(fileUri, filePath);
    }

    @Override
    public void setFlag(String fileUri, boolean newFlag) {
        if (cache != null)
            cache.setFlag(fileUri, newFlag);
    }

    @Override
    public void setItemStatus(String fileUri, int duration, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setItemStatus(fileUri, duration, status);
    }

    @Override
    public void setStatus(String fileUri, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setStatus(fileUri, status);
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        // The client listener is kept here instead of on the map, because the map's listener slot
        // holds the relay that calls this one.
        this.listener = listener;
    }

    @Override
    public void setPosition(String fileUri, int position) {
        if (cache != null)
            cache.setPosition(fileUri, position);
    }
    // </editor-fold>

    public void cancelDownload(String fileUri) {
        // Continues only when the item's status is DOWNLOADING; queued items and items in any
        // other state return without sending anything.
        if (cache == null || fileUri == null || fileUri.length() <= 0)
            return;
        CacheItem.CacheItemStatus status = cache.getStatus(fileUri);
        if (status == CacheItem.CacheItemStatus.QUEUED ||
                status != CacheItem.CacheItemStatus.DOWNLOADING)
            return;

        // The cancel request goes to FileDownloader as an action. The resulting status change
        // arrives later through the CANCELLED broadcast.
        Intent i = new Intent("com.garrotro.bonjovi.FileDownloader.action.CANCEL", null, getApplicationContext(),
                FileDownloader.class);
        i.putExtra(EXTRA_FROM_URI, fileUri);
        startService(i);
    }

    public boolean deleteCachedFile(final String fileUri) {
        // Returns false for a missing map or URI, when caching is off, or when the item is not
        // cached. Otherwise it returns true, even though a started deletion reports its outcome
        // later by broadcast.
        if (cache == null || fileUri == null || fileUri.length() <= 0 ||
                !CachePreferences.isCachingEnabled() || !cache.isCached(fileUri))
            return false;
        final String filePath = cache.getFilePath(fileUri);
        // An item with no stored path returns true and is left unchanged.
        if (filePath == null || filePath.length() <= 0)
            return true;

        // Now check that the file actually exists
        final File file = new File(filePath);
        // If the file is already gone, the item is cleared and marked READY at once, and no
        // DELETED broadcast is sent.
        if (!file.exists()) {
            cache.setFlag(fileUri, false);
            cache.setStatus(fileUri, CacheItem.CacheItemStatus.READY);
            return true;
        }
        // If so, delete it
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.OnDeleteListener() {
            @Override
            public void onDeleted(boolean success) {
                if (success) {
                    cache.setFlag(fileUri, false);
                    cache.setStatus(fileUri, CacheItem.CacheItemStatus.READY);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_DELETED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FROM_URI, fileUri);
                    i.putExtra(EXTRA_TO_PATH, filePath);
                    sendBroadcast(i);
                } else {
                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ERROR);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    i.putExtra(EXTRA_FILE, fileUri);
                    sendBroadcast(i);
                }
            }
        });
        task.execute(filePath);
        return true;
    }

    /**
     * The status is sent as the enum constant's name string, under EXTRA_STATUS, with the URI
     * under EXTRA_FILE.
     */
    void broadcastStatusChange(String fileUri, CacheItem.CacheItemStatus status) {
        Intent i = new Intent();
        i.setAction(BROADCAST_STATUS_CHANGE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILE, fileUri);
        sendBroadcast(i);
    }

    /**
     * A generic error broadcast with no message and an empty file extra, used when a reply carries
     * no detail.
     */
    void broadcastError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        sendBroadcast(i);
    }

    void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(i);
    }

    /**
     * The default cache file name for SAVE_CACHE and LOAD_CACHE intents that give no file name.
     */
    public static final String CACHE_FILENAME = "com.garrotro.bonjovi_cache.dat";

    // <editor-fold defaultstate="collapsed" desc="Custom parameters">
    public static final String
            ACTION_START = "com.garrotro.bonjovi.AudioCache.action.START",
            ACTION_SAVE_CACHE = "com.garrotro.bonjovi.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE = "com.garrotro.bonjovi.AudioCache.action.LOAD_CACHE",
            ACTION_SET_ITEM = "com.garrotro.bonjovi.AudioCache.action.SET_ITEM",
            ACTION_DOWNLOAD = "com.garrotro.bonjovi.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.garrotro.bonjovi.AudioCache.action.DELETE",
            EXTRA_FROM_URI = "com.garrotro.bonjovi.extra.FROM_URI",
            EXTRA_ACCEPT_HEADER = "com.garrotro.bonjovi.extra.ACCEPT_HEADER",
            EXTRA_FILENAME = "com.garrotro.bonjovi.extra.FILENAME",
            EXTRA_TO_PATH = "com.garrotro.bonjovi.extra.TO_PATH",
            BROADCAST_CANCELLED = "com.garrotro.bonjovi.AudioCache.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.garrotro.bonjovi.AudioCache.broadcast.ERROR",
            BROADCAST_LOADED = "com.garrotro.bonjovi.AudioCache.broadcast.LOADED",
            BROADCAST_SAVED = "com.garrotro.bonjovi.AudioCache.broadcast.SAVED",
            BROADCAST_DOWNLOADING = "com.garrotro.bonjovi.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED = "com.garrotro.bonjovi.AudioCache.broadcast.DOWNLOADED",
            EXTRA_AUDIO_CACHE = "com.garrotro.bonjovi.extra.AUDIO_CACHE",
            EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garrotro.bonjovi.extra.UNACCEPTABLE_MIME_TYPES",
            EXTRA_OVERWRITE = "com.garrotro.bonjovi.extra.OVERWRITE",
            BROADCAST_ALREADY_IN_CACHE = "com.garrotro.bonjovi.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_DELETED = "com.garrotro.bonjovi.AudioCache.broadcast.DELETED",
            EXTRA_AUTOPLAY = "com.garrotro.bonjovi.extra.AUTOPLAY",
            EXTRA_ERROR_MESSAGE = "com.garrotro.bonjovi.extra.ERROR_MESSAGE",
            BROADCAST_STATUS_CHANGE = "com.garrotro.bonjovi.AudioCache.broadcast.STATUS_CHANGE",
            EXTRA_STATUS = "com.garrotro.bonjovi.extra.STATUS",
            EXTRA_FILE = "com.garrotro.bonjovi.extra.FILE";
    // </editor-fold>

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Maps downloader broadcasts to item statuses. Each branch ignores URIs absent from the
         * current map, such as items from a map that a load has replaced.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrotro.bonjovi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                // cache is used without a null check; onDestroy unregisters this receiver before
                // clearing the map.
                if (fileUri == null || fileUri.length() <= 0 || !cache.contains(fileUri))
                    return;
                final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setStatus(fileUri, CacheItem.CacheItemStatus.DOWNLOADING);
                Intent i = new Intent();
                i.setAction(BROADCAST_DOWNLOADING);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, fileUri);
                i.putExtra(EXTRA_TO_PATH, filePath);
                sendBroadcast(i);
            }
            if ("com.garrotro.bonjovi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri == null || fileUri.length() <= 0 ||
                        !cache.contains(fileUri))
                    return;
                final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                // Marks the item cached and DOWNLOADED, then rebroadcasts under this service's
                // action with the autoPlay value the downloader returned.
                cache.setFlag(fileUri, true);
                cache.setStatus(fileUri, CacheItem.CacheItemStatus.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                Intent i = new Intent();
                i.setAction(BROADCAST_DOWNLOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FROM_URI, fileUri);
                i.putExtra(EXTRA_TO_PATH, filePath);
                i.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(i);
            } else if ("com.garrotro.bonjovi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri == null || fileUri.length() <= 0 ||
                        !cache.contains(fileUri))
                    return;
                cache.setStatus(fileUri, CacheItem.CacheItemStatus.CANCELLED);
            } else if ("com.garrotro.bonjovi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri == null || fileUri.length() <= 0 ||
                        !cache.contains(fileUri))
                    return;
                cache.setStatus(fileUri, CacheItem.CacheItemStatus.ERROR);
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A downloader message is forwarded with the URI; without one, the generic error
                // broadcast is sent instead.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_ERROR);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    i.putExtra(EXTRA_FILE, fileUri);
                    sendBroadcast(i);
                } else
                    broadcastError();
            }
        }
    }

    /**
     * Matches save replies against savingFile. All three outcomes clear it and then start any
     * pending load, so a failed or cancelled save still lets a queued file switch proceed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrotro.bonjovi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFile))
                    return;
                Intent i = new Intent();
                i.setAction(BROADCAST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(i);

                saving = false;
                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0) {
                    // loadCache runs before pendingFile is cleared; loadCache itself also clears
                    // pendingFile when the names match.
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.garrotro.bonjovi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFile))
                    return;
                broadcastCancelled(fileName);

                saving = false;
                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.garrotro.bonjovi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFile))
                    return;
                broadcastError();

                saving = false;
                savingFile = "";

                if (pendingFile != null && pendingFile.length() > 0) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Matches load replies against loadingFile. Only LOADED changes loadedFile and the map;
     * CANCELLED and ERROR leave both as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garrotro.bonjovi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(loadingFile))
                    return;
                loadedFile = fileName;
                // The map from the reply replaces the current one wholesale, dropping every
                // unsaved item and status. This is why queueFile saves the loaded file before
                // loading another.
                cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                if (fileName.equals(pendingFile))
                    pendingFile = "";
                // Installs the relay on the new map; the listener set in onCreate stays with the
                // old map.
                cache.setListener(new CacheStatusListener() {
                    @Override public void onStatusChanged(String fileUri, CacheItem.CacheItemStatus status) {
                        broadcastStatusChange(fileUri, status);
                        if (listener != null)
                            listener.onStatusChanged(fileUri, status);
                    }
                });
                Intent i = new Intent();
                i.setAction(BROADCAST_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(i);

                loading = false;
                loadingFile = "";
            } else if ("com.garrotro.bonjovi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(loadingFile))
                    return;
                // Reports the cancelled load by file name and clears the in-flight name, so the
                // same file can be requested again.
                broadcastCancelled(fileName);

                loading = false;
                loadingFile = "";
            } else if ("com.garrotro.bonjovi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(loadingFile))
                    return;
                broadcastError();

                loading = false;
                loadingFile = "";
            }
        }
    }
}
