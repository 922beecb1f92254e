/*
 * Drives the running app through its MainCanvas as a user would, by commands and key presses,
 * while GatewayStub answers as the server and a Peer acts as a second user on its own socket.
 * Replies arrive on other threads, so each step waits on screen ids, the progress view and static
 * MainCanvas fields such as userId rather than checking at once. The canvas and gateway are static
 * and shared, so tests rely on the signOut clean-up after each one to return the app to the
 * sign-in form, not on their order. HTTP mode is switched on inside one test only and switched
 * back in its finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.projectgoth.Roshan.Main;

import stubs.GatewayStub;

/** The messenger session, from the canvas as Main joins it, against the stand-in gateway. */
public class SessionTest {
    private static GatewayStub gateway;
    private static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        canvas = Phone.canvas();
        gateway = new GatewayStub(0, 0, "stubs/gateway.txt");
        gateway.setLog(null);
        gateway.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The link the app still holds is closed before the stub stops.
        dropConnection();
        gateway.stop();
    }

    /** Ends the protocol thread's connection, as it does itself when a session is lost. */
    static void dropConnection() throws Exception {
        // connection is private in ProtocolThread; closing it and clearing the field leaves no
        // open link behind.
        java.lang.reflect.Field connection = ProtocolThread.class.getDeclaredField("connection");
        connection.setAccessible(true);
        if (connection.get(canvas.protocol) != null) {
            ((ServerConnection) connection.get(canvas.protocol)).disconnect();
            connection.set(canvas.protocol, null);
        }
    }

    @After
    public void signOut() {
        // Only a test that got signed in has a userId to clear.
        if (MainCanvas.userId != null) {
            canvas.commandAction(canvas.signOutCommand, canvas);
            waitFor("signed out", new Phone.Check() {
                public boolean holds() {
                    return MainCanvas.userId == null;
                }
            });
        }
        // A message still showing, such as an error, is dismissed with FIRE so the next test finds
        // the sign-in form.
        if (canvas.messageText != null) {
            Phone.key(Canvas.FIRE);
        }
    }

    static void waitFor(String what, Phone.Check check) {
        // A check that never holds fails the test with the given text.
        assertTrue(what, Phone.waitFor(check));
    }

    static void signIn(String user, String password, GatewayStub to) {
        // Waits until the sign-in form is the current screen, so its fields are not filled while
        // another screen is still up.
        waitFor("the sign-in", new Phone.Check() {
            public boolean holds() {
                return Phone.current() == canvas.signIn;
            }
        });
        canvas.userField.setString(user);
        canvas.passwordField.setString(password);
        // A null GatewayStub leaves the server field empty, as the HTTP test needs; otherwise it
        // names the stub's socket port on the local host.
        canvas.serverField.setString(to == null ? "" : "127.0.0.1:" + to.getSocketPort());
        canvas.commandAction(canvas.signInCommand, canvas.signIn);
    }

    static void signedIn() {
        waitFor("the contact list", new Phone.Check() {
            public boolean holds() {
                // Screen 10 with the progress view hidden and at least one roster entry is taken
                // as a finished sign-in.
                return MainCanvas.screenId == 10 && !canvas.progressView.visible && canvas.roster.size() > 0;
            }
        });
    }

    /** The row text of the contact named name. */
    static String row(String name) {
        for (int i = 0; i < canvas.roster.size(); i++) {
            // toString gives the text shown on the row, such as a name followed by its presence in
            // brackets.
            if (name.equals(canvas.roster.entryAt(i).name)) {
                return canvas.roster.entryAt(i).toString();
            }
        }
        // null when no entry has that name.
        return null;
    }

    static void say(String text) {
        // The send command opens the input, its text is set, and an OK command delivered to the
        // input sends it.
        canvas.commandAction(canvas.sendCommand, canvas);
        canvas.input.setString(text);
        canvas.commandAction(new Command("OK", Command.OK, 1), canvas.input);
    }

    static ChatTab chat() {
        // The chat handler's selected tab; getSelected is -1 while no chat is open, so this is
        // only called once a chat exists.
        return canvas.chatHandler.getTab(canvas.chatHandler.getSelected());
    }

    @Test
    public void aWrongPasswordShowsTheGatewaysReason() {
        signIn("alice", "nope", gateway);
        waitFor("the error", new Phone.Check() {
            public boolean holds() {
                return canvas.messageText != null;
            }
        });
        assertEquals("Error", canvas.messageTitle);
        assertEquals("Incorrect username or password.", canvas.messageText);
        // A failed sign-in leaves userId null.
        assertEquals(null, MainCanvas.userId);
    }

    @Test
    public void contactsWithPresenceAndAMessageEachWay() throws Exception {
        // The peer signs in first, so its presence is already Online in the roster checked below.
        final Peer bob = new Peer(gateway, "bob", "builder2");
        signIn("alice", "wonder1", gateway);
        signedIn();
        assertEquals("bob (Online)", row("bob"));
        assertEquals("carol (Offline)", row("carol"));
        // FIRE on bob opens the chat
        for (int i = 0; i < canvas.roster.size(); i++) {
            // One UP per roster entry moves the selection to the top; the DOWN loop then stops on
            // the contact's row, and its bound ends it if the name never turns up.
            Phone.key(Canvas.UP);
        }
        for (int i = 0; i < canvas.roster.size() && !"bob".equals(canvas.roster.entryAt(canvas.roster.getSelected()).name); i++) {
            Phone.key(Canvas.DOWN);
        }
        Phone.key(Canvas.FIRE);
        assertEquals("bob", chat().getName());
        say("hello bob");
        // Kind 500 is a message: field 2 holds the sender and field 8 the text.
        Packet got = bob.next(500);
        assertEquals("alice", got.getString((short) 2));
        assertEquals("hello bob", got.getString((short) 8));

        // Content type 1 in field 6, the value these tests use for text.
        bob.send(500, "alice", "hi alice", (short) 1);
        waitFor("bob's line", new Phone.Check() {
            public boolean holds() {
                return chat().lines.contains("bob: hi alice");
            }
        });
        // Once the peer's socket closes, its row must turn Offline.
        bob.close();
        waitFor("bob offline", new Phone.Check() {
            public boolean holds() {
                return "bob (Offline)".equals(row("bob"));
            }
        });
    }

    @Test
    public void anIncomingMessageOpensItsChatAndAPhotoGoesOut() throws Exception {
        // Phone.folder places the file under the root e/, where the file browser below finds it.
        File photo = new File(Phone.folder("photos"), "me.jpg");
        // An all-black 20 by 20 JPEG; only its byte length is checked later.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Peer bob = new Peer(gateway, "bob", "builder2");
        signIn("alice", "wonder1", gateway);
        signedIn();
        // No chat is open yet, so the incoming message must open one by itself.
        assertEquals(-1, canvas.chatHandler.getSelected());
        bob.send(500, "alice", "are you there?", (short) 1);
        waitFor("the chat opened", new Phone.Check() {
            public boolean holds() {
                // Screen 6 is the chat screen, reached without any key press.
                return MainCanvas.screenId == 6 && canvas.chatHandler.getSelected() != -1;
            }
        });
        assertEquals("bob: are you there?", chat().lines.lastElement());

        canvas.commandAction(canvas.photoCommand, canvas);
        final FileBrowser browser = canvas.fileBrowser;
        // Opens the root, then the folder, then the file.
        FileBrowserTest.open(browser, "e/");
        FileBrowserTest.open(browser, "photos/");
        FileBrowserTest.open(browser, "me.jpg");
        waitFor("the photo", new Phone.Check() {
            public boolean holds() {
                // A non-null image means the photo has been loaded for preview.
                return browser.image != null;
            }
        });
        // FIRE on the preview sends it to the open chat.
        Phone.key(Canvas.FIRE);
        Packet got = bob.next(500);
        // Field 6 holds content type 2 for a photo and field 8 the file's bytes, the same length
        // as the JPEG on disk.
        assertEquals(2, got.getShort((short) 6).shortValue());
        assertEquals(photo.length(), got.getBytes((short) 8).length);
        waitFor("Photo Sent!", new Phone.Check() {
            public boolean holds() {
                return chat().lines.contains("[Info] Photo Sent!");
            }
        });
        bob.close();
    }

    @Test
    public void roomsAreListedAndOneIsJoined() {
        signIn("alice", "wonder1", gateway);
        signedIn();
        canvas.commandAction(canvas.roomsCommand, canvas);
        waitFor("the rooms", new Phone.Check() {
            public boolean holds() {
                // Screen 7 with the progress view gone means the room list has arrived.
                return canvas.getCurrentScreen() == 7 && !canvas.progressView.visible;
            }
        });
        assertEquals("Chat Rooms (1/1)", canvas.listScreen.title);
        assertEquals("Lobby", canvas.listScreen.itemAt(0).label);
        // FIRE joins the selected room, the first item.
        Phone.key(Canvas.FIRE);
        waitFor("the room's chat", new Phone.Check() {
            public boolean holds() {
                return MainCanvas.screenId == 6 && canvas.chatHandler.getSelected() != -1 && !canvas.progressView.visible;
            }
        });
        assertEquals("Lobby", chat().getName());
    }

    @Test
    public void aCreateRoomFormMakesARoomThatTheRoomsListShows() {
        signIn("alice", "wonder1", gateway);
        signedIn();
        // Sends int command 6 with value 2; the test expects the gateway to answer with a Create
        // Room form.
        canvas.protocol.sendIntCommand((short) 6, 2);
        waitFor("the form", new Phone.Check() {
            public boolean holds() {
                return Phone.current() != null && "Create Room".equals(Phone.current().getTitle());
            }
        });
        javax.microedition.lcdui.Form shown = (javax.microedition.lcdui.Form) Phone.current();
        ((TextField) shown.get(1)).setString("Tea Time");
        // The OK goes to canvas.form, which handles the commands of the form it showed.
        canvas.form.commandAction(new Command("OK", Command.OK, 1), shown);
        waitFor("the room made", new Phone.Check() {
            public boolean holds() {
                return canvas.messageText != null;
            }
        });
        // The room name comes back as the message text, which FIRE dismisses before the list is
        // opened.
        assertEquals("Tea Time", canvas.messageText);
        Phone.key(Canvas.FIRE);
        canvas.commandAction(canvas.roomsCommand, canvas);
        waitFor("the rooms", new Phone.Check() {
            public boolean holds() {
                return canvas.getCurrentScreen() == 7 && !canvas.progressView.visible;
            }
        });
        boolean listed = false;
        for (int i = 0; i < canvas.listScreen.itemCount(); i++) {
            // |= keeps listed true once any item matches.
            listed |= "Tea Time".equals(canvas.listScreen.itemAt(i).label);
        }
        assertTrue(listed);
    }

    @Test
    public void aNetworkLinkedThenUnlinkedIsNoLongerLinked() {
        signIn("alice", "wonder1", gateway);
        signedIn();
        // Update 206 with values 1 and 2 sets the linked flag; update 207 with 2 and 0 clears it,
        // after which the app shows screen 21 with its text.
        canvas.protocol.sendStatusUpdate((short) 206, 1, 2, true);
        waitFor("MSN linked", new Phone.Check() {
            public boolean holds() {
                return MainCanvas.msnLinked;
            }
        });
        canvas.protocol.sendStatusUpdate((short) 207, 2, 0, false);
        waitFor("MSN unlinked", new Phone.Check() {
            public boolean holds() {
                return !MainCanvas.msnLinked && canvas.getCurrentScreen() == 21;
            }
        });
        assertEquals("Signed out of MSN.", canvas.networkScreen.text);
    }

    @Test
    public void signOutBringsBackTheSignIn() {
        signIn("alice", "wonder1", gateway);
        signedIn();
        canvas.commandAction(canvas.signOutCommand, canvas);
        waitFor("the sign-in", new Phone.Check() {
            public boolean holds() {
                return MainCanvas.userId == null && Phone.current() == canvas.signIn;
            }
        });
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return !gateway.signedInUsers().contains("alice");
            }
        }));
    }

    @Test
    public void aLostConnectionShowsItsMessageThenTheSignIn() throws Exception {
        // A second stub, so stopping it to cut the connection leaves the shared gateway running
        // for the other tests.
        GatewayStub lost = new GatewayStub(0, 0, "stubs/gateway.txt");
        lost.setLog(null);
        lost.start();
        signIn("alice", "wonder1", lost);
        signedIn();
        lost.stop();
        waitFor("the message, signed out", new Phone.Check() {
            public boolean holds() {
                return canvas.messageText != null && MainCanvas.userId == null;
            }
        });
        assertEquals("Connection to server is lost. Please reconnect.", canvas.messageText);
        // Dismissing the message must lead back to the sign-in form.
        Phone.key(Canvas.FIRE);
        waitFor("the sign-in", new Phone.Check() {
            public boolean holds() {
                return Phone.current() == canvas.signIn;
            }
        });
    }

    @Test
    public void httpModeSignsInAndPollsForMessages() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + gateway.getHttpPort());
        // The socket link from earlier tests is dropped first so the app does not go on using it
        // in HTTP mode.
        dropConnection();
        Main.connectionMode = Main.httpMode;
        try {
            Peer bob = new Peer(gateway, "bob", "builder2");
            // null leaves the server field empty for HTTP mode.
            signIn("alice", "wonder1", null);
            signedIn();
            assertEquals("bob (Online)", row("bob"));
            // The app holds no open socket in this mode, so the message has to reach the chat
            // through its polling.
            bob.send(500, "alice", "by poll", (short) 1);
            waitFor("the polled message", new Phone.Check() {
                public boolean holds() {
                    return canvas.chatHandler.getSelected() != -1 && chat().lines.contains("bob: by poll");
                }
            });
            bob.close();
        } finally {
            // Signs out while still in HTTP mode; the @After call then finds userId null and only
            // dismisses any message.
            signOut();
            Main.connectionMode = Main.socketMode;
            // Drops whatever link the sign-out left, so the next test starts in socket mode with
            // none open.
            dropConnection();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** A second user on a plain socket, speaking the wire form through Packet. */
    static class Peer {
        private Socket socket;
        /**
         * Packets stored by the reader thread and taken by next, both under this Vector's lock.
         */
        private final Vector received = new Vector();

        /**
         * Signs in the same way as the app: kind 200 with the name, read the challenge, answer
         * with kind 202, then expect 203.
         */
        Peer(GatewayStub gateway, String user, String password) throws Exception {
            this.socket = new Socket("127.0.0.1", gateway.getSocketPort());
            Packet login = new Packet((short) 200);
            login.add(new Field((short) 5, user));
            login.write(this.socket.getOutputStream());
            Packet challenge = read();
            Packet hash = new Packet((short) 202);
            // The answer is the Java String hashCode of the challenge from field 1 followed by the
            // password in lower case.
            hash.add(new Field((short) 1, (challenge.getString((short) 1) + password.toLowerCase()).hashCode()));
            hash.write(this.socket.getOutputStream());
            assertEquals(203, read().getKind());
            // The reader stores every packet until a read fails, as it does once the socket is
            // closed; the exception then ends the thread quietly.
            new Thread() {
                public void run() {
                    try {
                        while (true) {
                            Packet packet = read();
                            // The same lock that next waits on, and notifyAll wakes a waiting
                            // next.
                            synchronized (received) {
                                received.addElement(packet);
                                received.notifyAll();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
        }

        private Packet read() throws Exception {
            Packet packet = new Packet();
            packet.read(this.socket.getInputStream());
            return packet;
        }

        /**
         * Returns and removes the first stored packet of that kind, leaving the others in place;
         * waits in 200 ms slices for up to ten seconds and fails the test if none comes.
         */
        Packet next(int kind) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            synchronized (received) {
                while (System.currentTimeMillis() < end) {
                    for (int i = 0; i < received.size(); i++) {
                        Packet packet = (Packet) received.elementAt(i);
                        if (packet.getKind() == kind) {
                            received.removeElementAt(i);
                            return packet;
                        }
                    }
                    received.wait(200);
                }
            }
            throw new AssertionError("no packet " + kind);
        }

        void send(int kind, String to, String text, short contentType) throws Exception {
            Packet packet = new Packet((short) kind);
            packet.add(new Field((short) 1, (byte) 1));
            packet.add(new Field((short) 2, "bob"));
            packet.add(new Field((short) 3, (byte) 1));
            packet.add(new Field((short) 4, to));
            packet.add(new Field((short) 6, contentType));
            packet.add(new Field((short) 8, text));
            packet.write(this.socket.getOutputStream());
        }

        void close() throws Exception {
            // Closing the socket also ends the reader thread, whose blocked read then fails.
            this.socket.close();
        }
    }
}
