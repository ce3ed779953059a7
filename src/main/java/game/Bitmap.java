package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is used to load/draw a bitmap split into frames.
 */
public class Bitmap{
	private Image image; // Whole image
	private String path; // Path to the image

	private short frameWidth;
	private short frameHeight;
	private short frameCount;

	private short columns;
	private short rows;

	public Bitmap(String name, int c, int r) {
		this.columns = (short)c;
		if (c < 1 ) this.columns = 1;
		this.rows = (short)r;
		if ( r < 1 ) this.rows = 1;
		// frameCount uses the raw arguments, not the clamped columns and rows, so c=0 or a
		// negative product leaves it at 0 or below and drawFrame then rejects every frame.
		this.frameCount = (short)(c*r);
		
		try {
			this.path = name;
			this.image = Image.createImage(this.path);

			// Integer division drops leftover pixels; a 100 pixel wide image split into 3 columns
			// gives frames 33 wide.
			this.frameWidth = (short)(this.image.getWidth() / this.columns);
			this.frameHeight = (short)(this.image.getHeight() / this.rows);
		} catch (Exception e) {
			System.out.println("Error Bitmap : " + this.path + " doesn't exist.");
		}
	}


	/**
	 * Destroy
	 */
	public void delete() {
		this.path = null;
		this.image = null;
		
		System.gc();
	}

	/**
	 * Draw image in the current graphic
	 * @param g Current Graphics
	 * @param x x position where the image is draw
	 * @param y y position where the image is draw
	 */
	public void draw(Graphics g, int x, int y) {
		g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draw a frame of the image
	 * @param g	Current Graphics
	 * @param x	x position where the frame is draw
	 * @param y	y position where the frame is draw
	 * @param frame the frame to draw
	 */
	void drawFrame(Graphics g, int x, int y, int frame) {
		// The caller's clip is saved first and restored after drawing, so later drawing is not cut
		// down to one frame.
		int x1 = g.getClipX(), y1 = g.getClipY(), w = g.getClipWidth(), h = g.getClipHeight();
		
		if ( frame >= 0 && frame < this.frameCount ) {
			g.setClip(x, y, this.frameWidth, this.frameHeight);
			// The whole image is shifted so the wanted frame lands under the clip; frame 14 with
			// 13 columns sits at column 1, row 1.
			g.drawImage( this.image , x - (frame % this.columns) * this.frameWidth, y - (frame / this.columns) * this.frameHeight, Graphics.TOP | Graphics.LEFT );
			g.setClip(x1, y1, w, h); 
		} else {
			System.out.println("Error Bitmap : Frame " + frame + " doesn't exist in " + this.path + ".");
		}	
	}
	
	/**
	 * Get the width of a frame
	 * @return the width of a frame 
	 */
	public short getWidth() {
		return frameWidth;
	}

	
	/**
	 * Get the height of a frame
	 * @return the height of a frame 
	 */
	public short getHeight() {
		return frameHeight;
	}
}
