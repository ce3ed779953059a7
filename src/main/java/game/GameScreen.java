/*
 * Runs a whole 128x128 game on one GameCanvas as a state machine that advances one frame per call.
 * Each gameCycle runs the update method for the current mode (intro, menu or game) and then forces
 * a synchronous repaint; paint draws only when that update set repaintNeeded. The intro picks a
 * language, the menu reads progress from Recorder and offers the unlocked levels, and the game
 * takes levels 0 to 4 through load, scripted intro, play, end, pause and quit phases. During play,
 * moves are proposed in moveX/moveY, checked by world.testCollision, corrected by per-character
 * physics from HandlerWorld._collisions, and answered through world._actions. init must run before
 * the first gameCycle because it creates fonts, random and world; exit releases them.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every piece of state for all three modes lives in fields, so the update and paint methods talk
 * to each other only through them. What one frame's update leaves in these fields is exactly what
 * the following paint draws.
 */
class GameScreen extends GameCanvas {
    // General sizing
    private static final short SCREEN_WIDTH = 128;
    /**
     * Layout arithmetic throughout the class assumes this 128 by 128 area: centring, icon
     * placement, bgScrollX wrapping and hazard spacing. paint also sets it as the clip.
     */
    private static final short SCREEN_HEIGHT = 128;
    /**
     * During play the player sprite sits at this point plus the world's screen offset. The world
     * scrolls under the player instead of the sprite crossing the screen.
     */
    private static final short HALF_SCREEN = 64;
    /**
     * Health runs from here down to 0. The life bar divides health by 5, so a full 400 fills
     * exactly the 80-pixel bar drawn at x 23.
     */
    private static final short MAX_HEALTH = 400;

    // Top-level modes
    private static final byte MODE_INTRO = 0;
    /**
     * gameCycle and paint both dispatch on the mode field using these values.
     */
    private static final byte MODE_MENU = 1;
    private static final byte MODE_GAME = 2;

    // Intro states
    private static final byte INTRO_LOGO_LOAD = 0;
    /**
     * Each *_LOAD state allocates its bitmap and switches to the matching display state within the
     * same update, so the display state first runs on the next frame.
     */
    private static final byte INTRO_LOGO = 1;
    private static final byte INTRO_FLAGS_LOAD = 2;
    private static final byte INTRO_FLAGS = 3;

    // Menu states
    private static final byte MENU_LOAD = -2;
    /**
     * MENU_LEVELS, MENU_HELP, MENU_CREDITS and MENU_QUIT equal the main-menu cursor positions 0,
     * 2, 3 and 4, because updateMenu assigns menuState = menuCursor once the slide-out ends.
     * MENU_LOAD and MENU_MAIN are negative so they can never equal a cursor index.
     */
    private static final byte MENU_MAIN = -1;
    private static final byte MENU_LEVELS = 0;
    private static final byte MENU_HELP = 2;
    private static final byte MENU_CREDITS = 3;
    private static final byte MENU_QUIT = 4;

    // Game phases
    private static final byte PHASE_LOAD = 0;
    /**
     * updateGame and paintLevel dispatch on phase. PHASE_LOAD leads to PHASE_INTRO, then
     * PHASE_PLAY, then PHASE_END. PHASE_PAUSE is reached with key 0, and PHASE_QUIT from the pause
     * screen.
     */
    private static final byte PHASE_INTRO = 1;
    private static final byte PHASE_PLAY = 2;
    private static final byte PHASE_PAUSE = 3;
    private static final byte PHASE_END = 4;
    private static final byte PHASE_QUIT = 5;

    // Playable characters
    private static final byte CHAR_SPIDER = 0;
    /**
     * The order matters. applyInput cycles selectedCharacter through 0..unlockedLevel, and
     * selectCharacter refuses an index above unlockedLevel, so the cat needs unlockedLevel 1 and
     * the turtle needs 2.
     */
    private static final byte CHAR_CAT = 1;
    private static final byte CHAR_TURTLE = 2;

    /**
     * Sheet loaded with 2 by 6 frames. paintIntro draws frame 2n for highlighted flag n and frame
     * 2n+1 for every other flag.
     */
    private Bitmap flagsBitmap;
    private Bitmap mediaBitmap;
    private Bitmap backgroundBitmap;
    private Bitmap earthBitmap;
    private Bitmap shipBitmap;
    /**
     * In the level 0 intro this is drawn after the player, two pixels right of shipBitmap, so it
     * covers the player sprite where the two overlap.
     */
    private Bitmap shipCacheBitmap;
    private Bitmap missileBitmap;
    private Bitmap menuBitmap;
    private Bitmap menuElementBitmap;
    private Bitmap menuLightBitmap;
    /**
     * Eight medal slots. updateMenu fills slot j only when record j is 1, and slot 7 only when all
     * seven others are filled; paintMenu skips null slots.
     */
    private Bitmap[] medals;
    private Bitmap lifeBar;
    private Bitmap icoCat;
    private Bitmap icoSpider;
    private Bitmap icoTurtle;

    private Sprite spiderPlayer;
    private Sprite catPlayer;
    private Sprite turtlePlayer;
    /**
     * Alias of spiderPlayer, catPlayer or turtlePlayer, switched by selectCharacter. All three
     * stay loaded, and callers copy the current position onto the target sprite before switching
     * so the new character appears in place.
     */
    private Sprite player;
    private Sprite fireSprite;
    /**
     * Effect sprite shown over the player when the character changes. updateGame keeps it on the
     * player's position only while it is not hidden.
     */
    private Sprite metaSprite;
    private Sprite explodeSprite;
    private Sprite dustSprite;
    private Sprite sparksSprite;
    private Sprite spiderEnemy;
    private Sprite turtleEnemy;
    /**
     * Points to turtleEnemy or spiderEnemy during the level 4 fight, and to explodeSprite in the
     * explosion ending. Null means no boss, and both paintLevel and updateGame test for that.
     */
    private Sprite activeEnemy;
    private Sprite gorillaSprite;

    /**
     * Boss beam as world x, y, width and height. A height of 0 makes paintLevel's fillRect draw
     * nothing, which is how the beam is hidden.
     */
    private int[] targetRect;
    /**
     * Holds two different things by level. In level 0 it has 90 shorts: entries 0..9 are five
     * speed-streak (x, y) points and 10..89 are forty star points. In levels 2 to 4 it has four
     * shorts: the turtle spit beam's screen x, y, width and height.
     */
    private short[] spitRect;
    /**
     * One-shot flags indexed by the trigger id in world._actions[2]. loadLevel sizes the array per
     * level (7, 8, 5 and 6 for levels 1 to 4) to cover the highest id handleActions tests in that
     * level.
     */
    private boolean[] achieved;
    /**
     * Laser hazard segments, four shorts each (x1, y1, x2, y2) in screen coordinates. Null means
     * no hazard is active, and the level 4 triggers create one only while it is null.
     */
    private short[] hazardCoords;
    /**
     * Screen y of the five menu item bitmaps. The slide and bounce helpers index it modulo 5, so
     * it must keep exactly five entries.
     */
    private short[] menuItemY;

    /**
     * Length given to achieved for the current level.
     */
    private byte flagCount;
    /**
     * Collected items. world._actions[4] adds to it each frame, level 2 trigger 3 sets it to 1,
     * and level 3 trigger 2 reacts when it reaches 3.
     */
    private byte itemCount;
    /**
     * Highlighted language flag, 0 to 5 with wrap-around. It is passed to fonts.loadTexts on
     * confirm.
     */
    private byte flagCursor;
    /**
     * Highest selectable character index, 0 to 2. loadLevel sets it on first load of each level,
     * and the level 1 and 2 triggers raise it to unlock the cat and the turtle.
     */
    private byte unlockedLevel;
    private byte selectedCharacter;
    /**
     * Animation index kept so it can be restored after a temporary one, such as after the spider
     * hides or at the level 1 exit trigger.
     */
    private byte savedAnimation;
    private byte level;
    /**
     * Vertical speed in pixels per frame, negative upward. While airborne, updateGame adds 1 per
     * frame up to jumpLimit and uses the result as moveY.
     */
    private byte jumpVelocity;
    private byte jumpLimit;
    /**
     * Set to 50 when the turtle spits and back to 0 when the beam runs out. It is passed to
     * world.updatePnjs every frame.
     */
    private byte attackTimer;
    private byte hazardType;
    /**
     * Copy of record 8 read when the menu loads. Level indexes below it can be started from the
     * level menu.
     */
    private byte unlockedCount;
    /**
     * Menu animation step: 0 slides in, 1 advances with an upward bounce, 2 steps back with a
     * downward bounce, 3 slides out, 4 slides out of the credits early, and -1 is idle, the only
     * value that accepts keys.
     */
    private byte menuPhase;
    /**
     * Main menu cursor, 0 to 4 with wrap-around.
     */
    private byte menuCursor;
    private byte pendingChoice;
    private byte mode;
    /**
     * Phase to resume when the pause screen is dismissed.
     */
    private byte previousPhase;
    private byte phase;
    /**
     * A new instance starts on the logo; beginFlagsIntro instead points the intro at the flag
     * choice.
     */
    private byte introState = INTRO_LOGO_LOAD;
    private byte menuState = MENU_LOAD;

    /**
     * Frame counter shared by many sequences: the level 0 and 1 intro scripts, the end sequences,
     * the turtle landing shake, the level 2 tremor triggers and the credits pages. The boss
     * attacks only while it is 0, so each sequence resets it when it finishes.
     */
    private short stepCounter;
    /**
     * Frames the logo has been shown. The logo ends at 30 frames or on any key.
     */
    private short introTimer;
    /**
     * Vertical distance between flags: the bitmap height plus 5 pixels.
     */
    private short flagSpacing;
    private short flagX;
    private short flagY;
    /**
     * Screen y of the earth and ship bitmaps in the level 0 intro. earthY starts at 128, just
     * below the screen, and shipY one ship height above the top.
     */
    private short earthY;
    private short shipY;
    /**
     * In the ending this is first a countdown after the explosion, then the y offset of the final
     * texts, counting from 128 down to 0.
     */
    private short endTimer;
    /**
     * Parallax offset kept between 0 and SCREEN_WIDTH. One background copy is drawn at it and
     * another one bitmap width to its left.
     */
    private short bgScrollX;
    /**
     * Background y. The level 0 intro slides it up from 128 to 0; other levels keep it at 0.
     */
    private short bgY;
    /**
     * Level 0 intro background colour. Each channel is clamped to 0..255 after every scripted
     * step.
     */
    private short colorR;
    private short colorG;
    private short colorB;
    /**
     * Screen shake offsets added to most drawing calls. Many sequences set them from
     * random.nextInt() % n, which can be negative, so they shake in both directions.
     */
    private short shakeX;
    private short shakeY;
    /**
     * Boss hit points, set to 300 at spawn. Each frame of spit contact removes 5.
     */
    private short bossHealth;
    /**
     * Frames before the turtle boss may attack again. It is set to 40 when the boss lands back at
     * world y 90 and counts down one per frame.
     */
    private short cooldown;
    private short health;
    /**
     * Multiplier on incoming damage: 3 for the spider and the cat, 1 for the turtle.
     */
    private short damage;
    /**
     * Screen point of the spider's thread anchor. It is recomputed from world._fixPtX/_fixPtY when
     * the thread is dropped and every time it is drawn.
     */
    private short fixX;
    private short fixY;
    /**
     * spiderSteps is the signed swing target, spiderStep the current offset, spiderDir the frames
     * to wait between 1-pixel moves, and spiderPos the wait counter. selectCharacter zeroes all
     * four.
     */
    private short spiderSteps;
    private short spiderStep;
    private short spiderDir;
    private short spiderPos;
    /**
     * World positions of the three missiles drawn in level 4. The missile ending lifts them one
     * after another.
     */
    private short missileX1;
    private short missileY1;
    private short missileX2;
    private short missileY2;
    private short missileX3;
    private short missileY3;
    /**
     * Hazard parameters whose meaning depends on hazardType. scrollX is a world y for type 0 and a
     * world x for type 1. scrollOffset is the segment length, growing toward scrollMax; scrollPos
     * is the moving coordinate; scrollStep is the spacing or wrap limit; scrollCount is the number
     * of segments.
     */
    private short scrollX;
    private short scrollOffset;
    private short scrollMax;
    private short scrollPos;
    private short scrollStep;
    private short scrollCount;
    /**
     * dialogId 0 means no dialog. dialogSelection is the page passed to fonts.printDialogBoxe and
     * dialogResult is what it returned. On confirm the result is copied into the selection, and a
     * result of -1 closes the dialog. dialogDelay is the dialog's y offset in the level 0 intro.
     */
    private short dialogId;
    private short dialogDelay;
    private short dialogSelection;
    private short dialogResult;
    /**
     * A value above 0 makes the dialog close by itself after that many frames. -1 marks an untimed
     * dialog that waits for a key and shows the prompt strip.
     */
    private short dialogTimer;

    /**
     * Displacement proposed for this frame. applyInput, the physics methods and the gravity step
     * shape it, world.move applies it, and updateGame then resets both to 0.
     */
    private int moveX;
    private int moveY;
    /**
     * World position loadLevel moves to. Triggers overwrite it, and in levels 2 to 4 a restart
     * after death (isFirstLoad false) reuses it, so it acts as a checkpoint.
     */
    private int spawnX;
    private int spawnY;
    /**
     * Item layout: slot n sits at menuTop + n * menuSpacing. menuOffsetY is added to each item's
     * index to choose its text id.
     */
    private int menuSpacing;
    private int menuTop;
    private int menuOffsetY;

    /**
     * Set when a level is chosen. paintMenu shows the loading text for one frame, then updateMenu
     * enters the game.
     */
    private boolean startRequested;
    /**
     * True while a bouncing item is wrapping from one screen edge to the other.
     */
    private boolean menuFlip;
    /**
     * Chooses between text 5 and text 6 beside menu item 1.
     */
    private boolean menuFlag;
    private boolean facingLeft;
    private boolean facingRight;
    private boolean movingUp;
    private boolean movingDown;
    /**
     * Whether applyInput lets the horizontal and vertical keys set moveX and moveY this frame.
     */
    private boolean canMoveX;
    private boolean canMoveY;
    /**
     * Spider hidden in a hiding spot. It is passed to world.updatePnjs.
     */
    private boolean crouching;
    /**
     * Gravity applies while this is set. applyInput sets it every frame the spider is off a
     * thread, and the physics methods clear it when they find support.
     */
    private boolean airborne;
    private boolean attacking;
    /**
     * Spider hanging from a thread anchored at world._fixPtX/_fixPtY.
     */
    private boolean webActive;
    /**
     * paint draws nothing unless this is set and clears it after drawing, so every update that
     * changes the picture must set it.
     */
    private boolean repaintNeeded;

    /**
     * Created in init and deleted in exit. releaseLevel also calls world.delete() between levels.
     */
    private HandlerWorld world;
    private Random random;
    private HandlerFonts fonts;

    /**
     * GameCanvas(false) keeps key events flowing to keyPressed and keyReleased, which feed the
     * static Keyboard state.
     */
    public GameScreen() {
        super(false);

        this.level = 0;
        this.phase = PHASE_LOAD;
        this.setFullScreenMode(true);
    }

    /**
     * Left edge that centres a width on the screen. For example, width 100 gives (128 - 100) >> 1
     * = 14; widths over 128 give a negative x.
     */
    private short centerX(int iWdth) {
        return (short) ((SCREEN_WIDTH - iWdth) >> 1);
    }

    /**
     * Top edge that centres a height, using the same arithmetic as centerX.
     */
    private short centerY(int iHght) {
        return (short) ((SCREEN_HEIGHT - iHght) >> 1);
    }

    private void collectGarbage() {
        System.gc();
    }

    /**
     * Frees the current level's sprites, bitmaps and arrays, calls world.delete(), then sets level
     * 0 and PHASE_LOAD. Callers that move on assign the next level after this call, since the
     * reset would overwrite it. The player field is not cleared, so it still refers to one of the
     * deleted sprites until loadLevel runs selectCharacter.
     */
    private void releaseLevel() {
        hazardCoords = null;
        icoSpider = null;
        icoCat = null;
        lifeBar = null;
        icoTurtle = null;

        // Release and nullify all sprites, bitmaps and other resources.
        if (spiderEnemy != null) {
            // Only level 4 creates the enemy sprites and only some levels create dust and sparks,
            // so each delete is guarded and each field nulled.
            spiderEnemy.delete();
        }
        spiderEnemy = null;
        if (turtleEnemy != null) {
            turtleEnemy.delete();
        }
        turtleEnemy = null;
        if (spiderPlayer != null) {
            spiderPlayer.delete();
        }
        spiderPlayer = null;
        if (catPlayer != null) {
            catPlayer.delete();
        }
        catPlayer = null;
        if (turtlePlayer != null) {
            turtlePlayer.delete();
        }
        turtlePlayer = null;
        missileBitmap = null;
        backgroundBitmap = null;
        earthBitmap = null;
        if (gorillaSprite != null) {
            gorillaSprite.delete();
        }
        gorillaSprite = null;
        if (explodeSprite != null) {
            explodeSprite.delete();
        }
        explodeSprite = null;
        if (fireSprite != null) {
            fireSprite.delete();
        }
        fireSprite = null;
        if (dustSprite != null) {
            dustSprite.delete();
        }
        dustSprite = null;
        if (metaSprite != null) {
            metaSprite.delete();
        }
        metaSprite = null;
        if (sparksSprite != null) {
            sparksSprite.delete();
        }
        sparksSprite = null;
        targetRect = null;
        spitRect = null;
        achieved = null;
        shipBitmap = null;
        shipCacheBitmap = null;

        // Delete the underlying tilemap, and as such its resources.
        world.delete();

        // With PHASE_LOAD, updateGame loads whatever level the caller assigns next on the
        // following frame.
        level = 0;
        phase = PHASE_LOAD;
        System.gc();
    }

    /**
     * Makes a later run of the intro mode reload the flags bitmap and go straight to the language
     * choice, skipping the logo.
     */
    private void beginFlagsIntro() {
        introState = INTRO_FLAGS_LOAD;
    }

    /**
     * Drops the menu bitmaps and item positions and resets menuState to MENU_LOAD, so the next
     * time the menu runs it reloads them and re-reads the unlock and medal records.
     */
    private void releaseMenu() {
        menuState = MENU_LOAD;
        menuBitmap = null;
        menuElementBitmap = null;
        menuLightBitmap = null;
        menuItemY = null;

        // medals is null until the menu is loaded, and again during a level.
        for (int i = 0; medals != null && i < medals.length; i++) {
            medals[i] = null;
        }
        medals = null;

        System.gc();
    }

