package game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The tile map of a level, its camera, its collisions and its non-player characters.
 * A cell's low byte is its tile, its high byte the number of the trigger it holds plus one (for
 * a sign, the text it shows). Maps are /map/N.txt: legend lines "char tile high", an empty line,
 * then one line of cells per row.
 */
class HandlerWorld {
    // Tiles: 1..0x28 are solid, 0x29..0x2f passable, the others below have a use of their own
    private static final int TILE_SOLID_LAST = 0x28;
    private static final int TILE_HIDE = 0x30;
    private static final int TILE_ITEM = 0x31;
    private static final int TILE_HARM = 0x32;
    private static final int TILE_KILL = 0x33;
    private static final int TILE_QUAKE = 0x34;
    private static final int TILE_SIGN = 0x35;
    private static final int TILE_SPIDER = 0x36;

    // Earthquake frames started by a quake cell
    private static final short QUAKE_FRAMES = 20;
    // How far a box may sit from a corner, or the spider from a wall, and still hold it
    private static final int CORNER_REACH = 6;
    private static final int SPIDER_REACH = 2;
    // Highest ceiling the spider's jump reaches (speed 15, gravity 1)
    private static final int JUMP_REACH = 120;

    // Collision results, in screen coordinates
    static int[] _collisions = new int[27];
    // Actions of this frame: 0 contact damage, 1 kill, 2 trigger, 3 damage, 4 items picked,
    // 5 earthquake frames, 6 dialog
    short[] _actions = new short[7];

    /**
     * _map is row-major with _mapWdth cells per row, so cell (col, row) is at row * _mapWdth +
     * col.
     */
    short[] _map;
    int _mapWdth;
    int _mapHght;

    // World point the spider's thread hangs from
    int _fixPtX;
    int _fixPtY;

    private short screenWidth;
    private short screenHeight;
    private byte tile;

    // Top-left of the view centred on the player, and the camera: that position held in the map
    private int posX;
    private int posY;
    private int cameraX;
    private int cameraY;

    private Bitmap tileBitmap;
    private Bitmap itemBitmap;
    private Bitmap hideBitmap;
    private Bitmap harmBitmap;
    private Bitmap signBitmap;

    // Enemy spiders walking on the map
    private Sprite[] pnjs;
    private int[] pnjX;
    private int[] pnjY;
    private int[] pnjDir;

    public HandlerWorld(short screenW, short screenH, byte tile) {
        this.screenWidth = screenW;
        this.screenHeight = screenH;
        this.tile = tile;
        clearAction();
    }

    public void delete() {
        tileBitmap = null;
        itemBitmap = null;
        hideBitmap = null;
        harmBitmap = null;
        signBitmap = null;
        deletePnjs();
        _map = null;
        System.gc();
    }

    private void deletePnjs() {
        for (int i = 0; pnjs != null && i < pnjs.length; i++) {
            if (pnjs[i] != null) {
                pnjs[i].delete();
            }
        }
        pnjs = null;
    }

