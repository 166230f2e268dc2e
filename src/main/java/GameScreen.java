import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main gameplay screen handling rendering and logic.
 */
public class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static byte[] sequence;
    public static boolean[] flags = new boolean[56];
    public static Graphics graphics;
    public static int tickCount = 0;
    public static int frameCount = 0;
    public static long animTimer2;
    public static int nextScreen = -1;
    public static int viewWidth;
    public static int viewHeight;
    public static int drawPhase;
    public static Random random;
    public static int stageIndex;
    public static int levelIndex;
    public static boolean paused;
    public static int loadTicks;
    public static int loadFrames;
    public static Sprite bgSprite;
    public static Sprite fontSprite;
    public static int colorIndex = 0;
    public static Image titleImage;
    public static Image background;
    public static Image backgroundImage;
    public static final byte[] pathOffsets = {-55, 0, -53, 0, -51, 0, -49, 0, -47, 0, -45, 0, -43, 0, -41, 0, -39, 0, -37, 0, -35,
            0, -33, 0, -31, 0, -29, 0, -27, 0, -25, 0, -23, -6, -22, -12, -21, -12, -20, -16, -19, -18, -18, -19, -16,
            -18, -15, -16, -14, -22, -13, -21, -10, -21, -8, -21, -5, -21, -2, -21, 1, -21, 4, -21, 7, -21, 10, -21, 13,
            -21, 16, -21, 19, -21, 19, -21, 22, -21, 26, -23, 28, -25, 31, -28, 34, -30, 36, -32, 38, -30, 40, -26, 42,
            -18, 44, -3, 46, 0, 48, 0, 50, 0, 52, 0, 54, 0, 56, 0};
    public static Image[] buttonImages = new Image[2];
    public static Image[] arrowImages = new Image[3];
    public static Image bgImage;
    public static int selectedIndex = -1;
    public static byte screenFlags = 17;
    public static long savedTimer;
    public static long saveTime = 0L;
    public static byte menuState = 0;
    public static byte pendingMenu = -1;
    public static byte[] itemStates = new byte[19];
    public static boolean[] achievementUnlocked = new boolean[19];
    public static String textBuf;
    public static int textLength;
    public static String[] labels = new String[16];
    public static int labelCount;
    public static byte[] recordData = null;
    public static int[] recordValues = null;
    public static int recordId = -1;
    public static byte recordState = 0;
    public static short[] levelData;
    public static byte[][] levelData2;
    public static byte[][] codeTable;
    public static byte[] bufferA;
    public static byte selectedSlot = -1;
    public byte[] slotValues = new byte[18];
    public static int slotIndex = -1;
    public static RecordStore recordStore = null;
    public static int recordCount = 0;
    public static byte subState = 0;
    public static int gameState = 0;
    public static long frameDelayMs = 73L;
    public static byte[] cacheBuf = new byte[36];
    public static int cacheIndex = 0;
    public static boolean redrawScreen;
    public static int volume;
    public static String titleA;
    public static String titleB;
    public static byte language;
    public static boolean gameOver = false;
    public static int[] scores = new int[5];
    public static Sprite hudPanel;
    public static int hudX;
    public static Image bufferImage;
    public static int hudY;
    public static boolean hudVisible = false;
    public static byte[] resourceBytes;
    public static Image backBuffer2;
    public static Graphics backBuffer;
    public static int bufferX;
    public static int bufferY;
    public static int dragIndex = -1;
    public static int focusIndex = -1;
    public static Image[] tileImages;
    public static byte[] blockFlags;
    public static byte tileSet;
    public static int tileCount;
    public static byte[] tileTypes;
    public static byte[] tileFlags;
    public static byte[][] tileMaps;
    public static byte[][] tileLayers;
    public static byte[] mapCols;
    public static byte[] mapRows;
    public static byte[][] mapLayers;
    public static byte[][] chunks;
    public static short cacheFlags;
    public static byte[][] pathBounds;
    public static short[] levels;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] ranks;
    public static byte[] colTable;
    public static byte[] columnMap;
    public static byte[] mapAux;
    public static short[] blockX;
    public static short[] blockY;
    public static short[] hitY;
    public static short[] hitX;
    public static int blockCount;
    public static int[] actionCosts;
    public static int currentLevel = -1;
    public static byte exitCode = -1;
    public static byte lastInput = -1;
    public static int scrollX;
    public static int scrollY;
    public static int cameraX;
    public static int cameraY;
    public static Sprite dialogSprite;
    public static byte[] dialogBytes;
    public static byte[][] dialogLines;
    public static byte[][] dialogPages;
    public static int[] bufP;
    public static int[] ranks2 = new int[16];
    public static int rankCount = 0;
    public static int[] offsets;
    public static short[] objectIds;
    public static byte entityCount = 0;
    public static short[] entityIds;
    public static byte activeEntity;
    public static int entityIndex;
    public static byte direction;
    public static byte moveDir;
    public static Sprite cellRenderer;
    public static int objectCount;
    public static byte[] buildings;
    public static short[] entryX;
    public static short[] entryY;
    public static byte[][] cellData;
    public static int[] drawOrder;
    public static int drawCount;
    public static Sprite bossSprite;
    public static int bossHealth;
    public static short[] spriteX;
    public static short[] spriteY;
    public static short[] anchorX2;
    public static byte[] dialogBytes2;
    public static short[] flagTable;
    public static byte[] frameIdx;
    public static byte[] charWidths;
    public static int[] durations;
    public static byte[] flips;
    public static byte[][] animRows;
    public static int[] hitBoxes;
    public static short[] heights;
    public static byte[] audioData;
    public static short[] frameShorts;
    public static byte[] activeSprites;
    public static byte spriteCount;
    public static byte spriteLimit;
    public static byte spriteLayer;
    public static short[] effectSlots;
    public static byte effectCount;
    public static int effectTimer;
    public static short[][] animFrames;
    public static short[] hitPoints = new short[3];
    public static boolean bossActive;
    public static byte bossPhase;
    public static byte bossState;
    public static short[] animTable;
    public static byte animIndex;
    public static int comboIndex = -1;
    public static int comboCount;
    public static int comboTimer;
    public static int bonusTimer;
    public static int bonus;
    public static int loadStep = 0;
    public static Command backCommand = new Command("", 2, 1);
    public static Command screenCommand = new Command("", 1, 1);
    public static int pendingCmd = -1;
    public static int lastCmd = -1;
    public static String cmdTextA = "";
    /**
     * The index 0 entry is -1 so that a soft-key value of 0 means "no label": updateSoftKeys only
     * looks up codes for values above 0. Entries 1 and 2 hold the codes that drawSoftKeys draws on
     * the right and left.
     */
    public static String cmdTextB = "";
    public static final int[] msgCodes = {-1, 392, 13, 433, 434, 435, 25, 7, 8};
    public static Sprite itemSprite;
    public static byte itemFrame;
    public static Sprite cardView;
    public static Sprite infoSprite;
    public static byte infoPage;
    public static int infoX;
    public static int infoY;
    public static Actor player;
    public static Actor partner;
    public static int playerX;
    public static int playerY;
    public static int targetX = -1;
    public static int targetY = -1;
    public static int jumpTimer;
    public static byte jumpState;
    public static int jumpCounter = 0;
    public static short jumpHeight;
    public static int fallSpeed;
    public static int groundY;
    public static int ceilingY;
    public static int velocityY;
    public static int animFrame = 0;
    public static byte animDir;
    public static int attackPhase = 0;
    /**
     * actionIndexes in the static block is the inverse of this table. For each i,
     * actionIndexes[jumpHeights[i]] == i, so 10 maps back to 4. Keep both in step, and keep every
     * height below 16, the length of actionIndexes.
     */
    public static final byte[] jumpHeights = {5, 8, 4, 6, 10, 14};
    public static final byte[] actionIndexes = new byte[16];
    public static int actionRange;
    public static byte[] actionData;
    public static byte actionType;
    public static int actionTarget;
    public static int actionTimer;
    public static int actionCount;
    public static boolean actionDone;
    public static int[] columnCounts;
    public static Actor[][] gridCells;
    public static int gridRow;
    public static int gridCol;
    public static int gridCount;
    public static int gridOffset;
    public static int hitIndex;
    public static byte hitType;
    public static int hitTarget;
    public static int hitSource;
    public static int hitDamage;
    public static int hitDelay;
    public static int[] effectColors;
    public static byte fadeStep;
    public static int fadeTarget;
    public static int fadeTimer;
    public static int fadeAlpha;
    public static byte pendingTrack;
    public static long trackStartTime;
    public static int trackId;
    public static byte[] midiData;
    public static int trackLength;
    public static int trackPosition;
    public static int loopCount;
    public static int volumeLevel;
    public static byte soundMode;
    public static int soundTimer;
    public static int soundQueue;
    public static byte queuedSound;
    public static byte soundPriority;
    public static int lastSound;
    public static byte lastVibe;
    public static int[] keyCodes;
    public static int keyRepeat;
    public static int keyHold;
    public static boolean hidden;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean backPressed;
    public static boolean selectPressed;
    public static boolean redrawSoftKeys;
    public static byte keyState;
    public static int[] keyBuffer;
    public static int keyBufferCount;
    public static int pressMask;
    public static int releaseMask;
    public static int keyMask;
    public static int lastKey;
    public static String inputText;
    public static int inputIndex;
    public static StringBuffer lineBuffer;
    public static byte[] soundData;
    public static Player[] players;
    public static int[] playerOffsets;
    public static boolean[] isMidi;
    public static int currentPlayer;
    private static GameLoop gameLoop;
    public static long lastPlayTime;
    public static int[] playerLengths;
    public static boolean musicOn;
    public static boolean sfxOn;
    public static byte[][] blockTables;
    public static boolean[] hitFlags;
    public static char levelClass;
    public static String[] strings;
    public static int stringCount;
    public static int textScroll;
    public static int menuIndex;
    public static byte menuCount;
    public static byte[] dataPad;
    public static byte[] dirTable;
    public static int[] lineNeeds;
    public static int selectedItem;
    public static int selectedRow;
    public static int selectedCol;
    public static short[][] blockShapes;
    public static byte[] shapeTypes;
    public static byte[] shapeColors;
    public static int shapeIndex;
    public static int[] delayTable;
    public static byte[] stateData;
    public static byte stateIndex;
    public static int[] markers;
    public static int markerX;
    public static int markerY;
    public static int markerCount;
    public static int markerTarget;
    public static boolean markerVisible;
    public static byte markerType;
    public static boolean locked;
    public static int lockX;
    public static int lockY;
    public static int dragX;
    public static int dragY;
    public static int dropX;
    public static int dropY;
    public static int dropIndex;
    public static byte dropType;
    public static long pendingTime;
    public static byte deathStage;
    public static byte wipeStep;
    public static byte bannerPos;
    public static byte[] cachedValues;
    public static byte[] savedValues;
    public static byte[] jumpLevels;
    public static byte cardFlags;
    public static int cardIndex;
    public static int cardX;
    public static int cardY;
    public static Stack actionStack;
    public static boolean firstRun;
    public static byte[] entryTiles;
    public static byte[] exitTiles;
    public static boolean[] entryOpen;
    public static byte[] entityRoster;
    public static boolean tutorialShown;
    public static int tutorialStep;

    static {
        // These six assignments invert jumpHeights. Unlisted heights stay 0, which is the same as
        // the index of height 5.
        actionIndexes[5] = 0;
        actionIndexes[8] = 1;
        actionIndexes[4] = 2;
        actionIndexes[6] = 3;
        actionIndexes[10] = 4;
        actionIndexes[14] = 5;
        actionRange = 32;
        actionTarget = -1;
        actionTimer = 0;
        actionCount = 0;
        gridRow = -1;
        gridCol = -1;
        gridCount = 0;
        gridOffset = 0;
        hitIndex = -1;
        hitType = -1;
        hitTarget = -1;
        hitSource = -1;
        effectColors = new int[]{-10719, -13325, -15833};
        fadeStep = 0;
        fadeTarget = -1;
        fadeTimer = 0;
        pendingTrack = -1;
        trackStartTime = -1L;
        trackId = -1;
        midiData = null;
        queuedSound = -1;
        soundPriority = 0;
        lastSound = -1;
        lastVibe = -1;
        keyCodes = new int[9];
        keyHold = 0;
        hidden = false;
        leftSoftKey = -1;
        rightSoftKey = -1;
        backPressed = false;
        selectPressed = false;
        redrawSoftKeys = false;
        keyBuffer = null;
        keyBufferCount = 0;
        pressMask = 0;
        releaseMask = 0;
        keyMask = 0;
        lastKey = 0;
        inputText = "";
        inputIndex = -1;
        lineBuffer = new StringBuffer(512);
        soundData = null;
        players = null;
        playerOffsets = null;
        isMidi = null;
        currentPlayer = -1;
        lastPlayTime = 0L;
        playerLengths = new int[]{126, 127, 141, 292, 210, 210, 1738, 2148, 1452, 269, 1084, 2784};
        musicOn = true;
        sfxOn = true;
        blockTables = new byte[6][];
        strings = new String[32];
        stringCount = 0;
        textScroll = 0;
        dirTable = new byte[]{2, 2, 2, 3};
        lineNeeds = new int[]{14, 14, 14, 16, -1};
        selectedItem = -1;
        selectedRow = -1;
        selectedCol = -1;
        blockShapes = new short[6][];
        shapeIndex = -1;
        delayTable = new int[]{50, 200, 100, 100};
        stateIndex = -1;
        markers = new int[2];
        markerX = -1;
        markerTarget = -1;
        markerType = -1;
        locked = false;
        lockX = -1;
        lockY = -1;
        dragX = -1;
        dragY = -1;
        dropX = -1;
        dropY = -1;
        dropIndex = -1;
        deathStage = 0;
        wipeStep = 0;
        bannerPos = 0;
        cachedValues = null;
        savedValues = null;
        // These three heights are jumpHeights entries 3, 4 and 5, so actionIndexes maps them back
        // to 3, 4 and 5.
        jumpLevels = new byte[]{6, 10, 14};
        cardFlags = -1;
        cardIndex = -1;
        cardX = -1;
        cardY = -1;
        actionStack = new Stack();
        firstRun = true;
        entryTiles = new byte[]{20, 17, 23, 27, 29, 30};
        exitTiles = new byte[]{13, 14, 16, 15, 17, 18};
        // entryTiles, exitTiles, entryOpen and entityRoster each have six entries.
        entryOpen = new boolean[]{true, true, true, false, false, false};
        entityRoster = new byte[]{-1, 8, 6, 2, 4, 3};
    }

    public GameScreen() {
        // Passing false keeps the ordinary keyPressed and keyReleased callbacks coming in as well
        // as the polled key state.
        super(false);
        setFullScreenMode(true);
    }

    public void hideNotify() {
        // All key masks are cleared on hide, so no key counts as held after the screen comes back.
        hidden = true;
        resetKeys();
        stopTrack();
        pressMask = 0;
        releaseMask = 0;
        keyMask = 0;
        nextScreen = -1;
        flags[9] = false;
        // stepLoad increments loadStep only after a step has run. Stepping back here makes the
        // most recently finished step run again once loading resumes. At 0 nothing is undone.
        if (loadStep > 0) {
            loadStep--;
        }
        if (gameState == 3) {
            // Mask 1 with flag bits 16 gives screenFlags 4 | 16 = 20 and nextScreen 5, and sets
            // menuIndex to 1.
            setScreen(1, 16L);
        } else if (gameState == 4) {
            flags[17] = true;
            deathStage = 0;
            textBuf = null;
        }
    }

    public void showNotify() {
        hidden = false;
        pressMask = 0;
        releaseMask = 0;
        keyMask = 0;
        // Resetting the timer and forcing both redraws makes the first frame after a return
        // repaint everything.
        animTimer2 = 0L;
        redrawScreen = true;
        redrawSoftKeys = true;
        focusIndex = -1;
        dragIndex = -1;
        if (gameState == 3) {
            nextScreen = 5;
        } else if (gameState == 9) {
            nextScreen = 8;
            gameOver = false;
            subState = 0;
        } else if (gameState == 17) {
            nextScreen = 8;
        }
    }

    public static void drawSoftKeys(int keys) {
        // Bit 1 draws label 13 left-anchored at x 1 and bit 2 draws label 392 right-aligned at x
        // 127, both on the same row at y 149.
        if ((keys & 1) != 0) {
            drawText(16777215, getText(13), 1, 149, 0);
        }
        if ((keys & 2) != 0) {
            drawText(16777215, getText(392), 127, 149, 4);
        }
    }

    public static void updateSoftKeys(int left, int right) {
        String leftLabel = "";
        String rightLabel = "";
        if (left > 0) {
            getText(msgCodes[left]);
        }
        if (right > 0) {
            getText(msgCodes[right]);
        }
        if (left == leftSoftKey && right == rightSoftKey) {
            return;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Bits 0x20000 and 0x40000 exclude each other. Once one command is recorded, the other is
        // ignored until keyMask is cleared, for example in hideNotify or showNotify.
        if (command == backCommand && (keyMask & 0x40000) == 0) {
            keyMask |= 0x20000;
            backPressed = true;
        } else if (command == screenCommand && (keyMask & 0x20000) == 0) {
            keyMask |= 0x40000;
            selectPressed = true;
        }
    }

    private static void initBuffers() {
        // The fixed 140 by 160 back buffer does not follow the canvas size.
        backBuffer2 = Image.createImage(140, 160);
        backBuffer = backBuffer2.getGraphics();
        tileImages = new Image[3];
        blockFlags = new byte[32];
        ranks = new byte[256];
        colTable = new byte[256];
        blockY = new short[256];
        blockX = new short[256];
        hitX = new short[256];
        hitY = new short[256];
        columnMap = new byte[600];
        mapAux = new byte[600];
        bufferA = new byte[54];
        cacheBuf = new byte[36];
        dataPad = new byte[5];
        entryX = new short[64];
        entryY = new short[64];
        buildings = new byte[64];
        cellData = new byte[64][];
        // Every cell entry gets its own two-byte array, so later code can write into cellData[i]
        // without a null check.
        for (int i = 0; i < 64; i++) {
            cellData[i] = new byte[2];
        }
        drawOrder = new int[32];
        entityIds = new short[32];
        // These 24-entry arrays run in parallel and are indexed by the same slot number.
        // animFrames gives each slot three shorts.
        animFrames = new short[24][];
        for (int i = 0; i < 24; i++) {
            animFrames[i] = new short[3];
        }
        animTable = new short[5];
        spriteX = new short[24];
        spriteY = new short[24];
        anchorX2 = new short[24];
        dialogBytes2 = new byte[24];
        frameIdx = new byte[24];
        charWidths = new byte[24];
        durations = new int[24];
        flips = new byte[24];
        flagTable = new short[24];
        animRows = new byte[24][];
        hitBoxes = new int[24];
        heights = new short[24];
        audioData = new byte[24];
        frameShorts = new short[24];
        activeSprites = new byte[32];
        effectSlots = new short[8];
        levelData = new short[40];
        hitFlags = new boolean[20];
        actionCosts = new int[6];
    }

    public static void drawText(int color, String text, int x, int y, int anchor) {
        // Only these four colours select a colour index. Any other colour leaves colorIndex at the
        // value from the previous call.
        if (color == 16777215) {
            colorIndex = 0;
        } else if (color == 16711680) {
            colorIndex = 1;
        } else if (color == 16776960) {
            colorIndex = 2;
        } else if (color == 9934743) {
            colorIndex = 3;
        }
        // Bit 1 (centre) is tested before bit 4 (right), so an anchor with both bits set is drawn
        // centred.
        if ((anchor & 1) != 0) {
            drawCenteredText(x, y, text, true);
        } else if ((anchor & 4) != 0) {
            // right-aligned: shift left by the measured width
            drawTextLine(x - drawTextLine(x, y, text, true, false, true), y, text, false, false, true);
        } else {
            drawTextLine(x, y, text, false, false, true);
        }
    }

    public static int getItemSide() {
        // A player state of 0 gives 0 whatever the items are.
        if (player.state == 0) {
            return 0;
        }
        // Items 8 and 15 are checked first, so when one of them is in state 1 or 2 the result is
        // 1, even if items 2 or 12 are active too. Only items 2 or 12 give -1.
        if (itemStates[8] != 1 && itemStates[8] != 2 && itemStates[15] != 1 && itemStates[15] != 2) {
            if (itemStates[2] != 1 && itemStates[2] != 2 && itemStates[12] != 1 && itemStates[12] != 2) {
                return 0;
            }
            return -1;
        }
        return 1;
    }

    public static void useItem(int item, int value) {
        // The item is applied only in state exactly 1. The value is cast to byte, so values
        // outside -128..127 wrap. Note that applyItem takes the value first and the item second.
        if (itemStates[item] == 1) {
            applyItem((byte) value, item);
        }
    }

    public static void setScreen(int mask, long flagBits) {
        // Bits 1 and 8 act whatever the game state is. If both are set, bit 8 runs second and its
        // screenFlags and nextScreen win.
        if ((mask & 1) != 0) {
            updateSoftKeys(0, 1);
            // flagBits is narrowed to a byte here, so only its low eight bits survive.
            screenFlags = (byte) (4 | flagBits);
            nextScreen = 5;
            if (flagBits == 16) {
                menuIndex = 1;
                redrawScreen = true;
            }
        }
        if ((mask & 8) != 0) {
            screenFlags = 1;
            nextScreen = 3;
            focusIndex = -1;
            dragIndex = -1;
            frameDelayMs = 73L;
            animTimer2 = savedTimer;
        }
        // Bit 4 is honoured only while gameState is 5. In any other state it is dropped silently.
        if (gameState != 5) {
            return;
        }
        if ((mask & 4) != 0) {
            if ((screenFlags & 0x20) != 0) {
                showDialog(3);
            } else {
                returnToGame();
            }
        }
    }

    /**
     * Loads one step of the game resources per call.
     */
    public void stepLoad() {
        // A hidden screen neither loads nor advances loadStep, so the step is retried on a later
        // call.
        if (hidden) {
            return;
        }
        // Each call runs one step, 0 through 11, and then advances loadStep. After step 11 further
        // calls match no branch and only keep incrementing.
        if (loadStep == 0) {
            gameState = 2;
            loadTicks = 0;
            loadFrames = 0;
            animTimer2 = 0L;
            // The generator is seeded from the clock, so each launch gets a different sequence.
            random = new Random(System.currentTimeMillis());
            // Saved records are read before any resource, in the same first step.
            loadRecords();
            loadResource("/dt", 19622);
            loadSounds();
        } else if (loadStep == 1) {
            loadResource("/lw", 25306);
            loadTables();
            // The code and level tables are cut from the "/lw" resource loaded just above, after
            // loadTables has run.
            codeTable = splitResource(14463, 18);
            levelData2 = splitResource(20710, 11);
        } else if (loadStep == 2) {
            loadResource("/sk", 9436);
            cardView = new Sprite(0, 2);
        } else if (loadStep == 3) {
            infoSprite = new Sprite(9099, 1);
        } else if (loadStep == 4) {
            loadResource("/ts", 13853);
            // The three tile images sit back to back in "/ts": 0 + 5234 = 5234, and 5234 + 5386 =
            // 10620, and 10620 + 3215 = 13835. Each offset must move with the length before it.
            tileImages[0] = Image.createImage(resourceBytes, 0, 5234);
        } else if (loadStep == 5) {
            tileImages[1] = Image.createImage(resourceBytes, 5234, 5386);
        } else if (loadStep == 6) {
            tileImages[2] = Image.createImage(resourceBytes, 10620, 3215);
            // The 18 block-flag bytes run from 13835 to 13853, which is the full "/ts" length.
            // Only the first 18 of the 32 slots in blockFlags are filled.
            System.arraycopy(resourceBytes, 13835, blockFlags, 0, 18);
        } else if (loadStep == 7) {
            loadResource("/obj", 13916);
            cellRenderer = new Sprite(0, 31);
        } else if (loadStep == 8) {
            dialogSprite = new Sprite(6401, 15);
        } else if (loadStep == 9) {
            bossSprite = new Sprite(12634, 5);
        } else if (loadStep == 10) {
            loadResource("/mm", 11704);
            // The images in "/mm" are packed with two bytes between neighbours. For example, 2 +
            // 3381 = 3383 and the next image starts at 3385. The last arrow image ends at 11584 +
            // 120 = 11704, the full length of the resource.
            background = Image.createImage(resourceBytes, 2, 3381);
            backgroundImage = Image.createImage(resourceBytes, 3385, 201);
            bgImage = Image.createImage(resourceBytes, 3588, 149);
            bgSprite = new Sprite(3860, 1);
            hudPanel = new Sprite(6246, 5);
            bufferImage = Image.createImage(resourceBytes, 8889, 353);
            buttonImages[0] = Image.createImage(resourceBytes, 9244, 972);
            buttonImages[1] = Image.createImage(resourceBytes, 10218, 1114);
            arrowImages[0] = Image.createImage(resourceBytes, 11334, 123);
            arrowImages[1] = Image.createImage(resourceBytes, 11459, 123);
            arrowImages[2] = Image.createImage(resourceBytes, 11584, 120);
        } else if (loadStep == 11) {
            // The 18 codes follow the codeTable chain starting at code 1. The next code is column
            // 2 of the current code's row.
            sequence = new byte[18];
            byte code = 1;
            // follow the code table chain, restarting at 1 when it ends
            for (int i = 0; i < 18; i++) {
                // A negative link ends the chain, so the walk starts again from 1. A chain shorter
                // than 18 therefore repeats.
                if (code < 0) {
                    code = 1;
                }
                sequence[i] = code;
                code = codeTable[findIndexByCode((int) code)][2];
            }
            // Once loading ends the frame delay drops to 15 ms. setScreen with bit 8 puts it back
            // to 73 ms.
            frameDelayMs = 15L;
            selectedSlot = -1;
            initState(true);
            initSpriteBounds();
        }
        loadStep++;
    }

    public static int getCachedValue(int code) {
        // Each code owns two bytes in cacheBuf, so its 36 bytes hold 18 values, and the code's
        // index must be 0..17.
        int offset = findIndexByCode(code) * 2;
        // The two bytes form an unsigned big-endian value from 0 to 65535. For example, bytes 0x01
        // and 0x2C give 256 + 44 = 300.
        return (cacheBuf[offset] & 0xff) << 8 | cacheBuf[offset + 1] & 0xff;
    }
}
