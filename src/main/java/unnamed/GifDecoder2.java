/*
 * Decodes GIF bytes into MIDP Images, one frame per call. decodeFrame reads the header and screen
 * descriptor once. It then walks the blocks: extensions, where a graphic control block sets
 * transparentIndex, and image descriptors, whose LZW data decodeImage draws into an image of the
 * frame's own size. All input goes through readBytes, which copies unsigned bytes into blockBuffer
 * and advances dataPosition. Reading only moves forward, so frames must be requested in increasing
 * order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class GifDecoder2
{
	/**
	 * The index of the last frame decoded, or -1 before the first.
	 */
	private int lastDecodedFrame = -1;
	private int[] blockBuffer = new int[280];
	private int transparentIndex = -1;
	private int colorTableSize = 0;
	private boolean hasGlobalColorTable = false;
	private int[] globalColorTable = null;
	private int width = 0;
	private int height = 0;
	private int localColorTableSize = 0;
	private boolean hasLocalColorTable = false;
	private boolean interlaced = false;
	private int[] localColorTable = null;
	
	/**
	 * Bit reader state: the bytes left in the current sub-block, the unused bits (lowest first)
	 * and their count, the position in blockBuffer, and whether the data sub-blocks have ended.
	 */
	private int blockRemaining = 0;
	private boolean endOfData;
	private int bufferIndex;
	private long bitBuffer;
	private int bitCount = 0;
	private static int[] interlaceStep;
	private static int[] interlaceStart;
	
	static
	{
		CalraRel.classLoaded("cm");
		// interlaceStep holds each pass's row step and interlaceStart each pass's first row.
		interlaceStep = new int[] { 8, 8, 4, 2 };
		interlaceStart = new int[] { 0, 4, 2, 1 };
	}
	
	public int frameIndex = 0;
	
	public int dataLength;
	
	public int dataPosition;
	
	public byte[] data;
	
	// colour, length and start of the run being drawn
	public int drawingColor;
	
	public int accumulatedWidth;
	
	public int drawingStartPixel;
	
	public GifDecoder2(byte[] data)
	{
		this.data = data;
		
		this.dataLength = this.data.length;
		
		this.dataPosition = 0;
	}
	
	/**
	 * True while at least 16 bytes are unread. For example, 100 bytes with 90 read gives false.
	 */
	public boolean hasMoreFrames(){
		if(dataLength-dataPosition<16){
			return false;
		}
		return true;
	}
	
	public void advanceFrame(){
		frameIndex++;
	}
	
	public Image getCurrentImage(){
		return decodeFrame(frameIndex);
	}
	
	public Image decodeFrame(int desiredFrameIndex){
		
		Image image=null;
		
		// For example, once frame 2 has been returned, asking for frame 2 or frame 1 gives null.
		if(desiredFrameIndex<=lastDecodedFrame){
			return null;
		}
		
		if(lastDecodedFrame<0){
			if(!readHeader()){return null;}
			if(!readScreenDescriptor()){return null;}
		}
		
		while(readBytes(1)){
			// 0x3B ends the stream, 0x21 starts an extension and 0x2C an image. Any other byte is
			// skipped on its own.
			int blockType=blockBuffer[0];

			if(blockType==0x3B)
				break;

			if(blockType==0x21){
				if(!readExtension())
					break;
			}else if(blockType==0x2C){
					
				if(!readImageDescriptor())
					break;

				// A failed decode still counts as a frame, and null is returned for it.
				image = decodeImage();
				// Skips the data sub-blocks the frame left unread, up to its terminator. The flag is
				// cleared for a next frame that returns before its reset.
				while (!endOfData && readBlockSize() > 0)
				{
				}
				endOfData = false;
				// A control block covers only the frame that follows it.
				transparentIndex = -1;
					
				lastDecodedFrame++;
				
				if(lastDecodedFrame>=desiredFrameIndex){
					return image;
				}

			}
			
		}
		
		return null;
	}
	
	public void release(){
		data = null;
		blockBuffer = null;
		globalColorTable = null;
		localColorTable = null;
	}
	
	/**
	 * Returns null before drawing if the code size is over 11, a dimension is not positive or
	 * there is no colour table. It returns the partly drawn image on an end code, at the end of
	 * the data, on a code past the table, or on a colour index outside the table.
	 */
	private Image decodeImage()
	{
		int imageWidth = this.width;
		int imageHeight = this.height;
		int codeSize = 0;
		int clearCode = 0;
		int endCode = 0;
		int code = 0;
		int available = 0;
		int codeWidth = 0;
		int oldCode = 0;
		int inCode = 0;
		int lastChar = 0;
		int lineY = 0;
		int interlacePass = 0;
		// 4096 entries hold every 12-bit code; each entry's string is its prefix code's string
		// plus its suffix character.
		int[] prefixBuffer = new int[4096];
		int[] suffixBuffer = new int[4096];
		int pixelStack[] = new int[8192];
			
		if(!readBytes(1))
			return null;
		
		codeSize = blockBuffer[0];
		
		if (codeSize > 11 || imageWidth <= 0 || imageHeight <= 0)
			return null;
		
		int[] colorTable=(hasLocalColorTable?this.localColorTable:this.globalColorTable);
		
		if (colorTable == null)
			return null;
		
		Image image = Image.createImage(imageWidth, imageHeight);
		
		Graphics g=image.getGraphics();
		
		// A copy of the table is changed, so later frames that share the table keep the entry.
		if (transparentIndex >= 0 && transparentIndex < colorTable.length){
			int[] copy = new int[colorTable.length];
			System.arraycopy(colorTable, 0, copy, 0, copy.length);
			colorTable = copy;
			colorTable[transparentIndex] = 0xFFFFFF;// white with zero alpha
		}

		// For example, a code size of 8 gives clear code 256, end code 257, first free entry 258
		// and 9-bit codes.
		clearCode = 1 << codeSize;
		endCode = clearCode + 1;
		codeWidth = codeSize + 1;
		available = clearCode + 2;

		oldCode = lastChar = -1;

		// prehash the first level codes
		for (code = 0; code < clearCode; code++)
		{
			suffixBuffer[code] = code;
		}

		int stackTop = 0;

		// initialize the bitstream reader
		resetDecoder();

		lineY=0;
		
		for(int rasterY = 0; rasterY < imageHeight; rasterY++){
			int rasterX = 0;
			while(rasterX < imageWidth){
				// A code's string is pushed on pixelStack last character first and popped from the
				// top, so pixels come out in order.
				if(stackTop==0){
					
					// read next code
					
					code = readBits(codeWidth);

					if(code<0)
						return image;
					
					if ((code > available) || (code == endCode))
						return image;

					if (code == clearCode){
						codeWidth = codeSize + 1;
						available = clearCode + 2;
						oldCode = -1;
						continue;
					}
					
					if (oldCode == -1){// first code after a clear
						
						pixelStack[stackTop++] = suffixBuffer[code];
						
						lastChar = code;
						oldCode = code;
						continue;
					}

					inCode = code;
								
					// This code is not in the table yet. Its string is the previous string plus
					// that string's first character, which lastChar holds.
					if (code == available){
						pixelStack[stackTop++] = lastChar;
						code = oldCode;
					}
								
					// walk the prefix chain
								
					while (code > clearCode){
						pixelStack[stackTop++] = suffixBuffer[code];
						code = prefixBuffer[code];
					}
								
					// After the walk, code is a root, and its value is the first character of this
					// string.
					lastChar = suffixBuffer[code];

					pixelStack[stackTop++] = lastChar;
					// A full table takes no new entry, and the codes go on.
					if (available < 4096){
						prefixBuffer[available] = oldCode;
						suffixBuffer[available] = lastChar;
						available += 1;
					}

					// For example, at width 9, once the next free entry reaches 512 the codes
					// become 10 bits wide; 12 bits is the limit.
					if (available >= (1 << codeWidth) && available < 4096)
						codeWidth += 1;

					oldCode = inCode;
					
				}

				// read color index from buffer
				
				int colorIndex = pixelStack[--stackTop];
				if (colorIndex < 0 || colorIndex >= colorTable.length)
				{
					return image;
				}
				
				// A run starts at drawingStartPixel and covers accumulatedWidth more pixels. For
				// example, colours A A B in a 3-pixel row draw x 0 to 1 in A, then x 2 in B.
				if(rasterX==0){
					accumulatedWidth=0;
					drawingColor=colorTable[colorIndex];
					drawingStartPixel=0;
					
					if(rasterX==imageWidth-1){
						g.setColor(drawingColor);
						g.drawLine(rasterX, lineY, rasterX, lineY);
					}
				}else{
					if(drawingColor!=colorTable[colorIndex]){
						
						g.setColor(drawingColor);
						g.drawLine(drawingStartPixel, lineY, drawingStartPixel+accumulatedWidth, lineY);
						
						accumulatedWidth=0;
						drawingColor=colorTable[colorIndex];
						drawingStartPixel=rasterX;
						
						if(rasterX==imageWidth-1){
							g.setColor(colorTable[colorIndex]);
							g.drawLine(rasterX, lineY, rasterX, lineY);
						}
						
					}else{
						accumulatedWidth++;
						if(rasterX==imageWidth-1){
							g.setColor(drawingColor);
							g.drawLine(drawingStartPixel, lineY, drawingStartPixel+accumulatedWidth, lineY);
						}
					}
				}
				rasterX++;
			}
			
			// For example, with height 10 the rows go 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9.
			if(interlaced){
				lineY += interlaceStep[interlacePass];
				while(lineY >= imageHeight){
					interlacePass++;
					if(interlacePass>3){
						return image;
					}
					lineY = interlaceStart[interlacePass];
				}
			}else{
				lineY++;
			}

		}

		return image;
	}

	/**
	 * Takes bits lowest first, byte by byte, and loads the next sub-block when one runs out. A
	 * zero-size block or the end of the data sets endOfData. For example, with 0x8C buffered,
	 * reading 3 bits gives 4 and leaves 0x11 in 5 bits.
	 */
	private int readBits(int bits)
	{
		while (bitCount < bits)
		{
			if (endOfData)
			{
				return -1;
			}
			else
			{
				if (blockRemaining == 0)
				{
					blockRemaining = readBlockSize();
					bufferIndex = 0;
					if (blockRemaining <= 0)
					{
						endOfData = true;
						break;
					}
				}
				bitBuffer += blockBuffer[bufferIndex] << bitCount;
				bufferIndex++;
				bitCount = bitCount + 8;
				blockRemaining--;
			}
		}
		int ret = ((int) bitBuffer) & ((1 << bits) - 1);
		bitBuffer = bitBuffer >> bits;
		bitCount = bitCount - bits;
		return ret;
	}

	private boolean readHeader()
	{
		if (!readBytes(6))
		{
			return false;
		}

		// Accepts only the GIF87a or GIF89a signature.
		if (!(blockBuffer[0] == 71 && blockBuffer[1] == 73 && blockBuffer[2] == 70 && blockBuffer[3] == 56 && (blockBuffer[4] == 55 || blockBuffer[4] == 57) && blockBuffer[5] == 97))
		{
			return false;
		}

		return true;
	}

	private void resetDecoder()
	{
		bitCount = 0;
		blockRemaining = 0;
		bitBuffer = 0;
		endOfData = false;
		bufferIndex = -1;
	}

	private boolean readScreenDescriptor()
	{
		if (!readBytes(7))
		{
			return false;
		}
		// Bytes 0 to 3, the screen size, are not used. A packed low field N gives 2^(N+1) entries,
		// so N = 7 means 256.
		int packedFields = blockBuffer[4];
		colorTableSize = 2 << (packedFields & 0x07);
		hasGlobalColorTable = hasFlag(packedFields, 0x80);
		globalColorTable = null;
		if (hasGlobalColorTable)
		{
			if (!readColorTable(colorTableSize, true))
			{
				return false;
			}
		}
		return true;
	}

	private boolean readImageDescriptor()
	{
		if (!readBytes(9))
		{
			return false;
		}
		// Bytes 0 to 3, the frame position, are not used; packed bit 0x80 marks a local table and
		// bit 0x40 interlacing.
		width = combineBytes(blockBuffer[4], blockBuffer[5]);
		height = combineBytes(blockBuffer[6], blockBuffer[7]);
		int packedFields = blockBuffer[8];
		hasLocalColorTable = hasFlag(packedFields, 0x80);
		localColorTableSize = 2 << (packedFields & 0x07);
		interlaced = hasFlag(packedFields, 0x40);
		localColorTable = null;
		if (hasLocalColorTable)
		{
			if (!readColorTable(localColorTableSize, false))
			{
				return false;
			}
		}
		return true;
	}
	
	private static final int combineBytes(int low, int high)
	{
		// Little-endian: low 0x40 and high 0x01 give 320.
		return (high << 8) | low;
	}

	private static final boolean hasFlag(int field, int flag)
	{
		if ((field & flag) == flag)
		{
			return true;
		}
		return false;
	}
	
	private boolean readColorTable(int colorTableSize, boolean global)
	{
		int[] colorTable = new int[colorTableSize];
		for (int i = 0; i < colorTableSize; i++)
		{
			if (!readBytes(3))
			{
				return false;
			}
			else
			{
				colorTable[i] = (blockBuffer[0] << 16 | blockBuffer[1] << 8 | blockBuffer[2]) | 0xff000000;
			}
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

	private boolean readExtension()
	{
		if (!readBytes(1))
		{
			return false;
		}
		int label = blockBuffer[0];
		switch (label)
		{
		// Flag bit 0 of the first data byte marks a transparent colour, whose index is the fourth
		// byte. The remaining sub-blocks of any extension are skipped.
		case 0xF9:
			if (readBlockSize() < 0)
			{
				return true;
			}
			if ((blockBuffer[0] & 0x01) != 0)
			{
				transparentIndex = blockBuffer[3];
			}
			else
			{
				transparentIndex = -1;
			}
			break;
		}
		while (readBlockSize() > 0)
		{
		}
		return true;
	}

	/**
	 * Returns the sub-block size, which is 0 for the terminator, and leaves its bytes in
	 * blockBuffer. Returns -1 if the data runs out.
	 */
	private int readBlockSize()
	{
		if (!readBytes(1))
		{
			return -1;
		}
		int size = blockBuffer[0];
		if (size != 0 && !readBytes(size))
		{
			return -1;
		}
		return size;
	}

	private boolean readBytes(int size){
		// Succeeds only if all size bytes are left to read.
		if((dataPosition+size)>dataLength){
			return false;
		}
		for(int i=0;i<size;i++){
			// Java bytes are signed, so -1 becomes 255.
			int value = data[dataPosition+i];
			if (value < 0)
			{
				value += 256;
			}
			blockBuffer[i] = value;
		}
		dataPosition+=size;
		return true;
	}
	
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("cm");
		interlaceStep = new int[] { 8, 8, 4, 2 };
		interlaceStart = new int[] { 0, 4, 2, 1 };
	}
	
	public static void staticSuperCleaningRoutine()
	{
	}
}
