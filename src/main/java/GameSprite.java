/*
 * Holds a sprite's position in tile units with 10 fractional bits and moves it in two phases.
 * updateFrame queues one step of the current direction into the drift unless the target tile is a
 * wall, and updateBase, run from tick, adds the drift and then clears it. Subclasses hook into
 * setState through getFrameSize and applyStateFrame, and into the loop through tick and
 * drawSprite. Drawing scales the position to pixels and cuts one frame from the shared sprite
 * sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class GameSprite {

    /**
     * One step along each of the eight directions, 0 up and clockwise. The speed is one tile per
     * second: (1 << 10) * 83 / 1000 per tick.
     */
    private static final int[] stepX = { 0, 85, 85, 85, 0, -85, -85, -85 };
    private static final int[] stepY = { -85, -85, 0, 85, 85, 85, 0, -85 };

    /**
     * The frame drawn for each facing.
     */
    protected static final byte[] facingFrames = { 0, 1, 2, 3, 4, 5, 6, 7 };

    protected int kind;
    protected int heading;
    protected byte state;
    protected int stateTimer;
    protected int turnStep;
    protected int facing;
    protected int spriteFrame;
    protected int recoil;
    /**
     * Position in tiles times 1024; (t << 10) + 512 is the centre of tile t.
     */
    protected int posX;
    protected int posY;
    /**
     * Movement queued by updateFrame this tick, then applied and zeroed by updateBase.
     */
    protected int driftX;
    protected int driftY;
    protected int speedX;
    protected int speedY;
    protected int bounceX;
    protected int bounceY;

    private int width;
    private int height;
    private int frameRow;
    private int stepTicks;
    private int stepCount;

    public final void setWidth(int w) {
        width = w;
    }

    public final void setHeight(int h) {
        height = h;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final int getCenterX() {
        // Tile units to pixels: 1536 * 16 >> 10 is 24, the centre of tile 1.
        return posX * GameUtil.tileSize >> 10;
    }

    public final int getCenterY() {
        return posY * GameUtil.tileSize >> 10;
    }

    public final void setState(byte s, int t) {
        stateTimer = t;
        setState(s);
    }

    public final void setState(byte s) {
        state = s;
        // state is stored first so that an overriding getFrameSize or applyStateFrame sees the new
        // state; in this class the row stays unchanged.
        applyHeight(getFrameSize());
        applyStateFrame();
    }

    public final void setDirection(int d) {
        facing = d;
        // d indexes the step tables, so it must be 0 to 7.
        speedX = stepX[d];
        speedY = stepY[d];
    }

    public final void setAnim(int n) {
        stepTicks = n;
        stepCount = 0;
    }

    public final void applyHeight(int row) {
        frameRow = row;
    }

    public final void updateBase() {
        posX += driftX;
        posY += driftY;
        driftX = 0;
        driftY = 0;
        bounceX = 0;
        bounceY = 0;
        if (recoil > 0) {
            recoil--;
        }
    }

    public final void updateFrame() {
        // Each axis is tested on its own, so a diagonal step along a wall still moves along the
        // free axis.
        if ((getBlockFlags(speedX) & 0xC) == 0) {
            driftX += speedX;
        }
        if ((getBlockFlagsY(speedY) & 0xC) == 0) {
            driftY += speedY;
        }
        stepCount++;
    }

    public final boolean stepComplete() {
        if (stepCount < stepTicks) {
            return false;
        }
        stepCount = 0;
        // turnStep counts 0 to 3 and wraps, feeding GameUtil.rotate.
        turnStep = (turnStep + 1) & 3;
        return true;
    }

    public final int getBlockFlags(int dx) {
        int tile = GameUtil.tileAt(posX + dx, posY);
        bounceX = ((tile & 0xC) != 0) ? -dx : 0;
        return tile;
    }

    public final int getBlockFlagsY(int dy) {
        int tile = GameUtil.tileAt(posX, posY + dy);
        bounceY = ((tile & 0xC) != 0) ? -dy : 0;
        return tile;
    }

    public final void drawBase(Graphics g) {
        // The frame column is spriteFrame times width; frameRow is a pixel offset down the sheet.
        g.drawRegion(GameUtil.getImage(GameUtil.sheetImage), spriteFrame * width, frameRow, width, height,
            Sprite.TRANS_NONE, getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
    }

    public final boolean isAlive() {
        // States 3 and 4 count as dead; in them GameUtil.aimAt stops tracking the player.
        return state != 3 && state != 4;
    }

    public void tick() {
        updateBase();
    }

    public void drawSprite(Graphics g) {
        drawBase(g);
    }

    public void applyStateFrame() {
    }

    public int getFrameSize() {
        return frameRow;
    }
}
