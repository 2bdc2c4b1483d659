/*
 * Draws text from a glyph sheet image, using a binary font table loaded alongside it. The
 * constructor reads the table header and fills a lookup indexed by character code. drawString
 * aligns the text by its total advance width, then draws each character through drawGlyph and
 * moves right by charWidth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	private Image image;
	private int[] glyphData;
	private byte[] fontData;
	private int characterCount;
	private int characterDataOffset;
	public int height;

	public BitmapFont(int imageId, int fontDataId) {
		image = GameEngine.loadImage(imageId);
		fontData = GameEngine.loadResource(fontDataId);
		// The header holds a big-endian record count in bytes 0-1 and the line height in byte 2;
		// bytes 3-4 are not read.
		characterCount = ((fontData[0] & 0xff) << 8) | (fontData[1] & 0xff);
		height = ((fontData[2] & 0xff)); 
		// One code byte per record starts at byte 5, so the 16-byte records follow the codes; with
		// 3 characters they begin at byte 8.
		characterDataOffset = 5 + characterCount;
		
		// Holds two ints per character code 0-255: the record index and the advance width from
		// record bytes 8-9. A repeated code keeps its last record. Codes absent from the font stay
		// 0, so they draw glyph 0 and advance nothing, as codes above 255 do.
		glyphData = new int[512];
		for(int j=0; j<characterCount; j++){
			int ch = (fontData[5 + j] & 0xff);
			glyphData[2*ch] = j;
			glyphData[2*ch + 1] = (((fontData[characterDataOffset + (j << 4) + 8] & 0xff) << 8) | (fontData[characterDataOffset + (j << 4) + 9] & 0xff));
		}
	}
	
	public final void drawString(Graphics g, String str, int x, int y, int anchor) {		
		// Alignment uses the summed advance widths and height, not the glyph bounds.
		int w = stringWidth(str, 0, str.length());
		int h = height;
		if((anchor & Graphics.HCENTER) == Graphics.HCENTER){
			x = x - (w >> 1);
		}else if((anchor & Graphics.RIGHT) == Graphics.RIGHT){
			x = x - (w);
		}
		
		if((anchor & Graphics.VCENTER) == Graphics.VCENTER){
			y = y - (h >> 1);
		}else if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM){
			y = y - (h);
		}
		
		for(int c=0; c<str.length(); c++) {
			char ch = str.charAt(c);
			
			
			// A character of 256 or above draws record 0 and adds no width.
			drawGlyph(g, ch < 256 ? glyphData[2*ch] : 0, x, y);
			x += charWidth(ch);
		}
	}
	
	private void drawGlyph(Graphics g, int index, int x, int y) {
		// Each record begins with unsigned big-endian 16-bit fields: the source x, y, width and
		// height in the image.
		int sx = ((fontData[characterDataOffset + (index << 4) + 0] & 0xff) << 8) | (fontData[characterDataOffset + (index << 4) + 1] & 0xff);
        int sy = ((fontData[characterDataOffset + (index << 4) + 2] & 0xff) << 8) | (fontData[characterDataOffset + (index << 4) + 3] & 0xff);
		int w = ((fontData[characterDataOffset + (index << 4) + 4] & 0xff) << 8) | (fontData[characterDataOffset + (index << 4) + 5] & 0xff);
		int h = ((fontData[characterDataOffset + (index << 4) + 6] & 0xff) << 8) | (fontData[characterDataOffset + (index << 4) + 7] & 0xff);
		
		// Bytes 12-15 give the draw offset from the pen position, read unsigned, so an offset is
		// never negative; bytes 10-11 are not read.
		int xo = (((fontData[characterDataOffset + (index << 4) +12] & 0xff) << 8) | (fontData[characterDataOffset + (index << 4) +13] & 0xff));
		int yo = (((fontData[characterDataOffset + (index << 4) +14] & 0xff) << 8) | (fontData[characterDataOffset + (index << 4) +15] & 0xff));

        g.drawRegion(image, sx, sy, w, h, 0, x + xo, y + yo, Graphics.LEFT | Graphics.TOP);
	}
	
	public final int charWidth(char ch) {
		return(ch < 256 ? glyphData[(2*ch) + 1] : 0);
	}
	
	/**
	 * Sums the advance widths of length characters from startChar; drawString passes the whole
	 * string.
	 */
	private int stringWidth(String str, int startChar, int length) {
		int sw = 0;
		
		for(int c=startChar; c<startChar+length; c++) {
			char ch = str.charAt(c);			
			sw += charWidth(ch);
		}
		return sw;
	}

}
