/*
 * Checks the player's basic movement on level 101. After three settling ticks he stands at posY 79
 * in state 0. He walks and turns with RIGHT and LEFT, jumps with UP and lands back at 79, and
 * stops at the left wall.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/* Walk, turn, jump and land on a small level of the tests' own (level101.txt), through Game. */
public class MoveTest {

    @Test
    public void settlesThenWalksRightAndTurnsLeft() throws Exception {
        Actor p = Play.level(101);
        Play.ticks(3);
        assertEquals(79, p.posY);
        assertEquals(0, p.state);
        int x = p.posX;
        Play.hold(Play.RIGHT, 6);
        assertEquals(15, p.state);
        assertTrue(p.posX > x + 20);
        assertFalse(p.facingLeft);
        Play.ticks(10);
        x = p.posX;
        Play.hold(Play.LEFT, 20);
        assertTrue(p.facingLeft);
        assertTrue(p.posX < x - 20);
        assertEquals(79, p.posY);
    }

    @Test
    public void jumpsAndLandsAgain() throws Exception {
        Actor p = Play.level(101);
        Play.ticks(3);
        Play.hold(Play.UP, 1);
        // highest returns the least posY over eight ticks, so top < 69 means he rose more than 10
        // pixels.
        int top = Play.highest(p, 8);
        assertTrue("rose to " + top, top < 79 - 10);
        Play.ticks(40);
        assertEquals(79, p.posY);
        assertEquals(0, p.state);
    }

    @Test
    public void wallStopsTheWalk() throws Exception {
        Actor p = Play.level(101);
        Play.ticks(3);
        Play.hold(Play.LEFT, 40);
        assertTrue(p.bounds[0] >= 10);
    }
}
