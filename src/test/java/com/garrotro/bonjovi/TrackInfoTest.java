/*
 * Tests run under Robolectric that check track metadata from a bundled asset, a remote MP3 and a
 * live stream's status page, and that check setting a playlist track as a system sound. Each task
 * reports through a callback that writes a field of the test, and the assertions read those fields
 * only after device.settle() returns. The stream tests fetch the same /7.html page the task parses
 * and compare fields of it with what the task reports.
 */
package com.garrotro.bonjovi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

/** Track info of bundled tracks and live streams, and setting a track as a sound. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private TrackInfo tags;
    private TrackInfo2 status;
    private String badPage;
    private int badCode;

    /**
     * Shared by both status tests: onResult keeps the parsed figures in status, and onStatus keeps
     * the rejected page and its code, so a test can tell which path the task took.
     */
    private final MetadataFetchTask.Listener statusListener = new MetadataFetchTask.Listener() {
        @Override
        public void onResult(TrackInfo2 info) {
            status = info;
        }

        @Override
        public void onStatus(String html, int code) {
            badPage = html;
            badCode = code;
        }
    };

    @Before
    public void setUp() {
        device = new Device();
    }

    @Test
    public void aBundledTracksTagsComeBackAsTrackInfo() throws Exception {
        new AssetTrackInfoTask(info -> tags = info)
                .execute(app.getAssets().openFd("Audio248009/playlist_728585_634419_248009/intro.mp3"));
        device.settle();
        assertEquals("The House Band", tags.artist);
        assertEquals("First Album", tags.album);
        assertEquals("1984", tags.year);
    }

    @Test
    public void aRemoteTracksTagsComeBackAsTrackInfo() {
        String remote = StandIn.base() + "/audio/remote-two.mp3";
        device.registerSource(remote);
        new StreamInfoTask(info -> tags = info).execute(remote);
        device.settle();
        assertEquals("Local Stand-in", tags.artist);
        assertEquals("Stand-in Sessions", tags.album);
    }

    @Test
    public void aLiveStreamsStatusPageGivesItsFigures() throws Exception {
        String stream = StandIn.base() + "/stream";
        // Holding this stream open and reading its first bytes keeps one listener connected while
        // the task runs, which is why at least one current and unique listener is expected.
        try (InputStream listener = new URL(stream).openStream()) {
            listener.read(new byte[1024]);
            // The page is read both before and after the fetch because the song title can change
            // in between, so the title check accepts either one.
            String before = page();
            new MetadataFetchTask(statusListener).execute(stream);
            device.settle();
            String after = page();
            // Listeners of earlier tests may still be leaving; the open one is counted.
            assertTrue(status.currentListeners >= 1 && status.uniqueListeners >= 1);
            assertTrue(status.peakListeners >= status.currentListeners);
            assertEquals(1, status.status);
            assertEquals(figure(after, 3), String.valueOf(status.maxListeners));
            assertEquals(figure(after, 5), String.valueOf(status.bitrate));
            assertTrue(status.getSongTitle().equals(figure(before, 6)) || status.getSongTitle().equals(figure(after, 6)));
            assertNull(badPage);
        }
    }

    /**
     * The \A delimiter makes the whole response a single token, so next() returns the full page
     * text.
     */
    private static String page() throws Exception {
        return new Scanner(new URL(StandIn.BASE + "/7.html").openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /**
     * Takes the text inside the body and splits it into at most seven comma-separated fields, so a
     * title with commas stays whole. For example, "<body>2,1,3,32,2,128,A, B</body>" gives field 3
     * = "32" and field 6 = "A, B".
     */
    private static String figure(String page, int index) {
        return page.replaceAll(".*<body>(.*)</body>.*", "$1").split(",", 7)[index];
    }

    @Test
    public void aBadStatusPageIsReportedWithItsCode() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Server full</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The task gets a /live URL but only /7.html answers, so the page it reports must come
            // from that status path.
            new MetadataFetchTask(statusListener).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            device.settle();
        } finally {
            // Stopping the server in finally releases the port even when the task or settle
            // throws.
            server.stop(0);
        }
        assertEquals("<html><body>Server full</body></html>", badPage);
        assertEquals(-1, badCode);
        // The same empty instance is expected, not only an equal one, so onResult must also have
        // been called with TrackInfo2.empty().
        assertSame(TrackInfo2.empty(), status);
    }

    /**
     * Builds the bundled playlist from its resource arrays, asks the ringtone service to set the
     * chosen track as the given sound type, then scans the recorded broadcasts. It returns the
     * last one whose action has the service's prefix, or null if the service sent none.
     */
    private Intent setAsSound(int track, int type) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio248009/playlist_728585_634419_248009";
        Playlist playlist = builder.fromResources(app, R.array.Audio248009_track_files, R.array.Audio248009_track_titles,
                R.array.Audio248009_track_descriptions, R.array.Audio248009_track_types).build();
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(track))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        device.settle();
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().startsWith("com.garrotro.bonjovi.SetRingtoneService."))
                last = intent;
        return last;
    }

    @Test
    public void aBundledTrackBecomesTheAlarmSound() {
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, setAsSound(0, RingtoneManager.TYPE_ALARM).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Only the requested type changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsRefused() {
        // Index 2 of this playlist is the live stream, which must end in the error broadcast and
        // leave the notification sound unset.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, setAsSound(2, RingtoneManager.TYPE_NOTIFICATION).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
