/*
 * Checks StreamInfoTask through its callback, which appends an "uri code" string for each onError
 * call and the StreamStats object for each onStreamStats call to delivered, in arrival order. Each
 * test starts the task, waits up to 20 s for its background part, then idles the main looper so
 * results posted there reach the callback. The cases are a station server with one open listener,
 * a port with nothing listening, an ordinary HTML page, and a task cancelled before its result is
 * delivered.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shoutcast.StationServer;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private final List<Object> delivered = new ArrayList<>();
    private final StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
        @Override
        public void onError(String uri, int code) {
            delivered.add(uri + " " + code);
        }

        @Override
        public void onStreamStats(StreamStats stats) {
            delivered.add(stats);
        }
    };
    private StationServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // Each test that needs a server starts its own, so tearDown stops only that one.
            server.stop();
        }
    }

    private void run(StreamInfoTask task, String uri) throws Exception {
        task.execute(uri);
        // get waits for the background work only; the callback runs when the main looper is idled.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statsOfTheStationServerCountAnOpenListener() throws Exception {
        // Port 0 is asked for, and the URIs are built from the port the server reports.
        server = StationServer.start(0);
        String uri = "http://localhost:" + server.getPort() + "/Radio103801";
        try (Socket listener = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            // A raw socket plays the listener with a plain HTTP/1.0 request; readNBytes blocks
            // until 1024 bytes arrive or the stream ends.
            listener.getOutputStream().write("GET /Radio103801 HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // audio frames follow the headers only once the server counts the listener
            listener.getInputStream().readNBytes(1024);
            run(new StreamInfoTask(callback), uri);
        }
        // Exactly one delivery, and it is statistics rather than an error: one current, peak and
        // unique listener out of 32, status 1 and a bitrate of 128.
        assertEquals(1, delivered.size());
        StreamStats stats = (StreamStats) delivered.get(0);
        assertEquals(1, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(1, stats.peakListeners);
        assertEquals(32, stats.maxListeners);
        assertEquals(1, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Stand-in Station - Silence, Part 1", stats.getSongTitle());
    }

    @Test
    public void unreachableServerGivesMinusOneWithTheUriThenEmpty() throws Exception {
        int port;
        // Binding port 0 and closing the socket again gives a port that was free and now has
        // nothing listening, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String uri = "http://localhost:" + port + "/Radio103801";
        run(new StreamInfoTask(callback), uri);
        // A failure delivers two things in order: the error with the URI and code -1, then the one
        // shared StreamStats.empty() instance, checked by identity.
        assertEquals(2, delivered.size());
        assertEquals(uri + " -1", delivered.get(0));
        assertSame(StreamStats.empty(), delivered.get(1));
    }

    @Test
    public void htmlPageThatIsNotSevenHtmlGivesMinusThree() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The JDK's built-in HTTP server answers every path with the same short HTML page.
        web.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>Welcome</h1><p>Hello, world</p></body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        web.start();
        String uri = "http://localhost:" + web.getAddress().getPort() + "/stream";
        try {
            run(new StreamInfoTask(callback), uri);
        } finally {
            web.stop(0);
        }
        // A page that isn't the expected status page gives code -3, again followed by the empty
        // statistics.
        assertEquals(uri + " -3", delivered.get(0));
        assertSame(StreamStats.empty(), delivered.get(1));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        server = StationServer.start(0);
        StreamInfoTask task = new StreamInfoTask(callback);
        task.execute("http://localhost:" + server.getPort() + "/Radio103801");
        task.get(20, TimeUnit.SECONDS);
        // the result is waiting for the main thread, as when a screen goes away during the fetch
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
    }
}
