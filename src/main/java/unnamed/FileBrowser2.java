/*
 * Runs a background thread that browses the device file system through FileConnection and loads a
 * chosen image for viewing. The UI-side methods share state with run(): select, draw and the
 * scroll methods all touch it. select records an action and a path under the object's monitor and
 * calls notify. run then lists the roots, lists a directory or reads an image, sets action back to
 * -1 and waits. draw paints either a list centered on the selected entry (mode 0) or the
 * scrollable image (mode 1). pathStack remembers the directories entered so that the "..." entry
 * can step back up.
 */
package unnamed;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

public class FileBrowser2 extends Thread
{

    /**
     * Used for repaints and for showing error and info messages.
     */
    private MainCanvas canvas;

    /**
     * ListItem rows of the current listing; in a directory listing index 0 is always the "..."
     * back entry.
     */
    private java.util.Vector entries = new java.util.Vector();
    /**
     * Prefix that readFile and loadDirectory put in front of every relative path. It is set here
     * and by staticClinitSuperClone, and staticSuperCleaningRoutine clears it.
     */
    public static String rootPath;
    /**
     * Directories entered, oldest first. The top is the directory on screen, and a size of 1 means
     * a root directory is shown.
     */
    private java.util.Vector pathStack = new java.util.Vector();
    /**
     * Index into entries of the highlighted row. Each listing resets it to 0, and
     * scrollUp/scrollDown keep it within 0..size-1.
     */
    private int selected = 0;
    /**
     * Spacing of the non-selected rows and height of the title bar.
     */
    private int lineHeight;
    private int rowHeight;
    /**
     * Screen width minus one lineHeight, which leaves a right-hand column for the scroll arrows.
     * The scroll methods also use it as the visible image width.
     */
    private int textWidth;
    private int padding;
    /**
     * Pixel offsets of the image view in mode 1. run resets both to 0 after each load.
     */
    private int scrollY;
    private int scrollX;

    public int mode;
    /**
     * -1 means nothing is pending. The field starts at 0, so the thread's first pass lists the
     * roots.
     */
    public int action; //0: list roots; 1: list dir; 2: showImage
    /**
     * Path relative to rootPath that select hands to run for action 1 or 2.
     */
    private String pendingPath;
    /**
     * Raw bytes of the last image read; set to null after a failed load.
     */
    public byte[] data;
    public javax.microedition.lcdui.Image image;
    /**
     * Text that draw shows in mode 1 while image is null. run replaces it with the exception
     * message when a load fails.
     */
    public String status = "Processing...";

    static
    {
        CalraRel.classLoaded("fk");
        rootPath = "file:///";
    }

    public FileBrowser2(MainCanvas canvas)
    {
        this.canvas = canvas;
        lineHeight = MainCanvas.textStyle.getFont().getHeight();
        rowHeight = MainCanvas.font.getHeight() + 4;
        // Leaves a lineHeight-wide column on the right free for the list and image arrows.
        textWidth = MainCanvas.screenWidth - lineHeight;
        padding = 4;
        mode = 0; //0 = listing, 1 = image viewing mode
    }

    public void loadRoots()
    {
        try
        {
            java.util.Enumeration roots = javax.microedition.io.file.FileSystemRegistry.listRoots();
            selected = 0;
            entries.removeAllElements();
            while (roots.hasMoreElements())
            {
                String name = (String) roots.nextElement();
                // Only root names shorter than five characters are listed: "C:/" (3) is kept,
                // "SDCard/" (7) is dropped.
                if (name.length() < 5)
                {
                    // Roots get kind 32 so that select opens them as directories, with the name
                    // used as both path and label. No "..." entry is added at this level.
                    entries.addElement(new ListItem(32, 0, name, name));
                }
            }
        } catch (Exception e)
        {
            canvas.showMessage(e.toString(), MainCanvas.alertIcon, "Error", 0, MainCanvas.alertStyle, 21);
        }
    }