    /**
     * Load a map and put the view back at 0, 0.
     * @param map number of the map file
     * @param firstLoad load the images too
     * @param reload read the cells again, which puts back items, enemies and changed tiles
     * @return false when the map can't be read
     */
    public boolean loadMap(byte map, boolean firstLoad, boolean reload) {
        // With the position at 0, 0 the camera is 0, 0 whatever the map's size, so move can run
        // before the new grid is read.
        posX = 0;
        posY = 0;
        move(0, 0);
        clearAction();
        // clearAction keeps the earthquake count, so loading a map stops it here.
        _actions[5] = 0;
        _fixPtX = 0;
        _fixPtY = 0;
        if (firstLoad) {
            tileBitmap = new Bitmap("/gfx/tile.png", 1, 1);
            itemBitmap = new Bitmap("/gfx/item.png", 1, 1);
            hideBitmap = new Bitmap("/gfx/hide.png", 1, 1);
            harmBitmap = new Bitmap("/gfx/harm.png", 1, 1);
            signBitmap = new Bitmap("/gfx/sign.png", 1, 1);
        }
        // A restart without reload keeps the cells and the enemies as they were, so picked items
        // and removed enemies stay gone.
        if (!firstLoad && !reload && _map != null) {
            return true;
        }
        InputStream is = getClass().getResourceAsStream("/map/" + map + ".txt");
        if (is == null) {
            System.out.println("Error World : map " + map + " doesn't exist.");
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            int c;
            while ((c = is.read()) != -1) {
                // Carriage returns are dropped so that CRLF files give the same line lengths as LF
                // files.
                if (c != '\r') {
                    bytes.write(c);
                }
            }
            is.close();
        } catch (IOException e) {
            return false;
        }
        String text = new String(bytes.toByteArray());

        // Legend: one "char tile high" line per kind of cell, up to an empty line
        short[] legend = new short[128];
        int start = 0, end;
        // The loop ends on the first empty line, where the next newline sits at start itself, or
        // when no newline is left.
        while ((end = text.indexOf('\n', start)) > start) {
            String line = text.substring(start, end);
            // A line is the cell character, a space, the tile, a space and the high byte: "s 53 5"
            // maps 's' to 5 << 8 | 53 = 1333.
            int space = line.indexOf(' ', 2);
            legend[line.charAt(0)] = (short) ((Integer.parseInt(line.substring(space + 1).trim()) << 8)
                    | Integer.parseInt(line.substring(2, space)));
            start = end + 1;
        }
        // Skips the empty line, so the grid starts on the next one.
        start = end + 1;

        // Size of the grid
        _mapWdth = 0;
        _mapHght = 0;
        // The width is the longest row, and shorter rows leave their last cells 0, which is empty.
        // A final newline adds no row, but an empty line inside the grid counts as one.
        for (int i = start; i < text.length(); i = end + 1) {
            end = text.indexOf('\n', i);
            if (end < 0) {
                end = text.length();
            }
            _mapWdth = Math.max(_mapWdth, end - i);
            _mapHght++;
        }
        _map = new short[_mapWdth * _mapHght];
        deletePnjs();
        int count = 0;
        for (int row = 0, i = start; row < _mapHght; row++, i = end + 1) {
            end = text.indexOf('\n', i);
            if (end < 0) {
                end = text.length();
            }
            for (int col = 0; col < end - i; col++) {
                // Only the low 7 bits of a character index the legend, and characters with no
                // legend line give 0, an empty cell.
                _map[row * _mapWdth + col] = legend[text.charAt(i + col) & 0x7f];
                if ((_map[row * _mapWdth + col] & 0xff) == TILE_SPIDER) {
                    count++;
                }
            }
        }

        // Enemies start on their cells, which are left empty
        pnjs = new Sprite[count];
        pnjX = new int[count];
        pnjY = new int[count];
        pnjDir = new int[count];
        count = 0;
        for (int i = 0; i < _map.length; i++) {
            if ((_map[i] & 0xff) == TILE_SPIDER) {
                // Only the tile is cleared, so a trigger on the cell stays.
                _map[i] &= 0xff00;
                pnjs[count] = new Sprite("/gfx/spider", 1, 0, 0);
                // The enemy stands at the middle of its cell with its feet on the cell's bottom
                // edge. With tile 15, column 30 gives x 30 * 15 + 7 = 457.
                pnjX[count] = (i % _mapWdth) * tile + (tile >> 1);
                pnjY[count] = (i / _mapWdth + 1) * tile;
                // Every enemy starts walking left.
                pnjDir[count] = -1;
                count++;
            }
        }
        return true;
    }

    public void move(int dx, int dy) {
        posX += dx;
        posY += dy;
        // The camera stops at the map's edges. With a 128-pixel screen and 15-pixel cells, a map
        // 67 rows (1005 pixels) high holds cameraY at most 1005 - 128 = 877. A map smaller than
        // the screen keeps the camera at 0.
        cameraX = Math.max(0, Math.min(posX, _mapWdth * tile - screenWidth));
        cameraY = Math.max(0, Math.min(posY, _mapHght * tile - screenHeight));
    }

