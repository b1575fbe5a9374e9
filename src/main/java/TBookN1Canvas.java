import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

public class TBookN1Canvas extends FullCanvas implements TBookCanvasInit {

    private TBookMIDlet midlet;

    public void setMidletA(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    public Canvas getCanvasA() {
        return this;
    }

    public void setLightA(int level) {
        DeviceControl.setLights(0, level);
    }

    // A MIDP 1.0 phone has no setFullScreenMode; FullCanvas is full screen already.
    public void setScreenModeA(boolean fullScreen) {
    }

    protected void paint(Graphics g) {
        midlet.paint(g);
    }

    protected void keyPressed(int keyCode) {
        midlet.keyPressed(keyCode, getGameAction(keyCode));
    }
}
