/*
 * Paints each check box, button, link and wrapped-text class into a fresh off-screen Image and
 * reads the pixels back with getRGB. It compares them with pixels the test works out itself, or
 * paints with the same Graphics calls the widget should make. Classes of the same kind differ in
 * name and in whether their method is paint, draw or drawText. Each kind runs through one loop so
 * all are held to the same picture. Browser.actionLabel is a static: it is reset before each paint
 * and checked after it, since a focused button or link sets it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The check boxes, buttons, links and wrapped texts painted into images and read back. */
public class WidgetTest {
    /**
     * Opaque ARGB values as getRGB reports them: a new mutable Image starts white, and the others
     * are the fill, line and focus colours the widgets are expected to use.
     */
    static final int WHITE = 0xFFFFFFFF, BOX = 0xFFD5E3FA, LINE = 0xFF7F9DB9, FOCUS = 0xFF1C3F94;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Row-major, with scanlength equal to the width, so pixel (x, y) is at y * width + x.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /**
     * kind chooses one of five classes and draws it with the same arguments, so the loops can
     * treat them alike.
     */
    static void paintCheck(int kind, Graphics g, int x, int y, boolean checked, boolean focused) {
        switch (kind) {
        case 0: new CheckBox("a", checked).paint(g, x, y, focused); break;
        case 1: new CheckBox2("a", checked).paint(g, x, y, focused); break;
        case 2: new CheckBox3("a", checked).draw(g, x, y, focused); break;
        case 3: new CheckBox4("a", checked).draw(g, x, y, focused); break;
        default: new CheckItem("a", checked).paint(g, x, y, focused);
        }
    }

    @Test
    public void checkBoxesDrawTheIconOfTheirState() throws Exception {
        // The private static icons strip is swapped by reflection and put back in finally, so
        // later tests see the value it had.
        Field strip = MainCanvas.class.getDeclaredField("icons");
        strip.setAccessible(true);
        Object placeholder = strip.get(null);
        // stand-in icon n: a ring in its own colour around a see-through white inside, as in the
        // placeholder (MicroEmulator's drawRGB into an Image ignores alpha)
        int[] cells = new int[48 * 12];
        for (int i = 0; i < cells.length; i++) {
            // The strip is 48 pixels wide with four 12x12 icons side by side. x is the column
            // inside a cell and y = i / 48 the row.
            int x = i % 12, y = i / 48;
            // i % 48 / 12 is the icon number 0-3, adding 0x300000 per icon to the border. For
            // example, icon 2's ring is 0xFF102030 + 0x600000 = 0xFF702030, while every inside
            // pixel is fully transparent white.
            cells[i] = x == 0 || x == 11 || y == 0 || y == 11 ? 0xFF102030 + (i % 48 / 12) * 0x300000 : 0x00FFFFFF;
        }
        Image standIn = Image.createRGBImage(cells, 48, 12, true);
        try {
            for (int round = 0; round < 2; round++) {
                strip.set(null, round == 0 ? null : standIn); // null: getIcon loads /icons.png
                for (int kind = 0; kind < 5; kind++) {
                    for (int state = 0; state < 4; state++) {
                        Image image = Image.createImage(20, 18);
                        // state % 2 is checked and state >= 2 is focused, giving unchecked,
                        // checked, focused unchecked, focused checked. The test expects icon
                        // number state for each.
                        paintCheck(kind, image.getGraphics(), 3, 2, state % 2 == 1, state >= 2);
                        int[] icon = MainCanvas.getIcon(state), got = pixels(image), want = new int[got.length];
                        for (int i = 0; i < want.length; i++) {
                            // For example, i = 83 gives x = 83 % 20 - 3 = 0 and y = 83 / 20 - 3 =
                            // 1, so that pixel must equal icon pixel 12.
                            int x = i % 20 - 3, y = i / 20 - 3; // the icon lies at 3, 2 + 1
                            // OR-ing in 0xFF000000 expects even transparent icon pixels as opaque,
                            // so an inside pixel 0x00FFFFFF must read back as WHITE.
                            want[i] = x >= 0 && x < 12 && y >= 0 && y < 12 ? icon[y * 12 + x] | 0xFF000000 : WHITE;
                        }
                        assertArrayEquals("kind " + kind + " state " + state + " round " + round, want, got);
                    }
                }
            }
        } finally {
            strip.set(null, placeholder);
        }
    }