    public int getPosX() {
        return posX;
    }

    public int getPosY() {
        return posY;
    }

    /**
     * This converts world to screen, and the result is cut to a short.
     */
    public short getScreenPtX(int x) {
        return (short) (x - cameraX);
    }

    public short getScreenPtY(int y) {
        return (short) (y - cameraY);
    }

    /**
     * Tile of the cell holding a world point; outside the map the cells are empty.
     */
    private int tileAt(int x, int y) {
        // The bounds check comes before the division because integer division rounds toward zero,
        // which would put x -1 in column 0.
        if (x < 0 || y < 0 || x >= _mapWdth * tile || y >= _mapHght * tile) {
            return 0;
        }
        return _map[(y / tile) * _mapWdth + x / tile] & 0xff;
    }

    private boolean isSolid(int x, int y) {
        int t = tileAt(x, y);
        return t > 0 && t <= TILE_SOLID_LAST;
    }

    /**
     * Both edges are inclusive.
     */
    public boolean RectTouchPoint(int x1, int y1, int x2, int y2, int px, int py) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }

    /**
     * Find what the box touches; it is the player's box after this frame's move, in screen
     * coordinates, and so are the results.
     * 0/1 floor and its top, 2 wall on the right and its left side, 4 wall on the left and its
     * right side, 6/7 ceiling and its bottom; for the spider only, 8..23 the block corners it
     * reaches (x is the block's side, y its top or bottom) and 26 a hiding spot; 25 is 1 or 4
     * past the map's left or right edge and 2 above its top.
     */
    public void testCollision(int x1, int y1, int x2, int y2, boolean spider) {
        // Slots are written only when something is found, so all are cleared first. _collisions is
        // static and shared by every HandlerWorld.
        for (int i = 0; i < _collisions.length; i++) {
            _collisions[i] = 0;
        }
        x1 += cameraX;
        x2 += cameraX;
        y1 += cameraY;
        y2 += cameraY;
        // Only one edge is reported, left before right before top, and the bottom edge never is.
        if (x1 < 0) {
            _collisions[25] = 1;
        } else if (x2 >= _mapWdth * tile) {
            _collisions[25] = 4;
        } else if (y1 < 0) {
            _collisions[25] = 2;
        }
        int floor = Integer.MAX_VALUE, ceiling = Integer.MIN_VALUE, x, y;
        // Boxes are narrower than two tiles, so their sides and middle meet every column they cross
        int[] columns = {x1, (x1 + x2) >> 1, x2};

        // Ceiling: the bottom of a block at least 5 pixels inside the box. A side of the box that
        // holds a wall 5 pixels deep only meets a ceiling when the box hangs under it, 5 pixels in.
        int[] inner = {x1 + 5, columns[1], x2 - 5};
        for (int i = 0; i < inner.length; i++) {
            // y steps over the cell boundaries in y1 + 5 .. y2 - 5, and the lowest block bottom
            // found wins.
            for (y = ((y1 + 4) / tile + 1) * tile; y <= y2 - 5; y += tile) {
                if (isSolid(inner[i], y - 1) && !isSolid(inner[i], y)) {
                    ceiling = Math.max(ceiling, y);
                }
            }
        }
        for (int i = 0; i < columns.length; i += 2) {
            if ((y1 + 5) % tile == 0 && isSolid(columns[i], y1 + 4) && !isSolid(columns[i], y1 + 5)) {
                ceiling = Math.max(ceiling, y1 + 5);
            }
        }
        // Floor: the top of a block at least 5 pixels inside the box, or, after a fast fall,
        // a little above it under the middle of the box when no ceiling is there
        for (int i = 0; i < columns.length; i++) {
            // The floor is searched after the ceiling because the middle column looks a cell
            // higher only when no ceiling was found. The highest block top wins.
            for (y = ((i == 1 && ceiling == Integer.MIN_VALUE ? y1 - tile : y1) / tile + 1) * tile; y <= y2 - 5; y += tile) {
                if (isSolid(columns[i], y) && !isSolid(columns[i], y - 1)) {
                    floor = Math.min(floor, y);
                }
            }
        }
        if (floor != Integer.MAX_VALUE) {
            _collisions[0] = 1;
            _collisions[1] = floor - cameraY;
        }
        if (ceiling != Integer.MIN_VALUE) {
            _collisions[6] = 1;
            _collisions[7] = ceiling - cameraY;
        }

        // Walls: a block's side, on the rows between the floor and the ceiling the box lies in
        int reach = spider ? SPIDER_REACH : 0;
        // Walls are looked for only between the ceiling and the floor, so the block the box stands
        // in or hangs under is never taken for a wall.
        int top = ceiling == Integer.MIN_VALUE ? y1 : ceiling + 1, bottom = Math.min(y2, floor) - 1;
        // The step is a whole cell, except that the last row lands exactly on bottom. For example,
        // top 950 and bottom 959 test rows 950 and 959.
        for (y = top; y <= bottom; y += (y == bottom || bottom - y > tile ? tile : bottom - y)) {
            for (x = (x1 / tile + 1) * tile; x <= x2 + reach; x += tile) {
                // This scans block left sides from the first boundary past x1 to x2 plus the
                // spider's reach, and the nearest one wins.
                if (isSolid(x, y) && !isSolid(x - 1, y) && (_collisions[2] == 0 || x - cameraX < _collisions[2])) {
                    _collisions[2] = x - cameraX;
                }
            }
            // This scans block right sides from x2 back to x1 less the reach, stopping before x 0,
            // and the nearest one wins.
            for (x = ((x2 - 1) / tile) * tile; x >= x1 - reach && x > 0; x -= tile) {
                if (isSolid(x - 1, y) && !isSolid(x, y) && x - cameraX > _collisions[4]) {
                    _collisions[4] = x - cameraX;
                }
            }
        }
        if (!spider) {
            return;
        }

        // Hiding spot under the middle of the box
        int cx = (x1 + x2) >> 1, cy = (y1 + y2) >> 1;
        if (tileAt(cx, cy) == TILE_HIDE) {
            _collisions[26] = 1;
        }

        // Block corners near the box
        for (int row = (y1 - CORNER_REACH) / tile - 1; row <= (y2 + CORNER_REACH) / tile + 1; row++) {
            for (int col = (x1 - CORNER_REACH) / tile - 1; col <= (x2 + CORNER_REACH) / tile + 1; col++) {
                int left = col * tile, right = left + tile, up = row * tile, down = up + tile;
                if (!isSolid(left, up)) {
                    continue;
                }
                // A corner counts only where both sides next to it and the cell diagonally across
                // it are empty, so inner corners are skipped.
                boolean openLeft = !isSolid(left - 1, up), openRight = !isSolid(right, up);
                boolean openUp = !isSolid(left, up - 1), openDown = !isSolid(left, down);
                if (openLeft && openUp && !isSolid(left - 1, up - 1)) {
                    // Top-left: walking off the top, or turning round it
                    if (x2 >= left - CORNER_REACH && x2 <= left && cy < up && y2 >= up + 4 && y2 <= up + 7) {
                        setCorner(14, left, up);
                    } else if (x2 >= left - CORNER_REACH && x2 <= left + 5 && cx < left && y1 < up && cy > up) {
                        setCorner(18, left, up);
                    }
                }
                if (openRight && openUp && !isSolid(right, up - 1)) {
                    // Top-right
                    if (x1 >= right && x1 <= right + CORNER_REACH && cy < up && y2 >= up + 4 && y2 <= up + 7) {
                        // For the beam's end at x 255, y 870, a box spanning 256..272 with its
                        // bottom at 877 matches: 1 pixel right of the block and 7 below its top.
                        setCorner(8, right, up);
                    } else if (x1 >= right - 5 && x1 <= right + CORNER_REACH && cx > right && y1 < up && cy > up) {
                        setCorner(20, right, up);
                    }
                }
                if (openLeft && openDown && !isSolid(left - 1, down)) {
                    // Bottom-left
                    if (x2 >= left - CORNER_REACH && x2 <= left && cy > down && y1 >= down - 8 && y1 <= down - 5) {
                        setCorner(12, left, down);
                    } else if (x2 >= left - CORNER_REACH && x2 <= left + 5 && cx < left && y2 > down && cy < down) {
                        setCorner(16, left, down);
                    }
                }
                if (openRight && openDown && !isSolid(right, down)) {
                    // Bottom-right
                    if (x1 >= right && x1 <= right + CORNER_REACH && cy > down && y1 >= down - 8 && y1 <= down - 5) {
                        setCorner(10, right, down);
                    } else if (x1 >= right - 5 && x1 <= right + CORNER_REACH && cx > right && y2 > down && cy < down) {
                        setCorner(22, right, down);
                    }
                }
            }
        }
    }

    /**
     * Slots come in x, y pairs. 8 and 14 are the top-right and top-left corners walked off, and 10
     * and 12 the bottom-right and bottom-left ones. 16, 18, 20 and 22 are the bottom-left,
     * top-left, top-right and bottom-right corners turned round.
     */
    private void setCorner(int slot, int x, int y) {
        _collisions[slot] = x - cameraX;
        _collisions[slot + 1] = y - cameraY;
    }

    /**
     * @return whether a ceiling above a screen point is within the spider's jump
     */
    public boolean spiderWebUp(int x, int y) {
        x += cameraX;
        y += cameraY;
        // 120 is how far a jump rises at speed 15 when slowing by 1 each frame: 15 + 14 + ... + 1.
        // The search starts above the point and stops at the map's top.
        for (int h = y - 1; h >= y - JUMP_REACH && h >= 0; h--) {
            if (isSolid(x, h)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fix the spider's thread under the ceiling at a screen point.
     */
    public void spiderWebDown(int x, int y) {
        // The point is kept in world coordinates so the anchor stays put when the camera scrolls.
        _fixPtX = x + cameraX;
        _fixPtY = y + cameraY;
    }

    public void clearAction() {
        for (int i = 0; i < _actions.length; i++) {
            // The earthquake count runs down across frames
            if (i != 5) {
                _actions[i] = 0;
            }
        }
        // -1 means no trigger, since a cell stores its trigger number plus one and trigger numbers
        // start at 0.
        _actions[2] = -1;
    }

    /**
     * Move the enemies and read the cells the player touches.
     * @param x player's screen position (its feet)
     * @param y
     * @param hidden the hidden spider is left alone
     * @param attackTimer above 0 while the turtle's spit is out
     * @param facingLeft the side the spit goes to
     * @param airborne a player falling on an enemy crushes it
     * @param itemCount items the player holds
     */
    public void updatePnjs(int x, int y, boolean hidden, int attackTimer, boolean facingLeft, boolean airborne, int itemCount) {
        int wx = x + cameraX, wy = y + cameraY;

        // Cells from the feet up to the body
        for (int h = wy; h >= wy - tile; h -= tile) {
            if (wx < 0 || h < 0 || wx >= _mapWdth * tile || h >= _mapHght * tile) {
                continue;
            }
            int i = (h / tile) * _mapWdth + wx / tile;
            int t = _map[i] & 0xff;
            if (t == TILE_SIGN) {
                // A sign's high byte is its text, not a trigger. The whole cell is cleared so the
                // sign shows only once.
                _actions[6] = (short) ((_map[i] >> 8) & 0xff);
                _map[i] = 0;
                continue;
            }
            if (_map[i] >> 8 != 0 && _actions[2] < 0) {
                // The feet come before the body, so only the first trigger found since clearAction
                // is kept, and high byte 1 gives trigger 0. The & 0xff is needed because a short
                // shifted right keeps its sign.
                _actions[2] = (short) (((_map[i] >> 8) & 0xff) - 1);
            }
            if (t == TILE_ITEM) {
                _actions[4]++;
                // Items and quakes clear their tile so each works only once. Harm and kill cells
                // stay and act on every touch.
                _map[i] &= 0xff00;
            } else if (t == TILE_HARM) {
                _actions[3] = 1;
            } else if (t == TILE_KILL) {
                _actions[1] = 1;
            } else if (t == TILE_QUAKE) {
                _actions[5] = QUAKE_FRAMES;
                _map[i] &= 0xff00;
            }
        }

        for (int i = 0; i < pnjs.length; i++) {
            if (pnjs[i] == null) {
                continue;
            }
            // Walk until a wall or the end of the floor, then turn back
            int ahead = pnjX[i] + pnjDir[i] * (pnjs[i].iBoxWidth >> 1);
            if (isSolid(ahead, pnjY[i] - 1) || !isSolid(ahead, pnjY[i])) {
                pnjDir[i] = -pnjDir[i];
            }
            pnjX[i] += pnjDir[i] * pnjs[i].getSpeedX();
            // Animation 0 faces left and 1 faces right. Setting the same one every frame keeps it
            // running.
            pnjs[i].setAnimation(pnjDir[i] < 0 ? 0 : 1, 2, false);
            // The screen position is set again every frame because the camera may have moved.
            pnjs[i].setPosition(getScreenPtX(pnjX[i]), getScreenPtY(pnjY[i]));
            pnjs[i].updateAnime();

            boolean inFront = facingLeft ? pnjX[i] < wx : pnjX[i] > wx;
            // The spit is checked before contact, even for a hidden player, so an enemy it reaches
            // never hurts. It reaches a screen width ahead and two cells up or down.
            if (attackTimer > 0 && inFront && Math.abs(pnjX[i] - wx) < screenWidth && Math.abs(pnjY[i] - wy) < 2 * tile) {
                // A removed enemy stays null until the map's cells are read again.
                pnjs[i].delete();
                pnjs[i] = null;
            } else if (!hidden && Math.abs(pnjX[i] - wx) < tile && wy > pnjY[i] - 2 * tile && wy < pnjY[i] + tile) {
                // Feet above the top of the enemy's cell crush it. With tile 15 and the enemy at y
                // 960, falling feet at 931..944 do.
                if (airborne && wy < pnjY[i] - tile) {
                    pnjs[i].delete();
                    pnjs[i] = null;
                } else {
                    _actions[0] = 1;
                }
            }
        }
    }

    /**
     * Draw the cells in view, then the enemies.
     */
    public void draw(Graphics g, int shakeX, int shakeY) {
        // One more row and column are drawn than fit, for cells cut by the view's edges. Quake
        // cells and tiles 0x29..0x2f have no image.
        for (int row = cameraY / tile; row <= (cameraY + screenHeight) / tile && row < _mapHght; row++) {
            for (int col = cameraX / tile; col <= (cameraX + screenWidth) / tile && col < _mapWdth; col++) {
                int t = _map[row * _mapWdth + col] & 0xff;
                Bitmap b = null;
                if (t > 0 && t <= TILE_SOLID_LAST) {
                    b = tileBitmap;
                } else if (t == TILE_ITEM) {
                    b = itemBitmap;
                } else if (t == TILE_HIDE) {
                    b = hideBitmap;
                } else if (t == TILE_HARM || t == TILE_KILL) {
                    b = harmBitmap;
                } else if (t == TILE_SIGN) {
                    b = signBitmap;
                }
                if (b != null) {
                    b.draw(g, col * tile - cameraX + shakeX, row * tile - cameraY + shakeY);
                }
            }
        }
        // Enemies are drawn after the cells so they stay in front.
        for (int i = 0; i < pnjs.length; i++) {
            if (pnjs[i] != null) {
                pnjs[i].draw(g, shakeX, shakeY);
            }
        }
    }
}
