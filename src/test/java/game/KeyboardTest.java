/*
 * Checks the static Keyboard flags by feeding raw key codes to keyPressed and keyReleased. Held
 * flags clear on release, while the one-shot flags and pressed stay set until reset.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyboardTest {
    @Test
    public void heldKeysEndOnReleaseAndOneShotKeysWaitForReset() {
        // Keyboard state is static and shared by every test, so each test starts from reset.
        Keyboard.reset();
        Keyboard.keyPressed(-3);
        Keyboard.keyPressed(-5);
        Keyboard.keyPressed(-7);
        assertTrue(Keyboard.left && Keyboard.middle && Keyboard.validated && Keyboard.menuRight && Keyboard.pressed);
        Keyboard.keyReleased(-3);
        Keyboard.keyReleased(-5);
        Keyboard.keyReleased(-7);
        assertFalse(Keyboard.left || Keyboard.middle);
        assertTrue(Keyboard.validated && Keyboard.menuRight && Keyboard.pressed);
        Keyboard.reset();
        assertFalse(Keyboard.validated || Keyboard.menuRight || Keyboard.pressed);
    }

    @Test
    public void digitEndsOnlyWhenThatDigitIsReleased() {
        Keyboard.reset();
        assertEquals(-1, Keyboard.nbrPress);
        Keyboard.keyPressed('4');
        Keyboard.keyPressed('6');
        // Releasing the earlier digit keeps the newer one: nbrPress clears only when 6, the digit
        // it holds, is released.
        Keyboard.keyReleased('4');
        assertEquals(6, Keyboard.nbrPress);
        Keyboard.keyReleased('6');
        assertEquals(-1, Keyboard.nbrPress);
    }
}
