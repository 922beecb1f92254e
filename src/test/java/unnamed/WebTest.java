package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.projectgoth.Roshan.Main;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Images (request 999) and web pages (request 998) fetched from a server on this machine. */
public class WebTest {
    private static HttpServer server;
    private static String base;
    /**
     * Overwritten by every request the server handles, so an assertion on it must come right after
     * the request it checks.
     */
    private static String lastHeaders;
    private static String lastBody;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Port 0 lets the system choose the port; base is then built from the port actually bound.
        // A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // A header the request lacks appears as "null" in this string, since getFirst
                // returns null and string concatenation prints it.
                lastHeaders = "mig33=" + exchange.getRequestHeaders().getFirst("mig33") + " sw=" + exchange.getRequestHeaders().getFirst("sw")
                        + " sh=" + exchange.getRequestHeaders().getFirst("sh") + " agent=" + exchange.getRequestHeaders().getFirst("User-Agent");
                // Read before any reply is sent; a GET, or a POST with no body, leaves an empty
                // string.
                lastBody = new String(read(exchange.getRequestBody()));
                byte[] body;
                if (path.equals("/page.html")) {
                    // The request method becomes the link's text, so the page test can tell a POST
                    // from a GET by the rows it sees.
                    body = ("<html><head><title>Test page</title></head><body><p>Hi\nthere</p><a href=\"x\">" + exchange.getRequestMethod() + "</a></body></html>").getBytes();
                } else if (path.equals("/anim.gif") || path.equals("/Frames.GIF")) {
                    body = animatedGif();
                } else if (path.equals("/pic.png")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(30, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
                    body = out.toByteArray();
                } else {
                    // A length of -1 tells the exchange there is no body; close then ends the
                    // response.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The exact length gives a fixed-length body; 0 here would switch the exchange to
                // chunked encoding.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // connectionMode is static, so HTTP mode holds for every test in this class until stop
        // puts socket mode back.
        Main.connectionMode = Main.httpMode;
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        Main.connectionMode = Main.socketMode;
    }

    /**
     * Copies one byte at a time until read returns -1 at the end of the stream.
     */
    static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** A two-frame GIF made with the desktop's ImageIO. */
    static byte[] animatedGif() throws java.io.IOException {
        // prepareWriteSequence with no metadata, one writeToSequence per frame and
        // endWriteSequence together make one multi-frame GIF.
        javax.imageio.ImageWriter writer = javax.imageio.ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.setOutput(javax.imageio.ImageIO.createImageOutputStream(out));
        writer.prepareWriteSequence(null);
        for (int i = 0; i < 2; i++) {
            java.awt.image.BufferedImage frame = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
            // Puts a red pixel at (i, i), so the frames differ: (0,0) in the first, (1,1) in the
            // second.
            frame.setRGB(i, i, 0xFF0000);
            writer.writeToSequence(new javax.imageio.IIOImage(frame, null, null), null);
        }
        writer.endWriteSequence();
        ((javax.imageio.stream.ImageOutputStream) writer.getOutput()).close();
        return out.toByteArray();
    }

    /**
     * Either outcome ends the wait: an image on screen for a good fetch, or a message for a failed
     * one.
     */
    private static void waitForImage(final MainCanvas canvas) {
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return canvas.imageShown || canvas.messageText != null;
            }
        }));
    }

    @Test
    public void fetchedImagesShowTheirFrames() {
        MainCanvas canvas = Phone.canvas();
        canvas.protocol.sendImageRequest(base + "anim.gif", 3);
        waitForImage(canvas);
        assertEquals(2, canvas.imageFrames.getFrameCount());
        // After FIRE the test expects frame index 1 of the two frames.
        Phone.key(Canvas.FIRE);
        assertEquals(1, canvas.imageFrames.currentIndex);
        // Back leaves the image screen, so the next wait is not satisfied by the image already
        // shown.
        canvas.commandAction(canvas.backCommand, canvas);

        canvas.protocol.sendImageRequest(base + "pic.png", 4);
        waitForImage(canvas);
        assertEquals(30, canvas.imageFrames.getCurrentFrame().getWidth());
        canvas.commandAction(canvas.backCommand, canvas);

        // The server answers 404 here; the final FIRE dismisses the resulting message so later
        // tests start without one.
        canvas.protocol.sendImageRequest(base + "missing.png", 5);
        waitForImage(canvas);
        assertEquals("The image could not be loaded.", canvas.messageText);
        Phone.key(Canvas.FIRE);
    }

    @Test
    public void imageUrlsAreRequestedAsGiven() throws Exception {
        // Each class is made with a test listener and given a raw 999 packet directly, without the
        // canvas. Some classes name the method fetchImage and others loadImage, so both names are
        // tried.
        Class<?>[] clients = { ServerConnection.class, GatewayClient.class, GatewayClient2.class, GatewayClient3.class, ServerLink.class };
        for (Class<?> type : clients) {
            Object client = type.getConstructor(ProtocolThread.class).newInstance(new GatewayTwinsTest.Listener());
            Packet request = new Packet((short) 999);
            request.add(new Field((short) 1, base + "Frames.GIF"));
            java.lang.reflect.Method fetch;
            try {
                fetch = type.getMethod("fetchImage", Packet.class);
            } catch (NoSuchMethodException e) {
                fetch = type.getMethod("loadImage", Packet.class);
            }
            Packet reply = ((Packet[]) fetch.invoke(client, request))[0];
            // The test takes reply field 1 equal to 1 as a loaded image; the class name labels
            // which class failed.
            assertEquals(type.getSimpleName(), Integer.valueOf(1), reply.getInt((short) 1));
        }
    }

    /** The page shown once a 998 request has been answered: its title, then its rows' text. */
    private static String pageShown(final MainCanvas canvas) {
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                // Waits for screen 998 with pendingFlag back to 0, so every row is in place before
                // it is read.
                return canvas.getCurrentScreen() == 998 && MainCanvas.pendingFlag == 0;
            }
        }));
        // Builds the title, a colon, then each row's label after a space. The newline in
        // "Hi\nthere" gives "Hi there" whether it became one row or two.
        String shown = canvas.listScreen.title + ":";
        for (int i = 0; i < canvas.listScreen.itemCount(); i++) {
            shown += " " + canvas.listScreen.itemAt(i).label;
        }
        // Going back must reach screen 0, which leaves the canvas ready for the next request.
        canvas.commandAction(canvas.backCommand, canvas);
        assertEquals(0, canvas.getCurrentScreen());
        return shown;
    }

    @Test
    public void pagesAreFetchedWithTheClientsHeadersAndShown() {
        MainCanvas canvas = Phone.canvas();
        // The second text goes out as the POST body, which the server keeps in lastBody.
        canvas.protocol.sendTwoTextCommand((short) 998, base + "page.html", "q=1");
        assertEquals("Test page: Hi there POST", pageShown(canvas));
        assertEquals("q=1", lastBody);
        assertEquals("mig33=" + Main.version + " sw=" + MainCanvas.screenWidth + " sh=" + MainCanvas.screenHeight + " agent=" + MainCanvas.userAgent, lastHeaders);

        // gone.html gets a 404; with a null body the page screen must still show its error title.
        canvas.protocol.sendTwoTextCommand((short) 998, base + "gone.html", null);
        assertEquals("Error: There was an error loading the page.", pageShown(canvas));
    }
}
