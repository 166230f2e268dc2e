import java.util.Random;
import java.util.Stack;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
	public static boolean[] flags = new boolean[56];
	
	public static Graphics graphics;
	public static int frameCount2 = 0;
	public static int frameCount = 0;
	public static long animTimer2;
	public static int nextScreen = -1;
	public static int level;
	public static Random random;
	
	public static int cameraX2;
	public static int cameraY2;
	
	public static boolean fastMode;
	public static int bannerTimer;
	public static int clipY;
	public static Sprite bgSprite;
	public static int textAlign = 0;

	public static Image background;
	public static Image backgroundImage;
	public static Image[] arrowImages = new Image[3];
	public static byte keyState = 17;
	
	public static long lastInputTime;
	public static byte phase = 0;
	public static byte currentTrack = -1;
	public static byte[] keyStates = new byte[19];
	public static int pendingAction = -1;
	public static int gameState = 0;
	public static boolean soundOn;
	
	public static byte stage;
	public static int[] counters = new int[5];
	
	public static Sprite hudPanel;
	// screen buffer
	public static Image bufferImage;
	public static Graphics backBuffer;
	public static Image[] tileImages;
	public static byte[] bufB;
	public static short cacheFlags;
	public static byte[][] frames;
	
	public static byte[] ranks;
	
	public static byte[] columnMap;
	public static short[] blockX;

	public static int[] actionCosts2;
	public static byte baseMode = -1;
	public static byte altMode = -1;
	public static int score;
	public static byte[] buildings;
	public static short[] entryX;
	public static short[] flagTable;
	public static byte[] activeSprites;
	public static byte activeCount;
	public static boolean scrolling;
	public static byte scrollStep;
	public static short[] animTable;
	
	public static Command backCommand = new Command("", 1, 1);
	public static Sprite cardView;
	public static Sprite infoSprite;
	public static byte colorSel;
	public static int fontW;
	public static int fontH;
	public static Actor camera;
	public static Actor hero;
	public static int cameraX;
	public static int cameraY;
	public static int cursorPos = -1;
	public static int anchorY;
	public static byte currentState;
	public static int accum;
	public static int currentTileId;
	public static int ceilingY;
	public static int activeSlot = 0;
	public static byte activeSlotId;
	public static int dropCounter = 0;
	public static final byte[] jumpHeights = {5, 8, 4, 6, 10, 14};
	
	public static final byte[] actionIndexes = new byte[16];
	
	public static int screenMode;
	public static byte[] buttons;
	
	public static int groundTile;
	public static int effectDuration;
	public static int[] effectColors;
	public static Actor[][] gridCells;
	public static int comboLevel;
	public static int jumpTarget;
	public static int bottomRow;
	public static int hitCount;
	public static byte arrayIdx;
	public static int idleTimer;
	public static byte[] hand;
	public static int blockerCount;
	public static int lastScoreShown;
	public static int recoilX;
	public static int hoverIndex;
	public static byte multiplier;
	public static int bonusPoints;
	public static int lastBonus;
	public static byte fireDir;
	public static byte lastInput;
	public static int[] stats;
	public static int flashTimer;
	public static byte[][] blockTables;
	public static short[][] chunks;
	
	public static int[] comboBonus;
	
	public static byte[] cardPoints;
	
	public static byte animTimer;
	
	public static int[] comboState;
	public static int chunkIdx;
	public static int chunkOff;
	public static int fallSpeed;
	public static long pendingTime;
	public static byte activeEntity;
	
	public static byte[] actionCosts;
	public static byte[] actionFlags;
	public static Stack actionStack;
	
	public static boolean locked;
	public static boolean busy;

	public static void initState(boolean firstInit) {
		if (firstInit) {
			buttons = new byte[] { -5, -5, 5, -3 };
			hand = new byte[32];
			
			clearHand();
			actionCosts = new byte[13];
			actionFlags = new byte[13];
			setActionFlags(1, 34, 0);
			setActionFlags(9, 2, 0);
			setActionFlags(3, 36, 31);
			setActionFlags(4, 36, 32);
			setActionFlags(5, 40, 35);
			setActionFlags(6, 36, 38);
			setActionFlags(7, 36, 39);
			setActionFlags(8, 36, 39);
			setActionFlags(10, 36, 40);
			setActionFlags(11, 36, 41);
			setActionFlags(12, 36, 42);
			
			camera = new Actor();
			hero = new Actor();
			flags[19] = true;
			gridCells = new Actor[3][];
			effectColors = new int[8];
			
			int i = 0;
			
			while (i < 3) {
				gridCells[i] = new Actor[2];
				gridCells[i][0] = new Actor();
				gridCells[i][1] = new Actor();
				++i;
			}
			
			// blockTables must be loaded before the first init.
			cardPoints = blockTables[3];
		}
		camera.init(15360, 0, 0, false);
		cameraX = 15360;
		accum = 6;
		currentTileId = 3;
		screenMode = 32;
		arrayIdx = -1;
		dropCounter = 0;
		setActiveSlot(0);
		flags[24] = false;
		scrolling = false;
		recoilX = 0;
		blockerCount = 0;
		lastScoreShown = -1;
		hoverIndex = -1;
		recoilX = 0;
		lastBonus = 0;
		bonusPoints = 0;
		animTimer = -1;
		pendingTime = -1L;
		chunkIdx = -1;
		flashTimer = -1;
		
		int i = 0;
		
		// Needs stats allocated with at least 7 entries; entry 6 then starts at 10.
		while (i < 7) {
			stats[i++] = 0;
		}
		
		stats[6] = 10;
		flags[34] = false;
	}
	
	/**
	 * Draws the info sprite and the card view for the current tick, plus the floating label above them.
	 */
	public static void drawFrame() {
		int tick = (int) GameScreen.animTimer2;
		
		// Blinks by skipping every fourth tick.
		if (GameScreen.flags[23] && tick % 4 == 0) {
			return;
		} else {
			int sx = (GameScreen.cameraX - GameScreen.cameraX2) >> 8;
			int sy = (GameScreen.anchorY - GameScreen.cameraY2) >> 8;
			int frame = 2;
			// Frames come in groups of three: 0 with no hits, 1 for up to 48, and 2 otherwise.
			// States 2 and 3 move to the second and third group.
			if (GameScreen.anchorY > 0) {
				if (GameScreen.hitCount == 0) {
					frame = 0;
				} else if (GameScreen.hitCount <= 48) {
					frame = 1;
				}
				
				if (GameScreen.screenMode == 128) {
					frame = 2;
				} else {
					GameScreen.updateMode();
					if (GameScreen.activeSlot == 0) {
						if (GameScreen.currentState == 2) {
							frame += 3;
						}
						
						if (GameScreen.currentState == 3) {
							frame += 6;
						}
					}
				}
				
				if (GameScreen.screenMode == 1 && GameScreen.cameraY > GameScreen.anchorY) {
					sy = (GameScreen.cameraY - GameScreen.cameraY2 >> 8) + 1;
					frame = 0;
				}
				GameScreen.infoSprite.paint(frame, 0, sx, sy);
			}
			
			int camY = (GameScreen.cameraY - GameScreen.cameraY2 >> 8);
			GameScreen.cardView.setAnimation(GameScreen.colorSel);
			int bgTile;
			
			if (GameScreen.fontW == -1) {
				bgTile = GameScreen.fontH;
			} else {
				bgTile = GameScreen.cardView.frameAt(GameScreen.fontW);
				
				// animation ran out: loop it or hold the last frame
				if (bgTile == -1) {
					if (GameScreen.flags[20]) {
						GameScreen.fontW = 0;
						bgTile = 0;
					} else {
						GameScreen.flags[21] = true;
						bgTile = GameScreen.cardView.frameAt(GameScreen.fontW - 1);
					}
				} else {
					GameScreen.fontW++;
				}
			}
			
			// shake sideways on alternate ticks
			if (GameScreen.flags[24]) {
				// (1 - tick % 2) << 1 moves even ticks 2 pixels right and leaves odd ticks in
				// place.
				sx += 1 - tick % 2 << 1;
			}
			GameScreen.cardView.paint(GameScreen.colorSel, bgTile, sx, camY);
			
			if (GameScreen.flashTimer >= 0) {
				int top = camY - 48;
				
				if (top < GameScreen.clipY) {
					top = GameScreen.clipY;
				}
				
				// The label appears only in the last nine ticks of the countdown and is kept below
				// clipY.
				if (GameScreen.flashTimer < 9) {
					GameScreen.textAlign = 0;
					drawText(sx - 16, top, getString(240), false, true, false);
				}
				GameScreen.flashTimer--;
			}
			GameScreen.cardView.commitFrame(GameScreen.colorSel, bgTile);
		}
	}

	/**
	 * Restores the given rectangle from the buffer image before it is redrawn.
	 */
	public static void clipDraw(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(bufferImage, 0, 0, 0);
	}
	
	public static void drawHud() {
		addHandPoints();
		
		if (animTimer >= 0) {
			// When the 13-tick countdown set by scoreRound runs out, fireDir = 127 makes drawHand
			// redraw.
			if (--animTimer == -1) {
				fireDir = 127;
			}
		}
		
		// The score area is redrawn only when the value changed or an action is pending.
		if (pendingAction != -1 || lastScoreShown != blockerCount) {
			clipDraw(7 * 9, 0, 60, 12);
			lastScoreShown = blockerCount;
			textAlign = 2;
			drawNumber(123, 1, blockerCount);
		}
		clipDraw(73, 12, 50, 10);
		if (recoilX > 0) {
			Sprite.graphics = graphics;
			bgSprite.paintRegion(10, 0, 98, 12, false);
			textAlign = 0;
			drawNumber(123, 12, recoilX);
		}
		hoverIndex = recoilX;
		// combos
		int comboStart = comboState[0];
		
		// comboState[0] is the frame the combo started, or -1. The label is drawn once on that
		// frame and cleared after 128 frames. While busy or in mode 128, the start keeps moving
		// forward so the label stays.
		if (comboStart != -1) {
			int elapsed = frameCount - comboStart;
			int noWait = (!busy && screenMode != 128) ? 0 : 1;
			
			if (elapsed > 128 && noWait == 0) {
				comboState[0] = -1;
				clipDraw(4, 2, 80, 10);
			} else if (elapsed == 0) {
				clipDraw(4, 2, 80, 10);
				int comboCount = comboState[1] - 2 + 2;
				
				if (comboCount >= 2) {
					String label = "Combo x";
					
					textAlign = 0;
					
					int labelWidth = drawText(4, 2, label, true, false, false);
					drawText(4, 2, label, false, false, false);
					
					int digits = comboCount >= 10 ? 2 : 1;
					textAlign = 2;
					drawNumber(4 + labelWidth + 2 + 5 * digits, 0, comboCount);
				}
			} else if (noWait != 0) {
				comboState[0] = frameCount;
			}
		} else if (gameState == 3 && nextScreen == -1 && pendingAction == -1) {
			if (chunkIdx == -1) {
				chunkOff = -1;
				chunkIdx = 231;
			}
			
			// The status string is drawn only when chunkIdx changes; 231 is the default shown when
			// nothing else is set.
			if (chunkIdx != chunkOff) {
				clipDraw(4, 2, 80, 10);
				
				if (chunkIdx != -1) {
					textAlign = 0;
					drawText(4, 2, getString(chunkIdx), false, false, false);
				}
				chunkOff = chunkIdx;
			}
		}
	}
	
	public static void resetRound() {
		clearHand();
		recoilX = 0;
		clearActiveSprites();
		activeEntity = 0;
	}
	
	public static void scoreRound() {
		int i = 0;
		
		while (true) {
			if (i < 32) {
				byte card;
				if ((card = hand[i]) == -1) {
					break;
				}
				
				if (card >= 0 && card <= 10) {
					stats[0]++;
				}
				
				if (card == 11) {
					stats[4]++;
				}
				
				if (card >= 13 && card <= 18) {
					stats[1]++;
				}
				
				++i;
				continue;
			}
			break;
		}
		
		chunkIdx = 232;
		
		// Ranks the round total: under 50, 150, 500 and 1000 pick strings 236 to 233, and 1000 or
		// more keeps 232.
		if (recoilX < 50) {
			chunkIdx = 236;
		} else if (recoilX < 150) {
			chunkIdx = 235;
		} else if (recoilX < 500) {
			chunkIdx = 234;
		} else if (recoilX < 1000) {
			chunkIdx = 233;
		}
		
		blockerCount += recoilX;
		
		// The running total is capped at 65535.
		if (blockerCount > 65535) {
			blockerCount = 65535;
		}
		
		animTimer = -1;
		
		if (recoilX > 0) {
			animTimer = 13;
		}
		
		clearHand();
		recoilX = 0;
		
		// Counts active sprites whose flagTable entry has neither bit 0 nor bit 3 set.
		for (int j = 0; j < activeCount; ++j) {
			if ((flagTable[activeSprites[j]] & 9) == 0) {
				++stats[5];
			}
		}
		
		activeCount = 0;
		activeEntity = 0;
		bonusPoints = 0;
		lastBonus = 0;
	}
	
	public static void addHandPoints() {
		int occupied = 0;
		
		for (int i = 0; i < 32; i++) {
			if (hand[i] != -1) {
				occupied++;
			}
		}
		
		if (occupied > 0) {
			byte topCard = hand[occupied - 1];
			
			if (topCard <= 12) {
				// fireDir holds the hand size last drawn by drawHand. A low card keeps scoring
				// only while that size differs, and 127 never equals a size of at most 32.
				if (fireDir != occupied) {
					fallSpeed = cardPoints[topCard];
					// In fast mode, between 79872 and 330496 (312 to 1291 units), the factor is 10
					// instead of multiplier, except for card 11.
					recoilX += fallSpeed * ((topCard == 11 || !fastMode || cameraX <= 79872 || cameraX >= 330496) ? multiplier : (byte) 10);
				}
			} else if (topCard >= 13 && topCard < 19) {
				if (screenMode == 128) {
					if (animTimer2 % 5 == 0) {
						vibrate((byte) 0);
					}
					
					if (comboLevel == 1 && occupied >= 2 && hand[occupied - 2] >= 1 && hand[occupied - 2] < 11) {
						if (flags[25]) {
							recoilX += cardPoints[hand[occupied - 2]] * (multiplier - 1);
						} else {
							recoilX += cardPoints[hand[occupied - 2]] * 9;
						}
					}
					if (comboLevel > 1) {
						
						int add;
						byte value = cardPoints[topCard];
						if (flags[25]) {
							add = value * multiplier;
						} else {
							add = value * 10;
						}
						
						recoilX += add;
					}
				}
			} else {
				if (screenMode == 1024 || screenMode == 2048) {
					recoilX += cardPoints[topCard];
				}
			}
			
			if (topCard == 12 && fontW > 2) {
				recoilX += 1 * multiplier;
			}
		}
		
		// Only increases of bonusPoints are credited. A decrease leaves lastBonus unchanged, so
		// the gap must be recovered before more is added.
		if (lastBonus != bonusPoints) {
			int diff = bonusPoints - lastBonus;
			
			if (diff > 0) {
				recoilX += diff;
				lastBonus  = bonusPoints;
			}
		}
	}
	
	public static void clearHand() {
		for (int i = 0; i < 32; i++) {
			hand[i] = -1;
		}
		fireDir = 127;
		flags[30] = false;
		
		// Requires actionStack to exist before the first clearHand.
		while (!actionStack.empty()){
			actionStack.pop();
		}
	}
	
	public static void addTile(int tile) {
		int tileCount = 0;
		int slot;
		
		// The hand is filled from slot 0 and ends at the first -1. Cards 0 and 11 do not count
		// toward the combo. With all 32 slots used, the tile is dropped.
		for (slot = 0; slot < 32 && hand[slot] != -1; slot++) {
			if (hand[slot] != 11 && hand[slot] != 0) {
				tileCount++;
			}
		}
		
		if (slot == 32) {
			return;
		}
		
		// The first tile of a new sequence clears the hand but keeps bonusPoints. lastBonus is
		// reset to 0 so addHandPoints credits the whole bonus again.
		if (!flags[30]) {
			chunkIdx = -1;
			int savedLevel = 0;

			if (bonusPoints > 0) {
				savedLevel = bonusPoints;
			}
			recoilX = 0;
			clearHand();
			if (savedLevel != 0) {
				bonusPoints = savedLevel;
				lastBonus = 0;
			}
			animTimer = -1;
			flags[30] = true;
		}
		
		hand[slot] = (byte)tile;
		
		if (tileCount != 0 && tile != 11 && tile != 9 && tile != 10) {
			comboState[0] = frameCount;
			// Stores tileCount + 1, and drawHud shows the combo only when this is at least 2.
			comboState[1] = 2 + tileCount - 1;
			
			// comboBonus is indexed 1..3; four or more earlier tiles earn the same bonus as three.
			if (tileCount > 3) {
				tileCount = 3;
			}
			recoilX += comboBonus[tileCount];
			
			if (tileCount == 1) {
				stats[3]++;
			}
		}
	}
	
	public static void drawHand(int x, int y) {
		if (!flags[30] && fireDir > 0 && animTimer <= 0) {
			clipDraw(x, y, 80, 10);
			fireDir = 0;
			return;
		}
		
		int occupied = 0;
		
		for (int i = 0; i < 32; i++) {
			if (hand[i] != -1) {
				occupied++;
			}
		}
		
		if (occupied > 0 && fireDir != occupied) {
			textAlign = 0;
			clipDraw(x, y, 80, 10);
			drawText(x, y, getString(366 + hand[occupied - 1]), false, false, true);
		}
		fireDir = (byte)occupied;
	}
	
	public static void playTurn() {
		if (lastInput == 0) {
			if (activeSlot == 0) {
				activeSlot = 0;
				
				// look for a free neighbouring slot
				for (byte i = 5; i > 0; i--) {
					int value = getCachedValue(i);
					int delta = currentTileId - i;
					
					if (value != -1 && (delta == 1 || delta == -1)) {
						int step = 0;
						
						// Probes at 0, 12 and 24 units ahead (3072 steps). A neighbouring slot is
						// taken only if none of the three probes hits.
						while (step < 3 && !findHitEntity(cameraX + step * 3072, value, jumpHeights[i], false)) {
							step++;
						}
						
						if (step == 3) {
							activeSlot = i;
							break;
						}
					}
				}
				
				if (activeSlot == 0 && flags[19]) {
					setScreenMode(1);
					return;
				}
				
				int dir = -1;
				
				if (activeSlot > currentTileId) {
					dir = 1;
				}
				activeSlot = 0;
				
				if (!flags[31]) {
					moveCursor(dir, true);
				}
			} else {
				int dist = getCachedValue(activeSlotId) - ceilingY;
				
				if (dist < 0) {
					dist = -dist;
				}
				int slot = activeSlot;
				setActiveSlot(accum);
				selectSlot(slot);
				
				if (dropCounter > 0) {
					dropCounter = dist - dropCounter;
				} else if (dropCounter < 0) {
					dropCounter += dist;
				}
				setTargetPos(cameraY, cameraY);
			}
			flags[24] = true;
			startMode(15);
			lastInput++;
		} else if (flags[21]) {
			if (activeSlot == 0) {
				setScreenMode(32);
			}
		}
		refreshView(false, true, false);
	}
	
	public static int computeStartPos() {
		if (((screenMode & 192) != 0) && flags[25]) {
			findHitSlot(cameraX, cameraY);
			int row;
			if ((row = bottomRow) != -1) {
				return row << 8;
			}
			return -1;
		} else {
			ceilingY = getCachedValue(currentTileId);
			return ceilingY;
		}
	}
	
	/**
	 * An actionCosts2 entry of -1 means not cached, and the value is computed from
	 * jumpHeights[index], so index must be 0..5.
	 */
	public static int getCachedValue(int index) {
		int value = actionCosts2[index];
		
		if (value == -1) {
			return computeValue(cameraX, jumpHeights[index]);
		}
		return value;
	}
	
	/**
	 * Positions are fixed point with 8 fraction bits: x = 15360 gives column 60, chunk entry 12,
	 * columnMap entry 6 and sub-column 0. The result keeps the chunk's high byte and adds the
	 * block height as whole units.
	 */
	public static int computeValue(int x, int id) {
		int column = x >> 8;
		short chunk = chunks[actionIndexes[id]][column / 5];
		cacheFlags = 0;
		
		if (chunk == 0) {
			return -1;
		}
		
		int blockIdx;
		if ((blockIdx = columnMap[column / 10] & 255) == -1) {
			return -1;
		}
		
		// Only sub-columns 0..3 are read from frames, so the fifth column of each chunk reuses the
		// fourth.
		int sub = column % 5;
		
		if (sub == 4) {
			sub = 3;
		}
		
		int height = blockX[blockIdx] + frames[chunk & 15][sub];
		// Packs chunk bits 4..7 into bits 10..13, id into bits 6 and up, and chunk bits 0..3 into
		// bits 0..3. The fields stay apart only while id is below 16; the largest jumpHeights
		// entry is 14.
		cacheFlags = (short)((chunk & 240) << 6 | id << 6 | chunk & 15);
		return (chunk & '\uff00') + (height << 8);
	}
	
	public static void requestAction(int action) {
		flags[27] = false;
		
		if (action == -1) {
			if (activeSlot != 0) {
				return;
			}
			
			// A request with -1 is ignored while a slot is active, or while the gap above the
			// anchor is under 5 units (10 in fast mode) outside mode 2. Otherwise it becomes
			// action 8.
			if ((anchorY - cameraY) >> 8 < 5 * (fastMode ? 2 : 1) && screenMode != 2) {
				return;
			}
			
			requestAction(8);
			
		} else {
			// Modes 4, 8 and 16 cannot be replaced by a new action.
			if (screenMode == 8 || screenMode == 16 || screenMode == 4) {
				return;
			}
			
			setScreenMode(action);
			
			if (action != 4) {
				flags[27] = true;
			}
		}
	}
	
	public static void spawnLines(int baseX, int y0, int y1, int y2, int spread, int range) {
		effectColors[2] = baseX + effectColors[7];
		effectColors[3] = y0;
		effectColors[4] = y1;
		effectColors[5] = y2;
		effectColors[0] = 1;
		
		// The jitter is added to effectColors[4] and [5] in place, so each line's offsets build on
		// the previous line's.
		for (int line = 0; line < 3; line++) {
			int shift = randomRange(0, range);
			for (int k = 0; k < 2; k++) {
				effectColors[4 + k] += randomRange(-spread, spread);
				// k = 0 pairs x with y1 and k = 1 pairs y0 with y2, so each line gets one
				// horizontal and one vertical actor.
				gridCells[line][k].init(effectColors[2 + k], effectColors[4 + k], k * 126 * 256, true);
				gridCells[line][k].startTime += shift;
			}
		}
	}
	
	public static void drawLines() {
		if (effectColors[0] == 0) {
			return;
		}
		// Cleared first and set again only while some line is still below progress 128, so drawing
		// stops once every line has finished.
		effectColors[0] = 0;
		graphics.setClip(bannerTimer / 2, clipY, 128, 136);
		
		for (int i = 0; i < 3; i++) {
			Actor left = gridCells[i][0];
			Actor right = gridCells[i][1];
			
			if (left.origin != -1) {
				left.origin = cameraX + effectColors[7];
				right.origin = cameraY;
				
				int sx = left.step() >> 8;
				int sy = right.step() >> 8;
				
				if (left.progress >= 128) {
					if (effectColors[1] == 1) {			// looping
						left.startTime = frameCount;
						right.startTime = frameCount;
					} else {
						left.origin = -1;
					}
				} else {
					effectColors[0] = 1;
					
					if (left.progress >= 0) {
						int px = sx - (cameraX2 >> 8);
						int py = sy - ((cameraY2 >> 8) - clipY);
						int lenScale = 20;
						graphics.setColor(effectColors[6]);
						// Each segment is velocity scaled by 20/65536, in screen space relative to
						// the camera and clip top.
						graphics.drawLine(px, py, px + (left.velocity * lenScale >> 16), py + (right.velocity * lenScale >> 16));
					}
				}
			}
		}
	}
		
	public static void updateMode() {
		if (baseMode == 0 && currentState == 0) {
			currentState = 1;
			return;
		}
		
		// A drop over 2048 (8 units) on an active slot uses altMode.
		int absDrop = (dropCounter > 0) ? dropCounter : -dropCounter;
		
		if (activeSlot > 0 && absDrop > 2048) {
			currentState = altMode;
		} else {
			currentState = baseMode;
		}
		
		if (groundTile >= 0) {
			currentState = 2;
		} else if ((busy || flags[25]) && currentState == 4) {
			currentState = 1;
		}
		flags[26] = (currentState != 1 && currentState != 4);
	}
	
	public static void resetTurn(boolean useActive, boolean updateCam) {
		dropCounter = 0;
		
		if (useActive) {
			selectSlot(activeSlot);
		} else {
			selectSlot(accum);
		}
		setActiveSlot(0);
		computeActionCosts();
		
		if (updateCam) {
			cameraY = computeStartPos();
			setTargetPos(cameraY, cameraY);
		}
	}
	
	public static final void updateFlags() {
		// 94 covers mode bits 2, 4, 8, 16 and 64.
		busy = (screenMode & 94) != 0;
	}
	
	public static void advanceTurn() {
		if (activeSlot == 0) {
			return;
		}
		updateFlags();
		
		if (busy || groundTile != -1) {
			resetTurn(true, false);
			return;
		}

		if (keyStates[2] <= 3 && keyStates[8] <= 3 && keyStates[12] <= 3 && keyStates[15] <= 3) {
			if (!locked) {
				// The shift keeps the sign, so the absolute value is taken afterwards. Drops of 8
				// units or less move the anchor directly, and under 2 units end the turn at once.
				int absBf = dropCounter >> 8;
				
				if (absBf < 0) {
					absBf = -absBf;
				}
				
				// small drops snap straight to the target
				if (absBf <= 8) {
					anchorY -= dropCounter;
					
					if (absBf < 2) {
						resetTurn(false, true);
						return;
					}
				}
			}
		}
		applySlope();
		
		if ((screenMode & 7168) == 0) {
			if (activeSlotId > currentTileId) {
				startMode(4);
			} else {
				startMode(3);
			}
			
			if (!fastMode && camera.velocity != 12544) {
				camera.init(cameraX, 12544, camera.offset, false);
			}
		}
		int diff = 0;
		int target = getCachedValue(activeSlotId) - ceilingY;
		int flag;
		
		if (target > 0) {
			int maxDrop = getMinRange(currentState, altMode);
			
			if (fastMode) {
				maxDrop *= 2;
			}
			
			// maxDrop is in whole units and doubles in fast mode. A climb taller than that turns
			// into action 8 instead of a move.
			if (target >> 8 > maxDrop && screenMode != 4096) {
				requestAction(8);
				resetTurn(true, false);
				return;
			}
			// The drop advances 768 (3 units) per call toward target. When it reaches or passes
			// target, the overshoot is carried into the next slot if one becomes active.
			dropCounter += 768;
			flag = (dropCounter >= target) ? 1 : 0;
		} else {
			dropCounter -= 768;
			flag = (dropCounter <= target) ? 1 : 0;
		}
		
		if (flag != 0) {
			int saved = dropCounter - target;
			resetTurn(true, true);
			moveCursor(getStatus(), false);
			
			if (activeSlot != 0) {
				dropCounter = saved;
			} else {		
				int pos = getCachedValue(currentTileId);
				setTargetPos(pos, pos);
				hero.init(cameraY, 0, 0, true);
			}
		}
	}
	
	public static void updateSelection(int mode) {
		if (mode == 1) {
			if (idleTimer == -1) {
				return;
			}
			// flags[28] stays set for 256 frames after mode 2 is recorded.
			flags[28] = frameCount - idleTimer < 256;
		}

		if (mode == 2 && !busy) {
			idleTimer = frameCount;
			actionStack.push(new Byte((byte)9));
			flags[28] = true;
		}
		
		if (mode == 3 && (screenMode & 546) == 0) {
			flags[28] = false;
		}
		if (!flags[28]) {
			idleTimer = -1;
		}
	}
}