    @Test
    public void buttonsDrawFrameGradientAndFocus() {
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // x2 is the right edge the test expects: label width plus 10. A "Send" 24 pixels wide
        // would put it at 4 + 24 + 10 = 38.
        int x1 = 4, y1 = 3, y2 = 21, x2 = x1 + small.stringWidth("Send") + 10;
        for (int kind = 0; kind < 3; kind++) {
            for (int focused = 0; focused < 2; focused++) {
                Browser.actionLabel = "none";
                Image image = Image.createImage(80, 26);
                Graphics g = image.getGraphics();
                if (kind == 0) new ActionButton("n", "Send").paint(g, x1, y1, 70, y2, focused == 1);
                else if (kind == 1) new ActionButton2("n", "Send").paint(g, x1, y1, 70, y2, focused == 1);
                else new ActionButton3("n", "Send").draw(g, x1, y1, 70, y2, focused == 1);
                int[] p = pixels(image);
                String what = "kind " + kind + " focused " + focused;
                int edge = focused == 1 ? FOCUS : LINE;
                // The outer corners (x1,y1) and (x2,y2) stay white, and the pixels beside them
                // take the edge colour. The inner corners turn FOCUS only when focused, and the
                // pixel just right of the frame stays white.
                int[][] want = { { x1, y1, WHITE }, { x2, y2, WHITE }, { x1 + 1, y1, edge }, { x2 - 1, y2, edge },
                        { x1, y2 - 1, edge }, { x2, y1 + 1, edge }, { x2 + 1, y1 + 5, WHITE },
                        { x1 + 1, y1 + 1, focused == 1 ? FOCUS : WHITE }, { x2 - 1, y2 - 1, focused == 1 ? FOCUS : WHITE } };
                for (int[] w : want) {
                    // Compared as hex strings, so a failure prints readable colours.
                    assertEquals(what + " at " + w[0] + "," + w[1], Integer.toHexString(w[2]), Integer.toHexString(p[w[1] * 80 + w[0]]));
                }
                // rows y1+2..y2-2 blend from white at y1+1 to 0xBCD4F6 at y2-1, across x1+1..x2-1 (the
                // focus ring covers x1+1 and x2-1; the label starts at x1+6)
                for (int y = y1 + 2; y <= y2 - 2; y++) {
                    // s counts rows from y1 + 1 and span is the distance to y2 - 1, so the
                    // channels fall by 67, 43 and 9 over the span, rounding down. With y1 = 3 and
                    // y2 = 21, span is 16, and row 11 (s = 7) gives red 255 - 469/16 = 226, green
                    // 237 and blue 252, which is 0xFFE2EDFC.
                    int s = y - y1 - 1, span = y2 - y1 - 2;
                    int rgb = 0xFF000000 | (255 - 67 * s / span) << 16 | (255 - 43 * s / span) << 8 | (255 - 9 * s / span);
                    // When focused only x1 + 2 is checked, since the focus ring covers x1 + 1 and
                    // x2 - 1.
                    for (int x : focused == 1 ? new int[] { x1 + 2 } : new int[] { x1 + 1, x1 + 2, x2 - 1 }) {
                        assertEquals(what + " at " + x + "," + y, Integer.toHexString(rgb), Integer.toHexString(p[y * 80 + x]));
                    }
                }
                // A focused button must set the action label to "Go!"; an unfocused one leaves the
                // reset value.
                assertEquals(what, focused == 1 ? "Go!" : "none", Browser.actionLabel);
            }
        }
    }

