/*
 * Common calls for every canvas, so the MIDlet can wire, show, light and size any of them in the
 * same way.
 */
import javax.microedition.lcdui.Canvas;

public interface TBookCanvasInit {

    public void setMidlet(TBookMIDlet midlet);

    public Canvas getCanvas();

    public void setLight(int level);

    public void setScreenMode(boolean fullScreen);
}
