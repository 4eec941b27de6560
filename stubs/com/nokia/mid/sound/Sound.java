// Stand-in for the phone's Nokia Sound API: the speaker is a device, so playing a tone
// says so on standard output; the listener hears 0 when it plays and 1 once it is over.
package com.nokia.mid.sound;

public class Sound {

    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int gain = 255;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loops) {
        System.out.println("tone of " + data.length + " bytes played at gain " + gain);
        tell(SOUND_PLAYING);
        // no tone sounds here, so it is over a moment after play has returned to the caller
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                tell(SOUND_STOPPED);
            }
        }.start();
    }

    public void stop() {
        tell(SOUND_STOPPED);
    }

    public void release() {
        data = null;
    }

    private void tell(int event) {
        if (listener != null) {
            listener.soundStateChanged(this, event);
        }
    }
}