    /**
     * Draws the current game phase from the fields updateGame left behind. Apart from dialogResult
     * and the thread anchor fixX/fixY, it changes no game state.
     */
    private void paintLevel(Graphics g) {
        switch (phase) {
            case PHASE_INTRO:
                switch (level) {
                    case 0:
                        // The level 0 intro fills the screen with the scripted colour, then layers
                        // sky, stars, ship, earth, streaks, player, ship overlay, fire and the
                        // character effect, with the dialog and caption on top.
                        g.setColor(colorR, colorG, colorB);
                        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                        // bgY starts at 128, below the screen, and the script raises it.
                        if (bgY < SCREEN_HEIGHT) {
                            backgroundBitmap.draw(g, 0, bgY);
                        }
                        // Stars
                        g.setColor(16777215);
                        // Colour 0xFFFFFF, white. Each star is a one-pixel line at a point from
                        // spitRect[10..89].
                        for (int i = 10; i < 90; i += 2) {
                            g.drawLine(spitRect[i], spitRect[i + 1], spitRect[i], spitRect[i + 1]);
                        }
                        // The ship is skipped once it is wholly above the top edge.
                        if (shipY > -shipBitmap.getHeight()) {
                            shipBitmap.draw(g, centerX(shipBitmap.getWidth()) + shakeX, shipY + shakeY);
                        }
                        if (earthY < SCREEN_HEIGHT) {
                            earthBitmap.draw(g, 0, earthY);
                        }
                        // Speed streaks while falling
                        if (player.getPosY() == HALF_SCREEN) {
                            // The player reaches y 64 during the fall. The five streaks start at
                            // the points in spitRect[0..9] and extend 30 pixels down.
                            for (int i = 0; i < 10; i += 2) {
                                g.drawLine(spitRect[i], spitRect[i + 1], spitRect[i], spitRect[i + 1] + 30);
                            }
                        }
                        player.draw(g, shakeX, shakeY);
                        // Drawn after the player and two pixels further right, so it covers the
                        // player sprite where they overlap.
                        if (shipY > -shipBitmap.getHeight()) {
                            shipCacheBitmap.draw(g, centerX(shipCacheBitmap.getWidth()) + shakeX + 2, shipY + shakeY);
                        }
                        fireSprite.draw(g, shakeX + 1, shakeY);
                        metaSprite.draw(g, shakeX, shakeY);
                        // printDialogBoxe's return value is what updateGame uses to advance or
                        // close the dialog; text 11 is drawn at the bottom left under it.
                        if (dialogId != 0 && dialogDelay >= 0) {
                            dialogResult = (short) fonts.printDialogBoxe(g, dialogId, dialogSelection, 0, dialogDelay, 0, 7);
                            fonts.print(g, 0, 0, 11, Graphics.LEFT | Graphics.BOTTOM, 0);
                        }
                        // Caption 9 is shown while the script counter runs from 30 to 69.
                        if (stepCounter >= 30 && stepCounter < 70) {
                            fonts.print(g, 0, 0, 9, Graphics.VCENTER | Graphics.HCENTER, 0);
                        }
                        return;
                    case 1:
                        backgroundBitmap.draw(g, 0, bgY);
                        world.draw(g, shakeX, shakeY);
                        player.draw(g, shakeX, shakeY);
                        // Three dust copies around the landing point, offset sideways and
                        // vertically.
                        dustSprite.draw(g, shakeX, shakeY + 5);
                        dustSprite.draw(g, shakeX + 5, shakeY + 3);
                        dustSprite.draw(g, shakeX - 5, shakeY + 1);
                        return;
                    case 2:
                        backgroundBitmap.draw(g, 0, bgY);
                        world.draw(g, shakeX, shakeY);
                        player.draw(g, shakeX, shakeY);
                        return;
                    default:
                        return;
                }
            // Draw order: background, missiles, map, thread, spit, boss beam and boss, player,
            // sparks, effect, explosion, hazards, life bar, character icons, dialog.
            case PHASE_PLAY:
                // Render background parallax
                backgroundBitmap.draw(g, bgScrollX, bgY);
                // This second copy sits one background width to the left, so the pair keeps
                // covering the screen as bgScrollX wraps between 0 and SCREEN_WIDTH.
                backgroundBitmap.draw(g, bgScrollX - backgroundBitmap.getWidth(), bgY);

                // Render missiles
                if (missileBitmap != null) {
                    // Missile positions are world coordinates converted with
                    // getScreenPtX/getScreenPtY; only the horizontal shake is added.
                    missileBitmap.draw(g, world.getScreenPtX(missileX1) + shakeX, world.getScreenPtY(missileY1));
                    missileBitmap.draw(g, world.getScreenPtX(missileX2) + shakeX, world.getScreenPtY(missileY2));
                    missileBitmap.draw(g, world.getScreenPtX(missileX3) + shakeX, world.getScreenPtY(missileY3));
                }

                world.draw(g, shakeX, shakeY);

                // Render the spider's thread
                if (webActive) {
                    // The anchor is converted every frame because the world scrolls beneath it.
                    g.setColor(255, 189, 216);
                    fixX = world.getScreenPtX(world._fixPtX);
                    fixY = world.getScreenPtY(world._fixPtY);
                    g.drawLine(player.getPosX(), player.getPosY(), fixX, fixY);
                }
                if (attacking) {
                    g.setColor(255, 255, 255);
                    // spitRect is already in screen coordinates and is narrowed each frame by
                    // applyInput.
                    g.fillRect(spitRect[0] + shakeX, spitRect[1] + shakeY, spitRect[2], spitRect[3]);
                }
                if (activeEnemy != null) {
                    // Render enemy attack range
                    g.setColor(255, 255, 255);
                    // The beam rectangle is stored in world coordinates. While the boss is not
                    // attacking its height is 0, so nothing shows.
                    g.fillRect(world.getScreenPtX(targetRect[0]) + shakeX, world.getScreenPtY(targetRect[1]) + shakeY,
                            targetRect[2], targetRect[3]);

                    activeEnemy.draw(g, shakeX, shakeY);
                }

                player.draw(g, shakeX, shakeY);
                if (sparksSprite != null) {
                    sparksSprite.draw(g, shakeX, shakeY);
                }

                metaSprite.draw(g, shakeX, shakeY);

                explodeSprite.draw(g, shakeX, shakeY);

                // Types 0 and 3 are vertical segments widened by pink lines one pixel to the left
                // and right. Types 1 and 2 are horizontal segments widened by cyan lines one pixel
                // above and below.
                if (hazardCoords != null) {
                    switch (hazardType) {
                        case 0:
                        case 3:
                            for (int i = 0; i < hazardCoords.length; i += 4) {
                                g.setColor(255, 0, 0);
                                g.drawLine(hazardCoords[i + 0], hazardCoords[i + 1], hazardCoords[i + 2], hazardCoords[i + 3]);
                                g.setColor(253, 168, 153);
                                g.drawLine(hazardCoords[i + 0] - 1, hazardCoords[i + 1], hazardCoords[i + 2] - 1, hazardCoords[i + 3]);
                                g.drawLine(hazardCoords[i + 0] + 1, hazardCoords[i + 1], hazardCoords[i + 2] + 1, hazardCoords[i + 3]);
                            }
                            break;
                        case 1:
                        case 2:
                            for (int i = 0; i < hazardCoords.length; i += 4) {
                                g.setColor(0, 0, 255);
                                g.drawLine(hazardCoords[i + 0], hazardCoords[i + 1], hazardCoords[i + 2], hazardCoords[i + 3]);
                                g.setColor(0, 255, 255);
                                g.drawLine(hazardCoords[i + 0], hazardCoords[i + 1] - 1, hazardCoords[i + 2], hazardCoords[i + 3] - 1);
                                g.drawLine(hazardCoords[i + 0], hazardCoords[i + 1] + 1, hazardCoords[i + 2], hazardCoords[i + 3] + 1);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Render the life bar and its background
                lifeBar.draw(g, centerX(lifeBar.getWidth()), SCREEN_HEIGHT - lifeBar.getHeight());
                // The black 80 by 5 rectangle is the empty bar; the coloured fill on top is health
                // / 5 pixels wide.
                g.setColor(0, 0, 0);
                g.fillRect(23, 111, 80, 5);

                // Render the overlaying health quantity colour
                int liveValue = health / 5;
                // For example, health 400 gives 80 (full, green), 230 gives 46 (orange) and 95
                // gives 19 (red).
                if (liveValue < 20) {
                    g.setColor(255, 0, 0);
                } else if (liveValue < 50) {
                    g.setColor(255, 184, 61);
                } else {
                    g.setColor(0, 255, 4);
                }
                g.fillRect(23, 111, liveValue, 5);

                // Render icons of the characters reachable to the right and to the left
                if (unlockedLevel == 2) {
                    // The right icon is the character menuRight switches to and the left icon the
                    // one menuLeft switches to. With all three unlocked and the spider selected,
                    // that is the cat on the right and the turtle on the left.
                    if (selectedCharacter == CHAR_SPIDER) {
                        icoCat.draw(g, SCREEN_WIDTH - icoCat.getWidth(), SCREEN_HEIGHT - icoCat.getHeight());
                        icoTurtle.draw(g, 0, SCREEN_HEIGHT - icoTurtle.getHeight());
                    } else if (selectedCharacter == CHAR_CAT) {
                        icoTurtle.draw(g, SCREEN_WIDTH - icoTurtle.getWidth(), SCREEN_HEIGHT - icoTurtle.getHeight());
                        icoSpider.draw(g, 0, SCREEN_HEIGHT - icoSpider.getHeight());
                    } else if (selectedCharacter == CHAR_TURTLE) {
                        icoSpider.draw(g, SCREEN_WIDTH - icoSpider.getWidth(), SCREEN_HEIGHT - icoSpider.getHeight());
                        icoCat.draw(g, 0, SCREEN_HEIGHT - icoCat.getHeight());
                    }
                } else if (unlockedLevel == 1) {
                    // With two characters unlocked both neighbours are the same other character,
                    // so the same icon appears on both sides.
                    if (selectedCharacter == CHAR_SPIDER) {
                        icoCat.draw(g, SCREEN_WIDTH - icoCat.getWidth(), SCREEN_HEIGHT - icoCat.getHeight());
                        icoCat.draw(g, 0, SCREEN_HEIGHT - icoTurtle.getHeight());
                    } else if (selectedCharacter == CHAR_CAT) {
                        icoSpider.draw(g, SCREEN_WIDTH - icoTurtle.getWidth(), SCREEN_HEIGHT - icoTurtle.getHeight());
                        icoSpider.draw(g, 0, SCREEN_HEIGHT - icoSpider.getHeight());
                    }
                }

                // Render the dialog
                if (dialogId != 0) {
                    // dialogTimer -1 marks an untimed dialog, which gets a black strip with text
                    // 11 along the bottom.
                    dialogResult = (short) fonts.printDialogBoxe(g, dialogId, dialogSelection, 0, 0, 0, 7);
                    if (dialogTimer == -1) {
                        g.setColor(0, 0, 0);
                        g.fillRect(0, SCREEN_HEIGHT - fonts.getHeight(0), SCREEN_WIDTH, fonts.getHeight(0));
                        fonts.print(g, 0, 0, 11, Graphics.LEFT | Graphics.BOTTOM, 0);
                    }
                }
                break;
            case PHASE_PAUSE:
                // The pause screen draws dialog 64, label 66 at the bottom left and label 65 at
                // the bottom right. updateGame's pause handling quits on Keyboard.menuRight and
                // resumes on any other key.
                fonts.printDialogBoxe(g, 64, 1, 0, 0, 0, 7);
                g.setColor(0, 0, 0);
                g.fillRect(0, SCREEN_HEIGHT - fonts.getHeight(0), SCREEN_WIDTH, fonts.getHeight(0));
                fonts.print(g, 0, 0, 66, Graphics.LEFT | Graphics.BOTTOM, 0);
                fonts.print(g, 0, 0, 65, Graphics.RIGHT | Graphics.BOTTOM, 0);
                break;
            case PHASE_END:
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Final texts after the last level
                if (stepCounter == 153 && level == 4) {
                    // Reached once the level 4 ending has set stepCounter to 153. endTimer counts
                    // from 128 to 0 as the text's y offset, so the text scrolls up. Dialog 78 is
                    // shown with 77, half a screen below it.
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (dialogId == 78) {
                        fonts.printDialogBoxe(g, 77, 1, 0, endTimer, 0, 15);
                        fonts.printDialogBoxe(g, 78, 1, 0, endTimer + HALF_SCREEN, 0, 2);
                    } else {
                        fonts.printDialogBoxe(g, dialogId, 1, 0, endTimer, 0, 15);
                    }
                    return;
                }

                // Render background parallax
                backgroundBitmap.draw(g, bgScrollX, bgY);
                // Otherwise the play scene is drawn again without the life bar, thread, spit or
                // boss beam, plus the gorilla when it exists.
                backgroundBitmap.draw(g, bgScrollX - backgroundBitmap.getWidth(), bgY);

                // Render missiles
                if (missileBitmap != null) {
                    missileBitmap.draw(g, world.getScreenPtX(missileX1) + shakeX, world.getScreenPtY(missileY1));
                    missileBitmap.draw(g, world.getScreenPtX(missileX2) + shakeX, world.getScreenPtY(missileY2));
                    missileBitmap.draw(g, world.getScreenPtX(missileX3) + shakeX, world.getScreenPtY(missileY3));
                }

                world.draw(g, shakeX, shakeY);
                if (hazardCoords != null) {
                    switch (hazardType) {
                        case 0:
                        case 3:
                            for (int i = 0; i < hazardCoords.length; i += 4) {
                                g.setColor(255, 0, 0);
                                g.drawLine(hazardCoords[i + 0], hazardCoords[i + 1], hazardCoords[i + 2], hazardCoords[i + 3]);
                                g.setColor(253, 168, 153);
                                g.drawLine(hazardCoords[i + 0] - 1, hazardCoords[i + 1], hazardCoords[i + 2] - 1, hazardCoords[i + 3]);
                                g.drawLine(hazardCoords[i + 0] + 1, hazardCoords[i + 1], hazardCoords[i + 2] + 1, hazardCoords[i + 3]);
                            }
                            break;
                        case 1:
                        case 2:
                            for (int i = 0; i < hazardCoords.length; i += 4) {
                                g.setColor(0, 0, 255);
                                g.drawLine(hazardCoords[i + 0], hazardCoords[i + 1], hazardCoords[i + 2], hazardCoords[i + 3]);
                                g.setColor(0, 255, 255);
                                g.drawLine(hazardCoords[i + 0], hazardCoords[i + 1] - 1, hazardCoords[i + 2], hazardCoords[i + 3] - 1);
                                g.drawLine(hazardCoords[i + 0], hazardCoords[i + 1] + 1, hazardCoords[i + 2], hazardCoords[i + 3] + 1);
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (activeEnemy != null) {
                    activeEnemy.draw(g, shakeX, shakeY);
                }

                player.draw(g, shakeX, shakeY);
                explodeSprite.draw(g, shakeX, shakeY);
                metaSprite.draw(g, shakeX, shakeY);

                if (gorillaSprite != null) {
                    gorillaSprite.draw(g, shakeX, shakeY);
                }

                if (dialogId != 0) {
                    fonts.printDialogBoxe(g, dialogId, 1, 0, 0, 0, 7);
                }
                // Text 79 stays up after a death while updateGame waits for the explosion to
                // finish and for a confirm key.
                if (health <= 0) {
                    fonts.printDialogBoxe(g, 79, 1, 0, HALF_SCREEN - fonts.getHeight(0), 0, 2);
                }

                // At step 150 of the level 4 ending, updateGame waits for the choice: menuRight
                // leads to step 152, any other key to step 151.
                if (level == 4 && stepCounter == 150) {
                    fonts.printDialogBoxe(g, 75, 1, 0, 0, 0, 7);
                    g.setColor(0, 0, 0);
                    g.fillRect(0, SCREEN_HEIGHT - fonts.getHeight(0), SCREEN_WIDTH, fonts.getHeight(0));
                    fonts.print(g, 0, 0, 66, Graphics.LEFT | Graphics.BOTTOM, 0);
                    fonts.print(g, 0, 0, 65, Graphics.RIGHT | Graphics.BOTTOM, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the logo on white, or the six flags on black with the cursor's flag highlighted.
     */
    private void paintIntro(Graphics g) {
        switch (introState) {
            case INTRO_LOGO:
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                mediaBitmap.draw(g, centerX(mediaBitmap.getWidth()), centerY(mediaBitmap.getHeight()));
                break;
            case INTRO_FLAGS:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                // Even frames are highlighted flags, odd frames are dimmed ones
                for (byte cntr = 0; cntr < 6; cntr++) {
                    // For example, with flagCursor 2, flag 2 uses frame 4 and the others use
                    // frames 1, 3, 7, 9 and 11.
                    if (flagCursor == cntr) {
                        flagsBitmap.drawFrame(g, flagX, flagY + flagSpacing * cntr, cntr * 2);
                    } else {
                        flagsBitmap.drawFrame(g, flagX, flagY + flagSpacing * cntr, cntr * 2 + 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the medals and the item column for the current menu state over the background. While a
     * level start is pending it shows only text 25.
     */
    private void paintMenu(Graphics g) {
        if (startRequested) {
            // Fills the screen with whatever colour the Graphics currently holds and shows text 25
            // for the single frame before updateMenu switches to the game.
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            fonts.print(g, 0, 0, 25, Graphics.HCENTER | Graphics.VCENTER, 1);
            return;
        }

        menuBitmap.draw(g, 0, 0);
        // Medals sit at fixed positions on the background; unearned slots are null and skipped.
        if (medals[0] != null) {
            medals[0].draw(g, 28, 7);
        }
        if (medals[1] != null) {
            medals[1].draw(g, 43, 7);
        }
        if (medals[2] != null) {
            medals[2].draw(g, 62, 7);
        }
        if (medals[3] != null) {
            medals[3].draw(g, 81, 7);
        }
        if (medals[4] != null) {
            medals[4].draw(g, 104, 7);
        }
        if (medals[5] != null) {
            medals[5].draw(g, 79, 57);
        }
        if (medals[6] != null) {
            medals[6].draw(g, 104, 57);
        }
        if (medals[7] != null) {
            medals[7].draw(g, 23, 57);
        }
        switch (menuState) {
            case MENU_MAIN:
                // Item i shows text i + menuOffsetY; the offset is 0 here, so ids 0 to 4.
                for (int i = 0; i < menuItemY.length; i++) {
                    menuElementBitmap.draw(g, 1, menuItemY[i]);
                    fonts.print(g, 3, menuItemY[i] + 16, i + menuOffsetY, Graphics.HCENTER, 1);
                }
                // The marker is drawn only while idle, beside the cursor item. At cursor 1, text 5
                // or 6 (chosen by menuFlag) is placed to the left of the marker, using 3 or 4
                // character widths of font 0.
                if (menuPhase == -1) {
                    menuLightBitmap.draw(g, menuElementBitmap.getWidth() - menuLightBitmap.getWidth() - 4, menuItemY[menuCursor] + 13);
                    if (menuCursor == 1) {
                        if (menuFlag) {
                            fonts.print(g, menuElementBitmap.getWidth() - menuLightBitmap.getWidth() - fonts.getWidth(0) * 3 - 3,
                                    menuItemY[menuCursor] + 16, 5, Graphics.LEFT, 1);
                        } else {
                            fonts.print(g, menuElementBitmap.getWidth() - menuLightBitmap.getWidth() - fonts.getWidth(0) * 4 - 3,
                                    menuItemY[menuCursor] + 16, 6, Graphics.LEFT, 1);
                        }
                    }
                }
                break;
            case MENU_LEVELS:
                fonts.print(g, 0, -1, 8, Graphics.BOTTOM | Graphics.RIGHT, 1);
                // Locked levels show a placeholder text
                for (int i = 0; i < menuItemY.length; i++) {
                    menuElementBitmap.draw(g, 1, menuItemY[i]);
                    if (i - unlockedCount < 0) {
                        fonts.print(g, 3, menuItemY[i] + 16, i + menuOffsetY, Graphics.HCENTER, 1);
                    } else {
                        fonts.print(g, 3, menuItemY[i] + 16, 70, Graphics.HCENTER, 1);
                    }
                }
                if (menuPhase == -1) {
                    // The marker stays at y 7, which is the top slot -6 plus 13, because
                    // slideMenuIn puts the selected level in the top slot.
                    menuLightBitmap.draw(g, menuElementBitmap.getWidth() - menuLightBitmap.getWidth() - 4, 7);
                }
                break;
            case MENU_HELP:
                // Only text 8 is drawn, at the bottom right, as in the other sub-menus.
                fonts.print(g, 0, -1, 8, Graphics.BOTTOM | Graphics.RIGHT, 1);
                break;
            case MENU_CREDITS:
                fonts.print(g, 0, -1, 8, Graphics.BOTTOM | Graphics.RIGHT, 1);
                // menuOffsetY starts at 35 and grows by 5 per page, so each credits page shows the
                // next five text ids.
                for (int i = 0; i < menuItemY.length; i++) {
                    menuElementBitmap.draw(g, 1, menuItemY[i]);
                    fonts.print(g, 0, menuItemY[i] + 16, i + menuOffsetY, Graphics.HCENTER, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releases everything before shutdown. releaseLevel calls world.delete(), so it must run
     * before world is set to null. The fields left null mean gameCycle cannot run again without a
     * new init.
     */
    void exit() {
        beginFlagsIntro();
        releaseMenu();
        releaseLevel();
        collectGarbage();
        random = null;
        fonts.delete();
        fonts = null;
        world.delete();
        world = null;
        System.gc();
    }

    /**
     * Runs one frame: the mode's update, then repaint and serviceRepaints so paint finishes before
     * this returns. A false update result, from a failed level load or quitting from the menu,
     * returns false at once without painting.
     */
    boolean gameCycle() {
        switch (mode) {
            case MODE_INTRO:
                if (!updateIntro()) {
                    return false;
                }
                break;
            case MODE_MENU:
                if (!updateMenu()) {
                    return false;
                }
                break;
            case MODE_GAME:
                if (!updateGame()) {
                    return false;
                }
                break;
            default:
                break;
        }

        repaint();
        serviceRepaints();
        return true;
    }

    /**
     * Cat physics. It reads HandlerWorld._collisions as set by this frame's testCollision and
     * rewrites moveX, moveY and the movement flags. The checks run in sequence, so a later match
     * overwrites the moveX or moveY an earlier one set.
     */
    private void updateCatPhysics() {
        // Horizontal control stays available in midair.
        if (airborne) {
            canMoveX = true;
        }
        // Values 1 and 4 in slot 25 push the cat 5 pixels against its facing and lock horizontal
        // input; value 1 also cancels any upward speed.
        if (HandlerWorld._collisions[25] == 4) {
            canMoveX = false;
            if (facingLeft) {
                moveX = 5;
            } else {
                moveX = -5;
            }
        }
        if (HandlerWorld._collisions[25] == 1) {
            canMoveX = false;
            if (facingLeft) {
                moveX = 5;
            } else {
                moveX = -5;
            }
            if (jumpVelocity < 0) {
                jumpVelocity = 0;
            }
        }
        // Value 2 skips all other contact handling this frame.
        if (HandlerWorld._collisions[25] == 2) {
            return;
        }
        // Either slot 18 or slot 20 allows a jump at -13. Gravity then adds 1 per frame, so the
        // rise lasts 13 frames.
        if (HandlerWorld._collisions[18] != 0 || HandlerWorld._collisions[20] != 0) {
            if (Keyboard.up || Keyboard.nbrPress == 2 || Keyboard.nbrPress == 1 || Keyboard.nbrPress == 3) {
                airborne = true;
                jumpVelocity = -13;
                moveY = jumpVelocity;
            }
        }
        // Contact in slot 0 places the box bottom 10 pixels below _collisions[1]. For example, a
        // box bottom at 100 with [1] at 96 gives moveY 6. Holding an up key jumps straight away
        // instead.
        if (HandlerWorld._collisions[0] != 0) {
            airborne = false;
            jumpVelocity = 0;
            canMoveX = true;
            canMoveY = false;
            movingDown = false;
            movingUp = true;
            if (!Keyboard.up && Keyboard.nbrPress != 2 && Keyboard.nbrPress != 3 && Keyboard.nbrPress != 1) {
                moveY = HandlerWorld._collisions[1];
                moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                moveY += 10;
                // The animation is chosen by the horizontal move first and by facing when standing
                // still.
                if (moveX < 0) {
                    player.setAnimation(1, 2, false);
                } else if (moveX > 0) {
                    player.setAnimation(8, 2, false);
                } else if (facingLeft) {
                    player.setAnimation(0, 2, false);
                } else if (facingRight) {
                    player.setAnimation(7, 2, false);
                }
            } else {
                airborne = true;
                jumpVelocity = -13;
                moveY = jumpVelocity;
            }
        }
        // Contact in slot 6 places the box top at _collisions[7] and starts the fall at 7 pixels
        // per frame.
        if (HandlerWorld._collisions[6] != 0) {
            airborne = true;
            jumpVelocity = 7;
            canMoveX = true;
            canMoveY = false;
            moveY = HandlerWorld._collisions[7];
            moveY -= player.getPosY() + player.iBoxYpos;
        }
        // Slot 4 puts the box's left edge 5 pixels left of _collisions[4] and turns the cat left;
        // animation 5 plays when the contact comes from the air.
        if (HandlerWorld._collisions[4] != 0) {
            if (airborne) {
                player.setAnimation(5, 1, false);
            }
            airborne = false;
            jumpVelocity = 0;
            canMoveX = true;
            canMoveY = false;
            facingLeft = true;
            facingRight = false;
            moveX = HandlerWorld._collisions[4];
            moveX -= player.getPosX() + player.iBoxXpos;
            moveX -= 5;
        }
        // Slot 2 mirrors slot 4: the right edge goes 5 pixels past _collisions[2], the cat faces
        // right, and animation 6 plays from the air.
        if (HandlerWorld._collisions[2] != 0) {
            if (airborne) {
                player.setAnimation(6, 1, false);
            }
            airborne = false;
            jumpVelocity = 0;
            canMoveX = true;
            canMoveY = false;
            facingLeft = false;
            facingRight = true;
            moveX = HandlerWorld._collisions[2];
            moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
            moveX += 5;
        }
    }

    /**
     * Turns key state into moveX and moveY, switches characters, updates facing, advances the spit
     * beam and the thread swing, and starts a new spit. Number keys follow the phone keypad: 1, 4
     * and 7 go left, 3, 6 and 9 right, 1, 2 and 3 up, and 7, 8 and 9 down.
     */
    private void applyInput() {
        if (canMoveX) {
            if (Keyboard.left || Keyboard.nbrPress == 1 || Keyboard.nbrPress == 4 || Keyboard.nbrPress == 7) {
                moveX = -player.getSpeedX();
            }
            // Right is checked after left, so right wins when both are held.
            if (Keyboard.right || Keyboard.nbrPress == 3 || Keyboard.nbrPress == 6 || Keyboard.nbrPress == 9) {
                moveX = player.getSpeedX();
            }
        }
        if (canMoveY) {
            if (Keyboard.up || Keyboard.nbrPress == 1 || Keyboard.nbrPress == 2 || Keyboard.nbrPress == 3) {
                moveY = -player.getSpeedY();
            }
            if (Keyboard.down || Keyboard.nbrPress == 7 || Keyboard.nbrPress == 8 || Keyboard.nbrPress == 9) {
                moveY = player.getSpeedY();
            }
        }
        // Switch to the previous or next unlocked character
        if (Keyboard.menuLeft && unlockedLevel > 0) {
            // Cycles through 0..unlockedLevel with wrap-around. All three sprites are moved to the
            // current spot first so the newly selected one appears in place. Clearing the flag
            // makes a held key switch only once.
            Keyboard.menuLeft = false;
            if (--selectedCharacter < 0) {
                selectedCharacter = unlockedLevel;
            }
            catPlayer.setPosition(player.getPosX(), player.getPosY());
            spiderPlayer.setPosition(player.getPosX(), player.getPosY());
            turtlePlayer.setPosition(player.getPosX(), player.getPosY());
            selectCharacter(selectedCharacter);
            metaSprite.setHide(false);
            metaSprite.restartAnimation(true);
        }
        if (Keyboard.menuRight && unlockedLevel > 0) {
            Keyboard.menuRight = false;
            if (++selectedCharacter > unlockedLevel) {
                selectedCharacter = 0;
            }
            catPlayer.setPosition(player.getPosX(), player.getPosY());
            spiderPlayer.setPosition(player.getPosX(), player.getPosY());
            turtlePlayer.setPosition(player.getPosX(), player.getPosY());
            selectCharacter(selectedCharacter);
            metaSprite.setHide(false);
            metaSprite.restartAnimation(true);
        }
        // Facing and vertical direction change only on non-zero moves, so a still player keeps the
        // last direction.
        if (moveX < 0) {
            facingLeft = true;
            facingRight = false;
        } else if (moveX > 0) {
            facingLeft = false;
            facingRight = true;
        }
        if (moveY < 0) {
            movingUp = true;
            movingDown = false;
        } else if (moveY > 0) {
            movingUp = false;
            movingDown = true;
        }
        // The spit beam narrows each frame and shakes the screen
        if (attacking) {
            // The beam narrows by 2 pixels and its top moves down 1 each frame, so a 6-pixel beam
            // lasts three frames. nextInt() % 5 lies in -4..4, so shakeX lies in -1..7, negated
            // when facing right.
            if (spitRect[3] > 0) {
                spitRect[1]++;
                spitRect[3] -= 2;
                shakeX = (short) (random.nextInt() % 5 + 3);
                shakeY = (short) (random.nextInt() % 2);
                if (facingRight) {
                    shakeX = (short) -shakeX;
                }
            } else {
                attacking = false;
                shakeX = 0;
                shakeY = 0;
                attackTimer = 0;
            }
        }
        // Random swinging while hanging on the thread
        if (webActive) {
            // Swing while on the thread. A new target of -6..6 steps is picked, with a wait of
            // 0..6 frames per 1-pixel step; on reaching the target it is halved and reversed. For
            // example, target 4 swings to +4, then back to -2, then to +1, then 0 picks a new
            // random target.
            airborne = false;
            if (spiderSteps == 0) {
                spiderSteps = (short) (random.nextInt() % 7);
                spiderDir = (short) (random.nextInt() % 4 + 3);
                spiderPos = 0;
            } else if (spiderStep == spiderSteps) {
                spiderSteps = (short) -(spiderSteps / 2);
            } else if (spiderSteps < 0 && ++spiderPos > spiderDir) {
                spiderPos = 0;
                spiderStep--;
                moveX = -1;
            } else if (spiderSteps > 0 && ++spiderPos > spiderDir) {
                spiderPos = 0;
                spiderStep++;
                moveX = 1;
            }
        } else {
            // Off the thread the player starts every frame airborne, and the physics method clears
            // it when it finds support.
            airborne = true;
        }
        // Turtle spit on key 5 or the middle key, only when no beam is active; setting nbrPress to
        // -1 consumes the press. The beam is 6 pixels tall, 27 above the player's y, and reaches
        // from the player to 10 past the right edge or from -10 to the player.
        if ((Keyboard.nbrPress == 5 || Keyboard.middle) && selectedCharacter == CHAR_TURTLE && !attacking) {
            Keyboard.nbrPress = -1;
            attacking = true;
            attackTimer = 50;
            spitRect[1] = (short) (player.getPosY() - 27);
            spitRect[3] = 6;
            if (facingRight) {
                spitRect[0] = player.getPosX();
                spitRect[2] = (short) (SCREEN_WIDTH - player.getPosX() + 10);
            } else {
                spitRect[0] = -10;
                spitRect[2] = player.getPosX();
            }
        }
    }

    /**
     * Reacts to the trigger id the world leaves in world._actions[2] for the current level. Most
     * ids show a dialog once, guarded by achieved[id]. Others unlock characters, move the
     * checkpoint, change the map, start hazards or the boss, or end the level.
     */
    private void handleActions() {
        switch (level) {
            case 1:
                switch (world._actions[2]) {
                    case 0:
                        if (achieved[0]) {
                            break;
                        }
                        achieved[0] = true;
                        dialogId = 16;
                        break;
                    case 1:
                        if (achieved[1]) {
                            break;
                        }
                        achieved[1] = true;
                        dialogId = 17;
                        break;
                    case 2:
                        if (achieved[2]) {
                            break;
                        }
                        achieved[2] = true;
                        dialogId = 18;
                        break;
                    case 3:
                        if (achieved[3]) {
                            break;
                        }
                        achieved[3] = true;
                        dialogId = 19;
                        break;
                    case 4:
                        if (achieved[4]) {
                            break;
                        }
                        achieved[4] = true;
                        dialogId = 20;
                        break;
                    case 5:
                        // The first frame on this trigger shows dialog 21. A later frame on it,
                        // after the blocking dialog is closed, unlocks the cat and switches to it.
                        if (!achieved[5]) {
                            achieved[5] = true;
                            dialogId = 21;
                            break;
                        }
                        if (unlockedLevel < 1) {
                            catPlayer.setPosition(player.getPosX(), player.getPosY());
                            unlockedLevel = 1;
                            selectCharacter(CHAR_CAT);
                            metaSprite.setHide(false);
                            metaSprite.restartAnimation(true);
                        }
                        break;
                    case 6:
                        // The first frame saves the animation and shows dialog 22. Once the dialog
                        // is closed, the next frame on the trigger restores that animation and
                        // ends the level.
                        if (achieved[6]) {
                            player.setAnimation(savedAnimation, 2, false);
                            phase = PHASE_END;
                            break;
                        }
                        turtlePlayer.setPosition(player.getPosX(), player.getPosY());
                        achieved[6] = true;
                        dialogId = 22;
                        savedAnimation = player.getAnime();
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (world._actions[2]) {
                    case 0:
                        if (!achieved[0]) {
                            achieved[0] = true;
                            dialogId = 23;
                            break;
                        }
                        if (unlockedLevel < 2) {
                            turtlePlayer.setPosition(player.getPosX(), player.getPosY());
                            unlockedLevel = 2;
                            selectCharacter(CHAR_TURTLE);
                            metaSprite.setHide(false);
                            metaSprite.restartAnimation(true);
                        }
                        break;
                    case 1:
                        if (achieved[1]) {
                            break;
                        }
                        achieved[1] = true;
                        dialogId = 24;
                        break;
                    case 2:
                        // Moves the restart checkpoint; a reload with isFirstLoad false starts
                        // here.
                        spawnX = 1380;
                        spawnY = 750;
                        break;
                    case 3:
                        if (achieved[3]) {
                            break;
                        }
                        achieved[3] = true;
                        // The item flag that trigger 4 checks.
                        itemCount = 1;
                        break;
                    case 4:
                        if (achieved[4]) {
                            break;
                        }
                        // Dialog 27 reappears on every frame here until itemCount is 1, then
                        // dialog 26 shows once.
                        dialogId = 27;
                        if (itemCount == 1) {
                            achieved[4] = true;
                            dialogId = 26;
                        }
                        break;
                    case 5:
                        // Ends the level. stepCounter 0 starts the level 2 end sequence in
                        // updateGame.
                        phase = PHASE_END;
                        shakeX = 0;
                        shakeY = 0;
                        stepCounter = 0;
                        achieved[5] = true;
                        break;
                    case 6:
                        if (achieved[6]) {
                            break;
                        }
                        // Ten frames of vertical shake in -2..2 with horizontal input locked, then
                        // the trigger is spent.
                        if (stepCounter++ < 10) {
                            shakeY = (short) (random.nextInt() % 3);
                            canMoveX = false;
                            break;
                        }
                        stepCounter = 0;
                        shakeY = 0;
                        achieved[6] = true;
                        break;
                    case 7:
                        if (achieved[7]) {
                            break;
                        }
                        // Like trigger 6 but stronger, with shake in -5..5 and vertical input
                        // locked too.
                        if (stepCounter++ < 10) {
                            shakeY = (short) (random.nextInt() % 6);
                            canMoveX = false;
                            canMoveY = false;
                            break;
                        }
                        stepCounter = 0;
                        shakeY = 0;
                        achieved[7] = true;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (world._actions[2]) {
                    case 0:
                        if (achieved[0]) {
                            break;
                        }
                        dialogId = 60;
                        dialogTimer = 30;
                        achieved[0] = true;
                        break;
                    case 1:
                        // Record 3 persists across plays: the first time ever this shows dialog 68
                        // and saves the record; later frames and plays go on to the checkpoint.
                        if (Recorder.getRecord(3) == 0) {
                            dialogId = 68;
                            Recorder.saveRecord(3, (byte) 1);
                            break;
                        }
                        if (achieved[1]) {
                            break;
                        }
                        dialogId = 61;
                        spawnX = 3540;
                        spawnY = -75;
                        achieved[1] = true;
                        break;
                    case 2:
                        // Replace two tiles of the map once all items are collected
                        if (itemCount == 3) {
                            // With _mapWdth cells per row, this is row 21, columns 193 and 194.
                            // Each cell keeps bits 8 to 15, loses the rest and gets a new low
                            // byte; itemCount 4 prevents a repeat.
                            world._map[21 * world._mapWdth + 193] &= 0xff00;
                            world._map[21 * world._mapWdth + 194] &= 0xff00;
                            world._map[21 * world._mapWdth + 193] |= 0x29;
                            world._map[21 * world._mapWdth + 194] |= 0x2c;
                            itemCount = 4;
                            repaintNeeded = true;
                        }
                        if (achieved[2]) {
                            break;
                        }
                        dialogId = 62;
                        achieved[2] = true;
                        break;
                    case 3:
                        // Ends the level with an idle animation for the spider or for the other
                        // characters.
                        if (selectedCharacter == CHAR_SPIDER) {
                            player.setAnimation(17, 2, false);
                        } else {
                            player.setAnimation(0, 2, false);
                        }
                        phase = PHASE_END;
                        break;
                    case 4:
                        if (achieved[4]) {
                            break;
                        }
                        dialogId = 63;
                        dialogTimer = 30;
                        achieved[4] = true;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (world._actions[2]) {
                    case 0:
                        // Trigger 0 removes any active hazard so the next hazard trigger can
                        // create its own.
                        hazardCoords = null;
                        System.gc();
                        break;
                    case 1:
                        if (hazardCoords == null) {
                            // Type 0: vertical segments 60 pixels apart, hanging from the screen y
                            // of world y 960 and growing to length 100. scrollCount = 128 / 60 + 2
                            // = 4 segments, enough to cover the screen while they scroll.
                            hazardType = 0;
                            scrollX = 960;
                            scrollOffset = 0;
                            scrollMax = 100;
                            scrollPos = 0;
                            scrollStep = 60;
                            scrollCount = (short) (SCREEN_WIDTH / scrollStep + 2);
                            hazardCoords = new short[4 * scrollCount];
                            for (int i = 0; i < hazardCoords.length; i++) {
                                hazardCoords[i] = 0;
                            }
                        }
                        break;
                    case 2:
                        if (hazardCoords == null) {
                            // Type 1: one horizontal segment 60 pixels long, starting at world x
                            // 15 and sweeping downward.
                            hazardType = 1;
                            scrollX = 15;
                            scrollMax = 60;
                            scrollOffset = scrollMax;
                            scrollPos = 0;
                            scrollStep = SCREEN_HEIGHT;
                            scrollCount = 1;
                            hazardCoords = new short[4 * scrollCount];
                            for (int i = 0; i < hazardCoords.length; i++) {
                                hazardCoords[i] = 0;
                            }
                        }
                        break;
                    case 3:
                        if (hazardCoords == null) {
                            // Type 2: one horizontal segment 60 pixels long, starting at screen x
                            // 128 and moving left; it also moves the checkpoint.
                            spawnX = 105;
                            spawnY = 210;
                            hazardType = 2;
                            scrollX = 0;
                            scrollMax = 60;
                            scrollOffset = scrollMax;
                            scrollPos = SCREEN_WIDTH;
                            scrollStep = (short) -scrollMax;
                            scrollCount = 1;
                            hazardCoords = new short[4 * scrollCount];
                            for (int i = 0; i < hazardCoords.length; i++) {
                                hazardCoords[i] = 0;
                            }
                        }
                        break;
                    case 4:
                        if (hazardCoords == null) {
                            // Type 3: a fixed vertical segment positioned every frame by
                            // updateGame; it also moves the checkpoint.
                            hazardType = 3;
                            scrollX = 0;
                            scrollMax = 0;
                            scrollOffset = 0;
                            scrollPos = 0;
                            scrollStep = 0;
                            scrollCount = 1;
                            hazardCoords = new short[4 * scrollCount];
                            for (int i = 0; i < hazardCoords.length; i++) {
                                hazardCoords[i] = 0;
                            }
                            spawnX = 630;
                            spawnY = 0;
                        }
                        break;
                    case 5:
                        // Spawns the turtle boss once, at world (420, 90) with 300 health.
                        // Horizontal input stays locked until player x minus boss x is at most 60;
                        // then dialog 71 opens and the fight logic in updateGame takes over.
                        if (activeEnemy == null) {
                            activeEnemy = turtleEnemy;
                            activeEnemy.setAnimation(1, 2, false);
                            activeEnemy.setHide(false);
                            activeEnemy._posWorldX = 420;
                            activeEnemy._posWorldY = 90;
                            activeEnemy.setPosition(world.getScreenPtX(activeEnemy._posWorldX),
                                    world.getScreenPtY(activeEnemy._posWorldY));
                            bossHealth = 300;
                            cooldown = 0;
                        }
                        if (achieved[5]) {
                            break;
                        }
                        canMoveX = false;
                        if (player.getPosX() - activeEnemy.getPosX() <= 60) {
                            dialogId = 71;
                            achieved[5] = true;
                        }
                        activeEnemy.updateAnime();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Spider physics from HandlerWorld._collisions after this frame's testCollision. Slots come in
     * pairs, an x at the even index and a y at the odd one. Slot 26 handles hiding; then slots 8,
     * 10, 12, 14, 18, 16, 22 and 20 are tried in that order and the first present returns.
     * Otherwise slots 0, 4, 2 and 6 apply in sequence.
     */
    private void updateSpiderPhysics() {
        // Hiding spot: press down to hide, up to come out
        if (HandlerWorld._collisions[26] != 0) {
            airborne = false;
            jumpVelocity = 0;
            // Down during animation 0, 1, 17 or 18 starts hiding with animation 16; up while
            // hidden restores the saved animation. While animation 16 is current, the rest of the
            // physics is skipped.
            if ((Keyboard.down || Keyboard.nbrPress == 8 || Keyboard.nbrPress == 7 || Keyboard.nbrPress == 9)
                    && (player.isAnimedBy(0) || player.isAnimedBy(1) || player.isAnimedBy(17) || player.isAnimedBy(18))) {
                canMoveX = false;
                savedAnimation = player.getAnime();
                player.setAnimation(16, 1, true);
                crouching = true;
            } else if ((Keyboard.up || Keyboard.nbrPress == 2 || Keyboard.nbrPress == 1 || Keyboard.nbrPress == 3) && crouching) {
                Keyboard.reset();
                player.setHide(false);
                crouching = false;
                canMoveX = true;
                player.setAnimation(savedAnimation, 1, false);
            }
            if (player.isAnimedBy(16)) {
                return;
            }
        }
        // Values 1 and 4 cancel all motion this frame, but the checks below still run.
        if (HandlerWorld._collisions[25] == 1) {
            jumpVelocity = 0;
            moveX = 0;
            moveY = 0;
        } else if (HandlerWorld._collisions[25] == 4) {
            jumpVelocity = 0;
            moveX = 0;
            moveY = 0;
        }
        // In each of these slots the first move snaps the box to the contact point and starts a
        // turning animation; while that animation is current, further motion in the same direction
        // is held at 0. Each also drops the thread and frees both axes.
        if (HandlerWorld._collisions[8] != 0) {
            webActive = false;
            canMoveX = true;
            canMoveY = true;
            airborne = false;
            jumpVelocity = 0;
            if (moveX < 0) {
                if (player.isAnimedBy(11)) {
                    moveX = 0;
                } else {
                    moveX = HandlerWorld._collisions[8];
                    moveX -= player.getPosX() + player.iBoxXpos + 1;
                    player.setAnimation(11, 2, false);
                }
            } else if (moveX > 0) {
                moveX = HandlerWorld._collisions[8];
                moveX -= player.getPosX() + player.iBoxXpos;
            }
            if (moveY > 0) {
                if (player.isAnimedBy(15)) {
                    moveY = 0;
                } else {
                    moveY = HandlerWorld._collisions[9];
                    moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                    moveY += 10;
                    player.setAnimation(15, 2, false);
                }
            } else if (moveY < 0) {
                moveY = HandlerWorld._collisions[9];
                moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                moveY--;
            }
            return;
        }
        if (HandlerWorld._collisions[10] != 0) {
            canMoveX = true;
            canMoveY = true;
            webActive = false;
            airborne = false;
            jumpVelocity = 0;
            if (moveX < 0) {
                if (player.isAnimedBy(14)) {
                    moveX = 0;
                } else {
                    moveX = HandlerWorld._collisions[10];
                    moveX -= player.getPosX() + player.iBoxXpos;
                    moveX--;
                    player.setAnimation(14, 2, false);
                }
            } else if (moveX > 0) {
                moveX = HandlerWorld._collisions[10];
                moveX -= player.getPosX() + player.iBoxXpos;
                moveX++;
            }
            if (moveY < 0) {
                if (player.isAnimedBy(10)) {
                    moveY = 0;
                } else {
                    moveY = HandlerWorld._collisions[11];
                    moveY -= player.getPosY() + player.iBoxYpos;
                    moveY--;
                    player.setAnimation(10, 2, false);
                }
            } else if (moveY > 0) {
                moveY = HandlerWorld._collisions[11];
                moveY -= player.getPosY() + player.iBoxYpos;
                moveY++;
            }
            return;
        }
        if (HandlerWorld._collisions[12] != 0) {
            canMoveX = true;
            canMoveY = true;
            webActive = false;
            airborne = false;
            jumpVelocity = 0;
            if (moveX > 0) {
                if (player.isAnimedBy(9)) {
                    moveX = 0;
                } else {
                    moveX = HandlerWorld._collisions[12];
                    moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
                    player.setAnimation(9, 2, false);
                }
            } else if (moveX < 0) {
                moveX = HandlerWorld._collisions[12];
                moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
                moveX--;
            }
            if (moveY < 0) {
                if (player.isAnimedBy(13)) {
                    moveY = 0;
                } else {
                    moveY = HandlerWorld._collisions[13];
                    moveY -= player.getPosY() + player.iBoxYpos;
                    player.setAnimation(13, 2, false);
                    moveY--;
                }
            } else if (moveY > 0) {
                moveY = HandlerWorld._collisions[13];
                moveY -= player.getPosY() + player.iBoxYpos;
            }
            return;
        }
        if (HandlerWorld._collisions[14] != 0) {
            canMoveX = true;
            canMoveY = true;
            webActive = false;
            airborne = false;
            jumpVelocity = 0;
            if (moveX > 0) {
                if (player.isAnimedBy(12)) {
                    moveX = 0;
                } else {
                    moveX = HandlerWorld._collisions[14];
                    moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
                    player.setAnimation(12, 2, false);
                }
            } else if (moveX < 0) {
                moveX = HandlerWorld._collisions[14];
                moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
                moveX--;
            }
            if (moveY > 0) {
                if (player.isAnimedBy(8)) {
                    moveY = 0;
                } else {
                    moveY = HandlerWorld._collisions[15];
                    moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                    moveY += 5;
                    player.setAnimation(8, 2, false);
                }
            } else if (moveY < 0) {
                moveY = HandlerWorld._collisions[15];
                moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                moveY--;
            }
            return;
        }
        if (HandlerWorld._collisions[18] != 0) {
            canMoveX = true;
            canMoveY = true;
            webActive = false;
            airborne = false;
            jumpVelocity = 0;
            if (moveX < 0) {
                if (player.isAnimedBy(8)) {
                    moveX = 0;
                } else {
                    moveX = HandlerWorld._collisions[18];
                    moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
                    moveX += 10;
                    player.setAnimation(8, 2, false);
                }
            } else if (moveX > 0) {
                moveX = HandlerWorld._collisions[18];
                moveX -= player.getPosX() + player.iBoxXpos;
                moveX++;
                player.setAnimation(1, 2, false);
            }
            if (moveY < 0) {
                if (player.isAnimedBy(12)) {
                    moveY = 0;
                } else {
                    moveY = HandlerWorld._collisions[19];
                    moveY -= player.getPosY() + player.iBoxYpos;
                    moveY -= 5;
                    moveX += 10;
                    player.setAnimation(12, 2, false);
                }
            } else if (moveY > 0) {
                moveY = HandlerWorld._collisions[19];
                moveY -= player.getPosY() + player.iBoxYpos;
                moveY++;
                player.setAnimation(23, 2, false);
            } else if (!player.isAnimedBy(23) && !player.isAnimedBy(12) && !player.isAnimedBy(1) && !player.isAnimedBy(8)) {
                player.setAnimation(23, 2, false);
            }
            return;
        }
        if (HandlerWorld._collisions[16] != 0) {
            canMoveX = true;
            canMoveY = true;
            webActive = false;
            airborne = false;
            jumpVelocity = 0;
            if (moveX < 0) {
                if (player.isAnimedBy(13)) {
                    moveX = 0;
                } else {
                    moveX = HandlerWorld._collisions[16];
                    moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
                    moveX += 10;
                    player.setAnimation(13, 2, false);
                }
            } else if (moveX > 0) {
                moveX = HandlerWorld._collisions[16];
                moveX -= player.getPosX() + player.iBoxXpos;
                moveX++;
                player.setAnimation(20, 2, false);
            }
            if (moveY > 0) {
                if (player.isAnimedBy(9)) {
                    moveY = 0;
                } else {
                    moveY = HandlerWorld._collisions[17];
                    moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                    moveY += 10;
                    player.setAnimation(9, 2, false);
                }
            } else if (moveY < 0) {
                moveY = HandlerWorld._collisions[17];
                moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                moveY--;
                player.setAnimation(24, 2, false);
            } else if (!player.isAnimedBy(24) && !player.isAnimedBy(9) && !player.isAnimedBy(20) && !player.isAnimedBy(13)) {
                player.setAnimation(24, 2, false);
            }
            return;
        }
        if (HandlerWorld._collisions[22] != 0) {
            canMoveX = true;
            canMoveY = true;
            webActive = false;
            airborne = false;
            jumpVelocity = 0;
            if (moveX > 0) {
                if (player.isAnimedBy(10)) {
                    moveX = 0;
                } else {
                    moveX = HandlerWorld._collisions[22];
                    moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
                    moveX += 10;
                    player.setAnimation(10, 2, false);
                }
            } else if (moveX < 0) {
                moveX = HandlerWorld._collisions[22] - 15;
                moveX -= player.getPosX() + player.iBoxXpos;
                moveX--;
                player.setAnimation(19, 2, false);
            }
            if (moveY > 0) {
                if (player.isAnimedBy(14)) {
                    moveY = 0;
                } else {
                    moveY = HandlerWorld._collisions[23];
                    moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                    moveY += 10;
                    moveX--;
                    player.setAnimation(14, 2, false);
                }
            } else if (moveY < 0) {
                moveY = HandlerWorld._collisions[23];
                moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                moveY--;
                player.setAnimation(22, 2, false);
            } else if (!player.isAnimedBy(22) && !player.isAnimedBy(14) && !player.isAnimedBy(19) && !player.isAnimedBy(10)) {
                player.setAnimation(22, 2, false);
            }
            return;
        }
        if (HandlerWorld._collisions[20] != 0) {
            canMoveX = true;
            canMoveY = true;
            webActive = false;
            airborne = false;
            jumpVelocity = 0;
            if (moveX > 0) {
                if (player.isAnimedBy(15)) {
                    moveX = 0;
                } else {
                    moveX = HandlerWorld._collisions[20];
                    moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
                    moveX += 5;
                    player.setAnimation(15, 2, false);
                }
            } else if (moveX < 0) {
                moveX = HandlerWorld._collisions[20];
                moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
                moveX--;
                player.setAnimation(0, 2, false);
            }
            if (moveY < 0) {
                if (player.isAnimedBy(11)) {
                    moveY = 0;
                } else {
                    moveY = HandlerWorld._collisions[21];
                    moveY -= player.getPosY() + player.iBoxYpos;
                    moveY -= 10;
                    moveX--;
                    player.setAnimation(11, 2, false);
                }
            } else if (moveY > 0) {
                moveY = HandlerWorld._collisions[21];
                moveY -= player.getPosY() + player.iBoxYpos;
                moveY++;
                player.setAnimation(21, 2, false);
            } else if (!player.isAnimedBy(21) && !player.isAnimedBy(11) && !player.isAnimedBy(0) && !player.isAnimedBy(15)) {
                player.setAnimation(11, 2, false);
            }
            return;
        }
        // Slot 0 contact. The existing check below jumps only when up is held and spiderWebUp
        // accepts both the box's left edge and one pixel past its right edge at height
        // _collisions[1].
        if (HandlerWorld._collisions[0] != 0) {
            airborne = false;
            jumpVelocity = 0;
            webActive = false;
            canMoveX = true;
            canMoveY = false;
            movingDown = false;
            movingUp = true;
            // Jump up to the ceiling when both ends of the body can reach it
            if (!Keyboard.up && Keyboard.nbrPress != 2 && Keyboard.nbrPress != 1 && Keyboard.nbrPress != 3
                    || !world.spiderWebUp(player.getPosX() + player.iBoxXpos + player.iBoxWidth + 1, HandlerWorld._collisions[1])
                    || !world.spiderWebUp(player.getPosX() + player.iBoxXpos, HandlerWorld._collisions[1])) {
                // Without the jump, the box bottom is placed 7 pixels below _collisions[1] with a
                // walking or idle animation.
                moveY = HandlerWorld._collisions[1];
                moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                moveY += 7;
                if (moveX < 0) {
                    player.setAnimation(0, 2, false);
                } else if (moveX > 0) {
                    player.setAnimation(1, 2, false);
                } else if (facingLeft) {
                    player.setAnimation(17, 2, false);
                } else if (facingRight) {
                    player.setAnimation(18, 2, false);
                }
            } else {
                // The jump locks both axes and moves 15 pixels up at once; gravity then adds 1 per
                // frame.
                airborne = true;
                jumpVelocity = -15;
                canMoveX = false;
                canMoveY = false;
                moveX = 0;
                moveY = -15;
                player.setAnimation(26, 2, false);
            }
        }
        // Slot 4 locks horizontal input and enables vertical input, so up and down move the spider
        // along this side. The left edge sits 5 pixels left of _collisions[4].
        if (HandlerWorld._collisions[4] != 0) {
            airborne = false;
            jumpVelocity = 0;
            canMoveX = false;
            canMoveY = true;
            webActive = false;
            facingLeft = true;
            facingRight = false;
            moveX = HandlerWorld._collisions[4];
            moveX -= player.getPosX() + player.iBoxXpos;
            moveX -= 5;
            if (moveY < 0) {
                player.setAnimation(5, 2, false);
            } else if (moveY > 0) {
                player.setAnimation(4, 2, false);
            } else if (movingUp) {
                player.setAnimation(22, 2, false);
            } else if (movingDown) {
                player.setAnimation(21, 2, false);
            }
        }
        if (HandlerWorld._collisions[2] != 0) {
            airborne = false;
            jumpVelocity = 0;
            canMoveX = false;
            canMoveY = true;
            webActive = false;
            facingLeft = false;
            facingRight = true;
            // Same as slot 4 for the other side, with the right edge 5 pixels past _collisions[2].
            moveX = HandlerWorld._collisions[2] - (player.getPosX() + player.iBoxXpos + player.iBoxWidth) + 5;
            if (moveY < 0) {
                player.setAnimation(7, 2, false);
            } else if (moveY > 0) {
                player.setAnimation(6, 2, false);
            } else if (movingUp) {
                player.setAnimation(24, 2, false);
            } else if (movingDown) {
                player.setAnimation(23, 2, false);
            }
        }
        // Slot 6 holds the box top 5 pixels above _collisions[7] while the spider walks along;
        // holding down drops a thread instead.
        if (HandlerWorld._collisions[6] != 0) {
            airborne = false;
            jumpVelocity = 0;
            canMoveX = true;
            canMoveY = false;
            webActive = false;
            movingUp = false;
            movingDown = true;
            if (!Keyboard.down && Keyboard.nbrPress != 8 && Keyboard.nbrPress != 7 && Keyboard.nbrPress != 9) {
                moveY = HandlerWorld._collisions[7];
                moveY -= player.getPosY() + player.iBoxYpos;
                moveY -= 5;
                if (moveX < 0) {
                    player.setAnimation(2, 2, false);
                } else if (moveX > 0) {
                    player.setAnimation(3, 2, false);
                } else if (facingLeft) {
                    player.setAnimation(19, 2, false);
                } else if (facingRight) {
                    player.setAnimation(20, 2, false);
                }
            } else {
                // Drop down from the ceiling on a thread
                webActive = true;
                canMoveX = false;
                canMoveY = true;
                player.setAnimation(9, 2, false);
                // spiderWebDown sets world._fixPtX/_fixPtY, and moveY puts the box top one pixel
                // below the anchor's screen y.
                world.spiderWebDown(player.getPosX(), HandlerWorld._collisions[7]);
                fixX = world.getScreenPtX(world._fixPtX);
                fixY = world.getScreenPtY(world._fixPtY);
                moveX = 0;
                moveY = fixY - (player.getPosY() + player.iBoxYpos) + 1;
            }
        }
    }

    /**
     * Turtle physics. There is no jump input, so the turtle only falls; it snaps to contacts from
     * HandlerWorld._collisions and shakes the screen after a hard landing.
     */
    private void updateTurtlePhysics() {
        // Values 1 and 4 stop horizontal movement and cancel upward speed; value 2 skips the rest.
        if (HandlerWorld._collisions[25] == 1 || HandlerWorld._collisions[25] == 4) {
            moveX = 0;
            canMoveX = false;
            if (jumpVelocity < 0) {
                jumpVelocity = 0;
            }
        }
        if (HandlerWorld._collisions[25] == 2) {
            return;
        }
        if (HandlerWorld._collisions[6] != 0) {
            airborne = true;
            jumpVelocity = 7;
        }
        // The shake countdown is checked before a landing sets it, so a landing faster than 5
        // pixels per frame shakes for the next 10 frames, with shakeY in -2..2.
        if (HandlerWorld._collisions[0] != 0) {
            // A heavy landing shakes the screen for a while
            if (stepCounter > 0) {
                stepCounter--;
                shakeY = (short) (random.nextInt() % 3);
            } else {
                shakeY = 0;
            }
            if (jumpVelocity > 5) {
                stepCounter = 10;
            }
            canMoveX = true;
            canMoveY = false;
            movingDown = false;
            movingUp = true;
            airborne = false;
            jumpVelocity = 0;
            // The box bottom is placed 10 pixels below _collisions[1]; animations 4 and 5 are not
            // interrupted.
            moveY = HandlerWorld._collisions[1];
            moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
            moveY += 10;
            if (!player.isAnimedBy(4) && !player.isAnimedBy(5)) {
                if (moveX < 0) {
                    player.setAnimation(2, 2, false);
                } else if (moveX > 0) {
                    player.setAnimation(3, 2, false);
                } else if (facingLeft) {
                    player.setAnimation(0, 2, false);
                } else if (facingRight) {
                    player.setAnimation(1, 2, false);
                }
            }
        }
        // Side contacts put the left edge exactly on _collisions[4] or the right edge exactly on
        // _collisions[2].
        if (HandlerWorld._collisions[4] != 0) {
            canMoveX = true;
            canMoveY = false;
            facingLeft = true;
            facingRight = false;
            moveX = HandlerWorld._collisions[4];
            moveX -= player.getPosX() + player.iBoxXpos;
        }
        if (HandlerWorld._collisions[2] != 0) {
            canMoveX = true;
            canMoveY = false;
            facingLeft = false;
            facingRight = true;
            moveX = HandlerWorld._collisions[2];
            moveX -= player.getPosX() + player.iBoxXpos + player.iBoxWidth;
        }
    }

    /**
     * Creates the objects every mode needs and must run before the first gameCycle. menuFlag and
     * pendingChoice get their starting values here.
     */
    boolean init() {
        int[] fontNums = {0, 1};
        fonts = new HandlerFonts(SCREEN_WIDTH, SCREEN_HEIGHT, fontNums, 80, 3);
        random = new Random();
        world = new HandlerWorld(SCREEN_WIDTH, SCREEN_HEIGHT, (byte) 15);
        repaintNeeded = false;
        menuFlag = false;
        pendingChoice = -1;
        return initAppl();
    }

    /**
     * Opens the progress records before the menu reads them, and starts in the intro mode.
     */
    public boolean initAppl() {
        Recorder.initRecorder();
        this.mode = MODE_INTRO;
        return true;
    }

    /**
     * Sets up level levelToLoad. With isFirstLoad true (PHASE_LOAD after releaseLevel) it loads
     * the shared character sprites and the level's graphics and sets start position, unlocks and
     * achieved flags. With false (restart after death) it reuses them, keeping achieved and, in
     * levels 2 to 4, the checkpoint. Returns false when the map fails to load or the level does
     * not exist.
     */
    private boolean loadLevel(int levelToLoad, boolean isFirstLoad) {
        if (isFirstLoad) {
            // Load in all characters
            spiderPlayer = new Sprite("/gfx/spider", 3, 3, 0);
            catPlayer = new Sprite("/gfx/cat", 6, 0, 0);
            turtlePlayer = new Sprite("/gfx/turtle", 2, 0, 0);

            lifeBar = new Bitmap("/gfx/lifeBar.png", 1, 1);
            icoCat = new Bitmap("/gfx/icoCat.png", 1, 1);
            icoSpider = new Bitmap("/gfx/icoSpider.png", 1, 1);
            icoTurtle = new Bitmap("/gfx/icoTurtle.png", 1, 1);
        }
        // Reset on every load, restarts included: no hazard, no spit beam, full health, no items,
        // untimed dialogs.
        hazardCoords = null;
        attacking = false;
        health = MAX_HEALTH;
        itemCount = 0;
        dialogTimer = -1;
        int cntr;
        switch (levelToLoad) {
            // Space intro
            case 0:
                moveX = 0;
                moveY = 0;
                spawnX = 0;
                spawnY = 0;
                dialogId = 0;
                dialogDelay = 0;
                dialogResult = 1;
                dialogSelection = 1;
                stepCounter = 0;
                colorR = 0;
                colorG = 0;
                colorB = 0;
                airborne = false;
                jumpVelocity = 0;
                jumpLimit = 0;
                if (isFirstLoad) {
                    flagCount = 0;
                    achieved = null;
                    unlockedLevel = 0;
                    fireSprite = new Sprite("/gfx/fire", 0, 0, 0);
                    metaSprite = new Sprite("/gfx/meta", 0, 0, 0);
                    spitRect = new short[90];
                    backgroundBitmap = new Bitmap("/gfx/BGsky.png", 1, 1);
                    earthBitmap = new Bitmap("/gfx/BGearth.png", 1, 1);
                    shipBitmap = new Bitmap("/gfx/spaceship.png", 1, 1);
                    shipCacheBitmap = new Bitmap("/gfx/spaceship-cache.png", 1, 1);
                    gorillaSprite = null;
                }
                fireSprite.setAnimation(1, 0, false);
                metaSprite.setAnimation(1, 0, true);
                fireSprite.setHide(true);
                metaSprite.setHide(true);
                shakeX = 0;
                shakeY = 0;
                // The body advances cntr a second time, so each pass clears one (x, y) streak
                // pair.
                for (cntr = 0; cntr < 10; ++cntr) {
                    spitRect[cntr] = 0;
                    ++cntr;
                    spitRect[cntr] = 0;
                }
                // Random star positions
                for (cntr = 10; cntr < 90; ++cntr) {
                    // Math.abs of nextInt() % 128 gives 0..127 on each axis.
                    spitRect[cntr] = (short) Math.abs(random.nextInt() % SCREEN_WIDTH);
                    ++cntr;
                    spitRect[cntr] = (short) Math.abs(random.nextInt() % SCREEN_HEIGHT);
                }
                // Earth and sky start just below the screen and the ship just above it; the script
                // in updateGame moves them in.
                earthY = SCREEN_HEIGHT;
                shipY = (short) -shipBitmap.getHeight();
                bgScrollX = 0;
                bgY = SCREEN_HEIGHT;
                facingLeft = false;
                movingUp = false;
                facingRight = true;
                movingDown = false;
                canMoveX = false;
                canMoveY = false;
                crouching = false;
                selectCharacter(CHAR_SPIDER);
                player.setAnimation(25, 1, false);
                // The player starts above the screen at y -100; the script drops it to y 64.
                player.setPosition(HALF_SCREEN, -100);
                break;
            // Escape pod
            case 1:
                // Every load resets the spawn to (20, 840) with falling speed 10; the first load
                // replaces them with (20, 896) and speed 30.
                if (!world.loadMap((byte) 0, isFirstLoad, true)) {
                    return false;
                }
                spawnX = 20;
                spawnY = 840;
                moveX = 0;
                moveY = 0;
                dialogId = 0;
                dialogDelay = 0;
                dialogResult = 1;
                dialogSelection = 1;
                stepCounter = 0;
                colorR = 0;
                colorG = 0;
                colorB = 0;
                airborne = true;
                jumpVelocity = 10;
                jumpLimit = 30;
                if (isFirstLoad) {
                    spawnX = 20;
                    spawnY = 896;
                    jumpVelocity = 30;
                    flagCount = 7;
                    // Seven flags for trigger ids 0..6, the ones handleActions tests in level 1.
                    achieved = new boolean[flagCount];
                    unlockedLevel = 0;
                    explodeSprite = new Sprite("/gfx/explode", 0, 0, 0);
                    metaSprite = new Sprite("/gfx/meta", 0, 0, 0);
                    dustSprite = new Sprite("/gfx/dust", 0, 0, 0);
                    sparksSprite = new Sprite("/gfx/sparks", 0, 0, 0);
                    backgroundBitmap = new Bitmap("/gfx/BGsky.png", 1, 1);
                    gorillaSprite = null;
                }

                world.move(spawnX, spawnY);
                explodeSprite.setHide(true);
                explodeSprite.setAnimation(0, 1, true);
                metaSprite.setHide(true);
                metaSprite.setAnimation(0, 1, true);
                dustSprite.setAnimation(0, 1, true);
                dustSprite.setHide(true);
                sparksSprite.setHide(true);
                shakeX = 0;
                shakeY = 0;
                bgScrollX = 0;
                bgY = 0;
                facingLeft = false;
                movingUp = true;
                facingRight = true;
                movingDown = false;
                canMoveX = false;
                canMoveY = false;
                crouching = false;
                selectCharacter(CHAR_SPIDER);
                player.setAnimation(15, 1, false);
                player.setPosition(HALF_SCREEN, -100);
                break;
            // Jungle
            case 2:
                if (!world.loadMap((byte) 1, isFirstLoad, true)) {
                    return false;
                }
                moveX = 0;
                moveY = 0;
                dialogId = 0;
                dialogDelay = 0;
                dialogResult = 1;
                dialogSelection = 1;
                stepCounter = 0;
                colorR = 0;
                colorG = 0;
                colorB = 0;
                airborne = true;
                jumpVelocity = 0;
                jumpLimit = 30;
                if (isFirstLoad) {
                    spawnX = 0;
                    spawnY = 145;
                    flagCount = 8;
                    // Eight flags for trigger ids 0..7; the cat is already unlocked in this level.
                    achieved = new boolean[flagCount];
                    unlockedLevel = 1;
                    explodeSprite = new Sprite("/gfx/explode", 0, 0, 0);
                    metaSprite = new Sprite("/gfx/meta", 0, 0, 0);
                    sparksSprite = new Sprite("/gfx/sparks", 0, 0, 0);
                    spitRect = new short[4];
                    backgroundBitmap = new Bitmap("/gfx/BGjungle.png", 1, 1);
                    gorillaSprite = null;
                }
                world.move(spawnX, spawnY);
                for (cntr = 0; cntr < spitRect.length; ++cntr) {
                    spitRect[cntr] = 0;
                }
                explodeSprite.setHide(true);
                explodeSprite.setAnimation(0, 1, true);
                metaSprite.setHide(true);
                metaSprite.setAnimation(0, 1, true);
                sparksSprite.setHide(true);
                shakeX = 0;
                shakeY = 0;
                bgScrollX = 0;
                bgY = 0;
                facingLeft = false;
                movingUp = true;
                facingRight = true;
                movingDown = false;
                canMoveX = false;
                canMoveY = false;
                crouching = false;
                selectCharacter(CHAR_SPIDER);
                player.setAnimation(1, 1, false);
                player.setPosition(-150, HALF_SCREEN);
                break;
            // Cave
            case 3:
                // achieved is created before loadMap because loadMap's third argument reads
                // achieved[1]. On a restart, the flag set by trigger 1 changes that argument.
                if (isFirstLoad) {
                    flagCount = 5;
                    achieved = new boolean[flagCount];
                }
                if (!world.loadMap((byte) 2, isFirstLoad, achieved[1])) {
                    return false;
                }
                moveX = 0;
                moveY = 0;
                dialogId = 0;
                dialogDelay = 0;
                dialogResult = 1;
                dialogSelection = 1;
                stepCounter = 0;
                colorR = 0;
                colorG = 0;
                colorB = 0;
                airborne = true;
                jumpVelocity = 30;
                jumpLimit = 30;
                if (isFirstLoad) {
                    spawnX = 120;
                    spawnY = -400;
                    unlockedLevel = 2;
                    explodeSprite = new Sprite("/gfx/explode", 0, 0, 0);
                    metaSprite = new Sprite("/gfx/meta", 0, 0, 0);
                    spitRect = new short[4];
                    backgroundBitmap = new Bitmap("/gfx/BGcave.png", 1, 1);
                }

                world.move(spawnX, spawnY);
                for (cntr = 0; cntr < spitRect.length; ++cntr) {
                    spitRect[cntr] = 0;
                }
                explodeSprite.setHide(true);
                explodeSprite.setAnimation(0, 1, true);
                metaSprite.setHide(true);
                metaSprite.setAnimation(0, 1, true);
                shakeX = 0;
                shakeY = 0;
                bgScrollX = 0;
                bgY = 0;
                facingLeft = false;
                movingUp = true;
                facingRight = true;
                movingDown = false;
                canMoveX = false;
                canMoveY = false;
                crouching = false;
                selectCharacter(CHAR_CAT);
                player.setAnimation(1, 1, false);
                player.setPosition(-150, HALF_SCREEN);
                break;
            // Base with the final boss
            case 4:
                if (!world.loadMap((byte) 3, isFirstLoad, true)) {
                    return false;
                }
                moveX = 0;
                moveY = 0;
                dialogId = 0;
                dialogDelay = 0;
                dialogResult = 1;
                dialogSelection = 1;
                stepCounter = 0;
                colorR = 0;
                colorG = 0;
                colorB = 0;
                airborne = false;
                jumpVelocity = 0;
                jumpLimit = 30;
                // No boss until trigger 5 spawns one.
                activeEnemy = null;
                if (isFirstLoad) {
                    spawnX = 795;
                    spawnY = 975;
                    // Enemy sprites and missiles exist only in this level. Missile positions are
                    // set only on the first load.
                    spiderEnemy = new Sprite("/gfx/spider", 5, 4, 0);
                    turtleEnemy = new Sprite("/gfx/turtle", 3, 0, 0);
                    targetRect = new int[4];

                    missileBitmap = new Bitmap("/gfx/missil.png", 1, 1);
                    missileX1 = 510;
                    missileX2 = 570;
                    missileX3 = 630;
                    missileY3 = 30;
                    missileY2 = 30;
                    missileY1 = 30;

                    flagCount = 6;
                    // Six flags for trigger ids 0..5.
                    achieved = new boolean[flagCount];
                    unlockedLevel = 2;
                    explodeSprite = new Sprite("/gfx/explode", 0, 0, 0);
                    metaSprite = new Sprite("/gfx/meta", 0, 0, 0);
                    spitRect = new short[4];
                    backgroundBitmap = new Bitmap("/gfx/BGbase.png", 1, 1);
                }

                world.move(spawnX, spawnY);
                for (cntr = 0; cntr < targetRect.length; ++cntr) {
                    targetRect[cntr] = 0;
                }
                for (cntr = 0; cntr < spitRect.length; ++cntr) {
                    spitRect[cntr] = 0;
                }
                explodeSprite.setHide(true);
                explodeSprite.setAnimation(0, 1, true);
                metaSprite.setHide(true);
                metaSprite.setAnimation(0, 1, true);
                shakeX = 0;
                shakeY = 0;
                bgScrollX = 0;
                bgY = 0;
                facingLeft = true;
                movingUp = true;
                facingRight = false;
                movingDown = false;
                canMoveX = false;
                canMoveY = false;
                crouching = false;
                selectCharacter(CHAR_CAT);
                player.setAnimation(1, 1, false);
                player.setPosition(HALF_SCREEN, HALF_SCREEN);
                break;
            default:
                // An unknown level index makes gameCycle return false through updateGame.
                System.out.println("Level doesn't exist");
                return false;
        }
        return true;
    }

    /**
     * Key events only update the static Keyboard state; the update methods read it on the next
     * frame.
     */
    public void keyPressed(int keyCode) {
        Keyboard.keyPressed(keyCode);
    }

    public void keyReleased(int keyCode) {
        Keyboard.keyReleased(keyCode);
    }

    /**
     * Returns without drawing unless an update asked for a redraw; otherwise draws the mode's
     * screen and clears the request.
     */
    public void paint(Graphics g) {
        if (!repaintNeeded) {
            return;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch (mode) {
            case MODE_INTRO:
                paintIntro(g);
                break;
            case MODE_MENU:
                paintMenu(g);
                break;
            case MODE_GAME:
                paintLevel(g);
                break;
            default:
                break;
        }
        repaintNeeded = false;
    }

    /**
     * Moves items 20 pixels down per frame toward their slots, taking slot order from item index
     * and wrapping modulo 5, and goes idle when item index reaches the top slot. With items placed
     * at -500..-100 by updateMenu, the first needs 25 frames to reach -6, while the later ones
     * arrive earlier and wait.
     */
    private void slideMenuIn(int index) {
        for (int cntr = 0; cntr < menuItemY.length; ++cntr) {
            int i = (index + cntr) % 5;
            menuItemY[i] += 20;
            if (menuItemY[i] > menuTop + cntr * menuSpacing) {
                menuItemY[i] = (short) (menuTop + cntr * menuSpacing);
            }
        }
        if (menuItemY[index] == menuTop) {
            menuPhase = -1;
        }
        repaintNeeded = true;
    }

    /**
     * Slides the items off the bottom. The last item in order falls 20 pixels per frame, and each
     * earlier one follows once the gap below it exceeds 100: with slots 26 apart, the next one
     * moves on the fourth frame, when the gap is 106. Returns true once item index has passed the
     * bottom edge.
     */
    private boolean finishMenuSlide(int index) {
        menuItemY[(index + 4) % 5] += 20;
        for (int cntr = 0; cntr < menuItemY.length - 1; ++cntr) {
            int i = (index + cntr) % 5;
            if (menuItemY[(i + 1) % 5] - menuItemY[i] > 100) {
                menuItemY[i] += 20;
            }
        }
        repaintNeeded = true;
        // Done once the selected item has left the screen
        return menuItemY[index] > SCREEN_HEIGHT;
    }

    /**
     * Steps the column back one item; the caller has already moved the cursor. The new item falls
     * 10 pixels per frame off the bottom and re-enters from above until it reaches the top slot,
     * while the others drop 5 pixels per frame toward the next slot down.
     */
    private void bounceItemsDown(int menuIndex) {
        menuItemY[menuIndex] += 10;
        for (int cntr = 1; cntr < menuItemY.length; ++cntr) {
            int i = (menuIndex + cntr) % 5;
            menuItemY[i] += 5;
            if (menuItemY[i] > menuTop + cntr * menuSpacing) {
                menuItemY[i] = (short) (menuTop + cntr * menuSpacing);
            }
        }
        // The item leaves at the bottom and comes back in at the top
        if (!menuFlip && menuItemY[menuIndex] > SCREEN_HEIGHT) {
            menuFlip = true;
            menuItemY[menuIndex] = (short) -menuElementBitmap.getHeight();
        } else if (menuFlip && menuItemY[menuIndex] >= menuTop) {
            menuFlip = false;
            menuItemY[menuIndex] = (short) menuTop;
            menuPhase = -1;
        }
        repaintNeeded = true;
    }

    /**
     * Steps the column forward. The current item rises 10 pixels per frame off the top and
     * re-enters from the bottom into the last slot, menuTop + 4 * menuSpacing (98 with this
     * layout), while the others rise 5 pixels per frame into the slot above. Returns true on
     * completion so the caller can advance its cursor.
     */
    private boolean bounceItemsUp(int menuIndex) {
        menuItemY[menuIndex] -= 10;
        for (int cntr = 1; cntr < menuItemY.length; ++cntr) {
            int i = (menuIndex + cntr) % 5;
            menuItemY[i] -= 5;
            if (menuItemY[i] < menuTop + (cntr - 1) * menuSpacing) {
                menuItemY[i] = (short) (menuTop + (cntr - 1) * menuSpacing);
            }
        }
        // The item leaves at the top and comes back in at the bottom
        if (!menuFlip && menuItemY[menuIndex] < -menuElementBitmap.getHeight()) {
            menuFlip = true;
            menuItemY[menuIndex] = SCREEN_HEIGHT;
        } else if (menuFlip && menuItemY[menuIndex] <= menuTop + 4 * menuSpacing) {
            menuFlip = false;
            menuItemY[menuIndex] = (short) (menuTop + 4 * menuSpacing);
            menuPhase = -1;
            repaintNeeded = true;
            return true;
        }
        repaintNeeded = true;
        return false;
    }

    /**
     * Makes index the active character when unlockedLevel allows it; otherwise does nothing. It
     * points player at the matching sprite, picks its idle animation by facing, sets its damage
     * factor and clears the thread and swing state, so leaving the spider drops any thread.
     */
    private void selectCharacter(byte index) {
        switch (index) {
            case CHAR_SPIDER:
                if (unlockedLevel < 0) {
                    return;
                }
                selectedCharacter = CHAR_SPIDER;
                savedAnimation = 0;
                player = spiderPlayer;
                if (facingLeft) {
                    player.setAnimation(17, 1, false);
                } else {
                    player.setAnimation(18, 1, false);
                }
                player.setHide(false);
                damage = 3;
                webActive = false;
                fixX = 0;
                fixY = 0;
                spiderSteps = 0;
                spiderStep = 0;
                spiderDir = 0;
                spiderPos = 0;
                break;
            case CHAR_CAT:
                if (unlockedLevel < 1) {
                    return;
                }
                selectedCharacter = CHAR_CAT;
                savedAnimation = 0;
                player = catPlayer;
                if (facingLeft) {
                    player.setAnimation(0, 1, false);
                } else {
                    player.setAnimation(7, 1, false);
                }
                player.setHide(false);
                damage = 3;
                webActive = false;
                fixX = 0;
                fixY = 0;
                spiderSteps = 0;
                spiderStep = 0;
                spiderDir = 0;
                spiderPos = 0;
                break;
            case CHAR_TURTLE:
                if (unlockedLevel < 2) {
                    return;
                }
                selectedCharacter = CHAR_TURTLE;
                savedAnimation = 0;
                player = turtlePlayer;
                if (facingLeft) {
                    player.setAnimation(0, 1, false);
                } else {
                    player.setAnimation(1, 1, false);
                }
                player.setHide(false);
                damage = 1;
                webActive = false;
                fixX = 0;
                fixY = 0;
                spiderSteps = 0;
                spiderStep = 0;
                spiderDir = 0;
                spiderPos = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Runs one game frame for the current phase. It returns false only when a level fails to load.
     */
    private boolean updateGame() {
        switch (phase) {
            case PHASE_LOAD:
                if (!loadLevel(level, true)) {
                    return false;
                }
                phase = PHASE_INTRO;
                repaintNeeded = true;
                break;
            case PHASE_INTRO:
                // Key 0 pauses; previousPhase lets the pause screen return here.
                if (Keyboard.nbrPress == 0) {
                    Keyboard.reset();
                    previousPhase = phase;
                    phase = PHASE_PAUSE;
                    repaintNeeded = true;
                    return true;
                }
                switch (level) {
                    // Level 0 intro script driven by stepCounter. Any open dialog halts the script
                    // until it is closed.
                    case 0:
                        repaintNeeded = true;
                        fireSprite.updateAnime();
                        metaSprite.updateAnime();
                        // Speed streaks while falling
                        if (player.getPosY() == HALF_SCREEN) {
                            // Streaks move up 30 pixels per frame; one that has passed the top
                            // restarts at the bottom at a random x on about half the frames.
                            for (int i = 0; i < 10; i += 2) {
                                if (spitRect[i + 1] <= 0 && random.nextInt() % 2 == 0) {
                                    spitRect[i] = (short) Math.abs(random.nextInt() % SCREEN_WIDTH);
                                    spitRect[i + 1] = SCREEN_HEIGHT;
                                } else {
                                    spitRect[i + 1] -= 30;
                                }
                            }
                        }
                        // Confirm copies dialogResult into dialogSelection, and a result of -1
                        // closes the dialog. Returning before the counter moves freezes the
                        // script, so steps 590 and 591 open their two dialogs one after the other.
                        if (dialogId != 0) {
                            if (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5) {
                                dialogSelection = dialogResult;
                            }
                            if (dialogResult == -1 && (Keyboard.validated || Keyboard.nbrPress == 5 || Keyboard.menuRight)) {
                                dialogId = 0;
                                dialogSelection = 1;
                                dialogResult = 1;
                            }
                            Keyboard.reset();
                            return true;
                        }
                        // Scripted intro timeline
                        stepCounter++;
                        // From 80 to 219 the earth rises until its top is earthBitmap height above
                        // the bottom edge: every frame while more than 15 pixels away, every other
                        // frame after that. The ship descends to y 0.
                        if (stepCounter >= 80) {
                            if (stepCounter < 220) {
                                if (earthY != SCREEN_HEIGHT - earthBitmap.getHeight()
                                        && (earthY > SCREEN_HEIGHT - earthBitmap.getHeight() + 15 || stepCounter % 2 == 0)) {
                                    earthY--;
                                }
                                if (shipY != 0) {
                                    shipY++;
                                }
                            } else if (stepCounter < 320) {
                                // From 220 to 319 the player drops 40 pixels per frame (-100, -60,
                                // -20, 20, 60) and then snaps to 64. At 64 the earth moves down
                                // and the ship up by 10 pixels per frame.
                                if (player.getPosY() + 40 < HALF_SCREEN) {
                                    player.move(0, 40);
                                } else if (player.getPosY() == HALF_SCREEN) {
                                    earthY += 10;
                                    shipY -= 10;
                                } else {
                                    shakeX = 0;
                                    shakeY = 0;
                                    player.setPosition(HALF_SCREEN, HALF_SCREEN);
                                }
                            } else if (stepCounter == 320) {
                                dialogId = 12;
                            } else if (stepCounter >= 350) {
                                if (stepCounter == 350) {
                                    fireSprite.setPosition(player.getPosX(), player.getPosY());
                                    fireSprite.restartAnimation(false);
                                    fireSprite.setHide(false);
                                } else if (stepCounter < 370) {
                                    shakeX = (short) (random.nextInt() % 3);
                                    shakeY = (short) (random.nextInt() % 3);
                                    colorR += 10;
                                    colorG += 10;
                                    colorB += 10;
                                } else if (stepCounter < 420) {
                                    shakeX = (short) (random.nextInt() % 5);
                                    shakeY = (short) (random.nextInt() % 5);
                                    colorB -= 10;
                                } else if (stepCounter == 420) {
                                    fireSprite.setAnimation(0, 0, false);
                                } else if (stepCounter < 470) {
                                    shakeX = (short) (random.nextInt() % 10);
                                    shakeY = (short) (random.nextInt() % 10);
                                    colorG -= 10;
                                } else if (stepCounter < 490) {
                                    shakeX = (short) (random.nextInt() % 3);
                                    shakeY = (short) (random.nextInt() % 3);
                                    colorG += 10;
                                    colorB += 10;
                                } else if (stepCounter == 490) {
                                    shakeX = 0;
                                    shakeY = 0;
                                    fireSprite.setAnimation(2, 1, true);
                                } else if (stepCounter < 520) {
                                    colorR -= 10;
                                    colorG -= 10;
                                    colorB += 3;
                                } else if (stepCounter < 540) {
                                    colorR = 0;
                                    colorG = 36;
                                    colorB = 253;
                                } else if (stepCounter == 540) {
                                    dialogId = 13;
                                } else if (stepCounter >= 560) {
                                    if (stepCounter == 560) {
                                        player.setAnimation(15, 1, false);
                                        metaSprite.setPosition(player.getPosX(), player.getPosY());
                                        metaSprite.setAnimation(0, 1, true);
                                        metaSprite.setHide(false);
                                    } else if (stepCounter >= 590) {
                                        if (stepCounter == 590) {
                                            dialogId = 14;
                                        } else if (stepCounter == 591) {
                                            dialogId = 15;
                                        } else if (bgY > 0) {
                                            bgY--;
                                        } else if (player.getPosY() < 143) {
                                            player.move(0, 15);
                                        } else {
                                            stepCounter = 0;
                                            repaintNeeded = false;
                                            phase = PHASE_END;
                                        }
                                    }
                                }
                            }
                        }
                        // Keeps each channel inside 0..255 after the scripted additions.
                        if (colorR > 255) {
                            colorR = 255;
                        } else if (colorR < 0) {
                            colorR = 0;
                        }
                        if (colorG > 255) {
                            colorG = 255;
                        } else if (colorG < 0) {
                            colorG = 0;
                        }
                        if (colorB > 255) {
                            colorB = 255;
                        } else if (colorB < 0) {
                            colorB = 0;
                        }
                        break;
                    case 1:
                        // Pod falls, lands and shakes the screen
                        if (player.getPosY() < HALF_SCREEN) {
                            // Level 1: the player drops by jumpVelocity (30 from the first load)
                            // until y 64, then snaps to the world's point, raises dust, shakes 5,
                            // 10, 15, 10 and 5 pixels, and play starts at count 20.
                            stepCounter = 0;
                            player.move(0, jumpVelocity);
                        } else if (stepCounter == 0) {
                            stepCounter++;
                            player.setPosition(world.getScreenPtX(world.getPosX()) + HALF_SCREEN,
                                    world.getScreenPtY(world.getPosY()) + HALF_SCREEN - 1);
                            player.setAnimation(18, 2, false);
                        } else if (stepCounter == 1) {
                            dustSprite.restartAnimation(true);
                            dustSprite.setHide(false);
                            dustSprite.setPosition(player.getPosX(), player.getPosY() + 13);
                            stepCounter++;
                            shakeY = 5;
                        } else if (stepCounter == 2) {
                            stepCounter++;
                            shakeY = 10;
                        } else if (stepCounter == 3) {
                            stepCounter++;
                            shakeY = 15;
                        } else if (stepCounter == 4) {
                            stepCounter++;
                            shakeY = 10;
                        } else if (stepCounter == 5) {
                            stepCounter++;
                            shakeY = 5;
                        } else {
                            if (stepCounter >= 20) {
                                stepCounter = 0;
                                phase = PHASE_PLAY;
                                return true;
                            }
                            shakeY = 0;
                            stepCounter++;
                        }
                        dustSprite.updateAnime();
                        player.updateAnime();
                        repaintNeeded = true;
                        break;
                    case 2:
                        // Level 2: the player walks in at 4 pixels per frame from x -150, taking
                        // 54 frames, before play starts.
                        if (player.getPosX() < HALF_SCREEN) {
                            player.move(4, 0);
                        } else if (stepCounter == 0) {
                            stepCounter++;
                            player.setPosition(world.getScreenPtX(world.getPosX()) + HALF_SCREEN,
                                    world.getScreenPtY(world.getPosY()) + HALF_SCREEN);
                            player.setAnimation(18, 2, false);
                        } else if (stepCounter == 1) {
                            stepCounter = 0;
                            phase = PHASE_PLAY;
                            return true;
                        }
                        world.updatePnjs(player.getPosX(), player.getPosY(), crouching, attackTimer, facingLeft, airborne, itemCount);
                        player.updateAnime();
                        repaintNeeded = true;
                        break;
                    case 3:
                        phase = PHASE_PLAY;
                        return true;
                    case 4:
                        phase = PHASE_PLAY;
                        return true;
                    default:
                        break;
                }
                break;
            // Order of a play frame: pause check, effect animations, dialogs, input, collision
            // test, character physics, boss, gravity, world move, hazards, parallax, map actors,
            // triggers, character effect, cat air animations, items and damage, death, earthquake,
            // and finally clearing the world's action values.
            case PHASE_PLAY:
                repaintNeeded = true;
                if (Keyboard.nbrPress == 0) {
                    Keyboard.reset();
                    previousPhase = phase;
                    phase = PHASE_PAUSE;
                    return true;
                }
                if (explodeSprite != null) {
                    explodeSprite.updateAnime();
                }
                if (fireSprite != null) {
                    fireSprite.updateAnime();
                }
                if (dustSprite != null) {
                    dustSprite.updateAnime();
                }
                if (sparksSprite != null) {
                    sparksSprite.updateAnime();
                }
                // Dialog triggered by the map
                if (world._actions[6] != 0) {
                    // A dialog id from world._actions[6] is taken once and the slot cleared.
                    dialogId = world._actions[6];
                    world._actions[6] = 0;
                }
                if (dialogId != 0) {
                    // An untimed dialog blocks the whole frame, freezing movement until the player
                    // confirms its last page.
                    if (dialogTimer <= 0) {
                        if (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5) {
                            dialogSelection = dialogResult;
                            if (dialogResult == -1) {
                                dialogTimer = -1;
                                dialogId = 0;
                                dialogSelection = 1;
                                dialogResult = 1;
                            }
                        }
                        Keyboard.reset();
                        return true;
                    }
                    // Timed dialogs close by themselves
                    if (--dialogTimer == 0) {
                        // A timed dialog counts down without blocking play and closes itself at 0.
                        dialogTimer = -1;
                        dialogId = 0;
                        dialogSelection = 1;
                        dialogResult = 1;
                    }
                }
                applyInput();
                // Collision is tested on the box where the player would be after this frame's
                // move, so the physics can correct moveX/moveY before the world moves.
                world.testCollision(player.getPosX() + moveX + player.iBoxXpos,
                        player.getPosY() + moveY + player.iBoxYpos,
                        player.getPosX() + moveX + player.iBoxXpos + player.iBoxWidth,
                        player.getPosY() + moveY + player.iBoxYpos + player.iBoxHeight, player == spiderPlayer);
                switch (selectedCharacter) {
                    case CHAR_SPIDER:
                        updateSpiderPhysics();
                        break;
                    case CHAR_CAT:
                        updateCatPhysics();
                        break;
                    case CHAR_TURTLE:
                        updateTurtlePhysics();
                        break;
                    default:
                        break;
                }
                // Boss behaviour: it changes form to follow the player
                if (activeEnemy != null) {
                    // The boss's form follows the player's contacts: slot 0 brings the turtle
                    // form, and the spider on slot 6 or a thread brings the spider form.
                    // isPlayerLeft is true when the player is left of the boss or level with it.
                    boolean isPlayerLeft = activeEnemy.getPosX() >= player.getPosX();
                    if (HandlerWorld._collisions[0] != 0) {
                        if (activeEnemy._posWorldY == 15 && activeEnemy._posWorldX < 420) {
                            activeEnemy._posWorldX += activeEnemy.getSpeedX();
                            if (!activeEnemy.isAnimedBy(3)) {
                                activeEnemy.setAnimation(3, 2, false);
                            }
                        } else if (activeEnemy != turtleEnemy) {
                            turtleEnemy.setHide(false);
                            turtleEnemy._posWorldX = activeEnemy._posWorldX;
                            turtleEnemy._posWorldY = activeEnemy._posWorldY;
                            activeEnemy.setHide(true);
                            activeEnemy = turtleEnemy;
                        }
                        // The turtle form fires only when the player's point falls inside its box
                        // widened by 45 pixels on each side. Out of range, the beam is hidden and
                        // the boss walks toward the player.
                        if (!world.RectTouchPoint(activeEnemy.getPosX() + activeEnemy.iBoxXpos - 45,
                                activeEnemy.getPosY() + activeEnemy.iBoxYpos,
                                activeEnemy.getPosX() + activeEnemy.iBoxXpos + activeEnemy.iBoxWidth + 45,
                                activeEnemy.getPosY() + activeEnemy.iBoxYpos + activeEnemy.iBoxHeight, player.getPosX(),
                                player.getPosY())) {
                            targetRect[3] = 0;
                            if (isPlayerLeft) {
                                activeEnemy._posWorldX -= activeEnemy.getSpeedX();
                                if (!activeEnemy.isAnimedBy(2)) {
                                    activeEnemy.setAnimation(2, 2, false);
                                }
                            } else {
                                activeEnemy._posWorldX += activeEnemy.getSpeedX();
                                if (!activeEnemy.isAnimedBy(3)) {
                                    activeEnemy.setAnimation(3, 2, false);
                                }
                            }
                        } else if (isPlayerLeft && stepCounter == 0 && cooldown == 0) {
                            if (!activeEnemy.isAnimedBy(0)) {
                                activeEnemy.setAnimation(0, 2, false);
                            }
                            // With stepCounter and cooldown at 0, a 128-pixel beam 27 pixels above
                            // the boss points at the player and costs 3 * damage health per frame:
                            // 9 for the spider or cat, 3 for the turtle.
                            targetRect[0] = activeEnemy._posWorldX - 128;
                            targetRect[1] = activeEnemy._posWorldY - 27;
                            targetRect[2] = 128;
                            targetRect[3] = 6;
                            health -= 3 * damage;
                        } else if (stepCounter == 0 && cooldown == 0) {
                            if (!activeEnemy.isAnimedBy(1)) {
                                activeEnemy.setAnimation(1, 2, false);
                            }
                            targetRect[0] = activeEnemy._posWorldX;
                            targetRect[1] = activeEnemy._posWorldY - 27;
                            targetRect[2] = 128;
                            targetRect[3] = 6;
                            health -= 3 * damage;
                        }
                    } else if (player == spiderPlayer && (HandlerWorld._collisions[6] != 0 || webActive)) {
                        if (activeEnemy != spiderEnemy) {
                            spiderEnemy.setHide(false);
                            spiderEnemy._posWorldX = turtleEnemy._posWorldX;
                            spiderEnemy._posWorldY = turtleEnemy._posWorldY;
                            activeEnemy.setHide(true);
                            activeEnemy = spiderEnemy;
                        }
                        // The spider form climbs 15 pixels per frame to world y 15, then chases
                        // horizontally.
                        if (spiderEnemy._posWorldY != 15) {
                            if (!activeEnemy.isAnimedBy(26)) {
                                activeEnemy.setAnimation(26, 0, false);
                            }
                            spiderEnemy._posWorldY -= 15;
                        } else if (isPlayerLeft) {
                            activeEnemy._posWorldX -= activeEnemy.getSpeedX();
                            if (!activeEnemy.isAnimedBy(2)) {
                                activeEnemy.setAnimation(2, 2, false);
                            }
                        } else {
                            activeEnemy._posWorldX += activeEnemy.getSpeedX();
                            if (!activeEnemy.isAnimedBy(3)) {
                                activeEnemy.setAnimation(3, 2, false);
                            }
                        }
                        // The enemy cuts the thread when under the player
                        if (world.RectTouchPoint(activeEnemy.getPosX() + activeEnemy.iBoxXpos, 0,
                                activeEnemy.getPosX() + activeEnemy.iBoxXpos + activeEnemy.iBoxWidth, SCREEN_HEIGHT,
                                player.getPosX(), player.getPosY())) {
                            webActive = false;
                            airborne = true;
                            jumpVelocity = 0;
                        }
                    } else {
                        // With the player neither on slot 0 nor hanging, the beam is hidden and
                        // the boss only turns to face the player.
                        targetRect[3] = 0;
                        if (activeEnemy._posWorldY == 15) {
                            if (!activeEnemy.isAnimedBy(19) && isPlayerLeft) {
                                activeEnemy.setAnimation(19, 2, false);
                            } else if (!activeEnemy.isAnimedBy(20) && !isPlayerLeft) {
                                activeEnemy.setAnimation(20, 2, false);
                            }
                        } else if (!activeEnemy.isAnimedBy(0) && isPlayerLeft) {
                            activeEnemy.setAnimation(0, 2, false);
                        } else if (!activeEnemy.isAnimedBy(1) && !isPlayerLeft) {
                            activeEnemy.setAnimation(1, 2, false);
                        }
                    }
                    // The turtle form drops 15 pixels per frame back to world y 90 (five frames
                    // from y 15) and lands with a 40-frame cooldown before its next attack.
                    if (activeEnemy == turtleEnemy && activeEnemy._posWorldY != 90) {
                        activeEnemy._posWorldY += 15;
                        if (activeEnemy._posWorldY == 90) {
                            cooldown = 40;
                        }
                    }
                    if (cooldown > 0) {
                        cooldown--;
                    } else {
                        cooldown = 0;
                    }
                    activeEnemy.setPosition(world.getScreenPtX(activeEnemy._posWorldX), world.getScreenPtY(activeEnemy._posWorldY));
                    activeEnemy.updateAnime();
                    // Hit by the turtle's spit
                    if (spitRect[0] <= activeEnemy.getPosX() && spitRect[0] + spitRect[2] >= activeEnemy.getPosX() && spitRect[3] > 0) {
                        // spitRect is in screen coordinates and is compared with the boss's screen
                        // x; a height above 0 means the beam is live. At 5 per frame, 300 health
                        // takes 61 frames to fall below 0 and end the level.
                        bossHealth -= 5;
                        if (bossHealth < 0) {
                            stepCounter = 0;
                            phase = PHASE_END;
                        }
                    }
                }
                // While airborne, gravity replaces any vertical input: speed grows by 1 per frame
                // up to jumpLimit.
                if (airborne) {
                    if (jumpVelocity < jumpLimit) {
                        jumpVelocity++;
                    }
                    moveY = jumpVelocity;
                } else {
                    jumpVelocity = 0;
                }
                world.move(moveX, moveY);
                // The player is drawn at the world's screen point plus half a screen, so it stays
                // centred while the world scrolls.
                player.setPosition(world.getScreenPtX(world.getPosX()) + HALF_SCREEN,
                        world.getScreenPtY(world.getPosY()) + HALF_SCREEN);
                // Laser hazards
                if (hazardCoords != null) {
                    // The player's box in screen coordinates, used by every hazard check.
                    int playerTop = player.getPosY() + player.iBoxYpos;
                    int playerLeft = player.getPosX() + player.iBoxXpos;
                    int playerBottom = playerTop + player.iBoxHeight;
                    int playerRight = playerLeft + player.iBoxWidth;
                    switch (hazardType) {
                        case 0:
                            // Type 0 segments scroll with the player's horizontal move plus 4 per
                            // frame and wrap every 60 pixels. They grow 20 pixels per frame to
                            // full length; only at full length does a segment inside the player's
                            // horizontal span set health to 0.
                            scrollPos += moveX;
                            if (scrollOffset == scrollMax) {
                                scrollPos += 4;
                                int scrollStart = player.getPosX() + player.iBoxXpos;
                                for (int i = 0; i < scrollCount; i++) {
                                    if (hazardCoords[i * 4] >= scrollStart && hazardCoords[i * 4] <= scrollStart + player.iBoxWidth) {
                                        health = 0;
                                    }
                                }
                            } else {
                                scrollOffset += 20;
                                if (scrollOffset >= scrollMax) {
                                    scrollOffset = scrollMax;
                                }
                            }
                            if (scrollPos > scrollStep) {
                                scrollPos = 0;
                            }
                            // Segment i sits at x = i * 60 - scrollPos, running from the screen y
                            // of world y scrollX down by scrollOffset.
                            for (int i = 0; i < scrollCount; i++) {
                                short lineX = (short) (i * scrollStep - scrollPos);
                                hazardCoords[i * 4 + 2] = lineX;
                                hazardCoords[i * 4 + 0] = lineX;
                                short lineY = world.getScreenPtY(scrollX);
                                hazardCoords[i * 4 + 3] = lineY;
                                hazardCoords[i * 4 + 1] = lineY;
                                hazardCoords[i * 4 + 3] += scrollOffset;
                            }
                            break;
                        case 1:
                            // The type 1 segment sweeps down 3 pixels per frame, offset by the
                            // player's vertical move. Each time it wraps past 128 it jumps at
                            // random to world x 15 or 90. A hit at the player's height, tested
                            // against the side it comes from, costs 40 health per frame.
                            scrollPos -= moveY;
                            scrollPos += 3;
                            if (scrollPos > scrollStep) {
                                scrollPos = 0;
                                if (random.nextInt() % 2 == 0) {
                                    scrollX = 15;
                                } else {
                                    scrollX = 90;
                                }
                            }
                            hazardCoords[0] = hazardCoords[2] = world.getScreenPtX(scrollX);
                            hazardCoords[2] += scrollOffset;
                            hazardCoords[1] = hazardCoords[3] = scrollPos;
                            if (hazardCoords[1] >= playerTop && hazardCoords[1] <= playerBottom
                                    && (hazardCoords[0] <= playerLeft && scrollX == 90 || hazardCoords[2] >= playerRight && scrollX == 15)) {
                                health -= 40;
                            }
                            break;
                        case 2:
                            // The type 2 segment moves left 6 pixels per frame, offset by the
                            // player's moves. Past x -60 it restarts at x 128 at a random height
                            // in 0..127. Overlap with the player's box costs 40 health per frame.
                            scrollPos -= moveX;
                            scrollPos -= 6;
                            if (moveY != 0) {
                                hazardCoords[1] -= moveY;
                                hazardCoords[3] -= moveY;
                            }
                            if (scrollPos < scrollStep) {
                                hazardCoords[1] = hazardCoords[3] = (short) (Math.abs(random.nextInt()) % SCREEN_HEIGHT);
                                scrollPos = SCREEN_WIDTH;
                            }
                            hazardCoords[0] = hazardCoords[2] = scrollPos;
                            hazardCoords[2] += scrollOffset;
                            if (hazardCoords[1] >= playerTop && hazardCoords[1] <= playerBottom
                                    && (playerLeft >= hazardCoords[0] && playerLeft <= hazardCoords[2]
                                            || playerRight >= hazardCoords[0] && playerRight <= hazardCoords[2])) {
                                health -= 40;
                            }
                            break;
                        case 3:
                            // The type 3 segment is fixed at world x 720 from world y 15 to 97.
                            // Health drops to 0 when it lies within the player's horizontal span.
                            hazardCoords[1] = world.getScreenPtY(15);
                            hazardCoords[3] = world.getScreenPtY(97);
                            hazardCoords[0] = world.getScreenPtX(720);
                            hazardCoords[2] = world.getScreenPtX(720);
                            if (hazardCoords[0] >= playerLeft && hazardCoords[0] <= playerRight) {
                                health = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The background moves a third of the player's horizontal move the other way,
                // wrapping within 0..SCREEN_WIDTH. For example, moveX 6 shifts it 2 pixels left.
                bgScrollX -= moveX / 3;
                if (bgScrollX < 0) {
                    bgScrollX = SCREEN_WIDTH;
                } else if (bgScrollX > SCREEN_WIDTH) {
                    bgScrollX = 0;
                }
                moveX = 0;
                moveY = 0;
                // Map actors get the player's state after the moves are cleared, and then the
                // triggers are handled.
                world.updatePnjs(player.getPosX(), player.getPosY(), crouching, attackTimer, facingLeft, airborne, itemCount);
                player.updateAnime();
                handleActions();
                if (!metaSprite.isHide()) {
                    metaSprite.setPosition(player.getPosX(), player.getPosY());
                    metaSprite.updateAnime();
                }
                // Cat jump animations depending on the vertical speed
                if (airborne && selectedCharacter == CHAR_CAT) {
                    // Cat air animation by vertical speed: rising at 5 or more, near the peak when
                    // the speed is under 5 either way, falling at 5 or more.
                    if (jumpVelocity <= -5) {
                        if (facingLeft) {
                            player.setAnimation(2, 1, false);
                        } else {
                            player.setAnimation(9, 1, false);
                        }
                    } else if (Math.abs(jumpVelocity) < 5) {
                        if (facingLeft) {
                            player.setAnimation(3, 1, false);
                        } else {
                            player.setAnimation(10, 1, false);
                        }
                    } else if (jumpVelocity >= 5) {
                        if (facingLeft) {
                            player.setAnimation(4, 1, false);
                        } else {
                            player.setAnimation(11, 1, false);
                        }
                    }
                }
                // world._actions slots read here: 4 adds items, 0 and 3 cost health times damage
                // (0 also shows sparks), 1 kills outright, and 5 counts down an earthquake.
                itemCount += world._actions[4];
                if (world._actions[0] != 0) {
                    health -= world._actions[0] * damage;
                    sparksSprite.setAnimation(0, 1, false);
                    sparksSprite.setHide(false);
                    sparksSprite.setPosition(player.getPosX(), player.getPosY());
                } else if (sparksSprite != null) {
                    sparksSprite.setHide(true);
                }
                if (world._actions[3] != 0) {
                    health -= world._actions[3] * damage;
                }
                // On death, health is pinned to 0, the player hidden and the explosion started;
                // PHASE_END then waits to restart.
                if (health <= 0 || world._actions[1] != 0) {
                    health = 0;
                    player.setHide(true);
                    if (sparksSprite != null) {
                        sparksSprite.setHide(true);
                    }
                    explodeSprite.restartAnimation(true);
                    explodeSprite.setPosition(player.getPosX(), player.getPosY());
                    explodeSprite.setHide(false);
                    phase = PHASE_END;
                }
                // Earthquake countdown
                if (world._actions[5] != 0) {
                    world._actions[5]--;
                    if (world._actions[5] == 0) {
                        shakeY = 0;
                    } else {
                        // nextInt() % 20 + 10 puts shakeY in -9..29.
                        shakeY = (short) (random.nextInt() % 20 + 10);
                    }
                }
                // Runs after every world._actions value above has been read for this frame.
                world.clearAction();
                break;
            case PHASE_PAUSE:
                // menuRight quits to the menu; any other key returns to the paused phase.
                if (Keyboard.menuRight) {
                    Keyboard.reset();
                    phase = PHASE_QUIT;
                    return true;
                }
                if (Keyboard.pressed) {
                    Keyboard.reset();
                    phase = previousPhase;
                }
                break;
            case PHASE_END:
                // Key 0 pauses the end sequences just as it pauses play.
                if (Keyboard.nbrPress == 0) {
                    Keyboard.reset();
                    previousPhase = phase;
                    phase = PHASE_PAUSE;
                    repaintNeeded = true;
                    return true;
                }
                repaintNeeded = true;
                // Player died: restart the level once the explosion is over
                if (health <= 0) {
                    explodeSprite.updateAnime();
                    world.updatePnjs(player.getPosX(), player.getPosY(), true, attackTimer, facingLeft, airborne, itemCount);
                    if (activeEnemy != null) {
                        activeEnemy.updateAnime();
                    }
                    // Restarts only once explodeSprite reports hidden and a confirm key arrives.
                    // loadLevel with isFirstLoad false keeps the flags and checkpoint, and phase
                    // is set to PLAY first so the level's intro is skipped.
                    if (explodeSprite.isHide() && (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5)) {
                        Keyboard.reset();
                        phase = PHASE_PLAY;
                        return loadLevel(level, false);
                    }
                    return true;
                }
                switch (level) {
                    case 0:
                        // Level 0 goes straight into level 1. releaseLevel sets level to 0, so the
                        // new level is assigned after the call.
                        releaseLevel();
                        level = 1;
                        phase = PHASE_LOAD;
                        break;
                    case 1:
                        // The player walks right until its box passes x 158, past the right edge.
                        // Record 8 is then raised to 3, so the level menu unlocks levels 0 to 2.
                        if (player.getPosX() + player.iBoxXpos < 158) {
                            player.move(player.getSpeedX(), 0);
                            player.updateAnime();
                            repaintNeeded = true;
                            break;
                        }
                        repaintNeeded = false;
                        releaseLevel();
                        level = 2;
                        if (Recorder.getRecord(8) < 3) {
                            Recorder.saveRecord(8, (byte) 3);
                        }
                        phase = PHASE_LOAD;
                        break;
                    case 2:
                        // Earthquake, then the gorilla scene
                        dialogId = 0;
                        // For the first 50 frames, dialog 26 shows, the screen shakes, and the
                        // player keeps falling under gravity with its own collision test, since
                        // the play step no longer runs.
                        if (stepCounter < 50) {
                            stepCounter++;
                            dialogId = 26;
                            shakeX = (short) (random.nextInt() % 3);
                            shakeY = (short) (random.nextInt() % 3);
                            if (airborne) {
                                if (jumpVelocity < jumpLimit) {
                                    jumpVelocity++;
                                }
                                if (jumpVelocity <= -5) {
                                    player.setAnimation(2, 1, false);
                                } else if (Math.abs(jumpVelocity) < 5) {
                                    player.setAnimation(3, 1, false);
                                } else if (jumpVelocity >= 5) {
                                    player.setAnimation(4, 1, false);
                                }
                                world.testCollision(player.getPosX() + player.iBoxXpos,
                                        player.getPosY() + jumpVelocity + player.iBoxYpos,
                                        player.getPosX() + player.iBoxXpos + player.iBoxWidth,
                                        player.getPosY() + jumpVelocity + player.iBoxYpos + player.iBoxHeight, player == spiderPlayer);
                                if (HandlerWorld._collisions[0] != 0) {
                                    airborne = false;
                                    jumpVelocity = 0;
                                    moveY = HandlerWorld._collisions[1];
                                    moveY -= player.getPosY() + player.iBoxYpos + player.iBoxHeight;
                                    moveY += 10;
                                    player.setAnimation(0, 2, false);
                                } else {
                                    moveY = jumpVelocity;
                                }
                                world.move(0, moveY);
                                player.setPosition(world.getScreenPtX(world.getPosX()) + HALF_SCREEN,
                                        world.getScreenPtY(world.getPosY()) + HALF_SCREEN);
                            }
                        } else if (stepCounter == 50) {
                            // Step 50 creates the gorilla and adds 1 twice, leaving 52. A player
                            // other than the cat switches to the cat with the effect sprite.
                            stepCounter++;
                            gorillaSprite = new Sprite("/gfx/gorille", 9, 0, 0);
                            gorillaSprite.setAnimation(5, 2, false);
                            gorillaSprite.setPosition(world.getScreenPtX(38), world.getScreenPtY(465) + 8);
                            gorillaSprite.setHide(false);
                            stepCounter++;
                            if (selectedCharacter != CHAR_CAT) {
                                metaSprite.setHide(false);
                                metaSprite.restartAnimation(true);
                                metaSprite.setPosition(player.getPosX(), player.getPosY());
                                catPlayer.setPosition(player.getPosX(), player.getPosY());
                                selectCharacter(CHAR_CAT);
                            }
                            player.setAnimation(1, 2, false);
                        } else if (world.getPosX() > 0) {
                            metaSprite.setHide(true);
                            gorillaSprite.updateAnime();
                            player.updateAnime();
                            world.move(-(player.getSpeedX() + 1), 0);
                            player.move(1, 0);
                            gorillaSprite.setPosition(world.getScreenPtX(38), world.getScreenPtY(465) + 8);
                        } else if (player.isAnimedBy(1)) {
                            player.setAnimation(0, 2, false);
                        } else if (gorillaSprite.isAnimedBy(1)) {
                            // From 222 the failing first test also increments, so the counter
                            // advances 2 per frame. After 230 the world and player fall together
                            // while the gorilla rises; past y 428 the gorilla is reset above the
                            // screen and the player hidden.
                            if (stepCounter++ < 222) {
                                gorillaSprite.updateAnime();
                            } else if (stepCounter++ < 230) {
                                shakeY = (short) (random.nextInt() % 20 + 10);
                            } else {
                                shakeY = 0;
                                player.setAnimation(4, 0, false);
                                jumpVelocity++;
                                if (jumpVelocity > jumpLimit) {
                                    jumpVelocity = jumpLimit;
                                }
                                world.move(0, jumpVelocity);
                                gorillaSprite.move(0, -jumpVelocity);
                                player.setPosition(player.getPosX(), world.getScreenPtY(world.getPosY()) + HALF_SCREEN);
                            }
                            if (player.getPosY() > 428) {
                                gorillaSprite.setAnimation(2, 1, false);
                                gorillaSprite.setPosition(player.getPosX() - 20, -300);
                                player.setHide(true);
                            }
                            player.updateAnime();
                        } else if (gorillaSprite.isAnimedBy(2)) {
                            // The gorilla falls 30 pixels per frame. Past y 228, level 3 loads and
                            // record 8 becomes at least 4.
                            gorillaSprite.updateAnime();
                            gorillaSprite.move(0, 30);
                            if (gorillaSprite.getPosY() > 228) {
                                stepCounter = 0;
                                releaseLevel();
                                level = 3;
                                if (Recorder.getRecord(8) < 4) {
                                    Recorder.saveRecord(8, (byte) 4);
                                }
                                phase = PHASE_LOAD;
                            }
                        } else if (player.isAnimedBy(0)) {
                            // Dialogs 27, 28 and 29 show while the counter runs from 52 to 199;
                            // after a pause until 210, the gorilla's animation 1 starts.
                            gorillaSprite.updateAnime();
                            player.updateAnime();
                            if (stepCounter < 100) {
                                stepCounter++;
                                dialogId = 27;
                            } else if (stepCounter < 150) {
                                stepCounter++;
                                dialogId = 28;
                            } else if (stepCounter < 200) {
                                stepCounter++;
                                dialogId = 29;
                            } else if (stepCounter < 210) {
                                stepCounter++;
                            } else {
                                gorillaSprite.setAnimation(1, 1, false);
                            }
                        }
                        break;
                    case 3:
                        player.updateAnime();
                        // Level 3 ends after 31 frames. Record 8 goes to 5, which unlocks every
                        // level in the menu.
                        if (++stepCounter > 30) {
                            if (Recorder.getRecord(8) < 5) {
                                Recorder.saveRecord(8, (byte) 5);
                            }
                            stepCounter = 0;
                            releaseLevel();
                            level = 4;
                            phase = PHASE_LOAD;
                        }
                        break;
                    case 4:
                        // Ending: the player chooses between two outcomes
                        activeEnemy.updateAnime();
                        // Dialogs 72, 73 and 74 show for 50 frames each, then the choice comes at
                        // step 150.
                        player.updateAnime();
                        if (stepCounter < 50) {
                            stepCounter++;
                            dialogId = 72;
                        } else if (stepCounter < 100) {
                            stepCounter++;
                            dialogId = 73;
                        } else if (stepCounter < 150) {
                            stepCounter++;
                            dialogId = 74;
                            // Keys pressed before the choice is shown don't make it.
                            Keyboard.reset();
                        } else if (stepCounter == 150) {
                            dialogId = 0;
                            // menuRight leads to the missile ending (152); any other key leads to
                            // the explosion ending (151).
                            if (Keyboard.menuRight) {
                                stepCounter = 152;
                            } else if (Keyboard.pressed) {
                                stepCounter = 151;
                            }
                            Keyboard.reset();
                        } else if (stepCounter == 151) {
                            // The first frame replaces the boss with the explosion. endTimer
                            // counts down only once the explosion is hidden, so 31 more frames
                            // pass before the result.
                            if (activeEnemy != explodeSprite) {
                                activeEnemy.setHide(true);
                                explodeSprite.setHide(false);
                                explodeSprite.setPosition(activeEnemy.getPosX(), activeEnemy.getPosY());
                                explodeSprite.setAnimation(0, 2, true);
                                activeEnemy = explodeSprite;
                                endTimer = 30;
                            } else if (explodeSprite.isHide() && --endTimer < 0) {
                                // Count finished games and award the matching medal
                                byte finished = (byte) (Recorder.getRecord(10) + 1);
                                Recorder.saveRecord(10, finished);
                                dialogId = 78;
                                // Records 0, 2, 4 and 5 are medals for the first to fourth
                                // finished game, each awarded only if not yet owned. Dialog 78
                                // shows when one is awarded, 77 otherwise.
                                if (Recorder.getRecord(0) == 0 && finished == 1) {
                                    Recorder.saveRecord(0, (byte) 1);
                                } else if (Recorder.getRecord(2) == 0 && finished == 2) {
                                    Recorder.saveRecord(2, (byte) 1);
                                } else if (Recorder.getRecord(4) == 0 && finished == 3) {
                                    Recorder.saveRecord(4, (byte) 1);
                                } else if (Recorder.getRecord(5) == 0 && finished == 4) {
                                    Recorder.saveRecord(5, (byte) 1);
                                } else {
                                    dialogId = 77;
                                }
                                stepCounter = 153;
                                endTimer = SCREEN_HEIGHT;
                            }
                        } else if (stepCounter == 152) {
                            // Missiles lift off one after another
                            shakeX = (short) (random.nextInt() % 5);
                            missileY1 -= 5;
                            // Each missile starts once the previous one passes y 0. When the last
                            // one is wholly above y 0, the sequence ends with dialog 76.
                            if (missileY1 < 0) {
                                missileY2 -= 5;
                            }
                            if (missileY2 < 0) {
                                missileY3 -= 5;
                            }
                            if (missileY3 < -missileBitmap.getHeight()) {
                                dialogId = 76;
                                stepCounter = 153;
                                endTimer = SCREEN_HEIGHT;
                            }
                        } else if (stepCounter == 153) {
                            // endTimer scrolls the final texts from 128 up to 0. Any key releases
                            // the level and sends the menu back to MENU_LOAD.
                            if (endTimer > 0) {
                                endTimer--;
                            }
                            if (Keyboard.pressed) {
                                Keyboard.reset();
                                dialogId = 0;
                                stepCounter = 0;
                                repaintNeeded = false;
                                releaseLevel();
                                mode = MODE_MENU;
                                menuState = MENU_LOAD;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            case PHASE_QUIT:
                // The credits start their pages from a step counter at 0.
                stepCounter = 0;
                releaseLevel();
                // releaseMenu left menuState at MENU_LOAD when the level started, so the menu
                // reloads its bitmaps and records.
                mode = MODE_MENU;
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Logo, then language flags. Confirming a flag loads that language's texts and hands over to
     * the menu.
     */
    private boolean updateIntro() {
        switch (introState) {
            case INTRO_LOGO_LOAD:
                mediaBitmap = new Bitmap("/gfx/mediaplazza.png", 1, 1);
                introTimer = 0;
                introState = INTRO_LOGO;
                repaintNeeded = true;
                break;
            case INTRO_LOGO:
                // The logo stays for 30 frames unless a key cuts it short.
                if (!Keyboard.pressed && ++introTimer < 30) {
                    break;
                }
                Keyboard.reset();
                mediaBitmap = null;
                System.gc();
                introState = INTRO_FLAGS_LOAD;
                break;
            case INTRO_FLAGS_LOAD:
                flagsBitmap = new Bitmap("/gfx/flags.png", 2, 6);
                flagSpacing = (short) (flagsBitmap.getHeight() + 5);
                flagX = centerX(flagsBitmap.getWidth());
                // Centres the column of six flags. For example, 16-pixel flags give spacing 21 and
                // top y (128 - 126) / 2 = 1.
                flagY = (short) ((SCREEN_HEIGHT - 6 * flagSpacing) / 2);
                flagCursor = 0;
                introState = INTRO_FLAGS;
                repaintNeeded = true;
                break;
            case INTRO_FLAGS:
                // Down and up move the highlight with wrap-around between 0 and 5.
                if (Keyboard.down) {
                    Keyboard.reset();
                    if (++flagCursor > 5) {
                        flagCursor = 0;
                    }
                    repaintNeeded = true;
                    break;
                }
                if (Keyboard.up) {
                    Keyboard.reset();
                    if (--flagCursor < 0) {
                        flagCursor = 5;
                    }
                    repaintNeeded = true;
                    break;
                }
                // A flag is confirmed with validated, menuRight or key 5.
                if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5) {
                    break;
                }
                // Language chosen
                Keyboard.reset();
                fonts.loadTexts(flagCursor);
                flagsBitmap = null;
                System.gc();
                mode = MODE_MENU;
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Menu state machine: loads progress and layout, animates the item column, and opens the level
     * list, help, credits or quit.
     */
    private boolean updateMenu() {
        switch (menuState) {
            case MENU_LOAD:
                // Record 8 decides how many levels are playable. Records 0 to 6 equal to 1 load
                // their medals, and medal 7 needs all seven.
                unlockedCount = Recorder.getRecord(8);
                medals = new Bitmap[8];
                // The last medal is given for owning all the others
                boolean allMedals = true;
                for (int j = 0; j < 7; j++) {
                    if (Recorder.getRecord(j) == 1) {
                        medals[j] = new Bitmap("/gfx/medal" + j + ".png", 1, 1);
                    } else {
                        allMedals = false;
                    }
                }
                if (allMedals) {
                    medals[7] = new Bitmap("/gfx/medal7.png", 1, 1);
                }
                menuBitmap = new Bitmap("/gfx/menuscreen_bg.png", 1, 1);
                menuElementBitmap = new Bitmap("/gfx/menuscreen_element.png", 1, 1);
                menuLightBitmap = new Bitmap("/gfx/menuscreen_light.png", 1, 1);
                menuSpacing = 26;
                menuTop = -6;
                menuItemY = new short[5];
                menuOffsetY = 0;
                menuPhase = 0;
                menuFlip = false;
                menuCursor = 0;
                // Items start 100 pixels apart above the screen, from -500 for the cursor item to
                // -100 for the last, so slideMenuIn brings them in staggered.
                for (int i = 0; i < menuItemY.length; i++) {
                    menuItemY[(menuCursor + i) % 5] = (short) -(100 * (menuItemY.length - i));
                }
                menuState = MENU_MAIN;
                repaintNeeded = true;
                break;
            case MENU_MAIN:
                // While an animation runs, keys are ignored; input is read only once menuPhase is
                // -1.
                if (menuPhase == 0) {
                    menuOffsetY = 0;
                    slideMenuIn(menuCursor);
                    break;
                }
                if (menuPhase == 1) {
                    if (bounceItemsUp(menuCursor)) {
                        menuCursor++;
                        if (menuCursor > 4) {
                            menuCursor = 0;
                        }
                    }
                    break;
                }
                if (menuPhase == 2) {
                    bounceItemsDown(menuCursor);
                    break;
                }
                if (menuPhase == 3) {
                    if (finishMenuSlide(menuCursor)) {
                        menuState = menuCursor;
                        menuPhase = 0;
                        for (int i = 0; i < menuItemY.length; i++) {
                            menuItemY[i] = (short) -(100 * (menuItemY.length - i));
                        }
                    }
                    break;
                }
                if (Keyboard.down) {
                    Keyboard.reset();
                    menuPhase = 1;
                    break;
                }
                // Up moves the cursor before its animation and down after its animation, so both
                // end with the cursor item in the top slot.
                if (Keyboard.up) {
                    Keyboard.reset();
                    menuPhase = 2;
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 4;
                    }
                    break;
                }
                if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5) {
                    break;
                }
                Keyboard.reset();
                // Item 1 keeps the main menu; any other item slides out and then becomes menuState
                // through its cursor value.
                if (menuCursor == 1) {
                    menuState = MENU_MAIN;
                } else {
                    menuPhase = 3;
                }
                repaintNeeded = true;
                break;
            case MENU_LEVELS:
                // The frame after a start request has painted the loading text, the game is
                // entered and the menu released.
                if (startRequested) {
                    startRequested = false;
                    mode = MODE_GAME;
                    phase = PHASE_LOAD;
                    releaseMenu();
                    break;
                }
                // The level cursor is the level field itself, so the highlighted item is the level
                // loadLevel will start; menuOffsetY 30 selects the level texts.
                if (menuPhase == 0) {
                    menuOffsetY = 30;
                    slideMenuIn(level);
                    break;
                }
                if (menuPhase == 1) {
                    if (bounceItemsUp(level)) {
                        level++;
                        if (level >= 5) {
                            level = 0;
                        }
                    }
                    break;
                }
                if (menuPhase == 2) {
                    bounceItemsDown(level);
                    break;
                }
                if (menuPhase == 3) {
                    if (finishMenuSlide(level)) {
                        menuState = MENU_MAIN;
                        menuCursor = 0;
                        level = 0;
                        menuPhase = 0;
                        for (int i = 0; i < menuItemY.length; i++) {
                            menuItemY[(menuCursor + i) % 5] = (short) -(100 * (menuItemY.length - i));
                        }
                    }
                    break;
                }
                if (Keyboard.down) {
                    Keyboard.reset();
                    menuPhase = 1;
                    break;
                }
                if (Keyboard.up) {
                    Keyboard.reset();
                    menuPhase = 2;
                    level--;
                    if (level < 0) {
                        level = 4;
                    }
                    break;
                }
                // Only unlocked levels can be started
                if ((Keyboard.validated || Keyboard.nbrPress == 5) && level - unlockedCount < 0) {
                    // Only levels below unlockedCount can start. menuRight instead slides back to
                    // the main menu, with cursor and level reset to 0.
                    Keyboard.reset();
                    startRequested = true;
                    repaintNeeded = true;
                    break;
                }
                if (Keyboard.menuRight) {
                    Keyboard.reset();
                    menuPhase = 3;
                }
                break;
            case MENU_HELP:
                // Any confirm returns to the main menu. The items were reset above the screen with
                // menuPhase 0 when the main menu slid out, so they slide in again.
                if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5) {
                    break;
                }
                Keyboard.reset();
                menuState = MENU_MAIN;
                menuCursor = 0;
                repaintNeeded = true;
                break;
            case MENU_CREDITS:
                // The first frame sets the first page's text offset to 35. After that, every 100
                // frames the page slides out and the offset grows by 5. At 500 a confirm is faked,
                // so the fifth page returns to the main menu.
                if (stepCounter == 0) {
                    stepCounter++;
                    menuOffsetY = 35;
                }
                stepCounter++;
                // Pages change every 100 frames; the last one returns to the main menu
                if (stepCounter % 100 == 0) {
                    menuPhase = 3;
                    if (stepCounter == 500) {
                        Keyboard.validated = true;
                    }
                }
                if (menuPhase == 0) {
                    slideMenuIn(0);
                    break;
                }
                if (menuPhase == 3) {
                    if (finishMenuSlide(0)) {
                        menuOffsetY += 5;
                        if (Keyboard.validated || Keyboard.menuRight || Keyboard.nbrPress == 5) {
                            Keyboard.reset();
                            stepCounter = 0;
                            menuState = MENU_MAIN;
                            menuCursor = 0;
                            menuOffsetY = 0;
                        }
                        menuPhase = 0;
                        for (int i = 0; i < menuItemY.length; i++) {
                            menuItemY[i] = (short) -(100 * (menuItemY.length - i));
                        }
                    }
                    break;
                }
                // A real confirm slides out through phase 4, which leaves without moving to the
                // next page.
                if (menuPhase == 4) {
                    if (finishMenuSlide(0)) {
                        stepCounter = 0;
                        menuState = MENU_MAIN;
                        menuCursor = 0;
                        menuOffsetY = 0;
                        menuPhase = 0;
                        for (int i = 0; i < menuItemY.length; i++) {
                            menuItemY[i] = (short) -(100 * (menuItemY.length - i));
                        }
                    }
                    break;
                }
                if (!Keyboard.validated && !Keyboard.menuRight && Keyboard.nbrPress != 5) {
                    break;
                }
                Keyboard.reset();
                menuPhase = 4;
                break;
            case MENU_QUIT:
                // Quitting makes gameCycle return false.
                return false;
            default:
                break;
        }
        return true;
    }
}
