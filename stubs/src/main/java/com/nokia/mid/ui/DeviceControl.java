package com.nokia.mid.ui;

/**
 * Stands in for DeviceControl of Nokia's UI API, which no registry serves. Only setLights is
 * offered. The emulator has no lights, so the stand-in only checks its arguments: light 0 (the
 * display backlight) is the one light, and levels run from 0 (off) to 100 (brightest).
 */
public class DeviceControl {

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        if (num != 0 || level < 0 || level > 100) {
            throw new IllegalArgumentException();
        }
    }
}
