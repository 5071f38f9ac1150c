package com.garrotro.bonjovi;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of tracks with a current track, its repeat and shuffle modes and what is known of it.
 * PlaylistBuilder makes one from a screen's four resource arrays (files, titles, descriptions and
 * types), where a feed entry expands into the tracks of its podcast feed; PlaylistLoader saves it
 * as JSON in the app's files folder and loads it back.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the player moves on: the listener asked, or the track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** How the playlist came to be: built by its screen from its resources. */
    public enum PlaylistLoadMode { AUTOMATIC }

    // What is known of the playlist. Every public field is saved and copied (see fields()).
    public String id, name, description, author, link, category, language, artwork, genre, copyright,
            version, comment, created, modified, flags, ownerId, mode, sortOrder, extra;
    /** The resource arrays the playlist was built from. */
    public String[] files, titles, descriptions, trackTypes;
    /** The assets folder of its bundled tracks: its id. */
    public String folder;
    /** The screen that owns the playlist. */
    public String ownerClassName;
    public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this playlist, as its screen last saw it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex;

    /** Track lists already worked out by matches(), until reset(). */
    private static final Map<Playlist, List<String>> trackLists = new HashMap<>();

    Playlist() {
    }

    /** A copy of a playlist (or of what a builder holds), with its own list of tracks. */
    Playlist(Playlist from) {
        try {
            for (Field field : fields())
                field.set(this, field.get(from));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (folder == null)
            folder = id;
        items.addAll(from.items);
        currentIndex = from.currentIndex;
    }

    private static List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : Playlist.class.getFields())
            if (!Modifier.isStatic(field.getModifiers()))
                fields.add(field);
        return fields;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The address of the track at index, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return items.isEmpty() ? -1 : currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** Where the same track is in this playlist, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    /** Where a track with this address is in this playlist, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** The same object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** The same playlist: the same id and the same tracks, in whatever order. */
    public boolean matches(Playlist other) {
        if (other == null || (id == null ? other.id != null : !id.equals(other.id)))
            return false;
        return sortedTracks(this).equals(sortedTracks(other));
    }

    private static List<String> sortedTracks(Playlist playlist) {
        synchronized (trackLists) {
            List<String> tracks = trackLists.get(playlist);
            if (tracks == null) {
                tracks = playlist.uris();
                Collections.sort(tracks);
                trackLists.put(playlist, tracks);
            }
            return tracks;
        }
    }

    /** Forgets the track lists matches() worked out; call it before comparing changed playlists. */
    public static void reset() {
        synchronized (trackLists) {
            trackLists.clear();
        }
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && uris().equals(other.uris());
    }

    private List<String> uris() {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : items)
            uris.add(item.uri);
        return uris;
    }

    /** Puts the tracks in a new random order; the current track stays the current one. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /**
     * Moves to the next track as the repeat mode says: a track that ends under ONE_TRACK plays
     * again, ALL_TRACKS goes round from the last track to the first, and OFF stops after the last.
     * @return whether there is a track to play
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED)
            return true;
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.OFF)
            return false;
        currentIndex = 0;
        return true;
    }

    /**
     * Moves to the previous track: from the first track ALL_TRACKS and ONE_TRACK go round to the
     * last, and OFF stays.
     * @return whether the current track changed
     */
    public boolean previous() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.OFF || items.size() < 2)
            return false;
        currentIndex = items.size() - 1;
        return true;
    }

    /** Whether the playlist's track types array holds a feed, which makes it expandable. */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.FEED && files[i].length() > 0)
                return true;
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : fields()) {
                Object value = field.get(this);
                if (value instanceof String[])
                    value = new JSONArray(java.util.Arrays.asList((String[]) value));
                else if (value instanceof Enum)
                    value = ((Enum<?>) value).name();
                json.putOpt(field.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items)
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        return json.put("tracks", tracks).put("currentIndex", currentIndex);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        try {
            for (Field field : fields()) {
                if (json.isNull(field.getName()))
                    continue;
                Class<?> type = field.getType();
                if (type == String.class) {
                    field.set(playlist, json.getString(field.getName()));
                } else if (type == String[].class) {
                    JSONArray array = json.getJSONArray(field.getName());
                    String[] values = new String[array.length()];
                    for (int i = 0; i < values.length; i++)
                        values[i] = array.getString(i);
                    field.set(playlist, values);
                } else {
                    field.set(playlist, Enum.valueOf((Class<Enum>) type, json.getString(field.getName())));
                }
            }
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new JSONException(e.toString());
        }
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                    track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
            item.artist = track.getString("artist");
            item.album = track.getString("album");
            item.year = track.getString("year");
            playlist.items.add(item);
        }
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /** The state of a loader or builder at work, which a manager can cancel from another thread. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since 1970. */
        public long timestamp;
        private Playlist playlist;

        /** A loader, to load a playlist. */
        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Moves from PENDING or RUNNING to the given state; a cancel always stands. */
        boolean moveTo(LoaderState next) {
            synchronized (this) {
                if (state == LoaderState.CANCELLED || state == LoaderState.FAILED)
                    return false;
                state = next;
                return true;
            }
        }

        /**
         * Reads a saved playlist from the app's files folder; hasFailed() tells a file that holds
         * no playlist.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.RUNNING))
                return;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
            }
            try {
                JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                timestamp = read.getLong("savedAt");
                playlist = fromJson(read);
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist load() read, or null. */
        public Playlist getPlaylist(Context context) {
            return isCancelled() ? null : playlist;
        }

        /** Writes the playlist to the app's files folder with the time it is saved. */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.RUNNING))
                return;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(playlist.toJson().put("savedAt", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
            moveTo(LoaderState.FINISHED);
        }
    }

    /**
     * Builds a playlist: a screen's builder from its resource arrays, or a manager's expander,
     * which also fetches each feed entry and adds the feed's episodes as remote tracks. What it
     * holds becomes the playlist; what the feed tells of itself fills what is not set yet.
     */
    public static class PlaylistBuilder extends Playlist {

        /** The texts of a feed and of its episodes that the builder reads. */
        private static final List<String> FEED_TEXTS = java.util.Arrays.asList("title", "link", "description",
                "category", "language", "copyright", "itunes:author", "managingEditor", "pubDate");

        /** The builder's state, which moves as a loader's does. */
        private final PlaylistLoader work = new PlaylistLoader();

        /** A screen's builder. */
        public PlaylistBuilder(Context context) {
        }

        /** An expander for the playlist with this id and name. */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return work.isPending();
        }

        public boolean isRunning() {
            return work.isRunning();
        }

        public boolean isCancelled() {
            return work.isCancelled();
        }

        public boolean hasFailed() {
            return work.hasFailed();
        }

        public void cancel() {
            synchronized (work) {
                work.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        /** Adds the tracks the four resource arrays name. */
        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /** Adds a track per entry; a feed entry adds the episodes of its feed. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            if (!work.moveTo(PlaylistLoader.LoaderState.RUNNING))
                return this;
            for (int i = 0; i < files.length && work.isRunning(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(entry(trackTypes, i));
                if (type != AudioItem.Type.FEED)
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                else if (!addFeed(files[i]))
                    work.moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /** The playlist built, or null when the building failed or was cancelled. */
        public Playlist build() {
            if (!work.moveTo(PlaylistLoader.LoaderState.FINISHED))
                return null;
            return new Playlist(this);
        }

        /** Reads an RSS feed: its episodes become remote tracks. */
        private boolean addFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return false;
                XmlPullParser parser = Xml.newPullParser();
                try (InputStream in = connection.getInputStream()) {
                    parser.setInput(in, null);
                    return readFeed(parser);
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        private boolean readFeed(XmlPullParser parser) throws Exception {
            Map<String, String> channel = new HashMap<>();
            Map<String, String> episode = null;
            boolean rss = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && work.isRunning(); event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    rss |= "rss".equals(tag);
                    if ("item".equals(tag)) {
                        episode = new HashMap<>();
                    } else if ("enclosure".equals(tag) && episode != null) {
                        episode.put("enclosure", parser.getAttributeValue(null, "url"));
                    } else if ("itunes:image".equals(tag) && episode == null) {
                        channel.put("artwork", parser.getAttributeValue(null, "href"));
                    } else if (FEED_TEXTS.contains(tag) && parser.getDepth() == (episode == null ? 3 : 4)) {
                        (episode == null ? channel : episode).put(tag, parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                    String enclosure = episode.get("enclosure");
                    if (enclosure != null) {
                        AudioItem item = new AudioItem(enclosure, value(episode.get("title")),
                                value(episode.get("description")), AudioItem.Type.REMOTE);
                        item.artist = value(episode.containsKey("itunes:author") ? episode.get("itunes:author")
                                : channel.get("itunes:author"));
                        item.album = value(channel.get("title"));
                        String date = value(episode.get("pubDate"));
                        item.year = date.matches(".*\\b\\d{4}\\b.*") ? date.replaceAll(".*?\\b(\\d{4})\\b.*", "$1") : "";
                        items.add(item);
                    }
                    episode = null;
                }
            }
            if (name == null) name = channel.get("title");
            if (author == null) author = channel.containsKey("itunes:author") ? channel.get("itunes:author") : channel.get("managingEditor");
            if (link == null) link = channel.get("link");
            if (description == null) description = channel.get("description");
            if (category == null) category = channel.get("category");
            if (language == null) language = channel.get("language");
            if (copyright == null) copyright = channel.get("copyright");
            if (artwork == null) artwork = channel.get("artwork");
            return rss;
        }

        private static String value(String text) {
            return text != null ? text : "";
        }
    }
}
