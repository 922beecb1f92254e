/*
 * Drives FileBrowser through MainCanvas commands and simulated key presses on files prepared once
 * in start, and drives FileBrowser2 directly through its methods. Private lists and the selected
 * row are read by reflection, and Phone.waitFor polls until the browser's own thread has listed a
 * folder, shown an image or gone idle. Each FileBrowser test opens the browser with photoCommand
 * and leaves it with backCommand.
 */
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
        // Prepares three cases: a 400 by 500 JPEG that decodes, a 160 KiB file of zero bytes named
        // b.jpg, and text under a .jpg name that cannot decode.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 500, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg",
                new File(Phone.folder("pics"), "a.jpg"));
        FileOutputStream big = new FileOutputStream(new File(Phone.folder("big"), "b.jpg"));
        big.write(new byte[160 * 1024]);
        big.close();
        FileOutputStream text = new FileOutputStream(new File(Phone.folder("pics"), "c.jpg"));
        text.write("not a picture".getBytes());
        text.close();
    }

    private static Vector items(FileBrowser browser) throws Exception {
        java.lang.reflect.Field field = FileBrowser.class.getDeclaredField("items");
        field.setAccessible(true);
        return (Vector) field.get(browser);
    }

    /** Moves to the row labelled label, once it is listed, and presses FIRE. */
    static void open(final FileBrowser browser, final String label) throws Exception {
        // The listing fills in on another thread, so the row is waited for before any key is
        // pressed; a reflection failure just counts as not yet listed.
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
        // Twenty UP presses bring the selection back toward the first row, so the DOWN loop below
        // can reach a row that lies above where it was.
        for (int i = 0; i < 20; i++) {
            Phone.key(Canvas.UP);
        }
        while (!label.equals(((ListItem) items(browser).elementAt(indexOfSelected(browser))).label)) {
            Phone.key(Canvas.DOWN);
        }
        Phone.key(Canvas.FIRE);
    }

    /** Waits until the browser's thread has done what it was asked. */
    private static void idle(final FileBrowser browser) {
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return browser.state == -1;
            }
        }));
    }

    /** The twin's row labelled label, or -1. */
    private static int rowOf(FileBrowser2 browser, String label) {
        // Returns -1 both when no row matches and when reflection fails.
        try {
            java.lang.reflect.Field field = FileBrowser2.class.getDeclaredField("entries");
            field.setAccessible(true);
            Vector rows = (Vector) field.get(browser);
            for (int i = 0; i < rows.size(); i++) {
                if (label.equals(((ListItem) rows.elementAt(i)).label)) {
                    return i;
                }
            }
        } catch (Exception e) {
        }
        return -1;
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
        // Roots, then folders, then the picture: each open waits for the new listing first.
        open(browser, "e/");
        open(browser, "pics/");
        open(browser, "a.jpg");
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return browser.image != null;
            }
        }));
        // Mode 1 is the picture view; back returns to mode 0, the list.
        assertEquals(1, browser.mode);
        // larger than the screen: the arrows scroll it
        assertTrue(browser.scrollRight());
        canvas.commandAction(canvas.backCommand, canvas);
        assertEquals(0, browser.mode);
        // Going up leads to the folder holding big/, whose 160 KiB file is refused with a status
        // message instead of being shown.
        open(browser, "...");
        open(browser, "big/");
        open(browser, "b.jpg");
        assertTrue(Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return "File size too large.".equals(browser.status);
            }
        }));
        // Two backs are needed before browsing ends.
        canvas.commandAction(canvas.backCommand, canvas);
        canvas.commandAction(canvas.backCommand, canvas);
        assertTrue(!canvas.browsing);
    }

    @Test
    public void aPictureThatDoesNotDecodeLeavesNoImageToDraw() throws Exception {
        MainCanvas canvas = Phone.canvas();
        canvas.commandAction(canvas.photoCommand, canvas);
        FileBrowser browser = canvas.fileBrowser;
        open(browser, "e/");
        open(browser, "pics/");
        open(browser, "c.jpg");
        idle(browser);
        // Painting into a 240 by 320 offscreen image must not throw while no decoded image exists.
        canvas.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        canvas.commandAction(canvas.backCommand, canvas);
        canvas.commandAction(canvas.backCommand, canvas);
    }

    @Test
    public void theTwinScrollsNoImageWhileOneLoadsOrAfterItFailed() {
        final FileBrowser2 twin = new FileBrowser2(Phone.canvas());
        twin.start();
        String[] labels = { "e/", "pics/", "c.jpg" };
        for (int i = 0; i < labels.length; i++) {
            final String label = labels[i];
            assertTrue(label, Phone.waitFor(new Phone.Check() {
                public boolean holds() {
                    return rowOf(twin, label) >= 0;
                }
            }));
            // Calls scrollDown once per row above the label, which reaches it only if each new
            // listing selects its first row.
            for (int row = rowOf(twin, label); row > 0; row--) {
                twin.scrollDown();
            }
            twin.select();
        }
        // After c.jpg fails, scrollRight must report that nothing scrolled.
        twin.scrollDown();
        assertTrue(!twin.scrollRight());
    }

    @Test
    public void aFolderThatFailsToListIsNotEntered() throws Exception {
        MainCanvas canvas = Phone.canvas();
        canvas.commandAction(canvas.photoCommand, canvas);
        FileBrowser browser = canvas.fileBrowser;
        // The test relies on Phone.folder making this folder so it is listed with pics/; it is
        // deleted afterwards, so opening its row fails.
        File gone = Phone.folder("pics/gone");
        open(browser, "e/");
        open(browser, "pics/");
        idle(browser);
        gone.delete();
        open(browser, "gone/");
        idle(browser);
        // A message reports the failed listing; the FIRE press after it lets the test go on from
        // pics/.
        assertTrue(canvas.messageText != null);
        Phone.key(Canvas.FIRE);
        // up from pics/ lists e/
        open(browser, "...");
        open(browser, "big/");
        idle(browser);
        canvas.commandAction(canvas.backCommand, canvas);
    }

    @Test
    public void theRootsShowAfterARowFurtherDownWasLeft() throws Exception {
        MainCanvas canvas = Phone.canvas();
        canvas.commandAction(canvas.photoCommand, canvas);
        FileBrowser browser = canvas.fileBrowser;
        open(browser, "e/");
        open(browser, "pics/");
        idle(browser);
        // The selection moves off the first row before the browser is closed and opened again on
        // the roots, which must still paint.
        Phone.key(Canvas.DOWN);
        canvas.commandAction(canvas.backCommand, canvas);
        canvas.commandAction(canvas.photoCommand, canvas);
        idle(browser);
        canvas.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        canvas.commandAction(canvas.backCommand, canvas);
    }

    @Test
    public void anEmptyListGivesItsInfoAlert() {
        MainCanvas canvas = Phone.canvas();
        // A fresh browser has no rows, so select works on an empty list.
        new FileBrowser(canvas).select();
        assertTrue(canvas.messageText.startsWith("Ooops."));
        Phone.key(Canvas.FIRE);
    }
}
