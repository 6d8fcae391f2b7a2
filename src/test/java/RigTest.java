import static org.junit.Assert.*;

import org.junit.Test;

/*
 * Level 1's rigs, each on a small level of its own (levels 130-142): the rope, the zip line, the
 * launch handle, the platforms, the grappling hook and hiding, driven through Game as Play does.
 */
public class RigTest {

    static final int KEY0 = 1, KEY3 = 8;

    /* Rope (kind 11): jumping into it hangs on; UP climbs, DOWN slides, RIGHT pumps, FIRE, 3 lets go. */
    @Test
    public void ropeHoldsClimbsPumpsAndLetsGo() throws Exception {
        Actor p = Play.level(130);
        Play.ticks(3);
        Play.hold(Play.UP, 1);
        Play.ticks(6);
        assertEquals(102, p.state);
        Play.ticks(30);
        int y = p.posY;
        Play.hold(Play.UP, 3);
        assertEquals(103, p.state);
        assertTrue(p.posY < y - 10);
        Play.hold(Play.DOWN, 1);
        assertEquals(56, p.state);
        int left = p.posX;
        int right = p.posX;
        Game.keyDown(Play.RIGHT);
        for (int i = 0; i < 30; i++) {
            Play.ticks(1);
            left = Math.min(left, p.posX);
            right = Math.max(right, p.posX);
        }
        assertEquals(105, p.state);
        Game.keyUp(Play.RIGHT);
        assertTrue("swing " + left + ".." + right, right - left > 12);
        Play.hold(Play.FIRE, 1);
        assertEquals(107, p.state);
        Play.ticks(6);
        Play.hold(KEY3, 1);
        Play.ticks(3);
        assertEquals(39, p.state);
        assertFalse(p.facingLeft);
        assertTrue(p.posX > right);
    }

    /* Zip line (kind 8 state 27): touching it slides him along it at his hands, where the rope is
       drawn; DOWN drops him, UP jumps off. */
    @Test
    public void zipLineSlidesHimAlongAndIsDrawnAtHisHands() throws Exception {
        Actor p = Play.level(131);
        Play.ticks(3);
        Play.hold(Play.UP, 1);
        Play.ticks(7);
        assertEquals(174, p.state);
        int x = p.posX;
        int y = p.posY;
        Play.ticks(5);
        assertEquals(174, p.state);
        assertEquals(x + 25, p.posX, 1);
        assertTrue(p.posY > y);
        int top = p.bounds[1] - Game.cameraY + Game.HUD_HEIGHT;
        assertEquals(0xC94F33, Play.pixel(p.posX - Game.cameraX - 8, top - 1));
        Play.hold(Play.DOWN, 1);
        assertEquals(47, p.state);
        Play.ticks(12);
        assertEquals(99, p.posY);
        Play.hold(Play.UP, 1);
        Play.ticks(8);
        assertEquals(174, p.state);
        y = p.posY;
        Play.hold(Play.UP, 1);
        assertEquals(173, p.state);
        Play.ticks(3);
        assertTrue(p.posY < y - 30);
    }

    /* Launch handle (kind 17 state 0): he hangs on (64), charges while a key is held (62, 71) and
       lets go (22); a middle charge is not caught again, and the longest launches him farthest. */
    @Test
    public void launchHandleChargesAndLaunches() throws Exception {
        int[] landed = new int[2];
        for (int i = 0; i < 2; i++) {
            Actor p = Play.level(132);
            Play.ticks(3);
            Play.hold(Play.UP, 1);
            Play.ticks(7);
            assertEquals(64, p.state);
            assertEquals(80, p.posX);
            Play.hold(Play.FIRE, 2);
            assertEquals(71, p.state);
            Play.hold(Play.FIRE, i == 0 ? 13 : 28);
            Play.ticks(1);
            assertEquals(22, p.state);
            assertEquals(i == 0 ? 896 : 1664, p.velX);
            Play.ticks(20);
            assertEquals(99, p.posY);
            landed[i] = p.posX;
        }
        assertTrue(landed[1] > landed[0] + 30);
    }

    /* Elevator (kind 4 state 57 on a kind-8 rail): stepping on starts it and it carries him up. */
    @Test
    public void elevatorCarriesHimUp() throws Exception {
        Actor p = Play.level(133);
        Play.ticks(3);
        Play.hold(Play.RIGHT, 8);
        Play.ticks(1);
        assertEquals(8, p.state);
        Play.ticks(20);
        assertTrue(p.posY < 60);
        Play.hold(Play.UP, 1);
        Play.ticks(3);
        assertEquals(24, p.state);
    }

    /* Tilting platform (kind 3 state 2): he walks up it (96, 97), FIRE tips it (31, 94) and UP while
       it tips leaps him off (95, 40). */
    @Test
    public void tiltingPlatformTipsUnderHim() throws Exception {
        Actor p = Play.level(134);
        Actor ramp = Game.findActor(3);
        Play.ticks(3);
        Play.hold(Play.RIGHT, 10);
        Play.ticks(1);
        assertEquals(96, p.state);
        Play.ticks(13);
        assertEquals(97, p.state);
        assertEquals(ramp.bounds[1], p.posY);
        Play.hold(Play.FIRE, 2);
        assertEquals(94, p.state);
        assertEquals(3, ramp.state);
        Play.ticks(13);
        Play.hold(Play.UP, 2);
        assertEquals(40, p.state);
        assertEquals(21, ramp.state);
        assertTrue(p.facingLeft);
    }

