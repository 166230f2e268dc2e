import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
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

/**
 * Main gameplay screen handling rendering and logic.
 */
public class GameScreen extends GameCanvas implements Runnable, CommandListener {
    public static byte[] levelCodeOrder;
    public static boolean[] flags = new boolean[56];
    public static Graphics graphics;
    public static int idleTicks = 0;
    public static int gameClock = 0;
    public static long screenTicks;
    public static int nextScreen = -1;
    public static int returnState;
    public static int modeBeforeConfirm;
    public static int lastSelectMenuMode;
    public static Random random;
    public static int viewOriginX;
    public static int viewOriginY;
    public static boolean fastMode;
    public static int doubledPlayfieldLeft;
    public static int playfieldTop;
    public static Sprite hudDigitSprite;
    public static Sprite fontSprite;
    /**
     * Size of the back buffer, which is also the wrap period that drawWrapped uses.
     */
    public static final int TILE_W = 140, TILE_H = 160;
    public static int textColorIndex = 0;
    public static Image titleImage;
    public static Image background;
    public static Image menuLogoImage;
    public static final byte[] pathOffsets = {-55, 0, -53, 0, -51, 0, -49, 0, -47, 0, -45, 0, -43, 0, -41, 0, -39, 0, -37, 0, -35,
            0, -33, 0, -31, 0, -29, 0, -27, 0, -25, 0, -23, -6, -22, -12, -21, -12, -20, -16, -19, -18, -18, -19, -16,
            -18, -15, -16, -14, -22, -13, -21, -10, -21, -8, -21, -5, -21, -2, -21, 1, -21, 4, -21, 7, -21, 10, -21, 13,
            -21, 16, -21, 19, -21, 19, -21, 22, -21, 26, -23, 28, -25, 31, -28, 34, -30, 36, -32, 38, -30, 40, -26, 42,
            -18, 44, -3, 46, 0, 48, 0, 50, 0, 52, 0, 54, 0, 56, 0};
    public static Image[] pagePictures = new Image[2];
    public static Image[] arrowImages = new Image[3];
    public static Image menuBandStrip;
    public static int brakeHoldStartTime = -1;
    public static byte screenFlags = 17;
    public static long savedTimer;
    public static long saveTime = 0L;
    public static byte photoIndex = 0;
    public static byte shownPhotoIndex = -1;
    public static byte[] keyStates = new byte[19];
    public static boolean[] keyTapped = new boolean[19];
    public static String message;
    public static int messageLineCount;
    public static String[] textLines = new String[16];
    public static int slideLineCount;
    public static byte[] stringBytes = null;
    public static int[] stringOffsets = null;
    public static int messageBoxId = -1;
    public static byte photoCount = 0;
    public static short[] photoRecords;
    public static byte[][] levelLayouts;
    public static byte[][] codeTable;
    public static byte[] levelPassFlags;
    public static byte currentPage = -1;
    public byte[] slotValues = new byte[18];
    public static int currentLevelCode = -1;
    public static RecordStore recordStore = null;
    public static int wipeStep = 0;
    public static byte subState = 0;
    public static int gameState = 0;
    public static long frameDelayMs = 73L;
    public static byte[] bestScoreBytes = new byte[36];
    public static int menuBandIndex = 0;
    public static boolean menuNeedsRedraw;
    public static int levelIntroFrame;
    public static String levelIntroText;
    public static String levelIntroTitle;
    public static byte stage;
    public static boolean levelIntroDrawn = false;
    public static int[] flyOverParams = new int[5];
    public static Sprite messageAnimSprite;
    public static int messageAnimTick;
    public static Image hudBackdrop;
    public static int bonus2;
    public static boolean hudVisible = false;
    public static byte[] resourceBytes;
    public static Image backBufferImage;
    public static Graphics backBuffer;
    public static int drawnViewX;
    public static int drawnViewY;
    public static int drawnCellX = -1;
    public static int drawnCellY = -1;
    public static Image[] tileImages;
    public static byte[] seeThroughTiles;
    public static byte backgroundSheet;
    public static int backgroundColor;
    public static byte[] blockWidths;
    public static byte[] blockHeights;
    public static byte[][] blockTiles;
    public static byte[][] blockCellTypes;
    public static byte[] objectWidths;
    public static byte[] objectHeights;
    public static byte[][] objectTiles;
    public static byte[][] objectPacked;
    public static short paletteEntry;
    public static byte[][] surfaceProfiles;
    public static short[] paletteData;
    public static int placedBlockCount;
    public static int placedObjectCount;
    public static byte[] placedBlockTypes;
    public static byte[] placedObjectTypes;
    public static byte[] blockColumnMap;
    public static byte[] objectColumnMap;
    public static short[] blockTopY;
    public static short[] blockLeftX;
    public static short[] objectTopY;
    public static short[] objectLeftX;
    public static int mapWidth;
    public static int[] laneGroundYCache;
    public static int groundYAhead = -1;
    public static byte riderLaneSurfaceKind = -1;
    public static byte laneChangeSurfaceKind = -1;
    public static int regionBlockType;
    public static int regionBlockIndex;
    public static int regionObjectType;
    public static int regionObjectIndex;
    public static Sprite entitySprite;
    public static byte[] entityTypeFlags;
    public static byte[][] entityTypeBounds;
    public static byte[][] entitySurfaceHeights;
    public static int[] entityTypeSlopes;
    public static int[] ranks2 = new int[16];
    public static int entityKeyCount = 0;
    public static int[] entityKeys;
    public static short[] entityWorldY;
    public static byte entityCount = 0;
    public static short[] entityIds;
    public static byte decodedEntityLayer;
    public static int decodedEntityX;
    public static byte decodedEntityFlags;
    public static byte decodedEntityType;
    public static Sprite entrySprite;
    public static int entryCount;
    public static byte[] entryKinds;
    public static short[] entryX;
    public static short[] entryY;
    public static byte[][] entrySizes;
    public static int[] visibleEntries;
    public static int visibleEntryCount;
    public static Sprite targetSprite;
    public static int targetCount;
    public static short[] targetWorldX;
    public static short[] targetWorldY;
    public static short[] targetGroundY;
    public static byte[] targetLayer;
    public static short[] targetFlags;
    public static byte[] targetScreenX;
    public static byte[] targetScreenY;
    public static int[] targetHitTime;
    public static byte[] markerVariant;
    public static byte[][] targetConditions;
    public static int[] markerX;
    public static short[] markerY;
    public static byte[] markerFrames;
    public static short[] targetPoints;
    public static byte[] activeTargets;
    public static byte activeTargetCount;
    public static byte bonusCount;
    public static byte blockedFlag;
    public static short[] visibleMarkers;
    public static byte visibleMarkerCount;
    public static int respawnRangeCount;
    public static short[][] respawnRanges;
    public static short[] requiredScores = new short[3];
    public static boolean viewShaking;
    public static byte shakeX;
    public static byte shakeY;
    public static short[] levelTextIds;
    public static byte requiredBonusCount;
    public static int nextLevelCode = -1;
    public static int visibleListLeft;
    public static int firstVisibleEntity;
    public static int firstVisibleEntry;
    public static int lastSelection;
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
    public static Sprite workSprite;
    public static byte framesToLanding;
    public static Sprite riderSprite;
    public static Sprite shadowSprite;
    public static byte riderAnim;
    public static int riderAnimStep;
    public static int riderHoldFrame;
    public static Actor riderMotionX;
    public static Actor riderMotionY;
    public static int riderX;
    public static int riderY;
    public static int prevRiderX = -1;
    public static int prevRiderY = -1;
    public static int landingY;
    public static byte surfaceKind;
    public static int jumpVelocity = 0;
    public static short hitEntity;
    public static int riderLaneCode;
    public static int riderLane;
    public static int riderLaneGroundY;
    public static int laneChangeGroundY;
    public static int laneChangeCode = 0;
    public static byte laneChangeLane;
    public static int laneShiftY = 0;
    /**
     * laneIndexByCode in the static block is the inverse of this table. For each i,
     * laneIndexByCode[laneCodes[i]] == i, so 10 maps back to 4. Keep both in step, and keep every
     * height below 16, the length of laneIndexByCode.
     */
    public static final byte[] laneCodes = {5, 8, 4, 6, 10, 14};
    public static final byte[] laneIndexByCode = new byte[16];
    public static int riderMode;
    public static byte[] riderHitBox;
    public static byte riderHitBoxDy;
    public static int objectSurfaceHeight;
    public static int bufferedKey;
    public static int bufferedKeyMode;
    public static boolean bufferedKeySent;
    public static int[] effectLineState;
    public static Actor[][] effectLineActors;
    public static int framesInMode;
    public static int speedBeforeAction;
    public static int gridCount;
    public static int modeStartTime;
    public static int railLaneCode;
    public static byte railObjectType;
    public static int laneCodeBeforeRail;
    public static int selectedGrind;
    public static int railProbeX;
    public static int railSurfaceY;
    public static int[] jumpVelocities;
    public static byte laneSwitchUsed;
    public static int takeoffLandingY;
    public static int respawnGraceTimer;
    public static int landingGap;
    public static byte pendingRiderAnim;
    public static long lastMoveKeyTick;
    public static int jumpPrimeTime;
    public static byte[] trickSequence;
    public static int levelScore;
    public static int lastScoreShown;
    public static int pendingTrickPoints;
    public static int lastTrickPointsShown;
    public static byte multiplier;
    public static int bonusPoints;
    public static int lastBonus;
    public static byte shownTrickCount;
    public static byte stumbleStep;
    public static int photoStep;
    public static byte wipeMode;
    public static int[] stats;
    public static int flashTimer;
    public static int extraCount;
    public static volatile boolean hidden;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static boolean rightSoftPressed;
    public static boolean leftSoftPressed;
    public static boolean hudRedrawNeeded;
    public static byte pendingTrack;
    public static int[] rowPixels;
    public static int previousKeys;
    public static int pressedKeys;
    public static int releaseMask;
    public static int heldKeys;
    public static int pendingReleases;
    public static String lastWrappedText;
    public static int lastLineCount;
    public static StringBuffer textBuf;
    public static byte[] midiData;
    public static Player[] players;
    public static int[] trackOffsets;
    public static boolean[] isMidi;
    public static int currentPlayer;
    private static GameLoop gameLoop;
    public static long lastPlayTime;
    public static int[] trackLengths;
    public static boolean running;
    public static boolean sfxOn;
    public static byte[][] resourceTables;
    public static boolean[] levelTextUsed;
    public static char levelIntroClass;
    public static String[] labelsList;
    public static int menuItemCount;
    public static int menuSelection;
    public static int menuMode;
    public static byte menuTitleId;
    public static byte[] gameSettings;
    public static byte[] settingChoiceCounts;
    public static int[] settingLabelBase;
    public static int dirtyRowFirst;
    public static int dirtyRowLast;
    public static int menuFirstRowShown;
    public static short[][] laneGroundRows;
    public static byte[] levelInfoRow;
    public static byte[] levelLayoutRow;
    public static int lastRegionColumn;
    public static int[] comboBonus;
    public static byte[] trickPointValues;
    public static byte trickNameHoldTicks;
    public static int[] comboState;
    public static int hudMessageId;
    public static int shownHudMessageId;
    public static int lastTrickPoints;
    public static int photoTarget;
    public static boolean fadingOut;
    public static byte fadeStep;
    public static boolean onRampRise;
    public static int takeoffMode;
    public static int respawnX;
    public static int respawnY;
    public static int respawnStartTime;
    public static int dropX;
    public static int dropY;
    public static int dropIndex;
    public static byte respawnStep;
    public static long penaltyBumpTime;
    public static byte finishStage;
    public static byte levelPassed;
    public static byte activeAirAction;
    public static byte[] actionAnimations;
    public static byte[] actionFlags;
    public static byte[] trickMinHeights;
    public static byte cancelTarget;
    public static int actionStartTime;
    public static int actionHoldTime;
    public static int actionKey;
    public static Stack actionStack;
    public static boolean locked;
    public static byte[] grindAnims;
    public static byte[] grindTricks;
    public static boolean[] grindHasLeadIn;
    public static byte[] grindKeys;
    public static boolean airborne;
    public static int frameStepY;

    static {
        // These six assignments invert laneCodes. Unlisted heights stay 0, which is the same as
        // the index of height 5.
        laneIndexByCode[5] = 0;
        laneIndexByCode[8] = 1;
        laneIndexByCode[4] = 2;
        laneIndexByCode[6] = 3;
        laneIndexByCode[10] = 4;
        laneIndexByCode[14] = 5;
        riderMode = 32;
        objectSurfaceHeight = -1;
        bufferedKey = 0;
        bufferedKeyMode = 0;
        framesInMode = -1;
        speedBeforeAction = -1;
        gridCount = 0;
        modeStartTime = 0;
        railLaneCode = -1;
        railObjectType = -1;
        laneCodeBeforeRail = -1;
        selectedGrind = -1;
        jumpVelocities = new int[]{-10719, -13325, -15833};
        laneSwitchUsed = 0;
        takeoffLandingY = -1;
        respawnGraceTimer = 0;
        pendingRiderAnim = -1;
        lastMoveKeyTick = -1L;
        jumpPrimeTime = -1;
        trickSequence = null;
        shownTrickCount = -1;
        stumbleStep = 0;
        photoStep = -1;
        wipeMode = -1;
        stats = new int[9];
        extraCount = 0;
        hidden = false;
        leftSoftKey = -1;
        rightSoftKey = -1;
        rightSoftPressed = false;
        leftSoftPressed = false;
        hudRedrawNeeded = false;
        rowPixels = null;
        previousKeys = 0;
        pressedKeys = 0;
        releaseMask = 0;
        heldKeys = 0;
        pendingReleases = 0;
        lastWrappedText = "";
        lastLineCount = -1;
        textBuf = new StringBuffer(512);
        midiData = null;
        players = null;
        trackOffsets = null;
        isMidi = null;
        currentPlayer = -1;
        lastPlayTime = 0L;
        trackLengths = new int[]{126, 127, 141, 292, 210, 210, 1738, 2148, 1452, 269, 1084, 2784};
        running = true;
        sfxOn = true;
        resourceTables = new byte[6][];
        labelsList = new String[32];
        menuItemCount = 0;
        menuSelection = 0;
        settingChoiceCounts = new byte[]{2, 2, 2, 3};
        settingLabelBase = new int[]{14, 14, 14, 16, -1};
        dirtyRowFirst = -1;
        dirtyRowLast = -1;
        menuFirstRowShown = -1;
        laneGroundRows = new short[6][];
        lastRegionColumn = -1;
        comboBonus = new int[]{50, 200, 100, 100};
        trickNameHoldTicks = -1;
        comboState = new int[2];
        hudMessageId = -1;
        photoTarget = -1;
        fadeStep = -1;
        onRampRise = false;
        takeoffMode = -1;
        respawnX = -1;
        respawnY = -1;
        respawnStartTime = -1;
        dropX = -1;
        dropY = -1;
        dropIndex = -1;
        finishStage = 0;
        levelPassed = 0;
        activeAirAction = 0;
        actionAnimations = null;
        actionFlags = null;
        // These three heights are laneCodes entries 3, 4 and 5, so laneIndexByCode maps them back
        // to 3, 4 and 5.
        trickMinHeights = new byte[]{6, 10, 14};
        cancelTarget = -1;
        actionStartTime = -1;
        actionHoldTime = -1;
        actionKey = -1;
        actionStack = new Stack();
        locked = true;
        grindAnims = new byte[]{20, 17, 23, 27, 29, 30};
        grindTricks = new byte[]{13, 14, 16, 15, 17, 18};
        // grindAnims, grindTricks, grindHasLeadIn and grindKeys each have six entries.
        grindHasLeadIn = new boolean[]{true, true, true, false, false, false};
        grindKeys = new byte[]{-1, 8, 6, 2, 4, 3};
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
        pressedKeys = 0;
        releaseMask = 0;
        heldKeys = 0;
        nextScreen = -1;
        flags[9] = false;
        // stepLoad increments loadStep only after a step has run. Stepping back here makes the
        // most recently finished step run again once loading resumes. At 0 nothing is undone.
        if (loadStep > 0) {
            loadStep--;
        }
        if (gameState == 3) {
            // Mask 1 with flag bits 16 gives screenFlags 4 | 16 = 20 and nextScreen 5, and sets
            // menuMode to 1.
            setScreen(1, 16L);
        } else if (gameState == 4) {
            flags[17] = true;
            finishStage = 0;
            message = null;
        }
    }

    public void showNotify() {
        hidden = false;
        pressedKeys = 0;
        releaseMask = 0;
        heldKeys = 0;
        // Resetting the timer and forcing both redraws makes the first frame after a return
        // repaint everything.
        screenTicks = 0L;
        menuNeedsRedraw = true;
        hudRedrawNeeded = true;
        drawnCellY = -1;
        drawnCellX = -1;
        if (gameState == 3) {
            nextScreen = 5;
        } else if (gameState == 9) {
            nextScreen = 8;
            levelIntroDrawn = false;
            subState = 0;
        } else if (gameState == 17) {
            nextScreen = 8;
        }
    }

    public static void drawSoftKeys(int keys) {
        // Bit 1 draws label 13 left-anchored at x 1 and bit 2 draws label 392 right-aligned at x
        // 127, both on the same row at y 149.
        if ((keys & 1) != 0) {
            drawText(16777215, getString(msgCodes[2]), 1, 149, 0);
        }
        if ((keys & 2) != 0) {
            drawText(16777215, getString(msgCodes[1]), 127, 149, 4);
        }
    }

