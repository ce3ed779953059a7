/*
 * Plays level one through Session with scripted keys, checking the player's world point, the
 * switch to the cat, the step to level two with its record, and a death followed by a restart.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelOneTest {
    @Test
    public void escapePodIsPlayedToTheJungle() {
        Session s = new Session();
        s.playLevel(1);
        // Session's worldY is the world's position plus 64, so 960 is the spawn height the later
        // steps come back to.
        assertEquals(960, s.worldY());
        // Climb the pillar, walk the beam, turn its corner down and drop on the thread
        s.play(Session.RIGHT, 25);
        s.play(Session.UP, 40);
        assertEquals(870, s.worldY());
        s.play(Session.RIGHT, 40);
        s.play(Session.DOWN, 40);
        assertEquals(960, s.worldY());
        // Over the step, then the cat
        s.walkTo(522);
        s.play(Session.UP, 30);
        s.walkTo(610);
        assertEquals((byte) 1, s.get("unlockedLevel"));
        assertTrue(s.player() == s.get("catPlayer"));
        s.walkTo(660);
        // RIGHT is pressed on the screen itself, so it stays held while play presses and releases
        // UP each frame, which makes a jump to the right.
        s.screen.keyPressed(Session.RIGHT);
        s.play(Session.UP, 20);
        s.screen.keyReleased(Session.RIGHT);
        s.play(Session.RIGHT, 30);
        s.play(0, 60);
        assertEquals((byte) 2, s.get("level"));
        assertEquals(3, Recorder.getRecord(8));
    }

    @Test
    public void enemyTouchHurtsAndDeathRestartsTheLevel() {
        Session s = new Session();
        s.playLevel(1);
        s.play(Session.RIGHT, 25);
        s.play(Session.UP, 40);
        s.play(Session.RIGHT, 40);
        s.play(Session.DOWN, 40);
        // Wait under the beam, where the enemy walks by
        s.runUntil("phase", (byte) 4, 5000);
        assertEquals((short) 0, s.get("health"));
        assertTrue(((Sprite) s.get("player")).isHide());
        s.play(0, 30);
        // Select after the death restarts the level with health back at 400, and ten frames later
        // the player is at 84 by 960.
        s.tap(Session.SELECT, 1);
        assertEquals((byte) 2, s.get("phase"));
        assertEquals((short) 400, s.get("health"));
        s.play(0, 10);
        assertEquals(84, s.worldX());
        assertEquals(960, s.worldY());
    }
}
