/*
 * Plays the tracks of a Playlist handed to it through binding, driven by start commands that carry
 * play, pause, stop, next and previous actions. Each track change goes through prepare(), which
 * releases the old MediaPlayer, picks an asset descriptor, a cached file from the bound
 * AudioCacheService or the network address, and prepares asynchronously; onPrepared then starts
 * playback. Every state change passes through setState(), which broadcasts it and, on Playing,
 * restarts the once-a-second position broadcasts. Completion advances the playlist by its repeat
 * mode or stops, and any player error releases the player, moves to Stopped and broadcasts a
 * message.
 */
package com.garrotro.bonjovi;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;

/**
 * Plays a playlist with MediaPlayer: a bundled track from its playlist's assets folder, a remote
 * track from the cache when it is cached there and over HTTP otherwise, and a live stream. The
 * screens bind it to hand it their playlist and start it with its play, pause, stop, next and
 * previous actions; it broadcasts its state, the position, the now-playing text, track changes
 * and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is the starting state and the one that stop() and onError() return to; hasTrack()
     * counts the other three as having a track loaded.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The actions and extras that start commands carry to onStartCommand, and the broadcasts this
     * service sends; broadcast() adds CATEGORY_DEFAULT to each of them.
     */
    static final String ACTION_PLAY = "com.garrotro.bonjovi.audio.action.PLAY",
            ACTION_PAUSE = "com.garrotro.bonjovi.audio.action.PAUSE",
            ACTION_STOP = "com.garrotro.bonjovi.audio.action.STOP",
            ACTION_NEXT = "com.garrotro.bonjovi.audio.action.NEXT",
            ACTION_PREVIOUS = "com.garrotro.bonjovi.audio.action.PREVIOUS",
            EXTRA_TRACK_INDEX = "com.garrotro.bonjovi.extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = "com.garrotro.bonjovi.extra.PLAYER_TYPE",
            BROADCAST_STATE_CHANGED = "com.garrotro.bonjovi.broadcast.STATE_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.garrotro.bonjovi.broadcast.POSITION_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.garrotro.bonjovi.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.garrotro.bonjovi.broadcast.TRACK_CHANGED",
            BROADCAST_ERROR = "com.garrotro.bonjovi.broadcast.ERROR",
            EXTRA_STATE = "com.garrotro.bonjovi.extra.STATE",
            EXTRA_SEEK_POSITION = "com.garrotro.bonjovi.extra.SEEK_POSITION",
            EXTRA_NOW_PLAYING_TEXT = "com.garrotro.bonjovi.extra.NOW_PLAYING_TEXT",
            EXTRA_ERROR_MESSAGE = "com.garrotro.bonjovi.extra.ERROR_MESSAGE";

    /** The track a play request without a track index starts at. */
    public int startIndex;

    private Playlist playlist;
    /**
     * Answers getRepeatMode() while no playlist is set; setPlaylist() leaves a new playlist's own
     * mode as it is.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set by prepare(): true only when the track plays from its network address rather than from
     * an asset or a cached file.
     */
    private boolean streaming;
    /**
     * When true, a play request for the current paused track resumes it instead of preparing it
     * again; pause() sets it.
     */
    private boolean autoPlay;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Taken from EXTRA_PLAYER_TYPE of each start intent, keeping the last value when the extra is
     * absent, and echoed in every state broadcast.
     */
    private int playerType;
    /**
     * Null until the cache binding connects and after it drops; while null, prepare() plays every
     * remote track over the network.
     */
    private AudioCacheService cache;
    /**
     * Created during construction, which runs on the main thread, so position updates run on the
     * main looper.
     */
    private final Handler handler = new Handler();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Reaches the cache service object through the ServiceBinder's serviceRef, so
            // isCached() and getFilePath() can be called on it directly.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Tells the screens where the track is, every second while it plays. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself only while Playing, so any other state ends the loop; release()
            // also removes a pending run.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE creates the cache service if needed; until onServiceConnected runs,
        // cache stays null and prepare() skips the cache lookup.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which the binding side
        // calls the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding, so no MediaPlayer outlives the service.
        release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and leaves playerType as it is.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null)
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Unknown actions do nothing, as do next or previous without a playlist or when the move
        // is refused: under OFF on the last track, advance(MANUAL) returns false, so NEXT is
        // ignored.
        if (ACTION_PLAY.equals(action))
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            prepare(playlist.getCurrentIndex());
        else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.previous())
            prepare(playlist.getCurrentIndex());
        // The service is not recreated with a null intent if its process is killed; it waits for
        // the next command.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the next play request for the paused track resumes it where it stopped. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins once a playlist is set.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept here as well, so the mode still holds while no playlist is set.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The track plays over the network rather than from a file on the device. */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    /** The track loaded, or null. */
    public AudioItem getCurrentItem() {
        return hasTrack() ? currentItem : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track's length in milliseconds, or -1 while unknown or for a live stream. */
    public int getDuration() {
        // Only Playing and Paused have a prepared player whose duration can be read; Preparing and
        // Stopped report -1. currentItem is set in both states, since prepare() assigns it before
        // any state change.
        boolean known = player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
        return known && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    /** Where the track is, in milliseconds, or -1 while no track plays. */
    public int getPosition() {
        boolean known = player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
        // Same rule as getDuration(): a player being prepared has no position to report yet.
        return known ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // A result other than -1 means a prepared player exists; otherwise the seek and its
        // broadcast are both skipped.
        if (getPosition() != -1) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    private void play(int index) {
        // A missing playlist or an index out of range, such as startIndex 0 on an empty playlist,
        // only broadcasts an error; the state does not change.
        if (playlist == null || !playlist.isValidIndex(index)) {
            error(getString(R.string.error_no_playlist));
        } else if (state == PlaybackState.Paused && autoPlay && index == playlist.getCurrentIndex()) {
            // Resumes the existing player from where it paused; another index, or autoPlay false,
            // prepares the track from its start.
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(index);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // Marks that the next play request for this same index should resume rather than
            // restart.
            autoPlay = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Releasing also removes the pending position update; the now-playing text is cleared
        // before Stopped is broadcast.
        release();
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
    }

    private void prepare(int index) {
        // Releasing first keeps at most one MediaPlayer alive and removes a pending position
        // update from the old track.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        // The screens learn of the new track and its title before it has been prepared.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        player = new MediaPlayer();
        // Routes playback to the music volume stream.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Reset on each prepare, so a failed source does not keep the previous track's value.
            streaming = false;
            if (currentItem.isAsset()) {
                // Bundled tracks live under the playlist's folder when it has one: folder "rock"
                // and uri "a.mp3" open "rock/a.mp3", while a null or empty folder opens "a.mp3" at
                // the assets root.
                String name = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor asset = getAssets().openFd(name);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The descriptor can be closed once setDataSource returns, because the player has
                // taken what it needs from it.
                asset.close();
            } else if (cache != null && cache.isCached(currentItem.uri) && new File(cache.getFilePath(currentItem.uri)).exists()) {
                // Used only when the cache lists the URI and its file is on disk; a record whose
                // file has gone falls through to the network.
                player.setDataSource(cache.getFilePath(currentItem.uri));
            } else {
                // Live streams, and remote tracks the cache does not hold, play straight from
                // their address.
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync so the screens can show the wait;
            // onPrepared or onError ends it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // A failure while setting the source, such as a missing asset, goes through the same
            // handling as a player error and leaves the state Stopped.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts playback at once; setState(Playing) then begins the position broadcasts.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK a finished track plays again at the same index, ALL_TRACKS wraps from
        // the last track to the first, and OFF stops after the last.
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED))
            prepare(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is read before release so the message can name the track that failed.
        String title = currentItem != null ? currentItem.title : "";
        release();
        setState(PlaybackState.Stopped);
        error(getString(R.string.error_playing, title));
        // Returning true tells MediaPlayer that the error is handled, so onCompletion is not
        // called after it.
        return true;
    }

    private void release() {
        // Removing the callback first keeps positionUpdater from reading a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            // With the field null, getPosition and getDuration report -1 until the next prepare.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Every call broadcasts, even when the state does not change, along with the last player
        // type received.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (state == PlaybackState.Playing) {
            // Removing before posting keeps a single update loop when Playing is set again while a
            // loop is already scheduled.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private void setNowPlayingText(String text) {
        // A null title becomes an empty string, so the broadcast extra is never null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void error(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Receivers whose intent filters declare the default category match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
