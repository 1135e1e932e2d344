package net.mivorio.dev260045.app472735;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP download of one URL into a file, used by FileDownloader on its worker thread.
 */
final class HttpDownloader {

    interface TransferListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** Returns true to abort the transfer. */
        boolean onProgress(long sofar);

        /** The size announced by the server, 0 when it gives none. */
        void setTotalBytes(long total);
    }

    private HttpDownloader() {
    }

    /**
     * Connects and checks the response. Returns null for a URL that is not http(s); throws an
     * IOException for an HTTP error status.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            String message = "HTTP " + status + " " + connection.getResponseMessage() + ": " + url;
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /** True when the response's MIME type (without parameters) is one of the given types. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
        for (String type : types) {
            if (mimeType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body into file. The bytes go to file.part first, which becomes file
     * only when the whole body has arrived, so an aborted or failed transfer leaves no file that
     * could later pass for a complete download.
     */
    static void downloadToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        File partFile = new File(file.getPath() + ".part");
        long total = 0;
        String contentLength = connection.getHeaderField("Content-Length");
        if (contentLength != null) {
            try {
                total = Long.parseLong(contentLength.trim());
            } catch (NumberFormatException e) {
                // No usable size: progress is shown without a total.
            }
        }
        listener.setTotalBytes(total);
        boolean complete = false;
        try {
            long sofar = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long nextProgress = listener.getChunkSize();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    sofar += n;
                    if (sofar >= nextProgress) {
                        if (listener.onProgress(sofar)) {
                            return;
                        }
                        nextProgress = sofar + listener.getChunkSize();
                    }
                }
                // The last report also lets a cancel that came during the last chunk abort.
                if (listener.onProgress(sofar)) {
                    return;
                }
            }
            if (total > 0 && sofar < total) {
                throw new IOException("Connection closed after " + sofar + " of " + total + " bytes");
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile + " to " + file.getName());
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
