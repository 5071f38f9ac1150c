/*
 * Drives AudioService through the binder calls and action intents its screens use, against a
 * playlist built from bundled resources. setUp registers the remote track and the /stream URL with
 * Device, so ShadowMediaPlayer knows their durations. It then builds the playlist, hands it to the
 * service and sets the start index to 0. Each test sends the actions whose names the service
 * itself reports and settles the Device. It reads the playback states in order from STATE_CHANGED
 * broadcasts, along with the current index, the text, the position and the errors.
 */
package com.garrotro.bonjovi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The playback service driven as the screens drive it: binder calls, then its intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String remote = StandIn.base() + "/audio/remote-one.mp3";
    private Device device;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        device = new Device();
        // registerSource reads the bytes to learn the duration and tags; a source that answers
        // without a content length is registered as live, with a 24-hour duration.
        device.registerSource(remote);
        device.registerSource(StandIn.BASE + "/stream");
        service = device.service(AudioService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio248009/playlist_728585_634419_248009";
        // The four arrays give each track's file, title, description and type by index; the tests
        // show that index 0 is a bundled track titled "Intro" and index 1 is the remote URL titled
        // "Remote One".
        playlist = builder.fromResources(app, R.array.Audio248009_track_files, R.array.Audio248009_track_titles,
                R.array.Audio248009_track_descriptions, R.array.Audio248009_track_types).build();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    /**
     * The index extra goes with every action; tests pass 0 where the index plays no part in what
     * they assert.
     */
    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class)
                .putExtra("com.garrotro.bonjovi.extra.TRACK_INDEX", index));
        device.settle();
    }

    /**
     * Collects the extra from every matching broadcast in the order sent, turned to text with
     * String.valueOf, so a seek position reads as "700" and a state reads by its toString.
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                values.add(String.valueOf(intent.getExtras().get(extra)));
        return values;
    }

    private List<String> states() {
        return extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE);
    }

    @Test
    public void playPreparesThenPlaysTheBundledTrackThenNextPlaysTheRemoteOne() {
        send(service.getPlayAction(), 0);
        // A start from stopped reports two states: it prepares the source, then plays it.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Intro", service.getNowPlayingText());
        assertTrue(extras(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT).contains("Intro"));
        // The duration comes from Device counting the MP3 frames of the bundled file.
        assertTrue(service.getDuration() > 0);

        // Next moves to index 1, the remote URL, which is not cached, so the service streams it.
        send(service.getNextAction(), 0);
        assertEquals(remote, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseThenPlayResumesWhereItStopped() {
        send(service.getPlayAction(), 0);
        // Advances the main looper by 500 ms so the player's position moves before the pause.
        device.play(500);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position >= 500);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
        // No time passes between the pause and the resume, so the resumed position equals the
        // paused one exactly.
        assertEquals(position, service.getPosition());
    }

    @Test
    public void stopEndsPlaybackAndClearsTheText() {
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getPosition());
    }

    /**
     * With the repeat mode setUp leaves, next on the last track stays there; ALL_TRACKS wraps next
     * from last to 0 and previous from 0 to last; OFF keeps previous at 0.
     */
    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        int last = playlist.size() - 1;
        send(service.getPlayAction(), last);
        send(service.getNextAction(), 0);
        assertEquals(last, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals(last, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatEndsPlaysAgainUnderRepeatOneAndStopsAtTheEndUnderOff() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // Running 100 ms past the duration lets the track complete: ONE_TRACK replays index 0, and
        // under OFF track 1 ending moves playback on to index 2.
        device.play(service.getDuration() + 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        device.play(service.getDuration() + 100);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aCachedRemoteTrackPlaysFromTheCache() {
        AudioCacheService cache = device.service(AudioCacheService.class);
        cache.download(remote, false, false);
        device.settle();
        // The cached file is registered as a source, so the player can prepare it by path and play
        // index 1 without streaming.
        device.registerSource(cache.getFilePath(remote));
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void seekMovesThePosition() {
        send(service.getPlayAction(), 0);
        // After the seek settles, the position is at least 700 and a POSITION_CHANGED broadcast
        // carries 700.
        service.seekTo(700);
        device.settle();
        assertTrue(service.getPosition() >= 700);
        assertTrue(extras(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION).contains("700"));
    }

    @Test
    public void aSourceThatFailsGivesAnError() {
        // Removing the source's duration leaves ShadowMediaPlayer with no media info for it, so
        // preparing fails; the service stops and sends exactly one error, formatted with the
        // track's title.
        device.breakSource(remote);
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertEquals("[" + app.getString(R.string.error_playing, "Remote One") + "]",
                extras(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE).toString());
    }
}
