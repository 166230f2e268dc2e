/*
 * Builds a bank of images, frames and animations from the static dataBytes at a given offset, then
 * draws its frames and answers box queries. The constructor reads, through the static dataPosition
 * cursor, little-endian 16-bit image lengths and image data, then per frame a byte count of 7-byte
 * part records and a byte count of 6-byte box records, then a byte count of animations, each a
 * byte count of 16-bit frame ids. dataBytes must be set before construction and graphics before
 * any draw. draw and updateBounds use the instance's current animation and step, while drawFrame,
 * paintAt, drawRegion and getMask take theirs as arguments and leave that state alone.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bank of images, frames (image parts plus typed boxes) and animations (lists of frame ids).
 */
public class Sprite {
    /**
     * Shared target of every instance's drawing; the clip set by a draw call stays on it
     * afterwards.
     */
    public static Graphics graphics;
    /**
     * Source and read cursor shared by all instances: each constructor leaves the cursor just past
     * the bank it read, so two banks cannot be read at the same time.
     */
    public static byte[] dataBytes;
    public static int dataPosition;

    /**
     * Index into anims used by draw and updateBounds; a value out of range draws nothing and gives
     * a frame count of 0.
     */
    public int animation;
    /**
     * These five are written only by updateBounds and stay stale until it runs again.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;

    /**
     * Step within the current animation; setFrame stores it unchecked and frameId rejects bad
     * values when drawing.
     */
    private int step;
    private Image[] images;
    // true when the bank holds one image in several colour variants (negative count).
    private boolean variants;
    // Per frame: parts as 7-byte records {image, srcX, srcY, w, h, dx, dy}.
    private byte[][] parts;
    // Per frame: boxes as 6-byte records {type lo, type hi, left, top, right, bottom}.
    private byte[][] boxes;
    // Per animation: the frame id of each step.
    private int[][] anims;

    // Reads the bank at offset; every table is copied, so dataBytes may be replaced afterwards.
    public Sprite(int offset, int count) {
        dataPosition = offset;
        // A negative count flags a variant bank: for -4, four images are read and variants is
        // true.
        int n = count < 0 ? -count : count;
        variants = count < 0;
        images = new Image[n];
        for (int i = 0; i < n; i++) {
            // A length of 0 consumes only the two length bytes and leaves the slot null.
            int len = readShort();
            if (len > 0) {
                try {
                    images[i] = Image.createImage(dataBytes, dataPosition, len);
                } catch (Exception e) {
                    // A missing or bad image leaves the slot null; its parts are skipped.
                }
                // The cursor moves past the image even when decoding failed, so the tables that
                // follow still line up.
                dataPosition += len;
            }
        }
        int frameCount = readShort();
        parts = new byte[frameCount][];
        boxes = new byte[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            // Counts are single unsigned bytes, so a frame holds at most 255 parts and 255 boxes.
            parts[f] = readBytes(readByte() * 7);
            boxes[f] = readBytes(readByte() * 6);
        }
        // The animation count and each step count are single bytes, while frame ids take two
        // bytes.
        int animCount = readByte();
        anims = new int[animCount][];
        for (int a = 0; a < animCount; a++) {
            int[] ids = new int[readByte()];
            for (int s = 0; s < ids.length; s++) {
                ids[s] = readShort();
            }
            anims[a] = ids;
        }
    }

    public void setAnimation(int anim) {
        animation = anim;
        step = 0;
    }

    public void setFrame(int frame) {
        step = frame;
    }

    public void setFrame(int anim, int frame) {
        animation = anim;
        step = frame;
    }

    public void reset() {
        step = 0;
    }

    // t is a tick count; the result is the step to draw, or -1 once the animation has run out.
    public int frameAt(int t) {
        // With a 3-step animation, frameAt(2) gives 2 and frameAt(3) gives -1; t is checked only
        // against the step count.
        return t >= 0 && t < getFrameCount() ? t : -1;
    }

    public int getFrameCount() {
        return animation >= 0 && animation < anims.length ? anims[animation].length : 0;
    }

    // Bounds of the current frame's parts relative to the anchor; right and bottom are exclusive.
    public void updateBounds() {
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;
        int id = frameId(animation, step);
        if (id >= 0) {
            byte[] p = parts[id];
            for (int i = 0; i < p.length; i += 7) {
                int dx = p[i + 5];
                int dy = p[i + 6];
                // Widths and heights are unsigned bytes while offsets are signed, so a 6 x 8 part
                // at (-3, -8) gives left -3, top -8, right 3, bottom 0 and width 6.
                int rx = dx + (p[i + 3] & 0xFF);
                int by = dy + (p[i + 4] & 0xFF);
                // The first part seeds all four extremes; a frame with no parts, or an invalid id,
                // leaves them all at 0.
                if (i == 0 || dx < l) {
                    l = dx;
                }
                if (i == 0 || dy < t) {
                    t = dy;
                }
                if (i == 0 || rx > r) {
                    r = rx;
                }
                if (i == 0 || by > b) {
                    b = by;
                }
            }
        }
        left = l;
        top = t;
        right = r;
        bottom = b;
        width = r - l;
    }

