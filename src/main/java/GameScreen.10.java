import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static boolean[] flags = new boolean[56];
    public static int frameCount = 0;
    public static long animTimer2;
    public static int level;
    public static Random random;
    public static int cameraX2;
    public static int cameraY2;
    public static boolean fastMode;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static long lastInputTime;
    public static byte phase = 0;
    public static byte currentTrack = -1;
    public static byte[] keyStates = new byte[19];
    public static byte[] recordData = null;
    public static byte selectedSlot = -1;
    public static RecordStore recordStore = null;
    public static byte subState = 0;
    public static int gameState = 0;
    public static boolean enabledFlag;
    public static String statusText;
    public static byte stage;
    public static int[] counters = new int[5];
    public static Graphics graphics;
    public static Image[] tileImages;
    public static byte currentIcon;
    public static byte[] bufB;
    public static byte[][] levelTiles;
    public static byte[] clipData;
    public static short cacheFlags;
    public static short[] paletteData;
    public static byte[] ranks;
    public static byte[] mapAux;
    public static short[] blockX;
    public static int mapWidth;
    public static int[] actionCosts2;
    public static int bestActionScore = -1;
    public static int score;
    public static byte[] dataPad;
    public static byte[][] pathBounds;
    public static byte[][] spriteFrames;
    public static short[] cellState;
    public static byte entityCount = 0;
    public static short[] entityIds;
    public static byte layer;
    public static int anchorX;
    public static byte currentIndex;
    public static byte[] buildings;
    public static short[] offsets;
    public static byte[][] cellData;
    public static int[] drawOrder;
    public static byte[] charWidths;
    public static short[][] animFrames;
    public static boolean scrolling;
    public static byte scrollStep;
    public static byte cueTimer;
    public static short[] animTable;
    public static byte bounceFrames;
    public static Sprite cardView;
    public static byte colorSel;
    public static int fontW;
    public static Actor camera;
    public static Actor hero;
    public static int cameraX;
    public static int cameraY;
    public static int cursorPos = -1;
    public static int lastPos = -1;
    public static int anchorY;
    public static byte currentState;
    public static int bonus = 0;
    public static int accum;
    public static int currentTileId;
    public static int cursorY;
    public static int activeSlotValue;
    public static int activeSlot = 0;
    public static byte activeSlotId;
    /**
     * Entries 1..5 are used as slots by moveCursor and passed to setActiveSlot, which indexes
     * actionIndexes with them, so each must stay below 16 and be nonzero, because slot 0 means no
     * active slot.
     */
    public static final byte[] jumpHeights = {5,
        8,
        4,
        6,
        10,
        14};
    public static final byte[] actionIndexes = new byte[16];
    public static int screenMode;
    public static byte chosen;
    public static int groundTile;
    public static int armedWeapon;
    public static int effectDuration;
    public static int[] effectColors;
    public static int comboLevel;
    public static int modeStartFrame;
    public static int hitIndex;
    public static byte hitUnit;
    public static int jumpTimer;
    public static int selTarget;
    public static int jumpTarget;
    public static int bottomRow;
    public static int[] savedValues;
    public static byte bannerPos;
    public static int hitCount;
    public static long idleTimer;
    public static int queuedAction;
    public static byte[] progress;
    public static int blockerCount;
    public static byte lastInput;
    public static int[] stats;
    public static int flashTimer;
    public static int extraCount;
    public static byte[] hand;
    public static int chunkIdx;
    public static boolean alive2;
    public static byte activeEntity;
    public static byte[] actionModes;
    public static byte[] actionFlags;
    public static byte cancelTarget;
    public static int actionWait;
    public static int actionParam;
    public static int actionKey;
    public static Stack actionStack;
    public static boolean locked;
    public static byte[] rowStarts;
    public static byte[] levelOrder;
    public static boolean[] rowLoaded;
    public static byte[] enemyOrder;
    public static boolean busy;

    public static void updateActions() {
        processStep(3);
        int done = 0;
        if (busy) {
            if ((activeEntity == 0 || activeEntity == 3 && currentAction() == 3) && isActionReady(currentAction())) {
                performAction();
            }
            // Entity 9 is reset to 0 with no mode change this frame.
            if (activeEntity == 9) {
                activeEntity = 0;
            } else if (activeEntity != 0) {
                byte entityFlags = actionFlags[activeEntity];
                boolean finished = flags[21];
                byte nextMode = -1;
                // Flag bit 8 tracks how long the action key is held; bit 4 is checked afterwards,
                // so its mode from actionModes wins.
                if ((entityFlags & 8) != 0) {
                    // time the action key has been held, or -1 when released
                    if (actionKey != -1 && (keyStates[actionKey] == 1 || keyStates[actionKey] == 2)) {
                        actionParam = frameCount - actionWait;
                    } else {
                        actionParam = -1;
                    }
                    if (activeEntity == 5) {
                        if (colorSel != 36) {
                            nextMode = 35;
                        }
                        if (actionParam == -1) {
                            if (colorSel == 36 && finished) {
                                int holdMode = 1;
                            } else if (finished || fontW >= 4) {
                                nextMode = 36;
                            }
                        }
                    }
                }
                if ((entityFlags & 4) != 0) {
                    nextMode = actionModes[activeEntity];
                    boolean wasFinished = finished;
                }
                if (nextMode != -1) {
                    startMode(nextMode);
                }
            }
        } else if (queuedAction == -1) {
            // When idle with nothing queued, all pending actions are discarded.
            while (!actionStack.empty()) {
                actionStack.pop();
            }
            int cleared = 1;
        }
        // A finished action clears the entity, held time and cancel target unless colorSel is 35.
        if (colorSel != 35 && flags[21]) {
            activeEntity = 0;
            actionParam = -1;
            cancelTarget = -1;
        }
    }

    public static int probeTile(int mx, int my) {
        cacheFlags = 0;
        // Positions are fixed point with 8 fractional bits, so >> 8 gives whole units and << 8
        // converts back; 256 is one unit.
        int dx = mx >> 8;
        int dy = my >> 8;

        setRegion(dx);

        if (dy >= blockX[score]) {
            int cellId = lookupTile(dx, dy, 4);
            int bucket = cellId & 0xFF;

            // quadrant inside the 10x10 cell
            int group = dx % 10 / 5 + dy % 10 / 5 * 2;
            // Each bucket has four palette entries, one per quadrant; for example, bucket 3,
            // quadrant 2 gives index 14.
            int index = bucket * 4 + group;

            cacheFlags = paletteData[index];
        }

        // A zero palette entry, or a row above blockX[score], reports -1.
        if (cacheFlags != 0) {
            return extractPacked(3);
        } else {
            return -1;
        }
    }

    public static int getMinRange(int first, int second) {
        int range = 10;
        // The range widens to 15 only when both kinds are equal and are 2 or 3.
        if (first == second && (first == 2 || first == 3)) {
            range = 15;
        }

        return range;
    }

    public static void moveCursor(int step, boolean lockInput) {
        if (step != 0 && activeSlot == 0 && screenMode != 64 && screenMode != 512) {
            locked = lockInput;
            boolean allowed;
            byte target;
            int targetValue;
            setActiveSlot(0);
            // The target stays within 1..5; at either end it equals currentTileId and the method
            // returns, but locked and the cleared active slot have already been applied.
            target = (byte) clamp(currentTileId + step, 1, 5);
            if (target == currentTileId) {
                return;
            }

            targetValue = getCachedValue(target);
            allowed = false;
            updateFlags();
            if (screenMode == 128) {
                if (comboLevel <= 2) {
                    return;
                }

                allowed = true;
                updateScrolling();
                bannerPos = 1;
                addTile(11);
            } else if (busy && actionStack.empty()) {
                if (bannerPos == 0) {
                    ++bannerPos;
                    if (bounceFrames == -1 || bounceFrames > 1) {
                        int playerY = getPlayerScreenY();
                        if (playerY > cameraY) {
                            playerY = cameraY;
                        }

                        if (screenMode != 8 && screenMode != 4) {
                            allowed = true;
                        } else if (playerY < targetValue) {
                            allowed = true;
                        }

                        if (allowed) {
                            addTile(11);
                        }
                    }
                }
            } else {
                if (groundTile != -1) {
                    allowed = true;
                    bannerPos = 1;
                } else {
                    // The mask 15392 is 32 + 1024 + 2048 + 4096 + 8192, so the cursor moves only
                    // from one of those modes.
                    if ((screenMode & 15392) == 0) {
                        return;
                    }

                    if (flags[35] && step == -1) {
                        allowed = false;
                    } else {
                        allowed = true;
                        if (step == -1) {
                            int tileKind = probeTile(cameraX, targetValue);
                            // Subtraction binds tighter than >>, so this compares the whole-unit
                            // distance against the limit of 10, or 15 when both kinds are 2 or 3.
                            allowed = (cursorY - targetValue >> 8) <= getMinRange(currentState, tileKind);
                            // 5120 is 20 units ahead of the camera.
                            int reach = computeValue(cameraX + 5120, jumpHeights[target]);
                            if ((cameraY - reach >> 8) > getMinRange(currentState, tileKind)) {
                                allowed = false;
                            }
                        }

                        if (allowed) {
                            // flags[36] is raised only for the downward probe and cleared right
                            // after findHitEntity.
                            if (step == -1) {
                                flags[36] = true;
                            }

                            allowed = !findHitEntity(cameraX, targetValue, jumpHeights[target], false);
                            flags[36] = false;
                        }

                        if (screenMode == 8192) {
                            setScreenMode(32);
                        }
                    }
                }
            }

            if (allowed) {
                if (target != currentTileId) {
                    setActiveSlot(jumpHeights[target]);
                }

                if (groundTile != -1 && !busy) {
                    resetTurn(true, false);
                    requestAction(8);
                    startMode(12);
                }
            } else if (!busy) {
                flags[31] = true;
                setScreenMode(4096);
            }
        }

    }

    public static void findFirstActiveEnemy() {
        if (selTarget > -1) {
            return;
        }

        byte[] states = keyStates;
        for (int i = 0; i < enemyOrder.length; ++i) {
            byte enemy = enemyOrder[i];
            if (enemy != -1) {
                // Enemy 2 is also triggered by key 9; an existing selTarget is kept.
                if (states[enemy] == 1 || states[enemy] == 3 || enemy == 2 && (states[9] == 1 || states[9] == 3)) {
                    selTarget = i;
                    return;
                }
            }
        }

    }

    public static boolean canOpenMenu() {
        // The mask 200 excludes modes 8, 64 and 128.
        if (busy && (screenMode & 200) == 0) {
            if (screenMode == 2 && comboLevel <= 2) {
                return false;
            }

            if (activeEntity == 0) {
                return true;
            }

            if (fontW >= cardView.getFrameCount() - 1) {
                return true;
            }

            // When nothing is armed, the first refusal arms weapon 5 and reports false; only the
            // busy branch can return true.
            if (armedWeapon == 0) {
                armedWeapon = 5;
                effectDuration = 4;
                return false;
            }
        } else {
            if (screenMode == 512) {
                if (armedWeapon == 0) {
                    armedWeapon = 5;
                    effectDuration = 2;
                    return false;
                }

                return false;
            }
        }

        return false;
    }

    public static int getPlayerScreenY() {
        cardView.refresh();
        int offset = cardView.offsetY << 8;
        return cameraY + offset;
    }

    public static boolean tryTarget() {
        boolean found = false;
        flags[25] = false;
        getPlayerScreenY();

        int probeX = -1;
        int probeY = -1;
        int hitX = -1;
        int hitY = -1;
        // Up to four probes are made, at 0, 10, 20 and 30 units ahead, stopping at the first hit.
        for (int step = 0; step <= 3 && !found; ++step) {
            probeX = cameraX + (step * 10 << 8);

            if (accum == 8) {
                int value = computeValue(probeX, 5);
                if (value != -1) {
                    found = true;
                    hitIndex = 5;
                    hitX = probeX;
                    hitY = value;
                }
            }
            if (!found) {
                hitIndex = findHitSlot(probeX, probeY);
                found = hitIndex != -1;
                flags[25] = found;
                hitX = probeX;
                hitY = bottomRow << 8;
            }

        }

        if (found) {
            findFirstActiveEnemy();
            byte launchNow = 0;
            int playerRow = getPlayerScreenY();
            playerRow = playerRow >> 8;
            // The player must lie within 8 units above to 12 units below the hit row to launch at
            // once; below that window the attempt is dropped.
            int low = (hitY >> 8) - 8;
            int high = (hitY >> 8) + 12;
            if (cameraX >= hitX) {
                if (playerRow >= low && playerRow <= high) {
                    launchNow = 1;
                } else if (playerRow > high) {
                    jumpTimer = -1;
                    hitIndex = -1;
                    return false;
                }
            }

            alive2 = false;
            // jumpTimer saves the current accum before selectSlot(hitIndex) overwrites it;
            // cancelSelection later restores this slot through selectSlot(jumpTimer), so this
            // assignment must come first.
            if (accum != 5) {
                jumpTimer = accum;
            } else {
                jumpTimer = 8;
            }

            selectSlot(hitIndex);
            jumpTarget = probeX >> 8;
            flags[29] = true;
            setScreenMode(64);
            if (launchNow != 0) {
                launchSelected();
            }
            return true;
        } else {
            jumpTimer = -1;
            hitIndex = -1;
            return false;
        }
    }

    public static void launchSelected() {
        activeEntity = 0;
        // Without a chosen enemy, the first row is used.
        if (selTarget <= -1) {
            selTarget = 0;
        }

        setScreenMode(128);
        playSound(2);
        addTile(levelOrder[selTarget]);
    }

    public static void updateTarget() {
        findFirstActiveEnemy();
        int target = anchorY;
        int playerY = getPlayerScreenY();
        // The accepted window runs from 8 units above the target to 12 units below it; 2048 and
        // 3072 are 8 and 12 units.
        int upper = target + 3072;
        int lower = target - 2048;
        boolean passed = false;
        // jumpTimer must be a valid actionIndexes index (0..15) here, because this is read before
        // target is checked.
        int slotDistance = getCachedValue(actionIndexes[jumpTimer]) - playerY >> 8;
        if (target == -1) {
            if (cameraX >> 8 >= jumpTarget) {
                passed = true;
            }
        } else if (playerY > upper) {
            passed = true;
        }

        if (passed) {
            cancelSelection();
            requestAction(4);
        } else if (target != -1 && playerY <= upper && playerY >= lower) {
            launchSelected();
        } else if (target != -1) {
            int distance = target - playerY >> 8;
            // Speed is scaled to whole units per frame; for example, 12544 * 18 >> 16 = 3.
            int perFrame = hero.speed * 18 >> 16;
            int row = selTarget;
            if (row <= -1) {
                row = 0;
            }

            // switch animation when the target is at most two steps away
            if (row != -1 && row < rowLoaded.length && rowLoaded[row] && perFrame >= 0 && distance / (perFrame < 8 ? 8 : perFrame) <= 2) {
                int mode = rowStarts[row] + 0;
                if (colorSel != mode) {
                    startMode(mode);
                }
            }
        }

    }

    public static void showStatus(int value) {
        if (effectColors[0] == 0) {
            effectColors[1] = value;
            effectColors[6] = 16776960;
            effectColors[7] = -2048;
            if (cardView.animation == 24) {
                effectColors[7] *= -1;
            }

            spawnLines(cameraX, cameraY, -14080, -19200, 5120, 32);
        }

    }

    public static void updateScroll() {
        flags[32] = true;
        // 3968 is 15.5 units; at or below it, action 16 is requested instead of snapping.
        if (anchorY >= 0 && camera.speed > 3968) {
            cameraY = anchorY;
            hero.set(cameraY, 0, 0, true);
            if (selTarget >= 0) {
                int mode = rowStarts[selTarget];
                if (rowLoaded[selTarget]) {
                    ++mode;
                }

                animateSlot(mode, true, true, false, 0);
            }

            refreshView(false, false, true);
            if (effectColors[0] == 0) {
                effectColors[1] = 1;
                effectColors[6] = 16776960;
                effectColors[7] = -2048;
                if (cardView.animation == 24) {
                    effectColors[7] *= -1;
                }

                spawnLines(cameraX, cameraY, -14080, -19200, 2560, 64);
            }

            int start = 12544;
            int end = 18816;
            if (camera.speed > start) {
                // (speed - 12544) << 8 is divided by the 6272-wide band; for example, speed 13800
                // gives 321536 / 6272 = 51, and 51 * 10 >> 8 = 1.
                int ratio = (camera.speed - start << 8) / (end - start);
                scrolling = true;
                scrollStep = 0;
                // This local level shadows the static field, which stays unchanged.
                byte level = (byte) (ratio * 10 >> 8);
                // The cue level is capped at 3, and ratio itself is not capped when speed passes
                // 18816.
                if (level > 3) {
                    level = 3;
                }

                cueTimer = level;
            }

            // comboLevel 0 also satisfies % 13, so this fires at 0, 13, 26 and so on.
            if (hitUnit == -1 && comboLevel % 13 == 0) {
                vibrate((byte) 0);
            }
        } else {
            requestAction(16);
        }

    }

    public static void setTargetPos(int target, int reference) {
        if (target != -1 && reference != -1) {
            anchorY = target;
            cardView.refresh();
            if (cardView.offsetY < 0) {
                // With a negative offset the distance is measured from the player's top rather
                // than the camera.
                hitCount = getPlayerScreenY() - anchorY >> 8;
            } else {
                hitCount = cameraY - anchorY >> 8;
            }
        } else {
            // A -1 in either argument clears both the anchor and hitCount.
            anchorY = -1;
            hitCount = -1;
        }

    }

    public static void setActiveSlot(int slot) {
        activeSlot = slot;
        // Slot 0 means none, so the id and value become -1.
        if (slot == 0) {
            activeSlotId = -1;
            activeSlotValue = -1;
        } else {
            activeSlotId = actionIndexes[slot];
            activeSlotValue = getCachedValue(activeSlotId);
        }

    }

    public static void selectSlot(int slot) {
        accum = slot;
        currentTileId = actionIndexes[slot];
        computeActionCosts();
        setTargetPos(computeStartPos(), cameraY);
    }

    public static void cancelSelection() {
        // The slot value is read before selectSlot and before jumpTimer is reset to -1, because
        // both of them depend on jumpTimer.
        int slotValue = getCachedValue(actionIndexes[jumpTimer]);
        if (slotValue != -1) {
            int distance = slotValue - cameraY >> 8;
            // A recovery mode is started only when the slot lies more than 20 units below the
            // camera.
            if (selTarget >= 0 && rowLoaded[selTarget] && distance > 20) {
                startMode(rowStarts[selTarget] + 2);
            }
        }

        selectSlot(jumpTimer);
        hitIndex = -1;
        jumpTimer = -1;
        selTarget = -1;
        camera.set(cameraX, camera.speed, 0, false);
        effectColors[1] = 0;
        flags[25] = false;
        scrolling = false;
    }

    public static int findHitSlot(int x, int y) {
        bottomRow = -1;
        x >>= 8;
        y >>= 8;
        byte count = entityCount;
        int slot = accum;
        int tileId = currentTileId;
        if (count != 0) {
            // An active slot set by moveCursor takes precedence over the selected one.
            if (activeSlot != 0) {
                slot = activeSlot;
                tileId = activeSlotId;
            }

            // The probe is nudged 2 units right and 8 units up.
            x += 2;
            y -= 8;
            hitUnit = -1;

            int i;
            for (i = 0; i < entityCount; ++i) {
                int entity = entityIds[i] & 255;
                decodeSprite(entity);
                byte entityFlags;
                // An entity qualifies when flag bit 4 is set and either slot matches its layer's
                // jump height, or bit 1 is set and its layer lies within one of tileId.
                if (((entityFlags = dataPad[currentIndex]) & 4) != 0 && (slot == jumpHeights[layer] || (entityFlags & 1) != 0 && tileId - 1 <= layer && layer <= tileId + 1)) {
                    int column = x - anchorX;
                    byte[] bounds;
                    int width = (bounds = pathBounds[currentIndex])[2] - bounds[0];
                    if (column >= 0 && column < width) {
                        short frame;
                        if ((frame = (short) spriteFrames[currentIndex][column]) != -1) {
                            hitUnit = currentIndex;
                            bottomRow = cellState[entity] - frame;
                        }
                        // The scan stops at the first entity whose column span covers x, even when
                        // that column's frame is -1 and gives no hit.
                        break;
                    }
                }
            }

            // A hit counts only when the probe row lies above bottomRow.
            return bottomRow != -1 && y < bottomRow ? slot : -1;
        } else {
            return -1;
        }
    }

    public static void updateCamera(boolean alignX, boolean alignY) {
        if (screenMode != 32768 && !flags[34]) {
            int marker = -1;
            // The focus falls back from bestActionScore to cached value 1 and then to anchorY.
            int focusY = bestActionScore;
            if (focusY == -1) {
                focusY = getCachedValue(1);
                if (focusY == -1) {
                    focusY = anchorY;
                }
            }

            // The view is placed 20 units left of the camera and 126 units (32256) above the
            // focus.
            int targetX = cameraX - 5120;
            int targetY = focusY - 32256;
            cardView.refresh();
            int offset = cardView.offsetY << 8;
            int top = (cameraY >> 8) - 46;
            int bottom = (cameraY >> 8) + cardView.offsetY;
            int viewTop = targetY >> 8;
            // The visible band is 136 units tall, and the player must stay at least 46 units below
            // its top.
            int viewBottom = viewTop + 136;
            if (top < viewTop) {
                targetY = top << 8;
                if (gameState == 6) {
                    targetY -= 5120;
                }
            } else if (bottom > viewBottom) {
                // (bottom - 136 + 5) << 8 leaves a 5-unit margin below the player.
                targetY = bottom - 136 + 5 << 8;
            }
            int dx;
            // A gap wider than one view (128 across, 136 down) snaps instead of scrolling.
            if (Math.abs(dx = targetX - cameraX2 >> 8) > 128) {
                alignX = true;
            }

            int dy;
            if (Math.abs(dy = targetY - cameraY2 >> 8) > 136) {
                alignY = true;
            }
            if (alignX) {
                cameraX2 = targetX;

            } else {
                // Horizontal scrolling moves at most 5 units per frame, or 10 in fast mode, and
                // never more than 5 leftward.
                dx = clamp(dx, -5, fastMode ? 10 : 5);
                cameraX2 += dx << 8;
            }

            if (alignY) {
                cameraY2 = targetY;
            } else {
                dy = lerp(cameraY2, targetY, 18 * (fastMode && top < viewTop ? 6 : 2)) - cameraY2 >> 8;
                if (dy == 0) {
                    dy = clamp(dy, -1, 1);
                } else {
                    dy = clamp(dy, -10, 10);
                }

                cameraY2 += dy << 8;
            }

            // The camera never goes past 140 units (35840) before the map's right edge.
            if (cameraX2 > mapWidth - 35840) {
                cameraX2 = mapWidth - 35840;
            }

        }
    }

    public static void setScreenMode(int mode) {
        if (mode != screenMode) {
            modeStartFrame = frameCount;
            // Leaving mode 8192 raises camera speed to at least 12544, unless the new mode is 1.
            if (screenMode == 8192 && mode != 1 && camera.speed < 12544) {
                camera.set(cameraX, 12544, camera.accel, false);
            }

            if (mode == 512) {
                bonus = savedValues[0];
            }

            int flash;
            if (screenMode == 4096) {
                lastInput = 0;
                flags[31] = false;
                flags[24] = false;
                --stats[6];
                flash = 9;
                flashTimer = flash;
                scoreRound();
                chunkIdx = randomRange(237, 239);
            } else if (screenMode == 128) {
                cancelSelection();
            } else if ((screenMode & 3072) != 0) {
                idleTimer = -1L;
            } else if (screenMode == 2) {
                if (mode != 4) {
                    chosen = 0;
                }
            } else if (screenMode == 4) {
                chosen = 0;
            }

            if ((screenMode & 3072) != 0 && mode == 2 && progress[0] < 19) {
                scoreRound();
            }

            if (mode == 1) {
                resetRound();
                flags[24] = false;
                --stats[6];
                flash = 9;
                flashTimer = flash;
                byte handValue;
                // Entering mode 1 costs 500 or 200 blockers depending on hand[3], never going
                // below zero.
                if ((handValue = hand[3]) == 2) {
                    blockerCount -= 500;
                } else if (handValue == 1) {
                    blockerCount -= 200;
                }

                if (blockerCount < 0) {
                    blockerCount = 0;
                }

                chunkIdx = randomRange(237, 239);
            }

            // The cleanup branches above test the old screenMode, so it is overwritten only after
            // them; every real change also resets comboLevel.
            screenMode = mode;
            comboLevel = 0;
        }
    }

}
