package com.garrotro.bonjovi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Every playlist manager expands, saves and loads a playlist with a feed, and reports a cancel and a bad file. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * One parameter row per screen; the screen name also names each run of the tests.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        Object[][] screens = {{"Audio248009"}, {"Audio248010"}, {"Audio248012"}, {"Audio248015"},
                {"Audio248016"}, {"Audio248017"}, {"Audio248019"}, {"Audio248020"}, {"Audio248022"},
                {"Audio248023"}, {"Audio248024"}, {"Audio248026"}, {"Audio248028"}, {"Audio248031"},
                {"Audio248032"}, {"Audio248034"}, {"Audio248036"}, {"Audio248037"}, {"Audio248038"},
                {"Audio248039"}, {"Audio248040"}, {"Audio248041"}, {"Audio248044"}};
        return Arrays.asList(screens);
    }

    private final String screen;

    public PlaylistManagersTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void expandsSavesAndLoads() throws Exception {
        StandIn.base();
        Managers manager = new Managers(screen, new Device());
        manager.setPlaylist(Managers.skeleton(screen + "/test"));
        // Expands using the Audio248010 files and types, whatever the screen, and saves the result
        // to test.json, so both the expanded and the saved broadcasts are expected.
        manager.send(manager.expand(R.array.Audio248010_track_files, R.array.Audio248010_track_types, "test.json"));
        assertNotNull(manager.broadcast("PLAYLIST_EXPANDED"));
        assertNotNull(manager.broadcast("PLAYLIST_SAVED"));
        Playlist expanded = manager.playlist();
        // The asset, the feed's three episodes, the stream and the remote track.
        assertEquals(6, expanded.size());
        // indexOf is −1 when the URL is absent, so > 0 asks that the remote track is present and
        // not the first entry.
        assertTrue(expanded.indexOf(StandIn.BASE + "/audio/remote-two.mp3") > 0);
        assertEquals(screen + "/test", expanded.id);

        // Clears the playlist so the one checked next can only have come from test.json.
        manager.setPlaylist(null);
        manager.send(manager.load("test.json", Managers.DAY));
        assertNotNull(manager.broadcast("PLAYLIST_LOADED"));
        assertTrue(manager.playlist().hasSameOrder(expanded));
        assertEquals("Local Stand-in Podcast", manager.playlist().name);
    }

    @Test
    public void aCancelBeforeTheExpansionIsReportedOnceAndNothingIsExpanded() throws Exception {
        StandIn.base();
        Device device = new Device();
        Managers manager = new Managers(screen, device);
        manager.setPlaylist(Managers.skeleton(screen + "/test"));
        // The service instance the device runs for this manager's class; onStartCommand is called
        // on it directly so both intents are queued in a known order.
        IntentService service = (IntentService) device.service(manager.manager.asSubclass(IntentService.class));
        // Pausing the worker's looper keeps the expand intent waiting, so the cancel reaches the
        // service before the expansion runs; idle then runs what was queued.
        shadowOf(Device.worker(service)).pause();
        service.onStartCommand(manager.expand(R.array.Audio248010_track_files, R.array.Audio248010_track_types, "x.json"), 0, 1);
        service.onStartCommand(manager.intent("CANCEL"), 0, 2);
        shadowOf(Device.worker(service)).idle();
        device.settle();
        // Gathers the STATUS of every ERROR broadcast with this manager's prefix; the list
        // comparison below asks for exactly one, so a doubled report fails.
        List<String> errors = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ((manager.prefix + "broadcast.ERROR").equals(intent.getAction()))
                errors.add(intent.getStringExtra(Managers.EXTRA + "STATUS"));
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
        assertNull(manager.broadcast("PLAYLIST_EXPANDED"));
    }

    @Test
    public void aSavedFileThatHoldsNoPlaylistIsAnErrorLoading() throws Exception {
        StandIn.base();
        Managers manager = new Managers(screen, new Device());
        Application app = RuntimeEnvironment.getApplication();
        // First case: the file is not JSON at all.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "no playlist".getBytes("UTF-8"));
        manager.send(manager.load("bad.json", Managers.DAY));
        assertEquals("ERROR_LOADING", manager.broadcast("PLAYLIST_NOT_LOADED").getStringExtra(Managers.EXTRA + "STATUS"));
        // Second case: valid JSON with a current savedAt, so it cannot count as stale, but with no
        // tracks; both cases must give ERROR_LOADING.
        String noTracks = "{\"savedAt\":" + System.currentTimeMillis() + "}";
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), noTracks.getBytes("UTF-8"));
        manager.send(manager.load("bad.json", Managers.DAY));
        assertEquals("ERROR_LOADING", manager.broadcast("PLAYLIST_NOT_LOADED").getStringExtra(Managers.EXTRA + "STATUS"));
    }
}
