import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static boolean[] flags;

    static {
        flags = new boolean[56];
    }

    public static Graphics graphics;
    public static int bgColor = 0;
    public static int frameCount = 0;
    public static long animTimer2;
    public static int frameCount2;
    public static Random random;
    public static int cameraX2;
    public static int cameraY2;
    public static Sprite bgSprite;
    public static Sprite fgSprite;
    /**
     * Wrap period used by drawWrapped.
     */
    public static final int TILE_W = 140, TILE_H = 160;
    public static Image titleImage;
    public static Image bgImage;
    public static String[] labels;

    static {
        labels = new String[16];
    }

    public static byte[] saveData;

    static {
        saveData = null;
    }

    public static byte coinCount = 0;
    public byte[] buffer = new byte[18];
    public static int gameState = 0;
    public static String statusText;
    public static byte stage;
    public static int pageIndex2;
    public static int focusIndex = -1;
    public static int dragIndex = -1;

    public static Image[] tileImages;
    public static Sprite dialogSprite;
    public static byte[] dialogBytes;
    public static byte[][] pathBounds;
    public static byte[][] spriteFrames;
    public static int[] bufP;
    public static int ammo = 0;
    public static int[] flagBuf;
    public static short[] cellState;
    public static byte entityCount = 0;
    public static short[] entityIds;
    public static byte layer;
    public static int anchorX;
    public static byte bossPhase;
    public static byte currentIndex;
    public static Sprite cellRenderer;
    public static int entryCount;

    public static byte[] buildings;
    public static short[] entryX;
    public static short[] entryY;
    public static byte[][] cellData;
    public static int[] drawOrder;
    public static int drawCount;
    public static Sprite bossSprite;
    public static int blockCount;

    public static short[] spriteX;
    public static short[] spriteY;
    public static short[] anchorX2;
    public static byte[] dialogBytes2;
    public static short[] flagTable;
    public static int[] durations;
    public static byte[] flips;
    public static byte[][] animRows;
    public static int[] hitBoxes;
    public static short[] heights;
    public static short[] frameShorts;

    public static byte[] activeSprites;
    public static byte activeCount;
    public static byte bonusCount;
    public static byte blockedFlag;

    public static int animFrameCount;

    public static short[][] animFrames;

    public static short[] ammoMax;

    static {
        ammoMax = new short[3];
    }

    public static short[] animTable;
    public static byte exitCode;
    public static Sprite cardView;
    public static Sprite infoSprite;

    /**
     * Camera positions are 8.8 fixed point; >> 8 gives pixels.
     */
    public static int cameraX;
    public static int cameraY;
    public static int anchorY;
    public static int accum;
    public static int activeSlot;

    /**
     * Height levels, indexed by a block's low 3 flag bits and by the layer search in
     * buildSpriteKeys.
     */
    public static final byte[] jumpHeights;

    public static final byte[] actionIndexes;

    static {
        activeSlot = 0;
        jumpHeights = new byte[]{5, 8, 4, 6, 10, 14};
        actionIndexes = new byte[16];
    }

    public static int screenMode;
    public static byte[] buttons;
    public static byte[] hand;
    public static int blockerCount;
    public static int bonusPoints;
    public static int animFrame;
    public static byte attackPhase;
    public static byte[][] blockTables;

    public static byte[] bytesM;
    public static byte[] bytesN;

    public static int activeSprite;
    public static boolean busy;

    /**
     * Reads the block table at p and returns the position after it. Per block: short x, byte y
     * offset, flag byte (bits 0-2 level, 3-4 bonus/blocked, 5-7 condition count), the conditions,
     * a second flag byte, a short only when its bit 1 is set, then a score byte.
     */
    public static int loadSprites(int p) {
        int i;

        // Slots 0-23 are reset first, so blocks left from an earlier load start unfired and
        // scoreless.
        for (i = 0; i < 24; i++) {
            durations[i] = -1;
            hitBoxes[i] = -1;
            heights[i] = -1;
            frameShorts[i] = 0;
            flagTable[i] = 0;
        }

        bonusCount = blockedFlag = 0;
        blockCount = (bytesM[p++] & 0xff);
        for (i = 0; i < blockCount; i++) {
            int type = 0;

            short x = readShort(bytesM, p);
            p += 2;
            spriteX[i] = x;

            int yo = (bytesM[p++] & 0xff);
            int flags = (bytesM[p++] & 0xff);

            dialogBytes2[i] = (byte) (((flags & 7) >> 0));
            type |= 0x2;

            if ((flags & 0x8) != 0)
                type |= 0x20;

            if ((flags & 0x10) != 0)
                type |= 0x40;

            // computeValue works in 8.8 fixed point and returns -1 when there is no ground; the
            // block sits yo pixels above that ground. On -1, spriteY and anchorX2 keep their old
            // values.
            int yp = computeValue(x << 8, jumpHeights[dialogBytes2[i]]);

            if (yp != -1) {
                spriteY[i] = (short) ((yp >> 8) - yo);
                anchorX2[i] = (short) (yp >> 8);
            }

            int jt = (flags & 0xe0) >> 5;
            int k, jump = 0;

            animRows[i] = new byte[jt + 1];
            animRows[i][0] = (byte) jt;
            System.arraycopy(bytesM, p, animRows[i], 1, jt);
            p += jt;

            // The first condition in 19-20 makes flips 1, the first in 13-18 or -2 makes it 2, and
            // no such condition leaves 0.
            for (k = 1; k <= jt; k++) {
                // p has already moved past the jt copied bytes, so p - jt + k - 1 reads the k-th
                // one. With jt 2 and conditions starting at P, k 1 reads P and k 2 reads P+1.
                int tk = bytesM[p - jt + k - 1];

                if (tk == 20 || tk == 19) {
                    jump = 1;
                    break;
                } else if ((tk >= 13 && tk <= 18) || tk == -2) {
                    jump = 2;
                    break;
                }
            }

            flips[i] = (byte) jump;


            byte f = bytesM[p++];

            if ((f & 1) == 1)
                type |= 0x08;

            if ((f & 2) == 2) {
                short p0 = readShort(bytesM, p);
                p += 2;
                hitBoxes[i] = p0;
            }

            int tl = (bytesM[p++] & 0xff);
            // Score is stored pre-multiplied, so a byte of 3 gives 300 points on activation.
            frameShorts[i] = (short) (tl * 100);

            if ((f & 4) != 0)
                type |= 0x01;

            if ((f & 8) != 0)
                type |= 0x80;

            // flagTable bits: 0x01 no sound, 0x02 always set, 0x04 kept from firing, 0x08 starts
            // the attack animation, 0x20 counts a bonus, 0x40 lowers blockedFlag, 0x80 requires
            // all conditions.
            flagTable[i] = (short) type;
        }
        return p;
    }

    /**
     * 13 bytes: a short, three ammoMax shorts, exitCode, then animTable[1] and [3]; animTable[2]
     * is left as it was.
     */
    public static int loadBounds(int pos) {
        byte[] arr = bytesM;

        animTable[0] = (short) readShort(arr, pos);
        pos += 2;

        for (int i = 0; i < 3; i++) {
            ammoMax[i] = (short) readShort(arr, pos);
            pos += 2;
        }

        exitCode = arr[pos++];

        animTable[1] = (short) readShort(arr, pos);
        pos += 2;
        animTable[3] = (short) readShort(arr, pos);
        pos += 2;

        return pos;
    }

    /**
     * A count byte, then three shorts (6 bytes) per frame; animFrames must already have that many
     * rows.
     */
    public static int loadAnimFrames(int pos) {
        byte[] arr = bytesM;

        animFrameCount = arr[pos++] & 0xff;

        for (int i = 0; i < animFrameCount; i++) {
            for (int j = 0; j < 3; j++) {
                animFrames[i][j] = (short) readShort(arr, pos);
                pos += 2;
            }
        }

        return pos;
    }

    /**
     * Appends after entries already loaded, so repeated calls accumulate. The local entryCount is
     * this table's count; the static one is the running total.
     */
    public static int loadEntries(int pos) {
        byte[] arr = bytesN;

        int entryCount = arr[pos++] & 0xff;

        for (int i = 0; i < entryCount; i++) {
            short x = (short) readShort(arr, pos);
            pos += 2;
            short y = (short) readShort(arr, pos);
            pos += 2;
            byte index = arr[pos++];

            buildings[GameScreen.entryCount] = index;
            entryX[GameScreen.entryCount] = x;
            entryY[GameScreen.entryCount] = y;

            cellRenderer.setIndex(index);
            cellRenderer.updateBounds();

            cellData[GameScreen.entryCount][0] = (byte) cellRenderer.right;
            cellData[GameScreen.entryCount][1] = (byte) cellRenderer.bottom;

            GameScreen.entryCount++;
        }

        return pos;
    }

    /**
     * Each record is 5 bytes: short x, short y, type byte.
     */
    public static int buildSpriteKeys(int pos) {
        byte[] arr = bytesM;

        int n = arr[pos++] & 0xff;
        int x, y;
        int d;
        int k2;
        int l, i1;

        int i2;

        int j, d0;

        for (int ji = 0; ji < n; ji++) {
            x = readShort(arr, pos);
            pos += 2;
            y = readShort(arr, pos);
            pos += 2;
            i2 = arr[pos++] & 0xff;
            k2 = 1;

            d = 1000;
            l = 0;
            i1 = -1;
            // pick the height level whose ground lies closest to the sprite's base
            while (k2 < 6) {
                j = computeValue(x << 8, jumpHeights[k2]);

                if (j != -1) {
                    j >>= 8;
                    // Compares the sprite's bottom (y plus its bounds bottom) with each level's
                    // ground. On a tie the lower level index is kept.
                    d0 = (y + pathBounds[i2][3]) - j;

                    if (d0 < 0)
                        d0 = -d0;

                    if (d0 < d) {
                        d = d0;
                        i1 = k2;
                        l = j;
                    }
                }
                k2++;
            }

            if (isCollectible(i2) || (dialogBytes[i2] & 0x1) == 1)
                cellState[ji] = (short) (y - l);

            // Level 0 is never searched, and a sprite with no ground at any level falls back to
            // layer 1, so packed layers are always 1-5.
            if (i1 == -1 || i1 == 0)
                i1 = 1;

            // key: type in bits 25 and up, layer in bits 21-24, x in the low 21 bits
            if (x < 0x1fffff) {
                // flagBuf and cellState hold 256 entries each, so records past the 256th are read
                // and dropped while pos still moves past them.
                if (ammo < 256) {
                    cellState[ammo] = (short) y;
                    // Key example: type 4 on layer 2 at x 300 packs to (4 << 25) | (2 << 21) | 300
                    // = 138412332. decodeSprite undoes this with the same masks, and y goes to
                    // cellState at the same index.
                    flagBuf[ammo++] = (i2 << 25) | (i1 << 21) | x;
                }
            }
        }

        return pos;
    }

    /**
     * Undoes every activation since the last clear: the blocks can fire again and the list
     * empties.
     */
    public static void clearActiveSprites() {
        int i;
        byte b;

        for (i = 0; i < activeCount; i++) {
            b = activeSprites[i];

            flagTable[b] =
                    (short) (flagTable[b] & ~4);
            durations[b] = -1;
            // coinCount drops only for the 0x08 block that is the current activeSprite, and never
            // below zero.
            if ((flagTable[b] & 0x8) != 0 && activeSprite == b) {
                if (coinCount > 0)
                    coinCount--;

                activeSprite = -1;
            }

            activeSprites[i] = -1;
            animFrame = -1;
        }

        activeCount = 0;
    }

    public static void triggerVisibleSprites() {
        int q, q2;
        int r, b;
        int sa = 0;
        byte[] d = null;

        if (screenMode == 1)
            return;

        // The view is 128 x 136 pixels from the 8.8 camera position; right and bottom edges are
        // exclusive.
        q = cameraX2 >> 8;
        q2 = q + 128;
        r = cameraY2 >> 8;
        b = r + 136;

        for (int i = 0; i < blockCount; i++) {
            int x = spriteX[i];
            int y = spriteY[i];
            int tt = dialogBytes2[i];

            if ((flagTable[i] & 0x8) != 0)
                sa = 1;
            else
                sa = 0;

            if (durations[i] == -1 &&
                    (flagTable[i] & 0x4) == 0 &&
                    (jumpHeights[tt] == accum || (tt == 2 && (activeSlot != 0))) &&
                    (x >= q && x < q2) &&
                    (y >= r && y < b)) {
                // Overlap is tested in view-relative pixels: the block's mask at (x, y) against
                // cardView's box at cameraX/cameraY's offset in the view.
                x -= q;
                y -= r;
                d = bossSprite.getMask(sa, 0, 240, 0);
                cardView.updateBounds();
                byte[] b5 = new byte[4];

                b5[0] = (byte) cardView.left;
                b5[1] = (byte) cardView.top;
                b5[2] = (byte) cardView.right;
                b5[3] = (byte) cardView.bottom;

                if (boundsOverlap(d, x, y, b5, (cameraX >> 8) - q, (cameraY >> 8) - r))
                    if (matchesConditions(i)) {
                        activateSprite(i);
                    }
            }
        }
    }

    /**
     * With no conditions the result is true. With flag 0x80 cont starts true and is narrowed by
     * AND; otherwise one matching condition must set it.
     */
    public static boolean matchesConditions(int index) {
        int l = animRows[index][0];
        boolean match = false;
        boolean cont = l == 0 || (flagTable[index] & 0x80) != 0;
        boolean to = false;

        for (int k = 1; k <= l; k++) {
            match = false;
            byte b = (byte) (animRows[index][k] & 0xff);
            // A -1 condition stops the check and hands the result to busy, dropping earlier
            // matches.
            if (b == -1) {
                cont = busy;
                break;
            }

            boolean hit = b >= 0 && b <= 12;

            if (hit) {
                int g1 = 0, g2 = 0;

                for (g1 = 0; g1 < 32; g1++) {
                    if ((hand[g1] & 0xff) >= 13 && (hand[g1] & 0xff) <= 18) {
                        g2 = g1;
                    } else {
                        if (hand[g1] == -1)
                            break;
                    }
                }

                if (g2 == g1 - 1)
                    to = false;
            }

            int g;
            for (g = 0; g < 32; g++) {
                int hg = hand[g] & 0xff;

                if (hg == -1)
                    break;

                // -2 matches any hand value in 13-18, but only while screenMode is 128 or 64.
                if (b == -2) {
                    if (hg >= 13 && hg <= 18)
                        if (screenMode == 128 || screenMode == 64) {
                            match = true;
                            break;
                        }
                } else {
                    if (b == (hand[g] & 0xff)) {
                        match = true;
                        break;
                    }
                }
            }

            // flag 0x80: every condition must match, in order; otherwise any one will do
            if ((flagTable[index] & 0x80) != 0)
                cont &= match & (g == k - 1);
            else
                cont |= match;
        }
        // Any result is vetoed while blockerCount is negative.
        cont &= blockerCount >= 0;
        return cont;
    }

    /**
     * durations holds the activation frame, which keeps triggerVisibleSprites from firing the
     * block again until clearActiveSprites sets it back to -1. 0x08 blocks start the attack
     * animation instead of scoring.
     */
    public static void activateSprite(int index) {
        activeSprites[activeCount++] = (byte) index;

        if ((flagTable[index] & 0x8) != 0) {
            animFrame = 0;
            attackPhase = 2;
        } else
            bonusPoints += frameShorts[index];
        if ((flagTable[index] & 1) == 0)
            playSound(4);
        if ((flagTable[index] & 0x20) != 0)
            bonusCount++;
        else if ((flagTable[index] & 0x40) != 0)
            blockedFlag--;
        durations[index] = frameCount;
    }

    /**
     * Must run before buildSpriteKeys and chainSprites. It allocates flagBuf and cellState at the
     * 256 cap they use and fills pathBounds and dialogBytes, which they read; reallocating drops
     * keys already packed.
     */
    public static void initSpriteBounds() {
        int i, k, b, off, ps, u;
        byte[] b2;

        flagBuf = new int[256];
        cellState = new short[256];
        for (i = 0; i < ammo; i++) {
            cellState[i] = 0;
        }

        dialogBytes = blockTables[5];
        pathBounds = new byte[72][4];
        spriteFrames = new byte[72][];
        bufP = new int[72];

        for (int i0 = 0; i0 < 72; i0++) {
            if ((dialogBytes[i0] & 0x4) != 0)
                bufP[i0] = -252;

            dialogSprite.setIndex(i0);
            dialogSprite.updateBounds();

            // Clamping left to 0 or less keeps the box spanning the sprite origin.
            if (dialogSprite.left > 0)
                dialogSprite.left = 0;

            b2 = new byte[4];
            b2[0] = (byte) dialogSprite.left;
            b2[1] = (byte) dialogSprite.top;
            b2[2] = (byte) dialogSprite.right;
            b2[3] = (byte) dialogSprite.bottom;

            pathBounds[i0] = b2;

            if ((dialogBytes[i0] & 0x6) != 0) {
                b = b2[2] - b2[0];
                spriteFrames[i0] = new byte[b];
                b2 = dialogSprite.getMask(i0, 0, 4080, -1);
                off = 0;

                if (b2 != null) {
                    if (i0 == 3) {
                        b2[0] -= dialogSprite.left;
                        b2[2] -= dialogSprite.left;
                        b2[1] -= dialogSprite.top;
                        b2[3] -= dialogSprite.top;
                    } else {
                        // Other types negate the mask's y values and start from the first; type 3
                        // is instead shifted by the sprite's left and top and gets a negated
                        // slope.
                        b2[1] *= -1;
                        b2[3] *= -1;
                        off = b2[1] << 8;
                    }

                    // per-column heights along the mask edge, in 8.8 fixed point
                    ps = ((b2[3] - b2[1]) << 8) / (b2[2] - b2[0]);

                    if (i0 == 3)
                        ps = -ps;

                    // Columns from the mask start onward begin at -1; one whose height rounds to 0
                    // keeps -1.
                    for (k = b2[0]; k < b; k++)
                        spriteFrames[i0][k] = -1;

                    for (k = b2[0]; k < b2[2]; k++) {
                        if (k >= 0 && k < b && k >= b2[0] && k < b2[2]) {
                            u = off >> 8;
                            if (u != 0)
                                spriteFrames[i0][k] = (byte) u;
                        }

                        off += ps;
                    }
                }
            }
        }

        // Set after the loop, so these two override any value the 0x4 rule gave them.
        bufP[5] = 2142;
        bufP[6] = -2688;
    }

    /**
     * Results go into shared statics, so a call inside a loop over another key overwrites the
     * outer key's values.
     */
    public static void decodeSprite(int pos) {
        int p = flagBuf[pos];

        currentIndex = (byte) ((p >>> 25) & 0xff);
        // 0x1e00000 selects bits 21-24.
        layer = (byte) ((p & 0x1e00000) >>> 21);
        anchorX = p & 0x1fffff;

        bossPhase = dialogBytes[currentIndex];
    }

    public static boolean isCollectible(int j) {
        return (j >= 4 && j <= 6) || j == 26;
    }

    // gives each run of adjacent collectibles the layer of its first piece
    public static void chainSprites() {
        byte b;
        boolean[] used = new boolean[ammo];
        int i, ii = 0;

        for (i = 0; i < ammo; i++)
            used[i] = false;

        for (i = 0; i < ammo; i++) {
            decodeSprite(i);

            if (!used[i] && isCollectible(currentIndex)) {
                used[i] = true;
                byte[] b2 = pathBounds[currentIndex];
                int b1 = b2[2] - b2[0];
                // layer and the next expected x are copied out because decodeSprite in the inner
                // loop overwrites the statics.
                b = layer;

                ii = anchorX + b1;

                // A continuation is found only if it comes later in flagBuf than the piece it
                // follows.
                for (int i2 = 0; i2 < ammo; i2++) {
                    decodeSprite(i2);

                    if (used[i2] || (!isCollectible(currentIndex))) continue;

                    if (anchorX == ii) {
                        used[i2] = true;
                        // Clears bits 21-24 before writing the chain's layer.
                        flagBuf[i2] &= 0xfe1fffff;
                        flagBuf[i2] |= (b << 21);
                        b2 = pathBounds[currentIndex];
                        b1 = b2[2] - b2[0];
                        ii = anchorX + b1;
                    }
                }
            }
        }
        used = null;
    }

    public static void drawEntries(int left, int top, int right, int bottom) {
        // Walks drawOrder back to front; right and bottom limits are exclusive.
        for (int i = drawCount - 1; i >= 0; i--) {
            int k = drawOrder[i];
            int index = buildings[k] & 0xff;

            if (gameState == 6 && index == 17)
                continue;

            short ex = entryX[k];
            short ey = entryY[k];
            int ew = ex + cellData[k][0];
            int eh = ey + cellData[k][1];

            if (ex >= right || ey >= bottom)
                continue;

            if (ew < left || eh < top)
                continue;

            drawWrapped(cellRenderer, index, ex, ey, left, top, right, bottom);

            // Entries 24-29 get their next frame drawn over them in state 6, or in state 9 while
            // statusText is set; this also clears focusIndex and dragIndex.
            if ((((gameState == 9) && statusText != null) && statusText != "") ||
                    gameState == 6)
                if (index >= 24 && index <= 29) {
                    drawWrapped(cellRenderer, index + 1, ex, ey, left, top, right, bottom);
                    focusIndex = dragIndex = -1;
                }
        }
    }

    // draws across the tile wrap: up to four pieces when the view crosses a tile edge
    public static void drawWrapped(Sprite sprite, int index, int x, int y, int left, int top, int right, int bottom) {
        // Coordinates repeat every 140 x 160 pixels. With left 130 and right 150, fl is 0 and fr
        // is 1, so a second piece is drawn 140 to the left, 10 pixels wide.
        int sx = x - left + left % TILE_W;
        int sl = left % TILE_W;
        int sr = right % TILE_W;
        int fl = left / TILE_W;
        int fr = right / TILE_W;
        int sw = right - left;
        int sy = y - top + top % TILE_H;
        int st = top % TILE_H;
        int sb = bottom % TILE_H;
        int ft = top / TILE_H;
        int fb = bottom / TILE_H;
        int sh = bottom - top;

        sprite.drawRegion(index, 0, sx, sy, sl, st, sw, sh, false);

        if (fl != fr)
            sprite.drawRegion(index, 0, sx - TILE_W, sy, 0, st, sr, sh, false);

        if (ft != fb)
            sprite.drawRegion(index, 0, sx, sy - TILE_H, sl, 0, sw, sb, false);

        if (fl != fr && ft != fb)
            sprite.drawRegion(index, 0, sx - TILE_W, sy - TILE_H, 0, 0, sr, sb, false);
    }

    /**
     * Draws frame index + 1 over entries 24-29, and frame 30 offset by (11, 8) on entry 17 while
     * attackPhase is 2 and animFrame is not -1. flags[2] switches the non-attack overlays to frame
     * 1.
     */
    public static void drawEntrySprites() {
        int index, px, py, j;
        boolean attacking = false;

        Sprite.target = graphics;

        for (int i = 0; i < drawCount; i++) {
            int k = drawOrder[i];
            int index0 = buildings[k] & 0xff;
            attacking = index0 == 17 && attackPhase == 2 && animFrame != -1;

            if ((index0 >= 24 && index0 <= 29) || attacking) {
                px = entryX[k] - (cameraX2 >> 8);
                py = entryY[k] - (cameraY2 >> 8);

                index = index0 + 1;
                j = 0;
                if (attacking) {
                    index = 30;
                    px += 11;
                    py += 8;
                }

                if (flags[2] && !attacking)
                    j = 1;

                cellRenderer.paint(index, j, px, py);
            }
        }
    }

    public static void drawSpriteLayers(int left, int top, int right, int bottom) {
        short sprite;
        int ax, ay;
        byte[] sb;
        int sx, sy, ex, ey;

        // Layers go 1 to 5 so higher layers paint over lower ones; every entity is decoded once
        // per layer.
        for (int layer = 1; layer < 6; layer++) {
            for (int i = 0; i < entityCount; i++) {
                sprite = entityIds[i];
                decodeSprite(sprite);
                if (layer == GameScreen.layer) {
                    ax = anchorX;
                    ay = cellState[sprite];

                    sb = pathBounds[currentIndex];

                    sx = ax + sb[0];
                    sy = ay + sb[1];
                    ex = ax + sb[2];
                    ey = ay + sb[3];

                    if (sx >= right || sy >= bottom)
                        continue;

                    if (ex < left || ey < top)
                        continue;

                    drawWrapped(dialogSprite, currentIndex, ax, ay, left, top, right, bottom);
                }
            }
        }
    }

    /**
     * Redraws entities on layers above actionIndexes[accum], passing each to drawClipped twice:
     * once with cardView's box and once with infoSprite's box.
     */
    public static void drawCursor() {
        int i, a, i4, iy;
        byte[] b, b1, b2;
        short sprite;
        int k1, k2, i3;
        Sprite cursor = cardView;
        Sprite cursor2 = infoSprite;

        b = new byte[4];

        cursor2.updateBounds();
        b[0] = (byte) cursor2.left;
        b[1] = (byte) cursor2.top;
        b[2] = (byte) cursor2.right;
        b[3] = (byte) cursor2.bottom;

        b1 = new byte[4];

        cursor.updateBounds();
        b1[0] = (byte) cursor.left;
        b1[1] = (byte) cursor.top;
        b1[2] = (byte) cursor.right;
        b1[3] = (byte) cursor.bottom;

        k1 = (cameraX - cameraX2) >> 8;
        k2 = (cameraY - cameraY2) >> 8;

        i3 = (cameraX - cameraX2) >> 8;
        a = (anchorY - cameraY2) >> 8;

        byte a0 = actionIndexes[accum];
        int vx = cameraX2 >> 8;
        int vy = cameraY2 >> 8;

        for (int e = a0 + 1; e < 6; e++) {
            for (int s = 0; s < entityCount; s++) {
                sprite = entityIds[s];
                decodeSprite(sprite);
                i = layer;
                if (i == e) {
                    boolean boss = (bossPhase & 0x1) != 0;
                    // A type with bit 0x1 drops one layer, not below 1, while busy or in
                    // screenMode 1 or 128, which can put it at or below a0 so it is skipped.
                    if (boss)
                        if ((busy || screenMode == 1 || screenMode == 128)) {
                            if (i > 1)
                                i--;
                        }

                    if (i > a0) {
                        i4 = anchorX - vx;
                        iy = cellState[sprite] - vy;
                        b2 = pathBounds[currentIndex];
                        drawClipped(b1, k1, k2, b2, i4, iy, dialogSprite, currentIndex);
                        drawClipped(b, i3, a, b2, i4, iy, dialogSprite, currentIndex);
                    }
                }
            }
        }
    }
}
