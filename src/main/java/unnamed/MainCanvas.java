/*
 * Runs the client's screen logic on one Canvas. paint and keyPressed pick the active layer by the
 * same order of checks: a pending message, then the progress view, the file browser, a fetched
 * image, a list screen, and last the chat or contact view chosen by the static screenId.
 * updateMenus rebuilds the command set after each change of that state. Text entry hands the
 * display to an lcdui Form or TextBox whose commands come back through commandAction. Static
 * fields hold session data read by the other classes. Settings live in a Hashtable that is
 * rewritten to the "Settings" record store on every change.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.projectgoth.Roshan.Main;

/**
 * The app's one Canvas. It holds the session's screen state, paints the screen that state selects
 * (message, progress, file browser, image, list, chat, contacts) and takes that screen's keys.
 * Text is typed in the host's own lcdui Form and TextBox, left again with display.setCurrent(this).
 * It also keeps the settings in RMS and the shared drawing helpers.
 */
public class MainCanvas extends Canvas implements CommandListener {
    /**
     * Shared view id. A value of 6 with a selected tab shows the open chat; any other value while
     * signed in shows the contact list. Forms compare it with their own screenId.
     */
    public static int screenId;
    public static int dialogType = 43;
    public static String platform;
    public static int sonyPhone;
    public static String locale = System.getProperty("microedition.locale");
    public static int screenWidth;
    public static int screenHeight;
    public static String userAgent;
    /**
     * Bold medium system font used for titles, lists, messages and progress text. titleHeight adds
     * 4 pixels to its height.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static FontStyle textStyle = new FontStyle(Font.getDefaultFont());
    public static int titleHeight = font.getHeight() + 4;
    public static int alertIcon = 43;
    public static int alertStyle = 10;

    public static String userId;
    public static boolean premium;
    public static boolean autoSignIn;
    public static boolean msnOn, yahooOn, gtalkOn, aimOn;
    public static boolean msnLinked, yahooLinked, gtalkLinked, aimLinked;
    public static String textSlot1, textSlot3, textSlot4, textSlot5, textSlot6;
    public static int pendingFlag;
    public static String confirmName, confirmValue;
    public static String noticeText;
    public static Byte noticeType;
    public static String balanceLabel, balanceText, balanceMessage, balanceAmount, balanceSuffix, amountLabel;
    public static Integer balanceId;
    public static Byte currencyType;
    /**
     * Read from setting 12 when the class loads, which loads the settings store early. It is -1
     * when nothing is stored.
     */
    public static int roomVersion = getIntSetting(12);
    public static int roomPage = 1;
    public static Vector type6Items = new Vector(), type8Items = new Vector(), type9Items = new Vector(),
            type10Items = new Vector(), type11Items = new Vector(), type12Items = new Vector(),
            type13Items = new Vector(), type14Items = new Vector();

    /**
     * Filled lazily by settings(). Keys below 1000 map to Integer and keys from 1000 up map to
     * String, which is how saveSettings decides how to write each value.
     */
    private static Hashtable settings;
    /**
     * Empty until loadStoredData succeeds, so getString returns null for every index before then.
     */
    private static String[] strings = new String[0];
    /**
     * Loaded on the first getIcon call and kept afterwards.
     */
    private static Image icons;

    public Display display;
    public ProtocolThread protocol;
    public ContactList roster;
    public ChatHandler chatHandler;
    public ProgressView progressView = new ProgressView(this);
    public Object messageLock = new Object();
    /**
     * Set to 4 once the network setup passes its last step, and back to 0 by reset.
     */
    public int phase;
    /**
     * Current network setup step. Form maps 85 to 88 to an account field, and advanceSetup treats
     * anything above 88 as finished.
     */
    public int step;
    public int mode;
    /**
     * The contact row last opened with FIRE.
     */
    public Entry selectedEntry;
    public Entry pendingRemoval;
    public Vector pendingEntries = new Vector();
    public Vector roomResults = new Vector();
    /**
     * listScreen is rebuilt by showRoomResults and showPage. confirmScreen and networkScreen are
     * shown when currentScreen is 22 or 21.
     */
    public ListScreen listScreen, confirmScreen, networkScreen;
    public ListScreen categoryOneList = new ListScreen(this, 1, "Category", 0),
            categoryTwoList = new ListScreen(this, 2, "Category", 0),
            categoryThreeList = new ListScreen(this, 3, "Category", 0),
            categoryFourList = new ListScreen(this, 4, "Category", 0),
            categoryFiveList = new ListScreen(this, 5, "Category", 0);
    /**
     * setScreen(0) reopens whichever of these matches screenId, checking form before setupForm.
     */
    public Form form, setupForm;
    public Packet accountSettings;
    public FileBrowser fileBrowser;
    /**
     * True while the file browser owns the screen and keys.
     */
    public boolean browsing;

