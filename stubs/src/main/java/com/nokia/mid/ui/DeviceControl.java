package com.nokia.mid.ui;

/**
 * Stands in for DeviceControl of Nokia's UI API, which no registry serves. Only setLights is
 * offered. The emulator has no lights, so the stand-in keeps the level last set for each light
 * (light 0 is the display backlight); levels run from 0 (off) to 100 (brightest).
 */
public class DeviceControl {

    private static final int[] levels = new int[1];

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        if (num < 0 || num >= levels.length || level < 0 || level > 100) {
            throw new IllegalArgumentException();
        }
        levels[num] = level;
    }
}
