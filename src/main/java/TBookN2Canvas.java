import com.nokia.mid.ui.DeviceControl;

public class TBookN2Canvas extends TBookCanvas {

    public void setLightA(int level) {
        DeviceControl.setLights(0, level);
    }
}
