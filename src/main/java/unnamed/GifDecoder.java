/*
 * Decodes GIF data held in a byte array into lcdui Images, one frame at a time, reading forward
 * from dataPosition. On the first call getFrame parses the header and screen descriptor, then
 * walks the blocks: extension blocks may set a transparent index for the next frame. Each image
 * descriptor is followed by LZW-compressed pixels, which decodeFrame expands and draws as
 * horizontal runs of one colour. The position never moves back, so frames can only be reached in
 * increasing order, and frameIndex counts the frames already decoded. All byte reads go through
 * readBytes into the shared block array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/*
 * Decodes the frames of a GIF into images.
 */

public class GifDecoder {
  static {
    CalraRel.classLoaded("bf");
  }

  // Decoder state
  private int frameIndex = -1;
  /**
   * This is the scratch buffer for readBytes, holding values 0..255; the largest single read is a
   * 255-byte sub-block.
   */
  private int[] block = new int[280];

  // Graphic control block
  private int transparentIndex = -1;

  // Global color table
  private int globalColorCount = 0;
  private boolean hasGlobalTable = false;
  private int[] globalColorTable = null;

  // Image descriptor (local to next image)
  private int width = 0;
  private int height = 0;
  private int localColorCount = 0;
  private boolean hasLocalTable = false;
  private boolean interlaced = false;
  private int[] localColorTable = null;

  // Byte read buffer
  private int blockRemaining = 0;

  // Bit read buffer
  private boolean endOfData;
  private int blockIndex;
  private long bitBuffer;
  private int bitCount = 0;

  // Interlace values
  private static int[] interlaceStep = new int[] { 8, 8, 4, 2 };
  /**
   * Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th from 2,
   * then every 2nd from 1.
   */
  private static int[] interlaceOffset = new int[] { 0, 4, 2, 1 };

  // Raw GIF data and the read position within it.
  public int currentFrame = 0;
  public byte[] data;
  public int dataLength;
  public int dataPosition;

  // Current horizontal run of same-coloured pixels
  public int runColor;
  /**
   * These are fields so that decodeFrame can extend a run pixel by pixel. A run covers runStart to
   * runStart + runLength inclusive.
   */
  public int runLength;
  public int runStart;

  public GifDecoder(byte[] raw) {
    data = raw;
    dataLength = data.length;
    dataPosition = 0;
  }

  public boolean hasMoreData() {
    // Fewer than 16 unread bytes counts as no more data.
    if ((dataLength - dataPosition) < 16) return false;
    return true;
  }

  public void nextFrame() {
    // This only moves the requested index; the next getCurrentFrame decodes forward to it.
    currentFrame++;
  }

  // Retrieve the current frame.
  public Image getCurrentFrame() {
    return getFrame(currentFrame);
  }

  // Get the Frame at the specified index.
  public Image getFrame(int n) {
    // An index already passed returns null because the data is read forward only; asking for frame
    // 0 twice gives null the second time.
    if (n <= frameIndex)
      return null;

    if (frameIndex < 0) {
      // GIF filetype
      if (!readSignature())
        return null;

      // Read the Screen Descriptor.
      if (!readScreenDescriptor())
        return null;
    }

    // The next frame begins either when a GraphicControl block or ImageDescriptor is
    // encountered. A block type of 0x21 signals a GraphicControl block and type 0x2C
    // signals the ImageDescriptor. The trailer byte of 0x3B signals the end of data.
    while (readBytes(1)) {
      if (block[0] == 0x3B) {
        // End of the data.
        return null;
      }

      if (block[0] == 0x21) {
        // Graphic Control block
        if (!readGraphicControl()) return null;
      } else if (block[0] == 0x2C) {
        // ImageDescriptor
        if (!readImageDescriptor()) return null;

        Image image = decodeFrame();
        // Skip the data sub-blocks the frame left unread, up to its terminator; the flag is
        // cleared for a next frame that returns before its reset
        while (!endOfData && readBlockSize() > 0);
        endOfData = false;
        // A control block covers only the frame that follows it
        transparentIndex = -1;
        frameIndex++;

        // Frames before n are decoded and discarded. From a fresh decoder, getFrame(2) decodes
        // frames 0 and 1, drops them and returns frame 2.
        if (frameIndex < n) {
          image = null;
          continue;
        } else {
          return image;
        }
      }
    }

    // We ran out of data.
    return null;
  }

