/*
 * Runs GameScreen.step on small caves built from strings with setCave, each diamond worth 10, and
 * checks the cells after each step. move sets pressedDir, which movePlayer reads and then clears,
 * so each move is one step with one tap. at masks off the flag and direction bits so a cell
 * compares as a plain element. The last test loads every level of caves.txt and checks its shape.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The cave's rules, step by step on small caves. */
public class GameRulesTest {

    /**
     * Indexes into DX and DY, so right adds one to x and left takes one away.
     */
    private static final int UP = 0, RIGHT = 1, LEFT = 3;

    private GameScreen game;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
    }

    private void cave(int need, int seconds, String... rows) {
        game = new GameScreen(null);
        // setCave and step never touch the canvas, so null is enough here.
        game.setCave(rows, need, seconds, 10);
    }

    private int at(int x, int y) {
        // Only the low four bits are the element; FALLING, MOVED and an enemy's direction bits sit
        // above them.
        return game.map[y * game.width + x] & 0x0F;
    }

    private void move(int dir) {
        // No arrow is held, so movePlayer takes pressedDir as the direction.
        game.pressedDir = dir;
        game.step();
    }

    @Test
    public void playerDigsAndCollectsDiamonds() {
        // Two are needed so that one diamond leaves 1 still needed and the exit stays shut; the
        // score becomes 10.
        cave(2, 100, "#####", "#P.*#", "#####");
        move(RIGHT);
        assertEquals(GameScreen.EMPTY, at(1, 1));
        assertEquals(GameScreen.PLAYER, at(2, 1));
        move(RIGHT);
        assertEquals(GameScreen.PLAYER, at(3, 1));
        assertEquals(1, game.diamondsNeeded);
        assertEquals(10, game.score);
    }

    @Test
    public void boulderIsPushedSidewaysOnlyIntoEmptySpace() {
        cave(1, 100, "######", "#Po_.#", "#....#", "######");
        // The boulder at (2,1) goes into the empty (3,1), and the player follows into its cell.
        move(RIGHT);
        assertEquals(GameScreen.PLAYER, at(2, 1));
        assertEquals(GameScreen.BOULDER, at(3, 1));
        // Now (4,1) is dirt, not empty, so neither the boulder nor the player moves.
        move(RIGHT);
        assertEquals(GameScreen.PLAYER, at(2, 1));
        assertEquals(GameScreen.BOULDER, at(3, 1));
    }

    @Test
    public void boulderFallsOneCellAStepLandsAndCrushesOnlyWhenFalling() {
        cave(1, 100, "#####", "#.o.#", "#._.#", "#._.#", "#...#", "#####");
        // The boulder at index 7 drops into index 12 marked FALLING; MOVED is cleared when the
        // step ends.
        game.step();
        assertEquals(GameScreen.BOULDER | GameScreen.FALLING, game.map[2 * 5 + 2]);
        game.step();
        // On the third step there is dirt below, so it lands and loses FALLING, leaving exactly
        // BOULDER at index 17.
        game.step();
        assertEquals(GameScreen.BOULDER, game.map[3 * 5 + 2]);

        cave(1, 100, "#####", "#.o.#", "#.P.#", "#####");
        // A boulder resting on the player is not falling, so it neither crushes nor rolls.
        game.step();
        assertEquals(GameScreen.PLAYING, game.state);

        cave(1, 100, "#####", "#.*.#", "#._.#", "#.P.#", "#####");
        // The first step drops the diamond into (2,2); on the second it is falling onto the
        // player, so explode kills it.
        game.step();
        game.step();
        assertEquals(GameScreen.DEAD, game.state);
    }

    @Test
    public void boulderRollsOffToTheLeftElseToTheRight() {
        cave(1, 100, "#####", "#_o_#", "#_=_#", "#...#", "#####");
        // There is brick below and both cells on the left are empty, so it rolls to (1,1).
        game.step();
        assertEquals(GameScreen.BOULDER, at(1, 1));
        assertEquals(GameScreen.EMPTY, at(2, 1));

        cave(1, 100, "#####", "#.o_#", "#.*_#", "#...#", "#####");
        game.step();
        // The left side is dirt, so it rolls right; the diamond below it is not falling and stays
        // put.
        assertEquals(GameScreen.BOULDER, at(3, 1));
        assertEquals(GameScreen.DIAMOND, at(2, 2));
    }

    @Test
    public void enemyTurnsLeftElseGoesOnElseTurnsRight() {
        // it starts facing up: its left is steel, so it goes on up; then both are steel and it
        // turns right where it stands; then it goes on to the right
        cave(1, 100, "######", "#____#", "#E####", "######");
        game.step();
        assertEquals(GameScreen.ENEMY, at(1, 1));
        game.step();
        assertEquals(GameScreen.ENEMY, at(1, 1));
        game.step();
        assertEquals(GameScreen.ENEMY, at(2, 1));
        // in the open it takes the left turn first
        cave(1, 100, "#####", "#___#", "#_E_#", "#___#", "#####");
        // Left of up is (1,2), which is empty, so the enemy turns and moves there.
        game.step();
        assertEquals(GameScreen.ENEMY, at(1, 2));
    }

    @Test
    public void fallingBoulderBlowsUpAnEnemyAndTheExplosionSparesSteel() {
        cave(1, 100, "#####", "#.o.#", "#._.#", "#.E.#", "#####");
        // On step 1 the boulder drops to (2,2) and the enemy, blocked above, turns right; on step
        // 2 the falling boulder hits it and explode(2,3) covers rows 2 to 4.
        game.step();
        game.step();
        for (int y = 2; y <= 3; ++y) {
            for (int x = 1; x <= 3; ++x) {
                assertEquals(GameScreen.EXPLOSION, at(x, y));
            }
        }
        assertEquals(GameScreen.STEEL, at(2, 4));
        // Each explosion stage lasts one step: 10, then 11, then 12, then EMPTY.
        game.step();
        game.step();
        game.step();
        assertEquals(GameScreen.EMPTY, at(2, 3));
    }

    @Test
    public void enemyNextToThePlayerExplodesWithThePlayer() {
        cave(1, 100, "######", "#P.E.#", "######");
        // The scan reaches the player first and moves it to (2,1); the enemy at (3,1) then finds
        // it beside itself and explodes around its own cell.
        move(RIGHT);
        assertEquals(GameScreen.DEAD, game.state);
        assertEquals(GameScreen.EXPLOSION, at(2, 1));
    }

    @Test
    public void exitOpensWithTheLastDiamondNeededAndFinishesTheCave() {
        cave(1, 100, "#####", "#*P_X", "#####");
        move(RIGHT);
        // The exit is still closed, so the second right is refused at (3,1).
        move(RIGHT);
        assertEquals(GameScreen.PLAYER, at(3, 1));
        move(LEFT);
        // The second left takes the diamond: the need drops to 0 and every EXIT becomes EXIT_OPEN.
        move(LEFT);
        assertEquals(GameScreen.EXIT_OPEN, at(4, 1));
        move(RIGHT);
        move(RIGHT);
        // That makes seven steps in all, and the clock only counts on every eighth, so timeLeft is
        // still 100 as the player walks in, giving 10 + 100.
        move(RIGHT);
        assertEquals(GameScreen.FINISHED, game.state);
        // the diamond, then a point for each second left
        assertEquals(10 + 100, game.score);
    }

    @Test
    public void playerDiesWhenTheClockRunsOut() {
        cave(1, 2, "###", "#P#", "###");
        // Step 8 brings timeLeft to 1; step 16 brings it to 0 and explodes the player.
        for (int i = 0; i < 15; ++i) {
            game.step();
        }
        assertEquals(GameScreen.PLAYING, game.state);
        assertEquals(1, game.timeLeft);
        game.step();
        assertEquals(GameScreen.DEAD, game.state);
    }

    @Test
    public void theChosenLevelIsPlayedFromCavesTxt() {
        game = new GameScreen(null);
        // A non-rush init also writes the save; level 1 starts the player with dirt above it.
        game.init(Emulator.midlet, null, 1, false, false);
        // level 1: up into the dirt, then right onto a diamond worth 10
        move(UP);
        move(RIGHT);
        assertEquals(10, game.getScore());

        for (int level = 1; level <= 16; ++level) {
            game.init(Emulator.midlet, null, level, true, false);
            // The cave must be larger than drawCave's 176 by 192 pixel view, or the view would
            // read rows and columns past the map.
            assertTrue(game.width >= 20 && game.height >= 14);
            int diamonds = 0, players = 0, exits = 0;
            for (int y = 0; y < game.height; ++y) {
                for (int x = 0; x < game.width; ++x) {
                    boolean border = 0 == x || 0 == y || game.width - 1 == x || game.height - 1 == y;
                    diamonds += GameScreen.DIAMOND == at(x, y) ? 1 : 0;
                    players += GameScreen.PLAYER == at(x, y) ? 1 : 0;
                    exits += GameScreen.EXIT == at(x, y) ? 1 : 0;
                    // The border must be steel or exit because step, explode and moveEnemy read
                    // neighbouring cells without any bounds check.
                    assertTrue(!border || GameScreen.STEEL == at(x, y) || GameScreen.EXIT == at(x, y));
                }
            }
            // setCave keeps the last P it finds as the player's position, so a level needs exactly
            // one.
            assertEquals(1, players);
            assertEquals(1, exits);
            // There must be strictly more diamonds than needed, so the exit can open with diamonds
            // to spare.
            assertTrue(diamonds > game.diamondsNeeded);
        }
    }
}