    public byte[] readFile(String filePath) throws Exception
    {
        javax.microedition.io.file.FileConnection file = null;
        java.io.ByteArrayOutputStream bos = null;
        java.io.InputStream inStream = null;
        try
        {
            file = (javax.microedition.io.file.FileConnection) FakeConnector.open(rootPath + filePath, javax.microedition.io.Connector.READ);
            int fileSize = (int) file.fileSize();
            // A file over 153600 bytes (150*1024) is refused before any read, and run then shows
            // "File size too large." as the status.
            if(fileSize > (150*1024))// 150 KB limit
            {
                throw new Exception ("File size too large.");
            }
            inStream = file.openInputStream();
            bos = new java.io.ByteArrayOutputStream();
            int ch;
            // Copies one byte at a time until read returns -1 at end of stream.
            while ((ch = inStream.read()) != -1)
            {
                bos.write(ch);
            }
            return bos.toByteArray();
        } catch (Exception e)
        {
            // Rethrows as a plain Exception that keeps only the message, which run shows as the
            // status; the original type and stack trace are lost.
            throw new Exception(e.getMessage());
        } finally
        {
            // Each close sits in its own try, so a failing close neither skips the others nor
            // replaces the result.
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                } catch (Exception e)
                {
                }
            }
            if (file != null)
            {
                try
                {
                    file.close();
                } catch (Exception e)
                {
                }
            }
            if (bos != null)
            {
                try
                {
                    bos.close();
                } catch (Exception e)
                {
                }
            }
        }
    }

    public void loadDirectory(String dirPath)
    {
        selected = 0;
        javax.microedition.io.file.FileConnection dir = null;
        try
        {
            dir = (javax.microedition.io.file.FileConnection) FakeConnector.open(rootPath + dirPath, javax.microedition.io.Connector.READ);
            {
                // FileConnection.list ends directory names with "/", which getFileType maps to
                // kind 32.
                java.util.Enumeration files = dir.list();
                // A directory is pushed once it lists; going up reloads the one already on top.
                if (pathStack.isEmpty() || !dirPath.equals(pathStack.lastElement()))
                {
                    pathStack.addElement(dirPath);
                }
                entries.removeAllElements();
                // At a root (stack of one) the back entry gets a null path, so select goes back to
                // the roots list. Deeper, it carries the current directory, which select pops
                // before reloading the new top. Example: with the stack [C:/, C:/Photos/],
                // choosing "..." pops C:/Photos/ and reloads C:/.
                if (pathStack.size() == 1)
                {
                    entries.addElement(new ListItem(36, 0, null, "..."));
                } else
                {
                    entries.addElement(new ListItem(36, 0, pathStack.elementAt(pathStack.size() - 1).toString(), "..."));
                }
                while (files.hasMoreElements())
                {
                    String name = (String) files.nextElement();
                    // Paths are built as dirPath + name, e.g. "C:/" + "Photos/" gives
                    // "C:/Photos/", so they stay relative to rootPath.
                    entries.addElement(new ListItem(
                            getFileType(name),
                            0, dirPath + name, name));
                }
            }
        } catch (Exception e)
        {
            // If opening or listing throws, the push and the clear are skipped, so the previous
            // listing and pathStack stay as they were; selected has already been reset to 0.
            canvas.showMessage(e.toString(), MainCanvas.alertIcon, "Error", 0, MainCanvas.alertStyle, 21);
        } finally
        {
            if (dir != null)
            {
                try
                {
                    dir.close();
                } catch (Exception e)
                {
                }
            }
        }
    }

    public void draw(javax.microedition.lcdui.Graphics g)
    {

        Painter.fillBackground(g, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (mode == 0 && entries.size() > 0)
        {
            // The selected row sits centered vertically in a highlighted band rowHeight tall and
            // uses the larger MainCanvas.font. The other rows use the text-style font at
            // lineHeight spacing.
            int top = MainCanvas.screenHeight / 2 - rowHeight / 2;
            int pos = top;
            Painter.fillRect(g, (padding - 2), (textWidth + 2), pos, pos + rowHeight);
            // Icons are 12x12 ARGB arrays from getIcon(kind), drawn with alpha. The label gets the
            // width that remains after the icon and the padding.
            g.drawRGB(MainCanvas.getIcon(((ListItem) entries.elementAt(selected)).kind), 0, 12, padding, MainCanvas.screenHeight / 2 - 6, 12, 12, true);
            g.setFont(MainCanvas.font);
            g.drawString(MainCanvas.fitText(((ListItem) entries.elementAt(selected)).label, textWidth - 2 * padding - 12, g), 2 * padding + 12, MainCanvas.screenHeight / 2 - g.getFont().getHeight() / 2, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            g.setFont(MainCanvas.textStyle.getFont());
            if (selected > 0)
            {
                // Earlier entries are drawn upward from the band. Drawing stops once a row reaches
                // the title-bar area (pos <= lineHeight).
                int i = selected - 1;
                for (; i >= 0; i--)
                {
                    pos -= lineHeight;
                    g.drawRGB(MainCanvas.getIcon(((ListItem) entries.elementAt(i)).kind), 0, 12, padding, pos, 12, 12, true);
                    g.drawString(MainCanvas.fitText(((ListItem) entries.elementAt(i)).label, textWidth - 2 * padding - 12, g), 2 * padding + 12, pos, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);

                    if (pos <= lineHeight)
                    {
                        break;
                    }
                }
                // The up arrow is drawn only when some entry comes before selected.
                MainCanvas.drawUpArrow(g, MainCanvas.screenWidth - lineHeight / 2 - padding, top - 4);
            }
            // Later entries are drawn downward from just below the band. Drawing stops at the last
            // row that starts at or above screenHeight - lineHeight.
            pos = MainCanvas.screenHeight / 2 + rowHeight / 2;
            if (selected < entries.size() - 1)
            {
                int i = selected + 1;
                for (; i < entries.size(); i++)
                {
                    g.drawRGB(MainCanvas.getIcon(((ListItem) entries.elementAt(i)).kind), 0, 12, padding, pos, 12, 12, true);
                    g.drawString(MainCanvas.fitText(((ListItem) entries.elementAt(i)).label, textWidth - 2 * padding - 12, g), 2 * padding + 12, pos, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);

                    if (pos >= MainCanvas.screenHeight - lineHeight)
                    {
                        break;
                    }
                    pos += lineHeight;
                }
                MainCanvas.drawDownArrow(g, MainCanvas.screenWidth - lineHeight / 2 - padding, MainCanvas.screenHeight / 2 + rowHeight / 2 + 4);
            }

            Painter.drawTitleBar(g, "Select File", lineHeight, true);
        } else if (mode == 1)
        {
            if (image != null)
            {
                // Draws the image below the title bar, shifted left and up by the scroll offsets.
                g.drawImage(image, -scrollX, lineHeight - scrollY, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            } else
            {
                g.setColor(0, 0, 0);
                // While there is no image, the status text is centered on screen, e.g.
                // "Processing..." or the load error.
                g.drawString(status, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);
            }
            Painter.drawTitleBar(g, "Confirm", lineHeight, true);

            if (image != null)
            {
                // Each arrow marks a direction that can still scroll, using the same visible area
                // (screenHeight - 2*lineHeight tall, textWidth wide) as the scroll methods.
                if (scrollY != 0)
                {
                    MainCanvas.drawUpArrow(g, textWidth + lineHeight / 2, lineHeight + 4);
                }
                if (scrollY + MainCanvas.screenHeight - 2 * lineHeight < image.getHeight())
                {
                    MainCanvas.drawDownArrow(g, MainCanvas.screenWidth - lineHeight / 2, MainCanvas.screenHeight - 2 * lineHeight);
                }
                if (scrollX > 0)
                {
                    MainCanvas.drawLeftArrow(g, 2, MainCanvas.screenHeight - 2 * lineHeight + 6);
                }
                if (scrollX + textWidth < image.getWidth())
                {
                    MainCanvas.drawRightArrow(g, textWidth, MainCanvas.screenHeight - 2 * lineHeight + 6);
                }


            }
        }
    }

    /**
     * Maps a name to the kind code used by select and getIcon, ignoring case: 32 for a trailing
     * "/", 34 for ".mp3", 33 for ".gif", ".jpeg" or ".jpg", 36 for "..." and 35 for anything else.
     * The "/" test comes first, so "x.jpg/" counts as a directory.
     */
    public int getFileType(String name)
    {
        String lower = name.toLowerCase();
        if (lower.endsWith("/"))
        {
            return 32;
        } else if(lower.endsWith(".mp3"))
        {
            return 34;
        } else if (lower.endsWith(".gif") ||
                lower.endsWith(".jpeg") ||
                lower.endsWith(".jpg"))
        {
            return 33;
        } else if(lower.endsWith("..."))
        {
            return 36;
        } else
        {
            return 35;
        }
    }

    public void scrollDown()
    {
        synchronized (this)
        {
            // In the list, moves the selection down one entry and stops at the last.
            if (mode == 0)
            {
                if (selected < entries.size() - 1)
                {
                    selected++;
                }
            } else if (mode == 1 && image != null)
            {
                // viewBottom is the image row at the bottom of the visible area. Example: height
                // 300, screenHeight 320 and lineHeight 20 give a view 280 tall. At scrollY 0 there
                // are 20 rows left, which is not under 20, so scrollY becomes 20 and viewBottom
                // reaches 300. With 15 rows left it would add exactly 15.
                int viewBottom = scrollY + MainCanvas.screenHeight - 2 * lineHeight;
                if (image.getHeight() > viewBottom)
                {
                    if (image.getHeight() - viewBottom < 20)
                    {
                        scrollY += image.getHeight() - viewBottom;

                    } else
                    {
                        scrollY += 20;
                    }
                }
            }
        }
        // Repaints whether or not anything moved.
        canvas.repaint();
    }

    public void scrollUp()
    {
        synchronized (this)
        {
            if (mode == 0)
            {
                if (selected > 0)
                {
                    selected--;
                }
            } else if (mode == 1)
            {
                if (scrollY > 0)
                {
                    if (scrollY > 20)
                    {
                        scrollY -= 20;
                    } else
                    {
                        scrollY = 0;
                    }
                }
            }
        }
        canvas.repaint();
    }

    /**
     * Takes the same clamped 20-px step on scrollX. Unlike scrollUp/scrollDown it does not
     * repaint; it returns whether the offset changed.
     */
    public boolean scrollLeft()
    {
        boolean moved = false;
        synchronized (this)
        {
            if (mode == 1)
            {
                if (scrollX > 0)
                {
                    if (scrollX > 20)
                    {
                        scrollX -= 20;
                    } else
                    {
                        scrollX = 0;
                    }
                    moved = true;
                }
            }
        }
        return moved;
    }

    public boolean scrollRight()
    {
        boolean moved = false;
        synchronized (this)
        {
            if (mode == 1 && image != null)
            {
                // Example: width 300, textWidth 220 and scrollX 70 leave 10 px, so scrollX becomes
                // 80 and the image's right edge lines up with the view.
                if (scrollX + textWidth < image.getWidth())
                {
                    if (image.getWidth() - scrollX - textWidth > 20)
                    {
                        scrollX += 20;

                    } else
                    {
                        scrollX += image.getWidth() - scrollX - textWidth;
                    }
                    moved = true;
                }
            }
        }
        return moved;
    }

    public void select()
    {
        synchronized (this)
        {
            // An empty listing shows an info message and returns without waking run.
            if (entries.size() == 0)
            {
                canvas.showMessage("Ooops. Unfortunately your Phone does not support taking pictures from the application. Please contact Acme support to confirm. ", 43, "Info", 0, MainCanvas.alertStyle, 20);

                canvas.repaint();
                return;
            }
            // Kinds 34 and 35 set no action. notify still runs, and run finds nothing pending and
            // waits again.
            int fileType = ((ListItem) entries.elementAt(selected)).kind;
            if (fileType == 32)
            {
                pendingPath = ((ListItem) entries.elementAt(selected)).path;
                action = 1;
            } else if (fileType == 36)
            {
                if (((ListItem) entries.elementAt(selected)).path == null)
                {
                    action = 0;
                } else
                {
                    // Popping makes the parent the top, so loadDirectory will not push it a second
                    // time.
                    pathStack.removeElementAt(pathStack.size() - 1);
                    pendingPath = pathStack.elementAt(pathStack.size() - 1).toString();
                    action = 1;
                }
            } else if (fileType == 33)
            {
                // Switches to the image view at once, so draw shows the status until run sets
                // image.
                mode = 1;
                action = 2;
                pendingPath = ((ListItem) entries.elementAt(selected)).path;
            }
            try
            {
                // notify needs the monitor held here. It wakes run from wait(30000) right after
                // action and pendingPath are set.
                notify();
            } catch (Exception e)
            {
            }
        }
    }

    public void run()
    {
        // Each pass does at most one requested task and then repaints.
        while (true)
        {
            if (action == 0)
            {
                // Clearing the stack makes the next directory chosen its new bottom entry (size
                // 1), which gets a null back entry.
                pathStack.removeAllElements();
                loadRoots();
                action = -1;
            } else if (action == 1)
            {
                loadDirectory(pendingPath);
                action = -1;
            } else if (action == 2)
            {
                try
                {
                    data = readFile(pendingPath);
                    // createImage decodes the bytes; data it cannot decode throws into the catch
                    // below.
                    image = javax.microedition.lcdui.Image.createImage(data, 0, data.length);

                } catch (Exception e)
                {
                    // no usable image: show the error message instead
                    data = null;
                    image = null;
                    status = e.getMessage();
                }
                action = -1;
                // Resetting the offsets makes each newly loaded image open at its top-left corner.
                scrollY = 0;
                scrollX = 0;
            } else
            {
                synchronized (this)
                {
                    try
                    {
                        // an action set since the check above is not waited past
                        if (action == -1)
                        {
                            // The 30-second timeout wakes the loop even without notify; it
                            // repaints and then waits again.
                            wait(30000);
                        }
                    } catch (Exception e)
                    {
                    }
                }
            }
            // Repaints after every pass, including each timed-out wait.
            canvas.repaint();
        }
    }

    public static void staticClinitSuperClone() {
        calrarel.CalraRel.classLoaded("fk");
        rootPath = "file:///";
    }

    public static void staticSuperCleaningRoutine() {
        // staticClinitSuperClone sets it back.
        rootPath = null;
    }
}
