/*
 * Decodes GIF data held in a byte array into MIDP Images one frame at a time, reading forward
 * only. decodeFrame reads the signature and screen descriptor on its first call and then walks the
 * block stream. Extensions are parsed or skipped by readExtension, and each image descriptor sets
 * the frame size, palette and interlace flag. decodeImage then unpacks the LZW data through
 * readBits and paints it row by row. All reads go through readBytes, which advances dataPosition
 * and overwrites the shared blockBuffer, so each parser uses blockBuffer before its next read;
 * because the position never moves back, frames must be requested in increasing order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class GifDecoder4 {

    /**
     * Keeps the array itself and starts at its first byte; no header is read until the first
     * decodeFrame call.
     */
    public GifDecoder4(byte[] data) {
        this.data = data;
        this.dataLength = this.data.length;
        this.dataPosition = 0;
    }

    /**
     * Counts from dataPosition, so after decoding it measures the unread remainder, not the file
     * size.
     */
    public boolean canReadHeader() {
        if (this.dataLength - this.dataPosition >= 16) {
            return true;
        }
        return false;
    }

    public void nextFrame() {
        ++this.frameIndex;
    }

    /**
     * Calling this twice without nextFrame returns null the second time, since that frame is no
     * longer after lastDecodedFrame; e.g. frameIndex 0 yields the first frame, then null.
     */
    public Image getCurrentFrame() {
        return this.decodeFrame(this.frameIndex);
    }

    /**
     * Frames count from 0. A request for lastDecodedFrame or an earlier one returns null, because
     * the data cannot be reread. Frames before the target are decoded and dropped.
     */
    public Image decodeFrame(int targetFrame) {
        if (targetFrame <= this.lastDecodedFrame) {
            return null;
        }
        // Only the first call reads the file header; later calls resume at the block after the
        // last frame.
        if (this.lastDecodedFrame < 0) {
            if (!this.checkSignature()) {
                return null;
            }
            if (!this.readScreenDescriptor()) {
                return null;
            }
        }
        // When no byte is left, the read yields 59 as if the trailer were reached, so truncated
        // data ends the loop with null.
        int blockType = 0;
        // 59 is the trailer, 33 an extension and 44 an image descriptor
        while ((blockType = this.readBytes(1) ? this.blockBuffer[0] : 59) != 59) {
            if (blockType == 33) {
                // An extension that cannot be read stops decoding with null.
                if (this.readExtension()) continue;
                return null;
            }
            if (blockType == 44) {
                if (!this.readImageDescriptor()) {
                    return null;
                }
                // decodeImage may return a partly drawn image when the code stream ends early or
                // holds a bad code; that image still counts as a frame.
                Image frame = this.decodeImage();
                // Skips the data sub-blocks the frame left unread, up to its terminator. The flag is
                // cleared for a next frame that returns before its reset.
                while (!this.ended && this.readBlockSize() > 0) {
                }
                this.ended = false;
                // A control block covers only the frame that follows it.
                this.transparentIndex = -1;
                ++this.lastDecodedFrame;
                // E.g. with lastDecodedFrame at -1 and target 2, frames 0 and 1 pass through here
                // and frame 2 is returned.
                if (this.lastDecodedFrame < targetFrame) {
                    continue;
                }
                return frame;
            }
        }
        // Reaching the trailer or the end of the data before the target frame gives null.
        return null;
    }

    /**
     * Drops the references to the input bytes, block buffer and palettes so the memory can be
     * collected.
     */
    public void dispose() {
        this.data = null;
        this.blockBuffer = null;
        this.globalPalette = null;
        this.localPalette = null;
    }

    private Image decodeImage() {
        int width = this.frameWidth;
        int height = this.frameHeight;
        int passNo = 0;
        // prefix and suffix form the LZW table, where entry n is the string of entry prefix[n]
        // followed by pixel suffix[n]. pixel_stack receives a string's pixels in reverse and is
        // popped one pixel per column.
        int[] prefix = new int[4096];
        int[] suffix = new int[4096];
        int[] pixel_stack = new int[8192];
        if (!this.readBytes(1)) {
            return null;
        }
        // The first byte of the image data is the LZW minimum code size.
        int data_size = this.blockBuffer[0];
        // the code table holds 4096 entries, so the root code size must leave room for the clear and end codes
        if (data_size > 11 || width <= 0 || height <= 0) {
            return null;
        }
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        int[] palette = this.globalPalette;
        if (this.hasLocalColor) {
            palette = this.localPalette;
        }
        // A frame with neither a local nor a global palette yields null.
        if (palette == null) {
            return null;
        }
        // The entry changes in a copy, so the global palette keeps it for later frames.
        if (this.transparentIndex >= 0 && this.transparentIndex < palette.length) {
            int[] copy = new int[palette.length];
            System.arraycopy(palette, 0, copy, 0, copy.length);
            palette = copy;
            // white with zero alpha
            palette[this.transparentIndex] = 16777215;
        }
        // For data_size 2: clear code 4, end code 5, codes start 3 bits wide and the first free
        // table slot is 6.
        int clear_code = 1 << data_size;
        int end_of_information_code = clear_code + 1;
        int code_size = data_size + 1;
        int topSlot = clear_code + 2;
        int old_code = -1;
        int first_suffix = -1;
        // Root codes stand for themselves, so suffix[i] = i and they need no prefix.
        for (int i = 0; i < clear_code; ++i) {
            suffix[i] = i;
        }
        int top = 0;
        // The bit reader is cleared per frame so no bits from the previous frame carry over.
        this.resetBitReader();
        int y = 0;
        for (int i = 0; i < height; ++i) {
            int x = 0;
            while (x < width) {
                // A new code is read only once every pixel of the previous string has been drawn.
                if (top == 0) {
                    int code = this.readBits(code_size);
                    if (code < 0) {
                        return img;
                    }
                    // A code above the next free slot cannot be decoded, so it ends the frame like
                    // the end code does, keeping what was drawn.
                    if (code > topSlot || code == end_of_information_code) {
                        return img;
                    }
                    // The clear code restores the initial width and empties the table; continue
                    // reads the next code without drawing.
                    if (code == clear_code) {
                        code_size = data_size + 1;
                        topSlot = clear_code + 2;
                        old_code = -1;
                        continue;
                    }
                    // The first code after a clear is a root code, output directly with no new
                    // table entry.
                    if (old_code == -1) {
                        pixel_stack[top++] = suffix[code];
                        old_code = code;
                        first_suffix = code;
                        continue;
                    }
                    int in_code = code;
                    // A code equal to the next free slot is the previous string plus its own first
                    // pixel; e.g. old_code 6 standing for 1,1 and code 7 gives 1,1,1.
                    if (code == topSlot) {
                        pixel_stack[top++] = first_suffix;
                        code = old_code;
                    }
                    // Walks the chain back to a root code, pushing each suffix; every code above
                    // clear_code that reaches here is a table entry.
                    while (code > clear_code) {
                        pixel_stack[top++] = suffix[code];
                        code = prefix[code];
                    }
                    // The root reached is the string's first pixel and becomes the suffix of the
                    // new entry.
                    first_suffix = suffix[code];
                    pixel_stack[top++] = first_suffix;
                    // Once all 4096 slots are used, no new entry is made and the codes go on.
                    if (topSlot < 4096) {
                        prefix[topSlot] = old_code;
                        suffix[topSlot] = first_suffix;
                        ++topSlot;
                    }
                    // The width grows once the next slot needs one more bit and stops at 12 bits;
                    // e.g. code_size 3 becomes 4 when topSlot reaches 8.
                    if (topSlot >= 1 << code_size && topSlot < 4096) {
                        ++code_size;
                    }
                    old_code = in_code;
                }
                // Pops one pixel per column; they come out in forward order because they were
                // pushed in reverse.
                --top;
                int cur_pixel = pixel_stack[top];
                // A pixel index outside the palette ends the frame with what has been drawn.
                if (cur_pixel < 0 || cur_pixel >= palette.length) {
                    return img;
                }
                // pixels of equal colour are collected into runs and drawn as lines
                if (x == 0) {
                    // runLength counts pixels after runStart, so a run covers runStart to runStart
                    // + runLength inclusive. E.g. a row A A B of width 3 draws A on 0..1 when B
                    // appears at x = 2, then B as one pixel because x is the last column.
                    this.runLength = 0;
                    this.runColor = palette[cur_pixel];
                    this.runStart = 0;
                    // A one-pixel-wide row is drawn at once since no later column will close the
                    // run.
                    if (x == width - 1) {
                        g.setColor(this.runColor);
                        g.drawLine(x, y, x, y);
                    }
                } else if (this.runColor != palette[cur_pixel]) {
                    g.setColor(this.runColor);
                    g.drawLine(this.runStart, y, this.runStart + this.runLength, y);
                    this.runLength = 0;
                    this.runColor = palette[cur_pixel];
                    this.runStart = x;
                    if (x == width - 1) {
                        g.setColor(palette[cur_pixel]);
                        g.drawLine(x, y, x, y);
                    }
                } else {
                    ++this.runLength;
                    // At the last column the open run is drawn, since no colour change will close
                    // it.
                    if (x == width - 1) {
                        g.setColor(this.runColor);
                        g.drawLine(this.runStart, y, this.runStart + this.runLength, y);
                    }
                }
                ++x;
            }
            // Interlaced rows are placed in four passes. E.g. for height = 10 the order is
            // 0,8,4,2,6,1,3,5,7,9.
            if (this.interlaced) {
                // Each pass has its own step; when y passes the bottom the next pass starts at its
                // offset, and after the fourth pass the image is returned.
                y += interlaceIncrements[passNo];
                while (y >= height) {
                    if (++passNo > 3) {
                        return img;
                    }
                    y = interlaceOffsets[passNo];
                }
                continue;
            }
            // Rows that are not interlaced are drawn top to bottom.
            ++y;
        }
        return img;
    }

    /**
     * Returns the next size bits, least significant first, pulling bytes from the current data
     * sub-block as needed. Each byte is placed above the bits already held; e.g. with 3 bits held,
     * a new byte fills bits 3 to 10.
     */
    private int readBits(int size) {
        while (this.bitCount < size) {
            if (this.ended) {
                return -1;
            }
            // The sub-block is used up, so the next size byte and its data are read into
            // blockBuffer and reading restarts at its first byte.
            if (this.blockRemaining == 0) {
                this.blockRemaining = this.readBlockSize();
                this.subBlockIndex = 0;
                // A zero or failed size marks the end of the data; the bits already held are
                // returned this time and the next call returns -1.
                if (this.blockRemaining <= 0) {
                    this.ended = true;
                    break;
                }
            }
            this.bitBuffer = this.bitBuffer + (this.blockBuffer[this.subBlockIndex++] << this.bitCount);
            this.bitCount += 8;
            --this.blockRemaining;
        }
        // Keeps the low size bits; e.g. size 3 masks with 7.
        int result = (int)this.bitBuffer & (1 << size) - 1;
        this.bitBuffer >>= size;
        this.bitCount -= size;
        return result;
    }

    /**
     * Checks the six-byte signature that opens the data; only its two accepted version forms pass.
     */
    private boolean checkSignature() {
        if (!this.readBytes(6)) {
            return false;
        }
        if (this.blockBuffer[0] == 71 && this.blockBuffer[1] == 73 && this.blockBuffer[2] == 70 && this.blockBuffer[3] == 56 && (this.blockBuffer[4] == 55 || this.blockBuffer[4] == 57) && this.blockBuffer[5] == 97) {
            return true;
        }
        return false;
    }

    private void resetBitReader() {
        this.bitCount = 0;
        this.blockRemaining = 0;
        this.bitBuffer = 0L;
        this.ended = false;
        // subBlockIndex is set when the first sub-block loads, since blockRemaining 0 forces that
        // read first.
        this.subBlockIndex = -1;
    }

    private boolean readScreenDescriptor() {
        if (!this.readBytes(7)) {
            return false;
        }
        // Byte 4 is the packed field: bit 7 flags a global palette and the low three bits give its
        // size as 2 << n, e.g. 7 gives 256 colours and 0 gives 2.
        int packed = this.blockBuffer[4];
        this.globalColorSize = 2 << (packed & 7);
        this.hasGlobalColor = GifDecoder4.hasFlag(packed, 128);
        // The old global palette is dropped first, so a failed read leaves none.
        this.globalPalette = null;
        if (this.hasGlobalColor && !this.readPalette(this.globalColorSize, true)) {
            return false;
        }
        return true;
    }

    private boolean readImageDescriptor() {
        if (!this.readBytes(9)) {
            return false;
        }
        // Width and height are little-endian 16-bit values at bytes 4 to 7 of the descriptor.
        this.frameWidth = GifDecoder4.combineShort(this.blockBuffer[4], this.blockBuffer[5]);
        this.frameHeight = GifDecoder4.combineShort(this.blockBuffer[6], this.blockBuffer[7]);
        int packed = this.blockBuffer[8];
        this.hasLocalColor = GifDecoder4.hasFlag(packed, 128);
        this.localColorSize = 2 << (packed & 7);
        this.interlaced = GifDecoder4.hasFlag(packed, 64);
        // The local palette is reset per frame, so a frame without one falls back to the global
        // palette in decodeImage.
        this.localPalette = null;
        if (this.hasLocalColor && !this.readPalette(this.localColorSize, false)) {
            return false;
        }
        return true;
    }

    private boolean readExtension() {
        if (!this.readBytes(1)) {
            return false;
        }
        int extensionCode = this.blockBuffer[0];
        switch (extensionCode) {
            // The graphic control extension: after its size byte is read, blockBuffer[0] holds
            // flags whose bit 0 enables transparency and blockBuffer[3] the transparent colour
            // index.
            case 249:
                // If the block cannot be read, the extension is still reported as read.
                if (this.readBlockSize() < 0) {
                    return true;
                }
                if ((this.blockBuffer[0] & 1) != 0) {
                    this.transparentIndex = this.blockBuffer[3];
                    break;
                }
                this.transparentIndex = -1;
            }
        // Skips the remaining data sub-blocks up to the zero-size terminator; for other extensions
        // this skips the whole body.
        do {
        } while (this.readBlockSize() > 0);
        return true;
    }

    /**
     * Reads a size byte and then that many data bytes into blockBuffer; returns the size, 0 for
     * the terminator or -1 when the data runs out.
     */
    private int readBlockSize() {
        if (!this.readBytes(1)) {
            return -1;
        }
        int size = this.blockBuffer[0];
        if (size != 0 && !this.readBytes(size)) {
            return -1;
        }
        return size;
    }

    private boolean readBytes(int count) {
        // A read that would go past the last byte fails.
        if (this.dataPosition + count > this.dataLength) {
            return false;
        }
        for (int i = 0; i < count; ++i) {
            int value = this.data[this.dataPosition + i];
            // Java bytes are signed, so negatives get 256 added to give 0 to 255.
            if (value < 0) {
                value += 256;
            }
            this.blockBuffer[i] = value;
        }
        this.dataPosition += count;
        return true;
    }

    private final static int combineShort(int lsb, int msb) {
        // Joins two bytes little-endian; e.g. lsb 64 and msb 1 give 320.
        return msb << 8 | lsb;
    }

    private static final boolean hasFlag(int value, int bitmask) {
        // True only when every bit of bitmask is set in value.
        if ((value & bitmask) == bitmask) {
            return true;
        }
        return false;
    }

    private boolean readPalette(int numColors, boolean isGlobal) {
        int[] palette = new int[numColors];
        for (int i = 0; i < numColors; ++i) {
            if (!this.readBytes(3)) {
                return false;
            }
            // Each colour is three bytes, red, green, blue, packed as 0xRRGGBB with full alpha.
            palette[i] = this.blockBuffer[0] << 16 | this.blockBuffer[1] << 8 | this.blockBuffer[2] | 0xFF000000;
        }
        if (isGlobal) {
            this.globalPalette = palette;
        } else {
            this.localPalette = palette;
        }
        return true;
    }

    /**
     * Index of the last frame decoded, -1 before any; decodeFrame only moves forward from it.
     */
    private int lastDecodedFrame = -1;
    /**
     * Holds the bytes of the latest read; 280 entries fit the largest data sub-block of 255 bytes.
     */
    private int[] blockBuffer = new int[280];
    /**
     * Palette index made transparent for the next frame, -1 for none.
     */
    private int transparentIndex = -1;
    private int globalColorSize = 0;
    private boolean hasGlobalColor = false;
    private int[] globalPalette = null;
    private int localColorSize = 0;
    private boolean hasLocalColor = false;
    private boolean interlaced = false;
    private int[] localPalette = null;
    private int blockRemaining = 0;
    /**
     * Set once the frame's data sub-blocks reach their terminator or the data ends.
     */
    private boolean ended;
    private int subBlockIndex;
    private long bitBuffer;
    private int bitCount = 0;
    /**
     * Row steps and starting rows of the four interlace passes, filled by the static initializer:
     * steps 8, 8, 4, 2 and starts 0, 4, 2, 1.
     */
    private static int[] interlaceIncrements;
    private static int[] interlaceOffsets;
    /**
     * Frame that getCurrentFrame decodes; only nextFrame changes it here.
     */
    public int frameIndex = 0;
    public byte[] data;
    public int dataLength;
    public int dataPosition;
    private int frameWidth = 0;
    private int frameHeight = 0;
    /**
     * The current run of equal colour in the row decodeImage is drawing.
     */
    public int runStart;
    public int runLength;
    public int runColor;

    static {
        CalraRel.classLoaded("fa");
        int[] steps = new int[4];
        steps[0] = 8;
        steps[1] = 8;
        steps[2] = 4;
        steps[3] = 2;
        interlaceIncrements = steps;
        int[] starts = new int[4];
        starts[1] = 4;
        starts[2] = 2;
        starts[3] = 1;
        interlaceOffsets = starts;
    }

    /**
     * Repeats the static initializer, rebuilding both interlace tables.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fa");
        int[] steps = new int[4];
        steps[0] = 8;
        steps[1] = 8;
        steps[2] = 4;
        steps[3] = 2;
        interlaceIncrements = steps;
        int[] starts = new int[4];
        starts[1] = 4;
        starts[2] = 2;
        starts[3] = 1;
        interlaceOffsets = starts;
    }

    public static void staticSuperCleaningRoutine() {
    }
}