  public void release() {
    // Drops the buffers so no further frames can be read.
    data = null;
    block = null;
    globalColorTable = null;
    localColorTable = null;
  }

  // Decode a frame and return it as a rendered image.
  private Image decodeFrame() {
    int frameWidth = width;
    int frameHeight = height;
    int pass = 0;
    int bits, code, clear, endOfInformation, available, codeSize, oldCode, first, inCode, stackSize;

    // For each code, prefix holds the preceding code and suffix its last pixel; 4096 is the 12-bit
    // code limit.
    int[] prefix = new int[4096];
    int[] suffix = new int[4096];
    int[] pixelStack = new int[8192];

    // Initialise decoder with the first byte, representing the first code size
    if (!readBytes(1)) return null;
    // This first byte is the minimum code size. For example, 8 gives clear code 256, end code 257
    // and first free code 258, with codes starting 9 bits wide.
    codeSize = block[0];

    // The code size must leave room for the 12-bit code table
    if (codeSize > 11) return null;
    if (frameWidth <= 0 || frameHeight <= 0) return null;

    Image img = Image.createImage(frameWidth, frameHeight);
    Graphics graphics = img.getGraphics();

    // Get the appropriate color table
    int[] colorTable = globalColorTable;
    if (hasLocalTable) {
      colorTable = localColorTable;
    }
    // With no palette, a blank image of the frame's size is returned, and getFrame skips the pixel
    // data.
    if (colorTable == null) return img; // No palette to draw with
    // Interpret the transparency flag, on a copy so that a shared global table keeps the colour
    if (transparentIndex >= 0 && transparentIndex < colorTable.length) {
      int[] table = new int[colorTable.length];
      System.arraycopy(colorTable, 0, table, 0, table.length);
      colorTable = table;
      // The transparent entry is drawn white, since runs are drawn with setColor, which carries no
      // alpha.
      colorTable[transparentIndex] = 0xFFFFFF;
    }

    // If a clear code is encountered, reset all data
    clear = 1 << codeSize;
    endOfInformation = clear + 1;
    bits = codeSize + 1;
    available = clear + 2;
    oldCode = -1;
    first = -1;

    // Initialise the suffix table with the root codes
    for (code = 0; code < clear; code++) {
        // Root codes stand for their own pixel, and prefix is only read for codes above clear.
        suffix[code] = code;
    }

    stackSize = 0;
    // Each frame starts a fresh bit reader at its first data sub-block.
    resetDecoder();

    // Repeat for each row
    int row = 0;
    for (int i = 0; i < frameHeight; i++) {
      int x = 0;
      while (x < frameWidth) {
        // A new code is read only after the previous code's pixels are used up, so one code may
        // cover several x positions or even cross rows.
        if (stackSize == 0) {
          // Get the next code
          code = readBits(bits);
          if (code < 0) return img; // no more data

          // Check for invalid codes
          if (code > available || code == endOfInformation) return img;

          // If the relevant flag is set, all data and codes should be reset.
          if (code == clear) {
            // After a clear, the code width and the table restart, and the next code is handled as
            // a first code.
            bits = codeSize + 1;
            available = clear + 2;
            oldCode = -1;
            continue;
          }

          // First code after the start or a reset
          if (oldCode == -1) {
            // The first code after a clear is a root code and gives a single pixel.
            pixelStack[stackSize++] = suffix[code];
            oldCode = code;
            first = code;
            continue;
          }

          // A code not yet in the table repeats the previous sequence
          // followed by its first pixel.
          inCode = code;
          // For example, with available = 260 and code 260, the output is oldCode's pixels
          // followed by oldCode's first pixel.
          if (code == available) {
              pixelStack[stackSize++] = first;
              code = oldCode;
          }

          // Add all the tokens corresponding to code encountered to the stack
          while (code > clear) {
            // Pixels are pushed from last to first while walking back through prefixes, so popping
            // the stack gives them in order.
            pixelStack[stackSize++] = suffix[code];
            code = prefix[code];
          }

          // Add the last token in the sequence
          first = suffix[code];
          pixelStack[stackSize++] = first;
          // A full table takes no new entry, and the codes go on
          if (available < 4096) {
            // The new entry is the previous code's string plus the first pixel of this one; once
            // 4096 entries exist, the code width stays at 12 bits.
            prefix[available] = oldCode;
            suffix[available] = first;
            available++;
          }

          // Grow the code size when the table needs more bits
          if (((available >= (1 << bits)) && (available < 4096)))
            bits++;

          // Save the old code.
          oldCode = inCode;
        }

        // Remove a pixel and draw it the image.
        stackSize--;
        // Pixels come off the top of the stack, and an index outside the palette ends the frame
        // with whatever has been drawn so far.
        int index = pixelStack[stackSize];

        if (index < 0 || index >= colorTable.length) return img; // Corrupt palette index

        // Draw runs of the same colour as single lines
        if (x == 0) {
          // At x == 0 a new run starts at the row's left edge, and a frame one pixel wide draws
          // its pixel at once.
          runLength = 0;
          runColor = colorTable[index];
          runStart = 0;
          if (x == frameWidth - 1) {
            graphics.setColor(runColor);
            graphics.drawLine(x, row, x, row);
          }
        } else if (runColor != colorTable[index]) {
          // Colour changed: draw the finished run and start a new one
          graphics.setColor(runColor);
          // The finished run spans runStart..runStart+runLength. For colours A A A B at x 0..3, A
          // is drawn from 0 to 2 when B arrives at x 3.
          graphics.drawLine(runStart, row, runStart + runLength, row);
          runLength = 0;
          runColor = colorTable[index];
          runStart = x;
          // A run that starts on the last column is drawn at once, because the row ends here.
          if (x == frameWidth - 1) {
            graphics.setColor(colorTable[index]);
            graphics.drawLine(x, row, x, row);
          }
        } else {
          // A run is only drawn on a colour change or at the row's last pixel, so each row is
          // complete before the next begins.
          runLength++;
          if (x == frameWidth - 1) {
            graphics.setColor(runColor);
            graphics.drawLine(runStart, row, runStart + runLength, row);
          }
        }

        // Advance the x position.
        x++;
      }

      if (interlaced) {
        // Interlacing support
        row += interlaceStep[pass];
        // When the step goes past the bottom, the next pass starts at its offset. For height 10,
        // pass 0 gives rows 0 and 8, then pass 1 starts at row 4.
        while (row >= frameHeight) {
          pass++;
          // A pass after the fourth means all of the frame's rows are done.
          if (pass > 3) return img;
          row = interlaceOffset[pass];
        }
      } else {
        // No interlacing, just increase y.
        row++;
      }
    }

    return img;
  }

