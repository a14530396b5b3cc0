/*
 * Drives the game's menu screens. It loads a per-mode layout file with its sprites, turns key
 * presses and taps into variable edits and scene changes, and paints each scene from a tree of
 * positioned elements. Loading runs through loadStep in numbered steps. After that, update handles
 * input once per tick and paint draws whenever redrawCount is positive. Scene frames, draw trees,
 * action blocks and variable tables all live in dataBlock, and drawData is a working copy of its
 * element area that templates patch and copyDrawData restores. All state is static: vars is
 * cleared on every scene entry, savedVars outlives scenes through syncVars, and settings persist
 * through the record that loadSettings reads and saveSettings writes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameView {
    /**
     * Evaluates to 0 when the class loads. negBase derives from it, and the layout constants below
     * add multiples of negBase, so each keeps its literal value: rowSpacing 24, menuMargin 20,
     * challengeRowHeight 32.
     */
    private static int zeroBase = Integer.parseInt(String.valueOf(0));
    /**
     * negBase is 0.
     */
    private static final int negBase = 0 - zeroBase;
    /**
     * Row height of the level grid. paint multiplies by it to place cells, and handleTouch divides
     * by it to find the tapped row, so both must keep using this same constant.
     */
    private static final int rowSpacing = 24 - negBase;
    private static final int menuMargin = 20 + 2 * negBase;
    /**
     * Top edge of the level grid, chosen so that seven rows end menuMargin plus 6 pixels above the
     * 320-pixel bottom: 320 - 24 * 7 - 20 - 6 = 126.
     */
    private static final int levelGridTop = 320 - rowSpacing * 7 - menuMargin - 6;
    /**
     * Row height of the challenge grid, shared by paint for scene 20 and by handleTouch for hit
     * testing.
     */
    private static final int challengeRowHeight = 32 - 2 * negBase;
    private static final int gridMargin = menuMargin;
    /**
     * Top edge of the five-row challenge grid: 320 - 5 * 32 - 20 - 8 = 132, so the last row ends
     * 28 pixels above the bottom edge.
     */
    private static final int challengeGridTop = 320 - 5 * challengeRowHeight - gridMargin - 8;
    // For each level slot: neighbour slots for left, right, up and down.
    private static final byte[] navTable = {0, 0, 15, 1, 2, 2, 0, 3, 1, 1, 0, 4, 5, 4, 1, 6, 3, 5, 2, 7, 4, 3, 2, 8, 9, 7, 3,
            10, 6, 8, 4, 10, 7, 9, 5, 11, 8, 6, 5, 12, 12, 11, 7, 13, 10, 12, 8, 13, 11, 10, 9, 14, 16, 14, 11, 15, 13,
            17, 12, 15, 16, 17, 14, 0, 17, 13, 16, 0, 14, 16, 17, 0};
    /**
     * Language index, which stays -1 until loadSettings reads a stored value. init passes it to
     * loadLanguage, and the option scenes copy it into vars[2] for the language selector.
     */
    private static int language = -1;
    /**
     * 1 when sound is on. The option scenes show the inverted value (vars[0] = soundOn ^ 1), so a
     * selector reading 0 means on and 1 means off.
     */
    private static int soundOn = 0;
    /**
     * Vibration setting, shown inverted the same way as soundOn. When the options scene is left
     * with a reset, enterScene stores vars[1] ^ 1 back here.
     */
    private static int vibrateOn = 1;
    /**
     * Number of paint calls that should still draw. paint draws and decrements only while this is
     * positive, so 1 asks for one frame; update's force path sets 4 and loadStep sets 10.
     */
    public static int redrawCount = 0;
    /**
     * Which layout set is loaded (1, 2 or 3). It selects the file /menuNN.bin and the text bank,
     * and it switches the per-mode branches in almost every method.
     */
    public static int mode = 0;
    private static StringBuffer pathBuffer = null;
    private static StringBuffer nameBuffer = null;
    /**
     * The whole layout file for the current mode. Header offsets used here: 2-3 the scene table,
     * 4-5 the template table, 6-7 and 8-9 the start and end of the element area, 12-13 the sprite
     * list, and 16 the default first scene. All of these two-byte values are little-endian.
     */
    private static byte[] dataBlock = null;
    /**
     * Read cursor for readByte, used by loading, paint, drawTree, applyPatches and syncVars.
     * treePos is a separate cursor, so walks made in update and handleKey never move this one.
     */
    private static int bytePos = 0;
    /**
     * Read cursor for readTreeByte and readTreeShort, used by enterScene, collectHitAreas,
     * skipPatches and handleKey.
     */
    private static int treePos = 0;
    /**
     * Position of the template table in dataBlock. Entry n is a two-byte little-endian offset to
     * template n's root node.
     */
    private static int tableOffset = 0;
    /**
     * dataStart and dataEnd bound the element area that copyDrawData copies into drawData. dataEnd
     * is also where the font table begins, with six bytes per font, whose first byte is a sprite
     * index.
     */
    private static int dataStart = 0;
    private static int dataEnd = 0;
    /**
     * Start of the current scene's frame in dataBlock, or -1 when the scene number lies past the
     * scene table. In that case paint draws no tree and update collects no hit areas.
     */
    private static int frameOffset = 0;
    /**
     * Patchable copy of the element area. Its first bytes form a table of two-byte little-endian
     * offsets, so element id n starts at drawData[n * 2] | drawData[n * 2 + 1] << 8.
     */
    private static byte[] drawData = null;
    /**
     * Text ids of the left and right softkey labels. enterScene sets them from frame bytes 2-5,
     * and scene code may replace them afterwards.
     */
    private static short[] softkeyLabels = new short[2];
    /**
     * Scratch buffer for the decimal text of number elements (type 12).
     */
    private static CharBuffer numberText = new CharBuffer(16);
    private static CharBuffer currentText;
    private static CharBuffer smallText;
    /**
     * textOffset and textLength are filled by getText together with the buffer it returns, and
     * callers pass them straight on to drawText.
     */
    private static int textOffset;
    private static int textLength;
    private static Graphics graphics = null;
    /**
     * Sprites listed in the layout file. Element bytes and the font table refer to them by index,
     * so the order of the file's sprite list matters.
     */
    public static ParsedResponse[] sprites = null;
    /**
     * Holds runtime text lines (names, digits, composed messages) back to back. lineLengths gives
     * the length of each line, so getText with bit 15 set can locate line n.
     */
    private static CharBuffer glyphBuffer;
    /**
     * Length of each glyph line. lineIndex is the next line to fill and glyphWritePos the next
     * free char in glyphBuffer; clearGlyphs resets both.
     */
    private static short[] lineLengths = new short[40];
    private static int glyphWritePos;
    private static int lineIndex;
    /**
     * Wrap output for the scrolling text element: the number of lines, then per line its start
     * and length.
     */
    private static short[] wrappedLines = new short[300];
    /**
     * Index of the first wrapped line shown by the scrolling text element. Drag and paging in
     * handleKey keep it between 0 and scrollMax - scrollStep.
     */
    private static int scrollPos;
    private static int scrollMax;
    private static int scrollStep;
    /**
     * Identifies the text last wrapped: the element position in the upper 16 bits, plus the text
     * id plus index. enterScene sets it to -1 so the next draw wraps again.
     */
    private static int wrapKey;
    /**
     * Values that outlive scene changes. syncVars copies between these and vars for table entries
     * flagged 0x40, action types 7-9 write here directly, and slots 0, 1, 20 and 21 are read by
     * enterScene and onCommand.
     */
    private static int[] savedVars = new int[256];
    /**
     * Per-scene variables, cleared on every enterScene. Patches read them to change element bytes
     * and conditional ops test them; slots 180, 200-201 and 250-251 also drive list and
     * scroll-arrow elements.
     */
    public static int[] vars = new int[256];
    /**
     * Per-variable flags from the frame's variable table. The low six bits are the number of
     * values for increment and decrement ops, and bit 0x80 makes those ops wrap instead of
     * clamping.
     */
    private static byte[] varFlags = new byte[256];
    /**
     * Index of the highlighted selectable item. The packed deltas in the action header move it,
     * and taps set it directly.
     */
    private static int cursor = 0;
    /**
     * Nonzero when the scene moves a cursor between items. With 0, every item draws highlighted,
     * and up and down move the second scroll bar instead.
     */
    private static int navMode = 0;
    /**
     * Set while drawTree draws the selected template, so that containers use their highlight
     * element and the template's own patches apply. It is cleared again after that template.
     */
    private static boolean highlight = false;
    /**
     * Offset of the action block that handleKey runs. drawTree points it at the highlighted item
     * while painting, taps point it at the tapped item, and a value of 0 or less disables actions.
     */
    private static int actionPos = 0;
    /**
     * Scene to go back to for op types 2 and 3. Types 0 and 1 record the current scene here before
     * leaving it.
     */
    private static int returnScene = 0;
    public static int scene = 0;
    /**
     * Two scroll bars of five ints each: current index, offset read from the bar's table, highest
     * index (-1 when absent), a 16-bit value from the frame, and the table position. Bar 0 shifts
     * x and bar 1 shifts y; bar 1's 16-bit value, at index 8, is its visible height.
     */
    private static int[] scrollParams = new int[10];
    /**
     * Scratch box shared by every level of drawTree and collectHitAreas: x, y, width and height,
     * plus a copy in slots 4-7. Recursion overwrites it, so each call saves baseX and baseY in
     * locals before walking its children.
     */
    private static int[] rect = new int[8];
    /**
     * Offscreen 240x48 image of the title band. renderTitle draws it once, and drawLoading shows
     * it during later loads.
     */
    private static Image titleImage;
    private static Graphics titleGraphics;
    private static CharBuffer titleText;
    /**
     * 0 means titleImage must be drawn again. setLanguage clears it so that the title follows the
     * chosen language.
     */
    private static int titleHeight;
    /**
     * cachedFont and cachedColor remember the last palette applied, so selectFont and setPalette
     * skip repeated work; -1 forces the next call to apply.
     */
    private static int cachedFont;
    private static int cachedColor;
    /**
     * Tap targets of selectable items found by collectHitAreas: the action block offset, then x,
     * y, width and height. At most 32 are stored.
     */
    private static int[][] hitAreas = new int[32][5];
    /**
     * Boxes of wrapped-text elements, stored with -1 in slot 0. A tap inside one starts drag
     * scrolling, and any new press while one exists pages the text.
     */
    private static int[][] touchRegions = new int[32][5];
    private static int touchCount;
    /**
     * Position of a tap still to be handled, where -1 means none. update consumes it and resets it
     * to -1 on every tick outside transitions.
     */
    private static int touchX = -1;
    private static int touchY = 0;
    /**
     * Position of the last press. It is used once for paging wrapped text and then set to -2.
     */
    private static int pressX = 0;
    private static int pressY = 0;
    /**
     * Key that the next tapped item should receive instead of the default confirm. setPendingKey
     * sets it, and every update clears it.
     */
    private static int injectedKey = 0;
    /**
     * drawText takes the two-layer branch while this is true; nothing in the class sets it false.
     */
    private static boolean shadowText = true;
    /**
     * Palette style that drawText passes to setPalette. Text elements set it to 0 or 8 before each
     * draw, and it stays until it is changed again.
     */
    private static int textStyle = 0;
    private static int wrapStyle = 8;
    /**
     * Color of the upper text layer that drawText draws one pixel up and left of the black layer.
     */
    private static int shadowColor = 16777215;
    private static int highlightColor = 16777215;
    /**
     * Game setup chosen in the menus. playMode becomes GameState.partyTypeCode, and side, subMode,
     * difficulty, option, aiLevel and challengeSet are copied by applyGameSettings.
     */
    private static int playMode;
    private static int side;
    private static int subMode;
    public static int difficulty;
    private static int option;
    public static int theme;
    private static int aiLevel;
    private static int challengeSet;
    public static boolean quickPlay;
    public static boolean retrying;
    /**
     * Thirteen rows of nine values, indexed by aiLevel from levelConfigs. applyGameSettings copies
     * one row into GameState.aiProfile for single-player level games.
     */
    private static int[][] aiProfiles = {{2, 1, 20, 10, -5, 0, 0, 10000, 25}, {3, 1, 25, 15, -5, 0, 0, 9000, 25},
            {3, 1, 30, 20, -2, 0, 0, 8000, 50}, {3, 1, 30, 20, -2, 0, 0, 8000, 50}, {4, 1, 40, 25, 1, 0, 0, 7000, 25},
            {4, 1, 50, 28, 1, 0, 0, 6000, 5}, {5, 1, 60, 34, -2, 1, 0, 4000, 37}, {6, 1, 62, 45, -2, 1, 0, 3000, 37},
            {6, 1, 75, 55, -2, 1, 0, 2000, 37}, {7, 2, 84, 67, 0, 1, 0, 1000, 12}, {8, 2, 90, 80, 0, 1, 1, 100, 25},
            {8, 3, 96, 90, 0, 1, 1, 100, 25}, {10, 3, 100, 100, 0, 1, 1, 100, 12}};
    /**
     * Column and row of each level slot in the level grid, two bytes per slot. paint and
     * handleTouch both read it, so cells drawn and cells hit always agree.
     */
    private static final byte[] levelGrid = {3, 0, 2, 1, 4, 1, 1, 2, 3, 2, 5, 2, 0, 3, 2, 3, 4, 3, 6, 3, 1, 4, 3, 4, 5, 4, 2,
            5, 4, 5, 3, 6, 0, 5, 6, 5, 0, 0};
    /**
     * Column and row of each challenge; the pairs run row by row, four per row, matching the row *
     * 4 + column indexing in onCommand and handleTouch.
     */
    private static final byte[] challengeGrid = {0, 0, 1, 0, 2, 0, 3, 0, 0, 1, 1, 1, 2, 1, 3, 1, 0, 2, 1, 2, 2, 2, 3, 2, 0, 3, 1, 3,
            2, 3, 3, 3, 0, 4, 1, 4, 2, 4, 3, 4};
    /**
     * avatars and cachedAvatars hold avatar images by slot, and avatarIds gives the user id for
     * each slot, searched by findAvatar.
     */
    public static ParsedResponse[] avatars = new ParsedResponse[80];
    public static ParsedResponse[] cachedAvatars = new ParsedResponse[80];
    public static int[] avatarIds = new int[80];
    public static int avatarCount;
    /**
     * User ids collected while loading lists: either friends that appear in the entry list plus
     * the signed-in user, or every friend row.
     */
    public static int[] friendIds = new int[40];
    public static int friendIdCount;
    public static int friendIdCursor;
    public static boolean listBusy;
    /**
     * Unlock flag per badge. loadSettings or refreshBadges fills it, and the badge grid reads it.
     */
    public static boolean[] badgesUnlocked = new boolean[28];
    /**
     * Maps each of 53 event values to a badge index 0-27, so several events can light the same
     * badge.
     */
    public static final int[] slotIndexMap = {1, 2, 3, 4, 5, 6, 7, 7, 17, 18, 19, 20, 20, 20, 20, 20, 21, 22, 23, 24, 24, 24, 24,
            24, 24, 24, 24, 24, 24, 20, 20, 20, 20, 20, 0, 7, 7, 7, 7, 7, 7, 25, 26, 27, 9, 10, 11, 12, 13, 14, 15, 16,
            8};
    // Per badge: frame in the low nibble, count in bits 8-11, "plus" marker in bit 15.
    private static final short[] badgeInfo = {6, 516, 772, 1028, 1284, 1540, 1796, -30716, 1, 256, 512, 768, 1024, 1280, 1536,
            1792, 2048, 515, 771, 1027, -31485, 520, 776, 1032, -31480, 5, 2, 7};
    /**
     * Event values of badges to announce. Mode 3 shows newBadges[newBadgeIndex], and action 24
     * steps through newBadgeCount of them.
     */
    public static int[] newBadges = new int[53];
    public static int newBadgeCount;
    public static int newBadgeIndex;
    private static ParsedResponse menuBackground;
    private static ParsedResponse lastImage;
    private static ParsedResponse loadingSprite;
    public static int selectedSlot;
    public static int challengeIndex;
    private static int savedChallenge;
    public static int introSeen;
    public static ParsedResponse facesSprite;
    private static ParsedResponse badgeSprite;
    private static int listSize;
    public static int listCursor;
    private static int listScroll;
    private static int listVisible;
    private static int listTotal;
    /**
     * Nine digits of the code being entered, each 0-9. codeCursor is the digit being edited and is
     * kept within 0-8.
     */
    public static int[] codeDigits = new int[9];
    private static int codeCursor;
    /**
     * Face value: the face index times two, with bit 0 marking a locked level. Drawing uses
     * faceFrame >> 1. pendingFace is copied in by the animating scenes or by enterScene.
     */
    private static int faceFrame;
    private static int pendingFace;
    /**
     * Scene that the next changeScene or enterScene uses instead of its own target, once; -1 when
     * none. Mode 3 action 21 sets it so that the menu opens on a grid.
     */
    private static int forcedScene = -1;
    public static boolean hintShown = false;
    public static boolean tutorialMode;
    private static int saveExtra = 0;
    /**
     * Chooses whether scene 6 redirects to scene 8 or 9. It is kept in the settings record.
     */
    private static boolean altMenu = false;
    /**
     * Pending flags queue a bonus message that is shown through scene 35; the shown flags stop
     * each message from being queued twice.
     */
    public static boolean bonusOnePending = false;
    public static boolean bonusOneShown = false;
    public static boolean bonusTwoPending = false;
    public static boolean bonusTwoShown = false;
    /**
     * Rows of the entry list loaded by loadEntries: ids, flags, names (20 chars, zero-padded),
     * side codes, online flags and user ids. entryCount is how many rows are valid.
     */
    public static int[] entryIds = new int[40];
    private static boolean[] entryFlags = new boolean[40];
    private static char[][] entryNames = new char[40][20];
    private static int[] entrySides = new int[40];
    private static boolean[] entryOnline = new boolean[40];
    private static int[] entryUserIds = new int[40];
    private static int entryCount;
    /**
     * Rows of the friend list loaded by loadFriends, in the same shape as the entry list but
     * without flags.
     */
    private static int[] friendUserIds = new int[40];
    private static char[][] friendNames = new char[40][20];
    private static boolean[] friendOnline = new boolean[40];
    public static int[] friendSides = new int[40];
    private static int friendCount;
    /**
     * Counts down from 8 after changeScene. At 2 the flashing item stops highlighting, and at 0
     * enterScene switches to pendingScene. -1 means no transition is running.
     */
    private static int transitionTimer = -1;
    /**
     * Item drawn highlighted during a transition, set to the tapped item.
     */
    private static int transitionSlot = -1;
    private static int pendingScene = -1;
    private static boolean pendingReset = false;
    /**
     * dragY is the current finger y and dragAnchor the y already turned into line steps. dragUnit
     * caches the line height of font 0, where 0 means not measured yet.
     */
    private static int dragY;
    private static int dragAnchor;
    private static boolean dragging;
    private static int dragUnit;
    public static boolean firstRun = false;
    private static int clickTimer = -1;
    private static int clickedItem = -1;
    /**
     * Action code saved by exitWith and run by enterScene when the exit scene is entered.
     */
    private static int exitAction = -1;
    /**
     * Popup state over list scenes 25 and 26: whether it is open, the selected row, the row count,
     * and three ints per row in subMenuItems.
     */
    private static boolean inSubMenu;
    private static int subSelected;
    private static int subCount;
    private static int[] subMenuItems = new int[18];
    private static String versionString;
    public static boolean musicPending = false;
    public static boolean musicEnabled = true;
    /**
     * Updates left before music starts once musicPending is set; it is reset to 10 when the music
     * starts.
     */
    public static int musicDelay = 10;
    private static int idleTimer;
    /**
     * Last tap position handled by handleTouch.
     */
    private static int[] lastTouch = {-1, -1};
    /**
     * Screen boxes of up to four visible list rows (x, y, width, height), written by the list
     * drawing and hit-tested by handleTouch. Index 1 is the first row's top; 13 and 15 are the
     * fourth row's top and height.
     */
    private static int[] listRects = new int[16];
    /**
     * Boxes of up to three popup rows, written when the popup is painted and read by handleTouch.
     */
    private static int[] popupRects = new int[12];
    /**
     * Top and height of the tab band, recorded by element kind 16. Taps in it switch tabs.
     */
    private static int[] footerBand = {-1, -1};

    /**
     * Prepares the class before any mode is loaded: it loads the images that do not depend on the
     * mode, creates the title buffer, clears savedVars, reads the settings and the text resources,
     * and allocates the text buffers. It must run before loadStep, which uses pathBuffer and
     * nameBuffer. firstRun is set when no settings record exists.
     */
    public static void init(GameCanvas canvas) {
        pathBuffer = new StringBuffer(32);
        nameBuffer = new StringBuffer(32);
        menuBackground = ParsedResponse.load("/menu_background.png");
        lastImage = ParsedResponse.load("/last.png");
        loadingSprite = ParsedResponse.load("/loading.spr");
        // Offscreen image matching the 240x48 title band; renderTitle draws into its Graphics.
        titleGraphics = (titleImage = Image.createImage(240, 48)).getGraphics();
        for (int index = 0; index < 256; index++) {
            savedVars[index] = 0;
        }
        // loadSettings returns 1 when no record exists.
        if (loadSettings() != 0) {
            firstRun = true;
        }
        // Loads the text header and language before any getText call; on a first run the language
        // may still be -1.
        loadLanguage(language);
        cachedFont = -1;
        cachedColor = -1;
        // cachedFont and cachedColor at -1 force the first selectFont or setPalette to apply a
        // palette.
        glyphBuffer = new CharBuffer(2048);
        smallText = new CharBuffer();
        titleText = new CharBuffer();
    }

    /**
     * Runs one stage of loading a mode and is called with increasing step numbers. Step 0 reads
     * the layout file and its sprites, step 1 sizes drawData and enters the first scene, steps 3-8
     * load extra sprites and data, and other steps do nothing. The order matters: step 1 reads the
     * header loaded in step 0, and enterScene needs drawData.
     */
    public static void loadStep(int newMode, int step, int startScene) {
        switch (step) {
            case 0:
                {
                    // vars and varFlags are cleared so that no state from the previous mode leaks
                    // into the first scene.
                    mode = newMode;
                    for (int index = 0; index < 256; index++) {
                        vars[index] = 0;
                        varFlags[index] = 0;
                    }
                    pathBuffer.setLength(0);
                    // Builds the file name from the mode by replacing the two zeros at indexes 5
                    // and 6 with its tens and units digits. Mode 3 gives /menu03.bin, and mode 12
                    // would give /menu12.bin.
                    pathBuffer.insert(0, "/menu00.bin");
                    pathBuffer.setCharAt(5, (char) (48 + mode / 10));
                    pathBuffer.setCharAt(6, (char) (48 + mode % 10));
                    dataBlock = ImageCache.loadFile(pathBuffer.toString());
                    // Selects the text bank for the mode: 3, 4 or 5 for modes 1-3. Other modes
                    // keep the current bank.
                    switch (mode) {
                        case 1:
                            {
                                Renderer.setBank(3);
                                break;
                            }
                        case 2:
                            {
                                Renderer.setBank(4);
                                break;
                            }
                        case 3:
                            {
                                Renderer.setBank(5);
                                break;
                            }
                        default:
                            break;
                    }
                    // Little-endian offset of the sprite list, from header bytes 12-13.
                    bytePos = dataBlock[12] & 0xff | (dataBlock[13] & 0xff) << 8;
                    int spriteCount;
                    // The sprite list starts with its count, followed by three zero-terminated
                    // strings per sprite: the image path, an optional palette path, and a third
                    // string that is read and skipped.
                    sprites = new ParsedResponse[spriteCount = readByte()];
                    for (int index = 0; index < spriteCount; index++) {
                        readString(pathBuffer);
                        readString(nameBuffer);
                        // An empty image path leaves the slot null, so elements must not refer to
                        // it.
                        if (pathBuffer.length() > 0) {
                            if (nameBuffer.length() > 0) {
                                byte[] palette;
                                // Palette file: bytes 4-5 give the row size, and rows follow an
                                // 8-byte header. Example: a 776-byte file with row size 48 holds
                                // (776 - 8) / 48 = 16 rows, and the strip gets 48 / 3 = 16 as its
                                // per-row count.
                                int rowSize = (palette = ImageCache.loadFile(nameBuffer.toString()))[4] & 0xff | (palette[5] & 0xff) << 8;
                                int rows = (palette.length - 8) / rowSize;
                                sprites[index] = ParsedResponse.loadStrip(pathBuffer.toString(), palette, 8, rowSize / 3, rows);
                                System.gc();
                            } else {
                                sprites[index] = ParsedResponse.load(pathBuffer.toString());
                            }
                        }
                        readString(pathBuffer);
                    }
                    System.gc();
                    return;
                }
            case 1:
                {
                    // drawData is sized to the element area (header bytes 8-9 minus 6-7) so that
                    // copyDrawData can copy the area whole.
                    drawData = new byte[(dataBlock[8] & 0xff | (dataBlock[9] & 0xff) << 8) - (dataBlock[6] & 0xff | (dataBlock[7] & 0xff) << 8)];
                    // Scene chosen for the mode, which may be overridden below. A value of 0 or
                    // less falls back to header byte 16.
                    int target = startScene;
                    switch (mode) {
                        case 1:
                            quickPlay = false;
                            retrying = false;
                            tutorialMode = false;
                            // Mode 1 clears the per-game flags and reads the MIDlet-Version
                            // property, which scene 22 tests.
                            versionString = ((MIDlet) GameCanvas.projectMain).getAppProperty("MIDlet-Version");
                            // Party type 5 returning from any level except 44 starts on scene 32
                            // with controller mode 18, instead of the requested scene.
                            if (GameState.partyTypeCode == 5 && GameState.currentLevel != 44) {
                                target = 32;
                                GameController.setMode(18);
                            }
                            break;
                        case 2:
                            target = 1;
                            break;
                        default:
                            break;
                    }
                    int first = target;
                    if (target <= 0) {
                        first = dataBlock[16] & 0xff;
                    }
                    // Mode 3 starts on scene 39, whatever was requested.
                    if (mode == 3) {
                        first = 39;
                    }
                    // Entered without reset, so nothing from a previous scene is committed.
                    // redrawCount 10 keeps painting for the next ten paint calls.
                    enterScene(first, false);
                    redrawCount = 10;
                    GameCanvas.showHint = true;
                    return;
                }
            case 2:
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Steps 3-7 share this code. In mode 1 the faces sprite and the challenge data
                // load once each, because later steps find them non-null.
                if (mode == 1) {
                    if (facesSprite == null) {
                        facesSprite = ParsedResponse.load("/faces.spr");
                    }
                    if (GameState.challenges == null) {
                        GameState.challenges = ImageCache.loadChallenges("/chall.chl");
                        return;
                    }
                }
                break;
            case 8:
                // Once loaded, the badge sprite is kept across modes.
                if (badgeSprite == null) {
                    badgeSprite = ParsedResponse.load("/badge.spr");
                }
                if (mode == 3) {
                    newBadgeCount = 0;
                    newBadgeIndex = 0;
                }
                if (mode == 1) {
                    GameState.resetPending = false;
                }
                // Drops any tap, press or injected key made while loading.
                touchX = -1;
                touchY = -1;
                injectedKey = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Releases the current mode's layout and sprites. When a layout is loaded, it first renders
     * the title band for modes 1-3, so drawLoading can show it during the next load, and then
     * saves the settings. Afterwards dataBlock, drawData and sprites are null, so loadStep must
     * run again before paint or update.
     */
    public static void unload() {
        if (dataBlock != null) {
            switch (mode) {
                case 1:
                    // renderTitle reads dataBlock and the sprites, so it has to run before they
                    // are released below.
                    renderTitle();
                    break;
                case 2:
                    renderTitle();
                    break;
                case 3:
                    renderTitle();
                    break;
                default:
                    break;
            }
            saveSettings();
        }
        if (sprites != null) {
            for (int index = 0; index < sprites.length; index++) {
                if (sprites[index] != null) {
                    sprites[index].release();
                    sprites[index] = null;
                }
            }
            sprites = null;
        }
        dataBlock = null;
        drawData = null;
        System.gc();
    }

    /**
     * Runs one input and logic tick. During a scene transition only the timer advances. Otherwise
     * the keys are reduced to one and sent to handleKey, taps are matched against the current
     * tree, per-scene polling runs, and delayed music starts. GameController.update and the random
     * generator advance on every call, transition or not.
     */
    public static void update(int keys, boolean force) {
        // force asks for four painted frames. idleTimer only counts down on ticks without it.
        if (force) {
            redrawCount = 4;
        } else if (idleTimer > 0) {
            idleTimer--;
        }
        if (clickTimer > 0) {
            clickTimer--;
        }
        // At 2 the flashed item stops highlighting. At 0 the pending scene is entered; until then
        // each tick paints one frame, and input is ignored.
        if (transitionTimer > 0) {
            if (--transitionTimer == 2) {
                transitionSlot = -1;
            }
            if (transitionTimer <= 0) {
                enterScene(pendingScene, pendingReset);
            } else {
                redrawCount = 1;
            }
        } else {
            // Keeps a single key, checked in this order: fire or 0x10 (both become 64), then 0x20,
            // up, down, left, right. Each assignment leaves a single bit, so later checks can only
            // match that bit; for example keys 0x06 (right and up) become 4.
            if ((keys & 0x50) != 0) {
                keys = 64;
            }
            if ((keys & 0x20) != 0) {
                keys = 32;
            }
            if ((keys & 4) != 0) {
                keys = 4;
            }
            if ((keys & 8) != 0) {
                keys = 8;
            }
            if ((keys & 1) != 0) {
                keys = 1;
            }
            if ((keys & 2) != 0) {
                keys = 2;
            }
            handleKey(keys);
            // Scenes 25 and 26 in mode 1 skip this generic tap path, because handleTouch reads
            // their list and popup boxes instead.
            if (mode != 1 || scene != 25 && scene != 26) {
                // Drag scrolling of wrapped text, except on the badge and code scenes 29-31.
                if (dragging && scene != 29 && scene != 30 && scene != 31) {
                    if (dragUnit == 0) {
                        selectFont(0);
                        dragUnit = Renderer.lineHeight();
                    }
                    int unit = dragUnit;
                    int steps;
                    // Counts whole lines moved since the anchor. Example: unit 12, anchor 100 and
                    // finger at 130 give 2 steps, so scrollPos drops by 2 (dragging down shows
                    // earlier lines) and the anchor moves to 124, keeping the 6 leftover pixels
                    // for the next tick.
                    if ((steps = (dragY - dragAnchor) / unit) != 0) {
                        if ((scrollPos -= steps) < 0) {
                            scrollPos = 0;
                        }
                        if (scrollPos > scrollMax - scrollStep) {
                            scrollPos = scrollMax - scrollStep;
                        }
                        dragAnchor += steps * unit;
                        redrawCount = 1;
                    }
                } else if (frameOffset >= 0 && (touchX > 0 || injectedKey > 0)) {
                    // Skips the frame header the same way paint does: bytes 0-8, the variable
                    // table whose length is byte 9 plus 2 more bytes, then the two length-prefixed
                    // scroll bar records, leaving treePos at the root node.
                    treePos = frameOffset;
                    readTreeByte();
                    treePos += 8;
                    int tableLength = readTreeByte();
                    treePos += tableLength + 2;
                    int firstLength = readTreeByte();
                    treePos += firstLength;
                    int secondLength = readTreeByte();
                    treePos += secondLength;
                    touchCount = 0;
                    // touchCount counts text regions and the return value counts selectable items;
                    // both are rebuilt for each tap.
                    int areaCount = collectHitAreas(0, 0, 0, 0);
                    for (int index = 0; index < touchCount; index++) {
                        // A fresh press while the scene has wrapped text pages it. Presses between
                        // 160 and 320 page down, except in the bottom softkey corners (y 290 or
                        // more outside x 80-160); presses above 160 page up. Setting pressX and
                        // pressY to -2 makes this happen once per press, even with several text
                        // regions.
                        if (touchRegions[index][0] == -1 && pressY > 0) {
                            if (pressY > 160 && pressY < 320 && (pressY < 290 || pressX > 80 && pressX < 160)) {
                                handleKey(8);
                            }
                            if (pressY < 160) {
                                handleKey(4);
                            }
                            redrawCount = 1;
                            pressX = -2;
                            pressY = -2;
                        }
                    }
                    // A tap inside a text region starts drag scrolling. The assignment in the
                    // condition also sets actionPos to -1, so no item action runs unless a hit
                    // area below sets it again.
                    for (int index = 0; index < touchCount; index++) {
                        if (touchX >= touchRegions[index][1] && touchX < touchRegions[index][1] + touchRegions[index][3]
                                && touchY >= touchRegions[index][2]
                                && touchY < touchRegions[index][2] + touchRegions[index][4]
                                && (actionPos = touchRegions[index][0]) == -1) {
                            dragging = true;
                        }
                    }
                    // A tap inside an item selects it (cursor), flashes it during the coming
                    // transition (transitionSlot), and points actionPos at its action block, so
                    // handleKey runs that item's ops.
                    for (int index = 0; index < areaCount; index++) {
                        if (touchX >= hitAreas[index][1] && touchX < hitAreas[index][1] + hitAreas[index][3]
                                && touchY >= hitAreas[index][2] && touchY < hitAreas[index][2] + hitAreas[index][4]) {
                            clickedItem = index;
                            transitionSlot = index;
                            cursor = index;
                            redrawCount = 1;
                            actionPos = hitAreas[index][0];
                            // An injected key is sent unchanged. Otherwise a PlayTrackTask starts
                            // on its own thread, and the item is confirmed with fire (64), or with
                            // right (2) on mode 2 scene 1, mode 1 scene 5 and mode 3 scene 7,
                            // whose rows react to left and right.
                            if (injectedKey > 0) {
                                handleKey(injectedKey);
                            } else {
                                new Thread(new PlayTrackTask()).start();
                                if (mode == 2 && scene == 1 || mode == 1 && scene == 5 || mode == 3 && scene == 7) {
                                    handleKey(2);
                                } else {
                                    handleKey(64);
                                }
                                GameState.onClick();
                            }
                        }
                    }
                }
            }
            // Scene-specific taps are handled after the generic hit areas, and then the tap is
            // consumed.
            handleTouch(mode, scene);
            touchX = -1;
            touchY = -1;
            injectedKey = 0;
            if (keys != 0) {
                redrawCount = 1;
            }
            int activeMode = mode;
            int activeScene = scene;
            // Animating scenes request redraws here. break done skips the shared redrawCount = 1
            // below it, while break redraw falls through to it; mode 1 scene 36 uses that on every
            // fourth frame after toggling vars[1].
            done: {
                redraw: switch (activeMode) {
                    case 1:
                        switch (activeScene) {
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                // Level and challenge scenes copy the face chosen by
                                // updateLevelInfo or updateChallengeInfo into faceFrame and
                                // repaint every tick.
                                if (pendingFace != -1) {
                                    faceFrame = pendingFace;
                                    pendingFace = -1;
                                }
                                redrawCount = 1;
                                break;
                            case 25:
                            case 26:
                            case 29:
                            case 30:
                                // List and account scenes send a presence update at most once
                                // every 4000 ms, and only while the controller is in mode 0 and a
                                // user is signed in.
                                if (GameController.deadline < GameCanvas.elapsedMillis() && GameController.mode == 0 && GameController.userId > 0) {
                                    GameController.sendPresence(GameController.userId);
                                    GameController.deadline = GameCanvas.elapsedMillis() + 4000;
                                }
                                break;
                            case 28:
                                redrawCount = 1;
                                // Scene 28 waits for controller sub-step 3, then moves to scene 32
                                // with controller mode 5 and flags a pending reset.
                                if (GameController.subStep == 3) {
                                    changeScene(32, false, false);
                                    GameController.setMode(5);
                                    GameController.subStep = 3;
                                    GameState.resetPending = true;
                                }
                                break;
                            case 32:
                                redrawCount = 1;
                                break;
                            case 36:
                                if (GameCanvas.frameCounter % 4 == 0) {
                                    vars[1] ^= 1;
                                    break redraw;
                                }
                                break;
                            default:
                                break;
                        }
                        break done;
                    // Mode 3 repaints every tick on scenes 29, 32 and 35; its other scenes skip
                    // the shared redraw.
                    case 3:
                        switch (activeScene) {
                            case 29:
                            case 32:
                            case 35:
                                break;
                            default:
                                break done;
                        }
                        break;
                    default:
                        break done;
                }
                redrawCount = 1;
            }
            // Music starts ten ticks after it is requested, but only if music is still enabled.
            if (musicEnabled && musicPending && --musicDelay < 0) {
                SoundManager.setSoundEnabled(true);
                SoundManager.playTrack(0, 2);
                musicDelay = 10;
                musicPending = false;
            }
        }
        GameController.update();
        SettingsStore.nextRandom();
    }

    /**
     * Records a press for update to handle; presses are ignored during a scene transition. Presses
     * in the bottom 30-pixel band act as softkeys: x below 80 sets bit 0x40 and x above 160 sets
     * bit 0x20 in SoundManager.keyState, each with a short sound. On mode 3 scenes 29-31 that
     * keyState goes straight to handleKey.
     */
    public static void pointerPressed(int x, int y) {
        if (transitionTimer <= 0) {
            dragging = false;
            dragAnchor = y;
            touchX = x;
            touchY = y;
            pressX = x;
            pressY = y;
            dragY = y;
            if (y >= 290) {
                if (x < 80) {
                    SoundManager.playTrack(7, 80);
                    SoundManager.keyState |= 0x40;
                    if (mode == 3 && (scene == 29 || scene == 30 || scene == 31)) {
                        handleKey(SoundManager.keyState);
                        return;
                    }
                } else if (x > 160) {
                    SoundManager.playTrack(7, 80);
                    SoundManager.keyState |= 0x20;
                    if (mode == 3 && (scene == 29 || scene == 30 || scene == 31)) {
                        handleKey(SoundManager.keyState);
                    }
                }
            }
        }
    }

    /**
     * Tracks the finger for drag scrolling. It is ignored on mode 3 scenes 29-31, where softkey
     * presses are handled at once.
     */
    public static void pointerDragged(int y) {
        if (mode == 3 && (scene == 29 || scene == 30 || scene == 31)) {
            return;
        }
        dragY = y;
    }

    /**
     * Queues a key that the next tapped item receives instead of the default confirm.
     */
    public static void setPendingKey(int key) {
        if (mode == 3 && (scene == 29 || scene == 30 || scene == 31)) {
            return;
        }
        injectedKey = key;
    }

    /**
     * Moves treePos past a patch list without applying it, consuming the same bytes that
     * applyPatches reads: per entry an element id, an offset and a flags byte, then one variable
     * index when bit 0x80 is set, or flags & 7 literal bytes otherwise.
     */
    private static void skipPatches() {
        int count = readTreeByte();
        for (int index = 0; index < count; index++) {
            treePos += 2;
            int flags;
            if (((flags = readTreeByte()) & 0x80) != 0) {
                treePos++;
            } else if ((flags & 0x80) == 0) {
                treePos += flags & 7;
            }
        }
    }

    /**
     * Walks the same node tree as drawTree without drawing, reading through treePos, and records
     * the boxes of selectable items and wrapped-text elements. areaIndex numbers selectable items
     * in tree order and is threaded through the recursion; the returned count tells update how
     * many hitAreas rows are valid. Position offsets and scroll adjustments are applied as in
     * drawTree.
     */
    private static int collectHitAreas(int areaIndex, int clipFlags, int offsetX, int offsetY) {
        int[] box = rect;
        // Node header: a flags byte, then x, y, width and height as little-endian shorts.
        int flags = readTreeByte();
        for (int index = 0; index < 4; index++) {
            box[index] = readTreeShort();
        }
        // A parent with flag 0x20 marks its children as scrolled. They move by both scroll bars'
        // offsets, and a child outside bar 1's visible height gets clip flag 2, which hides its
        // element.
        if ((clipFlags & 1) != 0) {
            clipFlags = 0;
            box[0] -= scrollParams[1];
            box[1] -= scrollParams[6];
            if (scrollParams[7] > 0 && (box[1] < 0 || box[1] >= scrollParams[8])) {
                clipFlags = 2;
            }
        }
        // Coordinates are relative to the parent, so the parent's base position is added here.
        box[0] += offsetX;
        box[1] += offsetY;
        int baseX = box[0];
        int baseY = box[1];
        int childCount;
        // flags & 3 of 0 or 1 is a container: a child count, then optional bytes for an element id
        // (0x80), a highlight element (0x40) and a scroll marker (0x20). Flag 0x10 shifts the
        // children horizontally by bar 0.
        if ((flags & 3) < 2) {
            childCount = readTreeByte();
            if ((flags & 0x80) != 0) {
                treePos++;
            }
            if ((flags & 0x40) != 0) {
                treePos++;
            }
            if ((flags & 0x20) != 0) {
                treePos++;
                clipFlags = 1;
            }
            if ((flags & 0x10) != 0) {
                baseX -= scrollParams[1];
            }
            System.arraycopy(box, 0, box, 4, 4);
        } else {
            // flags & 3 of 3 instantiates a template: a template id and an instance patch list,
            // then, for a selectable item (0x80), a 4-byte header and a length-prefixed op list
            // that form its action block.
            if ((flags & 3) == 3) {
                int templateId = readTreeByte();
                skipPatches();
                if ((flags & 0x80) != 0) {
                    // Only the first 32 items get a box; later ones are still counted, so
                    // numbering stays in step with drawTree.
                    if (areaIndex < 32) {
                        hitAreas[areaIndex][0] = treePos;
                        hitAreas[areaIndex][1] = box[0];
                        hitAreas[areaIndex][2] = box[1];
                        hitAreas[areaIndex][3] = box[2];
                        hitAreas[areaIndex][4] = box[3];
                    }
                    treePos += 4;
                    int actionLength = readTreeByte();
                    treePos += actionLength;
                    areaIndex++;
                }
                int resume = treePos;
                // Jumps to the template's node through the template table, skips its first byte
                // and its patch list, walks it at the instance's position, and then resumes after
                // the instance.
                treePos = dataBlock[tableOffset + (templateId << 1)] & 0xff | (dataBlock[tableOffset + (templateId << 1) + 1] & 0xff) << 8;
                readTreeByte();
                skipPatches();
                int result = collectHitAreas(areaIndex, clipFlags, baseX, baseY);
                treePos = resume;
                return result;
            }
            // flags & 3 of 2 is a leaf: an element id and a draw mode byte, with no children.
            int elementId = readTreeByte();
            treePos++;
            childCount = 0;
            if ((clipFlags & 2) == 0) {
                int elementPos = drawData[elementId << 1] & 0xff | (drawData[(elementId << 1) + 1] & 0xff) << 8;
                // Element type 8 is wrapped text. Its box becomes a drag region unless a scrolled
                // parent clipped the node out.
                if ((drawData[elementPos] & 0xff) == 8) {
                    touchRegions[touchCount][0] = -1;
                    touchRegions[touchCount][1] = box[0];
                    touchRegions[touchCount][2] = box[1];
                    touchRegions[touchCount][3] = box[2];
                    touchRegions[touchCount][4] = box[3];
                    touchCount++;
                }
            }
        }
        for (int index = 0; index < childCount; index++) {
            areaIndex = collectHitAreas(areaIndex, clipFlags, baseX, baseY);
        }
        return areaIndex;
    }

    /**
     * Draws one frame when redrawCount is positive and decrements the count. The order is: mode
     * background, the scene tree, the footer element and softkey labels, then scene-specific
     * overlays (the level or challenge grid, or the popup). target is stored in the static
     * graphics field so that drawTree, drawElement and drawText can use it.
     */
    public static void paint(Graphics target) {
        graphics = target;
        if (redrawCount > 0) {
            redrawCount--;
            switch (mode) {
                case 1:
                    graphics.setClip(0, 0, 240, 320);
                    // Mode 1 scenes 3 and 4 use the alternate full-screen image; other scenes use
                    // the menu background.
                    if (scene != 3 && scene != 4) {
                        if (menuBackground != null) {
                            menuBackground.drawFrame(graphics, 0, 0, 0, 0, 20);
                        }
                        break;
                    }
                    if (lastImage != null) {
                        lastImage.drawFrame(graphics, 0, 0, 0, 0, 20);
                    }
                    break;
                case 2:
                    graphics.setClip(0, 0, 240, 320);
                    menuBackground.drawFrame(graphics, 0, 0, 0, 0, 20);
                    break;
                default:
                    break;
            }
            if (frameOffset >= 0) {
                // Frame header: softkey font and color in bytes 0-1, bytes 2-5 skipped here
                // (enterScene reads the labels from them), the footer element id in byte 6 (255
                // for none) and the footer layout in byte 7, then the variable table and scroll
                // records that enterScene also skips.
                bytePos = frameOffset;
                int softkeyFont = readByte();
                int softkeyColor = readByte();
                readByte();
                readByte();
                readByte();
                readByte();
                int footerId = readByte();
                int footerLayout = readByte();
                readByte();
                int tableLength = readByte();
                bytePos += tableLength + 2;
                int firstLength = readByte();
                bytePos += firstLength;
                int secondLength = readByte();
                bytePos += secondLength;
                // Restores the unpatched element data before the tree is drawn.
                copyDrawData();
                drawTree(0, 0, 0, 0);
                int color = softkeyColor;
                int font = softkeyFont;
                // The footer is drawn stretched to the full 240-pixel width and sits on the bottom
                // edge with its own element height.
                if (footerId != 255) {
                    copyDrawData();
                    int elementPos;
                    int height = elementHeight(elementPos = drawData[footerId << 1] & 0xff | (drawData[(footerId << 1) + 1] & 0xff) << 8);
                    drawElement(elementPos, true, 0, 320 - height, 240, height, 0);
                }
                graphics.setClip(0, 0, 240, 320);
                // Softkey labels: the low nibble of footerLayout is the inset from the side minus
                // 1, and the high nibble is the distance up from the bottom. Example: 0x25 puts
                // the left label at x 6 and the right one at x 234, both at y 318.
                currentText = getText(softkeyLabels[0], 0);
                drawText((footerLayout & 0xf) + 1, 320 - (footerLayout >> 4), font, currentText, textOffset, textLength, color, 36);
                currentText = getText(softkeyLabels[1], 0);
                drawText(240 - ((footerLayout & 0xf) + 1), 320 - (footerLayout >> 4), font, currentText, textOffset, textLength, color, 40);
            }
            int activeMode = mode;
            int activeScene = scene;
            graphics.setClip(0, 0, 240, 320);
            switch (activeMode) {
                case 1:
                    switch (activeScene) {
                        case 18:
                        case 20:
                            {
                                int cellWidth;
                                int cellHeight;
                                int originX;
                                int originY;
                                int count;
                                int[] states;
                                byte[] layout;
                                // Level grid: 30x24 cells from (15, 126), with 18 slots, or 16
                                // while the last two stay locked. Challenge grid: 48x32 cells from
                                // (24, 132), with 20 slots.
                                if (activeScene == 18) {
                                    cellWidth = 30;
                                    cellHeight = rowSpacing;
                                    originX = 15;
                                    originY = levelGridTop;
                                    count = 18;
                                    if (!GameState.allUnlocked) {
                                        count -= 2;
                                    }
                                    states = GameState.levelStates;
                                    layout = levelGrid;
                                } else {
                                    cellWidth = 48;
                                    cellHeight = challengeRowHeight;
                                    originX = 24;
                                    originY = challengeGridTop;
                                    count = 20;
                                    states = GameState.challengeStates;
                                    layout = challengeGrid;
                                }
                                for (int index = 0; index < count; index++) {
                                    int frame = 0;
                                    // Cell frame from the slot's state: 0 gives frame 5; 1 gives
                                    // 6, or 3 for a level whose levelConfigs[..][1] is 0; states
                                    // 2-7 give 4. Any other state keeps frame 0.
                                    switch (states[index]) {
                                        case 0:
                                            frame = 5;
                                            break;
                                        case 1:
                                            if (activeScene == 18) {
                                                switch (GameState.levelConfigs[index][1]) {
                                                    case 0:
                                                        frame = 3;
                                                        break;
                                                    case 1:
                                                        frame = 6;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            frame = 6;
                                            break;
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                            frame = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Cells are drawn at their centres. A slot at column 3, row 0
                                    // of the level grid lands at (15 + 90 + 15, 126 + 0 + 12) =
                                    // (120, 138).
                                    sprites[1].drawFrame(graphics, originX + layout[index << 1] * cellWidth + (cellWidth >> 1),
                                            originY + layout[(index << 1) + 1] * cellHeight + (cellHeight >> 1), frame, 0, 20);
                                }
                                int selected;
                                if (activeScene == 18) {
                                    selected = selectedSlot;
                                } else {
                                    selected = challengeIndex;
                                }
                                // The selection marker cycles through frames 15-17 by frameCounter
                                // * 22 % 360 / 120. For example frameCounter 10 gives 220 / 120 =
                                // 1, which is frame 16.
                                sprites[0].drawFrame(graphics, originX + layout[selected << 1] * cellWidth + (cellWidth >> 1),
                                        originY + layout[(selected << 1) + 1] * cellHeight + (cellHeight >> 1), 15 + GameCanvas.frameCounter * 22 % 360 / 120, 0, 20);
                                if (activeScene == 20) {
                                    return;
                                }
                                break;
                            }
                        case 25:
                        case 26:
                            // Popup: a panel drawn from the nine frames listed in frameMap,
                            // centred on y 160 and sized for a header row plus subCount rows of
                            // rowHeight + 5. Selected rows use bar frames 12-14 and the others
                            // 9-11.
                            if (inSubMenu) {
                                int rowHeight;
                                int headerHeight = rowHeight = sprites[0].frameHeight(13);
                                int panelHeight = headerHeight + 12 + subCount * (rowHeight + 5);
                                int rowY = 160 - (panelHeight >> 1);
                                ParsedResponse.frameMap[0] = 0;
                                ParsedResponse.frameMap[1] = 3;
                                ParsedResponse.frameMap[2] = 6;
                                ParsedResponse.frameMap[3] = 1;
                                ParsedResponse.frameMap[4] = 4;
                                ParsedResponse.frameMap[5] = 7;
                                ParsedResponse.frameMap[6] = 2;
                                ParsedResponse.frameMap[7] = 5;
                                ParsedResponse.frameMap[8] = 8;
                                sprites[0].drawPanel(graphics, 24, rowY, 192, panelHeight, ParsedResponse.frameMap);
                                rowY += 6;
                                selectFont(1);
                                int lineHeight = Renderer.lineHeight();
                                currentText = getText(32, 0);
                                graphics.setClip(0, 0, 240, 320);
                                drawText(120, rowY + (rowHeight - lineHeight >> 1), 1, currentText, textOffset, textLength, 0, 17);
                                int itemY = rowY + (headerHeight + 5);
                                for (int item = 0; item < subCount; item++) {
                                    if (subSelected == item) {
                                        ParsedResponse.frameMap[0] = 12;
                                        ParsedResponse.frameMap[1] = 13;
                                        ParsedResponse.frameMap[2] = 14;
                                    } else {
                                        ParsedResponse.frameMap[0] = 9;
                                        ParsedResponse.frameMap[1] = 10;
                                        ParsedResponse.frameMap[2] = 11;
                                    }
                                    graphics.setClip(0, 0, 240, 320);
                                    sprites[0].drawBar(graphics, 30, itemY, 180, ParsedResponse.frameMap);
                                    // Stores each row's box for handleTouch. The stored height is
                                    // the bar height built from sprite frames 0 and 3, not
                                    // rowHeight.
                                    popupRects[item << 2] = 30;
                                    popupRects[(item << 2) + 1] = itemY;
                                    popupRects[(item << 2) + 2] = 180;
                                    popupRects[(item << 2) + 3] = 2 * sprites[0].frameHeight(0) + sprites[0].frameHeight(3);
                                    graphics.setClip(0, 0, 240, 320);
                                    // Each row's text comes from the id and index that openPopup
                                    // stored for it.
                                    currentText = getText(subMenuItems[item * 3], subMenuItems[item * 3 + 1]);
                                    selectFont(1);
                                    drawText(120, itemY + (rowHeight - Renderer.lineHeight() >> 1), 1, currentText, textOffset, textLength, 0, 17);
                                    itemY += rowHeight + 5;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws a bank text in font 1 and color 0 on a given Graphics, with text 104 raised 15 pixels.
     * It also stores target in the static graphics field, which later drawing uses until paint
     * replaces it.
     */
    public static void drawLabel(Graphics target, int x, int y, int textId, int index, int anchor) {
        graphics = target;
        currentText = getText(textId, index);
        if (textId == 104) {
            drawText(x, y - 15, 1, currentText, textOffset, textLength, 0, anchor);
            return;
        }
        drawText(x, y, 1, currentText, textOffset, textLength, 0, anchor);
    }

    /**
     * Reads a zero-terminated string at bytePos into buffer, one byte per char, and leaves bytePos
     * just after the zero byte.
     */
    private static String readString(StringBuffer buffer) {
        buffer.setLength(0);
        int length = 0;
        char ch;
        while ((ch = (char) readByte()) != '\0') {
            buffer.insert(length, ch);
            length++;
        }
        return buffer.toString();
    }

    /**
     * readTreeByte and readTreeShort advance treePos; readTreeShort reads little-endian.
     */
    private static int readTreeByte() {
        int value = dataBlock[treePos] & 0xff;
        treePos++;
        return value;
    }

    private static int readTreeShort() {
        int value = dataBlock[treePos] & 0xff | (dataBlock[treePos + 1] & 0xff) << 8;
        treePos += 2;
        return value;
    }

    private static int readByte() {
        int value = dataBlock[bytePos] & 0xff;
        bytePos++;
        return value;
    }

    // Ids with bit 15 set address lines of the glyph buffer; other ids are loaded from the text bank.
    private static CharBuffer getText(int id, int index) {
        if ((id & 0x8000) != 0) {
            int line = 0;
            textOffset = 0;
            for (; line < index; line++) {
                textOffset += lineLengths[line];
            }
            textLength = lineLengths[index];
            return glyphBuffer;
        }
        // Bank texts are numbered id + index, so consecutive entries form a group addressed by one
        // id.
        Renderer.loadText(id + index, smallText);
        textOffset = 0;
        textLength = smallText.length();
        return smallText;
    }

    /**
     * Draws text on the current Graphics after applying the font's palette; color is only used to
     * decide whether the palette must be reapplied. With shadowText set it draws the text in black
     * at (x, y), then in shadowColor one pixel up and left, and restores the previous color. One
     * text, matched by content, is drawn once in a fixed color instead. Without shadowText it
     * draws once in black.
     */
    private static void drawText(int x, int y, int font, CharBuffer text, int offset, int length, int color, int anchor) {
        Renderer.setGraphics(graphics);
        setPalette(font, color, textStyle);
        if (shadowText) {
            int previous = graphics.getColor();
            // Matched by the text's content, so this exception follows the text wherever an
            // element shows it.
            if (text.toString().equals("\u66f4\u591a\u6e38\u620f")) {
                graphics.setColor(14615841);
                Renderer.drawText(text, offset, length, x, y, anchor);
                return;
            }
            graphics.setColor(0);
            Renderer.drawText(text, offset, length, x, y, anchor);
            graphics.setColor(shadowColor);
            Renderer.drawText(text, offset, length, x - 1, y - 1, anchor);
            graphics.setColor(previous);
            return;
        }
        graphics.setColor(0);
        Renderer.drawText(text, offset, length, x, y, anchor);
    }

    /**
     * Returns byte 1 (unsigned) plus byte 4 (signed) of the second six-byte font entry at dataEnd.
     */
    public static int getLayoutSize() {
        return (dataBlock[dataEnd + 6 + 1] & 0xff) + dataBlock[dataEnd + 6 + 4];
    }

    // Draws a stretchable grid of elements; the middle column and row repeat to fill the area.
    private static void drawGrid(int pos, int x, int y, int width, int height, int columns, int rows) {
        // Column widths come from the first row and row heights from the first column. pos skips
        // the element's two header bytes before the parts.
        int[] widths = {0, 0, 0};
        int[] heights = {0, 0, 0};
        pos += 2;
        int start = pos;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                if (row == 0) {
                    widths[column] = sumWidths(pos);
                }
                if (column == 0) {
                    heights[row] = elementHeight(pos);
                }
                pos += elementSize(pos);
            }
        }
        // The middle row and middle column repeat to fill the box, and the last repeat is cut to
        // the remainder. Example: width 100 with side columns 10 and a middle of 30 gives 80 / 30
        // + 1 = 3 repeats, 30, 30 and 80 % 30 = 20 wide; the right column then goes to x + 90.
        int cell = start;
        int drawY = y;
        for (int row = 0; row < rows; row++) {
            int repeatRows = 1;
            if (row == 1) {
                repeatRows = (height - (heights[0] + heights[2])) / heights[1] + 1;
            }
            int rowStart = cell;
            for (; repeatRows > 0; repeatRows--) {
                int drawX = x;
                cell = rowStart;
                for (int column = 0; column < columns; column++) {
                    int repeatColumns = 1;
                    if (column == 1) {
                        repeatColumns = (width - (widths[0] + widths[2])) / widths[1] + 1;
                    }
                    for (; repeatColumns > 0; repeatColumns--) {
                        int cellWidth = widths[column];
                        int cellHeight = heights[row];
                        // When the remainder is 0, the last repeat gets width 0, so its clip draws
                        // nothing.
                        if (column == 1 && repeatColumns == 1) {
                            cellWidth = (width - (widths[0] + widths[2])) % widths[1];
                        }
                        if (row == 1 && repeatRows == 1) {
                            cellHeight = (height - (heights[0] + heights[2])) % heights[1];
                        }
                        drawElement(cell, false, drawX, drawY, cellWidth, cellHeight, 0);
                        drawX += widths[column];
                    }
                    // The right column and bottom row are aligned to the box edge, whatever width
                    // or height the repeats covered.
                    if (column == 1) {
                        drawX = x + width - widths[2];
                    }
                    cell += elementSize(cell);
                }
                drawY += heights[row];
            }
            if (row == 1) {
                drawY = y + height - heights[2];
            }
        }
    }

    /**
     * Natural width of the element at pos: the sprite frame width for types 1 and 3, the stored
     * width for 5, 7, 8 and 12, frame width times count for 6, the sum of three parts for a grid's
     * first row or a row (4, 10), and the first part for a column (11). Other types give 0.
     */
    private static int sumWidths(int pos) {
        int width = 0;
        switch (drawData[pos] & 0xff) {
            case 1:
                width = sprites[drawData[pos + 2] & 0xff].frameWidth(drawData[pos + 3] & 0xff);
                break;
            case 3:
                width = sprites[drawData[pos + 2] & 0xff].frameWidth(0);
                break;
            case 4:
            case 10:
                pos += 2;
                for (int index = 0; index < 3; index++) {
                    width += sumWidths(pos);
                    pos += elementSize(pos);
                }
                break;
            case 5:
                width = drawData[pos + 2] & 0xff;
                break;
            case 6:
                width = sprites[drawData[pos + 2] & 0xff].frameWidth(0) * (drawData[pos + 3] & 0xff);
                break;
            case 7:
            case 8:
            case 12:
                width = drawData[pos + 2] & 0xff;
                break;
            case 11:
                pos += 2;
                width = sumWidths(pos);
                break;
            default:
                break;
        }
        return width;
    }

    /**
     * Natural height of the element at pos: frame height for types 1, 3 and 6, the stored height
     * for 5, 7, 8 and 12, the sum of the first cell of each row for a grid (4), the first part for
     * a row (10), and the sum of three parts for a column (11).
     */
    private static int elementHeight(int pos) {
        int height = 0;
        switch (drawData[pos] & 0xff) {
            case 1:
                height = sprites[drawData[pos + 2] & 0xff].frameHeight(drawData[pos + 3] & 0xff);
                break;
            case 3:
                height = sprites[drawData[pos + 2] & 0xff].frameHeight(0);
                break;
            case 4:
                pos += 2;
                for (int row = 0; row < 3; row++) {
                    height += elementHeight(pos);
                    for (int column = 0; column < 3; column++) {
                        pos += elementSize(pos);
                    }
                }
                break;
            case 5:
                height = drawData[pos + 3] & 0xff;
                break;
            case 6:
                height = sprites[drawData[pos + 2] & 0xff].frameHeight(0);
                break;
            case 7:
            case 8:
            case 12:
                height = drawData[pos + 3] & 0xff;
                break;
            case 10:
                pos += 2;
                height = elementHeight(pos);
                break;
            case 11:
                pos += 2;
                for (int index = 0; index < 3; index++) {
                    height += elementHeight(pos);
                    pos += elementSize(pos);
                }
                break;
            default:
                break;
        }
        return height;
    }

    /**
     * Draws the element at pos into the box, clipped to it, but only when its byte 1 is nonzero;
     * patches can change that byte. align 1 right-aligns and align 2 centres by moving x and using
     * anchor 24 or 17, the Graphics values TOP|RIGHT and TOP|HCENTER; otherwise the anchor is 20
     * (TOP|LEFT). stretch lets rectangles fill the box instead of using their stored size.
     */
    private static void drawElement(int pos, boolean stretch, int x, int y, int width, int height, int align) {
        graphics.setClip(x, y, width, height);
        int anchor;
        if (align == 1) {
            x += width;
            anchor = 24;
        } else if (align == 2) {
            x += width / 2;
            anchor = 17;
        } else {
            anchor = 20;
        }
        switch (drawData[pos] & 0xff) {
            // Type 1: sprite index, frame and transform in bytes 2-4. Type 3 uses frame 0 with the
            // transform in byte 3.
            case 1:
                if (drawData[pos + 1] != 0) {
                    sprites[drawData[pos + 2] & 0xff].drawFrame(graphics, x, y, drawData[pos + 3] & 0xff, drawData[pos + 4] & 0xff, anchor);
                    return;
                }
                break;
            case 3:
                if (drawData[pos + 1] != 0) {
                    sprites[drawData[pos + 2] & 0xff].drawFrame(graphics, x, y, 0, drawData[pos + 3] & 0xff, anchor);
                    return;
                }
                break;
            case 4:
                if (drawData[pos + 1] != 0) {
                    drawGrid(pos, x, y, width, height, 3, 3);
                    return;
                }
                break;
            // Type 5: a rectangle with fill RGB in bytes 4-6 and border RGB in 7-9. When byte 13
            // is negative, a fill in RGB 10-12 is drawn one pixel down and right first. The clip
            // is reset so that the offset fill is not cut off.
            case 5:
                if (drawData[pos + 1] != 0) {
                    if (!stretch) {
                        width = drawData[pos + 2] & 0xff;
                        height = drawData[pos + 3] & 0xff;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    if (drawData[pos + 13] < 0) {
                        graphics.setColor(drawData[pos + 10] & 0xff, drawData[pos + 11] & 0xff, drawData[pos + 12] & 0xff);
                        graphics.fillRect(x + 1, y + 1, width, height);
                    }
                    graphics.setColor(drawData[pos + 4] & 0xff, drawData[pos + 5] & 0xff, drawData[pos + 6] & 0xff);
                    graphics.fillRect(x, y, width, height);
                    graphics.setColor(drawData[pos + 7] & 0xff, drawData[pos + 8] & 0xff, drawData[pos + 9] & 0xff);
                    graphics.drawRect(x, y, width - 1, height - 1);
                    return;
                }
                break;
            // Type 6: count copies of a sprite in a row, cut by a 32-bit big-endian value against
            // the maximum in byte 4. Example: value 3, maximum 6 and width 120 clip it to 60
            // pixels.
            case 6:
                if (drawData[pos + 1] != 0) {
                    int value;
                    if ((value = (drawData[pos + 5] & 0xff) << 24 | (drawData[pos + 6] & 0xff) << 16 | (drawData[pos + 7] & 0xff) << 8
                            | drawData[pos + 8] & 0xff) < drawData[pos + 4]) {
                        width = value * width / drawData[pos + 4];
                    }
                    graphics.setClip(x, y, width, height);
                    for (int count = drawData[pos + 3] & 0xff; count > 0; count--) {
                        sprites[drawData[pos + 2] & 0xff].drawFrame(graphics, x, y, 0, drawData[pos + 9] & 0xff, anchor);
                        x += sprites[drawData[pos + 2] & 0xff].frameWidth(0);
                    }
                }
                break;
            // Type 7: single-line text with a big-endian text id in bytes 4-5, an index in 6, the
            // font in 7 and the color in 8. The element's offset in drawData selects small
            // per-element adjustments: palette style 0 or 8, a nudge of a few pixels, or a
            // full-screen clip that lets the text reach past its box.
            case 7:
                if (drawData[pos + 1] != 0) {
                    currentText = getText((drawData[pos + 4] & 0xff) << 8 | drawData[pos + 5] & 0xff, drawData[pos + 6] & 0xff);
                    if (pos != 130 && pos != 76 && pos != 103 && pos != 121 && pos != 112) {
                        if (pos != 166 && pos != 164) {
                            if (pos == 195) {
                                textStyle = 8;
                                drawText(x, y + 4, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                return;
                            }
                            if (pos == 157) {
                                textStyle = 0;
                                drawText(x, y + 10, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                return;
                            }
                            if (pos == 41) {
                                textStyle = 0;
                                drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                return;
                            }
                            if (pos == 141) {
                                textStyle = 0;
                                drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                return;
                            }
                            if (pos == 146) {
                                textStyle = 0;
                                drawText(x + 4, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                return;
                            }
                            if (pos == 139) {
                                textStyle = 8;
                                drawText(x + 4, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                return;
                            }
                            if (pos == 137) {
                                graphics.setClip(0, 0, 240, 320);
                                textStyle = 8;
                                drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                return;
                            }
                            if (pos != 182 && pos != 191) {
                                if (pos != 105 && pos != 101) {
                                    if (pos != 114 && pos != 110) {
                                        if (pos == 155) {
                                            textStyle = 8;
                                            // This text, matched by content, is drawn 3 pixels
                                            // higher than the element's position.
                                            if (currentText.toString().equals("\u9009\u9879")) {
                                                drawText(x, y - 3, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff,
                                                        0x10 | anchor);
                                                return;
                                            }
                                            drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                            return;
                                        }
                                        if (pos == 202) {
                                            textStyle = 8;
                                            drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                            return;
                                        }
                                        if (pos == 139) {
                                            textStyle = 8;
                                            drawText(x, y + 5, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                            return;
                                        }
                                        if (pos == 193) {
                                            textStyle = 8;
                                            drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                            return;
                                        }
                                        if (pos == 173) {
                                            textStyle = 8;
                                            graphics.setClip(0, 0, 240, 320);
                                            drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                            return;
                                        }
                                        if (pos == 168) {
                                            textStyle = 8;
                                            graphics.setClip(0, 0, 240, 320);
                                            drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                            return;
                                        }
                                        if (pos == 206) {
                                            textStyle = 8;
                                            graphics.setClip(0, 0, 240, 320);
                                            drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                            return;
                                        }
                                        if (pos == 83) {
                                            textStyle = 8;
                                            graphics.setClip(0, 0, 240, 320);
                                            drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                            return;
                                        }
                                        if (pos == 128) {
                                            textStyle = 0;
                                            drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                            return;
                                        }
                                        if (pos != 132 && pos != 23 && pos != 197 && pos != 200 && pos != 193) {
                                            if (pos == 78) {
                                                textStyle = 0;
                                                drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                                return;
                                            }
                                            if (pos == 96) {
                                                textStyle = 0;
                                                drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                                return;
                                            }
                                            textStyle = 0;
                                            drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                            return;
                                        }
                                        textStyle = 0;
                                        drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                        return;
                                    }
                                    textStyle = 8;
                                    graphics.setClip(0, 0, 240, 320);
                                    drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                    return;
                                }
                                textStyle = 8;
                                graphics.setClip(0, 0, 240, 320);
                                drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                                return;
                            }
                            graphics.setClip(0, 0, 240, 320);
                            textStyle = 8;
                            drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                            return;
                        }
                        textStyle = 8;
                        drawText(x, y + 3, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                        return;
                    }
                    textStyle = 8;
                    drawText(x, y, drawData[pos + 7] & 0xff, currentText, textOffset, textLength, drawData[pos + 8] & 0xff, 0x10 | anchor);
                    return;
                }
                break;
            // Type 8: scrolling wrapped text. The text is wrapped to the box width only when
            // wrapKey changes, and then up to scrollStep lines starting at scrollPos are drawn, or
            // fewer when fewer remain.
            case 8:
                if (drawData[pos + 1] != 0) {
                    currentText = getText((drawData[pos + 4] & 0xff) << 8 | drawData[pos + 5] & 0xff, drawData[pos + 6] & 0xff);
                    int key = pos << 16 | ((drawData[pos + 4] & 0xff) << 8 | drawData[pos + 5] & 0xff) + (drawData[pos + 6] & 0xff);
                    // Re-wrap only when the text shown by this element changes.
                    if (wrapKey != key) {
                        wrapKey = key;
                        selectFont(drawData[pos + 7] & 0xff);
                        Renderer.wrapText(currentText, textOffset, textLength, wrappedLines, width, (short) 124);
                        // wrappedLines[0] is read as the number of wrapped lines; scrollStep is how
                        // many lines fit in the box.
                        scrollMax = wrappedLines[0];
                        scrollStep = height / Renderer.lineHeight();
                    }
                    // Scenes 3 and 4 draw the text at a fixed y of 106 in highlightColor; other
                    // scenes draw it at the element's y in black.
                    if (scene != 3 && scene != 4) {
                        int firstLine = scrollPos;
                        int font = drawData[pos + 7] & 0xff;
                        CharBuffer text = currentText;
                        int color = drawData[pos + 8] & 0xff;
                        int previous = graphics.getColor();
                        Renderer.setGraphics(graphics);
                        setPalette(font, color, wrapStyle);
                        int lines = SettingsStore.min(scrollStep, scrollMax - firstLine);
                        graphics.setColor(0);
                        Renderer.drawWrapped(text, wrappedLines, firstLine + 1, lines, x, y, anchor);
                        graphics.setColor(previous);
                        return;
                    }
                    int firstLine = scrollPos;
                    int font = drawData[pos + 7] & 0xff;
                    CharBuffer text = currentText;
                    int color = drawData[pos + 8] & 0xff;
                    int previous = graphics.getColor();
                    Renderer.setGraphics(graphics);
                    setPalette(font, color, wrapStyle);
                    int lines = SettingsStore.min(scrollStep, scrollMax - firstLine);
                    graphics.setColor(highlightColor);
                    Renderer.drawWrapped(text, wrappedLines, firstLine + 1, lines, x, 106, anchor);
                    graphics.setColor(previous);
                    return;
                }
                break;
            // Types 10 and 11 are a row of three parts and a column of three parts, which drawGrid
            // stretches to the box.
            case 10:
                if (drawData[pos + 1] != 0) {
                    drawGrid(pos, x, y, width, height, 3, 1);
                    return;
                }
                break;
            case 11:
                if (drawData[pos + 1] != 0) {
                    drawGrid(pos, x, y, width, height, 1, 3);
                    return;
                }
                break;
            // Type 12: a 32-bit big-endian number drawn as decimal text, with the font in byte 4
            // and the color in byte 5.
            case 12:
                if (drawData[pos + 1] != 0) {
                    int value = (drawData[pos + 6] & 0xff) << 24 | (drawData[pos + 7] & 0xff) << 16 | (drawData[pos + 8] & 0xff) << 8
                            | drawData[pos + 9] & 0xff;
                    numberText.reset();
                    numberText.append(value);
                    int length = numberText.length();
                    drawText(x, y, drawData[pos + 4] & 0xff, numberText, 0, length, drawData[pos + 5] & 0xff, 0x10 | anchor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Byte length of the element at pos, so callers can step to the next sibling. Leaf types have
     * fixed sizes; types 4, 10 and 11 take two header bytes plus the sizes of their 9 or 3 parts.
     * Types without a case give 0.
     */
    private static int elementSize(int pos) {
        int size = 0;
        switch (drawData[pos] & 0xff) {
            case 1:
                size = 5;
                break;
            case 3:
                size = 4;
                break;
            case 4:
                pos += 2;
                size += 2;
                for (int index = 0; index < 9; index++) {
                    int cellBytes = elementSize(pos);
                    size += cellBytes;
                    pos += cellBytes;
                }
                break;
            case 5:
                size = 15;
                break;
            case 6:
                size = 10;
                break;
            case 7:
                size = 9;
                break;
            case 8:
                size = 13;
                break;
            case 10:
            case 11:
                pos += 2;
                size += 2;
                for (int index = 0; index < 3; index++) {
                    int cellBytes = elementSize(pos);
                    size += cellBytes;
                    pos += cellBytes;
                }
                break;
            default:
                break;
        }
        return size;
    }

    /**
     * Restores drawData from the unpatched element area. Templates patch drawData before they draw
     * and call this afterwards, so patches do not leak into later nodes.
     */
    private static void copyDrawData() {
        int length = dataEnd - dataStart;
        System.arraycopy(dataBlock, dataStart, drawData, 0, length);
    }

    /**
     * Reads a patch list at bytePos and, when apply is true, writes into drawData; the bytes are
     * consumed either way, so bytePos always ends after the list. Each entry names an element, a
     * byte offset (plus 1, so offset 0 hits the visibility byte) and flags: the low three bits
     * give the byte count, 0x80 takes the bytes from a variable, and 0x20 ORs them in instead of
     * overwriting.
     */
    private static void applyPatches(boolean apply) {
        int count = readByte();
        for (int index = 0; index < count; index++) {
            int elementId = readByte();
            int offset = readByte() + 1;
            int target = offset + (drawData[elementId << 1] & 0xff | (drawData[(elementId << 1) + 1] & 0xff) << 8);
            int flags = readByte();
            int varIndex = 0;
            if ((flags & 0x80) != 0) {
                varIndex = readByte();
            }
            int written = 0;
            while (written < (flags & 7)) {
                int value;
                if ((flags & 0x80) != 0) {
                    // Variable bytes are taken most significant first, over the count requested.
                    // Example: count 2 with a variable holding 0x1234 writes 0x12 and then 0x34.
                    value = vars[varIndex] >> ((flags & 7) - 1 - written << 3) & 0xff;
                } else {
                    value = readByte();
                }
                if (apply) {
                    if ((flags & 0x20) != 0) {
                        drawData[target] |= (byte) value;
                    } else {
                        drawData[target] = (byte) value;
                    }
                }
                written++;
                target++;
            }
        }
    }

    /**
     * Draws the node at bytePos and its subtree, recursing into children and templates. Selectable
     * items are numbered in tree order, the same numbering that cursor and collectHitAreas use,
     * and the updated count is returned. Containers may show an element, templates apply patches
     * and may be selectable, and leaves draw one element plus mode-specific extras chosen by
     * drawMode >> 2.
     */
    private static int drawTree(int areaIndex, int clipFlags, int offsetX, int offsetY) {
        int[] box = rect;
        int flags = readByte();
        for (int index = 0; index < 4; index++) {
            int value = dataBlock[bytePos] & 0xff | (dataBlock[bytePos + 1] & 0xff) << 8;
            bytePos += 2;
            box[index] = value;
        }
        if ((clipFlags & 1) != 0) {
            clipFlags = 0;
            box[0] -= scrollParams[1];
            box[1] -= scrollParams[6];
            if (scrollParams[7] > 0 && (box[1] < 0 || box[1] >= scrollParams[8])) {
                clipFlags = 2;
            }
        }
        box[0] += offsetX;
        box[1] += offsetY;
        int baseX = box[0];
        int baseY = box[1];
        int elementId;
        int childCount;
        int drawMode;
        // Container: when highlight is set and a highlight element exists, that element replaces
        // the normal one.
        if ((flags & 3) < 2) {
            int highlightId = 255;
            elementId = 255;
            childCount = readByte();
            if ((flags & 0x80) != 0) {
                elementId = readByte();
            }
            if ((flags & 0x40) != 0) {
                highlightId = readByte();
            }
            if (highlight && highlightId != 255) {
                elementId = highlightId;
            }
            // The byte after flag 0x20 is skipped here; the flag itself makes the children scroll
            // and clip.
            if ((flags & 0x20) != 0) {
                readByte();
                clipFlags = 1;
            }
            if ((flags & 0x10) != 0) {
                baseX -= scrollParams[1];
            }
            // Keeps an unscrolled copy of the box in slots 4-7.
            System.arraycopy(box, 0, box, 4, 4);
            drawMode = 0;
        } else {
            // Template instance: its patches apply first. A selectable item is highlighted when
            // navMode is 0, when it is the flashed item while a transition runs, or when it is the
            // cursor otherwise. A highlighted item's action block becomes actionPos, so with
            // navMode 0 the last item drawn owns the actions.
            if ((flags & 3) == 3) {
                int templateId = readByte();
                copyDrawData();
                applyPatches(true);
                if ((flags & 0x80) != 0) {
                    if (navMode == 0 || transitionTimer >= 0 && transitionSlot == areaIndex || transitionTimer < 0 && cursor == areaIndex || clickTimer > 0 && clickedItem == areaIndex) {
                        highlight = true;
                        actionPos = bytePos;
                    }
                    bytePos += 4;
                    int actionLength = readByte();
                    bytePos += actionLength;
                    areaIndex++;
                }
                int resume = bytePos;
                bytePos = dataBlock[tableOffset + (templateId << 1)] & 0xff | (dataBlock[tableOffset + (templateId << 1) + 1] & 0xff) << 8;
                readByte();
                // Template-level patches apply only to the highlighted item, which gives it its
                // selected look; for other items the bytes are read and skipped.
                applyPatches(highlight);
                drawTree(areaIndex, clipFlags, baseX, baseY);
                highlight = false;
                copyDrawData();
                bytePos = resume;
                return areaIndex;
            }
            // Leaf: an element id and a draw mode. mode & 3 is the alignment, mode 2 turns
            // stretching off, and mode >> 2 selects extra drawing.
            elementId = readByte();
            drawMode = readByte();
            childCount = 0;
        }
        // Nothing is drawn for id 255, or when a scrolled parent clipped this node out.
        if (elementId != 255 && (clipFlags & 2) == 0) {
            int elementPos = drawData[elementId << 1] & 0xff | (drawData[(elementId << 1) + 1] & 0xff) << 8;
            int activeMode = mode;
            int activeScene = scene;
            int kind = drawMode >> 2;
            int[] colors = {16711680, 16776960, 16777215, 0};
            switch (activeMode) {
                case 1:
                    switch (kind) {
                        // Face of the current level, drawn 24 pixels lower on scene 18.
                        case 10:
                            {
                                int drawY = box[1];
                                if (activeScene == 18) {
                                    drawY += 24;
                                }
                                int drawX = box[0];
                                graphics.setClip(drawX, drawY, box[2], box[3]);
                                facesSprite.drawFrame(graphics, drawX, drawY, faceFrame >> 1, 0, 20);
                                break;
                            }
                        // Challenge preview: a board frame centred in the box, then the stones of
                        // the selected challenge. challenges[challengeIndex] is the offset of a
                        // record holding a count and then three values per stone; the first is
                        // scaled by height / 200 for y, the second by width / 400 for x, and the
                        // third is added to frame 40.
                        case 11:
                            {
                                // Parses to 0, so the board and stones get no vertical offset.
                                int shift = Integer.parseInt(String.valueOf(0));
                                int boardWidth = sprites[1].frameWidth(39);
                                int boardHeight = sprites[1].frameHeight(39);
                                graphics.setClip(box[0] + (box[2] - boardWidth >> 1), box[1] + (box[3] - boardHeight >> 1) + shift, boardWidth, boardHeight);
                                sprites[1].drawFrame(graphics, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1) + shift, 39, 0, 20);
                                int pos = GameState.challenges[challengeIndex];
                                int stones = GameState.challenges[pos];
                                pos++;
                                int placed = 0;
                                while (placed < stones) {
                                    int dx = GameState.challenges[pos + 1] * box[2] / 400;
                                    int dy = GameState.challenges[pos] * box[3] / 200;
                                    sprites[1].drawFrame(graphics, box[0] + dx, box[1] + dy + shift, 40 + GameState.challenges[pos + 2], 0, 20);
                                    placed++;
                                    pos += 3;
                                }
                                break;
                            }
                        case 12:
                            {
                                // Scene 29 draws the badge grid, scenes 25 and 26 draw the entry
                                // or friend list, and other scenes draw nothing here.
                                if (activeScene != 25 && activeScene != 26) {
                                    if (activeScene == 29) {
                                        int headerHeight = sprites[1].frameHeight(32);
                                        int cellWidth = badgeSprite.frameWidth(0) + 2;
                                        int cellHeight = badgeSprite.frameHeight(0) + 2;
                                        int innerHeight = box[3] - (headerHeight << 1);
                                        // Cells are the badge size plus 2 pixels, spread with
                                        // equal gaps. listTotal becomes the number of badge rows,
                                        // 27 / columns + 1, so five columns give 6 rows.
                                        int columns = box[2] / cellWidth;
                                        int rows = innerHeight / cellHeight;
                                        int gapY = (innerHeight - rows * cellHeight) / (rows + 1);
                                        int gapX = (box[2] - columns * cellWidth) / (columns + 1);
                                        listVisible = rows;
                                        listTotal = 27 / columns + 1;
                                        graphics.setClip(box[0], box[1], box[2], box[3]);
                                        int left = box[0] + gapX;
                                        int top = box[1];
                                        // An up arrow (frame 32) appears when scrolled down, and a
                                        // down arrow (frame 33) when rows remain below.
                                        if (listScroll > 0) {
                                            sprites[1].drawFrame(graphics, left + (box[2] >> 1), top, 32, 0, 17);
                                        }
                                        int rowY = top + (headerHeight + gapY);
                                        int row = 0;
                                        int badge = listScroll * columns;
                                        while (row < rows) {
                                            // Locked badges are passed as -1, which drawBadge
                                            // shows with a placeholder frame and no count.
                                            for (int column = 0; column < columns && badge < 28; column++, badge++) {
                                                int shown;
                                                if (badgesUnlocked[badge]) {
                                                    shown = badge;
                                                } else {
                                                    shown = -1;
                                                }
                                                drawBadge(shown, left + (cellWidth + gapX) * column + (cellWidth >> 1), rowY + (cellHeight >> 1));
                                            }
                                            row++;
                                            rowY += cellHeight + gapY;
                                        }
                                        if (listScroll + listVisible < listTotal) {
                                            sprites[1].drawFrame(graphics, left + (box[2] >> 1), box[1] + box[3] - headerHeight, 33, 0, 17);
                                        }
                                    }
                                    break;
                                }
                                int count;
                                char[][] names;
                                int[] userIds;
                                boolean[] online;
                                int[] sides;
                                boolean[] flagsList;
                                // Scene 25 shows the entry list with its per-row flags; scene 26
                                // shows the friend list without them.
                                if (activeScene == 25) {
                                    count = listSize;
                                    names = entryNames;
                                    userIds = entryUserIds;
                                    online = entryOnline;
                                    sides = entrySides;
                                    flagsList = entryFlags;
                                } else {
                                    count = friendCount;
                                    names = friendNames;
                                    userIds = friendUserIds;
                                    online = friendOnline;
                                    sides = friendSides;
                                    flagsList = null;
                                }
                                int statusWidth = sprites[1].frameWidth(38);
                                sprites[1].frameWidth(34);
                                int headerHeight = sprites[1].frameHeight(32);
                                // Names are copied into the glyph buffer, one line per visible
                                // row, so getText(32768, row) returns that row's name.
                                clearGlyphs();
                                int left = box[0];
                                int top = box[1];
                                int innerHeight;
                                // Rows are 55 pixels tall, and listVisible rows fit between two
                                // header-height margins with equal gaps. Example: box height 300
                                // with header 20 leaves 260, which gives 4 rows and gaps of (260 -
                                // 220) / 5 = 8.
                                listVisible = (innerHeight = box[3] - (headerHeight << 1)) / 55;
                                int gap = (innerHeight - listVisible * 55) / (listVisible + 1);
                                ParsedResponse.frameMap[0] = 0;
                                ParsedResponse.frameMap[1] = 3;
                                ParsedResponse.frameMap[2] = 6;
                                ParsedResponse.frameMap[3] = 1;
                                ParsedResponse.frameMap[4] = 4;
                                ParsedResponse.frameMap[5] = 7;
                                ParsedResponse.frameMap[6] = 2;
                                ParsedResponse.frameMap[7] = 5;
                                ParsedResponse.frameMap[8] = 8;
                                graphics.setClip(box[0], box[1], box[2], box[3]);
                                if (listScroll > 0) {
                                    sprites[1].drawFrame(graphics, left + (box[2] >> 1), top, 32, 0, 17);
                                }
                                int rowY = top + (gap + headerHeight);
                                int row = 0;
                                int entry = listScroll;
                                while (row < listVisible && entry < count) {
                                    char[] name = names[entry];
                                    int length = 0;
                                    while (length < 20 && name[length] != '\0') {
                                        glyphBuffer.setCharAt(glyphWritePos, name[length]);
                                        length++;
                                        glyphWritePos++;
                                    }
                                    lineLengths[lineIndex] = (short) length;
                                    lineIndex++;
                                    int cellX = left;
                                    int cellY = rowY;
                                    // The cursor row uses panel frames 21-29, and the other rows
                                    // use 0-8.
                                    if (entry == listCursor) {
                                        ParsedResponse.frameMap[0] = 21;
                                        ParsedResponse.frameMap[1] = 24;
                                        ParsedResponse.frameMap[2] = 27;
                                        ParsedResponse.frameMap[3] = 22;
                                        ParsedResponse.frameMap[4] = 25;
                                        ParsedResponse.frameMap[5] = 28;
                                        ParsedResponse.frameMap[6] = 23;
                                        ParsedResponse.frameMap[7] = 26;
                                        ParsedResponse.frameMap[8] = 29;
                                    } else {
                                        ParsedResponse.frameMap[0] = 0;
                                        ParsedResponse.frameMap[1] = 3;
                                        ParsedResponse.frameMap[2] = 6;
                                        ParsedResponse.frameMap[3] = 1;
                                        ParsedResponse.frameMap[4] = 4;
                                        ParsedResponse.frameMap[5] = 7;
                                        ParsedResponse.frameMap[6] = 2;
                                        ParsedResponse.frameMap[7] = 5;
                                        ParsedResponse.frameMap[8] = 8;
                                    }
                                    sprites[0].drawPanel(graphics, cellX, cellY, box[2], 55, ParsedResponse.frameMap);
                                    // Row boxes are kept for handleTouch. Only the rows drawn this
                                    // time are updated, so stale boxes can remain when fewer rows
                                    // are drawn.
                                    listRects[row << 2] = cellX;
                                    listRects[(row << 2) + 1] = cellY;
                                    listRects[(row << 2) + 2] = box[2];
                                    listRects[(row << 2) + 3] = 55;
                                    graphics.setClip(box[0], box[1], box[2], box[3]);
                                    int avatar;
                                    // Draws the cached avatar when one is loaded for the user,
                                    // otherwise frame 44.
                                    if ((avatar = findAvatar(userIds[entry])) >= 0 && cachedAvatars[avatar] != null) {
                                        cachedAvatars[avatar].drawFrame(graphics, cellX + 26, cellY + 13 + 2, 0, 0, 3);
                                    } else {
                                        sprites[1].drawFrame(graphics, cellX + 26, cellY + 13 + 2, 44, 0, 3);
                                    }
                                    cellX += 52;
                                    selectFont(0);
                                    int lineHeight = Renderer.lineHeight();
                                    currentText = getText(32768, row);
                                    drawText(cellX, cellY + (27 - lineHeight >> 1), 0, currentText, textOffset, textLength, 0, 20);
                                    int infoX = left;
                                    cellY += 27;
                                    int sideFrame;
                                    // Side codes 0, 1 and 2 show frames 35, 34 and 36; other codes
                                    // show no side frame.
                                    switch (sides[entry]) {
                                        case 0:
                                            sideFrame = 35;
                                            break;
                                        case 1:
                                            sideFrame = 34;
                                            break;
                                        case 2:
                                            sideFrame = 36;
                                            break;
                                        default:
                                            sideFrame = -1;
                                            break;
                                    }
                                    if (sideFrame != -1) {
                                        sprites[1].drawFrame(graphics, infoX + 26, cellY + 13, sideFrame, 0, 3);
                                    }
                                    infoX += 52;
                                    // Second line: entry rows show text 305 with index 1 or 0 from
                                    // their flag; friend rows show text 68 + 19 for side -1 and 68
                                    // + 20 otherwise.
                                    if (flagsList != null) {
                                        int textIndex;
                                        if (flagsList[entry]) {
                                            textIndex = 1;
                                        } else {
                                            textIndex = 0;
                                        }
                                        currentText = getText(305, textIndex);
                                    } else if (sides[entry] == -1) {
                                        currentText = getText(68, 19);
                                    } else {
                                        currentText = getText(68, 20);
                                    }
                                    selectFont(0);
                                    drawText(infoX, cellY + (27 - Renderer.lineHeight() >> 1), 0, currentText, textOffset, textLength, 0, 20);
                                    int statusX = left + box[2] - statusWidth - 3;
                                    int statusFrame;
                                    if (online[entry]) {
                                        statusFrame = 38;
                                    } else {
                                        statusFrame = 37;
                                    }
                                    sprites[1].drawFrame(graphics, statusX + (statusWidth >> 1), cellY + 13, statusFrame, 0, 20);
                                    row++;
                                    entry++;
                                    rowY += gap + 55;
                                }
                                if (listScroll + listVisible < listTotal) {
                                    sprites[1].drawFrame(graphics, left + (box[2] >> 1), box[1] + box[3] - headerHeight, 33, 0, 17);
                                }
                                break;
                            }
                        case 13:
                            {
                                int left = box[0] + (box[2] - 135 >> 1);
                                int middle = box[1] + (box[3] >> 1);
                                clearGlyphs();
                                appendChar(95);
                                graphics.setClip(box[0], box[1], box[2], box[3]);
                                currentText = getText(32768, 0);
                                drawText(left + codeCursor * 15, middle + 3, 2, currentText, textOffset, textLength, 0, 36);
                                for (int digit = 0; digit < 9; digit++) {
                                    appendChar(codeDigits[digit] + 48);
                                    currentText = getText(32768, digit + 1);
                                    drawText(left + digit * 15, middle, 2, currentText, textOffset, textLength, 0, 36);
                                }
                                break;
                            }
                        case 14:
                            {
                                // Alternates frames 18 and 19. frameTicks * 218 >> 16 rises by one
                                // about every 301 ticks (65536 / 218), so 300 gives 0 and 301
                                // gives 1.
                                int blink = GameCanvas.frameTicks * 218 >> 16 & 1;
                                graphics.setClip(0, 0, 240, 320);
                                sprites[0].drawFrame(graphics, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), blink + 18, 0, 20);
                                break;
                            }
                        case 15:
                            {
                                // Cycles frames 15-17 with the same slow counter; 602 ticks give
                                // 131236 >> 16 = 2, which is frame 17.
                                int phase = (GameCanvas.frameTicks * 218 >> 16) % 3;
                                graphics.setClip(0, 0, 240, 320);
                                sprites[0].drawFrame(graphics, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), phase + 15, 0, 20);
                                break;
                            }
                        // Records the tab band for handleTouch; the element itself is still drawn
                        // below.
                        case 16:
                            footerBand[0] = box[1];
                            footerBand[1] = box[3];
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (kind) {
                        case 10:
                            {
                                // Player picture. Levels 45-61, or subMode 1 outside level 42,
                                // show face 13. Otherwise, unless party type is 1: party types
                                // other than 5, when the second player is active or the scene is
                                // 26-28, show the current face; the remaining cases show the
                                // matching avatar, or face 14 when none is found.
                                int avatar = -1;
                                graphics.setClip(box[0], box[1], box[2], box[3]);
                                if (GameState.currentLevel >= 45 && GameState.currentLevel <= 61 || GameState.subMode == 1 && GameState.currentLevel != 42) {
                                    if (facesSprite != null) {
                                        facesSprite.drawFrame(graphics, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), 13, 0, 3);
                                    }
                                    break;
                                }
                                if (GameState.partyTypeCode != 1) {
                                    if (GameState.partyTypeCode != 5 && (GameState.activePlayer == 1 || scene == 28 || scene == 26 || scene == 27)) {
                                        if (facesSprite != null) {
                                            facesSprite.drawFrame(graphics, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), faceFrame >> 1, 0, 3);
                                        }
                                    } else {
                                        if (GameState.activePlayer == 0) {
                                            avatar = findAvatar(GameController.userId);
                                        } else if (GameState.partyTypeCode == 5) {
                                            avatar = findAvatar(GameController.opponentId);
                                        }
                                        if (avatar != -1) {
                                            if (avatars[avatar] != null) {
                                                avatars[avatar].drawFrame(graphics, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), 0, 0, 3);
                                            } else if (cachedAvatars[avatar] != null) {
                                                cachedAvatars[avatar].drawFrame(graphics, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), 0, 0, 3);
                                            }
                                        } else if (facesSprite != null) {
                                            facesSprite.drawFrame(graphics, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), 14, 0, 3);
                                        }
                                    }
                                }
                                break;
                            }
                        case 12:
                            {
                                int blink = GameCanvas.frameTicks * 218 >> 16 & 1;
                                graphics.setClip(0, 0, 240, 320);
                                sprites[1].drawFrame(graphics, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), blink + 18, 0, 20);
                                break;
                            }
                        case 13:
                            {
                                int phase = (GameCanvas.frameTicks * 218 >> 16) % 3;
                                graphics.setClip(0, 0, 240, 320);
                                sprites[1].drawFrame(graphics, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1), phase + 15, 0, 20);
                                break;
                            }
                        case 14:
                            {
                                // Badge being announced: the queued event value mapped through
                                // slotIndexMap.
                                int badgeEvent = newBadges[newBadgeIndex];
                                int badge = slotIndexMap[badgeEvent];
                                graphics.setClip(box[0], box[1], box[2], box[3]);
                                drawBadge(badge, box[0] + (box[2] >> 1), box[1] + (box[3] >> 1));
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // The element itself is drawn after the extras, so it lies on top of them.
            drawElement(elementPos, drawMode != 2, box[0], box[1], box[2], box[3], drawMode & 3);
        }
        // Children get this node's base position and clip state, and they continue the item
        // numbering.
        for (int index = 0; index < childCount; index++) {
            areaIndex = drawTree(areaIndex, clipFlags, baseX, baseY);
        }
        return areaIndex;
    }

    // Copies scene variables to or from the persistent store according to the scene's variable table.
    private static void syncVars(boolean store) {
        if (frameOffset >= 0) {
            int saved = bytePos;
            // The variable table starts at frame byte 9 with its byte length. Each entry is six
            // bytes: variable index, flags and a 32-bit little-endian value. Example: a length of
            // 18 gives 3 entries.
            bytePos = (bytePos = frameOffset) + 9;
            int count = readByte() / 6;
            for (int index = 0; index < count; index++) {
                int varIndex = readByte();
                int varFlag = readByte();
                varFlags[varIndex] = (byte) varFlag;
                int value = dataBlock[bytePos] & 0xff | (dataBlock[bytePos + 1] & 0xff) << 8 | (dataBlock[bytePos + 2] & 0xff) << 16
                        | (dataBlock[bytePos + 3] & 0xff) << 24;
                bytePos += 4;
                // Flag 0x40 means the value is a savedVars slot, copied out on store and back in
                // on load. Otherwise the value is an initial value, applied only when loading.
                if ((varFlag & 0x40) != 0) {
                    if (store) {
                        savedVars[value] = vars[varIndex];
                    } else {
                        vars[varIndex] = savedVars[value];
                    }
                } else if (!store) {
                    vars[varIndex] = value;
                }
            }
            // Restores bytePos so that callers in the middle of reading are not disturbed.
            bytePos = saved;
        }
    }

    private static void setSoftkeyLabels(int left, int right) {
        softkeyLabels[0] = (short) left;
        softkeyLabels[1] = (short) right;
    }

    /**
     * Requests a scene change. A forced scene replaces the target once, and in mode 1 the online
     * scenes 25-29 become scene 38 while no user is signed in. With immediate the scene is entered
     * now; otherwise an 8-tick transition runs in update, which ignores input until it calls
     * enterScene.
     */
    public static void changeScene(int target, boolean reset, boolean immediate) {
        if (forcedScene >= 0) {
            target = forcedScene;
            forcedScene = -1;
        }
        if (mode == 1 && GameController.userId == 0 && (target == 29 || target == 27 || target == 28 || target == 25 || target == 26)) {
            target = 38;
        }
        if (immediate) {
            enterScene(target, reset);
            return;
        }
        transitionTimer = 8;
        pendingScene = target;
        pendingReset = reset;
    }

    /**
     * Switches to target. It commits the scene being left when reset is true, applies redirects,
     * resets scroll and cursor state, locates the frame, clears vars, runs a pending exit action,
     * sets up the new scene's variables, and finally loads the frame's variable table. That last
     * step overwrites any variable the table names, so the table wins over the scene code. Several
     * branches call changeScene with immediate set, which re-enters this method.
     */
    public static void enterScene(int target, boolean reset) {
        if (forcedScene >= 0) {
            target = forcedScene;
            forcedScene = -1;
        }
        // With reset, the settings of the scene being left are committed, keyed by the old scene
        // number.
        if (reset) {
            int current = scene;
            switch (mode) {
                case 1:
                    switch (current) {
                        case 5:
                            {
                                setLanguage(language, true);
                                // Vibration is shown inverted, so vars[1] ^ 1 is the new setting;
                                // it is applied and saved at once.
                                SoundManager.setVibrationEnabled((vibrateOn = vars[1] ^ 1) == 1);
                                saveSettings();
                                break;
                            }
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            // Play mode from the menu row chosen: rows 0-3 map to 2, 0, 1 and 5 on
                            // scenes 6-9, and rows 0-2 map to 3, 0 and 4 on scenes 11 and 12.
                            switch (cursor) {
                                case 0:
                                    playMode = 2;
                                    break;
                                case 1:
                                    playMode = 0;
                                    break;
                                case 2:
                                    playMode = 1;
                                    break;
                                case 3:
                                    playMode = 5;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 11:
                        case 12:
                            switch (cursor) {
                                case 0:
                                    playMode = 3;
                                    break;
                                case 1:
                                    playMode = 0;
                                    break;
                                case 2:
                                    playMode = 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if (current == 0) {
                        // Mode 2 scene 0 takes the language from savedVars[0], which the language
                        // menu's ops write.
                        setLanguage(language = savedVars[0], false);
                        break;
                    }
                    if (current == 1) {
                        soundOn = vars[0] ^ 1;
                        savedVars[1] = soundOn;
                        if (soundOn != 0) {
                            SoundManager.setSoundEnabled(true);
                            musicEnabled = true;
                            break;
                        }
                        SoundManager.setSoundEnabled(false);
                        musicEnabled = false;
                    }
                    break;
                case 3:
                    if (current == 7) {
                        setLanguage(language, true);
                        SoundManager.setVibrationEnabled((vibrateOn = vars[1] ^ 1) == 1);
                    }
                    break;
                default:
                    break;
            }
        }
        int redirect;
        // Mode 1 redirects: scene 6 goes to 8 or 9 depending on altMenu, and scene 11 goes to 12
        // once the intro has been seen. redirect -1 means no change.
        chosen: {
            other: switch (mode) {
                case 1:
                    switch (target) {
                        case 0:
                            redirect = 0;
                            break;
                        case 6:
                            redirect = altMenu ? 8 : 9;
                            break;
                        case 11:
                            if (introSeen != 0) {
                                redirect = 12;
                                break;
                            }
                            break other;
                        default:
                            break other;
                    }
                    break chosen;
                default:
                    break;
            }
            redirect = -1;
        }
        if (redirect != -1) {
            target = redirect;
        }
        scrollMax = 0;
        scrollPos = 0;
        scrollStep = 0;
        cursor = 0;
        highlight = false;
        actionPos = -1;
        wrapKey = -1;
        scene = target;
        redrawCount = 1;
        transitionTimer = -1;
        transitionSlot = -1;
        clickedItem = -1;
        // Header offsets are read again on every entry, because loadStep may have loaded a new
        // dataBlock since the last scene.
        tableOffset = dataBlock[4] & 0xff | (dataBlock[5] & 0xff) << 8;
        dataStart = dataBlock[6] & 0xff | (dataBlock[7] & 0xff) << 8;
        dataEnd = dataBlock[8] & 0xff | (dataBlock[9] & 0xff) << 8;
        treePos = dataBlock[2] & 0xff | (dataBlock[3] & 0xff) << 8;
        // Scene table: a count byte, then a two-byte little-endian frame offset per scene. Scenes
        // past the count get no frame.
        if (scene < (dataBlock[treePos] & 0xff)) {
            treePos++;
            int start = dataBlock[treePos + (scene << 1)] & 0xff | (dataBlock[treePos + (scene << 1) + 1] & 0xff) << 8;
            frameOffset = start;
            treePos = start + 8;
            navMode = readTreeByte();
            int tableLength = readTreeByte();
            treePos += tableLength + 2;
            // Softkey label ids are big-endian in frame bytes 2-5, unlike the little-endian
            // offsets elsewhere.
            setSoftkeyLabels((dataBlock[frameOffset + 2] & 0xff) << 8 | dataBlock[frameOffset + 3] & 0xff, (dataBlock[frameOffset + 4] & 0xff) << 8 | dataBlock[frameOffset + 5] & 0xff);
            int bar = 0;
            int base = 0;
            // Two scroll bar records follow the variable table. A zero length leaves the bar
            // absent, with highest index -1. Otherwise the record holds the highest index, a
            // 16-bit value and the bar's offset table, and treePos skips the rest of its length.
            while (bar < 2) {
                scrollParams[base] = 0;
                scrollParams[base + 1] = 0;
                scrollParams[base + 2] = -1;
                int length;
                if ((length = readTreeByte()) > 0) {
                    scrollParams[base + 2] = readTreeByte();
                    scrollParams[base + 3] = readTreeShort();
                    scrollParams[base + 4] = treePos;
                    treePos += length - 3;
                }
                bar++;
                base += 5;
            }
        } else {
            frameOffset = -1;
        }
        // All variables are cleared before the exit action and the scene setup fill them.
        for (int index = 0; index < 256; index++) {
            vars[index] = 0;
            varFlags[index] = 0;
        }
        int activeMode = mode;
        int entered = scene;
        int action = exitAction;
        exitAction = -1;
        // Runs the action saved by exitWith once, on entering the exit scene.
        if (action >= 0) {
            switch (activeMode) {
                case 1:
                    switch (action) {
                        case 0:
                            // Action 0 starts a game; play modes 1, 5 and 3 reset subMode to 0
                            // first.
                            if (playMode == 1 || playMode == 5 || playMode == 3) {
                                subMode = 0;
                            }
                            applyGameSettings();
                            GameCanvas.setSubState(5);
                            break;
                        case 1:
                            {
                                saveSettings();
                                GameCanvas.setMode(4);
                                break;
                            }
                        case 2:
                            // Action 2 joins the selected entry's game, taking the game id,
                            // opponent and side from it. With an empty list it returns to scene
                            // 25.
                            if (listSize > 0) {
                                GameController.gameId = entryIds[listCursor];
                                GameController.opponentId = entryUserIds[listCursor];
                                switch (entrySides[listCursor]) {
                                    case 0:
                                        difficulty = 1;
                                        side = 1;
                                        break;
                                    case 1:
                                        difficulty = 0;
                                        side = 0;
                                        break;
                                    case 2:
                                        difficulty = 2;
                                        side = 2;
                                        break;
                                    default:
                                        break;
                                }
                                GameController.clearLastShot();
                                applyGameSettings();
                                GameController.setMode(10);
                                changeScene(32, true, true);
                                break;
                            }
                            changeScene(25, false, true);
                            break;
                        case 3:
                            {
                                retrying = true;
                                applyGameSettings();
                                GameState.restartLevel();
                                faceFrame = pendingFace = GameState.levelConfigs[selectedSlot][0] << 1;
                                GameCanvas.setSubState(5);
                                break;
                            }
                        case 5:
                            switch (playMode) {
                                case 0:
                                    changeScene(18, true, true);
                                    break;
                                case 1:
                                    changeScene(14, true, true);
                                    break;
                                case 2:
                                    {
                                        int unlocked = 0;
                                        for (int level = 0; level < 18; level++) {
                                            if (GameState.levelStates[level] != 0) {
                                                unlocked++;
                                            }
                                        }
                                        // Quick play picks index nextRandom() % unlocked and flips
                                        // a negative result, which gives 0 to unlocked - 1. With 5
                                        // unlocked levels, -13 gives -3 and then 3.
                                        selectedSlot = (selectedSlot = SettingsStore.nextRandom() % unlocked) < 0 ? -selectedSlot : selectedSlot;
                                        quickPlay = true;
                                        if (GameState.levelConfigs[selectedSlot][1] == 1) {
                                            challengeSet = challengeIndex = GameState.levelConfigs[selectedSlot][4];
                                        }
                                        playMode = 0;
                                        subMode = GameState.levelConfigs[selectedSlot][1];
                                        difficulty = GameState.levelConfigs[selectedSlot][2];
                                        side = GameState.levelConfigs[selectedSlot][3];
                                        theme = GameState.levelConfigs[selectedSlot][0];
                                        faceFrame = pendingFace = GameState.levelConfigs[selectedSlot][0] << 1;
                                        aiLevel = GameState.levelConfigs[selectedSlot][6];
                                        GameController.clearLastShot();
                                        applyGameSettings();
                                        GameCanvas.setSubState(5);
                                        break;
                                    }
                                case 3:
                                    changeScene(14, true, true);
                                    break;
                                case 4:
                                    changeScene(20, true, true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            if (GameState.challengeStates[challengeIndex] != 0) {
                                changeScene(21, true, true);
                                break;
                            }
                            changeScene(20, true, true);
                            break;
                        case 7:
                            if (GameState.levelStates[selectedSlot] != 0) {
                                if (GameState.levelConfigs[selectedSlot][1] == 1) {
                                    challengeIndex = GameState.levelConfigs[selectedSlot][4];
                                    changeScene(21, true, true);
                                    break;
                                }
                                changeScene(19, true, true);
                                break;
                            }
                            changeScene(18, true, true);
                            break;
                        case 8:
                            GameCanvas.setSubState(8);
                            break;
                        case 9:
                            changeScene(32, true, true);
                            GameController.setMode(2);
                            break;
                        case 10:
                            changeScene(32, true, true);
                            GameController.setMode(3);
                            break;
                        case 11:
                            {
                                saveSettings();
                                GameCanvas.setMode(5);
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (action) {
                        case 0:
                            GameCanvas.setSubState(3);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (action) {
                        case 0:
                            if (GameState.currentLevel == 39) {
                                GameCanvas.setSubState(3);
                                break;
                            }
                            GameCanvas.setSubState(6);
                            GameState.loadLevel(GameState.replayLevel);
                            break;
                        case 1:
                            GameCanvas.setSubState(3);
                            break;
                        case 3:
                        case 6:
                            GameState.chooseTurn(1);
                            break;
                        case 4:
                        case 5:
                            GameState.chooseTurn(0);
                            break;
                        case 7:
                        case 9:
                            GameState.resumeGame();
                            GameCanvas.setSubState(6);
                            break;
                        case 8:
                            GameState.delayFrames = 25;
                            GameState.loadLevel(11);
                            break;
                        case 10:
                            GameCanvas.setSubState(3);
                            break;
                        case 11:
                            GameCanvas.setSubState(6);
                            if (GameState.currentLevel == 20) {
                                GameState.loadLevel(0);
                                break;
                            }
                            GameState.loadLevel(26);
                            break;
                        case 13:
                            GameState.chooseOption(0);
                            break;
                        case 14:
                            GameState.chooseOption(1);
                            break;
                        case 15:
                            GameState.chooseOption(2);
                            break;
                        case 16:
                            GameState.setHints(true);
                            break;
                        case 17:
                            GameState.setHints(false);
                            break;
                        case 18:
                            GameState.setAssist(true);
                            break;
                        case 19:
                            GameState.setAssist(false);
                            break;
                        // Action 21 returns to the menu and sets forcedScene so that the menu
                        // opens on the challenge grid (20) for party type 4, or the level grid
                        // (18) otherwise.
                        case 21:
                            GameCanvas.setSubState(3);
                            playMode = GameState.partyTypeCode;
                            if (GameState.partyTypeCode == 4) {
                                forcedScene = 20;
                                break;
                            }
                            forcedScene = 18;
                            break;
                        case 22:
                            GameCanvas.setSubState(6);
                            GameState.loadLevel(32);
                            break;
                        case 23:
                            if (tutorialMode) {
                                tutorialMode = false;
                                GameCanvas.setSubState(3);
                                break;
                            }
                            GameState.resumeGame();
                            break;
                        case 24:
                            // Action 24 shows the next queued badge on scene 34. When none remain,
                            // it rewinds the queue and moves on with controller mode 8.
                            if (++newBadgeIndex < newBadgeCount) {
                                changeScene(34, true, true);
                                break;
                            }
                            newBadgeIndex = 0;
                            changeScene(32, true, true);
                            GameController.setMode(8);
                            break;
                        case 26:
                            GameController.setMode(9);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Per-scene setup of vars for the scene just entered.
        switch (activeMode) {
            case 1:
                switch (entered) {
                    case 5:
                        // Options scene: sound and vibration shown inverted, vars[2] the language
                        // index and vars[3] the text index 10 + language.
                        vars[0] = soundOn ^ 1;
                        vars[1] = vibrateOn ^ 1;
                        // Two values that wrap, so steps on the vibration row toggle it.
                        varFlags[1] = (byte) 0x82;
                        vars[2] = language;
                        vars[3] = 10 + language;
                        break;
                    case 11:
                    case 12:
                        playMode = 0;
                        break;
                    case 14:
                    case 16:
                        // Difficulty scenes: vars[1] is the heading text (201 or 205), and vars[0]
                        // and the cursor show the current difficulty as text 206-208 and row 0-2.
                        if (playMode == 3) {
                            vars[1] = 201;
                        } else {
                            vars[1] = 205;
                        }
                        switch (difficulty) {
                            case 0:
                                vars[0] = 206;
                                cursor = 0;
                                break;
                            case 1:
                                vars[0] = 207;
                                cursor = 1;
                                break;
                            case 2:
                                vars[0] = 208;
                                cursor = 2;
                                break;
                            default:
                                break;
                        }
                        switch (entered) {
                            // On scene 16, a friend with a side code other than -1 starts a game
                            // with that friend at once.
                            case 16:
                                playMode = 5;
                                if (friendSides[listCursor] != -1) {
                                    switch (friendSides[listCursor]) {
                                        case 0:
                                            difficulty = 1;
                                            side = 1;
                                            break;
                                        case 1:
                                            difficulty = 0;
                                            side = 0;
                                            break;
                                        case 2:
                                            difficulty = 2;
                                            side = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    GameController.opponentId = friendUserIds[listCursor];
                                    GameController.setMode(9);
                                    changeScene(32, true, true);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 17:
                        challengeIndex = 0;
                        vars[0] = cursor = option;
                        vars[2] = 0;
                        switch (playMode) {
                            case 0:
                                vars[1] = 213;
                                break;
                            case 1:
                                vars[1] = 205;
                                break;
                            case 2:
                                vars[1] = 202;
                                break;
                            case 3:
                                vars[1] = 201;
                                break;
                            case 4:
                                vars[1] = 204;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        // Scene 18 shows a pending bonus message on scene 35 first.
                        if (!bonusOnePending && !bonusTwoPending) {
                            updateLevelInfo();
                            faceFrame = pendingFace;
                            break;
                        }
                        changeScene(35, true, true);
                        break;
                    case 19:
                        // 3 times the level's rank value from levelConfigs[..][5], plus 1 or 2
                        // when the level was played before: 1 while its state is 1, else 2.
                        // Example: config 4 played before, in state 3, gives 14.
                        vars[0] = 3 * GameState.levelConfigs[selectedSlot][5];
                        if (GameState.levelPlays[selectedSlot] > 0) {
                            if (GameState.levelStates[selectedSlot] == 1) {
                                vars[0]++;
                            } else {
                                vars[0] += 2;
                            }
                        }
                        break;
                    case 20:
                        updateChallengeInfo();
                        faceFrame = pendingFace;
                        break;
                    case 21:
                        // vars[1] is text 204 for challenge play mode 4 and 213 otherwise; vars[0]
                        // is the challenge number.
                        if (playMode == 4) {
                            vars[1] = 204;
                        } else {
                            vars[1] = 213;
                        }
                        challengeSet = challengeIndex;
                        vars[0] = challengeIndex;
                        break;
                    case 22:
                        clearGlyphs();
                        beginGlyphLine();
                        appendText(198, 0);
                        if (versionString != null) {
                            appendText(46, 0);
                        }
                        endGlyphLine();
                        vars[0] = 32768;
                        break;
                    case 24:
                        // savedVars[20] picks a set of text ids for this scene; values outside 1-5
                        // leave them 0.
                        switch (savedVars[20]) {
                            case 1:
                                vars[0] = 35;
                                vars[1] = 0;
                                vars[2] = 52;
                                vars[3] = 0;
                                break;
                            case 2:
                                vars[0] = 36;
                                vars[1] = 0;
                                vars[2] = 53;
                                vars[3] = 0;
                                break;
                            case 3:
                                vars[0] = 37;
                                vars[1] = 0;
                                vars[2] = 54;
                                vars[3] = 0;
                                break;
                            case 4:
                                vars[0] = 37;
                                vars[1] = 1;
                                vars[2] = 55;
                                vars[3] = 0;
                                break;
                            case 5:
                                vars[0] = 37;
                                vars[1] = 2;
                                vars[2] = 56;
                                vars[3] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 25:
                        // List scenes reset the cursor and scroll, refresh from the stored rows,
                        // and schedule the next presence update 4000 ms away.
                        resetList(entryCount);
                        loadEntries(false);
                        GameController.deadline = GameCanvas.elapsedMillis() + 4000;
                        break;
                    case 26:
                        resetList(friendCount);
                        loadFriends(false);
                        GameController.deadline = GameCanvas.elapsedMillis() + 4000;
                        break;
                    case 27:
                        GameController.resetFlow();
                        break;
                    case 28:
                        // Signed in with a nonzero password status, controller mode 4 runs.
                        // Otherwise a valid password leads to scene 30.
                        if (GameController.userId > 0 && GameController.passwordStatus != 0) {
                            GameController.setMode(4);
                            break;
                        }
                        if (GameController.passwordValid) {
                            GameController.setMode(0);
                            changeScene(30, true, true);
                        }
                        break;
                    case 29:
                        GameController.resetFlow();
                        GameController.deadline = GameCanvas.elapsedMillis() + 4000;
                        if (GameController.userId > 0 && GameController.passwordStatus != 0) {
                            // When signed in, one list row and vars 200 and 201 set to 1 and 2.
                            resetList(1);
                            vars[200] = 1;
                            vars[201] = 2;
                            break;
                        }
                        if (GameController.passwordValid) {
                            GameController.setMode(0);
                            changeScene(30, true, true);
                        }
                        break;
                    case 30:
                        codeCursor = 0;
                        GameController.deadline = GameCanvas.elapsedMillis() + 4000;
                        break;
                    case 31:
                        GameCanvas.lastKey = 0;
                        break;
                    case 34:
                        faceFrame = 26;
                        break;
                    case 35:
                        // Scene 35 shows bonus one first. vars[0] is 0 or 1 to select the message,
                        // and that message's flags move from pending to shown.
                        if (bonusOnePending) {
                            vars[0] = 0;
                            bonusOnePending = false;
                            bonusOneShown = true;
                        } else {
                            vars[0] = 1;
                            bonusTwoPending = false;
                            bonusTwoShown = true;
                        }
                        faceFrame = 26;
                        break;
                    case 42:
                        // An empty list sends scene 42 back to scene 25.
                        if (listSize == 0) {
                            changeScene(25, false, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (entered) {
                    case 0:
                        // Restores the language cursor, or uses 0 when language is outside 0-4.
                        if ((cursor = language) >= 0 && cursor <= 4) {
                            break;
                        }
                        cursor = 0;
                        break;
                    case 1:
                        vars[0] = soundOn ^ 1;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (entered) {
                    // Mode 3 scene 1 forwards at once, depending on GameState.ready: party type 5
                    // to scene 3 or 4; party type 4 or challenge subMode to 5 or 6; other types to
                    // 2 unless ready.
                    case 1:
                        GameController.resetFlow();
                        if (GameState.partyTypeCode == 5) {
                            if (!GameState.ready) {
                                changeScene(4, true, true);
                                break;
                            }
                            changeScene(3, true, true);
                            break;
                        }
                        if (GameState.partyTypeCode != 4 && GameState.subMode != 1) {
                            if (!GameState.ready) {
                                changeScene(2, true, true);
                            }
                            break;
                        }
                        if (!GameState.ready) {
                            changeScene(6, true, true);
                            break;
                        }
                        changeScene(5, true, true);
                        break;
                    case 7:
                        vars[0] = soundOn ^ 1;
                        vars[1] = vibrateOn ^ 1;
                        // Two values that wrap, so steps on the vibration row toggle it.
                        varFlags[1] = (byte) 0x82;
                        vars[2] = language;
                        vars[3] = 10 + language;
                        break;
                    case 9:
                        switch (savedVars[20]) {
                            case 1:
                                vars[0] = 35;
                                vars[1] = 0;
                                vars[2] = 52;
                                vars[3] = 0;
                                break;
                            case 2:
                                vars[0] = 36;
                                vars[1] = 0;
                                vars[2] = 53;
                                vars[3] = 0;
                                break;
                            case 3:
                                vars[0] = 37;
                                vars[1] = 0;
                                vars[2] = 54;
                                vars[3] = 0;
                                break;
                            case 4:
                                vars[0] = 37;
                                vars[1] = 1;
                                vars[2] = 55;
                                vars[3] = 0;
                                break;
                            case 5:
                                vars[0] = 37;
                                vars[1] = 2;
                                vars[2] = 56;
                                vars[3] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        cursor = 1;
                        break;
                    case 11:
                    case 12:
                    case 16:
                    case 17:
                        clearGlyphs();
                        vars[0] = 32768;
                        vars[1] = 0;
                        beginGlyphLine();
                        switch (GameState.partyTypeCode) {
                            case 0:
                                {
                                    if (GameState.activePlayer == 0) {
                                        appendText(481, 0);
                                        break;
                                    }
                                    appendText(485, theme);
                                    break;
                                }
                            case 1:
                            case 5:
                                if (GameState.activePlayer == 0) {
                                    appendText(481, 0);
                                    break;
                                }
                                appendText(481, 1);
                                break;
                            default:
                                break;
                        }
                        if (entered != 11 && entered != 11) {
                            appendText(499, 0);
                        } else {
                            appendText(516, 0);
                        }
                        endGlyphLine();
                        break;
                    case 18:
                        cursor = 1;
                        break;
                    case 23:
                        if (GameState.activePlayer == 1) {
                            vars[0] = 20;
                            break;
                        }
                        vars[0] = 19;
                        break;
                    case 25:
                        if (GameState.currentLevel == 39) {
                            SoundManager.keyState = 0;
                            setSoftkeyLabels(30, 31);
                        } else {
                            setSoftkeyLabels(31, 126);
                        }
                        // Copies twelve statistics into vars 100-111 for the result elements.
                        vars[100] = GameState.stats[0];
                        vars[101] = GameState.stats[1];
                        vars[102] = GameState.stats[2];
                        vars[103] = GameState.stats[3];
                        vars[104] = GameState.stats[4];
                        vars[105] = GameState.stats[5];
                        vars[106] = GameState.stats[6];
                        vars[107] = GameState.stats[7];
                        vars[108] = GameState.stats[8];
                        vars[109] = GameState.stats[9];
                        vars[110] = GameState.stats[10];
                        vars[111] = GameState.stats[11];
                        break;
                    case 26:
                    case 27:
                        vars[0] = 321;
                        // Result text 381 unless resultCode is 2. After a result of 2, a bonus
                        // message is queued when completionState first reports 1 or 2.
                        if (GameState.resultCode != 2) {
                            vars[0] = 381;
                        } else if (completionState() == 1 && !bonusOneShown) {
                            bonusOnePending = true;
                        } else if (completionState() == 2 && !bonusTwoShown) {
                            bonusTwoPending = true;
                        }
                        if (GameState.subMode == 0) {
                            // Same rank base as scene 19. After a win, levelPlays above 1 adds 1
                            // with perfectRun and 2 without.
                            vars[1] = 3 * GameState.levelConfigs[selectedSlot][5];
                            if (GameState.resultCode == 2) {
                                if (GameState.levelPlays[selectedSlot] > 1) {
                                    if (GameState.perfectRun) {
                                        vars[1]++;
                                    } else {
                                        vars[1] += 2;
                                    }
                                }
                                break;
                            }
                            // After a result other than 2, the rank adds 1 when the level was
                            // played exactly twice and 2 when played more often.
                            if (GameState.levelPlays[selectedSlot] == 2) {
                                vars[1]++;
                                break;
                            }
                            if (GameState.levelPlays[selectedSlot] > 2) {
                                vars[1] += 2;
                            }
                            break;
                        }
                        // Challenge results show text 40 + challengeIndex for party type 4, and 39
                        // otherwise.
                        if (GameState.partyTypeCode == 4) {
                            vars[1] = 40 + challengeIndex;
                            break;
                        }
                        vars[1] = 39;
                        break;
                    case 28:
                        // Challenge subMode shows text 100 with the challenge index; level games
                        // show the rank as on scene 19.
                        if (GameState.subMode == 1) {
                            vars[0] = 100;
                            vars[1] = challengeIndex;
                            break;
                        }
                        vars[0] = 441;
                        vars[1] = 3 * GameState.levelConfigs[selectedSlot][5];
                        if (GameState.subMode == 0 && GameState.levelPlays[selectedSlot] > 0) {
                            if (GameState.levelStates[selectedSlot] == 1) {
                                vars[1]++;
                            } else {
                                vars[1] += 2;
                            }
                        }
                        break;
                    case 29:
                    case 31:
                        vars[0] = 57;
                        // Maps current levels 45-61 to text indexes 0-9, mostly in pairs; unlisted
                        // levels such as 54 leave vars[1] at 0.
                        switch (GameState.currentLevel) {
                            case 45:
                                vars[1] = 0;
                                break;
                            case 46:
                            case 47:
                                vars[1] = 1;
                                break;
                            case 48:
                            case 49:
                                vars[1] = 2;
                                break;
                            case 50:
                            case 51:
                                vars[1] = 3;
                                break;
                            case 52:
                                vars[1] = 4;
                                break;
                            case 53:
                                vars[1] = 5;
                                break;
                            case 55:
                            case 56:
                                vars[1] = 6;
                                break;
                            case 57:
                            case 58:
                                vars[1] = 7;
                                break;
                            case 59:
                            case 60:
                                vars[1] = 8;
                                break;
                            case 61:
                                vars[1] = 9;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 33:
                        if (GameState.activePlayer == 0) {
                            vars[0] = 6;
                            break;
                        }
                        vars[0] = 7;
                        break;
                    case 36:
                        vars[0] = GameState.resultValue;
                        break;
                    case 37:
                    case 38:
                        if (GameState.endReason == 0) {
                            vars[0] = 50;
                            break;
                        }
                        vars[0] = 51;
                        break;
                    case 39:
                        // A random text index 0-9 with 4 replaced by 5, so 5 comes up twice as
                        // often as the others.
                        vars[0] = (SettingsStore.nextRandom() & 0xffff) % 10;
                        if (vars[0] == 4) {
                            vars[0]++;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Table values from the frame override any variable set above.
        syncVars(false);
    }

    /**
     * Runs the action block at actionPos for the pressed keys, then applies cursor moves, text
     * paging, scroll bar moves and the scroll arrow flags. It returns the keys left after the ops
     * and the command. A block is a 32-bit little-endian header, a length byte, and ops of two
     * bytes (opcode, argument), two more when opcode bit 0x80 adds a condition, and one more for
     * types 7-9.
     */
    private static int handleKey(int keys) {
        if (actionPos > 0) {
            treePos = actionPos;
            int exiting = 0;
            int exitCode = 0;
            int nextScene = -1;
            int handled = 0;
            int header = dataBlock[treePos] & 0xff | (dataBlock[treePos + 1] & 0xff) << 8 | (dataBlock[treePos + 2] & 0xff) << 16 | (dataBlock[treePos + 3] & 0xff) << 24;
            treePos += 4;
            // Packed cursor moves for left, right, up and down plus a command byte in the top bits.
            int moves = header;
            // The top byte of the header is a command for onCommand, or 255 for none. The lower 24
            // bits hold four signed 6-bit cursor deltas: bits 0-5 for up, 6-11 for down, 12-17 for
            // left and 18-23 for right.
            int command = header >>> 24;
            for (int remaining = readTreeByte(); remaining > 0; remaining -= 2) {
                int opcode = readTreeByte();
                int argument = readTreeByte();
                int extra = 0;
                if ((opcode & 0x80) != 0) {
                    int condition = readTreeByte();
                    extra = readTreeByte();
                    remaining -= 2;
                    // Conditional op: the alternate argument is used when vars[condition] is 0.
                    if (vars[condition] == 0) {
                        argument = extra;
                    }
                }
                int type = opcode & 0xf;
                // keyBit is the bit of keys that triggers this op, 0-6.
                int keyBit = opcode >> 4 & 7;
                if (type == 7 || type == 9 || type == 8) {
                    extra = readTreeByte();
                    remaining--;
                }
                if ((keys & 1 << keyBit) != 0) {
                    switch (type) {
                        // Types 0 and 2 save the scene variables and fall through to 1 and 3. Type
                        // 1 goes to the argument scene and remembers this one; type 3 returns to
                        // the remembered scene.
                        case 0:
                            syncVars(true);
                        case 1:
                            returnScene = scene;
                            nextScene = argument;
                            break;
                        case 2:
                            syncVars(true);
                        case 3:
                            nextScene = returnScene;
                            break;
                        case 4:
                            vars[argument]++;
                            // Increments by one within varFlags' count: with flag 0x80 it wraps,
                            // otherwise it stops at count - 1. Example: count 3 without wrap keeps
                            // 2 at 2, and with wrap 2 becomes 0.
                            if (vars[argument] >= (varFlags[argument] & 0x3f)) {
                                if ((varFlags[argument] & 0x80) == 0) {
                                    vars[argument] = (varFlags[argument] & 0x3f) - 1;
                                    break;
                                }
                                vars[argument] -= varFlags[argument] & 0x3f;
                            }
                            break;
                        case 5:
                            vars[argument]--;
                            if (vars[argument] < 0) {
                                if ((varFlags[argument] & 0x80) == 0) {
                                    vars[argument] = 0;
                                    break;
                                }
                                vars[argument] = (varFlags[argument] & 0x3f) - 1;
                            }
                            break;
                        // Exits with code argument; exitWith runs after the loop.
                        case 6:
                            exiting = 1;
                            exitCode = argument;
                            syncVars(true);
                            break;
                        case 7:
                        case 8:
                        case 9:
                            // Types 7-9 store the argument straight into savedVars[extra].
                            savedVars[extra] = argument;
                            break;
                        default:
                            break;
                    }
                    handled |= 1 << keyBit;
                }
            }
            // onCommand sees the keys before the keys used by ops are removed. Afterwards those
            // keys are masked so that they do not also move the cursor.
            if (command != 255) {
                keys = onCommand(mode, scene, keys, command);
            }
            keys &= ~handled;
            // A scene change requested by an op starts a normal transition.
            if (nextScene >= 0) {
                changeScene(nextScene, true, false);
            }
            if (exiting != 0) {
                exitWith(mode, exitCode);
                return keys;
            }
            if (navMode != 0) {
                if ((keys & 1) != 0) {
                    // A 6-bit field holding 0x3F is -1, so that key moves the cursor back one
                    // item, and 0x01 moves it forward one. Deltas from several pressed keys add
                    // up.
                    cursor += moves << 14 >> 26;
                }
                if ((keys & 2) != 0) {
                    cursor += moves << 8 >> 26;
                }
                if ((keys & 4) != 0) {
                    cursor += moves << 26 >> 26;
                }
                if ((keys & 8) != 0) {
                    cursor += moves << 20 >> 26;
                }
                // With a vertical scroll bar, its index moves until the cursor's item y (from the
                // bar's table) lies between the bar's offset and the offset plus the visible
                // height.
                if (scrollParams[7] > 0) {
                    int itemY = dataBlock[scrollParams[9] + (cursor << 1)] & 0xff | (dataBlock[scrollParams[9] + (cursor << 1) + 1] & 0xff) << 8;
                    while (itemY < scrollParams[6] && scrollParams[5] > 0) {
                        scrollParams[5]--;
                        scrollParams[6] = dataBlock[scrollParams[9] + (scrollParams[5] << 1)] & 0xff | (dataBlock[scrollParams[9] + (scrollParams[5] << 1) + 1] & 0xff) << 8;
                    }
                    while (itemY > scrollParams[6] + scrollParams[8] && scrollParams[5] < scrollParams[7]) {
                        scrollParams[5]++;
                        scrollParams[6] = dataBlock[scrollParams[9] + (scrollParams[5] << 1)] & 0xff | (dataBlock[scrollParams[9] + (scrollParams[5] << 1) + 1] & 0xff) << 8;
                    }
                }
            }
        }
        // Without a vertical bar, up and down page the wrapped text by scrollStep lines, kept
        // between 0 and scrollMax.
        if (scrollParams[7] < 0) {
            if ((keys & 4) != 0 && (scrollPos -= scrollStep) < 0) {
                scrollPos = 0;
            }
            if ((keys & 8) != 0 && scrollPos + scrollStep < scrollMax) {
                scrollPos += scrollStep;
            }
        }
        // Bar 0 follows left and right. Bar 1 follows up and down only when the scene has no
        // cursor.
        moveScroll(keys, 1, 0);
        if (navMode == 0) {
            moveScroll(keys, 4, 5);
        }
        // vars[250] and vars[251] tell arrow elements whether there is more above and below; a
        // change asks for another redraw.
        if (scrollParams[7] > 0) {
            if (scrollParams[5] > 0) {
                if (vars[250] != 1) {
                    redrawCount++;
                }
                vars[250] = 1;
            } else {
                if (vars[250] != 0) {
                    redrawCount++;
                }
                vars[250] = 0;
            }
            if (scrollParams[5] < scrollParams[7]) {
                if (vars[251] != 1) {
                    redrawCount++;
                }
                vars[251] = 1;
            } else {
                if (vars[251] != 0) {
                    redrawCount++;
                }
                vars[251] = 0;
            }
        } else if (scrollStep != 0) {
            if (scrollPos > 0) {
                if (vars[250] != 1) {
                    redrawCount++;
                }
                vars[250] = 1;
            } else {
                if (vars[250] != 1) {
                    redrawCount++;
                }
                vars[250] = 0;
            }
            if (scrollPos + scrollStep < scrollMax) {
                if (vars[251] != 1) {
                    redrawCount++;
                }
                vars[251] = 1;
            } else {
                if (vars[251] != 1) {
                    redrawCount++;
                }
                vars[251] = 0;
            }
        }
        return keys;
    }

    /**
     * Moves scroll bar base by one with its decrease key (decreaseMask) or its increase key (twice
     * the mask), clamped to 0 and the highest index, then reloads its offset from the bar's
     * little-endian table. Mask 1 pairs left with right (2), and mask 4 pairs up with down (8).
     */
    private static void moveScroll(int keys, int decreaseMask, int base) {
        if (scrollParams[base + 2] > 0) {
            if ((keys & decreaseMask) != 0) {
                scrollParams[base]--;
                if (scrollParams[base] < 0) {
                    scrollParams[base] = 0;
                }
            }
            if ((keys & decreaseMask + decreaseMask) != 0) {
                scrollParams[base]++;
                if (scrollParams[base] > scrollParams[base + 2]) {
                    scrollParams[base] = scrollParams[base + 2];
                }
            }
            scrollParams[base + 1] = dataBlock[scrollParams[base + 4] + (scrollParams[base] << 1)] & 0xff | (dataBlock[scrollParams[base + 4] + (scrollParams[base] << 1) + 1] & 0xff) << 8;
        }
    }

    /**
     * Big-endian 32-bit read; writeInt is its inverse, and the settings record uses both.
     */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Reads the settings record as big-endian ints. Offsets: 0 language, 4 sound, 8 option, 12
     * difficulty, 16 slot, 20 challenge, 24 intro, 28-48 five flags, 52 levelStates, 124
     * levelPlays, 196 challengeStates, 276 badges, 388 user id, 392 password, 472 vibrate, 476
     * extra. Returns 0 when a record was read and 1 when none exists.
     */
    private static int loadSettings() {
        int result = 0;
        byte[] data;
        if ((data = ImageCache.readRecord("rms")) != null) {
            int offset = 0;
            language = readInt(data, offset);
            offset += 4;
            soundOn = readInt(data, offset);
            offset += 4;
            option = readInt(data, offset);
            offset += 4;
            difficulty = readInt(data, offset);
            offset += 4;
            selectedSlot = readInt(data, offset);
            offset += 4;
            savedChallenge = readInt(data, offset);
            offset += 4;
            introSeen = readInt(data, offset);
            offset += 4;
            // Flags are stored as ints. hintShown counts only a stored 1, while the others accept
            // any nonzero value.
            altMenu = readInt(data, offset) != 0;
            offset += 4;
            hintShown = readInt(data, offset) == 1;
            offset += 4;
            bonusOnePending = readInt(data, offset) != 0;
            offset += 4;
            bonusOneShown = readInt(data, offset) != 0;
            offset += 4;
            bonusTwoPending = readInt(data, offset) != 0;
            offset += 4;
            bonusTwoShown = readInt(data, offset) != 0;
            offset += 4;
            for (int level = 0; level < 18; level++) {
                GameState.levelStates[level] = readInt(data, offset);
                offset += 4;
            }
            int level = 0;
            while (level < 18) {
                GameState.levelPlays[level] = readInt(data, offset);
                level++;
                offset += 4;
            }
            int challenge = 0;
            while (challenge < 20) {
                GameState.challengeStates[challenge] = readInt(data, offset);
                challenge++;
                offset += 4;
            }
            for (int badge = 0; badge < 28; badge++) {
                if (readInt(data, offset) == 1) {
                    badgesUnlocked[badge] = true;
                } else {
                    badgesUnlocked[badge] = false;
                }
                offset += 4;
            }
            GameController.userId = readInt(data, offset);
            offset += 4;
            for (int index = 0; index < 20; index++) {
                // Password bytes are stored one per int.
                GameController.password[index] = (byte) readInt(data, offset);
                offset += 4;
            }
            // A stored value of 1 turns vibration on; a missing record turns it off.
            if ((vibrateOn = readInt(data, offset)) == 1) {
                SoundManager.setVibrationEnabled(true);
            }
            offset += 4;
            saveExtra = readInt(data, offset);
        } else {
            SoundManager.setVibrationEnabled(false);
            result = 1;
        }
        byte[] image;
        // A stored image record with a nonzero first int becomes avatar slot 0, tied to the user
        // id read above.
        if ((image = ImageCache.readRecord("facebook_image")) != null && readInt(image, 0) != 0) {
            avatarCount = 0;
            cachedAvatars[avatarCount] = GameController.parseResponse(image, image.length, avatarCount);
            avatarIds[avatarCount] = GameController.userId;
            avatarCount++;
        }
        return result;
    }

    /**
     * Writes the settings in the layout that loadSettings reads into a 1024-byte buffer and stores
     * it. Returns 1 when the write fails and 0 otherwise.
     */
    public static int saveSettings() {
        int result = 0;
        byte[] data = new byte[1024];
        int offset = 0;
        writeInt(data, offset, language);
        offset += 4;
        writeInt(data, offset, soundOn);
        offset += 4;
        writeInt(data, offset, option);
        offset += 4;
        writeInt(data, offset, difficulty);
        offset += 4;
        writeInt(data, offset, selectedSlot);
        offset += 4;
        writeInt(data, offset, savedChallenge);
        offset += 4;
        writeInt(data, offset, introSeen);
        offset += 4;
        writeInt(data, offset, altMenu ? 1 : 0);
        offset += 4;
        writeInt(data, offset, hintShown ? 1 : 0);
        offset += 4;
        writeInt(data, offset, bonusOnePending ? 1 : 0);
        offset += 4;
        writeInt(data, offset, bonusOneShown ? 1 : 0);
        offset += 4;
        writeInt(data, offset, bonusTwoPending ? 1 : 0);
        offset += 4;
        writeInt(data, offset, bonusTwoShown ? 1 : 0);
        offset += 4;
        for (int level = 0; level < 18; level++) {
            writeInt(data, offset, GameState.levelStates[level]);
            offset += 4;
        }
        int level = 0;
        while (level < 18) {
            writeInt(data, offset, GameState.levelPlays[level]);
            level++;
            offset += 4;
        }
        int challenge = 0;
        while (challenge < 20) {
            writeInt(data, offset, GameState.challengeStates[challenge]);
            challenge++;
            offset += 4;
        }
        for (int badge = 0; badge < 28; badge++) {
            if (badgesUnlocked[badge]) {
                writeInt(data, offset, 1);
            } else {
                writeInt(data, offset, 0);
            }
            offset += 4;
        }
        writeInt(data, offset, GameController.userId);
        offset += 4;
        if (GameController.password != null) {
            for (int index = 0; index < 20; index++) {
                writeInt(data, offset, GameController.password[index]);
                offset += 4;
            }
        }
        writeInt(data, offset, vibrateOn);
        offset += 4;
        writeInt(data, offset, saveExtra);
        if (!ImageCache.writeRecord("rms", data, 1024)) {
            result = 1;
        }
        return result;
    }

    /**
     * Draws the title band once into titleImage: the strip of the menu background starting at y
     * 191, with text 29 centred over it in font 2. It draws through the static graphics field, so
     * graphics points at the offscreen image until the next paint. cachedFont is reset before and
     * after, so both this text and the next on-screen text reapply their palette.
     */
    private static void renderTitle() {
        if (titleHeight == 0) {
            cachedFont = -1;
            (graphics = titleGraphics).setClip(0, 0, 240, 48);
            menuBackground.drawFrame(graphics, 0, -191, 0, 0, 20);
            titleText = getText(29, 0);
            drawText(120, 0, 2, titleText, textOffset, textLength, 0, 17);
            cachedFont = -1;
            // titleHeight becomes nonzero from the third font entry's bytes 1 and 4, which marks
            // the image as drawn.
            titleHeight = (dataBlock[dataEnd + 12 + 1] & 0xff) + dataBlock[dataEnd + 12 + 4];
        }
    }

    /**
     * Loading screen: the background, the cached title band at y 191 once drawn, and a bar whose
     * fill frame slides in from the left as progress nears total. Example: total 10, progress 4
     * and a 188-pixel fill put the fill at x 120 - 188 * 6 / 10 = 8, and the clip from x 26 shows
     * only its right part.
     */
    public static void drawLoading(Graphics target, int progress, int total) {
        titleImage.getHeight();
        target.setClip(0, 0, 240, 320);
        menuBackground.drawFrame(target, 0, 0, 0, 0, 20);
        if (titleHeight > 0) {
            target.drawImage(titleImage, 0, 191, 20);
        }
        loadingSprite.drawFrame(target, 120, 175, 0, 0, 20);
        if (progress > 0) {
            if (progress > total) {
                progress = total;
            }
            target.setClip(26, 0, loadingSprite.frameWidth(1), 320);
            loadingSprite.drawFrame(target, 120 - loadingSprite.frameWidth(1) * (total - progress) / total, 175, 1, 0, 20);
        }
    }

    /**
     * Sets the sound flag and mirrors it into savedVars[1] for the option scenes.
     */
    public static void setSound(boolean on) {
        if (on) {
            soundOn = 1;
        } else {
            soundOn = 0;
        }
        savedVars[1] = soundOn;
    }

    /**
     * Handles an action block's command byte for the given mode and scene, with the pressed keys,
     * and returns the keys; command 67 clears them when it consumes a digit. The commands cover
     * menu choices (difficulty, option, sound, language), grid navigation, list and popup
     * handling, tab switching and the digit code editor. Some commands call this method again with
     * another command.
     */
    private static int onCommand(int currentMode, int currentScene, int keys, int command) {
        switch (currentMode) {
            case 1:
                switch (command) {
                    case 1:
                    case 2:
                    case 3:
                        {
                            int label;
                            // Commands 1-3 pick difficulty 0-2 and show text 206-208. vars[0] is
                            // written only on change, so each change asks for one extra redraw.
                            if (command == 1) {
                                label = 206;
                                difficulty = 0;
                            } else if (command == 2) {
                                label = 207;
                                difficulty = 1;
                            } else {
                                label = 208;
                                difficulty = 2;
                            }
                            if (vars[0] != label) {
                                vars[0] = label;
                                redrawCount++;
                            }
                            break;
                        }
                    case 4:
                    case 5:
                    case 6:
                        if (command == 4) {
                            option = 0;
                        } else if (command == 5) {
                            option = 1;
                        } else {
                            option = 2;
                        }
                        if (vars[0] != option) {
                            vars[0] = option;
                            redrawCount++;
                        }
                        // After an option is chosen, fire goes on with command 7 and back with
                        // command 12.
                        if ((keys & 0x40) != 0) {
                            onCommand(currentMode, currentScene, keys, 7);
                            break;
                        }
                        if ((keys & 0x20) != 0) {
                            onCommand(currentMode, currentScene, keys, 12);
                        }
                        break;
                    case 8:
                        // Challenge grid navigation over 4 columns and 5 rows, wrapping at the
                        // edges. Example: challenge 3 moving right becomes column 0 of row 0,
                        // which is challenge 0.
                        if ((keys & 0xf) != 0) {
                            int column = challengeIndex % 4;
                            int row = challengeIndex / 4;
                            if ((keys & 4) != 0) {
                                row = (row + 5 - 1) % 5;
                            } else if ((keys & 8) != 0) {
                                row = (row + 1) % 5;
                            } else if ((keys & 1) != 0) {
                                column = (column + 4 - 1) % 4;
                            } else if ((keys & 2) != 0) {
                                column = (column + 1) % 4;
                            }
                            challengeIndex = column + (row << 2);
                        }
                        break;
                    case 9:
                        if ((keys & 0xf) != 0) {
                            // Level grid navigation: navTable holds four neighbours per slot in
                            // left, right, up, down order, starting at selectedSlot * 4. Example:
                            // slot 1 with down reads navTable[4 + 3]. Slots 16 and 17 can be
                            // reached only when allUnlocked is set.
                            int slot = selectedSlot << 2;
                            if ((keys & 4) != 0) {
                                slot += 2;
                            } else if ((keys & 8) != 0) {
                                slot += 3;
                            } else if ((keys & 1) == 0 && (keys & 2) != 0) {
                                slot++;
                            }
                            // Left adds 0, and right counts only when left is not also pressed.
                            if (navTable[slot] != 16 && navTable[slot] != 17 || GameState.allUnlocked) {
                                selectedSlot = navTable[slot];
                            }
                            updateLevelInfo();
                        }
                        break;
                    case 10:
                        if ((keys & 0x20) != 0) {
                            if (playMode == 4) {
                                changeScene(20, true, false);
                            } else {
                                changeScene(18, true, false);
                            }
                        }
                        break;
                    case 11:
                        if ((keys & 0x20) != 0) {
                            switch (savedVars[20]) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    changeScene(23, true, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 12:
                        if ((keys & 0x20) != 0) {
                            if (savedVars[21] == 2) {
                                changeScene(11, true, false);
                            } else {
                                changeScene(6, true, false);
                            }
                        }
                        break;
                    case 13:
                        {
                            // Fire or 0x10 resets all progress, saves and returns to scene 11;
                            // back returns without resetting.
                            if ((keys & 0x40) == 0 && (keys & 0x10) == 0) {
                                if ((keys & 0x20) != 0) {
                                    changeScene(11, true, false);
                                }
                                break;
                            }
                            GameState.resetProgress();
                            saveSettings();
                            changeScene(11, true, false);
                            break;
                        }
                    case 14:
                        if ((keys & 0x40) != 0) {
                            // The first confirm shows the intro scene 34 and records that it was
                            // seen.
                            if (introSeen == 0) {
                                changeScene(34, false, false);
                                introSeen = 1;
                                saveSettings();
                            } else {
                                changeScene(17, false, false);
                            }
                        }
                        break;
                    case 15:
                        if ((keys & 0x40) == 0 && (keys & 0x10) == 0) {
                            break;
                        }
                        // Starts the tutorial game on slot 0 with fixed settings: play mode 0,
                        // subMode 0, difficulty 1, side 0.
                        tutorialMode = true;
                        faceFrame = 26;
                        selectedSlot = 0;
                        playMode = 0;
                        subMode = 0;
                        difficulty = 1;
                        side = 0;
                        applyGameSettings();
                        GameCanvas.setSubState(5);
                        break;
                    case 16:
                        if ((keys & 0x40) != 0) {
                            switch (savedVars[21]) {
                                case 2:
                                    changeScene(11, true, true);
                                    break;
                                default:
                                    changeScene(17, true, true);
                                    break;
                            }
                        }
                        break;
                    case 30:
                        if ((keys & 3) != 0) {
                            vars[0] ^= 1;
                            // Left or right toggles sound. vars[0] shows the inverted value, and
                            // turning sound on restarts track 0.
                            if ((soundOn = vars[0] ^ 1) != 0) {
                                SoundManager.setSoundEnabled(true);
                                musicEnabled = true;
                                SoundManager.playTrack(0, 2);
                            } else {
                                SoundManager.setSoundEnabled(false);
                                musicEnabled = false;
                            }
                        }
                        break;
                    case 34:
                        if ((keys & 2) != 0) {
                            // Language cycles over 0-4: right adds 1 and left adds 4, modulo 5, so
                            // 4 going right gives 0.
                            vars[2] = (vars[2] + 1) % 5;
                        } else if ((keys & 1) != 0) {
                            vars[2] = (vars[2] + 4) % 5;
                        }
                        language = vars[2];
                        vars[3] = 10 + vars[2];
                        break;
                    case 50:
                        // Moving the list cursor refreshes the list from the stored rows and
                        // resets the item cursor.
                        if (listCursor > 0) {
                            listCursor--;
                            switch (scene) {
                                case 25:
                                    loadEntries(false);
                                    break;
                                case 26:
                                    loadFriends(false);
                                    break;
                                default:
                                    break;
                            }
                            cursor = 0;
                            redrawCount = 1;
                        }
                        break;
                    case 51:
                        if (listCursor < listSize - 1) {
                            listCursor++;
                            switch (scene) {
                                case 25:
                                    loadEntries(false);
                                    break;
                                case 26:
                                    loadFriends(false);
                                    break;
                                default:
                                    break;
                            }
                            cursor = 0;
                            redrawCount = 1;
                        }
                        break;
                    case 52:
                        if ((keys & 0x40) != 0) {
                            // Fire when signed in with a nonzero password status goes to scene 32
                            // with controller mode 2; otherwise a valid password resets the
                            // controller and goes to scene 38.
                            if (GameController.userId > 0 && GameController.passwordStatus != 0) {
                                changeScene(32, true, true);
                                GameController.setMode(2);
                            } else if (GameController.passwordValid) {
                                GameController.setMode(0);
                                changeScene(38, true, true);
                            }
                        }
                        break;
                    case 53:
                        changeScene(32, true, false);
                        GameController.setMode(7);
                        break;
                    case 55:
                        if ((keys & 0x40) != 0) {
                            GameController.setMode(6);
                        }
                        break;
                    case 56:
                    case 57:
                    case 58:
                        {
                            // With fire, the difficulty is set and a game against the selected
                            // friend starts through controller mode 9.
                            if ((keys & 0x40) != 0) {
                                int label;
                                if (command == 56) {
                                    label = 206;
                                    difficulty = 0;
                                } else if (command == 57) {
                                    label = 207;
                                    difficulty = 1;
                                } else {
                                    label = 208;
                                    difficulty = 2;
                                }
                                if (vars[0] != label) {
                                    vars[0] = label;
                                    redrawCount++;
                                }
                                GameController.opponentId = friendUserIds[listCursor];
                                GameController.setMode(9);
                                break;
                            }
                            int label;
                            if (command == 56) {
                                label = 206;
                                difficulty = 0;
                            } else if (command == 57) {
                                label = 207;
                                difficulty = 1;
                            } else {
                                label = 208;
                                difficulty = 2;
                            }
                            if (vars[0] != label) {
                                vars[0] = label;
                                redrawCount++;
                            }
                            break;
                        }
                    case 59:
                        if (GameController.userId > 0 && GameController.passwordStatus != 0) {
                            changeScene(32, true, true);
                            GameController.setMode(3);
                            break;
                        }
                        if (GameController.passwordValid) {
                            GameController.setMode(0);
                            changeScene(38, true, true);
                        }
                        break;
                    case 60:
                        if ((keys & 0x40) != 0) {
                            changeScene(32, true, true);
                            GameController.setMode(18);
                        }
                        break;
                    case 62:
                        if (inSubMenu) {
                            handlePopup(currentMode, keys);
                            break;
                        }
                        // In list scenes, up and down move the list cursor, fire opens the popup
                        // (type 2 or 4 when the list has rows, 1 or 3 when it is empty), and other
                        // keys switch tabs.
                        if ((keys & 0xc) != 0) {
                            moveListCursor(keys);
                            break;
                        }
                        if ((keys & 0x40) != 0) {
                            if (listTotal > 0) {
                                openPopup(2);
                                break;
                            }
                            openPopup(1);
                            break;
                        }
                        navigateTabs(currentMode, currentScene, keys);
                        break;
                    case 63:
                        if (inSubMenu) {
                            handlePopup(currentMode, keys);
                            break;
                        }
                        if ((keys & 0xc) != 0) {
                            moveListCursor(keys);
                            break;
                        }
                        if ((keys & 0x40) != 0) {
                            if (listTotal > 0) {
                                openPopup(4);
                                break;
                            }
                            openPopup(3);
                            break;
                        }
                        navigateTabs(currentMode, currentScene, keys);
                        break;
                    case 64:
                        if ((keys & 0x40) != 0) {
                            if (currentScene == 28) {
                                changeScene(27, true, true);
                                break;
                            }
                            changeScene(28, true, true);
                            break;
                        }
                        navigateTabs(currentMode, currentScene, keys);
                        break;
                    case 65:
                        {
                            int pages;
                            // Badge grid scrolling wraps over listTotal - listVisible + 1
                            // positions, at least 1.
                            if ((pages = listTotal - listVisible + 1) < 1) {
                                pages = 1;
                            }
                            if ((keys & 4) != 0) {
                                listScroll = (listScroll + pages - 1) % pages;
                            } else if ((keys & 8) != 0) {
                                listScroll = (listScroll + 1) % pages;
                            }
                            navigateTabs(currentMode, currentScene, keys);
                            break;
                        }
                    case 66:
                        if ((keys & 0x40) != 0) {
                            changeScene(31, false, false);
                        }
                        navigateTabs(currentMode, currentScene, keys);
                        break;
                    case 67:
                        // Keypad digits arrive through lastKey as '0'-'9' (48-57) and are
                        // consumed here.
                        if (GameCanvas.lastKey >= 48 && GameCanvas.lastKey <= 57) {
                            codeDigits[codeCursor] = GameCanvas.lastKey - 48;
                            codeCursor++;
                            GameCanvas.lastKey = 0;
                            keys = 0;
                            redrawCount++;
                        } else if ((keys & 0x40) != 0) {
                            onCommand(currentMode, currentScene, keys, 53);
                        } else if ((keys & 0x20) != 0) {
                            changeScene(30, true, false);
                        } else if ((keys & 1) != 0) {
                            codeCursor--;
                        } else if ((keys & 2) != 0) {
                            codeCursor++;
                        }
                        // codeCursor stays within 0-8 whichever key moved it.
                        if (codeCursor >= 9) {
                            codeCursor = 8;
                        }
                        if (codeCursor < 0) {
                            codeCursor = 0;
                        }
                        break;
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 80:
                        // On-screen digit buttons: command 71 is digit 1 and 80 is 10, which is
                        // stored as 0. The code scene is then entered again through a transition,
                        // without reset, so it redraws with the new digit.
                        if (codeCursor < 9) {
                            vars[codeCursor] = codeDigits[codeCursor] = command - 71 + 1;
                            if (codeDigits[codeCursor] == 10) {
                                codeDigits[codeCursor] = 0;
                                vars[codeCursor] = 0;
                            }
                            codeCursor++;
                        }
                        changeScene(31, false, false);
                        break;
                    // Backspace clears the previous digit; its vars slot gets 10 while codeDigits
                    // gets 0.
                    case 81:
                        if (codeCursor > 0) {
                            codeCursor--;
                            codeDigits[codeCursor] = 0;
                            vars[codeCursor] = 10;
                        }
                        changeScene(31, false, false);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (command) {
                    case 30:
                        if ((keys & 3) != 0) {
                            vars[0] ^= 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (command) {
                    case 2:
                        // Advances to the next level and chooses scene 31 after level 61, 30 after
                        // the listed levels, and 29 otherwise.
                        if ((keys & 0x40) != 0) {
                            GameState.loadLevel(GameState.currentLevel + 1);
                            if (GameState.currentLevel == 61) {
                                changeScene(31, true, true);
                            } else {
                                switch (GameState.currentLevel) {
                                    case 47:
                                    case 49:
                                    case 51:
                                    case 54:
                                    case 56:
                                    case 58:
                                    case 60:
                                        changeScene(30, true, true);
                                        break;
                                    default:
                                        changeScene(29, true, true);
                                        break;
                                }
                            }
                        }
                        break;
                    case 30:
                        if ((keys & 3) != 0) {
                            vars[0] ^= 1;
                            if ((soundOn = vars[0] ^ 1) != 0) {
                                SoundManager.setSoundEnabled(true);
                                musicEnabled = true;
                                new Thread(new SoundTestTask()).start();
                            } else {
                                SoundManager.setSoundEnabled(false);
                                musicEnabled = false;
                            }
                        }
                        break;
                    case 34:
                        // The mode 3 language selector also advances on fire (0x40).
                        if ((keys & 0x42) != 0) {
                            vars[2] = (vars[2] + 1) % 5;
                        } else if ((keys & 1) != 0) {
                            vars[2] = (vars[2] + 4) % 5;
                        }
                        language = vars[2];
                        vars[3] = 10 + vars[2];
                        break;
                    case 35:
                        if (GameState.currentLevel == 39) {
                            if ((keys & 0x40) != 0) {
                                GameCanvas.setSubState(3);
                            }
                            break;
                        }
                        if ((keys & 0x20) != 0) {
                            changeScene(1, true, true);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return keys;
    }

    /**
     * Saves action for enterScene and starts a transition to the mode's exit scene (37, 2 or 0),
     * where the action runs on entry.
     */
    private static void exitWith(int currentMode, int action) {
        exitAction = action;
        switch (currentMode) {
            case 1:
                changeScene(37, true, false);
                return;
            case 2:
                changeScene(2, true, false);
                return;
            case 3:
                changeScene(0, true, false);
                break;
            default:
                break;
        }
    }

    /**
     * Scene-specific tap handling for mode 1, run after the generic hit areas: grid cells on
     * scenes 18 and 20, list or popup rows on 25 and 26, arrows above and below the list, and the
     * tab band. Each handled tap is remembered in lastTouch.
     */
    private static void handleTouch(int currentMode, int currentScene) {
        if (touchX > -1 && touchY > -1) {
            lastTouch[0] = touchX;
            lastTouch[1] = touchY;
            switch (currentMode) {
                case 1:
                    arrows: {
                        switch (currentScene) {
                            case 18:
                                {
                                    int spacing = rowSpacing;
                                    int top = levelGridTop;
                                    // Level grid hit: column (x - 15) / 30 and row (y - 126) / 24,
                                    // then the slot at that cell. Example: a tap at (80, 150)
                                    // gives column 2, row 1; cells that no slot occupies do
                                    // nothing.
                                    if (touchX >= 15 && touchX < 225 && touchY >= top && touchY < top + spacing * 7) {
                                        int column = (touchX - 15) / 30;
                                        int row = (touchY - top) / spacing;
                                        int found = -1;
                                        for (int level = 0; level < 18; level++) {
                                            if (levelGrid[level << 1] == column && levelGrid[(level << 1) + 1] == row) {
                                                found = level;
                                                break;
                                            }
                                        }
                                        if (found >= 0 && (GameState.allUnlocked || found < 16)) {
                                            selectedSlot = found;
                                            updateLevelInfo();
                                            return;
                                        }
                                    }
                                    return;
                                }
                            case 20:
                                {
                                    int top = challengeGridTop;
                                    int spacing = challengeRowHeight;
                                    if (touchX >= 24 && touchX < 216 && touchY >= top && touchY < top + spacing * 5) {
                                        int column = (touchX - 24) / 48;
                                        int challenge;
                                        // Challenge hit: index row * 4 + column. The tap also
                                        // becomes the saved challenge.
                                        if ((challenge = ((touchY - top) / spacing << 2) + column) >= 0) {
                                            savedChallenge = challenge;
                                            challengeIndex = challenge;
                                            updateChallengeInfo();
                                            return;
                                        }
                                    }
                                    return;
                                }
                            case 25:
                            case 26:
                                {
                                    int hit = 0;
                                    if (inSubMenu) {
                                        for (int item = 0; item < subCount; item++) {
                                            if (touchX >= popupRects[item << 2] && touchY >= popupRects[(item << 2) + 1]
                                                    && touchX <= popupRects[item << 2] + popupRects[(item << 2) + 2]
                                                    && touchY <= popupRects[(item << 2) + 1] + popupRects[(item << 2) + 3]) {
                                                subSelected = item;
                                                handleKey(64);
                                                redrawCount = 2;
                                                hit = 1;
                                                break;
                                            }
                                        }
                                    } else {
                                        // List rows: the tapped row sets listCursor to scroll +
                                        // row and confirms with fire, as if the row had been
                                        // chosen with keys.
                                        for (int row = 0; row < 4; row++) {
                                            if (touchX >= listRects[row << 2] && touchY >= listRects[(row << 2) + 1]
                                                    && touchX <= listRects[row << 2] + listRects[(row << 2) + 2]
                                                    && touchY <= listRects[(row << 2) + 1] + listRects[(row << 2) + 3]) {
                                                listVisible = row;
                                                listCursor = listScroll + listVisible;
                                                moveListCursor(0);
                                                handleKey(64);
                                                redrawCount = 2;
                                                hit = 1;
                                                break;
                                            }
                                        }
                                    }
                                    if (hit == 0) {
                                        break;
                                    }
                                    return;
                                }
                            case 27:
                            case 30:
                                break arrows;
                            case 29:
                                break;
                            default:
                                return;
                        }
                        // Arrow hits in the middle strip x 100-140: above the first row scrolls
                        // up, and below the fourth row scrolls down.
                        if (touchX > 100 && touchX < 140) {
                            if (touchY > footerBand[0] + footerBand[1] && touchY < listRects[1]) {
                                handleKey(4);
                                redrawCount = 2;
                                return;
                            }
                            if (touchY > listRects[13] + listRects[15]) {
                                handleKey(8);
                                redrawCount = 2;
                                return;
                            }
                        }
                    }
                    // Tab band: the left half goes to the previous tab and the right half to the
                    // next, with 10 pixels of slack above the band.
                    if (touchY >= footerBand[0] - 10 && touchY <= footerBand[0] + footerBand[1]) {
                        if (touchX < 120) {
                            navigateTabs(mode, scene, 1);
                            return;
                        }
                        navigateTabs(mode, scene, 2);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Starts a game from an invitation with play mode 5. The side comes from gameValues[11] only
     * when a shot has been made or a reset is pending; otherwise the current side and difficulty
     * stay.
     */
    public static void startInvitedGame() {
        playMode = 5;
        subMode = 0;
        if (!GameController.noShotYet || GameState.resetPending) {
            switch (GameController.gameValues[11]) {
                case 0:
                    difficulty = 1;
                    side = 1;
                    break;
                case 1:
                    difficulty = 0;
                    side = 0;
                    break;
                case 2:
                    difficulty = 2;
                    side = 2;
                    break;
                default:
                    break;
            }
        }
        applyGameSettings();
        GameCanvas.setSubState(5);
    }

    /**
     * Returns the list cursor and scroll to the top, closes the popup and sets the total row
     * count. listVisible stays 1 until the next paint measures how many rows fit.
     */
    private static void resetList(int total) {
        listCursor = 0;
        listVisible = 1;
        listTotal = total;
        listScroll = 0;
        listBusy = false;
        inSubMenu = false;
    }

    /**
     * Moves between the online tab scenes. Right (2): 25 runs command 59, 26 goes to 27, 27 and 28
     * go to 29, 29 to 30, and 30 runs command 52 when signed in. Left (1) goes the opposite way.
     * Back (0x20) returns to scene 6.
     */
    private static void navigateTabs(int currentMode, int currentScene, int keys) {
        if ((keys & 2) != 0) {
            switch (currentScene) {
                case 25:
                    {
                        onCommand(currentMode, currentScene, 64, 59);
                        return;
                    }
                case 26:
                    changeScene(27, true, false);
                    return;
                case 27:
                case 28:
                    changeScene(29, true, false);
                    return;
                case 29:
                    changeScene(30, true, false);
                    return;
                case 30:
                    if (GameController.userId > 0) {
                        onCommand(currentMode, currentScene, 64, 52);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if ((keys & 1) != 0) {
            switch (currentScene) {
                case 25:
                    changeScene(30, true, false);
                    return;
                case 26:
                    {
                        onCommand(currentMode, currentScene, 64, 52);
                        return;
                    }
                case 27:
                case 28:
                    {
                        onCommand(currentMode, currentScene, 64, 59);
                        return;
                    }
                case 29:
                    changeScene(27, true, false);
                    return;
                case 30:
                    if (GameController.userId > 0) {
                        changeScene(29, true, false);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if ((keys & 0x20) != 0) {
            changeScene(6, true, false);
        }
    }

    /**
     * Moves the list cursor with wrap-around and scrolls so that it stays visible. Returns false
     * when neither up nor down is pressed or the list is empty. Example: 5 rows with 3 visible and
     * the cursor at 4, down wraps to 0 and the scroll becomes 0.
     */
    private static boolean moveListCursor(int keys) {
        if ((keys & 0xc) != 0 && listTotal != 0) {
            if ((keys & 4) != 0) {
                listCursor = (listCursor + listTotal - 1) % listTotal;
            } else if ((keys & 8) != 0) {
                listCursor = (listCursor + 1) % listTotal;
            }
            if (listCursor < listScroll) {
                listScroll = listCursor;
            }
            if (listCursor >= listScroll + listVisible) {
                listScroll = listCursor - listVisible + 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Popup keys: fire runs the selected row's action (1 exits with action 2, 2 goes to scene 42,
     * 3 and 4 exit with actions 9 and 10, 5 goes to scene 16), back closes the popup, and up and
     * down wrap the selection.
     */
    private static void handlePopup(int currentMode, int keys) {
        if ((keys & 0x40) != 0) {
            switch (subMenuItems[subSelected * 3 + 2]) {
                case 1:
                    exitWith(currentMode, 2);
                    return;
                case 2:
                    inSubMenu = false;
                    changeScene(42, true, false);
                    return;
                case 3:
                    inSubMenu = false;
                    exitWith(currentMode, 9);
                    return;
                case 4:
                    inSubMenu = false;
                    exitWith(currentMode, 10);
                    return;
                case 5:
                    changeScene(16, true, false);
                    break;
                default:
                    break;
            }
            return;
        }
        if ((keys & 0x20) != 0) {
            inSubMenu = false;
            return;
        }
        if ((keys & 4) != 0) {
            subSelected = (subSelected + subCount - 1) % subCount;
            return;
        }
        if ((keys & 8) != 0) {
            subSelected = (subSelected + 1) % subCount;
        }
    }

    /**
     * Draws a badge frame and, when its count is nonzero, the count digit with an optional '+' 10
     * pixels above it. Indexes outside 0-27 draw frame 9 with no count. Example: an entry of
     * 0x8304 gives frame 4 and the text '3+'.
     */
    private static void drawBadge(int badge, int x, int y) {
        int frame;
        int count;
        int plus;
        if (badge >= 0 && badge < 28) {
            frame = badgeInfo[badge] & 0xf;
            count = badgeInfo[badge] >> 8 & 0xf;
            if ((badgeInfo[badge] >> 15 & 1) != 0) {
                plus = 1;
            } else {
                plus = 0;
            }
        } else {
            frame = 9;
            count = 0;
            plus = 0;
        }
        badgeSprite.drawFrame(graphics, x, y, frame, 0, 20);
        if (count > 0) {
            clearGlyphs();
            appendChar(count + 48);
            if (plus != 0) {
                appendChar(43);
            }
            currentText = getText(32768, 0);
            drawText(x, y - 10, 2, currentText, 0, 1 + plus, 0, 1);
        }
    }

    // Each popup entry is three ints: text id, text index and action.
    private static void openPopup(int type) {
        // Builds the popup rows. Type 2 adds two rows (actions 1 and 2), and type 4 adds one row
        // (action 5) whose text depends on the friend's side. Every type then adds a last row with
        // text 68 + 30 and action 3 for types 1-2 or 4 for types 3-4, so type 2 gives 3 rows and
        // type 1 gives 1.
        inSubMenu = true;
        subSelected = 0;
        int count = 0;
        switch (type) {
            case 2:
                subMenuItems[0] = 68;
                subMenuItems[1] = 17;
                subMenuItems[2] = 1;
                subMenuItems[3] = 68;
                subMenuItems[4] = 16;
                subMenuItems[5] = 2;
                count += 2;
                break;
            case 4:
                subMenuItems[0] = 68;
                if (friendSides[listCursor] == -1) {
                    subMenuItems[1] = 19;
                } else {
                    subMenuItems[1] = 20;
                }
                subMenuItems[2] = 5;
                count++;
                break;
            default:
                break;
        }
        subMenuItems[count * 3] = 68;
        subMenuItems[count * 3 + 1] = 30;
        switch (type) {
            case 1:
            case 2:
                subMenuItems[count * 3 + 2] = 3;
                break;
            case 3:
            case 4:
                subMenuItems[count * 3 + 2] = 4;
                break;
            default:
                break;
        }
        count++;
        subCount = count;
    }

    /**
     * Copies the menu choices into GameState before a game starts and derives the side and colour.
     * For play modes 1, 3 and 5 the difficulty fixes the side (0 to 1, 1 to 0, 2 to 2), mode 4
     * uses side 3, and other modes keep the side chosen earlier. The AI profile is copied only for
     * play mode 0 with subMode 0, and each call sets a 13 by 13 board.
     */
    public static void applyGameSettings() {
        GameState.option = option;
        GameState.partyTypeCode = playMode;
        GameState.subMode = subMode;
        GameState.difficulty = difficulty;
        GameState.challengeSet = challengeSet;
        switch (playMode) {
            case 1:
            case 3:
            case 5:
                switch (difficulty) {
                    case 0:
                        side = 1;
                        break;
                    case 1:
                        side = 0;
                        break;
                    case 2:
                        side = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                side = 3;
                break;
            default:
                break;
        }
        GameState.side = side;
        if (playMode == 0 && subMode == 0) {
            for (int index = 0; index < 9; index++) {
                GameState.aiProfile[index] = aiProfiles[aiLevel][index];
            }
        }
        switch (side) {
            case 0:
                GameState.colorIndex = 0;
                break;
            case 1:
                GameState.colorIndex = 2;
                break;
            case 2:
                GameState.colorIndex = 1;
                break;
            case 3:
                GameState.colorIndex = 3;
                break;
            case 4:
                GameState.colorIndex = 4;
                break;
            default:
                break;
        }
        GameState.boardWidth = 13;
        GameState.boardHeight = 13;
    }

    /**
     * Fills vars for the selected level's info panel, copies the level's config into the menu
     * settings, and updates unlock state for all levels. vars[1] is state - 2 (or 5 below state
     * 2), vars[2] the theme, vars[3] the difficulty or 3 for challenge levels, vars[4] 19 plus the
     * average rank, and vars[5] 0 for a locked level.
     */
    private static void updateLevelInfo() {
        vars[0] = 0;
        vars[1] = GameState.levelStates[selectedSlot] - 2;
        if (vars[1] < 0) {
            vars[1] = 5;
        }
        vars[2] = GameState.levelConfigs[selectedSlot][0];
        if (GameState.levelConfigs[selectedSlot][1] == 0) {
            vars[3] = GameState.levelConfigs[selectedSlot][2];
        } else {
            vars[3] = 3;
        }
        int average;
        // Average of state - 2 over levels in states 2-6, rounded half up using thousandths.
        // Example: a total of 1 over 2 levels gives 0, and 1000 / 2 % 1000 = 500 rounds it to 1.
        // It is -1 while levels 0-2 are all in state 1.
        if (GameState.levelStates[0] == 1 && GameState.levelStates[1] == 1 && GameState.levelStates[2] == 1) {
            average = -1;
        } else {
            int finished = 0;
            int total = 0;
            for (int level = 0; level < 18; level++) {
                if (GameState.levelStates[level] >= 2 && GameState.levelStates[level] <= 6) {
                    total += GameState.levelStates[level] - 2;
                    finished++;
                }
            }
            average = total / finished;
            if (total * 1000 / finished % 1000 >= 500) {
                average++;
            }
        }
        vars[4] = average + 19;
        if (average == -1) {
            vars[7] = 0;
            vars[6] = 31;
        } else {
            vars[7] = 1;
            vars[6] = 238;
        }
        subMode = GameState.levelConfigs[selectedSlot][1];
        difficulty = GameState.levelConfigs[selectedSlot][2];
        side = GameState.levelConfigs[selectedSlot][3];
        theme = GameState.levelConfigs[selectedSlot][0];
        aiLevel = GameState.levelConfigs[selectedSlot][6];
        pendingFace = GameState.levelConfigs[selectedSlot][0] << 1;
        vars[5] = 1;
        // Bit 0 of the face value marks a locked level.
        if (GameState.levelStates[selectedSlot] == 0) {
            pendingFace |= 1;
            vars[5] = 0;
        }
        // allUnlocked holds when none of levels 0-15 is in state 0, 1, 5 or 6.
        GameState.allUnlocked = true;
        for (int level = 0; level < 16; level++) {
            if (GameState.levelStates[level] == 0 || GameState.levelStates[level] == 1 || GameState.levelStates[level] == 6 || GameState.levelStates[level] == 5) {
                GameState.allUnlocked = false;
                break;
            }
        }
        // Unlocks the next group (to state 1) once every level up to a group's end is past state 1
        // and the next level is still 0: after level 2 come 3-5, after 5 come 6-9, after 9 come
        // 10-12, after 12 come 13-14, after 14 comes 15, and after 15 come 16-17.
        int blocked = 0;
        for (int level = 0; level < 16; level++) {
            if (GameState.levelStates[level] == 0 || GameState.levelStates[level] == 1) {
                blocked = 1;
            }
            if (blocked == 0 && GameState.levelStates[level + 1] == 0) {
                switch (level) {
                    case 2:
                        GameState.levelStates[3] = 1;
                        GameState.levelStates[4] = 1;
                        GameState.levelStates[5] = 1;
                        break;
                    case 5:
                        GameState.levelStates[6] = 1;
                        GameState.levelStates[7] = 1;
                        GameState.levelStates[8] = 1;
                        GameState.levelStates[9] = 1;
                        break;
                    case 9:
                        GameState.levelStates[10] = 1;
                        GameState.levelStates[11] = 1;
                        GameState.levelStates[12] = 1;
                        break;
                    case 12:
                        GameState.levelStates[13] = 1;
                        GameState.levelStates[14] = 1;
                        break;
                    case 14:
                        GameState.levelStates[15] = 1;
                        break;
                    case 15:
                        GameState.levelStates[16] = 1;
                        GameState.levelStates[17] = 1;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Unlocks challenge n + 4 when level n (0-15) is in state 2 or 3, then sets the challenge play
     * defaults and sets vars[5] to 0 when the saved challenge is locked.
     */
    private static void updateChallengeInfo() {
        for (int index = 0; index < 16; index++) {
            if (GameState.challengeStates[index + 4] == 0 && (GameState.levelStates[index] == 2 || GameState.levelStates[index] == 3)) {
                GameState.challengeStates[index + 4] = 1;
            }
        }
        challengeSet = savedChallenge;
        subMode = 1;
        difficulty = 1;
        pendingFace = 26;
        vars[5] = 1;
        if (GameState.challengeStates[savedChallenge] == 0) {
            vars[5] = 0;
        }
    }

    /**
     * Rebuilds the badge flags from the controller's data: for each event present, the value read
     * for it is mapped through slotIndexMap to the badge it lights.
     */
    public static void refreshBadges() {
        for (int badge = 0; badge < 28; badge++) {
            badgesUnlocked[badge] = false;
        }
        for (int event = 0; event < 53; event++) {
            if (GameController.hasField(event)) {
                int badge = slotIndexMap[GameController.readInt(0, event)];
                badgesUnlocked[badge] = true;
            }
        }
    }

    /**
     * With reload, copies up to 40 controller rows into the entry arrays (id, a flag set when
     * column 2 is 0, name, side, online state, user id) and collects the ids of entries that are
     * friends, plus the signed-in user. In every case it then updates the list flag and resets the
     * list to entryCount.
     */
    public static void loadEntries(boolean reload) {
        redrawCount = 2;
        if (reload) {
            friendIdCursor = 0;
            friendIdCount = 0;
            listSize = entryCount = GameController.rowCount(40);
            for (int entry = 0; entry < listSize; entry++) {
                entryIds[entry] = GameController.readInt(entry, 0);
                if (GameController.readInt(entry, 2) == 0) {
                    entryFlags[entry] = true;
                } else {
                    entryFlags[entry] = false;
                }
                byte[] name = GameController.readBytes(entry, 3);
                decodeUtf8(entryNames[entry], name, 20);
                entrySides[entry] = GameController.readInt(entry, 4);
                if (GameController.readInt(entry, 5) == 0) {
                    entryOnline[entry] = false;
                } else {
                    entryOnline[entry] = true;
                }
                entryUserIds[entry] = GameController.readInt(entry, 6);
                for (int friend = 0; friend < GameController.friendCount; friend++) {
                    if (GameController.friendIds[friend] == entryUserIds[entry]) {
                        friendIds[friendIdCount] = entryUserIds[entry];
                        friendIdCount++;
                        break;
                    }
                }
            }
            if (GameController.userId > 0) {
                friendIds[friendIdCount] = GameController.userId;
                friendIdCount++;
            }
        }
        listSize = entryCount;
        listBusy = false;
        updateListFlag();
        resetList(entryCount);
    }

    /**
     * vars[180] is 1 when the list cursor is on a valid row and 0 otherwise.
     */
    private static void updateListFlag() {
        if (listSize > 0 && listCursor < listSize) {
            vars[180] = 1;
            return;
        }
        vars[180] = 0;
    }

    /**
     * With reload, copies up to 40 controller rows into the friend arrays and lists every friend's
     * id; then sets listSize and updates the list flag without resetting the cursor.
     */
    public static void loadFriends(boolean reload) {
        if (reload) {
            friendIdCursor = 0;
            friendIdCount = 0;
            listSize = friendCount = GameController.rowCount(40);
            for (int entry = 0; entry < listSize; entry++) {
                friendUserIds[entry] = GameController.readInt(entry, 0);
                friendIds[entry] = friendUserIds[entry];
                friendIdCount++;
                byte[] name = GameController.readBytes(entry, 1);
                decodeUtf8(friendNames[entry], name, 20);
                if (GameController.readInt(entry, 2) == 0) {
                    friendOnline[entry] = false;
                } else {
                    friendOnline[entry] = true;
                }
                friendSides[entry] = GameController.readInt(entry, 3);
            }
        }
        listSize = friendCount;
        updateListFlag();
    }

    /**
     * Saves only when the value changes.
     */
    public static void setAltMenu(boolean enabled) {
        if (altMenu == enabled) {
            return;
        }
        altMenu = enabled;
        saveSettings();
    }

    // 1 when exactly 16 levels are finished, 2 when all 18 are finished with state 2.
    private static int completionState() {
        int finished = 0;
        int allBest = 1;
        for (int level = 0; level < 18; level++) {
            if (GameState.levelStates[level] != 0 && GameState.levelStates[level] != 1) {
                finished++;
                if (GameState.levelStates[level] != 2) {
                    allBest = 0;
                }
            }
        }
        if (finished == 16) {
            return 1;
        }
        if (finished == 18 && allBest != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Decodes a zero-terminated UTF-8 name into target and pads it with '\0' to limit chars. source
     * must contain a zero byte; a null source gives an empty name.
     */
    private static void decodeUtf8(char[] target, byte[] source, int limit) {
        int length;
        if (source == null) {
            length = 0;
        } else {
            int end;
            // The length is the number of bytes before the zero, capped at limit. The cap counts
            // bytes, so multi-byte names keep fewer than limit chars.
            for (end = 0; source[end] != 0; end++) {}
            length = end;
            if (end > limit) {
                length = limit;
            }
        }
        int written = 0;
        int read = 0;
        while (read < length) {
            if ((source[read] & 0x80) != 0) {
                int bytes;
                // The leading 1 bits of the first byte give the sequence length; the rest of that
                // byte and six bits from each following byte build the char. Example: C3 A9 gives
                // 2 bytes and 0x03 << 6 | 0x29 = 0xE9.
                for (bytes = 1; (source[read] & 1 << 7 - bytes) != 0 && bytes < 7; bytes++) {}
                int value = source[read] & (1 << 7 - bytes) - 1;
                while (bytes > 1) {
                    value = value << 6 | source[read + 1] & 0x3f;
                    bytes--;
                    read++;
                }
                target[written] = (char) value;
            } else {
                target[written] = (char) source[read];
            }
            written++;
            read++;
        }
        // The remaining chars are set to zero so that readers stop at the end of the name.
        for (; written < limit; written++) {
            target[written] = '\0';
        }
    }

    public static void clearGlyphs() {
        lineIndex = 0;
        glyphWritePos = 0;
    }

    /**
     * Zeroes the current line's length before appending; endGlyphLine then moves on to the next
     * line.
     */
    public static void beginGlyphLine() {
        lineLengths[lineIndex] = 0;
    }

    public static void endGlyphLine() {
        lineIndex++;
    }

    /**
     * Appends a bank text to the current glyph line, using currentText as the load buffer.
     */
    private static void appendText(int id, int index) {
        Renderer.loadText(id + index, currentText);
        int length = currentText.length();
        lineLengths[lineIndex] += length;
        int copied = 0;
        while (copied < length) {
            glyphBuffer.setCharAt(glyphWritePos, currentText.charAt(copied));
            copied++;
            glyphWritePos++;
        }
    }

    /**
     * Appends a String's chars to the current glyph line.
     */
    public static void appendString(String text) {
        int length = text.length();
        lineLengths[lineIndex] += length;
        int copied = 0;
        while (copied < length) {
            glyphBuffer.setCharAt(glyphWritePos, text.charAt(copied));
            copied++;
            glyphWritePos++;
        }
    }

    /**
     * Appends value in decimal to the current line; the loop first finds the largest power of ten
     * not above it. Example: 305 gives divisor 100 and the digits 3, 0, 5, and 0 gives a single
     * '0'.
     */
    public static void appendNumber(int value) {
        int divisor;
        for (divisor = 1; value / divisor > 9; divisor *= 10) {}
        while (divisor > 0) {
            glyphBuffer.setCharAt(glyphWritePos, (char) (48 + value / divisor % 10));
            divisor /= 10;
            glyphWritePos++;
            lineLengths[lineIndex]++;
        }
    }

    /**
     * Writes one char as a complete line of length 1 and moves to the next line, so getText(32768,
     * n) can address each char on its own.
     */
    private static void appendChar(int ch) {
        lineLengths[lineIndex] = 1;
        glyphBuffer.setCharAt(glyphWritePos, (char) ch);
        glyphWritePos++;
        lineIndex++;
    }

    /**
     * Returns the avatar slot for userId, or -1; user id 0 never matches.
     */
    public static int findAvatar(int userId) {
        if (userId == 0) {
            return -1;
        }
        for (int index = 0; index < 80; index++) {
            if (avatarIds[index] == userId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Switches the text language. With refreshTitle, the title band is redrawn in the new language
     * at once.
     */
    private static void setLanguage(int language, boolean refreshTitle) {
        Renderer.setLanguage(language);
        if (refreshTitle) {
            titleHeight = 0;
            renderTitle();
        }
    }

    /**
     * Initialises the text renderer, loads the text header, selects the language, and switches to
     * bank 2. Any exception is ignored, and the method returns false either way.
     */
    private static boolean loadLanguage(int language) {
        try {
            Renderer.init(GameCanvas.projectMain);
            Renderer.loadHeader(ImageCache.loadFile("/hdr"));
            Renderer.setLanguage(Renderer.languageId(language));
            Renderer.setBank(2);
        } catch (Exception e) {}
        return false;
    }

    /**
     * Applies the font's default palette unless the cache already holds this font with color 0.
     * The font's sprite is the first byte of its six-byte entry at dataEnd.
     */
    private static void selectFont(int font) {
        if (font != cachedFont || 0 != cachedColor) {
            sprites[dataBlock[dataEnd + font * 6] & 0xff].applyDefaultPalette();
            cachedFont = font;
            cachedColor = 0;
        }
    }

    /**
     * Applies the given palette style to the font's sprite unless the same font and color were
     * applied last.
     */
    private static void setPalette(int font, int color, int style) {
        if (font != cachedFont || color != cachedColor) {
            sprites[dataBlock[dataEnd + font * 6] & 0xff].applyPalette(style);
            cachedFont = font;
            cachedColor = color;
        }
    }
}
