import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static boolean[] flags = new boolean[56];
    public static Graphics graphics;
    public static int frameCount = 0;
    public static long tick;
    public static int deltaTime;
    public static Random random;
    public static boolean fastMode;
    public static Sprite bgSprite;
    public static Sprite fgSprite;
    public static int textAlign = 0;
    public static Image backgroundImage;
    public static Image[] arrowImages = new Image[3];
    public static int currentLevel = -1;
    public static byte [] keyStates = new byte[19];
    public static boolean[] achievementUnlocked = new boolean[19];
    public static byte [] bufferA = null;
    public static int pendingAction = -1;
    public static short[] levelData;
    public static byte[] saveData;
    public static int currentSlot = -1;
    public static byte flagByTitle2 = 0;
    public static byte[] cacheBuf = new byte[36];
    public static boolean soundOn;
    public static String statusText;
    public static byte stage;
    public static int[] counters = new int[5];
    public static Graphics backBuffer;
    public static int pelletCount;
    public static Image[] tileImages;
    public static byte [] screenLocks;
    public static int counter;
    public static int[] actionCosts2;
    public static int score;
    public static Sprite dialogSprite;
    public static byte [][] spriteFrames;
    public static short [] cellState;
    public static byte byteByTitle1 = 0;
    public static short [] entityIds;
    public static byte layer;
    public static int anchorX;
    public static byte bossPhase;
    public static byte currentIndex;
    public static byte[] buildings;
    public static byte[] dialogBytes2;
    public static byte[] charWidths;
    public static short[] ammoMax = new short[3];
    public static short[] animTable;
    public static byte exitCode;
    public static int frameIndex = 0;
    public static Command backCommand = new Command("", Command.SCREEN, 1);
    public static Sprite activeFont;
    public static byte bounceFrames;
    public static Sprite cardView;
    public static byte colorSel;
    public static int jumpTimer;
    public static Actor camera;
    public static Actor hero;
    public static int cameraX;
    public static int cameraY;
    public static int cursorPos = -1;
    public static int lastPos = -1;
    public static int anchorY;
    public static int bonus = 0;
    public static short hitEntity;
    public static int accum;
    public static int activeSlot = 0;
    public static byte activeSlotId;
    public static int dropCounter = 0;
    public static final byte[] jumpHeights = new byte [] {
            5, 8, 4, 6, 10, 14
    };
    public static final byte[] actionIndexes = new byte [16];
    public static int screenMode;
    public static byte [] buttons;
    public static byte chosen;
    public static int groundTile;
    public static int armedWeapon;
    public static int effectDuration;
    public static boolean canFire;
    public static int comboLevel;
    public static int exitIndex;
    public static int t2;
    public static int selTarget;
    public static int jumpTarget;
    public static int[] savedValues;
    public static int fadeTimer;
    public static byte arrayIdx;
    public static long lastFireTime;
    public static int roundScore;
    public static int recoilX;
    public static byte multiplier;
    public static int[] stats;
    public static int flashTimer;
    public static boolean exitRequested;
    public static byte[][] blockTables;
    public static byte[] dataPad;
    public static int fallSpeed;
    public static boolean alive2;
    public static int lastAct;
    public static byte deathStage;
    public static byte grounded;
    public static byte activeEntity;
    public static byte[] colorCodes;
    public static byte[] actionFlags;
    public static boolean busy;
    public static int lastCount;

    public static void confirmAction() {
        int a1 = armedWeapon;
        // armedWeapon 0 means none. An effectDuration of -1 lets the action confirm in any mode.
        if ((a1 != 0) && (screenMode == effectDuration || effectDuration == -1)) {
            achievementUnlocked [a1] = true;
            keyStates[a1] = 1;
            armedWeapon = 0;
            effectDuration = 0;
            canFire = true;
            updateFlags();
        }
    }

    public static void updateGame() {
        // A fadeTimer of -1 never counts down, so flags[23] stays set and flags[19] stays clear
        // until it is changed elsewhere.
        if (fadeTimer <= 0 && fadeTimer != -1) {
            flags[23] = false;
            flags[19] = true;
        } else {
            flags[23] = true;
            flags[19] = false;

            if (fadeTimer != -1) {
                fadeTimer--;
            }
        }

        if (screenMode == 1) {
            updateRoute();
            return;
        }

        int deltaY;
        updateFlags();
        cursorPos = cameraX;
        lastPos = cameraY;

        // Positions are 8.8 fixed point. The forward step is capped at 1280 (5 whole units) per
        // frame, or 2561 in fastMode, and never moves backwards. The mask then drops the fraction.
        cameraX += clamp(camera.getTarget() - cameraX, 0, (1280 * (fastMode ? 2 : 1)) + 1);
        cameraX &= ~0xff;
        // The vertical step is capped at ±2560 (10 units). lastCount keeps this frame's step,
        // shifted to whole units below for the landing test.
        lastCount = clamp(hero.getTarget() - cameraY, -2560, 2560);
        cameraY += lastCount;
        lastCount >>= 8;
        cameraY &= ~0xff;

        if (activeSlot != 0) {
            resolveMovement(true);
        } else {
            resolveMovement(false);
        }

        // resolveMovement can switch to mode 1, so the mode is checked again here. On this path
        // comboLevel still advances, unlike the early return above.
        if(screenMode == 1) {
            updateRoute();
            comboLevel++;
            return;
        }
        advanceTurn();
        updateFlags();
        computeActionCosts();

        deltaY = computeStartPos();

        if (deltaY != -1) {
            deltaY += dropCounter;
            if(groundTile != -1) {
                deltaY -= groundTile;
            }
        }

        setTargetPos(deltaY, cameraY);

        updateMenuState();

        // 0x1c0 covers modes 64, 128 and 256. No new action is requested while busy or in those
        // modes.
        if (!busy && (screenMode & 0x000001c0) == 0) {
            requestAction(-1);
        }

        updateFlags();
        triggerVisibleSprites();
        if (((screenMode & 28)) != 0) {
            flags[27] = false;
            flags[19] = true;

            boolean a2 = screenMode != 4 && comboLevel < 4;
            if(a2) {
                flags[27] = true;
                flags[19] = false;
            }

            if (hero.maxY != 32256) {
                hero.moveTo(cameraY, 0, 32256, true);
            }
            int index = anchorY;
            // activeSlotId is bounds-checked against actionCosts2 before the cached value replaces
            // anchorY.
            if(activeSlot != 0 && activeSlotId >= 0 && activeSlotId < actionCosts2.length) {
                index = getCachedValue(activeSlotId);
            }

            int i6 = hero.progress >> 8;
            flags[33] = false;
            if(i6 >= 75) {
                flags[33] = true;
            }

            if(!flags[27] && selTarget <= -1 &&
                    activeEntity == 0 && colorSel != 12 && index != -1) {

                int i7 = 37;
                if (hero.kind == -13325) {
                    i7 = 31;
                }

                // Subtraction binds tighter than >>, so the difference is shifted, not
                // getPlayerScreenY() alone.
                int i8 = cameraY - getPlayerScreenY() >> 8;
                int i9 = index - getPlayerScreenY() >> 8;

                if (i9 > 0 && i9 >= i8 && i6 >= i7) {
                    chosen = 0;
                    startMode(12);
                } else {
                    if (activeEntity == 0) {
                        setState(8, false, false, true, 5);
                        chosen = -10;
                    }
                }
            }

            refreshView(false, false, false);
            if(index != -1) {
                int i7 = getPlayerScreenY();
                int top = i7 > cameraY ? cameraY : i7;

                // top is the higher of the player's screen Y and the camera Y. Landing is taken
                // when the target is no more than this frame's vertical step away.
                if ((index >> 8) - (top >> 8) <= lastCount) {

                    refreshView(false, true, false);

                    if (screenMode == 1) {
                        return;
                    }

                    // An arrayIdx already at 15 is kept. Otherwise 14 is chosen, or 13 when
                    // progress is under 100.
                    if(arrayIdx != 15) {
                        arrayIdx = 14;

                        if(i6 < 100) {
                            arrayIdx = 13;
                        }

                        if (activeEntity != 0) {
                            if ((actionFlags[activeEntity] & 8) != 0) {
                                if (colorSel == colorCodes[activeEntity]) {
                                    if (flags[19]) {
                                        setScreenMode(1);
                                        return;
                                    }
                                }
                            } else if (jumpTimer < cardView.getFrameCount() - 1) {
                                // In the three frames before cardView's last frame, the landing
                                // turns into a recoil and mode 15 instead of leaving via mode 1.
                                if (jumpTimer >= cardView.getFrameCount() - 4) {
                                    recoilX -= fallSpeed / 2;
                                    arrayIdx = 15;
                                } else {
                                    if (flags[19]) {
                                        setScreenMode(1);
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    // Armed weapons 3 and 4 override whichever arrayIdx was chosen above.
                    if (armedWeapon == 3) {
                        arrayIdx = 30;
                    } else if (armedWeapon == 4) {
                        arrayIdx = 29;
                    }

                    // Mode 15 costs one stats[6] and starts a 9-frame flash.
                    if (arrayIdx == 15) {
                        stats[6]--;
                        flashTimer = 9;
                    }

                    startMode(arrayIdx);
                    arrayIdx = -1;

                    flags[19] = true;

                    setScreenMode(256);

                    playSound(1);
                }
            }
        } else if (screenMode == 256) {
            finishTurn();
        } else if (screenMode == 512) {
            refreshView(true, true, true);

            int i6 = 1;

            // comboLevel up to 3 reads savedValues[0], exactly 4 reads [1], and 5 or more reads
            // [2].
            if(comboLevel <= 3) {
                i6 = 0;
            } else if(comboLevel >= 5) {
                i6 = 2;
            }
            bonus = savedValues[i6];
        } else if (screenMode == 2) {
            updateJumpAction();
        } else if (screenMode == 32) {
            refreshView(true, true, true);
        } else if (screenMode == 64) {
            updateTarget();
        } else if (screenMode == 128) {
            updateScroll();
        } else if ((screenMode & 3072) != 0) {
            refreshView(false, true, true);
            // refreshView may have switched to mode 1, so scoring is skipped in that case.
            if(screenMode != 1) {
                if (tick - lastFireTime > 6 || flags[26]) {
                    scoreRound();
                    setScreenMode(32);
                    setState(0, true, false, false, 0);
                }
                stats[2] += 96;
            }
        } else if (screenMode == 8192) {
            refreshView(false, true, true);
            // status is false only when there is no ground tile and flags[26] is clear.
            boolean status = !(groundTile == -1 && !flags[26]);
            if (activeSlot == 0 && !status) {
                setState(5, true, true, false, 0);
            }

            if(status) {
                refreshView(true, true, true);
            }

            if(screenMode != 1) {
                int i6 = camera.maxY;
                if(i6 < 0)
                    i6 = 0;

                if(jumpTimer >= 4 && jumpTimer < 9) {
                    // Over jumpTimer 4..8 this gives 0, 64, 128, 192, 256: an 8.8 fraction that
                    // moves the camera from exitIndex to 12544.
                    int i7 = ((jumpTimer - 4) << 8) / 4;
                    if(exitIndex >= 0 && exitIndex < 12544) {
                        int i9 = lerp(exitIndex, 12544, i7);
                        camera.moveTo(cameraX, i9, i6, false);
                    } else {
                        camera.moveTo(cameraX, 12544, i6, false);
                    }
                }

                if(!status && camera.progress < 12544) {
                    camera.moveTo(cameraX, 12544, i6, false);
                }

                if(jumpTimer >= 13) {
                    setScreenMode(32);
                }
            }
        } else if (screenMode == 16384) {
            // This is 1764 per frame. Once progress can no longer drop by a full step, the camera
            // goes to 0 and the mode ends.
            int i6 = ((25088 * 18   ) >> 8   );
            int i7 = 0;
            int i8 = camera.progress;

            if(i8 - i6 >= 0) {
                i7 = i8 - i6;
            } else {
                setScreenMode(32);
            }
            camera.moveTo(cameraX, i7, 0, false);
            refreshView(false, true, false);
            scoreRound();
        } else if (screenMode == 32768) {
            if (comboLevel < 13) {
                if(colorSel != 43) {
                    startMode(43);
                }

                // comboLevel 0..12 moves from 5120 to 15356 in steps of 853. From 13 on, X holds
                // at 15360, and the mode ends at 18.
                int left = 5120 + (comboLevel * 853   );
                camera.moveTo(left, 0, 0, false);
                cameraX = left;
            } else {
                if(comboLevel < 18) {
                    cameraX = 15360;
                } else {
                    cameraX = 15360;
                    setScreenMode(32);
                }
            }
        } else if (screenMode == 4096) {
            playTurn();
        } else if (screenMode == 65536) {
            startMode(44);

            if(camera.progress > 0) {
                // Integer division shrinks progress by half, or to an eighth in fastMode, every
                // frame, so it always reaches 0.
                camera.moveTo(cameraX, camera.progress / (fastMode ? 8: 2), 0, false);
            } else {
                // The deathStage == 0 guard makes this run only once. Stage 4 or 3 depends on
                // flags[10], and tick restarts for the next stage.
                if(flags[21] && deathStage == 0) {
                    exitRequested = true;
                    if(flags[10]) {
                        deathStage = 4;
                    } else {
                        deathStage = 3;
                    }
                    tick = 0L;
                }
            }
        }
        updateFlags();
        if(busy) {

            int i6;
            int x = cameraX;
            int y = cameraY;
            bounceFrames = 1;

            // Step ahead up to three frames to find how soon the hero reaches the ground.
            for(i6 = 1; i6 <= 3; i6++) {
                // The offset is subtracted again before the ground test, so every pass, including
                // the one that breaks, leaves frameCount as it found it.
                frameCount += 18 * i6;
                int i7 = clamp(camera.getTarget() - x, 0, 1280);
                x += i7;
                int i8 = clamp(hero.getTarget() - y, -2560, 2560);
                y += i8;
                frameCount -= 18 * i6;

                if(y >= computeValue(x, accum)) {
                    i6 = -1;
                    break;
                }
                bounceFrames++;
            }

            // The look-ahead result is kept only when the hero lands within three frames and the
            // mode is 4 or 8; otherwise -1 marks no pending landing.
            if (i6 != -1 || !(screenMode == 4 || screenMode == 8)) {
                bounceFrames = -1;
            }
        } else {
            bounceFrames = -1;
        }

        if (!busy) {
            lastAct = -1;
        }
        checkGoal();
        comboLevel++;
        return;
    }

    public static boolean findHitEntity(int player_x, int player_y, int i3, boolean check_hit) {
        int clearance = 240;

        activeFont = dialogSprite;

        if(check_hit) {
            multiplier = 1;
        }

        hitEntity = -1;

        // decodeSprite is called before layer, bossPhase, anchorX and currentIndex are read for
        // this entity.
        for(short i = 0; i < byteByTitle1; i++) {
            short entityId = entityIds[i];
            decodeSprite(entityId);
            int i4 = i3;

            boolean flag = i4 == jumpHeights[layer];

            // Such entities can also be matched through the two layers below their own.
            if((bossPhase & 1) != 0) {

                int layerOffset;
                for(layerOffset = 1; layerOffset <= 2; layerOffset++) {
                    int prevLayer = layer - layerOffset;

                    if(prevLayer > 0) {
                        if(layerOffset == 2) clearance = 15;
                        boolean bool =  activeFont.getFrame(currentIndex, 0, 3840, 0) != null;

                        if(bool && i4 == jumpHeights[prevLayer]) {
                            clearance = 3840;
                            flag = true;
                            break;
                        }
                    }
                }
            }

            if(flag) {

                int baseX = anchorX;
                byte index = currentIndex;

                // A span hit is recorded but the scan goes on, so a later span hit replaces it and
                // a pixel hit returns at once. hitEntity != -1 at the end still reports success.
                if(bossPhase == 2) {
                    // The span runs 13 + frame length + 4 columns from anchorX. With length 10 and
                    // anchorX 100, player tiles 100..126 match.
                    int playerTileX = (cameraX >> 8) + 13;
                    int i5 = spriteFrames[index].length + 13   ;
                    int endX = i5 + 4;

                    if(playerTileX >= baseX && playerTileX < baseX + endX) {
                        hitEntity = i;
                        continue;
                    }
                } else if((bossPhase & 16) != 0 && (!flags[36] || (bossPhase & 64) == 0)) {

                    int drawX = baseX;
                    short tileCode = cellState[entityId];

                    // The multiplier == 1 test means only the first overlapping entity can change
                    // the multiplier, unless its table value is itself 1.
                    if(check_hit && multiplier == 1) {
                        int player_px = cameraX >> 8;

                        activeFont.load(currentIndex);
                        activeFont.measure();

                        int w = activeFont.width;

                        // The player counts as over the entity within 20 pixels on either side of
                        // its measured width.
                        int x0 = baseX - 20;
                        int x3 = baseX + w;
                        x3 += 20;

                        if(player_px >= x0 && player_px < x3) {
                            if(busy || screenMode == 128) {
                                multiplier = blockTables[4][currentIndex];
                            } else {
                                multiplier = 1;
                            }
                        }
                    }

                    // At most 8 frames are tested, and the first null frame ends the scan.
                    for(int k = 0; k < 8; k++) {
                        byte[] array = activeFont.getFrame(index, 0, clearance, k);

                        if(array != null) {
                            boolean hit = boundsOverlap(buttons, player_x >> 8, (player_y >> 8) + chosen, array, drawX, tileCode);
                            if(hit) {
                                hitEntity = i;
                                return true;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        if(hitEntity != -1) {
            return true;
        }
        return false;
    }

    public static void resolveMovement(boolean alt) {
        flags[35] = false;
        if(screenMode == 4096) {
            return;
        }

        groundTile = -1;
        alive2 = false;
        int i3 = accum;

        // With alt, activeSlot replaces accum as the height matched against entity layers.
        if(alt) {
            i3 = activeSlot;
        }

        if(findHitEntity(cameraX, cameraY, i3, true)) {
            decodeSprite(entityIds[hitEntity]);

            if(bossPhase == 2) {
                if(alt) return;
                // Columns 0..12 and 13..16 of the span give no ground. After that a positive byte
                // is a height in whole units: 3 gives groundTile 768, and zero or less gives
                // ground at 0.
                int bx = (cameraX >> 8  ) + 13 - anchorX;
                int by = spriteFrames[currentIndex].length;
                int by1 = by + 13 + 4   ;
                byte[] byteArr = spriteFrames[currentIndex];
                if(bx >= 0 && bx < by1) {
                    groundTile = -1;
                    if(bx < 13) {
                        groundTile = -1;
                    } else {
                        bx -= 13;
                        if(bx < 4) {
                            groundTile = -1;
                        } else if(bx < by) {
                            byte byte0 = byteArr[bx];
                            if(byte0 > 0) {
                                groundTile = (byte0   << 8   );
                                alive2 = true;
                            } else {
                                groundTile = 0;
                            }
                        } else {
                            groundTile = -1;
                        }
                    }
                }
                return;
            }

            // Modes 64 and 128 take the collision without changing mode.
            if((screenMode & 192) != 0) {
                return;
            }

            boolean canJump = true;

            if((bossPhase & 64) != 0) {
                flags[35] = true;
                if(activeSlot == 0) {
                    return;
                }
                canJump = false;
            } else if((bossPhase & 4) != 0 && jumpHeights[layer] == i3) {
                canJump = !busy;
            }

            // Mode 1 is chosen when busy or already in mode 256, and mode 4096 otherwise.
            if(canJump && flags[19] && (alt || activeSlot == 0 || busy)) {
                if(!busy && screenMode != 256) {
                    setScreenMode(4096);
                } else {
                    setScreenMode(1);
                }
            }
        }
        return;
    }

    public static void fillScreen(int mColor) {
        graphics.setColor(mColor);
        resetClip();
        // The fill and clip cover a fixed 128x160 area.
        graphics.fillRect(0, 0, 128, 160);
    }

    public static void resetClip() {
        graphics.setClip(0, 0, 128, 160);
    }

    public static void drawNumber(int nX, int nY, int value) {
        Sprite font = fgSprite;
        boolean alt = textAlign == 2;

        Sprite.renderTarget = graphics;

        if(alt) {
            font = bgSprite;
        }

        if(value == 0) {
            // Zero is drawn explicitly because the digit loop below never runs for it. Negative
            // values draw nothing.
            font.drawFrame(alt != false ? 0 : 26, 0, nX - 5, nY, false);
            return;
        }

        int mValue = value;
        // Digits are drawn right to left, 5 pixels each, ending at nX. With 42 and nX 50, '2' is
        // at 45 and '4' is at 40. Digit frames start at 0 in bgSprite and at 26 in fgSprite.
        if(mValue > 0) do {
            nX -= 5;
            font.drawFrame(alt != false ? ((mValue  ) % 10) : 26 + ((mValue   ) % 10), 0, nX, nY, false);
            mValue /= 10;
        } while(mValue > 0);
        return;
    }

    public static void drawCenteredText(int mX, int mY, String text, boolean noWait) {
        // The first call only measures. noWait is passed in the kerning slot in both calls, so the
        // measured and drawn widths agree.
        drawText(mX - (drawText(0, mY, text, true, false, noWait) >> 1), mY, text, false, false, noWait);
        return;
    }

    public static int drawText(int mX, int nY, String text, boolean calcOnly, boolean noWait, boolean noSet22) {
        int curx = mX;
        String mText = text.toUpperCase();
        activeFont = fgSprite;

        if(mText != null && !mText.equals("")) {
            if(!calcOnly) {
                Sprite.renderTarget = graphics;
            }
            int mLen = mText.length();
            int mIndex2 = 0;

            for (int mI = 0; mI < mLen; mI++) {
                char mChar = mText.charAt(mI);

                // Only the low byte is used, so characters above 255 map onto Latin-1 codes.
                mIndex2 = mChar & 0xff;
                if (mIndex2 == 32) {
                    curx += 4;
                } else {
                    // Map the character to its glyph index in the font.
                    if (mIndex2 >= 65 && mIndex2 <= 90) {
                        mIndex2 -= 65;
                    } else if (mIndex2 >= 48 && mIndex2 <= 57) {
                        mIndex2 = 26 + (mIndex2 - 48);
                    } else if (mIndex2 >= 38 && mIndex2 <= 47) {
                        mIndex2 = 43 + (mIndex2 - 38);
                    } else if (mIndex2 == 36) {
                        mIndex2 = 42;
                    } else if (mIndex2 == 35) {
                        mIndex2 = 41;
                    } else if (mIndex2 == 33) {
                        mIndex2 = 40;
                    } else if (mIndex2 == 64) {
                        mIndex2 = 39;
                    } else if (mIndex2 == 63) {
                        mIndex2 = 38;
                    } else if (mIndex2 == 61) {
                        mIndex2 = 37;
                    } else if (mIndex2 == 58) {
                        mIndex2 = 36;
                    } else if (mIndex2 == 169) {
                        mIndex2 = 53;
                    } else if (mIndex2 == 161) {
                        mIndex2 = 54;
                    } else if (mIndex2 == 191) {
                        mIndex2 = 55;
                    } else if (mIndex2 == 196 || mIndex2 == 228) {
                        mIndex2 = 56;
                    } else if (mIndex2 == 193 || mIndex2 == 225) {
                        mIndex2 = 57;
                    } else if (mIndex2 == 192 || mIndex2 == 224) {
                        mIndex2 = 58;
                    } else if (mIndex2 == 194 || mIndex2 == 226) {
                        mIndex2 = 59;
                    } else if (mIndex2 == 197 || mIndex2 == 229) {
                        mIndex2 = 60;
                    } else if (mIndex2 == 223) {
                        mIndex2 = 61;
                    } else if (mIndex2 == 231 || mIndex2 == 199) {
                        mIndex2 = 62;
                    } else if (mIndex2 == 201 || mIndex2 == 233) {
                        mIndex2 = 63;
                    } else if (mIndex2 == 200 || mIndex2 == 232) {
                        mIndex2 = 64;
                    } else if (mIndex2 == 202 || mIndex2 == 234) {
                        mIndex2 = 65;
                    } else if (mIndex2 == 204 || mIndex2 == 236) {
                        mIndex2 = 66;
                    } else if (mIndex2 == 206 || mIndex2 == 238) {
                        mIndex2 = 67;
                    } else if (mIndex2 == 205 || mIndex2 == 237) {
                        mIndex2 = 68;
                    } else if (mIndex2 == 209 || mIndex2 == 241) {
                        mIndex2 = 69;
                    } else if (mIndex2 == 214 || mIndex2 == 246) {
                        mIndex2 = 70;
                    } else if (mIndex2 == 211 || mIndex2 == 243) {
                        mIndex2 = 71;
                    } else if (mIndex2 == 210 || mIndex2 == 242) {
                        mIndex2 = 72;
                    } else if (mIndex2 == 212 || mIndex2 == 244) {
                        mIndex2 = 73;
                    } else if (mIndex2 == 213 || mIndex2 == 245) {
                        mIndex2 = 74;
                    } else if (mIndex2 == 220 || mIndex2 == 252) {
                        mIndex2 = 75;
                    }  else if (mIndex2 == 218 || mIndex2 == 250) {
                        mIndex2 = 76;
                    }  else if (mIndex2 == 217 || mIndex2 == 249) {
                        mIndex2 = 77;
                    }  else if (mIndex2 == 219 || mIndex2 == 251) {
                        mIndex2 = 78;
                    }
                    activeFont.setFrame(mIndex2, 0);
                    activeFont.measure();

                    if (!calcOnly) {
                        activeFont.draw(curx, nY, noWait, true);
                    }
                    curx += activeFont.width;

                    if(noSet22) {
                        curx -= 1;
                    }
                }
            }
        }
        if(!calcOnly) {
            return 0;
        }
        // Only measuring returns a width. Drawing always returns 0.
        return (curx - mX) + (noSet22 ? 2 : 0);
    }

    public static void saveProgress(boolean lockCursor) {
        int m_Key = 3;
        int mIndex = findIndexByCode(currentSlot);
        int m_Key2 = dataPad[3];

        int mAlt = readWord(currentSlot);

        if (lockCursor) {
            if(roundScore > mAlt) {

                if (roundScore < 0) {
                    roundScore = 0;
                }
                if (roundScore > 0xffff) {
                    roundScore = 0xffff;
                }

                // The best score is stored big-endian in two bytes, clamped to 0..65535. For
                // example, 1000 becomes 0x03, 0xE8. It is written only when lockCursor is set and
                // beats the stored value.
                cacheBuf[mIndex * 2] = (byte) ((roundScore & 0xff00) >> 8   );
                cacheBuf[(mIndex * 2) + 1] = (byte) (roundScore & 0x000000ff);
            }
        }

        // This path returns early: -4 marks a new best and -5 marks no new best.
        if(flags[10]) {
            if(lockCursor) pendingAction = -5;

            grounded = 0;

            if(roundScore > mAlt) {
                grounded = 1;
                if(lockCursor) {
                    pendingAction = -4;
                }
            }
            if(lockCursor) {
                flags[16] = false;
                saveRecords(true);
            }

            return;
        }

        if(flags[16] || isReachable(exitCode, ammoMax[m_Key2])) {
            if(lockCursor) {
                m_Key = 1;
                // Each dataPad[3] group takes 18 bytes of saveData. Bit 0 of the entry is set.
                saveData[mIndex + (m_Key2 * 18  )] |= 1;
            }
            grounded = 1;
        } else {
            grounded = 0;
        }

        // Without lockCursor nothing is written; only grounded is updated.
        if(lockCursor) {
            flags[16] = false;
            saveRecords(true);
            pendingAction = animTable[m_Key];
        }
    }

    public static void vibrate(byte value) {
        // Vibration happens only when dataPad[1] is 0, and always lasts 500 ms.
        if(dataPad[1] == 0) {
            System.out.println("Vibrate...");
            cMIDlet.display.vibrate(500);
        }
    }
}
