/*
 * TBookCanvas whose setLight drives light 0 through the Nokia DeviceControl.
 */
import com.nokia.mid.ui.DeviceControl;

public class TBookN2Canvas extends TBookCanvas {

    public void setLight(int level) {
        DeviceControl.setLights(0, level);
    }
}