    @Test
    public void linksDrawHighlightAndSetOpenLink() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        String text = "Open me";
        for (int focused = 0; focused < 2; focused++) {
            // what the link should show at 3, 2: the highlight box with its dotted outline, then the text
            Image expected = Image.createImage(90, 30);
            Graphics e = expected.getGraphics();
            e.setFont(font);
            if (focused == 1) {
                e.setColor(0xD5E3FA);
                e.fillRect(3, 2, font.stringWidth(text), font.getHeight());
                e.setColor(0);
                e.setStrokeStyle(Graphics.DOTTED);
                // A MIDP drawRect of width w covers w + 1 pixels, so the dotted outline reaches
                // one pixel past the fill on the right and bottom.
                e.drawRect(3, 2, font.stringWidth(text), font.getHeight());
                e.setStrokeStyle(Graphics.SOLID);
            }
            e.setColor(0xCC0000);
            e.drawString(text, 3, 2, Graphics.TOP | Graphics.LEFT);
            for (int kind = 0; kind < 4; kind++) {
                Browser.actionLabel = "none";
                Image image = Image.createImage(90, 30);
                Graphics g = image.getGraphics();
                // the link keeps the font style, size and colour g has when it is made
                g.setFont(font);
                g.setColor(0xCC0000);
                Object link = kind == 0 ? new LinkLabel(g, text) : kind == 1 ? new HyperlinkLabel(g, text)
                        : kind == 2 ? (Object) new LinkText(g, text) : new TextLabel(g, text);
                // The font and colour are changed before painting, so a link that read them from g
                // at paint time would draw green default text and fail the comparison.
                g.setFont(Font.getDefaultFont());
                g.setColor(0x00FF00);
                if (kind == 0) ((LinkLabel) link).paint(g, 3, 2, focused == 1);
                else if (kind == 1) ((HyperlinkLabel) link).paint(g, 3, 2, focused == 1);
                else if (kind == 2) ((LinkText) link).draw(g, 3, 2, focused == 1);
                else ((TextLabel) link).drawText(g, 3, 2, focused == 1);
                assertArrayEquals("kind " + kind + " focused " + focused, pixels(expected), pixels(image));
                // A focused link must set the action label to "Open link"; an unfocused one leaves
                // the reset value.
                assertEquals(focused == 1 ? "Open link" : "none", Browser.actionLabel);
            }
        }
    }

    @Test
    public void wrappedTextsWrapToWidthAndLineCount() {
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // m is one M's width; every column in the expected picture is a multiple of it.
        int m = small.charWidth('M');
        // five Ms fill the width exactly, so the sixth starts line 2; line 3 is past maxLines
        Image expected = Image.createImage(80, 50);
        Graphics e = expected.getGraphics();
        e.setColor(BOX);
        // The test expects the 70 and 45 passed below to act as the right and bottom edges, so the
        // fill spans 70 - 2 by 45 - 2.
        e.fillRect(2, 2, 68, 43);
        e.setColor(LINE);
        // The outline is only the wrap width wide, not the box's. It is drawn after the fill, so
        // its pixels replace the fill's.
        e.drawRect(2, 2, 5 * m, 43);
        e.setColor(0);
        e.setFont(small);
        for (int i = 0; i < 10; i++) {
            // Character i sits in column i % 5 and line i / 5. Lines are getHeight() + 1 apart,
            // starting at (4, 3). Only 10 of the 13 Ms are expected because maxLines is 2; for
            // example, i = 7 is at x = 4 + 2m on the second line.
            e.drawChar('M', 4 + i % 5 * m, 3 + i / 5 * (small.getHeight() + 1), Graphics.TOP | Graphics.LEFT);
        }
        for (int kind = 0; kind < 2; kind++) {
            Image image = Image.createImage(80, 50);
            if (kind == 0) {
                WrappedText text = new WrappedText();
                text.text = "MMMMMMMMMMMMM";
                text.maxWidth = 5 * m;
                text.maxLines = 2;
                text.drawText(image.getGraphics(), 2, 2, 70, 45, true);
            } else {
                WrappedLabel label = new WrappedLabel();
                label.text = "MMMMMMMMMMMMM";
                label.lineWidth = 5 * m;
                label.maxLines = 2;
                label.drawLabel(image.getGraphics(), 2, 2, 70, 45, true);
            }
            assertArrayEquals("kind " + kind, pixels(expected), pixels(image));
        }
    }
}
