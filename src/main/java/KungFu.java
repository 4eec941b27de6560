/*
 * Runs the game's menus as a MIDlet. startApp restores saved settings, loads localized strings
 * from the /sr.ini resource, builds the shared back command from those strings and then hands the
 * display to a GameScreen. Each show method builds a List or Form, registers this object as its
 * listener and records a screenState code. commandAction switches on that code to decide what a
 * command means. The three toggle flags, the high score and its fighter are kept in one
 * record-store record, read at start and written only when an exit entry is chosen. Strings must
 * be loaded before any screen is built, since every title and entry is an index into strings.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the command listener for every menu and form it builds. The static instance field
 * points at the created object so that the static exitGame can reach it.
 */
public class KungFu extends MIDlet implements CommandListener
{

    /**
     * Created once in startApp. Its non-null value makes later startApp calls return early, and
     * destroyApp clears it.
     */
    private GameScreen      gameCanvas  = null;
    /**
     * Built from strings[0] after the strings load, and added to every screen except the main and
     * pause menus, which therefore can only be left by choosing an entry.
     */
    private Command         backCommand;
    
    /**
     * Last index read from the current list; in the level menu it becomes the game difficulty.
     */
    int selectedIndex;

    /**
     * Code of the screen on display: 1 main menu, 3 options, 4 any text form, 5 pause menu, 8
     * level menu, 9 settings menu, 10 once a game starts; commandAction has no case for 10, so it
     * ignores commands then.
     */
    byte                screenState;
    /**
     * Shared by every list screen; handlers null it before leaving so the old List can be
     * collected.
     */
    List                menuList    = null;
    Form                infoForm    = null;
    /**
     * Set by showMainMenu and cleared by showPauseMenu; back from settings, options and the text
     * forms returns to whichever of the two ran last.
     */
    boolean             fromMainMenu = true;
    boolean             canResume   = false;

    static final byte LEVEL_MENU     = 8;
    static final byte PAUSE_MENU      = 5;



    /**
     * Toggles edited in the options list; index 2 also drives the display backlight, and all three
     * persist as bytes 0 to 2 of the settings record.
     */
    public static boolean[] flags = new boolean[] { true, true, true };
    /**
     * Saved in two bytes, so only values from 0 to 65535 survive a save and restore.
     */
    int             highScore   = 0;
    /**
     * Fighter number shown beside a non-zero high score; restore forces it into 1 to 8, which
     * showScore maps to strings 20 to 27.
     */
    int             highScoreFighter = 1,
                    startLevel  = 0;
    /**
     * Mode picked in the settings menu, kept so the level menu handler can copy it onto the canvas
     * when the game starts.
     */
    int chosenMode = 0;
    
    public KungFu()
    {
        // Registers this object for the static exitGame.
        instance = this;
    }

    public void startApp()
    {
        // The platform calls startApp again after a pause, so this check keeps a resume from
        // reloading strings and replacing the game screen.
        if (gameCanvas != null) {
            return;
        }
        // Restores flags and high score before any screen reads them.
        syncSettings(true);
        InputStream inData = this.getClass().getResourceAsStream("/sr.ini");

        final DataInputStream in = new DataInputStream(inData);
        loadStrings(in);
        try {
            in.close();
        } catch (Exception e) {
        }
        
        // Needs the loaded strings, so it must come after loadStrings.
        backCommand = new Command(strings[0], Command.BACK, 1);

        
        this.gameCanvas = new GameScreen();
        // Gives GameScreen a static reference back to this MIDlet.
        GameScreen.mainApp = this; 
        
        Display.getDisplay(this).setCurrent(gameCanvas);

        
        gameCanvas.startMenu( true );
        
    }

