import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static byte[] extraData;
    public static boolean[] flags = new boolean[56];
    public static Graphics graphics;
    public static int frameCount = 0;
    public static long animTimer2;
    public static int stateCode;
    public static Random random;
    public static int cameraX2;
    public static int cameraY2;
    public static int bannerTimer;
    public static int clipY;
    public static Sprite mainSprite;
    public static int textIndex = 0;
    public static byte[] tempBuffer = null;
    public static byte[] saveData;
    public static byte recordIndex = -1;
    public static RecordStore recordStore = null;
    public static String recordName;
    public static int[] counters = new int[5];
    public static Image offscreenImage;
    public static byte[] resourceBytes;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int pelletCount;
    public static int pageIndex2;
    public static int focusIndex = -1;
    public static int dragIndex = -1;
    public static Image[] images;
    public static byte[] blockFlags;
    public static byte currentIcon;
    public static int backgroundColor;
    public static byte[] bufB;
    public static byte[] bufJ;
    public static byte[][] levelTiles;
    public static byte[][] cellRows;
    public static byte[] clipData;
    public static byte[] keyBuf;
    public static byte[][] objectTiles;
    public static byte[][] objectPacked;
    public static short cacheFlags;
    public static byte[][] frames;
    public static short[] paletteData;
    public static byte[] ranks;
    public static byte[] colTable;
    public static byte[] columnMap;
    public static byte[] mapAux;
    public static short[] blockY;
    public static short[] blockX;
    public static short[] hitY;
    public static short[] hitX;
    public static int[] actionCosts2;
    public static int bestActionScore = -1;
    public static byte baseMode = -1;
    public static byte altMode = -1;
    public static int currentBlock;
    public static int score;
    public static int alive;
    public static int blinkTimer;
    public static byte[][] pathBounds;
    public static int ammo = 0;
    public static byte entityCount = 0;
    public static short[] entityIds;
    public static int anchorX;
    public static byte currentIndex;
    public static int entryCount;
    public static short[] entryX;
    public static short[] entryY;
    public static byte[][] cellData;
    public static int[] drawOrder;
    public static int drawCount;
    public static Sprite bossSprite;
    public static int blockCount;
    public static short[] spriteX;
    public static short[] spriteY;
    public static byte[] dialogBytes2;
    public static short[] flagTable;
    public static byte[] frameIdx;
    public static byte[] charWidths;
    public static int[] durations;
    public static byte[] flips;
    public static int[] hitBoxes;
    public static short[] heights;
    public static byte[] markerFrames;
    public static short[] markerValues;
    public static short[] visibleMarkers;
    public static byte difficulty;
    public static boolean scrolling;
    public static byte scrollStep;
    public static byte cueTimer;
    public static int ammoCount;
    public static int iconCount;
    public static int cellIndex;
    public static byte colorSel;
    public static int fontW;
    public static int fontH;
    public static Actor player;
    public static int playerX;
    public static byte playerRole;
    public static int accum;
    public static int cursorY;
    public static int activeSlot = 0;
    public static final byte[] jumpHeights = {5, 8, 4, 6, 10, 14};
    public static final byte[] actionIndexes = new byte[16];
    public static int rememberedState;
    public static int lastLine;
    public static boolean busy;

    /**
     * Draws every block whose layer height in jumpHeights equals i and rebuilds the visibleMarkers
     * list that drawSprites reads. Camera values are 8.8 fixed point and the view is 128 by 136
     * pixels.
     */
    public static void drawSpriteLayer(int i) {
        int viewX0 = cameraX2 >> 8;
        int viewX1 = viewX0 + 128;
        int viewY0 = cameraY2 >> 8;
        int viewY1 = viewY0 + 136;

        // Reused as the count of entries in visibleMarkers. It is reset on every call, so
        // drawSprites only sees markers from the latest pass.
        difficulty = 0;
        // The label below is drawn when n is 1, 2 or 3, so it is hidden on one tick out of four.
        int n = (int) animTimer2 % 4;

        for (int j = 0; j < blockCount; j++) {
            int x = spriteX[j];
            int y = spriteY[j];
            byte b = dialogBytes2[j];

            int transMode = ((flagTable[j] & 8) != 0) ? 1 : 0;

            if (jumpHeights[b] == i && (flagTable[j] & 4) == 0) {
                if (durations[j] != -1) {
                    // Alpha goes from 0 to 256 over 127 frames. For example, 63 frames gives
                    // 63*256/127 = 126.
                    int alpha = ((frameCount - durations[j]) << 8) / 127;
                    if (alpha > 255) {
                        // Bit 4 marks the block as finished. The check at the top of the loop
                        // skips it from then on.
                        flagTable[j] = (short) (flagTable[j] | 4);
                    } else {
                        int p = frameIdx[j] & 0xff;
                        int q = charWidths[j] & 0xff;
                        int startX = p << 8;
                        int startY = q << 8;
                        // The target (31488, 3072) is pixel (123, 12) in 8.8. The block moves
                        // there from its last on-screen position.
                        int endX = 31488;
                        int endY = 3072;

                        int fposX = lerp(startX, endX, alpha);
                        int fposY = lerp(startY, endY, alpha);

                        if ((flagTable[j] & 1) == 0) {
                            bossSprite.paint(transMode, 0, fposX >> 8, fposY >> 8, true);
                        }
                    }
                } else {
                    if (x >= viewX0 && x < viewX1 && y >= viewY0 && y < viewY1) {
                        int screenX = x - viewX0;
                        int screenY = y - viewY0;

                        if ((flagTable[j] & 1) == 0) {
                            int anim = (int) (animTimer2 % 2);
                            bossSprite.paintAt(transMode, 0, screenX, screenY + anim);
                        }

                        // The last screen position is kept for the flight above. x 0..127 and y
                        // 0..135 fit in a byte and are read back with & 0xff.
                        frameIdx[j] = (byte) screenX;
                        charWidths[j] = (byte) screenY;

                        if ((flagTable[j] & 8) != 0 && (flagTable[j] & 1) == 0) {
                            String msg = getLevelHints(j);
                            textIndex = 0;
                            int len = drawText(0, 0, msg, true, false, false);
                            int tx = screenX - len - 8 - 2 + (bannerTimer / 2);
                            int ty = screenY + clipY - 8;

                            // blink the label
                            if (n != 0) {
                                drawText(tx, ty, msg, false, true, false);
                            }
                        }
                    }
                }
            }

            // The 48 pixel margin keeps markers that start left of the view but still reach into
            // it.
            if (hitBoxes[j] != -1 && hitBoxes[j] + 48 >= viewX0 && hitBoxes[j] < viewX1) {
                visibleMarkers[difficulty++] = (short) j;
            }

        }
    }

    /**
     * Draws the markers collected by drawSpriteLayer, layer by layer from 0 to 5.
     */
    public static void drawSprites() {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < difficulty; j++) {
                short s = visibleMarkers[j];
                int b = dialogBytes2[s];

                if (b == i) {
                    // A height of -1 means not yet computed. It is worked out once here and then
                    // reused.
                    if (heights[s] == -1) {
                        int jump = accum;
                        if (jump == 5) {
                            jump = 8;
                        }

                        int result2 = computeValue(hitBoxes[s] << 8, jump);
                        // This returns rather than continues, so one failed lookup stops all
                        // remaining markers for this frame.
                        if (result2 == -1) {
                            return;
                        }

                        if (extractPacked(3) == 4) {
                            return;
                        }

                        // Converts the 8.8 result to whole pixels.
                        heights[s] = (short) (result2 >> 8);

                        if (jump != jumpHeights[b]) {
                            int jumpFrameIndex = -1;
                            for (int k = 0; k < 6; k++) {
                                if (jumpHeights[k] == jump) {
                                    jumpFrameIndex = k;
                                    break;
                                }
                            }
                            // 3 means the jump matches the marker's layer. Otherwise it is 9 when
                            // the jump sits at a lower layer index and 6 when higher. flips is
                            // then added as an offset.
                            markerFrames[s] = (jumpFrameIndex < b ? (byte) 9 : (byte) 6);
                        } else {
                            markerFrames[s] = 3;
                        }

                        markerFrames[s] = (byte) (markerFrames[s] + flips[s]);
                    }

                    int n = (int) animTimer2 % 2;
                    int x = hitBoxes[s] - (cameraX2 >> 8);
                    int y = heights[s] - (cameraY2 >> 8);
                    if (flags[2]) {
                        bossSprite.paintAt(markerFrames[s], 0, x, y);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the entity and cell lists for a 140 by 160 view. Only a horizontal camera move
     * triggers a rebuild.
     */
    public static void updateVisibleLists() {
        int tx1 = cameraX2 >> 8;
        int ty1 = cameraY2 >> 8;

        int iMinX = tx1;
        int iMaxX = tx1 + 140;
        int iMinY = ty1;
        int iMaxY = ty1 + 160;

        if (ammoCount == iMinX) {
            return;
        }

        // Scrolling right can resume from the first visible index of the last pass. Any other move
        // rescans from 0. Both lists must be sorted by x for this to hold.
        int tempEntityFirst = -1;

        int i;

        // entities
        if (iMinX > ammoCount && iconCount != -1) {
            i = iconCount;
        } else {
            i = 0;
            iconCount = -1;
        }
        entityCount = 0;

        for (; i < ammo; i++) {
            loadEntity(i);

            int width = pathBounds[currentIndex][2] - pathBounds[currentIndex][0];
            int start = anchorX;
            int end = anchorX;

            // start and end are both anchorX. An entity counts as visible from width pixels left
            // of the view up to its right edge.
            if (end >= iMinX - width && start < iMaxX) {
                entityIds[entityCount++] = (short) i;
                if (tempEntityFirst == -1) {
                    tempEntityFirst = i;
                }
            } else if (start > iMaxX) {
                break;
            }
        }
        if (tempEntityFirst != -1) {
            iconCount = tempEntityFirst;
        }

        // cellData cells
        if (iMinX > ammoCount && cellIndex != -1) {
            i = cellIndex;
        } else {
            i = 0;
            cellIndex = -1;
        }
        drawCount = 0;
        tempEntityFirst = -1;
        for (; i < entryCount; i++) {
            short cx = entryX[i];
            if (inRect(cx, entryY[i], cellData[i][0], cellData[i][1], iMinX, iMinY, iMaxX, iMaxY)) {
                drawOrder[drawCount++] = (short) i;
                if (tempEntityFirst == -1) {
                    tempEntityFirst = i;
                }
            } else {
                if (cx > iMaxX) {
                    break;
                }
            }
        }
        if (tempEntityFirst != -1) {
            cellIndex = tempEntityFirst;
        }

        // Saved last, because the early return and the resume checks compare against the previous
        // left edge.
        ammoCount = iMinX;
    }

    /**
     * Paints a frame limited to allowedRect, shifted down by clipY. It does nothing unless the two
     * boxes overlap.
     */
    public static void drawClipped(byte[] allowedRect, int allowedAnchorX, int allowedAnchorY, byte[] clipRect, int clipAnchorX, int clipAnchorY, Sprite spr, int frame) {
        if (!boundsOverlap(allowedRect, allowedAnchorX, allowedAnchorY, clipRect, clipAnchorX, clipAnchorY)) {
            return;
        }

        int x1 = allowedAnchorX + allowedRect[0];
        int y1 = allowedAnchorY + allowedRect[1];
        
        int w = allowedRect[2] - allowedRect[0];
        int h = allowedRect[3] - allowedRect[1];
        int y2 = clipY;
        
        spr.paint(frame, 0, clipAnchorX, clipAnchorY + y2, x1, y1 + y2, w, h, true);
    }

    /**
     * Reads level blocks, object blocks, masks and palette from resourceBytes in this fixed order.
     * Every offset depends on the sizes read before it.
     */
    private static void loadTables() {
        int offset = 0;

        // ---- 关卡块：宽、高、图块、类型 ----
        levelTiles = new byte[79][];
        cellRows = new byte[79][];
        bufB = new byte[79];
        bufJ = new byte[79];

        for (int i = 0; i < 79; i++) {
            bufB[i] = resourceBytes[offset++];
            bufJ[i] = resourceBytes[offset++];

            int tileSize = bufB[i] * bufJ[i];
            levelTiles[i] = new byte[tileSize];
            System.arraycopy(resourceBytes, offset, levelTiles[i], 0, tileSize);
            offset += tileSize;

            int typeSize = bufB[i] * bufJ[i];
            cellRows[i] = new byte[typeSize];
            System.arraycopy(resourceBytes, offset, cellRows[i], 0, typeSize);
            offset += typeSize;
        }

        // ---- 物件块：宽、高、图块、压缩数据 ----
        clipData = new byte[85];
        keyBuf = new byte[85];
        objectTiles = new byte[85][];
        objectPacked = new byte[85][];

        for (int i = 0; i < 85; i++) {
            clipData[i] = resourceBytes[offset++];
            keyBuf[i] = resourceBytes[offset++];

            int colSize = clipData[i] * keyBuf[i];
            objectTiles[i] = new byte[colSize];
            System.arraycopy(resourceBytes, offset, objectTiles[i], 0, colSize);
            offset += colSize;

            // Four entries per byte, rounded up. Size 10 gives 1 + (9 >> 2) = 3, and size 0 gives
            // 1 + (-1 >> 2) = 0.
            int detailSize = 1 + ((colSize - 1) >> 2);
            objectPacked[i] = new byte[detailSize];
            System.arraycopy(resourceBytes, offset, objectPacked[i], 0, detailSize);
            offset += detailSize;
        }

        // ---- 每两个 byte 构成一个 short mask ----
        byte[] termBytes = new byte[9 * 2];
        // The palette below covers 13509 + 468*2 = 14445, so the masks start right after it.
        System.arraycopy(resourceBytes, 14445, termBytes, 0, termBytes.length);
        int idx = 0;

        frames = new byte[9][4];

        for (int i = 0; i < 9; i++) {
            for (int j = 3; j >= 0; j--) {
                frames[i][j] = -1;
            }

            // Masks are stored high byte first. The palette below is stored low byte first.
            short high = (short) ((termBytes[idx++] & 0xFF) << 8);
            short low = (short) (termBytes[idx++] & 0xFF);
            short m = (short) (high | low);

            // Bit 0 maps to (x 3, y 3) and bit 15 to (x 0, y 0). Since x counts down, each row
            // keeps the smallest x whose bit is set, or -1 if none.
            for (int x = 3; x >= 0; x--) {
                for (int y = 3; y >= 0; y--) {
                    if ((m & 0x0001) != 0) {
                        frames[i][y] = (byte) x;
                    }
                    // When the short is negative, the shift fills its top bits with ones. These
                    // never reach bit 0 within the 16 steps.
                    m >>>= 1;
                }
            }
        }

        paletteData = new short[468];
        int sidx = 13509;

        for (int i = 0; i < 468; i++) {
            int p = resourceBytes[sidx++] & 0xFF;
            int q = resourceBytes[sidx++] & 0xFF;
            paletteData[i] = (short) (p | (q << 8));
        }
    }

    /**
     * Scans the first column (type 0) or the last column of a level block from the top. It returns
     * the pixel offset i*10 of the first cell whose field 1 is 8. A hit in row 0 and no hit both
     * give 0.
     */
    public static int findBestStep(int idx, byte type) {
        byte selectedType;
        byte p = bufB[idx];
        byte q = bufJ[idx];

        int rowIndex = type == 0 ? 0 : p - 1;

        for (int i = 0; i < q; i++) {
            byte t = cellRows[idx][rowIndex + i * p];
            if (t == -1) {
                continue;
            }

            int base = (t & 0xFF) * 4;
            // Each tile has four palette shorts. type must be 0 or 1, so that idx2 + 2 stays
            // inside them.
            int idx2 = base + type;

            for (int k = 0; k < 4; k += 2) {
                cacheFlags = paletteData[idx2 + k];

                selectedType = extractPacked(1);
                if (selectedType == 8) {
                    return i * 10;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the tile at a world pixel, in 10 pixel cells. -1 means blank and -2 means below the
     * level block. renderRegion sees these as 0xff and 0xfe.
     */
    public static byte lookupTile(int worldX, int worldY, int what) {
        // what 1 or 4 reads the level map; what 2 reads the object map.
        boolean mapMode = (what & 5) != 0;

        int lx;
        int ly;
        int maxL;
        int maxC;

        // level map
        if (mapMode) {
            if (score == -1) {
                return -1;
            }

            ly = worldY - blockY[score];
            lx = worldX - blockX[score];
            maxL = bufB[currentBlock];
            maxC = bufJ[currentBlock];
        } // object map
        else {
            if (blinkTimer == -1) {
                return -1;
            }

            ly = worldY - hitY[blinkTimer];
            lx = worldX - hitX[blinkTimer];
            maxL = clipData[alive];
            maxC = keyBuf[alive];
        }

        if (ly < 0) {
            return -1;
        }

        int x = lx / 10;
        int y = ly / 10;

        // below the level block
        if (mapMode && y >= maxC) {
            if (what == 4) {
                // 468 / 4 - 1 = 116, the last palette entry.
                return (byte) (paletteData.length / 4 - 1);
            }
            return -2;
        }

        // outside the block → blank
        if (y >= maxC || x >= maxL) {
            return -1;
        }

        int index = x + y * maxL;

        if (what == 1) {
            return levelTiles[currentBlock][index];
        } else if (what == 4) {
            return cellRows[currentBlock][index];
        } else {
            return objectTiles[alive][index];
        }
    }

    /**
     * Selects the level and object block for a 10 pixel column. It is cached, so repeated calls on
     * the same column do nothing.
     */
    public static void setRegion(int worldX) {
        int line = worldX / 10;

        if (line == lastLine) {
            return;
        }
        lastLine = line;

        score = columnMap[line] & 0xff;
        currentBlock = ranks[score];
        blinkTimer = mapAux[line] & 0xff;
        alive = colTable[blinkTimer];
    }

    /**
     * Costs are computed only for the two searched indexes; the others are set to -1.
     * actionIndexes values outside 0..5 are never searched.
     */
    public static void computeActionCosts() {
        int anchorDistance = playerX;
        getPlayerScreenY();

        int targetJump;
        byte fixedSearchIndex = actionIndexes[accum];

        byte requestSearchIndex = actionIndexes[activeSlot];

        // 只计算需要搜索的项
        for (byte i = 0; i < 6; i++) {
            // When both indexes are equal, only baseMode is set.
            boolean needSearch = (i == fixedSearchIndex) || (i == requestSearchIndex);

            if (!needSearch) {
                actionCosts2[i] = -1;
                continue;
            }

            targetJump = jumpHeights[i];
            actionCosts2[i] = computeValue(anchorDistance, targetJump);

            if (i == fixedSearchIndex) {
                baseMode = (actionCosts2[i] == -1)
                        ? (byte) 0
                        : extractPacked(3);
            } else if (i == requestSearchIndex) {
                altMode = (actionCosts2[i] == -1)
                        ? (byte) 0
                        : extractPacked(3);
            }
        }

        int moveHeight = 3;
        if (fixedSearchIndex >= 3) {
            moveHeight = 5;
        } else if (fixedSearchIndex >= 2) {
            moveHeight = 4;
        }

        // 30720 is 120 pixels in 8.8, so this tests a spot ahead of the player.
        bestActionScore = computeValue(anchorDistance + 30720, jumpHeights[moveHeight]);

        if (busy) {
            return;
        }

        // Falls back to the current position when the spot ahead fails or scores below the base
        // cost. Skipped while busy.
        if (bestActionScore == -1 || bestActionScore < actionCosts2[fixedSearchIndex]) {
            bestActionScore = computeValue(anchorDistance, jumpHeights[moveHeight]);
        }
    }

    // cacheFlags bits: 10..13 = field 3, 6..9 = field 1, 0..5 = field 2
    public static byte extractPacked(int pos) {
        // A pos other than 1, 2 or 3 returns 0.
        byte dirMask = 0x003f;   // 0000_0000_0011_1111
        byte localX = (byte) ((cacheFlags & 0x3c0) >> 6);
        byte localY = (byte) (cacheFlags & dirMask);

        byte normal = (byte) ((cacheFlags & 0x3c00) >> 10);

        if (3 == pos) {
            return normal;
        } else if (1 == pos) {
            return localX;
        } else if (2 == pos) {
            return localY;
        }
        return 0;
    }

    /**
     * Fills one 10 by 10 cell of the buffer. 0xfe is a gray fill and 0xff the background color.
     * Any other frame picks a tile from a sheet 12 tiles wide.
     */
    public static void drawTile(int index, int frame, int cx, int cy) {
        bufferGraphics.setClip(cx, cy, 10, 10);
        if (frame == 0xfe) {
            bufferGraphics.setColor(0x605D59);
            bufferGraphics.fillRect(cx, cy, 10, 10);
        } else if (frame == 0xff) {
            bufferGraphics.setColor(backgroundColor);
            bufferGraphics.fillRect(cx, cy, 10, 10);
        } else {

            // Frame 25 is column 1, row 2, so the sheet is drawn shifted by (10, 20) and the clip
            // shows just that tile.
            int srcx = cx - (frame % 12) * 10;
            int srcy = cy - (frame / 12) * 10;
            // 20 is Graphics.TOP | Graphics.LEFT.
            bufferGraphics.drawImage(images[index], srcx, srcy, 20);

        }
    }

    /**
     * Redraws cells in [x1, x2) by [y1, y2) into the 14 by 16 cell wraparound buffer, then the
     * entries and sprite layers over the same area.
     */
    public static void renderRegion(int x1, int y1, int x2, int y2) {
        if (x1 == x2 || y1 == y2) {
            return;
        }

        for (int x = x1; x < x2; x++) {
            int worldX = x * 10;

            // Must run before the lookups, which read the blocks it selects.
            setRegion(worldX);

            for (int y = y1; y < y2; y++) {
                int worldY = y * 10;
                int screenX = x % 14;
                int screenY = y % 16;

                int cell1 = lookupTile(worldX, worldY, 1) & 0xff;
                int cell2 = lookupTile(worldX, worldY, 2) & 0xff;

                if (cell1 == 0xff) {
                    // background only
                    drawTile(currentIcon, cell2, screenX * 10, screenY * 10);
                } else {

                    // background shows through where the tile's bit is set
                    if (cell1 != 0xfe) {
                        // Bits in blockFlags are stored high bit first. Tile 37 tests byte 4, mask
                        // 0x04. When set, the background is drawn under the tile.
                        if ((blockFlags[cell1 / 8] & (1 << (7 - cell1 % 8))) != 0) {
                            drawTile(currentIcon, cell2,
                                    screenX * 10, screenY * 10);
                        }
                    }

                    drawTile(0, cell1,
                            screenX * 10, screenY * 10);
                }
            }
        }

        drawEntries(x1 * 10, y1 * 10,
                x2 * 10, y2 * 10);
        drawSpriteLayers(x1 * 10, y1 * 10,
                x2 * 10, y2 * 10);
    }

    /**
     * x and y are 8.8. Only the cells newly exposed since the last call are redrawn.
     */
    public static void updateViewport(int x, int y) {
        int worldX = x >> 8;
        int worldY = y >> 8;

        int newCellX = worldX / 10;
        int newCellY = worldY / 10;

        int oldCellX = pelletCount / 10;
        int oldCellY = pageIndex2 / 10;

        if (newCellX == focusIndex && newCellY == dragIndex) {
            return;
        }

        if (focusIndex == -1 && dragIndex == -1) {
            // nothing drawn yet: draw the whole view
            renderRegion(newCellX, newCellY, newCellX + 14, newCellY + 16);
        } else {
            // divergeX/Y hold the smaller of the old and new cell, and otherX/Y the larger.
            int divergeX = (worldX >= pelletCount) ? oldCellX : newCellX;
            int divergeY = (worldY >= pageIndex2) ? oldCellY : newCellY;

            int otherX = newCellX + oldCellX - divergeX;
            int otherY = newCellY + oldCellY - divergeY;

            // newly exposed columns
            int x1 = (pelletCount < worldX) ? divergeX + 14 : divergeX;
            // Moving right from cell 5 to 7 draws columns 19 and 20; moving left draws [new, old).
            int x2 = x1 - divergeX + otherX;

            // When the cell column is unchanged, a pixel move still redraws one edge column. With
            // no move the range stays empty.
            if (x1 == x2) {
                if (worldX > pelletCount) {
                    x1--;
                } else if (worldX < pelletCount) {
                    x2++;
                }
            }

            // This is always newCellY, so the columns cover the full new height.
            int y1 = (pageIndex2 <= worldY) ? otherY : divergeY;
            renderRegion(x1, y1, x2, y1 + 16);

            // newly exposed rows
            int xx1 = otherX;
            // The rows cover only columns in both views, since the first pass already drew the new
            // ones.
            int xx2 = divergeX + 14;
            int yy1 = (pageIndex2 < worldY) ? divergeY + 16 : divergeY;
            int yy2 = (pageIndex2 < worldY) ? otherY + 16 : otherY;

            if (yy1 == yy2) {
                if (worldY > pageIndex2) {
                    yy1--;
                } else if (worldY < pageIndex2) {
                    yy2++;
                }
            }

            renderRegion(xx1, yy1, xx2, yy2);
        }

        // Stored last, because the strip math above needs the previous position.
        focusIndex = newCellX;
        dragIndex = newCellY;
        pelletCount = worldX;
        pageIndex2 = worldY;
    }

    public static void drawImageClipped(int x1, int y1, int x2, int y2, int w, int h) {
        graphics.setClip(x1, y1, w, h);
        graphics.drawImage(bufferImage, x1 - x2, y1 - y2, 20);
    }

    /**
     * The buffer is a 140 by 160 ring. Camera coordinates must be 0 or more, or % gives negative
     * offsets.
     */
    public static void drawScrolledView() {
        int sx = (cameraX2 >> 8) % 140;
        int sy = (cameraY2 >> 8) % 160;

        // For camera x 150, sx is 10: buffer columns 10..139 go at x and columns 0..9 at x + 130.
        int ex = (140 - sx);
        int x0 = (140 - ex);

        int ey = (160 - sy);
        int y0 = (160 - ey);

        int x = bannerTimer >> 1;
        int y = clipY;

        if (scrolling) {
            if (cueTimer > 0) {
                graphics.setColor(0x000000);
                graphics.setClip(0, y, 128, cueTimer);
                graphics.fillRect(0, y, 128, cueTimer);
            }

            if (flags[2]) {
                x -= scrollStep;
            } else {
                x += scrollStep;
                y += cueTimer;
            }
        }

        // the buffer wraps around, so it is drawn in four pieces
        drawImageClipped(x, y, sx, sy, ex, ey);
        drawImageClipped(x, y + ey, sx, 0, ex, y0);

        drawImageClipped(x + ex, y, 0, sy, x0, ey);
        drawImageClipped(x + ex, y + ey, 0, 0, x0, y0);
    }

    /**
     * Boxes are {minX, minY, maxX, maxY} relative to each offset. Boxes that only touch edges
     * count as overlapping.
     */
    public static boolean boundsOverlap(byte[] bounds1, int offsetX1, int offsetY1, byte[] bounds2, int offsetX2, int offsetY2) {
        int x1Min = offsetX1 + bounds1[0];
        int x1Max = offsetX1 + bounds1[2];
        int x2Min = offsetX2 + bounds2[0];
        int x2Max = offsetX2 + bounds2[2];
        if (Math.min(x1Max, x2Max) < Math.max(x1Min, x2Min)) {
            return false;
        }

        int y1Min = offsetY1 + bounds1[1];
        int y1Max = offsetY1 + bounds1[3];
        int y2Min = offsetY2 + bounds2[1];
        int y2Max = offsetY2 + bounds2[3];
        if (Math.min(y1Max, y2Max) < Math.max(y1Min, y2Min)) {
            return false;
        }

        return true;
    }

    public static void loadResource(String name, int size){
        // Dropping the old buffer first avoids holding both buffers at once.
        resourceBytes = null;
        System.gc();
        resourceBytes = new byte[size];

        try {
            InputStream is = name.getClass().getResourceAsStream(name);
            is.read(resourceBytes);
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }

        // Runs even after an exception, so Sprite then reads a zero-filled buffer.
        Sprite.dataPosition = 0;
        Sprite.dataBytes = resourceBytes;
    }

    /**
     * 1 is ignored for roles 2 and 3 while count is nonzero. -1 acts only when count is above 0.
     */
    public static void handleKeyAction(int actionHeight) {
        if (actionHeight == 1 && player.count != 0
                && (playerRole == 3 || playerRole == 2)) {
            return;
        }

        // Captured before the event, so the check below uses the count from before it.
        rememberedState = player.count;

        if (actionHeight == -1 && player.count > 0) {
            if (!busy) {
                changeState(29, false, false, false, 0);
            }
            postEvent(16384);
            if (rememberedState > 0) {
                handleCellInput(0);
            }
        } else if (actionHeight == 1) {
            postEvent(8192);
        }
    }

    public static void startMode(int value) {
        changeState(value, true, false, false, 0);
    }

    /**
     * With flag set, a repeat of the current value is ignored unless offFlag forces it. flags[20]
     * is updated even then. Without flag, the change always applies, with fontH set to value2 cut
     * to a byte.
     */
    public static void changeState(int value, boolean flag, boolean onFlag, boolean offFlag, int value2) {
        flags[22] = offFlag;
        if (flag){
            flags[20] = onFlag;
            if (colorSel == value && !flags[22]) {
                return;
            }
            colorSel = (byte) value;
            fontW = 0;
            flags[20] = onFlag;
            flags[21] = false;
            fontH = 0;
        } else {
            colorSel = (byte) value;
            fontW = -1;
            flags[20] = false;
            flags[21] = true;
            fontH = (byte) value2;
        }
    }
}
