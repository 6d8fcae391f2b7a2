/*
 * Drives the player through small movement levels by pressing and releasing Game key bits a tick
 * at a time through Play, recording the player's state and position after each tick. The helpers
 * hold and tap build that history as {state, x, y} rows, and at and has search it for the first
 * tick in a given state. Each test loads its level with Play.level, lets three idle ticks pass,
 * then chains holds. Every hold releases its keys before returning, but the player keeps its
 * position and state, so each step starts from wherever the one before left it.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/* The movement course of level 0, each move on a small level of its own (level110-123). */
public class CourseTest {

    /**
     * Digit keys 1 and 3 as Game key bits, bit n for digit n; used for the two side jumps at the
     * end of fallsRollLongJumpAndSideJumps.
     */
    private static final int K1 = 1 << 1, K3 = 1 << 3;

    /* Holds the keys for n ticks and lets them go; returns the player's {state, x, y} of each tick. */
    private static List<int[]> hold(int keys, int n) {
        List<int[]> seen = new ArrayList<int[]>();
        // The keys go down once before the loop and stay down for all n ticks; keyUp after the
        // loop makes the next step start with them released. hold(0, n) is how the tests let n
        // ticks pass while still recording them.
        Game.keyDown(keys);
        for (int i = 0; i < n; i++) {
            Play.ticks(1);
            // A new array each tick, so every row keeps that tick's values rather than the
            // player's final ones.
            seen.add(new int[] {Game.player.state, Game.player.posX, Game.player.posY});
        }
        Game.keyUp(keys);
        return seen;
    }

    /* Taps the keys n times, a tick down and a tick up each. */
    private static List<int[]> tap(int keys, int n) {
        List<int[]> seen = new ArrayList<int[]>();
        for (int i = 0; i < n; i++) {
            // Each press is one tick down then one tick up, so tap(keys, n) returns 2n rows;
            // tap(UP, 6) gives 12.
            seen.addAll(hold(keys, 1));
            seen.addAll(hold(0, 1));
        }
        return seen;
    }

    /* The x of the first tick in the given state, or -1. */
    private static int at(List<int[]> seen, int state) {
        for (int[] s : seen) {
            if (s[0] == state) {
                // Only the first matching tick counts, so a state entered twice reports its
                // earlier x; has treats the -1 as not found.
                return s[1];
            }
        }
        return -1;
    }

    private static boolean has(List<int[]> seen, int state) {
        return at(seen, state) != -1;
    }

    @Test
    public void doubleTapRunsThenLettingGoBrakesAndStops() throws Exception {
        Actor p = Play.level(110);
        Play.ticks(3);
        // RIGHT for one tick, released for one, then held again below: the double tap that must
        // bring run state 16 and at least 44 px within 8 ticks.
        hold(Play.RIGHT, 1);
        hold(0, 1);
        int x = p.posX;
        assertTrue(has(hold(Play.RIGHT, 8), 16));
        assertTrue("ran to " + p.posX, p.posX >= x + 44);
        // Letting go must pass through brake state 17 within 12 ticks; three more ticks with x
        // unchanged show the player has stopped.
        List<int[]> stop = hold(0, 12);
        assertTrue(has(stop, 17));
        x = p.posX;
        Play.ticks(3);
        assertEquals(x, p.posX);
    }

    @Test
    public void walkingIntoBlocksOneTwoAndThreeHighStepsOntoThem() throws Exception {
        Actor p = Play.level(111);
        Play.ticks(3);
        List<int[]> seen = hold(Play.RIGHT, 70);
        // One state for each block height must appear in the 70 ticks: 163, 164 and 165, ending on
        // top at y 49.
        assertTrue(has(seen, 163) && has(seen, 164) && has(seen, 165));
        assertEquals(49, p.posY);
    }

    @Test
    public void crouchCrawlsRollsAndStaysDownUnderTheLowCeiling() throws Exception {
        Actor p = Play.level(112);
        Play.ticks(3);
        assertTrue(has(hold(Play.DOWN, 3), 86));
        List<int[]> seen = hold(Play.DOWN | Play.RIGHT, 24);
        assertTrue(has(seen, 36) && has(seen, 34));
        hold(0, 2);
        hold(Play.UP, 3);
        // Under the low ceiling UP does not stand him up: he stays in state 87 somewhere between x
        // 130 and 230.
        assertTrue(p.posX > 130 && p.posX < 230);
        assertEquals(87, p.state);
        hold(0, 3);
        hold(Play.RIGHT, 30);
        hold(0, 4);
        assertTrue(has(hold(Play.UP, 5), 88));
        assertNotEquals(87, p.state);
    }

