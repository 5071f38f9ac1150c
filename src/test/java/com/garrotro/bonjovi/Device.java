package com.garrotro.bonjovi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the device's part under Robolectric, which only records startService and bindService and
 * plays no sound. It delivers started intents to one instance of each service, hands bound
 * services' binders to the connections that ask for them, runs the services' worker threads,
 * AsyncTasks and the main looper until all is quiet, and registers what each media data source
 * holds (duration and tags, read from the bytes) for MediaPlayer and MediaMetadataRetriever.
 * Nothing of the app's own logic is here.
 */
final class Device {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final AtomicInteger tasks = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<DataSource, Integer> durations = new HashMap<>();
    private int startId;

    /** The device for a test: the app's bound services are bound to whoever binds them. */
    Device() {
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasks.incrementAndGet();
            pool.execute(() -> {
                try {
                    command.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
        DataSource.setFileDescriptorTransform((fd, offset) -> register(fd, offset));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Integer duration = durations.get(source);
            return duration == null ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
        // The cache service answers its own intent; the playback service, bound with several
        // actions, answers every other bind.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        Intent audio = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(),
                service(AudioService.class).onBind(audio));
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (S) service;
    }

    /** Runs started intents, workers, tasks and the main looper until nothing is left to do. */
    Device settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                if (!BindRecorder.BOUND.remove(intent))
                    deliver(intent);
                continue;
            }
            boolean busy = tasks.get() > 0;
            for (Service service : services.values())
                busy |= idleWorker(service);
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null)
                return this;
            if (tasks.get() > 0)
                sleep();
        }
        throw new AssertionError("the app never settled");
    }

    /** Lets time pass on the main looper (playback, timers), then settles. */
    Device play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return settle();
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            service.onStartCommand(intent, 0, ++startId);
            idleWorker(service);
            // A service that stopped itself is destroyed, as the system does; the next intent
            // starts a new one.
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                services.remove(cls);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for an IntentService's worker to finish its queue; true if it had work. */
    private boolean idleWorker(Service service) {
        if (!(service instanceof IntentService))
            return false;
        Looper looper = worker((IntentService) service);
        boolean busy = !shadowOf(looper).isIdle();
        shadowOf(looper).idle();
        return busy;
    }

    /** The thread an IntentService handles its intents on. */
    static Looper worker(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Registers a URL or a file path as a media source with what its bytes hold. */
    void registerSource(String source) {
        boolean[] live = new boolean[1];
        byte[] bytes = read(source, live);
        if (bytes != null)
            register(source, DataSource.toDataSource(source), bytes);
        if (live[0])
            durations.put(DataSource.toDataSource(source), 24 * 3600 * 1000);
    }

    /** Makes a data source fail, as a broken file or an unreachable server does. */
    void breakSource(String source) {
        durations.remove(DataSource.toDataSource(source));
    }

    private String register(java.io.FileDescriptor fd, long offset) {
        String key = "fd:" + fd + "@" + offset;
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(channel.size() - offset, 1 << 20));
            channel.read(buffer, offset);
            register(key, null, buffer.array());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return key;
    }

    private void register(String key, DataSource source, byte[] bytes) {
        Mp3 mp3 = new Mp3(bytes);
        DataSource ds = source != null ? source : DataSource.toDataSource(key);
        durations.put(ds, mp3.durationMillis);
        for (Map.Entry<Integer, String> tag : mp3.tags.entrySet())
            ShadowMediaMetadataRetriever.addMetadata(ds, tag.getKey(), tag.getValue());
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(mp3.durationMillis));
    }

    /** The bytes of a file, of a remote file, or the first bytes of a live stream. */
    private static byte[] read(String source, boolean[] live) {
        int limit = 1 << 20;
        try {
            InputStream in;
            if (source.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                if (connection.getResponseCode() != 200)
                    return null;
                in = connection.getInputStream();
                live[0] = connection.getContentLengthLong() < 0;
                limit = live[0] ? 4096 : limit;
            } else {
                in = new FileInputStream(new File(source));
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; out.size() < limit && (n = stream.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The ID3v2 tags and the duration of an MP3, from its bytes. */
    static final class Mp3 {
        final Map<Integer, String> tags = new HashMap<>();
        final int durationMillis;

        private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

        Mp3(byte[] b) {
            int audio = 0;
            if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
                int version = b[3];
                int size = syncsafe(b, 6);
                for (int p = 10; p + 10 <= 10 + size && b[p] != 0; ) {
                    String id = new String(b, p, 4, StandardCharsets.ISO_8859_1);
                    int frameSize = version >= 4 ? syncsafe(b, p + 4)
                            : ((b[p + 4] & 0xff) << 24) | ((b[p + 5] & 0xff) << 16) | ((b[p + 6] & 0xff) << 8) | (b[p + 7] & 0xff);
                    tag(id, text(b, p + 10, frameSize));
                    p += 10 + frameSize;
                }
                audio = 10 + size;
            }
            while (audio + 1 < b.length && !((b[audio] & 0xff) == 0xff && (b[audio + 1] & 0xe0) == 0xe0))
                audio++;
            // Counts the MPEG audio frames that follow one another; what comes after is not audio.
            long millis = 0;
            for (int p = audio; p + 4 <= b.length && (b[p] & 0xff) == 0xff && (b[p + 1] & 0xe0) == 0xe0; ) {
                int version = (b[p + 1] >> 3) & 3;
                int index = (b[p + 2] & 0xf0) >> 4;
                int rateIndex = (b[p + 2] & 0x0c) >> 2;
                if (version == 1 || index == 0 || index == 15 || rateIndex == 3)
                    break;
                int rate = new int[] {44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                int bps = (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[index] * 1000;
                int samples = version == 3 ? 1152 : 576;
                p += samples / 8 * bps / rate + ((b[p + 2] & 0x02) >> 1);
                millis += samples * 1000L / rate;
            }
            durationMillis = (int) millis;
        }

        private void tag(String id, String value) {
            switch (id) {
                case "TIT2": tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, value); break;
                case "TPE1": tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, value); break;
                case "TALB": tags.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, value); break;
                case "TYER": case "TDRC": tags.put(MediaMetadataRetriever.METADATA_KEY_YEAR, value); break;
                default: break;
            }
        }

        private static String text(byte[] b, int start, int length) {
            if (length < 1)
                return "";
            switch (b[start]) {
                case 1: return new String(b, start + 1, length - 1, StandardCharsets.UTF_16).trim();
                case 2: return new String(b, start + 1, length - 1, StandardCharsets.UTF_16BE).trim();
                case 3: return new String(b, start + 1, length - 1, StandardCharsets.UTF_8).trim();
                default: return new String(b, start + 1, length - 1, StandardCharsets.ISO_8859_1).trim();
            }
        }

        private static int syncsafe(byte[] b, int p) {
            return ((b[p] & 0x7f) << 21) | ((b[p + 1] & 0x7f) << 14) | ((b[p + 2] & 0x7f) << 7) | (b[p + 3] & 0x7f);
        }
    }
}
