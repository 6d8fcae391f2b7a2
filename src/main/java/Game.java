/*
 * Game holds the running level and everything the actors share: the tile grid, the actor list
 * and the named actors, the camera, the key state, the timers, modes, flags, items, texts and the
 * save slot. GameScreen calls update() once per tick and draw(g) once per frame; loadLevel(n)
 * reads /level<n>.txt. All members are static. World units are pixels and a tile is 10 x 10 units.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Game {

    /* The screen: a 17-pixel HUD strip at the top and a 128 x 143 view of the level below it. */
    static final int SCREEN_WIDTH = 128;
    static final int SCREEN_HEIGHT = 160;
    static final int HUD_HEIGHT = 17;
    static final int VIEW_WIDTH = 128;
    static final int VIEW_HEIGHT = 143;

    /* Key bits: digit n is bit n; the game actions take bits 12 to 16. */
    static final int KEY_LEFT = 0x1000;
    static final int KEY_RIGHT = 0x2000;
    static final int KEY_UP = 0x4000;
    static final int KEY_DOWN = 0x8000;
    static final int KEY_FIRE = 0x10000;

    /* Ticks a failure, a stage clear or a goal waits before the level is loaded again. */
    static final int END_TICKS = 30;
    /* Ticks a dialog page stays open without FIRE. */
    static final int DIALOG_TICKS = 150;
    static final int FADE_TICKS = 8;
    /* entryLinkId when no exit zone has been used. */
    static final int NO_ENTRY = Integer.MIN_VALUE;

    // ---- level ----
    static int level;
    static int levelWidth;
    static int levelHeight;
    /* Tile codes, row by row; see tileAt. */
    static short[] tiles;
    static int[] areaTypes = new int[1];
    static int areaIndex;
    static int stageIndex;
    static int phase;
    static int difficulty;
    static int startHealth = 100;
    static int maxHealth = 100;
    static int[][] blockRects = new int[1][];
    static int blockRectCount;
    /* The level's "event" lines: {event id, actor id, effect, value} each. */
    private static int[][] events = new int[0][];

    // ---- actors ----
    static Actor[] entities = new Actor[128];
    static int entityCount;
    static Actor player;
    static Actor projectile;
    static Actor focusActor;
    static Actor scrollLock;
    static Actor platform;
    static Actor bossRef;
    static Actor trackedActor;
    static Actor secondPlayer;
    static Actor linkedActor;
    static Actor targetActor;
    static Actor interactTarget;
    private static Actor[] drawOrder = new Actor[128];

    // ---- camera ----
    static int cameraX;
    static int cameraY;
    /* The view as {left, top, right, bottom} in world units, refreshed each tick. */
    static int[] viewBounds = new int[4];
    /* Scroll clamps set by kind-22 zones: left, right, top and bottom edge; 0 means no clamp,
       because the zones clear them to 0. */
    static int clampLeft;
    static int clampRight;
    static int clampTop;
    static int clampBottom;
    static int normalView = 0;
    static int snapView = 1;
    private static int viewMode;
    static int rideX;
    static int rideY;
    static int doorCounter;
    static int doorDelay = 10;

    // ---- keys ----
    /* Written by keyDown/keyUp: keys physically down, and presses since the last tick. */
    private static int rawKeys;
    private static int pressLatch;
    /* Keys held when clearInput ran; they count as up until released. */
    private static int swallowed;
    /* This tick's key state, computed by pollKeys. */
    static int keysHeld;
    private static int keysPrev;
    private static int keysPressed;
    private static int keysReleased;
    private static int keysRepeated;
    private static int keysTapped;
    private static int[] pressTick = new int[17];

    // ---- rules, modes and timers ----
    static int tick;
    static int inputLock;
    static int alarmTimer;
    static int cooldown;
    static int transitionTimer;
    static int nearbyEnemies;
    static int sideHeldTicks;
    static int gameMode;
    static int screenMode;
    static boolean frozen;
    static boolean stateChanged;
    static int pendingEvent = -1;
    static boolean eventReady;
    static int bossPhase;
    static int bossChargeTicks;
    static int bonusPlays;
    static int bonusStageId;
    static int maxBonus = 100;
    static int entryLinkId = NO_ENTRY;
    static boolean timerActive;
    static long timerEnd = -1L;
    static int timerDuration;
    /* 12 (failure), 15 (stage clear) or 17 (goal) waiting endTimer ticks; 0 = none. */
    private static int endMode;
    private static int endTimer;
    private static int fadeTimer;
    private static int oneShotFlags = -1;
    private static int pendingBits = -1;
    static int soundId = -1;

    // ---- texts and dialogs ----
    static String hintText;
    /* The open dialog's page, apart from hintText, which hint zones clear when they are left. */
    static String dialogText;
    static int hintTimer;
    static int selectedIndex = -1;
    static String[] texts;
    private static int[] textKeys;
    private static boolean dialogOpen;
    private static int dialogGroup;
    private static int dialogPage;
    private static int dialogLast;
    private static int dialogTimer;

    // ---- save slot, items, stats ----
    /* tileAt/setTile with col == slotBase read and write saveSlot[row] instead of the map. */
    static int slotBase = -1000;
    /* Offsets 14-38 as written by the checkpoint (Actor.saveToSlot); 40 = count of actors saved
       by saveActor, 41.. = their ids. */
    private static short[] saveSlot = new short[64];
    static int highestLevel;
    static int target;
    static int defaultTarget;
    static int savedCameraX;
    static int savedCameraY;
    static int savedLevel;
    static Actor[] saveActors = new Actor[8];
    static int saveCount;
    static int[] stats = new int[5];
    static int itemCount;
    static int[] itemKinds = new int[8];
    static int[] itemData = new int[8 * 14];

    static Animation[] sprites = new Animation[64];
    private static Random rng = new Random();
    private static int[] sinTable;
    private static Font font;

    // ======================================================================
    // Level
    // ======================================================================

    /**
     * Reads /level<n>.txt: "width height", then the area type, then height rows of width tile
     * codes, then one actor record of 16 numbers per line; '#' starts a comment line.
     */
    static synchronized void loadLevel(int n) {
        String[] lines = readLines("/level" + n + ".txt");
        if (lines == null) {
            throw new RuntimeException("missing /level" + n + ".txt");
        }
        int[][] rows = new int[lines.length][];
        int[][] eventLines = new int[lines.length][];
        int count = 0;
        int eventCount = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("event")) {
                eventLines[eventCount++] = parseInts(line.substring(5));
            } else if (line.length() > 0 && line.charAt(0) != '#') {
                rows[count++] = parseInts(line);
            }
        }
        int w = rows[0][0];
        int h = rows[0][1];
        if (count < 2 + h) {
            throw new RuntimeException("/level" + n + ".txt: fewer than " + h + " tile rows");
        }

        Actor.resetStatics();
        level = n;
        levelWidth = w;
        levelHeight = h;
        tiles = new short[w * h];
        for (int r = 0; r < h; r++) {
            int[] row = rows[2 + r];
            for (int c = 0; c < w && c < row.length; c++) {
                tiles[r * w + c] = (short) row[c];
            }
        }
        if (areaTypes.length <= n) {
            int[] grown = new int[n + 1];
            System.arraycopy(areaTypes, 0, grown, 0, areaTypes.length);
            areaTypes = grown;
        }
        areaIndex = n;
        areaTypes[n] = rows[1][0];

        short[][] records = new short[count - 2 - h][];
        int blocks = 0;
        for (int i = 0; i < records.length; i++) {
            int[] values = rows[2 + h + i];
            records[i] = new short[16];
            for (int k = 0; k < 16 && k < values.length; k++) {
                records[i][k] = (short) values[k];
            }
            if (records[i][0] == 23) {
                blocks++;
            }
        }
        blockRects = new int[blocks > 0 ? blocks : 1][];
        blockRectCount = 0;
        events = new int[eventCount][];
        System.arraycopy(eventLines, 0, events, 0, eventCount);

        entities = new Actor[128];
        drawOrder = new Actor[128];
        entityCount = 0;
        player = null;
        projectile = null;
        focusActor = null;
        scrollLock = null;
        bossRef = null;
        secondPlayer = null;
        interactTarget = null;
        saveActors = new Actor[8];
        saveCount = 0;
        clampLeft = clampRight = clampTop = clampBottom = 0;
        viewMode = normalView;
        doorCounter = 0;
        tick = 0;
        inputLock = 0;
        alarmTimer = 0;
        cooldown = 0;
        transitionTimer = 0;
        nearbyEnemies = 0;
        sideHeldTicks = 0;
        gameMode = 0;
        screenMode = 0;
        frozen = false;
        pendingEvent = -1;
        eventReady = false;
        bossPhase = 0;
        bossChargeTicks = 0;
        timerActive = false;
        timerEnd = -1L;
        endMode = 0;
        fadeTimer = 0;
        oneShotFlags = -1;
        pendingBits = -1;
        hintText = null;
        hintTimer = 0;
        dialogOpen = false;
        savedLevel = n;
        if (highestLevel < n) {
            highestLevel = n;
        }
        clearInput();
        swallowed = 0;
        for (int i = 0; i < pressTick.length; i++) {
            pressTick[i] = -100;
        }
        // Actors draw the aim and hook lines with these two banks directly.
        loadSprite(10);
        loadSprite(12);

        // The kind-0 record must come before any other actor standing on a slope: the floor
        // probe reads Game.player there.
        for (int i = 0; i < records.length; i++) {
            Actor a = new Actor(records[i]);
            a.applyTrigger(records[i]);
            addActor(a);
            if (records[i][0] == 0) {
                player = a;
            }
        }

        for (int i = 0; i < entityCount; i++) {
            Actor a = entities[i];
            if (projectile == null && a.kind == 13 && a.state == 1) {
                projectile = a;
            }
        }
        // Their readers are kind 15's: the key object (state 11) moves targetActor from 18 to 19,
        // the goal (13, then 14) sends linkedActor to 21. Each record names its actor in [7].
        targetActor = null;
        linkedActor = null;
        for (int i = 0; i < records.length; i++) {
            if (records[i][0] == 15 && records[i][5] == 11) {
                targetActor = findActor(records[i][7]);
            }
            if (records[i][0] == 15 && records[i][5] == 13) {
                linkedActor = findActor(records[i][7]);
            }
        }
        platform = player;
        refreshView();
    }

    static boolean levelExists(int n) {
        return Game.class.getResource("/level" + n + ".txt") != null;
    }

    /* Failure: loads the level again and, if a checkpoint of this level was saved, resumes there. */
    private static void restartLevel() {
        boolean resume = saveSlot[30] == level && saveSlot[15] != 0;
        loadLevel(level);
        if (!resume || player == null) {
            return;
        }
        Actor done = findActor(saveSlot[15]);
        if (done != null) {
            removeActor(done);
        }
        for (int i = 0; i < saveSlot[40]; i++) {
            done = findActor(saveSlot[41 + i]);
            if (done != null && done != player) {
                removeActor(done);
            }
        }
        player.posX = saveSlot[16];
        player.posY = saveSlot[18];
        player.facingLeft = saveSlot[20] != 0;
        if (player.facingLeft) {
            player.flags |= 1;
        } else {
            player.flags &= ~1;
        }
        player.updateBounds();
        Actor.capFlags = saveSlot[22];
        Actor.selectedWeapon = saveSlot[24];
        stats[0] = saveSlot[32];
        stats[3] = saveSlot[34];
        stats[2] = saveSlot[36] * 1000;
        stats[4] = saveSlot[38];
        refreshView();
    }

    /* Stage clear, goal or area exit: the next level if its file exists, else this one again. The
       player enters at the actor whose id the exit zone stored in entryLinkId, if there is one. */
    private static void nextLevel() {
        int link = entryLinkId;
        entryLinkId = NO_ENTRY;
        for (int i = 15; i < saveSlot.length; i++) {
            saveSlot[i] = 0;
        }
        loadLevel(levelExists(level + 1) ? level + 1 : level);
        Actor entry = link == NO_ENTRY ? null : findActor(link);
        if (entry != null && player != null && entry != player) {
            player.posX = entry.posX;
            player.posY = entry.posY;
            player.updateBounds();
            refreshView();
        }
    }

    /**
     * Tile code of a map cell. Outside the map: 20 (solid) left, right and below, 0 (empty) above.
     * Column slotBase reads the save slot instead.
     */
    static int tileAt(int col, int row) {
        if (col == slotBase) {
            return row >= 0 && row < saveSlot.length ? saveSlot[row] : 0;
        }
        if (col < 0 || col >= levelWidth || row >= levelHeight) {
            return 20;
        }
        if (row < 0) {
            return 0;
        }
        // A kind-23 block rectangle is solid, though not drawn: a cell whose middle lies inside.
        for (int i = 0; i < blockRectCount; i++) {
            int[] r = blockRects[i];
            if (col * 10 + 5 >= r[0] && col * 10 + 5 < r[2] && row * 10 + 5 >= r[1] && row * 10 + 5 < r[3]) {
                return 20;
            }
        }
        return tiles[row * levelWidth + col];
    }

    /** Writes a map cell, or with col == slotBase a save slot value; cells outside are ignored. */
    static void setTile(int col, int row, int value) {
        if (col == slotBase) {
            if (row >= 0 && row < saveSlot.length) {
                saveSlot[row] = (short) value;
            }
        } else if (col >= 0 && col < levelWidth && row >= 0 && row < levelHeight) {
            tiles[row * levelWidth + col] = (short) value;
        }
    }

    // ======================================================================
    // Actors
    // ======================================================================

    static void addActor(Actor a) {
        if (a == null || indexOf(a) >= 0) {
            return;
        }
        if (entityCount == entities.length) {
            Actor[] grown = new Actor[entities.length * 2];
            System.arraycopy(entities, 0, grown, 0, entityCount);
            entities = grown;
        }
        entities[entityCount++] = a;
    }

    /** Removes the actor and closes the gap, keeping the order of the others. */
    static void removeActor(Actor a) {
        int i = indexOf(a);
        if (i < 0) {
            return;
        }
        System.arraycopy(entities, i + 1, entities, i, entityCount - i - 1);
        entities[--entityCount] = null;
        if (a == focusActor) {
            focusActor = null;
        }
        if (a == scrollLock) {
            scrollLock = null;
        }
    }

    private static int indexOf(Actor a) {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == a) {
                return i;
            }
        }
        return -1;
    }

    /** The actor whose record id is id; spawned actors carry -1 and are never found. */
    static Actor findActor(int id) {
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < entityCount; i++) {
            if (entities[i].id == id) {
                return entities[i];
            }
        }
        return null;
    }

    /** Registers a beaten enemy, so the next checkpoint records it (see saveActor). */
    static void addSaveActor(Actor a) {
        for (int i = 0; i < saveCount; i++) {
            if (saveActors[i] == a) {
                return;
            }
        }
        if (saveCount == saveActors.length) {
            Actor[] grown = new Actor[saveCount * 2];
            System.arraycopy(saveActors, 0, grown, 0, saveCount);
            saveActors = grown;
        }
        saveActors[saveCount++] = a;
    }

    /** Records the actor's id in the save slot; a restart from that checkpoint leaves it out. */
    static void saveActor(Actor a, int layer) {
        int n = saveSlot[40];
        if (a == null || a.id < 0 || 41 + n >= saveSlot.length) {
            return;
        }
        for (int i = 0; i < n; i++) {
            if (saveSlot[41 + i] == a.id) {
                return;
            }
        }
        saveSlot[41 + n] = (short) a.id;
        saveSlot[40] = (short) (n + 1);
    }

    static void setFocus(Actor a) {
        focusActor = a;
    }

    static void clearFocus() {
        focusActor = null;
    }

    /** The camera centres on the zone while the player stays inside it. */
    static void setScrollLock(Actor a) {
        scrollLock = a;
    }

    // ======================================================================
    // Tick
    // ======================================================================

    /** One tick: keys, timers, modes, camera, then every other actor and the player. */
    static synchronized void update() {
        pollKeys();
        tick++;
        if (inputLock > 0) {
            inputLock--;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        if (transitionTimer > 0) {
            transitionTimer--;
        }
        if (hintTimer > 0) {
            hintTimer--;
        }
        if (fadeTimer > 0) {
            fadeTimer--;
        }
        if (doorCounter < doorDelay) {
            doorCounter++;
        }
        alarmTimer++;
        // Ticks a horizontal key has been held (it picks a crawl or a roll from a crouch).
        sideHeldTicks = (keysHeld & 0x3050) != 0 ? sideHeldTicks + 1 : 0;
        // An event posted by triggerEvent may run from the next tick on.
        eventReady = pendingEvent != -1;

        if (dialogOpen) {
            updateDialog();
            return;
        }
        if (endMode != 0 && --endTimer <= 0) {
            if (endMode == 12) {
                restartLevel();
            } else {
                nextLevel();
            }
            return;
        }
        if (entryLinkId != NO_ENTRY) {
            nextLevel();
            return;
        }
        if (timerActive && timerEnd != -1L && System.currentTimeMillis() >= timerEnd) {
            timerActive = false;
            timerEnd = -1L;
            setMode(12);
        }
        if (player == null) {
            return;
        }
        nearbyEnemies = enemiesNear();
        moveCamera(false);
        savedCameraX = cameraX;
        savedCameraY = cameraY;

        // Actor.update adds and removes actors, so the tick runs over a copy and skips the removed.
        // The player moves last: a door or ladder takes the UP press before the player's own
        // jump clears it (kind 4 clears the input "so that no other object sees the same press").
        int n = entityCount;
        Actor[] list = new Actor[n];
        System.arraycopy(entities, 0, list, 0, n);
        for (int i = 0; i < n; i++) {
            if (list[i] != player && indexOf(list[i]) >= 0) {
                list[i].update();
            }
        }
        player.update();
    }

    /*
     * The live enemies close to the player, kept in nearbyEnemies (the player fights while it is
     * above 0: stance, block, punch combos). A beaten enemy keeps its hit points but holds its last frame
     * (0x40) or is no longer drawn (0x80).
     */
    private static int enemiesNear() {
        int count = 0;
        for (int i = 0; i < entityCount; i++) {
            Actor a = entities[i];
            int k = a.kind;
            if ((k == 6 || k == 9 || k == 16 || k == 18 || k == 19 || k == 21) && a.hitPoints > 0
                    && (a.flags & 0xC0) == 0
                    && Math.abs(a.posX - player.posX) < 64 && Math.abs(a.posY - player.posY) < 30) {
                count++;
            }
        }
        return count;
    }

    private static void updateDialog() {
        if (dialogTimer > 0) {
            dialogTimer--;
        }
        if ((keysPressed & KEY_FIRE) == 0 && dialogTimer > 0) {
            return;
        }
        clearInput();
        if (dialogPage < dialogLast) {
            dialogPage++;
            dialogText = getText(dialogGroup, dialogPage);
            dialogTimer = DIALOG_TICKS;
            return;
        }
        dialogOpen = false;
        frozen = false;
        dialogText = null;
        gameMode = 0;
        screenMode = 0;
    }

    // ======================================================================
    // Camera
    // ======================================================================

    /** Puts the camera on its target at once. */
    static void refreshView() {
        moveCamera(true);
    }

    static void setView(int view) {
        viewMode = view;
    }

    /*
     * Follows the player, or the centre of the focus zone (focusActor, then scrollLock) while
     * keeping the player in sight; then applies the scroll clamps and the level edges.
     */
    private static void moveCamera(boolean snap) {
        if (player == null) {
            return;
        }
        if (scrollLock != null && !Actor.overlaps(player.bounds, scrollLock.bounds)) {
            scrollLock = null;
        }
        Actor zone = focusActor != null ? focusActor : scrollLock;
        int tx = player.posX - VIEW_WIDTH / 2;
        int ty = player.posY - 90;
        if (zone != null && zone.bounds != null) {
            tx = clamp((zone.bounds[0] + zone.bounds[2]) / 2 - VIEW_WIDTH / 2,
                    player.posX - VIEW_WIDTH + 10, player.posX - 10);
            ty = clamp((zone.bounds[1] + zone.bounds[3]) / 2 - VIEW_HEIGHT / 2,
                    player.posY - VIEW_HEIGHT + 5, player.posY - 35);
        }
        if (snap || viewMode == snapView) {
            // The snap view (after a door) jumps once, then the camera follows normally again.
            cameraX = tx;
            cameraY = ty;
            viewMode = normalView;
        } else {
            cameraX = approach(cameraX, tx);
            cameraY = approach(cameraY, ty);
        }
        if (clampRight != 0 && cameraX + VIEW_WIDTH > clampRight) {
            cameraX = clampRight - VIEW_WIDTH;
        }
        if (clampLeft != 0 && cameraX < clampLeft) {
            cameraX = clampLeft;
        }
        if (clampBottom != 0 && cameraY + VIEW_HEIGHT > clampBottom) {
            cameraY = clampBottom - VIEW_HEIGHT;
        }
        if (clampTop != 0 && cameraY < clampTop) {
            cameraY = clampTop;
        }
        cameraX = clampToLevel(cameraX, levelWidth * 10, VIEW_WIDTH);
        cameraY = clampToLevel(cameraY, levelHeight * 10, VIEW_HEIGHT);
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + VIEW_WIDTH;
        viewBounds[3] = cameraY + VIEW_HEIGHT;
    }

    private static int approach(int from, int to) {
        int d = to - from;
        if (d >= -2 && d <= 2) {
            return to;
        }
        return from + d / 3;
    }

    private static int clampToLevel(int pos, int size, int view) {
        if (size <= view) {
            return (size - view) / 2;
        }
        return clamp(pos, 0, size - view);
    }

    private static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    // ======================================================================
    // Keys
    // ======================================================================

    /** A key went down (bits as in GameScreen). */
    static synchronized void keyDown(int bits) {
        pressLatch |= bits & ~rawKeys;
        rawKeys |= bits;
    }

    static synchronized void keyUp(int bits) {
        rawKeys &= ~bits;
        swallowed &= ~bits;
    }

    /* Turns the key events since the last tick into this tick's pressed, held, released,
       repeated (double tap within 8 ticks) and tapped (held at most 5 ticks) sets. */
    private static synchronized void pollKeys() {
        keysPressed = pressLatch & ~swallowed;
        pressLatch = 0;
        keysHeld = (rawKeys & ~swallowed) | keysPressed;
        keysReleased = keysPrev & ~keysHeld;
        keysRepeated = 0;
        keysTapped = 0;
        for (int bit = 0; bit < pressTick.length; bit++) {
            int mask = 1 << bit;
            if ((keysReleased & mask) != 0 && tick - pressTick[bit] <= 5) {
                keysTapped |= mask;
            }
            if ((keysPressed & mask) != 0) {
                if (tick - pressTick[bit] <= 8) {
                    keysRepeated |= mask;
                }
                pressTick[bit] = tick;
            }
        }
        keysPrev = keysHeld;
    }

    /*
     * The queries ignore inputLock: while an enemy holds the player (inputLock 60), the player
     * must still hold FIRE to break free.
     */
    static boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    static boolean isKeyHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    static boolean isKeyRepeated(int mask) {
        return (keysRepeated & mask) != 0;
    }

    static boolean isKeyReleased(int mask) {
        return (keysReleased & mask) != 0;
    }

    static boolean isKeyTapped(int mask) {
        return (keysTapped & mask) != 0;
    }

    /** Forgets this tick's keys; keys still held stay ignored until they are released. */
    static synchronized void clearInput() {
        swallowed |= rawKeys;
        pressLatch = 0;
        keysHeld = 0;
        keysPrev = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysRepeated = 0;
        keysTapped = 0;
    }

    // ======================================================================
    // Modes, dialogs, events, flags, items, sounds
    // ======================================================================

    /**
     * 12 failure: the level restarts (from the last checkpoint) after END_TICKS; 15 stage clear
     * and 17 goal: the next level; 21: the dialog prepared by openDialog opens and the world
     * stops until FIRE; 28: bonus stage (only counted). Other codes are only recorded.
     */
    static void setMode(int mode) {
        gameMode = mode;
        screenMode = mode;
        if (mode == 12 || mode == 15 || mode == 17) {
            if (endMode == 0) {
                endMode = mode;
                endTimer = END_TICKS;
            }
        } else if (mode == 21) {
            dialogOpen = true;
            frozen = true;
            dialogTimer = DIALOG_TICKS;
        } else if (mode == 28) {
            bonusPlays++;
        }
    }

    /**
     * Prepares a dialog of text group/textId; type 2 pages on through the ids up to arg. The
     * caller then opens it with setMode(21).
     */
    static boolean openDialog(int type, int group, int textId, int arg) {
        dialogGroup = group;
        dialogPage = textId;
        dialogLast = type == 2 && arg > textId ? arg : textId;
        dialogText = getText(group, textId);
        dialogTimer = DIALOG_TICKS;
        return true;
    }

    /**
     * A scene exit (kind 8 states 20 and 21): its dialog opens, and once it closes the next level
     * loads. State 21 then stores its link in entryLinkId, where the player enters.
     */
    static boolean prepareLevel(int type, int group, int textId, int arg) {
        entryLinkId = -1;
        return openDialog(type, group, textId, arg);
    }

    /** Text of /texts.txt ("group id text" lines), or "[group:id]" when it is not there. */
    static String getText(int group, int id) {
        if (texts == null) {
            loadTexts();
        }
        int key = group * 100000 + id;
        for (int i = 0; i < texts.length; i++) {
            if (textKeys[i] == key) {
                return texts[i];
            }
        }
        return "[" + group + ":" + id + "]";
    }

    private static void loadTexts() {
        String[] lines = readLines("/texts.txt");
        if (lines == null) {
            lines = new String[0];
        }
        String[] found = new String[lines.length];
        int[] keys = new int[lines.length];
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 3) {
                continue;
            }
            keys[n] = Integer.parseInt(parts[0]) * 100000 + Integer.parseInt(parts[1]);
            found[n++] = parts[2];
        }
        textKeys = new int[n];
        System.arraycopy(keys, 0, textKeys, 0, n);
        String[] loaded = new String[n];
        System.arraycopy(found, 0, loaded, 0, n);
        texts = loaded;
    }

    /**
     * Posts a scripted event; pendingEvent 1 or 7 makes a dashing player jump (see update). Each
     * "event id actor effect value" line of the level runs Actor.applyEffect on its actor.
     */
    static void triggerEvent(int id) {
        pendingEvent = id;
        eventReady = false;
        for (int i = 0; i < events.length; i++) {
            Actor a = events[i][0] == id ? findActor(events[i][1]) : null;
            if (a != null) {
                a.applyEffect(events[i][2], events[i][3]);
            }
        }
    }

    /* One-shot flags and pending bits: all set at level start, each cleared once used. */
    static boolean hasOneShotFlag(int bit) {
        return (oneShotFlags & bit) != 0;
    }

    static void clearOneShotFlag(int bit) {
        oneShotFlags &= ~bit;
    }

    static boolean isPending(int bit) {
        return (pendingBits & bit) != 0;
    }

    static void clearPending(int bit) {
        pendingBits &= ~bit;
    }

    /** The item a pickup id gives: the id itself. */
    static int itemFor(int id) {
        return id;
    }

    static void addItem(int item) {
        if (itemCount == itemKinds.length) {
            int[] kinds = new int[itemCount * 2];
            System.arraycopy(itemKinds, 0, kinds, 0, itemCount);
            itemKinds = kinds;
            int[] data = new int[itemCount * 2 * 14];
            System.arraycopy(itemData, 0, data, 0, itemCount * 14);
            itemData = data;
        }
        itemKinds[itemCount] = item;
        itemData[itemCount * 14] = item;
        itemCount++;
        stateChanged = true;
    }

    static boolean hasItem(int item) {
        for (int i = 0; i < itemCount; i++) {
            if (itemKinds[i] == item) {
                return true;
            }
        }
        return false;
    }

    /* A used item keeps its slot as kind -99, which the next checkpoint writes into its data. */
    static void removeItem(int item) {
        for (int i = 0; i < itemCount; i++) {
            if (itemKinds[i] == item) {
                itemKinds[i] = -99;
                stateChanged = true;
                return;
            }
        }
    }

    /** A collectible was touched: stats[0] counts them. */
    static void onCollect() {
        stats[0]++;
        stateChanged = true;
    }

    static void fadeOut() {
        fadeTimer = FADE_TICKS;
    }

    /* There are no sound files: only the id of the sound playing is kept. */
    static void playSound(int id) {
        soundId = id;
    }

    static void stopSound() {
        soundId = -1;
    }

    // ======================================================================
    // Maths
    // ======================================================================

    /** 256 * sin(deg), rounded. */
    static int sin(int deg) {
        if (sinTable == null) {
            int[] table = new int[360];
            for (int i = 0; i < 360; i++) {
                table[i] = (int) Math.round(256 * Math.sin(Math.toRadians(i)));
            }
            sinTable = table;
        }
        return sinTable[((deg % 360) + 360) % 360];
    }

    static int cos(int deg) {
        return sin(deg + 90);
    }

    /** Length of (dx, dy); callers pass 8.8 fixed-point values, so it is computed in double. */
    static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** Angle of (dx, dy) in degrees 0..359: 0 along +x, 90 toward -y (up on the screen). */
    static int direction(int dx, int dy) {
        int deg = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)));
        return (deg + 360) % 360;
    }

    /** A number from min up to max - 1 (callers use random(0, 2) == 1 as a coin flip). */
    static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + rng.nextInt(max - min);
    }

    // ======================================================================
    // Drawing
    // ======================================================================

    static Animation loadSprite(int id) {
        if (id < 0) {
            return null;
        }
        if (id >= sprites.length) {
            return new Animation(id);
        }
        if (sprites[id] == null) {
            sprites[id] = new Animation(id);
        }
        return sprites[id];
    }

    /**
     * Draws the tiles, every actor in layer order (drawAndUpdate also steps its animation, so it
     * runs for every actor once per tick), the HUD strip and the hint or dialog text.
     */
    static synchronized void draw(Graphics g) {
        Actor.graphics = g;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (tiles == null) {
            return;
        }
        g.setClip(0, HUD_HEIGHT, VIEW_WIDTH, VIEW_HEIGHT);
        g.setColor(0x9CC8E8);
        g.fillRect(0, HUD_HEIGHT, VIEW_WIDTH, VIEW_HEIGHT);
        drawTiles(g);

        if (drawOrder.length < 2 * entityCount) {
            drawOrder = new Actor[2 * entities.length];
        }
        // Stable insertion sort by drawLayer. An actor's child (an icon or effect
        // made by spawnChild, which no list holds) is drawn and animated in its own layer too.
        int n = 0;
        for (int i = 0; i < 2 * entityCount; i++) {
            Actor a = i % 2 == 0 ? entities[i / 2] : entities[i / 2].child;
            if (a == null) {
                continue;
            }
            int j = n - 1;
            while (j >= 0 && drawOrder[j].drawLayer > a.drawLayer) {
                drawOrder[j + 1] = drawOrder[j];
                j--;
            }
            drawOrder[j + 1] = a;
            n++;
        }
        for (int i = 0; i < n; i++) {
            drawOrder[i].drawAndUpdate();
            drawOrder[i] = null;
        }

        if (fadeTimer > 0) {
            int band = VIEW_HEIGHT * fadeTimer / (2 * FADE_TICKS);
            g.setColor(0x000000);
            g.fillRect(0, HUD_HEIGHT, VIEW_WIDTH, band);
            g.fillRect(0, HUD_HEIGHT + VIEW_HEIGHT - band, VIEW_WIDTH, band);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawHud(g);
        if (dialogOpen || hintText != null) {
            drawTextBox(g, dialogOpen ? dialogText : hintText);
        }
    }

    private static void drawTiles(Graphics g) {
        int firstCol = Math.max(0, Math.floorDiv(cameraX, 10));
        int lastCol = Math.min(levelWidth - 1, Math.floorDiv(cameraX + VIEW_WIDTH - 1, 10));
        int firstRow = Math.max(0, Math.floorDiv(cameraY, 10));
        int lastRow = Math.min(levelHeight - 1, Math.floorDiv(cameraY + VIEW_HEIGHT - 1, 10));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int code = tiles[row * levelWidth + col];
                if (code > 0) {
                    g.setColor(tileColour(code));
                    g.fillRect(col * 10 - cameraX, row * 10 - cameraY + HUD_HEIGHT, 10, 10);
                }
            }
        }
    }

    /* One flat colour per group of tile codes. */
    private static int tileColour(int code) {
        switch (code) {
            case 2:
                return 0xC02020;      // deadly
            case 3:
                return 0x8B6B3B;      // unstable ground
            case 5:
                return 0x909090;      // hanging bar
            case 6:
                return 0xE07020;      // hurts
            case 7:
                return 0xA08060;      // pipe / thin floor
            case 9:
            case 10:
                return 0xC0A040;      // ladder
            case 18:
                return 0x506050;
            case 19:
                return 0x7A6A50;      // ledge
            case 20:
                return 0x5A4A3A;      // solid
            case 21:
                return 0x8A7A60;      // low wall
            default:
                if (code >= 12 && code <= 17) {
                    return 0x60806A;  // slopes
                }
                if (code >= 24 && code <= 27) {
                    return 0x6080A0;  // slide slopes
                }
                return 0x707070;
        }
    }

    private static void drawHud(Graphics g) {
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_WIDTH, HUD_HEIGHT);
        int health = Actor.counters != null && Actor.counters.length > 1 ? Actor.counters[1] : 0;
        int width = maxHealth > 0 ? clamp(health * 50 / maxHealth, 0, 50) : 0;
        g.setColor(0x404040);
        g.fillRect(2, 5, 50, 7);
        g.setColor(0xE03030);
        g.fillRect(2, 5, width, 7);
        g.setColor(0xFFFFFF);
        // The ammo of the weapon in hand: the gun (selectedWeapon 1) or weapon 4; fists and hook none.
        if (Actor.selectedWeapon == 1 || Actor.selectedWeapon == 4) {
            g.drawString(String.valueOf(Actor.selectedWeapon == 1 ? Actor.gunAmmo : Actor.weapon4Ammo), 58, 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (timerActive && timerEnd != -1L) {
            long left = (timerEnd - System.currentTimeMillis() + 999) / 1000;
            g.drawString(String.valueOf(left < 0 ? 0 : left), SCREEN_WIDTH - 2, 2,
                    Graphics.TOP | Graphics.RIGHT);
        }
        stateChanged = false;
    }

    /* The hint or dialog text in a box at the bottom of the view, wrapped to its width. */
    private static void drawTextBox(Graphics g, String text) {
        String[] lines = new String[4];
        int count = 0;
        String rest = text;
        while (rest.length() > 0 && count < lines.length) {
            int end = rest.length();
            while (end > 1 && font.stringWidth(rest.substring(0, end)) > VIEW_WIDTH - 8) {
                int space = rest.lastIndexOf(' ', end - 1);
                end = space > 0 ? space : end - 1;
            }
            lines[count++] = rest.substring(0, end);
            rest = rest.substring(end).trim();
        }
        int lineHeight = font.getHeight();
        int height = count * lineHeight + 4;
        int top = SCREEN_HEIGHT - height - 2;
        g.setColor(0x102040);
        g.fillRect(2, top, VIEW_WIDTH - 4, height);
        g.setColor(0xFFFFFF);
        g.drawRect(2, top, VIEW_WIDTH - 5, height - 1);
        for (int i = 0; i < count; i++) {
            g.drawString(lines[i], 6, top + 2 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ======================================================================
    // Data files
    // ======================================================================

    /** The lines of a resource file, or null when it does not exist. */
    static String[] readLines(String path) {
        InputStream in = Game.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            String[] lines = new String(out.toByteArray(), "UTF-8").split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].endsWith("\r")) {
                    lines[i] = lines[i].substring(0, lines[i].length() - 1);
                }
            }
            return lines;
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + path, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    static int[] parseInts(String line) {
        String[] parts = line.trim().split("\\s+");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }
}
