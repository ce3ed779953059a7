/*
 * Checks sprite visibility. The level zero intro shows and then hides its fire and meta sprites
 * before level one starts, and a once-only animation hides after its last frame while a looping
 * one does not.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {
    @Test
    public void spaceIntroPlaysToLevelOne() {
        Session s = new Session();
        s.startLevel(0);
        Sprite fire = (Sprite) s.get("fireSprite");
        Sprite meta = (Sprite) s.get("metaSprite");
        boolean fireShown = false, metaShown = false;
        // Runs up to 2000 frames while level is still 0, noting whether each sprite was ever
        // visible and tapping select through any dialog.
        for (int i = 0; i < 2000 && ((Byte) s.get("level")) == 0; i++) {
            s.run(1);
            fireShown |= !fire.isHide();
            metaShown |= !meta.isHide();
            if (((Short) s.get("dialogId")) != 0) {
                s.tap(Session.SELECT, 1);
            }
        }
        assertTrue(fireShown && metaShown);
        assertTrue(fire.isHide() && meta.isHide());
        s.runUntil("phase", (byte) 2, 200);
        assertEquals((byte) 1, s.get("level"));
    }

    @Test
    public void onceOnlyAnimationHidesAfterItsLastFrameAndDelaySpacesFrames() {
        // The Session is made for the headless host it starts; its screen is not used here.
        new Session();
        // explode: one animation of 8 frames
        Sprite explode = new Sprite("/gfx/explode", 0, 0, 0);
        explode.setAnimation(0, 1, true);
        for (int i = 0; i < 15; i++) {
            explode.updateAnime();
        }
        // With 1 as the second argument the sprite is still visible after 15 updates and hides on
        // the 16th, two updates for each of its 8 frames.
        assertFalse(explode.isHide());
        explode.updateAnime();
        assertTrue(explode.isHide());
        // Setting it again after its end plays it again; a looping one never hides
        explode.setHide(false);
        explode.setAnimation(0, 0, false);
        for (int i = 0; i < 100; i++) {
            explode.updateAnime();
        }
        assertFalse(explode.isHide());
    }
}