    /**
     * Implicit lists (type 3) send their select command when an entry is chosen, so the menu cases
     * read getSelectedIndex instead of checking the command, except where a back command is also
     * attached.
     */
    public void commandAction(Command c, Displayable d) {

        switch (screenState) {
            // Text forms: any command returns to the menu that opened them.
            case 4:
                infoForm = null;
                if (fromMainMenu) {
                    showMainMenu();
                } else {
                    showPauseMenu();
                }
                break;
            case 3:
                // The multiple-choice options list reacts only to back, which copies the checked
                // entries into flags and applies flag 2 as level 100 or 0 on light 0.
                if (c == this.backCommand) {
                    this.menuList.getSelectedFlags(KungFu.flags);
                    if (KungFu.flags[2]) {
                        DeviceControl.setLights(0, 100);
                    } else {
                        DeviceControl.setLights(0, 0);
                    }
                    menuList = null;
                    if (fromMainMenu) {
                        showMainMenu();
                    } else {
                        showPauseMenu();
                    }

                }
                break;
            // Main menu: these indexes follow the append order in showMainMenu, so adding or
            // reordering entries there means changing these cases.
            case 1:
                selectedIndex = this.menuList.getSelectedIndex();
                switch (selectedIndex) {
                    case 0:
                        menuList = null;
                        showSettings();
                        break;
                    case 1:
                        menuList = null;
                        showScore();
                        break;
                    case 2:
                        menuList = null;
                        showOptionsMenu();
                        break;
                    case 3:
                        menuList = null;
                        showInfoForm();
                        break;
                    case 4:
                        menuList = null;
                        showCredits();
                        break;
                    case 5:
                        // Saves settings first, since the two exit entries are the only places
                        // flags and high score are written.
                        syncSettings(false);
                        menuList = null;
                        Display.getDisplay(this).setCurrent(null);
                        KungFu.exitGame();
                        break;
                }
                break;
            // Pause menu: the same targets as the main menu shifted down by one, because entry 0
            // resumes the game.
            case PAUSE_MENU:
                selectedIndex = this.menuList.getSelectedIndex();
                switch (selectedIndex) {
                    case 0:
                        menuList = null;
                        // Resume resets gameCanvas.keyHeld and shows the canvas again.
                        gameCanvas.keyHeld = false;
                        Display.getDisplay(this).setCurrent(gameCanvas);
                        GameScreen.loading = false;
                        System.gc();
                        break;
                    case 1:
                        menuList = null;
                        showSettings();
                        break;
                    case 2:
                        menuList = null;
                        showScore();
                        break;
                    case 3:
                        menuList = null;
                        showOptionsMenu();
                        break;
                    case 4:
                        menuList = null;
                        showInfoForm();
                        break;
                    case 5:
                        menuList = null;
                        showCredits();
                        break;
                    case 6:
                        syncSettings(false);
                        menuList = null;
                        Display.getDisplay(this).setCurrent(null);
                        KungFu.exitGame();
                        break;
                }
                break;
            case LEVEL_MENU:
                // Back returns to the settings menu; any other command starts a game with the
                // chosen index, 0 to 2, as difficulty.
                if (c == backCommand) {
                    showSettings();
                } else {
                    // The index is read before menuList is nulled.
                    selectedIndex       = this.menuList.getSelectedIndex();
                    menuList             = null;
                    // No case handles 10, so commands are ignored until a menu screen sets
                    // screenState again.
                    screenState         = 10;
                    Display.getDisplay(this).setCurrent(null);
                    gameCanvas.stopped   = true;
                    System.gc();
                    Display.getDisplay(this).setCurrent(gameCanvas);
                    gameCanvas.mode = this.chosenMode;
                    GameScreen.loading = false;
                    gameCanvas.running  = true;
                    gameCanvas.difficulty = selectedIndex;
                    gameCanvas.startMenu( false );
                    System.gc();
                }
                break;
            // Entries 0 and 1 pick mode 1 or 2 and go on to the level menu; entry 2 starts mode 0
            // at once without setting a difficulty.
            case SETTINGS_MENU:
                if (c == this.backCommand) {
                    if (fromMainMenu) {
                        showMainMenu();
                    } else {
                        showPauseMenu();
                    }
                } else {
                    selectedIndex = this.menuList.getSelectedIndex();
                    switch (selectedIndex) {
                        case 0:
                            gameCanvas.mode = 1;
                            chosenMode = 1;
                            showLevelMenu();
                            break;
                        case 1:
                            chosenMode = 2;
                            gameCanvas.mode = 2;
                            showLevelMenu();
                            break;
                        case 2:
                            selectedIndex = this.menuList.getSelectedIndex();
                            menuList = null;
                            screenState = 10;
                            Display.getDisplay(this).setCurrent(null);
                            gameCanvas.stopped = true;
                            System.gc();
                            Display.getDisplay(this).setCurrent(gameCanvas);
                            gameCanvas.mode = 0;
                            GameScreen.loading = false;
                            gameCanvas.running = true;
                            gameCanvas.startMenu( false );
                            System.gc();
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Six entries whose order commandAction case 1 relies on.
     */
    public void showMainMenu() {
        fromMainMenu = true;
        System.gc();
        menuList = new List(strings[1], 3);
        menuList.append(strings[2], null);
        menuList.append(strings[49], null);
        menuList.append(strings[3], null);
        menuList.append(strings[4], null);
        menuList.append(strings[5], null);
        menuList.append(strings[6], null);
        menuList.setCommandListener(this);
        screenState = 1;
        Display.getDisplay(this).setCurrent(menuList);
    }

    public static final byte SETTINGS_MENU = 9;

    /**
     * Three entries matched by index in the SETTINGS_MENU case of commandAction.
     */
    public void showSettings() {
        System.gc();
        menuList = new List(strings[7], 3);
        menuList.append(strings[9], null);
        menuList.append(strings[10], null);
        menuList.append(strings[8], null);

        menuList.setSelectedFlags(KungFu.flags);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        screenState = SETTINGS_MENU;
        Display.getDisplay(this).setCurrent(menuList);

    }

    /**
     * Three difficulty entries whose index 0 to 2 becomes gameCanvas.difficulty.
     */
    public void showLevelMenu() {
        System.gc();
        menuList = new List(strings[38], 3);
        menuList.append(strings[39], null);
        menuList.append(strings[40], null);
        menuList.append(strings[41], null);

        menuList.setSelectedFlags(KungFu.flags);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        screenState = LEVEL_MENU;
        Display.getDisplay(this).setCurrent(menuList);

    }

    /**
     * Seven entries: resume, then strings[12] in place of the main menu's strings[2], then the
     * same five entries from score to exit.
     */
    public void showPauseMenu() {
        fromMainMenu = false;
        System.gc();
        menuList = new List(strings[1], 3);
        menuList.append(strings[11], null);
        menuList.append(strings[12], null);
        menuList.append(strings[49], null);
        menuList.append(strings[3], null);
        menuList.append(strings[4], null);
        menuList.append(strings[5], null);
        menuList.append(strings[6], null);
        menuList.setCommandListener(this);
        screenState = PAUSE_MENU;
        Display.getDisplay(this).setCurrent(menuList);
    }

    /**
     * Shows the fighter line only when highScore is above zero; highScoreFighter plus 19 picks its
     * name, so fighter 3 uses strings[22].
     */
    public void showScore() {
        System.gc();
        infoForm = new Form(strings[49]);
        if (this.highScore > 0) {
            infoForm.append("" + strings[54] + "-" + strings[highScoreFighter + 19] + "\n");
        }
        infoForm.append("" + strings[49] + " - " + highScore);
        
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
        screenState = 4;
        Display.getDisplay(this).setCurrent(infoForm);
    }

    /**
     * Type 2 is a multiple-choice list, so each of the three entries shows one flag as checked or
     * not, and the state is read back only on back.
     */
    public void showOptionsMenu() {
        System.gc();
        menuList = new List(strings[13], 2);
        menuList.append(strings[14], null);
        menuList.append(strings[15], null);
        menuList.append(strings[16], null);

        menuList.setSelectedFlags(KungFu.flags);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        screenState = 3;
        Display.getDisplay(this).setCurrent(menuList);
    }

    /**
     * Same form pattern as showScore, using strings 17 and 18; showCredits below does the same
     * with 5 and 19.
     */
    public void showInfoForm() {
        System.gc();
        infoForm = new Form(strings[17]);
        infoForm.append(strings[18]);
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
        screenState = 4;
        Display.getDisplay(this).setCurrent(infoForm);
    }

    public void showCredits() {
        System.gc();
        infoForm = new Form(strings[5]);
        infoForm.append(strings[19]);
        infoForm.addCommand(backCommand);
        infoForm.setCommandListener(this);
        screenState = 4;
        Display.getDisplay(this).setCurrent(infoForm);
    }

    public void pauseApp() {
    }

    /**
     * Only drops the canvas reference; nothing is saved here, so settings persist only through the
     * exit entries.
     */
    public void destroyApp(boolean arg0) {
        gameCanvas = null;
    }
    private static KungFu instance;

    /**
     * Relies on instance set in the constructor; destroyApp runs before notifyDestroyed tells the
     * platform the MIDlet has ended.
     */
    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();

        instance = null;
    }

    /**
     * Uses record 1 of the store, six bytes: flags at 0 to 2 as 0 or 1, the high score low byte
     * then high byte at 3 and 4, and the fighter at 5. For example 300 is stored as 44 and 1 and
     * rebuilt as 44 | 1 << 8. Exceptions are swallowed, so a failed restore leaves the fields
     * unchanged.
     */
    private void syncSettings(boolean restore) {
        try {
        RecordStore rs = RecordStore.openRecordStore("KF3510i", true);
            if (restore) {
                // An empty store keeps the field defaults.
                if (rs.getNumRecords()>0) {
                    byte[] data = new byte[6];
                    rs.getRecord(1, data, 0);
                    KungFu.flags[0] = (data[0] == 1);
                    KungFu.flags[1] = (data[1] == 1);
                    KungFu.flags[2] = (data[2] == 1);

                    // Masking with 0xFF keeps a byte above 127 from turning negative.
                    highScore       = data[3] & 0xFF | ((data[4] & 0xFF) << 8);
                    highScoreFighter = data[5];
                    if (highScoreFighter < 1 || highScoreFighter > 8) {
                        highScoreFighter = 1;
                    }
                }
            }
            else {
                byte[] data = new byte[6];
                data[0] = (byte) (KungFu.flags[0] ? 1 : 0);
                data[1] = (byte) (KungFu.flags[1] ? 1 : 0);
                data[2] = (byte) (KungFu.flags[2] ? 1 : 0);
                data[3] = ((byte) (highScore & 0xFF));
                data[4] = ((byte) (highScore >> 8));
                data[5] = (byte) highScoreFighter;
                // The first addRecord in a new store gets id 1, the id that setRecord and
                // getRecord use.
                if (rs.getNumRecords() > 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
               
            }        
            rs.closeRecordStore();
        } catch (Exception e) {}
    }
    /**
     * Starts empty and is grown by loadStrings to the largest index in the resource.
     */
    public String[]     strings     = new String[0];
    /**
     * Resource layout: an int language count, then for each language a UTF name and an int offset
     * of its data from the stream start; that data is an int entry count, the int largest index,
     * then pairs of int index and UTF text. Exceptions are swallowed, so a short or missing
     * resource keeps whatever entries were read.
     */
    public void loadStrings(final DataInputStream in) {
        try {
            String lang = System.getProperty("microedition.locale");
            // A null locale becomes empty so that startsWith can be called on it.
            if (lang == null) {
                lang = "";
            }

            String pName;
            int length;
            // --- read number of languages
            int numLang = in.readInt();

            // --- read name and data offset of each language until one matches the locale
            int total = 4;
            int read = 0;
            // Stops at the first name that prefixes the locale, so en matches en-US, or after the
            // last entry, whose offset is then used.
            do {
                pName = in.readUTF();
                length = in.readInt();
                // total counts bytes consumed: 4 for the count, then per entry 4 for the int, 2
                // for the UTF length prefix and one per character of an ASCII name. Entries en and
                // de read up to a match on de give 4 + 8 + 8 = 20, so an offset of 60 skips 40
                // bytes.
                total += 4 + pName.length() + 2;
            } while (++read < numLang && !lang.startsWith(pName));

            // --- skip languages
            in.skip(length - total);

            int numRes = in.readInt();
            read = in.readInt();

            // Grows the array to the largest index plus one, keeping earlier entries; a largest
            // index of 54 makes it 55 long.
            if (read > strings.length - 1) {
                String[] old = strings;
                strings = new String[read + 1];

                System.arraycopy(old, 0, strings, 0, old.length);
            }

            // Entries may arrive in any index order; indexes absent from the resource stay null.
            for (int i = 0; i < numRes; i++) {
                read = in.readInt();
                strings[read] = in.readUTF();
            }
        } catch (Exception err) {
        }
    }
}
