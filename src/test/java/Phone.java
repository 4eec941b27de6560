import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertTrue;

/**
 * The phone the tests run the MIDlet on: MicroEmulator's default device without a window.
 * The screen is painted into an image, and what the game prints is kept for the tests to read.
 */
public class Phone implements EmulatorContext, DisplayComponent {
    static final J2SEMutableImage SCREEN = new J2SEMutableImage(176, 220);
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();
    private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
    private final InputMethod input = new J2SEInputMethod();
    private final FontManager fonts = new J2SEFontManager();

    static {
        // Headless is set before any AWT use, so no window opens.
        System.setProperty("java.awt.headless", "true");
        // Record stores are kept in memory and go away when the JVM ends.
        new Common(new Phone()).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Output is captured only after the emulator is set up. With autoflush, each println
        // reaches the buffer at once.
        System.setOut(new PrintStream(PRINTED, true));
    }

    public DisplayComponent getDisplayComponent() { return this; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return display; }
    public FontManager getDeviceFontManager() { return fonts; }
    public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
    public boolean platformRequest(String url) { return false; }
    public void addDisplayRepaintListener(DisplayRepaintListener listener) { }
    public void removeDisplayRepaintListener(DisplayRepaintListener listener) { }
    public MutableImage getDisplayImage() { return SCREEN; }

    public void repaintRequest(int x, int y, int width, int height) {
        // Paints straight into SCREEN on each request, so pixel() reads what the phone shows.
        java.awt.Graphics g = SCREEN.getImage().getGraphics();
        display.paintDisplayable(g, x, y, width, height);
        g.dispose();
    }

    /** The colour on the phone's screen at x, y. */
    static int pixel(int x, int y) {
        // Masks off the alpha so colours compare as 0xRRGGBB.
        return ((BufferedImage) SCREEN.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** What the game and the phone printed since the last call. */
    static synchronized String printed() {
        // Read and reset together under the lock, so each call returns only what was printed since
        // the last one.
        String text = PRINTED.toString();
        PRINTED.reset();
        return text;
    }

    /** A new MIDlet, as the phone creates it, with no record store left from an earlier start. */
    static KungFu midlet() {
        // The store may not exist yet, which is no error here.
        try {
            RecordStore.deleteRecordStore("KF3510i");
        } catch (Exception none) {
        }
        // These statics outlive a MIDlet, so they are reset for each new one.
        KungFu.flags = new boolean[] { true, true, true };
        GameScreen.loading = false;
        KungFu midlet = new KungFu();
        // Makes the new MIDlet the emulator's current one, for Display.getDisplay.
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    /** Starts the MIDlet and waits for its title screen. */
    static GameScreen start(KungFu midlet) {
        midlet.startApp();
        GameScreen game;
        try {
            // gameCanvas is private to KungFu, so it is reached by reflection.
            Field field = KungFu.class.getDeclaredField("gameCanvas");
            field.setAccessible(true);
            game = (GameScreen) field.get(midlet);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        waitFor("the title", () -> GameScreen.titleTimer > 0 && pixel(50, 30) == 0x662200);
        return game;
    }

    /** Starts the MIDlet and cuts the title short with a key, as a user does. */
    static GameScreen toMainMenu(KungFu midlet) {
        GameScreen game = start(midlet);
        game.keyPressed(53);
        waitFor("the main menu", () -> midlet.screenState == 1);
        return game;
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Polls every 20 ms and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A key pressed on the canvas and let go once the game loop has seen it. */
    static void press(GameScreen game, int key) {
        game.keyPressed(key);
        // The key is held for 250 ms so the game loop, which runs on its own, sees it down.
        sleep(250);
        game.keyReleased(key);
    }

    static void select(KungFu midlet, int index) {
        midlet.menuList.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.menuList);
    }

    static void back(KungFu midlet) {
        try {
            Field field = KungFu.class.getDeclaredField("backCommand");
            field.setAccessible(true);
            midlet.commandAction((Command) field.get(midlet), Display.getDisplay(midlet).getCurrent());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Ends the game loop of a test's MIDlet. */
    static void stop(GameScreen game) {
        if (game != null) {
            // The loop ends on this flag. The 300 ms give it time to stop before the next test.
            game.stopped = true;
            sleep(300);
        }
    }

    /** A match set up as GameScreen.startGame does it, without the game loop: frame() plays it. */
    static GameScreen match(int mode, int player, int opponent) {
        // A fresh MIDlet first, so no record store or flags carry over from an earlier test.
        GameScreen.mainApp = midlet();
        GameScreen game = new GameScreen();
        game.initMenu();
        game.mode = mode;
        game.playerFighter = (byte) player;
        game.opponentFighter = (byte) opponent;
        game.startGame();
        // Countdown 0 skips the intro, and running marks the fight as begun.
        game.countdown = 0;
        game.running = true;
        game.backdrop = new TileMap("b2", (byte) 1);
        return game;
    }

    /**
     * Frames are drawn into this image, not into SCREEN, so they leave pixel() untouched.
     */
    static final Image OFFSCREEN = Image.createImage(96, 65);

    /** One frame of the match: both fighters move and are drawn. */
    static void frame(GameScreen game) {
        game.paint(OFFSCREEN.getGraphics());
    }
}
