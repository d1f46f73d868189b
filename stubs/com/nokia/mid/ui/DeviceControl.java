/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves.
 * The phone's vibrator is a device and is not rebuilt: the call only prints
 * what it was asked to do.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        System.out.println("DeviceControl: vibra " + frequency + " for " + duration + " ms");
    }
}