  // Read a bit and push it to the buffer
  private int readBits(int bitSize) {
    // The entire bit buffer is less than "bitSize". Push more onto the buffer.
    while (bitCount < bitSize) {
      // Once the terminator has been seen, a call that is short of bits returns -1; the call that
      // meets the terminator still returns what was buffered.
      if (endOfData) {
        return -1;
      }

      // There's no more data to be read from the block.
      if (blockRemaining == 0) {
        // Load the next block
        blockRemaining = readBlockSize();
        // readBlockSize has just loaded the next sub-block into block, so reading restarts at
        // index 0.
        blockIndex = 0;

        if (blockRemaining <= 0) {
          // Done reading
          endOfData = true;
          break;
        }
      }

      // Append eight bits from this block into the bit buffer
      bitBuffer += (block[blockIndex]) << bitCount;
      blockIndex++;
      // Each byte goes above the bits already held, because GIF packs codes least significant bit
      // first; a 3-bit code from byte 0xAC takes its low bits, 100.
      bitCount += 8;
      blockRemaining--;
    }

    // The shift mask retrieves the next bitSize bits.
    int result = (int) bitBuffer & ((1 << bitSize) - 1);

    // Remove the used bits from the bit buffer
    bitBuffer >>= bitSize;
    bitCount -= bitSize;

    return result;
  }

  // Read the file header
  private boolean readSignature() {
    // Reads six bytes and checks them against the two accepted signatures, which differ only in
    // the byte at index 4.
    if (!readBytes(6))
      return false;
    // We accept GIF87a and GIF89a.
    if ((block[0] == 71) && (block[1] == 73) && (block[2] == 70) && (block[3] == 56) &&
        ((block[4] == 55) || (block[4] == 57)) && (block[5] == 97)) {
      return true;
    }
    return false;
  }

  // Reset the decoder
  private void resetDecoder() {
    bitCount = 0;
    blockRemaining = 0;
    bitBuffer = 0L;
    endOfData = false;
    // readBits sets blockIndex to 0 before first use, because blockRemaining = 0 forces a
    // sub-block load.
    blockIndex = -1;
  }