    @Test
    public void fallsRollLongJumpAndSideJumps() throws Exception {
        Actor p = Play.level(113);
        Play.ticks(3);
        // seven rows down: a roll, no damage
        assertTrue(has(hold(Play.LEFT, 24), 34));
        assertEquals(89, p.posY);
        // counters[1] is the health the later fall checks for a drop.
        assertEquals(100, Actor.counters[1]);
        // eleven rows down: a roll, and health drops
        List<int[]> seen = hold(Play.LEFT, 28);
        seen.addAll(hold(0, 4));
        assertTrue(has(seen, 34));
        assertEquals(199, p.posY);
        assertTrue(Actor.counters[1] < 100);
        // long jump from a run
        hold(Play.LEFT, 1);
        hold(0, 1);
        hold(Play.LEFT, 5);
        int x = p.posX;
        assertTrue(has(hold(Play.LEFT | Play.UP, 1), 18));
        int top = p.posY;
        // y shrinks going up, so top is the highest point of the ten ticks after the jump; from
        // the floor at y 199, top <= 164 means a rise of at least 35 px.
        for (int[] s : hold(Play.LEFT, 10)) {
            top = Math.min(top, s[2]);
        }
        assertTrue("rose to " + top, top <= 199 - 35);
        assertTrue("jumped to " + p.posX, p.posX <= x - 80);
        hold(0, 8);
        // key 1 jumps up and to the left, key 3 up and to the right
        x = p.posX;
        assertTrue(has(hold(K1, 12), 24));
        assertTrue(p.posX < x - 20);
        hold(0, 6);
        hold(Play.RIGHT, 2);
        hold(0, 3);
        x = p.posX;
        assertTrue(has(hold(K3, 12), 24));
        assertTrue(p.posX > x + 20);
    }

    @Test
    public void steepAndSlideTilesSlideGentleOnesOnlyWithDown() throws Exception {
        Play.level(114);
        Play.ticks(3);
        assertFalse(has(hold(Play.RIGHT, 16), 29));
        List<int[]> seen = hold(Play.DOWN, 1);
        seen.addAll(hold(0, 8));
        assertTrue(has(seen, 29));
        Play.ticks(3);
        seen = hold(Play.RIGHT, 18);
        // at returns the x where sliding state 29 first shows, placing the steep tile between 180
        // and 210 and the slide tile between 270 and 300.
        assertTrue("steep at " + at(seen, 29), at(seen, 29) >= 180 && at(seen, 29) < 210);
        seen = hold(Play.RIGHT, 30);
        assertTrue("slide at " + at(seen, 29), at(seen, 29) >= 270 && at(seen, 29) < 300);
    }

    @Test
    public void ledgesGrabCatchHoldAndVault() throws Exception {
        Actor p = Play.level(115);
        Play.ticks(3);
        hold(Play.RIGHT, 4);
        // A single UP tick, then 22 ticks with nothing held: the grab (65) and the climb (67) must
        // both happen, leaving him on the ledge at y 49.
        List<int[]> seen = hold(Play.UP, 1);
        seen.addAll(hold(0, 22));
        assertTrue(has(seen, 65) && has(seen, 67));
        assertEquals(49, p.posY);
        seen = hold(Play.RIGHT, 12);
        seen.addAll(hold(0, 6));
        assertTrue(has(seen, 68));
        assertEquals(65, p.state);
        hold(Play.DOWN, 1);
        hold(0, 8);
        assertEquals(89, p.posY);
        hold(Play.RIGHT, 11);
        hold(0, 3);
        hold(Play.DOWN, 1);
        assertEquals(66, p.state);
        assertTrue(has(hold(Play.UP, 1), 67));
        hold(0, 16);
        assertEquals(59, p.posY);
        hold(Play.RIGHT, 12);
        hold(0, 6);
        hold(Play.RIGHT, 6);
        seen = hold(Play.UP, 1);
        seen.addAll(hold(0, 20));
        assertTrue(has(seen, 108));
    }

    @Test
    public void runningUpAWallSlidesDownAndPushesOff() throws Exception {
        Actor p = Play.level(116);
        Play.ticks(3);
        List<int[]> seen = hold(Play.RIGHT, 41);
        assertTrue(has(seen, 37));
        assertEquals(38, p.state);
        int x = p.posX;
        // From wall state 38, RIGHT with UP for three ticks pushes off the wall back to the left,
        // more than 30 px.
        seen = hold(Play.RIGHT | Play.UP, 3);
        seen.addAll(hold(0, 12));
        assertTrue(has(seen, 120) && has(seen, 40));
        assertTrue(p.posX < x - 30);
    }

