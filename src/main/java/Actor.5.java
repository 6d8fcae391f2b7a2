/**
 * Runs an actor that, when it touches the player while counters[1] is positive, holds the player
 * in a multi-step sequence. updatePhase picks an animation state from the static combatPhase and
 * lets directional input drag the actor along with the player between airTimer and rangeMax. It
 * releases the player once, after scanNeighbors(true), neither keyRightHeld nor keyLeftHeld equals
 * 20. The phase fields are static, so every Actor shares one sequence. The three helpers are plain
 * membership tests over player states or tile codes.
 */
public final class Actor implements GameTables {

    public int fixedX, flags, frame, cooldown;
    public int posX, posY, dirty2, timer;
    private int airTimer;
    public int rangeMax;
    public static int[] counters;
    private static int keyRightHeld, keyLeftHeld;
    public static boolean gameOver;
    private boolean moving;
    private static int combatPhase, hitPhase;
    public static int comboIndex;

    private void updatePhase() {
        // gameOver guards re-entry: without it, an actor that still overlaps the player would
        // restart at phase 0 on every call.
        if (Actor.overlaps(Game.player.bounds, updateBounds()) && !gameOver && counters[1] > 0) {
            gameOver = true;
            moving = true;
            combatPhase = 0;
        }
        // moving stays true for the whole sequence, and phase 5 clears it and returns before any
        // input is read.
        if (gameOver && moving) {
            if (combatPhase == 0) {
                setState(1);
                Game.player.posX = this.posX;
                hitPhase = 1;
                Game.refreshView();
            } else if (combatPhase == 1) {
                setState(7);
            } else if (combatPhase == 2) {
                setState(6);
            } else if (combatPhase == 3) {
                Game.player.posX = this.posX;
                Game.refreshView();
                setState(2);
                hitPhase = 4;
            } else if (combatPhase == 4) {
                Game.player.posX = this.posX;
                Game.refreshView();
                setState(3);
                hitPhase = 1;
            } else if (combatPhase == 5) {
                setState(2);
                Game.triggerEvent(12);
                moving = false;
                return;
            }
            // hitPhase holds the next phase. Phase 3 sets 4, which takes effect at once without
            // waiting for the animation, so 3 moves to 4 in one call, then 4 moves to 1 when its
            // animation ends.
            if (animationDone() || hitPhase == 4) {
                combatPhase = hitPhase;
            }
            int previousX = this.posX;
            if (Game.isHeld(4112) || Game.isPressed(4112) || Game.isHeld(8256) || Game.isPressed(8256)) {
                // The probe sits 32 pixels (27 + 5) beyond the actor on the pressed side, divided
                // by 10 into tile units, one row above posY. Finding 20 there pins the player to
                // the actor and cancels the move.
                if ((Game.isHeld(8256) || Game.isPressed(8256)) && Game.tileAt((this.posX + 27 + 5) / 10, this.posY / 10 - 1) == 20 || ((Game.isHeld(4112) || Game.isPressed(4112)) && Game.tileAt((this.posX - 27 - 5) / 10, this.posY / 10 - 1) == 20)) {
                    Game.player.posX = this.posX;
                    combatPhase = 1;
                    return;
                }
                // Otherwise the actor follows the player's position.
                this.posX = Game.player.posX;
                combatPhase = 2;
            }
            // airTimer and rangeMax bound the travel: stepping past either end undoes this call's
            // move and switches to phase 6.
            if ((this.posX < this.airTimer && (Game.isHeld(4112) || Game.isPressed(4112))) || (this.posX > this.rangeMax && (Game.isHeld(8256) || Game.isPressed(8256)))) {
                this.posX = previousX;
                combatPhase = 6;
            }
            if (combatPhase == 6) {
                if (Game.isHeld(4112) || Game.isPressed(4112)) {
                    // Phase 6 puts the player 32 pixels outside the actor on the pushed side, so
                    // an actor at 200 pushed left places the player at 168.
                    Game.player.posX = (this.posX - 27) - 5;
                } else if (Game.isHeld(8256) || Game.isPressed(8256)) {
                    Game.player.posX = this.posX + 27 + 5;
                }
                scanNeighbors(true);
                if (keyRightHeld != 20 && keyLeftHeld != 20) {
                    setState(0);
                    combatPhase = 1;
                    gameOver = false;
                    moving = false;
                    Game.player.setState(0);
                    // The camera is placed 64 pixels left of the released player.
                    Game.cameraX = Game.player.posX - 64;
                    return;
                }
                combatPhase = 1;
                Game.player.posX = this.posX;
                return;
            }
        }
    }

    private static boolean isJumpTile() {
        // Any nonzero comboIndex rejects the match whatever the player's state is.
        if (comboIndex != 0) {
            return false;
        }
        switch (Game.player.state) {
            case 43:
            case 74:
            case 75:
            case 76:
            case 93:
            case 107:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true only for the listed codes; any other value, including negatives, gives false.
     */
    private static boolean isClimbable(int i) {
        switch (i) {
            case 18:
            case 19:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 39:
            case 40:
            case 47:
            case 131:
            case 132:
                return true;
            default:
                return false;
        }
    }

    private static boolean isPassable(int i) {
        switch (i) {
            case 0:
            case 1:
            case 4:
            case 10:
            case 14:
            case 15:
            case 16:
            case 17:
            case 28:
            case 87:
                return true;
            default:
                return false;
        }
    }
}
