/*
 * Tests HandlerFonts through its private texts array and its printing. Each language fills its
 * text table, a dialog pages at a star, a UTF-8 file with CR LF loads for the system font, and the
 * third font keeps its spacing across a character it does not draw.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextsTest {
    private static String[] texts(HandlerFonts fonts) throws Exception {
        Field f = HandlerFonts.class.getDeclaredField("texts");
        f.setAccessible(true);
        return (String[]) f.get(fonts);
    }

    @Test
    public void chosenFlagLoadsItsLanguage() throws Exception {
        Session s = new Session();
        s.run(32);
        s.hold(Session.DOWN, 1);
        s.tap(Session.SELECT, 2);
        HandlerFonts fonts = (HandlerFonts) s.get("fonts");
        // Text 0 of the language chosen with flag 1 must differ from the French text 0, which
        // proves loadTexts replaces the table.
        String english = texts(fonts)[0];
        fonts.loadTexts(HandlerFonts.LANG_FR);
        assertNotEquals(english, texts(fonts)[0]);
        for (byte lang = 0; lang < 6; lang++) {
            fonts.loadTexts(lang);
            // Languages 0 to 5 must each have non-empty texts at indexes 0 to 79; the failure
            // message names the language and the index.
            for (int i = 0; i < 80; i++) {
                assertTrue(lang + ":" + i, texts(fonts)[i].length() > 0);
            }
        }
    }

    @Test
    public void dialogPagesAtTheStar() throws Exception {
        new Session();
        HandlerFonts fonts = new HandlerFonts((short) 128, (short) 128, new int[] {0, 1}, 80, 3);
        fonts.loadTexts(HandlerFonts.LANG_EN);
        String text = texts(fonts)[21];
        int star = text.indexOf('*');
        assertTrue(star > 0);
        Image image = Image.createImage(128, 128);
        // printDialogBoxe returns the index just past the star.
        assertEquals(star + 1, fonts.printDialogBoxe(image.getGraphics(), 21, 1, 0, 0, 0, 7));
    }

    @Test
    public void systemFontPrintsDialogsOfAUtf8FileWithCrLf() throws Exception {
        new Session();
        // No font numbers: the system font; /txt/6.txt is a test file with a byte order mark
        HandlerFonts fonts = new HandlerFonts((short) 128, (short) 128, null, 2, 3);
        fonts.loadTexts((byte) 6);
        // The expected text has no carriage return. Printing it returns -1, not an index past a
        // star as in the paged case.
        assertEquals("0Second ", texts(fonts)[1]);
        Image image = Image.createImage(128, 128);
        assertEquals(-1, fonts.printDialogBoxe(image.getGraphics(), 1, 1, 0, 0, 0, 7));
    }

    @Test
    public void thirdFontAdvancesAndSkipsUnsupportedCharacters() {
        new Session();
        HandlerFonts fonts = new HandlerFonts((short) 128, (short) 128, new int[] {0, 1, 0}, 0, 0);
        Image image = Image.createImage(128, 128);
        int w = fonts.getWidth(2);
        // A new mutable image is white, so in the top pixel row the first and third cells show ink
        // while the second cell, under '#', stays white. The skipped character still takes one
        // cell's width.
        fonts.print(image.getGraphics(), (short) 0, (short) 0, "A#A", 2);
        // One pixel row through the three character cells
        int[] row = new int[3 * w];
        image.getRGB(row, 0, 3 * w, 0, 1, 3 * w, 1);
        assertNotEquals(0xFFFFFF, row[0] & 0xFFFFFF);
        assertEquals(0xFFFFFF, row[w] & 0xFFFFFF);
        assertNotEquals(0xFFFFFF, row[2 * w] & 0xFFFFFF);
    }
}
