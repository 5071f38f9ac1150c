/*
 * Reaches a screen's "<screen>_PlaylistManager" class by name and drives it as that screen does.
 * It sets and reads the class's static playlist by reflection, builds EXPAND and LOAD intents,
 * starts them and settles the Device. It then finds the manager's broadcasts. Actions and
 * broadcasts are named under a per-screen prefix, while every extra uses one shared prefix.
 */
package com.garrotro.bonjovi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Drives a playlist manager as its screen does: its static playlist, its intents, its broadcasts. */
final class Managers {
    /**
     * Every manager reads its extras under this one prefix, whatever its screen.
     */
    static final String EXTRA = "com.garrotro.bonjovi.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 * 3600 * 1000, for the maximum age passed to load().
     */
    static final long DAY = 86400000L;

    final Class<?> manager;
    final String prefix;
    final Device device;
    private final Application app = RuntimeEnvironment.getApplication();

    Managers(String screen, Device device) throws ClassNotFoundException {
        // A screen with no such manager class throws ClassNotFoundException here, before anything
        // is sent.
        this.manager = Class.forName("com.garrotro.bonjovi." + screen + "_PlaylistManager");
        this.prefix = "com.garrotro.bonjovi." + screen + ".PlaylistManager.";
        this.device = device;
    }

    /** Hands the manager a playlist, as its screen does before EXPAND and SAVE. */
    void setPlaylist(Playlist playlist) throws Exception {
        // The method is static, so it is invoked with a null receiver.
        static_("set", Playlist.class).invoke(null, playlist);
    }

    Playlist playlist() throws Exception {
        return (Playlist) static_("get").invoke(null);
    }

    /**
     * Tries "<verb>CurrentPlaylist" first, then "<verb>Playlist", so either name a manager
     * declares works; if neither exists, the second NoSuchMethodException propagates.
     */
    private Method static_(String verb, Class<?>... types) throws NoSuchMethodException {
        try {
            return declared(verb + "CurrentPlaylist", types);
        } catch (NoSuchMethodException e) {
            return declared(verb + "Playlist", types);
        }
    }

    private Method declared(String name, Class<?>... types) throws NoSuchMethodException {
        Method method = manager.getDeclaredMethod(name, types);
        // Lets the reflective call reach a method that is not public.
        method.setAccessible(true);
        return method;
    }

    /** A skeleton playlist, as a screen builds one before asking for an expansion. */
    static Playlist skeleton(String id) {
        // Only the id is set, so the playlist holds no tracks until EXPAND fills them in.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        return builder.build();
    }

    Intent intent(String action) {
        return new Intent(prefix + "action." + action, null, app, manager);
    }

    Intent expand(int files, int types, String filename) {
        // The files and types arrays vary by call, while titles and descriptions always come from
        // the Audio248010 arrays; the intent also asks for a save to filename after expanding.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio248010_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio248010_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    Intent load(String filename, long maxAge) {
        // maxAge is in milliseconds, for example DAY.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    void send(Intent intent) {
        app.startService(intent);
        device.settle();
    }

    /** The last broadcast the manager sent with this name, or null. */
    Intent broadcast(String name) {
        // Keeps the last match, so a later broadcast of the same name wins over earlier ones; it
        // returns null when none was sent.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((prefix + "broadcast." + name).equals(intent.getAction()))
                found = intent;
        return found;
    }
}