    @Test
    public void shaftBracesThenDownDrops() throws Exception {
        Actor p = Play.level(117);
        Play.ticks(3);
        List<int[]> seen = hold(Play.RIGHT, 10);
        seen.addAll(hold(0, 20));
        assertTrue(has(seen, 33));
        assertEquals(32, p.state);
        int y = p.posY;
        // Five idle ticks with y unchanged show he stays braced in the shaft until DOWN.
        Play.ticks(5);
        assertEquals(y, p.posY);
        hold(Play.DOWN, 2);
        hold(0, 20);
        assertEquals(119, p.posY);
    }

    @Test
    public void barHangsMovesKicksAndDropsOnDown() throws Exception {
        Actor p = Play.level(118);
        Play.ticks(3);
        hold(Play.RIGHT, 10);
        hold(Play.UP, 1);
        hold(0, 14);
        assertEquals(42, p.state);
        int x = p.posX;
        assertTrue(has(hold(Play.RIGHT, 6), 41));
        assertTrue(p.posX > x + 10);
        hold(0, 2);
        assertTrue(has(hold(Play.FIRE, 1), 43));
        hold(0, 8);
        hold(Play.DOWN, 2);
        hold(0, 10);
        assertEquals(69, p.posY);
        assertEquals(0, p.state);
    }

    @Test
    public void pipeHangsUnderMovesClimbsBackAndDrops() throws Exception {
        Actor p = Play.level(119);
        Play.ticks(3);
        assertTrue(has(hold(Play.DOWN, 2), 193));
        hold(0, 4);
        assertEquals(209, p.state);
        int x = p.posX;
        assertTrue(has(hold(Play.RIGHT, 8), 208));
        assertTrue(p.posX > x + 10);
        hold(0, 2);
        assertTrue(has(hold(Play.UP, 1), 59));
        hold(0, 4);
        assertEquals(0, p.state);
        assertEquals(39, p.posY);
        hold(Play.DOWN, 2);
        hold(0, 4);
        hold(Play.DOWN, 2);
        hold(0, 12);
        assertEquals(79, p.posY);
    }

    @Test
    public void ladderClimbsUpDownSidewaysAndOffAtTheTop() throws Exception {
        Actor p = Play.level(120);
        Play.ticks(3);
        hold(Play.RIGHT, 6);
        hold(0, 2);
        // DOWN at its foot sets him down on the floor
        assertTrue(has(tap(Play.UP, 1), 57));
        tap(Play.DOWN, 1);
        assertEquals(0, p.state);
        assertEquals(119, p.posY);
        List<int[]> seen = tap(Play.UP, 6);
        assertTrue(has(seen, 57) && has(seen, 55));
        int y = p.posY;
        assertTrue(y < 119);
        assertTrue(has(tap(Play.DOWN, 1), 56));
        assertTrue(p.posY > y);
        Actor ladder = Game.findActor(3);
        // Actor 3 is the ladder; one tick of RIGHT while on it must bring state 58 and move the
        // ladder itself to a larger x.
        int x = ladder.posX;
        seen = hold(Play.RIGHT, 1);
        hold(0, 3);
        assertTrue(has(seen, 58));
        assertTrue(ladder.posX > x);
        tap(Play.UP, 7);
        assertEquals(39, p.posY);
    }

    @Test
    public void doorsTakeHimToTheLinkedDoorOrHideHim() throws Exception {
        Actor p = Play.level(121);
        Play.ticks(3);
        hold(Play.RIGHT, 14);
        hold(0, 2);
        // The camera is read before the door so the jump of more than 100 px after arriving at x
        // 300 can be checked.
        int camera = Game.cameraX;
        List<int[]> seen = hold(Play.UP, 1);
        seen.addAll(hold(0, 16));
        assertTrue(has(seen, 6) && has(seen, 7));
        assertEquals(300, p.posX);
        assertTrue(Game.cameraX > camera + 100);
        hold(0, 4);
        hold(Play.RIGHT, 8);
        hold(0, 2);
        hold(Play.UP, 1);
        hold(0, 16);
        assertEquals(149, p.state);
        assertTrue(has(hold(Play.DOWN, 1), 150));
        hold(0, 10);
        assertEquals(0, p.state);
    }

    @Test
    public void exitZoneLoadsTheNextLevelWhenItsDialogCloses() throws Exception {
        Play.level(122);
        Play.ticks(3);
        hold(Play.RIGHT, 40);
        hold(0, 3);
        // Reaching the exit zone alone does not change level; the level only becomes 123 after
        // FIRE closes the dialog.
        assertEquals(122, Game.level);
        hold(Play.FIRE, 1);
        hold(0, 3);
        assertEquals(123, Game.level);
    }
}
