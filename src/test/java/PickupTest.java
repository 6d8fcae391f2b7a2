/*
 * Checks pickups, health, checkpoints, on-screen markers and the HUD, each on its own level.
 * walkToDialog walks right until Game freezes on a dialog, checks that gameMode is 21, closes the
 * dialog with FIRE and lets 14 ticks pass. Most tests chain it, one dialog per pickup. textPixels
 * counts pure-white pixels across the HUD strip, reading the image that Play.ticks drew on the
 * last tick. Tests may overwrite shared counters such as Actor.counters[1] or Game.stats[0] after
 * Play.level, because loading does not reset them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/* Pickups, health, checkpoints, markers and the HUD, each on a small level of its own. */
public class PickupTest {

    /* Walks right until a dialog opens, then closes it with FIRE. */
    private static void walkToDialog() {
        // walkTo stops only on a frozen world or after 100 ticks, because posX never reaches
        // MAX_VALUE.
        Play.walkTo(Integer.MAX_VALUE);
        assertEquals(21, Game.gameMode);
        Play.hold(Play.FIRE, 1);
        Play.ticks(14);
    }

    /* White HUD text pixels in the strip between x0 and x1. */
    private static int textPixels(int x0, int x1) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = 0; y < Game.HUD_HEIGHT; y++) {
                // Rows 0 to HUD_HEIGHT-1 only; a colour counts only if it is exactly 0xFFFFFF once
                // alpha is masked off.
                n += Play.pixel(x, y) == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void itemZoneGivesItem64AndTheLockedBarrierTakesItThenOpensToAPunch() throws Exception {
        Play.level(230);
        Play.ticks(1);
        assertTrue(Game.hasItem(64));
        assertNull(Game.findActor(3));
        walkToDialog();
        assertFalse(Game.hasItem(64));
        Play.hold(Play.FIRE, 1);
        Play.ticks(6);
        assertNull(Game.findActor(4));
    }

    @Test
    public void weaponAndAmmoPickupsUnlockRefillAndGo() throws Exception {
        Play.level(231);
        // Five pickups in a row, each closed by its own dialog. Together they leave capFlags at 7
        // with both ammo counts at 15, and only two entities remaining.
        for (int i = 0; i < 5; i++) {
            walkToDialog();
        }
        assertEquals(7, Actor.capFlags);
        assertEquals(15, Actor.gunAmmo);
        assertEquals(15, Actor.weapon4Ammo);
        assertEquals(2, Game.entityCount);
    }

    @Test
    public void healthRisesToMaxHealthAndTheCollectibleCounts() throws Exception {
        Play.level(232);
        // Health is forced to 50 so the first pickup visibly lifts it to 90. The next one, reached
        // with twelve ticks of RIGHT, brings it to Game.maxHealth and adds one to stats[0].
        Actor.counters[1] = 50;
        int collected = Game.stats[0];
        walkToDialog();
        assertEquals(90, Actor.counters[1]);
        Play.hold(Play.RIGHT, 12);
        assertEquals(Game.maxHealth, Actor.counters[1]);
        assertEquals(collected + 1, Game.stats[0]);
        Play.ticks(5);
        assertEquals(2, Game.entityCount);
    }

    @Test
    public void checkpointSavesAndADeathRestartsThereWithWhatItSaved() throws Exception {
        Play.level(233);
        // stats[0] is 3 when the checkpoint is touched and 9 afterwards. After the death and
        // restart at x 40 it reads 3 again, so the value saved at the checkpoint is the one
        // restored.
        Game.stats[0] = 3;
        Play.hold(Play.RIGHT, 6);
        assertNull(Game.findActor(3));
        Game.stats[0] = 9;
        Play.hold(Play.RIGHT, 12);
        assertEquals(54, Game.player.state);
        Play.ticks(60);
        assertEquals(40, Game.player.posX);
        assertEquals(3, Game.stats[0]);
        assertNull(Game.findActor(3));
    }

    @Test
    public void markersSettlePinGoAndThePressHereIconShowsAndGoes() throws Exception {
        Play.level(234);
        Play.ticks(2);
        Actor timer = Game.findActor(4);
        // The timer sits at a fixed offset of (106, 35) from the camera, and actor 5 is 32 below
        // cameraY.
        assertEquals(Game.cameraX + 106, timer.posX);
        assertEquals(Game.cameraY + 35, timer.posY);
        assertEquals(Game.cameraY + 32, Game.findActor(5).posY);
        Play.hold(Play.RIGHT, 9);
                assertNull(Game.findActor(3));
        Play.hold(Play.RIGHT, 9);
        assertNull(Game.findActor(5));
        Actor icon = Game.findActor(6).child;
        int x = icon.posX - Game.cameraX;
        // World-to-screen conversion: subtract the camera and add HUD_HEIGHT, as RigTest does. The
        // extra -3 samples a row just above the icon's base.
        int y = icon.posY - Game.cameraY + Game.HUD_HEIGHT - 3;
        assertEquals(0xF0E040, Play.pixel(x, y));
        Play.hold(Play.FIRE, 1);
        Play.ticks(1);
        assertNull(Game.findActor(6).child);
        assertNotEquals(0xF0E040, Play.pixel(x, y));
    }

    @Test
    public void hudShowsHealthTheAmmoInHandAndTheCountdown() throws Exception {
        Play.level(235);
        Actor.counters[1] = 50;
        // Health 50 with selectedWeapon 0 sets the HUD: red at x 20 and grey at x 40 on row 8.
        Actor.selectedWeapon = 0;
        Play.ticks(1);
        assertEquals(0xE03030, Play.pixel(20, 8));
        assertEquals(0x404040, Play.pixel(40, 8));
        // No white text between x 56 and 90 before the dialog, but some to its right; after one
        // dialog the 56 to 90 strip shows text.
        assertEquals(0, textPixels(56, 90));
        assertTrue(textPixels(90, Game.SCREEN_WIDTH) > 0);
        walkToDialog();
        assertTrue(textPixels(56, 90) > 0);
    }
}
