/*
 * Keeps one mutable CacheItem per file URI in a HashMap. Setters create a record on first use,
 * while getters never add one and fall back to CacheItem.empty() or an empty path. setStatus,
 * reached also through setItemStatus, is the only write that notifies the listener. The listener
 * is not written by toJson, so a map rebuilt from a parcel or a file has none until setListener is
 * called.
 */
package com.garrotro.bonjovi;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache as a map from file URI to its record. It travels in intents as a Parcelable and
 * is stored as JSON by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** A map that holds nothing; the service replaces it with a new one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are the file URIs exactly as given, with no normalizing, so two spellings of one URI
     * make two records.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheStatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Returns the record for a URI, adding a fresh CacheItem on first use; every setter and
     * fromJson go through it, while getters never add one.
     */
    private CacheItem record(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    @Override
    public boolean contains(String fileUri) {
        return items.containsKey(fileUri);
    }

    @Override
    public String createFilePath(String fileUri) {
        // Only builds the path; nothing is stored until setFilePath is called with it.
        return getCacheDirPath() + File.separator + getFileName(fileUri);
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.garrotro.bonjovi/cache/audio").getPath();
    }

    /** The URI's last segment, made safe for a file name, after a hash of the whole URI. */
    @Override
    public String getFileName(String fileUri) {
        // A percent-encoded last segment such as my%20song.mp3 comes back decoded as my song.mp3
        // and becomes my_song.mp3; with no segment the name ends in the dash.
        String segment = Uri.parse(fileUri).getLastPathSegment();
        String safe = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hash in its unsigned form, so the prefix never has a minus
        // sign.
        return Integer.toHexString(fileUri.hashCode()) + "-" + safe;
    }

    @Override
    public String getFilePath(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item.filePath : "";
    }

    @Override
    public CacheItem getItem(String fileUri) {
        CacheItem item = items.get(fileUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItem.CacheItemStatus getStatus(String fileUri) {
        return getItem(fileUri).state;
    }

    @Override
    public boolean isCached(String fileUri) {
        return getItem(fileUri).cached;
    }

    @Override
    public void setFilePath(String fileUri, String filePath) {
        record(fileUri).filePath = filePath;
    }

    @Override
    public void setFlag(String fileUri, boolean newFlag) {
        record(fileUri).cached = newFlag;
    }

    @Override
    public void setItemStatus(String fileUri, int duration, CacheItem.CacheItemStatus status) {
        record(fileUri).duration = duration;
        // Duration is stored first so a listener reading the record in onStatusChanged already
        // sees it.
        setStatus(fileUri, status);
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String fileUri, int position) {
        record(fileUri).position = position;
    }

    @Override
    public void setStatus(String fileUri, CacheItem.CacheItemStatus status) {
        record(fileUri).state = status;
        // With no listener set the change is silent; otherwise the call runs on the caller's
        // thread before setStatus returns.
        if (listener != null)
            listener.onStatusChanged(fileUri, status);
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by enum name, so renaming a CacheItemStatus constant makes older
            // saved maps fail in fromJson.
            json.put(entry.getKey(), new JSONObject().put("filePath", item.filePath)
                    .put("state", item.state.name()).put("cached", item.cached)
                    .put("position", item.position).put("duration", item.duration));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String fileUri = keys.next();
            JSONObject record = json.getJSONObject(fileUri);
            CacheItem item = map.record(fileUri);
            item.filePath = record.getString("filePath");
            // An unknown name throws IllegalArgumentException, not JSONException, so it passes
            // through the CREATOR's catch.
            item.state = CacheItem.CacheItemStatus.valueOf(record.getString("state"));
            item.cached = record.getBoolean("cached");
            item.position = record.getInt("position");
            item.duration = record.getInt("duration");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The whole map goes into the parcel as one JSON string, matched by the single
            // readString in CREATOR.
            dest.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return fromJson(source.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
