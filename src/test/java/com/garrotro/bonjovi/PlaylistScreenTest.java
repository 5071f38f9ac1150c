package com.garrotro.bonjovi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** The jobs of a playlist screen, opened from the home screen and worked as a user works them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreenTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio248009"},
                {"Audio248010"},
                {"Audio248012"},
                {"Audio248015"},
                {"Audio248016"},
                {"Audio248017"},
                {"Audio248019"},
                {"Audio248020"},
                {"Audio248022"},
                {"Audio248023"},
                {"Audio248024"},
                {"Audio248026"},
                {"Audio248028"},
                {"Audio248031"},
                {"Audio248032"},
                {"Audio248034"},
                {"Audio248036"},
                {"Audio248037"},
                {"Audio248038"},
                {"Audio248039"},
                {"Audio248040"},
                {"Audio248041"},
                {"Audio248044"},
        });
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] titles;
    private List<String> types;

    public PlaylistScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The remote files and the stream are registered with the device before the screen opens,
        // so the device knows what they hold.
        StandIn.base();
        device = new Device();
        for (String name : new String[] {"one", "two", "three"})
            device.registerSource(StandIn.BASE + "/audio/remote-" + name + ".mp3");
        device.registerSource(StandIn.BASE + "/stream");
        // Titles and types come from the screen's own arrays, in the same order, so a type's index
        // also finds its title.
        titles = app.getResources().getStringArray(array("track_titles"));
        types = Arrays.asList(app.getResources().getStringArray(array("track_types")));
        open();
    }

    /**
     * Finds a resource array named after the screen, such as Audio248009_track_titles;
     * getIdentifier gives 0 when no such array exists.
     */
    private int array(String name) {
        return app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName());
    }

    /** Opens the screen from its row on the home screen. */
    private void open() throws Exception {
        // The row is found by where the screen's class name stands in home_screen_classes, so the
        // home list and that array must keep the same order.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        int row = Arrays.asList(app.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf("com.garrotro.bonjovi." + screen);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Builds the activity that the click started, from the started intent itself, so the
        // screen sees the extras the home screen gave it.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // Settling lets the services and broadcasts the screen set off at start finish before any
        // check.
        device.settle();
    }

    private AudioService player() {
        return device.service(AudioService.class);
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only the rows on screen are laid out.
        recycler.scrollToPosition(position);
        device.settle();
        // Valid only after the scroll and settle above have laid out the row at this position.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        device.settle();
    }

    /**
     * Calls the activity's handler with a bare menu item carrying just the id, without opening a
     * real options menu.
     */
    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        device.settle();
    }

    /** Picks an item of a track's context menu by its title, as a long press offers it. */
    private void context(int position, int titleId) {
        // The row builds its own context menu, as a long press would; every item whose title
        // equals the given string is picked, and if none matches nothing happens.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(app.getString(titleId)))
                activity.onContextItemSelected(menu.getItem(i));
        device.settle();
    }

    /** Picks a track action the screen handles by its context menu group. */
    private void track(int position, int group) {
        // The item's id carries the track position and getGroupId returns the given group, since
        // the screen tells track actions apart by group.
        MenuItem item = new RoboMenuItem(position) {
            @Override
            public int getGroupId() {
                return group;
            }
        };
        activity.onContextItemSelected(item);
        device.settle();
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing, so a dialog left over from an earlier
        // action cannot pass.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The titles of the list's tracks. */
    private List<String> rows() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
            rows.add(((PlaylistAdapter) recycler.getAdapter()).getItem(i).title);
        return rows;
    }

    /** The playlist entry of a type: its position in the list, where the feed stands as its 3 episodes. */
    private int entry(String type) {
        // Every type after the feed moves down two, because the feed's one entry becomes three
        // episodes. For example, with types asset, feed, remote and stream, the feed is at 1 and
        // fills 1 to 3, so remote goes from 2 to 4.
        int index = types.indexOf(type);
        return index > types.indexOf("feed") ? index + 2 : index;
    }

    private String title(String type) {
        return titles[types.indexOf(type)];
    }

    /** The list holds the playlist's tracks, its feed expanded into the stand-in's 3 episodes. */
    private void assertFeedListed() {
        List<String> rows = rows();
        // One feed entry becomes three rows, so the list holds two more rows than the arrays.
        assertEquals(titles.length + 2, rows.size());
        for (String type : types)
            if (!type.equals("feed"))
                assertEquals(title(type), rows.get(entry(type)));
        int feed = entry("feed");
        // The episodes are compared as a set, so their order within the feed block is not checked.
        assertEquals(new HashSet<>(Arrays.asList("Remote One", "Remote Two", "Remote Three")),
                new HashSet<>(rows.subList(feed, feed + 3)));
    }

    @Test
    public void theListShowsTheTracks() {
        assertFeedListed();
        for (String type : new String[] {"asset", "remote", "stream"})
            assertEquals(title(type), ((TextView) row(entry(type)).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aRefreshListsTheFeedsItemsAndTheyComeBackFromTheSavedFile() throws Exception {
        Managers manager = new Managers(screen, device);
        // Old broadcasts are cleared so that broadcast finds only the ones this refresh sends.
        shadowOf(app).clearBroadcastIntents();
        menu(R.id.refresh);
        assertNotNull(manager.broadcast("PLAYLIST_EXPANDED"));
        assertFeedListed();
        controller.pause().stop().destroy();
        shadowOf(app).clearBroadcastIntents();
        // Opening the screen again must bring back the saved, expanded playlist: it is loaded and
        // not expanded a second time.
        open();
        assertNotNull(manager.broadcast("PLAYLIST_LOADED"));
        assertNull(manager.broadcast("PLAYLIST_EXPANDED"));
        assertFeedListed();
    }

    @Test
    public void aTappedTrackPlaysAndShowsItsTitle() {
        row(entry("remote")).performClick();
        device.settle();
        assertTrue(player().isPlaying());
        assertEquals(title("remote"), text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // The total time shown must be the player's duration as TimeFormatter writes it.
        assertEquals(TimeFormatter.format(player().getDuration()), text(R.id.time_total));
    }

    @Test
    public void theControlsPlayPauseMoveSeekAndStop() {
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(rows().get(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(rows().get(0), text(R.id.track_title));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Moving the seek bar to 1000 with fromUser true seeks to 1000 ms, which shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        device.settle();
        assertTrue(player().getPosition() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        // Each indicator click announces its new mode in a toast, which is checked right away
        // before the next toast replaces it.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        open();
        // The modes are read from the player only after a track plays on the reopened screen, so
        // they must come from what the screen kept.
        row(0).performClick();
        device.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingFromTheMenuAndFromARow() {
        row(0).performClick();
        device.settle();
        menu(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // With the first row playing, sharing from the options menu names that track's title in
        // the text.
        assertEquals(app.getString(R.string.listening_to, titles[0]), shared.getStringExtra(Intent.EXTRA_TEXT));
        context(entry("stream"), R.string.audio_context_menu_share);
        shared = shadowOf(activity).getNextStartedActivity();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(title("stream")));
        // Sharing from the stream's row must carry both its title and its address.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(StandIn.BASE + "/stream"));
    }

    @Test
    public void trackInfoOfABundledTrackARemoteTrackAndTheLiveStream() throws Exception {
        context(entry("asset"), R.string.audio_context_menu_track_info);
        assertEquals("The House Band", dialogText(R.id.artist_text));
        assertFalse(dialogText(R.id.album_text).isEmpty());
        // Robolectric prepares a managed dialog only when it first creates it: each further
        // track's info is asked for on the screen opened again.
        controller.pause().stop().destroy();
        open();
        context(entry("remote"), R.string.audio_context_menu_track_info);
        assertEquals("Local Stand-in", dialogText(R.id.artist_text));
        assertEquals("Stand-in Sessions", dialogText(R.id.album_text));
        controller.pause().stop().destroy();
        open();
        context(entry("stream"), R.string.audio_context_menu_track_info);
        assertTrue(dialogText(R.id.title_text).startsWith(title("stream")));
        assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void theRemoteTrackIsCachedDeletedAndReset() {
        // The remote track's file is found by the remote type's index in the screen's arrays.
        String remote = app.getResources().getStringArray(array("track_files"))[types.indexOf("remote")];
        AudioCacheService cache = device.service(AudioCacheService.class);
        track(entry("remote"), 11);
        assertTrue(cache.isCached(remote));
        File file = new File(cache.getFilePath(remote));
        assertTrue(file.exists());
        // A nonzero position is set first so that the reset after group 18 shows as a change to 0.
        cache.setPosition(remote, 900);
        track(entry("remote"), 18);
        assertEquals(0, cache.getItem(remote).position);
        track(entry("remote"), 19);
        assertFalse(file.exists());
        assertFalse(cache.isCached(remote));
    }

    @Test
    public void theUpArrowGoesBackHome() {
        // android.R.id.home is the id the up arrow sends to the options menu handler.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theScreenSurvivesARotation() {
        row(0).performClick();
        device.settle();
        // recreate replaces the activity instance, so the field is read again before the checks,
        // which ask that the list, the title and playback all survive.
        controller.recreate();
        activity = controller.get();
        device.settle();
        assertFeedListed();
        assertEquals(titles[0], text(R.id.track_title));
        assertTrue(player().isPlaying());
    }
}
