/*
 * Plays level three from a stored progress record, using a jump helper and a route to the
 * checkpoint. Three crystals turn a gate cell of the map to 0x29, and a death after the checkpoint
 * respawns there with the crystals put back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelThreeTest {
    /**
     * The direction key stays down through three UP frames and twenty idle ones, so the whole jump
     * moves sideways.
     */
    private static void jump(Session s, int key) {
        s.screen.keyPressed(key);
        s.play(Session.UP, 3);
        s.play(0, 20);
        s.screen.keyReleased(key);
    }

    private static Session toCheckpoint() {
        Session s = new Session();
        // Record 8 is set to 4 before level three is chosen from the list, the value LevelTwoTest
        // expects once level two is done.
        Recorder.saveRecord(8, (byte) 4);
        s.playLevel(3);
        // The cat drops in from above the map
        s.play(0, 20);
        assertEquals(180, s.worldY());
        s.walkTo(1480);
        jump(s, Session.RIGHT);
        s.walkTo(3600);
        s.play(0, 5);
        assertEquals(1, Recorder.getRecord(3));
        assertEquals(3540, s.get("spawnX"));
        return s;
    }

    private static boolean gateOpen(Session s) {
        HandlerWorld world = s.world();
        // Reads the map byte at row 21, column 193, index 21 * _mapWdth + 193, masked to 0..255
        // before it is compared with 0x29.
        return (world._map[21 * world._mapWdth + 193] & 0xff) == 0x29;
    }

    @Test
    public void caveIsPlayedToTheBase() {
        Session s = toCheckpoint();
        s.walkTo(3670);
        s.play(0, 30);
        assertEquals(315, s.worldY());
        s.walkTo(3420);
        // Over the spikes, and over the second crystal
        jump(s, Session.LEFT);
        s.walkTo(2910);
        s.play(0, 5);
        // Two crystals: the gate stays shut
        assertEquals((byte) 2, s.get("itemCount"));
        assertTrue(!gateOpen(s));
        s.walkTo(3310);
        assertEquals((byte) 3, s.get("itemCount"));
        s.walkTo(2910);
        s.play(0, 30);
        assertTrue(gateOpen(s));
        s.runUntil("level", (byte) 4, 200);
        assertEquals(5, Recorder.getRecord(8));
    }

    @Test
    public void deathAfterTheCheckpointPutsTheCrystalsBack() {
        Session s = toCheckpoint();
        s.walkTo(3670);
        s.play(0, 30);
        s.walkTo(3500);
        assertEquals((byte) 1, s.get("itemCount"));
        // Into the spikes
        s.walkTo(3380);
        s.runUntil("phase", (byte) 4, 60);
        s.play(0, 30);
        s.tap(Session.SELECT, 1);
        s.play(0, 40);
        // 3604 is the 3540 spawnX from toCheckpoint plus the 64 that worldX adds.
        assertEquals(3604, s.worldX());
        assertEquals((byte) 0, s.get("itemCount"));
        HandlerWorld world = s.world();
        // The cell at row 20, column 235 holds 0x31 again, and itemCount is back at 0.
        assertEquals(0x31, world._map[20 * world._mapWdth + 235] & 0xff);
    }
}
