/*
 * Draws animation frames cut from a single image, each described by a 16-byte record in a binary
 * frame table. A frame is chosen by index, and both draw paths read its source rectangle, anchor
 * box and offset from that record. draw shows a whole frame, while drawRegion can show a cropped
 * part and aligns by the anchor box rather than by the frame size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	
	private Image image;
	private byte[] frameData;
	
	public Sprite(int imageId, int frameDataId){
		this.image = GameEngine.loadImage(imageId);
		this.frameData = GameEngine.loadResource(frameDataId);
	}
	
	/**
	 * Builds the image by passing raw resource bytes through GameEngine.recolorImage with the
	 * given color, instead of loading it directly.
	 */
	public Sprite(int imageId, int frameDataId, int color){
		this.image = GameEngine.recolorImage(GameEngine.loadResource(imageId), 1, color);
		this.frameData = GameEngine.loadResource(frameDataId);
	}
	
	public final void draw(Graphics g, int dx, int dy, int frame, int anchor){
		// Draws the whole frame by cropping from its origin to its full width and height.
		drawRegion(g, dx, dy, 0, 0, getFrameWidth(frame), getFrameHeight(frame), frame, anchor);
	}
	
	public final void drawRegion(Graphics g, int dx, int dy, int frameX, int frameY, int w, int h, int frame, int anchor){
		// Records start at byte 2 with 16 bytes each, so frame 3 starts at 2+48=50; all fields are
		// unsigned big-endian 16-bit values.
		int sx = ((frameData[(2 + (frame << 4)) + 0] & 0xff) << 8) | (frameData[(2 + (frame << 4)) + 1] & 0xff);
        int sy = ((frameData[(2 + (frame << 4)) + 2] & 0xff) << 8) | (frameData[(2 + (frame << 4)) + 3] & 0xff);
		int ax = (((frameData[(2 + (frame << 4)) + 8] & 0xff) << 8) | (frameData[(2 + (frame << 4)) + 9] & 0xff));
		int ay = (((frameData[(2 + (frame << 4)) +10] & 0xff) << 8) | (frameData[(2 + (frame << 4)) +11] & 0xff));
		
		int ox = (((frameData[(2 + (frame << 4)) +12] & 0xff) << 8) | (frameData[(2 + (frame << 4)) +13] & 0xff));
		int oy = (((frameData[(2 + (frame << 4)) +14] & 0xff) << 8) | (frameData[(2 + (frame << 4)) +15] & 0xff));
		
		int fx = 0;
		int fy = 0;
		
		// Alignment shifts by half or all of the anchor box from bytes 8-11, not by the frame
		// size; LEFT, TOP or no flag leaves a shift of 0. For example, ax 20 with HCENTER gives fx
		// -10.
		if((anchor & Graphics.HCENTER) == Graphics.HCENTER){
			fx = 0 - (ax >> 1);
		}else if((anchor & Graphics.RIGHT) == Graphics.RIGHT){
			fx = 0 - (ax);
		}
		
		if((anchor & Graphics.VCENTER) == Graphics.VCENTER){
			fy = 0 - (ay >> 1);
		}else if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM){
			fy = 0 - (ay);
		}
		
        // Source and destination both move by frameX and frameY, so a cropped part lands where it
        // would sit in the full frame.
        g.drawRegion(image, sx + frameX, sy + frameY, w, h, 0, dx + ox + frameX + fx, dy + oy + frameY + fy, Graphics.LEFT | Graphics.TOP);
	}
	
	public final int getAnchorX(int frame){
		return(((frameData[(2 + (frame << 4)) + 8] & 0xff)<<8) | (frameData[(2 + (frame << 4)) + 9] & 0xff));
	}
	
	public final int getAnchorY(int frame){
		return(((frameData[(2 + (frame << 4)) +10] & 0xff)<<8) | (frameData[(2 + (frame << 4)) +11] & 0xff));
	}
	
	public final int getFrameWidth(int frame){
		return(((frameData[(2 + (frame << 4)) + 4] & 0xff)<<8) | (frameData[(2 + (frame << 4)) + 5] & 0xff));
	}
	
	public final int getFrameHeight(int frame){
		return(((frameData[(2 + (frame << 4)) + 6] & 0xff)<<8) | (frameData[(2 + (frame << 4)) + 7] & 0xff));
	}
	
}
