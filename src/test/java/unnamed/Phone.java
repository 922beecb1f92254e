/*
 * Boots the app once per JVM inside MicroEmulator's headless device and gives tests access to it:
 * the Main instance, its private canvas, the current Displayable, key presses by game action,
 * folders in the emulated file system, and a polling wait. start is synchronized and keeps the
 * midlet, so every test class can call it first and only the first call boots. The system
 * properties it sets are process-wide and stay in force for the rest of the run.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.projectgoth.Roshan.Main;

/**
 * Test helper: starts the app once in MicroEmulator's headless device, the way Headless does,
 * and hands out its parts.
 */
public class Phone {
    private static Main midlet;

    public static synchronized Main start() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            // A device names its locale; the JVM that Headless runs in does not
            System.setProperty("microedition.locale", "en-US");
            // The file roots are folders under ~/.microemulator/filesystem of this home
            System.setProperty("user.home", new java.io.File("target/phone-home").getAbsolutePath());
            // Loading the app through the system class loader makes the MIDlet the same Main class
            // the tests are compiled against, so the cast below works.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "--impl", "org.microemu.cldc.file.FileSystem", "com.projectgoth.Roshan.Main" });
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static MainCanvas canvas() {
        try {
            // canvas is private in Main and is read by reflection on every call.
            Field field = Main.class.getDeclaredField("canvas");
            field.setAccessible(true);
            return (MainCanvas) field.get(start());
        } catch (Exception e) {
            // Reflection failures become unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** A folder under the file root "e/". */
    public static java.io.File folder(String path) {
        // The path follows the user.home set in start, so a file placed here appears to the app
        // under the root e/; start must have run first or user.home is still the real home.
        java.io.File folder = new java.io.File(System.getProperty("user.home"), ".microemulator/filesystem/e/" + path);
        // mkdirs also makes missing parents and leaves an existing folder as it is.
        folder.mkdirs();
        return folder;
    }

    public static Displayable current() {
        return Display.getDisplay(start()).getCurrent();
    }

    public static void key(int gameAction) {
        MainCanvas canvas = canvas();
        // Maps the game action to this canvas's key code and delivers the press directly on the
        // calling thread.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    public interface Check {
        boolean holds();
    }

    /** Waits up to ten seconds for the check to hold. */
    public static boolean waitFor(Check check) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            try {
                // Checks again every 50 ms.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        // One last check after the deadline, so a condition that came true during the final sleep
        // still counts.
        return check.holds();
    }
}
