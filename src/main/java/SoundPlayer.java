/*
 * Plays short sound clips on a Nokia device through one shared Sound object, loading five clips
 * from resources named by their index at construction. playSound replaces the current clip only
 * with one of strictly higher priority. The listener callback resets the priority to zero once
 * playback stops, so any clip may play next. The volatile idle and currentPriority fields are
 * shared between play calls and the listener callback.
 */
import java.io.InputStream;

public class SoundPlayer implements com.nokia.mid.sound.SoundListener {

    private volatile int idle;
    private com.nokia.mid.sound.Sound player;
    private volatile int currentPriority;
    static int soundCount = 5;
    static byte[][] sounds = new byte[soundCount][];
    /**
     * Byte count read for each resource; positions match sounds and soundPriorities.
     */
    int[] soundSizes = {57, 43, 40, 21, 18};
    byte[] soundPriorities = {3, 4, 2, 4, 4};

    public SoundPlayer() {
        this.idle = 1;
        this.player = null;
        this.currentPriority = 0;
        loadSounds();
        // The player is built on clip 0 so later playSound calls can reinitialise it in place.
        this.player = new com.nokia.mid.sound.Sound(sounds[0], 1);
        this.player.setSoundListener(this);
        this.currentPriority = 0;
    }

    public void release() {
        this.player.stop();
        this.player.release();
    }

    public void soundStateChanged(com.nokia.mid.sound.Sound sound, int state) {
        // State 1: playback has stopped, so any sound may play next
        if (sound == this.player && state == 1) {
            setIdle(1);
            this.currentPriority = 0;
        }
    }

    private synchronized void setIdle(int value) {
        this.idle = value;
    }

    public void stop() {
        this.player.stop();
        this.currentPriority = 0;
    }

    public void playSound(int index, int volume) {
        // Only interrupt the current sound with one of higher priority
        if (this.soundPriorities[index] > this.currentPriority && KungFu.flags[0]) {
            try {
                if (this.idle == 0) {
                    this.player.stop();
                }
                this.player.init(sounds[index], 1);
                this.player.setGain(volume);
                this.player.setSoundListener(this);
                this.player.play(1);
                setIdle(0);
                this.currentPriority = this.soundPriorities[index];
            } catch (Exception e) {
            }
        }
    }

    public void play(int index) {
        playSound(index, 255);
    }

    void vibrate(int mask, long duration) {
        if (KungFu.flags[1]) {
            try {
                // The mask and duration arguments go unused; fixed values are passed instead.
                com.nokia.mid.ui.DeviceControl.startVibra(75, 50);
            } catch (Exception e) {
            }
        }
    }

    public void loadSounds() {
        int i = 0;
        while (i < soundCount) {
            try {
                System.gc();
                InputStream in = getClass().getResourceAsStream("/" + i);
                sounds[i] = new byte[this.soundSizes[i]];
                in.read(sounds[i]);
                in.close();
                i++;
            } catch (Exception e) {
                // A failure ends loading, leaving this and later slots unfilled.
                return;
            }
        }
    }
}
