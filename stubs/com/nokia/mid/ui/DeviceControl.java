// Stand-in for the Nokia UI API's DeviceControl, which a Nokia phone has built in. It keeps the
// level of each light and prints a line when one changes.
package com.nokia.mid.ui;

public class DeviceControl {

    private static int[] levels = {-1, -1, -1, -1};

    /**
     * Only records and prints the level. A Nokia phone sets the light itself.
     */
    public static void setLights(int num, int level) {
        if (levels[num] != level) {
            levels[num] = level;
            System.out.println("DeviceControl: light " + num + " level " + level);
        }
    }
}
