package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileBrowserTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 500, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg",
                new File(Phone.folder("pics"), "a.jpg"));
        FileOutputStream big = new FileOutputStream(new File(Phone.folder("big"), "b.jpg"));
        big.write(new byte[160 * 1024]);
        big.close();
    }

    private static Vector items(FileBrowser browser) throws Exception {
        java.lang.reflect.Field field = FileBrowser.class.getDeclaredField("items");
        field.setAccessible(true);
        return (Vector) field.get(browser);
    }

    /** Moves to the row labelled label, once it is listed, and presses FIRE. */
    static void open(final FileBrowser browser, final String label) throws Exception {
        assertTrue(label, Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                try {
                    Vector rows = items(browser);
                    for (int i = 0; i < rows.size(); i++) {
                        if (label.equals(((ListItem) rows.elementAt(i)).label)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
                return false;
            }
        }));
        for (int i = 0; i < 20; i++) {
            Phone.key(Canvas.UP);
        }
        while (!label.equals(((ListItem) items(browser).elementAt(indexOfSelected(browser))).label)) {
            Phone.key(Canvas.DOWN);
        }
        Phone.key(Canvas.FIRE);
    }

    private static int indexOfSelected(FileBrowser browser) throws Exception {
        java.lang.reflect.Field field = FileBrowser.class.getDeclaredField("selected");
        field.setAccessible(true);
        return field.getInt(browser);
    }

    @Test
    public void foldersOpenImagesShowAndLargeFilesAreRefused() throws Exception {
        final MainCanvas canvas = Phone.canvas();
        canvas.commandAction(canvas.photoCommand, canvas);
        final FileBrowser browser = canvas.fileBrowser;
        open(browser, "e/");
        open(browser, "pics/");
        open(browser, "a.jpg");
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return browser.image != null;
            }
        }));
        assertEquals(1, browser.mode);
        // larger than the screen: the arrows scroll it
        assertTrue(browser.scrollRight());
        canvas.commandAction(canvas.backCommand, canvas);
        assertEquals(0, browser.mode);
        open(browser, "...");
        open(browser, "big/");
        open(browser, "b.jpg");
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return "File size too large.".equals(browser.status);
            }
        }));
        canvas.commandAction(canvas.backCommand, canvas);
        canvas.commandAction(canvas.backCommand, canvas);
        assertTrue(!canvas.browsing);
    }

    @Test
    public void anEmptyListGivesItsInfoAlert() {
        MainCanvas canvas = Phone.canvas();
        new FileBrowser(canvas).select();
        assertTrue(canvas.messageText.startsWith("Ooops."));
        Phone.key(Canvas.FIRE);
    }
}
