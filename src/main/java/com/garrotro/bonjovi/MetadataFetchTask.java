package com.garrotro.bonjovi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html beside the stream, whose
 * body holds "current listeners,status,peak,maximum,unique listeners,bitrate,song". A page that
 * does not hold that is reported raw with its code before the listener is told no status is known.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo2> {

    /** The page holds no status line. */
    static final int NO_STATUS = -1;
    /** The server did not answer with a page. */
    static final int NO_PAGE = -2;
    /** The status line holds something other than figures. */
    static final int BAD_FIGURES = -3;

    public interface Listener {
        void onResult(TrackInfo2 info);

        /** A bad answer: the raw page, if any, and why it is bad. */
        void onStatus(String html, int status);
    }

    private final Listener listener;
    private String page = "";
    private int code;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The server answers a browser with the page and any other client with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                code = NO_PAGE;
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; bytes.size() < 65536 && (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
            }
            page = bytes.toString("UTF-8");
            return parse(page);
        } catch (Exception e) {
            code = NO_PAGE;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private TrackInfo2 parse(String html) {
        String body = html.replaceAll("(?is).*<body[^>]*>(.*)</body>.*", "$1");
        String[] figures = body.split(",", 7);
        if (body.equals(html) || figures.length < 7) {
            code = NO_STATUS;
            return null;
        }
        try {
            TrackInfo2 info = new TrackInfo2();
            info.currentListeners = Integer.parseInt(figures[0].trim());
            info.status = Integer.parseInt(figures[1].trim());
            info.peakListeners = Integer.parseInt(figures[2].trim());
            info.maxListeners = Integer.parseInt(figures[3].trim());
            info.uniqueListeners = Integer.parseInt(figures[4].trim());
            info.bitrate = Integer.parseInt(figures[5].trim());
            info.songTitle = android.text.Html.fromHtml(figures[6].trim()).toString();
            return info;
        } catch (NumberFormatException e) {
            code = BAD_FIGURES;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        if (info == null) {
            listener.onStatus(page, code);
            info = TrackInfo2.empty();
        }
        listener.onResult(info);
    }
}
