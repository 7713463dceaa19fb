/*
 * Holds the state every part of the game shares: the wall map, the sprite list and player, the
 * lazily made images, the popup and the two HUD totals. It also supplies the fixed-point helpers
 * that sprites use to move, aim and test sight. Positions everywhere are in tile units with 10
 * fractional bits, so tileAt and lineBlocked shift by 10 to find a map cell. drawText writes the
 * popup fields, and GameCanvas counts them down and draws them.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameUtil {

    public static final int tileSize = 16;

    /**
     * The level: one room, eleven tiles square. A tile with bits 0xC set is a wall.
     */
    public static final byte[][] tileMap = {
        { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 },
        { 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12 },
        { 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12 },
        { 12, 0, 0, 12, 12, 0, 0, 0, 0, 0, 12 },
        { 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12 },
        { 12, 0, 0, 0, 0, 0, 0, 0, 12, 0, 12 },
        { 12, 0, 0, 0, 0, 0, 0, 0, 12, 0, 12 },
        { 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12 },
        { 12, 0, 0, 0, 0, 0, 12, 12, 0, 0, 12 },
        { 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12 },
        { 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 }
    };

    /**
     * The art. Image 0 is the strip of effect frames, square and stacked down the strip; image 1
     * is the sprite sheet, one row of facings per kind. Both are blank placeholders.
     */
    public static final int spriteImage = 0;
    public static final int sheetImage = 1;
    /**
     * Width and height of image id sit at indices 2id and 2id + 1. The strip is 16 by 128, eight
     * square frames; the sheet is 112 by 226.
     */
    private static final int[] imageSizes = { 16, 128, 112, 226 };
    private static final Image[] images = new Image[2];

    /**
     * The frame tables: the frames of each animation group. Groups 4 and 5 are the effects.
     */
    public static final int spriteSheet = 0;
    private static final byte[][][] frameTables = { { null, null, null, null, { 0, 1, 2, 3 }, { 4, 5, 6, 7 } } };

    public static GameSprite player;
    public static Vector sprites;

    public static String popupText;
    public static int popupX;
    public static int popupY;
    public static int popupTicks;
    public static int hudX;
    public static int hudY;

    private static final Random random = new Random();

    public static int randomInt(int lo, int hi) {
        // hi is exclusive; Random.nextInt throws when hi is not above lo.
        return lo + random.nextInt(hi - lo);
    }

    public static int wrapIndex(int v, int lo, int hi) {
        int n = hi - lo;
        // Adding n before the second modulo keeps negative input in range: v = -2 over 0..8 gives
        // 6.
        return lo + ((v - lo) % n + n) % n;
    }

    public static int rotate(int heading, int turnStep) {
        // Each turn step is a quarter turn, two of the eight directions; heading 6 with turnStep 1
        // wraps to 0.
        return wrapIndex(heading + 2 * turnStep, 0, 8);
    }

    public static int aimAt(int heading, int turnStep, int x, int y) {
        // With the player dead, the sprite keeps turning as a patrol would instead of aiming.
        if (!player.isAlive()) {
            return rotate(heading, turnStep);
        }
        return angleOf(player.getPosX() - x, player.getPosY() - y);
    }

    /**
     * The nearest of the eight directions: first in the quarter right and down (2, 3 or 4), then
     * mirrored. 2 / 5 stands for tan(22.5 degrees).
     */
    public static int angleOf(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // Example dx = -10, dy = -10: neither axis is more than 2.5 times the other, so dir is 3;
        // dy < 0 makes it 1; dx < 0 makes it 7, up and left. A zero vector gives 3.
        int dir = (ay * 5 < ax * 2) ? 2 : (ax * 5 < ay * 2) ? 4 : 3;
        if (dy < 0) {
            dir = 4 - dir;
        }
        if (dx < 0) {
            dir = (8 - dir) & 7;
        }
        return dir;
    }

    public static int distance(int a, int b) {
        return Math.abs(a - b);
    }

    /**
     * The tile at a position (10 fractional bits). Outside the map counts as a wall.
     */
    public static int tileAt(int x, int y) {
        int tx = x >> 10;
        int ty = y >> 10;
        // Negative positions shift to negative tiles, so they also take this branch.
        if (ty < 0 || ty >= tileMap.length || tx < 0 || tx >= tileMap[ty].length) {
            return 0xC;
        }
        return tileMap[ty][tx];
    }

    /**
     * Walks the line in quarter-tile steps, both ends included.
     */
    public static boolean lineBlocked(int x2, int y2, int x1, int y1) {
        // 256 is a quarter tile, and the + 1 keeps steps above zero when the points are equal.
        // From tile (3, 2) to (2, 1) both spans are 1024, giving 5 steps and 6 samples.
        int steps = (Math.max(distance(x2, x1), distance(y2, y1)) >> 8) + 1;
        for (int i = 0; i <= steps; i++) {
            // Samples run from (x1, y1) at i = 0 to (x2, y2) at i = steps; any wall sample blocks
            // the line.
            if ((tileAt(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps) & 0xC) != 0) {
                return true;
            }
        }
        return false;
    }

    public static void removeSprite(GameSprite s) {
        sprites.removeElement(s);
    }

    public static Image getImage(int id) {
        if (images[id] == null) {
            // Only ids 0 and 1 have a slot; each image is made once, blank and mutable, and then
            // reused.
            images[id] = Image.createImage(imageSizes[id << 1], imageSizes[(id << 1) + 1]);
        }
        return images[id];
    }

    public static int getImageWidth(Image img) {
        return img.getWidth();
    }

    /**
     * The height of one frame: the frames are square.
     */
    public static int getImageHeight(Image img) {
        return img.getWidth();
    }

    public static byte[][] getFrames(int sheet) {
        // Only sheet 0 exists, and in it only groups 4 and 5 hold frames.
        return frameTables[sheet];
    }

    public static int frameCount(byte[][] frames, int group) {
        return frames[group].length;
    }

    public static int pickFrame(byte[][] frames, int group, int index) {
        return frames[group][index];
    }

    public static void drawImage(Image img, Graphics g, int frame, int x, int y) {
        int size = getImageWidth(img);
        // Frames are stacked down the strip: frame 5 of a 16-wide strip starts at y = 80.
        g.drawRegion(img, 0, frame * size, size, size, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawText(String text, int x, int y, int ticks) {
        popupText = text;
        popupX = x;
        popupY = y;
        // GameCanvas shows the text while popupTicks is above zero and counts it down once a tick.
        popupTicks = ticks;
    }

    public static void drawHudX(int v) {
        // Running total: each call adds to the value shown in the HUD.
        hudX += v;
    }

    public static void drawHudY(int v) {
        hudY += v;
    }
}
