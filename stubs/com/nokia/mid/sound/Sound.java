/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves.
 * The phone's tone player is a device and is not rebuilt: play and stop
 * only print what they were asked to do.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int FORMAT_TONE = 1;

    private final int length;

    public Sound(byte[] data, int type)
    {
        length = data.length;
    }

    public void play(int loop)
    {
        System.out.println("Sound: play " + length + " bytes of tone data, " + loop + " time(s)");
    }

    public void stop()
    {
        System.out.println("Sound: stop");
    }
}
