/*
 * Static helpers for a MIDP game, all kept in one final class with shared static state. They
 * decode images, bitmap fonts, strings and sound clips from packed resource bytes, which
 * loadResource places in resData. Text is drawn through AnimatedSprite glyph frames using the
 * font, alphabet and spacing that setFont and loadAlphabet install. An editable text field with
 * multi-tap entry, a blinking cursor and scrolling keeps its state in plain int arrays passed to
 * every call, and it edits through one shared StringBuffer. Animated menus, tiled strips, boxes,
 * RMS records and Players follow the same pattern, so setFont, setLayoutFont, initPlayers or
 * openRecordStore must run before the helpers that read their state.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MidpUtil
{
	public static final Image createBlankImage(int width, int height)
	{
		// The new image is mutable, so callers can draw onto it through getGraphics.
		return Image.createImage(width, height);
	}

	/**
	 * Decodes length bytes starting at offset in data as one encoded image, such as a PNG packed
	 * inside a larger resource.
	 */
	public static final Image createImageFromBytes(byte data[], int offset, int length)
	{
		return Image.createImage(data, offset, length);
	}

	/**
	 * offsets and lengths are parallel arrays, and offsets.length sets how many images are made;
	 * lengths must be at least as long.
	 */
	public static final Image[] createImages(byte data[], int offsets[], int lengths[])
	{
		Image images[] = new Image[offsets.length];
		for (int i = 0; i < offsets.length; i++)
		{
			images[i] = createImageFromBytes(data, offsets[i], lengths[i]);
		}
		return images;
	}

	/**
	 * The first byte at offset is a header and is skipped; the next length-1 bytes become unsigned
	 * ints 0..255. Example: offset 10, length 5 reads data[11..14] into four values. The
	 * createFont helpers pass that header byte to setLayout on its own.
	 */
	public static final int[] readIntTable(byte data[], int offset, int length)
	{
		int values[] = new int[length-1];
		offset += 1;
		for (int i = offset; i <= offset+length-2; i++)
		{
			values[i - offset] = unsignedByte(data[i]);
		}
		return values;
	}

	/**
	 * Skips two header bytes and reads length-2 unsigned values. The loop runs backwards, but each
	 * byte lands at i - offset, so the output keeps file order. Example: offset 10, length 6 gives
	 * values[0..3] from data[12..15].
	 */
	public static final int[] readIntTableReversed(byte data[], int offset, int length)
	{
		int values[] = new int[length-2];
		offset+=2;
		for (int i = offset+length-3; i >= offset; i--)
		{
			values[i - offset] = unsignedByte(data[i]);
		}
		return values;
	}

	/**
	 * Draws with anchor 0 after shifting x and y itself, so anchor bits act the same on every
	 * device. Example: a 20x10 image with HCENTER|VCENTER at (50,50) lands at (40,45). With
	 * setClip true the clip is replaced, not intersected, so any earlier clip is lost.
	 */
	public static final void drawImageAnchored(Graphics g, Image img, int x, int y, int anchor, boolean setClip)
	{
		int width = img.getWidth();
		int height = img.getHeight();
		if((anchor & Graphics.RIGHT) != 0)
		{
			x -= width;
		}
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= (width >> 1);
		}
		if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= (height >> 1);
		}
		if(setClip)
		{
			g.setClip(x, y, width, height);
		}
		g.drawImage(img, x, y, 0);
	}

	/**
	 * Shows a width x height window of src whose top-left is (xSrc,ySrc) by drawing the whole
	 * image shifted left and up by that amount. The cropping comes only from the clip, so setClip
	 * must be true unless the caller has already clipped. Example: the fourth 16-px frame of a
	 * strip uses xSrc 48 and draws the image at x-48.
	 */
	public static final void drawImageRegionAnchored(Graphics g, Image src, int x, int y, int width, int height, int xSrc, int ySrc, int anchor, boolean setClip)
	{
		if((anchor & Graphics.RIGHT) != 0)
		{
			x -= width;
		}
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= (width >> 1);
		}
		if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= (height >> 1);
		}
		if(setClip)
		{
			g.setClip(x, y, width, height);
		}
		g.drawImage(src, x - xSrc, y - ySrc, 0);
	}

	/**
	 * A section is skipped when its offset or size is -1, so a sprite can have a frame sequence, a
	 * width table, both or neither.
	 */
	public static final AnimatedSprite createSpriteFromImage(Image img, byte data[], int layoutOffset, int layoutSize, int sequenceOffset, int sequenceSize)
	{
		AnimatedSprite sprite = new AnimatedSprite();
		sprite.setImage(img);
		if (sequenceOffset != -1 && sequenceSize != -1)
		{
			// The sequence table comes from readIntTableReversed, and its two header bytes go to
			// setSequence in the order second byte, then first byte.
			sprite.setSequence
			(
				readIntTableReversed(data, sequenceOffset, sequenceSize),
				data[sequenceOffset+1], data[sequenceOffset]
			);
		}
		if (layoutOffset != -1 && layoutSize != -1)
		{
			// The width table comes from readIntTable, and its single header byte is passed to
			// setLayout.
			sprite.setLayout
			(
				readIntTable(data, layoutOffset, layoutSize), 
				data[layoutOffset]
			);
		}
		return sprite;
	}

	/**
	 * Same decoding as createSpriteFromImage, but the sprite takes its frames from several images.
	 */
	public static final AnimatedSprite createSpriteFromImages(Image imgs[], byte data[], int layoutOffset, int layoutSize, int sequenceOffset, int sequenceSize)
	{
		AnimatedSprite sprite = new AnimatedSprite();
		sprite.setImages(imgs);
		if (sequenceOffset != -1 && sequenceSize != -1)
		{
			sprite.setSequence
			(
				readIntTableReversed(data, sequenceOffset, sequenceSize),
				data[sequenceOffset+1], data[sequenceOffset]
			);
		}
		if (layoutOffset != -1 && layoutSize != -1)
		{
			sprite.setLayout
			(
				readIntTable(data, layoutOffset, layoutSize), 
				data[layoutOffset]
			);
		}
		return sprite;
	}

	/**
	 * Decodes every image first with createImages, then builds the sprite from the same data array.
	 */
	public static final AnimatedSprite createSpriteFromBytes(byte data[], int offsets[], int lengths[], int layoutOffset, int layoutSize, int sequenceOffset, int sequenceSize)
	{
		return createSpriteFromImages
		(
			createImages(data, offsets, lengths), data, 
			layoutOffset, layoutSize, 
			sequenceOffset, sequenceSize
		);
	}

	/**
	 * Builds a single-image sprite and then sets sequenceMode; drawFrame uses sequenceMode to choose
	 * between frameIndex and currentFrame.
	 */
	public static final AnimatedSprite createSpriteFromRegion(byte data[], int imgOffset, int imgSize, int layoutOffset, int layoutSize, int sequenceOffset, int sequenceSize, int sequenceMode)
	{
		AnimatedSprite sprite = createSpriteFromImage
		(
			createImageFromBytes(data, imgOffset, imgSize), data, 
			layoutOffset, layoutSize, 
			sequenceOffset, sequenceSize
		);
		sprite.sequenceMode = sequenceMode;
		return sprite;
	}

	/**
	 * Reads the bytes between offsets[index] and offsets[index+1] as chars 0..255, so index+1 must
	 * be a valid entry.
	 */
	public static final char[] readCharSequence(byte data[], int offsets[], int index)
	{
		char string[] = new char[offsets[index+1]-offsets[index]];
		for (int i = 0; i < string.length; i++)
		{
			string[i] = byteToChar(data[offsets[index + 0] + i]);
		}
		return string;
	}

	/**
	 * The last string has no end offset and runs to the end of data.
	 */
	public static final char[] readLastCharSequence(byte data[], int offsets[])
	{
		char string[] = new char[data.length-offsets[offsets.length-1]];
		for (int i = 0; i < string.length; i++)
		{
			string[i] = byteToChar(data[offsets[offsets.length-1] + i]);
		}
		return string;
	}

	/**
	 * offsets must ascend. Example: offsets {0,3,7} over 10 bytes give strings of length 3, 4 and
	 * 3; the last comes from readLastCharSequence.
	 */
	public static final char[][] readCharSequences(byte data[], int offsets[])
	{
		char strings[][] = new char[offsets.length][];
		for (int i = 0; i < offsets.length-1; i++)
		{
			strings[i] = readCharSequence(data, offsets, i);
		}
		strings[offsets.length-1] = readLastCharSequence(data, offsets);
		return strings;
	}

	/**
	 * Shared buffer that loadResource fills and the decoding helpers read; loadPlayers swaps it
	 * out for a moment and then puts it back.
	 */
	public static byte[] resData;

	/**
	 * resData is allocated at length before reading, so it keeps that size whatever the stream
	 * returns. Any exception is caught and dropped. A missing resource gives a null stream and
	 * leaves resData all zero; extra bytes past length stop the copy, keeping only the first
	 * length.
	 */
	public static final void loadResourceByteByByte(String name, int length)
	{
		resData = new byte[length];
		try
		{
			// The lookup goes through String.class, so a name without a leading '/' would resolve
			// inside the java.lang package.
			InputStream in = "".getClass().getResourceAsStream(name);
			int i = 0;
			int read;
			while ((read = in.read()) != -1)
			{
				resData[i] = (byte) read;
				i++;
			}
			in.close();
			System.gc();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Fills resData with a single read call, while loadResourceByteByByte loops until end of
	 * stream; exceptions are dropped in the same way.
	 */
	public static final void loadResource(String name, int length)
	{
		resData = new byte[length];
		try
		{
			InputStream in = "".getClass().getResourceAsStream(name);
			in.read(resData);
			in.close();
			System.gc();
		} catch (Exception e)
		{
		}
	}

	/**
	 * Fills from (0,0), for clearing the screen or a buffer image.
	 */
	public static final void fillRectAtOrigin(Graphics g, int color, int width, int height, boolean setClip)
	{
		fillRect(g, color, 0, 0, width, height, setClip);
	}

	/**
	 * The clip is set before drawing so the fill cannot spill outside the rectangle.
	 */
	public static final void fillRect(Graphics g, int color, int x, int y, int width, int height, boolean setClip)
	{
		if(setClip)
		{
			g.setClip(x, y, width, height);
		}
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	/**
	 * Graphics.drawRect covers width+1 by height+1 pixels, so the clip is one pixel larger in each
	 * direction to keep the right and bottom edges.
	 */
	public static final void drawRect(Graphics g, int color, int x, int y, int width, int height, boolean setClip)
	{
		if(setClip)
		{
			g.setClip(x, y, width + 1, height + 1);
		}
		g.setColor(color);
		g.drawRect(x, y, width, height);
	}

	/**
	 * Multiplies base into 1 power times; a zero or negative power gives 1, and large results
	 * overflow int with no check. Example: power(10,3) is 1000.
	 */
	public static final int power(int base, int power)
	{
		if(power == 0)
		{
			return 1;
		}
		int result = 1;
		for(int i = 0; i < power; i++)
		{
			result *= base;
		}
		return result;
	}

	// --- Conversion Helpers ---

	public static final int readUnsignedShort(byte data[], int offset)
	{
		// Reads two bytes little-endian. Example: bytes 0x34, 0x12 give 0x1234, which is 4660.
		return (data[offset] & 0xff) + ((data[offset+1] & 0xff)<<8);
	}

	/**
	 * Stores the low byte first, matching readUnsignedShort; only the low 16 bits of value are
	 * kept, so 70000 is stored as 4464.
	 */
	public static final void writeUnsignedShort(byte data[], int offset, int value)
	{
		data[offset+1] = (byte)((value >>> 8) & 0xff);
		data[offset+0] = (byte)((value >>> 0) & 0xff);
	}

	/**
	 * Masks with 0xff so negative bytes become 128..255; for example (byte)-1 becomes 255.
	 */
	public static final int unsignedByte(byte value)
	{
		return value & 0xff;
	}

	/**
	 * In alphabet mode digits are glyph codes starting at alphabetOffset rather than at '0'.
	 */
	public static final int digitValue(char digit, boolean alphabet)
	{
		if(alphabet)
		{
			return digit - alphabetOffset;
		} else
		{
			return digit - '0';
		}
	}

	public static final char intToChar(int value)
	{
		return (char)value;
	}

	/**
	 * Maps each byte to char 0..255 with no charset decoding.
	 */
	public static final char byteToChar(byte value)
	{
		return (char)unsignedByte(value);
	}

	public static final char[] bytesToChars(byte array[])
	{
		char chars[] = new char[array.length];
		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)unsignedByte(array[i]);
		}
		return chars;
	}

	/**
	 * Keeps only the low 8 bits; for example char 321 becomes byte 65.
	 */
	public static final byte charToByte(char value)
	{
		return (byte)value;
	}

	/**
	 * Copies the first length chars, truncating each to 8 bits; length must not exceed
	 * array.length.
	 */
	public static final byte[] charsToBytes(char array[], int length)
	{
		byte bytes[] = new byte[length];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte)array[i];
		}
		return bytes;
	}

	public static final int parseNumber(char digits[], int numDigits, boolean alphabet)
	{
		// Reads digits most significant first, multiplying digit k by 10 to the power
		// (numDigits-1-k). Example: '3','0','5' gives 3*100+0*10+5 = 305. There is no sign
		// handling and no overflow check.
		int sum = 0;
		int i;
		for (i = numDigits - 1; i >= 0; i--)
		{
			sum += digitValue(digits[numDigits - i - 1], alphabet)*power(10, i);
		}
		return sum;
	}

	/**
	 * Uses the shared textBuffer, so any text built there with appendString and similar calls is
	 * cleared.
	 */
	public static final char[] formatNumber(int number, boolean alphabet)
	{
		clearBuffer();
		appendInt(number);
		// syncBuffer is called directly because syncBuffers may be false, and the next step reads
		// charBuffer.
		syncBuffer();
		char digits[];
		if (alphabet)
		{
			// getBufferChars returns a copy, so the remapping below does not touch the shared
			// buffer.
			digits = getBufferChars();
			for (int i = 0; i < digits.length; i++)
			{
				// Each '0'..'9' becomes alphabetOffset plus its digit value. Example: 42 with
				// alphabetOffset 100 gives chars 104 and 102; a minus sign becomes
				// alphabetOffset-3.
				digits[i] = (char)(alphabetOffset + digitValue(digits[i], false));
			}
			return digits;
		} else
		{
			digits = getBufferChars();
			return digits;
		}

	}

	/**
	 * Turns a single-bit key mask into its bit position for 1 through 0x200; any other value,
	 * including a mask with two bits set such as 3, gives -1, which typeKey takes as "not a
	 * text key".
	 */
	public static final int digitKeyIndex(int keyFlag)
	{
		int index = -1;
		switch (keyFlag)
		{
		// 1
		case 0x1:
			index = 0;
			break;
		// 2	
		case 0x2:
			index = 1;
			break;
		// 4
		case 0x4:
			index = 2;
			break;
		// 8
		case 0x8:
			index = 3;
			break;
		// 16
		case 0x10:
			index = 4;
			break;
		// 32
		case 0x20:
			index = 5;
			break;
		// 64
		case 0x40:
			index = 6;
			break;
		// 128
		case 0x80:
			index = 7;
			break;
		case 0x100:
			index = 8;
			break;
		case 0x200:
			index = 9;
			break;
		}
		return index;
	}

	/**
	 * Multi-tap tables: row k holds the chars cycled by the key whose bit index is k.
	 * splitIntoLines fills it, and getVisibleChar reads it when layout[23] is 0.
	 */
	public static char[][] textLines = null;
	/**
	 * Second set of multi-tap rows, used when layout[23] is nonzero.
	 */
	public static char[][] altTextLines = null;
	private static int lines = 0;
	private static long lastTime = 0L;
	private static int counter = 0;

	/**
	 * Cuts data[offset .. offset+length) into lines ending at separator and stores up to 10 of
	 * them in textLines or altTextLines, replacing the whole table. Lines past the tenth are
	 * counted but dropped, and unused rows stay null. Each line holds at most 100 chars, and the
	 * range must end with a separator because the inner loop reads until it finds one.
	 */
	public static final void splitIntoLines(byte data[], int offset, int length, char separator, boolean alt)
	{
		try
		{
			int i = 0;
			int pos = 0;
			if (!alt)
			{
				textLines = new char[10][];
			} else
			{
				altTextLines = new char[10][];
			}
			int lineCount = 0;
			char buffer[] = new char[100];
			int bufferSize = 0;
			// The for loop's pos++ steps over the separator that ended the previous line.
			for (pos = offset; pos < offset + length; pos++)
			{
				bufferSize = 0;
				while (unsignedByte(data[pos]) != separator)
				{
					buffer[bufferSize] = byteToChar(data[pos]);
					bufferSize++;
					pos++;
				}
				if (lineCount < 10)
				{
					if (!alt)
					{
						textLines[lineCount] = new char[bufferSize];
						for (i = 0; i < textLines[lineCount].length; i++)
						{
							textLines[lineCount][i] = buffer[i];
						}
					} else
					{
						altTextLines[lineCount] = new char[bufferSize];
						for (i = 0; i < altTextLines[lineCount].length; i++)
						{
							altTextLines[lineCount][i] = buffer[i];
						}
					}
				}
				lineCount++;
			}
			buffer = null;
			System.gc();
		} catch (Exception e)
		{
			System.err.println("FUCK IT EXCEPTION:"+e.toString());
		}
	}

	/**
	 * sequenceMode 0 selects a raw frame with frameIndex; any other value selects a sequence step
	 * with currentFrame.
	 */
	public static final void drawFrame(Graphics g, int x, int y, AnimatedSprite sprite, int index)
	{
		if (sprite.sequenceMode == 0)
		{
			sprite.frameIndex = index;
		} else
		{
			sprite.currentFrame = index;
		}
		sprite.paintAt(g, x, y);
	}

	/**
	 * Passes half the frame size as the offset, so the caption is centered on the frame. Example:
	 * a 40x20 frame drawn at (10,10) with anchor 0 centers the text at (30,20).
	 */
	public static final void drawCharsAligned(Graphics g, AnimatedSprite sprite, int x, int y, int index, char msg[], int length)
	{
		drawCharsWithAnchor(g, sprite, x, y, index, msg, length, Graphics.HCENTER | Graphics.VCENTER, sprite.frameWidth >> 1, sprite.frameHeight >> 1);
	}

	/**
	 * Draws a frame of sprite as a background, then draws msg with the shared default font. xOffset
	 * and yOffset repeat the sprite's own anchor shift so the text follows the frame, and
	 * offsetX/offsetY then place it inside the frame.
	 */
	public static final void drawCharsWithAnchor(Graphics g, AnimatedSprite sprite, int x, int y, int index, char msg[], int length, int anchor, int offsetX, int offsetY)
	{
		int xOffset = 0;
		int yOffset = 0;
		if((sprite.anchor & Graphics.RIGHT) != 0)
		{
			xOffset -= sprite.frameWidth;
		}
		if((sprite.anchor & Graphics.HCENTER) != 0)
		{
			xOffset -= sprite.frameWidth >> 1;
		}
		if((sprite.anchor & Graphics.BOTTOM) != 0)
		{
			yOffset -= sprite.frameHeight;
		}
		if((sprite.anchor & Graphics.VCENTER) != 0)
		{
			yOffset -= sprite.frameHeight >> 1;
		}
		MidpUtil.drawFrame(g, x, y, sprite, index);
		MidpUtil.drawCharsDefault(g, x + xOffset + offsetX, y + yOffset + offsetY, msg, length, anchor);
	}

	/**
	 * Unlike createSpriteFromImage, this reads the layout table with readIntTable and passes its
	 * first byte to setLayout; no sequence is set.
	 */
	public static final AnimatedSprite createFontFromRegion(byte data[], int imgOffset, int imgSize, int layoutOffset, int layoutSize)
	{
		int layout[] = readIntTable(data, layoutOffset, layoutSize);
		AnimatedSprite font = new AnimatedSprite();
		font.setImage(createImageFromBytes(data, imgOffset, imgSize));
		font.setLayout(layout, data[layoutOffset]);
		return font;
	}

	/**
	 * String drawing maps chars through the fixed character classes (getCharIndex with false),
	 * while the char[] helpers use the loaded alphabet. The anchor is resolved here by measuring
	 * the string, and each glyph is then painted with anchor 0. ignoreChar is not painted but
	 * still takes up its width.
	 */
	public static final void drawString(Graphics g, AnimatedSprite font, int x, int y, String text, int anchor, int spacing)
	{
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= MidpUtil.getStringWidth(font, text, spacing) >> 1;
		}
		if((anchor & Graphics.RIGHT) != 0)
		{
			x -= MidpUtil.getStringWidth(font, text, spacing);
		}
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= font.frameHeight >> 1;
		}
		if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= font.frameHeight;
		}
		int drawX = x;
		for (int i = 0; i < text.length(); i++)
		{
			font.currentFrame = getCharIndex(text.charAt(i), false);
			if (text.charAt(i) != ignoreChar)
			{
				font.paintAnchored(g, drawX, y, 0);
			}
			drawX += getCharWidth(font, text.charAt(i), false) + spacing;
		}
	}

	/**
	 * Like drawString but paints only indices from through to, inclusive; to must be below
	 * text.length().
	 */
	public static final void drawStringRange(Graphics g, AnimatedSprite font, int x, int y, String text, int from, int to, int anchor, int spacing)
	{
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= MidpUtil.getStringWidth(font, text, spacing) >> 1;
		}
		if((anchor & Graphics.RIGHT) != 0)
		{
			x -= MidpUtil.getStringWidth(font, text, spacing);
		}
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= font.frameHeight >> 1;
		}
		if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= font.frameHeight;
		}
		int drawX = x;
		for (int i = from; i <= to; i++)
		{
			font.currentFrame = getCharIndex(text.charAt(i), false);
			if (text.charAt(i) != ignoreChar)
			{
				font.paintAnchored(g, drawX, y, 0);
			}
			drawX += getCharWidth(font, text.charAt(i), false) + spacing;
		}
	}

	/**
	 * length is the number of chars drawn from msg. Glyphs are looked up in the alphabet, and
	 * widths come from the two-argument getCharWidth, which also uses the alphabet.
	 */
	public static final void drawChars(Graphics g, AnimatedSprite font, int x, int y, char msg[], int length, int anchor, int spacing)
	{
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= getCharsWidth(font, msg, length, spacing) >> 1;
		}
		if((anchor & Graphics.RIGHT) != 0)
		{
			x -= getCharsWidth(font, msg, length, spacing);
		}
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= font.frameHeight >> 1;
		}
		if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= font.frameHeight;
		}
		int drawX = x;
		for (int i = 0; i < length; i++)
		{
			font.currentFrame = getCharIndex(msg[i], true);
			if (msg[i] != ignoreChar)
			{
				font.paintAnchored(g, drawX, y, 0);
			}
			drawX += getCharWidth(font, msg[i]) + spacing;
		}
	}

	/**
	 * Draws msg[from..to] inclusive with alphabet lookup; anchoring measures the same range with
	 * getCharsWidthRange.
	 */
	public static final void drawCharsRange(Graphics g, AnimatedSprite font, int x, int y, char msg[], int from, int to, int anchor, int spacing)
	{
		if((anchor & Graphics.HCENTER) != 0)
		{
			x -= getCharsWidthRange(font, msg, from, to, spacing) >> 1;
		}
		if((anchor & Graphics.RIGHT) != 0)
		{
			x -= getCharsWidthRange(font, msg, from, to, spacing);
		}
		if((anchor & Graphics.VCENTER) != 0)
		{
			y -= font.frameHeight >> 1;
		}
		if((anchor & Graphics.BOTTOM) != 0)
		{
			y -= font.frameHeight;
		}
		int drawX = x;
		for (int i = from; i <= to; i++)
		{
			font.currentFrame = getCharIndex(msg[i], true);
			if (msg[i] != ignoreChar)
			{
				font.paintAnchored(g, drawX, y, 0);
			}
			drawX += getCharWidth(font, msg[i]) + spacing;
		}
	}

	/**
	 * Uses the shared font and letterSpacing installed by setFont.
	 */
	public static final void drawTextDefault(Graphics g, int x, int y, String text, int anchor)
	{
		drawString(g, font, x, y, text, anchor, letterSpacing);
	}

	/**
	 * fitStringCount returns the last index that fits, which becomes the inclusive end of the
	 * range drawn; a result of -1 draws nothing.
	 */
	public static final void drawTextFitted(Graphics g, int x, int y, String text, int anchor, int maxWidth)
	{
		int to = fitStringCount(font, text, letterSpacing, maxWidth);
		drawStringRange(g, font, x, y, text, 0, to, anchor, letterSpacing);
	}

	public static final void drawCharsFitted(Graphics g, int x, int y, char text[], int length, int anchor, int maxWidth)
	{
		int to = fitCharCount(font, text, length, letterSpacing, maxWidth);
		drawCharsRange(g, font, x, y, text, 0, to, anchor, letterSpacing);
	}

	/**
	 * Shortcut through drawChars with the shared font and letterSpacing; setFont must have run
	 * first.
	 */
	public static final void drawCharsDefault(Graphics g, int x, int y, char msg[], int length, int anchor)
	{
		drawChars(g, font, x, y, msg, length, anchor, letterSpacing);
	}

	// --- Text Layout Helpers ---

	public static int letterSpacing = 1;
	/**
	 * Glyph order for alphabet lookups: a char's position here is its frame index. loadAlphabet
	 * fills it.
	 */
	public static char alphabet[] = null;
	/**
	 * First glyph code used for digits in alphabet mode; see digitValue, formatNumber and
	 * getVisibleChar.
	 */
	public static int alphabetOffset = 0;

	/**
	 * Returns state for a marquee that scrolls one char at a time and pauses at each end. The
	 * counters start at their delays, and start begins at 1, so the first call to advanceScroll
	 * counts down a step rather than a pause.
	 */
	public static final int[] createMarquee(int pauseDelay, int stepDelay, int maxWidth)
	{
		int marquee[] = new int[9]; // visibleCount, direction, start, lastIndex, pauseDelay,
		// pauseCounter, stepDelay, stepCounter, maxWidth
		marquee[0] = 0;
		marquee[1] = 0;
		marquee[2] = 0x1;
		marquee[3] = 0x0;
		marquee[4] = pauseDelay;
		marquee[5] = pauseDelay;
		marquee[6] = stepDelay;
		marquee[7] = stepDelay;
		marquee[8] = maxWidth;
		return marquee;
	}

	/**
	 * Resets the marquee for new text: direction forward, start 1, counters reloaded. The visible
	 * count becomes the last index that fits in marquee[8].
	 */
	public static final void setMarqueeChars(int marquee[], char text[])
	{
		if (text == null || marquee == null)
		{
			return;
		}
		marquee[1] = 0;
		marquee[2] = 1;
		marquee[5] = marquee[4];
		marquee[7] = marquee[6];
		marquee[0] = fitCharCount(font, text, text.length, letterSpacing, marquee[8]);
		marquee[3] = text.length - 1;
	}

	/**
	 * String version of setMarqueeChars; it uses class-based widths through fitStringCount.
	 */
	public static final void setMarqueeString(int marquee[], String text)
	{
		if (text == null || marquee == null)
		{
			return;
		}
		marquee[1] = 0;
		marquee[2] = 1;
		marquee[5] = marquee[4];
		marquee[7] = marquee[6];
		marquee[0] = fitStringCount(font, text, letterSpacing, marquee[8]);
		marquee[3] = text.length() - 1;
	}

	/**
	 * Called once per frame. While the window is away from both ends, the step counter counts down
	 * and start moves by one, returning true. At an end, the pause counter counts down, then the
	 * direction flips and start takes one step back into the middle. Example: last index 9,
	 * visible 5: start goes 1,2,3,4, pauses, goes back down 3..0, pauses, then moves forward
	 * again.
	 */
	public static final boolean advanceScroll(int marquee[])
	{
		if ((marquee[2] + marquee[0]) < marquee[3] && marquee[2] != 0)
		{
			marquee[7] -= 1;
			if (marquee[7] <= 0)
			{
				marquee[7] = marquee[6];
				if (marquee[1] == 0)
				{
					marquee[2] += 1;
				} else
				{
					marquee[2] -= 1;
				}
				// Only step moves return true; the move made when a pause ends returns false.
				return true;
			}
			return false;
		} else
		{
			marquee[5] -= 1;
			if (marquee[5] <= 0)
			{
				marquee[5] = marquee[4];
				if (marquee[1] == 0)
				{
					marquee[1] = 1;
				} else
				{
					marquee[1] = 0;
				}
				if (marquee[1] == 0)
				{
					marquee[2]++;
				} else
				{
					marquee[2]--;
				}
			}
		}
		return false;
	}

	/**
	 * Scrolls only when the text is longer than the visible count plus one; shorter text is drawn
	 * whole.
	 */
	public static final void drawScrolledChars(Graphics g, int x, int y, char text[], int marquee[], int anchor)
	{
		if ((text.length - 1) > marquee[0])
		{
			drawCharsRange(g, x, y, text, marquee[2], (marquee[2] + marquee[0]), anchor);
		} else
		{
			drawCharsDefault(g, x, y, text, text.length, anchor);
		}
	}

	/**
	 * Draws chars start through start+visible, the window kept by advanceScroll.
	 */
	public static final void drawScrolledString(Graphics g, int x, int y, String text, int marquee[], int anchor)
	{
		if ((text.length() - 1) > marquee[0])
		{
			drawStringRange(g, font, x, y, text, marquee[2], (marquee[2] + marquee[0]), anchor, letterSpacing);
		} else
		{
			drawTextDefault(g, x, y, text, anchor);
		}
	}

	public static final void drawCharsRange(Graphics g, int x, int y, char msg[], int from, int to, int anchor)
	{
		drawCharsRange(g, font, x, y, msg, from, to, anchor, letterSpacing);
	}

	// Returns the width of the given character, looked up in the alphabet.
	public static final int getCharWidth(AnimatedSprite font, char c)
	{
		// layoutMode decides where a width is kept: mode 0 stores four ints per frame with width at
		// +2, modes 1 and 2 use a fixed frameWidth, mode 3 stores two ints with width at +1, and
		// any other mode gives 0. Example: frame 5 in mode 0 reads frameCoords[22].
		if (font.layoutMode == 0)
		{
			return font.frameCoords[(getCharIndex(c, true) << 2) + 2];
		} else if (font.layoutMode == 1 || font.layoutMode == 2)
		{
			return font.frameWidth;
		} else if (font.layoutMode == 3)
		{
			return font.frameCoords[(getCharIndex(c, true) << 1) + 1];
		} else
		{
			return 0;
		}
	}

	// Returns the width of the given character.

	public static final int getCharWidth(AnimatedSprite font, char c, boolean alphabet)
	{
		// Same table layout as the other overload, but the caller chooses between alphabet and
		// class-based index lookup.
		if (font.layoutMode == 0)
		{
			return font.frameCoords[(getCharIndex(c, alphabet) << 2) + 2];
		} else if (font.layoutMode == 1 || font.layoutMode == 2)
		{
			return font.frameWidth;
		} else if (font.layoutMode == 3)
		{
			return font.frameCoords[(getCharIndex(c, alphabet) << 1) + 1];
		} else
		{
			return 0;
		}
	}

	// Returns the width of a string.
	public static final int getStringWidth(AnimatedSprite font, String msg, int spacing)
	{
		// Each char adds its width plus spacing, so the total includes a trailing spacing after
		// the last char. Example: widths 5 and 6 with spacing 1 give 13.
		if (font.layoutMode == 0)
		{
			int width = 0;
			for (int i = 0; i < msg.length(); i++)
			{
				width += font.frameCoords[(getCharIndex(msg.charAt(i), false) << 2) + 2] + spacing;
			}
			return width;
		} else if (font.layoutMode == 1 || font.layoutMode == 2)
		{
			int width = 0;
			for (int i = 0; i < msg.length(); i++)
			{
				width += font.frameWidth + spacing;
			}
			return width;
		} else if (font.layoutMode == 3)
		{
			int width = 0;
			for (int i = 0; i < msg.length(); i++)
			{
				width += font.frameCoords[(getCharIndex(msg.charAt(i), false) << 1) + 1]
						+ spacing;
			}
			return width;
		} else
		{
			return 0;
		}
	}

	// Returns the index of the last character that fits in maxWidth.
	public static final int fitCharCount(AnimatedSprite font, char src[], int maxLength, int spacing, int maxWidth)
	{
		// Adds width plus spacing per char until maxWidth is reached. If the last char pushed past
		// maxWidth it is dropped (i-2); if the total lands on maxWidth exactly it is kept (i-1).
		// Example: 7 px per char and maxWidth 20 gives 21 after three chars, so 1 is returned.
		// Empty text or maxWidth <= 0 gives -1.
		int width = 0;
		int i = 0;
		while (width < maxWidth && i < maxLength)
		{
			width += getCharWidth(font, src[i]) + spacing;
			i++;
		}
		if (width > maxWidth)
		{
			return i - 2;
		} else
		{
			return i - 1;
		}
	}

	// Returns the index of the last character that fits in maxWidth.
	public static final int fitStringCount(AnimatedSprite font, String src, int spacing, int maxWidth)
	{
		// Same rule as fitCharCount, but with class-based lookup on a String.
		int width = 0;
		int i = 0;
		while (width < maxWidth && i < src.length())
		{
			width += getCharWidth(font, src.charAt(i), false) + spacing;
			i++;
		}
		if (width > maxWidth)
		{
			return i - 2;
		} else
		{
			return i - 1;
		}
	}

	// Returns the width of a string.
	public static final int getCharsWidth(AnimatedSprite font, char msg[], int length, int spacing)
	{
		// Measures the first length chars with alphabet lookup, trailing spacing included.
		if (font.layoutMode == 0)
		{
			int width = 0;
			for (int i = 0; i < length; i++)
			{
				width += font.frameCoords[(getCharIndex(msg[i], true) << 2) + 2] + spacing;
			}
			return width;
		} else if (font.layoutMode == 1 || font.layoutMode == 2)
		{
			int width = 0;
			for (int i = 0; i < length; i++)
			{
				width += font.frameWidth + spacing;
			}
			return width;
		} else if (font.layoutMode == 3)
		{
			int width = 0;
			for (int i = 0; i < length; i++)
			{
				width += font.frameCoords[(getCharIndex(msg[i], true) << 1) + 1] + spacing;
			}
			return width;
		} else
		{
			return 0;
		}
	}

	// Returns the width of a string.
	public static final int getCharsWidthRange(AnimatedSprite font, char msg[], int from, int to, int spacing)
	{
		// Inclusive range from..to; an empty range (to < from) gives 0.
		if (font.layoutMode == 0)
		{
			int width = 0;
			for (int i = from; i <= to; i++)
			{
				width += font.frameCoords[(getCharIndex(msg[i], true) << 2) + 2] + spacing;
			}
			return width;
		} else if (font.layoutMode == 1 || font.layoutMode == 2)
		{
			int width = 0;
			for (int i = from; i <= to; i++)
			{
				width += font.frameWidth + spacing;
			}
			return width;
		} else if (font.layoutMode == 3)
		{
			int width = 0;
			for (int i = from; i <= to; i++)
			{
				width += font.frameCoords[(getCharIndex(msg[i], true) << 1) + 1] + spacing;
			}
			return width;
		} else
		{
			return 0;
		}
	}

	// Translates a character to its corresponding index in an AnimatedSprite.
	public static final int getCharIndex(char c, boolean useAlphabet)
	{
		// In class mode, each class is a run of frames starting at its entry in charClassOffsets.
		// With the default offsets, 'Z' gives 28+25 = 53 and '7' gives 57+7 = 64; a symbol gets
		// its position in symbolChars plus charClassOffsets[3], and a char with no match gets
		// charClassOffsets[4].
		if (!useAlphabet)
		{
			if (c == ' ')
			{
				return charClassOffsets[5];
			} else if (c >= 'a' && c <= 'z')
			{
				return c + charClassOffsets[0] - 'a';
			} else if (c >= 'A' && c <= 'Z')
			{
				return c + charClassOffsets[1] - 'A';
			} else if (c >= '0' && c <= '9')
			{
				return c + charClassOffsets[2] - '0';
			} else
			{
				// Linear search; when a char appears more than once in symbolChars, the first
				// match wins.
				for (int i = 0; i < symbolChars.length; i++)
				{
					if (c == symbolChars[i])
					{
						return i + charClassOffsets[3];
					}
				}
				return charClassOffsets[4];
			}
		} else
		{
			// Alphabet mode gives the char's position in alphabet. A missing alphabet or an
			// unknown char gives 0, the same as alphabet[0].
			if (alphabet != null)
			{
				for (int i = 0; i < alphabet.length; i++)
				{
					if (c == alphabet[i])
					{
						return i;
					}
				}
			}
			return 0;
		}
	}

	/**
	 * setFont replaces this array, and getCharIndex adds each entry to a char's offset within its
	 * class.
	 */
	public static int charClassOffsets[] = { 0, 28, 57, 67, 80, 84 }; // lowercase, uppercase,
																		// digits, symbols,
																		// fallback,
																		// space
	public static char symbolChars[] = { '.', ',', ':', ';', '/', '\\', '(', ')',
		'[', ']', '<', '>', '-', '+', '=', '*', '_', '%', '?', '#', '$', '?',
		'?', '!', '?', '@', '~'};

	/**
	 * Shared font for every helper without a font parameter; it must be set through setFont before
	 * those run.
	 */
	public static AnimatedSprite font = null;

	/**
	 * Replaces the alphabet with length bytes read as chars 0..255.
	 */
	public static final void loadAlphabet(byte data[], int offset, int length)
	{
		alphabet = new char[length];
		for (int i = offset; i < offset + length; i++)
		{
			alphabet[i - offset] = byteToChar(data[i]);
		}
	}

	/**
	 * Installs the shared font and its character mapping in one call. The arrays are kept by
	 * reference, so later changes to them by the caller affect lookups.
	 */
	public static final void setFont(AnimatedSprite font, int charClassOffsets[], char symbolChars[], int letterSpacing, int alphabetOffset, int ignoreChar)
	{
		MidpUtil.font = font;
		MidpUtil.charClassOffsets = charClassOffsets;
		MidpUtil.symbolChars = symbolChars;
		MidpUtil.letterSpacing = letterSpacing;
		MidpUtil.alphabetOffset = alphabetOffset;
		MidpUtil.ignoreChar = ignoreChar;
	}

	// --- Character Buffer Manipulation Helpers ---

	public static int ignoreChar = 0;
	/**
	 * Working text for the editing helpers; charBuffer mirrors it after each syncBuffer.
	 */
	private static StringBuffer textBuffer = new StringBuffer();
	/**
	 * Public mirror of textBuffer. Only its first bufferLength chars are meaningful, and it may be
	 * a caller's array while setCharBuffer is in effect.
	 */
	public static char charBuffer[] = new char[100];
	/**
	 * Keeps the original 100-char array so resetCharBuffer can swap it back after an editing call
	 * has borrowed a caller's array.
	 */
	private static char defaultCharBuffer[] = charBuffer;
	public static int bufferLength = 0;
	/**
	 * When true, every mutator copies textBuffer into charBuffer at once. Batch edits switch it
	 * off, call syncBuffer once at the end, and then restore the old value.
	 */
	public static boolean syncBuffers = true;

	public static final void appendString(String text)
	{
		textBuffer.append(text);
		if (syncBuffers)
		{
			syncBuffer();
		}
	}

	public static final void appendChar(char c)
	{
		textBuffer.append(c);
		if (syncBuffers)
		{
			syncBuffer();
		}
	}

	/**
	 * Returns a new array one longer with c at the end; the input array is not changed.
	 */
	public static final char[] withAppendedChar(char buffer[], char c)
	{
		char newBuffer[] = new char[buffer.length + 1];
		System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
		newBuffer[buffer.length] = c;
		buffer = null;
		return newBuffer;
	}

	public static final void appendChars(char buffer[])
	{
		textBuffer.append(buffer);
		if (syncBuffers)
		{
			syncBuffer();
		}
	}

	public static final void appendInt(int value)
	{
		textBuffer.append(value);
		if (syncBuffers)
		{
			syncBuffer();
		}
	}

	/**
	 * Copies textBuffer into charBuffer and doubles the capacity when needed. The test is >=, so
	 * the array always keeps at least one free slot. Example: a 10-slot array holding 10 chars is
	 * replaced by a 20-slot array. After growth charBuffer is a new array, which is why the
	 * editing calls return getCharBuffer().
	 */
	public static final void syncBuffer()
	{
		bufferLength = textBuffer.length();
		if (bufferLength >= charBuffer.length)
		{
			charBuffer = new char[bufferLength << 1];
		}
		textBuffer.getChars(0, bufferLength, charBuffer, 0);
	}

	/**
	 * With syncBuffers on, the sync copies zero chars; it only resets the mirror length.
	 */
	public static final void clearBuffer()
	{
		textBuffer.setLength(0);
		bufferLength = 0;
		if (syncBuffers)
		{
			syncBuffer();
		}
	}

	/**
	 * Inserts the first amount chars one at a time at consecutive positions, so they keep their
	 * order.
	 */
	public static final void insertChars(int offset, char buffer[], int amount)
	{
		for (int i = 0; i < amount; i++)
		{
			textBuffer.insert(offset + i, buffer[i]);
		}
		if (syncBuffers)
		{
			syncBuffer();
		}
	}

	public static final void insertChar(int offset, char value)
	{
		textBuffer.insert(offset, value);
		if (syncBuffers)
		{
			syncBuffer();
		}
	}

	public static final void deleteChar(int offset)
	{
		textBuffer.deleteCharAt(offset);
		if (syncBuffers)
		{
			syncBuffer();
		}
	}

	public static final void setChar(int offset, char value)
	{
		textBuffer.setCharAt(offset, value);
		if (syncBuffers)
		{
			syncBuffer();
		}
	}

	/**
	 * Returns a copy of exactly bufferLength chars, so callers can keep it after the shared buffer
	 * changes.
	 */
	public static final char[] getBufferChars()
	{
		return copyChars(charBuffer, bufferLength);
	}

	public static final char[] copyChars(char buffer[], int count)
	{
		char newBuffer[] = new char[count];
		System.arraycopy(buffer, 0, newBuffer, 0, count);
		return newBuffer;
	}

	/**
	 * Returns the live array, not a copy; it may be longer than bufferLength.
	 */
	public static final char[] getCharBuffer()
	{
		return charBuffer;
	}

	/**
	 * Loads the first length chars of buffer into textBuffer and makes buffer the mirror, so the
	 * next syncBuffer writes in place unless the text outgrows it. resetCharBuffer must follow
	 * before the shared buffer is used for anything else.
	 */
	public static final void setCharBuffer(char buffer[], int length)
	{
		clearBuffer();
		textBuffer.append(buffer, 0, length);
		charBuffer = buffer;
	}

	/**
	 * Swaps the default array back after an edit that borrowed a caller's array.
	 */
	public static final void resetCharBuffer()
	{
		clearBuffer();
		charBuffer = defaultCharBuffer;
	}

	/**
	 * Two null arrays compare as not equal here.
	 */
	public static boolean equalChars(char buffer0[], char buffer1[])
	{
		if (buffer0 == null || buffer1 == null)
		{
			return false;
		}
		if (buffer0.length != buffer1.length)
		{
			return false;
		}
		for (int i = buffer0.length - 1; i >= 0; i--)
		{
			if (buffer0[i] != buffer1[i])
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends msg after the first layout[9] chars of text and stores the new length in
	 * layout[9]. The result may be a new, larger array, so callers must keep the returned array.
	 */
	public static final char[] appendToField(char msg[], char text[], int layout[])
	{
		setCharBuffer(text, layout[9]);
		boolean savedSync = syncBuffers;
		syncBuffers = false;
		for (int i = 0; i < msg.length; i++)
		{
			appendChar(msg[i]);
		}
		syncBuffer();
		syncBuffers = savedSync;
		setLayoutSlot(layout, 9, bufferLength);
		char newBuffer[] = getCharBuffer();
		resetCharBuffer(); // restores the default buffer
		return newBuffer;
	}

	/**
	 * Same as appendToField, but appends only the first length chars of msg.
	 */
	public static final char[] appendPrefixToField(char msg[], int length, char text[], int layout[])
	{
		setCharBuffer(text, layout[9]);
		boolean savedSync = syncBuffers;
		syncBuffers = false;
		for (int i = 0; i < length; i++)
		{
			appendChar(msg[i]);
		}
		syncBuffer();
		syncBuffers = savedSync;
		setLayoutSlot(layout, 9, bufferLength);
		char newBuffer[] = getCharBuffer();
		resetCharBuffer(); // restores the default buffer
		return newBuffer;
	}

	// --- Text Rendering ---

	private static AnimatedSprite defaultFont = null;
	/**
	 * Spacing used by processKey, layoutTextDefault and renderTextDefault; setLayoutFont sets it.
	 */
	private static int wrapSpacing = 0;
	/**
	 * Images indexed by the char that follows each '\t' in edit text.
	 */
	private static Image[] inlineImages = null;
	/**
	 * processKey passes this as the multi-tap countdown stored in layout[14].
	 */
	private static int tapCountdown = 0;
	/**
	 * Blink period in 60 ms ticks for drawCursor; it must be nonzero because updateBlink takes a
	 * remainder by it.
	 */
	private static int blinkPeriod = 0;

	/**
	 * Clears text length, scroll, content extent and multi-tap countdown, and sets the cursor to
	 * -1. layoutLine then places the cursor before the first char, so defaultFont must already be
	 * set through setLayoutFont.
	 */
	public static final void resetLayout(int layout[])
	{
		layout[9] = 0;
		layout[7] = 0;
		layout[8] = 0;
		layout[10] = -1;
		layout[14] = 0;
		layoutLine
		(
			0, 
			0, 
			0, 
			0, 
			layout,
			null,
			defaultFont, 
			wrapSpacing, 
			inlineImages
		);
	}

	/**
	 * Installs the shared font and settings used by the Default edit helpers and cancels any
	 * pending multi-tap countdown.
	 */
	public static final void setLayoutFont(int layout[], AnimatedSprite font, int spacing, Image inlineImages[], int tapCountdown, int blinkPeriod)
	{
		MidpUtil.defaultFont = font;
		MidpUtil.wrapSpacing = spacing;
		MidpUtil.inlineImages = inlineImages;
		MidpUtil.tapCountdown = tapCountdown;
		MidpUtil.blinkPeriod = blinkPeriod;
		layout[14] = 0;
	}

	/**
	 * Edit-field state array: [0..3] view rectangle, [4] mode bits (2 wraps lines, 1 is a single
	 * scrolling line, 256 masks chars with [31]), [5] line spacing, [6] text y offset. The
	 * remaining slots are written by later calls: [7] scroll, [8] content extent, [9] text length,
	 * [10] cursor index, [11] cursor color, [12] cursor shape, [14]-[16] multi-tap state and
	 * [17]-[22] cursor geometry.
	 */
	public static final int[] createViewport(int x, int y, int width, int height, int mode, int lineSpacing, int offsetY, int anchor)
	{
		int viewport[] = new int[32];
		viewport[0] = x;
		viewport[1] = y;
		viewport[2] = width;
		viewport[3] = height;
		viewport[4] = mode;
		viewport[5] = lineSpacing;
		viewport[6] = offsetY;
		if((anchor & Graphics.RIGHT) != 0)
		{
			// The anchor shifts only the stored origin; width and height stay as given.
			viewport[0] -= width; //x
		}
		if((anchor & Graphics.HCENTER) != 0)
		{
			viewport[0] -= width >> 1;
		}
		if((anchor & Graphics.BOTTOM) != 0)
		{
			viewport[1] -= height;  //y
		}
		if((anchor & Graphics.VCENTER) != 0)
		{
			viewport[1] -= height >> 1;
		}
		// drawCursorLine paints with layout[18] when erasing and with layout[11] when drawing.
		viewport[18] = 0xffffff; // cursor color
		viewport[31] = 0; // mask char
		return viewport;
	}

	/**
	 * Starting text for an empty field; the first insertCharAt then returns a new 2-slot array
	 * with layout[9] set to 1.
	 */
	public static final char[] emptyChars()
	{
		return new char[0];
	}

	/**
	 * Colors and offsets for renderTextFramed: fill [24], and a border color per state ([25] for
	 * -1, [29] for 0, [30] for 1). The frame's origin is the view origin minus the two offsets.
	 */
	public static final void setPadding(int layout[], int fillColor, int borderColor, int offsetX, int offsetY, int borderColorState0, int borderColorState1)
	{
		layout[24] = fillColor;
		layout[25] = borderColor;
		layout[26] = offsetX;
		layout[27] = offsetY;
		layout[29] = borderColorState0;
		layout[30] = borderColorState1;
	}

	/**
	 * Slot 10 is the cursor, clamped to -1..length-1. Example: length 5 turns 9 into 4 and -3
	 * into -1. Slot 13 is an anchor that shifts the view origin by the width or height right
	 * away and stores nothing. Any other slot is stored as given.
	 */
	public static final void setLayoutSlot(int layout[], int slot, int value)
	{
		if (slot == 10)
		{
			layout[slot] = value;
			if (layout[slot] < -1)
			{
				layout[slot] = -1;
			}
			if (layout[slot] >= layout[9])
			{
				layout[slot] = layout[9] - 1;
			}
		} else if (slot == 13)
		{
			if ((value & Graphics.RIGHT) != 0)
			{
				layout[0] -= layout[2];
			}
			if ((value & Graphics.HCENTER) != 0)
			{
				layout[0] -= layout[2] >> 1;
			}
			if ((value & Graphics.BOTTOM) != 0)
			{
				layout[1] -= layout[3];
			}
			if ((value & Graphics.VCENTER) != 0)
			{
				layout[1] -= layout[3] >> 1;
			}
		} else
		{
			layout[slot] = value;
		}
	}

	/**
	 * The cursor index points at the last char before the insert point, and -1 means before the
	 * first char. An image pair ('\t' then its index) counts as one position, so inserting after a
	 * '\t' skips its index char. Example: "ab" with cursor 1 and placeCursor true becomes "abx" with
	 * cursor 2. The caller must use the returned array, which may be new.
	 */
	public static final char[] insertCharAt(char text[], int layout[], char insert, int dest, boolean placeCursor)
	{
		// A dest outside -1..length-1 leaves the text and layout unchanged.
		if ((dest >= -1 && dest < layout[9]))
		{
			boolean savedSync = syncBuffers;
			syncBuffers = false;
			setCharBuffer(text, layout[9]);
			if (dest >= 0)
			{
				if (text[dest] != '\t')
				{
					insertChar(dest + 1, insert);
				} else
				{
					insertChar(dest + 2, insert);
				}
			} else
			{
				insertChar(dest + 1, insert);
			}
			syncBuffer();
			syncBuffers = savedSync;
			layout[9] = bufferLength;
			if (placeCursor)
			{
				if (dest != -1)
				{
					if (text[dest] != '\t')
					{
						layout[10] = dest + 1;
					} else
					{
						layout[10] = dest + 1 + 1;
					}
				} else
				{
					layout[10] = 0;
				}
			}
			text = getCharBuffer();
			resetCharBuffer(); // restores the default buffer
		}
		return text;
	}

	/**
	 * Multi-char version of insertCharAt, with the same rules for dest, tabs and the returned
	 * array.
	 */
	public static final char[] insertCharsAt(char text[], int layout[], char insert[], int len, int dest, boolean placeCursor)
	{
		if (dest >= -1 && dest < layout[9])
		{
			boolean savedSync = syncBuffers;
			syncBuffers = false;
			setCharBuffer(text, layout[9]);
			if (dest >= 0)
			{
				if (text[dest] != '\t')
				{
					insertChars(dest + 1, insert, len);
				} else
				{
					insertChars(dest + 2, insert, len);
				}
			} else
			{
				insertChars(dest + 1, insert, len);
			}
			syncBuffer();
			syncBuffers = savedSync;
			layout[9] = bufferLength;
			if (placeCursor)
			{
				if (dest != -1)
				{
					if (text[dest] != '\t')
					{
						layout[10] = dest + len - 1;
					} else
					{
						layout[10] = dest + 1 + len - 1;
					}
				} else
				{
					layout[10] = 0;
				}
			}
			text = getCharBuffer();
			resetCharBuffer(); // restores the default buffer
		}
		return text;
	}

	/**
	 * Deletes the char at dest, or at 0 when dest is -1; when that char is '\t', its image index
	 * is removed too. With placeCursor set, the new cursor is worked out first from the old array: it
	 * steps back one, or two when that lands on an image index, and is held at -1 or above.
	 * Nothing happens on empty text.
	 */
	public static final char[] deleteCharAt(char text[], int layout[], int dest, boolean placeCursor)
	{
		if ((dest >= -1 && dest < layout[9]) && layout[9] != 0)
		{
			if (placeCursor)
			{
				layout[14] = 0;
				if (dest >= 2)
				{
					if (text[dest - 2] != '\t')
					{
						layout[10] = dest - 1;
					} else
					{
						layout[10] = dest - 2;
					}
				} else
				{
					layout[10] = dest - 1;
				}
				if (layout[10] < -1)
				{
					layout[10] = -1;
				}
			}
			boolean savedSync = syncBuffers;
			syncBuffers = false;
			setCharBuffer(text, layout[9]);
			if (dest == -1)
			{
				dest = 0;
			}
			// The image index after the '\t' is deleted first, so the index of the '\t' itself
			// stays valid.
			if (text[dest] == '\t')
			{
				deleteChar(dest + 1);
			}
			deleteChar(dest);
			syncBuffer();
			syncBuffers = savedSync;
			layout[9] = bufferLength;
			text = getCharBuffer();
			resetCharBuffer(); // restores the default buffer
		}
		return text;
	}

	public static final char[] deleteCurrentChar(int layout[], char text[], boolean placeCursor)
	{
		return deleteCharAt(text, layout, layout[10], placeCursor);
	}

	/**
	 * Overwrites one char in place and can move the cursor onto it; dest must be within the text.
	 */
	public static final char[] replaceCharAt(char text[], int layout[], char replace, int dest, boolean placeCursor)
	{
		boolean savedSync = syncBuffers;
		syncBuffers = true;
		setCharBuffer(text, layout[9]);
		setChar(dest, replace);
		syncBuffer();
		syncBuffers = savedSync;
		if (placeCursor)
		{
			layout[10] = dest;
		}
		text = getCharBuffer();
		resetCharBuffer(); // restores the default buffer
		return text;
	}

	/**
	 * Handles one key press. digitKeyIndex rejects masks that are not a single bit. In multi-tap mode
	 * (bit 0x10 clear), pressing the same key again while the countdown layout[14] is running
	 * replaces the current char with the next one in its row; otherwise a new char is inserted and
	 * the countdown restarts. In direct mode the key always inserts.
	 */
	public static final char[] typeKey(AnimatedSprite font, char text[], int layout[], int spacing, Image images[], int keyFlag, int tapCountdown)
	{
		if (digitKeyIndex(keyFlag) == -1)
		{
			return text;
		}
		if ((layout[4] & 0x10) == 0)
		{
			if (layout[14] != 0 && layout[16] == digitKeyIndex(keyFlag))
			{
				layout[14] = tapCountdown;
				// Example: if row 2 holds three chars, presses give index 0, 1, 2, then 3, which
				// getVisibleChar wraps to 0.
				layout[15]++;
				text = replaceCharAt(text, layout, getVisibleChar(keyFlag, layout), layout[10], true);
			} else
			{
				layout[15] = 0;
				layout[14] = tapCountdown;
				layout[16] = digitKeyIndex(keyFlag);
				text = insertCharAt(text, layout, getVisibleChar(keyFlag, layout), layout[10], true);
			}
		} else
		{
			layout[14] = 0;
			text = insertCharAt(text, layout, getVisibleChar(keyFlag, layout), layout[10], true);
		}
		return text;
	}

	/**
	 * Shortcut that uses the settings stored by setLayoutFont.
	 */
	public static final char[] processKey(int layout[], char text[], int keyFlag)
	{
		return typeKey(defaultFont, text, layout, wrapSpacing, inlineImages, keyFlag, tapCountdown);
	}

	/**
	 * Called each frame. While a multi-tap countdown runs, the cursor is an underline (shape 1);
	 * otherwise it is a bar (shape 0). The line is painted only on ticks where
	 * currentTimeMillis/60 is a multiple of blinkPeriod and erased on the others. Example:
	 * blinkPeriod 5 shows it for one 60 ms tick in every 300 ms.
	 */
	public static final void updateBlink(Graphics g, int layout[], int blinkPeriod)
	{
		// Erases the underline left from the last frame once the countdown has ended.
		if(layout[14] == 0 && layout[12] == 1)
		{
			drawCursorLine(g, layout, true);
		}
		if(layout[14] > 0)
		{
			if((System.currentTimeMillis()/60) % (blinkPeriod) == 0)
			{
				layout[12] = 1;
				drawCursorLine(g, layout, false);
			} else
			{
				layout[12] = 1;
				drawCursorLine(g, layout, true);
			}
			layout[14]--;
			// On the last countdown tick the underline is erased before the shape goes back to a
			// bar.
			if(layout[14] == 0)
			{
				drawCursorLine(g, layout, true);
			}
		} else
		{
			if((System.currentTimeMillis()/60) % (blinkPeriod) == 0)
			{
				layout[12] = 0;
				drawCursorLine(g, layout, false);
			} else
			{
				layout[12] = 0;
				drawCursorLine(g, layout, true);
			}
		}
	}

	public static final void drawCursor(Graphics g, int layout[])
	{
		updateBlink(g, layout, blinkPeriod);
	}

	/**
	 * layout[15] wraps to 0 once it passes the row length, which makes repeated presses cycle.
	 * Direct mode returns alphabetOffset plus the key's bit index instead.
	 */
	private static final char getVisibleChar(int keyFlag, int layout[])
	{
		if ((layout[4] & 0x10) == 0)
		{
			if(layout[23] == 0)
			{
				if (layout[15] >= textLines[digitKeyIndex(keyFlag)].length)
				{
					layout[15] = 0;
				}
				return textLines[digitKeyIndex(keyFlag)][layout[15]];
			} else
			{
				if (layout[15] >= altTextLines[digitKeyIndex(keyFlag)].length)
				{
					layout[15] = 0;
				}
				return altTextLines[digitKeyIndex(keyFlag)][layout[15]];
			}
		} else
		{
			return (char)(alphabetOffset + digitKeyIndex(keyFlag));
		}
	}

	/**
	 * Mode 2 scrolls by whole lines (frame height plus y offset plus line spacing) and mode 1 by
	 * pixels. Both keep layout[7] within -layout[8]..0. Example: extent 50 and rows of 12: -3 rows
	 * gives -36, and another -3 is held at -50.
	 */
	public static final void scrollBy(int layout[], int amount)
	{
		if((layout[4] & 2) != 0)
		{
			layout[7] += amount * (font.frameHeight + layout[6] + layout[5]);
			if(layout[7] + layout[8] < 0)
			{
				layout[7] = -layout[8];
			}
			if(layout[7] > 0)
			{
				layout[7] = 0;
			}
		}
		if((layout[4] & 1) != 0)
		{
			layout[7] += amount;
			if(layout[7] + layout[8] < 0)
			{
				layout[7] = -layout[8];
			}
			if(layout[7] > 0)
			{
				layout[7] = 0;
			}
		}
	}

	/**
	 * Points the cursor at the last char for a moment so layoutTextFull scrolls to the end of the
	 * text, then puts the cursor back.
	 */
	public static final void layoutTextAtEnd(AnimatedSprite font, char text[], int layout[], int spacing, Image images[])
	{
		int cursor = layout[10];
		layout[10] = layout[9]-1;
		layoutTextFull(font, text, layout, spacing, images);
		layout[10] = cursor;
	}

	/**
	 * Percent of content seen so far: (visible height minus scroll) times 100 over the extent.
	 * Example: height 40, scroll -60, extent 200 gives 50. Being exactly at the end gives 100, and
	 * no scroll gives 0.
	 */
	public static final int getScrollPercent(int layout[])
	{
		if(-layout[7] + layout[3] == layout[8])
		{
			return 100;
		}
		if(layout[7] == 0)
		{
			return 0;
		}
		return ((-layout[7] + layout[3])*100)/layout[8];
	}

	/**
	 * Uses the shared font and letterSpacing from setFont, not the layout font from setLayoutFont.
	 */
	public static final void scrollTextToEnd(int layout[], char text[], Image images[])
	{
		layoutTextAtEnd(font, text, layout, letterSpacing, images);
	}

	// Computes the scroll offset that keeps the cursor visible.
	public static final void layoutTextFull(AnimatedSprite font, char text[], int layout[], int spacing, Image images[])
	{
		// Walks the text with the same word-wrap rules as drawTextLayout without drawing anything.
		// A cursor of -1 leaves the scroll as it was.
		if(layout[10] != -1)
		{
			int rowWidth = 0;
			if((layout[4] & 2) != 0)
			{
				layout[7] = 0;
				int rowStart = 0;
				int yOffset = 0;
				layout[8] = 0;
				for(int j = 0; j <= layout[9] - 1; j++)
				{
					int precWidth = 0;
					int width = getCharWidthAt(font, text, j, images);
					// Measures one word: chars up to ignoreChar, '\n' or the end. A '\t' counts as
					// one image of its index's width.
					while(text[j] != ignoreChar && text[j] != '\n' && j < layout[9] - 1)
					{
						precWidth += width + spacing;
						if(text[j] == '\t')
						{
							j++;
						}
						if(j+1 <= layout[9] - 1)
						{
							j++;
							width = getCharWidthAt(font, text, j, images);
						}
					}
					int wordWidth = precWidth + (width + spacing);
					if(wordWidth < layout[2] && text[j] != '\n')
					{
						// The word does not fit in what is left of this row, so the row is closed
						// and the word is measured again on the next line.
						if(rowWidth + wordWidth > layout[2])
						{
							yOffset += font.frameHeight + layout[5];
							rowWidth = 0;
							j = rowStart;
						} else
						{
							if(layout[10] >= rowStart && layout[10] <= j)
							{
								// If the cursor's row ends below the view, the scroll brings it
								// into view. Example: yOffset 60, height 50, frame 10, spacing 2
								// gives 72 > 50, so scroll = -60+50-10-4 = -24.
								if(yOffset + font.frameHeight + layout[5] > layout[3])
								{
									layout[7] = -yOffset + layout[3] - font.frameHeight - (layout[5] << 1);
								}
								break;
							}
							rowWidth += getRangeWidth(font, text, rowStart, j, spacing, images);
							rowStart = j+1;
						}
					} else // found '\n' or a word wider than the row
					{
						// A newline or a word wider than the row: the row is filled char by char
						// until it is full or a '\n' is reached.
						int rowWidth2 = 0;
						j = rowStart;
						int width2 = getCharWidthAt(font, text, j, images);
						while(rowWidth + rowWidth2 + width2 + spacing < layout[2] && text[j] != '\n' && j <= layout[9] - 1)
						{
							rowWidth2 += width2 + spacing;
							if(text[j] == '\t')
							{
								j++;
							}
							if(rowWidth + rowWidth2 + width2 + spacing < layout[2])
							{
								j++;
							}
							if(j <= layout[9] - 1)
							{
								width2 = getCharWidthAt(font, text, j, images);
							}
						}
						if(layout[10] >= rowStart && layout[10] <= j)
						{
							if(yOffset + font.frameHeight + layout[5] > layout[3])
							{
								layout[7] = -yOffset + layout[3] - font.frameHeight - (layout[5] << 1);
							}
							break;
						}
						yOffset += font.frameHeight + layout[5];
						rowStart = j+1;
						rowWidth = 0;
					}
				}
			}
			// Single-line mode: if the cursor sits on a char that overflows the view, the scroll
			// moves by how far the line has grown past the last point that fit. Example: width 30,
			// 7 px chars: the cursor on index 4 gives -28+21 = -7, and on index 5 gives -14.
			if((layout[4] & 1) != 0)
			{
				int lineWidth = 0;
				int xOffset = 0;
				layout[7] = 0;
				for(int i = 0; i < layout[9]; i++)
				{
					if((lineWidth + getCharWidthAt(font, text, i, images) + spacing) > layout[2])
					{
						if(layout[10] == i)
						{
							layout[7] = -(lineWidth) + xOffset;
							return;
						}
					} else
					{
						xOffset = lineWidth;
					}
					if(text[i] != '\t')
					{   
						if ((layout[4] & 256) == 0)
						{
							lineWidth += getCharWidthAt(font, text, i, images) + spacing;
						} else
						{
							// When masked, every char is measured as the mask char in layout[31],
							// matching what is drawn.
							lineWidth += getCharWidth(font, intToChar(layout[31])) + spacing;
						}
					} else
					{
						lineWidth += getCharWidthAt(font, text, i, images) + spacing;
						i++;
					}
				}
			}
		}
	}

	public static final void layoutTextDefault(int layout[], char text[])
	{
		layoutTextFull(defaultFont, text, layout, wrapSpacing, inlineImages);
	}

	/**
	 * Mode 2 checks that the cursor's top and bottom lie inside the view after vertical scroll;
	 * mode 1 checks its x after horizontal scroll. With neither mode bit set, the cursor is never
	 * drawn.
	 */
	private static final boolean isCursorVisible(int layout[])
	{
		if((layout[4] & 2) != 0)
		{
			if((layout[20] + layout[ 7] >= layout[1] && layout[20] + layout[22] + layout[ 7] < layout[1] + layout[3]))
			{
				return true;
			} else
			{
				return false;
			}
		}
		if((layout[4] & 1) != 0)
		{
			if((layout[19] + layout[17] + layout[ 7] >= layout[0] && layout[19] + layout[17] + layout[7] <= layout[0] + layout[2]))
			{
				return true;
			} else
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Shape 0 is a one-pixel bar at the right edge of the cursor char; shape 1 is an underline as
	 * wide as that char. Each is clipped to its own line, so erasing with layout[18] affects only
	 * those pixels.
	 */
	private static final void drawCursorLine(Graphics g, int layout[], boolean erase)
	{
		if(!isCursorVisible(layout))
		{
			return;
		}
		if((layout[4] & 2) != 0)
		{
			if(!erase)
			{
				g.setColor(layout[11]);
			} else
			{
				g.setColor(layout[18]);
			}
			if(layout[12] == 0)
			{
				g.setClip(layout[19] + layout[17] + layout[21], layout[20] + layout[ 7], 1, layout[22]);
				g.drawLine
				(
					layout[19] + layout[17] + layout[21], 
					layout[20] + layout[ 7], 
					layout[19] + layout[17] + layout[21],
					layout[20] + layout[22] + layout[ 7]
				);
			} else if(layout[12] == 1)
			{
				g.setClip(layout[19], layout[20] + layout[22] + layout[7], layout[21], 1);
				g.drawLine
				(
					layout[19], 
					layout[20] + layout[22] + layout[7], 
					layout[19] + layout[21],
					layout[20] + layout[22] + layout[7]
				);
			}
		}
		if((layout[4] & 1) != 0)
		{
			if(!erase)
			{
				g.setColor(layout[11]);
			} else
			{
				g.setColor(layout[18]);
			}
			if(layout[12] == 0)
			{
				g.setClip(layout[19] + layout[17] + layout[ 21] + layout[7], layout[20], 1, layout[22]);
				g.drawLine
				(
					layout[19] + layout[17] + layout[21] + layout[7], 
					layout[20], 
					layout[19] + layout[17] + layout[21] + layout[7],
					layout[20] + layout[22]
				);
			} else if(layout[12] == 1)
			{
				g.setClip(layout[19] + layout[7], layout[20] + layout[22], layout[21], 1);
				g.drawLine
				(
					layout[19] + layout[7], 
					layout[20] + layout[22], 
					layout[19] + layout[21] + layout[7],
					layout[20] + layout[22]
				);
			}
		}
	}

	// Stores the cursor position and size if the cursor lies within [first, last].
	private static final void layoutLine(int first, int last, int x, int y, int layout[], char text[], AnimatedSprite font, int spacing, Image images[])
	{
		// With the cursor at -1, x is set to origin minus layout[17] and width to 0.
		// drawCursorLine adds both back, so the bar lands exactly at the view's left edge.
		if(layout[10] == -1)
		{
			layout[19] = layout[0] - layout[17];
			layout[20] = layout[1] + layout[6];
			layout[21] = 0;
			layout[22] = font.frameHeight;
			return;
		}
		if(layout[9] == (0))
		{
			return; 
		}
		// Advances x exactly as drawing does, so the stored cursor geometry matches the painted
		// glyphs. An image pair moves by the image width and skips its index char.
		for(int i=first; i <= last; i++)
		{
			if(i == layout[10])
			{
				if((layout[4] & 2) != 0)
				{
					layout[19] = layout[0] + x;
					layout[20] = layout[1] + y + layout[6];
				}
				if((layout[4] & 1) != 0)
				{
					// In single-line mode y holds no row offset, and horizontal scroll is added
					// when the cursor is drawn.
					layout[19] = layout[0] + x;
					layout[20] = layout[1] + layout[6];
				}
				if ((layout[4] & 256) == 0)
				{
					layout[21] = getCharWidthAt(font, text, layout[10], images);
				} else
				{
					layout[21] = getCharWidth(font, intToChar(layout[31]));
				}
				layout[22] = font.frameHeight;
			}
			if(text[i] != '\t')
			{
				if ((layout[4] & 256) == 0)
				{
					x += getCharWidthAt(font, text, i, images) + spacing;
				} else
				{
					x += getCharWidth(font, intToChar(layout[31])) + spacing;
				}
			} else
			{
				x += getCharWidthAt(font, text, i, images) + spacing;
				i++;
			}
		}
	}

	// Moves the input cursor relative to its actual position.
	public static final void moveCursor(int layout[], char text[], int amount)
	{
		// A pending multi-tap char is confirmed by the first move, which cancels the countdown
		// without moving the cursor.
		if(layout[14] > 0)
		{
			layout[14] = 0;
			return;
		}
		setLayoutSlot(layout, 10, layout[10] + amount);
		// After the clamp, a cursor on an image index moves one more step in the same direction so
		// it rests on a whole pair; that extra step is not clamped again.
		if(layout[10] >= (1) && text[layout[10]-1] == '\t')
		{
			if(amount > 0)
			{
				layout[10] ++;
			}
			if(amount < 0)
			{
				layout[10] --;
			}
		}
	}

	// Returns the width of the given character.
	private static final int getCharWidthAt(AnimatedSprite font, char chars[], int charAt, Image images[])
	{
		// For '\t', chars[charAt+1] is an index into images, so a tab must never be the last char.
		if(chars[charAt] == '\t')
		{
			return images[chars[charAt+1]].getWidth();
		}
		return getCharWidth(font, chars[charAt]);
	}

	// Returns the width of a string.
	private static final int getRangeWidth(AnimatedSprite font, char msg[], int from, int to, int spacing, Image images[])
	{
		// All three supported layout modes add up widths the same way through getCharWidthAt; the
		// mode only decides whether the result is 0.
		if (font.layoutMode == 0)
		{
			int width = 0;
			for (int i = from; i <= to; i++)
			{
				width += getCharWidthAt(font, msg, i, images) + spacing;
				if(msg[i] == '\t')
				{
					i++;
				}
			}
			return width;
		} else if (font.layoutMode == 1 || font.layoutMode == 2)
		{
			int width = 0;
			for (int i = from; i <= to; i++)
			{
				width += getCharWidthAt(font, msg, i, images) + spacing;
				if(msg[i] == '\t')
				{
					i++;
				}
			}
			return width;
		} else if (font.layoutMode == 3)
		{
			int width = 0;
			for (int i = from; i <= to; i++)
			{
				width += getCharWidthAt(font, msg, i, images) + spacing;
				if(msg[i] == '\t')
				{
					i++;
				}
			}
			return width;
		} else
		{
			return 0;
		}
	}

	// Draws the text of a layout; a '\t' is followed by the index of an inline image.
	public static final void drawTextLayout(Graphics g, AnimatedSprite font, char text[], int layout[], Image images[], int spacing)
	{
		// Draws the edit text and records, as it goes, where the cursor is through layoutLine and
		// the content extent in layout[8]. Mode 2 wraps words into rows of height frame plus line
		// spacing and draws only rows that lie fully inside the view after scroll. Mode 1 draws
		// one line shifted by layout[7]. spacing is added after every glyph.
		int rowWidth = 0;
		if((layout[4] & 2) != 0)
		{
			int rowStart = 0;
			int yOffset = 0;
			layout[8] = 0;
			// Empty text only needs the cursor placed at the start.
			if(layout[9] == 0)
			{
				layoutLine(0, 0, 0, 0, layout, text, font, spacing, images);
				return;
			}
			for(int j = 0; j <= layout[9] - 1; j++)
			{
				int precWidth = 0;
				int width = getCharWidthAt(font, text, j, images);
				while(text[j] != ignoreChar && text[j] != '\n' && j < layout[9] - 1)
				{
					precWidth += width + spacing;
					if(text[j] == '\t')
					{
						j++;
					}
					if(j+1 <= layout[9] - 1)
					{
						j++;
						width = getCharWidthAt(font, text, j, images);
					}
				}
				int wordWidth = precWidth + (width + spacing);
				if(wordWidth < layout[2] && text[j] != '\n')
				{
					if(rowWidth + wordWidth > layout[2])
					{
						yOffset += font.frameHeight + layout[5];
						rowWidth = 0;
						j = rowStart;
						// layout[8] follows the height reached so far, which gives scrollBy and
						// getScrollPercent the content height.
						layout[8] = yOffset;
					} else
					{
						layoutLine(rowStart, j, rowWidth, yOffset, layout, text, font, spacing, images);
						// Rows that only partly fit are skipped but still measured, so later rows
						// keep correct positions.
						if(yOffset + layout[7] >= 0 && yOffset + layout[7] + font.frameHeight + layout[5] < layout[3])
						{
							for(int n = rowStart; n <= j; n++)
							{
								char c = text[n];
								if(c != '\t' && c != '\n')
								{
									font.currentFrame = getCharIndex(c, true);
									if(c != ignoreChar)
									{
										font.paintAnchored(g, rowWidth + layout[0], layout[1] + yOffset + layout[7] + layout[6], 0);
									}
									rowWidth += getCharWidthAt(font, text, n, images) + spacing;
								} else if(c != '\n')
								{
									n++;
									// An image pair draws images[text[n]] at the row position and
									// moves by the image width.
									drawImageAnchored(g, images[text[n]], rowWidth + layout[0], layout[1] + yOffset + layout[7], 0, true);
									rowWidth += getCharWidthAt(font, text, n - 1, images) + spacing;
								} else
								{
									n++;
								}
							}
						} else
						{
							rowWidth += getRangeWidth(font, text, rowStart, j, spacing, images);
						}
						rowStart = j+1;
					}
				} else // found '\n' or a word wider than the row
				{
					int rowWidth2 = 0;
					j = rowStart;
					int width2 = getCharWidthAt(font, text, j, images);
					while(rowWidth + rowWidth2 + width2 + spacing < layout[2] && text[j] != '\n' && j <= layout[9] - 1)
					{
						rowWidth2 += width2 + spacing;
						if(text[j] == '\t')
						{
							j++;
						}
						if(rowWidth + rowWidth2 + width2 + spacing < layout[2])
						{
							j++;
						}
						if(j <= layout[9] - 1)
						{
							width2 = getCharWidthAt(font, text, j, images);
						}
					}
					layoutLine(rowStart, j, rowWidth, yOffset, layout, text, font, spacing, images);
					if(yOffset + layout[7] >= 0 && yOffset + layout[7] + font.frameHeight + layout[5] < layout[3])
					{
						for(int n = rowStart; n <= j; n++)
						{
							char c = text[n];
							if(c != '\t' && c != '\n')
							{
								font.currentFrame = getCharIndex(c, true);
								if(c != ignoreChar)
								{
									font.paintAnchored(g, rowWidth + layout[0], layout[1] + yOffset + layout[7] + layout[6], 0);
								}
								rowWidth += getCharWidthAt(font, text, n, images) + spacing;
							} else if(c != '\n')
							{
								n++;
								drawImageAnchored(g, images[text[n]], rowWidth + layout[0], layout[1] + yOffset + layout[7], 0, true);
								rowWidth += getCharWidthAt(font, text, n - 1, images) + spacing;
							} else
							{
								n++;
							}
						}
					}
					yOffset += font.frameHeight + layout[5];
					rowStart = j+1;
					rowWidth = 0;
					layout[8] = yOffset;
				}
			}
		}
		if((layout[4] & 1) != 0)
		{
			int lineWidth = 0;
			layoutLine(0, layout[9] - 1, 0, 0, layout, text, font, spacing, images);
			for(int i = 0; i < layout[9]; i++)
			{
				if(text[i] != '\t')
				{
					// A glyph is painted only when it lies fully inside the view after scroll.
					if(lineWidth + layout[7] >= 0 && lineWidth + getCharWidthAt(font, text, i, images) + spacing + layout[7] < layout[2])
					{
						if((layout[4] & 256) == 0)
						{
							font.currentFrame = getCharIndex(text[i], true);
						} else
						{
							font.currentFrame = getCharIndex(intToChar(layout[31]), true);
						}
						if(text[i] != ignoreChar)
						{
							font.paintAnchored(g, lineWidth + layout[7] + layout[0], layout[1] + layout[6], 0);
						}
					}
					if((layout[4] & 256) == 0)
					{
						lineWidth += getCharWidth(font, text[i]) + spacing;
					} else
					{
						lineWidth += getCharWidth(font, intToChar(layout[31])) + spacing;
					}
				} else
				{
					if(lineWidth + layout[7] >= 0 && lineWidth + getCharWidthAt(font, text, i, images) + spacing + layout[7] < layout[2])
					{
						// Inline images in single-line mode use font.y minus the y offset for
						// their top edge.
						drawImageAnchored(g, images[text[i + 1]], lineWidth + layout[7] + layout[0], font.posY - layout[6], 0, true);
					}
					lineWidth += getCharWidthAt(font, text, i, images) + spacing;
					i++;
				}
			}
			// For a single line the extent is how much wider the text is than the view, which is
			// the furthest scrollBy may go.
			layout[8] = getRangeWidth(font, text, 0, layout[9] - 1, spacing, images) - layout[2];
		}
	}

	public static final void renderTextDefault(Graphics g, char[] text, int layout[], Image images[])
	{
		drawTextLayout(g, defaultFont, text, layout, images, wrapSpacing);
	}

	/**
	 * Fills the padded frame, then draws its border in the color for borderState; any other state
	 * draws no border. The text is drawn last on top.
	 */
	public static final void renderTextFramed(Graphics g, char[] text, int layout[], Image images[], boolean drawBorder, int borderState)
	{
		if (drawBorder)
		{
			g.setClip(layout[0] - layout[26], layout[1] - layout[27], layout[2], layout[3]);
			fillRect(g, layout[24], layout[0] - layout[26], layout[1] - layout[27], layout[2], layout[3], false);
			if (borderState == 0)
			{
				drawRect(g, layout[29], layout[0] - layout[26], layout[1] - layout[27], layout[2] - 1, layout[3] - 1, false);
			} else if (borderState == -1)
			{
				drawRect(g, layout[25], layout[0] - layout[26], layout[1] - layout[27], layout[2] - 1, layout[3] - 1, false);
			} else if (borderState == 1)
			{
				drawRect(g, layout[30], layout[0] - layout[26], layout[1] - layout[27], layout[2] - 1, layout[3] - 1, false);
			}
		}
		renderTextDefault(g, text, layout, images);
	}

	/**
	 * framed only decides whether the frame is drawn; the border always uses layout[25].
	 */
	public static final void renderTextFramedDefault(Graphics g, char[] text, int layout[], Image images[], boolean framed)
	{
		renderTextFramed(g, text, layout, images, framed, -1);
	}

	/**
	 * Menu box state: [0],[1] origin, [2] slide speed per call, [4] slide progress of the current
	 * item, [5] current item (-1 means none shown), [6]-[8] frames or colors, [9] open flag, [10]
	 * direction (+1 down, -1 up). Without a face sprite, [11] border color, [12] width and [13]
	 * item height are read too and must be set by the caller.
	 */
	public static final int[] createMenuBox(int x, int y, int speed, int normalFrame, int selectedFrame, int activeFrame, int direction)
	{
		int[] box = new int[14];
		box[0] = x;
		box[1] = y;
		box[2] = speed;
		box[3] = 0;
		box[4] = 0;
		box[5] = 0;
		box[6] = normalFrame;
		box[7] = selectedFrame;
		box[8] = activeFrame;
		box[9] = 0;
		box[10] = direction;
		return box;
	}

	/**
	 * Switches the box between opening and closing; drawMenu starts animating the other way on the
	 * next call.
	 */
	public static final void toggleMenu(int box[])
	{
		box[9] = ((box[9] == 0) ? 1 : 0);
	}

	/**
	 * Sets the box closed with no item shown.
	 */
	public static final void closeMenu(int box[])
	{
		box[9] = 0;
		box[5] = -1;
		box[4] = 0;
	}

	/**
	 * Returns true once the current direction has finished: fully open means the last item has
	 * slid its full height, and fully closed means no item is showing.
	 */
	public static final boolean isMenuSettled(AnimatedSprite face, int box[], char text[][])
	{
		if (box[9] == 1)
		{
			if (box[5] + 1 >= text.length && box[4] == (face != null ? face.frameHeight : box[13]))
			{
				return true;
			}
		} else if (box[5] <= -1 && box[4] == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * With a face sprite, frame is a frame index and the caption is centered on that frame.
	 * Without one, frame 0 draws normal colors ([6] fill, [7] border) and other values draw
	 * active colors ([8] fill, [11] border).
	 */
	private static final void drawMenuItem(Graphics g, AnimatedSprite face, int box[], int x, int y, int frame, char caption[])
	{
		if (face != null)
		{
			drawCharsAligned(g, face, x, y, frame, caption, caption.length);
		} else
		{
			if (frame == 0)
			{
				fillRect(g, box[6], x, y, box[12], box[13] - 1, true);
				drawRect(g, box[7], x, y, box[12], box[13] - 1, true);
				drawCharsDefault(g, x + (box[12] >> 1), y + ((box[13] - 1) >> 1), caption, caption.length, Graphics.HCENTER | Graphics.VCENTER);
			} else
			{
				fillRect(g, box[8], x, y, box[12], box[13] - 1, true);
				drawRect(g, box[11], x, y, box[12], box[13] - 1, true);
				drawCharsDefault(g, x + (box[12] >> 1), y + ((box[13] - 1) >> 1), caption, caption.length, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Items slide out one at a time. Item k is drawn at y + dir*h*(k-1) + dir*box[4], moving from
	 * the slot before its own into place as box[4] grows by the speed up to h. Example: h 20, dir
	 * 1, y 100, item 2 at progress 5 is at 125 and stops at 140. Items before it are drawn at
	 * their final slots.
	 */
	public static final void drawMenu(Graphics g, AnimatedSprite face, int box[], int selectedIndex, char label[][], boolean isSelected)
	{
		if (box[9] == 1)
		{
			if (box[5] == -1)
			{
				box[5] = 0;
			}
			// Speed 13000 skips the animation and shows every item fully open at once.
			if (box[2] == 13000)
			{
				box[5] = label.length - 1;
				if (face != null)
				{
					box[4] = face.frameHeight;
				} else
				{
					box[4] = box[13];
				}
			}
			if (box[4] < (face != null ? face.frameHeight : box[13]))
			{
				box[4] += box[2];
				if (face != null)
				{
					if (box[4] > face.frameHeight)
					{
						box[4] = face.frameHeight;
					}
				} else
				{
					if (box[4] > box[13])
					{
						box[4] = box[13];
					}
				}
			} else
			{
				// Only after the current item has finished sliding does the next one start.
				if (box[5] + 1 < label.length)
				{
					box[4] = 0;
					box[5]++;
				}
			}
			if (selectedIndex != box[5])
			{
				drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * (box[5] - 1) + box[10] * box[4], face == null ? 0 : box[6], label[box[5]]);
			} else if (!isSelected)
			{
				drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * (box[5] - 1) + box[10] * box[4], face == null ? 1 : box[7], label[box[5]]);
			} else
			{
				drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * (box[5] - 1) + box[10] * box[4], face == null ? 1 : box[8], label[box[5]]);
			}
			for (int i = 0; i < box[5]; i++)
			{
				if (selectedIndex != i)
				{
					drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * i, face == null ? 0 : box[6], label[i]);
				} else if (!isSelected)
				{
					drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * selectedIndex, face == null ? 1 : box[7], label[selectedIndex]);
				} else
				{
					drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * selectedIndex, face == null ? 1 : box[8], label[selectedIndex]);
				}
			}
		} else
		{
			// On close the same steps run in reverse. Speed 13000 hides every item at once, and
			// the current index becomes -1 after item 0 has slid back.
			if (box[2] == 13000)
			{
				box[5] = -1;
				box[4] = 0;
				return;
			}
			if (box[4] > 0)
			{
				box[4] -= box[2];
				if (box[4] < 0)
				{
					box[4] = 0;
				}
			} else
			{
				if (box[5] <= 0)
				{
					box[5] = -1;
					return;
				}
				box[4] = (face != null ? face.frameHeight : box[13]);
				box[5]--;
			}
			if (selectedIndex != box[5])
			{
				drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * (box[5] - 1) + box[10] * box[4], face == null ? 0 : box[6], label[box[5]]);

			} else if (!isSelected)
			{
				drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * (box[5] - 1) + box[10] * box[4], face == null ? 1 : box[7], label[box[5]]);
			} else
			{
				drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * (box[5] - 1) + box[10] * box[4], face == null ? 1 : box[8], label[box[5]]);
			}
			for (int i = 0; i < box[5]; i++)
			{
				if (selectedIndex != i)
				{
					drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * i, face == null ? 0 : box[6], label[i]);
				} else if (!isSelected)
				{
					drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * selectedIndex, face == null ? 1 : box[7], label[selectedIndex]);
				} else
				{
					drawMenuItem(g, face, box, box[0], box[1] + box[10] * (face != null ? face.frameHeight : box[13]) * selectedIndex, face == null ? 1 : box[8], label[selectedIndex]);
				}
			}
		}
	}

	/**
	 * Returns box geometry: [0],[1] top size, [3],[4] bottom size, [5],[6] side-segment
	 * size, [12],[13] origin, [14] total height. Only the listed anchor combinations move the
	 * origin, and any other anchor leaves it unchanged. Example: height 100, top 10, bottom
	 * 8 and 20 px segments give a range of 82 and 4 whole segments.
	 */
	public static final int[] createBoxLayout(Image topImage, Image bottomImage, Image sideImage, int x, int y, int height, int anchor)
	{
		int box[] = new int[15];
		box[0] = topImage.getWidth();
		box[1] = topImage.getHeight();
		box[3] = bottomImage.getWidth();
		box[4] = bottomImage.getHeight();
		box[5] = sideImage.getWidth();
		box[6] = sideImage.getHeight();
		if(anchor == (Graphics.RIGHT | Graphics.TOP) || anchor == Graphics.RIGHT)
		{
			x -= box[0];
		} else if(anchor == (Graphics.HCENTER | Graphics.TOP) || anchor == Graphics.HCENTER)
		{
			x -= box[0]>>1;
		} else if(anchor == (Graphics.LEFT | Graphics.BOTTOM) || anchor == Graphics.BOTTOM)
		{
			y -= height;
		} else if(anchor == (Graphics.RIGHT | Graphics.BOTTOM))
		{
			x -= box[0];
			y -= height;
		} else if(anchor == (Graphics.HCENTER | Graphics.BOTTOM))
		{
			x -= box[0]>>1;
			y -= height;
		} else if(anchor == (Graphics.LEFT | Graphics.VCENTER) || anchor == Graphics.VCENTER)
		{
			y -= height>>1;
		} else if(anchor == (Graphics.HCENTER | Graphics.VCENTER))
		{
			x -= box[0]>>1;
			y -= height>>1;
		} else if(anchor == (Graphics.RIGHT | Graphics.VCENTER))
		{
			x -= box[0];
			y -= height>>1;
		}
		box[12] = x;
		box[13] = y;
		box[7] = y + height - box[4]; // bottom y
		box[8] = y + box[1]; // first segment y
		box[9] = x + box[0] - box[5]; // right segment x
		box[10] = height - box[1] - box[4]; // segment range
		box[11] = box[10]/box[6]; // segment count
		box[14] = height;
		return box;
	}

	/**
	 * Draws the top image, stacks side segments down both edges, and puts the bottom image at
	 * the bottom. The left edge shows the left half of sideImage and the right edge shows its right
	 * half, each cropped by a half-width clip.
	 */
	public static final void drawBox(Graphics g, Image topImage, Image bottomImage, Image sideImage, int box[])
	{
		// Draw the top.
		g.setClip(box[12], box[13], box[0], box[1]);
		g.drawImage(topImage, box[12], box[13], Graphics.TOP|Graphics.LEFT);
		// Draw the left and right side segments.
		for (int i = 0; i < box[11]; i++)
		{   
			g.setClip(box[12], box[8] + (i * (box[6])), box[5]>>1, box[6]);
			g.drawImage(sideImage, box[12], box[8] + (i * (box[6])), Graphics.TOP|Graphics.LEFT);
			g.setClip(box[9] + (box[5]>>1), box[8] + (i * (box[6])), box[5]>>1, box[6]);
			g.drawImage(sideImage, box[9], box[8] + (i * (box[6])), Graphics.TOP|Graphics.LEFT);
		}
		// When whole segments leave a gap (2 px in the example), one more segment ending at the
		// bottom's top covers it, overlapping the one before.
		if (box[11] * box[6] < box[10])
		{
			g.setClip(box[12], box[7] - box[6], box[5]>>1, box[6]);
			g.drawImage(sideImage, box[12], box[7] - box[6], Graphics.TOP|Graphics.LEFT);
			g.setClip(box[9] + (box[5]>>1), box[7] - box[6], box[5]>>1, box[6]);
			g.drawImage(sideImage, box[9], box[7] - box[6], Graphics.TOP|Graphics.LEFT);
		}
		// Draw the bottom image.
		g.setClip(box[12], box[7], box[3], box[4]);
		g.drawImage(bottomImage, box[12], box[7], Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Same slots as createTiledLayout without a position or anchor. [0] is one frame's width,
	 * [2]-[4] are left cap, middle and right cap widths, and [14] -1 forces the first measure.
	 * Example: 120 px image, 3 frames, caps 8 and 8 give 40 px frames with a 24 px middle.
	 */
	public static final int[] createRepeatedTile(Image strip, int left, int right, int offsetX, int offsetY, int frameCount)
	{
		int tile[] = new int[16];
		tile[0] = strip.getWidth()/frameCount;
		tile[1] = strip.getHeight();
		tile[2] = left;
		tile[3] = tile[0] - left - right;
		tile[4] = right;
		tile[5] = offsetX;
		tile[6] = offsetY;
		tile[7] = strip.getWidth();
		tile[14] = -1;
		return tile;
	}

	/**
	 * Tiled box state: [8] middle repeat count, [12] total width, [13] current frame and [14] the
	 * key of the last measure are filled later by drawing or measure.
	 */
	public static final int[] createTiledLayout(int x, int y, int anchor, Image strip, int left, int right, int offsetX, int offsetY, int frameCount)
	{
		int tile[] = new int[16];
		tile[0] = strip.getWidth()/frameCount;
		tile[1] = strip.getHeight();
		tile[2] = left;
		tile[3] = tile[0] - left - right;
		tile[4] = right;
		tile[5] = offsetX;
		tile[6] = offsetY;
		tile[7] = strip.getWidth();
		tile[9] = x;
		tile[10] = y;
		tile[11] = anchor;
		tile[14] = -1;
		return tile;
	}

	/**
	 * The box size is measured again only when the text length changes, so new text of the same
	 * length keeps the old width. The box takes as many middles as needed to cover the text, then
	 * adds both caps. Example: 50 px text and a 24 px middle give 3 middles and 72+16 = 88 px.
	 */
	public static final void drawTiledText(Graphics g, Image strip, int x, int y, int tile[], AnimatedSprite font, char[] text, int spacing, int frame, int anchor)
	{
		tile[13] = frame;
		if (tile[14] != text.length)
		{
			tile[8] = 0;
			tile[12] = 0;
			while (tile[12] < getCharsWidth(font, text, text.length, spacing))
			{
				tile[8]++;
				tile[12] += tile[3];
			}
			tile[12] += tile[2] + tile[4];
			tile[14] = text.length;
		}
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= tile[12];
		}
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= tile[12] >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= tile[1];
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= tile[1] >> 1;
		}

		// Each piece is copied from frame tile[13] of the strip at its offset within the frame,
		// cropped by drawImageRegionAnchored.
		drawImageRegionAnchored(g, strip, x, y, tile[2], tile[1], tile[13] * tile[0], 0, 0, true);
		for (int i = 0; i < tile[8]; i++)
		{
			drawImageRegionAnchored(g, strip, x + tile[2] + (i * tile[3]), y, tile[3], tile[1], (tile[13] * tile[0] + tile[2]), 0, 0, true);
		}
		drawImageRegionAnchored(g, strip, x + tile[12] - tile[4], y, tile[4], tile[1], tile[13] * tile[0] + tile[2] + tile[3], 0, 0, true);

		drawCharsDefault(g, x + (tile[12] >> 1) + tile[5], y + (tile[1] >> 1) + tile[6], text, text.length, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Same as drawTiledText, but sized to the sprite's frameWidth and with the sprite painted
	 * centered instead of text.
	 */
	public static final void drawTiledSprite(Graphics g, Image strip, int x, int y, int tile[], AnimatedSprite content, int frame, int anchor)
	{
		tile[13] = frame;
		if (tile[14] != content.frameWidth)
		{
			tile[8] = 0;
			tile[12] = 0;
			while (tile[12] < content.frameWidth)
			{
				tile[8]++;
				tile[12] += tile[3];
			}
			tile[12] += tile[2] + tile[4];
			tile[14] = content.frameWidth;
		}
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= tile[12];
		}
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= tile[12] >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= tile[1];
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= tile[1] >> 1;
		}

		drawImageRegionAnchored(g, strip, x, y, tile[2], tile[1], tile[13] * tile[0], 0, 0, true);
		for (int i = 0; i < tile[8]; i++)
		{
			drawImageRegionAnchored(g, strip, x + tile[2] + (i * tile[3]), y, tile[3], tile[1], (tile[13] * tile[0] + tile[2]), 0, 0, true);
		}
		drawImageRegionAnchored(g, strip, x + tile[12] - tile[4], y, tile[4], tile[1], tile[13] * tile[0] + tile[2] + tile[3], 0, 0, true);

		content.paintAnchored(g, x + (tile[12] >> 1) + tile[5], y + (tile[1] >> 1) + tile[6], Graphics.HCENTER | Graphics.VCENTER);
	}

	public static final void drawTiledChars(Graphics g, Image strip, int x, int y, int tile[], char[] content)
	{
		drawTiledText(g, strip, x, y, tile, font, content, letterSpacing, tile[13], tile[11]);
	}

	public static final void drawTiledSpriteDefault(Graphics g, Image strip, int x, int y, int tile[], AnimatedSprite content)
	{
		drawTiledSprite(g, strip, x, y, tile, content, tile[13], tile[11]);
	}

	/**
	 * Objects that are neither a sprite nor a char[] draw nothing.
	 */
	public static final void drawTiled(Graphics g, Image strip, int x, int y, int tile[], Object content)
	{
		if (content instanceof AnimatedSprite)
		{
			drawTiledSpriteDefault(g, strip, x, y, tile, (AnimatedSprite) content);
		}
		if (content instanceof char[])
		{
			drawTiledChars(g, strip, x, y, tile, (char[]) content);
		}
	}

	/**
	 * A sprite content also switches to the same frame, so the box and its content change state
	 * together.
	 */
	public static final void setTiledObject(int[] tile, Object content, int frame)
	{
		tile[13] = frame;
		if (content instanceof AnimatedSprite)
		{
			((AnimatedSprite) content).setFrameIndex(frame);
		}
	}

	/**
	 * Always measures, unlike drawTiledText, and refreshes the length key so the next draw skips
	 * measuring again.
	 */
	public static final int measureChars(char text[], int tile[])
	{
		tile[12] = 0;
		tile[8] = 0;
		while (tile[12] < getCharsWidth(font, text, text.length, letterSpacing))
		{
			tile[8]++;
			tile[12] += tile[3];
		}
		tile[12] += tile[2] + tile[4];
		tile[14] = text.length;
		return tile[12];
	}

	public static final int measureSprite(AnimatedSprite sprite, int tile[])
	{
		tile[12] = 0;
		tile[8] = 0;
		while (tile[12] < sprite.frameWidth)
		{
			tile[8]++;
			tile[12] += tile[3];
		}
		tile[12] += tile[2] + tile[4];
		tile[14] = sprite.frameWidth;
		return tile[12];
	}

	/**
	 * Returns the box's total width, or -1 for content types with no measure.
	 */
	public static final int measure(Object item, int tile[])
	{
		if (item instanceof AnimatedSprite)
		{
			return measureSprite((AnimatedSprite) item, tile);
		}
		if (item instanceof char[])
		{
			return measureChars((char[]) item, tile);
		}
		return -1;
	}

	// Draws a three-piece bar whose middle piece is placed according to value (0-100).
	public static final void drawTriBar(Graphics g, int x, int y, int value, int frame, int length, Image strip, boolean vertical, int frameCount, int anchor)
	{
		// The frame splits into three equal parts (start, handle, end). The handle's offset is
		// (length minus three pieces) * value / 100. Example: length 100, 10 px pieces, value 50
		// puts the handle at x+45. A vertical bar stacks the same three parts, each height tall,
		// along length.
		if (value > 100)
		{
			value = 100;
		}
		if (value < 0)
		{
			value = 0;
		}
		int width = strip.getWidth() / frameCount;
		int height = strip.getHeight();
		int thirdWidth = width / 3;
		int srcX = frame * width;

		// Only exact anchor combinations are handled; any other anchor leaves x and y unchanged.
		if (anchor == (Graphics.RIGHT | Graphics.TOP) || anchor == Graphics.RIGHT)
		{
			if (vertical)
			{
				x -= thirdWidth;
			} else
			{
				x -= length;
			}
		} else if (anchor == (Graphics.HCENTER | Graphics.TOP) || anchor == Graphics.HCENTER)
		{
			if (vertical)
			{
				x -= thirdWidth >> 1;
			} else
			{
				x -= length >> 1;
			}
		} else if (anchor == (Graphics.LEFT | Graphics.BOTTOM) || anchor == Graphics.BOTTOM)
		{
			if (vertical)
			{
				y -= length;
			} else
			{
				y -= thirdWidth;
			}
		} else if (anchor == (Graphics.RIGHT | Graphics.BOTTOM))
		{
			if (vertical)
			{
				x -= thirdWidth;
				y -= length;
			} else
			{
				x -= length;
				y -= thirdWidth;
			}
		} else if (anchor == (Graphics.HCENTER | Graphics.BOTTOM))
		{
			if (vertical)
			{
				x -= thirdWidth >> 1;
				y -= length;
			} else
			{
				x -= length >> 1;
				y -= thirdWidth;
			}
		} else if (anchor == (Graphics.LEFT | Graphics.VCENTER) || anchor == Graphics.VCENTER)
		{
			if (vertical)
			{
				y -= length >> 1;
			} else
			{
				y -= thirdWidth >> 1;
			}
		} else if (anchor == (Graphics.HCENTER | Graphics.VCENTER))
		{
			if (vertical)
			{
				x -= thirdWidth >> 1;
				y -= length >> 1;
			} else
			{
				x -= length >> 1;
				y -= thirdWidth >> 1;
			}
		} else if (anchor == (Graphics.RIGHT | Graphics.VCENTER))
		{
			if (vertical)
			{
				x -= thirdWidth;
				y -= length >> 1;
			} else
			{
				x -= length;
				y -= thirdWidth >> 1;
			}
		}

		if (vertical)
		{
			int handleOffset = ((length - (height * 3)) * value) / 100;
			g.setClip(x, y, thirdWidth, height);
			g.drawImage(strip, x - srcX, y, 0);
			g.setClip(x, y + height + handleOffset, thirdWidth, height);
			g.drawImage(strip, x - srcX - thirdWidth, y + height + handleOffset, 0);
			g.setClip(x, y + length - height, thirdWidth, height);
			g.drawImage(strip, x - (thirdWidth << 1) - srcX, y + length - height, 0);
		} else
		{
			int handleOffset = ((length - (thirdWidth * 3)) * value) / 100;
			g.setClip(x, y, thirdWidth, height);
			g.drawImage(strip, x - srcX, y, 0);
			g.setClip(x + thirdWidth + handleOffset, y, thirdWidth, height);
			g.drawImage(strip, x - srcX + handleOffset, y, 0);
			g.setClip(x + length - thirdWidth, y, thirdWidth, height);
			g.drawImage(strip, x + length - (thirdWidth * 3) - srcX, y, 0);
		}

	}

	/**
	 * Draws count boxes, each a third of the image wide, gap pixels apart. The row's width for
	 * anchoring comes from segments. Example: 30 px image, 5 segments, gap 2 gives boxes of 10 and
	 * a width of 58. Box 0 uses the first third, box segments-1 the last third, and the rest the
	 * middle third.
	 */
	public static final void drawTiledRow(Graphics g, Image image, int x, int y, int count, int gap, int segments, int anchor)
	{
		int frameWidth = image.getWidth();
		int frameHeight = image.getHeight();
		int boxWidth = frameWidth / 3;
		int width = (segments * (boxWidth + gap)) - gap;
		int boxX = 0;
		if (anchor == (Graphics.RIGHT | Graphics.TOP) || anchor == Graphics.RIGHT)
		{
			x -= width;
		} else if (anchor == (Graphics.HCENTER | Graphics.TOP) || anchor == Graphics.HCENTER)
		{
			x -= width >> 1;
		} else if (anchor == (Graphics.LEFT | Graphics.BOTTOM) || anchor == Graphics.BOTTOM)
		{
			y -= frameHeight;
		} else if (anchor == (Graphics.RIGHT | Graphics.BOTTOM))
		{
			x -= width;
			y -= frameHeight;
		} else if (anchor == (Graphics.HCENTER | Graphics.BOTTOM))
		{
			x -= width >> 1;
			y -= frameHeight;
		} else if (anchor == (Graphics.LEFT | Graphics.VCENTER) || anchor == Graphics.VCENTER)
		{
			y -= frameHeight >> 1;
		} else if (anchor == (Graphics.HCENTER | Graphics.VCENTER))
		{
			x -= width >> 1;
			y -= frameHeight >> 1;
		} else if (anchor == (Graphics.RIGHT | Graphics.VCENTER))
		{
			x -= width;
			y -= frameHeight >> 1;
		}

		for (int i = 0; i < count; i++)
		{
			g.setClip(x + boxX, y, boxWidth, frameHeight);
			if (i == 0)
			{
				g.drawImage(image, x + boxX, y, 0);
			} else if (i == segments - 1)
			{
				g.drawImage(image, x + boxX - (boxWidth << 1), y, 0);
			} else
			{
				g.drawImage(image, x + boxX - boxWidth, y, 0);
			}
			boxX += gap + boxWidth;
		}
	}

	/**
	 * Fills an array in the slot layout drawMenu and drawSelectableItem read: origin [0],[1], slide
	 * speed [2], frames or colors [6]-[8], direction [10], border color [11] and item width and
	 * height [12],[13], as in createMenuBox. labelInset, headerFrame, toggledFrame,
	 * selectedToggledFrame, labelOffsetX and labelOffsetY fill [14]-[19], used for the header
	 * sprite and its label.
	 */
	public static final int[] createDropDown(int x, int y, int itemWidth, int itemHeight, int labelOffsetX, int labelOffsetY, int speed, int normalFrame, int selectedFrame, int activeFrame, int borderColor, int direction, int labelInset, int headerFrame, int toggledFrame, int selectedToggledFrame)
	{
		int[] state = new int[20];
		state[0] = x;
		state[1] = y;
		state[2] = speed;
		state[3] = 0;
		state[4] = 0;
		state[5] = 0;
		state[6] = normalFrame;
		state[7] = selectedFrame;
		state[8] = activeFrame;
		state[9] = 0;
		state[10] = direction;
		state[11] = borderColor;
		state[12] = itemWidth;
		state[13] = itemHeight;
		state[14] = labelInset;
		state[15] = headerFrame;
		state[16] = toggledFrame;
		state[17] = selectedToggledFrame;
		state[18] = labelOffsetX;
		state[19] = labelOffsetY;
		return state;
	}

	public static final void toggleDropDown(int state[])
	{
		toggleMenu(state);
	}

	public static final void closeDropDown(int state[])
	{
		closeMenu(state);
	}

	public static final boolean isDropDownSettled(AnimatedSprite face, int state[], char labels[][])
	{
		return isMenuSettled(face, state, labels);
	}

	/**
	 * Moves the origin one item height along the direction while drawMenu runs, so the list opens
	 * beside the header rather than over it, then restores it. After that it draws the header
	 * sprite frame for the toggle and selection state and centers the selected label on it.
	 */
	public static final void drawSelectableItem(Graphics g, AnimatedSprite face, AnimatedSprite header, int state[], int selectedIndex, char label[][], boolean toggled, boolean isSelected)
	{
		if (state[10] > 0)
		{
			if (face != null)
			{
				state[1] += face.frameHeight;
			} else
			{
				state[1] += state[13];
			}
			drawMenu(g, face, state, selectedIndex, label, isSelected);
			if (face != null)
			{
				state[1] -= face.frameHeight;
			} else
			{
				state[1] -= state[13];
			}
		} else
		{
			if (face != null)
			{
				state[1] -= face.frameHeight;
			} else
			{
				state[1] -= state[13];
			}
			drawMenu(g, face, state, selectedIndex, label, isSelected);
			if (face != null)
			{
				state[1] += face.frameHeight;
			} else
			{
				state[1] += state[13];
			}
		}
		if (!toggled)
		{
			drawFrame(g, state[0], state[1], header, state[15]);
		} else
		{
			if (!isSelected)
			{
				drawFrame(g, state[0], state[1], header, state[16]);
			} else
			{
				drawFrame(g, state[0], state[1], header, state[17]);
			}
		}
		drawCharsDefault(g, state[0] + ((header.frameWidth - state[14]) >> 1) + state[18], state[1] + (header.frameHeight >> 1) + state[19], label[selectedIndex], label[selectedIndex].length, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Header only: the same sprite frame and label as drawSelectableItem, without the menu list.
	 */
	public static final void drawSelectableHighlight(Graphics g, AnimatedSprite face, AnimatedSprite header, int state[], int selectedIndex, char label[][], boolean toggled, boolean isSelected)
	{
		if (!toggled)
		{
			drawFrame(g, state[0], state[1], header, state[15]);
		} else
		{
			if (!isSelected)
			{
				drawFrame(g, state[0], state[1], header, state[16]);
			} else
			{
				drawFrame(g, state[0], state[1], header, state[17]);
			}
		}
		drawCharsDefault(g, state[0] + ((header.frameWidth - state[14]) >> 1) + state[18], state[1] + (header.frameHeight >> 1) + state[19], label[selectedIndex], label[selectedIndex].length, Graphics.HCENTER | Graphics.VCENTER);
	}

	// --- Record Store Management ---

	private static RecordStore recordStore;
	private static String recordStoreName;
	/**
	 * Enumeration of every record, with no filter or ordering, taken when the store is opened; it
	 * is not kept updated.
	 */
	public static RecordEnumeration recordEnumeration;

	/**
	 * Stores the name so deleteRecordStore can find the store later.
	 */
	public static final void openRecordStore(String name, boolean create) throws Exception
	{
		recordStoreName = name;
		MidpUtil.recordStore = RecordStore.openRecordStore(recordStoreName, create);
		recordEnumeration = MidpUtil.recordStore.enumerateRecords(null, null, false);
	}

	/**
	 * Calling it again after the store is closed does nothing.
	 */
	public static final void closeRecordStore() throws Exception
	{
		if (recordStore != null)
		{
			recordStore.closeRecordStore();
			recordStore = null;
		}
	}

	/**
	 * RMS refuses to delete an open store, so the close comes first; every reference is cleared
	 * afterwards.
	 */
	public static final void deleteRecordStore() throws Exception
	{
		closeRecordStore();
		RecordStore.deleteRecordStore(recordStoreName);
		recordStore = null;
		recordEnumeration = null;
		recordStoreName = null;
	}

	public static final int addRecord(byte record[]) throws Exception
	{
		return recordStore.addRecord(record, 0, record.length);
	}

	/**
	 * Reads the record, concatenates record onto its end, and writes the longer record back under
	 * the same ID.
	 */
	public static final void appendRecord(int recordID, byte record[]) throws Exception
	{
		byte currentRecord[] = getRecord(recordID);
		byte newRecord[] = new byte[currentRecord.length + record.length];
		System.arraycopy(currentRecord, 0, newRecord, 0, currentRecord.length);
		System.arraycopy(record, 0, newRecord, currentRecord.length, record.length);
		recordStore.setRecord(recordID, newRecord, 0, newRecord.length);
	}

	public static final byte[] getRecord(int recordID) throws Exception
	{
		return recordStore.getRecord(recordID);
	}

	public static final void deleteRecord(int recordID) throws Exception
	{
		recordStore.deleteRecord(recordID);
	}

	/**
	 * With an empty store the data is added as a new record and its ID returned. Otherwise
	 * recordID is overwritten and must already exist.
	 */
	public static final int saveRecord(int recordID, byte record[]) throws Exception
	{
		if (recordStore.getNumRecords() != 0)
		{
			recordStore.setRecord(recordID, record, 0, record.length);
			return recordID;
		}
		return addRecord(record);
	}

	public static final int getRecordCount() throws Exception
	{
		return recordStore.getNumRecords();
	}

	/**
	 * Horizontal item bar state: [0],[1] origin, [2] anchor for the first box, [3] visible width,
	 * [4] scroll, [5] selected index (-1 none), [6],[7] normal and selected frames, [8] overlap
	 * between neighbours, [9],[10] offset for the selected item, [11] frame count, [12],[13] cap
	 * widths.
	 */
	public static final int[] createMenuState(int x, int y, int anchor, int viewWidth, int normalFrame, int selectedFrame, int overlap, int selectedOffsetX, int selectedOffsetY, int frameCount, int leftCap, int rightCap)
	{
		int menuState[] = new int[14];
		menuState[0] = x;
		menuState[1] = y;
		menuState[2] = anchor;
		menuState[3] = viewWidth;
		menuState[4] = 0;
		menuState[5] = -1;
		menuState[6] = normalFrame;
		menuState[7] = selectedFrame;
		menuState[8] = overlap;
		menuState[9] = selectedOffsetX;
		menuState[10] = selectedOffsetY;
		menuState[11] = frameCount;
		menuState[12] = leftCap;
		menuState[13] = rightCap;
		return menuState;
	}

	/**
	 * Boxes and items are parallel Vectors. A new box starts where the previous box ends minus the
	 * overlap. Example: a first box 88 px wide and an overlap of 4 put the second at x 84.
	 */
	public static final void addItem(Object item, Vector boxes, Vector items, int state[], Image strip, int offsetX, int offsetY)
	{
		if (boxes.size() != 0)
		{
			int lastBox[] = (int[]) boxes.elementAt(boxes.size() - 1);
			int o = measure(items.elementAt(items.size() - 1), lastBox);
			int nextBox[] = createTiledLayout(lastBox[9] + o - state[8], lastBox[10], lastBox[11], strip, state[12], state[13], offsetX, offsetY, state[11]);
			setTiledObject(nextBox, item, state[6]);
			boxes.addElement(nextBox);
			items.addElement(item);
		} else
		{
			int nextBox[] = createTiledLayout(0, 0, state[2], strip, state[12], state[13], offsetX, offsetY, state[11]);
			setTiledObject(nextBox, item, state[6]);
			boxes.addElement(nextBox);
			items.addElement(item);
		}
	}

	public static final void addItemAndScroll(Object item, Vector boxes, Vector items, int state[], Image strip, int offsetX, int offsetY, boolean scroll)
	{
		addItem(item, boxes, items, state, strip, offsetX, offsetY);
		if (scroll)
		{
			selectIndex(state, boxes, items, boxes.size() - 1, state[7]);
		}
	}

	/**
	 * Rebuilds the box at index from its predecessor's end and then moves the x of every later
	 * box. The offsets stored in the old box are kept.
	 */
	public static final void setItem(Object item, Vector boxes, Vector items, int state[], Image strip, int index)
	{
		items.setElementAt(item, index);
		int toReplace[] = (int[]) boxes.elementAt(index);
		int offsetX = toReplace[5];
		int offsetY = toReplace[6];
		int newBox[] = null;
		int oldBox[] = null;
		if (index >= 1)
		{
			oldBox = (int[]) boxes.elementAt(index - 1);
		}
		if (oldBox != null)
		{
			int o = measure(items.elementAt(index - 1), oldBox);
			newBox = createTiledLayout(oldBox[9] + o - state[8], oldBox[10], oldBox[11], strip, state[12], state[13], offsetX, offsetY, state[11]);
		} else
		{
			newBox = createTiledLayout(0, 0, state[2], strip, state[12], state[13], offsetX, offsetY, state[11]);
		}
		boxes.setElementAt(newBox, index);
		for (int i = index + 1; i < boxes.size(); i++)
		{
			int o = measure(items.elementAt(i - 1), newBox);
			((int[]) boxes.elementAt(i))[9] = ((int[]) boxes.elementAt(i - 1))[9] + o - state[8];
		}
	}

	/**
	 * Boxes lying fully inside the visible width after scroll are drawn from last to first. The
	 * selected box is drawn last, on top, shifted by [9],[10], whether or not it is visible, so
	 * [5] must be a valid index.
	 */
	public static final void drawItems(Graphics g, Vector boxes, Vector items, int state[], Image strip)
	{
		for (int i = boxes.size()-1; i >= 0; i--)
		{
			int oldBox[] = (int[]) boxes.elementAt(i);
			if ((oldBox[9] - state[4] >= 0) && (oldBox[9] + measure(items.elementAt(i), oldBox) - state[4] <= state[3]) && i != state[5])
			{
				drawTiled(g, strip, state[0] + oldBox[9] - state[4], state[1] + oldBox[10], oldBox, items.elementAt(i));
			}
		}
		if (boxes.size() > 0)
		{
			int oldBox[] = (int[]) boxes.elementAt(state[5]);
			drawTiled(g, strip, state[0] + oldBox[9] - state[4] + state[9], state[1] + oldBox[10] + state[10], oldBox, items.elementAt(state[5]));
		}
	}

	/**
	 * Finds the item with indexOf, so it must be present, and moves every later box left by its
	 * width minus the overlap.
	 */
	public static final void removeItem(Object item, Vector boxes, Vector items, int state[])
	{
		int index = items.indexOf(item);
		int o = measure(items.elementAt(index), (int[]) boxes.elementAt(index)) - state[8];
		items.removeElementAt(index);
		boxes.removeElementAt(index);
		for (int i = index; i < boxes.size(); i++)
		{
			((int[]) boxes.elementAt(i))[9] -= o;
		}
	}

	public static final void clearItems(Vector boxes, Vector items, int state[])
	{
		boxes.removeAllElements();
		items.removeAllElements();
		state[4] = 0;
		state[5] = -1;
	}

	public static final void selectFirst(int state[], Vector boxes, Vector items)
	{
		selectIndex(state, boxes, items, 0, state[7]);
		adjustScroll(state, boxes, items);
	}

	public static final void selectNext(int state[], Vector boxes, Vector items)
	{
		selectIndex(state, boxes, items, state[5] + 1, state[7]);
		adjustScroll(state, boxes, items);
	}

	public static final void selectPrevious(int state[], Vector boxes, Vector items)
	{
		selectIndex(state, boxes, items, state[5] - 1, state[7]);
		adjustScroll(state, boxes, items);
	}

	/**
	 * Puts the old selection back to the normal frame, clamps row to 0..size-1, and shows the new
	 * box in frame. Example: row 7 with 5 boxes selects 4.
	 */
	public static final void selectIndex(int state[], Vector boxes, Vector items, int row, int frame)
	{
		if (boxes.size() == 0)
		{
			return;
		}
		int oldBox[];
		if (state[5] >= 0 && state[5] < boxes.size())
		{
			oldBox = (int[]) boxes.elementAt(state[5]);
			setTiledObject(oldBox, items.elementAt(state[5]), state[6]);
		}
		state[5] = row;
		if (state[5] >= boxes.size())
		{
			state[5] = boxes.size() - 1;
		}
		if (state[5] < 0)
		{
			state[5] = 0;
		}
		oldBox = (int[]) boxes.elementAt(state[5]);
		setTiledObject(oldBox, items.elementAt(state[5]), frame);
	}

	/**
	 * Without force, only box row changes frame and the selection stays as it was; row must then
	 * be a valid index.
	 */
	public static final void selectIndexOptionally(int state[], Vector boxes, Vector items, int row, int frame, boolean force)
	{
		if (boxes.size() == 0)
		{
			return;
		}
		int oldBox[];
		if (force)
		{
			if (state[5] >= 0 && state[5] < boxes.size())
			{
				oldBox = (int[]) boxes.elementAt(state[5]);
				setTiledObject(oldBox, items.elementAt(state[5]), state[6]);
			}
			state[5] = row;
			if (state[5] >= boxes.size())
			{
				state[5] = boxes.size() - 1;
			}
			if (state[5] < 0)
			{
				state[5] = 0;
			}
		}
		oldBox = (int[]) boxes.elementAt(row);
		setTiledObject(oldBox, items.elementAt(row), frame);
	}

	/**
	 * Resets the scroll and then moves it forward in page jumps that land on box edges: each pass
	 * skips the boxes that fit in one visible width. It stops once the selected box's right edge
	 * is inside the view.
	 */
	public static final void adjustScroll(int state[], Vector boxes, Vector items)
	{
		if (state[5] == -1 || boxes.size() == 0)
		{
			return;
		}
		int oldBox[] = (int[]) boxes.elementAt(state[5]);
		state[4] = 0;
		int index = 0;
		while (oldBox[9] - state[4] + measure(items.elementAt(state[5]), oldBox) - state[8] > state[3] && index < boxes.size())
		{
			int o = 0;
			while (o - state[4] + measure(items.elementAt(index), (int[]) boxes.elementAt(index)) - state[8] < state[3])
			{
				o = ((int[]) boxes.elementAt(index))[9] + measure(items.elementAt(index), (int[]) boxes.elementAt(index));
				index++;
				if (index == boxes.size())
				{
					break;
				}
			}
			state[4] = o - state[8];
		}
	}

	/**
	 * Returns false only when the last box lies fully inside the view, so true means there is
	 * still content to scroll to.
	 */
	public static final boolean isLastItemHidden(int state[], Vector boxes, Vector items)
	{
		if (((int[]) boxes.elementAt(boxes.size() - 1))[9] - state[4] + measure(items.elementAt(boxes.size() - 1), (int[]) boxes.elementAt(boxes.size() - 1)) <= state[3] && ((int[]) boxes.elementAt(boxes.size() - 1))[9] - state[4] >= 0)
		{
			return false;
		} else
		{
			return true;
		}
	}

	public static final boolean hasScrolled(int state[])
	{
		if (state[4] > 0)
		{
			return true;
		}
		return false;
	}

	// record = { type, url, data }

	public static final byte[] buildRecord(int type, String url, byte data[])
	{
		// Record layout is [type byte][url length byte][url bytes][data]. The type is cut to 8 bits,
		// and the url must encode to at most 255 bytes because its length is one byte. Example:
		// type 3, a 2-byte url and 4 data bytes give 8 bytes.
		byte urlData[] = null;
		byte record[] = null;

		urlData = url.getBytes();
		record = new byte[2 + urlData.length + data.length];
		record[0] = (byte) type;
		record[1] = (byte) urlData.length;
		System.arraycopy(urlData, 0, record, 2, urlData.length);
		System.arraycopy(data, 0, record, 2 + urlData.length, data.length);
		return record;
	}

	public static final int readRecordType(byte record[])
	{
		return unsignedByte(record[0]);
	}

	public static final String readRecordUrl(byte record[])
	{
		String url = null;
		int urlLength = unsignedByte(record[1]);
		// Decodes the url with the platform default charset, the same one buildRecord uses
		// through getBytes.
		url = new String(record, 2, urlLength);
		return url;
	}

	public static final String readRecordAddress(byte record[])
	{
		String address = readRecordUrl(record);
		// Keeps the text between the last '/' and the last ':'; for example "a/b:c" gives "b". The
		// url must contain a ':'.
		address = address.substring(address.lastIndexOf('/') + 1, address.lastIndexOf(':'));
		return address;
	}

	/**
	 * With both flags set, only the data is returned; on the 8-byte example that is its last 4
	 * bytes.
	 */
	public static final byte[] stripRecordHeader(byte record[], boolean stripType, boolean stripUrl)
	{
		byte data[] = null;
		int start = 0;
		if (stripType)
		{
			start = 1;
		}
		if (stripUrl)
		{
			start += 1;
			start += unsignedByte(record[1]);
		}
		data = new byte[record.length - start];
		System.arraycopy(record, start, data, 0, data.length);
		return data;
	}

	// --- Sound Playback ---

	private static Player players[];
	/**
	 * Source bytes kept per sound so playSound can rebuild a player; they are null unless
	 * initPlayers ran with reload true.
	 */
	private static byte playerData[][] = null;
	private static int playerTypes[] = null;
	private static int playerPrefetchFlags[] = null;
	private static int playerModes[] = null;
	private static int currentPlayer = -1;
	private static int lastPlayer = -1;

	/**
	 * Must run before createPlayer. Without reload the rebuild data stays as before, and playSound
	 * skips rebuilding only when playerData is null.
	 */
	public static final void initPlayers(int count, boolean reload)
	{
		players = new Player[count];
		playerModes = new int[count];
		if (reload)
		{
			playerData = new byte[count][];
			playerTypes = new int[count];
			playerPrefetchFlags = new int[count];
		}
	}

	/**
	 * Format 1 is MIDI, 2 WAV and 3 AMR; any other format returns with the slot left empty, and
	 * playSound ignores empty slots. Prefetch bit 16 realizes the player and bit 1 prefetches it,
	 * so playback can start sooner.
	 */
	public static final void createPlayer(int soundID, byte data[], int soundFormat, int prefetchFlags, int mode) throws Exception
	{
		if (soundFormat == 1)
		{
			players[soundID] = Manager.createPlayer
			(
				new ByteArrayInputStream(data), "audio/midi"
			);
		} else if (soundFormat == 2)
		{
			players[soundID] = Manager.createPlayer
			(
				new ByteArrayInputStream(data), "audio/x-wav"
			);
		} else if (soundFormat == 3)
		{
			players[soundID] = Manager.createPlayer
			(
				new ByteArrayInputStream(data), "audio/amr"
			);
		} else
		{
			return;
		}
		if (playerData != null)
		{
			playerData[soundID] = data;
			playerTypes[soundID] = soundFormat;
			playerPrefetchFlags[soundID] = prefetchFlags;
		}
		if ((prefetchFlags & 16) != 0)
		{
			players[soundID].realize();
		}
		if ((prefetchFlags & 1) != 0)
		{
			players[soundID].prefetch();
		}
		playerModes[soundID] = mode;
	}

	public static final void createPlayerFromRange(int soundID, byte data[], int soundOffset, int soundSize, int soundFormat, int prefetchFlags, int mode) throws Exception
	{
		byte newData[] = new byte[soundSize];
		System.arraycopy(data, soundOffset, newData, 0, soundSize);
		createPlayer(soundID, newData, soundFormat, prefetchFlags, mode);
	}

	/**
	 * Each sound in the file is a format byte followed by its data up to the next offset, and the
	 * last runs to soundSize. Example: offsets {0,100} with size 250 give 99 bytes at 1 and 149
	 * bytes at 101. resData is swapped back afterwards, so an earlier resource stays loaded.
	 */
	public static final void loadPlayers(String soundFile, int soundSize, int soundOffsets[], int prefetchFlags, int mode) throws Exception
	{
		initPlayers(soundOffsets.length, true);
		byte savedResData[] = resData;
		loadResourceByteByByte(soundFile, soundSize);
		for (int i = 0; i < soundOffsets.length; i++)
		{
			int soundType = unsignedByte(resData[soundOffsets[i] + 0]);
			if (i != soundOffsets.length - 1)
			{
				createPlayerFromRange
				(
					i, resData, 
					soundOffsets[i] + 1, 
					(soundOffsets[i + 1] - (soundOffsets[i] + 1)), 
					soundType, prefetchFlags, mode
				);
			} else
			{
				createPlayerFromRange
				(
					i, resData, 
					soundOffsets[i] + 1, 
					(soundSize - (soundOffsets[i] + 1)), 
					soundType, prefetchFlags, mode
				);
			}
		}
		resData = savedResData;
	}

	/**
	 * Frees and closes the old player before building a new one from the same bytes with the same
	 * mode.
	 */
	public static final void recreatePlayer(int soundID, byte data[], int soundFormat, int prefetchFlags) throws Exception
	{
		players[soundID].deallocate();
		players[soundID].close();
		players[soundID] = null;
		createPlayer(soundID, data, soundFormat, prefetchFlags, playerModes[soundID]);
	}

	/**
	 * Starts soundID, first stopping the last sound started when stopPrevious is set. When rebuild
	 * data exists, a player that is neither PREFETCHED nor STARTED is rebuilt. Mode bit 1 applies
	 * count as the loop count, and bit 16 calls setMediaTime(-1) before starting.
	 */
	public static final void playSound(int soundID, int count, boolean stopPrevious) throws Exception
	{
		if (players[soundID] == null)
		{
			return;
		}
		if (stopPrevious)
		{
			if (currentPlayer != -1)
			{
				stopPlayer(currentPlayer);
			}
		}
		currentPlayer = soundID;
		if (playerData != null)
		{
			if (players[soundID].getState() != Player.PREFETCHED && players[soundID].getState() != Player.STARTED)
			{
				recreatePlayer(soundID, playerData[soundID], playerTypes[soundID], playerPrefetchFlags[soundID]);
			}
		}

		if ((playerModes[soundID] & 1) != 0)
		{
			players[soundID].setLoopCount(count);
		}
		if ((playerModes[soundID] & 16) != 0)
		{
			players[soundID].setMediaTime(-1);
		}
		players[soundID].start();
	}

	/**
	 * The slot must hold a player.
	 */
	public static final void stopPlayer(int soundID) throws Exception
	{
		players[soundID].stop();
	}

	public static final void closePlayer(int soundID)
	{
		players[soundID].deallocate();
		players[soundID].close();
		players[soundID] = null;
	}

	/**
	 * Empty slots are skipped, so this can run after some players were already closed.
	 */
	public static final void closeAllPlayers()
	{
		for (int i = 0; i < players.length; i++)
		{
			if (players[i] != null)
			{
				closePlayer(i);
			}
		}
	}
}
