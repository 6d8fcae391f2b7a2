/*
 * Runs the per-tick logic of a game object, where one integer `state` selects what the object does
 * this tick. The object keeps position, velocity, animation frame and collision boxes, plus links
 * to other actors. Three private handlers each switch on `state`: `updateMechanism` handles
 * rideable, grabbable and trigger objects; `updateMovement` handles falling, sliding and orbiting
 * objects; `updateInteraction` handles pickups, patrolling objects and dialog triggers. They share
 * the player object (`Game.player`), the actor list and static counters. They change the player
 * through `setRiding`, `setState` and `applyAction`, and move to the next state or remove the
 * actor when `isAtFrameEnd` reports the animation is done.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements GameTables {

	public int attributes;
	public int flags;
	private int lastState = -1;
	/**
	 * Starts at -1, which matches no case, so every handler does nothing until `setState` is
	 * called.
	 */
	public int state = -1;
	public int frame;
	public int delay;
	/**
	 * Read as [left, top, right, bottom] by the overlap and edge tests; several cases call
	 * `updateBounds` first so these are current before any test.
	 */
	public int[] bounds;
	public int[] attackBounds;
	private boolean dirty;
	public Animation sprite;
	/**
	 * Set through `setRiding`; `Game.player.partner == this` is how every handler checks that the
	 * player is attached to this actor.
	 */
	public Actor child;
	public Actor partner;
	public Actor ground;

	public int velX;
	private int velY;
	private int accelX;
	private int accelY;
	public int posX;
	public int posY;
	public int attackLevel = 10;

	public boolean facingLeft;
	public int kind;
	public int action;
	public int stance;
	public int timer;
	private int airTimer;
	public int rangeMax;
	public int variant;
	public int anchorX;
	private int repeatCount;
	private int linkId;

	public static boolean paused;
	public static int[] counters;
	public static Actor hunter;
	public static Actor spawned;
	private static int centerTile;
	public static boolean canFire;
	public static Graphics graphics;
	private int animIndex = 0;
	public static int levelArg;
	public static boolean autoPlay = false;
	public static int stageIndex;
	public static int sceneIndex;

	public static final int[] costByLevel = {300, 400, 500};

	/**
	 * Health added per pickup, indexed by `Game.difficulty`; for example, difficulty 1 adds 30 to
	 * `counters[1]`, capped at `Game.maxHealth`.
	 */
	private static int[] dmgF = { 40, 30, 20 };

	public static boolean toggled = false;
	public static int ammo;
	/**
	 * Together with `reserveByLevel`, this is the value `ammoCap`/`reserveCap` are reset to by the
	 * refill in `updateInteraction` state 16.
	 */
	public static final int[] ammoByLevel = {15, 10, 5};
	public static final int[] reserveByLevel = {15, 10, 5};
	public static int comboIndex;
	public static int ammoCap;
	public static int reserveCap;

	/**
	 * Each case returns once it has acted; a `break` only leaves the switch, and nothing runs
	 * after it.
	 */
	private void updateMechanism() {
			switch (state) {
				case 0:
				case 23:
					return;
				case 2:
					updateBounds();
					// Boarding needs the player unattached, in stance 2, horizontally inside this
					// box, and facing the same way. Integer division makes `|dx/10| < 1` mean
					// `|dx| < 10`, and the vertical test mean `|dy| < 20`; a dx of 9 passes, while
					// 10 fails.
					if (Game.player.partner == null && Game.player.stance == 2
							&& bounds[0] < Game.player.posX
							&& bounds[2] > Game.player.posX
							&& Math.abs(
									(posX - Game.player.posX) / 10) < 1
							&& Math.abs(
									((posY - Game.player.posY) / 10)) < 2
							&& facingLeft == Game.player.facingLeft
							&& isPassable(Game.player.state)) {
						velY = 0;
						Game.player.velX = 0;
						Game.player.setRiding(this);
						Game.player.setState(97);
					}
					// While attached, the player is carried every tick, except in player state 54,
					// which the other riding cases also treat as letting go.
					if (Game.player.partner == this
							&& Game.player.state != 54) {
						Game.player.rideMovingPlatform();
						return;
					}
					break;
				case 3:
				case 21:
					updateBounds();
					if (Game.player.partner == this
							&& Game.player.state != 54) {
						Game.player.rideMovingPlatform();
					}
					if (isAtFrameEnd()) {
						setState(2);
						return;
					}
					break;
				case 4:
					if (Actor.overlaps(Game.player.bounds, bounds)
							&& Game.player.velY >= 0) {
						// Midpoint of the player's box; a top of 100 and bottom of 140 give 120.
						// The bounce fires only if this is above our top and the player is not
						// rising (`velY >= 0`).
						int level = Game.player.bounds[1] + Game.player.bounds[3];
						level >>= 1;
						if (level < bounds[1]) {
							Game.player.tryAction(2);
							Game.player.facingLeft = !facingLeft;
							Game.player.applyAction(11, airTimer, variant, this);
							setState(5);
							return;
						}
					}
					break;
				case 5:
					if (isAtFrameEnd()) {
						setState(4);
						return;
					}
					break;
				case 6:
					timer++;
					// With `airTimer` nonzero, the actor also fires on its own once `timer`
					// reaches `variant`; with variant 60 that happens on the 60th tick after a
					// reset.
					repeatCount = (airTimer != 0 && timer >= variant) ? 1 : 0;
					if ((Actor.overlaps(Game.player.bounds, attackBounds) && Game.player.facingLeft == facingLeft)
							|| repeatCount != 0) {
						timer = 0;
						// Only a contact by the player, not a timed firing, applies the action on
						// entry.
						if (repeatCount == 0) {
							Game.player.applyAction(24, 81, 0, this);
						}
						setState(7);
						return;
					}
					break;
				case 7:
					updateBounds();
					// When the animation ends, the actor resets to 6 and throws the player
					// sideways at 640 in its facing direction, 20 units lower.
					if (isAtFrameEnd()) {
						setState(6);
						Game.player.setState(47);
						Game.player.velX = facingLeft ? -640 : 640;
						Game.player.posY += 20;
						return;
					}

					// While animating, a player-triggered firing keeps applying action 24 if the
					// box has width. If the box is zero-width but not at `posX`, it applies action
					// 25 instead.
					if (repeatCount == 0) {
						if (bounds[0] != bounds[2]) {
							Game.player.applyAction(24, 81, 0, this);
							return;
						}
						if (bounds[0] != posX) {
							Game.player.applyAction(25, 81, 0, this);
							return;
						}
					}
					break;
				case 10:
					return;
				case 14:
					if (Game.player.state == 54) {
						velX = 0;
						Game.player.setRiding(null);
						return;
					}
					updateBounds();
					// `Game.cooldown` must run out before a grab, so the player does not re-grab
					// right after letting go.
					if (Game.player.partner == null && Game.cooldown <= 0) {
						// the player grabs on from the side or from below
						if (Actor.overlaps(Game.player.bounds, bounds)) {
							// Contact alone does not grab: the player must be in a climbable
							// state, or passable with key mask 16388 held.
							if (!isClimbable(Game.player.state)
									&& (!Game.isKeyPressed(16388) || !isPassable(Game.player.state))) {
								break;
							}
							Game.player.setRiding(this);
							Game.player.setState(57);
							Game.player.posX = posX;
							// Lifts the player only when our top is lower than theirs. posY
							// becomes our top plus the player's box height; a top of 200 with a
							// player box of 150..190 gives 240.
							if (bounds[1] > Game.player.bounds[1]) {
								Game.player.posY = (bounds[1] + Game.player.bounds[3])
										- Game.player.bounds[1];
							}
							velX = 0;
							velY = 0;
							return;
						}
						// Second way to grab: posX lies within the player's width, our top is 1 to
						// 9 units below the player's bottom, and key mask 33024 is held.
						if (posX > Game.player.bounds[0] && posX < Game.player.bounds[2]
								&& bounds[1] - Game.player.bounds[3] > 0
								&& bounds[1] - Game.player.bounds[3] < 10
								&& Game.isKeyPressed(33024)) {
							Game.player.setRiding(this);
							Game.player.setState(57);
							// Refreshed after the state change so the box height used below
							// matches the new state.
							Game.player.updateBounds();
							Game.player.posX = posX;
							Game.player.posY = (bounds[1] + Game.player.bounds[3])
									- Game.player.bounds[1];
							velX = 0;
							velY = 0;
							return;
						}
						break;
					}
					if (Game.player.partner == this) {
						if (Game.player.state == 54) {
							Game.player.setRiding(null);
							return;
						}
						if (Actor.overlaps(Game.player.bounds, bounds)) {
							if (!isClimbable(Game.player.state)) {
								Game.player.posX = posX;
							}
							// Key mask 16388 either ends the ride with an event, when `centerTile`
							// is 12 or more, or moves the player upward with velY -1024. A
							// `centerTile` of 22 blocks both.
							if (Game.isKeyPressed(16388) && centerTile != 22) {

								Game.player.velX = 0;

								if (centerTile >= 12) {
									Game.player.setRiding(null);
									Game.player.triggerEvent(59, 257);
									Game.notifyEvent();
									return;
								}

								Game.player.setState(55);
								Game.player.velY = -1024;

								if (bounds[1] > Game.player.bounds[1]) {
									Game.player.posY = (bounds[1] + Game.player.bounds[3])
											- Game.player.bounds[1];

									Game.player.velY = 0;
									return;
								}
								break;

							}
							if (Game.isKeyPressed(33024)) {

								Game.player.velX = 0;

								// With `canFire` set, key mask 33024 releases the player into
								// event 8201 instead of moving them down.
								if (canFire) {
									Game.player.setRiding(null);
									Game.player.triggerEvent(0, 8201);
									Game.notifyEvent();
									return;
								}

								Game.player.setState(56);
								Game.player.velY = 1024;
								return;

							}
							// Sideways movement needs three clear columns beyond the edge. Both
							// objects then move together at ±512, with this actor in state 22 and
							// the player in 58.
							if (Game.isKeyPressed(4112)
									&& isEdgeClear(true)) {
								velX = -512;
								Game.player.velX = velX;
								Game.player.facingLeft = (facingLeft = true);
								setState(22);
								Game.player.setState(58);
								return;

							}
							if (Game.isKeyPressed(8256)
									&& isEdgeClear(false)) {
								velX = 512;
								Game.player.velX = velX;
								Game.player.facingLeft = (facingLeft = false);
								setState(22);
								Game.player.setState(58);
								return;

							}
							if (Game.isKeyPressed(2) && centerTile != 22
									&& !isClimbable(Game.player.state)) {
								Game.player.facingLeft = true;
								Game.player.setState(24);
								return;

							}
							if (Game.isKeyPressed(8) && centerTile != 22
									&& !isClimbable(Game.player.state)) {
								Game.player.facingLeft = false;
								Game.player.setState(24);
								return;

							}
							// With no input, the player is held still at our x, unless their state
							// is climbable.
							if (!isClimbable(Game.player.state)) {
								Game.player.setState(57);
								Game.player.velX = 0;
								Game.player.velY = 0;
								Game.player.posX = posX;
								return;
							}
							break;
						}
						// Once the player no longer overlaps, they are detached.
						Game.player.setRiding(null);
						return;
					}
					break;
				case 15:
					updateBounds();
					return;
				case 16:
					updateBounds();
					// Captures an overlapping player and pins them to our position, unless they
					// are already in state 111 or 112.
					if (Game.player.state != 111
							&& Game.player.state != 112
							&& Actor
									.overlaps(
											Game.player.bounds,
											bounds)) {
						Game.player.posX = posX;
						Game.player.posY = posY;
						Actor u = Game.player;
						Game.player.velY = 0;
						u.velX = 0;
						Game.player.setState(111);
						return;
					}
					break;
				case 18:
					if (isJumpTile()
							&& Actor
									.overlaps(
											Game.player.attackBounds,
											bounds)) {
						Game.player.animIndex = 0;
						Game.player.setDelay(2);

						Game.playSound(17);
						setState(19);
						return;
					}
					break;
				case 19:
					// On frame 2 the linked actor loses flag 0x80 (`-129` is `~0x80`). At the end
					// it loses 0x20, and `anchorX` is cleared before removal.
					if (frame == 2 && anchorX != -1) {
						Actor a = Game.findActor(anchorX);
						if (a != null) {
							a.flags &= -129;
						}
					}

					if (isAtFrameEnd()) {
						if (anchorX != -1) {
							Actor a = Game.findActor(anchorX);
							if (a != null) {
								a.flags &= -33;
							}
							anchorX = -1;
						}
						Game.removeActor(this);
						return;
					}
					break;
				case 20:
					if (isAtFrameEnd()) {
						Game.removeActor(this);
						return;
					}
					break;
				case 22:
					if (Game.player.state == 54) {
						velX = 0;
						setState(14);
						Game.player.setRiding(null);
						return;
					}
					if (isAtFrameEnd()) {
						velX = 0;
						setState(14);
						Game.player.setState(57);
					}
					Game.player.velY = 0;
					Game.player.velX = velX;
					Game.player.posX = posX;
					return;
				case 24:
				case 25: {
					// Pressed by the player, or by any kind-3 actor in state 0, 23, 37 or 38. That
					// actor gets flag 0x10, and sound 14 plays only while queue item 2 is pending,
					// which is then cleared.
					boolean pressed = false;
					if (Actor.overlaps(bounds, Game.player.bounds)) {
						pressed = true;
					}
					if (!pressed) {
						for (int i = 0; i < Game.actorCount; i++) {
							if (Game.actors[i] != null && Game.actors[i].kind == 3
									&& (Game.actors[i].state == 0 || Game.actors[i].state == 23
											|| Game.actors[i].state == 37 || Game.actors[i].state == 38)
									&& Actor.overlaps(bounds, Game.actors[i].bounds)) {
								if (Game.isQueued(2)) {
									Game.clearQueued(2);
									Game.playSound(14);
								}
								Game.actors[i].flags |= 0x10;
								pressed = true;
								break;
							}
						}
					}
					// State 24 is up and 25 is down. In 25, flag 0x40 makes the linked actor go to
					// state 5 only on the first completed animation, and releasing sends it to
					// state 18.
					if (state == 24) {
						if (pressed) {
							setState(25);
							return;
						}
						break;
					}
					if (isAtFrameEnd() && (flags & 0x40) == 0) {
						flags |= 0x40;
						Actor a;
						if (anchorX != -1 && (a = Game.findActor(anchorX)) != null) {
							a.setState(5);
						}
					}
					if (!pressed) {
						setState(24);
						Actor a;
						if (anchorX != -1 && (a = Game.findActor(anchorX)) != null) {
							a.setState(18);
							return;
						}
					}
					break;
				}
				case 26:
					if (Actor.overlaps(Game.player.bounds, bounds)) {
						// Key mask 33024 with `canFire` attaches the player in state 143 and sets
						// `action` to 1. Otherwise the child is spawned on first contact, shown,
						// and placed 20 units below our bottom.
						if (Game.isKeyPressed(33024) && Game.player.partner != this && canFire) {
							if (child != null) {
								releaseChild();
							}
							Game.player.setState(143);
							Game.player.setRiding(this);
							Game.player.posX = posX;
							action = 1;
							return;
						}
						if (child == null) {
							spawnChild(12, 11, 6, 302);
						}
						child.flags &= ~0x80;
						child.posY = bounds[3] + 20;
						child.posX = posX;
						child.facingLeft = false;
						return;
					}
					if (Game.player.partner == this) {
						Game.player.setRiding(null);
					}
					// Out of contact, the child is hidden with flag 0x80 rather than removed.
					if (child != null) {
						child.flags |= 0x80;
						return;
					}
					break;
				case 27:
					updateBounds();
					// Stops a kind-3 actor the player carries if it moves toward us. For example,
					// with it at 100, us at 200 and velX 256, the product is positive. The
					// player's ground is refreshed and the ride ends.
					if (Game.player.partner != null && Game.player.partner.kind == 3
							&& (Game.player.partner.state == 0 || Game.player.partner.state == 23)
							&& Game.player.partner.velX * (posX - Game.player.partner.posX) > 0
							&& Actor.overlaps(Game.player.partner.bounds, bounds)) {
						Game.player.partner.setState(0);

						Game.player.updateGround();
						Actor u = Game.player;
						Game.player.partner.velX = 0;
						u.velX = 0;

						Game.player.setRiding(null);
						return;
					}
					// The same stop rule applied to every actor in the list, without releasing the
					// player.
					for (int i = 0; i < Game.actorCount; i++) {
						if (Game.actors[i].kind == 3
								&& (Game.actors[i].state == 0 || Game.actors[i].state == 23)
								&& Actor.overlaps(Game.actors[i].bounds, bounds)
								&& Game.actors[i].velX
										* (posX - Game.actors[i].posX) > 0) {
							Game.actors[i].setState(0);
							Game.actors[i].velX = 0;
						}
					}
					break;
				case 31:
					if (isAtFrameEnd()) {
						Game.removeActor(this);
						return;
					}
					break;
				case 33: {
					// The linked actor is released from state 35 to 8 once; clearing `anchorX`
					// prevents repeats.
					if (anchorX != -1) {
						Actor a = Game.findActor(anchorX);
						if (a != null && a.kind == 3 && a.state == 35) {
							a.setState(8);
						}
						anchorX = -1;
					}
					if (velY > 5120) {
						velY = 5120;
					}
					// keep falling until a solid tile is reached
					int tile = Game.tileAt(posX / 10, posY / 10);
					// Keeps falling through tiles below 20, except tile 2. On landing, posY snaps
					// down to a multiple of 10, so 1237 becomes 1230.
					if (tile < 20 && tile != 2) {
						break;
					}
					velY = 0;
					posY = posY / 10 * 10;
					setState(34);
					return;
				}
				case 34:
					if (isAtFrameEnd()) {
						flags |= 0x40;
						return;
					}
					break;
				case 36:
					if (isAtFrameEnd()) {
						Game.removeActor(this);
						return;
					}
					break;
				case 37:
					// States 37 and 38 alternate on `isBlocked`. When blocked, the actor rests on
					// its box bottom with posY = bottom/10*10+1, so a bottom of 457 gives 451.
					// When free, it falls with accelY 512.
					action = 101;
					if (!isBlocked()) {
						setState(38);
						return;
					}
					break;
				case 38:
					action = 101;
					if (isBlocked()) {
						setState(37);
						updateBounds();
						snapBounds(bounds, false);
						posY = bounds[3] / 10 * 10 + 1;
						velY = 0;
						accelY = 0;
						return;
					}
					accelY = 512;
					return;
				case 43:
					// `updateBounds` supplies the fresh box. The whole flags value is compared, so
					// only exactly 128 prevents collection.
					if (overlaps(Game.player.bounds, updateBounds())
							&& flags != 128) {
						if (anchorX >= 0) {
							Game.findActor(anchorX).flags = 0;
						}
						Game.onCollect();
						Game.playSound(6);
						setState(44);
						return;
					}
					break;
				case 44:
					if (isAtFrameEnd()) {
						Game.removeActor(this);
					}
					break;
				default:
					break;
			}
	}

	/**
	 * Only cases that `break` (4, 5, 18) reach `snapToPlayer` at the end; all others return first.
	 */
	private void updateMovement() {
		switch (state) {
			case 0:
				if (isClimbable(Game.player.state) && Actor.overlaps(Game.player.bounds, bounds)
						&& (state != 22 || frame > 4)) {
					Game.player.posX = posX;
					Game.player.posY = posY;
					Actor u = Game.player;
					Game.player.velY = 0;
					u.velX = 0;
					Game.player.setState(61);
					return;
				}
				return;
			case 1:
				if (isClimbable(Game.player.state) && Actor.overlaps(Game.player.bounds, bounds)
						&& (state != 22 || frame > 4)) {
					Game.player.posX = posX;
					Game.player.posY = posY;
					Actor u = Game.player;
					Game.player.velY = 0;
					u.velX = 0;
					Game.player.setState(61);
					// A grab sets `timer` to 60. It then counts down by one per tick and holds at
					// 1, and player state 22 resets it to 0.
					timer = 60;
				}
				if (Game.player.state == 22) {
					timer = 0;
				}
				if (timer > 1) {
					timer--;
				}
				// At 1, the object drops the player if they are in 64 or 62, or have finished
				// state 71. The player is moved 25 units down, and the object goes to state 2.
				if (timer == 1 && (Game.player.state == 64 || Game.player.state == 62
						|| Game.player.state == 71 && Game.player.isAtFrameEnd())) {
					Game.playSound(17);
					setState(2);
					Game.player.setState(47);
					Game.player.posY += 25;
					timer = 0;
					return;
				}
				return;
			case 2:
				if (isAtFrameEnd()) {
					setState(3);
					return;
				}
				return;
			case 4:
			case 5:
				// By Java precedence, this reads as `(!canFire && hunter == null) || !overlap`.
				// The player is sent to 11 only on an attack overlap while `canFire` is set or
				// `hunter` exists.
				if (!canFire && hunter == null
						|| !Actor.overlaps(Game.player.attackBounds, bounds)) {
					break;
				}
				Game.player.setState(11);
				break;
			case 7:
				velY = 2048;
				// Row +1 is the tile underneath. The object falls at 2048 per tick until that tile
				// is 2 or at least 12.
				if (Game.tileAt(posX / 10, (posY / 10) + 1) == 2
						|| Game.tileAt(posX / 10, (posY / 10) + 1) >= 12) {
					velY = 0;
					setState(8);
				}
				// Hurts the player only if the object overlaps while still above the player's top.
				if (Actor.overlaps(bounds,
						Game.player.bounds)
						&& posY < Game.player.bounds[1]) {
					Game.player.applyAction(4, 0, 0,
							this);
					return;
				}
				return;
			case 8:
			case 12:
				velY = 0;
				if (isAtFrameEnd()) {
					Game.removeActor(this);
				}
				return;
			case 9:
				if (isAtFrameEnd()) {
					setState(11);
					return;
				}
				return;
			case 10:
				if (isAtFrameEnd()) {
					setState(7);
					return;
				}
				return;
			case 11:
				velY = 2048;
				if (Actor.overlaps(bounds,
						Game.player.bounds)
						&& posY < Game.player.bounds[1]) {
					Game.player.applyAction(4, 0, 0,
							this);
				}
				if (Game.tileAt(posX / 10, (posY / 10) + 1) != 2
						&& Game.tileAt(posX / 10, (posY / 10) + 1) < 12) {
					return;
				}
				velY = 0;
				setState(12);
				return;
			case 13:
				if (isAtFrameEnd()) {
					setState(15);
					return;
				}
				return;
			case 14:
				if (isAtFrameEnd()) {
					setState(16);
					return;
				}
				return;
			case 18:
				break;
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				// Centers the actor in its tile row (347 becomes 345). A tile other than 5
				// underneath ends the slide in state 26.
				posY = ((posY / 10) * 10) + 5;
				velY = 0;

				if (Game.tileAt(posX / 10, (posY / 10)) != 5) {
					velX = 0;
					setState(26);
				}
				if (state == 20) {
					snapToPlayer();
				}
				if (Actor.overlaps(Game.player.bounds,
						attackBounds)) {
					velX = 0;
					Game.player.applyAction(4, 0, 0,
							this);
					if (state != 20) {
						setState(26);
						return;
					}
					return;
				}
				// `velX * (posX - playerX) <= 0` means the actor is not moving toward the player.
				if (Actor.overlaps(
						Game.player.bounds, bounds)
						&& (velX * (posX - Game.player.posX)) <= 0
						&& comboIndex == 0
						&& Game.isKeyPressed(0x10020)) {
					Game.player.setState(43);
				}
				// A hit in 20 launches the actor at ±768 by player facing. Later hits add a
				// quarter and reverse, so 768 becomes -960. `state + 1` walks 20..25, and the hit
				// in 25 goes to 26, which removes it.
				if (isJumpTile()
						&& Actor.overlaps(Game.player.attackBounds, bounds)
						&& (velX * (posX - Game.player.posX)) <= 0) {
					if (state == 20) {
						velX = Game.player.facingLeft ? -768 : (768);
					} else {
						velX += velX >> 2;
						velX = -velX;
					}
					setState(state + 1);
					Game.player.setRiding(this);
					Game.player.setDelay(2);
					return;
				}
				return;
			case 26:
				if (isAtFrameEnd()) {
					Game.player.setRiding(null);
					Game.removeActor(this);
					return;
				}
				return;
			case 27:
				return;
			case 28:
				if (Game.player.state == 54) {
					Game.player.setRiding(null);
				}

				// circle around the linked actor at a fixed radius
				if (partner == null) {
					// On the first tick, the actor links to the anchor and stores the radius.
					// `hypot` works on distances shifted left 8, and the result is shifted back.
					setRiding(Game.findActor(anchorX));
					if (partner != null) {
						variant = Game.hypot(Math.abs(posX - partner.posX) << 8, Math
								.abs(posY - partner.posY) << 8);
						variant = variant >> 8;
					}
				}

				// The `>>8` treats the cos/sin results as 8-bit fixed point. The angle `airTimer`
				// advances by `rangeMax` each tick.
				posX = partner.posX + ((Game.cos(airTimer) * variant) >> 8);
				posY = partner.posY + ((Game.sin(airTimer) * variant) >> 8);

				airTimer += rangeMax;

				if (isClimbable(Game.player.state)) {
					if (Actor.overlaps(Game.player.bounds, bounds)) {
						// Flag 0x100 stops a climbing player from attaching.
						if (Game.player.partner != this
								&& (flags & 0x100) == 0) {
							Game.player.setRiding(this);
							Game.player.setState(42);
							Game.notifyEvent();
						}
					} else if (Game.player.partner == this) {
						Game.player.setRiding(null);
					}
				}

				// In states 42 to 46 (except 44), an attached player has all motion zeroed and is
				// held at the orbit point.
				if (Game.player.partner == this
						&& (Game.player.state == 45
								|| Game.player.state == 46
								|| Game.player.state == 42
								|| Game.player.state == 43)) {
					Game.player.accelX = 0;
					Game.player.accelY = 0;
					Game.player.velX = 0;
					Game.player.velY = 0;
					Game.player.posX = posX;
					Game.player.posY = posY;
					return;
				}
				return;
			default:
				return;
		}
		snapToPlayer();
	}

	/**
	 * Checks three columns past the leading edge, one row inside the top and the bottom; any tile
	 * above 12 blocks the move. A left edge of 125 checks columns 12, 11 and 10.
	 */
	private boolean isEdgeClear(boolean left) {
		int step = left ? -1 : 1;
		int column = left ? bounds[0] / 10 : bounds[2] / 10;
		int bottomRow = bounds[3] / 10 - 1;
		int topRow = bounds[1] / 10 + 1;
		for (int n = 0; n < 3; n++) {
			if (Game.tileAt(column, bottomRow) > 12) {
				return false;
			}
			if (Game.tileAt(column, topRow) > 12) {
				return false;
			}
			column += step;
		}
		return true;
	}

	private void updateInteraction() {
			// Set on every call, whatever the state.
			dirty = true;
			switch (state) {
				case 0:
				case 1:
					if (isPassable(Game.player.state)
							&& Actor.overlaps(Game.player.bounds, bounds)) {
						// Pending item 2 opens dialog 57 once and is then cleared, so later
						// pickups skip the dialog.
						if (Game.isPending(2)) {
							Game.clearPending(2);
							if (Game.openDialog(0, 0,
									57, -1)) {
								Game.setMode(21);
							}
						}

						counters[1] += dmgF[Game.difficulty];
						if (counters[1] > Game.maxHealth) {
							counters[1] = Game.maxHealth;
						}
						setState(10);

						Game.playSound(6);
						Game.hudDirty = true;
						return;
					}
					break;
				case 2:
					if (Actor.overlaps(
							Game.player.bounds,
							attackBounds)) {
						Game.player.applyAction(4, 0, 0,
								this);
						return;
					}
					// Our box hit by the player's attack box sends the actor into its one-way
					// sequence 3 then 4. The end of state 4 clears flag 0x10 (`-17` is `~0x10`).
					if (Actor
							.overlaps(
									Game.player.attackBounds,
									bounds)) {
						setState(3);
					}
					// Faces left when the player is to the right.
					facingLeft = posX < Game.player.posX;
					return;
				case 3:
					if (isAtFrameEnd()) {
						setState(4);
						return;
					}
					break;
				case 4:
					if (isAtFrameEnd()) {
						flags = flags & -17;
					}
					return;
				case 5:
					moveWithSurface(true);
					// Patrols at ±2048, reversing when `isLandingSide` reports an edge, and stops
					// in state 6 once the player is more than 64 units away horizontally.
					if (isLandingSide()) {
						facingLeft = !facingLeft;
						velX = facingLeft ? -2048 : 2048;
					}

					if (Math.abs(Game.player.posX - posX) > 64) {
						velX = 0;
						setState(6);
						return;
					}
					break;
				case 6:
					// Within 64 units, facing is set left when the player is to the right, so velX
					// moves the actor away from the player.
					if (Math.abs(Game.player.posX - posX) < 64) {
						facingLeft = posX < Game.player.posX;
						velX = facingLeft ? -2048 : 2048;
						setState(5);
						return;
					}
					break;
				case 7:
				case 10:
				case 12:
					if (isAtFrameEnd()) {
						Game.removeActor(this);
						return;
					}
					break;
				case 11:

					if (isPassable(Game.player.state)
							&& Actor.overlaps(
									bounds,
									Game.player.bounds)) {
						// Touching the actor advances `Game.targetActor` from 18 to 19. The player
						// is frozen in state 119 with all motion zeroed, and dialog 31 opens.
						if (Game.targetActor.state == 18) {
							Game.targetActor.setState(19);
						}

						setState(12);
						Game.playSound(6);
						if (Game.openDialog(0, 0, 31, -1)) {
							Game.setMode(21);
						}

						Game.player.setState(119);

						Game.notifyEvent();

						Game.player.accelY = 0;
						Game.player.accelX = 0;
						Game.player.velY = 0;
						Game.player.velX = 0;
						return;
					}
					break;
				case 13:
					if (isPassable(Game.player.state)
							&& Actor.overlaps(
									bounds,
									Game.player.bounds)) {
						setState(14);
						Game.player.setState(119);

						Game.playSound(6);
						Game.notifyEvent();

						Game.player.accelY = 0;
						Game.player.accelX = 0;
						Game.player.velY = 0;
						Game.player.velX = 0;
						return;
					}
					break;
				case 14:
					Game.notifyEvent();

					// When the animation ends, the mode changes to 17 and the actor is removed.
					// `Game.linkedActor` is then sent to state 21.
					if (isAtFrameEnd()) {
						Game.setMode(17);
						Game.removeActor(this);
						Game.linkedActor.setState(21);
						return;
					}

					break;
				case 16:
					// Refills only when either cap differs from the difficulty table, so standing
					// on it while full does nothing.
					if (isPassable(Game.player.state)
							&& (reserveCap != reserveByLevel[Game.difficulty]
									|| ammoCap != ammoByLevel[Game.difficulty])
							&& Actor.overlaps(
									Game.player.bounds,
									bounds)) {
						reserveCap = reserveByLevel[Game.difficulty];
						ammoCap = ammoByLevel[Game.difficulty];
						Game.player
								.setState(119);

						Game.player.accelY = 0;
						Game.player.accelX = 0;
						Game.player.velY = 0;
						Game.player.velX = 0;

						Game.playSound(6);

						setState(17);
						return;
					}
					break;
				case 17:
					// Returns to 16 after the animation and then shows dialog 80.
					if (isAtFrameEnd()) {
						setState(16);
						if (Game.openDialog(0, 0, 80, -1)) {
							Game.setMode(21);
							return;
						}
					}
					break;
				case 18:
					if (Actor.overlaps(bounds,
							Game.player.bounds)) {
						setState(19);

						// Opens a dialog whose second argument is offset by `Game.chapter`, and
						// resets `Game.selectedIndex` to -1.
						if (Game.openDialog(2,
								2 + Game.chapter, 3, 5)) {
							Game.setMode(21);
							Game.selectedIndex = -1;
						}

						Game.notifyEvent();
						Game.player.accelY = 0;
						Game.player.accelX = 0;
						Game.player.velY = 0;
						Game.player.velX = 0;
						return;
					}
					break;
				case 19:
					if (isAtFrameEnd()) {
						Game.removeActor(this);
					}
					break;
				case 20:
					// Same heal as states 0 and 1, but blocked while flag 0x80 is set. It also
					// clears every flag on the actor whose id is `linkId`.
					if (Actor.overlaps(
							Game.player.bounds,
							bounds)
							&& (flags & 0x80) == 0) {
						if (linkId >= 0) {
							Game.findActor(linkId).flags = 0;
						}
						if (Game.isPending(2)) {
							if (Game.openDialog(0, 0, 57, -1)) {
								Game.setMode(21);
							}
							Game.clearPending(2);
						}
						counters[1] += dmgF[Game.difficulty];
						if (counters[1] > Game.maxHealth) {
							counters[1] = Game.maxHealth;
						}
						Game.playSound(6);
						Game.hudDirty = true;
						setState(21);
						return;
					}
					break;
				case 21:
					if (isAtFrameEnd()) {
						Game.removeActor(this);
						return;
					}
					break;

				default:
					break;
			}
		}

}
