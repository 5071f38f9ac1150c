// Local stand-in for the app's remote servers: serves the remote audio files, a podcast RSS feed
// built from them, and a looping "live radio" MP3 stream with its SHOUTcast-style /7.html status page.
//
// Run: java stubs/LocalServer.java [port] [folder]    (defaults: 8642 and stubs/media)
// The listener limit of /stream is 32 unless set with -DmaxListeners=N.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;

public class LocalServer {

    /** One audio file with what the feed and the radio need to know about it. */
    record Track(Path path, String name, long size, long modified, String title, int kbps) {
        long durationMs() { return Math.max(1, size * 8 / kbps); }
    }

    // MPEG audio layer III bitrates (kbps) by bitrate index: MPEG-1, and MPEG-2 / 2.5.
    static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    static final DateTimeFormatter RFC_822 = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    static final String TEXT = "text/plain; charset=utf-8";

    static Path folder;
    static int maxListeners;
    static long startMillis;

    // Listeners of /stream: one client address per open connection (lock: the list itself).
    static final List<String> listeners = new ArrayList<>();
    static int peakListeners;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        folder = Path.of(args.length > 1 ? args[1] : "stubs/media");
        maxListeners = Integer.getInteger("maxListeners", 32);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", LocalServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        startMillis = System.currentTimeMillis();
        server.start();
        System.out.println("LocalServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath(); // any method is answered like GET, HEAD without body
            switch (path.startsWith("/audio/") ? "/audio/" : path) {
                case "/" -> send(ex, 200, "text/html; charset=utf-8", indexPage());
                case "/audio/" -> serveFile(ex, path.substring("/audio/".length()));
                case "/feed.xml" -> send(ex, 200, "application/rss+xml; charset=utf-8", feed(baseUrl(ex)));
                case "/stream" -> stream(ex);
                case "/7.html" -> send(ex, 200, "text/html", statusPage());
                default -> send(ex, 404, TEXT, "Not found\n");
            }
        }
    }

    /** Sends status and headers; false for HEAD (no body follows). length -1: unknown, sent chunked. */
    static boolean begin(HttpExchange ex, int status, String type, long length) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            if (length >= 0) ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
            return false;
        }
        ex.sendResponseHeaders(status, length < 0 ? 0 : length == 0 ? -1 : length); // 0 means chunked here
        return true;
    }

    /** Sends a whole text response. */
    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (begin(ex, status, type, bytes.length)) ex.getResponseBody().write(bytes);
    }

    static String indexPage() throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>Local Stand-in</title></head><body>\n<h1>Local Stand-in</h1>\n<ul>\n");
        for (Track t : tracks()) {
            html.append("<li><a href=\"/audio/%s\">%s</a> (%d bytes)</li>\n"
                    .formatted(escape(urlEncode(t.name())), escape(t.name()), t.size()));
        }
        return html.append("</ul>\n<p><a href=\"/feed.xml\">feed.xml</a> <a href=\"/stream\">stream</a>"
                + " <a href=\"/7.html\">7.html</a></p>\n</body></html>\n").toString();
    }

    static void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = name.matches("[^/\\\\\\x00]+") && !name.contains("..") ? folder.resolve(name) : null;
        if (file == null || !Files.isRegularFile(file)) { // no empty names, sub-folders or ".."
            send(ex, 404, TEXT, "Not found\n");
            return;
        }
        if (begin(ex, 200, mimeType(name), Files.size(file))) {
            try (InputStream in = Files.newInputStream(file)) {
                in.transferTo(ex.getResponseBody());
            }
        }
    }

    static String feed(String base) throws IOException {
        StringBuilder xml = new StringBuilder("""
                <?xml version="1.0" encoding="UTF-8"?>
                <rss version="2.0" xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd">
                <channel>
                  <title>Local Stand-in Podcast</title>
                  <link>%s</link>
                  <description>Audio files served by the local stand-in server.</description>
                  <itunes:author>Local Stand-in</itunes:author>
                  <category>Music</category>
                  <language>en</language>
                """.formatted(escape(base)));
        for (Track t : tracks()) {
            String url = escape(base + "/audio/" + urlEncode(t.name()));
            xml.append("""
                      <item>
                        <title>%s</title>
                        <description>%s</description>
                        <enclosure url="%s" length="%d" type="%s"/>
                        <guid>%s</guid>
                        <pubDate>%s</pubDate>
                      </item>
                    """.formatted(escape(t.title()), escape("Episode: " + t.title()), url, t.size(),
                    mimeType(t.name()), url, RFC_822.format(Instant.ofEpochMilli(t.modified()))));
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    /** The radio: counts the client as a listener and plays to it until it leaves; 503 when full. */
    static void stream(HttpExchange ex) throws IOException {
        List<Track> list = playlist();
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        boolean head = ex.getRequestMethod().equals("HEAD"); // headers only, not a listener
        boolean admitted;
        synchronized (listeners) {
            admitted = listeners.size() < maxListeners;
            if (admitted && !head) {
                listeners.add(client);
                peakListeners = Math.max(peakListeners, listeners.size());
            }
        }
        if (!admitted) {
            send(ex, 503, TEXT, "Server full\n");
            return;
        }
        try {
            ex.getResponseHeaders().set("icy-name", "Local Stand-in Radio");
            if (begin(ex, 200, "audio/mpeg", -1) && !list.isEmpty()) play(ex.getResponseBody(), list);
        } catch (IOException | InterruptedException e) {
            // The client went away (or a file vanished): this listener is done.
        } finally {
            synchronized (listeners) {
                if (!head) listeners.remove(client);
            }
        }
    }

    /** Writes the song on air from its start, then the following ones, looping, paced at their bitrates. */
    static void play(OutputStream out, List<Track> list) throws IOException, InterruptedException {
        byte[] buf = new byte[4096];
        for (int i = onAir(list); ; i = (i + 1) % list.size()) {
            Track t = list.get(i);
            try (InputStream in = Files.newInputStream(t.path())) {
                for (int n; (n = in.readNBytes(buf, 0, buf.length)) > 0; ) {
                    out.write(buf, 0, n);
                    out.flush();
                    Thread.sleep(n * 8L / t.kbps()); // bits / kbps = milliseconds
                }
            }
        }
    }

    /** SHOUTcast v1 status: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE. */
    static String statusPage() throws IOException {
        List<Track> list = playlist();
        int i = onAir(list);
        synchronized (listeners) {
            return "<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>".formatted(listeners.size(), list.isEmpty() ? 0 : 1,
                    peakListeners, maxListeners, new HashSet<>(listeners).size(),
                    i < 0 ? 0 : list.get(i).kbps(), i < 0 ? "" : escape(list.get(i).title()));
        }
    }

    /** What the radio plays: the non-empty MP3 files, in name order. */
    static List<Track> playlist() throws IOException {
        return tracks().stream().filter(t -> t.name().toLowerCase().endsWith(".mp3") && t.size() > 0).toList();
    }

    /** Index of the song on air now (wall-clock time since start, looping over the list); -1 if none. */
    static int onAir(List<Track> list) {
        long total = list.stream().mapToLong(Track::durationMs).sum();
        if (total == 0) return -1;
        long t = (System.currentTimeMillis() - startMillis) % total;
        int i = 0;
        while ((t -= list.get(i).durationMs()) >= 0) i++;
        return i;
    }

    /** The audio files (.mp3, .wav, .ogg) in the folder, sorted by name. */
    static List<Track> tracks() throws IOException {
        List<Track> list = new ArrayList<>();
        if (!Files.isDirectory(folder)) return list;
        try (var files = Files.list(folder)) {
            for (Path p : files.sorted().toList()) {
                String name = p.getFileName().toString();
                if (!Files.isRegularFile(p) || mimeType(name).equals("application/octet-stream")) continue;
                byte[] head = readHead(p);
                String title = id3Title(head);
                list.add(new Track(p, name, Files.size(p), Files.getLastModifiedTime(p).toMillis(),
                        title != null ? title : name.replaceFirst("\\.[^.]*$", ""), mpegKbps(head)));
            }
        }
        return list;
    }

    /** The start of a file: any ID3v2 tag plus 16 KiB, enough to find the first MPEG frame. */
    static byte[] readHead(Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            head.write(in.readNBytes(10));
            head.write(in.readNBytes(16384 + Math.min(id3End(head.toByteArray()), 8 << 20)));
            return head.toByteArray();
        }
    }

    /** Where the ID3v2 tag at the start of b ends (0 when there is none). */
    static int id3End(byte[] b) {
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3') return 0;
        return 10 + number(b, 6, 7) + ((b[5] & 0x10) != 0 ? 10 : 0); // header, frames, optional footer
    }

    /** The TIT2 (title) frame of an ID3v2.3 or v2.4 tag, or null. */
    static String id3Title(byte[] b) {
        int end = Math.min(id3End(b), b.length);
        if (end == 0 || b[3] < 3) return null;
        boolean v4 = b[3] == 4;
        int pos = 10;
        if ((b[5] & 0x40) != 0) pos += v4 ? number(b, 10, 7) : 4 + number(b, 10, 8); // extended header
        while (pos + 10 <= end && b[pos] != 0) {
            int size = number(b, pos + 4, v4 ? 7 : 8);
            if (size < 0 || pos + 10 + size > end) break;
            if (new String(b, pos, 4, StandardCharsets.ISO_8859_1).equals("TIT2") && size > 1) {
                return id3Text(b, pos + 10, size);
            }
            pos += 10 + size;
        }
        return null;
    }

    /** An ID3v2 text frame body: an encoding byte, then the text. */
    static String id3Text(byte[] b, int off, int len) {
        Charset cs = switch (b[off]) {
            case 1 -> StandardCharsets.UTF_16; // with byte-order mark
            case 2 -> StandardCharsets.UTF_16BE;
            case 3 -> StandardCharsets.UTF_8;
            default -> StandardCharsets.ISO_8859_1;
        };
        String s = new String(b, off + 1, len - 1, cs);
        int nul = s.indexOf('\0'); // keep the first of several values
        s = (nul >= 0 ? s.substring(0, nul) : s).trim();
        return s.isEmpty() ? null : s;
    }

    /** Bitrate of the first MPEG audio layer III frame after any ID3v2 tag; 32 kbps if none is found. */
    static int mpegKbps(byte[] b) {
        for (int i = id3End(b); i + 2 < b.length; i++) {
            int b1 = b[i + 1] & 0xFF, b2 = b[i + 2] & 0xFF;
            int version = (b1 >> 3) & 3, layer = (b1 >> 1) & 3, index = b2 >> 4;
            if ((b[i] & 0xFF) == 0xFF && (b1 & 0xE0) == 0xE0 && version != 1 && layer == 1
                    && index > 0 && index < 15 && ((b2 >> 2) & 3) != 3) {
                return (version == 3 ? KBPS_V1 : KBPS_V2)[index]; // version 3 is MPEG-1
            }
        }
        return 32;
    }

    /** A 4-byte big-endian number from the low `bits` of each byte (7 for ID3v2 "syncsafe" sizes). */
    static int number(byte[] b, int i, int bits) {
        int n = 0;
        for (int k = 0; k < 4; k++) n = n << bits | (b[i + k] & ((1 << bits) - 1));
        return n;
    }

    static String mimeType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".wav") ? "audio/wav"
                : n.endsWith(".ogg") ? "audio/ogg" : "application/octet-stream";
    }

    /** http://host[:port] as the client addressed this server. */
    static String baseUrl(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null && !host.isBlank() ? host.trim() : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    static String urlEncode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** Escapes text for XML and HTML, dropping the control characters XML does not allow. */
    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;").replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
    }
}
