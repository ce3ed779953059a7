package game;

/**
 * Keys handed over by GameScreen. Directions, middle and nbrPress are held keys and end on
 * release; pressed, validated, menuLeft and menuRight stay set until reset() is called.
 */
class Keyboard {
    // Key codes sent by the phone
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_SELECT = -5;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;

    /**
     * The state is static, so every screen reads the same keys.
     */
    static boolean up;
    static boolean down;
    static boolean left;
    static boolean right;
    static boolean middle;
    static boolean validated;
    static boolean pressed;
    static boolean menuLeft;
    static boolean menuRight;
    // Digit key held, -1 for none
    static int nbrPress = -1;

    static void keyPressed(int keyCode) {
        // Any key sets pressed, including digits and unknown codes.
        pressed = true;
        // Digits arrive as their characters' codes and never reach the switch.
        if (keyCode >= '0' && keyCode <= '9') {
            nbrPress = keyCode - '0';
            return;
        }
        switch (keyCode) {
            case KEY_UP:
                up = true;
                break;
            case KEY_DOWN:
                down = true;
                break;
            case KEY_LEFT:
                left = true;
                break;
            case KEY_RIGHT:
                right = true;
                break;
            case KEY_SELECT:
                // The select key confirms in menus and is the turtle's attack during play.
                validated = true;
                middle = true;
                break;
            case KEY_SOFT_LEFT:
                menuLeft = true;
                break;
            case KEY_SOFT_RIGHT:
                menuRight = true;
                break;
            default:
                break;
        }
    }

    static void keyReleased(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            // Only the digit still held is released; another one pressed since stays.
            if (nbrPress == keyCode - '0') {
                nbrPress = -1;
            }
            return;
        }
        switch (keyCode) {
            case KEY_UP:
                up = false;
                break;
            case KEY_DOWN:
                down = false;
                break;
            case KEY_LEFT:
                left = false;
                break;
            case KEY_RIGHT:
                right = false;
                break;
            // Release clears only middle, and validated stays set until reset().
            case KEY_SELECT:
                middle = false;
                break;
            default:
                break;
        }
    }

    /**
     * Held keys are cleared too, so a key still down reads as up until it is pressed again.
     */
    static void reset() {
        up = false;
        down = false;
        left = false;
        right = false;
        middle = false;
        validated = false;
        pressed = false;
        menuLeft = false;
        menuRight = false;
        nbrPress = -1;
    }
}
