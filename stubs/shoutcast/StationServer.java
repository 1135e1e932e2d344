/*
 * Stand-in (stub) for the stations' SHOUTcast v1 servers, which cannot be reached here.
 * It is not part of the app. It listens on localhost only and serves:
 *   /RadioNNNNNN        an endless live MP3 stream (silent MPEG-1 Layer III frames, icy-* headers,
 *                       paced at real time); every open stream connection counts as a listener
 *   /7.html             the SHOUTcast v1 statistics page, computed from this server's state:
 *                       currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 *   /files/NAME.mp3     an on-demand MP3 file (ID3v2.3 tags + silent frames, same bytes for the same NAME)
 *   /index.html         a plain HTML page (not a 7.html)
 *   anything else       404
 * Start it stand-alone with  java -cp target/classes shoutcast.StationServer [port]
 * (port from the argument, else system property station.server.port, else 8765; 0 = a free port).
 * Tests use StationServer.start(port), getPort() and stop().
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StationServer {
    public static final int DEFAULT_PORT = 8765;
    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    static final String SONG_TITLE = "Stand-in Station - Silence, Part 1";

    // MPEG-1 Layer III, 128 kbit/s, 44100 Hz, mono: 417-byte frames of 1152 samples (about 26 ms each)
    private static final int FRAME_LENGTH = 144 * BITRATE * 1000 / 44100;
    private static final long FRAME_NANOS = 1152L * 1000000000L / 44100;
    private static final byte[] FRAME = new byte[FRAME_LENGTH];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }
    private static final Pattern STREAM_PATH = Pattern.compile("/Radio\\d+/?");
    private static final Pattern FILE_PATH = Pattern.compile("/files/([A-Za-z0-9_.-]+)\\.mp3");

    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    private volatile boolean running = true;
    // open stream connections per client address; their sum is the current listener count
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    private StationServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptThread = new Thread(this::acceptLoop, "StationServer-" + serverSocket.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public static StationServer start(int port) throws IOException {
        return new StationServer(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
            acceptThread.join(2000);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "StationServer-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // request headers are not needed
            }
            OutputStream out = s.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                send(out, "400 Bad Request", "text/plain", "bad request\n".getBytes(StandardCharsets.ISO_8859_1), true);
                return;
            }
            boolean head = parts[0].equals("HEAD");
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            Matcher file = FILE_PATH.matcher(path);
            if (path.equals("/7.html")) {
                send(out, "200 OK", "text/html", sevenHtml().getBytes(StandardCharsets.ISO_8859_1), !head);
            } else if (path.equals("/index.html")) {
                String page = "<html><head><title>Station</title></head><body><h1>Station stand-in</h1>"
                        + "<p>Listen at /Radio103801.</p></body></html>";
                send(out, "200 OK", "text/html", page.getBytes(StandardCharsets.ISO_8859_1), !head);
            } else if (file.matches()) {
                send(out, "200 OK", "audio/mpeg", mp3File(file.group(1)), !head);
            } else if (STREAM_PATH.matcher(path).matches()) {
                stream(s, out, head);
            } else {
                send(out, "404 Not Found", "text/plain", "not found\n".getBytes(StandardCharsets.ISO_8859_1), !head);
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body, boolean withBody) throws IOException {
        String header = "HTTP/1.0 " + status + "\r\nServer: StationServer stand-in\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }

    // SHOUTcast v1 answers "ICY 200 OK"; HTTP/1.0 with the same icy-* headers is what it sends to
    // browsers and what every HTTP client here accepts.
    private void stream(Socket socket, OutputStream out, boolean head) throws IOException {
        String header = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Station stand-in\r\n"
                + "icy-genre: Test\r\nicy-pub: 0\r\nicy-br: " + BITRATE + "\r\nicy-notice1: SHOUTcast v1 stand-in\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (head) {
            return;
        }
        String client = socket.getInetAddress().getHostAddress();
        connected(client, 1);
        try {
            long next = System.nanoTime();
            while (running) {
                out.write(FRAME);
                next += FRAME_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } else {
                    out.flush();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            connected(client, -1);
        }
    }

    private synchronized void connected(String client, int delta) {
        int count = listeners.getOrDefault(client, 0) + delta;
        if (count > 0) {
            listeners.put(client, count);
        } else {
            listeners.remove(client);
        }
        currentListeners += delta;
        peakListeners = Math.max(peakListeners, currentListeners);
    }

    synchronized String sevenHtml() {
        int status = 1; // the source (this server itself) is always connected
        return "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + currentListeners + "," + status
                + "," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + "," + BITRATE + "," + SONG_TITLE
                + "</body></html>";
    }

    // ID3v2.3 tag (title = name, artist, album, year) followed by 40 silent frames (about one second)
    static byte[] mp3File(String name) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", name);
        textFrame(frames, "TPE1", "Stand-in Artist");
        textFrame(frames, "TALB", "Stand-in Album");
        textFrame(frames, "TYER", "2024");
        textFrame(frames, "TCON", "Test");
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) ((size >> 21) & 0x7F), (byte) ((size >> 14) & 0x7F), (byte) ((size >> 7) & 0x7F), (byte) (size & 0x7F)}, 0, 10);
        file.write(frames.toByteArray(), 0, size);
        for (int i = 0; i < 40; i++) {
            file.write(FRAME, 0, FRAME.length);
        }
        return file.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0}, 0, 7);
        out.write(value, 0, value.length);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("station.server.port", DEFAULT_PORT);
        StationServer server = start(port);
        System.out.println("StationServer (SHOUTcast v1 stand-in) on http://localhost:" + server.getPort()
                + "/  - streams /RadioNNNNNN, stats /7.html, files /files/NAME.mp3; Ctrl-C stops it");
        server.acceptThread.join();
    }
}
