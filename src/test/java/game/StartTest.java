package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class StartTest {
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void midletStartedByTheHostReachesTheLanguageScreen() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "game.GameEngine"});
        GameEngine engine = (GameEngine) MIDletBridge.getCurrentMIDlet();
        GameScreen screen = (GameScreen) field(engine, "screen");
        // The logo stays 30 frames, about 1.4 s
        for (int i = 0; i < 100 && !Byte.valueOf((byte) 3).equals(field(screen, "introState")); i++) {
            Thread.sleep(100);
        }
        assertEquals((byte) 3, field(screen, "introState"));
    }
}
