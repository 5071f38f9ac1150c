/*
 * Handles each request intent in turn on the IntentService worker thread. It reads the track,
 * asset folder and ringtone type from extras, picks the shared folder, creates the MediaStore
 * entry and an output for it, opens a source, copies the bytes, and then sets the default sound.
 * result starts as the success broadcast and is replaced by the error broadcast when any step
 * throws, so each intent ends in one broadcast.
 */
package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, the notification sound or the alarm sound: adds it to the
 * MediaStore, in the shared folder for that kind of sound, copied from the assets, from the cache
 * or downloaded, and sets it through RingtoneManager, then broadcasts RINGTONE_SET or ERROR. A
 * live stream has no file to copy and is refused.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Keys read from the request intent, and actions of the result broadcast; an error's text
     * travels in EXTRA_ERROR_MESSAGE.
     */
    static final String EXTRA_AUDIO_ITEM = "com.garrotro.bonjovi.SetRingtoneService.AUDIO_ITEM",
            EXTRA_AUDIO_FOLDER = "com.garrotro.bonjovi.SetRingtoneService.AUDIO_FOLDER",
            EXTRA_RINGTONE_TYPE = "com.garrotro.bonjovi.SetRingtoneService.RINGTONE_TYPE",
            BROADCAST_RINGTONE_SET = "com.garrotro.bonjovi.SetRingtoneService.RINGTONE_SET",
            BROADCAST_ERROR = "com.garrotro.bonjovi.SetRingtoneService.ERROR",
            EXTRA_ERROR_MESSAGE = "com.garrotro.bonjovi.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra, the ringtone is the sound that gets set.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // The refusal is thrown as an IOException so it reaches the same catch as other
            // failures, with the track title in the message, or an empty title when there is no
            // item.
            if (item == null || item.type.isLiveStream())
                throw new IOException(getString(R.string.unable_to_set_sound, item != null ? item.title : ""));
            // Any type other than alarm or notification, TYPE_ALL for instance, lands in
            // Ringtones, and that case sets none of the three IS_ flags below.
            String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File cached = new File(AudioCacheMap.EMPTY.createFilePath(item.uri));
            // An asset keeps its own file name, so uri sounds/bell.mp3 gives bell.mp3; any other
            // track takes the name of its cache file.
            String name = item.isAsset() ? new File(item.uri).getName() : cached.getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            // From Android Q the bytes go through the stream of the new MediaStore entry; before Q
            // the file is written directly in the public folder and its path is recorded in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore keeps the file, in the shared folder for this kind of sound.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(kind);
                directory.mkdirs();
                File sound = new File(directory, name);
                out = new FileOutputStream(sound);
                values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
            }
            InputStream in;
            try {
                // Assets are opened under folder when it is non-empty, so folder tones with uri
                // bell.mp3 opens tones/bell.mp3. Other tracks use the cached copy if it exists,
                // and otherwise are downloaded.
                if (item.isAsset())
                    in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                else if (cached.exists())
                    in = new FileInputStream(cached);
                else
                    in = new URL(item.uri).openStream();
            } catch (IOException e) {
                // When no source opens, the output is closed and the MediaStore row is removed, so
                // no empty entry is left behind, and then the error is rethrown.
                out.close();
                if (uri != null)
                    getContentResolver().delete(uri, null, null);
                throw e;
            }
            // Both streams are closed whether the copy finishes or fails.
            try (InputStream from = in; OutputStream to = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = from.read(buffer)) > 0; )
                    to.write(buffer, 0, n);
            }
            // This runs only after the copy completes. A missing permission to change settings
            // throws here and becomes the error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
