/*
 * Checks what GameScreen does between caves: nextCave's handling of lives and level progress, the
 * "saveOK" record written as each normal cave starts and read back by CONTINUE, rush mode, and the
 * 0xF0 key sequence. Most tests call init and nextCave directly on a screen with no canvas and set
 * state by hand. The last test runs the game thread on a real canvas and presses keys into it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The game between caves: lives, level progress, the saved game, rush and the key sequence. */
public class GameFlowTest {

    private final SaveData saveData = SaveData.getInstance();
    private GameScreen game;

    @Before
    public void setUp() throws Exception {
        // Emulator.start deletes every record store and sets level progress to 1,0,0,0 four times
        // over, so each test starts with no save and with index 3 (level 4) locked.
        Emulator.start();
        game = new GameScreen(null);
    }

    private static boolean hasSave() {
        try {
            // Opening without create throws when the store is absent, which is how a deleted save
            // shows here.
            RecordStore.openRecordStore("saveOK", false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private GameScreen continued() {
        GameScreen next = new GameScreen(null);
        // Stage 0 with isContinue reads cave, score and lives from the record, then startCave
        // writes the same values back before loading that cave.
        next.init(Emulator.midlet, null, 0, false, true);
        return next;
    }

    @Test
    public void deathCostsALifeAndRestartsTheCaveUntilTheGameIsOver() {
        game.init(Emulator.midlet, null, 5, false, false);
        assertEquals(3, game.lives);
        game.state = GameScreen.DEAD;
        // The death takes lives from 3 to 2, restarts cave 5 and saves it with two lives, which
        // the CONTINUE below reads back.
        assertTrue(game.nextCave());
        assertEquals(5, game.cave);
        assertEquals(2, game.lives);
        assertEquals(GameScreen.PLAYING, game.state);
        assertEquals(2, continued().lives);

        game.state = GameScreen.DEAD;
        assertTrue(game.nextCave());
        game.state = GameScreen.DEAD;
        // The third death takes lives to 0, so nextCave deletes the save and returns false.
        assertFalse(game.nextCave());
        assertFalse(hasSave());
    }

    @Test
    public void finishedCaveReachesTheNextLevelAndContinueResumesIt() {
        game.init(Emulator.midlet, null, 1, false, false);
        assertTrue(hasSave());
        game.score = 50;
        game.state = GameScreen.FINISHED;
        assertTrue(game.nextCave());
        assertEquals(2, game.cave);
        // Clearing the flag in memory before load proves nextCave stored index 1 (level 2) as
        // reached.
        saveData.levelProgress[1] = 0;
        saveData.load();
        assertEquals(1, saveData.levelProgress[1]);

        GameScreen next = continued();
        assertEquals(2, next.cave);
        assertEquals(50, next.getScore());
        assertEquals(3, next.lives);

        // after the last cave the game is over
        next.cave = 16;
        // Cave 16 has no progress index to set, and ++cave gives 17, past the last cave.
        next.state = GameScreen.FINISHED;
        assertFalse(next.nextCave());
        assertFalse(hasSave());
    }

    @Test
    public void rushPlaysOneCaveWithOneLifeAndKeepsNothing() {
        game.init(Emulator.midlet, null, 3, true, false);
        assertEquals(1, game.lives);
        // A rush game never calls saveGame, and setUp removed any earlier record.
        assertFalse(hasSave());
        game.state = GameScreen.FINISHED;
        // A finished rush cave ends the game at once and opens no level.
        assertFalse(game.nextCave());
        assertEquals(0, saveData.levelProgress[3]);

        game.init(Emulator.midlet, null, 3, true, false);
        game.state = GameScreen.DEAD;
        assertFalse(game.nextCave());
    }

    @Test
    public void keySequenceReachesEveryLevelAndStartsAtTheFirstCave() {
        game.init(Emulator.midlet, null, 0xF0, false, false);
        assertEquals(1, game.cave);
        // Zeroing the array first means the ones can only come back from storage.
        saveData.levelProgress = new byte[16];
        saveData.load();
        for (int i = 0; i < 16; ++i) {
            assertEquals(1, saveData.levelProgress[i]);
        }
    }

    @Test
    public void playPausesWhileHiddenAndExitAsksFirstThenKeepsTheSave() throws Exception {
        GameCanvas2 canvas = new GameCanvas2();
        game = new GameScreen(canvas);
        game.init(Emulator.midlet, null, 1, false, false);
        canvas.stage = game;
        game.start();
        // a key skips the level's message box
        Thread.sleep(300);
        // Fire sets anyKey, which ends the level's message box early; playCave's resetKeys then
        // drops the fire itself.
        Emulator.press(canvas, -5);
        game.onHide();
        // Down is held while paused, so no step runs and the player stays on row 2.
        canvas.keyPressed(-2);
        Thread.sleep(400);
        assertEquals(2, game.playerY);
        game.onShow();
        // About five frames pass at 24 a second, with a step every third frame, so the held key
        // moves the player down at least once.
        Thread.sleep(200);
        canvas.keyReleased(-2);
        assertTrue(game.playerY > 2);
        // EXIT?: NO plays on, YES ends the game
        Emulator.press(canvas, -7, -2, -5);
        // The earlier confirm started on YES, down toggled it to NO and fire kept playing; now
        // cancel then fire picks YES, so run ends with EXITED and notifies the MIDlet lock before
        // the fifteen seconds run out.
        assertTrue(Emulator.pressUntilDone(canvas, -7, -5) > 0);
        assertEquals(GameScreen.EXITED, game.state);
        // Leaving by EXIT keeps the record written when cave 1 started.
        assertTrue(hasSave());
    }
}
