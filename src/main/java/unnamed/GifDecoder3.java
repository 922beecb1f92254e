/*
 * Decodes GIF87a or GIF89a bytes, one frame at a time, into mutable MIDP Images. On the first call
 * frameAt reads the header and logical screen, then walks the blocks: extensions set transparency
 * for the next frame, and each image descriptor is LZW-decoded by decodeFrame. decodeFrame pulls
 * variable-width codes through readBits from the data sub-blocks and paints horizontal runs of
 * equal colour. Parsing only moves forward, so a frame already passed can't be fetched again from
 * the same decoder. Every byte read goes through readBytes into the shared buffer, which the
 * sub-block, table and extension readers then inspect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class GifDecoder3
{

    /**
     * Index of the last frame consumed, or -1 before any; frameAt uses it to read the header only
     * once and to refuse frames already passed.
     */
    private int frameIndex = -1;

    /**
     * Holds each read byte as 0..255. The largest single read is a sub-block of at most 255 bytes.
     */
    private int[] buffer = new int[280];
    /**
     * Colour index made transparent by the latest graphic control extension, or -1 when there is
     * none.
     */
    private int transparentIndex = -1;
    private int colorTableSize = 0;
    private boolean hasGlobalTable = false;
    private int[] globalColorTable = null;
    private int width = 0;
    private int height = 0;
    private int localColorTableSize = 0;
    private boolean hasLocalTable = false;
    private boolean interlaced = false;
    private int[] localColorTable = null;

    /**
     * Bit-reader state: bytes left in the current sub-block, whether the image data has ended, the
     * next byte's place in buffer, and bitCount unread bits held low-bit-first in bitBuffer.
     */
    private int blockRemaining = 0;
    private boolean endOfData;
    private int bufferPos;
    private long bitBuffer;
    private int bitCount = 0;

    private static int interlaceStep[];

    private static int interlaceStart[];

    /**
     * The frame currentImage asks for; advance moves it on by one.
     */
    public int frameNumber = 0;

    public int length;
    public int position;

    public byte[] data;
    
    /**
     * The pending colour run in decodeFrame: its colour, start x and the number of extra pixels
     * after the start, so it covers runStart..runStart+runLength.
     */
    public int color;
    public int runLength;
    public int runStart;

    static
    {
        CalraRel.classLoaded("dt");
        // interlaceStep holds the row step per pass, and interlaceStart the first row of each pass.
        // The passes cover rows 0,8,16..., then 4,12..., then 2,6..., then 1,3,5....
        interlaceStep = new int[] { 8, 8, 4, 2 };
        interlaceStart = new int[] { 0, 4, 2, 1 };
    }

    public GifDecoder3(byte[] inData)
    {
        data = inData;
        length = data.length;
        position = 0;
    }

    /**
     * True while at least 16 unread bytes remain. For example, length 100 with position 85 leaves
     * 15, which gives false.
     */
    public boolean hasRemaining()
    {
        return (length - position) >= 16;
    }

    public void advance()
    {
        frameNumber++;
    }

    /**
     * Since frameAt refuses indices not past frameIndex, a second call without advance returns
     * null.
     */
    public Image currentImage()
    {
        return frameAt(frameNumber);
    }

    /**
     * Earlier frames are reached by fully decoding and discarding them. Null comes back at the
     * trailer, when a read fails or when the data runs out.
     */
    public Image frameAt(int targetFrame)
    {

        if (targetFrame <= frameIndex) return null;

        if (frameIndex < 0)
        {
            if (!readSignature()) return null;
            if (!readLogicalScreen()) return null;
        }

        // Each loop reads one block marker; any byte that is not a trailer, extension or image
        // marker is consumed and ignored.
        while (readBytes(1))
        {
            int marker = buffer[0];
            if (marker == ';') // End of gif
                return null;
            else if (marker == '!')
            {
                if (!readExtension()) return null;
                continue;
            }
            else if (marker == ',')
            {
                if (!readImageDescriptor()) return null;
                // A null result from decodeFrame, for example when no colour table exists, still
                // counts as a frame below.
                Image frame = decodeFrame();
                // The data sub-blocks the frame left unread are skipped up to its terminator. The flag
                // is cleared for a next frame that returns before its reset.
                while (!endOfData && readSubBlock() > 0)
                    ;
                endOfData = false;
                // A control block covers only the frame that follows it.
                transparentIndex = -1;
                // Example: asking for frame 2 with frameIndex 0 decodes frame 1, discards it, and
                // returns the next frame decoded.
                frameIndex += 1;
                if (frameIndex < targetFrame)
                {
                    frame = null;
                    continue; // Not the requested frame, skip to the next
                }
                return frame;
            }
        }// end while

        return null;
    }

    /**
     * Must be the last call on this decoder, since later reads use the arrays cleared here.
     */
    public void release()
    {
        data = null;
        buffer = null;
        globalColorTable = null;
        localColorTable = null;
    }

    /**
     * Reads the LZW minimum code size, then decodes codes into pixels row by row. It stops early
     * and returns the partly painted image on an end code, an unknown code, a colour index outside
     * the table, or the end of data. Pixels never painted keep the white that createImage gives a
     * mutable image.
     */
    private Image decodeFrame()
    {

        final int frameWidth = width;
        final int frameHeight = height;

        int colorTable[];

        int initialCodeSize;
        int code;
        int inCode;

        int codeSize;
        int clearCode;
        int endCode;
        int available;
        int oldCode;

        int top = 0, first = 0;

        // 4096 is the 12-bit code limit; the pixel stack is large enough for the longest string
        // one code can expand to, plus the extra first pixel of the not-yet-defined-code case.
        final int prefixTable[] = new int[0x1000];
        final int suffixTable[] = new int[0x1000];
        final int pixelStack[] = new int[0x2000];

        if (!readBytes(1)) return null;
        codeSize = buffer[0];
        // Keeps the first code width, codeSize+1, at 12 bits or fewer.
        if (codeSize > 11) return null;

        final Image image = Image.createImage(frameWidth, frameHeight);
        final Graphics g = image.getGraphics();
        if (!hasLocalTable)
        {
            colorTable = globalColorTable;
        }
        else
        {
            colorTable = localColorTable;
        }

        if (colorTable == null) return null;

        // Transparent pixels are painted white, because setColor ignores the top byte. A copy of
        // the table is changed, so a global table stays as it was for later frames.
        if (transparentIndex >= 0 && transparentIndex < colorTable.length)
        {
            int[] copy = new int[colorTable.length];
            System.arraycopy(colorTable, 0, copy, 0, copy.length);
            colorTable = copy;
            colorTable[transparentIndex] = 0xFFFFFF;
        }

        // Example: code size 2 gives clear code 4, end code 5, first free code 6 and codes 3 bits
        // wide.
        initialCodeSize = codeSize + 1;
        clearCode = 1 << codeSize;
        endCode = clearCode + 1;

        codeSize = initialCodeSize;
        available = clearCode + 2;
        oldCode = -1;
        code = -1;

        // Roots expand to themselves; their prefix entries are never read, because the chain walk
        // stops at codes not above clearCode.
        for (int j = 0; j < clearCode; j++)
        {
            suffixTable[j] = j;
        }

        // Clears bit-reader state so bits left from an earlier frame aren't read as codes.
        resetDecoder();
        int pass = 0;
        int i = 0;
        while (i < frameHeight)
        {
            int x = 0;
            while (x < frameWidth)
            {
                // A new code is read only when the pixel stack is empty; otherwise the next pixel
                // of the last expansion is popped.
                if (top == 0)
                {
                    code = readBits(codeSize);
                    if (code < 0)
                    {
                        return image;
                    }
                    // A code above available isn't defined yet. A code equal to available is the
                    // one case allowed, handled below.
                    if ((code > available) || (code == endCode))
                    {
                        return image;
                    }
                    if (code == clearCode)
                    {
                        codeSize = initialCodeSize;
                        available = clearCode + 2;
                        oldCode = -1;
                        // continue does not advance x, so the next code still fills the same
                        // pixel.
                        continue;
                    }
                    // The first code after a clear has no predecessor; it yields its own pixel and
                    // becomes the prefix for the next code.
                    if (oldCode == -1)
                    {
                        pixelStack[top++] = suffixTable[code];
                        oldCode = code;
                        first = code;
                        continue;
                    }
                    inCode = code;
                    // The code being defined stands for oldCode's string plus that string's first
                    // pixel; that pixel is pushed first so it pops last.
                    if (code == available)
                    {
                        pixelStack[top++] = first;
                        code = oldCode;
                    }
                    // Suffixes are pushed from last to first, so popping gives them in order; the
                    // walk ends at a root.
                    while (code > clearCode)
                    {
                        pixelStack[top++] = suffixTable[code];
                        code = prefixTable[code];
                    }
                    first = suffixTable[code];
                    pixelStack[top++] = first;
                    // A full table takes no new entry, and the codes go on.
                    if (available < 0x1000)
                    {
                        // The new entry is the previous string followed by the first pixel of the
                        // current one.
                        prefixTable[available] = oldCode;
                        suffixTable[available] = first;
                        available++;
                    }
                    // The width grows when the next free code needs another bit. For example, with
                    // 3-bit codes, available reaching 8 switches to 4 bits; the width never passes
                    // 12.
                    if ((available >= (1 << codeSize)) && (available < 0x1000))
                    {
                        codeSize++;
                    }
                    oldCode = inCode;
                }
                top--;

                int colorIndex = pixelStack[top];

                if (colorIndex < 0 || colorIndex >= colorTable.length)
                {
                    return image;
                }
                // A run starts at column 0. A colour change draws the finished run and starts a
                // new one at x, and the last column draws whatever run is open. Example, row A A B
                // with width 3: run A grows to length 1, B at x=2 draws A over 0..1, then B is
                // drawn alone.
                if (x == 0)
                {
                    runLength = 0;
                    color = colorTable[colorIndex];
                    runStart = 0;
                    // In a one-pixel-wide image the run starts and ends in the same column.
                    if (x == frameWidth - 1)
                    {
                        g.setColor(color);
                        g.drawLine(x, i, x, i);
                    }
                }
                else
                {
                    if (color != colorTable[colorIndex])
                    {
                        g.setColor(color);
                        g.drawLine(runStart, i, runStart + runLength, i);
                        runLength = 0;
                        color = colorTable[colorIndex];
                        runStart = x;
                        if (x == frameWidth - 1)
                        {
                            g.setColor(colorTable[colorIndex]);
                            g.drawLine(x, i, x, i);
                        }
                    }
                    else
                    {
                        runLength++;
                        if (x == frameWidth - 1)
                        {
                            g.setColor(color);
                            g.drawLine(runStart, i, runStart + runLength, i);
                        }
                    }
                }

                x++;
            }// end row while

            if (!interlaced)
            {
                i++;
            }
            else
            {
                // do the interlacing
                i += interlaceStep[pass];
                // A pass that runs past the bottom moves to the next pass's first row, looping
                // past passes that start out of range. After pass 3 the break leaves i at or
                // beyond the height, which ends the frame. Example, height 10: rows 0, 8, 4, 2, 6,
                // 1, 3, 5, 7, 9.
                while (i >= frameHeight)
                {
                    pass++;
                    if (pass > 3)
                    {
                        break;
                    }
                    i = interlaceStart[pass];
                }
            }
        }// end while

        return image;
    }

    /**
     * Whole sub-block bytes are shifted into bitBuffer above the bits already held until enough
     * bits are present. A fresh sub-block is loaded when the current one is used up.
     */
    private int readBits(int bitsToRead)
    {
        int readValue;

        while (bitCount < bitsToRead)
        {
            if (endOfData)
            {
                return -1;
            }
            if (blockRemaining == 0)
            {
                blockRemaining = readSubBlock();
                bufferPos = 0;
                if (blockRemaining <= 0)
                {
                    endOfData = true;
                    break;
                }
            }// end if
            // readSubBlock leaves the block's bytes at buffer[0..size-1], which is why bufferPos
            // restarts at 0; the shift stays under 12 because bitCount is below the code width
            // here.
            bitBuffer += buffer[bufferPos] << bitCount;
            bufferPos++;
            bitCount += 8;
            blockRemaining--;
        }// end while

        // Example: with low bits 10110 held, reading 3 bits returns 110 (6), and the remaining
        // bits shift down by 3.
        readValue = (int) bitBuffer & ((1 << bitsToRead) - 1);
        bitBuffer >>= bitsToRead;
        bitCount -= bitsToRead;
        return readValue;
    }

    /**
     * Accepts only the six bytes GIF87a or GIF89a.
     */
    private boolean readSignature()
    {
        if (!readBytes(6)) return false;
        if ((buffer[0] != 'G') || (buffer[1] != 'I') || (buffer[2] != 'F') || (buffer[3] != '8') || ((buffer[4] != '7') && (buffer[4] != '9')) || (buffer[5] != 'a')) return false;
        return true;
    }

    private void resetDecoder()
    {
        bitCount = 0;
        blockRemaining = 0;
        bitBuffer = 0;
        endOfData = false;
        // bufferPos is set to 0 again before first use, because blockRemaining 0 forces a
        // sub-block read.
        bufferPos = -1;
    }

    /**
     * Reads the 7-byte logical screen descriptor and uses only its packed byte; each frame takes
     * its size from its own descriptor. Low bits N give a table of 2<<N entries, for example N=7
     * gives 256.
     */
    private boolean readLogicalScreen()
    {

        int packed;

        if (!readBytes(7)) return false;

        packed = buffer[4];
        colorTableSize = 2 << (packed & 0x07);
        hasGlobalTable = hasFlag(packed, 0x80);
        globalColorTable = null;
        if (hasGlobalTable)
        {
            if (!readColorTable(colorTableSize, true)) return false;
        }
        return true;
    }

    /**
     * The frame's left and top offsets in bytes 0..3 are skipped, so frames are drawn at their own
     * origin.
     */
    private boolean readImageDescriptor()
    {

        int packed;

        if (!readBytes(9)) return false;
        width = toUnsignedShort(buffer[4], buffer[5]);
        height = toUnsignedShort(buffer[6], buffer[7]);

        packed = buffer[8];
        hasLocalTable = hasFlag(packed, 0x80);
        localColorTableSize = 2 << (packed & 0x07);
        interlaced = hasFlag(packed, 0x40);

        localColorTable = null;

        if (hasLocalTable)
        {
            if (!readColorTable(localColorTableSize, false)) return false;
        }

        return true;
    }

    /**
     * Little-endian: low 0x40 and high 0x01 give 320.
     */
    private static final int toUnsignedShort(int low, int high)
    {
        return ((high << 8) | low);
    }

    /**
     * True only when every bit of value is set.
     */
    private static final boolean hasFlag(int flagset, int value)
    {
        return (flagset & value) == value;
    }

    /**
     * Each 3-byte RGB entry becomes an opaque 0xFFRRGGBB value; bytes 0x12, 0x34, 0x56 give
     * 0xFF123456.
     */
    private boolean readColorTable(int tableSize, boolean global)
    {

        int[] colorTable = new int[tableSize];

        for (int i = 0; i < tableSize; i++)
        {
            if (!readBytes(3)) return false;
            colorTable[i] = 0xFF000000 | (buffer[0] << 16 | buffer[1] << 8 | buffer[2]);
        }

        if (global)
        {
            globalColorTable = colorTable;
        }
        else
        {
            localColorTable = colorTable;
        }

        return true;
    }

    /**
     * Reads the extension label. Only the graphic control label is examined; every extension then
     * has its remaining sub-blocks skipped up to the terminator.
     */
    private boolean readExtension()
    {

        if (!readBytes(1)) return false;

        switch (buffer[0])
        {
            case 249: // graphic control extension

            // A truncated control block is not an error here, and the transparency state stays as
            // it was.
            if (readSubBlock() < 0) return true;

            // readSubBlock left the block body in buffer, so buffer[0] is the packed byte and
            // buffer[3] the transparent index. The index applies to the next frame only.
            int packed = buffer[0];
            if ((packed & 1) != 0) // transparent index
            {
                transparentIndex = buffer[3];
            }
            else
            {
                transparentIndex = -1;
            }
            break;

        }

        // Stops at the zero-length terminator, or at -1 when the data runs short.
        while (readSubBlock() > 0)
            ;

        return true;
    }

    /**
     * Returns the sub-block size 0..255 with its bytes in buffer, 0 for the terminator, or -1 when
     * the bytes aren't all there.
     */
    private int readSubBlock()
    {
        if (!readBytes(1)) return -1;
        int size = buffer[0];
        if (size != 0)
        {
            if (!readBytes(size)) return -1;
        }
        return size;
    }

    private boolean readBytes(int count)
    {
        // A read succeeds only if at least count bytes remain.
        if (position + count > length) return false;
        for (int i = 0; i < count; i++)
        {
            // Java bytes are signed; adding 0x100 maps -1 to 255.
            int value = data[position + i];
            if (value < 0) value += 0x100;
            buffer[i] = value;
        }
        position += count;
        return true;
    }

    /**
     * Resets the interlace tables and repeats the static initializer's tag call.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dt");
        interlaceStep = new int[] { 8, 8, 4, 2 };
        interlaceStart = new int[] { 0, 4, 2, 1 };
    }

    public static void staticSuperCleaningRoutine()
    {
    }

}
