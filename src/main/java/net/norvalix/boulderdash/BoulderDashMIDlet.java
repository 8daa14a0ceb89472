/*
 * Runs the game as a loop of stages on one shared canvas: the splash screen once, then the level
 * canvas and the game screen in turn. A worker thread calls advanceStage, which builds the next
 * stage, points the canvas at it and starts it. The thread then waits on the shared lock until
 * that stage calls notifyAll. The level canvas's result chooses how the game screen is set up, and
 * the game screen's score goes back to the next level canvas.
 */
package net.norvalix.boulderdash;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameCanvas2;
import unnamed.GameScreen;
import unnamed.Gfx;
import unnamed.SplashScreen;
import unnamed.Stage;

public final class BoulderDashMIDlet extends MIDlet implements Runnable {

    private Stage currentScreen;
    private GameCanvas levelScreen;
    private GameScreen gameScreen;
    private GameCanvas2 canvas;
    /**
     * Starts at -1 so the first advance lands on 0, the splash; after 2 it wraps to 1, so the
     * splash runs only once.
     */
    private int stageIndex = -1;
    /**
     * Starts true so the first level canvas, reached from the splash with no game screen yet, gets
     * -1 and getScore is not called.
     */
    public static boolean skipScore = true;
    private boolean running;
    /**
     * Monitor the worker thread waits on between stages; a stage ends its turn by calling
     * notifyAll on it.
     */
    public static final Object lock = new Object();
    public static String version;

    public BoulderDashMIDlet() {
        BoulderDashMIDlet.version = getAppProperty("MIDlet-Version");
        canvas = new GameCanvas2();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        // A resume calls startApp again; the thread started first goes on driving the stages.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    public void pauseApp() {
        if (null != currentScreen) {
            currentScreen.stop();
        }
    }

    /**
     * A conditional destroy is refused by throwing, which MIDP allows; an unconditional one stops
     * the current stage.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (!unconditional) {
            throw new MIDletStateChangeException();
        }
        if (null != currentScreen) {
            currentScreen.stop();
        }
    }

    public void quit() {
        // Cleared first so the run loop does not go on to build another stage.
        running = false;
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException me) {
        }
        notifyDestroyed();
    }

    private void advanceStage() {
        // While stage is null the canvas paints black and drops key events, so a half-built stage
        // gets no input.
        canvas.stage = null;
        // Read before the increment, so it is true only on the advance that leaves the splash.
        boolean isSplash = (stageIndex == 0);
        if (++stageIndex > 2) {
            stageIndex = 1;
        }

        switch (stageIndex) {
            case 0: {
                // splash screen
                Gfx.loadUiImages();
                SplashScreen splashScreen = new SplashScreen(canvas);
                splashScreen.attach(this);
                currentScreen = splashScreen;
                break;
            }
            case 1: {
                // level canvas
                long startTime = System.currentTimeMillis();
                currentScreen = null;
                Gfx.unloadGameImages();
                int score = -1;
                if (!skipScore) {
                    score = gameScreen.getScore();
                }
                gameScreen = null;
                levelScreen = new GameCanvas(canvas);
                GameCanvas.pendingScore = score;
                levelScreen.startGame(this);
                currentScreen = levelScreen;
                long elapsed = System.currentTimeMillis() - startTime;
                // Holds the first level canvas until five seconds after its setup began; for
                // example, 1200 ms of setup leaves a 3800 ms sleep. Entries that come from the
                // game screen never sleep.
                long delay = 5000L - elapsed;
                if (isSplash && delay > 0) {
                    try {
                    Thread.sleep(delay);
                    } catch(Exception e) {}
                }
                break;
            }
            case 2: {
                // game screen
                int levelFlags = levelScreen.getResult();
                currentScreen = null;

                // The low byte of the result selects the action: 0 starts a new game, 1 continues
                // the saved one, anything else quits.
                boolean isNewGame = (0 == (levelFlags & 0xff));
                boolean isContinue = (1 == (levelFlags & 0xff));
                levelScreen = null;
                if (isNewGame || isContinue) {
                    Gfx.loadGameImages();
                    // Bits 8-15 carry the stage number and bit 16 the rush flag; for example,
                    // 0x10301 means continue, stage 3, rush on.
                    int stage = (levelFlags >> 8) & 0xff;
                    boolean rushMode = 0 != ((levelFlags >> 16) & 0x01);
                    // After a rush game, or a stage above 16, the next level canvas gets -1
                    // instead of a score.
                    skipScore = rushMode | stage > 0x10;
                    gameScreen = new GameScreen(canvas);
                    gameScreen.init(this, Display.getDisplay(this), stage, rushMode, isContinue);
                    currentScreen = gameScreen;
                } else {
                    quit();
                    return;
                }
                break;
            }
        }
        // The canvas is pointed at the stage before start, so the stage's first repaint reaches
        // it.
        canvas.stage = currentScreen;
        currentScreen.start();
    }

    public void run() {
        running = true;
        while (running) {
            advanceStage();
            synchronized (lock) {
                try {
                    // sleep until the current stage has finished, then service the next stage
                    lock.wait();
                } catch (InterruptedException ie) {
                }
            }
        }
    }
}
