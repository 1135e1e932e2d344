package net.mivorio.dev260045.app472735;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast v1 statistics page /7.html of a live stream's server (execute(streamUri)) and
 * parses its seven values into StreamStats. On the main thread, a failure first calls
 * Callback.onError(streamUri, code) and then onStreamStats(StreamStats.empty()); success calls only
 * onStreamStats. Codes: -1 no answer (cannot connect, bad uri), -2 a passing failure (server error
 * status, connection broken off while reading), -3 the answer is not a 7.html page. Screens remember
 * the uri for -1 and -3 and do not ask again.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamStats> {
    public interface Callback {
        void onError(String uri, int code);

        void onStreamStats(StreamStats stats);
    }

    // A 7.html page is one short line; more than this is something else (e.g. the audio stream).
    private static final int MAX_PAGE = 16 * 1024;

    private final Callback callback;
    private String uri;
    private int errorCode;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStats doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection;
        int responseCode;
        try {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(60 * 1000);
            // SHOUTcast v1 sends 7.html only to browsers; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            responseCode = connection.getResponseCode();
        } catch (IOException | ClassCastException e) {
            errorCode = -1;
            return null;
        }
        try {
            if (responseCode >= 500) {
                errorCode = -2;
                return null;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            String page = readPage(connection.getInputStream());
            StreamStats stats = page == null ? null : parse(page);
            if (stats == null) {
                errorCode = -3;
            }
            return stats;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        if (errorCode != 0) {
            callback.onError(uri, errorCode);
        }
        callback.onStreamStats(stats != null ? stats : StreamStats.empty());
    }

    /** The page as text, or null when it is longer than a 7.html page can be. */
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
                if (page.size() > MAX_PAGE) {
                    return null;
                }
            }
            return page.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /**
     * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle" from
     * the page body; the title may itself contain commas. Null when the body is not such a line.
     */
    private static StreamStats parse(String page) {
        String body = page;
        int start = page.toLowerCase(Locale.US).indexOf("<body>");
        int end = page.toLowerCase(Locale.US).indexOf("</body>");
        if (start >= 0 && end > start) {
            body = page.substring(start + "<body>".length(), end);
        }
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6]);
    }
}
