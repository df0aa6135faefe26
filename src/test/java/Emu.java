import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs MainMidlet in MicroEmulator's headless host and presses the phone's keys. */
final class Emu {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', STAR = '*';

    private static boolean started;

    /** Starts the MIDlet the way the emulator's command line does. */
    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "MainMidlet", "--propertiesjad", "target/events.jad"});
        }
    }

    /**
     * Starts the MIDlet and waits for the sound question. On a busy machine the game's start repeats
     * setCurrent before the host has shown the canvas; the host then sends the shown canvas a
     * hideNotify, and the game opens its pause screen once loaded. A key resumes it, as a player would.
     */
    static void toSoundQuestion() {
        start();
        waitFor("sound question", () -> {
            if (state() == 3) {
                press(SOFT_LEFT);
            }
            return inMenu() && text(TextMenu.messageText).equals("Sound on?");
        });
    }

    /** Starts the MIDlet, answers the sound question and waits for the main menu. */
    static void toMainMenu() {
        toSoundQuestion();
        press(SOFT_LEFT);
        waitFor("main menu", () -> hasItem("Single player"));
    }

    /** Starts the host, then ends the game thread once it has loaded, so a test drives the game's methods itself. */
    static void startIdle() {
        start();
        // state 3: loaded, and paused by the host's hideNotify (see toSoundQuestion)
        waitFor("loading", () -> state() == 5 || state() == 3);
        Thread game = (Thread) get("gameThread");
        GameCanvas.shutdown();
        try {
            game.join(3000);
            if (game.isAlive()) {
                press(SOFT_LEFT);
                game.join(3000);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a call that waits for keys (a menu, a name entry) on its own thread. */
    static Thread background(Runnable call) {
        Thread t = new Thread(call);
        t.start();
        waitFor("its keys", () -> state() == 2);
        sleep(100);
        return t;
    }

    static void join(Thread t) {
        try {
            t.join(10000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (t.isAlive()) {
            throw new AssertionError("still waiting for keys");
        }
    }

    static void press(int key) {
        down(key);
        sleep(120);
        up(key);
        sleep(120);
    }

    static void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Focuses the menu item showing this text and chooses it with fire. */
    static void choose(String item) {
        waitFor("item " + item, () -> inMenu() && hasItem(item));
        for (int i = 0; i < 30 && !text(focused()).equals(item); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A menu's key loop is running (state 2, input mode 0). */
    static boolean inMenu() {
        return state() == 2 && TextMenu.inputMode == 0;
    }

    static boolean hasItem(String item) {
        char[][] items = TextMenu.itemTexts;
        for (int i = 0; items != null && i < TextMenu.itemCount; i++) {
            if (text(items[i]).equals(item)) {
                return true;
            }
        }
        return false;
    }

    static char[] focused() {
        char[][] items = TextMenu.itemTexts;
        int i = TextMenu.focusIndex;
        return items == null || i < 0 || i >= items.length ? null : items[i];
    }

    static String text(char[] chars) {
        return chars == null ? "" : new String(chars);
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private static field of GameCanvas. */
    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private static method of GameCanvas. */
    static Object call(String name, Object... args) {
        for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The game state, also while a text screen or menu is shown over it. */
    static int playState() {
        int s = state();
        return s == 2 && TextMenu.savedState > 2 ? TextMenu.savedState : s;
    }

    /** Presses fire through text screens and skippable states until the game reaches this state. */
    static void skipTo(int target, int... skippable) {
        long end = System.currentTimeMillis() + 30000;
        while (state() != target) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for state " + target + ", in " + state());
            }
            boolean skip = state() == 2 && TextMenu.inputMode == 1;
            for (int s : skippable) {
                skip |= state() == s;
            }
            if (skip) {
                press(FIRE);
            }
            sleep(50);
        }
    }

    /** Plays on to a practice run's result screen; returns its two scores once it asks "Again?". */
    static int[] practiceScores(int... skippable) {
        skipTo(31, skippable);
        // every result, not only a session's first, plays its steps up to its first figure
        waitFor("the first figure", () -> (Integer) get("resultStep") == 3);
        int[] scores = {(Integer) get("firstResultScore"), (Integer) get("secondResultScore")};
        waitFor("again?", () -> inMenu() && text(TextMenu.messageText).equals("Again?"));
        return scores;
    }

    /** Presses a key at a given time of the clock. */
    static void pressAt(long time, int key) {
        long wait = time - System.currentTimeMillis();
        if (wait > 0) {
            sleep(wait);
        }
        press(key);
    }

    static int state() {
        return (Integer) get("state");
    }
}
