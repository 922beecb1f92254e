/*
 * Builds GIFs in two ways, with ImageIO's GIF writer for real pictures and byte by byte from hex
 * for cases the writer cannot produce, then checks that GifDecoder, GifDecoder2, GifDecoder3 and
 * GifDecoder4 all turn them into the same pixels. The frame helper hides the four decoders'
 * differing method names behind one call and always moves the decoder on, so tests read frames in
 * order and expect null past the last. assertPixels and row compare colours as hex text so a
 * failure names the exact pixel and value. The last test feeds decoded frames into five list
 * classes and checks that each hands back the same Image objects by index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The four GIF decoders on GIFs made here with ImageIO, and the frame lists that hold their frames. */
public class GifDecoderTest {
    @BeforeClass
    public static void start() {
        // The decoders return lcdui Images, so the app and its emulated device are started before
        // any decoding.
        Phone.start();
    }

    /** A w x h picture in a random palette of the given size (a power of two): stripes with noise. */
    static BufferedImage picture(int w, int h, int colours, long seed) {
        // One seed drives both palette and pixels, so each picture is identical on every run.
        Random random = new Random(seed);
        byte[] r = new byte[colours], g = new byte[colours], b = new byte[colours];
        random.nextBytes(r);
        random.nextBytes(g);
        random.nextBytes(b);
        // The palette size is taken to be a power of two, so its trailing zeros give the bit
        // depth: 2 colours give 1 bit, 4 give 2, 16 give 4, 256 give 8.
        int bits = Integer.numberOfTrailingZeros(colours);
        // Depths up to 4 bits use TYPE_BYTE_BINARY, which packs pixels of 1, 2 or 4 bits; larger
        // palettes use an 8-bit model in TYPE_BYTE_INDEXED.
        IndexColorModel palette = new IndexColorModel(bits <= 4 ? bits : 8, colours, r, g, b);
        BufferedImage image = bits <= 4 ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, palette)
                : new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, palette);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // About one pixel in three gets a random index; the rest follow diagonal stripes
                // three columns wide, so with 16 colours the pixel at x 7, y 2 gets (7 / 3 + 2) %
                // 16 = 4. The mix gives the encoder both repeated runs and fresh strings.
                image.getRaster().setSample(x, y, 0, random.nextInt(3) == 0 ? random.nextInt(colours) : (x / 3 + y) % colours);
            }
        }
        return image;
    }

    /** The frames as one GIF; transparent (or -1) is each frame's transparent index. */
    static byte[] gif(boolean interlaced, int transparent, BufferedImage... frames) throws Exception {
        // Takes the first GIF writer ImageIO offers and writes all frames into one sequence, which
        // is how several frames end up in one GIF.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes);
        writer.setOutput(out);
        // writeToSequence is only valid between prepareWriteSequence and endWriteSequence.
        writer.prepareWriteSequence(null);
        for (int i = 0; i < frames.length; i++) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            // MODE_DEFAULT asks the writer for interlaced rows; MODE_DISABLED writes rows top to
            // bottom.
            param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
            // Metadata is made afresh for each frame from that frame's own image type and the same
            // write param.
            IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(frames[i]), param);
            String format = meta.getNativeMetadataFormatName();
            // The tree is edited in the writer's native format, whose node names are the
            // GraphicControlExtension and extension lists used below.
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
            control.setAttribute("transparentColorFlag", transparent >= 0 ? "TRUE" : "FALSE");
            // The index attribute is written even when the flag is FALSE, and -1 becomes 0 because
            // the attribute cannot be negative.
            control.setAttribute("transparentColorIndex", String.valueOf(Math.max(transparent, 0)));
            if (i == 0) {
                // a looping block and a comment ahead of the first image, to be skipped
                IIOMetadataNode apps = new IIOMetadataNode("ApplicationExtensions");
                IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
                app.setAttribute("applicationID", "NETSCAPE");
                app.setAttribute("authenticationCode", "2.0");
                app.setUserObject(new byte[] { 1, 0, 0 });
                apps.appendChild(app);
                root.appendChild(apps);
                IIOMetadataNode comments = new IIOMetadataNode("CommentExtensions");
                IIOMetadataNode comment = new IIOMetadataNode("CommentExtension");
                // In a GIF the bytes for '!' and ';' also mark an extension and the trailer, so a
                // decoder that looked for them outside the block structure would stop or branch
                // inside this comment.
                comment.setAttribute("value", "a comment, with ! and ; in it");
                comments.appendChild(comment);
                root.appendChild(comments);
            }
            // The edited tree is merged back so the frame is written with the transparency and
            // extension settings made above.
            meta.mergeTree(format, root);
            writer.writeToSequence(new IIOImage(frames[i], null, meta), param);
        }
        // Closes the sequence, then the memory stream, which flushes its cached bytes into the
        // byte array read below.
        writer.endWriteSequence();
        out.close();
        return bytes.toByteArray();
    }

    /** Frame n of each decoder: frame(d, n) decodes forward; frame(d, -1) is the cursor's frame, then moves it. */
    static Image frame(Object d, int n) {
        // Both branches advance the decoder after reading, including when n names a frame, so a
        // later call with -1 returns the frame after n. Any object that is none of the first three
        // is cast to GifDecoder4.
        Image image;
        if (d instanceof GifDecoder) {
            image = n < 0 ? ((GifDecoder) d).getCurrentFrame() : ((GifDecoder) d).getFrame(n);
            ((GifDecoder) d).nextFrame();
        } else if (d instanceof GifDecoder2) {
            image = n < 0 ? ((GifDecoder2) d).getCurrentImage() : ((GifDecoder2) d).decodeFrame(n);
            ((GifDecoder2) d).advanceFrame();
        } else if (d instanceof GifDecoder3) {
            image = n < 0 ? ((GifDecoder3) d).currentImage() : ((GifDecoder3) d).frameAt(n);
            ((GifDecoder3) d).advance();
        } else {
            image = n < 0 ? ((GifDecoder4) d).getCurrentFrame() : ((GifDecoder4) d).decodeFrame(n);
            ((GifDecoder4) d).nextFrame();
        }
        return image;
    }

    static Object[] decoders(byte[] data) {
        // All four decoders receive the same byte array.
        return new Object[] { new GifDecoder(data), new GifDecoder2(data), new GifDecoder3(data), new GifDecoder4(data) };
    }

    /** The decoded image has the picture's pixels, with the transparent index painted white. */
    static void assertPixels(String what, BufferedImage want, int transparent, Image got) {
        int w = want.getWidth(), h = want.getHeight();
        // Width and height are compared as one "WxH" string so a size mismatch shows both values
        // at once.
        assertEquals(what + " size", w + "x" + h, got.getWidth() + "x" + got.getHeight());
        int[] rgb = new int[w * h];
        // Reads the whole image with a scan length of w, so pixel x, y sits at index y * w + x.
        got.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // With transparent at -1 no sample matches, so no pixel is expected white;
                // otherwise each pixel holding the transparent index is expected as opaque white,
                // 0xFFFFFFFF, and every other as the picture's ARGB.
                int colour = want.getRaster().getSample(x, y, 0) == transparent ? 0xFFFFFFFF : want.getRGB(x, y);
                // The hex strings keep the alpha byte, so a pixel differing only in alpha still
                // fails.
                assertEquals(what + " at " + x + "," + y, Integer.toHexString(colour), Integer.toHexString(rgb[y * w + x]));
            }
        }
    }

    /** A GIF of 3x1 frames whose global palette has 32 greys (index i is 8 * i), with the blocks given in hex and a trailer. */
    static byte[] greyGif(String blocks) {
        // The fixed prefix is followed by the generated palette, the caller's blocks and the 3b
        // trailer.
        StringBuilder hex = new StringBuilder("474946383961 0300 0100 84 00 00");
        for (int i = 0; i < 32; i++) {
            // %<02x reuses the previous argument, so each entry is three equal bytes: index 1
            // gives 080808, index 2 gives 101010, index 3 gives 181818.
            hex.append(String.format(" %02x%<02x%<02x", i * 8));
        }
        // Spaces only make the hex readable and are dropped before parsing, which then needs an
        // even number of digits.
        String s = hex.append(blocks).append(" 3b").toString().replace(" ", "");
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Each pair of digits becomes one byte; values above 7f wrap to negative bytes through
            // the cast, keeping the same bit pattern.
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** A 3x1 image of pixels 1, 2, 3: its 6-bit codes clear (32), 1, 2, 3 and end (33) pack into 60 20 0c 21. */
    static final String IMAGE = " 2c 0000 0000 0300 0100 00 05";

    /** The colours of a 3x1 frame. */
    static String row(Image image) {
        // A missing frame gives text instead of a NullPointerException, so the failed assertion
        // shows what went wrong.
        if (image == null) {
            return "no frame";
        }
        int[] rgb = new int[3];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 1);
        // Masking drops the alpha byte so only the six-digit colour is compared.
        return String.format("%06x %06x %06x", rgb[0] & 0xFFFFFF, rgb[1] & 0xFFFFFF, rgb[2] & 0xFFFFFF);
    }

    @Test
    public void decodesStaticAndInterlacedGifs() throws Exception {
        // 150x120 in 256 colours fills the 4096-code table, so the encoder sends clear codes midway;
        // 17x13 in 2 colours starts at 3-bit codes and its 13 rows use all four interlace passes.
        BufferedImage large = picture(150, 120, 256, 1), interlaced = picture(17, 13, 2, 2);
        // The first GIF is written plain and the second interlaced, neither with a transparent
        // index.
        byte[][] gifs = { gif(false, -1, large), gif(true, -1, interlaced) };
        BufferedImage[] pictures = { large, interlaced };
        for (int i = 0; i < gifs.length; i++) {
            for (Object d : decoders(gifs[i])) {
                String what = d.getClass().getSimpleName() + " gif " + i;
                // A transparent index of -1 means no pixel is expected white.
                assertPixels(what, pictures[i], -1, frame(d, -1));
                // A second read past a single frame must give null.
                assertNull(what + " has one frame", frame(d, -1));
            }
        }
    }

    @Test
    public void decodesAnimatedFramesInOrderWithTransparency() throws Exception {
        // the first frame uses the global palette, the others their own; one is a column 1 pixel wide
        BufferedImage[] frames = { picture(20, 10, 16, 3), picture(1, 9, 16, 4), picture(12, 14, 4, 5) };
        // Index 3 is transparent in every frame.
        byte[] data = gif(false, 3, frames);
        for (Object d : decoders(data)) {
            for (int n = 0; n < frames.length; n++) {
                // Each read with -1 returns the current frame and moves on, so n follows the order
                // the frames were written.
                assertPixels(d.getClass().getSimpleName() + " frame " + n, frames[n], 3, frame(d, -1));
            }
            assertNull(d.getClass().getSimpleName() + " after the last frame", frame(d, -1));
        }
        for (Object d : decoders(data)) {
            // a later frame is reached by decoding past the ones before it; an earlier one is gone
            assertPixels(d.getClass().getSimpleName() + " frame 2 first", frames[2], 3, frame(d, 2));
            assertNull(d.getClass().getSimpleName() + " frame 1 after 2", frame(d, 1));
        }
    }

    @Test
    public void skipsTheDataSubBlocksLeftAfterTheLastPixel() {
        // each frame's end code sits in a sub-block of its own, still unread when the last pixel is drawn
        byte[] data = greyGif(IMAGE + " 03 60200c 01 21 00" + IMAGE + " 03 60200c 01 21 00");
        for (Object d : decoders(data)) {
            String what = d.getClass().getSimpleName();
            // Pixels 1, 2 and 3 map to the greys at palette indices 1 to 3.
            assertEquals(what + " frame 0", "080808 101010 181818", row(frame(d, -1)));
            assertEquals(what + " frame 1", "080808 101010 181818", row(frame(d, -1)));
            assertNull(what + " after the last frame", frame(d, -1));
        }
    }

    @Test
    public void transparencyStaysWithItsFrame() {
        // frame 0's control block makes index 1 of the global palette transparent; frame 1 has no control block
        byte[] data = greyGif(" 21 f9 04 01 0000 01 00" + IMAGE + " 04 60200c21 00" + IMAGE + " 04 60200c21 00");
        for (Object d : decoders(data)) {
            String what = d.getClass().getSimpleName();
            // Index 1 is painted white; the other two keep their greys.
            assertEquals(what + " frame 0", "ffffff 101010 181818", row(frame(d, -1)));
            // The same pixels with no transparency, so index 1 shows its grey again.
            assertEquals(what + " frame 1", "080808 101010 181818", row(frame(d, -1)));
        }
    }

    @Test
    public void frameListsKeepFramesWithTheirCursor() throws Exception {
        // Three 8 by 8 frames with 4-colour palettes, from seeds 6 to 8.
        GifDecoder3 decoder = new GifDecoder3(gif(false, -1, picture(8, 8, 4, 6), picture(8, 8, 4, 7), picture(8, 8, 4, 8)));
        // Read in order through the decoder's cursor.
        Image[] frames = { frame(decoder, -1), frame(decoder, -1), frame(decoder, -1) };
        AnimationFrames a = new AnimationFrames();
        FrameList b = new FrameList();
        ImageFrames c = new ImageFrames();
        ImageList d = new ImageList();
        ImageList2 e = new ImageList2();
        // An empty list returns null for its current frame rather than failing.
        assertNull(a.getCurrentFrame());
        assertNull(b.getCurrentFrame());
        assertNull(c.currentFrame());
        assertNull(d.getCurrent());
        assertNull(e.getCurrent());
        for (Image frame : frames) {
            a.addFrame(frame);
            b.addFrame(frame);
            c.addFrame(frame);
            d.addImage(frame);
            e.addImage(frame);
        }
        for (int i : new int[] { 0, 2, 1 }) {
            // Index fields are set directly in the order 0, 2, 1, so a list that ignored its
            // index, or only counted upwards, would fail.
            a.currentIndex = b.currentIndex = c.index = d.index = e.index = i;
            Image[] current = { a.getCurrentFrame(), b.getCurrentFrame(), c.currentFrame(), d.getCurrent(), e.getCurrent() };
            int[] counts = { a.getFrameCount(), b.getFrameCount(), c.frameCount(), d.getCount(), e.getCount() };
            for (int k = 0; k < current.length; k++) {
                // assertSame requires the very Image that was added, not an equal copy.
                assertSame("list " + k + " at " + i, frames[i], current[k]);
                // The count stays 3 whatever the index.
                assertEquals(3, counts[k]);
            }
        }
    }
}
