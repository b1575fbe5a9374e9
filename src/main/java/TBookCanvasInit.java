import javax.microedition.lcdui.Canvas;

public interface TBookCanvasInit {

    public void setMidletA(TBookMIDlet midlet);

    public Canvas getCanvasA();

    public void setLightA(int level);

    public void setScreenModeA(boolean fullScreen);
}
