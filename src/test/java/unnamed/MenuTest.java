package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import net.norvalix.boulderdash.BoulderDashMIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The splash and menu screens, driven with keys through the shared canvas. */
public class MenuTest {

    private static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, BACK = -7;

    private GameCanvas2 canvas;
    private GameCanvas menu;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        canvas = new GameCanvas2();
    }

    @After
    public void tearDown() throws InterruptedException {
        // a stopped menu still wakes the lock as it ends: let that pass before the next test
        synchronized (BoulderDashMIDlet.lock) {
            // The stop and the wait both happen under the lock, so the wake sent as the menu ends
            // cannot arrive before the wait begins; the timeout keeps a menu that never wakes it
            // from hanging the test.
            if (null != menu) {
                menu.stop();
                BoulderDashMIDlet.lock.wait(1000);
            }
        }
    }

    private void startMenu() throws InterruptedException {
        menu = new GameCanvas(canvas);
        canvas.stage = menu;
        menu.startGame(Emulator.midlet);
        menu.start();
        // keys count once the menu shows
        Thread.sleep(500);
    }

    @Test
    public void splashRevealsThenHandsOnAndAHeldKeyShortensIt() throws Exception {
        SplashScreen splash = new SplashScreen(canvas);
        splash.attach(Emulator.midlet);
        canvas.stage = splash;
        splash.start();
        long took = Emulator.pressUntilDone(canvas);
        // With no key held, the splash runs its full length of at least 4400 ms.
        assertTrue("splash ended after " + took, took >= 4400);

        splash = new SplashScreen(canvas);
        splash.attach(Emulator.midlet);
        canvas.stage = splash;
        splash.start();
        took = Emulator.pressUntilDone(canvas, SELECT, SELECT, SELECT, SELECT);
        assertTrue("splash ended after " + took, took > 0 && took < 2500);
    }

    @Test
    public void resumedMidletKeepsOneThreadDrivingTheStages() throws Exception {
        BoulderDashMIDlet midlet = new BoulderDashMIDlet();
        int drivers = 0;
        // The lock is held from start to wait, so the MIDlet's wake on leaving lands in the wait
        // below.
        synchronized (BoulderDashMIDlet.lock) {
            midlet.startApp();
            midlet.pauseApp();
            midlet.startApp();
            Thread.sleep(300);
            // A frame of BoulderDashMIDlet.run marks a driving thread, and pausing then starting
            // again must not add a second one.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement frame : thread.getStackTrace()) {
                    if (frame.getClassName().equals(BoulderDashMIDlet.class.getName()) && frame.getMethodName().equals("run")) {
                        drivers++;
                    }
                }
            }
            // quit, then let the splash end and wake the MIDlet's thread, which leaves
            midlet.quit();
            BoulderDashMIDlet.lock.wait(8000);
        }
        assertEquals(1, drivers);
    }

    @Test
    public void mainMenuSkipsDisabledContinueAndWrapsAndExitAsksFirst() throws Exception {
        startMenu();
        // down from PLAY passes CONTINUE, disabled without a saved game, and reaches EXIT
        Emulator.press(canvas, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        // NO goes back to the menu; then up wraps from PLAY to EXIT, and YES quits
        Emulator.press(canvas, DOWN, SELECT);
        assertTrue(Emulator.pressUntilDone(canvas, UP, SELECT, SELECT) > 0);
        // 6 is the result the menu gives when EXIT is confirmed with YES.
        assertEquals(6, menu.getResult());
    }

    @Test
    public void continueIsEnabledBySavedGame() throws Exception {
        // An empty record store named saveOK is enough to enable CONTINUE.
        RecordStore.openRecordStore("saveOK", true).closeRecordStore();
        startMenu();
        assertTrue(Emulator.pressUntilDone(canvas, DOWN, SELECT) > 0);
        assertEquals(0x1000001, menu.getResult());
    }

    @Test
    public void levelListsOfferReachedLevelsAndRushLevelsAndGoBack() throws Exception {
        startMenu();
        // new game: levels 2 to 4 are not reached yet, so the second entry down is LEVEL 5
        assertTrue(Emulator.pressUntilDone(canvas, SELECT, SELECT, DOWN, SELECT) > 0);
        // The level number sits in bits 8 and up, so level 5 gives 5 << 8 = 1280.
        assertEquals(5 << 8, menu.getResult());

        startMenu();
        // the right soft key leaves the level list and the submenu; then the rush list holds
        // ten levels, all enabled
        Emulator.press(canvas, SELECT, SELECT, BACK, BACK, SELECT, DOWN, SELECT);
        assertTrue(Emulator.pressUntilDone(canvas, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT) > 0);
        // 0x10000 marks the rush list, with level 10 in bits 8 and up.
        assertEquals(0x10000 | (10 << 8), menu.getResult());
    }

    @Test
    public void soundOptionIsToggledAndKept() throws Exception {
        startMenu();
        Emulator.press(canvas, DOWN, DOWN, DOWN, SELECT, RIGHT, DOWN, SELECT);
        Thread.sleep(300);
        SaveData saveData = SaveData.getInstance();
        assertFalse(saveData.soundOn);
        saveData.soundOn = true;
        // Loading brings back false from storage, which shows the toggle was stored and not only
        // set in memory.
        saveData.load();
        assertFalse(saveData.soundOn);
    }

    @Test
    public void lowerCaseTextIsMeasuredAsUpperCase() {
        assertEquals(Gfx.textWidth("LEVEL 1"), Gfx.textWidth("Level 1"));
    }

    @Test
    public void keypadDigitsMoveAndToggleLikeTheArrows() throws Exception {
        startMenu();
        // 8 8 8 reach OPTIONS, 6 turns the sound off, 8 reaches BACK; then 2 wraps up to EXIT
        Emulator.press(canvas, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, SELECT, Canvas.KEY_NUM6, Canvas.KEY_NUM8, SELECT);
        assertTrue(Emulator.pressUntilDone(canvas, Canvas.KEY_NUM2, SELECT, SELECT) > 0);
        assertFalse(SaveData.getInstance().soundOn);
        assertEquals(6, menu.getResult());
    }

    @Test
    public void helpAndEveryInfoPageEndOnAKey() throws Exception {
        startMenu();
        Emulator.press(canvas, DOWN, DOWN, DOWN, DOWN, SELECT);
        Thread.sleep(500);
        Emulator.press(canvas, SELECT);
        // EXTRAS: the five ELEMENTS pages, scrolled, then the three SCORING pages
        Emulator.press(canvas, DOWN, DOWN, SELECT, SELECT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN, UP, SELECT);
        Emulator.press(canvas, DOWN, SELECT, RIGHT, RIGHT, RIGHT, BACK, BACK);
        assertTrue(Emulator.pressUntilDone(canvas, UP, SELECT, SELECT) > 0);
        assertEquals(6, menu.getResult());
    }

    @Test
    public void highScoreIsEnteredIntoTheLoadedTableInOrder() throws Exception {
        String[] names = new String[10];
        int[] scores = new int[10];
        for (int i = 0; i < 10; ++i) {
            names[i] = "P" + i;
            // The scores run from 1000 down to 100, so 550 ranks sixth, after 600, and 100 drops
            // off the table.
            scores[i] = 1000 - 100 * i;
        }
        SaveData.getInstance().saveHiscores(names, scores);
        // The score is set before the menu starts, so the menu opens on name entry.
        GameCanvas.pendingScore = 550;
        startMenu();
        // eight letters A fill the name, the cursor jumps to END, then a key leaves the table
        Emulator.press(canvas, SELECT, SELECT, SELECT, SELECT, SELECT, SELECT, SELECT, SELECT, SELECT);
        Thread.sleep(300);
        Emulator.press(canvas, SELECT);

        SaveData.getInstance().loadHiscores(names, scores);
        assertArrayEquals(new int[] {1000, 900, 800, 700, 600, 550, 500, 400, 300, 200}, scores);
        assertEquals("AAAAAAAA", names[5]);
        assertEquals("P5", names[6]);
    }
}
