// Stand-in for the phone's Nokia Sound API: told when a tone starts (0) and stops (1).
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
