/*
 * Plain MIDP 2.0 canvas. Painting and key presses go to the TBookMIDlet given by setMidlet, and
 * each key goes with its game action. The screen mode is handed to setFullScreenMode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TBookCanvas extends Canvas implements TBookCanvasInit {

    private TBookMIDlet midlet;

    /**
     * Call this before the first paint or key press, because paint and keyPressed both dereference
     * midlet.
     */
    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    public Canvas getCanvas() {
        return this;
    }

    // Only Nokia phones have a light to set.
    public void setLight(int level) {
    }

    public void setScreenMode(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }

    protected void paint(Graphics g) {
        midlet.paint(g);
    }

    protected void keyPressed(int keyCode) {
        midlet.keyPressed(keyCode, getGameAction(keyCode));
    }
}