  // Read the GIF Screen Descriptor
  private boolean readScreenDescriptor() {
    if (!readBytes(7)) return false;

    // Bytes 0..3, the screen size, are ignored. In the packed byte, bit 7 marks a global table and
    // the low three bits n give 2 << n entries, so n = 7 gives 256.
    int packedFields = block[4];
    hasGlobalTable = hasFlag(packedFields, 128);
    globalColorCount = 2 << (packedFields & 7);

    // Skip the background and aspect ratio
    // Read the global table of colours
    globalColorTable = null;
    if (hasGlobalTable) {
      if (!readColorTable(globalColorCount, true)) return false;
    }

    return true;
  }

  // Read a GIF ImageDescriptor
  private boolean readImageDescriptor() {
    if (!readBytes(9)) return false;

    // Bytes 0..3 hold the frame's position and are skipped, so each frame is drawn into its own
    // image at its own size.
    width = combineBytes(block[4], block[5]);
    height = combineBytes(block[6], block[7]);
    int flags = block[8];

    // Skip x & y
    hasLocalTable = hasFlag(flags, 128);
    // The local table uses the same size rule as the global one, and bit 6 marks interlaced rows.
    localColorCount = 2 << (flags & 7);
    interlaced = hasFlag(flags, 64);

    // Read the local colour table
    localColorTable = null;
    if (hasLocalTable) {
      if (!readColorTable(localColorCount, false)) return false;
    }

    return true;
  }

  // Combine bytes.
  private static final int combineBytes(int low, int high) {
    // This builds a little-endian 16-bit value: low 0x2C and high 0x01 give 300.
    return (high << 8) | low;
  }

  // Check a byte for the given flag. For instance, this is used to test whether
  // the first bit is set.
  private static final boolean hasFlag(int value, int flag) {
    if ((value & flag) == flag) return true;
    return false;
  }

  // Read a colour table
  private boolean readColorTable(int colorCount, boolean forGlobalTable) {
    int[] table = new int[colorCount];

    for (int i = 0; i < colorCount; i++) {
      // This is a triple of bytes, which are [R, G, B], using only the
      // lower byte of each.
      if (!readBytes(3)) return false;
      // Each entry is stored as an opaque 0xFFRRGGBB value.
      table[i] = (block[0] << 16) | (block[1] << 8) | block[2] | 0xFF000000;
    }

    // Assign to the appropriate property.
    if (forGlobalTable) {
      globalColorTable = table;
    } else {
      localColorTable = table;
    }
    return true;
  }

  // Read the graphic control block to the block array.
  private boolean readGraphicControl() {
    if (!readBytes(1)) return false;

    int extensionType = block[0];
    switch (extensionType) {
      case 0xF9:
        // Graphic control
        if (readBlockSize() < 0) return true;
        // The sub-block holds the packed flags, a two-byte delay and the transparent index, and
        // bit 0 of the flags turns transparency on.
        if ((block[0] & 1) != 0) {
          transparentIndex = block[3];
        } else {
          transparentIndex = -1;
        }
        break;
      default:
        break;
    }

    // Discard any remaining blocks
    while (readBlockSize() > 0);
    // By this point every remaining sub-block up to the zero terminator has been read, so unknown
    // extensions are skipped.
    return true;
  }

  // Read a block size
  private int readBlockSize() {
    // Returns the sub-block's length after loading its bytes into block, 0 for the terminator, or
    // -1 when the data runs out.
    if (!readBytes(1)) return -1;
    int blockSize = block[0];
    if (blockSize != 0) {
      if (!readBytes(blockSize)) return -1;
    }
    return blockSize;
  }

  // Copy len bytes from the raw GIF data to the block array.
  private boolean readBytes(int len) {
    // If fewer than len bytes remain, nothing is read and the position stays where it was.
    if ((dataPosition + len) > dataLength) return false;

    for (int i = 0; i < len; i++) {
      int value = data[dataPosition + i];
      // Java bytes are signed, so adding 256 maps -1 to 255.
      if (value < 0) value = 256 + value;
      block[i] = value;
    }

    dataPosition += len;
    return true;
  }

  // Re-runs the static initialisation
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("bf");
    // Restores the interlace tables to their initial values.
    interlaceStep = new int[] { 8, 8, 4, 2 };
    interlaceOffset = new int[] { 0, 4, 2, 1 };
  }

  public static void staticSuperCleaningRoutine() {
  }
}
