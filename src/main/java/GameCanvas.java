/*
 * Runs the game loop on its own thread. Each pass ticks every sprite in GameUtil.sprites, applies
 * the held direction key to the player and counts down the popup, then repaints and waits for the
 * paint to finish before sleeping. The constructor fills the shared sprite list that GameUtil and
 * the sprites read, so it must run before any tick or paint. Key events arrive on the UI thread
 * and only write keyDirection, which the loop thread reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Where each kind of enemy starts, in tiles: x then y.
     */
    private static final int[] enemyTiles = { 2, 1, 5, 1, 8, 2, 2, 6, 5, 6, 9, 8 };

    private volatile boolean running;
    /**
     * -1 means no key is held; any other value is 0, 2, 4 or 6, set by keyPressed.
     */
    private volatile int keyDirection = -1;

    public GameCanvas() {
        GameUtil.sprites = new Vector();
        GameUtil.player = new GameSprite();
        GameUtil.player.setWidth(10);
        GameUtil.player.setHeight(16);
        // Tile (1, 9) plus half a tile puts the player at the centre of that tile: 1536, 9728.
        GameUtil.player.setPosition((1 << 10) + 512, (9 << 10) + 512);
        GameUtil.sprites.addElement(GameUtil.player);
        for (int kind = 0; kind < 6; kind++) {
            EnemySprite enemy = new EnemySprite();
            enemy.initState((enemyTiles[kind << 1] << 10) + 512, (enemyTiles[(kind << 1) + 1] << 10) + 512,
                (byte) kind, 0);
            GameUtil.sprites.addElement(enemy);
        }
    }

    public void start() {
        running = true;
        new Thread(this).start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            tick();
            repaint();
            serviceRepaints();
            try {
                // 83 ms gives about twelve ticks a second, the rate the step tables in GameSprite
                // assume.
                Thread.sleep(83);
            } catch (InterruptedException e) {
                // An interrupt ends this thread's loop without clearing running.
                return;
            }
        }
    }

    /**
     * One tick of the world. Sprites are ticked from the last, so one that removes itself does
     * not make the next one skipped.
     */
    public void tick() {
        for (int i = GameUtil.sprites.size() - 1; i >= 0; i--) {
            ((GameSprite) GameUtil.sprites.elementAt(i)).tick();
        }
        // The player's step is queued after its own tick in the loop above, so it moves in the
        // next tick's updateBase.
        if (keyDirection >= 0) {
            GameUtil.player.setDirection(keyDirection);
            GameUtil.player.updateFrame();
        }
        if (GameUtil.popupTicks > 0) {
            GameUtil.popupTicks--;
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Only the four plain directions move the player; any other game action clears the held
        // direction.
        keyDirection = (action == UP) ? 0 : (action == RIGHT) ? 2 : (action == DOWN) ? 4 : (action == LEFT) ? 6 : -1;
    }

    protected void keyReleased(int keyCode) {
        keyDirection = -1;
    }

    protected void paint(Graphics g) {
        int size = GameUtil.tileSize;
        for (int y = 0; y < GameUtil.tileMap.length; y++) {
            for (int x = 0; x < GameUtil.tileMap[y].length; x++) {
                // Walls, tiles with bits 0xC set, are grey; floor is dark green.
                g.setColor(((GameUtil.tileMap[y][x] & 0xC) != 0) ? 0x808080 : 0x204020);
                g.fillRect(x * size, y * size, size, size);
            }
        }
        // Drawn in list order, so the player, first in the list, sits under the enemies.
        for (int i = 0; i < GameUtil.sprites.size(); i++) {
            ((GameSprite) GameUtil.sprites.elementAt(i)).drawSprite(g);
        }
        g.setColor(0xFFFF00);
        if (GameUtil.popupTicks > 0) {
            g.drawString(GameUtil.popupText, GameUtil.popupX, GameUtil.popupY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.drawString(GameUtil.hudX + "  " + GameUtil.hudY, 2, 0, Graphics.TOP | Graphics.LEFT);
    }
}
