/*
 * Drives the running MIDlet's main-menu screens through Emu: each test picks an item by its label,
 * waits with Emu.waitFor until the game's state or fields change, checks them, and leaves the main
 * menu showing again. Tests read, set and call the game's members by name through Emu.get, Emu.set
 * and Emu.call. The options and multiplayer tests also call loadSettings to show that the choices
 * made in the menu were stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's own screens, through the running MIDlet. */
public class MenuScreensTest {
    @BeforeClass
    public static void start() {
        // The MIDlet is brought to the main menu once for the whole class, so every test starts
        // from it and must end there.
        Emu.toMainMenu();
    }

    @Before
    public void atMainMenu() {
        // A wait rather than an assertion, because the key press that ended the previous test may
        // not have been handled yet.
        Emu.waitFor("main menu", () -> Emu.inMenu() && Emu.hasItem("Single player"));
    }

    private static boolean showing(String start) {
        // Matches on the start of the message only, so a page is recognised by its first words
        // whatever follows; state 2 and input mode 1 must also hold.
        return Emu.state() == 2 && TextMenu.inputMode == 1 && Emu.text(TextMenu.messageText).startsWith(start);
    }

    @Test
    public void helpPagesWithUpAndDownAndClosesWithTheRightSoftKey() {
        Emu.choose("Help");
        Emu.waitFor("help", () -> showing("Three events are played"));
        // Slot 3 of textLayout is compared only with its own first value: DOWN must raise it and
        // UP must bring it back to exactly that value.
        int first = ((int[]) Emu.get("textLayout"))[3];
        Emu.press(Emu.DOWN);
        Emu.waitFor("next page", () -> ((int[]) Emu.get("textLayout"))[3] > first);
        Emu.press(Emu.UP);
        Emu.waitFor("first page", () -> ((int[]) Emu.get("textLayout"))[3] == first);
        // The right soft key closes the page; the next test's setup confirms the main menu came
        // back.
        Emu.press(Emu.SOFT_RIGHT);
    }

    @Test
    public void aboutShowsTheMidletVersion() {
        Emu.choose("About");
        // Each \\ in the Java literal is one backslash character in the message text.
        Emu.waitFor("about", () -> showing("Events\\Version 1.0.0\\"));
        Emu.press(Emu.SOFT_RIGHT);
    }

    @Test
    public void optionsToggleTheFlagsSaveThemAndResetTheTablesOnYes() {
        Emu.choose("Options");
        Emu.waitFor("options", () -> Emu.inMenu() && Emu.hasItem("Hints"));
        // Item value 2 starts at 1 and must read 0 once Hints is chosen, together with showHelp
        // turning false.
        assertEquals(1, TextMenu.itemValues[2]);
        Emu.choose("Hints");
        Emu.waitFor("hints off", () -> !(Boolean) Emu.get("showHelp") && TextMenu.itemValues[2] == 0);
        Emu.choose("Music");
        Emu.waitFor("music off", () -> !(Boolean) Emu.get("musicOn"));
        Emu.choose("Sound effects");
        Emu.waitFor("sound off", () -> !(Boolean) Emu.get("soundEffectsOn"));

        // 999 is planted in slot 0 so the reset shows: answering with the right soft key must
        // leave it, and answering with the left soft key must bring it to 50.
        int[] scores = (int[]) Emu.get("hiScorePoints");
        scores[0] = 999;
        Emu.choose("Reset high scores");
        Emu.waitFor("question", () -> Emu.inMenu() && Emu.text(TextMenu.messageText).equals("Reset all high scores?"));
        Emu.press(Emu.SOFT_RIGHT);
        Emu.choose("Reset high scores");
        Emu.waitFor("question", () -> Emu.inMenu() && Emu.text(TextMenu.messageText).equals("Reset all high scores?"));
        // Still 999 after the first question was closed with the right soft key, so that answer
        // reset nothing.
        assertEquals(999, ((int[]) Emu.get("hiScorePoints"))[0]);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor("tables reset", () -> ((int[]) Emu.get("hiScorePoints"))[0] == 50);
        Emu.choose("Back");
        Emu.waitFor("main menu", () -> Emu.inMenu() && Emu.hasItem("Single player"));

        // in force after a restart: the prefs store reads back what was chosen
        Emu.set("showHelp", true);
        Emu.set("musicOn", true);
        assertTrue((Boolean) Emu.call("loadSettings"));
        assertFalse((Boolean) Emu.get("showHelp"));
        assertFalse((Boolean) Emu.get("musicOn"));
        // Hints are put back on and saved, leaving the stored settings with hints on for later
        // runs.
        Emu.set("showHelp", true);
        Emu.call("saveSettings");
    }

    @Test
    public void highScoresPageThroughFourTablesAndShowEntryDetails() {
        Emu.choose("High scores");
        Emu.waitFor("overall table", () -> Emu.inMenu() && Emu.text(TextMenu.messageText).equals("Overall"));
        // The overall table shows 11 items.
        assertEquals(11, TextMenu.itemCount);
        Emu.press(Emu.RIGHT);
        Emu.waitFor("first event's table", () -> Emu.text(TextMenu.messageText).equals("Jump"));
        // From the first event's table, one LEFT goes back to Overall and a second wraps to the
        // last of the four tables, Sprint.
        Emu.press(Emu.LEFT, 2);
        Emu.waitFor("third event's table", () -> Emu.text(TextMenu.messageText).equals("Sprint"));
        assertEquals(20, TextMenu.itemIds[0]);
        Emu.press(Emu.DOWN);
        // DOWN opens the focused entry, whose details text in promptLabel begins with the counts
        // shown.
        Emu.waitFor("details", () -> Emu.text((char[]) Emu.get("promptLabel")).startsWith("Singles 5, Doubles 0, "));
        Emu.press(Emu.SOFT_RIGHT);
    }

    @Test
    public void multiplayerSetsPlayersAndNamesAndSavesThem() {
        Emu.choose("Multiplayer");
        Emu.waitFor("set-up", () -> Emu.inMenu() && Emu.hasItem("Players"));
        // The set-up opens with two players, and one RIGHT raises the count to three.
        assertEquals(2, Emu.get("playerCount"));
        Emu.press(Emu.RIGHT);
        Emu.waitFor("three players", () -> (Integer) Emu.get("playerCount") == 3);
        // Of the first five items with three players, only the fifth is disabled.
        assertArrayEquals(new boolean[] {false, false, false, false, true}, java.util.Arrays.copyOf(TextMenu.itemDisabled, 5));
        Emu.choose("Player 2");
        Emu.waitFor("name entry", () -> Emu.state() == 2 && TextMenu.inputMode == 2);
        // One RIGHT in name entry followed by the left soft key turns "Player 2" into "Player 22".
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor("new name", () -> Emu.hasItem("Player 22"));
        Emu.choose("Back");
        Emu.waitFor("main menu", () -> Emu.inMenu() && Emu.hasItem("Single player"));
        // playerCount is lowered before loading, so reading back 3 and the new name proves both
        // were saved on leaving the set-up.
        Emu.set("playerCount", 1);
        Emu.call("loadSettings");
        assertEquals(3, Emu.get("playerCount"));
        assertEquals("Player 22", new String(((char[][]) Emu.get("playerNames"))[1]));
    }
}
