/*
 * Starts the MIDlet to the main menu and checks that music and sound effects are on, that the
 * eight items appear in order with focus on "Single player", and that each DOWN or UP moves focus
 * by one item.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsAsksForSoundAndShowsTheMainMenu() {
        Emu.toMainMenu();
        assertTrue((Boolean) Emu.get("musicOn"));
        assertTrue((Boolean) Emu.get("soundEffectsOn"));
        String[] items = new String[TextMenu.itemCount];
        for (int i = 0; i < items.length; i++) {
            items[i] = Emu.text(TextMenu.itemTexts[i]);
        }
        assertArrayEquals(new String[] {"Single player", "Practice", "Multiplayer", "Options", "High scores", "Help", "About", "Exit"}, items);
        assertEquals("Single player", Emu.text(Emu.focused()));
        // Two DOWN presses from "Single player" reach "Multiplayer", and one UP goes back to
        // "Practice".
        Emu.press(Emu.DOWN, 2);
        Emu.waitFor("focus on Multiplayer", () -> Emu.text(Emu.focused()).equals("Multiplayer"));
        Emu.press(Emu.UP);
        Emu.waitFor("focus on Practice", () -> Emu.text(Emu.focused()).equals("Practice"));
    }
}
