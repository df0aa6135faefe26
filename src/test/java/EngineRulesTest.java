import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tweens, key-frame curves and object animation the events rest on. */
public class EngineRulesTest {
    @BeforeClass
    public static void host() {
        Emu.startIdle();
    }

    private static int tick(int channel) {
        return (Integer) Emu.call("tickTween", channel);
    }

    private static void age(int channel, long ms) {
        ((long[]) Emu.get("tweenStartTimes"))[channel] -= ms;
    }

    private static boolean done(int channel) {
        return ((boolean[]) Emu.get("tweenFinished"))[channel];
    }

    @Test
    public void timedTweensAreLinearCapGapsRepeatAndPingPong() {
        Emu.call("startTween", 6, 0, 200, 1000, 0, 1, false);
        age(6, 250);
        assertEquals(50, tick(6), 4);
        assertFalse(done(6));
        // a stall longer than the cap counts only as the cap
        ((int[]) Emu.get("tweenMaxGaps"))[6] = 100;
        age(6, 500);
        assertEquals(70, tick(6), 4);
        age(6, 5000);
        ((int[]) Emu.get("tweenMaxGaps"))[6] = Integer.MAX_VALUE;
        assertEquals(200, tick(6));
        assertTrue(done(6));

        // two runs, the second backwards
        Emu.call("startTween", 6, 0, 100, 100, 0, 2, true);
        age(6, 150);
        assertEquals(100, tick(6));
        assertEquals(100, ((int[]) Emu.get("tweenStartValues"))[6]);
        assertEquals(0, ((int[]) Emu.get("tweenEndValues"))[6]);
        age(6, 150);
        assertEquals(0, tick(6));
    }

    @Test
    public void frameTweensStepAndSnapAndFinishEndsOnTheNextTick() {
        Emu.call("startTween", 6, 0, 100, 0, 3, 1, false);
        assertEquals(33, tick(6));
        assertEquals(66, tick(6));
        assertFalse(done(6));
        assertEquals(100, tick(6));
        assertTrue(done(6));
        Emu.call("startTween", 6, 0, 100, 60000, 0, -1, false);
        Emu.call("finishTween", 6);
        assertEquals(100, tick(6));
        assertTrue(done(6));
    }

    @Test
    public void keyFramesInterpolateAndClamp() {
        Emu.call("allocateKeyFrames", 1);
        Emu.call("setKeyFrames", 0, new int[] {0, 100, 200}, new int[] {0, 50, 250});
        assertEquals(150, Emu.call("interpolateKeyFrame", 0, 150));
        assertEquals(25, Emu.call("interpolateKeyFrame", 0, 50));
        assertEquals(0, Emu.call("interpolateKeyFrame", 0, -5));
        assertEquals(250, Emu.call("interpolateKeyFrame", 0, 999));
    }

    @Test
    public void iconsLoadForEveryBitOfTheMask() {
        assertEquals(1, Emu.call("loadImages", 1 << 15));
        assertTrue((Boolean) Emu.call("loadNextImage"));
    }

    /** Loads event three's banks, animations and level the way state 25 does. */
    private static void loadEventThree() {
        Emu.call("resetLevelBuffers", 11, 18, 10, 10);
        int[] files = (int[]) Emu.get("tsbBankFiles"), images = (int[]) Emu.get("tsbBankImages");
        for (int i = 0; i < images.length; i++) {
            Emu.call("loadSprite", files, images, i);
        }
        int[] animFiles = (int[]) Emu.get("tsbAnimFiles"), frames = (int[]) Emu.get("tsbAnimRefs");
        for (int i = 0; i < frames.length / 2; i++) {
            Emu.call("loadAnimation", animFiles, frames, i);
        }
        TextMenu.closeResourceFile();
        int[] cells = new int[25];
        cells[8] = (Integer) Emu.call("createObject", 5, null, 0, 0);
        cells[4] = (Integer) Emu.call("createObject", 8, null, 0, 0);
        cells[9] = (Integer) Emu.call("createObject", 0, null, 0, 0);
        Emu.call("loadLevel", "/TSB.bin", cells);
        Emu.set("sceneId", 2);
    }

    private static int value(int object, int field) {
        return (Integer) Emu.call("getObjectValue", object, field);
    }

    private static void play(int object, int ms) {
        for (int t = 0; t < ms; t += 50) {
            Emu.call("advanceObjectAnimation", object, 50);
        }
    }

    @Test
    public void objectsPlayTheirKeysFireTheirEventsAndStop() {
        loadEventThree();
        // a target: its end event, once it was hit (bone 0 shown), hides bones 0, 2 and 3
        int target = (Integer) Emu.call("createObject", 9, null, 0, 0);
        assertEquals(3, target);
        assertEquals(4 | 8, (Integer) Emu.call("getObjectFlagBits", target) & 13);
        assertEquals(16, value(target, 8));
        Emu.call("setObjectFlagBits", target, 1, true);
        Emu.call("advanceObjectAnimation", target, 300);
        assertEquals(0, (Integer) Emu.call("getObjectFlagBits", target) & 13);

        // the finish judge's event 1 picks the second judge's animation from the two ratios
        Emu.set("ringColors", new int[] {150, 1, 0, 1});
        Emu.set("sceneSpriteX", new int[] {100});
        Emu.call("advanceObjectAnimation", 0, 499);
        assertEquals(8, value(1, 0));
        Emu.call("advanceObjectAnimation", 0, 1);
        assertEquals(6, value(1, 0));
        assertEquals(740, Emu.get("scrollX"));

        // a jump of three 200 ms keys plays once and stops; the multiplier rescales its timers
        Emu.set("sceneId", 3);
        Emu.call("initObject", 2, 2);
        Emu.call("setObjectScale", 2, 200);
        play(2, 1000);
        assertEquals(0, value(2, 3) & 16);
        play(2, 300);
        assertEquals(-2, value(2, 2));
        assertEquals(16, value(2, 3) & 16);
        // set back to the frame's own multiplier, the same jump takes its own 600 ms again
        Emu.call("initObject", 2, 2);
        Emu.call("setObjectScale", 2, 200);
        Emu.call("setObjectScale", 2, -100);
        play(2, 650);
        assertEquals(16, value(2, 3) & 16);
        // in event three the runner's end event puts it back to running
        Emu.set("sceneId", 2);
        Emu.call("initObject", 2, 2);
        play(2, 700);
        assertEquals(0, value(2, 0));
        // a jump to event block 1 starts the judge again from its key 1
        Emu.call("updateObjectFrame", 0, 1);
        assertEquals(8, value(0, 3) & 8);
    }
}
