package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LevelFourTest {
    /** From the spawn through the four laser zones to the boss. */
    private static Session toBoss() {
        Session s = new Session();
        // Without this record the level list keeps level 4 locked, as MenuTest checks.
        Recorder.saveRecord(8, (byte) 5);
        s.playLevel(4);
        // The cat runs left through the sweeping lasers
        s.walkTo(700);
        assertEquals((short) 400, s.get("health"));
        // The spider climbs the shaft's pillar, jumps to the corridor's ceiling and walks it
        s.tap(Session.SOFT_LEFT, 3);
        s.walkTo(100);
        s.play(Session.UP, 300);
        assertEquals(218, s.worldY());
        s.walkTo(780);
        // spawnX is the view's corner; the world point is 64 further on, so a restart here lands
        // at x 169.
        assertEquals(105, s.get("spawnX"));
        // Round the ceiling's end and up into the boss room
        s.play(Session.UP, 60);
        s.walkTo(470);
        assertEquals(630, s.get("spawnX"));
        assertNotNull(s.get("activeEnemy"));
        // The turtle lands in front of it
        s.tap(Session.SOFT_LEFT, 3);
        s.play(0, 20);
        return s;
    }

    private static Session defeatBoss() {
        Session s = toBoss();
        // Spit at the boss on the left
        s.play(Session.LEFT, 1);
        // Each round spits for 4 frames and then idles for one. The loop ends when phase leaves 2,
        // or after 60 rounds if the boss never falls.
        for (int i = 0; i < 60 && (Byte) s.get("phase") == 2; i++) {
            s.play('5', 4);
            s.play(0, 1);
        }
        assertEquals((byte) 4, s.get("phase"));
        // At stepCounter 150 the closing choice is on screen.
        s.runUntil("stepCounter", (short) 150, 200);
        // The choice waits for a key pressed once it shows
        s.run(1);
        assertEquals((short) 150, s.get("stepCounter"));
        return s;
    }

    @Test
    public void destroyingTheBossAwardsTheMedal() {
        Session s = defeatBoss();
        s.tap(Session.SELECT, 1);
        s.runUntil("stepCounter", (short) 153, 200);
        assertEquals((short) 78, s.get("dialogId"));
        // The medal ending sets both records 10 and 0 to 1.
        assertEquals(1, Recorder.getRecord(10));
        assertEquals(1, Recorder.getRecord(0));
        s.tap(Session.SELECT, 2);
        assertEquals((byte) 1, s.get("mode"));
        assertNotNull(((Bitmap[]) s.get("medals"))[0]);
    }

    @Test
    public void missilesEndTheGameWithoutAMedal() {
        Session s = defeatBoss();
        // The right soft key picks the other choice, so record 10 stays 0.
        s.tap(Session.SOFT_RIGHT, 1);
        s.runUntil("stepCounter", (short) 153, 300);
        assertEquals((short) 76, s.get("dialogId"));
        assertEquals(0, Recorder.getRecord(10));
    }

    @Test
    public void spitToTheRightHitsTheBoss() {
        Session s = toBoss();
        s.walkTo(360);
        // One frame of Right turns the spider to face the boss before the spit.
        s.play(Session.RIGHT, 1);
        s.play('5', 1);
        assertEquals((short) 295, s.get("bossHealth"));
    }
}
