/**
 * Holds one game object's position, velocity, state and hit boxes, and reacts to events through
 * applyAction, which turns an event slot into a new state, velocity or position. Many branches
 * read Game.hero.state to choose the response, and some also change the hero or the shared
 * counters. Static fields such as counters, the carry and drop flags, fallStartY and spawned are
 * shared by every actor. spawn builds a new actor at this one's position into spawned; spawnLinked
 * moves it into child, and releaseChild destroys and unlinks it. When dirty is set after handling
 * an event, the bounds are rebuilt once at the end.
 */
public final class Actor implements GameTables {

   public int originX;
   public int originY;
   public int state = -1;
   public int timer;
   /**
    * Element 0 and 1 serve as an anchor point, and element 2 minus element 0 as the box width.
    */
   public int[] bounds;
   /**
    * Its first two elements serve as the anchor point when the other actor is in state 6.
    */
   public int[] attackBounds;
   public int[] extraBounds;

   private boolean dirty;

   public Sprite sprite;
   public Actor child;
   /**
    * Velocities are scaled by 256 relative to position units, as the shifts by 8 below show.
    */
   public int VelX;

   private int VelY;
   private int AccelY;

   public int posX;
   public int posY;

   // Set while a carried object is held; cleared when a hit makes it drop.
   private static boolean carrying = false;

   public int cooldown = 10;
   public boolean facingLeft;
   public int AnimFrame;
   public int kind;
   public int action;
   public int attributes;
   public int dirty2;

   /**
    * counters[1] is lowered by hits and fall damage and raised by hits from kind 21.
    */
   public static int[] counters;

   /**
    * Holds the actor most recently built by spawn until a caller takes it.
    */
   public static Actor spawned;

   // Y position used as the reference height for fall damage.
   private static int fallStartY;

   public static int activeCount;

   /**
    * The three drop fields are set together when a hit makes a carried object fall.
    */
   private static int dropTimer = 0;

   private static boolean dropped = false;

   private static boolean dropPending = false;

   public static int player;

