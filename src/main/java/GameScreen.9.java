import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
	public static boolean[] flags = new boolean[56];
	public static Graphics graphics;
	public static int frameCount = 0;
	public static long animTimer2;
	public static int nextScreen = -1;
	public static int status;
	public static Random random;
	public static boolean fastMode;
	public static int viewWidth;
	public static int clipY;
	public static int textAlign = 0;
	public static Image mainImage;
	public static Image[] images = new Image[3];
	public static long timeStamp;
	public static byte phase = 0;
	public static byte selection = -1;
	public static boolean[] options = new boolean[19];
	public static byte[] buffer = null;
	public static byte coinCount = 0;
	public static short[] levelData;
	public static byte[] slots = new byte[36];
	public static boolean actionRequested;
	public static byte currentSound;
	public static int[] counters = new int[5];
	public static Graphics backBuffer;
	public static int level;
	public static int focusIndex = -1;
	public static int cursorPos = -1;
	public static Image[] sprites;
	public static byte[] requirements;
	public static byte[] slotStates;
	public static byte[][] actionTable;
	public static byte[] routeData;
	public static int mapWidth;
	public static int[] values;
	public static int screenParam;
	public static int[] bufP;
	public static byte[] flagData;
	public static short[] slotValues;
	public static int bonusCount;
	public static byte[] menuData;
	public static short[] statusValues;
	public static byte[] activeSprites;
	public static byte activeCount;
	public static byte ammoCount;
	public static byte blockedFlag;
	public static int animFrameCount;
	public static short[][] animFrames;
	public static short[] ammoMax = new short[3];
	public static boolean scrolling;
	public static byte statusId;
	public static byte cueTimer;
	public static short[] targets;
	public static byte ammoNeeded;
	public static int ammoIndex;
	public static int iconCount;
	public static int cellIndex;
	public static int goalCount = 0;
	public static byte footing;
	public static Animation cardView;
	public static byte turnPhase;
	public static int frameIndex;
	public static Motion camera;
	public static Motion hero;
	public static int cameraX;
	public static int cameraY;
	public static int checkpointX = -1;
	public static int scrollIndex = -1;
	public static int anchorY;
	public static byte currentState;
	public static int bonus = 0;
	public static int accum;
	public static int activeSlot = 0;
	public static int chainCount = 0;
	public static final byte[] inputBytes = new byte[16];
	public static int screenMode;
	public static byte chosen;
	public static int hitCount;
	public static int armedWeapon;
	public static int effectDuration;
	public static int[] effectColors;
	public static int comboLevel;
	public static byte hitUnit;
	public static int routeCounter;
	public static int bonusIndex;
	public static int[] savedValues;
	public static byte bannerPos;
	public static int lastPos;
	public static int fadeTimer;
	public static int stepCount;
	public static byte arrayIdx;
	public static long lastFireTime;
	public static byte[] hand;
	public static int progress;
	public static int recoilX;
	public static byte fireDir;
	public static int deathStage;
	public static byte wipeMode;
	public static int[] stats;
	public static int flashTimer;
	public static boolean exitRequested;
	public static int messageState;
	public static byte[] levelInfo;
	public static byte[] recoilAmounts;
	public static int activeSprite;
	public static boolean dimmed;
	public static byte fadeStep;
	public static boolean alive2;
	public static int lastAct;
	public static int lastMove;
	public static int lastDraw;
	public static int lastFrameTick;
	public static byte animStep;
	public static long pendingTime;
	public static byte goalStage;
	public static byte grounded;
	public static byte activeEntity;
	public static byte[] flagModifiers;
	public static byte[] actionFlags;
	public static byte[] modifierTable;
	public static byte cancelTarget;
	public static int lastActionTick;
	public static int actionParam2;
	public static Stack actionStack;
	public static boolean busy;

	// records the current position and active sprite, then draws the black bars
	public static void updateIntro() {
		if (deathStage == 1) {
			playSound(3);
			activeSprite = -1;
			if (coinCount < 8) {
				// Each record is five shorts: frame, accum, whole-unit camera X and Y, and the
				// sprite index. Eight records need 40 entries.
				int idx = coinCount * 5;
				if (idx + 3 < levelData.length) {
					levelData[idx + 0] = (short)cardView.frame;
					levelData[idx + 1] = (short)accum;
					levelData[idx + 2] = (short)(cameraX >> 8);
					levelData[idx + 3] = (short)(cameraY >> 8);
					byte target = 0;
					// With no active sprites, slot 0 is read instead of the last one.
					if (activeCount >= 1) {
						target = activeSprites[activeCount - 1];
					} else {
						target = activeSprites[0];
					}
					// store active sprite
					if (target != -1) {
						int k = 0;
						
						// The scan stops at k == target, so the index is stored only when target
						// is from 0 to bonusCount - 1.
						while (k < bonusCount && target != k) {
							k++;
						}
						
						if (k < bonusCount) {
							activeSprite = target;
							levelData[idx + 4] = (short)(byte)k;
						}
					}
					
					coinCount++;
				}
			}
		}
		
		if (deathStage == 0) {
			flags[4] = false;
			
			graphics.setClip(
				viewWidth / 2, 
				clipY, 
				128, 
				136
			);
			graphics.setColor(0x000000);
			
			// Bars 22 pixels high cover the top from clipY and the bottom from 138 to 160.
			graphics.fillRect(0, clipY, 128, 22);
			graphics.fillRect(0, 160 - 22, 128, 22);
		}
		
		// Stages 0 to 5 each run for one call. Once the counter passes 5 it becomes -1, which the
		// increment below leaves alone, so the sequence stays stopped until deathStage is set
		// again.
		if (deathStage > 5) {
			deathStage = -1;
			wipeMode = 0;
		}
		
		if (deathStage != -1) {
			deathStage++;
		}
	}

	// fade in from black or out to black
	public static boolean updateFade(int mode) {
		if (mode == 1) {
			setScreen(1, 32);
			fadeStep = 1;
			dimmed = true;
			wipeMode = 3;
		} else if (mode == 2) {
			fadeStep = 1;
			dimmed = false;
			wipeMode = 3;
		} else if (mode == 4) {
			// Mode 4 only queries the fade: true while fadeStep is 0 to 3.
			if (fadeStep >= 0 && fadeStep < 4) {
				return true;
			} else {
				return false;
			}
		}
		
		if (wipeMode == 3) {
			if (fadeStep < 0) {
				return false;
			}
			// Past step 4 the wipe stops, the step is held at 4 and screen 8 is entered.
			if (fadeStep > 4) {
				wipeMode = 0;
				fadeStep = 4;
				setScreen(8, 0);
			}
			
			// 16320 >> 8 is 63.75 per step, so fadeStep 1 to 4 gives alpha 63, 127, 191, 255.
			// Fading in inverts this, and alpha 0 at step 4 ends it by returning false.
			int alpha = (16320 * fadeStep) >> 8;
			
			if (!dimmed) {
				alpha = 255 - alpha;
			}
			
			if (alpha == 0 && !dimmed) {
				return false;
			}
			
			fadeStep++;
		}
		
		return true;
	}

	public static void updateScrolling() {
		if (screenMode == 64 || screenMode == 2) {
			return;
		}

		if (screenMode == 128 && comboLevel <= 3) {
			return;
		}
		
		updateFlags();
		
		if (screenMode == 256) {
			if (frameIndex >= cardView.getFrameCount() - 2 && armedWeapon == 0) {
				armedWeapon = 5;
				effectDuration = 32;
			}
			
			return;
		}

		if (!busy || flags[27] == true) {
			if (camera.delta == 0) {
				return;
			}
			
			int limit = savedValues[0];
			if (bonus >= limit) {
				bonus = limit;
			}
			
			if (hitCount > 0 || alive2 || currentState == 2) {
				// Ratio is the speed relative to 12544, scaled to 256 and capped at 255. For
				// example, velocity 6272 gives ratio 128, which squares and shifts to 64, so step
				// -5359 lowers bonus by 1340.
				int ratio = (camera.velocity << 8) / 12544;
				if (ratio > 255) {
					ratio = 255;
				}
				
				int step = -5359;
				if (fastMode || (hitCount <= 0 && !alive2)) {
					step = -9378;
				}
				
				bonus += (step * ((ratio * ratio) >> 8)) >> 8;
			} else if ((screenMode & 0x90) != 0 || flags[27]) {
				bonus = limit;
			}
			
			if (flags[28]) {
				addTile(0);
			}
			
			lastAct = screenMode;
			
			setScreenMode(2);
			
			// centrar cámara horizontalmente
			if (camera.velocity < 12544) {
				camera.set(cameraX, 12544, camera.acceleration, false);
			}
			// mover cámara verticalmente en el mapa
			hero.set(cameraY, bonus, 63 * 512, true);
			hero.offset -= 0;
			
			bannerPos = 0;
			lastPos = anchorY;
			return;
		}
	}

	public static void updateJumpAction() {
		if (comboLevel == 0) {
			playSound(0);
		}
		
		int opt = 2;
		if (flags[28]) {
			chosen = 0;
		} else {
			chosen = -10;
		}
		
		// With non-negative velocity the jump is handed to action 4 and no state is set.
		if (hero.velocity >= 0) {
			requestAction(4);
			chosen = -10;
			return;
		}
		
		int mode = 8;
		int unused = 0;
		
		if (flags[28]) {
			mode = 11;
		}
		
		if (activeEntity == 0) {
			
			int result;
			if (canPerform(1)) {
				chosen = -10;
				result = 5;
			} else {
				if (hero.delta == -10719) {
					opt = 0;
				}
				
				if (comboLevel <= opt) {
					result = 3;
				} else {
					result = 4;
				}
			}
			
			setState(mode, false, false, true, result);
		}
	}

	public static void startJump() {
		if (camera.delta == 0) {
			return;
		}
		
		updateSelection(1);
		setScreenMode(512);
	}

	public static void applySlope() {
		int slope;
		
		// The bufP table is used only with flag 25, mode bit 0x80 and hitUnit from 1 to
		// bufP.length - 1. Otherwise the slope comes from currentState.
		if (!flags[25] || (screenMode & 0x80) == 0 || hitUnit <= 0 || hitUnit >= bufP.length) {
			if (currentState == 5) {
				slope = 2142;
			} else if (currentState == 4) {
				slope = -4 * 672;
			} else if (currentState == 6) {
				slope = -252;
			} else if (fastMode && currentState == 3) {
				slope = 17 * 504;
				if (screenMode == 8192) {
					setScreenMode(32);
				}
			} else {
				slope = 0;
			}
		} else {
			slope = bufP[hitUnit];
		}
		
		camera.set(cameraX, camera.velocity, slope, false);
	}

	public static void updateRoute() {
		scrolling = false;
		flags[24] = false;
		if (lastMove == -1) {
			flags[34] = false;
			short col = (short)(cameraX >> 8);
			
			for (int i = 0; i < animFrameCount; i++) {
				short[] range = animFrames[i];
				// Positions carry 8 fractional bits. The whole-unit column is matched against each
				// range, and the chosen range's target is shifted back up.
				if (range[0] <= col && col <= range[1]) {
					lastMove = range[2] << 8;
					break;
				}
			}
			
			if (activeSlot != 0) {
				syncView(true, false);
			}
			
			// When no range matched, the first range is used if the column lies left of it,
			// otherwise the last one. This needs animFrameCount of at least 1.
			if (lastMove == -1) {
				short[] edge;
				if (col < animFrames[0][0]) {
					edge = animFrames[0];
				} else {
					edge = animFrames[animFrameCount - 1];
				}
				lastMove = edge[2] << 8;
			}
			
			lastFrameTick = frameCount;
			animStep = 0;
			lastDraw = computeValue(lastMove, 6);
			if (camera.velocity == 0 && !busy) {
				startMode(15);
				return;
			}
			
			startMode(16);
			return;
		}
		
		int elapsed = frameCount - lastFrameTick;

		// A negative gap, as when frameCount has wrapped, is treated as 256 so the section change
		// goes ahead instead of waiting.
		if (elapsed < 0) {
			elapsed = 256;
		}
		
		if (elapsed < 256) {
			computeActionCosts();
			int startPos = computeStartPos();
			if (startPos == -1) {
				camera.set(cameraX, 0, 0, false);
			}
			setTargetPos(startPos, cameraX);
			
			if (turnPhase != 15 && camera.delta > 0) {
				cameraX += 1024;
			}
			
			if (anchorY != -1 && cameraY < anchorY) {
				// Rises 24 whole units per call and never overshoots anchorY.
				cameraY += 24 * 256;
				if (cameraY > anchorY) {
					cameraY = anchorY;
				}
			} else if (frameIndex >= 5 && flags[33] && camera.delta > 0) {
				if (turnPhase != 15 && frameIndex <= 9) {
					scrolling = true;
					cueTimer = 3;
				}
				
				if (frameIndex == 5) {					
					effectColors[1] = 0;
					effectColors[6] = 0xff0000;
					effectColors[7] = 144 * 64;
					
					spawnLines(cameraX, cameraY, 280 * 64, 480 * -64, 180 * 64, 16);
				}
			}
			
			flags[24] = turnPhase == 15 && frameIndex <= 2;
		} else if (animStep == 0) {
			if (lastMove > cameraX) {
				nextScreen = 10;
				counters[0] = cameraX;
				counters[1] = lastMove;
				counters[2] = -1;
				counters[3] = 0;
				counters[4] = 2;
				exitRequested = true;
			} else {
				updateFade(1);
			}
			
			animStep = 1;
			effectColors[0] = 0;
		} else {
			if (animStep == 1) {
				selectSlot(6);
				startMode(0);
				cursorPos = -1;
				focusIndex = -1;
				int dir = lastMove > cameraX ? 1 : 0;			
				
				// move to central point of next section
				cameraX = lastMove;
				cameraY = lastDraw;
				anchorY = lastDraw;
				camera.set(lastMove, 0, 0, false);
				hero.set(lastDraw, 0, 0, true);
				
				lastMove = -1;
				hitCount = -1;
				setActiveSlot(0);
				chainCount = 0;
				bonusIndex = -1;
				flags[29] = false;
				ammoIndex = -1;
				iconCount = -1;
				cellIndex = -1;
				
				updateMenuState();
				setScreenMode(32);
				computeActionCosts();
				
				if (dir == 0) {
					updateCamera(true, true);
				}
				
				fadeTimer = 30;
			}
		}
	}

	public static void finishTurn() {
		if (comboLevel == 2) {
			scoreRound();
		}
		
		bonus = 0;
		
		if (activeSlot != 0) {
			advanceTurn();
		}
		
		refreshView(false, true, true);
		
		if (screenMode == 1) {
			return;
		}
		
		if (arrayIdx != -1 && turnPhase != arrayIdx) {
			startMode(arrayIdx);
		}
		
		// arrayIdx is a one-shot pending mode, cleared whether or not it was applied.
		arrayIdx = -1;
		
		if (flags[21]) {
			if (flags[32] && !fastMode && camera.velocity != 12544) {
				camera.set(cameraX, 12544, 0, false);
			}
			
			flags[32] = false;
			setScreenMode(32);
		}
	}
	
	public static void handleInput(int key) {
		if (flags[26] == true) {
			return;
		}
		
		if (camera.velocity == 0) {
			return;
		}
		
		int duration = 30;
		if (key == 0x800) {
			duration = 29;
		}
		
		if (key == screenMode) {
			int unusedA = 2;
			
			// a second press within two ticks counts as a double press
			long diff = (animTimer2 - lastFireTime);
			// lastFireTime of -1 means no earlier press. The gap is cast to int, so a negative gap
			// (a reset timer) or one over two ticks restarts the window rather than counting as a
			// double press.
			if ((lastFireTime == -1) || (((int)diff) < 0) || (((int)diff) > 2)) {
				lastFireTime = animTimer2;
				return;
			}
			
			if (key == 0x400) {
				setScreenMode(1);
				resetRound();
			} else if (key == 0x800) {
				handleKeyAction(-1);
				scoreRound();
			}
			
			resetRound();
			lastFireTime = -1;
			return;
		}
		
		if (activeSlot != 0) {
			return;
		}
		
		int pressed = 0;
		
		// Only modes with a bit of 0x2120 set, outside phase 15, start a move. Mode 4 instead arms
		// weapon 3 for key 1024 and weapon 4 for other keys.
		if ((screenMode & 0x2120) != 0) {
			if (turnPhase != 15) {
				pressed = 1;
			}
		} else {
			if (screenMode == 0x04 && armedWeapon == 0) {
				if (key == 1024) {
					armedWeapon = 3;
				} else {
					armedWeapon = 4;
				}
				
				effectDuration = 1 << 8;
			}
		}
		
		if (pressed == 0) {
			return;
		}
		
		activeEntity = 0;
		lastFireTime = animTimer2;
		
		// set screen mode (horizontal move)
		setScreenMode(key);
		
		if (!fastMode && camera.velocity != 12544) {
			camera.set(cameraX, 12544, camera.acceleration, false);
		}
		
		// set hero action
		setState(duration, true, true, false, 0);
		
		if (key == 0x400) {
			addTile(20);
		} else {
			showStatus(0);
			addTile(19);
		}
		
		bonus = savedValues[0];
	}	

	// update player/game state
	public static void refreshView(boolean clearFlag, boolean resetFlag, boolean checkFlag) {
		updateFlags();
		
		if (activeSlot == 0) {
			updateMode();
			if (checkFlag) {
				applySlope();
			}
			
			if (clearFlag) {
				int stateA = 0;
				int stateB = 0;
				
				if (screenMode == 512) {
					if (flags[28]) {
						stateA = 11;
					} else {
						stateA = 8;
					}
					if (comboLevel >= 5) {
						stateB = 2;
					}
				}
				
				if (currentState == 2 || currentState == 3) {
					if (flags[28]) {
						stateA = 8;
					}
					
					stateA += currentState - 1;
					stateB = 0;
				}
				
				if (stateA >= 0) {
					setState(stateA, false, false, false, stateB);
				}
			}
		}
		
		if (resetFlag) {
			flags[25] = false;
			
			// Falls back to the checkpoint when there is no anchor, or after more than 8 steps
			// unless in state 4.
			if (anchorY == -1 || (stepCount > 8 && currentState != 4)) {
				setScreenMode(1);
				// Rounds the checkpoint down to a multiple of 10, so 1234 becomes 1230.
				camera.set(checkpointX / 10 * 10, 0, 0, false);	
				cameraX = camera.getPos();
				setTargetPos(cameraY, cameraY);
				return;
			}
			
			cameraY = anchorY;
			setTargetPos(cameraY, anchorY);
			
		    if ((screenMode & 0x11c) == 0) {
				flags[33] = false;
			}
		    
			if (camera.velocity > 12544 && !fastMode) {
				camera.set(cameraX, 12544, camera.acceleration, false);
			}
			
			hero.set(cameraY, 0, 0, true);
			if (currentState == 4 && flags[19] == true && screenMode != 1) {
				currentState = 1;
				setScreenMode(1);
			}
			
			if (currentState == 5) {
				currentState = 1;
				// The stat drops once. Further drops wait until more than 65 ticks have passed and
				// pendingTime returns to -1.
				if (pendingTime == -1) {
					stats[6]--;
					flashTimer = 9;
					pendingTime = animTimer2;
				} else if (((int)(animTimer2 - pendingTime)) > 65) {
					pendingTime = -1;
				}
			} else {
				pendingTime = -1;
			}
		}
	}

	// slides the message in from the top and draws it centered
	public static void drawMessage() {
		String msg = getString(394);
		
		int flag = !isReachable(ammoNeeded, ammoMax[levelInfo[3]]) && !flags[16] ? 0 : 1;
		if (flag != 0) {
			msg = getString(393);
		}
		
		int y = clipY + 45;
		if (animTimer2 < 6) {
			int t = (int) ((animTimer2 << 8) / 5);
			
			// At animTimer2 0 to 5, t runs 0 to 256 and the weight (t>>4)^2 runs 0 to 256.
			// animTimer2 2 gives t 102 and weight 36, so the slide eases in.
			y = lerp(clipY, y, ((t >> 4) * (t >> 4))); // t^2
		}
		
		// The cue plays only on the first tick of the message.
		if (animTimer2 == 0) {
			if (flag != 0) {
				playSound(11);
			} else {
				playSound(10);
			}
		}
		
		graphics.setClip(
			viewWidth / 2, 
			clipY, 
			128, 
			136
		);
		
		textAlign = 0;
		
		drawCenteredText(64, y, msg, false);
	}

	public static boolean isReachable(int ammo, int required) {
		return ammoCount >= ammo && progress >= required && blockedFlag == 0;
	}

	public static void checkGoal() {
		if (screenMode == 1) {
			return;
		}
		
		// goal lies 195 whole units before mapWidth, and the zone starts 10 units earlier.
		int goal = mapWidth - 195 * 256; // map bound
		
		if (cameraX >= goal - 10 * 256) {
			flags[34] = true;
			// Inside the zone but short of goal and still moving, the hero keeps going.
			if (cameraX < goal && camera.velocity != 0) {
				return;
			}
			
			byte unusedB = levelInfo[3];
			
			if (goalStage == 0) {
				updateFlags();
				if (!busy && screenMode != 65536) {
					scoreRound();
					setScreenMode(65536);
					saveProgress(false);
					
					if (grounded != 0) {
						playSound(5);
					}
				} else {
					camera.set(cameraX, 0, 0, false);
				}
				
				return;
			}
			
			if (goalStage == 3) {
				// Waits 30 ticks, then restarts the timer for stage 4.
				if (animTimer2 > 29) {
					goalStage = 4;
					animTimer2 = 0;
				}
				return;
			}
			
			if (goalStage != 4) {
				return;
			}
			
			camera.set(cameraX, 0, 0, false);
			hero.set(cameraY, 0, 0, true);
			
			String dash = "--";
			
			saveProgress(true);
			
			return;
		}
		
		// Leaving the zone rearms the goal sequence.
		goalStage = 0;
	}
	
	public static void setActionFlags(int index, int flag, int modifier) {
		actionFlags[index] = (byte)flag;
		flagModifiers[index] = (byte)modifier;
	}

	public static boolean canPerform(int index) {
		if (index <= 0 || (index == 9 && screenMode != 2)) {
			return false;
		}
		
		if (screenMode == 4) {
			return true;
		}
		
		byte modifier = 0;
		
		int heroState = hero.delta;
		if (heroState != -10719) {
			if (heroState == -13325) {
				modifier = 1;
			} else if (heroState <= -15833) {
				modifier = 2;
			}
		}
		
		// Actions with flag 0x20 remap the modifier through modifierTable.
		if ((actionFlags[index] & 0x20) != 0) {
			modifier = modifierTable[modifier];
		}
		// While velocity is negative, the hero must be at least modifier whole units above cameraY
		// for the action to be allowed.
		if (((hero.pos - cameraY) >> 8) < modifier && hero.velocity < 0) {
			return false;
		}
		
		return true;
	}

	public static byte peekAction() {
		if (actionStack.empty()) {
			return 0;
		}
		return (Byte)actionStack.peek();
	}

	// takes the next queued action and starts its tile
	public static void popAction() {
		int command = -1;

		activeEntity = peekAction();
		if (activeEntity == 0) {
			return;
		}

		actionStack.pop();
		if (activeEntity == 3) {
			int repeats = 0;
			// Consecutive 3 entries collapse into one. repeats is capped at 1, giving command 1 or
			// 2 and entity 3 or 4.
			while (peekAction() == 3) {
				repeats++;
				actionStack.pop();
			}

			if (repeats == 0) {
				byte last = -1;
				int k;
				// hand ends at the first -1 or after 32 entries.
				for (k = 0; k < 32 && hand[k] != -1; k++) {
					last = hand[k];
				}

				// A lone 3 after a hand ending in 1 during phase 31 turns that card into 2 and
				// moves to phase 32 without adding a tile. k is at least 1 here because last was
				// read from the hand.
				if (last == 1 && turnPhase == 31) {
					turnPhase = 32;

					hand[k - 1] = 2;

					recoilX -= recoilAmounts[1];
					fireDir = -1;
					return;
				}
			}

			if (repeats > 1) {
				repeats = 1;
			}
			command = 1 + repeats;
			activeEntity = (byte)(3 + repeats);
		}
		if (activeEntity == 6) {
			command = 8;
		}
		if (activeEntity == 7) {
			command = 9;
		}
		if (activeEntity == 8) {
			command = 10;
		}

		if (activeEntity == 5) {
			command = 12;
		}

		if (activeEntity == 10) {
			command = 5;
		}

		if (activeEntity == 12) {
			command = 7;
		}

		if (activeEntity == 11) {
			command = 6;
		}

		if (command != -1) {
			addTile(command);
		}

		lastActionTick = frameCount;
		cancelTarget = -1;
	}

	// queues an action; returns false when it is not allowed now
	public static boolean pushAction(byte action, int param) {
		if ((screenMode & 6) != 0) {
			// Footing from 0 to 2 while falling rejects the action and leaves mode 15 pending for
			// finishTurn.
			if (footing != -1 && footing <= 2 && hero.velocity < 0) {
				arrayIdx = 15;
				return false;
			}

			// Action 7 is accepted only in phases 38 and 39, once the card animation has played
			// through. In phase 39 it becomes action 8, unless entity 8 is already active.
			if (action == 7) {
				if (turnPhase == 38) {
					if (frameIndex < cardView.getFrameCount()) {
						return false;
					}
					activeEntity = 0;
				} else if (turnPhase == 39) {
					if (frameIndex < cardView.getFrameCount()) {
						return false;
					}
					if (activeEntity == 8) {
						return false;
					}
					activeEntity = 0;
					frameIndex = 0;
					action = 8;
				} else {
					return false;
				}
			}

			// Only one action 5 may be queued, and none after a hand ending in 12.
			if (action == 5) {
				for (int i = 0; i < actionStack.size(); i++) {
					if (((Byte)actionStack.elementAt(i)).byteValue() == 5) {
						return false;
					}
				}

				int j;
				for (j = 0; j < 32 && hand[j] != -1; j++) {
				}

				if (j > 0 && hand[j - 1] == 12) {
					return false;
				}
			}

			// Inserting at index 0 while peek and pop take the end of the Stack makes the queue
			// first-in first-out, so the oldest queued action is served first.
			actionStack.insertElementAt(new Byte(action), 0);

			// Overwritten on every accepted push, and kept only when the action's flag 8 is set.
			actionParam2 = -1;

			if ((actionFlags[action] & 8) != 0) {
				actionParam2 = param;
			}

			return true;
		}

		return false;
	}
}