    // The k-th box whose type shares a bit with typeMask, or for k == -1 the union of all of them.
    // Always a new array, because callers change it in place.
    public byte[] getMask(int anim, int frame, int typeMask, int k) {
        int id = frameId(anim, frame);
        if (id < 0) {
            return null;
        }
        byte[] bx = boxes[id];
        byte[] out = null;
        int n = 0;
        for (int i = 0; i < bx.length; i += 6) {
            // Box types are 16-bit little-endian and match when they share any bit with typeMask.
            int type = (bx[i] & 0xFF) | (bx[i + 1] & 0xFF) << 8;
            if ((type & typeMask) == 0) {
                continue;
            }
            // n counts only matching boxes, so k picks among the wanted types; a k past the last
            // match returns null.
            if (k == n) {
                return copyBox(bx, i);
            }
            if (k == -1) {
                if (out == null) {
                    // A single match stays exactly as stored: some boxes are sloped lines.
                    out = copyBox(bx, i);
                } else {
                    // The union takes minima and maxima over both corners of each box, so a merged
                    // result always has left and top first, even when a stored box lists its
                    // corners the other way round.
                    int l = Math.min(Math.min(out[0], out[2]), Math.min(bx[i + 2], bx[i + 4]));
                    int t = Math.min(Math.min(out[1], out[3]), Math.min(bx[i + 3], bx[i + 5]));
                    int r = Math.max(Math.max(out[0], out[2]), Math.max(bx[i + 2], bx[i + 4]));
                    int b = Math.max(Math.max(out[1], out[3]), Math.max(bx[i + 3], bx[i + 5]));
                    out[0] = (byte) l;
                    out[1] = (byte) t;
                    out[2] = (byte) r;
                    out[3] = (byte) b;
                }
            }
            n++;
        }
        // null when no box matched.
        return out;
    }

    // The flag clips to the playfield; it does not mirror. State is left unchanged.
    public void drawFrame(int anim, int frame, int x, int y, boolean clip) {
        if (clip) {
            clipToPlayfield();
        }
        // Always draws colour variant 0.
        paintFrame(frameId(anim, frame), x, y, 0);
    }

    // x and y are playfield coordinates.
    public void paintAt(int anim, int frame, int x, int y) {
        // The offset is the same origin clipToPlayfield uses, so the frame lands inside and is
        // clipped to the 128 x 136 playfield rectangle.
        drawFrame(anim, frame, x + GameScreen.doubledPlayfieldLeft / 2, y + GameScreen.playfieldTop, true);
    }

    // (cx, cy, cw, ch) is a clip rectangle in target coordinates.
    public void drawRegion(int anim, int frame, int x, int y, int cx, int cy, int cw, int ch, boolean clip) {
        // setClip replaces any earlier clip; clipRect then narrows it to the playfield.
        graphics.setClip(cx, cy, cw, ch);
        if (clip) {
            graphics.clipRect(GameScreen.doubledPlayfieldLeft / 2, GameScreen.playfieldTop, 128, 136);
        }
        paintFrame(frameId(anim, frame), x, y, 0);
    }

    public void draw(int x, int y, boolean clip) {
        draw(x, y, clip, false);
    }

    // tinted picks the colour variant GameScreen.textAlign (the text colour index 0..3).
    public void draw(int x, int y, boolean clip, boolean tinted) {
        if (clip) {
            clipToPlayfield();
        }
        int variant = 0;
        if (tinted) {
            variant = GameScreen.textColorIndex;
            // An index outside the image table falls back to variant 0.
            if (variant < 0 || variant >= images.length) {
                variant = 0;
            }
        }
        paintFrame(frameId(animation, step), x, y, variant);
    }

    private static int readByte() {
        int p = dataPosition++;
        // A read before the start, past the end or with no data gives 0 instead of throwing, and
        // the cursor still advances.
        return dataBytes != null && p >= 0 && p < dataBytes.length ? dataBytes[p] & 0xFF : 0;
    }

    private static int readShort() {
        int lo = readByte();
        // Little-endian: the bytes 0x34, 0x12 give 0x1234.
        return lo | readByte() << 8;
    }

    private static byte[] readBytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) readByte();
        }
        return b;
    }

    private static byte[] copyBox(byte[] bx, int i) {
        byte[] b = new byte[4];
        // Skips the two type bytes and returns left, top, right, bottom.
        System.arraycopy(bx, i + 2, b, 0, 4);
        return b;
    }

    // -1 when the animation or step does not exist, or the stored id is not a frame.
    private int frameId(int anim, int s) {
        if (anim < 0 || anim >= anims.length) {
            return -1;
        }
        int[] ids = anims[anim];
        if (s < 0 || s >= ids.length) {
            return -1;
        }
        // Ids are unsigned 16-bit values, so only the upper bound needs checking.
        return ids[s] < parts.length ? ids[s] : -1;
    }

    private void paintFrame(int id, int x, int y, int variant) {
        if (id < 0) {
            return;
        }
        byte[] p = parts[id];
        for (int i = 0; i < p.length; i += 7) {
            int w = p[i + 3] & 0xFF;
            int h = p[i + 4] & 0xFF;
            if (w == 0 || h == 0) {
                continue;
            }
            // In a variant bank every part draws from the image chosen by variant, and its stored
            // image byte is ignored.
            int img = variants ? variant : p[i] & 0xFF;
            if (img < 0 || img >= images.length || images[img] == null) {
                continue;
            }
            // Transform 0 draws unmirrored; the signed offsets place the part relative to (x, y).
            graphics.drawRegion(images[img], p[i + 1] & 0xFF, p[i + 2] & 0xFF, w, h, 0,
                    x + p[i + 5], y + p[i + 6], Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void clipToPlayfield() {
        // Replaces whatever clip the target had.
        graphics.setClip(GameScreen.doubledPlayfieldLeft / 2, GameScreen.playfieldTop, 128, 136);
    }
}
