/*
 * Drives the logo, language and main menus with Session key taps. Checks cursor values, the wrap
 * from the first entry to the last, quitting, and that the level picked from the list leaves the
 * game in menu mode 1.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void languageIsChosenMenuTurnsAndQuitEndsTheGame() {
        Session s = new Session();
        // 32 frames take the game past the logo, which StartTest times at 30 frames. Down then
        // moves the flag cursor, and select enters mode 1.
        s.run(32);
        s.hold(Session.DOWN, 1);
        assertEquals((byte) 1, s.get("flagCursor"));
        s.tap(Session.SELECT, 2);
        assertEquals((byte) 1, s.get("mode"));
        s.runUntil("menuPhase", (byte) -1, 200);
        // Up turns the menu from Play back to Quit
        s.hold(Session.UP, 1);
        s.runUntil("menuPhase", (byte) -1, 200);
        assertEquals((byte) 4, s.get("menuCursor"));
        s.tap(Session.SELECT, 0);
        boolean running = true;
        // run returns false once gameCycle does, which select on Quit must bring about within 200
        // frames.
        for (int i = 0; i < 200 && running; i++) {
            running = s.run(1);
        }
        assertFalse(running);
    }

    @Test
    public void lockedLevelDoesNotStart() {
        Session s = new Session();
        s.run(32);
        s.tap(Session.SELECT, 2);
        s.runUntil("menuPhase", (byte) -1, 200);
        s.tap(Session.SELECT, 1);
        s.runUntil("menuState", (byte) 0, 200);
        s.runUntil("menuPhase", (byte) -1, 200);
        s.hold(Session.UP, 1);
        s.runUntil("menuPhase", (byte) -1, 200);
        assertEquals((byte) 4, s.get("level"));
        s.tap(Session.SELECT, 5);
        assertEquals((byte) 1, s.get("mode"));
        // The right soft key goes back to the main menu
        s.tap(Session.SOFT_RIGHT, 1);
        s.runUntil("menuState", (byte) -1, 200);
        assertTrue(((Byte) s.get("mode")) == 1);
    }
}
