package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite. Its position is the bottom-centre of its frame; the collision box is given
 * as offsets from that position.
 * name + ".png" holds the frames and name + ".dat" the numbers: columns and rows of the sheet,
 * the box (x, y, width, height), then one line per animation: its frame count and its frames.
 */
class Sprite {
    // Collision box, offsets from the position
    int iBoxXpos;
    int iBoxYpos;
    int iBoxWidth;
    int iBoxHeight;

    // World position, kept by GameScreen for the boss
    int _posWorldX;
    int _posWorldY;

    private Bitmap bitmap;
    private byte[][] animations;

    private short posX;
    private short posY;
    private int speedX;
    private int speedY;

    private byte anime;
    private byte frame;
    private int delay;
    private int delayCounter;
    private boolean hideAtEnd;
    private boolean ended;
    private boolean hidden;

    /**
     * @param name path of the sheet, without its extension
     * @param speedX pixels per frame sideways
     * @param speedY pixels per frame up or down
     * @param anime the animation it starts with
     */
    public Sprite(String name, int speedX, int speedY, int anime) {
        this.speedX = speedX;
        this.speedY = speedY;

        int[] data = readNumbers(name + ".dat");
        this.bitmap = new Bitmap(name + ".png", data[0], data[1]);
        this.iBoxXpos = data[2];
        this.iBoxYpos = data[3];
        this.iBoxWidth = data[4];
        this.iBoxHeight = data[5];

        int count = 0;
        // Each animation takes its frame count plus that many frames, so "2 0 1 3 2 3 4" after the
        // box gives {0, 1} and {2, 3, 4}.
        for (int i = 6; i < data.length; i += data[i] + 1) {
            count++;
        }
        this.animations = new byte[count][];
        int i = 6;
        for (int a = 0; a < count; a++) {
            this.animations[a] = new byte[data[i]];
            for (int f = 0; f < data[i]; f++) {
                this.animations[a][f] = (byte) data[i + 1 + f];
            }
            i += data[i] + 1;
        }
        setAnimation(anime, 0, false);
    }

    /**
     * Read every whole number of a text resource.
     */
    private int[] readNumbers(String path) {
        // At most 256 numbers fit in a file.
        int[] numbers = new int[256];
        int count = 0;
        InputStream is = getClass().getResourceAsStream(path);
        try {
            int c, value = 0, sign = 1;
            boolean inNumber = false;
            while ((c = is.read()) != -1) {
                if (c >= '0' && c <= '9') {
                    value = value * 10 + c - '0';
                    inNumber = true;
                } else if (c == '-') {
                    // A minus makes the number being read, or the next one, negative, and any
                    // other character ends a number.
                    sign = -1;
                } else {
                    if (inNumber) {
                        numbers[count++] = sign * value;
                    }
                    value = 0;
                    sign = 1;
                    inNumber = false;
                }
            }
            // A number running to the end of the file is kept too.
            if (inNumber) {
                numbers[count++] = sign * value;
            }
            is.close();
        } catch (IOException e) {
            // On a read error the numbers read so far are returned.
            System.out.println("Error Sprite : " + path + " can't be read.");
        }
        int[] result = new int[count];
        System.arraycopy(numbers, 0, result, 0, count);
        return result;
    }

    public void delete() {
        if (bitmap != null) {
            bitmap.delete();
        }
        bitmap = null;
        animations = null;
    }

    public short getPosX() {
        return posX;
    }

    public short getPosY() {
        return posY;
    }

    public void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    public void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public int getSpeedX() {
        return speedX;
    }

    public int getSpeedY() {
        return speedY;
    }

    /**
     * Setting the animation already playing keeps its frame, so it can be set every frame; a new
     * animation, or one that has played to its end, starts again from its first frame.
     * @param delay updates between two frames, 0 for a new frame each update
     * @param hideAtEnd play once and hide the sprite after the last frame
     */
    public void setAnimation(int anime, int delay, boolean hideAtEnd) {
        // ended is tested so an animation that hid the sprite at its end can play again. hidden
        // stays true until setHide(false).
        if (this.anime != anime || ended) {
            this.anime = (byte) anime;
            this.frame = 0;
            this.delayCounter = 0;
            this.ended = false;
        }
        this.delay = delay;
        this.hideAtEnd = hideAtEnd;
    }

    public byte getAnime() {
        return anime;
    }

    public boolean isAnimedBy(int anime) {
        return this.anime == anime;
    }

    public void restartAnimation(boolean hideAtEnd) {
        this.frame = 0;
        this.delayCounter = 0;
        this.ended = false;
        this.hideAtEnd = hideAtEnd;
    }

    /**
     * Step the animation; a hidden sprite stays on its frame.
     */
    public void updateAnime() {
        if (hidden || ended) {
            return;
        }
        // With delay 2 the frame moves on every third update.
        if (delayCounter++ < delay) {
            return;
        }
        delayCounter = 0;
        if (frame + 1 < animations[anime].length) {
            frame++;
        } else if (hideAtEnd) {
            // The last frame stays, and the sprite is hidden.
            ended = true;
            hidden = true;
        } else {
            // A looping animation goes back to its first frame.
            frame = 0;
        }
    }

    public void setHide(boolean hide) {
        hidden = hide;
    }

    public boolean isHide() {
        return hidden;
    }

    public void draw(Graphics g, int dx, int dy) {
        if (hidden) {
            return;
        }
        bitmap.drawFrame(g, posX - (bitmap.getWidth() >> 1) + dx, posY - bitmap.getHeight() + dy, animations[anime][frame]);
    }
}
