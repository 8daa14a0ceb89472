/*
 * One full-screen canvas shared by all stages; it hands painting, key and visibility events to
 * whichever Stage is in stage.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// This canvas implementation is used by all the stages (splash screen,
// game canvas and game screen)
public final class GameCanvas2 extends FullCanvas {

    /**
     * Swapped by the MIDlet on each stage change; while it is null, paint fills the screen black
     * and input is ignored.
     */
    public Stage stage = null;

    public void paint(Graphics graphics) {
        if (null == stage) {
            graphics.setColor(0);
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.fillRect(0, 0, getWidth(), getHeight());
        } else {
            stage.render(graphics);
        }
    }

    public void keyPressed(int keyCode) {
        if (null == stage) {
            return;
        }
        stage.onKeyPressed(keyCode);
    }

    public void keyRepeated(int keyCode) {
        if (null == stage) {
            return;
        }
        stage.onKeyRepeated(keyCode);
    }

    public void keyReleased(int keyCode) {
        if (null == stage) {
            return;
        }
        stage.onKeyReleased(keyCode);
    }

    public void hideNotify() {
        if (null == stage) {
            return;
        }
        stage.onHide();
    }

    public void showNotify() {
        if (null == stage) {
            return;
        }
        stage.onShow();
    }
}
