/*
 * Runs the whole game on one full-screen canvas. A background thread requests a repaint about
 * every 125 ms, and each paint samples the keys, advances the state machine selected by gameState,
 * draws that state and checks typed digits against the cheat codes. Levels load from packed
 * resource files over several frames, with transitionOffset serving as progress, and sprite sheets
 * become images through PNG data built in memory. Gameplay draws the tile map through a
 * wrap-around 144x160 off-screen buffer, moves a camera that follows the player and nearby
 * enemies, and runs byte-coded scripts. Progress, settings and best scores persist in a record
 * store, and music plays from MIDI data; most state is static and is read and written together
 * with the statics of GameObject and Sprite.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start the frame loop on its own thread. The canvas
 * callbacks (paint, key events, show and hide) run on the system thread and talk to that loop
 * through static fields such as frameRequested and paused.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Written as byte 0 of the saved record; markSaveAndPersist sets it before each save it
     * triggers.
     */
    public static boolean saveFlag;
    /**
     * -1 means there is no campaign to continue. setState(12) derives hasSavedGame from it, the
     * main menu's first entry resumes this level, and persistProgress stores it as byte 4.
     */
    private static int savedLevel = -1;
    private static int savedDifficulty = -1;
    /**
     * 0 until state 14 is entered, which sets 1 and saves it; the animated arrow beside the main
     * menu is drawn only in mode 0.
     */
    public static int gameMode = 0;
    /**
     * Font sprites by index, filled lazily by loadFontSprite so each font entry is read and built
     * once.
     */
    static Sprite[] fontSprites = new Sprite[2];
    static Sprite fontRenderer;
    /**
     * Three helper objects that loadObjects recreates for every level and leaves disabled.
     */
    public static GameObject[] extraObjects = new GameObject[3];
    public static String[] strings;
    public static String[] aboutParts;
    /**
     * Set by hideNotify and cleared by showNotify; while true the run loop spins without
     * requesting frames.
     */
    static boolean paused;
    /**
     * Frame counter of updateState, reset to 0 after 10000; state 11 uses it to blink its prompt.
     */
    static int frameCounter;
    /**
     * The 128x142 view as left, top, right, bottom in 8.8 fixed point, rewritten by
     * updateCameraMode every gameplay frame.
     */
    static int[] cameraClamp = new int[4];
    /**
     * Handshake with paint: run sets it before repaint and sleeps in 1 ms steps until paint clears
     * it, so the loop waits for each paint before timing the next frame.
     */
    public static boolean frameRequested;
    public static long finishSession = 0L;
    /**
     * Sound index that showNotify plays again when the canvas returns, or -1 for none.
     */
    public static int pendingState = -1;
    public static int drawState;
    public static long lastFrameTime;
    public static int frameTick;
    /**
     * Guards paint against re-entry; a nested call returns at once.
     */
    private boolean painting;
    public static Graphics screenGraphics;
    /**
     * Intro pages in state 19 advance once three seconds have passed since this time, and
     * introStep counts those advances.
     */
    private static long titleTimer;
    private static int introStep;
    public static Image spLogo;
    public static Image mobileLogo;
    /**
     * Frames the logo state has shown: the first image stays for 3 frames, the second for 5, and
     * then the title state begins.
     */
    static int logoFrames;
    /**
     * Values drawHud last painted for the bar and the two counters; -1 forces that part to be
     * painted again.
     */
    private static int lastBarValue = -1;
    /**
     * Set on entering state 3 so the next gameplay frame repaints the whole status panel through
     * drawStatusBar.
     */
    private static boolean hudDirty;
    private static int lastMedkitCount = -1;
    private static int lastGrenadeCount = -1;
    public static String hudText;
    /**
     * Frames left for the message at the top of the view; drawHud counts it down and puts the
     * level name back at 0.
     */
    public static int hudTimer;
    /**
     * Id and objects[] index of the object the current message points at, -1 for none.
     */
    public static int hudTargetId = -1;
    public static int hudTargetIndex = -1;
    /**
     * String indices of the mission-failed menu; handleFailedMenu acts on the position, not on
     * these values.
     */
    private static final int[] failedMenuIds = {18, 15, 16};
    public static Font defaultFont;
    /**
     * 1000 shows the logos first. Each state number selects one branch in updateState and
     * drawScreen, and gameState is changed only by setState and by startGameplay.
     */
    public static int gameState = 1000;
    /**
     * State to return to from the pause menu, saved by checkPause.
     */
    public static int savedState;
    /**
     * Frames spent in state 0. It starts at -1, so the font and text load on the eighth update
     * there, when the value has reached 6.
     */
    static int loadStage = -1;
    /**
     * Set by script command 9 and cleared by command 10 and by startLevel.
     */
    public static boolean soundPaused;
    /**
     * Key masks sampled once per frame by updateKeyState: keysDown collects key events, keysHeld
     * is the frame's snapshot, and keysPressed holds only keys that were not in the previous
     * snapshot.
     */
    public static int keysHeld;
    public static int lastKey;
    public static int keysPressed;
    public static int keysDown;
    /**
     * Releases that arrived before any snapshot saw the key; updateKeyState removes those keys
     * from keysDown one frame later, so a short tap still counts once.
     */
    public static int keysReleased;
    /**
     * Frames during which keyPressed and keyReleased ignore events; updateKeyState decrements it.
     */
    public static int inputLock;
    /**
     * ANDed into isPressed and isDown; -1 has every bit set and lets all keys through.
     */
    private static int keyFilter = -1;
    private static int lastKeyCode;
    /**
     * Presses of the same key that came within 300 ms of each other, counted by recordKeyTime.
     */
    private static int repeatCount;
    private static long lastKeyTime;
    /**
     * Mask of the last key pressed and frames since it went down, read by isHeld; clearHeldKey
     * drops the mask on release.
     */
    public static int heldKeyMask;
    public static int heldTicks;
    /**
     * State of the single packed resource file that can be open at a time; loadResource replaces
     * it and closeResource drops it.
     */
    static int resourceCount;
    /**
     * Entry the open stream is positioned at; streamed reads can only move forward from it.
     */
    static int resourceIndex;
    static int[] resourceOffsets;
    static byte[][] resourceData;
    static InputStream resourceStream;
    /**
     * 0 follows the player and enemies, 1 follows the script's camera, 2 runs a startScroll pan,
     * and 3 centres on the unit and then drops to 0 once within a pixel.
     */
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    /**
     * Step the camera took on each axis in the last following call of moveCamera.
     */
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    /**
     * Camera goal in map pixels; moveCamera eases toward it or copies it.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Shake progress: shakeStep runs from 0 to shakeLength while shaking is set.
     */
    private static int shakeStep;
    private static int shakeLength;
    private static boolean shaking;
    /**
     * View rectangle grown by 30 pixels on each side, in 8.8 fixed point; its bottom uses the full
     * 160-pixel screen height instead of the 142-pixel view.
     */
    static int[] clampRects = new int[4];
    /**
     * Camera position in 16.16 fixed point during a startScroll pan.
     */
    static int scrollFixedX;
    static int scrollFixedY;
    private static int scrollDistX;
    private static int scrollDistY;
    private static int scrollStepX;
    private static int scrollStepY;
    /**
     * Pan steps left; at 0 updateScroll stops adding the step but keeps clamping.
     */
    public static int scrollSteps;
    /**
     * Object records of the current level, entry level*2 of /b, parsed by loadObjects.
     */
    public static byte[] mapData;
    /**
     * Shared progress and transition value: loadStep raises it from 0 to 100 while a level loads,
     * startLevel sets 80 for the closing black bars, and the result screens start it at 160 for
     * their reveal.
     */
    public static int transitionOffset;
    /**
     * Positions within loadOrder reached by the sprite step and by the image step of loadStep.
     */
    public static int loadIndex;
    public static int imageLoadIndex;
    /**
     * Sprite slots loadStep reads from /spr, in this order. loadKinds is parallel: -1 builds a
     * plain and a mirrored image, -2 only the plain one, and a non-negative value names the /spr
     * entry holding a ready-made image.
     */
    public static final int[] loadOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    public static final int[] loadKinds = {-1, -1, -2, -2, -2, -2, -2, -2, -2};
    /**
     * /c entries for each sheet image and its tile flags, indexed by level*2 + layer.
     */
    static final int[] sheetImageIds = {0, 4, 0, 4, 2, 6, 2, 6, 2, 6};
    static final int[] sheetFlagIds = {1, 5, 1, 5, 3, 7, 3, 7, 3, 7};
    /**
     * Palette each level uses for layer 0 and layer 1.
     */
    static final int[][] spriteOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * First /a entry of each level; each of its two layers takes three entries (header, tile
     * indices, flip bits), so a level spans six.
     */
    static final int[] spriteBases = {0, 6, 12, 18, 24};
    /**
     * Number of tile layers; loadStep sets 2.
     */
    public static int sheetCount;
    private static Sprite[] sheets;
    /**
     * Per layer: flags per sheet module while loading, turned into flags per tile index by
     * applyPalette.
     */
    public static byte[][] sheetFlags;
    /**
     * Per layer: for each tile index, the sheet module that draws it, or a negative value for
     * none.
     */
    public static short[][] sheetCoords;
    /**
     * Per layer: one tile index per map cell, with 255 for an empty cell.
     */
    public static byte[][] mapTiles;
    public static Image[][] sheetImages;
    public static int[] mapWidths;
    public static int[] mapHeights;
    public static int[] mapTileCounts;
    /**
     * Two bits per layer per map cell, layer 0 in bits 0-1 and layer 1 in bits 2-3; a non-zero
     * pair draws the mirrored sheet image.
     */
    public static byte[] collisionBits;
    /**
     * Flag byte per map cell from both layers, read by hasFlag; collisionBuild is the array
     * buildAlphaMask fills before commitMask publishes it.
     */
    public static byte[] collisionMap;
    public static byte[] collisionBuild;
    /**
     * Map size in 8-pixel tiles, taken from layer 0; map pixels are these values times 8.
     */
    public static int mapTilesW;
    public static int mapTilesH;
    /**
     * Camera pixel and tile position the buffer was last brought up to date for; -1 makes
     * updateView redraw the whole buffer.
     */
    static int cachedX;
    static int cachedY;
    static int cachedTileX;
    static int cachedTileY;
    static int viewLeftCache;
    static int viewTopCache;
    /**
     * Area of the off-screen buffer that drawScrollingBackground may copy: 128x142 from the
     * origin.
     */
    static int bufferX;
    static int bufferY;
    static int bufferW;
    static int bufferH;
    /**
     * 144x160 wrap-around image of the map around the camera: world pixel (x, y) lives at (x mod
     * 144, y mod 160).
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    public static Sprite[] sprites;
    /**
     * Script data of the level (entry level*2+1 of /b): blocks, each led by a 16-bit length, run
     * by stepAnimation.
     */
    static byte[] animData;
    /**
     * True while a script block runs; updateCamera steps it once per frame.
     */
    static boolean animActive;
    static int animIndex;
    /**
     * Byte bounds of the running block and the read cursor within it.
     */
    static int animStart;
    static int animEnd;
    static int animPos;
    /**
     * Commands read so far in the block; command 41 takes its count back while it waits.
     */
    static int animStep;
    /**
     * Frames left before the script reads its next command.
     */
    static int animWait;
    /**
     * Scripted camera position and its pan goal in 8.8 fixed point, with animSteps frames left to
     * reach it; camera mode 1 copies the position.
     */
    static int animCamX;
    static int animCamY;
    static int animTargetX;
    static int animTargetY;
    static int animSteps;
    /**
     * Objects the script spawns and drives (150 slots) and its 32 variables, both created anew for
     * each block.
     */
    static GameObject[] animObjects;
    static int[] animVars;
    /**
     * Eight unit vectors in 8.8 fixed point, one per direction index, going clockwise from index
     * 0, which points toward negative y. 181 is 256 times the cosine of 45 degrees, rounded.
     */
    public static final int[][] directions = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
    public static final int[] zeroVec = {0, 0};
    /**
     * Sine times 256 at 0, 9, 18 ... 90 degrees, interpolated by tableSin.
     */
    public static final int[] sinTable = {0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256};
    /**
     * Seeded from the clock, so random values differ between runs.
     */
    public static Random rng = new Random(System.currentTimeMillis());
    public static Image titleImage;
    /**
     * Checkpoint snapshot from saveGameState, used by the mission-failed retry; null starts a
     * level from its map data.
     */
    private static int[] saveState;
    /**
     * Digit strings compared with the digits typed before a 0 or # key; handleCheats checks
     * entries 2, 7, 8 and 9.
     */
    public static final String[] cheatCodes = {"11", "12", "13", "14", "15", "16", "17", "18", "19", "21"};
    public static String cheatBuffer = "";
    /**
     * Ring of the last 32 released keys, each stored as keyCode - 48, so keys 0 to 9 become 0 to
     * 9.
     */
    public static int[] keyHistory;
    /**
     * Set when 0 or # is released; handleCheats then turns the history into cheatBuffer.
     */
    public static boolean cheatReady;
    public static int keyHistoryPos;
    /**
     * String indices of the soft-key labels that drawLabels shows in every state, -1 for none.
     */
    static int hudLabelLeft = -1;
    static int hudLabelRight = -1;
    /**
     * Highlighted menu entry, an index into the menu's id array; readMenuInput moves and wraps it.
     */
    public static int menuSelection;
    /**
     * Level index being played. The play order is 0, 1, 3, 2, 4, so level-select positions 2 and 3
     * map to levels 3 and 2.
     */
    public static int selectedLevel;
    /**
     * State before the last setState call; the confirmation box and the difficulty menu use it to
     * go back.
     */
    public static int previousState;
    /**
     * 0 while playing the campaign, in which savedLevel and progress are saved; 1 once the
     * level-select screen opens; -1 before either.
     */
    public static int returnMode = -1;
    /**
     * Highest level-select position unlocked; that menu shows maxUnlocked + 1 entries.
     */
    public static int maxUnlocked;
    /**
     * Instance initializers run after all static ones, so levelMenuIds is already set here: (160 -
     * 75) / 2 - 10 = 32.
     */
    int levelMenuY = (160 - 15 * levelMenuIds.length) / 2 - 10;
    public static final int[] levelMenuIds = {31, 32, 33, 34, 35};
    public static int selectedDifficulty;
    public static final int[] difficultyMenuIds = {52, 53, 54};
    /**
     * Best score per difficulty (rows) and level index (columns); -9999 marks none yet.
     */
    public static int[][] bestScores = new int[3][5];
    /**
     * 3 asks for a full repaint of a screen's static parts; the drawing code then sets 0 and from
     * there on redraws only the parts that change.
     */
    public static int redrawMode = 2;
    /**
     * Menu background and menu sprite, both read from /mm (entries 0 and 1).
     */
    private static Sprite menuBackground;
    private static Sprite menuSprite;
    private static String helpText;
    public static String subtitle;
    private static String aboutText;
    /**
     * Help page 0 to 2; strings 36 to 38 hold the pages.
     */
    static int helpPage;
    /**
     * Optional per-entry visibility for drawMenuItems; while null every entry is drawn.
     */
    static boolean[] levelEnabled = null;
    /**
     * Marquee of the online menu entry: the label is clipped to an 85-pixel window starting at x
     * 21, while textScrollX walks left one pixel per frame and wraps from below -34 back to 162.
     */
    public static int scrollOffset = 21;
    public static int textScrollX = 64;
    public static int textScrollSpeed = 98;
    /**
     * Main-menu string ids; position 0 is skipped when no game is saved and position 3 when
     * DialogManager is unavailable.
     */
    public static final int[] mainMenuIds = {4, 3, 5, 6, 8, 9, 10, 11};
    public static boolean hasSavedGame = false;
    public static final int[] mainMenuIdsWithoutContinue = {3, 5, 6, 8, 9, 10, 11};
    /**
     * Label of the sound entry (string 8 followed by string 23 or 24), rebuilt whenever soundOn
     * changes.
     */
    public static String soundLabel = "";
    /**
     * mainMenuYWithoutContinue = 24, mainMenuY = 16, promoArrowY = 68,
     * promoArrowYWithoutContinue = 51.
     */
    public static final int mainMenuYWithoutContinue = (160 - 16 * mainMenuIdsWithoutContinue.length) / 2;
    public static final int mainMenuY = (160 - 16 * mainMenuIds.length) / 2;
    public static final int promoArrowY = mainMenuYWithoutContinue + 48 - 4;
    public static final int promoArrowYWithoutContinue = mainMenuY + 32 + 3;
    /**
     * Pause menu positions: resume, restart, sound, help, main menu and quit, as handlePauseMenu
     * acts on them.
     */
    static final int[] pauseMenuIds = {14, 15, 8, 9, 16, 17};
    /**
     * (160 - 6 * 16) / 2 = 32, which centres the six 16-pixel rows.
     */
    int pauseMenuY = (160 - pauseMenuIds.length * 16) / 2;
    private static String loadingText;
    static byte[] textData;
    /**
     * Separator positions in textData, with 0 before the first string and the data length after
     * the last.
     */
    static short[] textOffsets;
    /**
     * Last clip set through setClipRect, kept even when no Graphics is attached.
     */
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    /**
     * 32 KB output buffer of encodePng, allocated on first use and dropped by loadStep once the
     * level's images are built.
     */
    static byte[] pngBuffer;
    static int pngPos = 0;
    /**
     * Byte table for crc32, filled by initCrcTable when run starts.
     */
    public static int[] crcTable = new int[256];
    /**
     * Offset of the current chunk's type field; chunk CRCs are computed from here.
     */
    static int chunkStart;
    /**
     * Action the confirmation box carries out on confirm: 0 restarts the level, 1 goes to the main
     * menu, 2 and 3 quit, 4 starts a new game.
     */
    private static int pendingMenuId;
    /**
     * Milliseconds played, added by run only while gameState is 3.
     */
    public static long playTime;
    /**
     * Level statistics shown on the result screen and fed to computeScore and rankIndex;
     * heartCount is set to the rank when that screen draws.
     */
    public static int coinCount;
    public static int killCount;
    public static int itemCount;
    public static int heartCount;
    /**
     * Makes setState(12) start sound 1 when the main menu is entered.
     */
    public static boolean startRequested = false;
    /**
     * Music switch, saved as byte 1 of the record.
     */
    static boolean soundOn;
    /**
     * One Player per sound index, created from soundData when first played and closed when
     * stopped.
     */
    static Player[] players;
    static byte[][] soundData;
    /**
     * Sound now playing or -1; lastSound remembers a sound stopped by pauseSound for resumeSound,
     * and soundLoop is the loop count passed to startSound.
     */
    static int currentSound = -1;
    static int lastSound = -1;
    static int soundLoop = -1;
    static int soundCount;

    static {
        Font.getDefaultFont().stringWidth("MISSION 5");
    }

    /**
     * Defaults for a missing record: no save, only the first level unlocked and every score at
     * -9999, below anything computeScore can return, since all of its terms are zero or more.
     */
    private static void resetProgress() {
        savedLevel = -1;
        savedDifficulty = -1;
        maxUnlocked = 0;
        for(int i = 0; i < bestScores.length; ++i) {
            for(int j = 0; j < bestScores[i].length; ++j) {
                bestScores[i][j] = -9999;
            }
        }
    }

    /**
     * Record 1 holds 6 flag bytes followed by the 3x5 bestScores as little-endian ints, 66 bytes
     * in all. Loading resets the defaults first, so a store with no record leaves savedLevel and
     * savedDifficulty at -1 and every score at -9999. All exceptions are swallowed.
     */
    private static void persistProgress(boolean save) {
        if(!save) {
            resetProgress();
        }

        try {
            RecordStore store = RecordStore.openRecordStore("GR", true);
            if(save) {
                // Only the first pos bytes (66 here) go to the store; the array just has room for
                // them.
                byte[] data = new byte[800];
                int pos = 0;
                // Each pos++ keeps pos equal to the next free index, so the scores start at 6
                // after the six flag bytes.
                pos++;
                data[0] = (byte)(saveFlag ? 1 : 0);
                pos++;
                data[1] = (byte)(soundOn ? 1 : 0);
                pos++;
                data[2] = (byte)maxUnlocked;
                pos++;
                data[3] = (byte)savedDifficulty;
                pos++;
                // -1 (no save) is written as 255 and reads back as -1, because record bytes are
                // signed when loaded into an int; savedDifficulty behaves the same.
                data[4] = (byte)(savedLevel & 255);
                pos++;
                data[5] = (byte)gameMode;
                for(int i = 0; i < bestScores.length; ++i) {
                    for(int j = 0; j < bestScores[i].length; ++j) {
                        pos = writeIntLE(data, pos, bestScores[i][j]);
                    }
                }
                // In a new store the first record gets id 1, and every later save overwrites that
                // record in place.
                if(store.getNumRecords() == 0) {
                    store.addRecord(data, 0, pos);
                } else {
                    store.setRecord(1, data, 0, pos);
                }
            } else if(store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                int pos = 0;
                pos++;
                saveFlag = record[0] != 0;
                pos++;
                soundOn = record[1] != 0;
                pos++;
                maxUnlocked = record[2];
                pos++;
                savedDifficulty = record[3];
                pos++;
                savedLevel = record[4];
                pos++;
                gameMode = record[5];
                for(int i = 0; i < bestScores.length; ++i) {
                    for(int j = 0; j < bestScores[i].length; ++j) {
                        // readInt assembles the four little-endian bytes that writeIntLE wrote, in
                        // the same row-by-row order.
                        bestScores[i][j] = readInt(record, pos);
                        pos += 4;
                    }
                }
            }

            if(store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void markSaveAndPersist() {
        saveFlag = true;
        persistProgress(true);
    }

    private static void loadProgress() throws Exception {
        persistProgress(false);
    }

    /**
     * Full-screen mode and the key history are set before the loop thread starts, since run
     * repaints at once and keyReleased writes into keyHistory.
     */
    GameCanvas() {
        this.setFullScreenMode(true);
        keyHistory = new int[32];
        cheatReady = false;
        cheatBuffer = "";
        new Thread(this).start();
    }

    /**
     * Called when the canvas leaves the screen: the run loop idles, a living unit is paused and
     * sound stops. A sound that is playing is stopped by pauseSound, which clears currentSound, so
     * resumeSound restarts it later; only a sound that is not playing at this moment reaches
     * resolvePendingState.
     */
    protected final void hideNotify() {
        paused = true;
        if(GameObject.mainUnit != null && GameObject.mainUnit.health > 0) {
            GameObject.mainUnit.pauseUnit();
        }

        pauseSound();
        pendingState = resolvePendingState(currentSound);
        stopSound(currentSound);
    }

    // Returns the sound that should restart on resume, if it is still within its play time.
    private static int resolvePendingState(int state) {
        switch(state) {
        case 2:
            if(System.currentTimeMillis() - finishSession < 3200L) {
                return 2;
            }
        case 1:
            if(System.currentTimeMillis() - finishSession < 22500L) {
                return 1;
            }
        case 0:
            if(System.currentTimeMillis() - finishSession < 4000L) {
                return 0;
            }
            break;
        default:
            break;
        }
        return -1;
    }

    /**
     * Called when the canvas returns. Gameplay (state 3) goes to the pause menu through
     * checkPause(true), which records state 3 as the state to resume, and an open pause menu just
     * resets its selection. A full repaint follows, the remembered sound restarts, and the cleared
     * cache makes the next gameplay frame redraw the whole map buffer.
     */
    protected final void showNotify() {
        if(gameState == 3) {
            checkPause(true);
            menuSelection = 0;
        } else if(gameState == 9) {
            menuSelection = 0;
        }

        redrawMode = 3;
        paused = false;
        resumeSound();
        if(pendingState != -1) {
            playSound(pendingState);
            pendingState = -1;
        }

        resetCacheCoords();
    }

    /**
     * Saves progress only in the campaign, then calls GloftFAR2.quitApp.
     */
    private static void endSession() {
        if(returnMode == 0) {
            markSaveAndPersist();
        }

        GloftFAR2.quitApp();
    }

    /**
     * Frame loop of the game thread: each pass asks for one paint, waits until paint has run
     * updateState and drawScreen, then holds the pace at one pass per 125 ms.
     */
    public final void run() {
        frameTick = 0;
        lastFrameTime = GameObject.currentTime();
        // The CRC table must be ready before any sprite sheet is turned into PNG data, which the
        // first states already do.
        initCrcTable();
        DialogManager.init(GloftFAR2.instance, this, 128, 160);
        defaultFont = Font.getFont(0, 0, 0);
        while(gameState != -1) {
            try {
                // While the canvas is hidden the loop spins here and requests no frames.
                if(paused) {
                    continue;
                }
                // paint clears the flag at its very start, so this wait ends as soon as the frame
                // is being handled.
                frameRequested = true;
                frameTick++;
                repaint();
                while(frameRequested) {
                    Thread.sleep(1L);
                }
                try {
                    Thread.sleep(1L);
                } catch(Exception exception) {
                }

                // Limit the loop to one frame every 125 ms.
                while(lastFrameTime + 125L > GameObject.currentTime()) {
                    try {
                        Thread.yield();
                    } catch(Exception exception) {
                    }
                }
                // elapsed is at least 125 ms, since the wait above ends only then; playTime grows
                // only during gameplay.
                long now = GameObject.currentTime();
                int elapsed = (int)(now - lastFrameTime);
                drawState += elapsed;
                lastFrameTime = now;
                if(gameState == 3) {
                    playTime += (long)elapsed;
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        // The loop ends once gameState is -1, and campaign progress is saved on the way out.
        if(returnMode == 0) {
            markSaveAndPersist();
        }
    }

    /**
     * Runs a whole frame on the paint thread: keys are sampled first so the handlers see this
     * frame's presses, updateState errors are swallowed so the screen is still drawn, and cheat
     * digits are checked last.
     */
    public final void paint(Graphics graphics) {
        // Cleared before anything else so run stops waiting even when this call returns early
        // below.
        frameRequested = false;
        if(painting) {
            return;
        }

        painting = true;
        screenGraphics = graphics;
        updateKeyState();
        try {
            updateState();
        } catch(Exception exception) {
        }
        drawScreen();
        painting = false;
        screenGraphics = null;
        handleCheats();
    }

    /**
     * Intro of state 19: every 3 s introStep advances and the next text is wrapped to 122 pixels
     * and paginated, so string 56 shows after 3 s, string 39 after 6 s, its next page after 9 s,
     * and state 10 begins after 12 s. The menu-background calls build images only while none exist
     * for palette 0, so repeating them every frame does no further work.
     */
    private static void tickIntroTimer() {
        if(introStep == 1) {
            loadMenuBackground(0, false);
        } else if(introStep == 2) {
            loadMenuBackground(0, true);
        }

        if(titleTimer + 3000L < System.currentTimeMillis()) {
            ++introStep;
            titleTimer = System.currentTimeMillis();
            if(introStep == 1) {
                strings[56] = fontRenderer.wrapText(strings[56], 122);
                Sprite.paginate(strings[56], 11);
            } else if(introStep == 2) {
                strings[39] = fontRenderer.wrapText(strings[39], 122);
                Sprite.paginate(strings[39], 11);
            } else if(introStep == 3) {
                Sprite.page++;
            }
        }

        if(introStep > 3) {
            setState(10);
        }
    }

    /**
     * Blanks the 16-pixel strip at the bottom of the 160-pixel screen.
     */
    private static void clearHud(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 144, 128, 16);
        graphics.fillRect(0, 144, 128, 16);
    }

    private static void drawCenteredText(Graphics graphics, String s) {
        fontRenderer.drawString(graphics, s, 64, 12, 17);
    }

    /**
     * shade rises from 15 to 255 in steps of 16 while half shrinks by 4 per pass from 64 to 4,
     * each pass drawn on row y.
     */
    private static void drawGradient(Graphics graphics, int y) {
        for(int i = 0; i < 16; ++i) {
            int shade = 15 + (i << 4);
            graphics.setColor(shade, shade, shade);
            int half = 64 - (i * 64 >> 4);
            graphics.drawLine(64 - half, y, 64 + half - 1, y);
        }
    }

    /**
     * Draws the screen of the current gameState. Static screens repaint in full only when
     * redrawMode is 3, and drawLabels adds the soft-key labels in every state.
     */
    private void drawScreen() {
        switch(gameState) {
        case 0:
            if(titleImage != null) {
                fillScreen(0xffffff);
                screenGraphics.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, (160 - titleImage.getHeight()) / 2, 20);
            }
            break;
        case 2: {
            // Loading screen: the title, the level name and the wrapped briefing are drawn once,
            // then the progress bar every frame.
            if(redrawMode == 3) {
                fillScreen(0);
                drawLevelTitle(screenGraphics);
                fontRenderer.drawString(screenGraphics, getText(0 + selectedLevel + 5), 64, 35, 17);
                fontRenderer.setLineHeight(2);
                fontRenderer.drawWrapped(screenGraphics, loadingText, 64, 60, 17);
                redrawMode = 0;
            }

            screenGraphics.setClip(0, 0, 128, 128);
            drawGradient(screenGraphics, 40);
            screenGraphics.setClip(29, 150, 80, 7);
            int color = screenGraphics.getColor();
            screenGraphics.setColor(1143664);
            screenGraphics.drawRect(29, 150, 70, 6);
            screenGraphics.setColor(735562);
            screenGraphics.drawRect(29, 151, 70, 4);
            screenGraphics.setColor(2579513);
            screenGraphics.drawRect(29, 152, 70, 2);
            screenGraphics.setColor(8713708);
            // The fill grows with transitionOffset: 68 * 52 / 104 = 34 pixels halfway, and the
            // full 68 at 104.
            screenGraphics.drawLine(30, 153, 30 + 68 * transitionOffset / 104, 153);
            fontRenderer.drawString(screenGraphics, strings[0], 64, 144, 17);
            screenGraphics.setColor(color);
            break;
        }
        case 3:
            // Gameplay: the buffered map is copied into the 142-pixel view, objects are drawn over
            // it, then the status panel below.
            screenGraphics.setClip(0, 0, 128, 142);
            setClipRect(0, 0, 128, 142);
            drawScrollingBackground();
            screenGraphics.setClip(0, 0, 128, 142);
            drawWorld();
            if(hudDirty) {
                drawStatusBar(screenGraphics);
            }

            drawHud(screenGraphics);
            // Black bars close in from top and bottom; startLevel sets 80 and updateCamera takes 5
            // per frame, so they are gone after 16 frames.
            if(transitionOffset > 0) {
                screenGraphics.setClip(0, 0, 128, 142);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, transitionOffset);
                screenGraphics.fillRect(0, 142 - transitionOffset, 128, transitionOffset);
            }

            GameObject.mainUnit.drawOverlay();
            // letterboxMode 3 adds fixed 20-pixel bars at top and bottom.
            if(GameObject.letterboxMode == 3) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 20);
                screenGraphics.fillRect(0, 140, 128, 20);
            }
            break;
        case 4:
            drawFailedMenu(screenGraphics);
            break;
        case 5:
            drawResultScreen(screenGraphics);
            break;
        case 7:
            if(redrawMode == 3) {
                drawBackground(screenGraphics, 0);
                redrawMode = 0;
            }

            // Only unlocked entries are drawn: maxUnlocked + 1 of the five.
            drawMenuItems(screenGraphics, levelMenuIds, maxUnlocked + 1, menuSelection, 64, this.levelMenuY, 16, 100);
            break;
        case 9:
            if(redrawMode == 3) {
                clearScreen();
                redrawMode = 0;
            }

            drawMenuItems(screenGraphics, pauseMenuIds, pauseMenuIds.length, menuSelection, 64, this.pauseMenuY, 16, 80);
            screenGraphics.setClip(0, 0, 128, 160);
            break;
        case 10:
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            screenGraphics.setColor(0xffffff);
            setClipRect(0, 0, 128, 160);
            fontRenderer.drawString(screenGraphics, strings[1], 64, 80, 17);
            break;
        case 11:
            drawBackground(screenGraphics, 0);
            redrawMode = 0;
            // frameCounter % 10 is 6 to 9 on four frames of every ten, so the prompt blinks.
            if(frameCounter % 10 > 5) {
                fontRenderer.drawString(screenGraphics, strings[2], 64, 80, 17);
            }
            break;
        case 12:
            if(redrawMode == 3) {
                drawBackground(screenGraphics, 1);
                redrawMode = 0;
            }

            drawMainMenu(screenGraphics, menuSelection);
            if(gameMode == 0 && DialogManager.isAvailable()) {
                // The arrow shows frame 0 on every third tick and frame 1 otherwise.
                int arrowY = hasSavedGame ? promoArrowY : promoArrowYWithoutContinue;
                if(frameTick % 3 == 0) {
                    menuSprite.paintFrame(screenGraphics, 0, 112, arrowY, 0, 0, 4);
                } else {
                    menuSprite.paintFrame(screenGraphics, 1, 112, arrowY, 0, 0, 4);
                }
            }
            break;
        case 14:
            DialogManager.paint(screenGraphics);
            break;
        case 16:
            drawDifficultyMenu(screenGraphics);
            break;
        case 17:
            drawAbout(screenGraphics);
            break;
        case 18:
            drawHelp(screenGraphics, true);
            break;
        case 19:
            fillScreen(0);
            setClipRect(0, 0, 128, 160);
            fontRenderer.setLineHeight(4);
            if(introStep == 0) {
                screenGraphics.setClip(0, 0, 128, 160);
            } else if(introStep == 1) {
                fontRenderer.drawPage(screenGraphics, strings[56], Sprite.page, 65, 85, 3);
            } else {
                fontRenderer.drawPage(screenGraphics, strings[39], Sprite.page, 65, 85, 3);
            }
            break;
        case 20:
            drawHelp(screenGraphics, false);
            break;
        case 21:
            // Confirmation box over what was on screen: the pause menu is redrawn behind it, or
            // the menu background when coming from the main menu, or a black screen when coming
            // from the mission-failed menu.
            if(previousState != 12 && previousState != 4) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(5, 148, 118, 9);
                clearHud(screenGraphics);
                if(redrawMode == 3) {
                    clearScreen();
                    drawMenuItems(screenGraphics, pauseMenuIds, pauseMenuIds.length, menuSelection, 64, pauseMenuY, 16, 80);
                    redrawMode = 0;
                }
            } else if(previousState == 12) {
                drawBackground(screenGraphics, 0);
            } else {
                fillScreen(0);
            }

            screenGraphics.setColor(0);
            screenGraphics.setClip(4, 60, 122, 42);
            screenGraphics.fillRect(4, 60, 120, 40);
            screenGraphics.setColor(8713708);
            screenGraphics.drawRect(4, 60, 120, 40);
            fontRenderer.setPalette(0);
            fontRenderer.setLineHeight(2);
            // From the main menu, position 7 (quit) shows string 57 and any other position (new
            // game) string 63; from elsewhere it is always string 57.
            if(previousState == 12) {
                if(menuSelection == 7) {
                    fontRenderer.drawWrapped(screenGraphics, strings[57], 64, 84, 3);
                } else {
                    fontRenderer.drawWrapped(screenGraphics, strings[63], 64, 84, 3);
                }
            } else {
                fontRenderer.drawWrapped(screenGraphics, strings[57], 64, 84, 3);
            }
            break;
        case 22:
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            fontRenderer.drawWrapped(screenGraphics, strings[58], 64, 84, 3);
            break;
        case 23:
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            fontRenderer.drawWrapped(screenGraphics, strings[64], 64, 84, 3);
            break;
        // Logo sequence: images load on first use, the first shows for 3 frames and the second for
        // 5; then both are dropped, state 0 begins and the title image and menu background load.
        // An exception skips the frame's drawing.
        case 1000:
            try {
                if(mobileLogo == null) {
                    mobileLogo = Image.createImage("/mobile.png");
                }

                if(spLogo == null) {
                    spLogo = Image.createImage("/sp.png");
                }

                fillScreen(0xffffff);

                if(logoFrames < 3) {
                    screenGraphics.drawImage(mobileLogo, 17, 46, 0);
                    logoFrames++;
                } else if(logoFrames < 8) {
                    screenGraphics.drawImage(spLogo, 7, 32, 0);
                    logoFrames++;
                } else {
                    mobileLogo = null;
                    spLogo = null;
                    setState(0);
                    loadLogo();
                    loadMenuBackground(0, false);
                }
            } catch(Exception exception) {
            }
            break;
        default:
            fillScreen(0);
            break;
        }
        drawLabels(screenGraphics);
    }

    private static void drawTopBar(Graphics graphics) {
        sprites[6].paintFrame(graphics, 56, 3, 160, 0, 0, 0);
    }

    /**
     * Repaints the whole status panel and resets the last painted values to -1, so drawHud draws
     * every counter again over the fresh panel; the message also goes back to the level name.
     */
    private static void drawStatusBar(Graphics graphics) {
        fillScreen(0);
        graphics.setClip(0, 142, 128, 12);
        graphics.setColor(0);
        graphics.fillRect(0, 142, 128, 12);
        hudText = getText(0 + selectedLevel);
        setClipRect(0, 0, 128, 160);
        sprites[6].paintAnimFrame(graphics, 44, 0, 0, 142, 0, 0, 0);
        drawTopBar(graphics);
        hudDirty = false;
        lastBarValue = -1;
        lastMedkitCount = -1;
        lastGrenadeCount = -1;
        setClipRect(0, 0, 128, 142);
    }

    /**
     * Redraws each panel value only when it differs from the last one painted, since the panel
     * outside the 142-pixel view is not cleared every frame.
     */
    private static void drawHud(Graphics graphics) {
        if(lastBarValue != GameObject.player.health) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(4210728);
            graphics.fillRect(82, 147, 45, 4);
            if(GameObject.player.health != 0) {
                graphics.setColor(3014400);
                // Bar width is 43 * health / maximum - 1: health 50 of 100 gives 20 pixels; the
                // maximum depends on the difficulty.
                graphics.fillRect(83, 147, 43 * GameObject.player.health / GameObject.maxHealth[selectedDifficulty] - 1, 2);
                graphics.setColor(1612292);
                graphics.fillRect(83, 149, 43 * GameObject.player.health / GameObject.maxHealth[selectedDifficulty] - 1, 2);
            }

            lastBarValue = GameObject.player.health;
        }

        if(lastGrenadeCount != GameObject.mainUnit.weaponSlots[1]) {
            graphics.setClip(55, 147, 5, 5);
            graphics.setColor(7367760);
            graphics.fillRect(55, 147, 5, 5);
            setClipRect(0, 0, 128, 160);
            fontRenderer.drawString(graphics, GameObject.mainUnit.weaponSlots[1] + "", 55, 152, 20);
            lastGrenadeCount = GameObject.mainUnit.weaponSlots[1];
        }

        if(lastMedkitCount != GameObject.mainUnit.itemCounts[1]) {
            graphics.setClip(30, 147, 10, 5);
            graphics.setColor(7367760);
            graphics.fillRect(30, 147, 10, 5);
            setClipRect(0, 0, 128, 160);
            fontRenderer.drawString(graphics, GameObject.mainUnit.itemCounts[1] + "", 30, 152, 20);
            lastMedkitCount = GameObject.mainUnit.itemCounts[1];
        }

        // At 0 the message and its target are dropped and the level name returns.
        hudTimer--;
        if(hudTimer == 0) {
            hudTargetId = -1;
            hudTargetIndex = -1;
            hudText = getText(0 + selectedLevel);
        }

        // If the marked object is gone or dead, hudTimer 1 shows the message for this frame and
        // ends it on the next.
        if(hudTargetIndex > 0 && (GameObject.objects[hudTargetIndex] == null || GameObject.objects[hudTargetIndex].health <= 0)) {
            hudTimer = 1;
        }

        if(hudTimer > 0) {
            graphics.setClip(0, 0, 128, 29);
            if(hudTimer <= 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 20);
                graphics.setColor(8713708);
                graphics.drawRect(0, 0, 127, 19);
            } else {
                graphics.setColor(255);
                graphics.fillRect(0, 0, 128, 29);
            }

            setClipRect(0, 0, 128, 20);
            fontRenderer.setLineHeight(2);
            if(hudText != null) {
                fontRenderer.setLineHeight(2);
                if(fontRenderer.lineCount(hudText) > 0) {
                    fontRenderer.drawWrapped(graphics, hudText, 64, 11, 17);
                } else {
                    fontRenderer.drawWrapped(graphics, hudText, 64, 18, 17);
                }
            }
        }

        setClipRect(0, 0, 128, 142);
    }

    // timeAndId: the last two digits give the display time, the rest the id of the object to mark.
    public static void showHudMessage(int index, int timeAndId) {
        if(index < 0) {
            hudText = getText(0 + selectedLevel);
        } else {
            hudText = getText(5 + index);
        }
        // For 1240: hudTimer is 40 / 2 = 20 frames and hudTargetId is 12.
        hudTimer = timeAndId % 100 / 2;
        hudTargetId = timeAndId / 100;
        if(hudTargetId <= 0) {
            hudTargetId = -1;
            return;
        }

        // Puts the marker above the matching object, 34 pixels up for type 100 and otherwise 8
        // pixels above the top of its bounds; positions are 8.8 fixed point, hence the shift. The
        // loop does not stop at a match, so the last matching index wins.
        for(int i = 0; i < GameObject.objects.length; ++i) {
            if(GameObject.objects[i] != null && GameObject.objects[i].id == hudTargetId) {
                int offsetY;
                if(GameObject.objects[i].type == 100) {
                    offsetY = -34;
                } else {
                    int[] bounds = GameObject.objects[i].getBounds();
                    offsetY = (bounds[1] - GameObject.objects[i].pos[1] >> 8) - 8;
                }

                GameObject.marker.pos[0] = GameObject.objects[i].pos[0] + 0;
                GameObject.marker.pos[1] = GameObject.objects[i].pos[1] + (offsetY << 8);
                GameObject.marker.setAnimation(41);
                hudTargetIndex = i;
            }
        }
    }

    /**
     * While transitionOffset is positive the reveal plays (showMissionFailed starts it at 160 and
     * each reveal frame takes 5, so 32 frames); then the three-entry menu is drawn.
     */
    private void drawFailedMenu(Graphics g) {
        if(transitionOffset > 0) {
            drawTwoLineReveal(g, strings[50], strings[61]);
            return;
        }
        setHudLabels(26, -1);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        imageLoadIndex = 0;
        drawMenuItems(g, failedMenuIds, failedMenuIds.length, menuSelection, 64, 55, 16, 90);
    }

    /**
     * Keys are discarded until the reveal ends. 49184 is the OR of the masks for codes -6, -5 and
     * 53. Position 0 retries from the checkpoint snapshot and adds 1 to itemCount, which takes 50
     * from the item bonus in computeScore; positions 1 and 2 ask to confirm a restart (0) or a
     * return to the main menu (1).
     */
    private void handleFailedMenu() {
        if(transitionOffset > 0) {
            clearAllKeys();
            return;
        }

        switch(readMenuInput(failedMenuIds.length)) {
        case 49184:
            switch(menuSelection) {
            case 0:
                clearAllKeys();
                startLevel(saveState);
                itemCount++;
                return;
            case 1:
                clearAllKeys();
                requestMenu(0);
                return;
            case 2:
                requestMenu(1);
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * topEdge = 160 - transitionOffset. At 160 it is 0; at 120, black panels cover rows 0-40 and
     * 120-160 with the two texts on their inner edges; at 80 or below the whole screen is black
     * with both lines near the middle. Each call takes 5 from transitionOffset, so the drawing
     * drives the reveal and the handlers wait for it to reach 0.
     */
    private static void drawTwoLineReveal(Graphics graphics, String topText, String bottomText) {
        int topEdge = 160 - transitionOffset;
        int topX = (128 - Font.getDefaultFont().stringWidth(topText)) / 2;
        int bottomX = (128 - Font.getDefaultFont().stringWidth(bottomText)) / 2;
        drawScrollingBackground();
        if(transitionOffset > 80) {
            graphics.setClip(0, 0, 128, topEdge);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, topEdge);
            graphics.setColor(0xff0000);
            graphics.drawString(topText, topX, topEdge - 5, 36);
            graphics.setClip(0, 160 - topEdge, 128, topEdge);
            graphics.setColor(0);
            graphics.fillRect(0, 160 - topEdge, 128, topEdge);
            graphics.setColor(0xff0000);
            graphics.drawString(bottomText, bottomX, 160 - topEdge - 3 + 6, 20);
        } else {
            graphics.setClip(0, 0, 128, 160);
            graphics.fillRect(0, 0, 128, 160);
            graphics.setColor(0xff0000);
            graphics.drawString(topText, topX, 74, 36);
            graphics.drawString(bottomText, bottomX, 80, 20);
        }

        transitionOffset -= 5;
    }

    /**
     * Plays the reveal first, then shows the statistics; the left label appears only in the
     * campaign (returnMode other than 1).
     */
    private void drawResultScreen(Graphics graphics) {
        if(transitionOffset > 0) {
            drawTwoLineReveal(graphics, strings[59], strings[60]);
            return;
        }
        if(returnMode == 1) {
            setHudLabels(-1, 25);
        } else {
            setHudLabels(27, 25);
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(0xffffff);
        graphics.drawLine(0, 1, 128, 1);
        graphics.drawLine(0, 15, 128, 15);
        graphics.setColor(255);
        graphics.fillRect(0, 2, 128, 13);
        drawCenteredText(graphics, strings[49]);
        drawResultStats(graphics);
    }

    /**
     * Confirm in the campaign moves on to the next level in play order through advanceLevel, or to
     * the ending (state 22) after level index 4. Back (code -7) unloads the level, opens level
     * select and flags the menu music for the next time the main menu is entered.
     */
    private static void handleResultScreen() {
        if(transitionOffset > 0) {
            clearAllKeys();
            return;
        }
        if(isPressed(49184) && returnMode != 1) {
            if(selectedLevel < 4) {
                clearAllKeys();
                advanceLevel();
                return;
            }
            setState(22);
            unloadGameAssets();
            return;
        }
        if(isPressed(65536)) {
            clearAllKeys();
            unloadGameAssets();
            transitionOffset = 0;
            menuSelection = 0;
            startRequested = true;
            loadMenuBackground(0, true);
            setState(7);
        }
    }

    /**
     * Splits the line into 10 parts going from (x2, y2) toward (x1, y1) and draws the even ones,
     * giving 5 dashes.
     */
    private static void drawDashedLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;

        for(int i = 0; i < 10; ++i) {
            if(i % 2 == 0) {
                graphics.drawLine(x2 + dx * i / 10, y2 + dy * i / 10, x2 + dx * (i + 1) / 10, y2 + dy * (i + 1) / 10);
            }
        }
    }

    /**
     * World positions are 8.8 fixed point; shifting by 8 and subtracting the camera gives the
     * screen pixels of the line from the player to the target.
     */
    private void drawWorld() {
        if(GameObject.hasTarget && GameObject.showTargetLine) {
            int fx = (GameObject.target.pos[0] >> 8) - (cameraX - 0);
            int fy = (GameObject.target.pos[1] >> 8) - (cameraY - 0);
            int sx = (GameObject.player.pos[0] >> 8) - (cameraX - 0);
            int sy = (GameObject.player.pos[1] >> 8) - (cameraY - 0);
            screenGraphics.setClip(0, 0, 128, 142);
            screenGraphics.setColor(65280);
            drawDashedLine(screenGraphics, fx, fy, sx, sy);
        }

        GameObject.drawAll(screenGraphics, cameraX - 0, cameraY - 0);
        if(GameObject.hasTarget) {
            GameObject.target.draw();
        }

        if(GameObject.hasCrosshair && GameObject.mainUnit.weaponSlots[1] > 0) {
            GameObject.crosshair.draw();
        }
    }

    private static void fillScreen(int color) {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Advances the current state by one frame; does nothing while GameObject reports a suspension.
     */
    private void updateState() throws Exception {
        if(GameObject.isSuspended()) {
            return;
        }

        frameCounter++;
        if(frameCounter > 10000) {
            frameCounter = 0;
        }

        switch(gameState) {
        case -1:
            endSession();
            return;
        case 0:
            // The font is needed by most later screens; its images are built only for palette 0
            // (the loop runs once), then its raw data is released.
            if(loadStage != -1 && loadStage > 5) {
                loadText(0);
                strings = getTextRange(0, 64);
                fontRenderer = loadFontSprite(0);
                fontRenderer.images = new Image[fontRenderer.paletteCount][2];
                for(int i = 0; i < 1; ++i) {
                    fontRenderer.setPalette(i);
                    buildSpriteImages(fontRenderer, fontRenderer.images[i], false);
                }

                fontRenderer.releaseData();
                titleImage = null;
                setState(19);
                System.gc();
            }

            ++loadStage;
            return;
        case 1:
            clearAllKeys();
            if(redrawMode != 0 && redrawMode != 3) {
                if(isPressed(16416)) {
                    setState(2);
                }

                resetStats();
                if(isPressed(15700)) {
                    if(isPressed(5140)) {
                        Sprite.page--;
                    }

                    if(isPressed(10560)) {
                        Sprite.page++;
                    }

                    if(Sprite.page < 0) {
                        Sprite.page = 0;
                        return;
                    }

                    if(Sprite.page >= Sprite.pageCount) {
                        Sprite.page = Sprite.pageCount - 1;
                        return;
                    }

                    redrawMode = 1;
                    return;
                }
                break;
            }
            if(isPressed(-1)) {
                redrawMode = 1;
                return;
            }
            break;
        case 2:
            // Below 100, loading continues one step per frame. From there the value steps by 4,
            // and at 104 gameplay starts, which switches to state 3 through startLevel.
            if(transitionOffset < 100) {
                loadStep(selectedLevel);
                return;
            }
            if(transitionOffset == 104) {
                resetStats();
                startGameplay();
            } else if(transitionOffset == 108) {
                setState(3);
                transitionOffset = 71;
            }

            transitionOffset += 4;
            return;
        case 3:
            // Pausing is checked first, so a frame that opens the pause menu moves nothing.
            if(checkPause(false)) {
                return;
            }

            // Order: camera mode and shake, then timers, then the buffer, script and objects in
            // updateCamera.
            updateCameraMode();
            updateTimers();
            updateCamera();
            return;
        case 4:
            handleFailedMenu();
            return;
        case 5:
            handleResultScreen();
            return;
        case 7:
            handleLevelSelect();
            return;
        case 9:
            handlePauseMenu();
            return;
        case 10:
            // 32768 (code -6) chooses sound on and 65536 (code -7) sound off. loadProgress reads
            // the stored sound setting, so soundOn is set after it and this choice takes effect.
            if(isPressed(32768)) {
                loadSounds();
                loadProgress();
                soundOn = true;
                playSound(1);
                setState(11);
                return;
            }
            if(isPressed(65536)) {
                loadSounds();
                loadProgress();
                setState(11);
                soundOn = false;
                return;
            }
            break;
        case 11: {
            // 32 and 16384 are the masks of codes 53 and -5.
            if(!isPressed(32) && !isPressed(16384)) {
                break;
            }
            setState(12);
            loadText(3);
            aboutParts = getTextRange(0, 3);
            aboutText = aboutParts[0] + aboutParts[1] + aboutParts[2] + aboutParts[3];
            String version = GloftFAR2.instance.getAppProperty("MIDlet-Version");
            // The version number replaces the '^' marker in the text.
            int i;
            if((i = aboutText.indexOf("^")) < 0) {
                i = 1;
            }

            // i is kept at most length - 2 so substring(i + 1) stays in range; for "Ver^1" the '^'
            // at 3 gives "Ver" + " " + version + "1".
            if(i >= aboutText.length() - 1) {
                i = aboutText.length() - 2;
            }

            aboutText = aboutText.substring(0, i) + " " + version + aboutText.substring(i + 1);
            aboutParts = null;
            return;
        }
        case 12:
            handleMainMenu();
            return;
        case 14:
            handleDialog();
            break;
        case 16:
            handleDifficultyMenu();
            return;
        case 17:
            handleAbout();
            return;
        case 18:
            handleHelp();
            return;
        case 19:
            tickIntroTimer();
            return;
        case 20:
            handlePauseHelp();
            return;
        case 21:
            handleConfirm();
            return;
        case 22:
            // Ending screen: confirm opens state 23 when DialogManager is available and the about
            // screen (17) otherwise.
            if(isPressed(49184)) {
                if(DialogManager.isAvailable()) {
                    setState(23);
                    return;
                }
                loadMenuBackground(0, true);
                setState(17);
                return;
            }
            break;
        case 23:
            if(isPressed(49184)) {
                setState(14);
                return;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builds a playable level from loaded assets: a null state starts from the map data, a
     * snapshot restores a checkpoint. The collision map is built before restoreState creates and
     * activates objects, and the cache reset makes the first frame redraw the whole map buffer.
     */
    private static void startLevel(int[] state) {
        menuBackground = null;
        resetCacheCoords();
        stopAnimation();
        GameObject.resetStatics();
        GameObject.clearLists();
        targetX = 0;
        targetX = 0;
        buildAlphaMask();
        restoreState(state);
        GameObject.postLoad();
        setInputLock(0);
        // 80 gives the black bars 16 frames at 5 per frame; camera mode 3 centres on the unit
        // before normal following starts.
        transitionOffset = 80;
        setState(3);
        GameObject.flashTimer = 0;
        setCameraMode(3);
        GameObject.showTargetLine = false;
        soundPaused = false;
        GameObject.onLevelStart();
    }

    /**
     * The buffer is brought up to the camera position before the script and objects update. While
     * the bars shrink, setInputLock(0) clears all keys every frame, so input waits until they are
     * gone.
     */
    private static void updateCamera() {
        setViewAt(cameraX, cameraY);
        if(transitionOffset > 0) {
            transitionOffset -= 5;
            setInputLock(0);
        }

        if(animActive) {
            stepAnimation(false);
        }

        GameObject.updateAll();
    }

    /**
     * Counts repeated presses: the same key within 300 ms adds one to repeatCount, while another
     * key or a later press starts again at 1.
     */
    private static void recordKeyTime(int keyCode) {
        if(lastKeyCode == keyCode && System.currentTimeMillis() <= 300L + lastKeyTime) {
            ++repeatCount;
        } else {
            lastKeyCode = keyCode;
            repeatCount = 1;
        }

        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * True while keyCode is still the last key pressed and at least ticks frames have passed since
     * it went down; updateKeyState adds one frame per paint.
     */
    public static boolean isHeld(int keyCode, long ticks) {
        if((heldKeyMask & keyCode) != 0 && heldTicks >= ticks) {
            return true;
        }
        return false;
    }

    public static void clearHeldTicks() {
        heldTicks = 0;
    }

    private static void setHeldKey(int keyCode) {
        heldKeyMask = keyCode;
        heldTicks = 0;
    }

    private static void clearHeldKey(int keyCode) {
        if((heldKeyMask & keyCode) != 0) {
            heldKeyMask = 0;
        }
    }

    public static void setKeyFilter(int filter) {
        keyFilter = filter;
    }

    /**
     * Takes this frame's key snapshot. A key pressed since the last frame is in keysPressed for
     * one frame and stays in keysHeld until released. A release that came before any snapshot saw
     * the key is parked in keysReleased: this frame still reports the press, then the key is
     * removed, so a tap shorter than a frame counts once.
     */
    private static void updateKeyState() {
        if(inputLock > 0) {
            --inputLock;
        }

        keysPressed = ~keysHeld & keysDown;
        keysHeld = keysDown;
        keysDown &= ~keysReleased;
        keysReleased = 0;
        ++heldTicks;
    }

    public static boolean isPressed(int keyCode) {
        if((keysPressed & keyFilter & keyCode) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isDown(int keyCode) {
        if((keysHeld & keyFilter & keyCode) != 0) {
            return true;
        }
        return false;
    }

    private static void setInputLock(int value) {
        inputLock = value;
        clearAllKeys();
    }

    public static void clearAllKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
        lastKey = 0;
    }

    public static void clearGameKeys() {
        // 0x3fde covers bits 1-4 and 6-13: digit keys 1-4 and 6-9 and codes -1 to -4; keys 0 and 5
        // and codes -5 and below keep their state.
        keysHeld &= ~0x3fde;
        keysPressed &= ~0x3fde;
        keysDown &= ~0x3fde;
        lastKey &= ~0x3fde;
    }

    /**
     * Ignored while inputLock is positive; otherwise the key's mask joins keysDown for the next
     * snapshot and becomes the held key.
     */
    protected final void keyPressed(int keyCode) {
        if(inputLock > 0) {
            return;
        }

        lastKey = keyCode;
        int mask = keyCodeToMask(keyCode);
        keysDown |= mask;
        recordKeyTime(mask);
        setHeldKey(mask);
    }

    protected final void keyRepeated(int keyCode) {
    }

    /**
     * If a snapshot already saw the key it leaves keysDown now; otherwise the release waits in
     * keysReleased so the press is not lost. Every release also enters the cheat history, and 0 or
     * # marks it ready for handleCheats.
     */
    protected final void keyReleased(int keyCode) {
        if(inputLock > 0) {
            return;
        }

        int mask = keyCodeToMask(keyCode);
        lastKey = 0;
        if((keysHeld & mask) != 0) {
            keysDown &= ~mask;
        } else {
            keysReleased |= mask;
        }

        clearHeldKey(mask);
        keyHistory[keyHistoryPos] = toDigit(keyCode);
        if(keyCode == 48 || keyCode == 35) {
            cheatReady = true;
        }

        ++keyHistoryPos;
        if(keyHistoryPos >= keyHistory.length) {
            keyHistoryPos = 0;
        }
    }

    /**
     * Codes 48 to 57 map to bits 0 to 9, other known codes to higher single bits, and unknown
     * codes to 0, which no test matches.
     */
    private static int keyCodeToMask(int keyCode) {
        switch(keyCode) {
        case -7:
            return 65536;
        case -6:
            return 32768;
        case -5:
            return 16384;
        case -4:
            return 8192;
        case -3:
            return 4096;
        case -2:
            return 2048;
        case -1:
            return 1024;
        case 10:
            return 1048576;
        case 11:
            return 2097152;
        case 23:
            return 131072;
        case 35:
            return 524288;
        case 42:
            return 262144;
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
        default:
            return 0;
        }
    }

    // Opens a packed resource file: a 16-bit entry count followed by 32-bit offsets.
    private static void loadResource(String fileName, boolean readAll) {
        closeResource();
        try {
            resourceStream = "".getClass().getResourceAsStream(fileName);
            // Both header fields are little-endian. Entry i spans offsets[i] to offsets[i + 1], so
            // count offsets describe count - 1 entries, and the stream right after the header
            // stands at offsets[0].
            resourceCount = resourceStream.read() & 255;
            resourceCount += (resourceStream.read() & 255) << 8;
            resourceOffsets = new int[resourceCount];

            for(int i = 0; i < resourceCount; ++i) {
                resourceOffsets[i] = resourceStream.read() & 255;
                resourceOffsets[i] += (resourceStream.read() & 255) << 8;
                resourceOffsets[i] += (resourceStream.read() & 255) << 16;
                resourceOffsets[i] += (resourceStream.read() & 255) << 24;
            }

            // readAll keeps every entry in memory and closes the file; otherwise the stream stays
            // open and readResource reads forward. Errors are swallowed: a missing file leaves
            // resourceCount at 0, so every read returns null.
            if(readAll) {
                resourceData = new byte[resourceCount][];

                for(int i = 0; i < resourceCount - 1; ++i) {
                    int size;
                    if((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceData[i] = new byte[size];
                        new DataInputStream(resourceStream).readFully(resourceData[i]);
                    }
                }

                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                resourceIndex = 0;
            }
        } catch (Exception exception) {
        }

        System.gc();
    }

    private static void closeResource() {
        if(resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception exception) {
            }
        }

        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    // Entries of a streamed file can only be read in increasing order.
    private static byte[] readResource(int index) {
        byte[] data = null;
        if(index >= 0 && index < resourceCount - 1) {
            int size;
            // An empty entry returns null without moving the stream.
            if((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
                return null;
            }

            if(resourceData == null) {
                try {
                    // Reads skip from the current entry to the wanted one: after entry 2 is read,
                    // entry 5 skips offsets[5] - offsets[3] bytes, looping because skip may move
                    // fewer bytes than asked. An earlier entry returns null.
                    if(index < resourceIndex) {
                        return null;
                    }

                    for(long skip = resourceOffsets[index] - resourceOffsets[resourceIndex]; skip > 0L; skip -= resourceStream.skip(skip)) {
                    }

                    data = new byte[size];
                    new DataInputStream(resourceStream).readFully(data);
                    resourceIndex = index + 1;
                } catch (Exception exception) {
                }

                System.gc();
                return data;
            }
            data = resourceData[index];
            return data;
        }
        return null;
    }

    /**
     * Centres the target on the unit (reset true) and puts the camera there at once.
     */
    private static void resetCamera() {
        updateCameraFollow(true);
        setCameraPos(targetX, targetY);
    }

    /**
     * Setting the cached tile coordinates to -1 makes the next updateView redraw the whole buffer,
     * since the view may have jumped.
     */
    private static void setCameraPos(int x, int y) {
        cameraX = x;
        cameraY = y;
        targetX = x;
        targetY = y;
        cachedTileX = -1;
        cachedTileY = -1;
    }

    public static void setCameraMode(int mode) {
        cameraMode = mode;
    }

    /**
     * length counts frames; -1 stops a running shake.
     */
    public static void startShake(int length) {
        if(length == -1) {
            stopShake();
            return;
        }
        shaking = true;
        shakeStep = 0;
        shakeLength = length;
    }

    private static void stopShake() {
        shakeStep = 0;
        shakeLength = 0;
        shaking = false;
    }

    /**
     * Adds a decaying vertical wobble and random jitter: dy = 5 * (length - step) * sin(90 * step)
     * / 256 / length, so with length 4 steps 1 to 3 give 3, 0 and -1. Horizontal jitter is up to 2
     * pixels, 4 while the unit runs, and vertical jitter happens only while running. The camera is
     * clamped to the map and the shake ends after length + 1 steps.
     */
    private static void updateShake() {
        if(!shaking) {
            return;
        }

        int extra = 0;
        if(GameObject.isRunning()) {
            extra = 2;
        }

        int wave = sinDeg(90 * shakeStep);
        int dy = (5 * (shakeLength - shakeStep) * wave >> 8) / shakeLength;
        cameraX += randomRange(-(2 + extra), 2 + extra);
        cameraY = dy + cameraY + randomRange(-(0 + extra), 0 + extra);
        if(cameraX < 0) {
            cameraX = 0;
        } else if(cameraX > mapTilesW * 8 - 128) {
            cameraX = mapTilesW * 8 - 128;
        }

        if(cameraY < 0) {
            cameraY = 0;
        } else if(cameraY > mapTilesH * 8 - 142) {
            cameraY = mapTilesH * 8 - 142;
        }

        ++shakeStep;
        if(shakeStep > shakeLength) {
            stopShake();
        }
    }

    /**
     * Sets targetX and targetY, the camera goal that moveCamera moves toward. With enemies in
     * range the goal moves toward their mean; otherwise style 0 leads in the unit's facing or aim
     * direction. Style 1 or reset centres on the unit, and the goal is finally clamped so the
     * 128x142 view stays on the map.
     */
    private static void updateCameraFollow(boolean reset) {
        int sumX = 0;
        int sumY = 0;
        int count = 0;

        // Keep nearby active enemies in view together with the player.
        for(int i = 0; i < GameObject.enemyCount; ++i) {
            GameObject enemy;
            int[] delta;
            // An enemy counts when alive, active and within about 115 pixels, with under 115
            // horizontally and 127 vertically. delta is player minus enemy, so a positive delta[1]
            // means the enemy is higher and its y is taken 24 pixels further up.
            if((enemy = GameObject.enemies[i]).health > 0 && enemy.isActive()
                    && lengthVec(delta = subVec(GameObject.player.pos, enemy.pos)) >> 8 < 115
                    && Math.abs(delta[0] >> 8) < 115 && Math.abs(delta[1] >> 8) < 127) {
                sumX += enemy.pos[0] >> 8;
                if(delta[1] > 0) {
                    sumY += (enemy.pos[1] >> 8) - 24;
                } else {
                    sumY += enemy.pos[1] >> 8;
                }

                ++count;
            }
        }

        if(count > 0) {
            int sx = GameObject.player.pos[0] >> 8;
            int sy = GameObject.player.pos[1] >> 8;
            // The goal centres the view 45% of the way from the player to the enemies' mean:
            // player x 300 and mean 200 give 300 - 45 - 64 = 191, a view centre at 255.
            int goalX = sx - (sx - sumX / count) * 90 / 100 / 2 - 64;
            int goalY = sy - (sy - sumY / count) * 90 / 100 / 2 - 71;
            // More than a screen away, the target jumps; otherwise it closes 2/8 of the gap each
            // frame.
            if(Math.abs(targetX - (GameObject.player.pos[0] >> 8)) > 128) {
                targetX = goalX;
            } else {
                targetX += (goalX - targetX) * 2 / 8;
            }

            if(Math.abs(targetY - (GameObject.player.pos[1] >> 8)) > 142) {
                targetY = goalY;
            } else {
                targetY += (goalY - targetY) * 2 / 8;
            }

            moveCamera(true, false);
        } else {
            // Easing speed is cameraSpeed + 1 eighths of the gap per frame, capped at 7.
            int speed = GameObject.cameraSpeed;
            ++speed;
            if(speed >= 8) {
                speed = 7;
            }

            if(GameObject.cameraStyle == 0) {
                int dir = GameObject.player.direction;
                // cameraOffsets holds one x, y pair for each two neighbouring direction indices,
                // at 0-1, 2-3, 4-5 and 6-7.
                int goalX = GameObject.cameraOffsets[dir / 2 * 2];
                int goalY = GameObject.cameraOffsets[dir / 2 * 2 + 1];
                // With aim locked the lead follows aimDirection: for aim directions other than 0
                // and 4, y comes from entry 3 and x from the aim's pair; for 0 and 4, y comes from
                // the aim's pair and x from entry 0.
                if(GameObject.aimLock) {
                    if(GameObject.aimDirection != 4 && GameObject.aimDirection != 0) {
                        goalY = GameObject.cameraOffsets[3];
                        goalX = GameObject.cameraOffsets[GameObject.aimDirection / 2 * 2];
                    } else {
                        goalY = GameObject.cameraOffsets[GameObject.aimDirection / 2 * 2 + 1];
                        goalX = GameObject.cameraOffsets[0];
                    }
                }

                if(Math.abs(targetX - (GameObject.player.pos[0] >> 8)) > 128) {
                    targetX = goalX + (GameObject.player.pos[0] >> 8);
                } else if(GameObject.isRunning()) {
                    int aim = goalX + (GameObject.player.pos[0] >> 8);
                    targetX += (aim - targetX) * speed / 8;
                }

                if(Math.abs(targetY - (GameObject.player.pos[1] >> 8)) > 142) {
                    targetY = goalY + (GameObject.player.pos[1] >> 8);
                } else if(GameObject.isRunning()) {
                    int aim = goalY + (GameObject.player.pos[1] >> 8);
                    targetY += (aim - targetY) * speed / 8;
                }
            }
        }

        if(GameObject.cameraStyle == 1 || reset) {
            targetX = (GameObject.mainUnit.pos[0] >> 8) - 64;
            targetY = (GameObject.mainUnit.pos[1] >> 8) - 71;
        }

        if(targetX < 0) {
            targetX = 0;
        } else if(targetX + 128 > mapTilesW * 8) {
            targetX = mapTilesW * 8 - 128;
        }

        if(targetY < 0) {
            targetY = 0;
            return;
        }

        if(targetY + 142 > mapTilesH * 8) {
            targetY = mapTilesH * 8 - 142;
        }
    }

    /**
     * With instant true the step is 0, so the camera does not move this frame; otherwise
     * clampDelta limits the step.
     */
    private static int smoothDelta(int delta, boolean instant) {
        if(instant) {
            return 0;
        }
        return clampDelta(delta);
    }

    /**
     * Per-frame camera step for a distance: 20 or more gives 9, 5 to 19 a quarter plus 1 (12 gives
     * 4), 2 to 4 gives 1, and 0 or 1 pass through. The sign is kept, so -30 gives -9.
     */
    private static int clampDelta(int delta) {
        int sign;
        if(delta > 0) {
            sign = 1;
        } else if(delta == 0) {
            sign = 0;
        } else {
            sign = -1;
        }

        int magnitude;
        if((magnitude = delta * sign) >= 20) {
            magnitude = 9;
        } else if(magnitude >= 5) {
            magnitude = magnitude * 25 / 100 + 1;
        } else if(magnitude > 1) {
            magnitude = 1;
        }

        return magnitude * sign;
    }

    /**
     * followTarget false copies the target; true moves one clamped step and shrinks the shorter
     * axis in proportion so the path stays straight: a gap of (40, 20) gives steps 9 and 9 * 20 /
     * 40 = 4. Either way the camera is then clamped to the map.
     */
    private static void moveCamera(boolean followTarget, boolean instant) {
        if(!followTarget) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            int dx = targetX - cameraX;
            int dy = targetY - cameraY;
            cameraDeltaX = smoothDelta(dx, instant);
            cameraDeltaY = smoothDelta(dy, instant);
            if(Math.abs(dx) > Math.abs(dy)) {
                cameraDeltaY = cameraDeltaY * Math.abs(dy) / Math.abs(dx);
            } else if(dy != 0) {
                cameraDeltaX = cameraDeltaX * Math.abs(dx) / Math.abs(dy);
            }

            cameraX += cameraDeltaX;
            cameraY += cameraDeltaY;
        }

        if(cameraX < 0) {
            cameraX = 0;
        } else if(cameraX > mapTilesW * 8 - 128) {
            cameraX = mapTilesW * 8 - 128;
        }

        if(cameraY < 0) {
            cameraY = 0;
            return;
        }

        if(cameraY > mapTilesH * 8 - 142) {
            cameraY = mapTilesH * 8 - 142;
        }
    }

    /**
     * Moves the camera for the current mode, adds any shake, then recomputes cameraClamp and
     * clampRects for this frame's camera.
     */
    private static void updateCameraMode() {
        switch(cameraMode) {
        case 0:
            updateCameraFollow(false);
            moveCamera(true, GameObject.cameraSpeed == 0);
            break;
        case 1:
            targetX = fromFixed(animCamX);
            targetY = fromFixed(animCamY);
            moveCamera(false, false);
            break;
        case 2:
            updateScroll();
            break;
        case 3:
            updateCameraFollow(true);
            moveCamera(true, false);
            // Mode 3 hands over to normal following once the camera is within a pixel of its goal.
            if(Math.abs(targetX - cameraX) <= 1 && Math.abs(targetY - cameraY) <= 1) {
                setCameraMode(0);
            }
            break;
        default:
            break;
        }

        updateShake();
        cameraClamp[0] = cameraX << 8;
        cameraClamp[1] = cameraY << 8;
        cameraClamp[2] = cameraX + 128 << 8;
        cameraClamp[3] = cameraY + 142 << 8;
        clampRects[0] = cameraX - 30 << 8;
        clampRects[1] = cameraY - 30 << 8;
        clampRects[2] = cameraX + 128 + 30 << 8;
        clampRects[3] = cameraY + 160 + 30 << 8;
    }

    /**
     * Plans a pan that ends with (targetXPos, targetYPos) in the middle of the 128x142 view, split
     * into equal 16.16 steps; halving and doubling clears the lowest bit. 100 pixels over 10 steps
     * is 655360, 10 pixels per step. The pan runs only while cameraMode is 2, which this method
     * does not set, and steps of 0 or less change nothing.
     */
    public static void startScroll(int targetXPos, int targetYPos, int steps) {
        if(steps > 0) {
            scrollDistX = targetXPos - cameraX - 64;
            scrollDistY = targetYPos - cameraY - 71;
            scrollSteps = steps;
            scrollStepX = (scrollDistX << 16) / scrollSteps / 2 << 1;
            scrollStepY = (scrollDistY << 16) / scrollSteps / 2 << 1;
            scrollFixedX = cameraX << 16;
            scrollFixedY = cameraY << 16;
        }
    }

    /**
     * Each frame adds one step while any remain, then takes the integer part, truncated to 16
     * bits, and clamps it to the map.
     */
    private static void updateScroll() {
        if(scrollSteps > 0) {
            scrollFixedX += scrollStepX;
            scrollFixedY += scrollStepY;
            --scrollSteps;
        }

        cameraX = (short)(scrollFixedX >> 16);
        cameraY = (short)(scrollFixedY >> 16);
        cameraX = (short)Math.min(mapTilesW * 8 - 128, cameraX);
        cameraX = (short)Math.max(cameraX, 0);
        cameraY = (short)Math.min(mapTilesH * 8 - 142, cameraY);
        cameraY = (short)Math.max(cameraY, 0);
    }

    // Loads a level in steps; transitionOffset doubles as the progress value.
    private static void loadStep(int level) {
        // Steps by transitionOffset: 0 sheets from /c, 4 map and script from /b, 8 tile maps and
        // flip bits from /a, then one sprite per call up to 60 and one image set per call up to
        // 90; 90 releases buffers and 95 converts tile flags, and updateState takes over at 100.
        System.gc();

        try {
            Thread.sleep(1L);
        } catch (Exception exception) {
        }

        // With returnMode 0, the level and difficulty are saved before loading, so a crash during
        // the level still continues here.
        if(transitionOffset == 0) {
            if(returnMode == 0) {
                savedLevel = selectedLevel;
                savedDifficulty = selectedDifficulty;
                markSaveAndPersist();
            }
            if(menuBackground != null) {
                // The menu sheet's images are dropped before the level's sheets are built.
                menuBackground.images = null;
            }
            menuBackground = null;
            loadResource("/c", false);
            sheetCount = 2;
            sheets = new Sprite[sheetCount];
            sheetFlags = new byte[sheetCount][];
            sheetImages = new Image[sheetCount][2];

            for(int sheet = 0; sheet < sheetCount; ++sheet) {
                sheets[sheet] = new Sprite();
                int base = 0;
                if(sheet == 2) {
                    base = 192;
                }
                // sheetImageIds and sheetFlagIds hold two entries per level (level*2 + sheet), so
                // level must be 0..4 to stay inside the ten entries. /c is streamed, and every
                // index read here must be higher than the one before.
                sheets[sheet].loadWithBase(readResource(sheetImageIds[level * 2 + sheet]), 0, base);
                // Each level picks its own palette per layer before the plain and mirrored sheet
                // images are built; the raw pixels are released once the images exist.
                sheets[sheet].setPalette(spriteOffsets[level][sheet]);
                buildSpriteImages(sheets[sheet], sheetImages[sheet], true);
                sheets[sheet].releaseData();

                byte[] flags;
                // A missing flags entry leaves that layer's flags null.
                if((flags = readResource(sheetFlagIds[level * 2 + sheet])) != null) {
                    sheetFlags[sheet] = new byte[flags.length];

                    for(int i = 0; i < sheetFlags[sheet].length; ++i) {
                        sheetFlags[sheet][i] = (byte)(flags[i] & 255);
                    }
                }
            }

            closeResource();
            transitionOffset += 4;
            return;
        }
        if(transitionOffset == 4) {
            // /b holds two entries per level: object records at level * 2 and script blocks at
            // level * 2 + 1.
            loadResource("/b", false);
            mapData = readResource(level * 2);
            animData = readResource(level * 2 + 1);
            closeResource();
            transitionOffset += 4;
            return;
        }
        if(transitionOffset == 8) {
            mapTiles = new byte[sheetCount][];
            sheetCoords = new short[sheetCount][];
            mapWidths = new int[sheetCount];
            mapHeights = new int[sheetCount];
            mapTileCounts = new int[sheetCount];

            loadResource("/a", false);

            for(int sheet = 0; sheet < sheetCount; ++sheet) {
                int entry;
                // Three /a entries per layer starting at spriteBases[level]: for level 1, layer 0
                // reads 6-8 and layer 1 reads 9-11. The header holds width, height, a count byte
                // and count 16-bit module numbers.
                byte[] header = readResource(entry = spriteBases[level] + sheet * 3);
                mapTiles[sheet] = readResource(entry + 1);
                mapWidths[sheet] = readShort(header, 0);
                mapHeights[sheet] = readShort(header, 2);
                mapTileCounts[sheet] = mapWidths[sheet] * mapHeights[sheet];
                int count = header[4] & 255;
                sheetCoords[sheet] = new short[count];
                int k = 0;
                int p = 5;
                while(k < count) {
                    sheetCoords[sheet][k] = readShort(header, p);
                    k++;
                    p += 2;
                }

                if(sheet == 0) {
                    collisionBits = readResource(entry + 2);
                } else {
                    // Layer 1's flip bits are shifted into bits 2-3 of layer 0's array, matching
                    // the test in drawTile.
                    byte[] bits = readResource(entry + 2);
                    for(int i = 0; i < bits.length; ++i) {
                        collisionBits[i] |= bits[i] << sheet * 2;
                    }
                }
            }

            closeResource();
            System.gc();
            mapTilesW = mapWidths[0];
            mapTilesH = mapHeights[0];
            // /spr stays open for the sprite and image steps that follow and is closed at 90.
            sprites = new Sprite[50];
            loadResource("/spr", false);
            transitionOffset += 4;
            loadIndex = 0;
            imageLoadIndex = 0;
            return;
        }
        if(transitionOffset < 60) {
            loadSprite(loadOrder[loadIndex]);
            // Each step adds the remaining distance divided by the sprites left, so the last of
            // the nine lands exactly on 60: from 12 the values go 17, 22, 27, 32, 37, 42, 48, 54,
            // 60, which also ends the step before loadIndex passes the end of loadOrder.
            transitionOffset += (60 - transitionOffset) / (loadOrder.length - loadIndex++);
            return;
        }
        if(transitionOffset < 90) {
            // Only sprites with flag value 2 get images; the image step still advances for the
            // others.
            if((sprites[loadOrder[imageLoadIndex]].flags & 2) != 0) {
                if(loadKinds[imageLoadIndex] < 0) {
                    sprites[loadOrder[imageLoadIndex]].images = new Image[sprites[loadOrder[imageLoadIndex]].paletteCount][2];
                    for(int i = 0; i < 1; ++i) {
                        sprites[loadOrder[imageLoadIndex]].setPalette(i);
                        buildSpriteImages(sprites[loadOrder[imageLoadIndex]], sprites[loadOrder[imageLoadIndex]].images[i], loadKinds[imageLoadIndex] == -1);
                    }
                    sprites[loadOrder[imageLoadIndex]].releaseData();
                } else {
                    for(int i = 0; i < 1; ++i) {
                        byte[] data = readResource(loadKinds[imageLoadIndex] + i);
                        sprites[loadOrder[imageLoadIndex]].images[i][0] = Image.createImage(data, 0, data.length);
                    }
                }
            }

            // Same scheme from 60 to 90 in nine steps: 63, 66, 69, 72, 75, 78, 82, 86, 90.
            transitionOffset += (90 - transitionOffset) / (loadOrder.length - imageLoadIndex++);
            return;
        }
        if(transitionOffset == 90) {
            closeResource();
            // The PNG buffer and Sprite's shared buffer are needed only while images are built.
            pngBuffer = null;
            Sprite.sharedBuffer = null;
            transitionOffset += 5;
            return;
        }
        if(transitionOffset == 95) {
            // applyPalette has to run before buildAlphaMask in startLevel reads sheetFlags by tile
            // index.
            applyPalette();
            transitionOffset += 5;
        }
    }

    /**
     * The buffer is created before startLevel so updateView has a target to draw into, and initMap
     * runs afterwards because startLevel builds collisionMap.
     */
    private void startGameplay() {
        cameraX = 0;
        cameraY = 0;
        createBuffer();
        startLevel(null);
        gameState = 3;
        GameObject.initMap(mapTilesW, mapTilesH, 8, 8, collisionMap);
    }

    /**
     * Frees the level's assets and objects so the next level or the menu starts from an empty
     * state.
     */
    private static void unloadGameAssets() {
        releaseAssets();
        releaseLevel();
        System.gc();
    }

    private static void releaseAssets() {
        sheets = null;
        sheetFlags = null;
        sheetCoords = null;
        mapTiles = null;
        sheetImages = null;
        mapWidths = null;
        mapHeights = null;
        mapTileCounts = null;
        collisionBits = null;
        collisionMap = null;
        collisionBuild = null;
        mapTilesW = 0;
        mapTilesH = 0;
        imageLoadIndex = 0;
        GameObject.releaseTiles();
        saveState = null;
        bufferImage = null;
        bufferGraphics = null;
    }

    private static void releaseLevel() {
        GameObject.mainUnit = null;
        GameObject.player = null;
        GameObject.objects = null;
        GameObject.resetStatics();
        GameObject.releaseObjects();

        for(int i = 0; i < loadOrder.length; ++i) {
            sprites[loadOrder[i]].images[0] = null;
        }

        sprites = null;
        mapData = null;
        saveState = null;
        GameObject.target = null;
        GameObject.crosshair = null;
        GameObject.releaseResources();
    }

    // Each record: field count, then 16-bit fields (kind, slot, x, y, extra parameters).
    private static void loadObjects() {
        int pos = 0;
        int[] fields = new int[44];
        byte[] data = mapData;

        // 400 slots, where a record's slot is both its index and its id; paths are kept if already
        // created, in 255 slots.
        GameObject.objects = new GameObject[400];
        if(GameObject.paths == null) {
            GameObject.paths = new int[255][];
        }

        while(pos < data.length) {
            for(int i = 0; i < 44; ++i) {
                fields[i] = 0;
            }

            int count = data[pos++] & 255;

            for(int i = 0; i < count; ++i) {
                // Fields are little-endian 16-bit values and are sign-extended, so coordinates and
                // parameters may be negative.
                fields[i] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            }

            int kind = fields[0];
            int slot = fields[1];
            int x = fields[2];
            int y = fields[3];
            int[] extra = new int[count - 4];
            for(int i = 0; i < count - 4; i++) {
                extra[i] = fields[i + 4];
            }

            // A kind-0 record whose object turns out to be type 1 is built again as the player,
            // which also snaps the camera to it.
            if(kind == 0) {
                GameObject.objects[slot] = new GameObject(kind, x, y, extra);
                if(1 == GameObject.objects[slot].type) {
                    GameObject obj = new GameObject(kind, x, y, extra);
                    GameObject.objects[slot] = obj;
                    GameObject.player = GameObject.objects[slot];
                    GameObject.objects[slot].initPlayer();
                    resetCamera();
                }
            } else if(kind != 1 && kind != 4) {
                // Kinds 106 and 302 become kind 6, 107 becomes 8 and 103 becomes 2 with subType 9;
                // kind 100 records define paths and create no object.
                if(kind == 202) {
                    GameObject.objects[slot] = new GameObject(kind, x, y, extra);
                } else if(kind == 106) {
                    GameObject.objects[slot] = new GameObject(6, x, y, extra);
                } else if(kind == 302) {
                    GameObject.objects[slot] = new GameObject(6, x, y, extra);
                } else if(kind == 107) {
                    GameObject.objects[slot] = new GameObject(8, x, y, extra);
                } else if(kind == 100) {
                    if(slot < GameObject.paths.length) {
                        GameObject.paths[slot] = GameObject.createPath(x, y, extra);
                    }
                } else if(kind == 103) {
                    GameObject.objects[slot] = new GameObject(2, x, y, extra);
                    GameObject.objects[slot].subType = 9;
                } else {
                    GameObject.objects[slot] = new GameObject(kind, x, y, extra);
                }
            } else {
                GameObject.objects[slot] = new GameObject(kind, x, y, extra);
            }

            if(GameObject.objects[slot] != null) {
                GameObject.objects[slot].id = slot;
            }
        }

        // Types 100 and 104 link to their paths only after all records are read, because a path
        // may come later in the data.
        if(GameObject.objects != null) {
            for(int i = 0; i < GameObject.objects.length; ++i) {
                if(GameObject.objects[i] != null
                        && (GameObject.objects[i].type == 100 || GameObject.objects[i].type == 104)) {
                    GameObject.objects[i].linkPath();
                }
            }
        }

        if(extraObjects != null) {
            extraObjects[0] = new GameObject(6, 0, 0, 0, 0, 33);
            extraObjects[1] = new GameObject(6, 0, 0, 0, 0, 34);
            extraObjects[2] = new GameObject(6, 0, 0, 0, 0, 35);

            for(int i = 0; i < 3; ++i) {
                extraObjects[i].enabled = false;
            }
        }

        GameObject.marker = new GameObject(6, 0, 0, 0, 0, 0);
    }

    /**
     * Takes index modulo 100 as the slot: 5 and 205 both give slot 5, while 100-199, negative
     * values and slots past the table return null.
     */
    public static Sprite getSprite(int index) {
        if(index >= 0 && index % 100 < sprites.length && (index <= 99 || index >= 200)) {
            int slot = index % 100;
            return sprites[slot];
        }

        return null;
    }

    private static Sprite loadFontSprite(int index) {
        if(fontSprites[index] == null) {
            loadResource("/font_spr", false);
            fontSprites[index] = new Sprite(index);
            fontSprites[index].load(readResource(index), 0);
            closeResource();
        }

        return fontSprites[index];
    }

    /**
     * A slot that is already loaded is kept, and nothing is read from the stream for it.
     */
    private static void loadSprite(int index) {
        if(sprites[index] == null) {
            sprites[index] = new Sprite(index);
            sprites[index].load(readResource(index), 0);
        }
    }

    /**
     * Writes value low byte first and returns the offset after it, so calls can be chained.
     */
    private static int writeIntLE(byte[] buf, int offset, int value) {
        buf[offset++] = (byte)(value & 255);
        buf[offset++] = (byte)(value >>> 8 & 255);
        buf[offset++] = (byte)(value >>> 16 & 255);
        buf[offset++] = (byte)(value >>> 24 & 255);
        return offset;
    }

    /**
     * Little-endian 16-bit value, sign-extended by the cast: bytes FF 7F give 32767 and 00 80 give
     * -32768.
     */
    private static short readShort(byte[] buf, int offset) {
        return (short)(buf[offset++] & 255 | (buf[offset] & 255) << 8);
    }

    private static int readInt(byte[] buf, int offset) {
        return buf[offset++] & 255 | (buf[offset++] & 255) << 8 | (buf[offset++] & 255) << 16 | (buf[offset] & 255) << 24;
    }

    /**
     * Tile flags per map cell: layer 0 sets them and layer 1 ORs its own in. A tile with a
     * negative sheet coordinate contributes nothing. This needs applyPalette to have run, since
     * sheetFlags is indexed by tile here.
     */
    private static void buildAlphaMask() {
        collisionBuild = new byte[mapTiles[0].length];

        for(int i = 0; i < mapTiles[0].length; ++i) {
            if(sheetCoords[0][mapTiles[0][i] & 255] >= 0) {
                collisionBuild[i] = sheetFlags[0][mapTiles[0][i] & 255];
            } else {
                collisionBuild[i] = 0;
            }
        }

        for(int i = 0; i < mapTiles[1].length; ++i) {
            if(sheetCoords[1][mapTiles[1][i] & 255] >= 0) {
                collisionBuild[i] |= sheetFlags[1][mapTiles[1][i] & 255];
            }
        }

        commitMask();
    }

    private static void commitMask() {
        collisionMap = collisionBuild;
    }

    /**
     * This turns sheetFlags from per-module data into per-tile data: entry j takes the value of
     * module sheetCoords[j]. Tiles with a negative coordinate, or a coordinate outside the old
     * array, keep 0.
     */
    private static void applyPalette() {
        for(int i = 0; i < sheetCount; ++i) {
            byte[] old = sheetFlags[i];
            sheetFlags[i] = new byte[sheetCoords[i].length];

            for(int j = 0; j < sheetCoords[i].length; ++j) {
                if(sheetCoords[i][j] >= 0) {
                    try {
                        sheetFlags[i][j] = old[sheetCoords[i][j]];
                    } catch (Exception exception) {
                    }
                }
            }
        }

        System.gc();
    }

    /**
     * cellIndex counts cells of layer 0's map; it is split into column and row with mapTilesW and
     * re-indexed with the layer's own width. Tile 255, a flag byte of exactly 64 and a missing
     * sheet image draw nothing. The 8x8 clip and the module's offset within the sheet leave only
     * that module visible.
     */
    private static void drawTile(Graphics g, int cellIndex, int x, int y, int layer) {
        if(cellIndex < 0) {
            return;
        }

        int tx = cellIndex % mapTilesW;
        int ty = cellIndex / mapTilesW;
        int cell;
        if((cell = ty * mapWidths[layer] + tx) < 0) {
            return;
        }

        int tile;
        if((tile = mapTiles[layer][cell] & 255) != 255 && sheetFlags[layer][tile] != 64 && sheetImages[layer] != null) {
            short coord;
            if((coord = sheetCoords[layer][tile]) < 0) {
                return;
            }

            g.setClip(x, y, 8, 8);
            byte offX = sheets[layer].moduleX[coord];
            byte offY = sheets[layer].moduleY[coord];
            // Two bits per layer select the plain or mirrored tile image.
            if((collisionBits[cell] >> layer * 2 & 3) == 0) {
                g.drawImage(sheetImages[layer][0], x - offX, y - offY, 0);
                return;
            }
            g.drawImage(sheetImages[layer][1], x - offX, y - offY, 0);
        }
    }

    private static void drawTileLayer(Graphics graphics, int cellIndex, int x, int y) {
        if(cellIndex < 0) {
            return;
        }

        for(int layer = 0; layer < sheetCount; ++layer) {
            drawTile(graphics, cellIndex, x, y, layer);
        }
    }

    public static boolean rayCast(int x1, int y1, int x2, int y2, int mask) {
        return rayCastWithHit(x1, y1, x2, y2, mask, null);
    }

    /**
     * Samples the segment twice per 8-pixel tile along the longer axis, plus one sample, using 12
     * fractional bits: (0, 0) to (40, 10) takes 5 * 2 + 1 = 11 samples about 3.6 pixels apart. The
     * start point itself is not tested. Returns false at the first sample whose cell has a bit of
     * mask, storing that point in hit, and true if none does.
     */
    public static boolean rayCastWithHit(int x1, int y1, int x2, int y2, int mask, int[] hit) {
        if(hit != null) {
            hit[0] = x1;
            hit[1] = y1;
        }

        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8) << 1;
        steps++;
        int stepX = (dx << 12) / steps;
        int stepY = (dy << 12) / steps;
        int px = x1 << 12;
        int py = y1 << 12;

        for(int i = 0; i < steps; ++i) {
            px += stepX;
            py += stepY;
            if(isFlagAt(px >> 12, py >> 12, mask)) {
                if(hit != null) {
                    hit[0] = px >> 12;
                    hit[1] = py >> 12;
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Cells outside the map count as set for any mask that includes 4 or 8, so those flags stop at
     * the map edge; other masks find nothing there.
     */
    private static boolean hasFlag(int tileX, int tileY, int mask) {
        if(tileX >= 0 && tileX < mapWidths[0] && tileY >= 0 && tileY < mapHeights[0]) {
            int cell = tileY * mapWidths[0] + tileX;
            if((collisionMap[cell] & mask) != 0) {
                return true;
            }
            return false;
        }
        if((12 & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isFlagAt(int x, int y, int mask) {
        return hasFlag(x / 8, y / 8, mask);
    }

    /**
     * A cell is walkable when flag 8 is clear; outside the map flag 8 counts as set.
     */
    public static boolean isWalkable(int tileX, int tileY) {
        if(!hasFlag(tileX, tileY, 8)) {
            return true;
        }
        return false;
    }

    private static void resetCacheCoords() {
        cachedTileX = -1;
        cachedTileY = -1;
        cachedX = -1;
        cachedY = -1;
    }

    /**
     * The 144x160 buffer is 18 x 20 tiles, two columns and more than two rows beyond the 128x142
     * view, so a newly exposed strip can be drawn into it.
     */
    private static void createBuffer() {
        bufferImage = Image.createImage(144, 160);
        bufferGraphics = bufferImage.getGraphics();
        bufferX = 0;
        bufferY = 0;
        bufferW = 128;
        bufferH = 142;
    }

    private static void setViewAt(int x, int y) {
        updateView(x, y, null);
    }

    // Redraws only the tile rows and columns of the wrap-around buffer that came into view.
    static void updateView(int x, int y, GameObject object) {
        int tileX = x / 8;
        int tileY = y / 8;

        while(x + 128 > viewLeftCache + 144) {
            viewLeftCache += 8;
        }

        while(x < viewLeftCache && viewLeftCache > 0) {
            viewLeftCache -= 8;
        }

        while(y + 142 > viewTopCache + 160) {
            viewTopCache += 8;
        }

        while(y < viewTopCache && viewTopCache > 0) {
            viewTopCache -= 8;
        }

        int prevTileX = cachedX / 8;
        int prevTileY = cachedY / 8;
        // Within the same tile only the pixel position is stored; the buffer already holds that
        // area.
        if(tileX == cachedTileX && tileY == cachedTileY) {
            cachedX = x;
            cachedY = y;
            return;
        }

        // First use, or a jump of a whole buffer width (18 tiles) or height (20 tiles), redraws
        // everything.
        if(cachedTileX == -1 && cachedTileY == -1 || Math.abs(tileX - prevTileX) >= 18 || Math.abs(tileY - prevTileY) >= 20) {
            renderTiles(tileX, tileY, tileX + 18, tileY + 20, object);
        } else {
            // Otherwise a column strip and then a row strip are redrawn. Moving right from tile 10
            // to 11 with no vertical change gives keepX 10 and newX 11, so column 28 (10 + 18) is
            // drawn across 20 rows; the row strip is then empty and renderTiles draws nothing.
            int keepX = x >= cachedX ? prevTileX : tileX;
            int keepY = y >= cachedY ? prevTileY : tileY;
            int newX = tileX + prevTileX - keepX;
            int newY = tileY + prevTileY - keepY;

            int sx = cachedX < x ? keepX + 18 : keepX;
            int ex = sx - keepX + newX;
            // An empty column range is widened to one column when the pixel position moved within
            // the same tile column.
            if(sx == ex) {
                if(x > cachedX) {
                    --sx;
                } else if(x < cachedX) {
                    ++ex;
                }
            }

            int sy = cachedY <= y ? newY : keepY;
            int ey = sy;
            renderTiles(sx, sy, ex, ey + 20, object);

            int sx2 = newX;
            int ex2 = keepX + 18;
            int sy2 = cachedY < y ? keepY + 20 : keepY;
            int ey2 = cachedY < y ? newY + 20 : newY;
            if(sy2 == ey2) {
                if(y > cachedY) {
                    --sy2;
                } else if(y < cachedY) {
                    ++ey2;
                }
            }

            renderTiles(sx2, sy2, ex2, ey2, object);
        }

        cachedTileX = tileX;
        cachedTileY = tileY;
        cachedX = x;
        cachedY = y;
    }

    /**
     * Clamps the range to the map, draws its tiles into the buffer at their wrapped positions,
     * then paints the visible drawables that overlap it into the buffer. With onlyObject set, no
     * tiles are drawn and only that object is painted.
     */
    private static void renderTiles(int tx1, int ty1, int tx2, int ty2, GameObject onlyObject) {
        if(tx2 > mapTilesW) {
            tx2 = mapTilesW;
        }

        if(ty2 > mapTilesH) {
            ty2 = mapTilesH;
        }

        if(tx1 != tx2 && ty1 != ty2) {
            if(onlyObject == null) {
                bufferGraphics.setClip(0, 0, 144, 160);
                setClipRect(0, 0, 144, 160);

                for(int tx = tx1; tx < tx2; ++tx) {
                    int cell = tx + ty1 * mapTilesW;
                    int px = tx * 8 % 144;

                    for(int ty = ty1; ty < ty2; ++ty) {
                        int py = ty * 8 % 160;
                        drawTileLayer(bufferGraphics, cell, px, py);
                        cell += mapTilesW;
                    }
                }
            }

            // The area is split where it wraps past the buffer edge: a range starting at world
            // pixel 136 and 16 wide paints buffer columns 136-144 with bufX 0, then 0-8 with bufX
            // 144. bufX and bufY are the world position of the buffer origin for that piece.
            int left = tx1 * 8;
            int top = ty1 * 8;
            int px = left % 144;
            int bw = (tx2 - tx1) * 8;
            int bufX = left - px;

            for(int columnPass = 0; columnPass < 2; ++columnPass) {
                int py = top % 160;
                int bh = (ty2 - ty1) * 8;
                int bufY = top - py;

                for(int rowPass = 0; rowPass < 2; ++rowPass) {
                    bufferGraphics.setClip(px, py, bw, bh);
                    setClipRect(px, py, bw, bh);
                    int[] view = new int[4];
                    view[0] = tx1 * 8 << 8;
                    view[2] = tx2 * 8 << 8;
                    view[1] = ty1 * 8 << 8;
                    view[3] = ty2 * 8 << 8;
                    if(onlyObject == null) {
                        for(int k = 0; k < GameObject.drawableCount; ++k) {
                            if(GameObject.drawables[k].visible && GameObject.intersects(GameObject.drawables[k].rect, view)) {
                                GameObject.drawables[k].drawTo(bufferGraphics, bufX, bufY);
                            }
                        }
                    } else {
                        onlyObject.drawTo(bufferGraphics, bufX, bufY);
                    }
                    // Stops once the piece fits above row 160; otherwise it continues from the
                    // buffer's top row.
                    if(py + bh <= 160) {
                        break;
                    }
                    bufY += 160;
                    bh -= 160 - py;
                    py = 0;
                }

                if(px + bw <= 144) {
                    return;
                }

                bufX += 144;
                bw -= 144 - px;
                px = 0;
            }
        }
    }

    /**
     * Copies the wrap-around buffer to the screen in four pieces split at the camera position
     * modulo 144 and 160, each clipped to the 128x142 area. With cameraX 244, offX is 100: screen
     * columns 0-44 show buffer columns 100-144 and screen columns 44-128 show buffer columns 0-84.
     */
    private static void drawScrollingBackground() {
        int offX = cameraX % 144;
        int offY = cameraY % 160;
        int leftW = 144 - offX;
        int rightW = offX;
        int topH = 160 - offY;
        int bottomH = offY;
        drawBufferTile(0, 0, leftW, topH, 0 - offX, 0 - offY);
        drawBufferTile(0 + leftW, 0, rightW, topH, 0 + leftW, 0 - offY);
        drawBufferTile(0, 0 + topH, leftW, bottomH, 0 - offX, 0 + topH);
        drawBufferTile(0 + leftW, 0 + topH, rightW, bottomH, 0 + leftW, 0 + topH);
    }

    private static void drawBufferTile(int x, int y, int w, int h, int dx, int dy) {
        drawImageClipped(screenGraphics, bufferImage, bufferX, bufferY, bufferW, bufferH, x, y, w, h, dx, dy);
    }

    /**
     * Intersects the rectangle with the allowed area and draws the whole image at (drawX, drawY)
     * under that clip, so only the intersection changes; an empty intersection draws nothing.
     */
    private static void drawImageClipped(Graphics graphics, Image image, int areaX, int areaY, int areaW, int areaH,
            int x, int y, int w, int h, int drawX, int drawY) {
        if(x < areaX) {
            w = w - areaX + x;
            x = areaX;
        }

        if(y < areaY) {
            h = h - areaY + y;
            y = areaY;
        }

        if(x + w > areaX + areaW) {
            w = areaX + areaW - x;
        }

        if(y + h > areaY + areaH) {
            h = areaY + areaH - y;
        }

        if(w > 0 && h > 0) {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(image, drawX, drawY, 20);
        }
    }

    // Finds the script block with the given index; each block starts with its 16-bit length.
    static boolean startAnimation(int index) {
        if(!animActive) {
            animActive = true;
        }

        // A negative index marks the script active but only clears the pan; the block and cursor
        // are left as they were.
        if(index < 0) {
            animIndex = -1;
            animTargetX = 0;
            animTargetY = 0;
            animSteps = 0;
            return false;
        }

        // Blocks are walked from byte 1, each step skipping a 2-byte length and that many bytes.
        // For index 2 with lengths 10 and 6, block 2's length sits at 1 + 12 + 8 = 21 and its
        // commands start at 23.
        animIndex = 0;
        animStart = 1;
        animEnd = readShort(animData, animStart);
        while(animIndex < index) {
            ++animIndex;
            animStart += 2 + animEnd;
            animEnd = readShort(animData, animStart);
        }

        animStart += 2;
        animEnd += animStart;
        animPos = animStart;
        animStep = 0;
        animWait = 0;
        animTargetX = 0;
        animTargetY = 0;
        animSteps = 0;
        // Each block starts with fresh script objects and variables, and with the pan at the
        // current camera.
        animObjects = new GameObject[150];
        animVars = new int[32];
        animCamX = toFixed(cameraX);
        animCamY = toFixed(cameraY);
        return true;
    }

    static void stopAnimation() {
        if(!animActive) {
            return;
        }
        animActive = false;
        animObjects = null;
        animVars = null;
    }

    /**
     * One frame of the running block: end it when the cursor is at the end with no wait, ease the
     * camera, update the script's objects, then execute commands until one waits or the block
     * ends. skip true cancels waits; updateCamera passes false.
     */
    private static void stepAnimation(boolean skip) {
        if(animPos == animEnd && animWait == 0) {
            stopAnimation();
            return;
        }

        if(animSteps > 0) {
            // Moves 1/animSteps of the remaining way, so the goal is reached exactly on the last
            // step: from 0 toward 300 in 3 steps gives 100, 200, 300.
            animCamX = ((animSteps - 1) * animCamX + animTargetX) / animSteps;
            animCamY = ((animSteps - 1) * animCamY + animTargetY) / animSteps;
            --animSteps;
        }

        for(int i = 0; i < 150; ++i) {
            GameObject obj;
            // Objects with flag 0x20000000 are not updated.
            if((obj = animObjects[i]) != null && (obj.flags & 0x20000000) == 0) {
                obj.update();
                obj.animate();
            }
        }

        do {
            if(animWait > 0) {
                --animWait;
                if(skip) {
                    animWait = 0;
                    return;
                }
                return;
            }

            if(animPos >= animEnd) {
                return;
            }

            int commandStart = animPos;
            // Command byte, then its operands: slots, animations and counts are unsigned bytes,
            // coordinates signed 16-bit values.
            byte command = animData[animPos++];
            animStep++;
            switch(command) {
            // Pan: x, y and a step count; 0 steps moves the camera at once.
            case 11: {
                short x = readShort(animData, animPos);
                animPos += 2;
                short y = readShort(animData, animPos);
                animPos += 2;
                int steps = animData[animPos++] & 255;
                animTargetX = toFixed(x);
                animTargetY = toFixed(y);
                if(steps == 0) {
                    animCamX = animTargetX;
                    animCamY = animTargetY;
                }

                animSteps = steps;
                if(steps == 0) {
                    setCameraPos(fromFixed(animCamX), fromFixed(animCamY));
                }
                break;
            }
            // Spawn: slot, one ignored byte, kind, x, y and a parameter.
            case 21: {
                int slot = animData[animPos++] & 255;
                animPos++;
                int kind = animData[animPos++] & 255;
                short x = readShort(animData, animPos);
                animPos += 2;
                short y = readShort(animData, animPos);
                animPos += 2;
                int param = animData[animPos++] & 255;
                animObjects[slot] = new GameObject(kind, x, y, param);
                break;
            }
            case 22: {
                int slot = animData[animPos++] & 255;
                animObjects[slot] = null;
                break;
            }
            case 23: {
                int slot = animData[animPos++] & 255;
                int bits = readInt(animData, animPos);
                animPos += 4;
                animObjects[slot].flags |= bits;
                break;
            }
            case 24: {
                int slot = animData[animPos++] & 255;
                int bits = readInt(animData, animPos);
                animPos += 4;
                animObjects[slot].flags &= ~bits;
                break;
            }
            case 26: {
                int slot = animData[animPos++] & 255;
                int animation = animData[animPos++] & 255;
                animObjects[slot].setAnimation(animation);
                break;
            }
            case 27: {
                int slot = animData[animPos++] & 255;
                int animation = animData[animPos++] & 255;
                int var = animData[animPos++] & 255;
                animObjects[slot].setAnimation(animation + animVars[var]);
                break;
            }
            case 29:
                animPos++;
                break;
            case 30: {
                int slot = animData[animPos++] & 255;
                short x = readShort(animData, animPos);
                animPos += 2;
                short y = readShort(animData, animPos);
                animPos += 2;
                // Positions and velocities arrive in pixels and are stored in 8.8 fixed point.
                animObjects[slot].pos[0] = x << 8;
                animObjects[slot].pos[1] = y << 8;
                break;
            }
            case 31: {
                int slot = animData[animPos++] & 255;
                short vx = readShort(animData, animPos);
                animPos += 2;
                short vy = readShort(animData, animPos);
                animPos += 2;
                animObjects[slot].velX = vx << 8;
                animObjects[slot].velY = vy << 8;
                break;
            }
            case 33: {
                int slot = animData[animPos++] & 255;
                int value = animData[animPos++] & 255;
                animObjects[slot].mode = value;
                break;
            }
            case 41: {
                // Waits until the object's animation has finished.
                int slot = animData[animPos++] & 255;
                if(!skip && !animObjects[slot].isAnimDone()) {
                    // The cursor goes back to this command so it is tried again next frame.
                    animPos = commandStart;
                    animStep--;
                    return;
                }
                break;
            }
            case 42:
                // Waits the given number of frames before the next command.
                animWait = animData[animPos++] & 255;
                break;
            case 43:
                runAnimCommand(animData[animPos++] & 255, animData[animPos++] & 255);
                break;
            case 44:
                // Jumps to another block; the rest of this frame is skipped.
                startAnimation(animData[animPos++] & 255);
                return;
            case 46: {
                int var = animData[animPos++] & 255;
                int value = animData[animPos++] & 255;
                animVars[var] = value;
                break;
            }
            // Unknown commands take no operands.
            default:
                break;
            }
        } while(animPos != animEnd);
    }

    /**
     * Engine commands from script command 43. Command 0 stops or resumes objects, or clears or
     * sets player flag 8388608; 2 sets camera mode 3, 1 or 0 for arguments 0, 1 and 2; 3, 7 and 8
     * pass the argument to GameObject; 5 starts another block; 9 and 10 set and clear soundPaused;
     * 11 and 13 play a sound; 4, 6 and 12 do nothing.
     */
    private static void runAnimCommand(int command, int arg) {
        if(command == -1) {
            return;
        }

        if(command == 5) {
            startAnimation(arg);
            return;
        }
        if(command == 0) {
            switch(arg) {
            case 0:
                GameObject.stopAll();
                return;
            case 1:
                GameObject.resumeAll();
                return;
            case 2:
                GameObject.player.flags = bitClear(GameObject.player.flags, 8388608);
                return;
            case 3:
                GameObject.player.flags = bitOr(GameObject.player.flags, 8388608);
                return;
            default:
                return;
            }
        }
        if(command == 2) {
            switch(arg) {
            case 0:
                setCameraMode(3);
                return;
            case 1:
                setCameraMode(1);
                return;
            case 2:
                setCameraMode(0);
                return;
            default:
                return;
            }
        }
        if(command == 3) {
            GameObject.runEvent(arg);
            return;
        }
        if(command == 7) {
            GameObject.runAction(arg);
            return;
        }
        if(command == 8) {
            GameObject.runScript(arg);
            return;
        }
        if(command == 4) {
            return;
        }
        if(command == 6) {
            return;
        }
        if(command == 9) {
            soundPaused = true;
            return;
        }
        if(command == 10) {
            soundPaused = false;
            return;
        }
        if(command == 11) {
            playSound(arg);
            return;
        }
        if(command == 12) {
            return;
        }
        if(command == 13) {
            playSound(arg);
        }
    }

    /**
     * 8.8 fixed-point product: 181 * 256 >> 8 = 181.
     */
    private static int mulFixed(int a, int b) {
        return a * b >> 8;
    }

    /**
     * 8.8 fixed-point quotient; b of 0 throws ArithmeticException.
     */
    private static int divFixed(int a, int b) {
        return (a << 8) / b;
    }

    public static final int toFixed(int value) {
        return value << 8;
    }

    public static final int fromFixed(int value) {
        return value >> 8;
    }

    private static int shiftLeft16(int value) {
        return value << 16;
    }

    public static final int[] newVec2() {
        return new int[2];
    }

    public static final int[] vec2Of(int x, int y) {
        int[] v = newVec2();
        setVec(v, x, y);
        return v;
    }

    private static void setVec(int[] dst, int x, int y) {
        dst[0] = x;
        dst[1] = y;
    }

    public static final void copyVec(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    /* result = a + b (each lane). */
    public static final void addVec(int[] a, int[] b, int[] result) {
        result[0] = a[0] + b[0];
        result[1] = a[1] + b[1];
    }

    /* result = a - b (each lane), allocation-free variant. */
    public static final void subVecInto(int[] a, int[] b, int[] result) {
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
    }

    /* Returns a - b as a fresh vec2. */
    public static final int[] subVec(int[] a, int[] b) {
        int[] result = newVec2();
        result[0] = a[0] - b[0];
        result[1] = a[1] - b[1];
        return result;
    }

    public static final void scaleVec(int scalar, int[] v) {
        v[0] = mulFixed(scalar, v[0]);
        v[1] = mulFixed(scalar, v[1]);
    }

    /**
     * 8.8 dot product: two parallel vectors of length 256 give 256.
     */
    public static final int dotVec(int[] a, int[] b) {
        return mulFixed(a[0], b[0]) + mulFixed(a[1], b[1]);
    }

    public static final int lengthVec(int[] v) {
        return approxLength(v[0], v[1]);
    }

    /**
     * Scales to length 256 as measured by approxLength; lengths under 4 are left unchanged, which
     * also keeps a zero vector from dividing by zero.
     */
    public static final void normalizeVec(int[] v) {
        int len;
        if((len = approxLength(v[0], v[1])) < 4) {
            return;
        }

        v[0] = divFixed(v[0], len);
        v[1] = divFixed(v[1], len);
    }

    // Octagonal approximation of the vector length.
    public static int approxLength(int x, int y) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        int min = Math.min(absX, absY);
        // (256, 0) gives 256; (256, 256) gives 512 - 128 - 64 + 16 = 336 against a true length of
        // about 362.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
    }

    // Returns the entry time (8.8 fixed point) of a box moving by displacement into another box, or -1.
    public static int sweepBox(int[] movingBox, int[] blockingBox, int[] displacement) {
        long tEnter = shiftLeft16(0);
        long tExit = shiftLeft16(1);
        // With no motion on an axis the boxes must already overlap on it, otherwise -1.
        if(displacement[0] == 0) {
            if(movingBox[0] >= blockingBox[2] || movingBox[2] <= blockingBox[0]) {
                return -1;
            }
        } else {
            // Per axis, the times at which the boxes overlap are (moving edge - blocking edge) /
            // displacement in 16.16. Moving box x 0-10 against 20-30 with displacement[0] -20
            // gives 1.5 and 0.5, swapped to 0.5 to 1.5, so tEnter becomes 0.5 and the result is
            // 32768 >> 8 = 128.
            long t1 = ((long)(movingBox[0] - blockingBox[2]) << 16) / displacement[0];
            long t2 = ((long)(movingBox[2] - blockingBox[0]) << 16) / displacement[0];
            if(t1 > t2) {
                long swap = t1;
                t1 = t2;
                t2 = swap;
            }

            if(t1 > tEnter) {
                tEnter = t1;
            }

            if(t2 < tExit) {
                tExit = t2;
            }

            if(tEnter > tExit) {
                return -1;
            }
        }

        if(displacement[1] == 0) {
            if(movingBox[1] >= blockingBox[3] || movingBox[3] <= blockingBox[1]) {
                return -1;
            }
        } else {
            long t1 = ((long)(movingBox[1] - blockingBox[3]) << 16) / displacement[1];
            long t2 = ((long)(movingBox[3] - blockingBox[1]) << 16) / displacement[1];
            if(t1 > t2) {
                long swap = t1;
                t1 = t2;
                t2 = swap;
            }

            if(t1 > tEnter) {
                tEnter = t1;
            }

            if(t2 < tExit) {
                tExit = t2;
            }

            if(tEnter > tExit) {
                return -1;
            }
        }

        return (int)(tEnter >> 8);
    }

    public static final int directionOfVec(int[] vec) {
        return directionIndex(vec, zeroVec);
    }

    /**
     * Direction index of a - b: within about 22.5 degrees of an axis gives 2, 4, 6 or 0, since 237
     * is close to 256 times cos 22.5 degrees; otherwise the diagonal comes from the signs of the
     * right and down products. A zero difference gives 2.
     */
    public static int directionIndex(int[] a, int[] b) {
        int[] delta;
        normalizeVec(delta = subVec(a, b));
        int right = dotVec(directions[2], delta);
        int down = dotVec(directions[4], delta);
        int left = dotVec(directions[6], delta);
        int up = dotVec(directions[0], delta);
        if(right > 237) {
            return 2;
        }

        if(down > 237) {
            return 4;
        }

        if(left > 237) {
            return 6;
        }

        if(up > 237) {
            return 0;
        }

        if(right > 0 && down > 0) {
            return 3;
        }
        if(right > 0 && down < 0) {
            return 1;
        }
        if(right < 0 && down > 0) {
            return 5;
        }
        if(right < 0 && down < 0) {
            return 7;
        }
        return 2;
    }

    /**
     * Four-way version: within 45 degrees of an axis (181 is 256 times cos 45 degrees), and 2
     * otherwise.
     */
    public static int directionIndexCoarse(int[] a, int[] b) {
        int[] delta;
        normalizeVec(delta = subVec(a, b));
        int right = dotVec(directions[2], delta);
        int down = dotVec(directions[4], delta);
        int left = dotVec(directions[6], delta);
        int up = dotVec(directions[0], delta);
        if(right > 181) {
            return 2;
        }

        if(down > 181) {
            return 4;
        }

        if(left > 181) {
            return 6;
        }

        if(up > 181) {
            return 0;
        }
        return 2;
    }

    public static boolean withinDistance(int[] a, int[] b, int distance) {
        if(approxLength(a[0] - b[0], a[1] - b[1]) < distance) {
            return true;
        }

        return false;
    }

    /**
     * Sine times 256 for any whole degree: the angle is brought into 0-359 and folded into 0-90.
     * 100 degrees uses 80, index 8 with 8 left over: 243 + 8 * 10 / 9 = 251.
     */
    private static int sinDeg(int degrees) {
        int angle;
        if((angle = degrees % 360) < 0) {
            angle += 360;
        }

        if(angle <= 90) {
            return tableSin(angle);
        }
        if(angle <= 180) {
            return tableSin(180 - angle);
        }
        if(angle <= 270) {
            return -tableSin(angle - 180);
        }
        return -tableSin(360 - angle);
    }

    // Interpolates the table, which holds sine values every 9 degrees.
    private static int tableSin(int degrees) {
        if(degrees == 90) {
            return sinTable[10];
        }

        int index = degrees / 9;
        int rest = degrees % 9;
        int step = sinTable[index + 1] - sinTable[index];
        return sinTable[index] + rest * step / 9;
    }

    public static final boolean hasBits(int value, int bits) {
        if((value & bits) != 0) {
            return true;
        }
        return false;
    }

    public static final int bitOr(int value, int bits) {
        return value | bits;
    }

    public static final int bitClear(int value, int bits) {
        return value & ~bits;
    }

    /**
     * Inclusive on both ends: (-2, 2) gives one of five values.
     */
    public static final int randomRange(int min, int max) {
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    private static void loadLogo() {
        try {
            titleImage = Image.createImage("/logo.png");
        } catch (Exception exception) {
        }
    }

    /**
     * Points on the edges count as inside.
     */
    public static boolean inRect(int[] rect, int x, int y) {
        if(x < rect[0]) {
            return false;
        }

        if(x > rect[2]) {
            return false;
        }

        if(y < rect[1]) {
            return false;
        }

        if(y > rect[3]) {
            return false;
        }
        return true;
    }

    // Stores the unit state and two bits per object (alive, enabled) from index 10 on.
    public static void saveGameState() {
        saveState = null;
        // Layout: 0-1 unit position, 2-3 weapon slots 0 and 2 (-1 without slots), 4 unit flags, 8
        // coins, 9 kills, then 16 objects per int, so 400 objects take 10 + 25 + 1 = 36 ints.
        // Object 20 lands in word 11 at bits 8 and 9.
        saveState = new int[10 + GameObject.objects.length / 16 + 1];
        saveState[0] = GameObject.mainUnit.pos[0];
        saveState[1] = GameObject.mainUnit.pos[1];
        saveState[2] = -1;
        saveState[3] = -1;
        saveState[4] = GameObject.mainUnit.flags;
        if(GameObject.mainUnit.weaponSlots != null) {
            saveState[2] = GameObject.mainUnit.weaponSlots[0];
            saveState[3] = GameObject.mainUnit.weaponSlots[2];
        }

        saveState[8] = coinCount;
        saveState[9] = killCount;

        for(int i = 0; i < GameObject.objects.length; ++i) {
            int word = 10 + i / 16;
            int shift = i * 2 % 32;
            GameObject obj;
            if((obj = GameObject.objects[i]) != null) {
                if(obj.health != 0) {
                    saveState[word] |= 1 << shift;
                }

                if(obj.enabled) {
                    saveState[word] |= 2 << shift;
                }
            }
        }
    }

    private static boolean hasSavedFlag(int index, int flag) {
        int word = 10 + index / 16;
        int shift = index * 2 % 32;
        if((saveState[word] >> shift & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Always rebuilds objects from the map data first. With a snapshot, the unit's position and
     * counters come back, plus its flags and weapon when it had weapon slots; every slot except
     * type-0 objects is checked against the snapshot, objects not saved alive are removed and the
     * rest get their saved enabled flag. Then every enabled object is activated, each in its own
     * try so one failure does not stop the rest.
     */
    private static void restoreState(int[] state) {
        loadObjects();
        if(state != null) {
            GameObject.mainUnit.pos[0] = state[0];
            GameObject.mainUnit.pos[1] = state[1];
            coinCount = state[8];
            killCount = state[9];
            if(state[2] >= 0) {
                GameObject.mainUnit.flags = saveState[4];
                GameObject.mainUnit.giveWeapon(state[3], 2);
            }

            resetCamera();

            for(int i = 0; i < 400; ++i) {
                if(GameObject.objects[i] == null || GameObject.objects[i].type != 0) {
                    if(!hasSavedFlag(i, 1)) {
                        GameObject.objects[i] = null;
                    } else {
                        GameObject.objects[i].enabled = hasSavedFlag(i, 2);
                    }
                }
            }
        }

        for(int i = 0; i < 400; ++i) {
            if(GameObject.objects[i] != null) {
                try {
                    if(GameObject.objects[i].enabled) {
                        GameObject.objects[i].activate();
                    }
                } catch (Exception exception) {
                }
            }
        }
    }

    public static final void drawSpriteAt(Graphics graphics, int spriteSlot, int x, int y, int clipX, int clipY, int frame, int flags) {
        sprites[spriteSlot].setPalette(frame);
        sprites[spriteSlot].paintAnimFrame(graphics, x, y, clipX, clipY, flags, 0, 0);
    }

    /**
     * flashTimer counts down to 0; once hitTimer reaches 0 the hit pair is forgotten.
     */
    private static void updateTimers() {
        GameObject.flashTimer = GameObject.flashTimer > 0 ? --GameObject.flashTimer : 0;
        if(--GameObject.hitTimer <= 0) {
            GameObject.hitTimer = 0;
            GameObject.hitSource = null;
            GameObject.hitTarget = null;
        }
    }

    /**
     * After 0 or #, the digits typed before that key are joined into cheatBuffer: typing 1, 3, #
     * gives history 1, 3, -13 and buffer "13", which equals cheatCodes[2] and toggles godMode.
     * Other matches give weapon 1, finish the mission or unlock all five level-select entries;
     * that last buffer is kept, so the unlock repeats every frame until the next 0 or #.
     */
    private static void handleCheats() {
        if(cheatReady) {
            cheatBuffer = "";

            for(int i = 0; i < keyHistoryPos - 1; ++i) {
                cheatBuffer = cheatBuffer + Integer.toString(keyHistory[i]);
            }

            keyHistoryPos = 0;
            cheatReady = false;
        }

        if(cheatBuffer.equals(cheatCodes[2])) {
            if(GameObject.mainUnit != null) {
                GameObject.godMode = !GameObject.godMode;
            }

            cheatBuffer = "";
        }

        if(cheatBuffer.equals(cheatCodes[7])) {
            if(GameObject.player != null) {
                GameObject.player.giveWeapon(1, 2);
            }

            cheatBuffer = "";
        }

        if(cheatBuffer.equals(cheatCodes[8])) {
            showMissionComplete();
            cheatBuffer = "";
        }

        if(cheatBuffer.equals(cheatCodes[9])) {
            maxUnlocked = 4;
        }
    }

    public static void showMissionFailed() {
        playSound(2);
        // 160 starts the reveal, which lasts 32 frames at 5 per frame.
        transitionOffset = 160;
        setState(4);
    }

    public static void showMissionComplete() {
        playSound(0);
        transitionOffset = 160;
        setState(5);
    }

    /**
     * Digits 48-57 become 0-9; # (35) becomes -13 and * (42) becomes -6.
     */
    private static int toDigit(int keyCode) {
        return keyCode - 48;
    }

    private static void setHudLabels(int leftLabel, int rightLabel) {
        if(hudLabelLeft == leftLabel && hudLabelRight == rightLabel) {
            return;
        }

        hudLabelLeft = leftLabel;
        hudLabelRight = rightLabel;
    }

    /**
     * Draws the current soft-key labels at the bottom corners in every state; nothing is drawn
     * before the font exists.
     */
    private static void drawLabels(Graphics g) {
        if(fontRenderer == null) {
            return;
        }

        fontRenderer.setPalette(0);
        if(hudLabelLeft != -1) {
            fontRenderer.drawString(g, strings[hudLabelLeft], 1, 164, 36);
        }

        if(hudLabelRight != -1) {
            fontRenderer.drawString(g, strings[hudLabelRight], 127, 164, 40);
        }
    }

    /**
     * Returns the mask group that was pressed: 1028 (codes -1 and 50) moves up, 2304 (codes -2 and
     * 56) moves down, 4112 (codes -3, 52) and 8256 (codes -4, 54) page back and forward, 49184
     * confirms and 65536 goes back. On the main menu, moves skip position 0 without a save and
     * position 3 without DialogManager, then wrap: without a save, up from 1 skips 0 to -1 and
     * wraps to 7.
     */
    private static int readMenuInput(int itemCount) {
        if(isPressed(1028)) {
            --menuSelection;
            if(!hasSavedGame && menuSelection == 0 && 12 == gameState) {
                --menuSelection;
            }

            if(!DialogManager.isAvailable() && menuSelection == 3 && 12 == gameState) {
                --menuSelection;
            }

            menuSelection = menuSelection < 0 ? itemCount - 1 : menuSelection % itemCount;
            return 1028;
        }
        if(isPressed(2304)) {
            ++menuSelection;
            if(!hasSavedGame && menuSelection == 0) {
                ++menuSelection;
            }

            if(!DialogManager.isAvailable() && menuSelection == 3 && 12 == gameState) {
                ++menuSelection;
            }

            menuSelection = menuSelection < 0 ? itemCount - 1 : menuSelection % itemCount;
            if(!hasSavedGame && menuSelection == 0 && 12 == gameState) {
                menuSelection = menuSelection == 0 ? 1 : menuSelection;
            }

            return 2304;
        }
        if(isPressed(4112)) {
            return 4112;
        }
        if(isPressed(8256)) {
            return 8256;
        }
        if(isPressed(49184)) {
            return 49184;
        }
        if(isPressed(65536)) {
            return 65536;
        }
        return 0;
    }

    /**
     * Menu positions 2 and 3 map to levels 3 and 2, matching the play order 0, 1, 3, 2, 4;
     * drawLevelTitle maps them back.
     */
    private static void handleLevelSelect() {
        switch(readMenuInput(maxUnlocked + 1)) {
        case 49184:
            if(menuSelection == 2) {
                selectedLevel = 3;
            } else if(menuSelection == 3) {
                selectedLevel = 2;
            } else {
                selectedLevel = menuSelection;
            }

            setState(16);
            return;
        case 65536:
            setState(12);
            break;
        default:
            break;
        }
    }

    /**
     * Unloads the finished level and picks the next one in play order 0, 1, 3, 2, 4; past 4 the
     * ending (state 22) shows, otherwise loading restarts from transitionOffset 0.
     */
    private static void advanceLevel() {
        unloadGameAssets();
        transitionOffset = 0;
        switch(selectedLevel) {
        case 0:
            selectedLevel = 1;
            break;
        case 1:
            selectedLevel = 3;
            break;
        case 2:
            selectedLevel = 4;
            break;
        case 3:
            selectedLevel = 2;
            break;
        case 4:
            selectedLevel = 5;
            break;
        default:
            break;
        }

        if(selectedLevel >= 5) {
            setState(22);
            return;
        }
        setState(2);
    }

    /**
     * Runs the setup of the new state while gameState still holds the old value, then clears all
     * keys so the press that caused the change is not seen again, and records the old state.
     */
    private static void setState(int newState) {
        switch(newState) {
        case -1:
            setHudLabels(-1, -1);
            break;
        case 0:
            setHudLabels(-1, -1);
            break;
        case 1:
            redrawMode = 3;
            setHudLabels(-1, -1);
            break;
        case 2:
            redrawMode = 3;
            stopAllSounds();
            // Loading starts from transitionOffset 0 with all sounds stopped; text block 2
            // supplies the level briefing, wrapped to 114 pixels.
            transitionOffset = 0;
            loadText(2);
            loadingText = fontRenderer.wrapText(getText(selectedLevel + 0), 114);
            setHudLabels(-1, -1);
            break;
        case 3:
            // Text block 1 supplies the in-game messages, and the status panel is marked for a
            // full repaint.
            loadText(1);
            hudDirty = true;
            lastBarValue = -1;
            setHudLabels(-1, -1);
            break;
        case 4:
            redrawMode = 3;
            menuSelection = 0;
            setHudLabels(-1, -1);
            break;
        // In the campaign the next level in play order is saved (capped at 4) while selectedLevel
        // is restored; nextLevel is that level's level-select position, so finishing level 1 saves
        // level 3 and unlocks three entries. The best score for the finished level and difficulty
        // is updated and everything is saved.
        case 5: {
            int nextLevel = 0;
            if(returnMode == 0) {
                int current = selectedLevel;
                switch(selectedLevel) {
                case 0:
                    nextLevel = 1;
                    selectedLevel = 1;
                    break;
                case 1:
                    nextLevel = 2;
                    selectedLevel = 3;
                    break;
                case 2:
                    nextLevel = 4;
                    selectedLevel = 4;
                    break;
                case 3:
                    nextLevel = 3;
                    selectedLevel = 2;
                    break;
                case 4:
                    nextLevel = 5;
                    selectedLevel = 5;
                    break;
                default:
                    break;
                }

                savedLevel = selectedLevel > 4 ? 4 : selectedLevel;
                selectedLevel = current;
                savedDifficulty = selectedDifficulty;
            }

            int unlocked = nextLevel > 4 ? 4 : nextLevel;
            maxUnlocked = maxUnlocked > unlocked ? maxUnlocked : unlocked;
            if(returnMode == 1) {
                setHudLabels(-1, -1);
            } else {
                setHudLabels(-1, -1);
            }

            if(bestScores[selectedDifficulty][selectedLevel] < computeScore()) {
                bestScores[selectedDifficulty][selectedLevel] = (int)computeScore();
            }

            markSaveAndPersist();
            break;
        }
        case 6:
            break;
        case 7:
            returnMode = 1;
            redrawMode = 3;
            setHudLabels(26, 25);
            menuSelection = 0;
            break;
        case 9:
            redrawMode = 3;
            setHudLabels(26, 25);
            break;
        case 10:
            redrawMode = 3;
            setHudLabels(20, 21);
            break;
        case 11:
            redrawMode = 3;
            setHudLabels(-1, -1);
            break;
        case 12:
            redrawMode = 3;
            setHudLabels(26, -1);
            // hasSavedGame follows savedLevel, and the default selection skips the continue entry
            // when there is nothing to continue.
            hasSavedGame = savedLevel != -1;
            if(gameMode == 0 && DialogManager.isAvailable()) {
                loadMenuSprite(true);
            }
            menuSelection = hasSavedGame ? 0 : 1;
            soundLabel = strings[8] + ": " + (soundOn ? strings[23] : strings[24]);
            if(startRequested) {
                playSound(1);
                startRequested = false;
            }

            if(returnMode == 0) {
                markSaveAndPersist();
            }
            break;
        // Entering state 14 sets gameMode 1 and saves it, so the main-menu arrow no longer shows.
        case 14:
            stopAllSounds();
            DialogManager.open(strings[0], 0);
            gameState = 14;
            setHudLabels(-1, -1);
            gameMode = 1;
            markSaveAndPersist();
            break;
        case 16:
            redrawMode = 3;
            setHudLabels(26, 25);
            menuSelection = 0;
            break;
        case 17:
            // Wraps the about text to 123 pixels and splits it into pages of 8 for drawAbout.
            aboutText = fontRenderer.wrapText(aboutText, 123);
            subtitle = strings[10];
            setHudLabels(-1, 25);
            Sprite.paginate(aboutText, 8);
            break;
        case 18:
        case 20:
            setHudLabels(-1, 25);
            subtitle = strings[9];
            break;
        // Text block 3 gives the about text with the version inserted at '^', as in state 11;
        // block 0 then fills strings again.
        case 19: {
            loadText(3);
            strings = getTextRange(0, 3);
            aboutText = strings[0] + strings[1] + strings[2] + strings[3];
            String version = GloftFAR2.instance.getAppProperty("MIDlet-Version");
            int i;
            if((i = aboutText.indexOf("^")) < 0) {
                i = 1;
            }

            if(i >= aboutText.length() - 1) {
                i = aboutText.length() - 2;
            }

            aboutText = aboutText.substring(0, i) + " " + version + aboutText.substring(i + 1);
            strings = null;
            loadText(0);
            strings = getTextRange(0, 64);
            titleTimer = System.currentTimeMillis();
            break;
        }
        case 21:
            setHudLabels(20, 21);
            break;
        case 22:
            setHudLabels(27, -1);
            strings[58] = fontRenderer.wrapText(strings[58], 123);
            break;
        case 23:
            setHudLabels(27, -1);
            strings[64] = fontRenderer.wrapText(strings[64], 123);
            break;
        default:
            setHudLabels(-1, -1);
            break;
        }

        clearAllKeys();
        previousState = gameState;
        gameState = newState;
    }

    /**
     * Turns the pressed mask group into a number for DialogManager.handleKey; when that returns
     * true, the menu background is ensured, the menu music is requested and the main menu shows.
     */
    private static void handleDialog() {
        int key = 0;
        if(isPressed(49184)) {
            key = 25;
        } else if(isPressed(65536)) {
            key = 26;
        } else if(isPressed(1028)) {
            key = 21;
        } else if(isPressed(2304)) {
            key = 32;
        } else if(isPressed(4112)) {
            key = 23;
        } else if(isPressed(8256)) {
            key = 24;
        }

        if(DialogManager.handleKey(key)) {
            if(menuBackground == null) {
                loadMenuBackground(0, true);
            }

            startRequested = true;
            setState(12);
        }
    }

    private void drawDifficultyMenu(Graphics g) {
        drawBackground(g, 0);
        drawMenuItems(g, difficultyMenuIds, 3, menuSelection, 64, 56, 16, 100);
    }

    /**
     * Confirm stores the difficulty and starts loading; back returns to the previous state, except
     * that a return to the confirmation box (21) goes to the main menu instead.
     */
    private static void handleDifficultyMenu() {
        switch(readMenuInput(3)) {
        case 49184:
            selectedDifficulty = menuSelection;
            setState(2);
            return;
        case 65536:
            if(21 == previousState) {
                previousState = 12;
            }

            setState(previousState);
            break;
        default:
            break;
        }
    }

    private void drawBackground(Graphics g, int index) {
        if(index == 1) {
            index = 0;
        }

        drawBanner(g, index, 0, 0, 128, 160);
    }

    /**
     * Draws nothing until the menu background is loaded; an index above 1 gives a plain black
     * screen, otherwise the background in that palette.
     */
    private static void drawBanner(Graphics g, int index, int x, int y, int w, int h) {
        if(menuBackground == null) {
            return;
        }

        setClipRect(x, y, w, h);
        if(index > 1) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        menuBackground.setPalette(index);
        menuBackground.paintFrame(g, 0, 0, 64, 0, 0, 20);
    }

    /**
     * Builds /mm entry 1 once, for palette 0; release drops its raw data afterwards.
     */
    private static void loadMenuSprite(boolean release) {
        if(menuSprite == null) {
            loadResource("/mm", false);
            menuSprite = new Sprite();
            menuSprite.loadWithBase(readResource(1), 0, 0);
            closeResource();
            menuSprite.images = new Image[menuSprite.paletteCount][1];
            buildSpriteImages(menuSprite, menuSprite.images[0], false);
            if(release) {
                menuSprite.releaseData();
            }
        }
    }

    /**
     * Reads /mm entry 0 once and builds images one palette at a time when first asked. After
     * release drops the raw data, palettes not yet built can no longer be built, and the call
     * returns without them.
     */
    private static void loadMenuBackground(int index, boolean release) {
        if(index == 1) {
            index = 0;
        }

        if(menuBackground == null) {
            menuBackground = null;
            loadResource("/mm", false);
            menuBackground = new Sprite();
            menuBackground.loadWithBase(readResource(0), 0, 0);
            closeResource();
            menuBackground.images = new Image[menuBackground.paletteCount][1];
        }

        if(index >= menuBackground.paletteCount) {
            return;
        }

        menuBackground.setPalette(index);
        if(menuBackground.images[index][0] == null && menuBackground.imageData != null) {
            buildSpriteImages(menuBackground, menuBackground.images[index], false);
            if(release) {
                menuBackground.releaseData();
            }
        }
    }

    /**
     * Wraps and paginates the current page's text every frame, then draws the page, its number out
     * of 3, and arrows where a previous or next page exists.
     */
    private void drawHelp(Graphics g, boolean showBackground) {
        helpText = strings[36 + helpPage];
        helpText = fontRenderer.wrapText(helpText, 123);
        Sprite.paginate(helpText, 10);
        if(showBackground) {
            drawBackground(g, 2);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
        }

        g.setClip(0, 0, 128, 160);
        drawCenteredText(g, subtitle);
        fontRenderer.setPalette(0);
        fontRenderer.setLineHeight(2);
        fontRenderer.drawPage(screenGraphics, helpText, 0, 64, 87, 3);
        fontRenderer.drawString(g, (helpPage + 1) + "/" + 3, 64, 160, 33);
        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        if(helpPage != 0) {
            g.fillTriangle(54, 147, 54, 153, 47, 150);
        }

        if(helpPage != 2) {
            g.fillTriangle(74, 147, 81, 150, 74, 153);
        }
    }

    /**
     * The pages come from the pagination done on entering state 17; the arrows show where paging
     * is possible.
     */
    private void drawAbout(Graphics g) {
        if(aboutText == null) {
            return;
        }

        drawBackground(g, 2);
        drawCenteredText(g, subtitle);
        fontRenderer.setLineHeight(4);
        fontRenderer.setPalette(0);
        fontRenderer.drawPage(g, aboutText, Sprite.page, 64, 25, 17);
        int page = Sprite.page + 1;
        fontRenderer.drawString(g, page + "/" + Sprite.pageCount, 64, 160, 33);
        g.setClip(0, 0, 128, 160);
        g.setColor(0xffffff);
        if(page != 1) {
            g.fillTriangle(54, 147, 54, 153, 47, 150);
        }

        if(page != Sprite.pageCount) {
            g.fillTriangle(74, 147, 81, 150, 74, 153);
        }
    }

    /**
     * Back returns to the main menu and resets the page; 4112 and 8256 page back and forward
     * within bounds.
     */
    private static void handleAbout() {
        if(isPressed(65536)) {
            startRequested = true;
            setState(12);
            Sprite.page = 0;
        }

        if(Sprite.page != 0 && isPressed(4112)) {
            Sprite.page--;
        }

        if(Sprite.page != Sprite.pageCount - 1 && isPressed(8256)) {
            Sprite.page++;
        }
    }

    private static void handleHelp() {
        if(isPressed(65536)) {
            setState(12);
        }

        if(helpPage != 0 && isPressed(4112)) {
            helpPage--;
        }

        if(helpPage != 2 && isPressed(8256)) {
            helpPage++;
        }
    }

    /**
     * Same paging as handleHelp, but back returns to the pause menu.
     */
    private static void handlePauseHelp() {
        if(isPressed(65536)) {
            setState(9);
        }

        if(helpPage != 0 && isPressed(4112)) {
            helpPage--;
        }

        if(helpPage != 2 && isPressed(8256)) {
            helpPage++;
        }
    }

    private void drawMainMenu(Graphics g, int selected) {
        drawMenuItems(g, mainMenuIds, mainMenuIds.length, selected, 64, mainMenuY, 16, 95);
    }

    /**
     * Draws the rows posYSkip pixels apart with labels from strings. On the main menu, skipped
     * positions advance i inside the loop, so the drawn rows close up while selectedIndex is still
     * compared with array positions.
     */
    private void drawMenuItems(Graphics g, int[] items, int count, int selectedIndex, int posX, int posY, int posYSkip, int width) {
        int y = posY;
        boolean scrolling = false;
        for(int i = 0; i < count; i++) {
            if(levelEnabled == null || i >= levelEnabled.length || levelEnabled[i]) {
                // The main menu skips "continue" without a save and the online entry when it is unavailable.
                if(12 == gameState) {
                    if(!hasSavedGame && i == 0) {
                        i++;
                    }

                    scrolling = false;
                    if(i == 3) {
                        if(DialogManager.isAvailable()) {
                            scrolling = true;
                        } else {
                            i++;
                        }
                    }
                }

                // The sound entry shows soundLabel, and the entry equal to string 6 shows a label
                // chosen by DialogManager's status 0, 1 or 2.
                String label = strings[items[i]];
                if(strings[items[i]].equals(strings[8])) {
                    label = soundLabel;
                } else if(strings[items[i]].equals(strings[6])) {
                    switch(DialogManager.getStatus()) {
                    case 0:
                        label = strings[6];
                        break;
                    case 1:
                        label = strings[12];
                        break;
                    case 2:
                        label = strings[13];
                        break;
                    default:
                        break;
                    }
                } else {
                    label = strings[items[i]];
                }

                drawMenuItem(g, label, posX - (width >> 1), y + 2, width, selectedIndex == i, scrolling);
                y += posYSkip;
            }
        }
    }

    private void drawMenuItem(Graphics g, String label, int x, int y, int w, boolean selected, boolean scrolling) {
        drawButton(g, x, y, w, selected, scrolling);
        if(selected) {
            fontRenderer.setPalette(1);
            g.setColor(0xff0000);
        } else {
            fontRenderer.setPalette(0);
            g.setColor(35020);
        }

        setClipRect(0, 0, 128, 160);
        if(scrolling) {
            setClipRect(scrollOffset, y, 85, 50);
            fontRenderer.drawString(g, label, textScrollX, y + 9, 17);
            textScrollX--;
            if(textScrollX < 64 - textScrollSpeed) {
                textScrollX = 64 + textScrollSpeed;
                return;
            }
        } else {
            fontRenderer.drawString(g, label, x + (w >> 1), y + 11, 17);
        }
    }

    /**
     * Draws a 15-pixel-high button whose four edges stop short of the corners, red-bordered when
     * selected; a highlighted entry, with DialogManager available, gets a blue fill when not
     * selected.
     */
    private static void drawButton(Graphics graphics, int x, int y, int width, boolean selected, boolean highlighted) {
        int border;
        if(selected) {
            border = 16711680;
        } else {
            border = 35020;
        }

        int fill;
        if(selected) {
            fill = 4657175;
        } else {
            fill = 537417;
        }

        if(DialogManager.isAvailable() && highlighted) {
            if(selected) {
                border = 16711680;
            } else {
                border = 35020;
            }

            if(selected) {
                fill = 4657175;
            } else {
                fill = 255;
            }
        }

        graphics.setColor(border);
        graphics.setClip(x - 1, y - 1, width + 2, 17);
        graphics.drawLine(x, y + 1, x, y + 15 - 2);
        graphics.drawLine(x + 1, y, x + width - 2, y);
        graphics.drawLine(x + 1, y + 15 - 1, x + width - 2, y + 15 - 1);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + 15 - 2);
        graphics.setColor(fill);
        graphics.fillRect(x + 1, y + 1, width - 2, 13);
    }

    /**
     * Positions: 0 continues the saved level at its difficulty, or opens level select without a
     * save; 1 starts a new campaign, asking first (4) when a save exists; 2 level select; 3
     * DialogManager; 4 sound; 5 help; 6 about; 7 quit after confirming (3). Positions 0 and 1 lead
     * to campaign mode (returnMode 0).
     */
    private static void handleMainMenu() {
        switch(readMenuInput(mainMenuIds.length)) {
        case 49184:
            switch(menuSelection) {
            case 0:
                returnMode = 0;
                if(savedLevel >= 0) {
                    selectedLevel = savedLevel;
                    selectedDifficulty = savedDifficulty >= 0 ? savedDifficulty : 0;
                    setState(2);
                    return;
                }
                setState(7);
                return;
            case 1:
                if(savedLevel >= 0) {
                    requestMenu(4);
                    return;
                }
                returnMode = 0;
                setState(16);
                return;
            case 2:
                setState(7);
                return;
            case 3:
                setState(14);
                return;
            case 4:
                clearAllKeys();
                soundOn = !soundOn;
                if(!soundOn) {
                    stopSound(currentSound);
                } else {
                    playSound(1);
                }
                soundLabel = strings[8] + ": " + (soundOn ? strings[23] : strings[24]);
                return;
            case 5:
                helpPage = 0;
                setState(18);
                return;
            case 6:
                setState(17);
                return;
            case 7:
                requestMenu(3);
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * Positions: resume, restart after confirming (0), sound, help, main menu after confirming
     * (1), quit after confirming (2); back also resumes.
     */
    private static void handlePauseMenu() {
        switch(readMenuInput(6)) {
        case 49184:
            switch(menuSelection) {
            case 0:
                resumeFromPause();
                break;
            case 1:
                requestMenu(0);
                break;
            case 2:
                clearAllKeys();
                soundOn = !soundOn;
                if(!soundOn) {
                    stopSound(currentSound);
                } else {
                    playSound(4);
                }
                soundLabel = strings[8] + ": " + (soundOn ? strings[23] : strings[24]);
                break;
            case 3:
                helpPage = 0;
                setState(20);
                break;
            case 4:
                requestMenu(1);
                break;
            case 5:
                requestMenu(2);
                break;
            default:
                break;
            }
            return;
        case 65536:
            resumeFromPause();
            break;
        default:
            break;
        }
    }

    /**
     * Turns the level index back into its level-select position (level 3 is third, level 2 fourth)
     * to pick the title string.
     */
    private static void drawLevelTitle(Graphics graphics) {
        graphics.setColor(16711680);
        int number;
        if(selectedLevel == 3) {
            number = 3;
        } else if(selectedLevel == 2) {
            number = 4;
        } else {
            number = 1 + selectedLevel;
        }
        graphics.setFont(defaultFont);
        graphics.drawString(strings[levelMenuIds[number - 1]], (128 - defaultFont.stringWidth(strings[levelMenuIds[number - 1]])) / 2, 8, 0);
    }

    private static void clearScreen() {
        screenGraphics.setClip(0, 0, 128, 160);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 160);
    }

    private static void resumeFromPause() {
        menuSelection = 0;
        setState(savedState);
    }

    /**
     * The 32768 mask (code -6), or force, opens the pause menu and remembers the state to resume.
     */
    private static boolean checkPause(boolean force) {
        if(!isPressed(32768) && !force) {
            return false;
        }
        menuSelection = 0;
        savedState = gameState;
        setState(9);
        return true;
    }

    // Strings are stored zero-separated; textOffsets holds the position of each separator.
    private static void loadText(int index) {
        textOffsets = null;
        textData = null;
        loadResource("/Game_text", false);
        textData = readResource(index);
        int count = 1;
        for(int i = 0; i < textData.length; i++) {
            if(textData[i] == 0) {
                count++;
            }
        }
        if(textOffsets != null) {
            textOffsets = null;
        }
        // For "ab", separator, "cd": the offsets are 0, 2, 5; getText(0) reads bytes 0-2 and
        // getText(1) starts after the separator at 3 and reads 2 bytes.
        textOffsets = new short[count + 2];
        int n = 0;
        for(short i = 0; i < textData.length; i++) {
            if(textData[i] == 0) {
                n++;
                textOffsets[n] = i;
            }
        }
        textOffsets[count] = (short)textData.length;
        closeResource();
    }

    /**
     * Returns "" before any text is loaded, for an out-of-range index or for an empty string;
     * decodes UTF-8 and returns null if decoding fails.
     */
    private static String getText(int index) {
        if(textData == null) {
            return "";
        }
        if(index >= 0 && index < textOffsets.length) {
            int start;
            if((start = textOffsets[index] & 0xffff) != 0) {
                start++;
            }
            int length;
            if((length = (textOffsets[index + 1] & 0xffff) - start) == 0) {
                return "";
            }
            try {
                return new String(textData, start, length, "UTF-8");
            } catch(Exception exception) {
                return null;
            }
        }
        return "";
    }

    /**
     * Both ends are inclusive: (0, 64) gives 65 strings.
     */
    private static String[] getTextRange(int first, int last) {
        String[] result = new String[last - first + 1];
        for(int i = first; i <= last; i++) {
            result[i - first] = getText(i);
        }
        return result;
    }

    private static void setClipRect(int x, int y, int w, int h) {
        if(screenGraphics != null) {
            screenGraphics.setClip(x, y, w, h);
        }
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    // Builds the sprite sheet as a PNG image; the second image holds the modules mirrored.
    private static void buildSpriteImages(Sprite sprite, Image[] images, boolean withMirrored) {
        // The sheet is the bounding box of all modules; each module's pixels are copied into place
        // and encoded with the current palette. The mirrored image flips each module where it
        // stands, so drawTile can use the same module offsets for both images.
        int width = 0;
        int height = 0;
        for(int i = 0; i < sprite.moduleCount; i++) {
            int right = (sprite.moduleX[i] & 0xff) + (sprite.moduleW[i] & 0xff);
            int bottom = (sprite.moduleY[i] & 0xff) + (sprite.moduleH[i] & 0xff);
            width = right > width ? right : width;
            height = bottom > height ? bottom : height;
        }
        byte[] pixels = new byte[width * height];
        for(int i = 0; i < sprite.moduleCount; i++) {
            copyRegion(pixels, sprite.getModuleData(i), sprite.moduleX[i] & 0xff, sprite.moduleY[i] & 0xff, width, 0, 0, sprite.moduleW[i] & 0xff, sprite.moduleH[i] & 0xff);
        }
        pngPos = 0;
        encodePng(sprite.palettes[sprite.currentPalette], false, pixels, width, height, 0);
        images[0] = Image.createImage(pngBuffer, 0, pngBuffer.length);
        if(!withMirrored) {
            return;
        }
        for(int i = 0; i < sprite.moduleCount; i++) {
            mirrorRegion(pixels, sprite.moduleX[i] & 0xff, sprite.moduleY[i] & 0xff, width, sprite.moduleW[i] & 0xff, sprite.moduleH[i] & 0xff);
        }
        pngPos = 0;
        encodePng(sprite.palettes[sprite.currentPalette], false, pixels, width, height, 0);
        images[1] = Image.createImage(pngBuffer, 0, pngBuffer.length);
    }

    /**
     * Copies h rows of w bytes, source rows w bytes apart, into a destination dstWidth bytes wide.
     */
    private static void copyRegion(byte[] dst, byte[] src, int dstX, int dstY, int dstWidth, int srcX, int srcY, int w, int h) {
        for(int row = 0; row < h; row++) {
            System.arraycopy(src, srcX + (row + srcY) * w, dst, (dstY + row) * dstWidth + dstX, w);
        }
    }

    private static void mirrorRegion(byte[] pixels, int x, int y, int stride, int w, int h) {
        for(int row = 0; row < h; row++) {
            int start = (y + row) * stride + x;
            for(int i = 0; i < w >> 1; i++) {
                byte swap = pixels[start + i];
                pixels[start + i] = pixels[start + (w - i - 1)];
                pixels[start + (w - i - 1)] = swap;
            }
        }
    }

    // Writes an uncompressed 8-bit palette PNG into pngBuffer.
    private static void encodePng(int[] palette, boolean paletteOnly, byte[] pixels, int width, int height, int flags) {
        int savedPos = pngPos;
        pngPos = 0;
        if(pngBuffer == null) {
            pngBuffer = new byte[32768];
        }
        // PNG signature
        writeIntBE(-1991225785);
        writeIntBE(218765834);
        // IHDR
        beginChunk(1229472850, 13);
        // flags bit 0 doubles the width, each row then being followed by its mirror.
        writeIntBE((flags & 1) != 0 ? width << 1 : width);
        writeIntBE(height);
        writeIntBE(134414336);
        pngBuffer[pngPos++] = 0;
        writeIntBE(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        // PLTE
        beginChunk(1347179589, palette.length * 3);
        for(int i = 0; i < palette.length; i++) {
            int color = palette[i];
            pngBuffer[pngPos++] = (byte)((color & 0xff0000) >>> 16);
            pngBuffer[pngPos++] = (byte)((color & 0xff00) >>> 8);
            pngBuffer[pngPos++] = (byte)(color & 0xff);
        }
        writeIntBE(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        // paletteOnly stops after the palette chunk and puts the write position back where it was.
        if(paletteOnly) {
            pngPos = savedPos;
            return;
        }
        // tRNS
        beginChunk(1951551059, palette.length);
        for(int i = 0; i < palette.length; i++) {
            // Transparency of each palette entry comes from the colour's top byte.
            pngBuffer[pngPos++] = (byte)((palette[i] & ~0xffffff) >> 24);
        }
        writeIntBE(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        // IDAT with a single stored zlib block
        int dataLength = ((flags & 1) != 0 ? width << 1 : width) * height + height;
        beginChunk(1229209940, dataLength + 11);
        pngBuffer[pngPos++] = 120;
        pngBuffer[pngPos++] = -38;
        pngBuffer[pngPos++] = 1;
        // LEN and then its one's complement NLEN, each low byte first, as the deflate stored-block
        // format requires.
        pngBuffer[pngPos++] = (byte)dataLength;
        pngBuffer[pngPos++] = (byte)(dataLength >>> 8);
        pngBuffer[pngPos++] = (byte)~dataLength;
        pngBuffer[pngPos++] = (byte)(~dataLength >>> 8);
        int dataStart = pngPos;
        for(int row = 0; row < height; row++) {
            pngBuffer[pngPos++] = 0;
            System.arraycopy(pixels, row * width, pngBuffer, pngPos, width);
            pngPos += width;
            if((flags & 1) != 0) {
                int src = (row + 1) * width;
                for(int i = 0; i < width; i++) {
                    pngBuffer[pngPos++] = pixels[--src];
                }
            }
        }
        writeIntBE((int)adler32(1L, pngBuffer, dataStart, dataLength));
        writeIntBE(crc32(pngBuffer, chunkStart, pngPos - chunkStart, 0));
        // IEND
        writeIntBE(0);
        writeIntBE(1229278788);
        writeIntBE(-1371381630);
    }

    /**
     * Table-driven CRC-32; beginChunk marks the start after the length field, so each chunk's CRC
     * covers its type and data, as PNG requires.
     */
    private static int crc32(byte[] data, int offset, int length, int crc) {
        int c = ~crc;
        while(true) {
            int remaining = length;
            length = remaining - 1;
            if(remaining == 0) {
                return ~c;
            }
            c = crcTable[(c ^ data[offset++]) & 0xff] ^ c >>> 8;
        }
    }

    /**
     * Adler-32 of the uncompressed bytes, starting from 1, with both sums kept modulo 65521.
     */
    private static long adler32(long adler, byte[] data, int offset, int length) {
        long a = adler & 0xffffL;
        long b = adler >> 16 & 0xffffL;
        while(true) {
            int remaining = length;
            length = remaining - 1;
            if(remaining <= 0) {
                return b << 16 | a;
            }
            long sumA = a + (data[offset++] & 0xff);
            long sumB = b + sumA;
            a = sumA % 65521L;
            b = sumB % 65521L;
        }
    }

    /**
     * Builds the reflected CRC-32 table; the ternaries clear bit 31 after an arithmetic shift,
     * which gives the same result as an unsigned shift.
     */
    private static void initCrcTable() {
        for(int i = 0; i < 256; i++) {
            int c = i;
            for(int k = 0; k < 8; k++) {
                if((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000);
                } else {
                    c = c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000;
                }
            }
            crcTable[i] = c;
        }
    }

    private static void writeIntBE(int value) {
        pngBuffer[pngPos++] = (byte)(value >> 24 & 0xff);
        pngBuffer[pngPos++] = (byte)(value >> 16 & 0xff);
        pngBuffer[pngPos++] = (byte)(value >> 8 & 0xff);
        pngBuffer[pngPos++] = (byte)(value & 0xff);
    }

    private static void beginChunk(int type, int length) {
        writeIntBE(length);
        chunkStart = pngPos;
        writeIntBE(type);
    }

    /**
     * Opens the confirmation box; pendingMenuId is stored after setState, which does not read it.
     */
    private static void requestMenu(int menuId) {
        setState(21);
        pendingMenuId = menuId;
    }

    /**
     * 65536 (code -7) cancels and returns to the previous state; 32768 (code -6) carries out
     * pendingMenuId.
     */
    private void handleConfirm() {
        if(isPressed(65536)) {
            clearAllKeys();
            switch(pendingMenuId) {
            case 3:
                menuSelection = 1;
                break;
            case 4:
                menuSelection = 1;
                break;
            default:
                break;
            }

            setState(previousState);
            return;
        }
        if(isPressed(32768)) {
            clearAllKeys();
            switch(pendingMenuId) {
            // Restart: the checkpoint and snapshot are dropped, and the level starts from its map
            // data with coins and kills reset.
            case 0:
                GameObject.checkpoint = null;
                startLevel(null);
                saveState = null;
                resetSessionStats();
                return;
            case 1:
                unloadGameAssets();
                transitionOffset = 0;
                menuSelection = 0;
                startRequested = true;
                loadMenuBackground(0, true);
                setState(12);
                return;
            case 2:
                endSession();
                return;
            case 3:
                endSession();
                return;
            // New game: only the first level-select entry stays unlocked, and the difficulty menu
            // opens in campaign mode.
            case 4:
                returnMode = 0;
                selectedLevel = 0;
                maxUnlocked = 0;
                loadMenuBackground(0, true);
                setState(16);
                break;
            default:
                break;
            }
        }
    }

    public static final void drawProgressBar(Graphics graphics, int x, int y, int w, int color) {
        graphics.setClip(0, 0, 128, 142);
        graphics.drawRect(x, y - 1, 11, 3);
        graphics.setColor(color);
        graphics.fillRect(x + 1, y, w, 2);
    }

    private static void resetStats() {
        playTime = 0L;
        coinCount = 0;
        killCount = 0;
        itemCount = 0;
        heartCount = 0;
    }

    /**
     * Keeps playTime and itemCount, unlike resetStats.
     */
    private static void resetSessionStats() {
        coinCount = 0;
        killCount = 0;
    }

    /**
     * mm:ss with leading zeros, capped at 59:59: 125000 ms gives 02:05.
     */
    private static String formatPlayTime() {
        long time = playTime < 0L ? -playTime : playTime;
        long seconds = time / 1000L % 60L;
        long minutes;
        if((minutes = time / 60000L) > 59L) {
            minutes = 59L;
            seconds = 59L;
        }

        return (minutes < 10L ? "0" + minutes : "" + minutes) + ":"
                + (seconds < 10L ? "0" + seconds : "" + seconds);
    }

    /**
     * 200 s, 10 coins, 5 kills, 2 items at difficulty 1 score 500 + 500 + 3000 + 400 = 4400. At
     * difficulty 0, coins and kills add nothing. The time bonus is 0 past 500 s, the item bonus at
     * 10 items or more.
     */
    private static long computeScore() {
        long timeBonus = 10L * (playTime / 1000L) > 5000L ? 0L : 5000L - 10L * (playTime / 1000L);
        return (long)(50 * coinCount * selectedDifficulty) + 100 * killCount * selectedDifficulty
                + (timeBonus + (50 * itemCount > 500 ? 0 : 500 - 50 * itemCount));
    }

    /**
     * Rank 1 to 5 from time, items and kills, checked best first: 220 s with 2 items and 2 kills
     * gives 4, and 260 s with 4 items gives 2.
     */
    private static int rankIndex() {
        if(playTime < 200000L && itemCount == 0 && killCount > 3) {
            return 5;
        }
        if(playTime < 250000L && itemCount < 3 && killCount > 1) {
            return 4;
        }
        if(playTime < 250000L && itemCount < 5) {
            return 3;
        }
        if(playTime <= 300000L && itemCount <= 10) {
            if(playTime > 300000L && itemCount > 10) {
                return 1;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Ranks 1-2 use string 41, ranks 3-4 string 42 and rank 5 string 43.
     */
    private static int rankLabelIndex() {
        int rank;
        if((rank = rankIndex()) != 1 && rank != 2) {
            if(rank != 3 && rank != 4) {
                if(rank == 5) {
                    return 43;
                }
                return 41;
            }
            return 42;
        }
        return 41;
    }

    /**
     * heartCount takes the rank, and that many icons are drawn from x 114 leftward, 8 pixels
     * apart.
     */
    private static void drawResultStats(Graphics graphics) {
        setClipRect(0, 0, 128, 160);
        graphics.setColor(65280);
        graphics.drawLine(0, 103, 128, 103);
        heartCount = rankIndex();
        fontRenderer.drawString(graphics, strings[40], 64, 30, 17);
        fontRenderer.drawString(graphics, strings[rankLabelIndex()], 64, 44, 17);
        fontRenderer.drawString(graphics, strings[44], 10, 59, 20);
        fontRenderer.drawString(graphics, strings[45], 10, 72, 20);
        fontRenderer.drawString(graphics, strings[46], 10, 85, 20);
        fontRenderer.drawString(graphics, strings[51], 10, 98, 20);
        fontRenderer.drawString(graphics, formatPlayTime(), 118, 59, 24);
        fontRenderer.drawString(graphics, "" + coinCount, 118, 72, 24);
        fontRenderer.drawString(graphics, "" + killCount, 118, 85, 24);
        fontRenderer.drawString(graphics, "" + itemCount, 118, 98, 24);
        fontRenderer.drawString(graphics, strings[47], 10, 118, 20);
        fontRenderer.drawString(graphics, "" + computeScore(), 118, 118, 24);
        fontRenderer.drawString(graphics, strings[48], 10, 133, 20);

        for(int i = 0; i < heartCount; ++i) {
            sprites[6].paintAnimFrame(graphics, 43, 0, 118 - 8 * i - 4, 131, 0, 0, 0);
        }
    }

    /**
     * Reads all seven sounds from /sound once; players are created later on demand. soundOn
     * becomes true here, and the callers set it afterwards.
     */
    private static void loadSounds() {
        if(players != null) {
            return;
        }

        soundCount = 7;
        soundData = new byte[soundCount][];
        players = new Player[soundCount];
        loadResource("/sound", false);

        for(int i = 0; i < soundCount; ++i) {
            byte[] data = readResource(i);
            soundData[i] = data;
            players[i] = null;
        }

        System.gc();
        currentSound = -1;
        lastSound = -1;
        soundLoop = -1;
        soundOn = true;
    }

    /**
     * Creates and realizes a MIDI player for the sound only if none exists; does nothing with
     * sound off.
     */
    private static void playSoundData(byte[] data, int index) {
        if(!soundOn) {
            return;
        }

        if(index < soundCount && index >= 0) {
            if(players[index] != null) {
                return;
            }

            try {
                InputStream stream = new ByteArrayInputStream(data);
                players[index] = Manager.createPlayer(stream, "audio/midi");
                players[index].realize();
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void closePlayer(int index) {
        if(index >= 0 && index < soundCount && players != null) {
            try {
                if(players[index] != null) {
                    players[index].close();
                    players[index] = null;
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Does nothing with sound off or when this sound is already playing (state 400). Switching
     * sounds stops and closes the current player first, then builds one for the new sound; errors
     * are printed and ignored.
     */
    private static void startSound(int soundIndex, int loopCount) {
        try {
            if(!soundOn) {
                return;
            }
            // 400 is Player.STARTED
            if(players[soundIndex] != null && players[soundIndex].getState() == 400) {
                return;
            }

            if(currentSound != soundIndex) {
                stopSound(currentSound);
                playSoundData(soundData[soundIndex], soundIndex);
            }

            players[soundIndex].start();
            currentSound = soundIndex;
            soundLoop = loopCount;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static void playSound(int soundIndex) {
        startSound(soundIndex, 0);
    }

    /**
     * Stops and closes the player, so the next play builds a new one from soundData.
     */
    private static void stopSound(int soundIndex) {
        try {
            if(soundIndex < 0 || soundIndex >= soundCount || players[soundIndex] == null) {
                return;
            }
            players[soundIndex].stop();
            closePlayer(soundIndex);
            soundLoop = -1;
            currentSound = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void stopAllSounds() {
        for(int i = 0; i < soundCount; ++i) {
            if(players[i] != null) {
                stopSound(i);
            }
        }
    }

    /**
     * Remembers the current sound only if it is playing, so resumeSound restarts it.
     */
    private static void pauseSound() {
        if(currentSound == -1) {
            return;
        }
        if(players[currentSound] == null) {
            return;
        }
        if(players[currentSound].getState() == 400) {
            lastSound = currentSound;
            stopSound(currentSound);
            return;
        }
        lastSound = -1;
    }

    private static void resumeSound() {
        if(lastSound >= 0 && lastSound < soundCount) {
            startSound(lastSound, soundLoop);
            lastSound = -1;
        }
    }
}
