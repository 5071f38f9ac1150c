/*
 * Checks how the playlist manager of the Audio248009 screen reports a stale saved file, a missing
 * file and a feed entry that holds no feed. Managers sends the manager its intents and hands back
 * the last broadcast of a given name. Each test reads the STATUS extra of that broadcast and,
 * where it matters, the status the manager keeps for readStatus.
 */
package com.garrotro.bonjovi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** A playlist manager's statuses and error paths, driven through its intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private Managers manager;

    @Before
    public void setUp() throws Exception {
        StandIn.base();
        device = new Device();
        manager = new Managers("Audio248009", device);
    }

    /**
     * Reads the STATUS extra of the named broadcast; if the manager sent no such broadcast,
     * broadcast gives null and this call throws, failing the test.
     */
    private String status(String broadcast) {
        return manager.broadcast(broadcast).getStringExtra(Managers.EXTRA + "STATUS");
    }

    @Test
    public void aStaleFileIsNotLoaded() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio248009/test";
        manager.setPlaylist(builder.fromResources(app, R.array.Audio248009_track_files, R.array.Audio248009_track_titles,
                R.array.Audio248009_track_descriptions, R.array.Audio248009_track_types).build());
        // Saves a real playlist first, then rewinds its savedAt so the file is old enough: with
        // savedAt = now − 2·DAY and a maximum age of DAY at the load below, the file is one DAY
        // past its limit.
        manager.send(manager.intent("SAVE").putExtra(Managers.EXTRA + "FILENAME", "old.json"));
        File file = new File(app.getFilesDir(), "old.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), saved.put("savedAt", System.currentTimeMillis() - 2 * Managers.DAY)
                .toString().getBytes("UTF-8"));

        manager.send(manager.load("old.json", Managers.DAY));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertNull(manager.broadcast("PLAYLIST_LOADED"));
        // The STALE status is also kept where readStatus finds it, not only sent in the broadcast.
        assertEquals(PlaylistStatus.STALE, Audio248009_PlaylistManager.readStatus(app));
    }

    @Test
    public void aMissingFileIsNotFound() {
        manager.send(manager.load("missing.json", Managers.DAY));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void aFeedThatIsNoFeedFailsTheExpansion() throws Exception {
        // A skeleton playlist is enough here because the expansion fails before its tracks matter.
        manager.setPlaylist(Managers.skeleton("Audio248009/test"));
        // The feed entry of these types falls on the remote MP3 file.
        manager.send(manager.expand(R.array.Audio248009_track_files, R.array.Audio248010_track_types, "x.json"));
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio248009_PlaylistManager.readStatus(app));
    }
}
