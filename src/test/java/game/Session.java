package game;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test helper: a GameScreen driven frame by frame in MicroEmulator's headless host, the way
 * GameEngine's loop drives it, with each frame painted off screen.
 */
class Session {
    /**
     * Arrow, select and soft keys are these negative codes; digits are sent as their characters,
     * like '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The host is started once per test JVM and shared by every later Session.
     */
    private static boolean hostStarted;

    /** An idle MIDlet that only brings the host up; the test thread drives its own GameScreen. */
    public static class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    final GameScreen screen;
    private final Image image;

    Session() {
        if (!hostStarted) {
            // The idle Host MIDlet brings up the display and record stores before any GameScreen
            // is built.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "game.Session$Host"});
            hostStarted = true;
        }
        // Keyboard is static; reset keeps keys held in an earlier Session from leaking into this
        // one.
        Keyboard.reset();
        screen = new GameScreen();
        image = Image.createImage(128, 128);
        if (!screen.init()) {
            throw new IllegalStateException("init failed");
        }
        // The same shakes, swings and laser rows on every run
        set("random", new Random(1));
    }

    /** Run frames; false once the game asks to stop. */
    boolean run(int frames) {
        for (int i = 0; i < frames; i++) {
            if (!screen.gameCycle()) {
                return false;
            }
            // Painting every frame, as the engine does, runs any state changes made while drawing.
            screen.paint(image.getGraphics());
        }
        return true;
    }

    /** Press and release a key, then run frames. */
    void tap(int key, int frames) {
        // Press and release both come before the first frame. One-shot flags still read as pressed
        // then, while held flags are already cleared.
        screen.keyPressed(key);
        screen.keyReleased(key);
        run(frames);
    }

    /** Hold a key for some frames. */
    void hold(int key, int frames) {
        screen.keyPressed(key);
        run(frames);
        screen.keyReleased(key);
    }

    /** Run until a field has a value; fails past the frame budget. */
    void runUntil(String field, Object value, int maxFrames) {
        // The field is checked before each frame, so nothing runs if it already matches.
        for (int i = 0; i < maxFrames && !value.equals(get(field)); i++) {
            run(1);
        }
        if (!value.equals(get(field))) {
            throw new AssertionError(field + " is " + get(field) + ", not " + value);
        }
    }

    /**
     * Play a key (0 for none) for some frames the way a player does: a dialog that waits for a
     * key is read and closed with select.
     */
    void play(int key, int frames) {
        for (int i = 0; i < frames; i++) {
            if (key != 0) {
                hold(key, 1);
            } else {
                run(1);
            }
            // Up to 10 selects a frame close a chain of dialogs waiting for a key: a dialog is
            // shown, its timer has run out, and play is in phase 2.
            for (int d = 0; d < 10 && ((Short) get("dialogId")) != 0 && ((Short) get("dialogTimer")) <= 0
                    && ((Byte) get("phase")) == 2; d++) {
                tap(SELECT, 1);
            }
        }
    }

    /** Walk with the arrows until the player's world x passes x. */
    void walkTo(int x) {
        int key = x > worldX() ? RIGHT : LEFT;
        // 400 steps at most, so a blocked walk still ends; callers assert the position they reach.
        for (int i = 0; i < 400 && (key == RIGHT ? worldX() < x : worldX() > x); i++) {
            play(key, 1);
        }
    }

    void set(String name, Object value) {
        try {
            // getDeclaredField only finds fields declared on GameScreen itself, not inherited
            // ones.
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    Object get(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    HandlerWorld world() {
        return (HandlerWorld) get("world");
    }

    Sprite player() {
        return (Sprite) get("player");
    }

    /** Player's world point. */
    int worldX() {
        // 64 is half the 128-pixel screen. For example, posX 1380 gives x 1444.
        return world().getPosX() + 64;
    }

    int worldY() {
        return world().getPosY() + 64;
    }

    /** From the logo, pick a language and start a level from the level list. */
    void startLevel(int level) {
        run(32);
        tap(SELECT, 2);
        runUntil("menuPhase", (byte) -1, 200);
        tap(SELECT, 1);
        runUntil("menuState", (byte) 0, 200);
        runUntil("menuPhase", (byte) -1, 200);
        for (int i = 0; i < level; i++) {
            hold(DOWN, 1);
            runUntil("menuPhase", (byte) -1, 200);
        }
        // Select plus 3 frames; mode must reach 2 within 10 more frames.
        tap(SELECT, 3);
        runUntil("mode", (byte) 2, 10);
    }

    /** Start a level from the level list and wait for play to begin. */
    void playLevel(int level) {
        startLevel(level);
        runUntil("phase", (byte) 2, 400);
    }
}
