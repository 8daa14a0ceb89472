package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import net.norvalix.boulderdash.BoulderDashMIDlet;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts MicroEmulator's context without a window, with record stores in memory, so that the
 * game's RecordStore, Image and Canvas calls work in tests; then drives the stages with keys as
 * the shared canvas hands them on.
 */
final class Emulator {

    static BoulderDashMIDlet midlet;

    /**
     * Starts the emulator once; each time it makes the game's MIDlet current again, since a test
     * that makes or ends another one changes that, and clears the record stores and the settings.
     */
    static synchronized void start() throws Exception {
        if (null == midlet) {
            boot();
        }
        MIDletBridge.setCurrentMIDlet(midlet);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when there are none.
        for (int i = 0; null != stores && i < stores.length; ++i) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        SaveData saveData = SaveData.getInstance();
        saveData.soundOn = true;
        saveData.musicOn = true;
        // Each test starts with levels 1, 5, 9 and 13 reached and the others closed.
        saveData.levelProgress = new byte[] {1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0};
        GameCanvas.pendingScore = -1;
    }

    private static void boot() {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        List params = new ArrayList();
        // Record stores live in memory, so nothing is written to disk and they are lost when the
        // JVM ends.
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Resources are found through the current MIDlet, on every thread.
        midlet = new BoulderDashMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        // Images are loaded once, since boot runs only once.
        Gfx.loadUiImages();
        Gfx.loadGameImages();
    }

    /** Presses and releases each key in turn on the canvas, as a player would. */
    static void press(GameCanvas2 canvas, int... keys) throws InterruptedException {
        for (int key : keys) {
            canvas.keyPressed(key);
            // The key is held for 150 ms, longer than the 125 ms between steps, so at least one
            // step sees it.
            Thread.sleep(150);
            canvas.keyReleased(key);
            Thread.sleep(300);
        }
    }

    /**
     * Presses the keys on another thread and returns how long it took until a stage woke the
     * MIDlet's lock, or -1 after fifteen seconds without.
     */
    static long pressUntilDone(final GameCanvas2 canvas, final int... keys) throws InterruptedException {
        // The lock is taken before the key thread starts, so its notifyAll cannot come before
        // wait, which releases the lock.
        synchronized (BoulderDashMIDlet.lock) {
            long start = System.currentTimeMillis();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        press(canvas, keys);
                    } catch (InterruptedException e) {
                    }
                }
            }).start();
            BoulderDashMIDlet.lock.wait(15000);
            long took = System.currentTimeMillis() - start;
            return took < 15000 ? took : -1;
        }
    }
}
