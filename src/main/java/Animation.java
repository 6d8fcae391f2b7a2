/*
 * Animation is the frame data of one sprite id, read from /anims.txt and shared through
 * Game.loadSprite. An animation index is the actor's state. Each frame has a body box (box 0) and
 * may have an attack box (box 1), given as {left, top, right, bottom} relative to the actor's
 * origin, which is the middle of its feet; flags bit 0 mirrors them. There is no art: a frame draws
 * as a flat box of its body size in one colour per palette.
 *
 * /anims.txt, '#' lines are comments:
 *   sprite <id> <left> <top> <right> <bottom> <colour RRGGBB>
 *       starts the block of a sprite id and gives its default body box
 *   anim <anim> <frames> <durations> [body <l> <t> <r> <b>] [attack <l> <t> <r> <b> <first> <last>]
 *       an animation that differs from the default: frame count, ticks per frame (one number for
 *       all frames or a comma list, 0 holds the frame), its own body box, and an attack box on
 *       frames first..last
 * An animation not listed has 1 frame of duration 1, the default body and no attack box.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {

    private static final int ANIMS = 256;
    private static final int[] NO_BOX = {0, 0, 0, 0};
    private static String[] fileLines;

    final int id;
    private int[] body = {-5, -10, 5, 0};
    private int colour = 0x808080;
    private int palette;
    private final int[] frameCounts = new int[ANIMS];
    private final int[][] durations = new int[ANIMS][];
    private final int[][] bodies = new int[ANIMS][];
    private final int[][] attacks = new int[ANIMS][];
    private final int[] drawBox = new int[4];

    Animation(int id) {
        this.id = id;
        if (fileLines == null) {
            String[] lines = Game.readLines("/anims.txt");
            fileLines = lines != null ? lines : new String[0];
        }
        boolean mine = false;
        for (int i = 0; i < fileLines.length; i++) {
            String line = fileLines[i].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            String[] t = line.split("\\s+");
            if (t[0].equals("sprite")) {
                mine = Integer.parseInt(t[1]) == id;
                if (mine) {
                    body = numbers(t, 2, 4);
                    colour = Integer.parseInt(t[6], 16);
                }
            } else if (mine && t[0].equals("anim")) {
                int anim = Integer.parseInt(t[1]);
                if (anim < 0 || anim >= ANIMS) {
                    continue;
                }
                frameCounts[anim] = Math.max(1, Integer.parseInt(t[2]));
                String[] list = t[3].split(",");
                durations[anim] = new int[list.length];
                for (int k = 0; k < list.length; k++) {
                    durations[anim][k] = Integer.parseInt(list[k]);
                }
                int k = 4;
                while (k < t.length) {
                    if (t[k].equals("body")) {
                        bodies[anim] = numbers(t, k + 1, 4);
                        k += 5;
                    } else if (t[k].equals("attack")) {
                        attacks[anim] = numbers(t, k + 1, 6);
                        k += 7;
                    } else {
                        throw new RuntimeException("anims.txt: unknown word " + t[k] + " in: " + line);
                    }
                }
            }
        }
    }

    private static int[] numbers(String[] t, int from, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = Integer.parseInt(t[from + i]);
        }
        return values;
    }

    /** Frames in animation anim, at least 1. */
    int frameCount(int anim) {
        return anim >= 0 && anim < ANIMS && frameCounts[anim] > 0 ? frameCounts[anim] : 1;
    }

    /** Ticks the frame lasts; 0 holds it. */
    int frameDuration(int anim, int frame) {
        if (anim < 0 || anim >= ANIMS || durations[anim] == null) {
            return 1;
        }
        int[] list = durations[anim];
        return list[frame < 0 ? 0 : frame >= list.length ? list.length - 1 : frame];
    }

    /** Box 0 (body) or 1 (attack) of a frame; no box gives left == right (all 0). */
    void getFrameBounds(int[] out, int anim, int frame, int box, int flags, int offsetX, int offsetY) {
        int[] src = NO_BOX;
        boolean listed = anim >= 0 && anim < ANIMS;
        if (box == 0) {
            src = listed && bodies[anim] != null ? bodies[anim] : body;
        } else if (box == 1 && listed && attacks[anim] != null
                && frame >= attacks[anim][4] && frame <= attacks[anim][5]) {
            src = attacks[anim];
        }
        place(out, src, flags, offsetX, offsetY);
    }

    /** The box of the whole animation: its body. */
    void getStateBounds(int[] out, int anim) {
        place(out, anim >= 0 && anim < ANIMS && bodies[anim] != null ? bodies[anim] : body, 0, 0, 0);
    }

    /** Box of an absolute frame index: the default body, and no attack box. */
    void getBounds(int[] out, int frameIndex, int box, int flags, int offsetX, int offsetY) {
        place(out, box == 0 ? body : NO_BOX, flags, offsetX, offsetY);
    }

    private static void place(int[] out, int[] src, int flags, int offsetX, int offsetY) {
        if (src == NO_BOX) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        boolean mirror = (flags & 1) != 0;
        out[0] = (mirror ? -src[2] : src[0]) - offsetX;
        out[1] = src[1] - offsetY;
        out[2] = (mirror ? -src[0] : src[2]) - offsetX;
        out[3] = src[3] - offsetY;
    }

    /** Draws the frame at (x - offsetX, y - offsetY). */
    void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        getFrameBounds(drawBox, anim, frame, 0, flags, offsetX, offsetY);
        fill(g, x, y);
    }

    /** Draws an absolute frame index (chain links, aim dots, the swing pose). */
    void drawFrame(Graphics g, int frameIndex, int x, int y, int flags, int offsetX, int offsetY) {
        getBounds(drawBox, frameIndex, 0, flags, offsetX, offsetY);
        fill(g, x, y);
    }

    /** Draws animation anim as a whole. */
    void drawState(Graphics g, int anim, int x, int y, int flags) {
        getStateBounds(drawBox, anim);
        if ((flags & 1) != 0) {
            int left = drawBox[0];
            drawBox[0] = -drawBox[2];
            drawBox[2] = -left;
        }
        fill(g, x, y);
    }

    /** Palette for the next draws (0-3 used by the actors). */
    void setPalette(int palette) {
        this.palette = palette;
    }

    private void fill(Graphics g, int x, int y) {
        int w = drawBox[2] - drawBox[0];
        int h = drawBox[3] - drawBox[1];
        if (w <= 0 || h <= 0 || g == null) {
            return;
        }
        int c = shade(colour, palette);
        g.setColor(c);
        g.fillRect(x + drawBox[0], y + drawBox[1], w, h);
        g.setColor((c >> 1) & 0x7F7F7F);
        g.drawRect(x + drawBox[0], y + drawBox[1], w - 1, h - 1);
    }

    /* Palette 0 is the sprite's colour; 1 darker, 2 lighter, 3 and up rotate the channels. */
    private static int shade(int c, int palette) {
        int r = c >> 16 & 0xFF;
        int gr = c >> 8 & 0xFF;
        int b = c & 0xFF;
        switch (palette) {
            case 0:
                return c;
            case 1:
                return (r * 3 / 5) << 16 | (gr * 3 / 5) << 8 | b * 3 / 5;
            case 2:
                return (r + 255) / 2 << 16 | (gr + 255) / 2 << 8 | (b + 255) / 2;
            default:
                return palette % 2 == 1 ? gr << 16 | b << 8 | r : b << 16 | r << 8 | gr;
        }
    }
}