    /* Pole (kind 4 state 114): jumping onto it holds him (94); 3 jumps him off to the right. */
    @Test
    public void poleHoldsHimUntilHeJumpsOff() throws Exception {
        Actor p = Play.level(135);
        Play.ticks(3);
        Play.hold(Play.UP, 1);
        Play.ticks(10);
        assertEquals(94, p.state);
        assertEquals(100, p.posX);
        Play.ticks(5);
        assertEquals(94, p.state);
        Play.hold(KEY3, 2);
        Play.ticks(8);
        assertNull(p.partner);
        assertTrue(p.posX > 130);
    }

    /* Orbiting bar (kind 17 state 28): it carries him round its centre (42); UP jumps off (25). */
    @Test
    public void orbitingBarCarriesHimRound() throws Exception {
        Actor p = Play.level(136);
        Actor bar = Game.findActor(3);
        Play.ticks(3);
        Play.hold(Play.UP, 1);
        Play.ticks(6);
        assertEquals(42, p.state);
        Play.ticks(20);
        assertEquals(42, p.state);
        assertEquals(bar.posX, p.posX);
        assertTrue(p.posY < 40);
        int y = p.posY;
        Play.hold(Play.UP, 1);
        assertEquals(25, p.state);
        Play.ticks(3);
        assertTrue(p.posY < y - 10);
        Play.ticks(6);
        assertNull(p.partner);
    }

    /* Springboard (kind 3 state 4): landing on it throws him up and on (24). */
    @Test
    public void springboardThrowsHimUp() throws Exception {
        Actor p = Play.level(137);
        Play.ticks(3);
        Play.hold(Play.UP, 1);
        Play.ticks(12);
        assertEquals(24, p.state);
        assertEquals(5, Game.findActor(3).state);
        int top = Play.highest(p, 8);
        assertTrue("top " + top, top < 40);
    }

    /* Grappling hook: the pickup (kind 13 state 11) unlocks it; key 0 pulls him (122) and flies him
       to where the hook point (kind 3 state 8) leads (230). */
    @Test
    public void hookFliesHimToTheHookPoint() throws Exception {
        Actor p = Play.level(138);
        Actor.capFlags = 0;
        Play.ticks(3);
        Play.hold(Play.RIGHT, 5);
        assertEquals(119, p.state);
        assertEquals(2, Actor.capFlags & 2);
        assertEquals(2, Actor.selectedWeapon);
        Play.hold(Play.FIRE, 1);
        Play.ticks(12);
        Play.hold(KEY0, 1);
        assertEquals(122, p.state);
        Play.ticks(2);
        assertEquals(230, p.state);
        Play.ticks(25);
        assertEquals(175, p.posX);
        assertEquals(49, p.posY);
    }

    /* A hook fired from a jump at a guard whose [11] is 2 makes him leap at it (130, 131). */
    @Test
    public void hookAtAGuardLeapsHimAtIt() throws Exception {
        Actor p = Play.level(139);
        Actor.addUnlockFlag(2);
        Actor.selectedWeapon = 2;
        Play.ticks(2);
        Play.hold(Play.UP, 3);
        Play.ticks(1);
        Play.hold(KEY0, 1);
        assertEquals(124, p.state);
        Play.ticks(1);
        assertEquals(130, p.state);
        assertEquals(31, Game.findActor(3).state);
        Play.ticks(1);
        assertEquals(131, p.state);
        assertEquals(2304, p.velX);
    }

    /* A door with no link hides him (149); a patrolling guard passes him by, and spots him once he
       is out (150). */
    @Test
    public void doorHidesHimFromAPatrollingGuard() throws Exception {
        Actor p = Play.level(140);
        Actor guard = Game.findActor(4);
        Play.ticks(2);
        Play.hold(Play.UP, 1);
        assertEquals(6, p.state);
        Play.ticks(60);
        assertEquals(149, p.state);
        assertEquals(3, guard.state);
        assertTrue(guard.posX < 80);
        Play.hold(Play.DOWN, 1);
        assertEquals(150, p.state);
        Play.ticks(6);
        assertNotEquals(3, guard.state);
    }

    /* Container (kind 24): it takes him in (not drawn) and RIGHT moves it with him; pushing it
       past its limit lets him out. */
    @Test
    public void containerTakesHimInAndMovesWithHim() throws Exception {
        Actor p = Play.level(141);
        Actor box = Game.findActor(3);
        Play.ticks(2);
        Play.hold(Play.RIGHT, 8);
        assertTrue(Actor.inContainer);
        Play.hold(Play.RIGHT, 6);
        assertTrue(box.posX > 120);
        assertEquals(p.posX, box.posX, 5);
        Play.hold(Play.RIGHT, 20);
        Play.ticks(2);
        assertFalse(Actor.inContainer);
        assertTrue(p.posX > box.posX + 20);
    }

    /* Moving cover (kind 1): it slides while he sneaks behind it (141) and is drawn over him. */
    @Test
    public void coverSlidesWhileHeSneaksBehindIt() throws Exception {
        Actor p = Play.level(142);
        Actor cover = Game.findActor(3);
        Play.ticks(2);
        Play.hold(Play.RIGHT, 9);
        assertEquals(141, p.state);
        assertEquals(1, cover.state);
        assertTrue(cover.posX > 100);
        assertTrue(cover.drawLayer > p.drawLayer);
    }
}
