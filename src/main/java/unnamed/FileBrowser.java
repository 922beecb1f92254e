/*
 * Browses the device file system on a background thread and shows a chosen image file for
 * confirmation. The movement methods change the selection or scroll offsets under the object's
 * lock. select hands slow work to run by setting state and pendingPath and calling notify. run
 * lists the roots or a folder, or reads and decodes an image, then sets state back to -1 and
 * repaints the canvas. items, history, mode and the scroll offsets are shared by both threads, and
 * paint draws either the list (mode 0) or the image view (mode 1).
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

public class FileBrowser extends Thread {
    private MainCanvas canvas;
    /**
     * ListItem rows shown in mode 0, rebuilt by loadRoots and listDirectory; in a folder listing,
     * index 0 is the parent entry.
     */
    private Vector items = new Vector();
    /**
     * Prefix joined to every path passed to readFile and listDirectory; set by the static block
     * and by staticClinitSuperClone.
     */
    public static String baseUrl;
    /**
     * Stack of folder paths listed so far, deepest last; select pops it to go up, and run empties
     * it before listing roots.
     */
    private Vector history = new Vector();
    /**
     * Index into items of the centered row; reset to 0 whenever a new list loads.
     */
    private int selected = 0;
    private int lineHeight;
    private int rowHeight;
    private int listWidth;
    private int padding;
    /**
     * Image offsets in pixels for mode 1, kept inside the image by the move and scroll methods and
     * reset to 0 after each load.
     */
    private int scrollY;
    private int scrollX;
    /**
     * 0 shows the list and 1 the image view; select sets 1 when an image is chosen.
     */
    public int mode;
    public int state;
    /**
     * Path for run to list (state 1) or load (state 2), set by select.
     */
    private String pendingPath;
    /**
     * Raw bytes of the last loaded image, null after a failed load.
     */
    public byte[] imageData;
    public Image image;
    /**
     * Shown in the image view while image is null: the loading text, or the message of the last
     * load failure.
     */
    public String status = "Processing...";

    static {
        CalraRel.classLoaded("ed");
        baseUrl = "file:///";
    }

    public FileBrowser(MainCanvas canvas) {
        this.canvas = canvas;
        this.lineHeight = MainCanvas.textStyle.getFont().getHeight();
        this.rowHeight = MainCanvas.font.getHeight() + 4;
        // The right column, lineHeight pixels wide, is left free for the scroll arrows.
        this.listWidth = MainCanvas.screenWidth - this.lineHeight;
        this.padding = 4;
        this.mode = 0;
    }

    public void loadRoots() {
        try {
            Enumeration roots = FileSystemRegistry.listRoots();
            this.selected = 0;
            this.items.removeAllElements();
            while (roots.hasMoreElements()) {
                String root = (String) roots.nextElement();
                // Only roots shorter than 5 characters are kept, so a 3-character root such as
                // "C:/" is listed and an 8-character one is dropped.
                if (root.length() < 5) {
                    this.items.addElement(new ListItem(32, 0, root, root));
                }
            }
        } catch (Exception e) {
            // Failures are shown as an alert, and items may then hold only the roots read before
            // the failure.
            this.canvas.showMessage(e.toString(), MainCanvas.alertIcon, "Error", 0, 
                    MainCanvas.alertStyle, 21);
        }
    }

    public byte[] readFile(String filePath) 
            throws Exception {
        FileConnection connection = null;
        ByteArrayOutputStream out = null;
        InputStream in = null;
        try {
            connection = (FileConnection) FakeConnector.open(
                    baseUrl + filePath, Connector.READ);
            // Files over 153600 bytes (150 KiB) are refused before any byte is read.
            if ((int) connection.fileSize() > 153600) {
                throw new Exception("File size too large.");
            }
            in = connection.openInputStream();
            out = new ByteArrayOutputStream();
            // Copies one byte per read call until the end of the stream.
            while (true) {
                int i = in.read();
                if (i == -1) {
                    break;
                }
                out.write(i);
            }
            return out.toByteArray();
        } catch (Exception e) {
            // Any failure, including the size check, is rethrown as a plain Exception that carries
            // only the message, which run shows as status.
            throw new Exception(e.getMessage());
        } finally {
            // Each resource is closed on its own with close failures ignored, so one failing close
            // does not skip the others.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void listDirectory(String filePath) {
        this.selected = 0;
        FileConnection connection = null;
        try {
            // Opening and listing come before any change to history or items, so a failed open
            // keeps the previous rows, although selected is already 0.
            connection = (FileConnection) FakeConnector.open(
                    baseUrl + filePath, Connector.READ);
            Enumeration entries = connection.list();
            // A folder enters the history once it lists; going up relists the one already last.
            if (this.history.isEmpty() || !filePath.equals(this.history.lastElement())) {
                this.history.addElement(filePath);
            }
            this.items.removeAllElements();
            // first entry leads back up; a null path means back to the roots
            if (this.history.size() == 1) {
                this.items.addElement(new ListItem(36, 0, null, "..."));
            } else {
                // The entry holds the current folder's own path; select only tests it for null and
                // takes the target from history.
                this.items.addElement(new ListItem(36, 0, 
                        this.history.elementAt(this.history.size() - 1).toString(), 
                        "..."));
            }
            while (entries.hasMoreElements()) {
                String name = (String) entries.nextElement();
                // Entry names from list() are appended to the folder path, so folder paths keep
                // their trailing slash and fileType sees it.
                this.items.addElement(new ListItem(fileType(name), 0, 
                        filePath + name, name));
            }
        } catch (Exception e) {
            this.canvas.showMessage(e.toString(), MainCanvas.alertIcon, "Error", 0, 
                    MainCanvas.alertStyle, 21);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void paint(Graphics g) {
        int top;
        Painter.fillBackground(g, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (this.mode == 0 && this.items.size() > 0) {
            // The selected row is a band rowHeight tall, centered on the screen; with screenHeight
            // 200 and rowHeight 20 it spans y 90 to 110.
            top = (MainCanvas.screenHeight / 2) - (this.rowHeight / 2);
            int aboveY = top;
            Painter.fillRect(g, this.padding - 2, this.listWidth + 2, top, 
                    top + this.rowHeight);
            // Icons are 12x12 ARGB blocks drawn with alpha and centered vertically on the screen.
            g.drawRGB(MainCanvas.getIcon(((ListItem) this.items.elementAt(
                    this.selected)).kind), 0, 12, this.padding, (MainCanvas.screenHeight / 2) - 6, 12, 
                    12, true);
            g.setFont(MainCanvas.font);
            // Labels are cut to the row width minus both paddings and the 12-pixel icon.
            g.drawString(MainCanvas.fitText(((ListItem) this.items.elementAt(
                    this.selected)).label, (this.listWidth - (2 * this.padding)) 
                    - 12, g), (2 * this.padding) + 12, 
                    (MainCanvas.screenHeight / 2) - (g.getFont().getHeight() / 2), 
                    Graphics.LEFT | Graphics.TOP);
            g.setFont(MainCanvas.textStyle.getFont());
            if (this.selected > 0) {
                // Earlier items stack upward from the band, one lineHeight each, and stop once a
                // row reaches the title bar height.
                for (int i = this.selected - 1; i >= 0; i--) {
                    aboveY -= this.lineHeight;
                    g.drawRGB(MainCanvas.getIcon(((ListItem) 
                            this.items.elementAt(i)).kind), 0, 12, 
                            this.padding, aboveY, 12, 12, true);
                    g.drawString(MainCanvas.fitText(((ListItem) 
                            this.items.elementAt(i)).label, 
                            (this.listWidth - (2 * this.padding)) - 12, 
                            g), (2 * this.padding) + 12, aboveY, 
                            Graphics.LEFT | Graphics.TOP);
                    if (aboveY <= this.lineHeight) {
                        break;
                    }
                }
                MainCanvas.drawUpArrow(g, 
                        (MainCanvas.screenWidth - (this.lineHeight / 2)) - this.padding, 
                        top - 4);
            }
            int belowY = (MainCanvas.screenHeight / 2) + (this.rowHeight / 2);
            if (this.selected < this.items.size() - 1) {
                // Later items run downward from the band's lower edge until a row reaches the last
                // lineHeight of the screen.
                for (int i = this.selected + 1; i < this.items.size(); i++) {
                    g.drawRGB(MainCanvas.getIcon(((ListItem) 
                            this.items.elementAt(i)).kind), 0, 12, 
                            this.padding, belowY, 12, 12, true);
                    g.drawString(MainCanvas.fitText(((ListItem) 
                            this.items.elementAt(i)).label, 
                            (this.listWidth - (2 * this.padding)) - 12, 
                            g), (2 * this.padding) + 12, belowY, 
                            Graphics.LEFT | Graphics.TOP);
                    if (belowY >= (MainCanvas.screenHeight - this.lineHeight)) {
                        break;
                    }
                    belowY += this.lineHeight;
                }
                MainCanvas.drawDownArrow(g, 
                        (MainCanvas.screenWidth - (this.lineHeight / 2)) - this.padding, 
                        ((MainCanvas.screenHeight / 2) + (this.rowHeight / 2)) + 4);
            }
            // Drawn last so the title bar covers any row that reached its area.
            Painter.drawTitleBar(g, "Select File", this.lineHeight, true);
        } else if (this.mode == 1) {
            if (this.image != null) {
                // The image starts below the title bar and is shifted left and up by the scroll
                // offsets.
                g.drawImage(this.image, -this.scrollX, this.lineHeight - 
                        this.scrollY, Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(0, 0, 0);
                g.drawString(this.status, MainCanvas.screenWidth / 2, 
                        (MainCanvas.screenHeight / 2) - ((g.getFont().getHeight() + 4) / 2), 
                        Graphics.HCENTER | Graphics.TOP);
            }
            Painter.drawTitleBar(g, "Confirm", this.lineHeight, true);
            if (this.image != null) {
                if (this.scrollY != 0) {
                    MainCanvas.drawUpArrow(g, this.listWidth + (this.lineHeight / 2), 
                            this.lineHeight + 4);
                }
                // Same test as moveDown: more of the image lies below the visible area.
                if ((this.scrollY + MainCanvas.screenHeight) - (2 * this.lineHeight) < 
                        this.image.getHeight()) {
                    MainCanvas.drawDownArrow(g, MainCanvas.screenWidth - (this.lineHeight / 2), 
                            MainCanvas.screenHeight - (2 * this.lineHeight));
                }
                if (this.scrollX > 0) {
                    MainCanvas.drawLeftArrow(g, 2, 
                            (MainCanvas.screenHeight - (2 * this.lineHeight)) + 6);
                }
                // Same test as scrollRight: more of the image lies past the right edge.
                if (this.scrollX + this.listWidth < this.image.getWidth()) {
                    MainCanvas.drawRightArrow(g, this.listWidth, 
                            (MainCanvas.screenHeight - (2 * this.lineHeight)) + 6);
                }
            }
        }
    }

    // 32 folder, 33 image, 34 mp3, 35 other file, 36 parent entry
    public int fileType(String name) {
        // Tests run in order on the lowercased name, so "Photo.JPG" gives 33, and a name ending in
        // "/" is a folder whatever else it contains.
        String nameLower = name.toLowerCase();
        if (nameLower.endsWith("/")) {
            return 32;
        }
        if (nameLower.endsWith(".mp3")) {
            return 34;
        }
        if (nameLower.endsWith(".gif") || nameLower.endsWith(".jpeg") || nameLower.endsWith(".jpg")) {
            return 33;
        }
        if (nameLower.endsWith("...")) {
            return 36;
        }
        return 35;
    }

    public void moveDown() {
        synchronized (this) {
            if (this.mode == 0) {
                if (this.selected < this.items.size() - 1) {
                    this.selected++;
                }
            } else if (this.mode == 1 && this.image != null) {
                // viewBottom is the image row at the bottom of the view. Steps are 20 px, clamped
                // to the image end. Example: screen 200, lineHeight 20, image 300, scrollY 130
                // gives viewBottom 290 and a gap of 10. scrollY becomes 140 and the bottom edges
                // line up.
                int viewBottom = (this.scrollY + MainCanvas.screenHeight) - (2 * this.lineHeight);
                if (this.image.getHeight() > viewBottom) {
                    if (this.image.getHeight() - viewBottom < 20) {
                        this.scrollY += this.image.getHeight() - viewBottom;
                    } else {
                        this.scrollY += 20;
                    }
                }
            }
        }
        // Repaints outside the lock, after any change or none.
        this.canvas.repaint();
    }

    public void moveUp() {
        synchronized (this) {
            if (this.mode == 0) {
                if (this.selected > 0) {
                    this.selected--;
                }
            } else if (this.mode == 1 && this.scrollY > 0) {
                // Up steps are 20 pixels, clamped at 0.
                if (this.scrollY > 20) {
                    this.scrollY -= 20;
                } else {
                    this.scrollY = 0;
                }
            }
        }
        this.canvas.repaint();
    }

    public boolean scrollLeft() {
        synchronized (this) {
            // Returns true only when the view moved, so false tells the caller nothing scrolled.
            if (this.mode == 1 && this.scrollX > 0) {
                if (this.scrollX > 20) {
                    this.scrollX -= 20;
                } else {
                    this.scrollX = 0;
                }
                return true;
            }
            return false;
        }
    }

    public boolean scrollRight() {
        synchronized (this) {
            if (this.mode == 1 && this.image != null 
                    && this.scrollX + this.listWidth < this.image.getWidth()) {
                // Steps 20 pixels or exactly the rest: image width 250, listWidth 180 and scrollX
                // 60 leave 10, so scrollX becomes 70 and the right edges meet.
                if (this.image.getWidth() - this.scrollX - this.listWidth > 20) {
                    this.scrollX += 20;
                } else {
                    this.scrollX += (this.image.getWidth() - this.scrollX) - this.listWidth;
                }
                return true;
            }
            return false;
        }
    }

    public void select() {
        synchronized (this) {
            // With no items, a notice is shown instead of acting, and state stays as it was.
            if (this.items.size() == 0) {
                this.canvas.showMessage("Ooops. Unfortunately your Phone does not " +
                        "support taking pictures from the application. " +
                        "Please contact Example Messenger support to confirm. ", 43, 
                        "Info", 0, MainCanvas.alertStyle, 20);
                this.canvas.repaint();
                return;
            }
            int type = ((ListItem) this.items.elementAt(this.selected)).kind;
            // A folder queues a listing of its own path.
            if (type == 32) {
                this.pendingPath = ((ListItem) this.items.elementAt(this.selected)).path;
                this.state = 1;
            } else if (type == 36) {
                if (((ListItem) this.items.elementAt(this.selected)).path == 
                        null) {
                    this.state = 0;
                } else {
                    // Going up pops the current folder and lists the new last one, which
                    // listDirectory then does not push again: history [A/, A/B/] becomes [A/], and
                    // A/ is listed again.
                    this.history.removeElementAt(this.history.size() - 1);
                    this.pendingPath = this.history.elementAt(
                            this.history.size() - 1).toString();
                    this.state = 1;
                }
            } else if (type == 33) {
                // An image switches to the view and queues a load; any other kind changes no
                // state.
                this.mode = 1;
                this.state = 2;
                this.pendingPath = ((ListItem) this.items.elementAt(this.selected)).path;
            }
            try {
                // notify wakes run from its wait; the lock is held here, as notify requires.
                notify();
            } catch (Exception e) {
            }
        }
    }

    // state: 0 list roots, 1 list pendingPath, 2 load image, -1 idle
    public void run() {
        while (true) {
            if (this.state == 0) {
                // History is cleared before listing roots, so the next folder opened is the first
                // entry, and its parent entry leads back to the roots.
                this.history.removeAllElements();
                loadRoots();
                this.state = -1;
            } else if (this.state == 1) {
                listDirectory(this.pendingPath);
                // Back to idle so the loop waits instead of listing again.
                this.state = -1;
            } else if (this.state == 2) {
                try {
                    this.imageData = readFile(this.pendingPath);
                    // createImage decodes the bytes; a format it cannot read throws and ends in
                    // the catch.
                    this.image = Image.createImage(this.imageData, 0, 
                            this.imageData.length);
                } catch (Exception e) {
                    // no image to show or send: the message shows instead
                    this.imageData = null;
                    this.image = null;
                    this.status = e.getMessage();
                }
                this.state = -1;
                // Every load, whether it works or fails, starts the view at the top-left corner.
                this.scrollY = 0;
                this.scrollX = 0;
            } else {
                synchronized (this) {
                    try {
                        // A state set between the check above and here is seen here, not missed
                        // until the 30 s timeout.
                        if (this.state == -1) {
                            // Sleeps until select calls notify, or until 30 seconds pass and the
                            // loop checks again.
                            wait(30000);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Repaints after every pass, including a wait that timed out.
            this.canvas.repaint();
        }
    }

    /**
     * Repeats both steps of the static initializer.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ed");
        baseUrl = "file:///";
    }

    /**
     * Only clears baseUrl; the static block or staticClinitSuperClone sets it again.
     */
    public static void staticSuperCleaningRoutine() {
        baseUrl = null;
    }
}