    public static void updateSoftKeys(int left, int right) {
        if (left > 0) {
            getString(msgCodes[left]);
        }
        if (right > 0) {
            getString(msgCodes[right]);
        }
        if (left == leftSoftKey && right == rightSoftKey) {
            return;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Bits 0x20000 and 0x40000 exclude each other. Once one command is recorded, the other is
        // ignored until heldKeys is cleared, for example in hideNotify or showNotify.
        if (command == backCommand && (heldKeys & 0x40000) == 0) {
            heldKeys |= 0x20000;
            rightSoftPressed = true;
        } else if (command == screenCommand && (heldKeys & 0x20000) == 0) {
            heldKeys |= 0x40000;
            leftSoftPressed = true;
        }
    }

    private static void initBuffers() {
        // The fixed 140 by 160 back buffer does not follow the canvas size.
        backBufferImage = Image.createImage(TILE_W, TILE_H);
        backBuffer = backBufferImage.getGraphics();
        tileImages = new Image[3];
        seeThroughTiles = new byte[32];
        placedBlockTypes = new byte[256];
        placedObjectTypes = new byte[256];
        blockLeftX = new short[256];
        blockTopY = new short[256];
        objectLeftX = new short[256];
        objectTopY = new short[256];
        blockColumnMap = new byte[600];
        objectColumnMap = new byte[600];
        levelPassFlags = new byte[54];
        bestScoreBytes = new byte[36];
        gameSettings = new byte[5];
        entryX = new short[64];
        entryY = new short[64];
        entryKinds = new byte[64];
        entrySizes = new byte[64][];
        // Every cell entry gets its own two-byte array, so later code can write into entrySizes[i]
        // without a null check.
        for (int i = 0; i < 64; i++) {
            entrySizes[i] = new byte[2];
        }
        visibleEntries = new int[32];
        entityIds = new short[32];
        // These 24-entry arrays run in parallel and are indexed by the same slot number.
        // respawnRanges gives each slot three shorts.
        respawnRanges = new short[24][];
        for (int i = 0; i < 24; i++) {
            respawnRanges[i] = new short[3];
        }
        levelTextIds = new short[5];
        targetWorldX = new short[24];
        targetWorldY = new short[24];
        targetGroundY = new short[24];
        targetLayer = new byte[24];
        targetScreenX = new byte[24];
        targetScreenY = new byte[24];
        targetHitTime = new int[24];
        markerVariant = new byte[24];
        targetFlags = new short[24];
        targetConditions = new byte[24][];
        markerX = new int[24];
        markerY = new short[24];
        markerFrames = new byte[24];
        targetPoints = new short[24];
        activeTargets = new byte[32];
        visibleMarkers = new short[8];
        photoRecords = new short[40];
        levelTextUsed = new boolean[20];
        laneGroundYCache = new int[6];
    }

    public static void drawText(int color, String text, int x, int y, int anchor) {
        // Only these four colours select a colour index. Any other colour leaves textColorIndex at the
        // value from the previous call.
        if (color == 16777215) {
            textColorIndex = 0;
        } else if (color == 16711680) {
            textColorIndex = 1;
        } else if (color == 16776960) {
            textColorIndex = 2;
        } else if (color == 9934743) {
            textColorIndex = 3;
        }
        // Bit 1 (centre) is tested before bit 4 (right), so an anchor with both bits set is drawn
        // centred.
        if ((anchor & 1) != 0) {
            drawCenteredText(x, y, text, true);
        } else if ((anchor & 4) != 0) {
            // right-aligned: shift left by the measured width
            drawText(x - drawText(x, y, text, true, false, true), y, text, false, false, true);
        } else {
            drawText(x, y, text, false, false, true);
        }
    }

    public static int getLaneChangeDirection() {
        // A horizontal velocity of 0 gives 0 whatever keys are held.
        if (riderMotionX.velocity == 0) {
            return 0;
        }
        // Keys 8 and 15 are checked first, so when one of them is in state 1 or 2 the result is
        // 1, even if keys 2 or 12 are held too. Only keys 2 or 12 give -1.
        if (keyStates[8] != 1 && keyStates[8] != 2 && keyStates[15] != 1 && keyStates[15] != 2) {
            if (keyStates[2] != 1 && keyStates[2] != 2 && keyStates[12] != 1 && keyStates[12] != 2) {
                return 0;
            }
            return -1;
        }
        return 1;
    }

    public static void pushActionOnPress(int pressedKeyIndex, int actionToPush) {
        // The pressedKeyIndex is applied only in state exactly 1. The actionToPush is cast to byte, so values
        // outside -128..127 wrap. Note that pushAction takes the actionToPush first and the pressedKeyIndex second.
        if (keyStates[pressedKeyIndex] == 1) {
            pushAction((byte) actionToPush, pressedKeyIndex);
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
                menuMode = 1;
                menuNeedsRedraw = true;
            }
        }
        if ((mask & 8) != 0) {
            screenFlags = 1;
            nextScreen = 3;
            drawnCellY = -1;
            drawnCellX = -1;
            frameDelayMs = 73L;
            screenTicks = savedTimer;
        }
        // Bit 4 is honoured only while gameState is 5. In any other state it is dropped silently.
        if (gameState != 5) {
            return;
        }
        if ((mask & 4) != 0) {
            if ((screenFlags & 0x20) != 0) {
                updateFade(3);
            } else {
                drawMenuScreen();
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
            doubledPlayfieldLeft = 0;
            playfieldTop = 0;
            screenTicks = 0L;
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
            levelLayouts = splitResource(20710, 11);
        } else if (loadStep == 2) {
            loadResource("/sk", 9436);
            riderSprite = new Sprite(0, 2);
        } else if (loadStep == 3) {
            shadowSprite = new Sprite(9099, 1);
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
            // Only the first 18 of the 32 slots in seeThroughTiles are filled.
            System.arraycopy(resourceBytes, 13835, seeThroughTiles, 0, 18);
        } else if (loadStep == 7) {
            loadResource("/obj", 13916);
            entrySprite = new Sprite(0, 31);
        } else if (loadStep == 8) {
            entitySprite = new Sprite(6401, 15);
        } else if (loadStep == 9) {
            targetSprite = new Sprite(12634, 5);
        } else if (loadStep == 10) {
            loadResource("/mm", 11704);
            // The images in "/mm" are packed with two bytes between neighbours. For example, 2 +
            // 3381 = 3383 and the next image starts at 3385. The last arrow image ends at 11584 +
            // 120 = 11704, the full length of the resource.
            background = Image.createImage(resourceBytes, 2, 3381);
            menuLogoImage = Image.createImage(resourceBytes, 3385, 201);
            menuBandStrip = Image.createImage(resourceBytes, 3588, 149);
            hudDigitSprite = new Sprite(3860, 1);
            messageAnimSprite = new Sprite(6246, 5);
            hudBackdrop = Image.createImage(resourceBytes, 8889, 353);
            pagePictures[0] = Image.createImage(resourceBytes, 9244, 972);
            pagePictures[1] = Image.createImage(resourceBytes, 10218, 1114);
            arrowImages[0] = Image.createImage(resourceBytes, 11334, 123);
            arrowImages[1] = Image.createImage(resourceBytes, 11459, 123);
            arrowImages[2] = Image.createImage(resourceBytes, 11584, 120);
        } else if (loadStep == 11) {
            // The 18 codes follow the codeTable chain starting at code 1. The next code is column
            // 2 of the current code's row.
            levelCodeOrder = new byte[18];
            byte code = 1;
            // follow the code table chain, restarting at 1 when it ends
            for (int i = 0; i < 18; i++) {
                // A negative link ends the chain, so the walk starts again from 1. A chain shorter
                // than 18 therefore repeats.
                if (code < 0) {
                    code = 1;
                }
                levelCodeOrder[i] = code;
                code = codeTable[findIndexByCode((int) code)][2];
            }
            // Once loading ends the frame delay drops to 15 ms. setScreen with bit 8 puts it back
            // to 73 ms.
            frameDelayMs = 15L;
            currentPage = -1;
            initState(true);
            initSpriteBounds();
        }
        loadStep++;
    }

    public static int readBestScore(int code) {
        // Each code owns two bytes in bestScoreBytes, so its 36 bytes hold 18 values, and the code's
        // index must be 0..17.
        int offset = findIndexByCode(code) * 2;
        // The two bytes form an unsigned big-endian value from 0 to 65535. For example, bytes 0x01
        // and 0x2C give 256 + 44 = 300.
        return (bestScoreBytes[offset] & 0xff) << 8 | bestScoreBytes[offset + 1] & 0xff;
    }

  public static void drawFrame (boolean withHud, boolean withRider)
  {
    // Each call advances at most one step of the chain. flags[18] gives messageBoxId -8 and sets
    // flags[15], which next gives -6 and sets flags[13], which then gives -7. flags[10] overrides
    // the chain and turns a set flags[15] into -3.
    if (riderMode != 32768) {
      if (flags[10]) {
        if (flags[15]) {
          messageBoxId = -3;
          flags[15] = false;
        }
      }
      else if (flags[18]) {
        messageBoxId = -8;
        screenTicks = 0L;
        flags[15] = true;
        flags[18] = false;
      }
      else if (flags[15]) {
        messageBoxId = -6;
        screenTicks = 0L;
        flags[15] = false;
        flags[13] = true;
      }
      else if (flags[13]) {
        messageBoxId = -7;
        screenTicks = 0L;
        flags[13] = false;
      }
    }
    // This is set by every key event. The top 128x24 strip is redrawn once, and lastScoreShown and
    // lastTrickPointsShown are reset to -2 and -1.
    if (hudRedrawNeeded) {
      restoreHudBackdrop(0, 0, 128, 24);
      lastScoreShown = -2;
      lastTrickPointsShown = -1;
      hudRedrawNeeded = false;
    }

    // The scrolled view goes to the back buffer. Overlays drawn after the switch below go to the
    // screen graphics.
    Sprite.graphics = backBuffer;
    updateViewport(viewOriginX, viewOriginY);
    drawScrolledView();

    Sprite.graphics = graphics;

    if (withHud) {
      drawHud();

      drawLastTrick(4, 12);
    }

    int layersBelowRider = riderLane;
    if (laneChangeCode != 0) {
      layersBelowRider = laneChangeLane;
    }

    drawEntrySprites();

    // layersBelowRider must stay within 0 to 6. The second loop continues from the same i, so laneCodes
    // entries before layersBelowRider are drawn under the target markers, the rider and the foreground entities, and the rest are drawn
    // over them.
    int i = 0;
    for (; i < layersBelowRider; i++) {
      drawLaneTargets(laneCodes[i]);
    }

    drawTargetMarkers();

    if (withRider) {
      drawRider();
    }

    drawForegroundEntities();

    for (; i < laneCodes.length; i++) {
      drawLaneTargets(laneCodes[i]);
    }

    drawLines();

    updateFade(3);

    updatePhoto();

    if (finishStage == 3) {
      drawMessage();
    }
    else if ((idleTicks > 27) && (messageBoxId == -1) && (riderMode == 32))
    {
      if (flags[2])
        drawText(16711680, getString(158), 64, 12, 1);
      else {
        restoreHudBackdrop(0, 12, 128, 10);
      }

    }
    else if (idleTicks == -1)
    {
      hudRedrawNeeded = true;
      idleTicks = 0;
    }

    // Earlier draws leave their own clips, so the full-screen clip is restored before the arrow is
    // drawn.
    graphics.setClip(0, 0, 128, 160);
    // The arrow shows on 9 of every 10 ticks of screenTicks, giving a short blink.
    if (screenTicks % 10L != 0L)
      graphics.drawImage(arrowImages[2], 120, 155, 20);
  }

  public static void drawMessageBox()
  {
    if (messageBoxId == -1) {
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
      if (messageBoxId == -2) {
        short summaryStringId = 178;
        if (levelPassed != 0) {
          summaryStringId = 177;
        }
        message = getString(summaryStringId);
        for (summaryStringId = 179; summaryStringId < 186; summaryStringId++) {
          message = new StringBuffer(String.valueOf(String.valueOf(message))).append(new StringBuffer(String.valueOf(String.valueOf(getString(summaryStringId)))).toString()).toString();
        }

        if (screenTicks == 0L) {
          stats[7] = 0;
          stats[8] = 0;
          // This runs only on the summary's first frame (screenTicks 0). It resets the counting row
          // and its value and drops the low 8 bits of stats[2].
          stats[2] >>= 8;
        }
      }
      else if ((messageBoxId == -6) || (messageBoxId == -7) || (messageBoxId == -8))
      {
        if (messageBoxId == -8) {
          message = getString(387 + gameSettings[3]);
        }
        else if (messageBoxId == -7) {
          message = "";
          int i;
          for (i = 0; i < 6; i++)
          {
            // Reads up to 6 lines after levelTextIds[0]. The first character of the first line is
            // cut here and put back in front of the whole message below, so that line needs at
            // least one character.
            String line = getString(levelTextIds[0] + i + 1);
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

          String firstLine = getString(levelTextIds[0] + 1);

          // With more than two lines, the leading newline from the first append is removed.
          if (i > 2) {
            message = message.substring(1, message.length());
          }
          if (i >= 6) {
            message = new StringBuffer(String.valueOf(String.valueOf(firstLine.substring(0, 1)))).append(String.valueOf(String.valueOf(message))).toString();
          }
          else
          {
            // String 390 goes after that first character only when fewer than 6 lines were found.
            message = new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(firstLine.substring(0, 1)))).append(getString(390)).append(message).toString())).toString();
          }
          // Only the first '#' is replaced.
          message = replaceChar(message, '#', requiredScores[gameSettings[3]]);
        } else {
          message = getString(levelTextIds[0]);
        }
        playSound(7);
      } else if (messageBoxId == -3) {
        int storedBestScore = readBestScore(currentLevelCode);
        if (storedBestScore == 0)
          message = getString(190);
        else {
          message = new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(getString(186)))).append(" ").append(storedBestScore).append(getString(187)).toString())).toString())).toString();
        }
      }
      else if (messageBoxId == -4) {
        message = getString(188);
        if (bonus2 != 0)
          message = new StringBuffer(String.valueOf(String.valueOf(message))).append(new StringBuffer(String.valueOf(String.valueOf(" : ".concat(String.valueOf(String.valueOf(bonus2)))))).toString()).toString();
      }
      else if (messageBoxId == -5) {
        message = getString(189);
      } else {
        message = getString(messageBoxId);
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

    messageLineCount = wrapText(text, 108);
    // Height is one line more than the text, plus 15 pixels, and the box is centred in the area
    // below playfieldTop. For example 3 lines give 55, and with playfieldTop 12 top is (160 + 12 - 55) >> 1 =
    // 58.
    int height = (messageLineCount + 1) * 10 + 14 + 1;
    int top = 160 + playfieldTop - height >> 1;

    if (screenTicks <= 0L) {
      resetClip();
      graphics.setColor(16777215);
      graphics.fillRect(2, top, 124, height);
      graphics.setColor(1127287);
      graphics.drawRect(3, top + 1, 121, height - 3);
      graphics.drawRect(4, top + 2, 119, height - 5);

      if (screenTicks <= 0L) {
        messageAnimTick = 0;
      }

      textColorIndex = 0;

      // Passing maxWidth 0 works only because wrapText(text, 108) ran just above with the same
      // text, so the cached lines are reused instead of rewrapping to zero width.
      drawWrappedText(text, 10, top + 14 + 2, 0, 0);
    }
    else {
      if (messageBoxId != -2) {
        messageAnimSprite.setAnimation(anim & 0xFF);

        int iconFrame = messageAnimSprite.frameAt(messageAnimTick);

        // frameAt returns -1 past the last frame, so the animation loops back to frame 0.
        if (iconFrame == -1) {
          messageAnimTick = 0;
          iconFrame = 0;
        } else {
          messageAnimTick += 1;
        }
        messageAnimSprite.drawFrame(anim & 0xFF, iconFrame, 113, top + 14, false);
      } else {
        int firstRowY = top + 14 + 2;
        firstRowY += 10;
        // stats[7] is the row being counted up, stats[8] its running value (8.8 fixed point) or a pause counter
        for (int i = 0; i < 7; i++) {
          int rowColor = 16777215;
          int m;

          if (stats[7] == i) {
            rowColor = 16711680;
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
              // The step is a tenth of the target in 8.8 fixed point, so a row counts up in about
              // ten frames. For stats[i] 25 the step is 640, or 2.5 per frame.
              stats[8] += (stats[i] << 8) / 10;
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
          m = drawText(0, 0, s, true, false, true);

          int valueX = 118 - m;
          int cy = firstRowY + i * 10;

          graphics.setColor(16777215);
          graphics.setClip(valueX, cy, m, 10);
          graphics.fillRect(valueX, cy, m, 10);

          drawText(rowColor, s, valueX, cy, 0);
        }
      }

      if (screenTicks > 100L)
      {
        if (flags[2])
          drawText(16711680, getString(174), 64, 10, 1);
        else
          restoreHudBackdrop(0, 10, 98, 10);
      }
    }
  }

  public static void placeRiderAt(int riderPixelX, int riderPixelY, int laneCode)
  {
    visibleListLeft = -1;
    firstVisibleEntity = -1;
    firstVisibleEntry = -1;

    // riderX and riderY keep 8 fractional bits, so riderPixelX 10 becomes 2560.
    riderX = (riderPixelX << 8);
    riderY = (riderPixelY << 8);
    playfieldTop = 12;

    setRiderLane(laneCode);

    updateCamera(true, true);

    updateVisibleLists();

    Sprite.graphics = backBuffer;

    drawnCellY = -1; drawnCellX = -1;
    GameScreen.updateViewport(viewOriginX, viewOriginY);
  }

  public static void drawPhotoReview()
  {
    // Each photoRecords entry has 5 shorts: rider animation, riderLaneCode, x, y and target index.
    int base = photoIndex * 5;

    // The preview is rebuilt only when photoIndex changes, and shownPhotoIndex remembers the entry on
    // screen.
    if (photoIndex != shownPhotoIndex)
    {
      shownPhotoIndex = photoIndex;

      placeRiderAt(photoRecords[(base + 2)], photoRecords[(base + 3)], photoRecords[(base + 1)]);

      screenTicks = 0L;

      fillScreen(0);

      Sprite.graphics = backBuffer;

      riderSprite.setAnimation(photoRecords[(base + 0)]);
      riderSprite.reset();

      // Tile the preview so it wraps around the 140x160 buffer
      int dx = photoRecords[(base + 2)] % TILE_W;
      int dy = photoRecords[(base + 3)] % TILE_H;
      riderSprite.draw(dx, dy, false);
      riderSprite.draw(dx - TILE_W, dy, false);
      riderSprite.draw(dx, dy - TILE_H, false);
      riderSprite.draw(dx - TILE_W, dy - TILE_H, false);
      riderSprite.draw(dx + TILE_W, dy, false);
      riderSprite.draw(dx, dy + TILE_H, false);
      riderSprite.draw(dx + TILE_W, dy + TILE_H, false);

      toGrayscale(1);

      doubledPlayfieldLeft = 20; playfieldTop = 12;
      drawScrolledView();
    }
    else {
      // The side frame and hint line are drawn only on tick 1. The bottom bar and arrows are
      // redrawn on every call.
      if (screenTicks == 1L) {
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

        drawText(16777215, getTargetConditionNames(photoRecords[(photoIndex * 5 + 4)]), 64, 1, 1);
      }

      resetClip();

      graphics.setColor(0);

      graphics.fillRect(22, 2, 7, 7);
      graphics.fillRect(106, 2, 7, 7);
      graphics.fillRect(0, 148, 128, 12);

      if (flags[2]) {
        drawText(16777215, getString(174), 64, 148, 1);

        resetClip();

        // The left arrow is hidden on the first entry and the right arrow on the last (photoCount -
        // 1).
        if (photoIndex != 0) {
          graphics.drawImage(arrowImages[1], 22, 2, 20);
        }
        if (photoIndex != photoCount - 1)
          graphics.drawImage(arrowImages[0], 106, 2, 20);
      }
    }
  }

  public static String getConditionName(int id)
  {
    if (id == 255) {
      return "AllAir";
    }
    if (id == 254) {
      return "AllSlide";
    }
    return getString(366 + id);
  }

  public static String getTargetConditionNames(int index)
  {
    String s = new String("");

    // An index at or past targetCount gives an empty string.
    if (index >= targetCount) {
      return s;
    }

    // With bit 0x80 set, every name in targetConditions[index][1..n] is listed, where n is stored in
    // targetConditions[index][0]. Without it only the first name is used.
    if ((targetFlags[index] & 0x80) != 0)
    {
      for (int i = 1; i <= targetConditions[index][0]; i++)
        s = new StringBuffer(String.valueOf(String.valueOf(s))).append(new StringBuffer(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(getConditionName(targetConditions[index][i] & 0xFF)))).append(" ").toString())).toString())).toString())).toString()).toString();
    }
    else {
      s = new StringBuffer(String.valueOf(String.valueOf(s))).append(new StringBuffer(String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String.valueOf(getConditionName(targetConditions[index][1] & 0xFF)))).append(" ").toString())).toString())).toString();
    }

    return s;
  }

  public static void toGrayscale(int filterMode)
  {
    int w = TILE_W; int h = TILE_H;
    backBuffer.setClip(0, 0, w, h);

    if (rowPixels == null) {
      rowPixels = new int[w];
    }
    // Works one 140-pixel row at a time so only a one-row buffer is needed, and rowPixels is dropped
    // afterwards.
    for (int y = 0; y < h; y++)
    {
      backBufferImage.getRGB(rowPixels, 0, w, 0, y, w, 1);

      for (int x = 0; x < w; x++) {
        switch (filterMode) {
        case 0:
          break;
        case 1:
          int rgb = rowPixels[x];
          int gray = (rgb & 0xFF0000) >>> 16;
          int green = (rgb & 0xFF00) >>> 8;
          int b = rgb & 0xFF;

          // Mode 1 averages the three channels, so (200, 100, 30) gives 110. Mode 0 copies the row
          // unchanged.
          gray = (gray + green + b) / 3;

          rowPixels[x] = (0xFF000000 | gray << 16 | gray << 8 | gray);
        }
      }

      backBuffer.drawRGB(rowPixels, 0, w, 0, y, w, 1, false);
    }

    rowPixels = null;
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
    hudRedrawNeeded = true;
  }

  public void keyRepeated(int keyCode)
  {
    heldKeys |= keyToMask(keyCode);
    idleTicks = 0;
    hudRedrawNeeded = true;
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
    hudRedrawNeeded = true;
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
    bufferedKey = 0;
    bufferedKey = 0;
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
    releaseMask = previousKeys & ~heldKeys;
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
    if (flashTimer > 0) {
      resetKeys();
      flashTimer--;
    }
    for (int i = 0; i < 19; i++) {
      boolean changed = false;
      // Bits 0 to 18 cover every mask keyToMask returns, from 1 for code 48 up to 262144 (1 << 18)
      // for -6.
      int mask = 1 << i;
      if ((pressedKeys & mask) != 0) {
        keyStates[i] = 1;
        changed = true;
      } else if ((releaseMask & mask) != 0) {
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
        bufferedKey = 0;
      }
    }
    // Idle time counts only in gameState 3 while riderMode is not 1 and riderMotionX.velocity is 0. Otherwise a nonzero count
    // becomes -1, which drawFrame turns into a redraw of the top strip and a reset to 0.
    if (gameState == 3 && riderMode != 1 && riderMotionX.velocity == 0) {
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
      if (!atEnd && c != '\n' && drawText(0, 0, text.substring(start, start + len), true, false, true) <= maxWidth) {
        len++;
      } else {
        text.substring(start, start + len);
        text.substring(lastSpace, text.length());
        // lastSpace not past start means no space was seen inside the current line, so the line
        // is cut one character short and ends with "-".
        if (!atEnd && c != '\n' && lastSpace <= start) {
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
  
  // Builds the string with the given index from the packed text bytes
  public static String getString(int stringId)
  {
    // This clears at most 256 characters. stringOffsets must hold an entry at stringId + 1, and equal
    // stringOffsets give an empty string.
    textBuf.delete(0, 256);
    for (int i = stringOffsets[stringId]; i < stringOffsets[(stringId + 1)]; i++) {
      textBuf.append((char)stringBytes[i]);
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
      trackOffsets = new int[15];
      int totalLength = 0;
      trackOffsets[0] = 0;
      // Only the first 12 slots hold MIDI tracks. trackOffsets is a running sum, so lengths 100
      // and 200 give offsets 0, 100 and 300.
      for (int i = 0; i < 12; i++)
      {
        isMidi[i] = true;
        totalLength += trackLengths[i];
        trackOffsets[(i + 1)] = totalLength;
      }
      midiData = new byte[totalLength];
      // The 12 tracks lie back to back in resourceBytes from a fixed position. Any failure here is
      // swallowed, and prepare still runs.
      System.arraycopy(resourceBytes, 9041, midiData, 0, trackOffsets[12]);
    }
    catch (Exception e) {}
    gameLoop.prepare();
  }
  
  public static void playSound(int soundIndex)
  {
    // A first gameSettings byte of 1 mutes all sound effects.
    if (gameSettings[0] == 1) {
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
          ByteArrayInputStream inputStream = new ByteArrayInputStream(midiData, trackOffsets[trackIndex], trackLengths[trackIndex]);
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
    byte[][] result = new byte[count][];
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
        recordStore.setRecord(1, levelPassFlags, 0, 54);
        recordStore.setRecord(2, bestScoreBytes, 0, 36);
        recordStore.setRecord(3, gameSettings, 0, 5);
      }
      else
      {
        recordStore.addRecord(levelPassFlags, 0, 54);
        recordStore.addRecord(bestScoreBytes, 0, 36);
        recordStore.addRecord(gameSettings, 0, 5);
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
    // levelPassFlags is zeroed whole; the other two are zeroed only over the lengths that are saved.
    for (int i = 0; i < levelPassFlags.length; i++) {
      levelPassFlags[i] = 0;
    }
    for (int i = 0; i < 36; i++) {
      bestScoreBytes[i] = 0;
    }
    for (int i = 0; i < 5; i++) {
      gameSettings[i] = 0;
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
      recordStore.getRecord(1, levelPassFlags, 0);
      recordStore.getRecord(2, bestScoreBytes, 0);
      recordStore.getRecord(3, gameSettings, 0);
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      try
      {
        recordStore.closeRecordStore();
      }
      catch (Exception e2) {}
      // Any failure, including a missing store, resets progress and writes fresh records.
      resetProgress(true);
    }
  }
  
  // Screen transition: a grid of growing black squares; returns true once the screen is fully covered
  public static boolean drawWipe()
  {
    // 73 is the idle value that updateState restores after a switch; the wipe lowers it to 15 only
    // while it runs.
    if (frameDelayMs == 73L) {
      frameDelayMs = 15L;
    }
    graphics.setClip(0, 0, 128, 160);
    int gridW = 9;
    int gridH = 11;
    int complete = 0;
    // The outer index steps horizontally over 9 columns and the inner one vertically over 11 rows,
    // which reaches past 128x160 so the edge cells are covered.
    for (int cellColumn = 0; cellColumn < gridW; cellColumn++) {
      for (int cellRow = 0; cellRow < gridH; cellRow++)
      {
        // Every cell has the same size, so complete is either 0 or all 99 cells; e.g. wipeStep 3
        // gives 6-pixel squares centred in each 16-pixel cell.
        int size = 2 * wipeStep;
        if (size >= 16)
        {
          size = 16;
          complete++;
        }
        graphics.setColor(0);
        graphics.fillRect(cellColumn * 16 + 8 - size / 2, cellRow * 16 + 8 - size / 2, size, size);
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
      if ((gameState != 1) && (nextScreen == -1)) {
        if (gameState == 3) {
          drawFrame(true, true);
        } else {
          switch (gameState)
          {
          case 16: 
            // This screen is drawn only on its first frame and then left as is. Slot -1 shows the
            // first button image.
            if (screenTicks == 0L)
            {
              fillScreen(0);
              
              byte mode = currentPage == -1 ? 0 : currentPage;
              graphics.setColor(16777215);
              graphics.fillRect(14, 54, 100, 51);
              graphics.drawImage(pagePictures[mode], 16, 56, 20);
              textColorIndex = 0;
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
            if (screenTicks == 1L)
            {
              playSound(8);
            }
            else
            {
              if (screenTicks >= 15L)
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
                int shown = (int)screenTicks - 15;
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
                textColorIndex = 1;
                drawWrappedText(visible, 8, 8, 112, 0);
              }
              Sprite.graphics = graphics;
              entitySprite.drawFrame(71, 0, 60, 100, false);
              entrySprite.drawFrame(31, (screenTicks >= 15L) && (flags[2]) ? 1 : 0, 60, 100, false);
              
              int barWidth = 68;
              if (screenTicks < 15L) {
                // The bar grows over the first 15 frames; e.g. frame 5 gives 5 * 68 / 15 = 22
                // pixels.
                barWidth = (int)screenTicks * 68 / 15;
              }
              int barFrame = (int)screenTicks;
              if (barFrame > 15) {
                barFrame = 15;
              }
              riderSprite.drawFrame(43, barFrame, barWidth, 150, false);
            }
            if (flags[2]) {
              drawText(16777215, getString(174), 64, 149, 1);
            }
            break;
          case 8: 
            drawMainMenu();
            break;
          case 9: 
            if (levelIntroText.length() > 0)
            {
              if (!levelIntroDrawn) {
                drawLevelTitle();
              }
              graphics.setColor(0);
              resetClip();
              graphics.fillRect(0, 148, 128, 12);
              if ((flags[2]) && (subState == 2)) {
                drawText(16777215, getString(174), 64, 149, 1);
              }
            }
            else
            {
              drawLevelPanel();
            }
            break;
          case 4: 
            drawMessageBox();
            break;
          case 5: 
            setScreen(4, 0L);
            break;
          case 2: 
            if (loadStep < 4)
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
            else if ((loadStep == 4) || (loadStep == 8))
            {
              int start = 417;
              int lineCount = 8;
              if (loadStep == 8)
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
            // Twelve loading steps fill the 114-pixel bar; e.g. loadStep 6 gives 57.
            int progress = loadStep * 114 / 12;
            graphics.fillRect(7, 150, progress, 2);
            break;
          case 6: 
            drawPhotoReview();
            break;
          case 14: 
            if (screenTicks == 0L)
            {
              drawMenuBackdrop(true, false);
              fillScreen(0);
              resetClip();
              graphics.drawImage(backBufferImage, 0, 0, 20);
              int creditLineBase = 241;
              int creditLineCount = 8;
              for (int i = 0; i < creditLineCount; i++)
              {
                String creditLine = getString(creditLineBase + i);
                
                int colon = creditLine.indexOf(":");
                
                int ypos = 30 + i * 10;
                // Each credit line is split at its first colon into two parts drawn at the left
                // and right edges. Lines without a colon, or starting with one, are skipped.
                if (colon > 0)
                {
                  drawText(16777215, creditLine.substring(colon + 1, creditLine.length()), 2, ypos, 0);
                  
                  drawText(16777215, creditLine.substring(0, colon), 126, ypos, 4);
                }
              }
            }
            drawSoftKeys(1);
            break;
          case 15: 
          {
            fillScreen(0);
            // Each slide lasts 130 frames of screenTicks, or less once its scroll ends, and after 15
            // slides the show hands over to screen 8.
            int slideFrame = (int)screenTicks % 130;
            int slideIdx = (int)screenTicks / 130;
            // The reveal width grows 128/13 pixels per frame and covers the screen from frame 13;
            // e.g. frame 6 gives 59.
            int revealWidth = slideFrame * 128 / 13;
            if (slideIdx >= 15)
            {
              nextScreen = 8;
              break;
            }
            // The slide is rendered into the back buffer only on its first frame; later frames
            // just blit it with a clip and a vertical offset.
            if (slideFrame == 0)
            {
              String title = getString(249 + slideIdx * 7);
              String slideText = "";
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
                  slideText = slideText + linedata + '\n';
                }
              }
              int totalLines = wrapText(slideText, 128);
              // The shift binds looser than subtraction, so the whole remainder is halved; e.g. 4
              // lines give (160 - 40 - 20) >> 1 = 50.
              int startY = 160 - totalLines * 10 - 20 >> 1;
              
              graphics = backBuffer;
              resetClip();
              graphics.setColor(0);
              graphics.fillRect(0, 0, TILE_W, TILE_H);
              textColorIndex = 0;
              drawCenteredText(64, startY, title, false);
              graphics.setColor(16776960);
              textColorIndex = 2;
              drawWrappedText(slideText, 64, startY + 20, 128, 1);
              graphics = g;
              // This stores into the static field, not a local. The count is only computed on a
              // slide's first frame, and the later frames need it for scrolling.
              slideLineCount = totalLines;
            }
            int scrollSteps = (80 + slideLineCount * 16 + 32) / 4;
            if (slideFrame - 26 >= scrollSteps) {
              // One short of the next slide: the step after this paint brings its first frame.
              screenTicks += 129L - (int)screenTicks % 130;
            } else {
              int scroll = 0;
              // Scrolling starts 26 frames into a slide and moves 4 pixels per frame.
              if (slideFrame >= 26) {
                scroll = -(slideFrame - 26) * 4;
              }
              graphics.setClip(0, 0, revealWidth, 160);
              graphics.drawImage(backBufferImage, 0, scroll, 20);
              if (slideFrame < 14)
              {
                Sprite.graphics = graphics;
                riderSprite.drawFrame(5, slideFrame, revealWidth, 96, false);
              }
              resetClip();
            }
            drawSoftKeys(1);
            break;
          }
          case 10: 
            if ((screenTicks > 3L) || (flyOverParams[3] == 0))
            {
              drawFrame(true, false);
              if (flyOverParams[3] == 1) {
                if (flags[2]) {
                  drawText(16711680, getString(176), 64, 12, 1);
                } else {
                  restoreHudBackdrop(0, 12, 128, 10);
                }
              }
            }
            break;
          case 26: 
          {
            resetClip();
            fillScreen(0);
            textColorIndex = 0;
            String mainMessage = getString(430);
            int lineCount = wrapText(mainMessage, 112);
            drawWrappedText(mainMessage, 64, 80 - lineCount * 10 / 2, 112, 1);
            drawText(16777215, getString(15), 1, 149, 0);
            drawText(16777215, getString(14), 127, 149, 4);
            updateSoftKeys(8, 7);
            break;
          }
          case 13: 
          {
            updateSoftKeys(0, 0);
            
            frameDelayMs = 45L;
            
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(menuLogoImage, 40, 71, 20);
            riderSprite.setAnimation(45);
            int introStep = riderSprite.frameAt((int)screenTicks);
            // frameAt returns -1 once the animation has run out, which sends the game back to
            // returnState.
            if (introStep == -1)
            {
              nextScreen = returnState;
              frameDelayMs = 73L;
            }
            else
            {
              riderSprite.setFrame(introStep);
              Sprite.graphics = graphics;
              riderSprite.updateBounds();
              
              int introX = 60 + pathOffsets[(introStep * 2)];
              int introY = 90 + pathOffsets[(introStep * 2 + 1)];
              // riderX and riderY are fixed point with 8 fraction bits. Shifts bind looser than
              // addition, so this is (sprite centre + introX) << 8; e.g. riderSprite.left 0, riderSprite.right 20 and introX
              // 62 give (10 + 62) << 8 = 18432.
              riderX = (riderSprite.left + riderSprite.right >> 1) + introX << 8;
              riderY = introY << 8;
              riderSprite.draw(introX, introY, false);
              // playfieldTop is 0 only while the playfield is drawn here, then goes back to 24.
              playfieldTop = 0;
              drawLines();
              playfieldTop = 24;
            }
            break;
          }
          default: 
            break;
          }
        }
        screenTicks += 1L;
        // flags[2] is true for 2 of every 4 frames and drives the blinking prompts.
        flags[2] = screenTicks % 4 < 2;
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
    // Transitions wait until loadStep is above 0, and a request for the screen already shown is
    // dropped.
    if ((nextScreen != -1) && (loadStep > 0))
    {
      boolean skipWipe = false;
      if (nextScreen != gameState)
      {
        // When either side of the transition is listed in resourceTables[1], the switch happens at
        // once without the wipe.
        byte[] skip = resourceTables[1];
        for (int i = 0; i < skip.length; i++)
        {
          int state = skip[i];
          if ((state == gameState) || (state == nextScreen)) {
            skipWipe = true;
          }
        }
        if (!skipWipe) {
          skipWipe = drawWipe();
        }
        // wipeStep grows once per wipe frame, so the squares start at 0 pixels and reach the full
        // 16 on the ninth frame.
        wipeStep += 1;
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
        if (gameState == 8) {
          flags[8] = true;
        }
        if (nextScreen == 3)
        {
          doubledPlayfieldLeft = 0;
          playfieldTop = 24;
          hudRedrawNeeded = true;
        }
        // Going from screen 5 to screen 3 keeps screenTicks running; every other switch restarts it
        // at 0.
        if ((nextScreen != 3) || (gameState != 5)) {
          screenTicks = 0L;
        }
        
        gameState = nextScreen;
        nextScreen = -1;
        // wipeStep and frameDelayMs return to their idle values (0 and 73) so the next wipe starts from empty
        // squares.
        wipeStep = 0;
        frameDelayMs = 73L;
      }
    }
  }

  public void run() {
    try {
      running = false;

      setCommandListener(this);
      gameLoop = new GameLoop(this);

      loadResource("/dt", 19622);
      titleImage = Image.createImage(resourceBytes, 0, 670);

      initBuffers();

      loadRecords();

      byte blockTableCount = 6;

      // read 6 length-prefixed byte arrays from resourceBytes
      int resourceBytesOffset = 670;
      for(int k = 0; k < blockTableCount; k++) {
        // read length (2 bytes, little-endian)
        int tableLength = (resourceBytes[resourceBytesOffset++] & 255 | (resourceBytes[resourceBytesOffset++] & 255) << 8);
        // resourceTables must already hold at least 6 slots here.
        resourceTables[k] = new byte[tableLength];
        System.arraycopy(resourceBytes, resourceBytesOffset, resourceTables[k], 0, tableLength);
        resourceBytesOffset += tableLength;
      }

      short stringCount = (short)(resourceBytes[924] & 0xff | (resourceBytes[925] & 0xff) << 8);

      // start offset of each entry in stringBytes
      stringOffsets = new int[stringCount + 1];

      // The entry lengths must sum to at most 10000. Otherwise arraycopy throws, the outer catch
      // ends run(), and no save or destroyApp happens.
      stringBytes = new byte[10000];

      // entry data follows the table of 2-byte entry lengths
      resourceBytesOffset = 0x39e + (stringCount << 1);
      stringOffsets[0] = 0;
      for(int stringIndex = 0; stringIndex < stringCount; stringIndex++) {
        // Each length is read as a signed short, so any value above 32767 turns negative and makes
        // arraycopy throw.
        short stringLength = (short)(resourceBytes[(0x39e + ((stringIndex) << 1))] & 0xff | (resourceBytes[(0x39e + ((stringIndex) << 1)) + 1] & 0xff) << 8);
        System.arraycopy(resourceBytes, resourceBytesOffset, stringBytes, stringOffsets[stringIndex], stringLength);
        // Entry i spans stringOffsets[i] up to stringOffsets[i+1]. Lengths 4 and 6 give offsets 0, 4, 10.
        stringOffsets[stringIndex + 1] = stringOffsets[stringIndex] + stringLength;
        resourceBytesOffset += stringLength;
      }

      loadResource("/mm", 11704);
      fontSprite = new Sprite(4249, -4);
      gameState = 2;

      // game loop
      while (gameState != 1) {
        // While hidden, a pass skips input, update, repaint and the frame wait.
        if (hidden)
          continue;

        long frameStart = System.currentTimeMillis();
        if ((gameState == 3) || (gameState == 13))
          gameClock += 18;

        
        updateKeys();
        
        // State handlers run only while no screen switch is pending, meaning nextScreen is -1.
        if (nextScreen == -1)
        {
          if (gameState == 3) {
            if (messageBoxId == -1)
              updateSoftKeys(0, 5);
            if (riderMode == 32768)
              resetKeys();
            replayBufferedKey();
            updateInput();

            if (messageBoxId != -1)
              nextScreen = 4;
            else {
              updateGame();
              updateCamera(false, false);
              updateVisibleLists();
            }
          } else {
            switch (gameState) {
              case 2:
                updateSoftKeys(0, 0);
                if (!flags[0]) {
                  stepLoad();
                  if (loadStep == 12) {
                    flags[0] = true;
                  }
                } else {
                  nextScreen = 26;
                  returnState = 8;
                }
                break;
              case 4:
                updateSoftKeys(0, 0);
                // A dismissal is ignored while screenTicks is 0. An empty message dismisses on its
                // own.
                if ((screenTicks > 0) && ((keyStates[5] == 3) || (keyStates[16] == 3) || (message.length() == 0))) {
                  hudRedrawNeeded = true;
                  messageBoxId = -1;
                  message = null;
                  if (finishStage == 0) {
                    nextScreen = 3;
                  } else if (finishStage == 4) {
                    if ((flags[12]) || (flags[10])) {
                      finishStage = 6;
                    } else {
                      finishStage = 5;
                      if (stats[6] < 0) {
                        stats[6] = 0;
                      }
                      // -2 keeps state 4 showing another step. On this path screenTicks is cleared
                      // again.
                      messageBoxId = -2;
                      screenTicks = 0L;
                    }
                  } else if (finishStage == 5) {
                    if (stats[7] < 7) {
                      stats[7] = 7;
                      messageBoxId = -2;
                    } else {
                      finishStage = 6;
                    }
                  }
                  // This check follows the stage chain so that stage 4 or 5 reaching 6 is resolved
                  // in the same tick.
                  if (finishStage == 6) {
                    flags[34] = false;
                    finishStage = 0;
                    if (photoCount > 0) {
                      nextScreen = 6;
                      pendingTrack = (byte)randomRange(0, 3);
                      playSound(8);
                    } else if (flags[10]) {
                      nextScreen = 12;
                      menuMode = 4;
                    } else if (levelPassed != 0) {
                      chooseNextLevel();
                      // chooseNextLevel can pick screen 16 or 17 itself, and that choice is kept.
                      if (nextScreen != 16 && nextScreen != 17) {
                        nextScreen = 9;
                      }
                    } else {
                      nextScreen = 23;
                      menuMode = 6;
                      menuNeedsRedraw = true;
                    }
                  }
                }
                break;
              case 5:
                if ((screenFlags & 32) != 0)
                  break;
                handleMenuKeys();
                break;
              case 6:
                updateSoftKeys(0, 5);
                if ((keyStates[6] == 3) || (keyStates[14] == 3)) {
                  photoIndex++;
                }
                if ((keyStates[4] == 3) || (keyStates[13] == 3)) {
                  photoIndex--;
                }
                // This keeps photoIndex among the photoCount choices.
                photoIndex = (byte)clamp(photoIndex, 0, photoCount - 1);
                if ((keyStates[5] == 3) || (keyStates[17] == 3) || (keyStates[16] == 3)) {
                  playfieldTop = 24;
                  photoIndex = 0;
                  photoCount = 0;
                  shownPhotoIndex = -1;
                  if (flags[10]) {
                    nextScreen = 12;
                    menuMode = 4;
                  } else {
                    nextScreen = 9;
                    chooseNextLevel();
                  }
                }
                break;
              case 8:
                updateSoftKeys(0, 1);
                byte code = resourceTables[0][menuBandIndex];
                // Key 0 on entry 1 swallows all other input for this tick.
                if ((keyStates[0] == 3) && (menuBandIndex == 1)) {
                }
                else
                {
                  if ((keyStates[5] == 3) || (keyStates[16] == 3) || (keyStates[17] == 3)) {
                    // Entry 0 always starts a new game, whatever code it holds.
                    if (menuBandIndex == 0) {
                      flags[10] = false;
                      nextScreen = 9;
                      chooseNextLevel();
                    } else if (code == 1) {
                      menuMode = 3;
                      menuNeedsRedraw = true;
                      nextScreen = 22;
                    } else if (code == 3) {
                      nextScreen = 21;
                      menuMode = 2;
                      menuNeedsRedraw = true;
                    } else if (code == 20) {
                      nextScreen = 14;
                      returnState = 8;
                      lastSelection = 0;
                    } else if (code == 4) {
                      nextScreen = 15;
                      returnState = 8;
                    } else if (code == 5) {
                      modeBeforeConfirm = menuMode;
                      menuMode = 5;
                      menuNeedsRedraw = true;
                      nextScreen = 24;
                      returnState = 1;
                    }
                  } else if ((keyStates[13] == 3) || (keyStates[4] == 3)) {
                    menuBandIndex--;
                    playSound(4);
                  } else if ((keyStates[14] == 3) || (keyStates[6] == 3)) {
                    menuBandIndex++;
                    playSound(4);
                  }
                }

                // A negative index is raised by len before the %, because Java % keeps the sign.
                // With len 5, -1 becomes 4 and 5 becomes 0. drawMainMenu indexes resourceTables[0]
                // with menuBandIndex, so it must stay wrapped.
                int len = resourceTables[0].length;
                if (menuBandIndex < 0) {
                  menuBandIndex += len;
                }
                menuBandIndex %= len;
                break;
              case 9:
                updateSoftKeys(0, 0);
                findIndexByCode(currentLevelCode);
                // Loading is split over subState steps. Step 0 draws the slot panel, step 1 loads, step 2
                // waits for text, and -1 enters play.
                if (subState == 0) {
                  playSound(8);
                  levelIntroText = "";
                  levelInfoRow = findRow(currentLevelCode, codeTable, 18);
                  levelTextIds[4] = readShort(levelInfoRow, 3);
                  drawLevelPanel();
                  subState = 1;
                } else if (subState == 1) {
                  loadLevel(currentLevelCode);
                  initState(false);
                  // flags[18] and flags[15] are always opposite.
                  flags[18] = currentLevelCode == 1;
                  flags[15] = (!flags[18]);
                  subState = 2;
                } else if (subState == 2) {
                  if ((levelIntroText.length() == 0) && (screenTicks > 13)) {
                    if (flags[10]) {
                      placeRiderAt(60, 241, 6);
                      subState = -1;
                    } else {
                      // This sets levelIntroText, so it runs once unless the chosen text is empty.
                      loadLevelText();
                    }
                  }
                  if ((levelIntroText.length() > 0) && (screenTicks > 13) && ((keyStates[5] == 3) || (keyStates[16] == 3))) {
                    subState = -1;
                  }
                } else if (subState == -1) {
                  // Level codes up to 3, or flags[10], go straight to play. Others get the fly-over in
                  // state 10.
                  if ((flags[10]) || (currentLevelCode <= 3)) {
                    nextScreen = 3;
                    updateCamera(true, true);
                  }
                  else {
                    nextScreen = 10;
                    // flyOverParams: [0] start x, [1] end x (195 px before mapWidth), [2] last y with
                    // -1 meaning none yet, [3] skippable, [4] tick at which movement begins.
                    flyOverParams[0] = 15360;
                    flyOverParams[1] = mapWidth - 49920;
                    flyOverParams[2] = -1;
                    flyOverParams[3] = 1;
                    flyOverParams[4] = 3;
                    hudRedrawNeeded = true;
                  }

                  if ((currentLevelCode >= 10) && (currentLevelCode <= 12)) {
                    fastMode = true;
                  } else {
                    fastMode = false;
                  }
                  hudRedrawNeeded = true;
                  subState = 0;
                  initState(false);
                  riderMotionY.set(65280, 0, 0, true);
                  riderY = 65280;
                  setLandingY(65280, 65280);
                  setRiderMode(32768);
                  photoCount = 0;
                  playfieldTop = 24;
                  doubledPlayfieldLeft = 0;
                }
                break;
              case 10:
                {
                  int startX = flyOverParams[0];
                  int endX = flyOverParams[1];
                  if (screenTicks >= flyOverParams[4]) {
                    // Positions are fixed point with 8 fractional bits, as the >> 8 in
                    // drawLevelTitle shows. The view moves 5 px per tick after flyOverParams[4] and
                    // starts 20 px (5120) left of startX. With flyOverParams[4] = 3 and screenTicks = 7, it
                    // is 15360 + 5120 - 5120 = 15360, which is 60 px.
                    viewOriginX = (startX + (5 * (int)(screenTicks - flyOverParams[4]) << 8) - 5120);
                    if (viewOriginX > mapWidth - 35840) {
                      viewOriginX = mapWidth - 35840;
                    }
                    int targetY = flyOverParams[2];
                    // y is sampled 120 px ahead of the view and raised by 126 px. The first sample
                    // is taken as is, later ones are smoothed with lerp.
                    int nextY = computeLaneGroundY(viewOriginX + 30720, 14) - 32256;
                    int oldY = viewOriginY;
                    if (targetY == -1) {
                      viewOriginY = nextY;
                    } else {
                      viewOriginY = lerp(targetY, nextY, 36);
                    }
                    // A negative y is rejected and the previous y is kept.
                    if (viewOriginY < 0) {
                      viewOriginY = oldY;
                    }
                    flyOverParams[2] = viewOriginY;
                  }
                  // && binds tighter than ||. Reaching endX always ends the fly-over, while a key
                  // skips it only when flyOverParams[3] is 1.
                  if ((viewOriginX >= endX - 5120) || (flyOverParams[3] == 1) && ((keyStates[5] == 3) || (keyStates[16] == 3))) {
                    nextScreen = 3;
                    hudRedrawNeeded = true;
                    drawnCellY = -1;
                    drawnCellX = -1;
                    // Because state 9 always sets flyOverParams[3] to 1, this camera reset also runs
                    // when the fly-over ends without a skip.
                    if (flyOverParams[3] == 1) {
                      viewOriginX = 10240;
                      viewOriginY = 38144;
                      updateCamera(true, true);
                    }
                    visibleListLeft = -1;
                    firstVisibleEntity = -1;
                    firstVisibleEntry = -1;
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
                    effectLineState[1] = 0;
                  }
                  if (screenTicks >= 17) {
                    // Within 17..40 only screenTicks 26 and 39 are multiples of 13, so vibrate runs
                    // twice.
                    if ((screenTicks >= 17) && (screenTicks <= 40) && (screenTicks % 13 == 0)) {
                      vibrate((byte)0);
                    }
                    if (screenTicks >= 40) {
                      effectLineState[1] = 0;
                    }
                    if (screenTicks == 17) {
                      effectLineState[1] = 1;
                      effectLineState[6] = -256;
                      effectLineState[7] = -2048;
                      spawnLines(0, 0, -14080, -21760, 2560, 256);
                      viewOriginX = 0;
                      viewOriginY = 0;
                    }
                  }
                  long time = screenTicks * 3 / 5;
                  // time is screenTicks * 3 / 5 in integer math, so one time value can cover two
                  // ticks. Sound 0 is requested at screenTicks 34, 75 and 76, and sound 2 at screenTicks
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
                  hudRedrawNeeded = true;
                  drawnCellY = -1;
                  drawnCellX = -1;
                }
                else {
                  updateSoftKeys(2, 0);
                }
                break;
              case 15:
                if ((keyStates[4] == 3) || (keyStates[13] == 3) || (keyStates[18] == 3)) {
                  nextScreen = 8;
                }
                else {
                  updateSoftKeys(2, 0);
                }
                break;
              case 16:
                updateSoftKeys(0, 0);
                if (screenTicks >= 39) {
                  nextScreen = 9;
                }
                break;
              case 17:
                updateSoftKeys(0, 6);
                if ((keyStates[5] == 3) || (keyStates[17] == 3) || (keyStates[16] == 3)) {
                  // gameSettings[3] is capped at 2.
                  if (gameSettings[3] < 2) {
                    gameSettings[3]++;
                  }
                  nextScreen = 15;
                  returnState = 8;
                  screenTicks = 0L;
                }
                break;
              case 18:
                updateSoftKeys(0, 6);
                if ((keyStates[5] == 3) || (keyStates[17] == 3) || (keyStates[16] == 3)) {
                  nextScreen = 9;
                }
                break;
              case 26:
                if (keyStates[18] == 3) {
                  gameSettings[0] = 1;
                  stopTrack();
                  nextScreen = 13;
                }
                else if (keyStates[17] == 3) {
                  gameSettings[0] = 0;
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
        
        endKeyFrame();

        // Waiting is measured from the frame start. A frame slower than frameDelayMs gets no wait
        // and nothing is caught up.
        long frameEnd = frameStart + frameDelayMs;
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

  public static void drawMenuBackdrop(boolean dimmed, boolean highlighted) {
    backBuffer.setColor(0);
    backBuffer.setClip(0, 0, TILE_W, TILE_H);
    backBuffer.fillRect(0, 0, TILE_W, TILE_H);

    // highlighted wins over dimmed. flags[8] marks that a panel was painted, so drawMainMenu
    // repaints the plain background next time.
    if (highlighted) {
      backBuffer.drawImage(menuLogoImage, 10, 3, 0);
      fillPanel(12388100);
      flags[8] = true;
    } else if (dimmed) {
      fillPanel(0);
      flags[8] = true;
      backBuffer.drawImage(menuLogoImage, 10, 3, 0);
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

  public static void drawMainMenu() {
    frameDelayMs = 73L;
    if (flags[8] || menuNeedsRedraw) {
      drawMenuBackdrop(false, false);
      menuNeedsRedraw = false;
    }

    if (1 < screenTicks)
    {
      fillScreen(0);
      
      graphics.drawImage(backBufferImage, 0, 0, 20);
      
      for (int i = 0; i < 24; i++) {
        // This draws at y 120..143 but skips 139 and 140.
        if ((i < 19) || (i > 20)) {
          graphics.drawImage(menuBandStrip, 0, 120 + i, 20);
        }
      }
      
      drawText(0xffffff, getString(resourceTables[0][menuBandIndex]), 64, 126, 1);
    
      if (flags[2]) {
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(arrowImages[0], 106, 128, 20);
        graphics.drawImage(arrowImages[1], 22, 128, 20);
      }
    }

    if (gameState == 8)
      drawSoftKeys(2);
  }

  public static void loadLevelText() {
    int rangeStart;
    int rangeEnd;
    if ((currentLevelCode >= 1) && (currentLevelCode <= 3)) {
      rangeStart = 0;
      rangeEnd = 3;
    } else if ((currentLevelCode >= 4) && (currentLevelCode <= 5)) {
      rangeStart = 4;
      rangeEnd = 7;
    } else if ((currentLevelCode >= 6) && (currentLevelCode <= 7)) {
      rangeStart = 8;
      rangeEnd = 10;
    } else if ((currentLevelCode >= 100) && (currentLevelCode <= 101)) {
      rangeStart = 11;
      rangeEnd = 14;
    } else if ((currentLevelCode >= 102) && (currentLevelCode <= 103)) {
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
    } while ((levelTextUsed[pick]) && (tries < rangeEnd - rangeStart));
    levelTextUsed[pick] = true;

    // Each entry is a pair of strings joined with '#'. The first must contain a space, or
    // substring throws. "S12 Title#Body" gives class 'S', frame 12, header "Title" and text
    // "Body".
    int entryIndex = 191 + pick * 2;
    String entry = new StringBuffer().append(getString(entryIndex)).append("#").append(getString(entryIndex + 1)).toString();
    entry.trim();
    levelIntroClass = entry.charAt(0);

    int sep = entry.indexOf(" ");
    String numText = entry.substring(1, sep);

    try {
      levelIntroFrame = Integer.parseInt(numText);
    } catch (NumberFormatException ex) {
      // Text that is not a number falls back to frame 45.
      levelIntroFrame = 45;
    }

    int hashAt = entry.indexOf("#");
    levelIntroTitle = entry.substring(sep + 1, hashAt);

    levelIntroText = entry.substring(hashAt + 1, entry.length());

    // These reset so the new text is shown from the start.
    stage = 0;
    levelIntroDrawn = false;
  }

  public static void drawLevelTitle() {
    fillScreen(0xFFFFFF);
    int color = 0xf100;
    if ((levelIntroClass == 'G') || (levelIntroClass == 'I')) {
      color = 0x10000;
    } else if (levelIntroClass == 'S') {
      color = 0xe300;
    }
    // The shift gives 241 by default, 256 for 'G' or 'I', and 227 for 'S'. 241 matches the value
    // state 9 passes for flags[10].
    placeRiderAt(60, color >> 8, 6);
    // playfieldTop and doubledPlayfieldLeft are raised only while the card is drawn and are restored to 24 and 0
    // below. The card's x offset is 148 / 2 = 74 px.
    playfieldTop = 12;
    doubledPlayfieldLeft = 148;
    drawScrolledView();

    int hintFrame = levelIntroFrame;

    Sprite.graphics = graphics;

    resetClip();
    if (levelIntroClass == 'I') {
      if ((hintFrame == 3) || (hintFrame == 5)) {
        targetSprite.drawFrame(hintFrame, 0, 112, 118, true);
      } else if (hintFrame == 0) {
        targetSprite.drawFrame(0, 0, 113, 115, true);
      }
      // Class 'I' draws targetSprite frames and then always shows riderSprite frame 45.
      hintFrame = 45;
    }

    riderSprite.setFrame(hintFrame);
    riderSprite.draw((riderX - viewOriginX >> 8) + doubledPlayfieldLeft / 2, (riderY - viewOriginY >> 8) + playfieldTop, true);

    if (levelIntroClass == 'S') {
      graphics.setClip(0, 0, 64, 80);
      entitySprite.drawFrame(10, 0, 80, 120, false);
    }

    graphics.setColor(0);
    graphics.setClip(0, 0, 128, playfieldTop);
    graphics.fillRect(0, 0, 128, playfieldTop);
    textColorIndex = 0;
    int textHeight = wrapText(levelIntroText, 64) * 10;
    int panelHeight = 126;

    playfieldTop = 24;
    doubledPlayfieldLeft = 0;
    resetClip();
    // With a wrapText result of 6, the text height is 60 and the position is 17 + 33 = 50.
    drawWrappedText(levelIntroText, 5, 17 + (panelHeight - textHeight) / 2, 64, 0);
    resetClip();

    drawText(0xffffff, levelIntroTitle, 64, 1, 1);
    levelIntroDrawn = true;
  }

  public static void drawLevelPanel() {
    textColorIndex = 0;
    // The panel is drawn only when screenTicks is 0.
    if (screenTicks == 0)
    {
      fillScreen(0);
      byte slot = currentPage;
      // -1 falls back to button image 0.
      if (slot == -1) {
        slot = 0;
      }
      graphics.setColor(0xffffff);
      graphics.fillRect(14, 54, 100, 51);
      graphics.drawImage(pagePictures[slot], 16, 56, 20);

      int idx = 0;
      // If currentLevelCode is not in the first 18 entries, idx stops at 18 and 19 is shown.
      while ((idx < 18) && (levelCodeOrder[idx] != currentLevelCode))
        idx++;
      drawCenteredText(64, 22, new StringBuffer().append(getString(175)).append(" ").append(idx + 1).toString(), false);

      int captionId = levelTextIds[4];
      // -1 means the slot has no caption.
      if (captionId != -1) {
        drawCenteredText(64, 110, getString(captionId), false);
      }

      drawText(0xffffff, getString(431), 127, 149, 4);
    }
  }

	public static void updateInput()
	{
		if (messageBoxId != -1)
		{
			return;
		}

		if (finishStage != 0)
		{
			return;
		}

		if (riderMode == 65536)
		{
			return;
		}
		
		if ((keyStates[17] == 3) && (gameState != 5) && (nextScreen != 5) && (riderMode != 1))
		{
			setScreen(1, 16L);
		}

		if ((riderMode & 0x1001) == 0)
		{
			if(!flags[27])
			{
				boolean jumpAllowed = ((riderMode & 8224) != 0) && (riderMotionX.velocity != 0);
				if ((keyStates[5] == 1) || (keyStates[16] == 1) )
				{
					if (jumpAllowed)
					{
						startJump();
					}
					else
					{
						if (canStartGrind())
						{
							tryStartGrind();
						}
						else
						{
							if (128 == riderMode)
							{
								launchJump();
							}
						}
					}
				}
				else if (jumpAllowed && ((keyStates[5] == 2) || 
						(keyStates[16] == 2) ) 
					&& ((riderMode & 32) != 0))
				{
					startJump();
				}
			}
	
			if ((keyStates[5] == 3) || (keyStates[16] == 3) )
			{
				launchJump();
			}
	
			if (((riderMode & 32) != 0) && ((keyStates[6] == 1) || (keyStates[6] == 2) || (keyStates[14] == 1) || (keyStates[14] == 2) ))
			{
				startSpeedChange(1);
			}

			startLaneChange( getLaneChangeDirection(), true);
			
			// holding the key for 60 gameClock units (4 frames at 18 per frame) triggers the long-press action; a new press starts anew
			if ((keyStates[4] == 1) || (keyStates[13] == 1))
			{
				brakeHoldStartTime = -1;
			}
			if(((keyStates[4] == 2) || (keyStates[13] == 2))&& ((riderMode & 2080) != 0) && (riderMotionX.velocity > 0))
			{
				// -1 means no hold is being timed, so the first held frame records the start
				// frame.
				if (brakeHoldStartTime == -1)
				{
					brakeHoldStartTime = gameClock;
				}
				else
				{
					if(gameClock - brakeHoldStartTime >= 60)
					{
						startSpeedChange(-1);
					}
				}
			}

			if( bufferedKey != 5 )
			{
				
				if( keyStates[3] == 1 )
				{
					// Bouncing blocks the action only during frames 0 to 3.
					if (((riderMode & 526) != 0) && ((framesToLanding == -1) ||
								(framesToLanding >= 4)))
					{
						pushAction( (byte) 12, 3 );
					}
					else
					{
						handleInput(1024);
					}
				}
				
				if ( (keyStates[4] == 1) || (keyStates[13] == 1) )
				{
					if (((riderMode & 526) != 0) && ((framesToLanding == -1) ||
								(framesToLanding >= 4)))
					{
						pushAction( (byte) 6, 4 );
					} else {
						handleInput(2048);
						brakeHoldStartTime = -1;
					}
				}
			}

			if ( (keyStates[4] == 2) || (keyStates[13] == 2) )
			{
				pushAction( (byte) 7, 4 );
			}

			if ( (keyStates[1] == 1) )
			{
				if( ( riderMode & 526 ) == 0 )
				{
					updateJumpPrime( 2 );
				}
				else {
					pushAction( (byte) 5, 1 );
				}
			}
			
			pushActionOnPress(6, 3);
			pushActionOnPress(14, 3);
			pushActionOnPress(9, 11);
			pushActionOnPress(7, 10);
		}
	}

	public static void drawMenuList(String title, String subtitle, int x, int y,
		String[] data, int count, int selectedRow, int textRightX, int listTopY, int softKeyBits)
	{
		int visibleRows = count;
		int first = 0;

		if(dirtyRowFirst == 0 && dirtyRowLast == -1 )
		{
			dirtyRowLast = count - 1;
		}

		// at most 7 entries are shown; scroll so the selection stays visible
		if (count > 7)
		{
			visibleRows = 7;

			// The window always restarts at 0, so a selection of 7 or more gives first = selectedRow - 6 and
			// keeps it on the last row, e.g. selectedRow = 10 shows rows 4 to 10.
			if (selectedRow < visibleRows)
			{
				first = 0;
			} else
			if (selectedRow + first >= visibleRows)
			{
				first = (selectedRow + first + 1) - visibleRows;
			}

			if (selectedRow != count - 1)
			{
				if (flags[2])
				{
					graphics.drawImage(arrowImages[2], 120, 111, 20);
				}
				else
				{
					graphics.setClip(120, 111, 7, 7 );
					graphics.drawImage(backBufferImage, 0, 0, 0);
				}
			}
		}

		// When the window moves, the background is redrawn and the dirty range is reset to cover
		// the whole list.
		if(menuFirstRowShown != first)
		{
			dirtyRowFirst = 0;
			dirtyRowLast = count - 1;
			resetClip();
			graphics.drawImage(backBufferImage, 0, 0, 20);
			menuFirstRowShown = first;
		}

		if (title != null)
		{
			drawText(0xffffff, title.toUpperCase(), 128, 10, 4);
		}

		if (count <= 0)
		{
			return;
		}

		drawSoftKeys(softKeyBits);
		
		for(int j = first; j < first + visibleRows; j++)
		{
			int rowY = listTopY + (j - first) * 10;
			if (j == selectedRow && menuTitleId != 1)
			{
				// The cursor animates through 4 frames.
				riderSprite.drawFrame(46, (int)(screenTicks % 4) , 10, rowY + 5, false);
			}
			// Only rows from dirtyRowFirst to dirtyRowLast and the selected row are repainted. handleMenuKeys
			// sets that range to the old and new selection.
			if( j >= dirtyRowFirst && j <= dirtyRowLast || j == selectedRow )
			{
				graphics.setColor(0xffffff);
				textColorIndex = 0;
				if(data[j].charAt(0) == '_')
				{
					graphics.setColor( 0x979797 );
					textColorIndex = 3;
				}
				if( j == selectedRow && flags[2] )
				{
					// highlight
					graphics.setColor(0xff0000);
					textColorIndex = 1;
				}
				int nbCharsToIgnore = 0;
				// In these modes the first character is the mark from getItemMark and is not
				// drawn.
				if( 22 == gameState || 3 == menuMode )
				{
					nbCharsToIgnore = 1;
				}
				drawText(0xffffffff, data[j].substring(nbCharsToIgnore), textRightX, rowY, 4);
			}
		}
	}

	public static void drawMenuScreen()
	{
		if (menuNeedsRedraw)
		{
			fillMenuLabels();

			fillScreen(0);
			drawMenuBackdrop(true, true);

			menuNeedsRedraw = false;

			resetClip();
			
			graphics.drawImage(backBufferImage, 0, 0, 20);
			dirtyRowFirst = 0;
			dirtyRowLast = -1;
		}

		if (GameScreen.menuTitleId != 1)
		{
			graphics.setClip(0, 0, 30, 160);
			graphics.drawImage(GameScreen.backBufferImage, 0, 0, 20);
		}

		drawMenuList(GameScreen.getString(GameScreen.menuTitleId), null, 0, 0, labelsList,
				menuItemCount, menuSelection, 128, 40, 3);
	}

	public static void openScreen(int screen)
	{
		// -1 keeps the pending screen. The selection always resets to the first item.
		if (screen != -1)
		{
			nextScreen = screen;
		}

		menuSelection = 0;
	}

	public static void handleMenuKeys()
	{
		if ( keyStates[18] == 3 )
		{
			if (menuMode != 5)
			{
				if (gameState == 24)
				{
					GameScreen.openScreen(8);
				}
				else
				{
					if (returnState == 3)
					{
						setScreen(8, 0L);
					}

					GameScreen.openScreen(returnState);
				}

				return;
			}
			else
			{
				// Going back from mode 5 acts the same as choosing its second item.
				if ((GameScreen.returnState == 1) && (modeBeforeConfirm != 1))
				{
					nextScreen = 8;
				}
				else {
					GameScreen.openScreen( - 1);
					GameScreen.menuMode = GameScreen.modeBeforeConfirm;

					menuNeedsRedraw = true;

					modeBeforeConfirm = -1;
				}
			}
		}
		
		if( (keyStates[2] == 3) || (keyStates[12] == 3) )
		{
			dirtyRowLast = menuSelection;
			if (menuSelection > 0)
			{
				menuSelection--;
			}
			dirtyRowFirst = menuSelection;
		}
		
		if( (keyStates[8] == 3) || (keyStates[15] == 3) )
		{
			dirtyRowFirst = menuSelection;
			if (menuSelection < menuItemCount - 1)
			{
				menuSelection++;
				dirtyRowLast = menuSelection;
			}
			else {
				// Wrapping from the last item to 0 sets dirtyRowLast to 6, so all 7 visible rows
				// repaint. Moving up stops at 0 and does not wrap.
				dirtyRowFirst = 0;
				menuSelection = 0;
				dirtyRowLast = 6;
			}
		}

		if( (keyStates[5] == 3) || (keyStates[16] == 3) || (keyStates[17] == 3) )
		{
			GameScreen.playSound( 4 );
			
			menuNeedsRedraw = true;
			lastSelectMenuMode = menuMode;
			
			if (menuMode == 2)
			{
				// Item 4 is the final label added after the four options. It opens confirmation
				// mode 5 with returnState 21, and confirming there calls resetProgress.
				if(menuSelection == 4)
				{
					modeBeforeConfirm = menuMode;
					menuMode = 5;
					returnState = 21;
					return;
				}
				else
				{
					// Cycles the option modulo its count, e.g. a count of 3 gives 0, 1, 2, 0.
					gameSettings[menuSelection]++;
					gameSettings[menuSelection] %= settingChoiceCounts[menuSelection];
					
					if (menuSelection == 1)
					{
						vibrate((byte) 0);
					}
				}
			}
			else if (menuMode == 3)
			{
				if (labelsList[menuSelection].charAt(0) == '_')
				{
					return;
				}

				currentLevelCode = levelCodeOrder[menuSelection];

				if (currentLevelCode < 100)
				{
					currentPage = 0;
				}
				else
				{
					currentPage = 1;
				}

				nextScreen = 9;
				flags[10] = true;
				openScreen(-1);
			}
			else if (menuMode == 4)
			{
				if (menuSelection == 1)
				{
					openScreen(9);
				}
				else if (menuSelection == 2)
				{
					openScreen(8);
				}
				else {
					menuMode = 3;
					openScreen( - 1);

				}
			}
			else if( menuMode == 5 )
			{
				if( menuSelection == 0 )
				{
					if( returnState == 21 )
					{
						resetProgress(false);
						openScreen(8);
					}
					else
					{
						openScreen(returnState);
					}
				}
				else
				{
					if ( ( returnState == 1 ) && ( modeBeforeConfirm != 1 ) )
					{
						nextScreen = 8;
					}
					else {
						GameScreen.openScreen( - 1);
						GameScreen.menuMode =  modeBeforeConfirm;
	
						menuNeedsRedraw = true;
						modeBeforeConfirm = -1;
					}
				}
			}
			else if (menuMode == 6)
			{

				if (menuSelection == 0)
				{
					nextScreen = 9;
				}
				else if (menuSelection == 1)
				{
					nextScreen = 8;
				}
			}
			else if (menuMode == 1)
			{
				if( menuSelection == 0 )
				{
					setScreen(8, 0L);
					openScreen(returnState);

				}
				else if( menuSelection == 1 )
				{
					returnState = 9;
					modeBeforeConfirm = menuMode;
					menuMode = 5;
				}
				else if( menuSelection == 2 )
				{
					returnState = 8;
					modeBeforeConfirm = menuMode;
					menuMode = 5;
				}
				else if( menuSelection == 5 )
				{
					GameScreen.openScreen(14);
					returnState = 3;
					lastSelection = 0;
				}
				else if( menuSelection == 4 )
				{
					int index = 0;
					gameSettings[index]++;
					gameSettings[index] %= settingChoiceCounts[ index ];
				
				}
				else if( menuSelection == 3 )
				{
					try {
						int index = 1;
						gameSettings[ index ] ++;
						// Vibration is an on/off toggle.
						gameSettings[ index ] %= 2;
						vibrate((byte) 0);
						System.out.println("_gameOptionsState for VIBRATE in menuKeys = " + gameSettings[ menuSelection ] );
					} catch (Exception e) {
						System.out.println("Eroare: " + e.toString() );
					}
				}
				else if( menuSelection == 6 )
				{
					returnState = 1;
					modeBeforeConfirm = menuMode;
					menuMode = 5;
				}
			}
			
			return;
		}

	}

	public static void fillMenuLabels()
	{
		if( menuMode == 5 )
		{
			menuTitleId = 6;
			menuSelection = 1;
			menuItemCount = 2;
			labelsList[0] = getString(7);
			labelsList[1] = getString(8);
		}
		else if( menuMode == 1 )
		{
			if( menuMode != lastSelectMenuMode )
			{
				menuSelection = 0;
			}

			menuTitleId = 3;
			
			returnState = 3;
			menuItemCount = 7;
			
			System.out.println("_nbMenuItems in fillMenu() = " + menuItemCount );
			labelsList[0] = getString(13);
			labelsList[1] = getString(21);
			labelsList[2] = getString(19);
			labelsList[3] = new StringBuffer( String.valueOf( getString(10)) ).append(" ").append( getString(14+gameSettings[1])).toString();
			labelsList[4] = new StringBuffer( String.valueOf( getString(9)) ).append(" ").append( getString(14+ gameSettings[0] ) ).toString();
			labelsList[5] = getString(20);
			labelsList[6] = getString(5);
		}
		else if (menuMode == 3)
		{
			menuSelection = 0;
			
			menuTitleId = 1;
			returnState = 8;

			menuItemCount = 18;
			for (int i = 0; i < 18; i++)
			{
				int idx = findIndexByCode( levelCodeOrder[i] );
				labelsList[i] = new StringBuffer(String.valueOf(getItemMark(idx))).append(i + 1).append(": ").append(getString(readShort(codeTable[idx], 3))).toString();
			}
		}
		else if (menuMode == 4)
		{
			menuSelection = 0;

			menuTitleId = 1;
			returnState = 8;
			menuItemCount = 2;
			labelsList[0] = getString(22);
			labelsList[1] = getString(21);
		} else if( menuMode == 2 )
		{
			if (menuMode != lastSelectMenuMode)
			{
				menuSelection = 0;
			}
			
			returnState = 8;
			menuTitleId = 3;

			menuItemCount = 0;
			for(int i = 9; i <= 12; i++ )
			{
				labelsList[menuItemCount] = String.valueOf( getString(i) ).concat(" ");
				byte optionValue = gameSettings[menuItemCount];
				if( i == 2 )
				{
					clearSaveData();
				}
				else
				{
					labelsList[menuItemCount] = String.valueOf( labelsList[menuItemCount] )
						.concat( String.valueOf( getString( settingLabelBase[menuItemCount]+ optionValue )  ) );
				}
				menuItemCount++;
			}
			
			labelsList[ menuItemCount++ ] = getString(2);
		}
		else if (menuMode == 6)
		{
			menuSelection = 0;
			
			menuTitleId = 0;
			menuItemCount = 2;
			labelsList[0] = getString(21);
			labelsList[1] = getString(19);
			returnState = 8;
		}
	}
	
	public static String getItemMark(int itemIndex)
	{
		// "_" rows are drawn grey and cannot be chosen in mode 3.
		String mark = "_";
		if (itemIndex < 0)
		{
			return mark;
		}
		
		// levelPassFlags holds three columns of 18 entries, so column c of item n is at n + c * 18.
		// flags[11] forces the mark.
		for (int i = 0; i < 3; i++)
		{
			if( flags[11] || levelPassFlags[itemIndex + i * 18] != 0)
			{
				mark = "+";
				break;
			}
		}

		return mark;
	}
	
	/**
	 * The first rectangle is given as x, y, width, height and the second as left, top, right,
	 * bottom. Touching on the left or top edge counts as overlap, while touching on the right or
	 * bottom does not.
	 */
	public static boolean overlaps(int rectX, int rectY, int rectW, int rectH, int boxLeft, int boxTop, int boxRight, int boxBottom)
	{
		return (rectX < boxRight) && ((rectX + rectW) >= boxLeft) && (rectY < boxBottom) && ((rectY + rectH) >= boxTop);
	}

	/**
	 * The column is selected by gameSettings[3].
	 */
	public static int getUnlockFlag(int levelIndex)
	{
		return levelPassFlags[levelIndex + gameSettings[3] * 18];
	}
	
	public static void chooseNextLevel()
	{
		if (gameState == 8)
		{
			int startItem = 0;
			if (gameSettings[2] == 1)
			{
				byte difficultyColumn = gameSettings[3];

				// Unlocks the first three slots of the current column. The loop leaves startItem
				// at 3, so the search below skips the first three entries of levelCodeOrder.
				for (startItem = 0; startItem < 3; startItem++)
				{
					if (getUnlockFlag(startItem) == 0)
					{
						levelPassFlags[startItem + difficultyColumn * 18] = 1;
					}
				}
			}
			
			for (int i = startItem; i < 18; i++)
			{
				byte code = levelCodeOrder[i];
				if (getUnlockFlag(findIndexByCode(code)) == 0)
				{
					currentLevelCode = code;
					
					byte page = 0;
					// Codes below 4 get page -1, codes below 100 page 0, and the rest page 1.
					if (currentLevelCode < 4)
					{
						if (1 == currentLevelCode)
						{
							nextScreen = 16;
							GameScreen.playSound(9);
						}
						page = -1;
					}
					else if (currentLevelCode < 100)
					{
						page = 0;
					} else
					{
						page = 1;
					}

					currentPage = page;
					return;
				}
			}
			
			// Every item is unlocked, so fall back to slot 1 on page 0.
			currentPage = 0;
			currentLevelCode = 1;
		}
		else
		{
			if (levelPassed == 0)
			{
				nextScreen = 9;
			}
			else if ((currentPage == -1) && (currentLevelCode == 3))
			{
				currentPage = 0;
				currentLevelCode = nextLevelCode;
			}
			else if (nextLevelCode == 100)
			{
				currentPage = 1;
				currentLevelCode = nextLevelCode;
			}
			else if (nextLevelCode == 255)
			{
				nextScreen = 17;
			}
			else
			{
				nextScreen = 9;

				// Crossing between codes below 100 and codes of 100 or more switches page and goes
				// through screen 16, with a different sound for each direction.
				if ((nextLevelCode < 100) && (currentLevelCode >= 100))
				{
					currentPage = 0;
					nextScreen = 16;
					playSound(9);
				}
				else
				{
					if ((nextLevelCode >= 100) && (currentLevelCode < 100))
					{
						currentPage = 1;
						nextScreen = 16;
						playSound(6);
					}
				}

				currentLevelCode = nextLevelCode;
			}
		}
	}

	/**
	 * Linear search on the first byte, and the first match wins. The key is compared with a signed
	 * byte, so only keys from -128 to 127 can match.
	 */
	public static byte[] findRow( int key, byte[][]table, int size )
	{
		for( int i = 0; i < size; ++i )
		{
			if( table[i][0] == key )
			{
				return table[i];
			}
		}
		return null;
	}
	
	public static void loadLevel(int levelCode)
	{
		// levelCode must match the first byte of one of the first 18 rows, because findRow returns
		// null when nothing matches.
		levelInfoRow = findRow(levelCode, codeTable, 18);
		levelTextIds[4] = readShort(levelInfoRow, 3);
		int level = levelInfoRow[1];

		// A negative level byte sets flags[12], and the absolute value is used to look up the
		// level row.
		if (level < 0)
		{
			flags[12] = true;
			level = -level;
		}
		else
		{
			flags[12] = false;
		}

		levelLayoutRow = findRow(level, levelLayouts, 11);
		placedObjectCount = 0;
		placedBlockCount = 0;
		regionObjectIndex = -1;
		regionBlockIndex = -1;
		
		for (int i = 0; i < 256; i++)
		{
			entityKeys[i] = 0;
			entityWorldY[i] = 0;
		}
		
		entityKeyCount = 0;
		visibleListLeft = -1;
		firstVisibleEntity = -1;
		firstVisibleEntry = -1;
		entryCount = 0;
		
		int idx = loadEntries(1);
		int joinY = 230;
		// Counts and ids are read as unsigned, from 0 to 255.
		placedBlockCount = levelLayoutRow[idx++] & 255;
		
		int i = 0;
		int j = 0;
		while (i < placedBlockCount)
		{
			int blockType = levelLayoutRow[ idx++ ] & 255;
			placedBlockTypes[i] = (byte)blockType;
			int entryOffset = findEdgeSurfaceY(blockType, (byte)0);
			int exitOffset = findEdgeSurfaceY(blockType, (byte)1);

			// joinY is a running y that starts at 230. Each block's top is placed at joinY minus its
			// first step, then joinY moves on by the difference between the two steps.
			blockTopY[i] = (short)(joinY - entryOffset);
			joinY = joinY + exitOffset - entryOffset;
			blockLeftX[i] = (short)(j * 10);

			for (int col = 0; col < blockWidths[blockType]; col++)
			{
				blockColumnMap[ j++] = (byte) i;
			}

			i++;
		}

		// Ten units per column-map entry, scaled by 256, e.g. 30 entries give 76800.
		mapWidth = j * 256 * 10;

		// Pads the rest of blockColumnMap with one index past the last block. j must not exceed 600
		// here, or the fill above overruns the array.
		while (j < 600)
		{
			blockColumnMap[ j++ ] = (byte) i;
		}
		
		placedObjectCount = levelLayoutRow[idx++] & 255;

		i = 0;
		int objectColumn = 0;
		while (i < placedObjectCount)
		{
			int objectType = levelLayoutRow[ idx++ ] & 255;
			byte indexStep = levelLayoutRow[ idx++ ];

			placedObjectTypes[i] = (byte)objectType;
			// E.g. objectHeights 5 and step 2 give 230 - 50 + 20 = 200.
			objectTopY[ i ] = (short)(230 - objectHeights[objectType] * 10 + indexStep * 10);
			objectLeftX[ i ] = (short)(objectColumn * 10);

			for (j = 0; j < objectWidths[objectType]; j++)
			{
				objectColumnMap[objectColumn++] = (byte) i;
			}
			
			i++;
		}

		// Same padding for objectColumnMap, using one index past the last placed object.
		while (objectColumn < 600)
		{
			objectColumnMap[objectColumn++] = (byte) i;
		}

		// one packed row per jump height: tile offset in the high byte, tile bits in the low byte
		int rowLength = mapWidth / 2560 * 2;
		// mapWidth is j * 2560, so rowLength is 2 * j. Each column-map entry gets two cells: cell
		// >> 1 picks the entry and cell & 1 picks the half. With j = 30 there are 60 cells.
		for (int k = 0; k < 6; k++)
		{
			laneGroundRows[k] = new short[rowLength];
			byte height = laneCodes[k];
			int tileX = 0;
			int cell = 0;
			while (cell < rowLength)
			{
				regionBlockIndex = blockColumnMap[cell >> 1] & 255;
				regionBlockType = placedBlockTypes[regionBlockIndex];
				int found = -1;
				short tile = 0;
				if (regionBlockIndex != -1)
				{
					short blockTop = blockTopY[regionBlockIndex];
					int pos = blockTop;
					int end = blockTop + blockHeights[regionBlockType] * 10;
					int half = cell & 1;
					for (; pos <= end; pos += 5 - pos % 5)
					{
						paletteEntry = 0;
						byte tileIndex = lookupTile( tileX, pos, 4 );
						if (tileIndex != -1)
						{
							// Each tile owns four palette entries. half selects bit 0 and the
							// position within a 10-unit column selects bit 1, e.g. tile 3, half 1,
							// pos 17 gives 12 + 3 = 15.
							int paletteIndex = (tileIndex & 255) * 4 + (half + pos % 10 / 5 * 2);
							paletteEntry = paletteData[paletteIndex];
							// Bits 6-9 of the palette entry (mask 960) hold a value from 0 to 15,
							// which must equal this row's jump height.
							if ((paletteEntry & 960) >> 6 == height)
							{
								tile = paletteEntry;
								found = pos;
								break;
							}
						}
					}
					found -= blockTop;
				}

				// A zero cell means no tile of this height was found in the block.
				if (found < 0)
				{
					laneGroundRows[k][cell] = 0;
				}
				else
				{
					// Packs the found offset into the high byte. The low byte takes tile bits 0-3
					// plus tile bits 10-13 moved down to bits 4-7. E.g. tile 0x0C05 and found 12
					// give 0x0C35.
					laneGroundRows[k][cell] = (short)(((found & 255) << 8) | (((tile & 15) | ((tile & 15360) >> 6)) & 255));
				}

				cell++;
				tileX += 5;
			}
		}

		nextLevelCode = levelInfoRow[2] & 255;
		// Calls run from the innermost outward, and each call consumes the index returned by the
		// previous one.
		buildEntityKeys(loadLevelGoals(loadTargets(loadRespawnRanges(5))));

		// Codes of 100 and above use the second icon and background, matching the page split in
		// chooseNextLevel.
		if (levelCode >= 100)
		{
			backgroundSheet = 2;
			backgroundColor = 35298;
		}
		else {
			backgroundSheet = 1;
			backgroundColor = 7973101;
		}

		chainSprites();
	}

	public static short readShort(byte[] bytes, int idx)
	{
		int low = bytes[idx++] & 255;
		// Little-endian: the low byte comes first. Both bytes are masked with 255 so a negative
		// byte does not sign-extend, e.g. {0x34, 0x12} gives 0x1234.
		return (short)(((bytes[idx++] & 255) << 8) | low);
	}

    /**
     * Reads the block table at p and returns the position after it. Per block: short x, byte y
     * offset, flag byte (bits 0-2 level, 3-4 bonus/blocked, 5-7 condition count), the conditions,
     * a second flag byte, a short only when its bit 1 is set, then a score byte.
     */
    public static int loadTargets(int pos) {
        int i;

        // Slots 0-23 are reset first, so blocks left from an earlier load start unfired and
        // scoreless.
        for (i = 0; i < 24; i++) {
            targetHitTime[i] = -1;
            markerX[i] = -1;
            markerY[i] = -1;
            targetPoints[i] = 0;
            targetFlags[i] = 0;
        }

        bonusCount = blockedFlag = 0;
        targetCount = (levelInfoRow[pos++] & 0xff);
        for (i = 0; i < targetCount; i++) {
            int targetFlagBits = 0;

            short x = readShort(levelInfoRow, pos);
            pos += 2;
            targetWorldX[i] = x;

            int yo = (levelInfoRow[pos++] & 0xff);
            int headerByte = (levelInfoRow[pos++] & 0xff);

            targetLayer[i] = (byte) (((headerByte & 7) >> 0));
            targetFlagBits |= 0x2;

            if ((headerByte & 0x8) != 0)
                targetFlagBits |= 0x20;

            if ((headerByte & 0x10) != 0)
                targetFlagBits |= 0x40;

            // computeLaneGroundY works in 8.8 fixed point and returns -1 when there is no ground; the
            // block sits yo pixels above that ground. On -1, targetWorldY and targetGroundY keep their old
            // values.
            int laneGround = computeLaneGroundY(x << 8, laneCodes[targetLayer[i]]);

            if (laneGround != -1) {
                targetWorldY[i] = (short) ((laneGround >> 8) - yo);
                targetGroundY[i] = (short) (laneGround >> 8);
            }

            int conditionCount = (headerByte & 0xe0) >> 5;
            int k, variant = 0;

            targetConditions[i] = new byte[conditionCount + 1];
            targetConditions[i][0] = (byte) conditionCount;
            System.arraycopy(levelInfoRow, pos, targetConditions[i], 1, conditionCount);
            pos += conditionCount;

            // The first condition in 19-20 makes variant 1, the first in 13-18 or -2 makes it 2, and
            // no such condition leaves 0.
            for (k = 1; k <= conditionCount; k++) {
                // pos has already moved past the conditionCount copied bytes, so pos - conditionCount + k - 1 reads the k-th
                // one. With conditionCount 2 and conditions starting at P, k 1 reads P and k 2 reads P+1.
                int condCode = levelInfoRow[pos - conditionCount + k - 1];

                if (condCode == 20 || condCode == 19) {
                    variant = 1;
                    break;
                } else if ((condCode >= 13 && condCode <= 18) || condCode == -2) {
                    variant = 2;
                    break;
                }
            }

            markerVariant[i] = (byte) variant;


            byte trailerFlags = levelInfoRow[pos++];

            if ((trailerFlags & 1) == 1)
                targetFlagBits |= 0x08;

            if ((trailerFlags & 2) == 2) {
                markerX[i] = readShort(levelInfoRow, pos);
                pos += 2;
            }

            // Score is stored pre-multiplied, so a byte of 3 gives 300 points on activation.
            targetPoints[i] = (short) ((levelInfoRow[pos++] & 0xff) * 100);

            if ((trailerFlags & 4) != 0)
                targetFlagBits |= 0x01;

            if ((trailerFlags & 8) != 0)
                targetFlagBits |= 0x80;

            // targetFlags bits: 0x01 no sound, 0x02 always set, 0x04 kept from firing, 0x08 starts
            // the photo sequence, 0x20 counts a bonus, 0x40 lowers blockedFlag, 0x80 requires
            // all conditions.
            targetFlags[i] = (short) targetFlagBits;
        }
        return pos;
    }

    /**
     * 13 bytes: a short, three requiredScores shorts, requiredBonusCount, then levelTextIds[1] and [3]; levelTextIds[2]
     * is left as it was.
     */
    public static int loadLevelGoals(int pos) {
        byte[] arr = levelInfoRow;

        levelTextIds[0] = readShort(arr, pos);
        pos += 2;

        for (int i = 0; i < 3; i++) {
            requiredScores[i] = readShort(arr, pos);
            pos += 2;
        }

        requiredBonusCount = arr[pos++];

        levelTextIds[1] = readShort(arr, pos);
        pos += 2;
        levelTextIds[3] = readShort(arr, pos);
        pos += 2;

        return pos;
    }

    /**
     * A count byte, then three shorts (6 bytes) per frame; respawnRanges must already have that many
     * rows.
     */
    public static int loadRespawnRanges(int pos) {
        byte[] arr = levelInfoRow;

        respawnRangeCount = arr[pos++] & 0xff;

        for (int i = 0; i < respawnRangeCount; i++) {
            for (int j = 0; j < 3; j++) {
                respawnRanges[i][j] = readShort(arr, pos);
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
        byte[] arr = levelLayoutRow;

        int entryCount = arr[pos++] & 0xff;

        for (int i = 0; i < entryCount; i++) {
            short x = readShort(arr, pos);
            pos += 2;
            short y = readShort(arr, pos);
            pos += 2;
            byte index = arr[pos++];

            entryKinds[GameScreen.entryCount] = index;
            entryX[GameScreen.entryCount] = x;
            entryY[GameScreen.entryCount] = y;

            entrySprite.setAnimation(index);
            entrySprite.updateBounds();

            entrySizes[GameScreen.entryCount][0] = (byte) entrySprite.right;
            entrySizes[GameScreen.entryCount][1] = (byte) entrySprite.bottom;

            GameScreen.entryCount++;
        }

        return pos;
    }

    /**
     * Each record is 5 bytes: short x, short y, type byte.
     */
    public static int buildEntityKeys(int pos) {
        byte[] arr = levelInfoRow;

        int recordCount = arr[pos++] & 0xff;
        int x, y;
        int bestDist;
        int layerIdx;
        int bestGroundY, bestLayer;

        int entityType;

        int groundY, groundDist;

        for (int ji = 0; ji < recordCount; ji++) {
            x = readShort(arr, pos);
            pos += 2;
            y = readShort(arr, pos);
            pos += 2;
            entityType = arr[pos++] & 0xff;
            layerIdx = 1;

            bestDist = 1000;
            bestGroundY = 0;
            bestLayer = -1;
            // pick the height level whose ground lies closest to the sprite's base
            while (layerIdx < laneCodes.length) {
                groundY = computeLaneGroundY(x << 8, laneCodes[layerIdx]);

                if (groundY != -1) {
                    groundY >>= 8;
                    // Compares the sprite's bottom (y plus its bounds bottom) with each level's
                    // ground. On a tie the lower level index is kept.
                    groundDist = (y + entityTypeBounds[entityType][3]) - groundY;

                    if (groundDist < 0)
                        groundDist = -groundDist;

                    if (groundDist < bestDist) {
                        bestDist = groundDist;
                        bestLayer = layerIdx;
                        bestGroundY = groundY;
                    }
                }
                layerIdx++;
            }

            if (isCollectible(entityType) || (entityTypeFlags[entityType] & 0x1) == 1)
                entityWorldY[ji] = (short) (y - bestGroundY);

            // Level 0 is never searched, and a sprite with no ground at any level falls back to
            // layer 1, so packed layers are always 1-5.
            if (bestLayer == -1 || bestLayer == 0)
                bestLayer = 1;

            // key: type in bits 25 and up, layer in bits 21-24, x in the low 21 bits
            if (x < 0x1fffff) {
                // entityKeys and entityWorldY hold 256 entries each, so records past the 256th are read
                // and dropped while pos still moves past them.
                if (entityKeyCount < 256) {
                    entityWorldY[entityKeyCount] = (short) y;
                    // Key example: type 4 on layer 2 at x 300 packs to (4 << 25) | (2 << 21) | 300
                    // = 138412332. decodeSprite undoes this with the same masks, and y goes to
                    // entityWorldY at the same index.
                    entityKeys[entityKeyCount++] = (entityType << 25) | (bestLayer << 21) | x;
                }
            }
        }

        return pos;
    }

    /**
     * Undoes every activation since the last clear: the blocks can fire again and the list
     * empties.
     */
    public static void clearActiveTargets() {
        int i;
        byte b;

        for (i = 0; i < activeTargetCount; i++) {
            b = activeTargets[i];

            targetFlags[b] =
                    (short) (targetFlags[b] & ~4);
            targetHitTime[b] = -1;
            // photoCount drops only for the 0x08 block that is the current photoTarget, and never
            // below zero.
            if ((targetFlags[b] & 0x8) != 0 && photoTarget == b) {
                if (photoCount > 0)
                    photoCount--;

                photoTarget = -1;
            }

            activeTargets[i] = -1;
            photoStep = -1;
        }

        activeTargetCount = 0;
    }

    public static void triggerVisibleTargets() {
        int viewMinX, viewMaxX;
        int viewMinY, viewMaxY;
        int maskAnim = 0;
        byte[] d = null;

        if (riderMode == 1)
            return;

        // The view is 128 x 136 pixels from the 8.8 camera position; right and bottom edges are
        // exclusive.
        viewMinX = viewOriginX >> 8;
        viewMaxX = viewMinX + 128;
        viewMinY = viewOriginY >> 8;
        viewMaxY = viewMinY + 136;

        for (int i = 0; i < targetCount; i++) {
            int x = targetWorldX[i];
            int y = targetWorldY[i];
            int layerIndex = targetLayer[i];

            if ((targetFlags[i] & 0x8) != 0)
                maskAnim = 1;
            else
                maskAnim = 0;

            if (targetHitTime[i] == -1 &&
                    (targetFlags[i] & 0x4) == 0 &&
                    (laneCodes[layerIndex] == riderLaneCode || (layerIndex == 2 && (laneChangeCode != 0))) &&
                    (x >= viewMinX && x < viewMaxX) &&
                    (y >= viewMinY && y < viewMaxY)) {
                // Overlap is tested in view-relative pixels: the block's mask at (x, y) against
                // riderSprite's box at riderX/riderY's offset in the view.
                x -= viewMinX;
                y -= viewMinY;
                d = targetSprite.getMask(maskAnim, 0, 240, 0);
                riderSprite.updateBounds();
                byte[] riderBox = new byte[4];

                riderBox[0] = (byte) riderSprite.left;
                riderBox[1] = (byte) riderSprite.top;
                riderBox[2] = (byte) riderSprite.right;
                riderBox[3] = (byte) riderSprite.bottom;

                if (boundsOverlap(d, x, y, riderBox, (riderX >> 8) - viewMinX, (riderY >> 8) - viewMinY))
                    if (matchesConditions(i)) {
                        activateTarget(i);
                    }
            }
        }
    }

    /**
     * With no conditions the result is true. With flag 0x80 conditionsMet starts true and is narrowed by
     * AND; otherwise one matching condition must set it.
     */
    public static boolean matchesConditions(int index) {
        int conditionCount = targetConditions[index][0];
        boolean match = false;
        boolean conditionsMet = conditionCount == 0 || (targetFlags[index] & 0x80) != 0;
        boolean to = false;

        for (int k = 1; k <= conditionCount; k++) {
            match = false;
            byte b = (byte) (targetConditions[index][k] & 0xff);
            // A -1 condition stops the check and hands the result to airborne, dropping earlier
            // matches.
            if (b == -1) {
                conditionsMet = airborne;
                break;
            }

            boolean hit = b >= 0 && b <= 12;

            if (hit) {
                int g1 = 0, g2 = 0;

                for (g1 = 0; g1 < 32; g1++) {
                    if ((trickSequence[g1] & 0xff) >= 13 && (trickSequence[g1] & 0xff) <= 18) {
                        g2 = g1;
                    } else {
                        if (trickSequence[g1] == -1)
                            break;
                    }
                }

                if (g2 == g1 - 1)
                    to = false;
            }

            int g;
            for (g = 0; g < 32; g++) {
                int handEntry = trickSequence[g] & 0xff;

                if (trickSequence[g] == -1)
                    break;

                // -2 matches any trickSequence value in 13-18, but only while riderMode is 128 or 64.
                if (b == -2) {
                    if (handEntry >= 13 && handEntry <= 18)
                        if (riderMode == 128 || riderMode == 64) {
                            match = true;
                            break;
                        }
                } else {
                    if (b == (trickSequence[g] & 0xff)) {
                        match = true;
                        break;
                    }
                }
            }

            // flag 0x80: every condition must match, in order; otherwise any one will do
            if ((targetFlags[index] & 0x80) != 0)
                conditionsMet &= match & (g == k - 1);
            else
                conditionsMet |= match;
        }
        // Any result is vetoed while levelScore is negative.
        conditionsMet &= levelScore >= 0;
        return conditionsMet;
    }

    /**
     * targetHitTime holds the activation time, which keeps triggerVisibleTargets from firing the
     * target again until clearActiveTargets sets it back to -1. 0x08 targets start the photo
     * sequence instead of scoring.
     */
    public static void activateTarget(int index) {
        activeTargets[activeTargetCount++] = (byte) index;

        if ((targetFlags[index] & 0x8) != 0) {
            photoStep = 0;
            wipeMode = 2;
        } else
            bonusPoints += targetPoints[index];
        if ((targetFlags[index] & 1) == 0)
            playSound(4);
        if ((targetFlags[index] & 0x20) != 0)
            bonusCount++;
        else if ((targetFlags[index] & 0x40) != 0)
            blockedFlag--;
        targetHitTime[index] = gameClock;
    }

    /**
     * Must run before buildEntityKeys and chainSprites. It allocates entityKeys and entityWorldY at the
     * 256 cap they use and fills entityTypeBounds and entityTypeFlags, which they read; reallocating drops
     * keys already packed.
     */
    public static void initSpriteBounds() {
        int i, k, boxWidth, edgeY, edgeStep, columnHeight;
        byte[] b2;

        entityKeys = new int[256];
        entityWorldY = new short[256];
        for (i = 0; i < entityKeyCount; i++) {
            entityWorldY[i] = 0;
        }

        entityTypeFlags = resourceTables[5];
        entityTypeBounds = new byte[72][4];
        entitySurfaceHeights = new byte[72][];
        entityTypeSlopes = new int[72];

        for (int entityType = 0; entityType < 72; entityType++) {
            if ((entityTypeFlags[entityType] & 0x4) != 0)
                entityTypeSlopes[entityType] = -252;

            entitySprite.setAnimation(entityType);
            entitySprite.updateBounds();

            // Clamping left to 0 or less keeps the box spanning the sprite origin.
            if (entitySprite.left > 0)
                entitySprite.left = 0;

            b2 = new byte[4];
            b2[0] = (byte) entitySprite.left;
            b2[1] = (byte) entitySprite.top;
            b2[2] = (byte) entitySprite.right;
            b2[3] = (byte) entitySprite.bottom;

            entityTypeBounds[entityType] = b2;

            if ((entityTypeFlags[entityType] & 0x6) != 0) {
                boxWidth = b2[2] - b2[0];
                entitySurfaceHeights[entityType] = new byte[boxWidth];
                b2 = entitySprite.getMask(entityType, 0, 4080, -1);
                edgeY = 0;

                if (b2 != null) {
                    if (entityType == 3) {
                        b2[0] -= entitySprite.left;
                        b2[2] -= entitySprite.left;
                        b2[1] -= entitySprite.top;
                        b2[3] -= entitySprite.top;
                    } else {
                        // Other types negate the mask's y values and start from the first; type 3
                        // is instead shifted by the sprite's left and top and gets a negated
                        // slope.
                        b2[1] *= -1;
                        b2[3] *= -1;
                        edgeY = b2[1] << 8;
                    }

                    // per-column heights along the mask edge, in 8.8 fixed point
                    edgeStep = ((b2[3] - b2[1]) << 8) / (b2[2] - b2[0]);

                    if (entityType == 3)
                        edgeStep = -edgeStep;

                    // Columns from the mask start onward begin at -1; one whose height rounds to 0
                    // keeps -1.
                    for (k = b2[0]; k < boxWidth; k++)
                        entitySurfaceHeights[entityType][k] = -1;

                    for (k = b2[0]; k < b2[2]; k++) {
                        if (k >= 0 && k < boxWidth && k >= b2[0] && k < b2[2]) {
                            columnHeight = edgeY >> 8;
                            if (columnHeight != 0)
                                entitySurfaceHeights[entityType][k] = (byte) columnHeight;
                        }

                        edgeY += edgeStep;
                    }
                }
            }
        }

        // Set after the loop, so these two override any value the 0x4 rule gave them.
        entityTypeSlopes[5] = 2142;
        entityTypeSlopes[6] = -2688;
    }

    /**
     * Results go into shared statics, so a call inside a loop over another key overwrites the
     * outer key's values.
     */
    public static void decodeSprite(int keyIndex) {
        int packedKey = entityKeys[keyIndex];

        decodedEntityType = (byte) ((packedKey >>> 25) & 0xff);
        // 0x1e00000 selects bits 21-24.
        decodedEntityLayer = (byte) ((packedKey & 0x1e00000) >>> 21);
        decodedEntityX = packedKey & 0x1fffff;

        decodedEntityFlags = entityTypeFlags[decodedEntityType];
    }

    public static boolean isCollectible(int entityType) {
        return (entityType >= 4 && entityType <= 6) || entityType == 26;
    }

    // gives each run of adjacent collectibles the layer of its first piece
    public static void chainSprites() {
        byte chainLayer;
        boolean[] used = new boolean[entityKeyCount];
        int i, nextX = 0;

        for (i = 0; i < entityKeyCount; i++)
            used[i] = false;

        for (i = 0; i < entityKeyCount; i++) {
            decodeSprite(i);

            if (!used[i] && isCollectible(decodedEntityType)) {
                used[i] = true;
                byte[] pieceBox = entityTypeBounds[decodedEntityType];
                int pieceWidth = pieceBox[2] - pieceBox[0];
                // layer and the next expected x are copied out because decodeSprite in the inner
                // loop overwrites the statics.
                chainLayer = decodedEntityLayer;

                nextX = decodedEntityX + pieceWidth;

                // A continuation is found only if it comes later in entityKeys than the piece it
                // follows.
                for (int i2 = 0; i2 < entityKeyCount; i2++) {
                    decodeSprite(i2);

                    if (used[i2] || (!isCollectible(decodedEntityType))) continue;

                    if (decodedEntityX == nextX) {
                        used[i2] = true;
                        // Clears bits 21-24 before writing the chain's layer.
                        entityKeys[i2] &= 0xfe1fffff;
                        entityKeys[i2] |= (chainLayer << 21);
                        pieceBox = entityTypeBounds[decodedEntityType];
                        pieceWidth = pieceBox[2] - pieceBox[0];
                        nextX = decodedEntityX + pieceWidth;
                    }
                }
            }
        }
        used = null;
    }

    public static void drawEntries(int left, int top, int right, int bottom) {
        // Walks visibleEntries back to front; right and bottom limits are exclusive.
        for (int i = visibleEntryCount - 1; i >= 0; i--) {
            int k = visibleEntries[i];
            int index = entryKinds[k] & 0xff;

            if (gameState == 6 && index == 17)
                continue;

            short ex = entryX[k];
            short ey = entryY[k];
            int entryRight = ex + entrySizes[k][0];
            int entryBottom = ey + entrySizes[k][1];

            if (ex >= right || ey >= bottom)
                continue;

            if (entryRight < left || entryBottom < top)
                continue;

            drawWrapped(entrySprite, index, ex, ey, left, top, right, bottom);

            // Entries 24-29 get their next frame drawn over them in state 6, or in state 9 while
            // levelIntroText is set; this also clears drawnCellX and drawnCellY.
            if ((((gameState == 9) && levelIntroText != null) && levelIntroText.length() != 0) ||
                    gameState == 6)
                if (index >= 24 && index <= 29) {
                    drawWrapped(entrySprite, index + 1, ex, ey, left, top, right, bottom);
                    drawnCellX = drawnCellY = -1;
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
     * wipeMode is 2 and photoStep is not -1 (a photo is being taken). flags[2] switches the other overlays to frame
     * 1.
     */
    public static void drawEntrySprites() {
        int index, px, py, j;
        boolean takingPhoto = false;

        Sprite.graphics = graphics;

        for (int i = 0; i < visibleEntryCount; i++) {
            int k = visibleEntries[i];
            int index0 = entryKinds[k] & 0xff;
            takingPhoto = index0 == 17 && wipeMode == 2 && photoStep != -1;

            if ((index0 >= 24 && index0 <= 29) || takingPhoto) {
                px = entryX[k] - (viewOriginX >> 8);
                py = entryY[k] - (viewOriginY >> 8);

                index = index0 + 1;
                j = 0;
                if (takingPhoto) {
                    index = 30;
                    px += 11;
                    py += 8;
                }

                if (flags[2] && !takingPhoto)
                    j = 1;

                entrySprite.paintAt(index, j, px, py);
            }
        }
    }

    public static void drawSpriteLayers(int left, int top, int right, int bottom) {
        short keyIndex;
        int ax, ay;
        byte[] sb;
        int sx, sy, ex, ey;

        // Layers go 1 to 5 so higher layers paint over lower ones; every entity is decoded once
        // per layer.
        for (int layer = 1; layer < 6; layer++) {
            for (int i = 0; i < entityCount; i++) {
                keyIndex = entityIds[i];
                decodeSprite(keyIndex);
                if (layer == GameScreen.decodedEntityLayer) {
                    ax = decodedEntityX;
                    ay = entityWorldY[keyIndex];

                    sb = entityTypeBounds[decodedEntityType];

                    sx = ax + sb[0];
                    sy = ay + sb[1];
                    ex = ax + sb[2];
                    ey = ay + sb[3];

                    if (sx >= right || sy >= bottom)
                        continue;

                    if (ex < left || ey < top)
                        continue;

                    drawWrapped(entitySprite, decodedEntityType, ax, ay, left, top, right, bottom);
                }
            }
        }
    }

    /**
     * Redraws entities on layers above laneIndexByCode[riderLaneCode], passing each to drawClipped twice:
     * once with riderSprite's box and once with shadowSprite's box.
     */
    public static void drawForegroundEntities() {
        int i, shadowScreenY, entityScreenX, entityScreenY;
        byte[] shadowBox, riderBox, b2;
        short keyIndex;
        int riderScreenX, riderScreenY;
        Sprite rider = riderSprite;
        Sprite shadow = shadowSprite;

        shadowBox = new byte[4];

        shadow.updateBounds();
        shadowBox[0] = (byte) shadow.left;
        shadowBox[1] = (byte) shadow.top;
        shadowBox[2] = (byte) shadow.right;
        shadowBox[3] = (byte) shadow.bottom;

        riderBox = new byte[4];

        rider.updateBounds();
        riderBox[0] = (byte) rider.left;
        riderBox[1] = (byte) rider.top;
        riderBox[2] = (byte) rider.right;
        riderBox[3] = (byte) rider.bottom;

        riderScreenX = (riderX - viewOriginX) >> 8;
        riderScreenY = (riderY - viewOriginY) >> 8;

        shadowScreenY = (landingY - viewOriginY) >> 8;

        byte riderLaneIdx = laneIndexByCode[riderLaneCode];
        int vx = viewOriginX >> 8;
        int vy = viewOriginY >> 8;

        for (int e = riderLaneIdx + 1; e < 6; e++) {
            for (int s = 0; s < entityCount; s++) {
                keyIndex = entityIds[s];
                decodeSprite(keyIndex);
                i = decodedEntityLayer;
                if (i == e) {
                    boolean dropsLayer = (decodedEntityFlags & 0x1) != 0;
                    // A type with bit 0x1 drops one layer, not below 1, while airborne or in
                    // riderMode 1 or 128, which can put it at or below riderLaneIdx so it is skipped.
                    if (dropsLayer)
                        if ((airborne || riderMode == 1 || riderMode == 128)) {
                            if (i > 1)
                                i--;
                        }

                    if (i > riderLaneIdx) {
                        entityScreenX = decodedEntityX - vx;
                        entityScreenY = entityWorldY[keyIndex] - vy;
                        b2 = entityTypeBounds[decodedEntityType];
                        drawClipped(riderBox, riderScreenX, riderScreenY, b2, entityScreenX, entityScreenY, entitySprite, decodedEntityType);
                        drawClipped(shadowBox, riderScreenX, shadowScreenY, b2, entityScreenX, entityScreenY, entitySprite, decodedEntityType);
                    }
                }
            }
        }
    }

    /**
     * Draws every target whose layer height in laneCodes equals laneCode and rebuilds the visibleMarkers
     * list that drawTargetMarkers reads. Camera values are 8.8 fixed point and the view is 128 by 136
     * pixels.
     */
    public static void drawLaneTargets(int laneCode) {
        int viewX0 = viewOriginX >> 8;
        int viewX1 = viewX0 + 128;
        int viewY0 = viewOriginY >> 8;
        int viewY1 = viewY0 + 136;

        // Reused as the count of entries in visibleMarkers. It is reset on every call, so
        // drawTargetMarkers only sees markers from the latest pass.
        visibleMarkerCount = 0;
        // The label below is drawn when blinkPhase is 1, 2 or 3, so it is hidden on one tick out of four.
        int blinkPhase = (int) screenTicks % 4;

        for (int j = 0; j < targetCount; j++) {
            int x = targetWorldX[j];
            int y = targetWorldY[j];
            byte layerIndex = targetLayer[j];

            int transMode = ((targetFlags[j] & 8) != 0) ? 1 : 0;

            if (laneCodes[layerIndex] == laneCode && (targetFlags[j] & 4) == 0) {
                if (targetHitTime[j] != -1) {
                    // Alpha goes from 0 to 256 over 127 frames. For example, 63 frames gives
                    // 63*256/127 = 126.
                    int alpha = ((gameClock - targetHitTime[j]) << 8) / 127;
                    if (alpha > 255) {
                        // Bit 4 marks the block as finished. The check at the top of the loop
                        // skips it from then on.
                        targetFlags[j] = (short) (targetFlags[j] | 4);
                    } else {
                        int startX = (targetScreenX[j] & 0xff) << 8;
                        int startY = (targetScreenY[j] & 0xff) << 8;
                        // The target (31488, 3072) is pixel (123, 12) in 8.8. The block moves
                        // there from its last on-screen position.
                        int endX = 31488;
                        int endY = 3072;

                        int fposX = lerp(startX, endX, alpha);
                        int fposY = lerp(startY, endY, alpha);

                        if ((targetFlags[j] & 1) == 0) {
                            targetSprite.drawFrame(transMode, 0, fposX >> 8, fposY >> 8, true);
                        }
                    }
                } else {
                    if (x >= viewX0 && x < viewX1 && y >= viewY0 && y < viewY1) {
                        int screenX = x - viewX0;
                        int screenY = y - viewY0;

                        if ((targetFlags[j] & 1) == 0) {
                            targetSprite.paintAt(transMode, 0, screenX, screenY + (int) (screenTicks % 2));
                        }

                        // The last screen position is kept for the flight above. x 0..127 and y
                        // 0..135 fit in a byte and are read back with & 0xff.
                        targetScreenX[j] = (byte) screenX;
                        targetScreenY[j] = (byte) screenY;

                        if ((targetFlags[j] & 8) != 0 && (targetFlags[j] & 1) == 0) {
                            String msg = getTargetConditionNames(j);
                            textColorIndex = 0;
                            int len = drawText(0, 0, msg, true, false, false);
                            int tx = screenX - len - 8 - 2 + (doubledPlayfieldLeft / 2);
                            int ty = screenY + playfieldTop - 8;

                            // blink the label
                            if (blinkPhase != 0) {
                                drawText(tx, ty, msg, false, true, false);
                            }
                        }
                    }
                }
            }

            // The 48 pixel margin keeps markers that start left of the view but still reach into
            // it.
            if (markerX[j] != -1 && markerX[j] + 48 >= viewX0 && markerX[j] < viewX1) {
                visibleMarkers[visibleMarkerCount++] = (short) j;
            }

        }
    }

    /**
     * Draws the markers collected by drawLaneTargets, layer by layer from 0 to 5.
     */
    public static void drawTargetMarkers() {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < visibleMarkerCount; j++) {
                short markerBlock = visibleMarkers[j];
                int layerIndex = targetLayer[markerBlock];

                if (layerIndex == i) {
                    // A height of -1 means not yet computed. It is worked out once here and then
                    // reused.
                    if (markerY[markerBlock] == -1) {
                        int laneCode = riderLaneCode;
                        if (laneCode == 5) {
                            laneCode = 8;
                        }

                        int groundY = computeLaneGroundY(markerX[markerBlock] << 8, laneCode);
                        // This returns rather than continues, so one failed lookup stops all
                        // remaining markers for this frame.
                        if (groundY == -1) {
                            return;
                        }

                        if (extractPacked(3) == 4) {
                            return;
                        }

                        // Converts the 8.8 result to whole pixels.
                        markerY[markerBlock] = (short) (groundY >> 8);

                        if (laneCode != laneCodes[layerIndex]) {
                            int riderLaneIdx = -1;
                            for (int k = 0; k < laneCodes.length; k++) {
                                if (laneCodes[k] == laneCode) {
                                    riderLaneIdx = k;
                                    break;
                                }
                            }
                            // 3 means the laneCode matches the marker's layer. Otherwise it is 9 when
                            // the laneCode sits at a lower layer index and 6 when higher. markerVariant is
                            // then added as an offset.
                            markerFrames[markerBlock] = (riderLaneIdx < layerIndex ? (byte) 9 : (byte) 6);
                        } else {
                            markerFrames[markerBlock] = 3;
                        }

                        markerFrames[markerBlock] = (byte) (markerFrames[markerBlock] + markerVariant[markerBlock]);
                    }

                    int x = markerX[markerBlock] - (viewOriginX >> 8);
                    int y = markerY[markerBlock] - (viewOriginY >> 8);
                    if (flags[2]) {
                        targetSprite.paintAt(markerFrames[markerBlock], 0, x, y);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the entity and entry lists for a 140 by 160 view. Only a horizontal camera move
     * triggers a rebuild.
     */
    public static void updateVisibleLists() {
        int viewX = viewOriginX >> 8;
        int viewY = viewOriginY >> 8;

        int iMinX = viewX;
        int iMaxX = viewX + TILE_W;
        int iMinY = viewY;
        int iMaxY = viewY + TILE_H;

        if (visibleListLeft == iMinX) {
            return;
        }

        // Scrolling right can resume from the first visible index of the last pass. Any other move
        // rescans from 0. Both lists must be sorted by x for this to hold.
        int firstVisible = -1;

        int i;

        // entities
        if (iMinX > visibleListLeft && firstVisibleEntity != -1) {
            i = firstVisibleEntity;
        } else {
            i = 0;
            firstVisibleEntity = -1;
        }
        entityCount = 0;

        for (; i < entityKeyCount; i++) {
            decodeSprite(i);

            int width = entityTypeBounds[decodedEntityType][2] - entityTypeBounds[decodedEntityType][0];
            // An entity counts as visible from width pixels left of the view up to its right edge.
            if (decodedEntityX >= iMinX - width && decodedEntityX < iMaxX) {
                entityIds[entityCount++] = (short) i;
                if (firstVisible == -1) {
                    firstVisible = i;
                }
            } else if (decodedEntityX > iMaxX) {
                break;
            }
        }
        if (firstVisible != -1) {
            firstVisibleEntity = firstVisible;
        }

        // entries
        if (iMinX > visibleListLeft && firstVisibleEntry != -1) {
            i = firstVisibleEntry;
        } else {
            i = 0;
            firstVisibleEntry = -1;
        }
        visibleEntryCount = 0;
        firstVisible = -1;
        for (; i < entryCount; i++) {
            short cx = entryX[i];
            if (overlaps(cx, entryY[i], entrySizes[i][0], entrySizes[i][1], iMinX, iMinY, iMaxX, iMaxY)) {
                visibleEntries[visibleEntryCount++] = (short) i;
                if (firstVisible == -1) {
                    firstVisible = i;
                }
            } else {
                if (cx > iMaxX) {
                    break;
                }
            }
        }
        if (firstVisible != -1) {
            firstVisibleEntry = firstVisible;
        }

        // Saved last, because the early return and the resume checks compare against the previous
        // left edge.
        visibleListLeft = iMinX;
    }

    /**
     * Paints a frame limited to allowedRect, shifted down by playfieldTop. It does nothing unless the two
     * boxes overlap.
     */
    public static void drawClipped(byte[] allowedRect, int allowedAnchorX, int allowedAnchorY, byte[] frameBounds, int frameX, int frameY, Sprite spr, int frame) {
        if (!boundsOverlap(allowedRect, allowedAnchorX, allowedAnchorY, frameBounds, frameX, frameY)) {
            return;
        }

        int x1 = allowedAnchorX + allowedRect[0];
        int y1 = allowedAnchorY + allowedRect[1];
        
        int w = allowedRect[2] - allowedRect[0];
        int h = allowedRect[3] - allowedRect[1];
        int y2 = playfieldTop;
        
        spr.drawRegion(frame, 0, frameX, frameY + y2, x1, y1 + y2, w, h, true);
    }

    /**
     * Reads level blocks, object blocks, masks and palette from resourceBytes in this fixed order.
     * Every offset depends on the sizes read before it.
     */
    private static void loadTables() {
        int offset = 0;

        // ---- level blocks: widths, heights, tiles, cell types ----
        blockTiles = new byte[79][];
        blockCellTypes = new byte[79][];
        blockWidths = new byte[79];
        blockHeights = new byte[79];

        for (int i = 0; i < 79; i++) {
            blockWidths[i] = resourceBytes[offset++];
            blockHeights[i] = resourceBytes[offset++];

            int tileSize = blockWidths[i] * blockHeights[i];
            blockTiles[i] = new byte[tileSize];
            System.arraycopy(resourceBytes, offset, blockTiles[i], 0, tileSize);
            offset += tileSize;

            int typeSize = blockWidths[i] * blockHeights[i];
            blockCellTypes[i] = new byte[typeSize];
            System.arraycopy(resourceBytes, offset, blockCellTypes[i], 0, typeSize);
            offset += typeSize;
        }

        // ---- object blocks: widths, heights, tiles, packed data ----
        objectWidths = new byte[85];
        objectHeights = new byte[85];
        objectTiles = new byte[85][];
        objectPacked = new byte[85][];

        for (int i = 0; i < 85; i++) {
            objectWidths[i] = resourceBytes[offset++];
            objectHeights[i] = resourceBytes[offset++];

            int colSize = objectWidths[i] * objectHeights[i];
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

        // ---- every two bytes make one short mask ----
        byte[] termBytes = new byte[9 * 2];
        // The palette below covers 13509 + 468*2 = 14445, so the masks start right after it.
        System.arraycopy(resourceBytes, 14445, termBytes, 0, termBytes.length);
        int idx = 0;

        surfaceProfiles = new byte[9][4];

        for (int i = 0; i < 9; i++) {
            for (int j = 3; j >= 0; j--) {
                surfaceProfiles[i][j] = -1;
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
                        surfaceProfiles[i][y] = (byte) x;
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
     * Scans the first column (edgeSide 0) or the last column of a level block from the top. It returns
     * the pixel offset i*10 of the first cell whose field 1 is 8. A hit in row 0 and no hit both
     * give 0.
     */
    public static int findEdgeSurfaceY(int blockType, byte edgeSide) {
        byte widthCells = blockWidths[blockType];
        byte heightCells = blockHeights[blockType];

        int edgeColumn = edgeSide == 0 ? 0 : widthCells - 1;

        for (int i = 0; i < heightCells; i++) {
            byte t = blockCellTypes[blockType][edgeColumn + i * widthCells];
            if (t == -1) {
                continue;
            }

            // Each tile has four palette shorts. edgeSide must be 0 or 1, so that paletteIdx + 2 stays
            // inside them.
            int paletteIdx = (t & 0xFF) * 4 + edgeSide;

            for (int k = 0; k < 4; k += 2) {
                paletteEntry = paletteData[paletteIdx + k];

                if (extractPacked(1) == 8) {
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
    public static byte lookupTile(int worldX, int worldY, int mapKind) {
        // mapKind 1 or 4 reads the level map; mapKind 2 reads the object map.
        boolean levelMap = (mapKind & 5) != 0;

        int lx;
        int ly;
        int widthCells;
        int heightCells;

        // level map
        if (levelMap) {
            if (regionBlockIndex == -1) {
                return -1;
            }

            ly = worldY - blockTopY[regionBlockIndex];
            lx = worldX - blockLeftX[regionBlockIndex];
            widthCells = blockWidths[regionBlockType];
            heightCells = blockHeights[regionBlockType];
        } // object map
        else {
            if (regionObjectIndex == -1) {
                return -1;
            }

            ly = worldY - objectTopY[regionObjectIndex];
            lx = worldX - objectLeftX[regionObjectIndex];
            widthCells = objectWidths[regionObjectType];
            heightCells = objectHeights[regionObjectType];
        }

        if (ly < 0) {
            return -1;
        }

        int x = lx / 10;
        int y = ly / 10;

        // below the level block
        if (levelMap && y >= heightCells) {
            if (mapKind == 4) {
                // 468 / 4 - 1 = 116, the last palette entry.
                return (byte) (paletteData.length / 4 - 1);
            }
            return -2;
        }

        // outside the block → blank
        if (y >= heightCells || x >= widthCells) {
            return -1;
        }

        int index = x + y * widthCells;

        if (mapKind == 1) {
            return blockTiles[regionBlockType][index];
        } else if (mapKind == 4) {
            return blockCellTypes[regionBlockType][index];
        } else {
            return objectTiles[regionObjectType][index];
        }
    }

    /**
     * Selects the level and object block for a 10 pixel column. It is cached, so repeated calls on
     * the same column do nothing.
     */
    public static void setRegion(int worldX) {
        int cellColumn = worldX / 10;

        if (cellColumn == lastRegionColumn) {
            return;
        }
        lastRegionColumn = cellColumn;

        regionBlockIndex = blockColumnMap[cellColumn] & 0xff;
        regionBlockType = placedBlockTypes[regionBlockIndex];
        regionObjectIndex = objectColumnMap[cellColumn] & 0xff;
        regionObjectType = placedObjectTypes[regionObjectIndex];
    }

    /**
     * Ground y values are computed only for the rider's lane and the lane-change target lane; the others are set to -1.
     * laneIndexByCode values outside 0..5 are never searched.
     */
    public static void updateLaneGroundCache() {
        int laneProbeX = riderX;
        getRiderTopY();

        byte riderLaneIdx = laneIndexByCode[riderLaneCode];

        byte activeLaneIdx = laneIndexByCode[laneChangeCode];

        // Only the lanes that need a search are computed.
        for (byte i = 0; i < laneCodes.length; i++) {
            // When both indexes are equal, only riderLaneSurfaceKind is set.
            boolean needSearch = (i == riderLaneIdx) || (i == activeLaneIdx);

            if (!needSearch) {
                laneGroundYCache[i] = -1;
                continue;
            }

            laneGroundYCache[i] = computeLaneGroundY(laneProbeX, laneCodes[i]);

            if (i == riderLaneIdx) {
                riderLaneSurfaceKind = (laneGroundYCache[i] == -1)
                        ? (byte) 0
                        : extractPacked(3);
            } else if (i == activeLaneIdx) {
                laneChangeSurfaceKind = (laneGroundYCache[i] == -1)
                        ? (byte) 0
                        : extractPacked(3);
            }
        }

        int aheadLane = 3;
        if (riderLaneIdx >= 3) {
            aheadLane = 5;
        } else if (riderLaneIdx >= 2) {
            aheadLane = 4;
        }

        // 30720 is 120 pixels in 8.8, so this tests a spot ahead of the player.
        groundYAhead = computeLaneGroundY(laneProbeX + 30720, laneCodes[aheadLane]);

        if (airborne) {
            return;
        }

        // Falls back to the current position when the spot ahead has no ground or lies higher (smaller y) than
        // the rider lane's ground. Skipped while airborne.
        if (groundYAhead == -1 || groundYAhead < laneGroundYCache[riderLaneIdx]) {
            groundYAhead = computeLaneGroundY(laneProbeX, laneCodes[aheadLane]);
        }
    }

    // paletteEntry bits: 10..13 = field 3, 6..9 = field 1, 0..5 = field 2
    public static byte extractPacked(int fieldNo) {
        // A fieldNo other than 1, 2 or 3 returns 0.
        if (3 == fieldNo) {
            return (byte) ((paletteEntry & 0x3c00) >> 10);
        } else if (1 == fieldNo) {
            return (byte) ((paletteEntry & 0x3c0) >> 6);
        } else if (2 == fieldNo) {
            return (byte) (paletteEntry & 0x003f);
        }
        return 0;
    }

    /**
     * Fills one 10 by 10 cell of the buffer. 0xfe is a gray fill and 0xff the background color.
     * Any other frame picks a tile from a sheet 12 tiles wide.
     */
    public static void drawTile(int tileSheet, int frame, int cx, int cy) {
        backBuffer.setClip(cx, cy, 10, 10);
        if (frame == 0xfe) {
            backBuffer.setColor(0x605D59);
            backBuffer.fillRect(cx, cy, 10, 10);
        } else if (frame == 0xff) {
            backBuffer.setColor(backgroundColor);
            backBuffer.fillRect(cx, cy, 10, 10);
        } else {

            // Frame 25 is column 1, row 2, so the sheet is drawn shifted by (10, 20) and the clip
            // shows just that tile.
            int srcx = cx - (frame % 12) * 10;
            int srcy = cy - (frame / 12) * 10;
            // 20 is Graphics.TOP | Graphics.LEFT.
            backBuffer.drawImage(tileImages[tileSheet], srcx, srcy, 20);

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

                int levelTile = lookupTile(worldX, worldY, 1) & 0xff;
                int objectTile = lookupTile(worldX, worldY, 2) & 0xff;

                if (levelTile == 0xff) {
                    // background only
                    drawTile(backgroundSheet, objectTile, screenX * 10, screenY * 10);
                } else {

                    // background shows through where the tile's bit is set
                    if (levelTile != 0xfe) {
                        // Bits in seeThroughTiles are stored high bit first. Tile 37 tests byte 4, mask
                        // 0x04. When set, the background is drawn under the tile.
                        if ((seeThroughTiles[levelTile / 8] & (1 << (7 - levelTile % 8))) != 0) {
                            drawTile(backgroundSheet, objectTile,
                                    screenX * 10, screenY * 10);
                        }
                    }

                    drawTile(0, levelTile,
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

        int oldCellX = drawnViewX / 10;
        int oldCellY = drawnViewY / 10;

        if (newCellX == drawnCellX && newCellY == drawnCellY) {
            return;
        }

        if (drawnCellX == -1 && drawnCellY == -1) {
            // nothing drawn yet: draw the whole view
            renderRegion(newCellX, newCellY, newCellX + 14, newCellY + 16);
        } else {
            // minCellX/Y hold the smaller of the old and new cell, and maxCellX/Y the larger.
            int minCellX = (worldX >= drawnViewX) ? oldCellX : newCellX;
            int minCellY = (worldY >= drawnViewY) ? oldCellY : newCellY;

            int maxCellX = newCellX + oldCellX - minCellX;
            int maxCellY = newCellY + oldCellY - minCellY;

            // newly exposed columns
            int x1 = (drawnViewX < worldX) ? minCellX + 14 : minCellX;
            // Moving right from cell 5 to 7 draws columns 19 and 20; moving left draws [new, old).
            int x2 = x1 - minCellX + maxCellX;

            // When the cell column is unchanged, a pixel move still redraws one edge column. With
            // no move the range stays empty.
            if (x1 == x2) {
                if (worldX > drawnViewX) {
                    x1--;
                } else if (worldX < drawnViewX) {
                    x2++;
                }
            }

            // This is always newCellY, so the columns cover the full new height.
            int y1 = (drawnViewY <= worldY) ? maxCellY : minCellY;
            renderRegion(x1, y1, x2, y1 + 16);

            // newly exposed rows
            int xx1 = maxCellX;
            // The rows cover only columns in both views, since the first pass already drew the new
            // ones.
            int xx2 = minCellX + 14;
            int yy1 = (drawnViewY < worldY) ? minCellY + 16 : minCellY;
            int yy2 = (drawnViewY < worldY) ? maxCellY + 16 : maxCellY;

            if (yy1 == yy2) {
                if (worldY > drawnViewY) {
                    yy1--;
                } else if (worldY < drawnViewY) {
                    yy2++;
                }
            }

            renderRegion(xx1, yy1, xx2, yy2);
        }

        // Stored last, because the strip math above needs the previous position.
        drawnCellX = newCellX;
        drawnCellY = newCellY;
        drawnViewX = worldX;
        drawnViewY = worldY;
    }

    public static void drawImageClipped(int x1, int y1, int bufferX, int bufferY, int w, int h) {
        graphics.setClip(x1, y1, w, h);
        graphics.drawImage(backBufferImage, x1 - bufferX, y1 - bufferY, 20);
    }

    /**
     * The buffer is a 140 by 160 ring. Camera coordinates must be 0 or more, or % gives negative
     * offsets.
     */
    public static void drawScrolledView() {
        int sx = (viewOriginX >> 8) % TILE_W;
        int sy = (viewOriginY >> 8) % TILE_H;

        // For view x 150, sx is 10: buffer columns 10..139 go at x and columns 0..9 at x + 130.
        int ex = (TILE_W - sx);

        int ey = (TILE_H - sy);

        int x = doubledPlayfieldLeft >> 1;
        int y = playfieldTop;

        if (viewShaking) {
            if (shakeY > 0) {
                graphics.setColor(0x000000);
                graphics.setClip(0, y, 128, shakeY);
                graphics.fillRect(0, y, 128, shakeY);
            }

            if (flags[2]) {
                x -= shakeX;
            } else {
                x += shakeX;
                y += shakeY;
            }
        }

        // the buffer wraps around, so it is drawn in four pieces
        drawImageClipped(x, y, sx, sy, ex, ey);
        drawImageClipped(x, y + ey, sx, 0, ex, sy);

        drawImageClipped(x + ex, y, 0, sy, sx, ey);
        drawImageClipped(x + ex, y + ey, 0, 0, sx, sy);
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
            InputStream is = GameScreen.class.getResourceAsStream(name);
            new DataInputStream(is).readFully(resourceBytes);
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
     * 1 is ignored on surfaceKind 2 and 3 while riderMotionX.velocity is nonzero. -1 acts only when the velocity is above 0.
     */
    public static void startSpeedChange(int actionSign) {
        if (actionSign == 1 && riderMotionX.velocity != 0
                && (surfaceKind == 3 || surfaceKind == 2)) {
            return;
        }

        // Captured before the mode change, so the check below uses the speed from before it.
        speedBeforeAction = riderMotionX.velocity;

        if (actionSign == -1 && riderMotionX.velocity > 0) {
            if (!airborne) {
                setRiderAnim(29, false, false, false, 0);
            }
            setRiderMode(16384);
            if (speedBeforeAction > 0) {
                spawnYellowLines(0);
            }
        } else if (actionSign == 1) {
            setRiderMode(8192);
        }
    }

    public static void startRiderAnim(int anim) {
        setRiderAnim(anim, true, false, false, 0);
    }

    /**
     * With animated set, a repeat of the current animation is ignored unless forceRestart forces it. flags[20]
     * is updated even then. Without animated, the change always applies, with riderHoldFrame set to stillFrame cut
     * to a byte.
     */
    public static void setRiderAnim(int anim, boolean animated, boolean loopAnim, boolean forceRestart, int stillFrame) {
        flags[22] = forceRestart;
        if (animated){
            flags[20] = loopAnim;
            if (riderAnim == anim && !flags[22]) {
                return;
            }
            riderAnim = (byte) anim;
            riderAnimStep = 0;
            flags[20] = loopAnim;
            flags[21] = false;
            riderHoldFrame = 0;
        } else {
            riderAnim = (byte) anim;
            riderAnimStep = -1;
            flags[20] = false;
            flags[21] = true;
            riderHoldFrame = (byte) stillFrame;
        }
    }

	public static void initState(boolean firstInit) {
		if (firstInit) {
			riderHitBox = new byte[] { -5, -5, 5, -3 };
			trickSequence = new byte[32];
			
			clearTricks();
			actionAnimations = new byte[13];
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
			
			riderMotionX = new Actor();
			riderMotionY = new Actor();
			flags[19] = true;
			effectLineActors = new Actor[3][];
			effectLineState = new int[8];
			
			int i = 0;
			
			while (i < 3) {
				effectLineActors[i] = new Actor[2];
				effectLineActors[i][0] = new Actor();
				effectLineActors[i][1] = new Actor();
				++i;
			}
			
			// resourceTables must be loaded before the first init.
			trickPointValues = resourceTables[3];
		}
		riderMotionX.set(15360, 0, 0, false);
		riderX = 15360;
		riderLaneCode = 6;
		riderLane = 3;
		riderMode = 32;
		pendingRiderAnim = -1;
		laneShiftY = 0;
		setLaneChange(0);
		flags[24] = false;
		viewShaking = false;
		pendingTrickPoints = 0;
		levelScore = 0;
		lastScoreShown = -1;
		lastTrickPointsShown = -1;
		pendingTrickPoints = 0;
		lastBonus = 0;
		bonusPoints = 0;
		trickNameHoldTicks = -1;
		penaltyBumpTime = -1L;
		hudMessageId = -1;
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
	 * Draws the shadow sprite and the rider sprite for the current tick, plus the floating label above them.
	 */
	public static void drawRider() {
		int tick = (int) GameScreen.screenTicks;
		
		// Blinks by skipping every fourth tick.
		if (GameScreen.flags[23] && tick % 4 == 0) {
			return;
		} else {
			int sx = (GameScreen.riderX - GameScreen.viewOriginX) >> 8;
			int sy = (GameScreen.landingY - GameScreen.viewOriginY) >> 8;
			int shadowFrame = 2;
			// Frames come in groups of three: 0 with landingGap 0, 1 for a gap up to 48, and 2 otherwise.
			// surfaceKind 2 and 3 move to the second and third group.
			if (GameScreen.landingY > 0) {
				if (GameScreen.landingGap == 0) {
					shadowFrame = 0;
				} else if (GameScreen.landingGap <= 48) {
					shadowFrame = 1;
				}
				
				if (GameScreen.riderMode == 128) {
					shadowFrame = 2;
				} else {
					GameScreen.updateSurfaceKind();
					if (GameScreen.laneChangeCode == 0) {
						if (GameScreen.surfaceKind == 2) {
							shadowFrame += 3;
						}
						
						if (GameScreen.surfaceKind == 3) {
							shadowFrame += 6;
						}
					}
				}
				
				if (GameScreen.riderMode == 1 && GameScreen.riderY > GameScreen.landingY) {
					sy = (GameScreen.riderY - GameScreen.viewOriginY >> 8) + 1;
					shadowFrame = 0;
				}
				GameScreen.shadowSprite.paintAt(shadowFrame, 0, sx, sy);
			}
			
			int camY = (GameScreen.riderY - GameScreen.viewOriginY >> 8);
			GameScreen.riderSprite.setAnimation(GameScreen.riderAnim);
			int riderFrame;
			
			if (GameScreen.riderAnimStep == -1) {
				riderFrame = GameScreen.riderHoldFrame;
			} else {
				riderFrame = GameScreen.riderSprite.frameAt(GameScreen.riderAnimStep);
				
				// animation ran out: loop it or hold the last frame
				if (riderFrame == -1) {
					if (GameScreen.flags[20]) {
						GameScreen.riderAnimStep = 0;
						riderFrame = 0;
					} else {
						GameScreen.flags[21] = true;
						riderFrame = GameScreen.riderSprite.frameAt(GameScreen.riderAnimStep - 1);
					}
				} else {
					GameScreen.riderAnimStep++;
				}
			}
			
			// shake sideways on alternate ticks
			if (GameScreen.flags[24]) {
				// (1 - tick % 2) << 1 moves even ticks 2 pixels right and leaves odd ticks in
				// place.
				sx += 1 - tick % 2 << 1;
			}
			GameScreen.riderSprite.paintAt(GameScreen.riderAnim, riderFrame, sx, camY);
			
			if (GameScreen.flashTimer >= 0) {
				int top = camY - 48;
				
				if (top < GameScreen.playfieldTop) {
					top = GameScreen.playfieldTop;
				}
				
				// The label appears only in the last nine ticks of the countdown and is kept below
				// playfieldTop.
				if (GameScreen.flashTimer < 9) {
					GameScreen.textColorIndex = 0;
					drawText(sx - 16, top, getString(240), false, true, false);
				}
				GameScreen.flashTimer--;
			}
			GameScreen.riderSprite.setFrame(GameScreen.riderAnim, riderFrame);
		}
	}

	/**
	 * Restores the given screen rectangle from hudBackdrop before it is redrawn.
	 */
	public static void restoreHudBackdrop(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(hudBackdrop, 0, 0, 0);
	}
	
	public static void drawHud() {
		addTrickPoints();
		
		if (trickNameHoldTicks >= 0) {
			// When the 13-tick countdown set by scoreRound runs out, shownTrickCount = 127 makes drawLastTrick
			// redraw.
			if (--trickNameHoldTicks == -1) {
				shownTrickCount = 127;
			}
		}
		
		// The score area is redrawn only when the value changed or an action is pending.
		if (messageBoxId != -1 || lastScoreShown != levelScore) {
			restoreHudBackdrop(7 * 9, 0, 60, 12);
			lastScoreShown = levelScore;
			textColorIndex = 2;
			drawNumber(123, 1, levelScore);
		}
		restoreHudBackdrop(73, 12, 50, 10);
		if (pendingTrickPoints > 0) {
			Sprite.graphics = graphics;
			hudDigitSprite.drawFrame(10, 0, 98, 12, false);
			textColorIndex = 0;
			drawNumber(123, 12, pendingTrickPoints);
		}
		lastTrickPointsShown = pendingTrickPoints;
		// combos
		int comboStart = comboState[0];
		
		// comboState[0] is the frame the combo started, or -1. The label is drawn once on that
		// frame and cleared after 128 frames. While airborne or in mode 128, the start keeps moving
		// forward so the label stays.
		if (comboStart != -1) {
			int elapsed = gameClock - comboStart;
			int holdLabel = (!airborne && riderMode != 128) ? 0 : 1;
			
			if (elapsed > 128 && holdLabel == 0) {
				comboState[0] = -1;
				restoreHudBackdrop(4, 2, 80, 10);
			} else if (elapsed == 0) {
				restoreHudBackdrop(4, 2, 80, 10);
				int comboCount = comboState[1] - 2 + 2;
				
				if (comboCount >= 2) {
					String label = "Combo x";
					
					textColorIndex = 0;
					
					int labelWidth = drawText(4, 2, label, true, false, false);
					drawText(4, 2, label, false, false, false);
					
					int digits = comboCount >= 10 ? 2 : 1;
					textColorIndex = 2;
					drawNumber(4 + labelWidth + 2 + 5 * digits, 0, comboCount);
				}
			} else if (holdLabel != 0) {
				comboState[0] = gameClock;
			}
		} else if (gameState == 3 && nextScreen == -1 && messageBoxId == -1) {
			if (hudMessageId == -1) {
				shownHudMessageId = -1;
				hudMessageId = 231;
			}
			
			// The status string is drawn only when hudMessageId changes; 231 is the default shown when
			// nothing else is set.
			if (hudMessageId != shownHudMessageId) {
				restoreHudBackdrop(4, 2, 80, 10);
				
				if (hudMessageId != -1) {
					textColorIndex = 0;
					drawText(4, 2, getString(hudMessageId), false, false, false);
				}
				shownHudMessageId = hudMessageId;
			}
		}
	}
	
	public static void resetRound() {
		clearTricks();
		pendingTrickPoints = 0;
		clearActiveTargets();
		activeAirAction = 0;
	}
	
	public static void scoreRound() {
		int i = 0;
		
		while (true) {
			if (i < 32) {
				byte trick;
				if ((trick = trickSequence[i]) == -1) {
					break;
				}
				
				if (trick >= 0 && trick <= 10) {
					stats[0]++;
				}
				
				if (trick == 11) {
					stats[4]++;
				}
				
				if (trick >= 13 && trick <= 18) {
					stats[1]++;
				}
				
				++i;
				continue;
			}
			break;
		}
		
		hudMessageId = 232;
		
		// Ranks the round total: under 50, 150, 500 and 1000 pick strings 236 to 233, and 1000 or
		// more keeps 232.
		if (pendingTrickPoints < 50) {
			hudMessageId = 236;
		} else if (pendingTrickPoints < 150) {
			hudMessageId = 235;
		} else if (pendingTrickPoints < 500) {
			hudMessageId = 234;
		} else if (pendingTrickPoints < 1000) {
			hudMessageId = 233;
		}
		
		levelScore += pendingTrickPoints;
		
		// The running total is capped at 65535.
		if (levelScore > 65535) {
			levelScore = 65535;
		}
		
		trickNameHoldTicks = -1;
		
		if (pendingTrickPoints > 0) {
			trickNameHoldTicks = 13;
		}
		
		clearTricks();
		pendingTrickPoints = 0;
		
		// Counts active sprites whose targetFlags entry has neither bit 0 nor bit 3 set.
		for (int j = 0; j < activeTargetCount; ++j) {
			if ((targetFlags[activeTargets[j]] & 9) == 0) {
				++stats[5];
			}
		}
		
		activeTargetCount = 0;
		activeAirAction = 0;
		bonusPoints = 0;
		lastBonus = 0;
	}
	
	public static void addTrickPoints() {
		int trickCount = 0;
		
		for (int i = 0; i < 32; i++) {
			if (trickSequence[i] != -1) {
				trickCount++;
			}
		}
		
		if (trickCount > 0) {
			byte lastTrick = trickSequence[trickCount - 1];
			
			if (lastTrick <= 12) {
				// shownTrickCount holds the trickSequence length last drawn by drawLastTrick. A low trick keeps scoring
				// only while that size differs, and 127 never equals a size of at most 32.
				if (shownTrickCount != trickCount) {
					lastTrickPoints = trickPointValues[lastTrick];
					// In fast mode, between 79872 and 330496 (312 to 1291 units), the factor is 10
					// instead of multiplier, except for trick 11.
					pendingTrickPoints += lastTrickPoints * ((lastTrick == 11 || !fastMode || riderX <= 79872 || riderX >= 330496) ? multiplier : (byte) 10);
				}
			} else if (lastTrick >= 13 && lastTrick < 19) {
				if (riderMode == 128) {
					if (screenTicks % 5 == 0) {
						vibrate((byte) 0);
					}
					
					if (framesInMode == 1 && trickCount >= 2 && trickSequence[trickCount - 2] >= 1 && trickSequence[trickCount - 2] < 11) {
						if (flags[25]) {
							pendingTrickPoints += trickPointValues[trickSequence[trickCount - 2]] * (multiplier - 1);
						} else {
							pendingTrickPoints += trickPointValues[trickSequence[trickCount - 2]] * 9;
						}
					}
					if (framesInMode > 1) {
						
						int add;
						byte value = trickPointValues[lastTrick];
						if (flags[25]) {
							add = value * multiplier;
						} else {
							add = value * 10;
						}
						
						pendingTrickPoints += add;
					}
				}
			} else {
				if (riderMode == 1024 || riderMode == 2048) {
					pendingTrickPoints += trickPointValues[lastTrick];
				}
			}
			
			if (lastTrick == 12 && riderAnimStep > 2) {
				pendingTrickPoints += 1 * multiplier;
			}
		}
		
		// Only increases of bonusPoints are credited. A decrease leaves lastBonus unchanged, so
		// the gap must be recovered before more is added.
		if (lastBonus != bonusPoints) {
			int diff = bonusPoints - lastBonus;
			
			if (diff > 0) {
				pendingTrickPoints += diff;
				lastBonus  = bonusPoints;
			}
		}
	}
	
	public static void clearTricks() {
		for (int i = 0; i < 32; i++) {
			trickSequence[i] = -1;
		}
		shownTrickCount = 127;
		flags[30] = false;
		
		// Requires actionStack to exist before the first clearTricks.
		while (!actionStack.empty()){
			actionStack.pop();
		}
	}
	
	public static void addTrick(int trick) {
		int countedTricks = 0;
		int slot;
		
		// trickSequence is filled from slot 0 and ends at the first -1. Tricks 0 and 11 do not count
		// toward the combo. With all 32 slots used, the trick is dropped.
		for (slot = 0; slot < 32 && trickSequence[slot] != -1; slot++) {
			if (trickSequence[slot] != 11 && trickSequence[slot] != 0) {
				countedTricks++;
			}
		}
		
		if (slot == 32) {
			return;
		}
		
		// The first trick of a new sequence clears trickSequence but keeps bonusPoints. lastBonus is
		// reset to 0 so addTrickPoints credits the whole bonus again.
		if (!flags[30]) {
			hudMessageId = -1;
			int keptBonus = 0;

			if (bonusPoints > 0) {
				keptBonus = bonusPoints;
			}
			pendingTrickPoints = 0;
			clearTricks();
			if (keptBonus != 0) {
				bonusPoints = keptBonus;
				lastBonus = 0;
			}
			trickNameHoldTicks = -1;
			flags[30] = true;
		}
		
		trickSequence[slot] = (byte)trick;
		
		if (countedTricks != 0 && trick != 11 && trick != 9 && trick != 10) {
			comboState[0] = gameClock;
			// Stores countedTricks + 1, and drawHud shows the combo only when this is at least 2.
			comboState[1] = 2 + countedTricks - 1;
			
			// comboBonus is indexed 1..3; four or more earlier counted tricks earn the same bonus as three.
			if (countedTricks > 3) {
				countedTricks = 3;
			}
			pendingTrickPoints += comboBonus[countedTricks];
			
			if (countedTricks == 1) {
				stats[3]++;
			}
		}
	}
	
	public static void drawLastTrick(int x, int y) {
		if (!flags[30] && shownTrickCount > 0 && trickNameHoldTicks <= 0) {
			restoreHudBackdrop(x, y, 80, 10);
			shownTrickCount = 0;
			return;
		}
		
		int trickCount = 0;
		
		for (int i = 0; i < 32; i++) {
			if (trickSequence[i] != -1) {
				trickCount++;
			}
		}
		
		if (trickCount > 0 && shownTrickCount != trickCount) {
			textColorIndex = 0;
			restoreHudBackdrop(x, y, 80, 10);
			drawText(x, y, getString(366 + trickSequence[trickCount - 1]), false, false, true);
		}
		shownTrickCount = (byte)trickCount;
	}
	
	public static void updateStumble() {
		if (stumbleStep == 0) {
			if (laneChangeCode == 0) {
				laneChangeCode = 0;
				
				// look for a free neighbouring slot
				for (byte i = 5; i > 0; i--) {
					int value = getLaneGroundY(i);
					int delta = riderLane - i;
					
					if (value != -1 && (delta == 1 || delta == -1)) {
						int step = 0;
						
						// Probes at 0, 12 and 24 units ahead (3072 steps). A neighbouring slot is
						// taken only if none of the three probes hits.
						while (step < 3 && !findHitEntity(riderX + step * 3072, value, laneCodes[i], false)) {
							step++;
						}
						
						if (step == 3) {
							laneChangeCode = i;
							break;
						}
					}
				}
				
				if (laneChangeCode == 0 && flags[19]) {
					setRiderMode(1);
					return;
				}
				
				int dir = -1;
				
				if (laneChangeCode > riderLane) {
					dir = 1;
				}
				laneChangeCode = 0;
				
				if (!flags[31]) {
					startLaneChange(dir, true);
				}
			} else {
				int dist = getLaneGroundY(laneChangeLane) - riderLaneGroundY;
				
				if (dist < 0) {
					dist = -dist;
				}
				int slot = laneChangeCode;
				setLaneChange(riderLaneCode);
				setRiderLane(slot);
				
				if (laneShiftY > 0) {
					laneShiftY = dist - laneShiftY;
				} else if (laneShiftY < 0) {
					laneShiftY += dist;
				}
				setLandingY(riderY, riderY);
			}
			flags[24] = true;
			startRiderAnim(15);
			stumbleStep++;
		} else if (flags[21]) {
			if (laneChangeCode == 0) {
				setRiderMode(32);
			}
		}
		updateGroundContact(false, true, false);
	}
	
	public static int getGroundY() {
		if (((riderMode & 192) != 0) && flags[25]) {
			findRailLane(riderX, riderY);
			int row;
			if ((row = railSurfaceY) != -1) {
				return row << 8;
			}
			return -1;
		} else {
			riderLaneGroundY = getLaneGroundY(riderLane);
			return riderLaneGroundY;
		}
	}
	
	/**
	 * A laneGroundYCache entry of -1 means not cached, and the value is computed from
	 * laneCodes[laneIndex], so laneIndex must be 0..5.
	 */
	public static int getLaneGroundY(int laneIndex) {
		int value = laneGroundYCache[laneIndex];
		
		if (value == -1) {
			return computeLaneGroundY(riderX, laneCodes[laneIndex]);
		}
		return value;
	}
	
	/**
	 * Positions are fixed point with 8 fraction bits: x = 15360 gives column 60, chunk entry 12,
	 * blockColumnMap entry 6 and sub-column 0. The result keeps the chunk's high byte and adds the
	 * block height as whole units.
	 */
	public static int computeLaneGroundY(int x, int laneCode) {
		int column = x >> 8;
		short chunk = laneGroundRows[laneIndexByCode[laneCode]][column / 5];
		paletteEntry = 0;
		
		if (chunk == 0) {
			return -1;
		}
		
		int blockIdx;
		if ((blockIdx = blockColumnMap[column / 10] & 255) == -1) {
			return -1;
		}
		
		// Only sub-columns 0..3 are read from surfaceProfiles, so the fifth column of each chunk reuses the
		// fourth.
		int sub = column % 5;
		
		if (sub == 4) {
			sub = 3;
		}
		
		int height = blockTopY[blockIdx] + surfaceProfiles[chunk & 15][sub];
		// Packs chunk bits 4..7 into bits 10..13, laneCode into bits 6 and up, and chunk bits 0..3 into
		// bits 0..3. The fields stay apart only while laneCode is below 16; the largest laneCodes
		// entry is 14.
		paletteEntry = (short)((chunk & 240) << 6 | laneCode << 6 | chunk & 15);
		return (chunk & '\uff00') + (height << 8);
	}
	
	public static void requestRiderMode(int mode) {
		flags[27] = false;
		
		if (mode == -1) {
			if (laneChangeCode != 0) {
				return;
			}
			
			// A request with -1 is ignored while a lane change is active, or while the rider is
			// under 5 units (10 in fast mode) above landingY outside mode 2. Otherwise it becomes
			// mode 8.
			if ((landingY - riderY) >> 8 < 5 * (fastMode ? 2 : 1) && riderMode != 2) {
				return;
			}
			
			requestRiderMode(8);
			
		} else {
			// Modes 4, 8 and 16 cannot be replaced by a new mode.
			if (riderMode == 8 || riderMode == 16 || riderMode == 4) {
				return;
			}
			
			setRiderMode(mode);
			
			if (mode != 4) {
				flags[27] = true;
			}
		}
	}
	
	public static void spawnLines(int baseX, int baseY, int velocityX, int velocityY, int spread, int maxDelay) {
		effectLineState[2] = baseX + effectLineState[7];
		effectLineState[3] = baseY;
		effectLineState[4] = velocityX;
		effectLineState[5] = velocityY;
		effectLineState[0] = 1;
		
		// The jitter is added to effectLineState[4] and [5] in place, so each line's offsets build on
		// the previous line's.
		for (int line = 0; line < 3; line++) {
			int shift = randomRange(0, maxDelay);
			for (int k = 0; k < 2; k++) {
				effectLineState[4 + k] += randomRange(-spread, spread);
				// k = 0 pairs baseX with velocityX and k = 1 pairs baseY with velocityY, so each line gets one
				// horizontal and one vertical actor.
				effectLineActors[line][k].set(effectLineState[2 + k], effectLineState[4 + k], k * 126 * 256, true);
				effectLineActors[line][k].startTime += shift;
			}
		}
	}
	
	public static void drawLines() {
		if (effectLineState[0] == 0) {
			return;
		}
		// Cleared first and set again only while some line is still below progress 128, so drawing
		// stops once every line has finished.
		effectLineState[0] = 0;
		graphics.setClip(doubledPlayfieldLeft / 2, playfieldTop, 128, 136);
		
		for (int i = 0; i < 3; i++) {
			Actor left = effectLineActors[i][0];
			Actor right = effectLineActors[i][1];
			
			if (left.origin != -1) {
				left.origin = riderX + effectLineState[7];
				right.origin = riderY;
				
				int sx = left.getPos() >> 8;
				int sy = right.getPos() >> 8;
				
				if (left.elapsed >= 128) {
					if (effectLineState[1] == 1) {			// looping
						left.startTime = gameClock;
						right.startTime = gameClock;
					} else {
						left.origin = -1;
					}
				} else {
					effectLineState[0] = 1;
					
					if (left.elapsed >= 0) {
						int px = sx - (viewOriginX >> 8);
						int py = sy - ((viewOriginY >> 8) - playfieldTop);
						int lenScale = 20;
						graphics.setColor(effectLineState[6]);
						// Each segment is velocity scaled by 20/65536, in screen space relative to
						// the camera and clip top.
						graphics.drawLine(px, py, px + (left.velocity * lenScale >> 16), py + (right.velocity * lenScale >> 16));
					}
				}
			}
		}
	}
		
	public static void updateSurfaceKind() {
		if (riderLaneSurfaceKind == 0 && surfaceKind == 0) {
			surfaceKind = 1;
			return;
		}
		
		// A drop over 2048 (8 units) on an active slot uses laneChangeSurfaceKind.
		int absDrop = (laneShiftY > 0) ? laneShiftY : -laneShiftY;
		
		if (laneChangeCode > 0 && absDrop > 2048) {
			surfaceKind = laneChangeSurfaceKind;
		} else {
			surfaceKind = riderLaneSurfaceKind;
		}
		
		if (objectSurfaceHeight >= 0) {
			surfaceKind = 2;
		} else if ((airborne || flags[25]) && surfaceKind == 4) {
			surfaceKind = 1;
		}
		flags[26] = (surfaceKind != 1 && surfaceKind != 4);
	}
	
	public static void endLaneChange(boolean toTargetLane, boolean snapRiderY) {
		laneShiftY = 0;
		
		if (toTargetLane) {
			setRiderLane(laneChangeCode);
		} else {
			setRiderLane(riderLaneCode);
		}
		setLaneChange(0);
		updateLaneGroundCache();
		
		if (snapRiderY) {
			riderY = getGroundY();
			setLandingY(riderY, riderY);
		}
	}
	
	public static final void updateAirborne() {
		// 94 covers mode bits 2, 4, 8, 16 and 64.
		airborne = (riderMode & 94) != 0;
	}
	
	public static void updateLaneChange() {
		if (laneChangeCode == 0) {
			return;
		}
		updateAirborne();
		
		if (airborne || objectSurfaceHeight != -1) {
			endLaneChange(true, false);
			return;
		}

		if (keyStates[2] <= 3 && keyStates[8] <= 3 && keyStates[12] <= 3 && keyStates[15] <= 3) {
			if (!locked) {
				// The shift keeps the sign, so the absolute value is taken afterwards. Drops of 8
				// units or less move landingY directly, and under 2 units end the lane change at once.
				int absDropUnits = laneShiftY >> 8;
				
				if (absDropUnits < 0) {
					absDropUnits = -absDropUnits;
				}
				
				// small drops snap straight to the target
				if (absDropUnits <= 8) {
					landingY -= laneShiftY;
					
					if (absDropUnits < 2) {
						endLaneChange(false, true);
						return;
					}
				}
			}
		}
		applySlope();
		
		if ((riderMode & 7168) == 0) {
			if (laneChangeLane > riderLane) {
				startRiderAnim(4);
			} else {
				startRiderAnim(3);
			}
			
			if (!fastMode && riderMotionX.velocity != 12544) {
				riderMotionX.set(riderX, 12544, riderMotionX.accel, false);
			}
		}
		int target = getLaneGroundY(laneChangeLane) - riderLaneGroundY;
		int targetReached;
		
		if (target > 0) {
			int maxDrop = getMaxClimb(surfaceKind, laneChangeSurfaceKind);
			
			if (fastMode) {
				maxDrop *= 2;
			}
			
			// maxDrop is in whole units and doubles in fast mode. A climb taller than that turns
			// into action 8 instead of a move.
			if (target >> 8 > maxDrop && riderMode != 4096) {
				requestRiderMode(8);
				endLaneChange(true, false);
				return;
			}
			// The drop advances 768 (3 units) per call toward target. When it reaches or passes
			// target, the overshoot is carried into the next slot if one becomes active.
			laneShiftY += 768;
			targetReached = (laneShiftY >= target) ? 1 : 0;
		} else {
			laneShiftY -= 768;
			targetReached = (laneShiftY <= target) ? 1 : 0;
		}
		
		if (targetReached != 0) {
			int saved = laneShiftY - target;
			endLaneChange(true, true);
			startLaneChange(getLaneChangeDirection(), false);
			
			if (laneChangeCode != 0) {
				laneShiftY = saved;
			} else {		
				int pos = getLaneGroundY(riderLane);
				setLandingY(pos, pos);
				riderMotionY.set(riderY, 0, 0, true);
			}
		}
	}
	
	public static void updateJumpPrime(int mode) {
		if (mode == 1) {
			if (jumpPrimeTime == -1) {
				return;
			}
			// flags[28] stays set for 256 frames after mode 2 is recorded.
			flags[28] = gameClock - jumpPrimeTime < 256;
		}

		if (mode == 2 && !airborne) {
			jumpPrimeTime = gameClock;
			actionStack.push(new Byte((byte)9));
			flags[28] = true;
		}
		
		if (mode == 3 && (riderMode & 546) == 0) {
			flags[28] = false;
		}
		if (!flags[28]) {
			jumpPrimeTime = -1;
		}
	}

	// records the current position and active sprite, then draws the black bars
	public static void updatePhoto() {
		if (photoStep == 1) {
			playSound(3);
			photoTarget = -1;
			if (photoCount < 8) {
				// Each record is five shorts: rider animation, riderLaneCode, whole-unit rider X and Y, and the
				// target index. Eight records need 40 entries.
				int idx = photoCount * 5;
				if (idx + 3 < photoRecords.length) {
					photoRecords[idx + 0] = (short)riderSprite.animation;
					photoRecords[idx + 1] = (short)riderLaneCode;
					photoRecords[idx + 2] = (short)(riderX >> 8);
					photoRecords[idx + 3] = (short)(riderY >> 8);
					byte target = 0;
					// With no active sprites, slot 0 is read instead of the last one.
					if (activeTargetCount >= 1) {
						target = activeTargets[activeTargetCount - 1];
					} else {
						target = activeTargets[0];
					}
					// store active sprite
					if (target != -1) {
						int k = 0;
						
						// The scan stops at k == target, so the index is stored only when target
						// is from 0 to targetCount - 1.
						while (k < targetCount && target != k) {
							k++;
						}
						
						if (k < targetCount) {
							photoTarget = target;
							photoRecords[idx + 4] = (short)(byte)k;
						}
					}
					
					photoCount++;
				}
			}
		}
		
		if (photoStep == 0) {
			flags[4] = false;
			
			graphics.setClip(
				doubledPlayfieldLeft / 2, 
				playfieldTop, 
				128, 
				136
			);
			graphics.setColor(0x000000);
			
			// Bars 22 pixels high cover the top from playfieldTop and the bottom from 138 to 160.
			graphics.fillRect(0, playfieldTop, 128, 22);
			graphics.fillRect(0, 160 - 22, 128, 22);
		}
		
		// Stages 0 to 5 each run for one call. Once the counter passes 5 it becomes -1, which the
		// increment below leaves alone, so the sequence stays stopped until activateTarget sets it
		// to 0 again.
		if (photoStep > 5) {
			photoStep = -1;
			wipeMode = 0;
		}
		
		if (photoStep != -1) {
			photoStep++;
		}
	}

	// fade in from black or out to black
	public static boolean updateFade(int mode) {
		if (mode == 1) {
			setScreen(1, 32);
			fadeStep = 1;
			fadingOut = true;
			wipeMode = 3;
		} else if (mode == 2) {
			fadeStep = 1;
			fadingOut = false;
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
			// Past step 4 the fade stops, the step is held at 4 and setScreen(8, 0) returns to play screen 3.
			if (fadeStep > 4) {
				wipeMode = 0;
				fadeStep = 4;
				setScreen(8, 0);
			}
			
			// 16320 >> 8 is 63.75 per step, so fadeStep 1 to 4 gives alpha 63, 127, 191, 255.
			// Fading in inverts this, and alpha 0 at step 4 ends it by returning false.
			int alpha = (16320 * fadeStep) >> 8;
			
			if (!fadingOut) {
				alpha = 255 - alpha;
			}
			
			if (alpha == 0 && !fadingOut) {
				return false;
			}
			
			fadeStep++;
		}
		
		return true;
	}

	public static void launchJump() {
		if (riderMode == 64 || riderMode == 2) {
			return;
		}

		if (riderMode == 128 && framesInMode <= 3) {
			return;
		}
		
		updateAirborne();
		
		if (riderMode == 256) {
			if (riderAnimStep >= riderSprite.getFrameCount() - 2 && bufferedKey == 0) {
				bufferedKey = 5;
				bufferedKeyMode = 32;
			}
			
			return;
		}

		if (!airborne || flags[27] == true) {
			if (riderMotionX.delta == 0) {
				return;
			}
			
			int limit = jumpVelocities[0];
			if (jumpVelocity >= limit) {
				jumpVelocity = limit;
			}
			
			if (objectSurfaceHeight > 0 || onRampRise || surfaceKind == 2) {
				// Ratio is the speed relative to 12544, scaled to 256 and capped at 255. For
				// example, velocity 6272 gives ratio 128, which squares and shifts to 64, so step
				// -5359 lowers jumpVelocity by 1340.
				int ratio = (riderMotionX.velocity << 8) / 12544;
				if (ratio > 255) {
					ratio = 255;
				}
				
				int step = -5359;
				if (fastMode || (objectSurfaceHeight <= 0 && !onRampRise)) {
					step = -9378;
				}
				
				jumpVelocity += (step * ((ratio * ratio) >> 8)) >> 8;
			} else if ((riderMode & 0x90) != 0 || flags[27]) {
				jumpVelocity = limit;
			}
			
			if (flags[28]) {
				addTrick(0);
			}
			
			takeoffMode = riderMode;
			
			setRiderMode(2);
			
			// The rider leaves at a forward speed of at least 12544.
			if (riderMotionX.velocity < 12544) {
				riderMotionX.set(riderX, 12544, riderMotionX.accel, false);
			}
			// The vertical motion starts with the jump velocity.
			riderMotionY.set(riderY, jumpVelocity, 63 * 512, true);
			
			laneSwitchUsed = 0;
			takeoffLandingY = landingY;
			return;
		}
	}

	public static void updateJumpAction() {
		if (framesInMode == 0) {
			playSound(0);
		}
		
		int opt = 2;
		if (flags[28]) {
			riderHitBoxDy = 0;
		} else {
			riderHitBoxDy = -10;
		}
		
		// With non-negative vertical velocity rider mode 4 is requested and no animation is set.
		if (riderMotionY.velocity >= 0) {
			requestRiderMode(4);
			riderHitBoxDy = -10;
			return;
		}
		
		int jumpAnim = 8;
		
		if (flags[28]) {
			jumpAnim = 11;
		}
		
		if (activeAirAction == 0) {
			
			int stillFrame;
			if (canPerform(1)) {
				riderHitBoxDy = -10;
				stillFrame = 5;
			} else {
				if (riderMotionY.delta == jumpVelocities[0]) {
					opt = 0;
				}
				
				if (framesInMode <= opt) {
					stillFrame = 3;
				} else {
					stillFrame = 4;
				}
			}
			
			setRiderAnim(jumpAnim, false, false, true, stillFrame);
		}
	}

	public static void startJump() {
		if (riderMotionX.delta == 0) {
			return;
		}
		
		updateJumpPrime(1);
		setRiderMode(512);
	}

	public static void applySlope() {
		int slope;
		
		// The entityTypeSlopes table is used only with flag 25, mode bit 0x80 and railObjectType from 1 to
		// entityTypeSlopes.length - 1. Otherwise the slope comes from surfaceKind.
		if (!flags[25] || (riderMode & 0x80) == 0 || railObjectType <= 0 || railObjectType >= entityTypeSlopes.length) {
			if (surfaceKind == 5) {
				slope = 2142;
			} else if (surfaceKind == 4) {
				slope = -4 * 672;
			} else if (surfaceKind == 6) {
				slope = -252;
			} else if (fastMode && surfaceKind == 3) {
				slope = 17 * 504;
				if (riderMode == 8192) {
					setRiderMode(32);
				}
			} else {
				slope = 0;
			}
		} else {
			slope = entityTypeSlopes[railObjectType];
		}
		
		riderMotionX.set(riderX, riderMotionX.velocity, slope, false);
	}

	public static void updateCrash() {
		viewShaking = false;
		flags[24] = false;
		if (respawnX == -1) {
			flags[34] = false;
			short col = (short)(riderX >> 8);
			
			for (int i = 0; i < respawnRangeCount; i++) {
				short[] range = respawnRanges[i];
				// Positions carry 8 fractional bits. The whole-unit column is matched against each
				// range, and the chosen range's target is shifted back up.
				if (range[0] <= col && col <= range[1]) {
					respawnX = range[2] << 8;
					break;
				}
			}
			
			if (laneChangeCode != 0) {
				endLaneChange(true, false);
			}
			
			// When no range matched, the first range is used if the column lies left of it,
			// otherwise the last one. This needs respawnRangeCount of at least 1.
			if (respawnX == -1) {
				short[] edge;
				if (col < respawnRanges[0][0]) {
					edge = respawnRanges[0];
				} else {
					edge = respawnRanges[respawnRangeCount - 1];
				}
				respawnX = edge[2] << 8;
			}
			
			respawnStartTime = gameClock;
			respawnStep = 0;
			respawnY = computeLaneGroundY(respawnX, 6);
			if (riderMotionX.velocity == 0 && !airborne) {
				startRiderAnim(15);
				return;
			}
			
			startRiderAnim(16);
			return;
		}
		
		int elapsed = gameClock - respawnStartTime;

		// A negative gap, as when gameClock has wrapped, is treated as 256 so the section change
		// goes ahead instead of waiting.
		if (elapsed < 0) {
			elapsed = 256;
		}
		
		if (elapsed < 256) {
			updateLaneGroundCache();
			int startPos = getGroundY();
			if (startPos == -1) {
				riderMotionX.set(riderX, 0, 0, false);
			}
			setLandingY(startPos, riderX);
			
			if (riderAnim != 15 && riderMotionX.delta > 0) {
				riderX += 1024;
			}
			
			if (landingY != -1 && riderY < landingY) {
				// Drops 24 whole units per call toward landingY and never overshoots it.
				riderY += 24 * 256;
				if (riderY > landingY) {
					riderY = landingY;
				}
			} else if (riderAnimStep >= 5 && flags[33] && riderMotionX.delta > 0) {
				if (riderAnim != 15 && riderAnimStep <= 9) {
					viewShaking = true;
					shakeY = 3;
				}
				
				if (riderAnimStep == 5) {					
					effectLineState[1] = 0;
					effectLineState[6] = 0xff0000;
					effectLineState[7] = 144 * 64;
					
					spawnLines(riderX, riderY, 280 * 64, 480 * -64, 180 * 64, 16);
				}
			}
			
			flags[24] = riderAnim == 15 && riderAnimStep <= 2;
		} else if (respawnStep == 0) {
			if (respawnX > riderX) {
				nextScreen = 10;
				flyOverParams[0] = riderX;
				flyOverParams[1] = respawnX;
				flyOverParams[2] = -1;
				flyOverParams[3] = 0;
				flyOverParams[4] = 2;
				hudRedrawNeeded = true;
			} else {
				updateFade(1);
			}
			
			respawnStep = 1;
			effectLineState[0] = 0;
		} else {
			if (respawnStep == 1) {
				setRiderLane(6);
				startRiderAnim(0);
				drawnCellY = -1;
				drawnCellX = -1;
				int dir = respawnX > riderX ? 1 : 0;			
				
				// move to central point of next section
				riderX = respawnX;
				riderY = respawnY;
				landingY = respawnY;
				riderMotionX.set(respawnX, 0, 0, false);
				riderMotionY.set(respawnY, 0, 0, true);
				
				respawnX = -1;
				objectSurfaceHeight = -1;
				setLaneChange(0);
				laneShiftY = 0;
				railProbeX = -1;
				flags[29] = false;
				visibleListLeft = -1;
				firstVisibleEntity = -1;
				firstVisibleEntry = -1;
				
				updateActions();
				setRiderMode(32);
				updateLaneGroundCache();
				
				if (dir == 0) {
					updateCamera(true, true);
				}
				
				respawnGraceTimer = 30;
			}
		}
	}

	public static void updateLanding() {
		if (framesInMode == 2) {
			scoreRound();
		}
		
		jumpVelocity = 0;
		
		if (laneChangeCode != 0) {
			updateLaneChange();
		}
		
		updateGroundContact(false, true, true);
		
		if (riderMode == 1) {
			return;
		}
		
		if (pendingRiderAnim != -1 && riderAnim != pendingRiderAnim) {
			startRiderAnim(pendingRiderAnim);
		}
		
		// pendingRiderAnim is a one-shot pending animation, cleared whether or not it was applied.
		pendingRiderAnim = -1;
		
		if (flags[21]) {
			if (flags[32] && !fastMode && riderMotionX.velocity != 12544) {
				riderMotionX.set(riderX, 12544, 0, false);
			}
			
			flags[32] = false;
			setRiderMode(32);
		}
	}
	
	public static void handleInput(int moveMode) {
		if (flags[26] == true) {
			return;
		}
		
		if (riderMotionX.velocity == 0) {
			return;
		}
		
		int trickAnim = 30;
		if (moveMode == 0x800) {
			trickAnim = 29;
		}
		
		if (moveMode == riderMode) {
			
			// a second press within two ticks counts as a double press
			long diff = (screenTicks - lastMoveKeyTick);
			// lastMoveKeyTick of -1 means no earlier press. The gap is cast to int, so a negative gap
			// (a reset timer) or one over two ticks restarts the window rather than counting as a
			// double press.
			if ((lastMoveKeyTick == -1) || (((int)diff) < 0) || (((int)diff) > 2)) {
				lastMoveKeyTick = screenTicks;
				return;
			}
			
			if (moveMode == 0x400) {
				setRiderMode(1);
				resetRound();
			} else if (moveMode == 0x800) {
				startSpeedChange(-1);
				scoreRound();
			}
			
			resetRound();
			lastMoveKeyTick = -1;
			return;
		}
		
		if (laneChangeCode != 0) {
			return;
		}
		
		int pressed = 0;
		
		// Only modes with a bit of 0x2120 set, outside riderAnim 15, start a move. Mode 4 instead buffers
		// key 3 for moveMode 1024 and key 4 for other moves.
		if ((riderMode & 0x2120) != 0) {
			if (riderAnim != 15) {
				pressed = 1;
			}
		} else {
			if (riderMode == 0x04 && bufferedKey == 0) {
				if (moveMode == 1024) {
					bufferedKey = 3;
				} else {
					bufferedKey = 4;
				}
				
				bufferedKeyMode = 1 << 8;
			}
		}
		
		if (pressed == 0) {
			return;
		}
		
		activeAirAction = 0;
		lastMoveKeyTick = screenTicks;
		
		// set rider mode (horizontal move)
		setRiderMode(moveMode);
		
		if (!fastMode && riderMotionX.velocity != 12544) {
			riderMotionX.set(riderX, 12544, riderMotionX.accel, false);
		}
		
		// set rider animation
		setRiderAnim(trickAnim, true, true, false, 0);
		
		if (moveMode == 0x400) {
			addTrick(20);
		} else {
			spawnYellowLines(0);
			addTrick(19);
		}
		
		jumpVelocity = jumpVelocities[0];
	}	

	// update player/game state
	public static void updateGroundContact(boolean setRideFrame, boolean snapToGround, boolean withSlope) {
		updateAirborne();
		
		if (laneChangeCode == 0) {
			updateSurfaceKind();
			if (withSlope) {
				applySlope();
			}
			
			if (setRideFrame) {
				int rideAnim = 0;
				int rideFrame = 0;
				
				if (riderMode == 512) {
					if (flags[28]) {
						rideAnim = 11;
					} else {
						rideAnim = 8;
					}
					if (framesInMode >= 5) {
						rideFrame = 2;
					}
				}
				
				if (surfaceKind == 2 || surfaceKind == 3) {
					if (flags[28]) {
						rideAnim = 8;
					}
					
					rideAnim += surfaceKind - 1;
					rideFrame = 0;
				}
				
				if (rideAnim >= 0) {
					setRiderAnim(rideAnim, false, false, false, rideFrame);
				}
			}
		}
		
		if (snapToGround) {
			flags[25] = false;
			
			// Crashes back to prevRiderX when landingY is -1, or when landingGap is over 8 units
			// unless surfaceKind is 4.
			if (landingY == -1 || (landingGap > 8 && surfaceKind != 4)) {
				setRiderMode(1);
				// Rounds the checkpoint down to a multiple of 10, so 1234 becomes 1230.
				riderMotionX.set(prevRiderX / 10 * 10, 0, 0, false);	
				riderX = riderMotionX.getPos();
				setLandingY(riderY, riderY);
				return;
			}
			
			riderY = landingY;
			setLandingY(riderY, landingY);
			
		    if ((riderMode & 0x11c) == 0) {
				flags[33] = false;
			}
		    
			if (riderMotionX.velocity > 12544 && !fastMode) {
				riderMotionX.set(riderX, 12544, riderMotionX.accel, false);
			}
			
			riderMotionY.set(riderY, 0, 0, true);
			if (surfaceKind == 4 && flags[19] == true && riderMode != 1) {
				surfaceKind = 1;
				setRiderMode(1);
			}
			
			if (surfaceKind == 5) {
				surfaceKind = 1;
				// The stat drops once. Further drops wait until more than 65 ticks have passed and
				// penaltyBumpTime returns to -1.
				if (penaltyBumpTime == -1) {
					stats[6]--;
					flashTimer = 9;
					penaltyBumpTime = screenTicks;
				} else if (((int)(screenTicks - penaltyBumpTime)) > 65) {
					penaltyBumpTime = -1;
				}
			} else {
				penaltyBumpTime = -1;
			}
		}
	}

	// slides the message in from the top and draws it centered
	public static void drawMessage() {
		String msg = getString(394);
		
		int goalsMet = !levelGoalsMet(requiredBonusCount, requiredScores[gameSettings[3]]) && !flags[16] ? 0 : 1;
		if (goalsMet != 0) {
			msg = getString(393);
		}
		
		int y = playfieldTop + 45;
		if (screenTicks < 6) {
			int t = (int) ((screenTicks << 8) / 5);
			
			// At screenTicks 0 to 5, t runs 0 to 256 and the weight (t>>4)^2 runs 0 to 256.
			// screenTicks 2 gives t 102 and weight 36, so the slide eases in.
			y = lerp(playfieldTop, y, ((t >> 4) * (t >> 4))); // t^2
		}
		
		// The cue plays only on the first tick of the message.
		if (screenTicks == 0) {
			if (goalsMet != 0) {
				playSound(11);
			} else {
				playSound(10);
			}
		}
		
		graphics.setClip(
			doubledPlayfieldLeft / 2, 
			playfieldTop, 
			128, 
			136
		);
		
		textColorIndex = 0;
		
		drawCenteredText(64, y, msg, false);
	}

	public static boolean levelGoalsMet(int requiredTargets, int requiredScore) {
		return bonusCount >= requiredTargets && levelScore >= requiredScore && blockedFlag == 0;
	}

	public static void checkGoal() {
		if (riderMode == 1) {
			return;
		}
		
		// goal lies 195 whole units before mapWidth, and the zone starts 10 units earlier.
		int goal = mapWidth - 195 * 256; // map bound
		
		if (riderX >= goal - 10 * 256) {
			flags[34] = true;
			// Inside the zone but short of goal and still moving, the rider keeps going.
			if (riderX < goal && riderMotionX.velocity != 0) {
				return;
			}
			
			
			if (finishStage == 0) {
				updateAirborne();
				if (!airborne && riderMode != 65536) {
					scoreRound();
					setRiderMode(65536);
					saveProgress(false);
					
					if (levelPassed != 0) {
						playSound(5);
					}
				} else {
					riderMotionX.set(riderX, 0, 0, false);
				}
				
				return;
			}
			
			if (finishStage == 3) {
				// Waits 30 ticks, then restarts the timer for stage 4.
				if (screenTicks > 29) {
					finishStage = 4;
					screenTicks = 0;
				}
				return;
			}
			
			if (finishStage != 4) {
				return;
			}
			
			riderMotionX.set(riderX, 0, 0, false);
			riderMotionY.set(riderY, 0, 0, true);
			
			
			saveProgress(true);
			
			return;
		}
		
		// Leaving the zone rearms the goal sequence.
		finishStage = 0;
	}
	
	public static void setActionFlags(int index, int flag, int actionAnim) {
		actionFlags[index] = (byte)flag;
		actionAnimations[index] = (byte)actionAnim;
	}

	public static boolean canPerform(int actionId) {
		if (actionId <= 0 || (actionId == 9 && riderMode != 2)) {
			return false;
		}
		
		if (riderMode == 4) {
			return true;
		}
		
		byte minHeight = 0;
		
		int launchVelocity = riderMotionY.delta;
		if (launchVelocity != jumpVelocities[0]) {
			if (launchVelocity == jumpVelocities[1]) {
				minHeight = 1;
			} else if (launchVelocity <= jumpVelocities[2]) {
				minHeight = 2;
			}
		}
		
		// Actions with flag 0x20 remap the minHeight through trickMinHeights.
		if ((actionFlags[actionId] & 0x20) != 0) {
			minHeight = trickMinHeights[minHeight];
		}
		// While velocity is negative, riderY must be at least minHeight whole units above the takeoff
		// y (riderMotionY.origin) for the action to be allowed.
		if (((riderMotionY.origin - riderY) >> 8) < minHeight && riderMotionY.velocity < 0) {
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

	// takes the next queued action and adds its trick
	public static void popAction() {
		int trick = -1;

		activeAirAction = peekAction();
		if (activeAirAction == 0) {
			return;
		}

		actionStack.pop();
		if (activeAirAction == 3) {
			int repeats = 0;
			// Consecutive 3 entries collapse into one. repeats is capped at 1, giving trick 1 or
			// 2 and air action 3 or 4.
			while (peekAction() == 3) {
				repeats++;
				actionStack.pop();
			}

			if (repeats == 0) {
				byte lastTrick = -1;
				int k;
				// trickSequence ends at the first -1 or after 32 entries.
				for (k = 0; k < 32 && trickSequence[k] != -1; k++) {
					lastTrick = trickSequence[k];
				}

				// A lone 3 after a trickSequence ending in 1 during riderAnim 31 turns that trick into 2 and
				// moves to riderAnim 32 without adding a trick. k is at least 1 here because lastTrick was
				// read from trickSequence.
				if (lastTrick == 1 && riderAnim == 31) {
					riderAnim = 32;

					trickSequence[k - 1] = 2;

					pendingTrickPoints -= trickPointValues[1];
					shownTrickCount = -1;
					return;
				}
			}

			if (repeats > 1) {
				repeats = 1;
			}
			trick = 1 + repeats;
			activeAirAction = (byte)(3 + repeats);
		}
		if (activeAirAction == 6) {
			trick = 8;
		}
		if (activeAirAction == 7) {
			trick = 9;
		}
		if (activeAirAction == 8) {
			trick = 10;
		}

		if (activeAirAction == 5) {
			trick = 12;
		}

		if (activeAirAction == 10) {
			trick = 5;
		}

		if (activeAirAction == 12) {
			trick = 7;
		}

		if (activeAirAction == 11) {
			trick = 6;
		}

		if (trick != -1) {
			addTrick(trick);
		}

		actionStartTime = gameClock;
		cancelTarget = -1;
	}

	// queues an action; returns false when it is not allowed now
	public static boolean pushAction(byte action, int actionKeyIndex) {
		if ((riderMode & 6) != 0) {
			// framesToLanding 0 to 2 with negative vertical velocity rejects the action and leaves animation 15 pending for
			// updateLanding.
			if (framesToLanding != -1 && framesToLanding <= 2 && riderMotionY.velocity < 0) {
				pendingRiderAnim = 15;
				return false;
			}

			// Action 7 is accepted only in riderAnim 38 and 39, once the rider animation has played
			// through. In riderAnim 39 it becomes action 8, unless air action 8 is already active.
			if (action == 7) {
				if (riderAnim == 38) {
					if (riderAnimStep < riderSprite.getFrameCount()) {
						return false;
					}
					activeAirAction = 0;
				} else if (riderAnim == 39) {
					if (riderAnimStep < riderSprite.getFrameCount()) {
						return false;
					}
					if (activeAirAction == 8) {
						return false;
					}
					activeAirAction = 0;
					riderAnimStep = 0;
					action = 8;
				} else {
					return false;
				}
			}

			// Only one action 5 may be queued, and none after a trickSequence ending in 12.
			if (action == 5) {
				for (int i = 0; i < actionStack.size(); i++) {
					if (((Byte)actionStack.elementAt(i)).byteValue() == 5) {
						return false;
					}
				}

				int j;
				for (j = 0; j < 32 && trickSequence[j] != -1; j++) {
				}

				if (j > 0 && trickSequence[j - 1] == 12) {
					return false;
				}
			}

			// Inserting at index 0 while peek and pop take the end of the Stack makes the queue
			// first-in first-out, so the oldest queued action is served first.
			actionStack.insertElementAt(new Byte(action), 0);

			// Overwritten on every accepted push, and kept only when the action's flag 8 is set.
			actionKey = -1;

			if ((actionFlags[action] & 8) != 0) {
				actionKey = actionKeyIndex;
			}

			return true;
		}

		return false;
	}

    public static void updateActions() {
        updateJumpPrime(3);
        if (airborne) {
            if ((activeAirAction == 0 || activeAirAction == 3 && peekAction() == 3) && canPerform(peekAction())) {
                popAction();
            }
            // Air action 9 is reset to 0 with no mode change this frame.
            if (activeAirAction == 9) {
                activeAirAction = 0;
            } else if (activeAirAction != 0) {
                byte actionBits = actionFlags[activeAirAction];
                boolean finished = flags[21];
                byte nextAnim = -1;
                // Flag bit 8 tracks how long the action key is held; bit 4 is checked afterwards,
                // so its animation from actionAnimations wins.
                if ((actionBits & 8) != 0) {
                    // time the action key has been held, or -1 when released
                    if (actionKey != -1 && (keyStates[actionKey] == 1 || keyStates[actionKey] == 2)) {
                        actionHoldTime = gameClock - actionStartTime;
                    } else {
                        actionHoldTime = -1;
                    }
                    if (activeAirAction == 5) {
                        if (riderAnim != 36) {
                            nextAnim = 35;
                        }
                        if (actionHoldTime == -1) {
                            if (riderAnim == 36 && finished) {
                                // A finished animation 36 is held.
                            } else if (finished || riderAnimStep >= 4) {
                                nextAnim = 36;
                            }
                        }
                    }
                }
                if ((actionBits & 4) != 0) {
                    nextAnim = actionAnimations[activeAirAction];
                }
                if (nextAnim != -1) {
                    startRiderAnim(nextAnim);
                }
            }
        } else if (jumpPrimeTime == -1) {
            // When idle with nothing queued, all pending actions are discarded.
            while (!actionStack.empty()) {
                actionStack.pop();
            }
        }
        // A finished action clears activeAirAction, held time and cancel target unless riderAnim is 35.
        if (riderAnim != 35 && flags[21]) {
            activeAirAction = 0;
            actionHoldTime = -1;
            cancelTarget = -1;
        }
    }

    public static int probeTile(int x, int y) {
        paletteEntry = 0;
        // Positions are fixed point with 8 fractional bits, so >> 8 gives whole units and << 8
        // converts back; 256 is one unit.
        int dx = x >> 8;
        int dy = y >> 8;

        setRegion(dx);

        if (dy >= blockTopY[regionBlockIndex]) {
            int cellId = lookupTile(dx, dy, 4);
            int bucket = cellId & 0xFF;

            // quadrant inside the 10x10 cell
            int group = dx % 10 / 5 + dy % 10 / 5 * 2;
            // Each bucket has four palette entries, one per quadrant; for example, bucket 3,
            // quadrant 2 gives index 14.
            int index = bucket * 4 + group;

            paletteEntry = paletteData[index];
        }

        // A zero palette entry, or a row above blockTopY[regionBlockIndex], reports -1.
        if (paletteEntry != 0) {
            return extractPacked(3);
        } else {
            return -1;
        }
    }

    public static int getMaxClimb(int currentKind, int targetKind) {
        int range = 10;
        // The range widens to 15 only when both kinds are equal and are 2 or 3.
        if (currentKind == targetKind && (currentKind == 2 || currentKind == 3)) {
            range = 15;
        }

        return range;
    }

    public static void startLaneChange(int step, boolean lockInput) {
        if (step != 0 && laneChangeCode == 0 && riderMode != 64 && riderMode != 512) {
            locked = lockInput;
            boolean allowed;
            byte targetLane;
            int targetLaneGroundY;
            setLaneChange(0);
            // The targetLane stays within 1..5; at either end it equals riderLane and the method
            // returns, but locked and the cleared active slot have already been applied.
            targetLane = (byte) clamp(riderLane + step, 1, 5);
            if (targetLane == riderLane) {
                return;
            }

            targetLaneGroundY = getLaneGroundY(targetLane);
            allowed = false;
            updateAirborne();
            if (riderMode == 128) {
                if (framesInMode <= 2) {
                    return;
                }

                allowed = true;
                launchJump();
                laneSwitchUsed = 1;
                addTrick(11);
            } else if (airborne && actionStack.empty()) {
                if (laneSwitchUsed == 0) {
                    ++laneSwitchUsed;
                    if (framesToLanding == -1 || framesToLanding > 1) {
                        int playerY = getRiderTopY();
                        if (playerY > riderY) {
                            playerY = riderY;
                        }

                        if (riderMode != 8 && riderMode != 4) {
                            allowed = true;
                        } else if (playerY < targetLaneGroundY) {
                            allowed = true;
                        }

                        if (allowed) {
                            addTrick(11);
                        }
                    }
                }
            } else {
                if (objectSurfaceHeight != -1) {
                    allowed = true;
                    laneSwitchUsed = 1;
                } else {
                    // The mask 15392 is 32 + 1024 + 2048 + 4096 + 8192, so a lane change starts only
                    // from one of those modes.
                    if ((riderMode & 15392) == 0) {
                        return;
                    }

                    if (flags[35] && step == -1) {
                        allowed = false;
                    } else {
                        allowed = true;
                        if (step == -1) {
                            int tileKind = probeTile(riderX, targetLaneGroundY);
                            // Subtraction binds tighter than >>, so this compares the whole-unit
                            // distance against the limit of 10, or 15 when both kinds are 2 or 3.
                            allowed = (riderLaneGroundY - targetLaneGroundY >> 8) <= getMaxClimb(surfaceKind, tileKind);
                            // 5120 is 20 units ahead of the rider.
                            int reach = computeLaneGroundY(riderX + 5120, laneCodes[targetLane]);
                            if ((riderY - reach >> 8) > getMaxClimb(surfaceKind, tileKind)) {
                                allowed = false;
                            }
                        }

                        if (allowed) {
                            // flags[36] is raised only for the downward probe and cleared right
                            // after findHitEntity.
                            if (step == -1) {
                                flags[36] = true;
                            }

                            allowed = !findHitEntity(riderX, targetLaneGroundY, laneCodes[targetLane], false);
                            flags[36] = false;
                        }

                        if (riderMode == 8192) {
                            setRiderMode(32);
                        }
                    }
                }
            }

            if (allowed) {
                if (targetLane != riderLane) {
                    setLaneChange(laneCodes[targetLane]);
                }

                if (objectSurfaceHeight != -1 && !airborne) {
                    endLaneChange(true, false);
                    requestRiderMode(8);
                    startRiderAnim(12);
                }
            } else if (!airborne) {
                flags[31] = true;
                setRiderMode(4096);
            }
        }

    }

    public static void pickGrindTrick() {
        if (selectedGrind > -1) {
            return;
        }

        for (int i = 0; i < grindKeys.length; ++i) {
            byte grindKey = grindKeys[i];
            if (grindKey != -1) {
                // Grind trick 2 is also triggered by key 9; an existing selectedGrind is kept.
                if (keyStates[grindKey] == 1 || keyStates[grindKey] == 3 || grindKey == 2 && (keyStates[9] == 1 || keyStates[9] == 3)) {
                    selectedGrind = i;
                    return;
                }
            }
        }

    }

    public static boolean canStartGrind() {
        // The mask 200 excludes modes 8, 64 and 128.
        if (airborne && (riderMode & 200) == 0) {
            if (riderMode == 2 && framesInMode <= 2) {
                return false;
            }

            if (activeAirAction == 0) {
                return true;
            }

            if (riderAnimStep >= riderSprite.getFrameCount() - 1) {
                return true;
            }

            // When no key is buffered, the first refusal buffers key 5 and reports false; only the
            // airborne branch can return true.
            if (bufferedKey == 0) {
                bufferedKey = 5;
                bufferedKeyMode = 4;
                return false;
            }
        } else {
            if (riderMode == 512) {
                if (bufferedKey == 0) {
                    bufferedKey = 5;
                    bufferedKeyMode = 2;
                    return false;
                }

                return false;
            }
        }

        return false;
    }

    public static int getRiderTopY() {
        riderSprite.updateBounds();
        return riderY + (riderSprite.top << 8);
    }

    public static boolean tryStartGrind() {
        boolean found = false;
        flags[25] = false;
        getRiderTopY();

        int probeX = -1;
        int hitX = -1;
        int hitY = -1;
        // Up to four probes are made, at 0, 10, 20 and 30 units ahead, stopping at the first hit.
        for (int step = 0; step <= 3 && !found; ++step) {
            probeX = riderX + (step * 10 << 8);

            if (riderLaneCode == 8) {
                int value = computeLaneGroundY(probeX, 5);
                if (value != -1) {
                    found = true;
                    railLaneCode = 5;
                    hitX = probeX;
                    hitY = value;
                }
            }
            if (!found) {
                railLaneCode = findRailLane(probeX, -1);
                found = railLaneCode != -1;
                flags[25] = found;
                hitX = probeX;
                hitY = railSurfaceY << 8;
            }

        }

        if (found) {
            pickGrindTrick();
            byte launchNow = 0;
            int playerRow = getRiderTopY();
            playerRow = playerRow >> 8;
            // The player must lie within 8 units above to 12 units below the hit row to launch at
            // once; below that window the attempt is dropped.
            int low = (hitY >> 8) - 8;
            int high = (hitY >> 8) + 12;
            if (riderX >= hitX) {
                if (playerRow >= low && playerRow <= high) {
                    launchNow = 1;
                } else if (playerRow > high) {
                    laneCodeBeforeRail = -1;
                    railLaneCode = -1;
                    return false;
                }
            }

            onRampRise = false;
            // laneCodeBeforeRail saves the current riderLaneCode before setRiderLane(railLaneCode) overwrites it;
            // endGrind later restores this slot through setRiderLane(laneCodeBeforeRail), so this
            // assignment must come first.
            if (riderLaneCode != 5) {
                laneCodeBeforeRail = riderLaneCode;
            } else {
                laneCodeBeforeRail = 8;
            }

            setRiderLane(railLaneCode);
            railProbeX = probeX >> 8;
            flags[29] = true;
            setRiderMode(64);
            if (launchNow != 0) {
                startGrind();
            }
            return true;
        } else {
            laneCodeBeforeRail = -1;
            railLaneCode = -1;
            return false;
        }
    }

    public static void startGrind() {
        activeAirAction = 0;
        // Without a chosen grind trick, the first grind entry is used.
        if (selectedGrind <= -1) {
            selectedGrind = 0;
        }

        setRiderMode(128);
        playSound(2);
        addTrick(grindTricks[selectedGrind]);
    }

    public static void updateGrindApproach() {
        pickGrindTrick();
        int target = landingY;
        int playerY = getRiderTopY();
        // The accepted window runs from 8 units above the target to 12 units below it; 2048 and
        // 3072 are 8 and 12 units.
        int upper = target + 3072;
        int lower = target - 2048;
        boolean passed = false;
        // laneCodeBeforeRail must be a valid laneIndexByCode index (0..15) here, because this is read before
        // target is checked.
        int slotDistance = getLaneGroundY(laneIndexByCode[laneCodeBeforeRail]) - playerY >> 8;
        if (target == -1) {
            if (riderX >> 8 >= railProbeX) {
                passed = true;
            }
        } else if (playerY > upper) {
            passed = true;
        }

        if (passed) {
            endGrind();
            requestRiderMode(4);
        } else if (target != -1 && playerY <= upper && playerY >= lower) {
            startGrind();
        } else if (target != -1) {
            int distance = target - playerY >> 8;
            // Speed is scaled to whole units per frame; for example, 12544 * 18 >> 16 = 3.
            int perFrame = riderMotionY.velocity * 18 >> 16;
            int row = selectedGrind;
            if (row <= -1) {
                row = 0;
            }

            // switch animation when the target is at most two steps away
            if (row != -1 && row < grindHasLeadIn.length && grindHasLeadIn[row] && perFrame >= 0 && distance / (perFrame < 8 ? 8 : perFrame) <= 2) {
                int mode = grindAnims[row] + 0;
                if (riderAnim != mode) {
                    startRiderAnim(mode);
                }
            }
        }

    }

    public static void spawnYellowLines(int loopLines) {
        if (effectLineState[0] == 0) {
            effectLineState[1] = loopLines;
            effectLineState[6] = 16776960;
            effectLineState[7] = -2048;
            if (riderSprite.animation == 24) {
                effectLineState[7] *= -1;
            }

            spawnLines(riderX, riderY, -14080, -19200, 5120, 32);
        }

    }

    public static void updateGrind() {
        flags[32] = true;
        // 3968 is 15.5 units; at or below it, action 16 is requested instead of snapping.
        if (landingY >= 0 && riderMotionX.velocity > 3968) {
            riderY = landingY;
            riderMotionY.set(riderY, 0, 0, true);
            if (selectedGrind >= 0) {
                int mode = grindAnims[selectedGrind];
                if (grindHasLeadIn[selectedGrind]) {
                    ++mode;
                }

                setRiderAnim(mode, true, true, false, 0);
            }

            updateGroundContact(false, false, true);
            if (effectLineState[0] == 0) {
                effectLineState[1] = 1;
                effectLineState[6] = 16776960;
                effectLineState[7] = -2048;
                if (riderSprite.animation == 24) {
                    effectLineState[7] *= -1;
                }

                spawnLines(riderX, riderY, -14080, -19200, 2560, 64);
            }

            int start = 12544;
            int end = 18816;
            if (riderMotionX.velocity > start) {
                // (speed - 12544) << 8 is divided by the 6272-wide band; for example, speed 13800
                // gives 321536 / 6272 = 51, and 51 * 10 >> 8 = 1.
                int ratio = (riderMotionX.velocity - start << 8) / (end - start);
                viewShaking = true;
                shakeX = 0;
                byte shakeLevel = (byte) (ratio * 10 >> 8);
                // The shake level is capped at 3, and ratio itself is not capped when speed passes
                // 18816.
                if (shakeLevel > 3) {
                    shakeLevel = 3;
                }

                shakeY = shakeLevel;
            }

            // framesInMode 0 also satisfies % 13, so this fires at 0, 13, 26 and so on.
            if (railObjectType == -1 && framesInMode % 13 == 0) {
                vibrate((byte) 0);
            }
        } else {
            requestRiderMode(16);
        }

    }

    public static void setLandingY(int target, int reference) {
        if (target != -1 && reference != -1) {
            landingY = target;
            riderSprite.updateBounds();
            if (riderSprite.top < 0) {
                // With a negative top offset the gap is measured from the rider's top rather
                // than from riderY.
                landingGap = getRiderTopY() - landingY >> 8;
            } else {
                landingGap = riderY - landingY >> 8;
            }
        } else {
            // A -1 in either argument clears both landingY and landingGap.
            landingY = -1;
            landingGap = -1;
        }

    }

    public static void setLaneChange(int slot) {
        laneChangeCode = slot;
        // Slot 0 means none, so the id and value become -1.
        if (slot == 0) {
            laneChangeLane = -1;
            laneChangeGroundY = -1;
        } else {
            laneChangeLane = laneIndexByCode[slot];
            laneChangeGroundY = getLaneGroundY(laneChangeLane);
        }

    }

    public static void setRiderLane(int laneCode) {
        riderLaneCode = laneCode;
        riderLane = laneIndexByCode[laneCode];
        updateLaneGroundCache();
        setLandingY(getGroundY(), riderY);
    }

    public static void endGrind() {
        // The slot value is read before setRiderLane and before laneCodeBeforeRail is reset to -1, because
        // both of them depend on laneCodeBeforeRail.
        int slotValue = getLaneGroundY(laneIndexByCode[laneCodeBeforeRail]);
        if (slotValue != -1) {
            int distance = slotValue - riderY >> 8;
            // A recovery animation is started only when that lane's ground lies more than 20 units below the
            // rider.
            if (selectedGrind >= 0 && grindHasLeadIn[selectedGrind] && distance > 20) {
                startRiderAnim(grindAnims[selectedGrind] + 2);
            }
        }

        setRiderLane(laneCodeBeforeRail);
        railLaneCode = -1;
        laneCodeBeforeRail = -1;
        selectedGrind = -1;
        riderMotionX.set(riderX, riderMotionX.velocity, 0, false);
        effectLineState[1] = 0;
        flags[25] = false;
        viewShaking = false;
    }

    public static int findRailLane(int x, int y) {
        railSurfaceY = -1;
        x >>= 8;
        y >>= 8;
        int slot = riderLaneCode;
        int laneIndex = riderLane;
        if (entityCount != 0) {
            // An active slot set by startLaneChange takes precedence over the selected one.
            if (laneChangeCode != 0) {
                slot = laneChangeCode;
                laneIndex = laneChangeLane;
            }

            // The probe is nudged 2 units right and 8 units up.
            x += 2;
            y -= 8;
            railObjectType = -1;

            int i;
            for (i = 0; i < entityCount; ++i) {
                int entity = entityIds[i] & 255;
                decodeSprite(entity);
                byte entityFlags;
                // An entity qualifies when flag bit 4 is set and either slot matches its layer's
                // jump height, or bit 1 is set and its layer lies within one of laneIndex.
                if (((entityFlags = entityTypeFlags[decodedEntityType]) & 4) != 0 && (slot == laneCodes[decodedEntityLayer] || (entityFlags & 1) != 0 && laneIndex - 1 <= decodedEntityLayer && decodedEntityLayer <= laneIndex + 1)) {
                    int column = x - decodedEntityX;
                    byte[] bounds;
                    int width = (bounds = entityTypeBounds[decodedEntityType])[2] - bounds[0];
                    if (column >= 0 && column < width) {
                        short surfaceHeight;
                        if ((surfaceHeight = (short) entitySurfaceHeights[decodedEntityType][column]) != -1) {
                            railObjectType = decodedEntityType;
                            railSurfaceY = entityWorldY[entity] - surfaceHeight;
                        }
                        // The scan stops at the first entity whose column span covers x, even when
                        // that column's surfaceHeight is -1 and gives no hit.
                        break;
                    }
                }
            }

            // A hit counts only when the probe row lies above railSurfaceY.
            return railSurfaceY != -1 && y < railSurfaceY ? slot : -1;
        } else {
            return -1;
        }
    }

    public static void updateCamera(boolean alignX, boolean alignY) {
        if (riderMode != 32768 && !flags[34]) {
            // The focus falls back from groundYAhead to cached value 1 and then to landingY.
            int focusY = groundYAhead;
            if (focusY == -1) {
                focusY = getLaneGroundY(1);
                if (focusY == -1) {
                    focusY = landingY;
                }
            }

            // The view is placed 20 units left of the rider and 126 units (32256) above the
            // focus.
            int targetX = riderX - 5120;
            int targetY = focusY - 32256;
            riderSprite.updateBounds();
            int top = (riderY >> 8) - 46;
            int bottom = (riderY >> 8) + riderSprite.top;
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
            if (Math.abs(dx = targetX - viewOriginX >> 8) > 128) {
                alignX = true;
            }

            int dy;
            if (Math.abs(dy = targetY - viewOriginY >> 8) > 136) {
                alignY = true;
            }
            if (alignX) {
                viewOriginX = targetX;

            } else {
                // Horizontal scrolling moves at most 5 units per frame, or 10 in fast mode, and
                // never more than 5 leftward.
                dx = clamp(dx, -5, fastMode ? 10 : 5);
                viewOriginX += dx << 8;
            }

            if (alignY) {
                viewOriginY = targetY;
            } else {
                dy = lerp(viewOriginY, targetY, 18 * (fastMode && top < viewTop ? 6 : 2)) - viewOriginY >> 8;
                if (dy == 0) {
                    dy = clamp(targetY - viewOriginY >> 8, -1, 1);
                } else {
                    dy = clamp(dy, -10, 10);
                }

                viewOriginY += dy << 8;
            }

            // The camera never goes past 140 units (35840) before the map's right edge.
            if (viewOriginX > mapWidth - 35840) {
                viewOriginX = mapWidth - 35840;
            }

        }
    }

    public static void setRiderMode(int mode) {
        if (mode != riderMode) {
            modeStartTime = gameClock;
            // Leaving mode 8192 raises the rider's speed to at least 12544, unless the new mode is 1.
            if (riderMode == 8192 && mode != 1 && riderMotionX.velocity < 12544) {
                riderMotionX.set(riderX, 12544, riderMotionX.accel, false);
            }

            if (mode == 512) {
                jumpVelocity = jumpVelocities[0];
            }

            if (riderMode == 4096) {
                stumbleStep = 0;
                flags[31] = false;
                flags[24] = false;
                --stats[6];
                flashTimer = 9;
                scoreRound();
                hudMessageId = randomRange(237, 239);
            } else if (riderMode == 128) {
                endGrind();
            } else if ((riderMode & 3072) != 0) {
                lastMoveKeyTick = -1L;
            } else if (riderMode == 2) {
                if (mode != 4) {
                    riderHitBoxDy = 0;
                }
            } else if (riderMode == 4) {
                riderHitBoxDy = 0;
            }

            if ((riderMode & 3072) != 0 && mode == 2 && trickSequence[0] < 19) {
                scoreRound();
            }

            if (mode == 1) {
                resetRound();
                flags[24] = false;
                --stats[6];
                flashTimer = 9;
                byte difficultySetting;
                // Entering mode 1 costs 500 or 200 points depending on gameSettings[3], never going
                // below zero.
                if ((difficultySetting = gameSettings[3]) == 2) {
                    levelScore -= 500;
                } else if (difficultySetting == 1) {
                    levelScore -= 200;
                }

                if (levelScore < 0) {
                    levelScore = 0;
                }

                hudMessageId = randomRange(237, 239);
            }

            // The cleanup branches above test the old riderMode, so it is overwritten only after
            // them; every real change also resets framesInMode.
            riderMode = mode;
            framesInMode = 0;
        }
    }

    public static void replayBufferedKey() {
        int a1 = bufferedKey;
        // bufferedKey 0 means none. A bufferedKeyMode of -1 lets the action confirm in any mode.
        if ((a1 != 0) && (riderMode == bufferedKeyMode || bufferedKeyMode == -1)) {
            keyTapped [a1] = true;
            keyStates[a1] = 1;
            bufferedKey = 0;
            bufferedKeyMode = 0;
            bufferedKeySent = true;
            updateAirborne();
        }
    }

    public static void updateGame() {
        // A respawnGraceTimer of -1 never counts down, so flags[23] stays set and flags[19] stays clear
        // until it is changed elsewhere.
        if (respawnGraceTimer <= 0 && respawnGraceTimer != -1) {
            flags[23] = false;
            flags[19] = true;
        } else {
            flags[23] = true;
            flags[19] = false;

            if (respawnGraceTimer != -1) {
                respawnGraceTimer--;
            }
        }

        if (riderMode == 1) {
            updateCrash();
            return;
        }

        int targetLandingY;
        updateAirborne();
        prevRiderX = riderX;
        prevRiderY = riderY;

        // Positions are 8.8 fixed point. The forward step is capped at 1280 (5 whole units) per
        // frame, or 2561 in fastMode, and never moves backwards. The mask then drops the fraction.
        riderX += clamp(riderMotionX.getPos() - riderX, 0, (1280 * (fastMode ? 2 : 1)) + 1);
        riderX &= ~0xff;
        // The vertical step is capped at ±2560 (10 units). frameStepY keeps this frame's step,
        // shifted to whole units below for the landing test.
        frameStepY = clamp(riderMotionY.getPos() - riderY, -2560, 2560);
        riderY += frameStepY;
        frameStepY >>= 8;
        riderY &= ~0xff;

        if (laneChangeCode != 0) {
            resolveMovement(true);
        } else {
            resolveMovement(false);
        }

        // resolveMovement can switch to mode 1, so the mode is checked again here. On this path
        // framesInMode still advances, unlike the early return above.
        if(riderMode == 1) {
            updateCrash();
            framesInMode++;
            return;
        }
        updateLaneChange();
        updateAirborne();
        updateLaneGroundCache();

        targetLandingY = getGroundY();

        if (targetLandingY != -1) {
            targetLandingY += laneShiftY;
            if(objectSurfaceHeight != -1) {
                targetLandingY -= objectSurfaceHeight;
            }
        }

        setLandingY(targetLandingY, riderY);

        updateActions();

        // 0x1c0 covers modes 64, 128 and 256. No new action is requested while airborne or in those
        // modes.
        if (!airborne && (riderMode & 0x000001c0) == 0) {
            requestRiderMode(-1);
        }

        updateAirborne();
        triggerVisibleTargets();
        if (((riderMode & 28)) != 0) {
            flags[27] = false;
            flags[19] = true;

            if(riderMode != 4 && framesInMode < 4) {
                flags[27] = true;
                flags[19] = false;
            }

            if (riderMotionY.accel != 32256) {
                riderMotionY.set(riderY, 0, 32256, true);
            }
            int groundY = landingY;
            // laneChangeLane is bounds-checked against laneGroundYCache before the cached value replaces
            // landingY.
            if(laneChangeCode != 0 && laneChangeLane >= 0 && laneChangeLane < laneGroundYCache.length) {
                groundY = getLaneGroundY(laneChangeLane);
            }

            int verticalSpeed = riderMotionY.velocity >> 8;
            flags[33] = false;
            if(verticalSpeed >= 75) {
                flags[33] = true;
            }

            if(!flags[27] && selectedGrind <= -1 &&
                    activeAirAction == 0 && riderAnim != 12 && groundY != -1) {

                int landingSpeedMin = 37;
                if (riderMotionY.delta == jumpVelocities[1]) {
                    landingSpeedMin = 31;
                }

                // Subtraction binds tighter than >>, so the difference is shifted, not
                // getRiderTopY() alone.
                int riderHeight = riderY - getRiderTopY() >> 8;
                int groundGap = groundY - getRiderTopY() >> 8;

                if (groundGap > 0 && groundGap >= riderHeight && verticalSpeed >= landingSpeedMin) {
                    riderHitBoxDy = 0;
                    startRiderAnim(12);
                } else {
                    if (activeAirAction == 0) {
                        setRiderAnim(8, false, false, true, 5);
                        riderHitBoxDy = -10;
                    }
                }
            }

            updateGroundContact(false, false, false);
            if(groundY != -1) {
                int riderTop = getRiderTopY();
                int top = riderTop > riderY ? riderY : riderTop;

                // top is the higher (smaller) of the rider's top y and riderY. Landing is taken
                // when the target is no more than this frame's vertical step away.
                if ((groundY >> 8) - (top >> 8) <= frameStepY) {

                    updateGroundContact(false, true, false);

                    if (riderMode == 1) {
                        return;
                    }

                    // A pendingRiderAnim already at 15 is kept. Otherwise 14 is chosen, or 13 when
                    // verticalSpeed is under 100.
                    if(pendingRiderAnim != 15) {
                        pendingRiderAnim = 14;

                        if(verticalSpeed < 100) {
                            pendingRiderAnim = 13;
                        }

                        if (activeAirAction != 0) {
                            if ((actionFlags[activeAirAction] & 8) != 0) {
                                if (riderAnim == actionAnimations[activeAirAction]) {
                                    if (flags[19]) {
                                        setRiderMode(1);
                                        return;
                                    }
                                }
                            } else if (riderAnimStep < riderSprite.getFrameCount() - 1) {
                                // In the three frames before riderSprite's last frame, the landing
                                // costs half of lastTrickPoints and sets animation 15 instead of crashing via mode 1.
                                if (riderAnimStep >= riderSprite.getFrameCount() - 4) {
                                    pendingTrickPoints -= lastTrickPoints / 2;
                                    pendingRiderAnim = 15;
                                } else {
                                    if (flags[19]) {
                                        setRiderMode(1);
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    // Buffered keys 3 and 4 override whichever pendingRiderAnim was chosen above.
                    if (bufferedKey == 3) {
                        pendingRiderAnim = 30;
                    } else if (bufferedKey == 4) {
                        pendingRiderAnim = 29;
                    }

                    // Animation 15 costs one stats[6] and starts a 9-frame flash.
                    if (pendingRiderAnim == 15) {
                        stats[6]--;
                        flashTimer = 9;
                    }

                    startRiderAnim(pendingRiderAnim);
                    pendingRiderAnim = -1;

                    flags[19] = true;

                    setRiderMode(256);

                    playSound(1);
                }
            }
        } else if (riderMode == 256) {
            updateLanding();
        } else if (riderMode == 512) {
            updateGroundContact(true, true, true);

            int jumpIndex = 1;

            // framesInMode up to 3 reads jumpVelocities[0], exactly 4 reads [1], and 5 or more reads
            // [2].
            if(framesInMode <= 3) {
                jumpIndex = 0;
            } else if(framesInMode >= 5) {
                jumpIndex = 2;
            }
            jumpVelocity = jumpVelocities[jumpIndex];
        } else if (riderMode == 2) {
            updateJumpAction();
        } else if (riderMode == 32) {
            updateGroundContact(true, true, true);
        } else if (riderMode == 64) {
            updateGrindApproach();
        } else if (riderMode == 128) {
            updateGrind();
        } else if ((riderMode & 3072) != 0) {
            updateGroundContact(false, true, true);
            // updateGroundContact may have switched to mode 1, so scoring is skipped in that case.
            if(riderMode != 1) {
                if (screenTicks - lastMoveKeyTick > 6 || flags[26]) {
                    scoreRound();
                    setRiderMode(32);
                    setRiderAnim(0, true, false, false, 0);
                }
                stats[2] += 96;
            }
        } else if (riderMode == 8192) {
            updateGroundContact(false, true, true);
            // status is false only when objectSurfaceHeight is -1 and flags[26] is clear.
            boolean status = !(objectSurfaceHeight == -1 && !flags[26]);
            if (laneChangeCode == 0 && !status) {
                setRiderAnim(5, true, true, false, 0);
            }

            if(status) {
                updateGroundContact(true, true, true);
            }

            if(riderMode != 1) {
                int forwardAccel = riderMotionX.accel;
                if(forwardAccel < 0)
                    forwardAccel = 0;

                if(riderAnimStep >= 4 && riderAnimStep < 9) {
                    // Over riderAnimStep 4..8 this gives 0, 64, 128, 192, 256: an 8.8 fraction that
                    // moves the rider's speed from speedBeforeAction to 12544.
                    int blend = ((riderAnimStep - 4) << 8) / 4;
                    if(speedBeforeAction >= 0 && speedBeforeAction < 12544) {
                        riderMotionX.set(riderX, lerp(speedBeforeAction, 12544, blend), forwardAccel, false);
                    } else {
                        riderMotionX.set(riderX, 12544, forwardAccel, false);
                    }
                }

                if(!status && riderMotionX.velocity < 12544) {
                    riderMotionX.set(riderX, 12544, forwardAccel, false);
                }

                if(riderAnimStep >= 13) {
                    setRiderMode(32);
                }
            }
        } else if (riderMode == 16384) {
            // This is 1764 per frame. Once the speed can no longer drop by a full step, it
            // goes to 0 and the mode ends.
            int brakeStep = ((25088 * 18   ) >> 8   );
            int newSpeed = 0;
            int currentSpeed = riderMotionX.velocity;

            if(currentSpeed - brakeStep >= 0) {
                newSpeed = currentSpeed - brakeStep;
            } else {
                setRiderMode(32);
            }
            riderMotionX.set(riderX, newSpeed, 0, false);
            updateGroundContact(false, true, false);
            scoreRound();
        } else if (riderMode == 32768) {
            if (framesInMode < 13) {
                if(riderAnim != 43) {
                    startRiderAnim(43);
                }

                // framesInMode 0..12 moves from 5120 to 15356 in steps of 853. From 13 on, X holds
                // at 15360, and the mode ends at 18.
                int left = 5120 + (framesInMode * 853   );
                riderMotionX.set(left, 0, 0, false);
                riderX = left;
            } else {
                if(framesInMode < 18) {
                    riderX = 15360;
                } else {
                    riderX = 15360;
                    setRiderMode(32);
                }
            }
        } else if (riderMode == 4096) {
            updateStumble();
        } else if (riderMode == 65536) {
            startRiderAnim(44);

            if(riderMotionX.velocity > 0) {
                // Integer division shrinks the speed by half, or to an eighth in fastMode, every
                // frame, so it always reaches 0.
                riderMotionX.set(riderX, riderMotionX.velocity / (fastMode ? 8: 2), 0, false);
            } else {
                // The finishStage == 0 guard makes this run only once. Stage 4 or 3 depends on
                // flags[10], and tick restarts for the next stage.
                if(flags[21] && finishStage == 0) {
                    hudRedrawNeeded = true;
                    if(flags[10]) {
                        finishStage = 4;
                    } else {
                        finishStage = 3;
                    }
                    screenTicks = 0L;
                }
            }
        }
        updateAirborne();
        if(airborne) {

            int lookAheadFrames;
            int x = riderX;
            int y = riderY;
            framesToLanding = 1;

            // Step ahead up to three frames to find how soon the rider reaches the ground.
            for(lookAheadFrames = 1; lookAheadFrames <= 3; lookAheadFrames++) {
                // The offset is subtracted again before the ground test, so every pass, including
                // the one that breaks, leaves gameClock as it found it.
                gameClock += 18 * lookAheadFrames;
                x += clamp(riderMotionX.getPos() - x, 0, 1280);
                y += clamp(riderMotionY.getPos() - y, -2560, 2560);
                gameClock -= 18 * lookAheadFrames;

                if(y >= computeLaneGroundY(x, riderLaneCode)) {
                    lookAheadFrames = -1;
                    break;
                }
                framesToLanding++;
            }

            // The look-ahead result is kept only when the rider lands within three frames and the
            // mode is 4 or 8; otherwise -1 marks no pending landing.
            if (lookAheadFrames != -1 || !(riderMode == 4 || riderMode == 8)) {
                framesToLanding = -1;
            }
        } else {
            framesToLanding = -1;
        }

        if (!airborne) {
            takeoffMode = -1;
        }
        checkGoal();
        framesInMode++;
        return;
    }

    public static boolean findHitEntity(int hitTestX, int hitTestY, int laneCode, boolean updateMultiplier) {
        int clearance = 240;

        workSprite = entitySprite;

        if(updateMultiplier) {
            multiplier = 1;
        }

        hitEntity = -1;

        // decodeSprite is called before decodedEntityLayer, decodedEntityFlags, decodedEntityX and decodedEntityType are read for
        // this entity.
        for(short i = 0; i < entityCount; i++) {
            short entityId = entityIds[i];
            decodeSprite(entityId);
            boolean laneMatch = laneCode == laneCodes[decodedEntityLayer];

            // Such entities can also be matched through the two layers below their own.
            if((decodedEntityFlags & 1) != 0) {

                int layerOffset;
                for(layerOffset = 1; layerOffset <= 2; layerOffset++) {
                    int prevLayer = decodedEntityLayer - layerOffset;

                    if(prevLayer > 0) {
                        if(layerOffset == 2) clearance = 15;
                        if(workSprite.getMask(decodedEntityType, 0, 3840, 0) != null && laneCode == laneCodes[prevLayer]) {
                            clearance = 3840;
                            laneMatch = true;
                            break;
                        }
                    }
                }
            }

            if(laneMatch) {

                int baseX = decodedEntityX;
                byte index = decodedEntityType;

                // A span hit is recorded but the scan goes on, so a later span hit replaces it and
                // a pixel hit returns at once. hitEntity != -1 at the end still reports success.
                if(decodedEntityFlags == 2) {
                    // The span runs 13 + frame length + 4 columns from decodedEntityX. With length 10 and
                    // decodedEntityX 100, player tiles 100..126 match.
                    int playerTileX = (riderX >> 8) + 13;
                    int endX = entitySurfaceHeights[index].length + 13 + 4;

                    if(playerTileX >= baseX && playerTileX < baseX + endX) {
                        hitEntity = i;
                        continue;
                    }
                } else if((decodedEntityFlags & 16) != 0 && (!flags[36] || (decodedEntityFlags & 64) == 0)) {

                    short entityY = entityWorldY[entityId];

                    // The multiplier == 1 test means only the first overlapping entity can change
                    // the multiplier, unless its table value is itself 1.
                    if(updateMultiplier && multiplier == 1) {
                        int riderCol = riderX >> 8;

                        workSprite.setAnimation(decodedEntityType);
                        workSprite.updateBounds();

                        int w = workSprite.width;

                        // The player counts as over the entity within 20 pixels on either side of
                        // its measured width.
                        int x0 = baseX - 20;
                        int x3 = baseX + w;
                        x3 += 20;

                        if(riderCol >= x0 && riderCol < x3) {
                            if(airborne || riderMode == 128) {
                                multiplier = resourceTables[4][decodedEntityType];
                            } else {
                                multiplier = 1;
                            }
                        }
                    }

                    // At most 8 frames are tested, and the first null frame ends the scan.
                    for(int k = 0; k < 8; k++) {
                        byte[] array = workSprite.getMask(index, 0, clearance, k);

                        if(array != null) {
                            if(boundsOverlap(riderHitBox, hitTestX >> 8, (hitTestY >> 8) + riderHitBoxDy, array, baseX, entityY)) {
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

    public static void resolveMovement(boolean changingLane) {
        flags[35] = false;
        if(riderMode == 4096) {
            return;
        }

        objectSurfaceHeight = -1;
        onRampRise = false;
        int laneCode = riderLaneCode;

        // With changingLane, laneChangeCode replaces riderLaneCode as the height matched against entity layers.
        if(changingLane) {
            laneCode = laneChangeCode;
        }

        if(findHitEntity(riderX, riderY, laneCode, true)) {
            decodeSprite(entityIds[hitEntity]);

            if(decodedEntityFlags == 2) {
                if(changingLane) return;
                // Columns 0..12 and 13..16 of the span give no ground. After that a positive byte
                // is a height in whole units: 3 gives objectSurfaceHeight 768, and zero or less gives
                // ground at 0.
                int spanCol = (riderX >> 8  ) + 13 - decodedEntityX;
                int rampLength = entitySurfaceHeights[decodedEntityType].length;
                if(spanCol >= 0 && spanCol < rampLength + 13 + 4) {
                    objectSurfaceHeight = -1;
                    if(spanCol < 13) {
                        objectSurfaceHeight = -1;
                    } else {
                        spanCol -= 13;
                        if(spanCol < 4) {
                            objectSurfaceHeight = -1;
                        } else if(spanCol < rampLength) {
                            byte rampHeight = entitySurfaceHeights[decodedEntityType][spanCol];
                            if(rampHeight > 0) {
                                objectSurfaceHeight = (rampHeight   << 8   );
                                onRampRise = true;
                            } else {
                                objectSurfaceHeight = 0;
                            }
                        } else {
                            objectSurfaceHeight = -1;
                        }
                    }
                }
                return;
            }

            // Modes 64 and 128 take the collision without changing mode.
            if((riderMode & 192) != 0) {
                return;
            }

            boolean causesCrash = true;

            if((decodedEntityFlags & 64) != 0) {
                flags[35] = true;
                if(laneChangeCode == 0) {
                    return;
                }
                causesCrash = false;
            } else if((decodedEntityFlags & 4) != 0 && laneCodes[decodedEntityLayer] == laneCode) {
                causesCrash = !airborne;
            }

            // Mode 1 is chosen when airborne or already in mode 256, and mode 4096 otherwise.
            if(causesCrash && flags[19] && (changingLane || laneChangeCode == 0 || airborne)) {
                if(!airborne && riderMode != 256) {
                    setRiderMode(4096);
                } else {
                    setRiderMode(1);
                }
            }
        }
        return;
    }

    public static void fillScreen(int fillColor) {
        graphics.setColor(fillColor);
        resetClip();
        // The fill and clip cover a fixed 128x160 area.
        graphics.fillRect(0, 0, 128, 160);
    }

    public static void resetClip() {
        graphics.setClip(0, 0, 128, 160);
    }

    public static void drawNumber(int x, int y, int value) {
        Sprite font = fontSprite;
        boolean useBgFont = textColorIndex == 2;

        Sprite.graphics = graphics;

        if(useBgFont) {
            font = hudDigitSprite;
        }

        if(value == 0) {
            // Zero is drawn explicitly because the digit loop below never runs for it. Negative
            // values draw nothing.
            font.drawFrame(useBgFont != false ? 0 : 26, 0, x - 5, y, false);
            return;
        }

        int remaining = value;
        // Digits are drawn right to left, 5 pixels each, ending at x. With 42 and x 50, '2' is
        // at 45 and '4' is at 40. Digit frames start at 0 in hudDigitSprite and at 26 in fontSprite.
        if(remaining > 0) do {
            x -= 5;
            font.drawFrame(useBgFont != false ? ((remaining  ) % 10) : 26 + ((remaining   ) % 10), 0, x, y, false);
            remaining /= 10;
        } while(remaining > 0);
        return;
    }

    public static void drawCenteredText(int x, int y, String text, boolean tightSpacing) {
        // The first call only measures. tightSpacing is passed to both drawText calls, so the
        // measured and drawn widths agree.
        drawText(x - (drawText(0, y, text, true, false, tightSpacing) >> 1), y, text, false, false, tightSpacing);
        return;
    }

    public static int drawText(int x, int y, String text, boolean calcOnly, boolean clipToView, boolean tightSpacing) {
        int curx = x;
        String upperText = text.toUpperCase();
        workSprite = fontSprite;

        if(upperText != null && !upperText.equals("")) {
            if(!calcOnly) {
                Sprite.graphics = graphics;
            }
            int textLength = upperText.length();
            int glyphIndex = 0;

            for (int charIndex = 0; charIndex < textLength; charIndex++) {
                char character = upperText.charAt(charIndex);

                // Only the low byte is used, so characters above 255 map onto Latin-1 codes.
                glyphIndex = character & 0xff;
                if (glyphIndex == 32) {
                    curx += 4;
                } else {
                    // Map the character to its glyph index in the font.
                    if (glyphIndex >= 65 && glyphIndex <= 90) {
                        glyphIndex -= 65;
                    } else if (glyphIndex >= 48 && glyphIndex <= 57) {
                        glyphIndex = 26 + (glyphIndex - 48);
                    } else if (glyphIndex >= 38 && glyphIndex <= 47) {
                        glyphIndex = 43 + (glyphIndex - 38);
                    } else if (glyphIndex == 36) {
                        glyphIndex = 42;
                    } else if (glyphIndex == 35) {
                        glyphIndex = 41;
                    } else if (glyphIndex == 33) {
                        glyphIndex = 40;
                    } else if (glyphIndex == 64) {
                        glyphIndex = 39;
                    } else if (glyphIndex == 63) {
                        glyphIndex = 38;
                    } else if (glyphIndex == 61) {
                        glyphIndex = 37;
                    } else if (glyphIndex == 58) {
                        glyphIndex = 36;
                    } else if (glyphIndex == 169) {
                        glyphIndex = 53;
                    } else if (glyphIndex == 161) {
                        glyphIndex = 54;
                    } else if (glyphIndex == 191) {
                        glyphIndex = 55;
                    } else if (glyphIndex == 196 || glyphIndex == 228) {
                        glyphIndex = 56;
                    } else if (glyphIndex == 193 || glyphIndex == 225) {
                        glyphIndex = 57;
                    } else if (glyphIndex == 192 || glyphIndex == 224) {
                        glyphIndex = 58;
                    } else if (glyphIndex == 194 || glyphIndex == 226) {
                        glyphIndex = 59;
                    } else if (glyphIndex == 197 || glyphIndex == 229) {
                        glyphIndex = 60;
                    } else if (glyphIndex == 223) {
                        glyphIndex = 61;
                    } else if (glyphIndex == 231 || glyphIndex == 199) {
                        glyphIndex = 62;
                    } else if (glyphIndex == 201 || glyphIndex == 233) {
                        glyphIndex = 63;
                    } else if (glyphIndex == 200 || glyphIndex == 232) {
                        glyphIndex = 64;
                    } else if (glyphIndex == 202 || glyphIndex == 234) {
                        glyphIndex = 65;
                    } else if (glyphIndex == 204 || glyphIndex == 236) {
                        glyphIndex = 66;
                    } else if (glyphIndex == 206 || glyphIndex == 238) {
                        glyphIndex = 67;
                    } else if (glyphIndex == 205 || glyphIndex == 237) {
                        glyphIndex = 68;
                    } else if (glyphIndex == 209 || glyphIndex == 241) {
                        glyphIndex = 69;
                    } else if (glyphIndex == 214 || glyphIndex == 246) {
                        glyphIndex = 70;
                    } else if (glyphIndex == 211 || glyphIndex == 243) {
                        glyphIndex = 71;
                    } else if (glyphIndex == 210 || glyphIndex == 242) {
                        glyphIndex = 72;
                    } else if (glyphIndex == 212 || glyphIndex == 244) {
                        glyphIndex = 73;
                    } else if (glyphIndex == 213 || glyphIndex == 245) {
                        glyphIndex = 74;
                    } else if (glyphIndex == 220 || glyphIndex == 252) {
                        glyphIndex = 75;
                    }  else if (glyphIndex == 218 || glyphIndex == 250) {
                        glyphIndex = 76;
                    }  else if (glyphIndex == 217 || glyphIndex == 249) {
                        glyphIndex = 77;
                    }  else if (glyphIndex == 219 || glyphIndex == 251) {
                        glyphIndex = 78;
                    }
                    workSprite.setFrame(glyphIndex, 0);
                    workSprite.updateBounds();

                    if (!calcOnly) {
                        workSprite.draw(curx, y, clipToView, true);
                    }
                    curx += workSprite.width;

                    if(tightSpacing) {
                        curx -= 1;
                    }
                }
            }
        }
        if(!calcOnly) {
            return 0;
        }
        // Only measuring returns a width. Drawing always returns 0.
        return (curx - x) + (tightSpacing ? 2 : 0);
    }

    public static void saveProgress(boolean commit) {
        int messageSlot = 3;
        int levelIndex = findIndexByCode(currentLevelCode);
        int difficultySetting = gameSettings[3];

        int bestScore = readBestScore(currentLevelCode);

        if (commit) {
            if(levelScore > bestScore) {

                if (levelScore < 0) {
                    levelScore = 0;
                }
                if (levelScore > 0xffff) {
                    levelScore = 0xffff;
                }

                // The best score is stored big-endian in two bytes, clamped to 0..65535. For
                // example, 1000 becomes 0x03, 0xE8. It is written only when commit is set and
                // beats the stored value.
                bestScoreBytes[levelIndex * 2] = (byte) ((levelScore & 0xff00) >> 8   );
                bestScoreBytes[(levelIndex * 2) + 1] = (byte) (levelScore & 0x000000ff);
            }
        }

        // This path returns early: -4 marks a new best and -5 marks no new best.
        if(flags[10]) {
            if(commit) messageBoxId = -5;

            levelPassed = 0;

            if(levelScore > bestScore) {
                levelPassed = 1;
                if(commit) {
                    messageBoxId = -4;
                }
            }
            if(commit) {
                flags[16] = false;
                saveRecords(true);
            }

            return;
        }

        if(flags[16] || levelGoalsMet(requiredBonusCount, requiredScores[difficultySetting])) {
            if(commit) {
                messageSlot = 1;
                // Each gameSettings[3] group takes 18 bytes of levelPassFlags. Bit 0 of the entry is set.
                levelPassFlags[levelIndex + (difficultySetting * 18  )] |= 1;
            }
            levelPassed = 1;
        } else {
            levelPassed = 0;
        }

        // Without commit nothing is written; only levelPassed is updated.
        if(commit) {
            flags[16] = false;
            saveRecords(true);
            messageBoxId = levelTextIds[messageSlot];
        }
    }

    public static void vibrate(byte value) {
        // Vibration happens only when gameSettings[1] is 0, and always lasts 500 ms.
        if(gameSettings[1] == 0) {
            System.out.println("Vibrate...");
            cMIDlet.display.vibrate(500);
        }
    }
}
