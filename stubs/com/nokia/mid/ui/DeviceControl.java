// Stand-in for the phone's Nokia UI API: the backlight and the vibra are devices,
// so each call says on standard output what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int light, int level) {
        System.out.println("lights " + light + " at level " + level);
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("vibra at " + freq + " for " + duration + " ms");
    }
}
