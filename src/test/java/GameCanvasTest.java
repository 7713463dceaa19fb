/*
 * Builds the world through the GameCanvas constructor and checks its layout, then runs the canvas
 * tick directly, without the thread or painting.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameCanvasTest {

    @Test
    public void buildsTheWorldAndItsTickMovesTheEnemies() {
        org.microemu.app.Headless.main(new String[0]);
        GameCanvas canvas = new GameCanvas();
        // The player plus the six enemies, with the player first and the enemies in kind order.
        assertEquals(7, GameUtil.sprites.size());
        assertTrue(GameUtil.sprites.elementAt(0) == GameUtil.player);
        int[] startX = new int[6];
        int[] startY = new int[6];
        boolean[] moved = new boolean[6];
        for (int i = 0; i < 6; i++) {
            EnemySprite e = (EnemySprite) GameUtil.sprites.elementAt(i + 1);
            assertEquals(i, e.getKind());
            startX[i] = e.getPosX();
            startY[i] = e.getPosY();
        }
        // A hundred ticks covers the 72-tick wait of the kinds that start in state 0, so every
        // enemy should have moved.
        for (int t = 0; t < 100; t++) {
            canvas.tick();
            for (int i = 0; i < 6; i++) {
                EnemySprite e = (EnemySprite) GameUtil.sprites.elementAt(i + 1);
                moved[i] |= e.getPosX() != startX[i] || e.getPosY() != startY[i];
            }
        }
        for (int i = 0; i < 6; i++) {
            assertTrue("kind " + i, moved[i]);
        }
    }
}
