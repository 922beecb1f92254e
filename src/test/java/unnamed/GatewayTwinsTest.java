/*
 * Runs one sign-in exchange through each client class in CLIENTS, first over a socket and then
 * over HTTP, all against one GatewayStub started for the whole class. The classes share no
 * interface, so every client is built and driven by reflection: a constructor taking a
 * ProtocolThread, connect, isConnected and disconnect for the socket path, and the send method
 * named in the table. Over a socket the reply reaches a Listener through the client's reader,
 * while over HTTP the send method returns it as an array. Main.connectionMode is a static switch
 * set before each client, and stop puts back the value found at start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.projectgoth.Roshan.Main;

import stubs.GatewayStub;

/**
 * ServerConnection and its twins sign alice in (200) with the stand-in gateway, by socket and by
 * HTTP, and each gets the same 201 back.
 */
public class GatewayTwinsTest {
    /** The client class and the name of its send method; ServerConnection first, as the reference. */
    private static final Object[][] CLIENTS = {
        { ServerConnection.class, "dispatch" },
        { GatewayClient.class, "exchange" },
        { GatewayClient2.class, "sendRequest" },
        { GatewayClient3.class, "exchange" },
        { ServerLink.class, "sendRequest" },
    };
    private static final String GATEWAY_URL = "http://gateway.messenger.example/";

    /**
     * Shared by both tests; its socket and HTTP ports are read back through getSocketPort and
     * getHttpPort rather than fixed here.
     */
    private static GatewayStub stub;
    /**
     * The connection mode in force before these tests, restored in stop so later test classes see
     * what they started with.
     */
    private static int mode;

    @BeforeClass
    public static void start() throws Exception {
        // The app must be running before any Listener is built, because the Listener's constructor
        // takes the canvas from Phone.
        Phone.start();
        mode = Main.connectionMode;
        stub = new GatewayStub(0, 0, "stubs/gateway.txt");
        stub.start();
    }

    @AfterClass
    public static void stop() {
        stub.stop();
        Main.connectionMode = mode;
    }

    /** Collects what a client's reader thread hands over; never started itself. */
    static class Listener extends ProtocolThread {
        /**
         * Holds Packets from processResponses and String reasons from handleDisconnect in arrival
         * order, so a test can tell a reply from a dropped link by the element's class.
         */
        final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        Listener() {
            // Only the canvas is given and the other three arguments stay null; this object only
            // collects what a client hands it.
            super(Phone.canvas(), null, null, null);
        }

        public void processResponses(Packet[] responses) {
            for (int i = 0; i < responses.length; i++)
                received.add(responses[i]);
        }

        public void handleDisconnect(String reason) {
            received.add(reason);
        }
    }

    /**
     * Builds request kind 200 with the user name in field 5; the caller picks the id so each reply
     * can be matched to its own request.
     */
    static Packet signIn(short id) {
        Packet request = new Packet((short) 200);
        request.setId(id);
        // Field is written in full because the single-type import of java.lang.reflect.Field hides
        // the same-package class of that name.
        request.add(new unnamed.Field((short) 5, "alice"));
        return request;
    }

    /**
     * Looks the method up on the object's runtime class with one Packet parameter and returns its
     * result, which is null for a void method; an exception inside the client arrives wrapped in
     * an InvocationTargetException.
     */
    static Object send(Object client, String name, Packet request) throws Exception {
        return client.getClass().getMethod(name, Packet.class).invoke(client, request);
    }

    /**
     * A reply counts as the challenge only when it is kind 201, echoes the request's id, and
     * carries strings in fields 1 and 2.
     */
    static void assertChallenge(String who, Packet reply, short id) {
        assertEquals(who, 201, reply.getKind());
        assertEquals(who, id, reply.getId());
        assertNotNull(who + " challenge", reply.getString((short) 1));
        assertNotNull(who + " session id", reply.getString((short) 2));
    }

    @Test
    public void socketSignInGetsTheChallenge() throws Exception {
        for (int i = 0; i < CLIENTS.length; i++) {
            Class<?> type = (Class<?>) CLIENTS[i][0];
            String who = type.getSimpleName();
            // Set before each client is built, so every one of them starts in socket mode.
            Main.connectionMode = Main.socketMode;
            Listener listener = new Listener();
            // Every client class must offer a public constructor taking a ProtocolThread; the
            // Listener becomes the thread it reports to.
            Object client = type.getConstructor(ProtocolThread.class).newInstance(listener);
            type.getMethod("connect", String.class).invoke(client, "socket://127.0.0.1:" + stub.getSocketPort());
            try {
                assertEquals(who, Boolean.TRUE, type.getMethod("isConnected").invoke(client));
                // Ids 10 to 14, one per table row, so a reply left over from an earlier client
                // would fail the id check.
                short id = (short) (10 + i);
                // Over a socket the send method gives nothing back; the reply comes later through
                // the client's reader and the Listener.
                assertEquals(who + " returns nothing by socket", null, send(client, (String) CLIENTS[i][1], signIn(id)));
                // Waits at most ten seconds; null means no reply arrived in time.
                Object first = listener.received.poll(10, TimeUnit.SECONDS);
                assertNotNull(who + ": nothing arrived", first);
                // A String here would be a disconnect reason, and the message prints it so the
                // cause shows, not just a class mismatch.
                assertEquals(who + ": " + first, Packet.class, first.getClass());
                assertChallenge(who, (Packet) first, id);
            } finally {
                // Runs even after a failed assertion, so the next client never finds this
                // connection still open.
                type.getMethod("disconnect").invoke(client);
            }
        }
    }

    @Test
    public void httpSignInGetsTheChallenge() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(stub.getHttpPort()));
        // Set once for all clients; unlike the socket test nothing changes it inside the loop.
        Main.connectionMode = Main.httpMode;
        try {
            for (int i = 0; i < CLIENTS.length; i++) {
                Class<?> type = (Class<?>) CLIENTS[i][0];
                String who = type.getSimpleName();
                // GatewayClient and ServerLink name another gateway's host; they are pointed at
                // this one's for the exchange
                Field url = gatewayUrl(type);
                // The class's own value, put back in the finally below whatever the exchange does.
                Object own = url.get(null);
                // Works with a null target because the field is static; gatewayUrl has already
                // made it accessible.
                url.set(null, GATEWAY_URL);
                try {
                    Object client = type.getConstructor(ProtocolThread.class).newInstance(new Listener());
                    short id = (short) (20 + i);
                    // In HTTP mode the send method returns the replies to this one request as an
                    // array.
                    Packet[] replies = (Packet[]) send(client, (String) CLIENTS[i][1], signIn(id));
                    assertNotNull(who + " got no reply", replies);
                    // Exactly one reply is expected; indexing the first also fails the test if the
                    // array is empty.
                    assertEquals(who + ": " + replies[0].getString((short) 2), 1, replies.length);
                    assertChallenge(who, replies[0], id);
                } finally {
                    // Restored even on failure, so the next client in the loop and later tests see
                    // the class's own host.
                    url.set(null, own);
                }
            }
        } finally {
            // Cleared so later tests that open HTTP connections are not routed to the stub.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** The private static String field holding the gateway's base URL. */
    static Field gatewayUrl(Class<?> type) throws Exception {
        // Only fields declared on the class itself are searched, not inherited ones.
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                // Needed before get can read a private field.
                field.setAccessible(true);
                Object value = field.get(null);
                if (value != null && value.toString().startsWith("http://"))
                    return field;
            }
        }
        // Reached when no such field exists, failing the test with the class's name.
        throw new AssertionError(type.getSimpleName() + " has no base URL");
    }
}
