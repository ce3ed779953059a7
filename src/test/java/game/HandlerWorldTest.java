package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Collision slots, camera and actions on map 0 (escape pod): floor top at y 960, a pillar at
 * x 150..179 from y 870 down, a beam from it to x 254 at y 870..899, a bush at x 315..329.
 */
public class HandlerWorldTest {
    private HandlerWorld world;
    /**
     * This is the same static array that testCollision fills, so it always shows the latest call.
     */
    private final int[] c = HandlerWorld._collisions;

    @Before
    public void load() {
        new Session();
        world = new HandlerWorld((short) 128, (short) 128, (byte) 15);
        assertTrue(world.loadMap((byte) 0, true, true));
        // Camera at (0, 877): the map is 1005 pixels high
        world.move(0, 896);
    }

    private void box(int x1, int y1, int x2, int y2, boolean spider) {
        // The camera x is 0 and the camera y is 877, so only y needs moving to screen coordinates.
        world.testCollision(x1, y1 - 877, x2, y2 - 877, spider);
    }

    @Test
    public void cameraFollowsThePositionInsideTheMap() {
        assertEquals(896, world.getPosY());
        // 960 - 877 = 83.
        assertEquals(83, world.getScreenPtY(960));
        world.move(2000, 0);
        // The map is 64 cells (960 pixels) wide, so the camera stops at 960 - 128 = 832.
        assertEquals(2000 - 832, world.getScreenPtX(2000));
        world.move(-4000, -2000);
        // A position left of and above the map holds the camera at 0, 0.
        assertEquals(5, world.getScreenPtX(5));
        assertEquals(5, world.getScreenPtY(5));
    }

    @Test
    public void floorOverlapIsNotAWallAndWallsStopTheBox() {
        // Cat box 10 pixels into the floor, touching nothing else
        box(60, 950, 76, 970, false);
        assertEquals(1, c[0]);
        assertEquals(960 - 877, c[1]);
        assertEquals(0, c[2] + c[4] + c[6]);
        // 5 pixels into the pillar's left side while on the floor
        box(139, 950, 155, 970, false);
        // The camera x is 0, so screen and world x are the same.
        assertEquals(150, c[2]);
        assertEquals(1, c[0]);
        // Under the beam, the spider's box 5 pixels into it
        box(200, 895, 216, 915, true);
        assertEquals(1, c[6]);
        assertEquals(900 - 877, c[7]);
        assertEquals(0, c[0]);
    }

    @Test
    public void spiderFindsTheBeamCorners() {
        // Walked off the top-right end of the beam
        box(256, 857, 272, 877, true);
        assertEquals(255, c[8]);
        assertEquals(870 - 877, c[9]);
        // Climbing its right side past the top
        box(250, 862, 266, 882, true);
        assertEquals(255, c[20]);
        // Walked past the bottom-right end under it
        box(256, 895, 272, 915, true);
        assertEquals(255, c[10]);
        assertEquals(900 - 877, c[11]);
        // Not for the cat
        box(256, 857, 272, 877, false);
        assertEquals(0, c[8]);
    }

    @Test
    public void edgesAndHidingSpot() {
        box(-3, 950, 13, 970, false);
        assertEquals(1, c[25]);
        box(314, 947, 330, 967, true);
        assertEquals(1, c[26]);
        box(314, 947, 330, 967, false);
        assertEquals(0, c[26]);
        world.move(0, -2000);
        // posY is now below 0, so the camera is at 0 and this box lies 20 to 40 pixels above the
        // map.
        world.testCollision(60, -40, 76, -20, false);
        assertEquals(2, c[25]);
    }

    @Test
    public void triggerUnderThePlayerAndItsEnemy() {
        world.updatePnjs(84, 960 - 877, false, 0, false, false, 0);
        assertEquals(0, world._actions[2]);
        world.clearAction();
        assertEquals(-1, world._actions[2]);
        // The enemy starts at x 457 on the floor: touching it hurts, unless hidden
        world.updatePnjs(456, 960 - 877, true, 0, false, false, 0);
        assertEquals(0, world._actions[0]);
        world.updatePnjs(455, 960 - 877, false, 0, false, false, 0);
        assertEquals(1, world._actions[0]);
        // Falling on it crushes it
        world.clearAction();
        // Feet at 940 are above 960 - 15 = 945, so the falling player crushes the enemy and the
        // next call finds none.
        world.updatePnjs(455, 940 - 877, false, 0, false, true, 0);
        world.updatePnjs(455, 960 - 877, false, 0, false, false, 0);
        assertEquals(0, world._actions[0]);
    }

    @Test
    public void spitTowardsTheEnemyRemovesIt() {
        world.clearAction();
        // Facing right with the spit out, the enemy to the right within 128 pixels is removed.
        world.updatePnjs(400, 960 - 877, false, 50, false, false, 0);
        world.updatePnjs(454, 960 - 877, false, 0, false, false, 0);
        assertEquals(0, world._actions[0]);
    }

    /** Touch a world point of map 2 (cave) the way updatePnjs is handed the player. */
    private void touch(int x, int y) {
        world.clearAction();
        // This puts the point near the view's middle. The camera may be held by the map's edge, so
        // the screen point is read back from it.
        world.move(x - 64 - world.getPosX(), y - 64 - world.getPosY());
        world.updatePnjs(world.getScreenPtX(x), world.getScreenPtY(y), false, 0, false, false, 0);
    }

    @Test
    public void cellsActOnThePlayerAndReloadPutsThemBack() {
        assertTrue(world.loadMap((byte) 2, true, true));
        // A crystal is picked once
        touch(3530, 315);
        assertEquals(1, world._actions[4]);
        // The first touch cleared the crystal's tile.
        touch(3530, 315);
        assertEquals(0, world._actions[4]);
        // Spikes kill, a thorn hurts, a sign shows its text, a rumble counts down across frames
        touch(1520, 195);
        assertEquals(1, world._actions[1]);
        touch(2405, 180);
        assertEquals(1, world._actions[3]);
        touch(2975, 315);
        // 67 is the text number held in the sign's high byte.
        assertEquals(67, world._actions[6]);
        touch(455, 180);
        assertEquals(20, world._actions[5]);
        world.clearAction();
        // clearAction keeps the earthquake count.
        assertEquals(20, world._actions[5]);
        // A restart keeps the cells unless asked to read them again
        assertTrue(world.loadMap((byte) 2, false, false));
        // loadMap stops the earthquake even when it keeps the cells.
        assertEquals(0, world._actions[5]);
        touch(3530, 315);
        assertEquals(0, world._actions[4]);
        assertTrue(world.loadMap((byte) 2, false, true));
        touch(3530, 315);
        assertEquals(1, world._actions[4]);
    }
}
