/*
 * Signs in through the emulated phone to a local port where nothing listens, then checks three
 * things: the connection error message, the host and user name that were kept, and that FIRE
 * brings back the sign-in screen. It runs on the one phone that Phone.start brings up before the
 * test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void signInWithNoGatewayEndsInTheConnectionError() throws Exception {
        final MainCanvas canvas = Phone.canvas();
        // The boolean from waitFor is asserted, so the test fails if it comes back false rather
        // than going on with the wrong screen.
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return Phone.current() == canvas.signIn;
            }
        }));
        // Binding port 0 gets a free port from the system, and closing it at once leaves a port
        // that refuses connections, so the sign-in must fail.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        canvas.userField.setString("nobody");
        canvas.passwordField.setString("pw");
        canvas.serverField.setString("127.0.0.1:" + port);
        canvas.commandAction(canvas.signInCommand, canvas.signIn);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return canvas.messageText != null;
            }
        }));
        assertTrue(canvas.messageText, canvas.messageText.startsWith("Connection Error. Please go to HELP"));
        // The test expects setting 1 to keep only the host; the ":port" typed into the server
        // field is not part of it.
        assertEquals("127.0.0.1", MainCanvas.getStringSetting(1));
        assertEquals("nobody", ProtocolThread.credentials[0]);
        // FIRE dismisses the message and, signed out, brings back the sign-in
        Phone.key(Canvas.FIRE);
        assertEquals(null, canvas.messageText);
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return Phone.current() == canvas.signIn;
            }
        }));
    }
}
