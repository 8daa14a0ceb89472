/*
 * The interface a screen implements so the MIDlet and the shared canvas can drive it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Stage {
    void start();
    void stop();
    void render(Graphics graphics);
    void onKeyPressed(int keyCode);
    void onKeyRepeated(int keyCode);
    void onKeyReleased(int keyCode);
    void onHide();
    void onShow();
}
