/*
 * Checks EnemySprite's state machine through what it changes: state numbers, facing, position, the
 * regions it draws, and the popup and HUD totals. Enemies are placed at tile centres and ticked
 * one at a time, and the player is moved around to trigger or break sight. Sprites, player and HUD
 * totals are static in GameUtil, so setUp rebuilds them before each test. Every enemy made is
 * added to the shared list so that its removal can be checked.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EnemySpriteTest {

    /**
     * Records the regions drawn: source y, width and height of each, and the image.
     */
    static final class RecordingGraphics extends Graphics {
        final Vector calls = new Vector();

        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            // Only source y, width and height are kept, plus the image so that the sheet can be
            // told apart from the effect strip.
            calls.addElement(new Object[] { img, new int[] { sy, w, h } });
        }
    }

    @BeforeClass
    public static void startEmulator() {
        // A running emulator is needed for lcdui images such as those GameUtil.getImage creates.
        org.microemu.app.Headless.main(new String[0]);
    }

    @Before
    public void setUp() {
        GameUtil.sprites = new Vector();
        GameUtil.player = new GameSprite();
        // Tile (9, 9) is the far floor corner, away from where most enemies are placed.
        placePlayer(9, 9);
        GameUtil.hudX = 0;
        GameUtil.hudY = 0;
    }

    private static int tile(int t) {
        // Centre of tile t in position units: 5 gives 5632.
        return (t << 10) + 512;
    }

    private static void placePlayer(int tx, int ty) {
        GameUtil.player.setPosition(tile(tx), tile(ty));
    }

    private static EnemySprite enemy(int kind, int tx, int ty) {
        EnemySprite e = new EnemySprite();
        e.initState(tile(tx), tile(ty), (byte) kind, 0);
        GameUtil.sprites.addElement(e);
        return e;
    }

    private static void ticks(EnemySprite e, int n) {
        for (int i = 0; i < n; i++) {
            e.tick();
        }
    }

    @Test
    public void initStateSizesAndStartsEachKind() {
        for (int kind = 0; kind < 6; kind++) {
            EnemySprite e = enemy(kind, 5, 5);
            // Kinds 2 and 5 are expected to start in state 0 and the rest in state 1; each kind's
            // frame is 9 + kind wide and 17 + kind high.
            assertEquals(kind == 2 || kind == 5 ? 0 : 1, e.state);
            RecordingGraphics g = new RecordingGraphics();
            e.drawSprite(g);
            int[] region = (int[]) ((Object[]) g.calls.elementAt(0))[1];
            assertEquals(9 + kind, region[1]);
            assertEquals(17 + kind, region[2]);
        }
    }

    @Test
    public void wanderersWaitThenWalkAndTurnAtWalls() {
        for (int kind = 2; kind <= 5; kind += 3) {
            EnemySprite e = enemy(kind, 1, 5);
            // The wait is exactly 72 ticks: still state 0 after 71, state 1 after the 72nd.
            ticks(e, 71);
            assertEquals(0, e.state);
            ticks(e, 1);
            assertEquals(1, e.state);
            // Facing left from tile 1 points at the border wall; the enemy must not enter it and
            // must end up facing and moving right.
            e.setDirection(6);
            ticks(e, 10);
            assertTrue(e.getPosX() >= 1 << 10);
            assertEquals(2, e.facing);
            assertTrue(e.speedX > 0);
        }
    }

    @Test
    public void shooterShootsThenHidesThenWalks() {
        EnemySprite e = enemy(2, 2, 5);
        placePlayer(4, 5);
        // With the player two tiles to the right, angleOf gives 2, so the shot should turn the
        // facing from 3 to 2.
        e.setDirection(3);
        ticks(e, 1);
        assertEquals(5, e.state);
        assertEquals(2, e.facing);
        ticks(e, 3);
        assertEquals(11, e.state);
        // Moving the player away lets hidden state 11 end and walking resume.
        placePlayer(9, 9);
        for (int i = 0; i < 100 && e.state == 11; i++) {
            e.tick();
        }
        assertEquals(1, e.state);
    }

    @Test
    public void patrolWalksSquareAndRestsWhenItCloses() {
        for (int kind = 0; kind < 2; kind++) {
            EnemySprite e = enemy(kind, 5, 5);
            // The facing turns a quarter every two ticks and comes back to 0 after a full square.
            int[] facings = { 0, 0, 2, 2, 4, 4, 6, 6, 0 };
            for (int i = 0; i < facings.length; i++) {
                ticks(e, 1);
                assertEquals(facings[i], e.facing);
            }
            // After the square, kind 0 hides in state 11 while kind 1 keeps walking.
            assertEquals(kind == 0 ? 11 : 1, e.state);
        }
        EnemySprite e = enemy(1, 5, 5);
        // A zero timer makes the next tick rest in state 0, which again lasts 72 ticks.
        e.stateTimer = 0;
        ticks(e, 1);
        assertEquals(0, e.state);
        ticks(e, 3 * 24);
        assertEquals(1, e.state);
    }

    /**
     * State 7 after one tick from tile (3, 2) counts as having seen the player.
     */
    private static boolean sees(int facing, int px, int py) {
        EnemySprite e = enemy(0, 3, 2);
        placePlayer(px, py);
        e.setDirection(facing);
        ticks(e, 1);
        return e.state == 7;
    }

    @Test
    public void sightNeedsFacingRangeClearLineAndLivePlayer() {
        // Seen: directly, or one direction off the facing. Not seen: behind, past the wall at tile
        // (3, 3), three tiles away, or with the player dead in state 3.
        assertTrue(sees(0, 2, 1));
        assertTrue(sees(1, 4, 2));
        assertFalse(sees(2, 2, 2));
        assertFalse(sees(4, 3, 4));
        assertFalse(sees(2, 6, 2));
        GameUtil.player.setState((byte) 3);
        assertFalse(sees(0, 2, 1));
    }

    @Test
    public void chaserAttacksThenPausesBeforeAttackingAgain() {
        EnemySprite e = enemy(0, 5, 5);
        placePlayer(6, 5);
        // Offset a little downward so the enemy must close in on both axes.
        GameUtil.player.setPosition(GameUtil.player.getPosX(), GameUtil.player.getPosY() + 100);
        e.setDirection(2);
        // Two ticks to see the player and start the attack in state 6; two more put the enemy
        // exactly on the player.
        ticks(e, 2);
        assertEquals(6, e.state);
        ticks(e, 2);
        assertEquals(GameUtil.player.getPosX(), e.getPosX());
        assertEquals(GameUtil.player.getPosY(), e.getPosY());
        // After 35 more ticks the attack ends in state 8.
        ticks(e, 35);
        assertEquals(8, e.state);
        e.setPosition(tile(5), tile(5));
        e.setDirection(2);
        e.setState((byte) 7);
        // In state 7 the enemy waits 119 ticks and attacks again on the 120th.
        for (int i = 0; i < 119; i++) {
            e.tick();
            assertEquals(7, e.state);
        }
        ticks(e, 1);
        assertEquals(6, e.state);

        // Kind 4 sees the player but stays in state 7, then loses sight into state 8 and returns
        // to walking 25 ticks later.
        EnemySprite watcher = enemy(4, 5, 5);
        placePlayer(6, 5);
        watcher.setDirection(2);
        ticks(watcher, 5);
        assertEquals(7, watcher.state);
        placePlayer(1, 1);
        ticks(watcher, 1);
        assertEquals(8, watcher.state);
        ticks(watcher, 25);
        assertEquals(1, watcher.state);
    }

    @Test
    public void drawHidesInStates10And11AndOverlaysEffects() {
        EnemySprite e = enemy(1, 5, 5);
        byte[] states = { 10, 11, 1, 5, 7, 8, 6 };
        // States 10 and 11 draw nothing, state 1 only the body, and the rest the body plus one
        // effect frame from the strip.
        int[] drawn = { 0, 0, 1, 2, 2, 2, 2 };
        for (int i = 0; i < states.length; i++) {
            e.setState(states[i]);
            RecordingGraphics g = new RecordingGraphics();
            e.drawSprite(g);
            assertEquals(drawn[i], g.calls.size());
            if (drawn[i] == 2) {
                Object[] effect = (Object[]) g.calls.elementAt(1);
                assertTrue(effect[0] == GameUtil.getImage(GameUtil.spriteImage));
                // Only state 6 uses the later effect group, frames 4 and up, which start 4 * 16
                // pixels down the strip.
                assertEquals(states[i] == 6, ((int[]) effect[1])[0] >= 4 * 16);
            }
        }
    }

    @Test
    public void defeatScoresThenDiesAndLeavesTheWorld() {
        for (int kind = 0; kind <= 2; kind += 2) {
            EnemySprite e = enemy(kind, 5, 5);
            e.drawScore();
            // Kind 0 scores 100 and kind 2 scores 50, shown at the enemy's centre.
            assertEquals(kind == 0 ? "100" : "50", GameUtil.popupText);
            assertEquals(e.getCenterX(), GameUtil.popupX);
            assertFalse(e.isActive());
            // 13 ticks to reach state 4, then one more to leave the sprite list.
            ticks(e, 13);
            assertEquals(4, e.state);
            ticks(e, 1);
            assertFalse(GameUtil.sprites.contains(e));
        }
        // The two defeats add 150 to one HUD total and take 30 from the other.
        assertEquals(150, GameUtil.hudX);
        assertEquals(-30, GameUtil.hudY);
    }

    @Test
    public void chargeHidesThenAimsAtPlayer() {
        EnemySprite e = enemy(1, 5, 5);
        e.startCharge();
        ticks(e, 36);
        assertEquals(10, e.state);
        ticks(e, 1);
        assertEquals(1, e.state);
        // From (5, 5) toward the player at (9, 9), dx equals dy, so angleOf gives 3.
        assertEquals(3, e.facing);
    }

    @Test
    public void slideAndRestAreInactiveUntilReset() {
        EnemySprite e = enemy(3, 5, 5);
        assertEquals(3, e.getKind());
        assertTrue(e.isActive());
        e.startSlide(6);
        assertFalse(e.isActive());
        assertEquals(6, e.facing);
        e.resetIdle();
        assertTrue(e.isActive());
        e.setState((byte) 11);
        assertFalse(e.isActive());
    }
}
