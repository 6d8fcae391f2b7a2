/**
 * Drives one world object through a numbered state machine, one step per call to updateState,
 * which switches on state and reads the hero held by Game, the entity list and the input. Most
 * states either wait for isAtFrameEnd and then call setState to move on, or wait for an overlap
 * with the hero or another entity. Objects link to each other by ids passed to Game.findActor, and
 * they cling to the result through partner via setRiding. Several states also poll partner.kind
 * and partner.state to follow it. The static fields hunter, canFire, player and active are shared
 * by every instance, so only one platform can carry the hero at once and only one struggle or hit
 * counter runs at a time.
 */
public final class Actor implements GameTables {

	public int kind;
	/**
	 * Starts at -1, which no case handles, so a new object does nothing until setState gives it a
	 * real state.
	 */
	public int state = -1;
	public int frame;
	private int accelY;
	public int attributes;
	public int action;
	public int posX;
	public int posY;
	public int velX;
	private int velY;
	private int accelX;
	public int cooldown2 = 10;
	public int cooldown;
	/**
	 * Read as left, top, right, bottom: index 1 is the top that markers and a standing hero are
	 * placed against, 0 and 2 bound the hero's x on platforms, and 3 is the lower limit in the
	 * platform bounce test.
	 */
	public int[] bounds;
	public int[] attackBounds;
	public boolean facingLeft;
	public Actor partner;
	public int timer;
	public Actor child;
	public int flags;
	public Actor ground;

	public int fixedX;

	public Animation sprite;
	/**
	 * Means different things in different states: the mode switch in states 0 and 4, the length of
	 * the countdowns in 16, 24 and 42, and the speed of a moving platform.
	 */
	public int rangeMax;

	/**
	 * Id resolved into partner in states 1, 3 and 65, and -1 means there is none.
	 */
	private int homeId;
	/**
	 * Id of a linked object passed to Game.findActor, and -1 means there is no link.
	 */
	public int anchorX;
	/**
	 * Multiplies the platform speed, so its sign sets the direction, and in states 47 and 49 a
	 * value of 1 swaps which partner state triggers each step.
	 */
	private int extra;

	/**
	 * Saves rangeMax on entering state 42, because that state counts rangeMax itself down to zero,
	 * and the saved value restores it afterwards.
	 */
	private int priority;

	/**
	 * Latch for state 40, so a hit that keeps overlapping adds to player only on the tick it
	 * starts.
	 */
	private static boolean active = true;
	/**
	 * Shared counter: state 40 fills it by hits and holdTimerExpired fills it by a held key, and
	 * both treat 40 as success and 0 as failure.
	 */
	public static int player;
	public static Actor spawned;

	public static final int[] dirTable = { 0, 1, 2, 3, 4, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, -1, -1, 48, 50, -1, -1, -1, -1 };
	public static final int[] actors = { 15, 10, 5 };
	public static final int[] actorCount = { 15, 10, 5 };

	public static int comboIndex;

	/**
	 * The platform now carrying the hero, or null, checked in states 57 and 58 so that only one
	 * platform claims the hero.
	 */
	public static Actor hunter;
	public static boolean canFire;