   public final void applyAction(int slot, int targetId, int posArg, Actor other) {

      // A hit while the hero is in a climbable state is handled as slot 18, with horizontal motion
      // stopped.
      if (slot == 4 && isClimbable(Game.hero.state)) {
         slot = 18;

         VelX = 0;
      }

      switch (slot) {
         case 4:

            // In hero states 6, 7 and 54 the hit is ignored entirely, with no sound.
            if (Game.hero.state == 6
                  || Game.hero.state == 7 || Game.hero.state == 54) {
               return;
            }

            if (Game.hero.state == 41
                  || Game.hero.state == 42 || Game.hero.state == 43) {
               counters[1] -= 2;
            }

            // An actor already in state 12 is not hurt again here.
            if (state != 12 && tryHurtPlayer()) {
               Game.hero.dirty2 = 3;

               if (Game.hero.state == 48
                     || Game.hero.state == 49
                     || Game.hero.state == 50
                     || Game.hero.state == 51
                     || Game.hero.state == 52
                     || Game.hero.state == 78
                     || Game.hero.state == 79) {
                  setState(80);
               } else if (Game.hero.state == 41
                     || Game.hero.state == 42 || Game.hero.state == 43) {
                  setState(44);
                  facingLeft = other.posX < posX;
                  // Knockback pushes away from the other actor. For example, with other at x 100
                  // and this at x 150, facingLeft is true and VelX is +1536.
                  VelX = facingLeft ? 1536 : -1536;

                  if (isLandingSide()) {
                     VelX = 0;
                  }
               } else {
                  if (carrying) {
                     carrying = false;

                     releaseChild();

                     dropped = true;
                     dropTimer = 0;
                     dropPending = true;
                     startFall(0);

                     // posX / 10 gives the tile column. If neither of the two columns left of the
                     // actor on the row above is tile 20, it shifts one tile left. Otherwise it
                     // tries the right side, and if both sides are blocked it stays put.
                     if (Game.tileAt(posX / 10 - 2, posY / 10 - 1) != 20
                           && Game.tileAt(posX / 10 - 3, posY / 10 - 1) != 20) {
                        posX -= 10;
                        facingLeft = false;
                     } else if (Game.tileAt(posX / 10 + 2, posY / 10 - 1) != 20
                           && Game.tileAt(posX / 10 + 3, posY / 10 - 1) != 20) {
                        posX += 10;
                        facingLeft = true;
                     }
                  }

                  setState(12);

                  // Only these kinds turn the actor toward the attacker; for the rest, the
                  // knockback runs opposite the current facing.
                  if (other.kind == 9
                        || other.kind == 18
                        || other.kind == 19
                        || other.kind == 6
                        || other.kind == 16
                        || other.kind == 21) {
                     facingLeft = other.posX < posX;
                  }

                  VelX = facingLeft ? 1536 : -1536;

                  if (isLandingSide()) {
                     VelX = 0;
                  }
               }
            }

            if (tryHurtPlayer() && other.kind == 21) {
               counters[1]++;
            }

            Game.playSound(8);

            break;
         case 6:
            setState(targetId);

            posX = posArg;

            // The actor takes the other's height unless the target state is 118.
            if (targetId != 118) {
               posY = other.posY;
            }

            AccelY = 0;
            VelY = 0;
            VelX = 0;
            break;
         case 8:
         case 24:
            setState(targetId);

            AccelY = 0;
            VelY = 0;
            VelX = 0;

            if (other.state == 6) {
               posX = other.attackBounds[0];
               posY = other.attackBounds[1];
            } else {
               posX = other.bounds[0];
               posY = other.bounds[1];
            }
            break;
         case 9:
         case 25:

            // Acts only when the actor is already in targetId. The velocity becomes the distance
            // snapped, times 256; for example, bounds[0] 120 and posX 100 give VelX 5120.
            if (state == targetId) {
               VelX = other.bounds[0] - posX << 8;

               VelY = other.bounds[1] - posY << 8;

               posX = other.bounds[0];
               posY = other.bounds[1];

               AccelY = 768;

               applyAlign(47, 32);
            }
            break;
         case 11:
            // The sign of targetId picks the facing, and 0 keeps the current facing.
            if (targetId != 0) {
               facingLeft = targetId < 0;
            }

            // In state 187 the actor first moves one box width in its facing direction.
            if (state == 187) {
               if (!facingLeft) {
                  posX += bounds[2] - bounds[0];
               } else if (facingLeft) {
                  posX -= bounds[2] - bounds[0];
               }
            }

            if (targetId == 0) {
               setState(26);
            } else {
               setState(24);
            }

            posY = other.bounds[1];

            // posArg and targetId become vertical and horizontal speeds; targetId -3 gives VelX
            // -768.
            VelY = posArg << 8;
            VelX = targetId << 8;

            break;
         case 18:
            tryHurtPlayer();

            setState(47);
            break;
         case 20:
         case 28:
            setState(47);

            if (tryHurtPlayer() && other.kind == 21) {
               counters[1]++;
            }

            Game.hero.dirty2 = 3;
            break;
         case 21:
            // Fall damage is a tenth of the drop minus 8. For example, fallStartY 100 and posY 250
            // subtract 7.
            counters[1] -= (posY - fallStartY) / 10 - 8;

            if (counters[1] < 0) {
               counters[1] = 0;
            }

            Game.statsChanged = true;
            break;
         case 26:
            // Launches the actor in the other's facing direction with upward speed and gravity.
            facingLeft = other.facingLeft;

            VelX = facingLeft ? 2048 : -2048;
            VelY = -2048;
            AccelY = 768;

            applyAlign(47, 32);
            break;
         case 29:
            facingLeft = !other.facingLeft;

            setState(13);

            VelX = facingLeft ? 1536 : -1536;
            break;
         case 30:
            setState(targetId);
            // Keeps the direction and sets the speed to 896; a VelX of 0 becomes -896.
            VelX = VelX > 0 ? 896 : -896;
            break;
         case 31:
            if (attributes > 1) {
               attributes = attributes | 8;
            }
            break;
         case 32: {
            if (attributes > 1) {
               attributes = attributes | 4;
            } else {
               // When attributes is 0 or 1, they are cleared if the other actor is within 75 units
               // horizontally. For example, 200 and 150 give 50, so they clear.
               int i = posX - other.posX;

               if (i > -75 && i < 75) {
                  attributes = 0;
               }
            }
            break;
         }
         case 34:
            // Kind 21 nudges this actor one unit and spawns a kind-24 actor, passing the facing
            // flag as sprite id and the coordinates as state and action.
            if (other.kind == 21) {
               posX += facingLeft ? 1 : -1;

               spawn(24, facingLeft ? 1 : 0, posX, posY);
            }

            AccelY = 0;
            VelY = 0;
            VelX = 0;

            setState(9);

            Game.playSound(12);
            break;
         case 37:
            posX = targetId;
            posY = posArg;
            setState(155);
            break;
         default:
            break;
      }

      if (dirty) {
         updateBounds();
      }
   }

   /**
    * Any previous child is only unlinked, not destroyed.
    */
   private void spawnLinked(int kind, int spriteId, int state, int action) {
      if (child != null) {
         child = null;
      }

      spawn(kind, spriteId, state, action);

      // Clearing spawned leaves the shared slot empty for the next spawn.
      child = spawned;
      spawned = null;
   }

   /**
    * The new actor copies this one's position and facing, starts at AnimFrame -1 with no cooldown,
    * and gets its bounds right away so its boxes match the copied position.
    */
   public final void spawn(int kind, int spriteId, int state, int action) {
      spawned = new Actor();

      spawned.AnimFrame = -1;
      spawned.cooldown = 0;
      spawned.kind = kind;

      spawned.sprite = Game.loadSprite(spriteId);
      spawned.setState(state);

      spawned.action = action;
      spawned.posX = this.posX;
      spawned.posY = this.posY;

      spawned.facingLeft = this.facingLeft;

      spawned.updateBounds();
   }

   public final void releaseChild() {
      if (child != null) {
         child.destroy();
         child = null;
      }
   }

}
