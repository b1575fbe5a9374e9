/*
 * Canvas for MIDP 1.0 Nokia phones, built on the Nokia FullCanvas. Like TBookCanvas, it sends
 * paint calls and key presses (with their game action) to the MIDlet given by setMidlet. It also
 * sets the backlight through DeviceControl and leaves the screen mode as it is.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

public class TBookN1Canvas extends FullCanvas implements TBookCanvasInit {

    private TBookMIDlet midlet;

    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    public Canvas getCanvas() {
        return this;
    }

    public void setLight(int level) {
        // Only light 0 is driven, and the level is passed on unchanged.
        DeviceControl.setLights(0, level);
    }

    // A MIDP 1.0 phone has no setFullScreenMode; FullCanvas is full screen already.
    public void setScreenMode(boolean fullScreen) {
    }

    protected void paint(Graphics g) {
        midlet.paint(g);
    }

    protected void keyPressed(int keyCode) {
        midlet.keyPressed(keyCode, getGameAction(keyCode));
    }
}
