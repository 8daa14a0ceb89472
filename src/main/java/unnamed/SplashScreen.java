package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import net.norvalix.boulderdash.BoulderDashMIDlet;

/**
 * Logo reveal followed by a credits page, run on its own thread and ending by waking the MIDlet
 * thread.
 */
public final class SplashScreen extends FullCanvas implements Runnable,
	Stage {

    private boolean running;
    private MIDlet midlet;
    private Display display;
    private Image logo = null;
    private int logoWidth;
    private int fssLogoHeight;
    private int fssLogoY;
    private boolean keyHeld = false;
    private boolean notReady = true;
    private boolean showingCredits = false;
    private boolean backgroundDrawn = false;
    private Localization strings = null;
    private Object lock = new Object();
    private GameCanvas2 canvas;

    public SplashScreen(GameCanvas2 canvas) {
	this.canvas = canvas;
    }

    public void render(Graphics graphics) {
	paint(graphics);
    }

    /**
     * Repaints go through the shared canvas, which forwards them to render().
     */
    private void repaintCanvas() {
	canvas.repaint();
    }

    private void serviceCanvasRepaints() {
	canvas.serviceRepaints();
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void attach(MIDlet midlet) {
	this.midlet = midlet;
	display = Display.getDisplay(midlet);
	strings = Localization.getInstance();
	notReady = false;
    }

    public void start() {
	new Thread(this).start();
    }

    public void stop() {
	running = false;
    }

    public void run() {
	// wait for offscreen graphics to be ready
	// then continue rendering
	while (null == Gfx.offscreenGraphics) {
	    // refresh forces the canvas to call paint to initialize offscreen
	    // graphics
	    refresh();
	    Thread.yield();
	}

	running = true;
	try {
	    logo = Image.createImage("/images/ic_fss.png");
	    logoWidth = logo.getWidth();
	    fssLogoHeight = 0;
	    fssLogoY = 60;
	    // Each pause ends early while a key is held, and the wait for its release keeps one press
	    // from skipping several steps.
	    pause(1500L);

	    waitForKeyRelease();

	    // The first reveal shows a 62-pixel band; the second shows the rest of the logo below it.
	    growReveal(62);
	    pause(1500L);

	    waitForKeyRelease();

	    growReveal(logo.getHeight() - fssLogoY);
	    pause(1500L);

	    waitForKeyRelease();

	    showCredits();
	} catch (Exception e) {
	    e.printStackTrace();
	}

	logo = null;
	// Wakes BoulderDashMIDlet.run(), which then moves on to the level screen.
	synchronized (BoulderDashMIDlet.lock) {
	    BoulderDashMIDlet.lock.notifyAll();
	}
    }

    /**
     * Paints a band of the given height, then moves the source offset past it so the next call
     * reveals the following part.
     */
    private void growReveal(int height) {
	fssLogoHeight = height;
	refresh();
	fssLogoY += fssLogoHeight;
    }

    private void pause(long time) {
	// Sleeps in 100 ms steps so a key press ends it within about 100 ms.
	while (time > 0 && !keyHeld) {
	    try {
		time -= 100;
		Thread.sleep(100);
	    } catch (InterruptedException e) {
	    }
	}
    }

    private void waitForKeyRelease() {
	while (keyHeld) {
	    Thread.yield();
	}
    }

    public void refresh() {
	repaintCanvas();
	serviceCanvasRepaints();
    }

    public void paint(Graphics g) {
	// Shares its lock with the credits drawing, so a paint never interleaves with that offscreen
	// composition.
	synchronized (lock) {
	    Gfx.setTarget(g);
	    // only clear background if not showing credits
	    if (!showingCredits && !backgroundDrawn) {
		// clear background with light gray
		Gfx.setColor(0xf0f0f0);
		Gfx.setClip(0, 0, 176, 208);
		Gfx.fillRect(0, 0, 176, 208);
	    }

	    if (!notReady && !showingCredits && null != logo) {
		// Clip to a band centred vertically on the screen with the current reveal height.
		Gfx.setClip(0, 104 - (fssLogoHeight / 2), 176, fssLogoHeight);
		// horizontally centered, top anchored
		Gfx.drawImage(logo, 88, 104 - (fssLogoHeight / 2) - fssLogoY, Graphics.HCENTER | Graphics.TOP);
	    }
	    // flush the offscreen image to the display
	    Gfx.flip();
	}
    }

    public void onKeyPressed(int keyCode) {
	// set the key flag polled by pause() and waitForKeyRelease()
	keyHeld = true;
    }

    public void onKeyRepeated(int keyCode) {
	// repeats are ignored
    }

    public void onKeyReleased(int keyCode) {
	// clear pressed flag
	keyHeld = false;
    }

    private void showCredits() {
	// suppress the normal splash painting while the credits show
	showingCredits = true;

	try {
	    String[] CREDITS = {
		strings.getString(125),
		strings.getString(126),
		strings.getString(127),
		strings.getString(128),
		strings.getString(129),
		strings.getString(130),
		strings.getString(131),
		strings.getString(132),
		strings.getString(133),
		strings.getString(134),
		strings.getString(135),
		strings.getString(136),
		strings.getString(137)
	    };

	    // Seven pixels per credits line, drawn in palette 0 on black.
	    Image creditsOffscreen = Image.createImage(176, CREDITS.length * 7);
	    Graphics scrollingG = creditsOffscreen.getGraphics();
	    scrollingG.setColor(0);
	    scrollingG.setClip(0, 0, creditsOffscreen.getWidth(),
		    creditsOffscreen.getHeight());
	    scrollingG.fillRect(0, 0, creditsOffscreen.getWidth(),
		    creditsOffscreen.getHeight());
	    int y = 0;
	    for (int i = 0; i < CREDITS.length; ++i, y += 7) {
		if (null != CREDITS[i]) {
		    Gfx.drawWrappedText(scrollingG, CREDITS[i], 0, true, y);
		}
	    }

	    synchronized (lock) {
		Gfx.setColor(0);
		Gfx.setClip(0, 0, 176, 208);
		Gfx.fillRect(0, 0, 176, 208);
		// The last screen row is left out of the clip.
		Gfx.setClip(0, 0, 176, 207);
		// center the credits image on the screen
		Gfx.drawImage(creditsOffscreen, 88, 104, Graphics.VCENTER
			| Graphics.HCENTER);
	    }
	    refresh();
	} catch (Exception e) {
	}

	// clear pending key events
	keyHeld = false;

	// resume the normal splash painting
	showingCredits = false;
    }
}
