package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads an audio cache map from a file in the app's files folder and reports LOADED with the map,
 * CANCELLED (the service was stopped before the read) or ERROR by broadcast. A file that does not
 * exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = null;
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else {
            try (InputStream in = openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                cache = AudioCacheMap.fromJson(bytes.toString("UTF-8"));
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (cache != null)
                result = "LOADED";
        }
        Intent done = new Intent("com.garrotro.bonjovi.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        if (cache != null)
            done.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(done);
    }
}
