import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable, CommandListener {
  public static byte[] itemOrder;
  public static boolean[] flags = new boolean[56];
  public static Graphics graphics;
  public static int frameCount = 0;
  public static long elapsed;
  public static int nextScreen = -1;
  public static int returnState;
  public static int levelNo;
  public static int auxValue;
  public static Random random;
  public static int cameraX2;
  public static int cameraY2;
  public static boolean special;
  public static int bannerTimer;
  public static int clipY;
  public static Sprite mainSprite;
  public static int textAlign = 0;
  public static Image titleImage;
  public static Image background;
  public static Image backgroundImage;
  public static Image[] buttonImages = new Image[2];
  public static Image[] arrowImages = new Image[3];
  public static Image bgImage;
  public static int auxIndex = -1;
  public static byte keyState = 17;
  public static long timestamp = 0L;
  public static byte phase = 0;
  public static byte currentTrack = -1;
  public static byte[] keyStates = new byte[19];
  public static String message;
  public static int levelParam;
  public static byte[] saveData = null;
  public static int[] offsets = null;
  public static int pendingAction = -1;
  public static byte coinCount = 0;
  public static short[] shortData;
  public static byte[][] codeTable;
  public static byte selectedSlot = -1;
  public static int currentSlot = -1;
  public static RecordStore recordStore = null;
  public static int loadCounter = 0;
  public static byte subState = 0;
  public static int gameState = 0;
  public static long frameDelayMs = 73L;
  public static int fxCount = 0;
  public static boolean soundOn;
  public static int animFrame2;
  public static String statusText;
  public static String headerText;
  public static byte stage;
  public static boolean hintShown = false;
  public static int[] counters = new int[5];
  public static Image spareImage;
  public static byte[] resourceBytes;
  public static Image backBuffer2;
  public static Graphics backBuffer;
  public static int focusIndex = -1;
  public static int dragIndex = -1;
  public static Image[] imageSet;
  public static int totalCount;
  public static int mapWidth;
  public static int offsetValue;
  public static int queueValue;
  public static Sprite dialogSprite;
  public static int bonusValue;
  public static int[] intData;
  public static Sprite bossSprite;
  public static byte[] byteData;
  public static short[] shortList;
  public static byte holdState;
  public static short[] animTable;
  public static int ammoCount;
  public static int iconCount;
  public static int cellIndex;
  public static int lastSelection;
  public static int frameIndex = 0;
  public static Sprite cardView;
  public static Actor hero;
  public static int cameraX;
  public static int cameraY;
  public static int screenMode;
  public static int[] frameShorts;
  public static int[] stats;
  public static boolean hidden;
  public static int flagMask;
  public static boolean exitRequested;
  public static byte pendingTrack;
  private static GameLoop gameLoop;
  public static boolean running;
  public static byte[][] blockTables;
  public static boolean[] hitFlags;
  public static char levelClass;
  public static int currentMode;
  public static byte[] dataPad;
  public static byte[] slotRecord;
  public static byte deathStage;
  public static byte grounded;
  public static int resultValue;

  public void run() {
    try {
      running = false;

      setCommandListener(this);
      gameLoop = new GameLoop(this);

      loadResource("/dt", 19622);
      titleImage = Image.createImage(resourceBytes, 0, 670);

      initBuffers();

      loadRecords();

      byte blockCount = 6;

      // read 6 length-prefixed byte arrays from resourceBytes
      int resourceBytesOffset = 670;
      for(int k = 0; k < blockCount; k++) {
        // read length (2 bytes, little-endian)
        int infoLen = (resourceBytes[resourceBytesOffset++] & 255 | (resourceBytes[resourceBytesOffset++] & 255) << 8);
        // blockTables must already hold at least 6 slots here.
        blockTables[k] = new byte[infoLen];
        System.arraycopy(resourceBytes, resourceBytesOffset, blockTables[k], 0, infoLen);
        resourceBytesOffset += infoLen;
      }

      short saveSlotCount = (short)(resourceBytes[924] & 0xff | (resourceBytes[925] & 0xff) << 8);

      // start offset of each entry in saveData
      offsets = new int[saveSlotCount + 1];

      // The entry lengths must sum to at most 10000. Otherwise arraycopy throws, the outer catch
      // ends run(), and no save or destroyApp happens.
      saveData = new byte[10000];

      // entry data follows the table of 2-byte entry lengths
      resourceBytesOffset = 0x39e + (saveSlotCount << 1);
      offsets[0] = 0;
      for(int saveSlot = 0; saveSlot < saveSlotCount; saveSlot++) {
        // Each length is read as a signed short, so any value above 32767 turns negative and makes
        // arraycopy throw.
        short savePtrCount = (short)(resourceBytes[(0x39e + ((saveSlot) << 1))] & 0xff | (resourceBytes[(0x39e + ((saveSlot) << 1)) + 1] & 0xff) << 8);
        System.arraycopy(resourceBytes, resourceBytesOffset, saveData, offsets[saveSlot], savePtrCount);
        // Entry i spans offsets[i] up to offsets[i+1]. Lengths 4 and 6 give offsets 0, 4, 10.
        offsets[saveSlot + 1] = offsets[saveSlot] + savePtrCount;
        resourceBytesOffset += savePtrCount;
      }

      loadResource("/mm", 11704);
      mainSprite = new Sprite(4249, -4);
      gameState = 2;

      // game loop
      while (gameState != 1) {
        // While hidden, a pass skips input, update, repaint and the frame wait.
        if (hidden)
          continue;

        long genesis = System.currentTimeMillis();
        if ((gameState == 3) || (gameState == 13))
          frameCount += 18;

        
        updateKeys();
        
        // State handlers run only while no screen switch is pending, meaning nextScreen is -1.
        if (nextScreen == -1)
        {
          if (gameState == 3) {
            if (pendingAction == -1)
              selectOption(0, 5);
            if (screenMode == 32768)
              resetKeys();
            confirmAction();
            updateInput();

            if (pendingAction != -1)
              nextScreen = 4;
            else {
              updateGame();
              updateCamera(false, false);
              updateVisibleLists();
            }
          } else {
            switch (gameState) {
              case 2:
                selectOption(0, 0);
                if (!flags[0]) {
                  stepLoad();
                  if (frameIndex == 12) {
                    flags[0] = true;
                  }
                } else {
                  nextScreen = 26;
                  returnState = 8;
                }
                break;
              case 4:
                selectOption(0, 0);
                // A dismissal is ignored while elapsed is 0. An empty message dismisses on its
                // own.
                if ((elapsed > 0) && ((keyStates[5] == 3) || (keyStates[16] == 3) || (message.length() == 0))) {
                  int pendingCopy = pendingAction;
                  exitRequested = true;
                  pendingAction = -1;
                  message = null;
                  if (deathStage == 0) {
                    nextScreen = 3;
                  } else if (deathStage == 4) {
                    if ((flags[12]) || (flags[10])) {
                      deathStage = 6;
                    } else {
                      deathStage = 5;
                      if (stats[6] < 0) {
                        stats[6] = 0;
                      }
                      // -2 keeps state 4 showing another step. On this path elapsed is cleared
                      // again.
                      pendingAction = -2;
                      elapsed = 0L;
                    }
                  } else if (deathStage == 5) {
                    if (stats[7] < 7) {
                      stats[7] = 7;
                      pendingAction = -2;
                    } else {
                      deathStage = 6;
                    }
                  }
                  // This check follows the stage chain so that stage 4 or 5 reaching 6 is resolved
                  // in the same tick.
                  if (deathStage == 6) {
                    flags[34] = false;
                    deathStage = 0;
                    if (coinCount > 0) {
                      nextScreen = 6;
                      pendingTrack = (byte)randomRange(0, 3);
                      playSound(8);
                    } else if (flags[10]) {
                      nextScreen = 12;
                      currentMode = 4;
                    } else if (grounded != 0) {
                      resetLevelState();
                      // resetLevelState can pick screen 16 or 17 itself, and that choice is kept.
                      if (nextScreen != 16 && nextScreen != 17) {
                        nextScreen = 9;
                      }
                    } else {
                      nextScreen = 23;
                      currentMode = 6;
                      soundOn = true;
                    }
                  }
                }
                break;
              case 5:
                if ((keyState & 32) != 0)
                  break;
                handleMenuKeys();
                break;
              case 6:
                selectOption(0, 5);
                if ((keyStates[6] == 3) || (keyStates[14] == 3)) {
                  phase++;
                }
                if ((keyStates[4] == 3) || (keyStates[13] == 3)) {
                  phase--;
                }
                // This keeps phase among the coinCount choices.
                phase = (byte)clamp(phase, 0, coinCount - 1);
                if ((keyStates[5] == 3) || (keyStates[17] == 3) || (keyStates[16] == 3)) {
                  clipY = 24;
                  phase = 0;
                  coinCount = 0;
                  currentTrack = -1;
                  if (flags[10]) {
                    nextScreen = 12;
                    currentMode = 4;
                  } else {
                    nextScreen = 9;
                    resetLevelState();
                  }
                }
                break;
              case 8:
                selectOption(0, 1);
                byte code = blockTables[0][fxCount];
                // Key 0 on entry 1 swallows all other input for this tick.
                if ((keyStates[0] == 3) && (fxCount == 1)) {
                }
                else
                {
                  if ((keyStates[5] == 3) || (keyStates[16] == 3) || (keyStates[17] == 3)) {
                    // Entry 0 always starts a new game, whatever code it holds.
                    if (fxCount == 0) {
                      flags[10] = false;
                      nextScreen = 9;
                      resetLevelState();
                    } else if (code == 1) {
                      currentMode = 3;
                      soundOn = true;
                      nextScreen = 22;
                    } else if (code == 3) {
                      nextScreen = 21;
                      currentMode = 2;
                      soundOn = true;
                    } else if (code == 20) {
                      nextScreen = 14;
                      returnState = 8;
                      lastSelection = 0;
                    } else if (code == 4) {
                      nextScreen = 15;
                      returnState = 8;
                    } else if (code == 5) {
                      levelNo = currentMode;
                      currentMode = 5;
                      soundOn = true;
                      nextScreen = 24;
                      returnState = 1;
                    }
                  } else if ((keyStates[13] == 3) || (keyStates[4] == 3)) {
                    fxCount--;
                    playSound(4);
                  } else if ((keyStates[14] == 3) || (keyStates[6] == 3)) {
                    fxCount++;
                    playSound(4);
                  }
                }

                // A negative index is raised by len before the %, because Java % keeps the sign.
                // With len 5, -1 becomes 4 and 5 becomes 0. renderScene indexes blockTables[0]
                // with fxCount, so it must stay wrapped.
                int len = blockTables[0].length;
                if (fxCount < 0) {
                  fxCount += len;
                }
                fxCount %= len;
                break;
              case 9:
                selectOption(0, 0);
                findIndexByCode(currentSlot);
                // Loading is split over ticks. Tick 0 draws the slot panel, tick 1 loads, tick 2
                // waits for text, and -1 enters play.
                if (subState == 0) {
                  playSound(8);
                  statusText = "";
                  slotRecord = findRow(currentSlot, codeTable, 18);
                  animTable[4] = readShort(slotRecord, 3);
                  drawSlotPanel();
                  subState = 1;
                } else if (subState == 1) {
                  loadLevel(currentSlot);
                  initState(false);
                  // flags[18] and flags[15] are always opposite.
                  flags[18] = currentSlot == 1;
                  flags[15] = (!flags[18]);
                  subState = 2;
                } else if (subState == 2) {
                  if ((statusText.length() == 0) && (elapsed > 13)) {
                    if (flags[10]) {
                      startLevel(60, 241, 6);
                      subState = -1;
                    } else {
                      // This sets statusText, so it runs once unless the chosen text is empty.
                      loadLevelText();
                    }
                  }
                  if ((statusText.length() > 0) && (elapsed > 13) && ((keyStates[5] == 3) || (keyStates[16] == 3))) {
                    subState = -1;
                  }
                } else if (subState == -1) {
                  // Slots up to 3, or flags[10], go straight to play. Others get the fly-over in
                  // state 10.
                  if ((flags[10]) || (currentSlot <= 3)) {
                    nextScreen = 3;
                    updateCamera(true, true);
                  }
                  else {
                    nextScreen = 10;
                    // counters: [0] start x, [1] end x (195 px before mapWidth), [2] last y with
                    // -1 meaning none yet, [3] skippable, [4] tick at which movement begins.
                    counters[0] = 15360;
                    counters[1] = mapWidth - 49920;
                    counters[2] = -1;
                    counters[3] = 1;
                    counters[4] = 3;
                    exitRequested = true;
                  }

                  if ((currentSlot >= 10) && (currentSlot <= 12)) {
                    special = true;
                  } else {
                    special = false;
                  }
                  exitRequested = true;
                  subState = 0;
                  initState(false);
                  hero.place(65280, 0, 0, true);
                  cameraY = 65280;
                  setTargetPos(65280, 65280);
                  setScreenMode(32768);
                  coinCount = 0;
                  clipY = 24;
                  bannerTimer = 0;
                }
                break;
              case 10:
                {
                  int startX = counters[0];
                  int endX = counters[1];
                  if (elapsed >= counters[4]) {
                    // Positions are fixed point with 8 fractional bits, as the >> 8 in
                    // drawLevelTitle shows. The view moves 5 px per tick after counters[4] and
                    // starts 20 px (5120) left of startX. With counters[4] = 3 and elapsed = 7, it
                    // is 15360 + 5120 - 5120 = 15360, which is 60 px.
                    cameraX2 = (startX + (5 * (int)(elapsed - counters[4]) << 8) - 5120);
                    if (cameraX2 > mapWidth - 35840) {
                      cameraX2 = mapWidth - 35840;
                    }
                    int targetY = counters[2];
                    // y is sampled 120 px ahead of the view and raised by 126 px. The first sample
                    // is taken as is, later ones are smoothed with lerp.
                    int nextY = computeValue(cameraX2 + 30720, 14) - 32256;
                    int oldY = cameraY2;
                    if (targetY == -1) {
                      cameraY2 = nextY;
                    } else {
                      cameraY2 = lerp(targetY, nextY, 36);
                    }
                    // A negative y is rejected and the previous y is kept.
                    if (cameraY2 < 0) {
                      cameraY2 = oldY;
                    }
                    counters[2] = cameraY2;
                  }
                  // && binds tighter than ||. Reaching endX always ends the fly-over, while a key
                  // skips it only when counters[3] is 1.
                  if ((cameraX2 >= endX - 5120) || (counters[3] == 1) && ((keyStates[5] == 3) || (keyStates[16] == 3))) {
                    nextScreen = 3;
                    exitRequested = true;
                    dragIndex = -1;
                    focusIndex = -1;
                    // Because state 9 always sets counters[3] to 1, this camera reset also runs
                    // when the fly-over ends without a skip.
                    if (counters[3] == 1) {
                      cameraX2 = 10240;
                      cameraY2 = 38144;
                      updateCamera(true, true);
                    }
                    ammoCount = -1;
                    iconCount = -1;
                    cellIndex = -1;
                  }
                  updateVisibleLists();
                }
                break;
              case 12:
              case 21:
              case 22:
              case 23:
              case 24:
                handleMenuKeys();
                break;
              case 13:
                {
                  if ((keyStates[5] == 3) || (keyStates[17] == 3) || (keyStates[16] == 3)) {
                    // Skipping restores the normal 73 ms frame delay. The intro reached from state
                    // 2 runs 26 to 13 and then back to returnState 8.
                    nextScreen = returnState;
                    frameDelayMs = 73L;
                    returnState = -1;
                    frameShorts[1] = 0;
                  }
                  if (elapsed >= 17) {
                    // Within 17..40 only elapsed 26 and 39 are multiples of 13, so vibrate runs
                    // twice.
                    if ((elapsed >= 17) && (elapsed <= 40) && (elapsed % 13 == 0)) {
                      vibrate((byte)0);
                    }
                    if (elapsed >= 40) {
                      frameShorts[1] = 0;
                    }
                    if (elapsed == 17) {
                      frameShorts[1] = 1;
                      frameShorts[6] = -256;
                      frameShorts[7] = -2048;
                      spawnLines(0, 0, -14080, -21760, 2560, 256);
                      cameraX2 = 0;
                      cameraY2 = 0;
                    }
                  }
                  long time = elapsed * 3 / 5;
                  // time is elapsed * 3 / 5 in integer math, so one time value can cover two
                  // ticks. Sound 0 is requested at elapsed 34, 75 and 76, and sound 2 at elapsed
                  // 50 and 51.
                  if ((time == 20) || (time == 45)) {
                    playSound(0);
                  }
                  if (time == 30) {
                    playSound(2);
                  }
                }
                break;
              case 14:
                if ((keyStates[4] == 3) || (keyStates[13] == 3) || (keyStates[18] == 3)) {
                  nextScreen = returnState;
                  exitRequested = true;
                  dragIndex = -1;
                  focusIndex = -1;
                }
                else {
                  selectOption(2, 0);
                }
                break;
              case 15:
                if ((keyStates[4] == 3) || (keyStates[13] == 3) || (keyStates[18] == 3)) {
                  nextScreen = 8;
                }
                else {
                  selectOption(2, 0);
                }
                break;
              case 16:
                selectOption(0, 0);
                if (elapsed >= 39) {
                  nextScreen = 9;
                }
                break;
              case 17:
                selectOption(0, 6);
                if ((keyStates[5] == 3) || (keyStates[17] == 3) || (keyStates[16] == 3)) {
                  // dataPad[3] is capped at 2.
                  if (dataPad[3] < 2) {
                    dataPad[3]++;
                  }
                  nextScreen = 15;
                  returnState = 8;
                  elapsed = 0L;
                }
                break;
              case 18:
                selectOption(0, 6);
                if ((keyStates[5] == 3) || (keyStates[17] == 3) || (keyStates[16] == 3)) {
                  nextScreen = 9;
                }
                break;
              case 26:
                if (keyStates[18] == 3) {
                  dataPad[0] = 1;
                  applySoundSetting();
                  nextScreen = 13;
                }
                else if (keyStates[17] == 3) {
                  dataPad[0] = 0;
                  nextScreen = 13;
                }
                break;
              default:
                break;
            }
          }
          
        }
        repaint();
        serviceRepaints();
        
        endFrame();

        // Waiting is measured from the frame start. A frame slower than frameDelayMs gets no wait
        // and nothing is caught up.
        long frameEnd = genesis + frameDelayMs;
        while (System.currentTimeMillis() < frameEnd) {
          Thread.yield();
        }
      }

      // This is reached only when gameState becomes 1. An exception skips the save and destroyApp.
      gameLoop.stop();
      saveRecords(true);
      cMIDlet.instance.destroyApp(true);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void drawFrame2(boolean dimmed, boolean highlighted) {
    backBuffer.setColor(0);
    backBuffer.setClip(0, 0, 140, 160);
    backBuffer.fillRect(0, 0, 140, 160);

    // highlighted wins over dimmed. flags[8] marks that a panel was painted, so renderScene
    // repaints the plain background next time.
    if (highlighted) {
      backBuffer.drawImage(backgroundImage, 10, 3, 0);
      fillPanel(12388100);
      flags[8] = true;
    } else if (dimmed) {
      fillPanel(0);
      flags[8] = true;
      backBuffer.drawImage(backgroundImage, 10, 3, 0);
    } else {
      backBuffer.drawImage(background, 0, 0, 20);
      flags[8] = false;
    }
  }

  public static void fillPanel(int color) {
    int panelX;
    int panelWidth;
    // Color 0 covers x 0..127, and any other color covers only the right half, 64..127.
    if (color == 0) {
      panelX = 0;
      panelWidth = 128;
    } else {
      panelX = 64;
      panelWidth = 64;
    }
    backBuffer.setClip(panelX, 0, panelWidth, 160);
    backBuffer.setColor(color);
    backBuffer.fillRect(panelX, 0, panelWidth, 160);
  }

  public static void renderScene() {
    frameDelayMs = 73L;
    if (flags[8] || soundOn) {
      drawFrame2(false, false);
      soundOn = false;
    }

    if (1 < elapsed)
    {
      fillScreen(0);
      
      graphics.drawImage(backBuffer2, 0, 0, 20);
      
      for (int i = 0; i < 24; i++) {
        // This draws at y 120..143 but skips 139 and 140.
        if ((i < 19) || (i > 20)) {
          graphics.drawImage(bgImage, 0, 120 + i, 20);
        }
      }
      
      drawText(0xffffff, getString(blockTables[0][fxCount]), 64, 126, 1);
    
      if (flags[2]) {
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(arrowImages[0], 106, 128, 20);
        graphics.drawImage(arrowImages[1], 22, 128, 20);
      }
    }

    if (gameState == 8)
      drawLabels(2);
  }

  public static void loadLevelText() {
    int base = 0;
    int limit = 19;
    int rangeStart;
    int rangeEnd;
    if ((currentSlot >= 1) && (currentSlot <= 3)) {
      rangeStart = 0;
      rangeEnd = 3;
    } else if ((currentSlot >= 4) && (currentSlot <= 5)) {
      rangeStart = 4;
      rangeEnd = 7;
    } else if ((currentSlot >= 6) && (currentSlot <= 7)) {
      rangeStart = 8;
      rangeEnd = 10;
    } else if ((currentSlot >= 100) && (currentSlot <= 101)) {
      rangeStart = 11;
      rangeEnd = 14;
    } else if ((currentSlot >= 102) && (currentSlot <= 103)) {
      rangeStart = 15;
      rangeEnd = 17;
    } else {
      rangeStart = 18;
      rangeEnd = 19;
    }

    // pick an entry in the range, avoiding already used ones for a limited number of tries
    int tries = 0;
    int pick;
    do {
      pick = randomRange(rangeStart, rangeEnd + 1);
      tries++;
    } while ((hitFlags[pick]) && (tries < rangeEnd - rangeStart));
    hitFlags[pick] = true;

    // Each entry is a pair of strings joined with '#'. The first must contain a space, or
    // substring throws. "S12 Title#Body" gives class 'S', frame 12, header "Title" and text
    // "Body".
    int entryIndex = 191 + pick * 2;
    String entry = new StringBuffer().append(getString(entryIndex)).append("#").append(getString(entryIndex + 1)).toString();
    entry.trim();
    levelClass = entry.charAt(0);

    int sep = entry.indexOf(" ");
    String numText = entry.substring(1, sep);

    try {
      animFrame2 = Integer.parseInt(numText);
    } catch (NumberFormatException ex) {
      // Text that is not a number falls back to frame 45.
      animFrame2 = 45;
    }

    int hashAt = entry.indexOf("#");
    headerText = entry.substring(sep + 1, hashAt);

    statusText = entry.substring(hashAt + 1, entry.length());

    // These reset so the new text is shown from the start.
    stage = 0;
    hintShown = false;
  }

  public static void drawLevelTitle() {
    fillScreen(0xFFFFFF);
    int color = 0xf100;
    if ((levelClass == 'G') || (levelClass == 'I')) {
      color = 0x10000;
    } else if (levelClass == 'S') {
      color = 0xe300;
    }
    // The shift gives 241 by default, 256 for 'G' or 'I', and 227 for 'S'. 241 matches the value
    // state 9 passes for flags[10].
    startLevel(60, color >> 8, 6);
    // clipY and bannerTimer are raised only while the card is drawn and are restored to 24 and 0
    // below. The card's x offset is 148 / 2 = 74 px.
    clipY = 12;
    bannerTimer = 148;
    drawScrolledView();

    int animFrame = animFrame2;

    Sprite.graphics = graphics;

    resetClip();
    if (levelClass == 'I') {
      if ((animFrame == 3) || (animFrame == 5)) {
        bossSprite.drawFrame(animFrame, 0, 112, 118, true);
      } else if (animFrame == 0) {
        bossSprite.drawFrame(0, 0, 113, 115, true);
      }
      // Class 'I' draws boss frames and then always shows card frame 45.
      animFrame = 45;
    }

    cardView.setFrame(animFrame);
    cardView.drawAt((cameraX - cameraX2 >> 8) + bannerTimer / 2, (cameraY - cameraY2 >> 8) + clipY, true);

    if (levelClass == 'S') {
      graphics.setClip(0, 0, 64, 80);
      dialogSprite.drawFrame(10, 0, 80, 120, false);
    }

    graphics.setColor(0);
    graphics.setClip(0, 0, 128, clipY);
    graphics.fillRect(0, 0, 128, clipY);
    textAlign = 0;
    int textWidth = wrapText(statusText, 64) * 10;
    int panelWidth = 126;

    clipY = 24;
    bannerTimer = 0;
    resetClip();
    // With a wrapText result of 6, the width is 60 and the position is 17 + 33 = 50.
    drawWrappedText(statusText, 5, 17 + (panelWidth - textWidth) / 2, 64, 0);
    resetClip();

    drawText(0xffffff, headerText, 64, 1, 1);
    hintShown = true;
  }

  public static void drawSlotPanel() {
    textAlign = 0;
    // The panel is drawn only when elapsed is 0.
    if (elapsed == 0)
    {
      fillScreen(0);
      byte slot = selectedSlot;
      // -1 falls back to button image 0.
      if (slot == -1) {
        slot = 0;
      }
      graphics.setColor(0xffffff);
      graphics.fillRect(14, 54, 100, 51);
      graphics.drawImage(buttonImages[slot], 16, 56, 20);

      int idx = 0;
      // If currentSlot is not in the first 18 entries, idx stops at 18 and 19 is shown.
      while ((idx < 18) && (itemOrder[idx] != currentSlot))
        idx++;
      drawCenteredText(64, 22, new StringBuffer().append(getString(175)).append(" ").append(idx + 1).toString(), false);

      int iconId = animTable[4];
      // -1 means the slot has no caption.
      if (iconId != -1) {
        drawCenteredText(64, 110, getString(iconId), false);
      }

      drawText(0xffffff, getString(431), 127, 149, 4);
    }
  }
}
