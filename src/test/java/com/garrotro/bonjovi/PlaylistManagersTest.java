package com.garrotro.bonjovi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.Collection;

/** Every playlist manager expands, saves and loads a playlist with a feed. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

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
        manager.send(manager.expand(R.array.Audio248010_track_files, R.array.Audio248010_track_types, "test.json"));
        assertNotNull(manager.broadcast("PLAYLIST_EXPANDED"));
        assertNotNull(manager.broadcast("PLAYLIST_SAVED"));
        Playlist expanded = manager.playlist();
        // The asset, the feed's three episodes, the stream and the remote track.
        assertEquals(6, expanded.size());
        assertTrue(expanded.indexOf(StandIn.BASE + "/audio/remote-two.mp3") > 0);
        assertEquals(screen + "/test", expanded.id);

        manager.setPlaylist(null);
        manager.send(manager.load("test.json", Managers.DAY));
        assertNotNull(manager.broadcast("PLAYLIST_LOADED"));
        assertTrue(manager.playlist().hasSameOrder(expanded));
        assertEquals("Local Stand-in Podcast", manager.playlist().name);
    }
}
