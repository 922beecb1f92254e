/*
 * Checks that FakeConnector counts network traffic and leaves files alone. Each test snapshots the
 * static counters of CountingInputStream and CountingOutputStream, moves real bytes through a
 * local HTTP server or socket, and compares the counters with the snapshot raised by the expected
 * byte counts; a file URL must come back as a plain FileConnection whose reads change no counter.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.net.*;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import __.CountingInputStream;
import __.CountingOutputStream;
import calrarel.io.FakeConnector;

/** FakeConnector against servers on 127.0.0.1: bytes counted per scheme (0 http, 1 https, 2 socket). */
public class FakeConnectorTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        // Copies 64 bytes at a time until read returns -1 or 0, then closes the stream.
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** The read and written counts, in that order, for http, https and socket. */
    static long[] counts() {
        long[] in = CountingInputStream.counts, out = CountingOutputStream.counts;
        return new long[] { in[0], in[1], in[2], out[0], out[1], out[2] };
    }

    /** Adds n to counts[i] in place and returns counts. */
    static long[] plus(long[] counts, int i, long n) {
        // Because counts is changed in place, a later plus on the same array builds on the earlier
        // ones.
        counts[i] += n;
        return counts;
    }

    @Test
    public void httpStreamsAreCountedUnderHttp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The reply is "got " and the request body's length, so a 4-byte body gives the
                // 5-byte "got 4".
                byte[] body = ("got " + readAll(exchange.getRequestBody()).length).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            long[] before = counts();
            HttpConnection http = (HttpConnection) FakeConnector.open(url, Connector.READ_WRITE);
            http.setRequestMethod(HttpConnection.POST);
            OutputStream out = http.openOutputStream();
            out.write("abcd".getBytes());
            out.close();
            assertEquals(200, http.getResponseCode());
            assertEquals("got 4", new String(readAll(http.openInputStream())));
            http.close();
            // After the POST: 5 bytes read under http (index 0) and 4 written (index 3).
            assertArrayEquals(plus(plus(before, 0, 5), 3, 4), counts());
            assertEquals("got 0", new String(readAll(FakeConnector.openDataInputStream(url))));
            // before already holds the first 5, so this adds 5 more: 10 read in all and still 4
            // written, for a GET with no body answered "got 0".
            assertArrayEquals(plus(before, 0, 5), counts());
        } finally {
            server.stop(0);
        }
        // https is wrapped under its own counter (no server needed: the connection opens lazily)
        Connection https = FakeConnector.open("https://127.0.0.1:1/");
        // The wrapper's private counter field holds the scheme index, 1 for https.
        java.lang.reflect.Field counter = __.CountedConnection.class.getDeclaredField("counter");
        counter.setAccessible(true);
        assertEquals(1, counter.getInt(https));
    }

    @Test
    public void socketStreamsAreCountedUnderSocket() throws Exception {
        // Port 0 lets the system pick a free port; the peer thread serves the two connections in
        // order.
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread peer = new Thread() {
            public void run() {
                try {
                    // first a connection that sends 3 bytes and gets "pong!", then one that only reads
                    Socket socket = listener.accept();
                    // readFully makes the peer wait for all 3 bytes before answering, so the reply
                    // follows the client's write.
                    new DataInputStream(socket.getInputStream()).readFully(new byte[3]);
                    socket.getOutputStream().write("pong!".getBytes());
                    socket.close();
                    socket = listener.accept();
                    socket.getOutputStream().write("hi".getBytes());
                    socket.close();
                } catch (IOException e) {
                }
            }
        };
        peer.start();
        try {
            long[] before = counts();
            String url = "socket://127.0.0.1:" + listener.getLocalPort();
            SocketConnection socket = (SocketConnection) FakeConnector.open(url, Connector.READ_WRITE, false);
            OutputStream out = socket.openDataOutputStream();
            out.write("abc".getBytes());
            out.flush();
            assertEquals("pong!", new String(readAll(socket.openInputStream())));
            socket.close();
            // Under socket: 5 read (index 2) and 3 written (index 5).
            assertArrayEquals(plus(plus(before, 2, 5), 5, 3), counts());
            assertEquals("hi", new String(readAll(FakeConnector.openInputStream(url))));
            // The second connection only reads "hi", so 2 more are read, 7 in all, and writes stay
            // at 3.
            assertArrayEquals(plus(before, 2, 2), counts());
        } finally {
            listener.close();
        }
    }

    @Test
    public void filesAreLeftAsTheyAre() throws Exception {
        // The file URL below is expected to name this file, placed in the folder Phone.folder
        // gives for "connector".
        FileOutputStream file = new FileOutputStream(new File(Phone.folder("connector"), "a.txt"));
        file.write("file!".getBytes());
        file.close();
        String url = "file:///e/connector/a.txt";
        long[] before = counts();
        Connection connection = FakeConnector.open(url);
        assertTrue(connection instanceof FileConnection);
        // Classes in package __ are the counting wrappers, so a name outside it shows the
        // connection was not wrapped.
        assertFalse(connection.getClass().getName().startsWith("__."));
        assertEquals("file!", new String(readAll(((FileConnection) connection).openInputStream())));
        connection.close();
        InputStream in = FakeConnector.openInputStream(url);
        assertFalse(in instanceof CountingInputStream);
        assertEquals("file!", new String(readAll(in)));
        // Neither the connection nor the stream read moved any counter.
        assertArrayEquals(before, counts());
    }
}
