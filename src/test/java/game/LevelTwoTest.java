package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTwoTest {
    /** From the spawn to the checkpoint: the turtle met, its spit, a quake, the fall to the lower floor. */
    private static Session toCheckpoint() {
        Session s = new Session();
        // Record 8 at 3 lets the level list start level 2.
        Recorder.saveRecord(8, (byte) 3);
        s.playLevel(2);
        s.walkTo(140);
        s.play(0, 3);
        assertEquals((byte) 2, s.get("selectedCharacter"));
        s.walkTo(380);
        // One frame of '5' is enough to start the spit.
        s.hold('5', 1);
        assertTrue((Boolean) s.get("attacking"));
        s.walkTo(600);
        // The cat goes on: the quake trigger holds the turtle
        s.tap(Session.SOFT_LEFT, 3);
        s.walkTo(1650);
        s.play(0, 40);
        assertEquals(825, s.worldY());
        s.walkTo(1440);
        // spawnX is the view's corner, 64 short of the player's world point.
        assertEquals(1380, s.get("spawnX"));
        return s;
    }

    @Test
    public void jungleIsPlayedToTheCave() {
        Session s = toCheckpoint();
        s.walkTo(1380);
        assertEquals((byte) 1, s.get("itemCount"));
        // Only the spider climbs the wall up to the middle floor
        s.tap(Session.SOFT_LEFT, 3);
        s.walkTo(1100);
        s.play(Session.UP, 150);
        assertEquals(465, s.worldY());
        s.walkTo(902);
        // The item got dialog 26 at trigger 4
        assertTrue(((boolean[]) s.get("achieved"))[4]);
        s.walkTo(150);
        assertEquals((byte) 4, s.get("phase"));
        // The level ends with a sequence of up to 600 frames before level reads 3.
        s.runUntil("level", (byte) 3, 600);
        assertEquals(4, Recorder.getRecord(8));
    }

    @Test
    public void deathAfterTheCheckpointRestartsThere() {
        Session s = toCheckpoint();
        // Thorns hurt without sparks
        s.walkTo(1560);
        s.play(0, 5);
        assertTrue(((Short) s.get("health")) < 380);
        assertTrue(((Sprite) s.get("sparksSprite")).isHide());
        s.runUntil("phase", (byte) 4, 400);
        s.play(0, 30);
        s.tap(Session.SELECT, 1);
        s.play(0, 60);
        // The restart is at the checkpoint: spawnX 1380 + 64 = 1444.
        assertEquals(1444, s.worldX());
        assertEquals(825, s.worldY());
    }
}