	/**
	 * Cases that call setState and then return stop at once, so no later code reads the new state
	 * this tick. Cases that break only leave the switch.
	 */
	private void updateState() {
		int i, l;
		switch (state) {
		case 0:
		case 4:
			// Interaction needs canFire or a carrying platform, an overlap with the hero and
			// hero.attributes equal to 2, and a marker is spawned 10 units above the top of the
			// box.
			if ((Actor.canFire || Actor.hunter != null) && overlaps(Game.hero.bounds, bounds) && Game.hero.attributes == 2) {
				Game.hero.spawnChildAt(7, posX, bounds[1] - 10);
				if (Game.isKeyPressed(16388)) {
					if (anchorX != -1) {
						// With rangeMax 0 the hero is attached to the linked object at once, and
						// any other value sets Game.transitionTimer to 80 instead.
						if (rangeMax == 0) {
							Actor actor = Game.findActor(anchorX);
							if (actor != null)
								Game.hero.setRiding(actor);
						} else {
							Game.transitionTimer = 80;
						}
						// The hero is snapped to this x and its motion is zeroed only on first
						// entry into state 6, so a repeated press does not restart it.
						if (Game.hero.state != 6) {
							Game.hero.accelY = Game.hero.accelX = Game.hero.velY = Game.hero.velX = 0;
							Game.hero.posX = posX;
							Game.hero.setState(6);
						}
					}
					// Clears the input so that no other object sees the same press this tick.
					Game.clearInput();
				}
				// In mode 1 the hero is attached only once it is in state 6, and flag 0x40 is set
				// on it when its animation ends.
				if (anchorX != -1 && rangeMax == 1 && Game.hero.state == 6) {
					if (Game.hero.isAtFrameEnd())
						Game.hero.flags |= 0x40;
					Actor actor = Game.findActor(anchorX);
					if (actor != null)
						Game.hero.setRiding(actor);
				}
			}
			// States 4, 18, 3 and 5 form a loop: a partner of kind 4 in state 39 sends 4 to 18, 18
			// ends in 3, a partner in state 42 sends 3 to 5, and 5 ends in 4.
			if (homeId != -1 && partner != null && partner.kind == 4 && partner.state == 39) {
				setState(18);
				return;
			}
			break;
		case 1:
		case 3:
			// Swallows the held key while the hero overlaps, so it cannot trigger anything else.
			if (anchorX != -1 && Game.isKeyHeld(16388) && overlaps(Game.hero.bounds, bounds))
				Game.clearInput();
			// Retried on every tick while partner stays null, because the home object may not
			// exist yet.
			if (partner == null && homeId != -1)
				setRiding(Game.findActor(homeId));
			if (partner != null && partner.kind == 4 && partner.state == 42) {
				setState(5);
				return;
			}
			break;
		case 5:
			if (isAtFrameEnd()) {
				setState(4);
				return;
			}
			break;
		case 6:
			// The hero must not stand more than one unit above this object's y: with posY 100, a
			// hero at 99 gives 1 and passes, and a hero at 97 gives 3 and fails.
			if (Game.isKeyPressed(16388) && overlaps(Game.hero.bounds, bounds) && posY - Game.hero.posY < 2) {
				// interactTarget is set before applyAction, so the action can reach this object.
				Game.interactTarget = this;
				Game.hero.applyAction(19, state, 0, this);
				Game.clearInput();
			}
			break;
		case 9:
		case 11:
			if (isAtFrameEnd()) {
				flags |= 0x40;
				return;
			}
			break;

		case 15:
			if (frame == 0 && cooldown == 0) {
				updateBounds();
				fillArea(bounds, false);
			}
			// If the tile under the column at posX / 10 and the row of the top edge is above 12,
			// the top is raised by one 10-unit tile. For example, posX 55 with a top of 130 checks
			// tile 5, 13.
			if (Game.tileAt(posX / 10, bounds[1] / 10) > 12)
				bounds[1] -= 10;
			if (overlaps(Game.hero.bounds, bounds)) {
				setState(16);
				// The countdown in state 16 runs until timer goes negative, so with rangeMax 3 the
				// values are 2, 1, 0 and -1, and the object needs at least four ticks before it
				// moves to 17.
				timer = rangeMax;
				return;
			}
			break;
		case 16:
			timer--;
			if (timer < 0 && isAtFrameEnd()) {
				setState(17);
				return;
			}
			break;
		case 17:
			// The fill runs on frame 1 only while cooldown is 0, which marks a single point in the
			// animation.
			if (frame == 1 && cooldown == 0)
				fillArea(bounds, true);
			if (isAtFrameEnd()) {
				Game.removeActor(this);
				return;
			}
			break;

		case 18:
			if (isAtFrameEnd()) {
				setState(3);
				return;
			}
			break;

		case 19: {
			updateBounds();
			if ((Actor.canFire || Actor.hunter != null) && overlaps(Game.hero.bounds, bounds)) {
				// A press of key mask 65568 while the hero is near starts the struggle: the marker
				// is dropped, the hero is snapped to this x and its motion is stopped.
				if (Game.isKeyPressed(65568)) {
					if (child != null)
						releaseChild();
					setState(20);
					Game.hero.setState(136);
					Game.hero.accelY = Game.hero.velY = Game.hero.accelX = Game.hero.velX = 0;
					Game.hero.posX = posX;
					break;
				}
				// The marker is created once and kept 22 units above the top; clearing bit 0x80
				// shows it while the hero is near, and setting that bit when the hero leaves hides
				// it.
				if (child == null) {
					createChild(12, 11, 4, 302);
				}
				child.flags &= -129;
				child.posY = bounds[1] - 22;
				child.posX = posX;
				child.facingLeft = false;
				break;
			}
			if (child != null) {
				child.flags |= 128;
			}
			break;
		}
		case 20:
			if (isAtFrameEnd()) {
				// Seeds the shared counter at 8, so the struggle starts part filled.
				Actor.player = 8;
				setState(21);
				Game.hero.setState(137);
				Game.hero.setDelay(17, 45);
			}
			break;
		case 21:
			// Holding the key adds 8 per tick, so 8, 16, 24, 32, 40 succeeds after four ticks.
			// Letting go subtracts 1 per tick, and a counter at 0 sends the object to 23 and back
			// to 19.
			if (holdTimerExpired(65568)) {
				Game.hero.releaseChild();
				Game.hero.setState(138);
				setState(22);
				break;
			}
			if (Actor.player <= 0) {
				Game.hero.releaseChild();
				Game.hero.updateGround();
				setState(23);
			}
			break;
		case 22: {
			if (isAtFrameEnd()) {
				if (anchorX != -1) {
					Actor actor = Game.findActor(anchorX);
					if (actor != null) {
						// Sound 14 plays only while Game flag 1 is set, and since it clears that
						// flag, it plays once.
						if (Game.hasFlag(1)) {
							Game.clearFlag(1);
							Game.playSound(14);
						}
						actor.setState(5);
						actor.flags |= 0x10;
					}
				}
				// The linked object stays in state 5 for rangeMax ticks, or until the hero enters
				// state 7, and then state 25 returns it to 18 and this object to 19.
				timer = rangeMax;
				setState(24);
				flags |= 0x10;
			}
			break;
		}
		case 23:
			if (isAtFrameEnd())
				setState(19);
			break;
		case 24:
			timer--;
			if (Game.hero.state == 7)
				timer = 0;
			if (timer <= 0)
				setState(25);
			break;
		case 25:
			if (isAtFrameEnd()) {
				if (anchorX != -1) {
					Actor actor = Game.findActor(anchorX);
					if (actor != null)
						actor.setState(18);
				}
				setState(19);
				timer = 0;
			}
			break;

		case 26:
			if (Actor.canFire && Game.hero.state != 16 && Game.hero.state != 17 && overlaps(Game.hero.bounds, bounds)) {
				// Each tick of overlap cuts the hero's x speed to 60 percent, with integer
				// division truncating toward zero: 500 becomes 300, and 7 becomes 4.
				Game.hero.velX = Game.hero.velX * 60 / 100;
				break;
			}
			break;
		case 28:
			if (isAtFrameEnd()) {
				// Contacts are checked once, when the first animation ends, and the object then
				// removes itself after state 29.
				checkContacts();
				setState(29);
			}
			break;
		case 29:
			if (isAtFrameEnd())
				Game.removeActor(this);
			break;
		case 31:
			// States 31 and 35 do the same thing: fill the box on frame 1, then remove the object
			// when its animation ends.
			if (frame == 1 && cooldown == 0) {
				updateBounds();
				fillArea(bounds, true);
			}
			if (isAtFrameEnd()) {
				Game.removeActor(this);
				return;
			}
			break;
		case 30:
			if (frame == 0 && cooldown == 0) {
				updateBounds();
				fillArea(bounds, false);
			}
			if (Actor.canFire || Actor.hunter != null)
				if (overlaps(Game.hero.attackBounds, bounds)) {
					Game.hero.setState(11);
					return;
				}
			break;
		case 32:
		case 33:
		case 34:
			// Every state from 32 to 34 pushes a hero that is in a hit state or in state 37, 65 or
			// 66. States 33 and 34 also apply action 4 on any overlap.
			if (Game.hero.state != 47 && (isHitState(Game.hero.state) || Game.hero.state == 37 || Game.hero.state == 65 || Game.hero.state == 66)
					&& overlaps(Game.hero.bounds, bounds))
				Game.hero.applyImpulse(1280);
			if (overlaps(Game.hero.bounds, bounds) && state != 32) {
				Game.hero.applyAction(4, 0, 0, this);
				return;
			}
			break;
		case 35:
			if (frame == 1 && cooldown == 0) {
				updateBounds();
				fillArea(bounds, true);
			}
			if (isAtFrameEnd()) {
				Game.removeActor(this);
				return;
			}
			break;

		case 38:
			if (isAtFrameEnd()) {
				setState(36);
				return;
			}
			break;
		case 39:
			if (partner == null && anchorX != -1)
				setRiding(Game.findActor(anchorX));
			if (canTrigger())
				if (overlaps(bounds, Game.hero.attackBounds)) {
					Game.hero.setDelay(2);
					// Resets the counter to exactly 15, whatever value an earlier struggle left in
					// it.
					Actor.player = 0;
					Actor.player += 15;
					Game.playSound(12);
					setState(40);
					if (partner != null) {
						partner.setState(37);
						return;
					}
				}
			break;
		case 40: {
			Actor actor = this;
			// A new hit adds 15, and a tick without a new hit takes away 1. For example, 15 drops
			// to 14, a fresh hit makes 29, and 26 plus 15 makes 41, which reaches 40 and succeeds.
			if (overlaps(actor.bounds, Game.hero.attackBounds) && Actor.active) {
				Game.playSound(12);
				Actor.player += 15;
				Actor.active = false;
			} else {
				Actor.player--;
				if (!overlaps(actor.bounds, Game.hero.attackBounds))
					Actor.active = true;
			}
			if (Actor.player < 0)
				Actor.player = 0;
			if (Actor.player >= 40) {
				// Sound 14 plays once, guarded by Game flag 4 in the same way as flag 1 above.
				if (Game.hasFlag(4)) {
					Game.clearFlag(4);
					Game.playSound(14);
				}
				Actor.player = 0;
				setState(41);
				if (partner != null) {
					partner.setState(38);
					return;
				}
			} else {
				if (Actor.player <= 0) {
					setState(39);
					if (partner != null) {
						partner.setState(36);
						return;
					}
				}
			}
			break;
		}
		case 41:
			// A kind-4 entity in state 55 that overlaps sends the object to 53, and otherwise the
			// end of the animation starts the state-42 countdown.
			for (i = 0; i < Game.entityCount; i++)
				if (Game.entities[i].kind == 4 && Game.entities[i].state == 55)
					if (overlaps(bounds, Game.entities[i].bounds)) {
						setState(53);
						break;
					}
			if (isAtFrameEnd()) {
				priority = rangeMax;
				setState(42);
				return;
			}
			break;
		case 42:
			// The test uses the value before the decrement, so rangeMax 2 is checked as 2, 1 and
			// 0, and the state ends after three ticks. Restoring rangeMax from priority gives the
			// next cycle the same length.
			if (rangeMax-- <= 0) {
				rangeMax = priority;
				setState(43);
				return;
			}
			break;
		case 43:
			// A kind-3 entity in state 0 that overlaps holds the object in 44 until it leaves, and
			// the path then runs through 45 back to 39.
			for (i = 0; i < Game.entityCount; i++)
				if (Game.entities[i].kind == 3 && Game.entities[i].state == 0)
					if (overlaps(bounds, Game.entities[i].bounds)) {
						setState(44);
						break;
					}
			if (isAtFrameEnd()) {
				setState(39);
				return;
			}
			break;
		case 44:
			for (i = 0; i < Game.entityCount; i++)
				if (Game.entities[i].kind == 3 && Game.entities[i].state == 0)
					if (!overlaps(bounds, Game.entities[i].bounds))
						setState(45);
			break;
		case 45:
			if (isAtFrameEnd()) {
				setState(39);
				return;
			}
			break;
		case 47:
			// With extra 1, state 47 waits for partner state 39 and state 49 waits for 42. With
			// any other value the pairs are swapped, and that path goes through 50. Both paths end
			// in 51 and then 47.
			if (partner == null && anchorX != -1 && (flags & 0x10) != 0)
				setRiding(Game.findActor(anchorX));
			if (extra == 1) {
				if (partner != null && partner.kind == 4 && partner.state == 39) {
					setState(48);
				}
			} else if (partner != null && partner.kind == 4 && partner.state == 42)
				setState(48);
			// Touching the attack box stops this object's vertical motion and puts the hero in
			// state 54, and states 62 and 64 to 66 use the same pattern.
			if (overlaps(Game.hero.bounds, attackBounds)) {
				accelY = velY = 0;
				Game.hero.setState(54);
				break;
			}
			break;
		case 48:
			if (isAtFrameEnd()) {
				setState(49);
				return;
			}
			break;
		case 49:
			if (extra == 1 && partner == null && anchorX != -1 && (flags & 0x10) != 0)
				setRiding(Game.findActor(anchorX));
			if (extra == 1) {
				if (partner != null && partner.kind == 4 && partner.state == 42)
					setState(51);
			} else if (partner != null && partner.kind == 4 && partner.state == 39)
				setState(50);
			if (overlaps(Game.hero.bounds, attackBounds)) {
				accelY = velY = 0;
				Game.hero.setState(54);
				break;
			}
			break;
		case 50:
			if (isAtFrameEnd()) {
				setState(51);
				return;
			}
			break;
		case 51:
			if (isAtFrameEnd()) {
				setState(47);
			}
			// In state 51 only the first kind-6 entity found overlapping, and not in state 6, is
			// set to 5 with sound 7.
			for (i = 0; i < Game.entityCount; i++)
				if (Game.entities[i].kind == 6 && Game.entities[i].state != 6)
					if (overlaps(bounds, Game.entities[i].bounds)) {
						Game.entities[i].setState(5);
						Game.playSound(7);
						return;
					}
			break;
		case 53:
			for (i = 0; i < Game.entityCount; i++)
				if (Game.entities[i].kind == 4 && Game.entities[i].state == 56)
					if (overlaps(bounds, Game.entities[i].bounds)) {
						setState(54);
					}
			break;
		case 54:
			if (isAtFrameEnd()) {
				priority = rangeMax;
				setState(42);
				return;
			}
			break;
		case 55:
			break;
		case 56:
			if (isAtFrameEnd()) {
				Game.removeActor(this);
				return;
			}
			break;
		case 57:
			// With no break, state 57 zeroes velY on every tick and then runs the code for state
			// 58.
			velY = 0;
		case 58:
			// moving platform: attaches to its rail actor, then carries the hero standing on it
			if (partner == null && anchorX != -1) {
				// Attaches to the rail once, sets anchorX to -1 so the lookup is not repeated, and
				// takes the rail's x.
				Actor actor = Game.findActor(anchorX);
				if (actor != null) {
					setRiding(actor);
					anchorX = -1;
					posX = partner.posX;
					velX = accelX = velY = accelY = 0;
					if (state == 58) {
						// Speed is stored shifted left by 8, matching the velY >> 8 below:
						// rangeMax 2 with extra -1 gives -512, which is 2 units upward per tick. A
						// product of zero keeps the platform still in state 57.
						velY = rangeMax << 8;
						velY *= extra;
						if (velY == 0)
							setState(57);
					}
				}
			}
			if ((state == 58)) {
				boolean flag1 = false;
				// Reverses the speed when the next y would pass the rail's bottom while moving
				// down, or its top while moving up. For example, posY 198 with velY 768 gives 201,
				// which is past a bottom of 200, so velY becomes -768.
				if (partner != null && ((((posY + (velY >> 8)) > partner.bounds[3]) && (velY > 0)) || (posY + (velY >> 8)) < partner.bounds[1] && velY < 0))
					flag1 = true;
				if (flag1)
					velY = -velY;
			}
			updateBounds();
			if (hunter == null) {
				// Only a hero that is falling or still, strictly inside the left and right edges
				// and overlapping can be claimed.
				if (Game.hero.velY >= 0 && Game.hero.posX > bounds[0] && Game.hero.posX < bounds[2] && overlaps(Game.hero.bounds, bounds)) {
					hunter = this;
					// A still platform with a non-zero speed starts moving the first time the hero
					// lands on it.
					if (((rangeMax * extra) != 0 && state == 57)) {
						velY = rangeMax << 8;
						velY *= extra;
						setState(58);
					}
					Game.hero.setState(8);
					// The hero is placed one unit below the top and given this platform's velocity
					// and acceleration, so it moves with it.
					Game.hero.posY = bounds[1] + 1;
					Game.hero.velX = velX;
					Game.hero.velY = velY;
					Game.hero.accelX = accelX;
					Game.hero.accelY = accelY;
					// Key mask 16388, or a direction key matching the way the hero faces, moves
					// the hero to state 24.
					if (Game.isKeyPressed(16388) || Game.isKeyHeld(16388) || (Game.hero.facingLeft && (Game.isKeyPressed(2) || Game.isKeyHeld(2))) || (!Game.hero.facingLeft && (Game.isKeyPressed(8) || Game.isKeyHeld(8)))) {
						Game.hero.setState(24);
						return;
					}
				}
			} else if (hunter == this) {
				// The claim is dropped once the hero leaves the box. Until then the hero's y and
				// vertical motion are locked to the platform on every tick.
				if (!overlaps(Game.hero.bounds, bounds))
					hunter = null;
				else {
					Game.hero.posY = bounds[1] + 1;
					Game.hero.velY = velY;
					Game.hero.accelY = accelY;
				}
			}
			break;
		case 61:
			// Set on every tick, so children created later with action - 1 receive 101.
			action = 102;
			if (partner != null && partner.kind == 3 && partner.state == 24)
				setState(62);
			if (partner == null && isAtFrameEnd())
				setState(62);
			break;
		case 62:

			updateBounds();
			if (overlaps(Game.hero.bounds, attackBounds)) {
				accelY = velY = 0;
				Game.hero.setState(54);
				break;
			}

			// The hero's partner, or any kind-3 entity in state 0 or 23, overlapping sends the
			// object to 63. Otherwise the end of the animation moves it on: 62 goes to 65, 64 to
			// 66, and 66 to 61.
			if (Game.hero.partner != null && Game.hero.partner.kind == 3 && (Game.hero.partner.state == 0 || Game.hero.partner.state == 23) && overlaps(bounds, Game.hero.partner.bounds)) {
				setState(63);
				return;
			}
			for (i = 0; i < Game.entityCount; i++)
				if (Game.entities[i].kind == 3 && (Game.entities[i].state == 0 || Game.entities[i].state == 23)) {
					if (overlaps(bounds, Game.entities[i].bounds)) {
						setState(63);
						return;
					}
				}
			if (isAtFrameEnd())
				setState(65);
			break;
		case 63:

			// Works as a flag: it stays 1 only if nothing blocks this object, and in that case the
			// object moves to 64.
			i = 1;
			if (overlaps(bounds, Game.hero.bounds))
				Game.hero.setState(54);
			if (Game.hero.partner != null && Game.hero.partner.kind == 3 && (Game.hero.partner.state == 23 || Game.hero.partner.state == 0) && overlaps(bounds, Game.hero.partner.bounds)) {
				i = 0;
				// The hero keeps a linked child at its partner's position only while in state 35
				// or 84, and otherwise the child is released.
				if (Game.hero.state != 35 && Game.hero.state != 84)
					Game.hero.releaseChild();
				else {
					if (Game.hero.child == null) {
						Game.hero.createChild(7, 6, 22, action - 1);
					}
					Game.hero.child.posX = Game.hero.partner.posX;
					Game.hero.child.posY = Game.hero.partner.posY;
				}
			} else
				Game.hero.releaseChild();
			for (l = 0; l < Game.entityCount; l++) {
				if (Game.entities[l].kind == 3 && (Game.entities[l].state == 23 || Game.entities[l].state == 0)) {
					if (overlaps(bounds, Game.entities[l].bounds)) {
						// Bit 0x10 marks entities inside the box, and the -17 mask below clears it
						// for those outside.
						Game.entities[l].flags |= 0x10;
						if (Game.entities[l].state == 23) {
							if (Game.entities[l].child == null)
								Game.entities[l].createChild(7, 6, 22, action - 1);
							Game.entities[l].child.posX = Game.entities[l].posX;
							Game.entities[l].child.posY = Game.entities[l].posY;
						} else
							Game.entities[l].child = null;
						i = 0;
					} else
						Game.entities[l].flags &= -17;
					Game.entities[l].child = null;
				}
			}
			if (i != 0) {
				setState(64);
				return;
			}
			break;
		case 64:

			updateBounds();
			if (overlaps(Game.hero.bounds, attackBounds)) {
				accelY = velY = 0;
				Game.hero.setState(54);
				break;
			}
			if (Game.hero.partner != null && Game.hero.partner.kind == 3 && (Game.hero.partner.state == 0 || Game.hero.partner.state == 23) && overlaps(bounds, Game.hero.partner.bounds)) {
				setState(63);
				return;
			}
			for (l = 0; l < Game.entityCount; l++)
				if (Game.entities[l].kind == 3 && (Game.entities[l].state == 0 || Game.entities[l].state == 23)) {
					if (overlaps(bounds, Game.entities[l].bounds)) {
						setState(63);
						return;
					}
				}
			if (isAtFrameEnd())
				setState(66);
			break;
		case 65:

			updateBounds();
			if (homeId != -1 && partner == null)
				setRiding(Game.findActor(homeId));
			if (partner != null && partner.kind == 3 && partner.state == 25)
				setState(66);
			if (overlaps(Game.hero.bounds, attackBounds)) {
				accelY = velY = 0;
				Game.hero.setState(54);
				break;
			}
			// A blocking entity is stopped and pushed to the side its x lies on. For example, with
			// posX 40, a right edge of 52 and this left edge of 50, x moves by -3 to 37. Equal x
			// values go left.
			for (i = 0; i < Game.entityCount; i++)
				if (Game.entities[i].kind == 3 && (Game.entities[i].state == 0 || Game.entities[i].state == 23))
					if (overlaps(bounds, Game.entities[i].bounds)) {
						Game.entities[i].setState(0);
						Game.hero.velX = Game.entities[i].velX = 0;
						// push the blocker out to the side it came from
						if (Game.entities[i].posX <= posX) {
							Game.entities[i].posX += (bounds[0] - Game.entities[i].bounds[2]) - 1;
						} else if (Game.entities[i].posX > posX) {
							Game.entities[i].posX += (bounds[2] - Game.entities[i].bounds[0]) + 1;
						}
						return;
					}
			if (partner == null && isAtFrameEnd())
				setState(66);
			break;
		case 66:

			updateBounds();
			if (overlaps(Game.hero.bounds, attackBounds)) {
				accelY = velY = 0;
				Game.hero.setState(54);
				break;
			}
			if (Game.hero.partner != null && Game.hero.partner.kind == 3 && (Game.hero.partner.state == 0 || Game.hero.partner.state == 23) && overlaps(bounds, Game.hero.partner.bounds)) {
				setState(63);
				return;
			}
			for (l = 0; l < Game.entityCount; l++)
				if (Game.entities[l].kind == 3 && (Game.entities[l].state == 0 || Game.entities[l].state == 23))
					if (overlaps(bounds, Game.entities[l].bounds)) {
						setState(63);
						return;
					}
			if (isAtFrameEnd())
				setState(61);
			break;
		case 68:
			break;
		case 69:

			updateBounds();
			// Fills the box on every tick, not on one frame as in the states above.
			fillArea(bounds, true);
			if (isAtFrameEnd()) {
				Game.removeActor(this);
				return;
			}
			break;
		case 94:
		case 95:
		case 98:
			if (overlaps(bounds, Game.hero.bounds))
				if (Game.hasItem(64)) {
					Game.removeItem(64);
					if (Game.grantItem(0, 2, 24, -1))
						Game.postEvent(21);
				}
			if (overlaps(bounds, Game.hero.attackBounds) && (Game.hero.state == 74 || Game.hero.state == 93)) {
				if (anchorX >= 0)
					Game.findActor(anchorX).flags = 0;
				setState(99);
				return;
			}
			break;
		case 99:
			if (isAtFrameEnd())
				Game.removeActor(this);
			break;
		case 114:

			updateBounds();
			// The capture skips a hero already in state 94, so it runs once per entry, and it
			// records this object as the hero's partner.
			if (Game.hero.state != 94 && Game.hero.state != 24 && Game.hero.state != 47
					&& Game.hero.state != 54 && Game.hero.state != 117
					&& overlaps(Game.hero.bounds, bounds)) {
				Game.hero.posX = posX;
				Game.hero.posY = posY;
				Game.hero.velY = Game.hero.velX = 0;
				Game.hero.partner = this;
				Game.hero.setState(94);
			}
			break;
		}
	}

	// Fills the shared counter while the key is held during the struggle states; true once it reaches 40.
	private static boolean holdTimerExpired(int i) {
		// Outside states 137, 122 and 156 the counter resets to 0, so it never carries over. In
		// state 156 without a partner the rate is 5 per tick, which takes eight ticks to reach 40.
		if (Game.hero.state != 137 && Game.hero.state != 122 && Game.hero.state != 156) {
			Actor.player = 0;
			return false;
		}
		if (Game.isKeyHeld(i))
			Actor.player += (Game.hero.state == 156 && Game.hero.partner == null) ? 5 : 8;
		else
			Actor.player--;
		if (Actor.player < 0)
			Actor.player = 0;
		if (Actor.player >= 40)
			return true;
		return false;
	}

	private void spawnLinked(int i, boolean flag, int px, int py) {
		// The child is created only once, so only the first call's i is used, and later calls just
		// move it and set its facing.
		if (child == null)
			createChild(7, 6, i, action - 1);
		child.facingLeft = flag;
		child.posX = px;
		child.posY = py;
	}

}
