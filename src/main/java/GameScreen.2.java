import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas
  implements Runnable, CommandListener
{
  public static byte[] resourceData;
  public static boolean[] flags = new boolean[56];
  public static Graphics graphics;
  public static int idleTicks = 0;
  public static int counter = 0;
  public static long animTimer2;
  public static int status;
  public static Random random;
  public static int cameraX2;
  public static int cameraY2;
  public static boolean active;
  public static int bannerTimer;
  public static int clipY;
  public static Sprite sprite;
  public static int textAlign = 0;
  public static Image screenImage;
  public static Image[] arrowImages = new Image[3];
  public static int selection = -1;
  public static byte phase = 0;
  public static byte currentTrack = -1;
  public static byte[] keyStates = new byte[19];
  public static boolean[] keyTapped = new boolean[19];
  public static String message;
  public static int heroCount;
  public static String[] textLines = new String[16];
  public static int pendingAction = -1;
  public static byte coinCount = 0;
  public static short[] levelData;
  public static byte[][] codeTable;
  public byte[] recordData = new byte[18];
  public static int currentSlot = -1;
  public static RecordStore recordStore = null;
  public static int gameState = 0;
  public static byte[] saveData = new byte[36];
  public static byte mode;
  public static int[] counters = new int[5];
  public static Sprite hudPanel;
  public static int itemCursor;
  public static int bonus2;
  public static Image backBuffer2;
  public static Graphics backBuffer;
  public static int dragIndex = -1;
  public static int focusIndex = -1;
  public static int offset;
  public static short[] tileData;
  public static int[] palette;
  public static int blockCount;
  public static short[] flagTable;
  public static byte[][] animRows;
  public static byte stage;
  public static short[] ammoMax = new short[3];
  public static byte currentItem;
  public static short[] messageIds;
  public static int followIndex;
  public static int ammoCount;
  public static int cellIndex;
  public static Sprite cardView;
  public static Actor player;
  public static int cameraX;
  public static int cameraY;
  public static int currentTileId;
  public static int scrollY;
  public static int activeSlot = 0;
  public static byte activeSlotId;
  public static final byte[] layerOrder = {5, 8, 4, 6, 10, 14};
  public static int screenMode;
  public static int armedWeapon;
  public static int delay;
  public static int speed;
  public static int cachedLeft;
  public static int cachedRight;
  public static int[] stats;
  public static int keyResetFrames;
  public static boolean rightSoftPressed;
  public static boolean leftSoftPressed;
  public static boolean exitRequested;
  public static int[] rowMaps;
  public static int previousKeys;
  public static int pressedKeys;
  public static int releasedKeys;
  public static int heldKeys;
  public static int pendingReleases;
  public static String lastWrappedText;
  public static int lastLineCount;
  public static int scrollOffset;
  public static int menuIndex;
  public static byte[] dataPad;
  public static byte deathStage;
  public static byte grounded;

  public static void drawFrame (boolean ignore, boolean showButtons)
  {
    // Each call advances at most one step of the chain. flags[18] gives action -8 and sets
    // flags[15], which next gives -6 and sets flags[13], which then gives -7. flags[10] overrides
    // the chain and turns a set flags[15] into -3.
    if (screenMode != 32768) {
      if (flags[10]) {
        if (flags[15]) {
          pendingAction = -3;
          flags[15] = false;
        }
      }
      else if (flags[18]) {
        pendingAction = -8;
        animTimer2 = 0L;
        flags[15] = true;
        flags[18] = false;
      }
      else if (flags[15]) {
        pendingAction = -6;
        animTimer2 = 0L;
        flags[15] = false;
        flags[13] = true;
      }
      else if (flags[13]) {
        pendingAction = -7;
        animTimer2 = 0L;
        flags[13] = false;
      }
    }
    // This is set by every key event. The top 128x24 strip is redrawn once, and cachedLeft and
    // cachedRight are reset to -2 and -1.
    if (exitRequested) {
      clipDraw(0, 0, 128, 24);
      cachedLeft = -2;
      cachedRight = -1;
      exitRequested = false;
    }

    // The scrolled view goes to the back buffer. Overlays drawn after the switch below go to the
    // screen graphics.
    Sprite.drawTarget = backBuffer;
    updateViewport(cameraX2, cameraY2);
    drawScrolledView();

    Sprite.drawTarget = graphics;

    if (ignore) {
      drawHud();

      drawHand(4, 12);
    }

    int count = currentTileId;
    if (activeSlot != 0) {
      count = activeSlotId;
    }

    drawEntrySprites();

    // count must stay within 0 to 6. The second loop continues from the same i, so layerOrder
    // entries before count are drawn under the sprites, buttons and cursor, and the rest are drawn
    // over them.
    int i = 0;
    for (; i < count; i++) {
      drawSpriteLayer(layerOrder[i]);
    }

    drawSprites();

    if (showButtons) {
      drawButtons();
    }

    drawCursor();

    for (; i < 6; i++) {
      drawSpriteLayer(layerOrder[i]);
    }

    drawLines();

    updateFade(3);

    updateIntro();

    if (deathStage == 3) {
      drawMessage();
    }
    else if ((idleTicks > 27) && (pendingAction == -1) && (screenMode == 32))
    {
      if (flags[2])
        drawText(16711680, getString(158), 64, 12, 1);
      else {
        clipDraw(0, 12, 128, 10);
      }

    }
    else if (idleTicks == -1)
    {
      exitRequested = true;
      idleTicks = 0;
    }

    // Earlier draws leave their own clips, so the full-screen clip is restored before the arrow is
    // drawn.
    graphics.setClip(0, 0, 128, 160);
    // The arrow shows on 9 of every 10 ticks of animTimer2, giving a short blink.
    if (animTimer2 % 10L != 0L)
      graphics.drawImage(arrowImages[2], 120, 155, 20);
  }

  public static void drawMessageBox()
  {
    if (pendingAction == -1) {
      return;
    }
    if (flags[17]) {
      drawFrame(true, true);
      flags[17] = false;
    }
    resetClip();

    // The text is built once and kept in message until it is set back to null, so the formatting
    // below runs only on the first call for an action.
    if (message == null) {
      if (pendingAction == -2) {
        short ITEM_END = 178;
        if (grounded != 0) {
          ITEM_END = 177;
        }
        message = getString(ITEM_END);
        for (ITEM_END = 179; ITEM_END < 186; ITEM_END++) {
          message = new StringBuffer(String.valueOf(String.valueOf(message))).append(new StringBuffer(String.valueOf(String.valueOf(getString(ITEM_END)))).toString()).toString();
        }

        if (animTimer2 == 0L) {
          stats[7] = 0;
          stats[8] = 0;
          // This runs only on the summary's first frame (animTimer2 0). It resets the counting row
          // and its value and drops the low 8 bits of stats[2].
          stats[2] >>= 8;
        }
      }
      else if ((pendingAction == -6) || (pendingAction == -7) || (pendingAction == -8))
      {
        if (pendingAction == -8) {
          message = getString(387 + dataPad[3]);
        }
        else if (pendingAction == -7) {
          message = "";
          int i;
          for (i = 0; i < 6; i++)
          {
            // Reads up to 6 lines after messageIds[0]. The first character of the first line is
            // cut here and put back in front of the whole message below, so that line needs at
            // least one character.
            String line = getString(messageIds[0] + i + 1);
            if (line == null) {
              break;
            }
            if (i == 0) {
              line = line.substring(1, line.length());
            }
            if (line.length() <= 0) {
              break;
            }
            message = new StringBuffer(String.valueOf(String.valueOf(message))).append(new StringBuffer(String.valueOf(String.valueOf("\n"))).append(String.valueOf(line)).toString()).toString();
          }

          String msg = getString(messageIds[0] + 1);

          // With more than two lines, the leading newline from the first append is removed.
          if (i > 2) {
            message = message.substring(1, message.length());
          }
          if (i >= 6) {
            message = new StringBuffer(String.valueOf(String.valueOf(msg.substring(0, 1)))).append(String.valueOf(String.valueOf(message))).toString();
          }
          else
          {
            // String 390 goes after that first character only when fewer than 6 lines were found.
            message = new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(msg.substring(0, 1)))).append(getString(390)).append(message).toString())).toString();
          }
          byte item = dataPad[3];
          // Only the first '#' is replaced.
          message = replaceChar(message, '#', ammoMax[item]);
        } else {
          message = getString(messageIds[0]);
        }
        playSound(7);
      } else if (pendingAction == -3) {
        int count = readWord(currentSlot);
        if (count == 0)
          message = getString(190);
        else {
          message = new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(getString(186)))).append(" ").append(count).append(getString(187)).toString())).toString())).toString();
        }
      }
      else if (pendingAction == -4) {
        message = getString(188);
        if (bonus2 != 0)
          message = new StringBuffer(String.valueOf(String.valueOf(message))).append(new StringBuffer(String.valueOf(String.valueOf(" : ".concat(String.valueOf(String.valueOf(bonus2)))))).toString()).toString();
      }
      else if (pendingAction == -5) {
        message = getString(189);
      } else {
        message = getString(pendingAction);
      }
    }
    if (message.length() == 0) {
      return;
    }
    // A leading digit selects the animation shown beside the text
    int anim = 0;
    int start = 0;
    char c = message.charAt(0);
    if ('0' <= c) {
      if (c <= '9') {
        anim = (c - '0') % 10;
        start = 1;
      }
    }

    // The wrapped and drawn text excludes the animation digit.
    String text = message.substring(start);

    heroCount = wrapText(text, 108);
    // Height is one line more than the text, plus 15 pixels, and the box is centred in the area
    // below clipY. For example 3 lines give 55, and with clipY 12 top is (160 + 12 - 55) >> 1 =
    // 58.
    int height = (heroCount + 1) * 10 + 14 + 1;
    int top = 160 + clipY - height >> 1;

    if (animTimer2 <= 0L) {
      resetClip();
      graphics.setColor(16777215);
      graphics.fillRect(2, top, 124, height);
      graphics.setColor(1127287);
      graphics.drawRect(3, top + 1, 121, height - 3);
      graphics.drawRect(4, top + 2, 119, height - 5);

      if (animTimer2 <= 0L) {
        itemCursor = 0;
      }

      textAlign = 0;

      // Passing maxWidth 0 works only because wrapText(text, 108) ran just above with the same
      // text, so the cached lines are reused instead of rewrapping to zero width.
      drawWrappedText(text, 10, top + 14 + 2, 0, 0);
    }
    else {
      if (pendingAction != -2) {
        hudPanel.setAnimation(anim & 0xFF);

        int w = hudPanel.getFrame(itemCursor);

        // getFrame returns -1 past the last frame, so the animation loops back to frame 0.
        if (w == -1) {
          itemCursor = 0;
          w = 0;
        } else {
          itemCursor += 1;
        }
        hudPanel.drawFrame(anim & 0xFF, w, 113, top + 14, false);
      } else {
        int w = top + 14 + 2;
        w += 10;
        // stats[7] is the row being counted up, stats[8] its running value (8.8 fixed point) or a pause counter
        for (int i = 0; i < 7; i++) {
          int j = 16777215;
          int m;

          if (stats[7] == i) {
            // The step is a tenth of the target in 8.8 fixed point, so a row counts up in about
            // ten frames. For stats[i] 25 the step is 640, or 2.5 per frame.
            int k = (stats[i] << 8) / 10;
            j = 16711680;
            m = stats[8] >> 8;
            // A negative value is a pause. After a nonzero row it starts at -7, so the next row
            // begins one frame later. A zero row starts at -1 and waits 7 frames before it passes
            // -7.
            if (stats[8] < 0) {
              stats[8]--;
              if (stats[8] < -7) {
                stats[7]++;
                stats[8] = 0;
              }
              m = stats[i];
            } else if ((m < stats[i]) && (stats[i] >= 2))
            {
              stats[8] += k;
            } else {
              if (stats[i] == 0) {
                stats[8] = -1;
              } else {
                stats[8] = -7;
              }

              m = stats[i];
            }
          }
          else if (stats[7] >= i) {
            m = stats[i];
          }
          else {
            m = 0;
          }
          String s = "".concat(String.valueOf(String.valueOf(m)));
          if (i == 6) {
            s = new StringBuffer(String.valueOf(String.valueOf(s))).append("/10").toString();
          }
          m = measureText(0, 0, s, true, false, true);

          int n = 118 - m;
          int cy = w + i * 10;

          graphics.setColor(16777215);
          graphics.setClip(n, cy, m, 10);
          graphics.fillRect(n, cy, m, 10);

          drawText(j, s, n, cy, 0);
        }
      }

      if (animTimer2 > 100L)
      {
        if (flags[2])
          drawText(16711680, getString(174), 64, 10, 1);
        else
          clipDraw(0, 10, 98, 10);
      }
    }
  }

  public static void startLevel(int heroX, int heroY, int levelId)
  {
    followIndex = -1;
    ammoCount = -1;
    cellIndex = -1;

    // Camera coordinates keep 8 fractional bits, so heroX 10 becomes 2560.
    cameraX = (heroX << 8);
    cameraY = (heroY << 8);
    clipY = 12;

    selectSlot(levelId);

    updateCamera(true, true);

    updateVisibleLists();

    Sprite.drawTarget = backBuffer;

    focusIndex = -1; dragIndex = -1;
    GameScreen.updateViewport(cameraX2, cameraY2);
  }

  public static void updateLevelSelect()
  {
    // Each levelData entry has 5 shorts: animation, level id, x, y and hint index.
    int base = phase * 5;

    // The preview is rebuilt only when phase changes, and currentTrack remembers the entry on
    // screen.
    if (phase != currentTrack)
    {
      currentTrack = phase;

      startLevel(levelData[(base + 2)], levelData[(base + 3)], levelData[(base + 1)]);

      animTimer2 = 0L;

      fillScreen(0);

      Sprite.drawTarget = backBuffer;
      short ox = levelData[(base + 2)]; short oy = levelData[(base + 3)];

      cardView.setAnimation(levelData[(base + 0)]);
      cardView.reset();

      short id = levelData[(base + 0)];
      // Tile the preview so it wraps around the 140x160 buffer
      int dx = ox % 140;
      int dy = oy % 160;
      cardView.draw(dx, dy, false);
      cardView.draw(dx - 140, dy, false);
      cardView.draw(dx, dy - 160, false);
      cardView.draw(dx - 140, dy - 160, false);
      cardView.draw(dx + 140, dy, false);
      cardView.draw(dx, dy + 160, false);
      cardView.draw(dx + 140, dy + 160, false);

      toGrayscale(1);

      bannerTimer = 20; clipY = 12;
      drawScrolledView();
    }
    else {
      // The side frame and hint line are drawn only on tick 1. The bottom bar and arrows are
      // redrawn on every call.
      if (animTimer2 == 1L) {
        resetClip();

        graphics.setColor(0);
        graphics.fillRect(0, 148, 128, 12);
        graphics.fillRect(118, 0, 10, 160);
        graphics.fillRect(0, 0, 10, 160);

        graphics.setClip(0, 0, 128, 148);
        for (int i = 0; i < 27; i += 2) {
          for (int j = 0; j < 2; j++) {
            int cx = 4;
            if (j == 1) {
              cx = 119;
            }
            graphics.setColor(16777215);
            graphics.fillRect(cx, 0xC + 4 + i * 5, 5, 5);
          }
        }

        drawText(16777215, getLevelHints(levelData[(phase * 5 + 4)]), 64, 1, 1);
      }

      resetClip();

      graphics.setColor(0);

      graphics.fillRect(22, 2, 7, 7);
      graphics.fillRect(106, 2, 7, 7);
      graphics.fillRect(0, 148, 128, 12);

      if (flags[2]) {
        drawText(16777215, getString(174), 64, 148, 1);

        resetClip();

        // The left arrow is hidden on the first entry and the right arrow on the last (coinCount -
        // 1).
        if (phase != 0) {
          graphics.drawImage(arrowImages[1], 22, 2, 20);
        }
        if (phase != coinCount - 1)
          graphics.drawImage(arrowImages[0], 106, 2, 20);
      }
    }
  }

  public static String getWorldName(int id)
  {
    if (id == 255) {
      return "AllAir";
    }
    if (id == 254) {
      return "AllSlide";
    }
    return getString(366 + id);
  }

  public static String getLevelHints(int index)
  {
    String s = new String("");

    // An index at or past blockCount gives an empty string.
    if (index >= blockCount) {
      return s;
    }

    // With bit 0x80 set, every name in animRows[index][1..n] is listed, where n is stored in
    // animRows[index][0]. Without it only the first name is used.
    boolean d = (flagTable[index] & 0x80) != 0;

    if (d)
    {
      for (int i = 1; i <= animRows[index][0]; i++)
        s = new StringBuffer(String.valueOf(String.valueOf(s))).append(new StringBuffer(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(getWorldName(animRows[index][i] & 0xFF)))).append(" ").toString())).toString())).toString())).toString()).toString();
    }
    else {
      s = new StringBuffer(String.valueOf(String.valueOf(s))).append(new StringBuffer(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(getWorldName(animRows[index][1] & 0xFF)))).append(" ").toString())).toString())).toString();
    }

    return s;
  }

  public static void toGrayscale(int i)
  {
    int w = 140; int h = 160;
    backBuffer.setClip(0, 0, w, h);

    if (rowMaps == null) {
      rowMaps = new int[w];
    }
    // Works one 140-pixel row at a time so only a one-row buffer is needed, and rowMaps is dropped
    // afterwards.
    for (int y = 0; y < h; y++)
    {
      backBuffer2.getRGB(rowMaps, 0, w, 0, y, w, 1);

      for (int x = 0; x < w; x++) {
        switch (i) {
        case 0:
          break;
        case 1:
          int rgb = rowMaps[x];
          int gray = (rgb & 0xFF0000) >>> 16;
          int g2 = (rgb & 0xFF00) >>> 8;
          int b = rgb & 0xFF;

          // Mode 1 averages the three channels, so (200, 100, 30) gives 110. Mode 0 copies the row
          // unchanged.
          gray = (gray + g2 + b) / 3;

          rowMaps[x] = (0xFF000000 | gray << 16 | gray << 8 | gray);
        }
      }

      backBuffer.drawRGB(rowMaps, 0, w, 0, y, w, 1, false);
    }

    rowMaps = null;
    System.gc();
  }

  public static int findIndexByCode(int code)
  {
    for (int i = 0; i < 18; i++) {
      if (codeTable[i][0] == code)
        return i;
    }
    // A code that is not found returns entry 1, not -1.
    return 1;
  }

  public static String replaceChar(String str, char c, int n)
  {
    int i = str.indexOf(c);

    if (i != -1) {
      str = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(str.substring(0, i)))).append(n).append(str.substring(i + 1, str.length())).toString()));
    }

    return str;
  }

  public static int randomRange(int a, int b)
  {
    // Equal bounds return a without drawing a number, which also avoids a modulo by zero.
    if (b - a == 0) return a;
    int n = random.nextInt();

    if (n < 0) n = -n;

    return n % (b - a) + a;
  }

  public static int clamp(int n, int a, int b) {
    if (n < a) n = a;
    if (n > b) n = b;

    return n;
  }

  /**
   * t counts in 1/256 steps and is clamped to 0..256, so lerp(0, 100, 128) is 50.
   */
  public static int lerp(int a, int b, int t) {
    if (t < 0) t = 0;
    if (t > 256) t = 256;

    return a + ((b - a) * t >> 8);
  }

  public void keyPressed(int keyCode)
  {
    heldKeys |= keyToMask(keyCode);
    idleTicks = 0;
    exitRequested = true;
  }

  public void keyRepeated(int keyCode)
  {
    heldKeys |= keyToMask(keyCode);
    idleTicks = 0;
    exitRequested = true;
  }

  public void keyReleased(int keyCode)
  {
    int flag = keyToMask(keyCode);

    // A key released before the frame saw it press stays held until the end of the frame
    if ((previousKeys & flag) != 0)
      heldKeys &= (flag ^ 0xFFFFFFFF);
    else {
      pendingReleases |= flag;
    }
    idleTicks = 0;
    exitRequested = true;
  }

  private int keyToMask(int code)
  {
    // Codes 48 to 57 map to bits 0 to 9, 42 to bit 10 and 35 to bit 11. Any code not listed gives
    // 0 and is ignored.
    switch (code) {
    case 48:
      return 1;
    case 49:
      return 2;
    case 50:
      return 4;
    case 51:
      return 8;
    case 52:
      return 16;
    case 53:
      return 32;
    case 54:
      return 64;
    case 55:
      return 128;
    case 56:
      return 256;
    case 57:
      return 512;
    case 42:
      return 1024;
    case 35:
      return 2048;
    case -1:
      return 4096;
    case -2:
      return 32768;
    case -3:
      return 8192;
    case -4:
      return 16384;
    case -5:
      return 65536;
    case -6:
      return 262144;
    case -7:
      return 131072;
    }
    return 0;
  }

  public void resetKeys()
  {
    armedWeapon = 0;
    armedWeapon = 0;
    for (int i = 0; i < 19; i++) {
      keyTapped[i] = false;
      keyStates[i] = 0;
    }
  }

  private void updateKeys()
  {
    if (gameState == 2) {
      return;
    }
    pressedKeys = ~previousKeys & heldKeys;
    releasedKeys = previousKeys & ~heldKeys;
    if (rightSoftPressed && (previousKeys & 0x20000) == 0) {
      pressedKeys |= 0x20000;
    }
    if (leftSoftPressed && (previousKeys & 0x40000) == 0) {
      pressedKeys |= 0x40000;
    }
    rightSoftPressed = false;
    leftSoftPressed = false;
    previousKeys = heldKeys;
    // This runs after the edges above are computed, so it only clears states from earlier frames.
    // This frame's presses and releases are still applied in the loop below.
    if (keyResetFrames > 0) {
      resetKeys();
      keyResetFrames--;
    }
    for (int i = 0; i < 19; i++) {
      boolean changed = false;
      // Bits 0 to 18 cover every mask keyToMask returns, from 1 for code 48 up to 262144 (1 << 18)
      // for -6.
      int mask = 1 << i;
      if ((pressedKeys & mask) != 0) {
        keyStates[i] = 1;
        changed = true;
      } else if ((releasedKeys & mask) != 0) {
        // A release of a key whose state is 0, for example after resetKeys, is still reported as a
        // one-frame press. endKeyFrame then moves it to 3 and on to 0.
        if (keyStates[i] == 0) {
          keyTapped[i] = true;
          keyStates[i] = 1;
          changed = true;
        } else {
          keyStates[i] = 3;
        }
      }
      if (changed) {
        armedWeapon = 0;
      }
    }
    // Idle time counts only in gameState 3 with the player's action 0. Otherwise a nonzero count
    // becomes -1, which drawFrame turns into a redraw of the top strip and a reset to 0.
    if (gameState == 3 && screenMode != 1 && player.action == 0) {
      idleTicks++;
    } else if (idleTicks != 0) {
      idleTicks = -1;
    }
  }

  private void endKeyFrame()
  {
    heldKeys &= ~pendingReleases;
    // The soft key bits (131072 from -7, 262144 from -6) never stay held past one frame, so each
    // soft key press is reported once.
    if ((heldKeys & 0x20000) != 0) {
      heldKeys -= 131072;
    }
    if ((heldKeys & 0x40000) != 0) {
      heldKeys -= 262144;
    }
    pendingReleases = 0;
    for (int i = 0; i < 19; i++) {
      if (keyStates[i] == 1) {
        if (keyTapped[i]) {
          keyStates[i] = 3;
        } else {
          keyStates[i] = 2;
        }
      } else if (keyStates[i] == 3) {
        keyStates[i] = 0;
      }
      keyTapped[i] = false;
    }
  }

  // Splits text into textLines so that each line fits maxWidth; the result for the last text is cached
  public static int wrapText(String text, int maxWidth)
  {
    // The cache is keyed by text alone, so wrapping the same text at another width returns the
    // earlier lines. The result must also fit the 16 entries of textLines.
    if (text.equals(lastWrappedText) && lastLineCount > 0) {
      return lastLineCount;
    }
    lastWrappedText = text;
    int length = text.length();
    int start = 0;
    int len = 0;
    int count = 0;
    int lastSpace = 0;
    while (start < length) {
      char c = '\0';
      boolean atEnd = start + len >= length;
      if (!atEnd) {
        c = text.charAt(start + len);
      }
      int pos = start + len;
      if (!atEnd && c != '\n' && measureText(0, 0, text.substring(start, start + len), true, false, true) <= maxWidth) {
        len++;
      } else {
        text.substring(start, start + len);
        text.substring(lastSpace, text.length());
        // start equal to lastSpace + 1 means no space was seen inside the current line, so the
        // line is cut one character short and ends with "-".
        if (!atEnd && c != '\n' && start == lastSpace + 1) {
          // No space to break at: hyphenate the word
          textLines[count++] = String.valueOf(String.valueOf(text.substring(start, start + len - 1))).concat("-");
          start += len - 1;
          len = 0;
        } else {
          int end = start + len;
          if (lastSpace > start && !atEnd && c != '\n') {
            end = lastSpace;
          }
          if (atEnd) {
            textLines[count++] = text.substring(start, text.length());
          } else {
            textLines[count++] = text.substring(start, end);
          }
          // Also skips the break character, so the space or newline at the break does not start
          // the next line.
          start += end - start + 1;
          len = 0;
        }
      }
      if (c == ' ') {
        lastSpace = pos;
      }
    }
    lastLineCount = count;
    return count;
  }

  public static int drawWrappedText(String text, int x, int y, int maxWidth, int anchor)
  {
    int count = wrapText(text, maxWidth);
    int i;
    for (i = 0; i < count; i++) {
      drawText(-1, textLines[i], x, y + i * 10, anchor);
    }
    return i * 10;
  }
}
