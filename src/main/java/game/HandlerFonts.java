package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HandlerFonts {
	// Language list
	public static final byte LANG_FR = 0;
	public static final byte LANG_EN = 1;
	public static final byte LANG_DE = 2;
	public static final byte LANG_SP = 3;
	public static final byte LANG_PT = 4;
	public static final byte LANG_IT = 5;

	// Font data
	private static final byte FONT_COLUMNS = 13;
	private static final byte FONT_ROWS = 6;
	private Bitmap[] fontBitmaps; // Font images
	private int fontCount;

	// Text data
	private String[] texts; // Text string
	private int textCount;

	// Dialog data
	private Bitmap[] dialogBitmaps; // Dialog images
	private Bitmap dialogueBoard; // Dialog board
	private int dialogCount;

	// Whether the text file is UTF-8 encoded
	private boolean utf8;

	// Text box data
	private short boxWidth;
	private short boxHeight;

	// Used when no bitmap font is given
	private Font defaultFont;
	private int fontColor;

	/**
	 * Create a the font handler
	 * @param w the width of the text area
	 * @param h the height of the text area
	 * @param fontnums must be null to use the system font, or the numbers of the fontN.png images to use
	 * @param ntexts the number of text to load
	 * @param nboxes the number of dialog images to load
	 */
	public HandlerFonts(short w, short h, int fontnums[], int ntexts, int nboxes) {
		this.boxWidth = w;
		this.boxHeight = h;

		// Number of texts
		this.textCount = ntexts;

		// Load dialog boxes
		this.dialogCount = nboxes;
		// Dialog images are loaded as /gfx/dialog0.png up to dialog(nboxes-1).png, one frame each.
		this.dialogBitmaps = new Bitmap[this.dialogCount];
		for (int i = 0; i < this.dialogCount; i++) {
			this.dialogBitmaps[i] = new Bitmap("/gfx/dialog" + i + ".png", 1,1);
		}

		// Loading talking bar
		this.dialogueBoard = new Bitmap("/gfx/dialogue_board.png", 1, 1);

		if (fontnums != null) {
			this.fontCount = fontnums.length;
			// From images
			this.fontBitmaps = new Bitmap[this.fontCount];
			for (int i = 0; i < this.fontCount; i++) {
				// Each font image is a grid of 13 by 6 character frames, 78 in all, indexed by the
				// mapping in print.
				this.fontBitmaps[i] = new Bitmap("/gfx/font" + fontnums[i] + ".png", FONT_COLUMNS, FONT_ROWS);
			}
		} else {
			// System fonts
			this.fontBitmaps = null;
			// Colour and font are set only in system-font mode; fontBitmaps being null selects
			// that mode everywhere else.
			this.fontColor = 0xAAAAAA;
			this.defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		}
	}

	/**
	 * Destroyer
	 */
	public void delete() {

		for (int i = 0; i < this.dialogCount; i++) {
			this.dialogBitmaps[i] = null;
		}
		this.dialogBitmaps = null;

		// texts is only created by loadTexts, so it is still null when the game ends before a
		// language is chosen.
		for (int i = 0; this.texts != null && i < this.textCount; i++) {
			this.texts[i] = null;
		}
		this.texts = null;

		this.defaultFont = null;
		// In system-font mode fontCount stays 0, so this loop does not touch the null array.
		for (int i = 0; i < this.fontCount; i++) {
			this.fontBitmaps[i] = null;
		}
		this.fontBitmaps = null;

		// Call the garbage collector on the object
		System.gc();
	}

	/**
	 * @return The height of the fonts
	 */
	public short getHeight(int fontNum) {
		return (this.fontBitmaps == null ? (short)this.defaultFont.getHeight() : this.fontBitmaps[fontNum].getHeight());
	}

	/**
	 * @return The width of the fonts
	 */
	public short getWidth(int fontNum) {
		return (this.fontBitmaps == null ? (short)this.defaultFont.charWidth('X') : this.fontBitmaps[fontNum].getWidth());
	}

	/**
	 * Load texts of the specified language
	 * @param id
	 */
	public void loadTexts(byte id) {
		// Initialisation des champs
		texts = new String[this.textCount];
		for (int i = 0; i < this.textCount; i++) {
			texts[i] = "";
		}

		int line = 0;
		InputStream is = getClass().getResourceAsStream("/txt/"+id+".txt");
		try {
			byte[] test = new byte[3];
			is.read(test);
			// Checks for the UTF-8 byte order mark EF BB BF; the stream is then reopened to read
			// from the start.
			utf8 = (test[0]==(byte)0xef && test[1]==(byte)0xbb && test[2]==(byte)0xbf);
			is.close();
			is = getClass().getResourceAsStream("/txt/"+id+".txt");

			byte[] buffer = new byte[1];
			int c;
			if (utf8) {

				// Skips the three mark bytes just detected.
				is.read(buffer);
				is.read(buffer);
				is.read(buffer);

				// Stops at end of file or once textCount lines are filled; extra lines are
				// ignored.
				while (is.read(buffer) != -1 && line < this.textCount) {
					c = buffer[0] & 0xFF;
					if ( c >= 0x80 ) {
						// Decodes two-byte (lead below E0) and three-byte sequences only;
						// four-byte sequences are not handled.
						if ( c < 0xE0 ) {
							c = (c&0x1F) << 6;
							is.read(buffer);
							c |= buffer[0] & 0x3F;
						} else {
							c = (c&0x0F) << 12;
							is.read(buffer);
							c |= (buffer[0] & 0x3F) << 6;
							is.read(buffer);
							c |= buffer[0] & 0x3F;
							// A byte order mark met inside the text is dropped.
							if ( c == 0xFEFF) {
								continue;
							}
						}
					}
					// A carriage return ends a line; the line feed after it is skipped, as in the
					// other branch.
					if (c == '\r') {
						is.read(buffer);
						line++;
					} else {
						texts[line] = texts[line] + (char)c;
					}
				}
			} else {

				while (is.read(buffer) != -1 && line < this.textCount) {
					if (buffer[0] == '\r') {
						// In the other branch the byte after a carriage return, expected to be a
						// line feed, is skipped.
						is.read(buffer);
						line++;
					} else {
						// Each byte is one Latin-1 character.
						texts[line] = texts[line] + (char)(buffer[0] & 0xFF);
					}
				}
			}
			is.close();

		} catch (IOException e) {
			System.out.println("ERROR: Invalide traduction file");
		}
	}

	/**
	 * Print a string int the defined area  
	 * @param g
	 * @param x
	 * @param y
	 * @param str
	 * @param align
	 * @param fontNum
	 */
	public void print(Graphics g, int x, int y, String str, int align, int fontNum) {
		int newX = 0, newY = 0, length;

		// Space needed to display chars
		if (this.fontBitmaps == null)	length = this.defaultFont.stringWidth(str);
		else length = str.length()*this.fontBitmaps[fontNum].getWidth();

		// The flags are tested in order, so HCENTER or VCENTER overrides RIGHT or BOTTOM when both
		// are set.
		if ( (align&Graphics.RIGHT) != 0)		newX = (this.boxWidth - length);								// Alignement horizontal à droite
		if ( (align&Graphics.BOTTOM) != 0)		newY = (this.boxHeight - this.getHeight(fontNum));			// Alignement vertical en bas
		if ( (align&Graphics.HCENTER) != 0)	newX = (this.boxWidth - length) >> 1;		// Alignement horizontal au centre
		if ( (align&Graphics.VCENTER) != 0)	newY = (this.boxHeight - this.getHeight(fontNum)) >> 1;	// Alignement vertical au centre

		print(g, (short)(x+newX) , (short)(y+newY), str, fontNum);
	}

	/**
	 * Print the defined text inthe defined area
	 * @param g
	 * @param x
	 * @param y
	 * @param text
	 * @param align
	 * @param fontNum
	 */
	public void print(Graphics g, int x, int y, int text, int align, int fontNum) {
		// Only indexes at or above textCount are rejected; a negative index is not checked here.
		if (text >= this.textCount) {
			System.out.println("ERROR: Invalide text index");
			return;
		}

		int newX = 0, newY = 0, length;

		// Space needed to display chars
		if (this.fontBitmaps == null)	length = this.defaultFont.stringWidth(this.texts[text]);
		else length = this.texts[text].length()*this.getWidth(fontNum);

		if ( (align&Graphics.RIGHT) != 0)		newX = (this.boxWidth - length);								// Alignement horizontal à droite
		if ( (align&Graphics.BOTTOM) != 0)		newY = (this.boxHeight - this.getHeight(fontNum));			// Alignement vertical en bas
		if ( (align&Graphics.HCENTER) != 0)	newX = (this.boxWidth - length) >> 1;		// Alignement horizontal au centre
		if ( (align&Graphics.VCENTER) != 0)	newY = (this.boxHeight - this.getHeight(fontNum)) >> 1;	// Alignement vertical au centre

		print(g, (short)(x+newX) , (short)(y+newY), this.texts[text], fontNum);
	}

	/**
	 * Print the string at the given position
	 * @param g
	 * @param x
	 * @param y
	 * @param str
	 * @param fontNum
	 */
	public void print(Graphics g, short x, short y, String str, int fontNum) {
		// System Font
		if (this.fontBitmaps == null) {
			g.setFont(this.defaultFont);
			g.setColor(this.fontColor);
			g.drawString(str, x, y, 0);
		} else { // Images
			int length = str.length(), c2;
			char c;

			for (int i = 0; i < length; i++) {
				c = str.charAt(i);

				if ( c ==  ' ') { 
					x += this.fontBitmaps[fontNum].getWidth();
				} else {
					c2 = 0;
					// An unsupported character draws no frame, since drawFrame rejects -1.
					int num = -1;
					if (c >= 'a' && c <= 'z') { // a-z
						// Frame order in the font grid is A-Z at 0-25, a-z at 26-51 ('a' is 97,
						// 97-71 = 26) and 0-9 at 52-61 ('0' is 48, 48+4 = 52).
						num = c-71;
					} else if (c >= 'A' && c <= 'Z') { // A-Z
						num = c-65;
					} else if (c >= '0' && c <= '9') { // 0-9
						num = c+4;
					} else if (c == '!') {
						num = 62;
					} else if (c == '?') {
						num = 63;
					} else if (c == ',') {
						num = 64;
					} else if (c == '.') {
						num = 65;
					} else if (c == ':') {
						num = 66;
					} else if (c == '\'') {
						num = 67;
					} else if (c == '`') {
						num = 68;
					} else if (c == '\"') {
						num = 69;
					} else if (c == '/') {
						num = 70;
					} else if (c == '+') {
						num = 71;
					} else if (c == '-') {
						num = 72;
					} else if (c == '&') {
						num = 73;
					} else if (c == '(') {
						num = 74;
					} else if (c == ')') {
						num = 75;
					} else if (c == '$') {
						num = 77;
					} else {
						System.out.println(c + " is not supported.");
					}

					// Draw the character frame
					this.fontBitmaps[fontNum].drawFrame(g, x, y, num);
					// Second frame for characters that need two
					if (c2!=0) {
						this.fontBitmaps[fontNum].drawFrame(g, x, y, c2);
					}

					// Next character position
					switch( fontNum ) {
					case 0: x += this.fontBitmaps[fontNum].getWidth(); break;
					case 1:
					default: x += this.fontBitmaps[fontNum].getWidth(); break;
					}
				}
			}
		}
	}

	/**
	 * Print a groupe of texts
	 * @param g Graphics to work on
	 * @param num_text Index of the text
	 * @param start StartIndex
	 * @param x X position
	 * @param y Y position
	 * @param fontNum Index of the font
	 * @param nlines Number of lines when no dialog image is used
	 * @return the index to continue from, or -1 when the whole text is displayed
	 */
	int printDialogBoxe(Graphics g, int num_text, int start, int x, int y, int fontNum, int nlines) {
		String textLine = "";
		String mot = "";
		String text = this.texts[num_text];

		// The first character of a text is a digit choosing the dialog image; 9 means none, and
		// then the text is centred over nlines lines.
		int current = text.charAt(0) - '0',
		mPosX = x,
		mPosY = 0, 
		cMaxY = this.getHeight(fontNum) * nlines,
		align = Graphics.HCENTER;

		if (current != 9) {
			align = Graphics.TOP|Graphics.LEFT;
			cMaxY = this.dialogBitmaps[current].getHeight();
			mPosX += this.dialogBitmaps[current].getWidth();
			this.dialogueBoard.draw(g, 0, y);
			mPosY += 2;
		}


		// max is how many characters fit on one line to the right of the dialog image.
		int max = (this.boxWidth - mPosX)/this.getWidth(fontNum);

		for (int j = start; j < text.length(); j++) {
			if ( text.charAt(j) == '*' ) {
				// '*' ends the current page
				if (current != 9) {
					this.dialogBitmaps[current].draw(g, x, y);
				}
				this.print(g, mPosX, y + mPosY, textLine, align, fontNum);
				// Returns the index just past '*' so the next call continues on a new page.
				return j+1; // Cela sera le debut du prochain texte*
			}

			// Fin du mot trouvé
			if ( text.charAt(j) == ' ') {
				// Words are only placed when a space follows them, so text should end with a space
				// or the last word is never printed.
				if ( textLine.length()+1+mot.length() > max ) {
					this.print(g, mPosX, y + mPosY, textLine, align, fontNum);
					textLine = "";

					mPosY += this.getHeight(fontNum);

					if ( mPosY + this.getHeight(fontNum) > cMaxY ) {
						// Stop the page with the current text
						if (current != 9) {
							this.dialogBitmaps[current].draw(g, x, y);
						}
						// Returns the start of the word not yet placed so the next page begins
						// with it.
						return j-mot.length();
					}
				}

				// Identity comparison works here only because textLine is reset to the same ""
				// literal.
				if ( textLine == "") {
					textLine = mot;
				} else {
					textLine = textLine + " " + mot;
				}
				mot = "";
			} else {
				// Ajoute la prochaine lettre dans le mot
				mot = mot + text.charAt(j);
			}
		}

		if (current != 9) {
			this.dialogBitmaps[current].draw(g, x, y);
		}
		this.print(g, mPosX, y + mPosY, textLine, align, fontNum);

		// -1 signifie que tout le texte est affiché
		return -1;
	}
}
