/*
 * Starts the GameEngine MIDlet in the headless host and reads its GameScreen by reflection while
 * the host pauses, resumes and destroys it. Checks that a key sent during the pause acts only
 * after the resume, and that the game loop thread ends with no uncaught exception.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {
    /**
     * Looks the field up on the object's own runtime class, so fields declared only in a
     * superclass are not found.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void waitFor(Object o, String name, Object value) throws Exception {
        // Polls every 100 ms for up to about 10 s, then asserts, so a timeout fails showing both
        // values.
        for (int i = 0; i < 100 && !value.equals(field(o, name)); i++) {
            Thread.sleep(100);
        }
        assertEquals(value, field(o, name));
    }

    @Test
    public void midletStartedByTheHostReachesTheLanguageScreenPausesResumesAndCloses() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "game.GameEngine"});
        GameEngine engine = (GameEngine) MIDletBridge.getCurrentMIDlet();
        GameScreen screen = (GameScreen) field(engine, "screen");
        // The logo stays 30 frames, about 1.4 s
        waitFor(screen, "introState", (byte) 3);
        final Throwable[] loopError = new Throwable[1];
        // An exception on the loop thread would not fail the test by itself, so it is kept here
        // and checked after the join.
        engine.gameLoop.setUncaughtExceptionHandler((t, e) -> loopError[0] = e);

        // The host pauses the MIDlet, as when its window is minimised: keys wait for the resume
        MIDletAccess host = MIDletBridge.getMIDletAccess(engine);
        host.pauseApp();
        Thread.sleep(200);
        screen.keyPressed(Session.DOWN);
        Thread.sleep(300);
        assertEquals((byte) 0, field(screen, "flagCursor"));
        host.startApp();
        waitFor(screen, "flagCursor", (byte) 1);
        screen.keyReleased(Session.DOWN);

        // The host closes the MIDlet before a language is chosen: the loop ends cleanly
        host.destroyApp(true);
        engine.gameLoop.join(2000);
        assertFalse(engine.gameLoop.isAlive());
        assertNull(loopError[0]);
    }
}