    private Main midlet;
    /**
     * 0 means the chat or contact view. 21 and 22 pick networkScreen and confirmScreen, and any
     * other non-zero value picks listScreen.
     */
    private int currentScreen;
    /**
     * Non-null while a message is up. It then takes over paint and keys, and updateMenus removes
     * every command.
     */
    public String messageText, messageTitle;
    /**
     * Screen and screenId restored when FIRE dismisses the message; a negative back screen means
     * screen 0.
     */
    private int messageBack, messageNext, messageStyle;
    FrameList imageFrames;
    /**
     * True while a fetched image is shown; the FIRE key then steps its frames.
     */
    boolean imageShown;
    javax.microedition.lcdui.Form signIn;
    TextField userField, passwordField, serverField;
    TextBox input;
    /**
     * What the TextBox text is for: 1 is a chat message, 2 an image URL, and any other value a
     * page URL.
     */
    private int inputFor;
    /**
     * Sign In and Exit belong to the sign-in form. The rest are canvas commands managed by
     * updateMenus, though the TextBox also uses backCommand.
     */
    Command signInCommand = new Command("Sign In", Command.OK, 1);
    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    Command sendCommand = new Command("Send", Command.OK, 1);
    Command photoCommand = new Command("Send Photo", Command.SCREEN, 2);
    Command roomsCommand = new Command("Rooms", Command.SCREEN, 2);
    Command imageCommand = new Command("Image", Command.SCREEN, 3);
    Command pageCommand = new Command("Web", Command.SCREEN, 4);
    Command signOutCommand = new Command("Sign Out", Command.SCREEN, 5);
    Command backCommand = new Command("Back", Command.BACK, 1);

    /**
     * Screen size is read here into static fields, so every class painting for this canvas uses
     * its size.
     */
    public MainCanvas(Main midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        userAgent = System.getProperty("microedition.platform");
        setCommandListener(this);
    }

    // ---- settings kept in RMS: ints under their number, strings under 1000 + their number ----

