package com.garrotro.bonjovi;

import android.app.IntentService;
import android.content.Intent;

import java.io.OutputStream;

/**
 * Writes the audio cache map it is handed to a file in the app's files folder and reports SAVED,
 * CANCELLED (the service was stopped before the write) or ERROR by broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (cache != null) {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                out.write(cache.toJson().getBytes("UTF-8"));
                result = "SAVED";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.garrotro.bonjovi.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(done);
    }
}
