import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen
  extends GameCanvas
  implements Runnable, CommandListener
{
  public static boolean[] flags = new boolean[56];
  public static Graphics graphics;
  public static int frameCount = 0;
  public static long animTimer2;
  public static int nextScreen = -1;
  public static int returnState;
  public static int level;
  public static Random random;
  public static boolean fastMode;
  public static int bannerTimer;
  public static int clipY;
  public static Sprite mainSprite;
  public static int textAlign = 0;
  public static Image titleImage;
  public static Image background;
  public static Image backgroundImage;
  public static Image[] buttonImages = new Image[2];
  public static long saveTime = 0L;
  public static byte phase = 0;
  public static String[] labels = new String[16];
  public static int lineCount;
  public static byte[] saveData = null;
  public static int[] offsets = null;
  public static short[] levelData;
  public static byte[] bufferA;
  public static byte selectedSlot = -1;
  public static RecordStore recordStore = null;
  public static int keyHold = 0;
  public static byte gameState = 0;
  public static int gameState2 = 0;
  public static long keyRepeat = 73L;
  public static byte[] cacheBuf = new byte[36];
  public static String statusText;
  public static byte stage;
  public static boolean hintShown = false;
  public static int[] counters = new int[5];
  public static Image bufferImage;
  public static byte[] resourceBytes;
  public static Image backBuffer2;
  public static Graphics backBuffer;
  public static byte[] columnMap;
  public static int score;
  public static Sprite dialogSprite;
  public static Sprite cellRenderer;
  public static byte[] columnMap2;
  public static byte subState;
  public static int frameIndex = 0;
  public static Sprite cardView;
  public static int cameraX;
  public static int cameraY;
  public static int pauseCounter;
  public static int fadeTimer;
  public static boolean hidden;
  public static int pendingCount;
  public static boolean exitRequested;
  public static StringBuffer textBuf;
  public static byte[] midiData;
  public static Player[] players;
  public static int[] playerOffsets;
  public static boolean[] isMidi;
  public static int currentPlayer;
  private static GameLoop gameLoop;
  public static long lastPlayTime;
  public static int[] playerLengths;
  public static byte[][] blockTables;
  public static int menuIndex;
  public static byte[] dataPad;
  public static int frameCount2;
  
  // Builds the string with the given index from the packed text bytes
  public static String getString(int string)
  {
    // This clears at most 256 characters. offsets must hold an entry at string + 1, and equal
    // offsets give an empty string.
    textBuf.delete(0, 256);
    for (int i = offsets[string]; i < offsets[(string + 1)]; i++) {
      textBuf.append((char)saveData[i]);
    }
    return textBuf.toString();
  }
  
  public static void loadSounds()
  {
    try
    {
      System.gc();
      players = new Player[14];
      isMidi = new boolean[14];
      playerOffsets = new int[15];
      int totalLength = 0;
      playerOffsets[0] = 0;
      // Only the first 12 slots hold MIDI tracks. playerOffsets is a running sum, so lengths 100
      // and 200 give offsets 0, 100 and 300.
      for (int i = 0; i < 12; i++)
      {
        isMidi[i] = true;
        totalLength += playerLengths[i];
        playerOffsets[(i + 1)] = totalLength;
      }
      midiData = new byte[totalLength];
      // The 12 tracks lie back to back in resourceBytes from a fixed position. Any failure here is
      // swallowed, and prepare still runs.
      System.arraycopy(resourceBytes, 9041, midiData, 0, playerOffsets[12]);
    }
    catch (Exception e) {}
    gameLoop.prepare();
  }
  
  public static void playSound(int soundIndex)
  {
    // A first dataPad byte of 1 mutes all sound effects.
    if (dataPad[0] == 1) {
      return;
    }
    System.out.println("play sound");
    // Sounds within 150 ms of the last track start are dropped. lastPlayTime is set by playTrack
    // and stopTrack, not here.
    if (System.currentTimeMillis() - lastPlayTime >= 150L) {
      gameLoop.play(soundIndex);
    }
  }
  
  public boolean playTrack(int trackIndex)
  {
    // stopTrack closes any playing track and leaves currentPlayer at -1 and lastPlayTime far in
    // the past before the new track is set up.
    stopTrack();
    
    long now = System.currentTimeMillis();
    boolean keepOpen = false;
    try
    {
      try
      {
        if ((currentPlayer != -1) && (currentPlayer < 12))
        {
          if (now - lastPlayTime < 23L) {
            return false;
          }
          if (currentPlayer == trackIndex) {
            keepOpen = true;
          }
          if ((trackIndex < 12) && (trackIndex >= 0))
          {
            synchronized (players)
            {
              if (!keepOpen)
              {
                if ((players[currentPlayer] != null) && (players[currentPlayer].getState() != 0)) {
                  players[currentPlayer].close();
                }
                players[currentPlayer] = null;
              }
            }
            currentPlayer = -1;
          }
        }
        if ((trackIndex < 12) && (trackIndex >= 0))
        {
          ByteArrayInputStream inputStream = new ByteArrayInputStream(midiData, playerOffsets[trackIndex], playerLengths[trackIndex]);
          // The stream's mark starts at the given offset, so reset keeps reading from the start of
          // this track's bytes.
          inputStream.reset();
          synchronized (players)
          {
            if (!keepOpen)
            {
              if (isMidi[trackIndex]) {
                players[trackIndex] = Manager.createPlayer(inputStream, "audio/midi");
              } else {
                players[trackIndex] = Manager.createPlayer(inputStream, "audio/amr");
              }
              players[trackIndex].addPlayerListener(cMIDlet.instance);
              // 0 is CLOSED; a player in any other state is realized and its volume set to 100,
              // the top of the 0 to 100 scale.
              if (players[trackIndex].getState() != 0) {
                try
                {
                  players[trackIndex].realize();
                  VolumeControl volumeControl = (VolumeControl)((Controllable)players[trackIndex]).getControl("javax.microedition.media.control.VolumeControl");
                  if (volumeControl != null) {
                    volumeControl.setLevel(100);
                  }
                }
                catch (MediaException e) {}
              }
              // 100 is UNREALIZED, meaning realize failed, so start is skipped.
              if (players[trackIndex].getState() != 100) {
                try
                {
                  players[trackIndex].start();
                }
                catch (MediaException e) {}
              }
            }
            else if (players[trackIndex] != null)
            {
              // 400 is STARTED, so a playing track is stopped and started again.
              if (players[trackIndex].getState() == 400)
              {
                try
                {
                  players[trackIndex].stop();
                }
                catch (MediaException e) {}
                try
                {
                  players[trackIndex].start();
                }
                catch (MediaException e) {}
              }
              // 300 is PREFETCHED, so a stopped track resumes.
              if (players[trackIndex].getState() == 300) {
                try
                {
                  players[trackIndex].start();
                }
                catch (MediaException e) {}
              }
            }
          }
        }
      }
      catch (Exception ex)
      {
        // On any failure the slot is emptied and true is returned without recording the track as
        // current.
        synchronized (players)
        {
          if (players[trackIndex] != null) {
            players[trackIndex] = null;
          }
        }
        return true;
      }
    }
    catch (ArrayIndexOutOfBoundsException e) {}
    // Indices 12 and above create no player but are still recorded here; stopTrack ignores them.
    currentPlayer = trackIndex;
    lastPlayTime = now;
    
    return true;
  }
  
  public static void stopTrack()
  {
    try
    {
      if ((currentPlayer != -1) && (currentPlayer < 12)) {
        synchronized (players)
        {
          if (players[currentPlayer] != null) {
            players[currentPlayer].close();
          }
          players[currentPlayer] = null;
        }
      }
      currentPlayer = -1;
      // This is set far in the past so the 150 ms throttle in playSound does not hold back the
      // next sound.
      lastPlayTime = -1000000L;
    }
    catch (Exception e) {}
  }
  
  // Splits the resource bytes into blocks, each preceded by a little-endian length that counts its own two bytes
  public static byte[][] splitResource(int offset, int count)
  {
    // offset is a local copy, so the caller's position is not advanced.
    byte[][] result = null;
    result = new byte[count][];
    for (int i = 0; i < count; i++)
    {
      int dataLen = resourceBytes[(offset++)] & 0xFF;
      dataLen |= (resourceBytes[(offset++)] & 0xFF) << 8;
      // For example, header bytes 05 00 give 5 - 2 = 3 data bytes. A header below 2 gives a
      // negative size, and the allocation throws.
      dataLen -= 2;
      result[i] = new byte[dataLen];
      System.arraycopy(resourceBytes, offset, result[i], 0, dataLen);
      offset += dataLen;
    }
    return result;
  }
  
  public static void saveRecords(boolean overwrite)
  {
    try
    {
      recordStore = RecordStore.openRecordStore("gss2", true);
      // Overwriting assumes records 1 to 3 exist; appending gets those IDs only on a fresh store.
      if (overwrite)
      {
        recordStore.setRecord(1, bufferA, 0, 54);
        recordStore.setRecord(2, cacheBuf, 0, 36);
        recordStore.setRecord(3, dataPad, 0, 5);
      }
      else
      {
        recordStore.addRecord(bufferA, 0, 54);
        recordStore.addRecord(cacheBuf, 0, 36);
        recordStore.addRecord(dataPad, 0, 5);
      }
    }
    catch (Exception e) {}
    // Closing sits in its own try so it is attempted even when a write fails.
    try
    {
      recordStore.closeRecordStore();
    }
    catch (Exception e) {}
  }
  
  public static void clearSaveData()
  {
    // bufferA is zeroed whole; the other two are zeroed only over the lengths that are saved.
    for (int i = 0; i < bufferA.length; i++) {
      bufferA[i] = 0;
    }
    for (int i = 0; i < 36; i++) {
      cacheBuf[i] = 0;
    }
    for (int i = 0; i < 5; i++) {
      dataPad[i] = 0;
    }
  }
  
  public static void resetProgress(boolean save)
  {
    flags[7] = true;
    clearSaveData();
    if (save) {
      saveRecords(false);
    }
  }
  
  public static void loadRecords()
  {
    try
    {
      recordStore = null;
      recordStore = RecordStore.openRecordStore("gss2", false);
      // Zeroing first leaves at 0 any bytes beyond a shorter stored record.
      clearSaveData();
      recordStore.getRecord(1, bufferA, 0);
      recordStore.getRecord(2, cacheBuf, 0);
      recordStore.getRecord(3, dataPad, 0);
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      // Any failure, including a missing store, resets progress and writes fresh records.
      resetProgress(true);
    }
  }
  
  // Screen transition: a grid of growing black squares; returns true once the screen is fully covered
  public static boolean drawWipe()
  {
    // 73 is the idle value that updateState restores after a switch; the wipe lowers it to 15 only
    // while it runs.
    if (keyRepeat == 73L) {
      keyRepeat = 15L;
    }
    graphics.setClip(0, 0, 128, 160);
    int gridW = 9;
    int gridH = 11;
    int complete = 0;
    // The outer index steps horizontally over 9 columns and the inner one vertically over 11 rows,
    // which reaches past 128x160 so the edge cells are covered.
    for (int y = 0; y < gridW; y++) {
      for (int x = 0; x < gridH; x++)
      {
        // Every cell has the same size, so complete is either 0 or all 99 cells; e.g. keyHold 3
        // gives 6-pixel squares centred in each 16-pixel cell.
        int size = 2 * keyHold;
        if (size >= 16)
        {
          size = 16;
          complete++;
        }
        graphics.setColor(0);
        graphics.fillRect(y * 16 + 8 - size / 2, x * 16 + 8 - size / 2, size, size);
      }
    }
    if (complete == gridW * gridH)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      return true;
    }
    return false;
  }
  
  public void paint(Graphics g)
  {
    // While hidden nothing is drawn and updateState does not run, so pending screen changes wait.
    if (hidden) {
      return;
    }
    try
    {
      graphics = g;
      Sprite.graphics = g;
      // Screen 1 draws nothing, and while a switch is pending only the wipe is drawn over the last
      // frame.
      if ((gameState2 != 1) && (nextScreen == -1)) {
        if (gameState2 == 3) {
          drawGame(true, true);
        } else {
          switch (gameState2)
          {
          case 16: 
            // This screen is drawn only on its first frame and then left as is. Slot -1 shows the
            // first button image.
            if (animTimer2 == 0L)
            {
              fillScreen(0);
              
              byte mode = (byte)(selectedSlot == -1 ? 0 : selectedSlot);
              graphics.setColor(16777215);
              graphics.fillRect(14, 54, 100, 51);
              graphics.drawImage(buttonImages[mode], 16, 56, 20);
              textAlign = 0;
              drawCenteredText(64, 22, getString(354), false);
              drawCenteredText(64, 130, getString(355 + mode), false);
            }
            break;
          case 22: 
          case 23: 
          case 24: 
          case 21: 
          case 12: 
            drawMenuScreen();
            break;
          case 17: 
            fillScreen(0);
            // Frame 1 only plays the sound, so it starts once per visit.
            if (animTimer2 == 1L)
            {
              playSound(8);
            }
            else
            {
              if (animTimer2 >= 15L)
              {
                String dialog = "";
                // The text is three pages of three strings each; pages are separated by '#' and
                // lines within a page by newlines.
                for (int r = 0; r < 3; r++)
                {
                  for (int c = 0; c < 3; c++) {
                    dialog = dialog + getString(357 + r * 3 + c) + (c != 2 ? "\n" : "    ");
                  }
                  if (r != 2) {
                    dialog = dialog + "#";
                  }
                }
                // Text types out one character per frame from frame 15. Only the text after the
                // last '#' shows, so each page replaces the previous one, and the screen is blank
                // just as a '#' is reached.
                int shown = (int)animTimer2 - 15;
                if (shown > dialog.length()) {
                  shown = dialog.length();
                }
                String visible = dialog.substring(0, shown);
                int lastSep = visible.lastIndexOf('#');
                if (lastSep >= 0) {
                  if (lastSep != visible.length() - 1) {
                    visible = visible.substring(lastSep + 1, visible.length());
                  } else {
                    visible = "";
                  }
                }
                graphics.setColor(16711680);
                textAlign = 1;
                drawWrappedText(visible, 8, 8, 112, 0);
              }
              Sprite.graphics = graphics;
              dialogSprite.drawFrame(71, 0, 60, 100, false);
              cellRenderer.drawFrame(31, (animTimer2 >= 15L) && (flags[2]) ? 1 : 0, 60, 100, false);
              
              int barWidth = 68;
              if (animTimer2 < 15L) {
                // The bar grows over the first 15 frames; e.g. frame 5 gives 5 * 68 / 15 = 22
                // pixels.
                barWidth = (int)animTimer2 * 68 / 15;
              }
              int barFrame = (int)animTimer2;
              if (barFrame > 15) {
                barFrame = 15;
              }
              cardView.drawFrame(43, barFrame, barWidth, 150, false);
            }
            if (flags[2]) {
              drawText(16777215, getString(174), 64, 149, 1);
            }
            break;
          case 8: 
            renderScene();
            break;
          case 9: 
            if (statusText.length() > 0)
            {
              if (!hintShown) {
                drawLevelTitle();
              }
              graphics.setColor(0);
              resetClip();
              graphics.fillRect(0, 148, 128, 12);
              if ((flags[2]) && (gameState == 2)) {
                drawText(16777215, getString(174), 64, 149, 1);
              }
            }
            else
            {
              drawLines();
            }
            break;
          case 4: 
            clearScreenStatus();
            break;
          case 5: 
            setScreen(4, 0L);
            break;
          case 2: 
            if (frameIndex < 4)
            {
              if (!flags[9])
              {
                fillScreen(0);
                if (titleImage != null) {
                  graphics.drawImage(titleImage, 11, 64, 20);
                }
                // flags[9] keeps the title image from being redrawn every frame.
                flags[9] = true;
              }
            }
            else if ((frameIndex == 4) || (frameIndex == 8))
            {
              int start = 417;
              int lineCount = 8;
              if (frameIndex == 8)
              {
                start = 425;
                lineCount = 5;
              }
              fillScreen(0);
              int lineHeight = 10;
              // With 8 lines the block starts at y 20, and with 5 lines at y 35.
              int yStart = 40 - (lineCount * lineHeight >> 1);
              for (int i = 0; i < lineCount; i++) {
                drawText(16711680, getString(start + i), 64, 20 + yStart + i * lineHeight, 1);
              }
            }
            drawText(16777215, getString(431), 64, 125, 1);
            resetClip();
            graphics.setColor(16711680);
            graphics.drawRect(5, 148, 118, 5);
            graphics.setColor(16777215);
            // Twelve loading steps fill the 114-pixel bar; e.g. frameIndex 6 gives 57.
            int progress = frameIndex * 114 / 12;
            graphics.fillRect(7, 150, progress, 2);
            break;
          case 6: 
            updateLevelSelect();
            break;
          case 14: 
            if (animTimer2 == 0L)
            {
              drawBackground(true, false);
              fillScreen(0);
              resetClip();
              graphics.drawImage(backBuffer2, 0, 0, 20);
              int creditLineBase = 241;
              int creditLineCount = 8;
              for (int i = 0; i < creditLineCount; i++)
              {
                String statusName = getString(creditLineBase + i);
                
                int colon = statusName.indexOf(":");
                
                int ypos = 30 + i * 10;
                // Each credit line is split at its first colon into two parts drawn at the left
                // and right edges. Lines without a colon, or starting with one, are skipped.
                if (colon > 0)
                {
                  drawText(16777215, statusName.substring(colon + 1, statusName.length()), 2, ypos, 0);
                  
                  drawText(16777215, statusName.substring(0, colon), 126, ypos, 4);
                }
              }
            }
            drawLabels(1);
            break;
          case 15: 
          {
            fillScreen(0);
            // Each slide lasts 52 frames of animTimer2, and after 15 slides the show hands over to
            // screen 8.
            int frameLength = (int)animTimer2 % 52;
            int slideIdx = (int)animTimer2 / 52;
            // The reveal width grows 128/13 pixels per frame and covers the screen from frame 13;
            // e.g. frame 6 gives 59.
            int lineProgress = frameLength * 128 / 13;
            if (slideIdx >= 15)
            {
              nextScreen = 8;
              break;
            }
            // The slide is rendered into the back buffer only on its first frame; later frames
            // just blit it with a clip and a vertical offset.
            if (frameLength == 0)
            {
              String title = getString(249 + slideIdx * 7);
              String join = "";
              int line = 0;
              for (int i = 1; i < 7; i++)
              {
                String linedata = getString(249 + slideIdx * 7 + i);
                // The marker "x.x.x" is replaced with the MIDlet-Version property, and empty lines
                // are dropped from the slide.
                if (linedata.indexOf("x.x.x") != -1) {
                  linedata = linedata.substring(0, linedata.indexOf("x.x.x")) + ((MIDlet)cMIDlet.instance).getAppProperty("MIDlet-Version") + linedata.substring(linedata.indexOf("x.x.x") + "x.x.x".length(), linedata.length());
                }
                if (linedata.length() != 0) {
                  join = join + linedata + '\n';
                }
              }
              int totalLines = wrapText(join, 128);
              // The shift binds looser than subtraction, so the whole remainder is halved; e.g. 4
              // lines give (160 - 40 - 20) >> 1 = 50.
              int startY = 160 - totalLines * 10 - 20 >> 1;
              
              graphics = backBuffer;
              resetClip();
              graphics.setColor(0);
              graphics.fillRect(0, 0, 140, 160);
              textAlign = 0;
              drawCenteredText(64, startY, title, false);
              graphics.setColor(16776960);
              textAlign = 2;
              drawWrappedText(join, 64, startY + 20, 128, 1);
              graphics = g;
              // This stores into the static field, not a local. The count is only computed on a
              // slide's first frame, and the later frames need it for scrolling.
              lineCount = totalLines;
            }
            int scrollSteps = (80 + lineCount * 16 + 32) / 4;
            if (frameLength - 26 >= scrollSteps) {
              animTimer2 += 130L - (int)animTimer2 % 130;
            } else {
              int scroll = 0;
              // Scrolling starts 26 frames into a slide and moves 4 pixels per frame.
              if (frameLength >= 26) {
                scroll = -(frameLength - 26) * 4;
              }
              graphics.setClip(0, 0, lineProgress, 160);
              graphics.drawImage(backBuffer2, 0, scroll, 20);
              if (frameLength < 14)
              {
                Sprite.graphics = graphics;
                cardView.drawFrame(5, frameLength, lineProgress, 96, false);
              }
              resetClip();
            }
            drawLabels(1);
            break;
          }
          case 10: 
            if ((animTimer2 > 3L) || (counters[3] == 0))
            {
              drawGame(true, false);
              if (counters[3] == 1) {
                if (flags[2]) {
                  drawText(16711680, getString(176), 64, 12, 1);
                } else {
                  clipDraw(0, 12, 128, 10);
                }
              }
            }
            break;
          case 26: 
          {
            resetClip();
            fillScreen(0);
            textAlign = 0;
            String mainMessage = getString(430);
            int lineCount = wrapText(mainMessage, 112);
            drawWrappedText(mainMessage, 64, 80 - lineCount * 10 / 2, 112, 1);
            drawText(16777215, getString(15), 1, 149, 0);
            drawText(16777215, getString(14), 127, 149, 4);
            selectOption(8, 7);
            break;
          }
          case 13: 
          {
            selectOption(0, 0);
            
            keyRepeat = 45L;
            
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(backgroundImage, 40, 71, 20);
            cardView.setAnimation(45);
            int firstScreen = cardView.frameAt((int)animTimer2);
            // frameAt returns -1 once the animation has run out, which sends the game back to
            // returnState.
            if (firstScreen == -1)
            {
              nextScreen = returnState;
              keyRepeat = 73L;
            }
            else
            {
              cardView.setFrame(firstScreen);
              Sprite.graphics = graphics;
              cardView.render();
              
              int cardX = 60 + spriteOffsets[(firstScreen * 2)];
              int cardY = 90 + spriteOffsets[(firstScreen * 2 + 1)];
              // Camera values are fixed point with 8 fraction bits. Shifts bind looser than
              // addition, so this is (sprite centre + cardX) << 8; e.g. minX 0, maxX 20 and cardX
              // 62 give (10 + 62) << 8 = 18432.
              cameraX = (cardView.minX + cardView.maxX >> 1) + cardX << 8;
              cameraY = cardY << 8;
              cardView.drawAt(cardX, cardY, false);
              // clipY is 0 only while the playfield is drawn here, then goes back to 24.
              clipY = 0;
              drawPlayfield();
              clipY = 24;
            }
            break;
          }
          default: 
            break;
          }
        }
        animTimer2 += 1L;
        // flags[2] is true for 2 of every 4 frames and drives the blinking prompts.
        flags[2] = animTimer2 % 4 < 2;
      }
      updateState();
    }
    catch (Exception e)
    {
      // A failing frame is only logged, and the next paint runs normally.
      e.printStackTrace();
    }
  }
  
  public void updateState()
  {
    // Transitions wait until frameIndex is above 0, and a request for the screen already shown is
    // dropped.
    if ((nextScreen != -1) && (frameIndex > 0))
    {
      boolean skipWipe = false;
      if (nextScreen != gameState2)
      {
        // When either side of the transition is listed in blockTables[1], the switch happens at
        // once without the wipe.
        byte[] skip = blockTables[1];
        for (int i = 0; i < skip.length; i++)
        {
          int state = skip[i];
          if ((state == gameState2) || (state == nextScreen)) {
            skipWipe = true;
          }
        }
        if (!skipWipe) {
          skipWipe = drawWipe();
        }
        // keyHold grows once per wipe frame, so the squares start at 0 pixels and reach the full
        // 16 on the ninth frame.
        keyHold += 1;
      }
      else
      {
        nextScreen = -1;
      }
      if (skipWipe)
      {
        if (nextScreen == 8) {
          playSound(6);
        }
        if (gameState2 == 8) {
          flags[8] = true;
        }
        if (nextScreen == 3)
        {
          bannerTimer = 0;
          clipY = 24;
          exitRequested = true;
        }
        // Going from screen 5 to screen 3 keeps animTimer2 running; every other switch restarts it
        // at 0.
        if ((nextScreen != 3) || (gameState2 != 5)) {
          animTimer2 = 0L;
        }
        
        gameState2 = nextScreen;
        nextScreen = -1;
        // keyHold and keyRepeat return to their idle values so the next wipe starts from empty
        // squares.
        keyHold = 0;
        keyRepeat = 73L;
      }
    }
  }
}