    private static Hashtable settings() {
        // Loads only on first use. A missing store, a missing record or short data ends the read
        // through the catch, keeping whatever was read so far, so an empty table means every
        // getter returns its unset value.
        if (settings == null) {
            settings = new Hashtable();
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("Settings", false);
                // All settings sit in record 1 as a count followed by key and value pairs.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int count = in.readInt(); count > 0; count--) {
                    int key = in.readInt();
                    settings.put(new Integer(key), key >= 1000 ? in.readUTF() : new Integer(in.readInt()));
                }
            } catch (Exception e) {
            } finally {
                closeStore(store);
            }
        }
        return settings;
    }

    /**
     * Rewrites the whole table on every change. In a new store the first addRecord gets id 1,
     * which is the record settings() reads. Any failure is dropped, and the table in memory stays
     * as it is.
     */
    private static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Pairs are written in the Hashtable's enumeration order; the reader does not depend
            // on that order.
            out.writeInt(settings.size());
            for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
                Integer key = (Integer) keys.nextElement();
                out.writeInt(key.intValue());
                if (key.intValue() >= 1000) {
                    out.writeUTF((String) settings.get(key));
                } else {
                    out.writeInt(((Integer) settings.get(key)).intValue());
                }
            }
            store = RecordStore.openRecordStore("Settings", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer.toByteArray(), 0, buffer.size());
            } else {
                store.setRecord(1, buffer.toByteArray(), 0, buffer.size());
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    public static synchronized int getIntSetting(int key) {
        Integer value = (Integer) settings().get(new Integer(key));
        // -1 stands for unset, so a stored -1 cannot be told apart from a missing key.
        return value == null ? -1 : value.intValue();
    }

    public static synchronized void setSetting(int key, int value) {
        settings().put(new Integer(key), new Integer(value));
        saveSettings();
    }

    public static synchronized String getStringSetting(int key) {
        // String keys are offset by 1000, so string setting 2 and int setting 2 are separate
        // entries.
        return (String) settings().get(new Integer(1000 + key));
    }

    public static synchronized void setStringSetting(int key, String value) {
        // Null removes the entry rather than storing it, since a Hashtable takes no null values.
        if (value == null) {
            settings().remove(new Integer(1000 + key));
        } else {
            settings().put(new Integer(1000 + key), value);
        }
        saveSettings();
    }

    public static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Keeps the string table the server sent (packet 912) in RMS. */
    public static void storeBytes(byte[] data) {
        RecordStore store = null;
        try {
            try {
                // The old store is deleted first so that the new table is always its only record,
                // with id 1. A missing store throws here, and that is ignored.
                RecordStore.deleteRecordStore("Strings");
            } catch (Exception e) {
            }
            store = RecordStore.openRecordStore("Strings", true);
            // The bytes are stored as given; loadStoredData expects an int count followed by that
            // many UTF strings.
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /** Reads the stored string table: a count, then that many UTF strings. */
    public static void loadStoredData() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Strings", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // strings is replaced only after the whole table has been read, so a short or bad
            // record leaves the previous table in place.
            String[] loaded = new String[in.readInt()];
            for (int i = 0; i < loaded.length; i++) {
                loaded[i] = in.readUTF();
            }
            strings = loaded;
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    public static String getString(int index) {
        // Any index outside the table, including negatives, gives null.
        return index >= 0 && index < strings.length ? strings[index] : null;
    }

    // ---- drawing helpers ----

    /** The 12x12 ARGB pixels of icon number n from the icon strip /icons.png. */
    public static int[] getIcon(int n) {
        // The icon is 12 by 12 pixels, and icon n starts at x = n*12 in the strip, so icon 3
        // starts at x 36. On any failure, such as a missing image or n past the strip's width, the
        // array stays all zero, which draws as transparent.
        int[] rgb = new int[144];
        try {
            if (icons == null) {
                icons = Image.createImage("/icons.png");
            }
            icons.getRGB(rgb, 0, 12, n * 12, 0, 12, 12);
        } catch (Exception e) {
        }
        return rgb;
    }

    /** The text cut with ".." so that it fits in width with g's font. */
    public static String fitText(String text, int width, Graphics g) {
        Font f = g.getFont();
        // Null, or text that already fits, is returned unchanged without "..".
        if (text == null || f.stringWidth(text) <= width) {
            return text;
        }
        int end = text.length();
        // Drops one character at a time from the end until the text plus ".." fits. If nothing
        // fits, end reaches 0 and only ".." is returned.
        while (end > 0 && f.stringWidth(text.substring(0, end) + "..") > width) {
            end--;
        }
        return text.substring(0, end) + "..";
    }

    /** The lines of text wrapped to width with font f. */
    public static Vector wrap(Font f, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // Empty text gives no lines. Each line grows one character at a time while it fits, and
        // always takes at least one character, so even a too-narrow width keeps advancing.
        while (start < text.length()) {
            int end = start + 1;
            while (end < text.length() && f.substringWidth(text, start, end + 1 - start) <= width) {
                end++;
            }
            // While text remains, the line is cut back to its last space at or before end so that
            // words stay whole. For example, with room for "hello wo", "hello world" cuts at index
            // 5, giving "hello" and then " world", which is trimmed to "world".
            int cut = end < text.length() ? text.lastIndexOf(' ', end) : end;
            // When there is no space after start, as with one long word, the word is broken at end
            // instead.
            if (cut <= start) {
                cut = end;
            }
            lines.addElement(text.substring(start, cut).trim());
            start = cut;
        }
        return lines;
    }

    /** Draws text wrapped to width from y on and returns the y below it. */
    public static int drawWrapped(Graphics g, String text, int x, int y, int width) {
        // Each line moves y down by exactly the font height, with no extra spacing.
        Vector lines = wrap(g.getFont(), text, width);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | Graphics.LEFT);
            y += g.getFont().getHeight();
        }
        return y;
    }

    /**
     * Each arrow is a filled triangle 8 pixels wide and 4 deep. Up and left have their tip at (x,
     * y), down has it at (x, y+4), and right at (x+4, y).
     */
    public static void drawUpArrow(Graphics g, int x, int y) {
        g.fillTriangle(x, y, x - 4, y + 4, x + 4, y + 4);
    }

    public static void drawDownArrow(Graphics g, int x, int y) {
        g.fillTriangle(x, y + 4, x - 4, y, x + 4, y);
    }

    public static void drawLeftArrow(Graphics g, int x, int y) {
        g.fillTriangle(x, y, x + 4, y - 4, x + 4, y + 4);
    }

    public static void drawRightArrow(Graphics g, int x, int y) {
        g.fillTriangle(x + 4, y, x, y - 4, x, y + 4);
    }

    // ---- screens ----

    public int getCurrentScreen() {
        return this.currentScreen;
    }

    /**
     * Screen 0 also reopens the form whose screenId matches the shared screenId, which hands the
     * display to that lcdui Form. Other screens only refresh the commands and repaint.
     */
    public void setScreen(int screen) {
        this.currentScreen = screen;
        if (screen == 0) {
            if (this.form != null && screenId == this.form.screenId) {
                this.form.show(this);
            } else if (this.setupForm != null && screenId == this.setupForm.screenId) {
                this.setupForm.show(this);
            }
        }
        updateMenus();
        repaint();
    }

    /**
     * Mode 0 also resets screenId to 10, so the contact list is shown rather than a chat.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == 0) {
            screenId = 10;
        }
        updateMenus();
        repaint();
    }

    /**
     * While a message is up, updateMenus removes every command, so FIRE is the only way out.
     * Dismissing it restores backScreen as the current screen and nextScreenId as screenId.
     */
    public void showMessage(String text, int icon, String title, int backScreen, int nextScreenId, int style) {
        this.messageText = text;
        this.messageTitle = title;
        this.messageBack = backScreen;
        this.messageNext = nextScreenId;
        this.messageStyle = style;
        updateMenus();
        repaint();
    }

    public void showDetail(String text, String title, int icon) {
        // Returns to the screen and screenId shown now, with "Info" as the default title.
        showMessage(text, icon, title != null ? title : "Info", this.currentScreen, screenId, 20);
    }

    public void showPrompt(String text) {
        // Unlike showPopup, this returns to screen 0 rather than the current screen.
        showMessage(text, dialogType, "Info", 0, screenId, 20);
    }

    public void showPopup(String title, String text) {
        showMessage(text, dialogType, title, this.currentScreen, screenId, 20);
    }

    public void handleMessagePacket(Packet packet) {
        // Field 1 of the packet is the title and field 2 the text.
        showMessage(packet.getString((short) 2), dialogType, packet.getString((short) 1), this.currentScreen, screenId, 20);
    }

    /** Shows the rooms a search found (the 701 packets kept in roomResults). */
    public void showRoomResults() {
        this.listScreen = new ListScreen(this, 7, "Chat Rooms", 0);
        for (int i = 0; i < this.roomResults.size(); i++) {
            Packet room = (Packet) this.roomResults.elementAt(i);
            // Each room row gets icon 40, which keyPressed treats as a room to join by label. Its
            // suffix is field 4 over field 3, so 5 and 25 give "(5/25)". The action is -1, so it
            // matches neither paging action.
            this.listScreen.addItem(40, room.getString((short) 1), (byte) 1, "(" + room.getInt((short) 4) + "/" + room.getInt((short) 3) + ")", -1);
        }
        // The kept results are cleared once listed, so the next search starts from an empty
        // Vector.
        this.roomResults.removeAllElements();
        setScreen(7);
    }

    /** Shows a fetched image (format 1 GIF, 2 JPEG, 3 other); a null one says it failed. */
    public void showImage(byte[] data, int number, int format) {
        this.imageFrames = new FrameList();
        try {
            if (format == 1) {
                GifDecoder3 decoder = new GifDecoder3(data);
                Image frame;
                // A GIF is read frame by frame until the decoder has no current image, so an
                // animated GIF gives several frames for FIRE to step through.
                while ((frame = decoder.currentImage()) != null) {
                    this.imageFrames.addFrame(frame);
                    decoder.advance();
                }
            } else if (data != null) {
                this.imageFrames.addFrame(Image.createImage(data, 0, data.length));
            }
        } catch (Exception e) {
        }
        // No frames, whether from null data or a decode exception, ends in an error message of
        // style 21, which paint draws in red.
        if (this.imageFrames.getFrameCount() == 0) {
            this.imageShown = false;
            showMessage("The image could not be loaded.", dialogType, "Error", this.currentScreen, screenId, 21);
            return;
        }
        this.imageShown = true;
        updateMenus();
        repaint();
    }

    /**
     * Shows the page a 998 request for url fetched (Browser.pageTokens): titled by its <title>
     * text, else the url, with its text wrapped into the rows of a list.
     */
    public void showPage(String url) {
        this.listScreen = new ListScreen(this, 998, url, 0);
        Vector tokens = Browser.pageTokens;
        for (int i = 0; i < tokens.size(); i++) {
            String token = (String) tokens.elementAt(i);
            // The tag check ignores case. The ++i consumes the title text so that it is not also
            // added as a row, and a title tag followed by another tag is simply dropped like any
            // other tag.
            if (token.toLowerCase().startsWith("<title") && i + 1 < tokens.size() && !((String) tokens.elementAt(i + 1)).startsWith("<")) {
                this.listScreen.title = (String) tokens.elementAt(++i);
            } else if (!token.startsWith("<")) {
                // Each text token is wrapped to the list's inner width, and each wrapped line
                // becomes its own row.
                Vector lines = wrap(font, token, screenWidth - 8);
                for (int j = 0; j < lines.size(); j++) {
                    this.listScreen.addItem(-1, (String) lines.elementAt(j), (byte) 1, null, -1);
                }
            }
        }
        pendingFlag = 0;
        setScreen(998);
    }

    public void refreshRoster() {
        repaint();
    }

    public void updateMenus() {
        // Every canvas command is removed first, so each state starts from an empty menu and no
        // command is added twice.
        removeCommand(sendCommand);
        removeCommand(photoCommand);
        removeCommand(roomsCommand);
        removeCommand(imageCommand);
        removeCommand(pageCommand);
        removeCommand(signOutCommand);
        removeCommand(backCommand);
        // No commands are shown while a message is up or while signed out, which is when userId is
        // null.
        if (this.messageText != null || userId == null) {
            return;
        }
        // Browser, image and list screens offer only Back. An open chat offers Send, Send Photo
        // and Back, and the contact list offers the session-wide actions.
        if (this.browsing || this.imageShown || this.currentScreen != 0) {
            addCommand(backCommand);
        } else if (screenId == 6 && this.chatHandler.getSelected() != -1) {
            addCommand(sendCommand);
            addCommand(photoCommand);
            addCommand(backCommand);
        } else {
            addCommand(roomsCommand);
            addCommand(imageCommand);
            addCommand(pageCommand);
            addCommand(signOutCommand);
        }
    }

    /** Moves the network setup on: after the last network it is done. */
    public void advanceSetup() {
        // Steps 85 to 88 are the four networks. Only past 88 does screenId become 10. Before that
        // screenId is kept, so setScreen(0) can still reopen the form whose screenId it matches.
        if (this.step > 88) {
            this.phase = 4;
            screenId = 10;
        }
        setScreen(0);
    }

    /** Forgets the session: the next showHome is the sign-in. */
    public void reset() {
        userId = null;
        this.roster.clear();
        // The loop ends only when tabCount reaches 0, so each select(0) and reset pass has to take
        // a tab away.
        while (this.chatHandler.tabCount() > 0) {
            this.chatHandler.select(0);
            this.chatHandler.reset();
        }
        this.browsing = false;
        this.imageShown = false;
        this.currentScreen = 0;
        this.mode = 0;
        this.phase = 0;
        this.progressView.visible = false;
        screenId = 43;
        updateMenus();
    }

    /** The sign-in form, after any message: the session is over. */
    public void showHome() {
        // While a message is up, the sign-in waits: the canvas shows the message, and FIRE with
        // userId null calls showHome again.
        userId = null;
        updateMenus();
        if (this.messageText != null) {
            this.display.setCurrent(this);
            repaint();
            return;
        }
        // Credentials are reloaded so that the fields start with the saved user name and password.
        ProtocolThread.loadCredentials();
        this.signIn = new javax.microedition.lcdui.Form("Sign In");
        this.userField = new TextField("Username", ProtocolThread.credentials[0], 32, TextField.ANY);
        this.passwordField = new TextField("Password", ProtocolThread.credentials[1], 32, TextField.PASSWORD);
        // Shows settings 1 and 2 as host:port when a host is saved, and otherwise starts empty.
        this.serverField = new TextField("Server (host:port)", getStringSetting(1) == null ? "" : getStringSetting(1) + ":" + getStringSetting(2), 64, TextField.ANY);
        this.signIn.append(this.userField);
        this.signIn.append(this.passwordField);
        this.signIn.append(this.serverField);
        this.signIn.addCommand(signInCommand);
        this.signIn.addCommand(exitCommand);
        this.signIn.setCommandListener(this);
        this.display.setCurrent(this.signIn);
    }

    private void ask(String title, int kind) {
        this.inputFor = kind;
        this.input = new TextBox(title, kind == 1 ? "" : "http://", 256, TextField.ANY);
        this.input.addCommand(new Command("OK", Command.OK, 1));
        this.input.addCommand(backCommand);
        this.input.setCommandListener(this);
        this.display.setCurrent(this.input);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == signInCommand) {
            // Settings 1 and 2 are the gateway's host and port; blank leaves the default gateway
            String server = this.serverField.getString().trim();
            // Splits only at a colon after the first character, so "host:80" stores "host" and
            // "80". Text with no colon, or starting with one, clears both settings.
            setStringSetting(1, server.indexOf(':') > 0 ? server.substring(0, server.indexOf(':')) : null);
            setStringSetting(2, server.indexOf(':') > 0 ? server.substring(server.indexOf(':') + 1) : null);
            screenId = 10;
            // The canvas takes the display back before login so that the progress view is visible
            // while connecting.
            this.display.setCurrent(this);
            this.progressView.show("Connecting...");
            this.protocol.login(this.userField.getString(), this.passwordField.getString());
        } else if (c == exitCommand) {
            this.midlet.notifyDestroyed();
        } else if (d == this.input) {
            this.display.setCurrent(this);
            String text = this.input.getString();
            if (c.getCommandType() == Command.OK && text.length() > 0) {
                if (this.inputFor == 1) {
                    ChatTab tab = this.chatHandler.getTab(this.chatHandler.getSelected());
                    // Tabs with destinationType above 1 go through sendFileTransfer along with
                    // that type; others are sent to the tab's chatId. Both send content type 1.
                    // The line is then echoed locally under the signed-in name.
                    if (tab.destinationType > 1) {
                        this.protocol.sendFileTransfer((short) 1, tab.getName(), text, tab.destinationType, null, (short) 1);
                    } else {
                        this.protocol.sendTransfer((short) 1, tab.getName(), tab.chatId, text, null, (short) 1);
                    }
                    tab.addLine(ProtocolThread.credentials[0] + ": " + text);
                } else if (this.inputFor == 2) {
                    this.protocol.sendImageRequest(text, 0);
                } else {
                    this.protocol.sendTwoTextCommand((short) 998, text, null);
                }
            }
        } else if (c == sendCommand) {
            ask("Message", 1);
        } else if (c == imageCommand) {
            ask("Image URL", 2);
        } else if (c == pageCommand) {
            ask("Page URL", 3);
        } else if (c == photoCommand) {
            alertStyle = screenId;
            // The browser thread is created and started once, then reused. Each Send Photo resets
            // its mode and state and wakes it with notify, which needs the monitor held here.
            if (this.fileBrowser == null) {
                this.fileBrowser = new FileBrowser(this);
                this.fileBrowser.start();
            }
            synchronized (this.fileBrowser) {
                this.fileBrowser.mode = 0;
                this.fileBrowser.state = 0;
                this.fileBrowser.notify();
            }
            this.browsing = true;
            updateMenus();
        } else if (c == roomsCommand) {
            roomPage = 1;
            this.progressView.show("Loading rooms...");
            this.protocol.sendRoomListRequest(null, roomPage, null);
        } else if (c == signOutCommand) {
            this.progressView.show("Signing out...");
            this.protocol.sendEmptyCommand((short) 300);
        } else if (c == backCommand) {
            // Back unwinds one layer at a time: a previewed photo returns to the file list, then
            // browsing ends, then a shown image closes, then a list screen closes, and last the
            // open chat gives way to the contact list.
            if (this.browsing && this.fileBrowser.mode == 1) {
                this.fileBrowser.mode = 0;
                this.fileBrowser.image = null;
            } else if (this.browsing) {
                this.browsing = false;
            } else if (this.imageShown) {
                this.imageShown = false;
            } else if (this.currentScreen != 0) {
                this.currentScreen = 0;
            } else {
                this.chatHandler.select(-1);
                screenId = 10;
            }
            updateMenus();
        }
        repaint();
    }

    protected void keyPressed(int keyCode) {
        // Keys go to the same layer paint draws, checked in the same order, so a message blocks
        // everything else and the progress view swallows every key.
        int action = getGameAction(keyCode);
        if (this.messageText != null) {
            if (action == FIRE) {
                this.messageText = null;
                // A negative messageBack returns to screen 0. With userId null, the sign-in form
                // follows instead of a screen.
                this.currentScreen = this.messageBack < 0 ? 0 : this.messageBack;
                screenId = this.messageNext;
                if (userId == null) {
                    showHome();
                } else {
                    setScreen(this.currentScreen);
                }
            }
        } else if (this.progressView.visible) {
            return;
        } else if (this.browsing) {
            if (action == UP) {
                this.fileBrowser.moveUp();
            } else if (action == DOWN) {
                this.fileBrowser.moveDown();
            } else if (action == LEFT) {
                this.fileBrowser.scrollLeft();
            } else if (action == RIGHT) {
                this.fileBrowser.scrollRight();
            } else if (action == FIRE && this.fileBrowser.mode == 1 && this.fileBrowser.image != null) {
                // The photo goes to the open chat as content type 2
                ChatTab tab = this.chatHandler.getTab(this.chatHandler.getSelected());
                this.browsing = false;
                this.progressView.show("Sending photo...");
                this.protocol.sendTransfer((short) 1, tab.getName(), tab.chatId, null, this.fileBrowser.imageData, (short) 2);
                updateMenus();
            } else if (action == FIRE) {
                // In list mode, or before a photo has loaded, FIRE is passed to the browser's own
                // select.
                this.fileBrowser.select();
            }
        } else if (this.imageShown) {
            if (action == FIRE && this.imageFrames.getFrameCount() > 1) {
                // FIRE steps through the frames and wraps, so with 3 frames, frame 2 goes back to
                // 0. A single frame ignores FIRE.
                this.imageFrames.currentIndex = (this.imageFrames.currentIndex + 1) % this.imageFrames.getFrameCount();
            }
        } else if (this.currentScreen != 0) {
            ListScreen list = shownList();
            if (list == null) {
                // A list screen with nothing to show takes no keys.
                return;
            }
            if (action == UP || action == DOWN) {
                list.moveSelection(action == UP ? -1 : 1);
            } else if (action == FIRE && list.itemCount() > 0) {
                ListItem item = list.itemAt(list.selected);
                // In the room list, icon 40 rows join the room named by their label. Rows carrying
                // action 4 or 5 change the page and request it, and other rows do nothing.
                if (list.screenType == 7 && item.kind == 40) {
                    this.progressView.show("Joining room...");
                    this.protocol.sendRoomOrContactRequest(item.label, "", null);
                } else if (list.screenType == 7 && (item.value.intValue() == 4 || item.value.intValue() == 5)) {
                    // Action 4 adds a page and 5 takes one away, so page 2 with action 5 requests
                    // page 1.
                    roomPage += item.value.intValue() == 4 ? 1 : -1;
                    this.protocol.sendRoomListRequest(null, roomPage, null);
                }
            }
        } else if (screenId != 6 && userId != null) {
            // Contact keys apply only when signed in and not in the chat view.
            if (action == UP || action == DOWN) {
                this.roster.moveSelection(action == UP ? -1 : 1);
            } else if (action == FIRE && this.roster.getSelected() >= 0 && this.roster.getSelected() < this.roster.size()) {
                this.selectedEntry = this.roster.entryAt(this.roster.getSelected());
                // FIRE on a group row does nothing; on a contact it opens a chat under that
                // contact's name.
                if (!this.selectedEntry.isGroup()) {
                    this.chatHandler.openChat(this.selectedEntry.name, null);
                }
            }
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        // A held key repeats the press, so lists and the browser keep scrolling and FIRE fires
        // again.
        keyPressed(keyCode);
    }

    private ListScreen shownList() {
        // Screens 22 and 21 have their own lists; every other non-zero screen shows listScreen.
        if (this.currentScreen == 22) {
            return this.confirmScreen;
        }
        if (this.currentScreen == 21) {
            return this.networkScreen;
        }
        return this.listScreen;
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        if (this.messageText != null) {
            Painter.fillBackground(g, screenWidth, screenHeight);
            Painter.drawTitleBar(g, this.messageTitle, titleHeight, false);
            // Style 21 messages are drawn in red and all others in the text colour, wrapped below
            // the title.
            g.setColor(this.messageStyle == 21 ? 0xB00000 : Painter.TEXT);
            drawWrapped(g, this.messageText, 4, titleHeight + 4, screenWidth - 8);
        } else if (this.progressView.visible) {
            Painter.fillBackground(g, screenWidth, screenHeight);
            g.setColor(Painter.TEXT);
            // The progress text is centred horizontally with its top at mid-screen.
            g.drawString(this.progressView.text, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (this.browsing) {
            this.fileBrowser.paint(g);
        } else if (this.imageShown) {
            Painter.fillBackground(g, screenWidth, screenHeight);
            // The current frame is centred; a frame larger than the screen is clipped at the
            // edges.
            g.drawImage(this.imageFrames.getCurrentFrame(), screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        } else if (this.currentScreen != 0 && shownList() != null) {
            // When the current screen has no list, painting falls through to the views below.
            shownList().paint(g);
        } else if (userId == null) {
            // Signed out with nothing else up, only the background is drawn, since the sign-in
            // form is its own Displayable.
            Painter.fillBackground(g, screenWidth, screenHeight);
        } else if (screenId == 6 && this.chatHandler.getSelected() != -1) {
            ChatTab tab = this.chatHandler.getTab(this.chatHandler.getSelected());
            Painter.fillBackground(g, screenWidth, screenHeight);
            Painter.drawTitleBar(g, tab.getName(), titleHeight, false);
            g.setColor(Painter.TEXT);
            g.setFont(textStyle.getFont());
            int line = textStyle.getFont().getHeight();
            int y = titleHeight + 2;
            // Starts far enough back that the last lines would fit if each took one row. For
            // example, 200 pixels at 16 per line starts 12 lines from the end. Lines that wrap to
            // more rows push the newest ones below the bottom edge.
            for (int i = Math.max(0, tab.lines.size() - (screenHeight - y) / line); i < tab.lines.size(); i++) {
                y = drawWrapped(g, (String) tab.lines.elementAt(i), 2, y, screenWidth - 4);
            }
        } else {
            Painter.fillBackground(g, screenWidth, screenHeight);
            Painter.drawTitleBar(g, userId, titleHeight, false);
            int line = font.getHeight() + 2;
            int y = titleHeight + 2;
            // Uses the same scrolling rule as ListScreen, so the selected contact is the last row
            // that fits on screen.
            for (int i = Math.max(0, this.roster.getSelected() - (screenHeight - y) / line + 1); i < this.roster.size() && y < screenHeight; i++) {
                if (i == this.roster.getSelected()) {
                    Painter.fillRect(g, 0, screenWidth, y, y + line);
                }
                g.setColor(Painter.TEXT);
                g.drawString(fitText(this.roster.entryAt(i).toString(), screenWidth - 8, g), 4, y + 1, Graphics.TOP | Graphics.LEFT);
                y += line;
            }
        }
    }
}
