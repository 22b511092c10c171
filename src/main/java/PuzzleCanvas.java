/*
 * Runs a falling-figure puzzle game on a 128x128 play area centred on the screen, together with
 * its intro, menu, text pages, character choice and high-score entry. A single game thread loops
 * in run, reading input in handleInput and then forcing a synchronous repaint, so paint both
 * advances the game state and draws the frame into the GameCanvas off-screen buffer. Almost all
 * state lives in static fields shared by these methods: the board as parallel per-cell arrays,
 * mode flags that paint and handleInput both read, and a black-square transition whose fully
 * closed moment is when modes switch. High scores are loaded from a record store at construction
 * and written back when the game stops.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends GameCanvas implements Runnable {
    /**
     * Told to destroy itself once the loop in run ends.
     */
    public MIDlet midlet;

    /**
     * Read by the game thread in run and written by the lifecycle methods from other threads,
     * hence volatile; clearing it ends the loop.
     */
    public volatile boolean running;

    /**
     * While set, the loop in run skips updating and drawing but keeps going round.
     */
    public volatile boolean paused;

    /**
     * The loop in run continues only while the current thread is this one, so a startGame call
     * that assigns a new thread ends any older loop.
     */
    private static Thread gameThread;

    /**
     * Timestamp taken at the start of each frame in run; paint measures every timer, row interval
     * and freeze against it rather than reading the clock again.
     */
    private static long frameTime;

    /**
     * Seconds banked before timerStart; the HUD clock shows this plus the whole seconds since
     * timerStart, e.g. 40 banked plus 7 running shows 000047. It is topped up whenever the clock
     * is stopped by a freeze or a return to the menu.
     */
    private static long elapsedSeconds = 0L;

    private static long timerStart = 0L;

    private static Random random;

    /**
     * Off-screen Graphics of the GameCanvas; board, images and digits are drawn here and
     * super.paint copies it to the screen, while menu labels, page text and messages are drawn on
     * the screen Graphics afterwards.
     */
    private Graphics buffer = getGraphics();

    private AudioSettings sound;

    private final static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private final static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Same face, style and size as boldFont; used for page titles, the score page, the name box
     * and the centred messages.
     */
    private final static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_SMALL);

    // Grey level (0..255) used for the blinking highlight colour
    private static int pulse = 0;

    /**
     * Direction of the pulse ramp; updatePulse flips it at 0 and at 255.
     */
    private static boolean pulseRising = false;

    /**
     * Menu mode; paint checks it before character choice and the board, so while it is set no game
     * logic runs.
     */
    private boolean inMenu = true;

    /**
     * Set once a character is confirmed and cleared only when a finished game returns to the menu;
     * while set the first menu item reads Continue, menu music is not started and the character
     * screen is skipped.
     */
    private boolean gameInProgress = false;

    /**
     * Multiplied by level to set the bonus odds when a new row is generated; a larger product
     * makes bonus figures rarer.
     */
    private int bonusRarity = 2;

    private static boolean soundOn = true;

    /**
     * Transition flags: closing grows the black square, transitionClosed marks it as covering the
     * area, opening shrinks it away. Mode changes in paint wait for transitionClosed, so they take
     * effect behind a black screen.
     */
    private static boolean closing = false;

    private static boolean opening = false;

    /**
     * Asks paint to switch back to the menu once the closing transition completes; handleInput
     * sets it for the menu keys during play and for Fire after game over.
     */
    private static boolean returnToMenu = false;

    private static boolean transitionClosed = false;

    /**
     * Compared with == throughout; this works because these entries and every text they are
     * compared with are string literals, which Java interns, so entries must stay literals.
     */
    private static final String[] menuItems = new String[] { "New Game", "Sounds",
            "Score", "Help", "Credits", "Quit" };

    // Pairs of name and score, best first
    private static String[] highScores = new String[] { "MAR", "10000", "CEL", "9000",
            "LO&", "8000", "ELE", "7000", "ONO", "6000", "RA!", "5000", "NEB",
            "4000", "ULA", "3000", "\u00a920", "2000", "05!", "1000" };

    /**
     * Selected menu row, clamped to 0..5 by handleInput; index 0 is the new game or continue entry
     * that paint uses to enter play.
     */
    private static int menuIndex = 0;

    /**
     * Offsets of the transition square's top-left corner from the screen centre; moving them by
     * transitionStep while the size changes by twice that keeps the square centred.
     */
    private static int transitionX = 0;

    private static int transitionY = 0;

    private static int transitionSize = 0;

    /**
     * Pixels per frame: the square grows 32 px a frame, so from 0 it first passes 192 after 7
     * frames, at 224, and shrinks back to 0 in another 7.
     */
    private static int transitionStep = 16;

    private static boolean gameOver = false;

    /**
     * HUD layout inside the play area: the four six-digit counters (clock, score, level, combo)
     * start hudTop from the top and hudLeft from the left, hudSpacing apart.
     */
    private static int hudTop = 13;

    private static int hudLeft = 3;

    private static int hudSpacing = 27;

    /**
     * Top of the spinner on the character selection screen.
     */
    private static int selectY = 28;

    /**
     * Page height in lines; visibleLines is reset to it whenever a page opens and shrinks to the
     * page length when the page is shorter.
     */
    private static int maxTextLines = 13;

    /**
     * -1 means not yet measured; drawWrappedText fills these from the font and text on its next
     * call, and they are reset when a page is chosen or a board starts.
     */
    private static int textMargin = -1;

    private static int lineHeight = -1;

    private static int textLength = -1;

    private static int visibleLines = maxTextLines;

    /**
     * Board width in figures; each cell is 12 px wide, so 6 columns take 72 px.
     */
    private static int cols = 6;

    /**
     * Becomes 11 in the constructor after the arrays are sized: row 0 is the incoming row drawn
     * above the board and rows 1..10 fill the 120 px visible board.
     */
    private static int rows = 10;

    /**
     * Top-left corner of the 128x128 play area, centring it on larger screens and clamped to 0 on
     * smaller ones.
     */
    private static int originX;

    private static int originY;

    /**
     * Top-left of the board inside the play area, fixed at 49, 7 from the origin.
     */
    private static int boardX;

    private static int boardY;

    /**
     * Where the HUD background is drawn; set once the game images load so that its right edge
     * meets the play area's right edge.
     */
    private static int hudX = 0;

    private static int hudY = 0;

    /**
     * Screen size read from the canvas; the height is raised to at least 128.
     */
    private static int screenWidth;

    private static int screenHeight;

    /**
     * Centre of the play area, used for the centred messages and the name box.
     */
    private static int centerX;

    private static int centerY;

    /**
     * Landing row and column of a throw in flight; both are -1 when nothing is being thrown.
     */
    private static int throwRow = -1;

    private static int throwCol = -1;

    /**
     * Pixel offset from the board top of the first thrown figure; starts at 128, below the board,
     * and moves by throwSpeed each frame.
     */
    private static int throwY = 128;

    private static int playerCol = 0;

    /**
     * Value of the figures in the player's hand, -1 for an empty hand; heldCount is how many are
     * held.
     */
    private static int heldValue = -1;

    private static int heldCount = 0;

    /**
     * Opened in the constructor; it stays null if opening failed, and then loadScores is skipped.
     */
    private static RecordStore recordStore;

    /**
     * Per-cell data in row-major order, index row * cols + col. cellValue is 0 for empty, 1..6 for
     * normal figures and 7..9 for bonus figures.
     */
    private static byte[] cellValue;

    /**
     * Cell state: 0 idle, 1 marked during a count, 2 matched, then stepped up by the blast until
     * the cell is cleared after passing 10.
     */
    private static byte[] cellState;

    /**
     * Value a cell takes when its blast ends, instead of becoming empty; 0 means empty. A nonzero
     * value also stops the blast from skipping from state 6 to 9.
     */
    private static byte[] cellFallback;

    /**
     * Bonus animation frame, cycling 0..3 while idle; once a bonus is matched it keeps counting
     * and the bonus fires when it passes 5.
     */
    private static byte[] cellTimer;

    /**
     * Pixels a figure has moved down toward the player while being lifted; 0 means not lifting.
     */
    private static short[] cellOffset;

    /**
     * Time the last row was pushed, or the intro last advanced; compared with rowInterval to start
     * the next push.
     */
    private static long lastRowTime;

    /**
     * Start of a freeze; with freezeSeconds it decides when frozen clears.
     */
    private static long freezeStart;

    /**
     * While scrolling, scrollOffset grows one pixel per frame and every figure is drawn that much
     * lower; at 12 the arrays shift by one row and the offset returns to 0.
     */
    private static boolean scrolling = false;

    private static int scrollOffset = 0;

    /**
     * Wraps to 0 above 999999 so it always fits the six HUD digits.
     */
    private static int score = 0;

    /**
     * Largest group cleared so far, shown as the fourth HUD counter and reset by resetBoard.
     */
    private static int combo = 0;

    /**
     * Level last seen by paint; a difference starts the level-up animation.
     */
    private int shownLevel = 1;

    private int level = 1;

    /**
     * Points for each figure of values 1..6, indexed by value - 1.
     */
    private static final int[] pointsPerFigure = new int[] { 15, 40, 80, 120, 200, 300 };

    /**
     * Milliseconds between pushed rows, recomputed every frame from the level; the Down key sets
     * it to 0 so the next frame starts a push.
     */
    private static int rowInterval = 0;

    /**
     * cols * rows * 2 taken before rows is incremented, 6 * 10 * 2 = 120 entries; the board itself
     * uses rows 0..10, the first 66.
     */
    private static int boardSize = 0;

    /**
     * Size of one frame of the player strip, which holds playerFrameCount frames side by side.
     */
    private static int playerFrameWidth;

    private static int playerFrameHeight;

    /**
     * 0 idle, 1 level-up, 2 game over, 3 pick or throw; animationFrame indexes the matching frame
     * table.
     */
    private static int animation = 0;

    private static int animationFrame = 0;

    /**
     * Frame numbers 0..8 within one nine-frame set of the player strip, each repeated so a frame
     * lasts several ticks; the danger offset in paint moves them to the second set.
     */
    private static final int[] idleFrames = new int[] { 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1,
            1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 2, 2,
            2, 3, 3, 3, 2, 2, 2, 3, 3, 3 };

    private static final int[] levelUpFrames = new int[] { 7, 7, 7, 7, 8, 8, 8, 8, 7, 7, 7, 7, 8, 8, 8,
            8, 7, 7, 7, 7, 8, 8, 8, 8 };

    private static final int[] gameOverFrames = new int[] { 5, 5, 5, 5, 6, 6, 6, 6 };

    private static final int[] actionFrames = new int[] { 4, 4, 4, 4 };

    /**
     * Rows pushed in since the game started; level is rowsAdded / 12 + 1, so the 24th row reaches
     * level 3. A stage change does not clear it.
     */
    private static int rowsAdded = 0;

    /**
     * Set by the freeze bonus; while set, paint pins timerStart and lastRowTime to frameTime so
     * neither the clock nor the row push advances.
     */
    private static boolean frozen = false;

    private static int freezeSeconds = 0;

    /**
     * Mode flags: showingPage shows a Help, Credits or Score page over the menu, choosingCharacter
     * the selection screen, enteringName the high-score name box.
     */
    private static boolean showingPage = false;

    private static boolean choosingCharacter = false;

    private static boolean enteringName = false;

    /**
     * 1 is the splash with spinner, 2 the intro picture, 3 and above the menus and game; keys are
     * ignored below 3.
     */
    private static int introStep = 1;

    /**
     * Vertical offset of the tiled menu background, cycling from -63 up to 0.
     */
    private static int menuScroll = 0;

    /**
     * 1 when any column reaches the warning row; paint multiplies it into the player frame offset
     * to pick the second frame set.
     */
    private static int danger = 0;

    /**
     * Character codes: firstLetter is the leftmost of the eleven letters shown, selectedLetter the
     * highlighted one, both kept between 'A' (65) and 'Z' (90).
     */
    private static int firstLetter = 65;

    private static int selectedLetter = 70;

    private static int selectedCharacter = 0;

    /**
     * File names of the player strips, indexed by selectedCharacter.
     */
    private static final String[] characterNames = new String[] { "skeletro", "streghetta" };

    /**
     * Board background file names, indexed by stage.
     */
    private static final String[] backgroundIds = new String[] { "1", "2" };

    private static final int characterCount = characterNames.length;

    /**
     * Tick counter of the spinner; the frame shown is frames[spinnerFrame / 3], so each table
     * entry lasts three ticks.
     */
    private static int spinnerFrame = 0;

    private static int spinnerFrameWidth;

    /**
     * Images are loaded when a mode is entered and set to null, with a System.gc call, when
     * another mode takes over.
     */
    private static Image menuTileImage;

    private static Image boardBgImage;

    private static Image blockImage;

    private static Image menuBgImage;

    private static Image selectBgImage;

    private static Image gameBgImage;

    private static Image playerImage;

    private static Image coinImage;

    private static Image introSplash;

    private static Image introText;

    private static Image spinnerImage;

    private static Image digitImage;

    private static Image upArrowImage;

    private static Image downArrowImage;

    /**
     * Number of cells scanned by the match, blast and highlight loops; half of it, 60, bounds the
     * row shift and the bonus and figure counts.
     */
    private int activeSize = 0;

    /**
     * Total lines of the current page; 1000 means unknown, which makes measureLines scan the whole
     * text once.
     */
    private static int textLineCount = 1000;

    /**
     * First page line shown, kept between 0 and textLineCount - visibleLines by handleInput.
     */
    private static int textScroll = 0;

    /**
     * Start of each digit inside the strip, built in the constructor from digitWidths: 0, 6, 11,
     * 17, and so on.
     */
    private static int[] digitOffsets;

    /**
     * Pixel width of each glyph 0..9 in the digit strip.
     */
    private static final int[] digitWidths = new int[] { 6, 5, 6, 6, 6, 6, 6, 6, 6, 6 };

    /**
     * Two sets of nine frames; with danger set the frame offset is 9 * playerFrameWidth.
     */
    private static int playerFrameCount = 18;

    private static int spinnerFrameCount = 8;

    /**
     * Set once the name is complete; keeps the name box from opening again for the same game over.
     */
    private static boolean scoreSaved = false;

    /**
     * Rank 0..9 the current score reaches in highScores, or -1 when none does or the check has not
     * run.
     */
    private static int rankIndex = -1;

    /**
     * Pixels per frame: lifted figures move down by liftSpeed, thrown figures move up by
     * throwSpeed.
     */
    private static short liftSpeed = 32;

    private static int throwSpeed = -32;

    /**
     * Bonus cells step their timer once every bonusDelay frames, blasts once every blastDelay
     * frames; both countdowns drop each frame and are reloaded on reaching 0.
     */
    private static int bonusDelay = 4;

    private static int bonusCountdown = bonusDelay;

    private static int blastDelay = 1;

    private static int blastCountdown = blastDelay;

    /**
     * Each '.' is a letter still to be entered; set to three dots when a game starts.
     */
    private static String playerName = "";

    /**
     * Code from the last keyPressed, made positive unless keepKeySign is set; handleInput reads
     * and clears it.
     */
    private static int lastKey = 0;

    /**
     * Set by keyPressed and cleared by handleInput, so each press is handled once.
     */
    private static boolean keyPending = true;

    /**
     * Spinner frame numbers for the intro; the whole table runs 34 * 3 = 102 ticks before
     * introStep advances.
     */
    private static final int[] spinnerFrames = new int[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 5, 5, 4, 4, 5, 5, 4,
            4, 5, 5, 6, 7, 7, 7, 7, 7, 7, 7 };

    /**
     * Spinner frame numbers for the character selection.
     */
    private static final int[] selectFrames = new int[] { 0, 0, 1, 2, 2, 2, 2, 2, 1, 1, 0, 0 };

    private static int tileHeight = 0;

    private static int menuBgHeight = 0;

    private static int menuBgWidth = 0;

    /**
     * While set the board is hidden and the message shows; after stageClearDuration ms the stage
     * switches and the board is reset.
     */
    private static boolean stageClear = false;

    private static long stageClearDuration = 6000L;

    private static long stageClearTime = 0L;

    /**
     * Current stage, 0 or 1; loadedStage is the stage whose board background is loaded, and a
     * mismatch reloads it.
     */
    private static int stage = 0;

    private static int loadedStage = 1;

    /**
     * Level-up blink of the blocks; levelUpTicks rises by 10 per frame and ends it past 500, after
     * about 51 frames.
     */
    private static boolean levelUp = false;

    private static int levelUpTicks = 0;

    /**
     * Milliseconds per frame the loop in run aims for: 50 normally, 1000 while game key A is held.
     */
    private static int frameDelay = 50;

    /**
     * Index in the page text of the first visible line, recomputed only when textScroll differs
     * from measuredScroll.
     */
    private static int textStart = 0;

    private static int measuredScroll = -1;

    /**
     * Reused across calls; holds the run of same-colour text until a marker or line end draws it.
     */
    private StringBuffer textBuffer = null;

    /**
     * Code of the last press as received, passed to getGameAction and then cleared.
     */
    private static int rawKey = 0;

    /**
     * Both set once the GameCanvas keyPressed throws on a positive code; from then on codes keep
     * their sign and the test is not repeated.
     */
    private static boolean keepKeySign = false;

    private static boolean keyChecked = false;

    /**
     * Set while lifted figures are still moving down; Fire is ignored until paint finds none
     * moving.
     */
    private boolean lifting = false;

    /**
     * Copy of highScores taken before a new entry is inserted, so ranks below it can be shifted
     * down from the old values.
     */
    private static String[] scoreBackup;

    /**
     * Builds the canvas in full-screen mode, loads high scores, sizes the board arrays and works
     * out the layout; the game thread starts only with startGame.
     */
    public PuzzleCanvas(MIDlet midlet) {
        // Passing false keeps key events delivered, which keyPressed needs to set keyPending;
        // getKeyStates still supplies the held-key bits.
        super(false);

        setFullScreenMode(true);
        // Full screen re-creates the off-screen buffer, so the Graphics is taken again.
        buffer = getGraphics();
        this.midlet = midlet;
        selectedCharacter = 0;

        try {
            // Created if absent; a failure is only printed, leaving recordStore null.
            recordStore = RecordStore.openRecordStore("Javart", true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (recordStore != null) {
            loadScores();
        }

        random = new Random();
        random.setSeed(System.currentTimeMillis() * System.currentTimeMillis()
                / (System.currentTimeMillis() + System.currentTimeMillis()));
        // Sized before rows becomes 11, giving 120 entries, more than the 66 board cells and the
        // row shift's highest target, index 66.
        boardSize = cols * rows * 2;
        activeSize = boardSize;
        // Adds row 0, the incoming row above the visible board.
        rows++;
        cellValue = new byte[boardSize];
        cellState = new byte[boardSize];
        cellTimer = new byte[boardSize];
        cellOffset = new short[boardSize];
        cellFallback = new byte[boardSize];
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The layout assumes at least 128 px of height; shorter screens are laid out as if 128 px
        // tall.
        if (screenHeight < 128) {
            screenHeight = 128;
        }

        // Centres the 128x128 area: a 176x208 screen gives originX 24 and originY 40.
        originX = screenWidth - 128 >> 1;
        originY = screenHeight - 128 >> 1;
        if (originX < 0) {
            originX = 0;
        }

        if (originY < 0) {
            originY = 0;
        }

        boardX = 49 + originX;
        boardY = originY + 7;
        hudX = 0;
        hudY = 0;
        centerX = 64 + originX;
        centerY = 64 + originY;
        running = false;
        // Stays paused until startGame.
        paused = true;
        // The intro's ten-second timer counts from here.
        lastRowTime = System.currentTimeMillis();
        rankIndex = -1;
        introStep = 1;

        // Horizontal offset of each digit inside the digit strip
        int offset = 0;
        digitOffsets = new int[digitWidths.length];
        digitOffsets[0] = 0;
        for (int i = 1; i < digitWidths.length; i++) {
            offset += digitWidths[i - 1];
            digitOffsets[i] = offset;
        }

        spinnerFrame = 0;
        sound = new SoundManager("/sounds/");
        // Sound starts off only when both flags say audio cannot be used.
        if (AudioSettings.unsupported && AudioSettings.unavailable) {
            sound.setEnabled(false);
            soundOn = false;
        }
    }

    /**
     * Clears every cell, then fills rows 0..3 (the first cols * 4 = 24 cells) with random figures
     * 1..6, where Math.abs keeps the remainder of nextInt in 0..5. It also zeroes score and combo,
     * marks the text metrics for remeasuring and restarts the row timer.
     */
    private static final void resetBoard() {
        for (int i = 0; i < boardSize; i++) {
            cellValue[i] = 0;
            cellState[i] = 0;
            cellTimer[i] = 0;
            cellOffset[i] = 0;
            cellFallback[i] = 0;
        }

        for (int i = 0; i < cols << 2; i++) {
            cellValue[i] = (byte) (Math.abs(random.nextInt() % 6) + 1);
        }

        score = 0;
        combo = 0;
        textStart = 0;
        measuredScroll = -1;
        textMargin = -1;
        lineHeight = -1;
        textLength = -1;
        lastRowTime = System.currentTimeMillis();
    }

    /**
     * Starts a new game thread; running and paused are set first so the loop in run does not exit
     * at once.
     */
    public final synchronized void startGame() {
        running = true;
        paused = false;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Ends the loop in run, which then destroys the MIDlet, and persists the high scores;
     * saveScores has to run before the record store is closed.
     */
    public final synchronized void stopGame() {
        running = false;
        paused = true;
        saveScores();

        try {
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Only sets the flag read by run; the thread keeps going.
     */
    public final synchronized void pauseGame() {
        paused = true;
    }

    public final synchronized void resumeGame() {
        paused = false;
    }

    /**
     * Draws text with a one-pixel shadow in bg below and right of it; x and y are relative to the
     * play area and shifted down 4 px.
     */
    private static final void drawShadowText(String text, int fg, int bg, int x, int y,
            Graphics graphics) {
        graphics.setColor(bg);
        graphics.drawString(text, x + originX + 1, y + originY + 5, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(fg);
        graphics.drawString(text, x + originX, y + originY + 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the index in the text where the given line starts; when the total
     * line count is still unknown it is computed as well.
     */
    private static final int measureLines(String text, int line, Font font) {
        int currentLine = 0;
        int margin;
        // Lines wrap once their width reaches 128 minus one 'W' width on each side; each line
        // starts one 'W' width in, as the margin.
        int lineWidth = margin = font.charWidth('W');
        int start = -1;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char chr = text.charAt(i);
            // The first index seen on the wanted line is its start; once the line count is known
            // there is no need to scan further.
            if (line == currentLine && start == -1) {
                start = i;
                if (textLineCount != 1000) {
                    return start;
                }
            }

            // '@' forces a break and is consumed; a width overflow breaks before the current
            // character, which then counts on the new line.
            if (chr == '@' || lineWidth >= 128 - (margin << 1)) {
                lineWidth = margin;
                currentLine++;
                if (chr == '@') {
                    continue;
                }
            }

            // Markup characters take no width.
            if (chr != '(' && chr != ')' && chr != '{' && chr != '}' && chr != '#') {
                lineWidth += font.charWidth(chr);
            }
        }

        // A last line with content counts; text ending in '@' leaves lineWidth at the margin and
        // adds no empty line.
        if (lineWidth > margin) {
            textLineCount = currentLine + 1;
        } else {
            textLineCount = currentLine;
        }
        return start;
    }

    /**
     * Draws marked-up text: '@' breaks a line, '#' centres it, "()" and "{}"
     * highlight a part.
     */
    private final void drawWrappedText(String text, Font font, Graphics graphics) {
        // Finding the start of the first visible line walks the text, so it is redone only after
        // the scroll changes.
        if (textScroll != measuredScroll) {
            textStart = measureLines(text, textScroll, font);
        }

        measuredScroll = textScroll;
        // A short page shows all its lines; visibleLines then equals textLineCount, which hides
        // the arrows and stops handleInput scrolling.
        if (textLineCount < visibleLines) {
            visibleLines = textLineCount;
        }

        // The arrows go onto the off-screen buffer, so super.paint copies it again to show them
        // before the text is drawn on top.
        if (visibleLines != textLineCount) {
            if (textScroll > 0) {
                buffer.drawImage(
                        upArrowImage, 128 - upArrowImage.getWidth() + originX, originY + 64 - upArrowImage
                                .getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            if (textScroll + visibleLines < textLineCount) {
                buffer.drawImage(downArrowImage, 128 - downArrowImage.getWidth() + originX, originY + 64
                        + downArrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            super.paint(graphics);
        }

        graphics.setFont(font);
        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        } else {
            textBuffer.setLength(0);
        }

        if (textMargin == -1) {
            textMargin = font.charWidth('W');
        }

        if (lineHeight == -1) {
            lineHeight = font.getBaselinePosition() + 2;
        }

        if (textLength == -1) {
            textLength = text.length();
        }

        // White text with a black shadow until a marker changes them.
        int fg = 16777215;
        int bg = 0;
        int lineX = textMargin;
        int lineY = 0;
        int indent = 0;
        // lineX is the pen position on the line, segmentX where the current run of same-colour
        // text began; indent shifts the whole line for '#'.
        int segmentX = textMargin;
        int line = 0;
        int pending = 0;
        // pending holds the buffer length before this character, so after the loop it tells
        // whether a final run is still waiting to be drawn.
        for (int i = textStart; i < textLength; i++) {
            pending = textBuffer.length();
            char chr;
            // A line break first draws the run built so far, then moves down one lineHeight; a
            // break forced by width keeps the current character for the new line.
            if ((chr = text.charAt(i)) == '@' || lineX >= 128 - (textMargin << 1)) {
                if (pending > 0) {
                    drawShadowText(
                            textBuffer.toString(), fg, bg, segmentX + indent, lineY, graphics);
                }

                textBuffer.setLength(0);
                lineX = textMargin;
                segmentX = textMargin;
                lineY += lineHeight;
                indent = 0;
                line++;
                if (chr == '@') {
                    continue;
                }
            }

            // Stops once the line after the last visible one is reached.
            if (line >= visibleLines) {
                break;
            }

            // Centres the rest of the line: its width up to the next '@', without markup, gives
            // indent = 64 - width / 2 - lineX. With width 40 and lineX 8, indent is 36, so the
            // text runs from 44 to 84, centred on 64.
            if (chr == '#') {
                int width = 0;
                int ahead = 1;
                char next;
                // Reads ahead from i + 1 and stops at '@' or at the end of the text.
                while ((next = text.charAt(i + ahead)) != '@') {
                    if (next != '(' && next != ')' && next != '{' && next != '}') {
                        width += font.charWidth(next);
                    }

                    ahead++;
                    if (i + ahead >= textLength) {
                        break;
                    }
                }

                indent = 64 - (width >> 1) - lineX;
            } else if (chr == '(') {
                if (pending > 0) {
                    drawShadowText(
                            textBuffer.toString(), fg, bg, segmentX + indent, lineY, graphics);
                }

                textBuffer.setLength(0);
                // Orange text (0xFF8000) with a black shadow until ')'.
                fg = 16744192;
                bg = 0;
                segmentX = lineX;
            } else if (chr == ')') {
                if (pending > 0) {
                    drawShadowText(
                            textBuffer.toString(), fg, bg, segmentX + indent, lineY, graphics);
                }

                textBuffer.setLength(0);
                fg = 16777215;
                bg = 0;
                segmentX = lineX;
            } else if (chr == '{') {
                if (pending > 0) {
                    drawShadowText(
                            textBuffer.toString(), fg, bg, segmentX + indent, lineY, graphics);
                }

                textBuffer.setLength(0);
                // Orange text whose shadow takes the pulsing grey, so the part blinks.
                fg = 16744192;
                bg = pulse | pulse << 8 | pulse << 16;
                segmentX = lineX;
            } else if (chr == '}') {
                if (pending > 0) {
                    drawShadowText(
                            textBuffer.toString(), fg, bg, segmentX + indent, lineY, graphics);
                }

                textBuffer.setLength(0);
                fg = 16777215;
                bg = 0;
                segmentX = lineX;
            } else {
                textBuffer.append(chr);
                lineX += font.charWidth(chr);
            }
        }

        // Draws the last run when the text ends without a closing '@'.
        if (pending > 0 && line < visibleLines) {
            drawShadowText(
                    textBuffer.toString(), fg, bg, segmentX + indent, lineY, graphics);
        }
    }

    // Growing black square closes the screen, shrinking one opens it again
    private static void drawTransition(Graphics graphics) {
        if (closing) {
            graphics.setColor(0);
            graphics.fillRect((screenWidth >> 1) + transitionX, (screenHeight >> 1) + transitionY,
                    transitionSize, transitionSize);
            // Once the square passes 192 px it covers the 128x128 area from the centre and is
            // drawn unchanged until opening begins.
            if (!transitionClosed) {
                transitionX -= transitionStep;
                transitionY -= transitionStep;
                transitionSize += transitionStep << 1;
                if (transitionSize > 192) {
                    transitionClosed = true;
                    return;
                }
            }
        }

        // Opening clears the closing flags on its first frame, then shrinks the square by the same
        // steps until it is gone.
        if (opening) {
            closing = false;
            transitionClosed = false;
            graphics.setColor(0);
            graphics.fillRect((screenWidth >> 1) + transitionX, (screenHeight >> 1) + transitionY,
                    transitionSize, transitionSize);
            transitionX += transitionStep;
            transitionY += transitionStep;
            transitionSize -= transitionStep << 1;
            if (transitionSize <= 0) {
                opening = false;
            }
        }
    }

    /**
     * Draws a string of decimal digits by cutting each glyph out of the digit strip: the clip is
     * set to the glyph's cell and the strip is drawn shifted left by the glyph's offset, so for
     * '2' the clip is 6 px wide and the strip starts 11 px left of it. x and y are buffer
     * coordinates, not play-area ones.
     */
    private final void drawDigits(String digits, int x, int y) {
        int height = digitImage.getHeight();
        int length = digits.length();
        int offset = 0;
        for (int i = 0; i < length; i++) {
            int digit = digits.charAt(i) - '0';
            int width = digitWidths[digit];
            int sourceX = digitOffsets[digit];
            buffer.setClip(x + offset, y, width, height);
            buffer.drawImage(digitImage, x - sourceX + offset, y, Graphics.TOP | Graphics.LEFT);
            offset += width;
        }
    }

    /**
     * A figure of value v clears with at least v connected and never fewer than 2; bonus values
     * 7..9 need 2. Marked cells turn to state 2, which starts their blast. Score is the figure's
     * points times the count: four value-3 figures give 80 * 4 = 320; bonus figures have no points
     * of their own and score only through their effect. combo keeps the largest group so far.
     */
    private final void checkMatch(int row, int col, int value) {
        int count;
        // The group must reach the figure's own value and at least 2, so a value-1 figure also
        // needs a pair; countMatches leaves the group's cells in state 1.
        if ((count = countMatches(row, col, value)) >= value && count >= 2
                || value > 6 && value < 10 && count >= 2) {
            // Only marked cells from row 1 on become matches; the incoming row 0 is never blasted
            // here.
            for (int i = cols; i < activeSize; i++) {
                if (cellState[i] == 1) {
                    cellState[i] = 2;
                }

                if (value > 6 && value < 10) {
                    cellTimer[i] = 4;
                }
            }

            if (value < 7) {
                score += pointsPerFigure[value - 1] * count;
            }

            if (count > combo) {
                combo = count;
            }

            sound.playMatchSound();
        }
    }

    /**
     * Draws one spinner frame from the strip through a one-frame clip, then advances the tick
     * counter; after a full pass of the table it wraps to 0 and advances introStep, which can end
     * the intro splash.
     */
    private final void drawSpinner(int x, int y, int[] frames) {
        buffer.setClip(x + originX, y + originY, spinnerFrameWidth, spinnerImage.getHeight());
        buffer.drawImage(spinnerImage, x + originX - frames[spinnerFrame / 3] * spinnerFrameWidth, y + originY,
                Graphics.TOP | Graphics.LEFT);
        spinnerFrame++;
        if (spinnerFrame >= frames.length * 3) {
            spinnerFrame = 0;
            introStep++;
        }

        // Restores the play-area clip for later drawing.
        buffer.setClip(originX, originY, 128, 128);
    }

    /**
     * Draws one frame and, in game mode, also runs the game: row pushes, gap closing, blasts,
     * bonus effects, lifts, throws, level and game-over checks. One mode branch runs per call, in
     * the order intro, menu, character choice, then the board, and each ends with super.paint
     * copying the buffer to the screen. It is driven from the game thread through flushGraphics,
     * so its state changes happen at the frame rate.
     */
    public final void paint(Graphics graphics) {
        // Nothing is drawn before the off-screen Graphics exists.
        if (buffer == null) {
            return;
        }

        updatePulse();
        int pulseColor = pulse | pulse << 8 | pulse << 16;
        // On screens larger than 128 px, the area around the play area is blacked out first.
        if (screenWidth > 128 || screenHeight > 128) {
            buffer.setClip(0, 0, screenWidth, screenHeight);
            buffer.setColor(0);
            buffer.fillRect(0, 0, screenWidth, screenHeight);
        }

        // All later buffer drawing is clipped to the 128x128 play area.
        buffer.setClip(originX, originY, 128, 128);
        if (introStep < 3) {
            if (introStep == 1) {
                buffer.setColor(0);
                buffer.fillRect(0, 0, 128, 128);
                // The splash images are loaded on the first intro frame only.
                if (introSplash == null) {
                    try {
                        introSplash = Image
                                .createImage("/128/sp.png");
                        spinnerImage = Image
                                .createImage("/128/rg.png");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    spinnerFrameWidth = spinnerImage.getWidth() / spinnerFrameCount;
                }

                buffer.drawImage(introSplash, originX + 0, originY + 8, Graphics.TOP | Graphics.LEFT);
                drawSpinner(101, 18, spinnerFrames);
            } else if (introStep == 2) {
                // The splash images are dropped as soon as step 2 starts, before the intro picture
                // loads.
                if (introSplash != null) {
                    introSplash = null;
                    spinnerImage = null;
                    System.gc();
                }

                if (introText == null) {
                    try {
                        introText = Image
                                .createImage("/128/in.png");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                // Centred: (128 - width) >> 1, since the shift binds looser than the subtraction.
                buffer.drawImage(introText, originX + (128 - introText.getWidth() >> 1), originY
                        + (128 - introText.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }

            // The intro advances once 10 s pass since lastRowTime last changed; step 1 may also
            // end earlier when the spinner pass in drawSpinner completes.
            if (frameTime - lastRowTime > 10000L) {
                lastRowTime = frameTime;
                introStep++;
                if (introStep >= 3) {
                    introText = null;
                }
            }

            super.paint(graphics);
            return;
        }

        // Back from play: once the screen is black the menu takes over, and a finished game is
        // cleared so the first item reads New Game again.
        if (returnToMenu && transitionClosed) {
            inMenu = true;
            if (gameOver) {
                gameInProgress = false;
                gameOver = false;
                scoreSaved = false;
            }

            opening = true;
        }

        if (inMenu) {
            // Game images are dropped when the menu is shown.
            if (gameBgImage != null) {
                coinImage = null;
                playerImage = null;
                gameBgImage = null;
                boardBgImage = null;
                digitImage = null;
                blockImage = null;
                System.gc();
            }

            if (menuBgImage == null) {
                try {
                    upArrowImage = Image.createImage("/128/fs.png");
                    downArrowImage = Image.createImage("/128/fg.png");
                    menuTileImage = Image.createImage("/128/sfondi/bm.png");
                    menuBgImage = Image.createImage("/128/sfondi/sm.png");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                // Menu music starts only when no game is waiting to be continued.
                if (!gameInProgress) {
                    sound.playMenuMusic(true);
                }

                // Image sizes are read once.
                if (tileHeight == 0) {
                    tileHeight = menuTileImage.getHeight();
                    menuBgWidth = menuBgImage.getWidth();
                    menuBgHeight = menuBgImage.getHeight();
                }
            }

            // Three stacked copies of the tile, shifted by menuScroll, give a background that
            // moves down 2 px a frame and jumps back every 32 frames.
            for (int i = 0; i < 3; i++) {
                buffer.drawImage(
                        menuTileImage, originX, originY + i * tileHeight + menuScroll, Graphics.TOP | Graphics.LEFT);
            }

            menuScroll += 2;
            if (menuScroll > 0) {
                menuScroll = -63;
            }

            buffer.drawImage(menuBgImage, originX + (128 - menuBgWidth >> 1), originY + (128 - menuBgHeight >> 1),
                    Graphics.TOP | Graphics.LEFT);
            // Background and menu picture are shown now; labels and pages are drawn straight onto
            // the screen Graphics afterwards.
            super.paint(graphics);
            // Choosing a page closes the screen; once it is black the page toggles and the screen
            // reopens. Fire on an open page closes the screen again, and the same toggle then
            // hides the page.
            if ((menuItems[menuIndex] == "Help" || menuItems[menuIndex] == "Credits" || menuItems[menuIndex] == "Score")
                    && transitionClosed) {
                visibleLines = maxTextLines;
                textScroll = 0;
                textLineCount = 1000;
                opening = true;
                if (!showingPage) {
                    showingPage = true;
                } else {
                    showingPage = false;
                }
            }

            if (showingPage) {
                if (menuItems[menuIndex] == "Help") {
                    drawWrappedText(
                            "#{[ H E L P ]}@@Align same color figures horizontally and vertically following these simple rules, to destroy'em join:@@ (2) or more {hats}  @(2) or more {skulls}@(3) or more {bats}@(4) or more {mummies}@(5) or more {ghosts}@(6) or more {pumpkins}@@Be carefull, no figures may reach the lower bound or the game is over!'!@@#{CONTROLS}@(Left / Right) 'Move'@(Fire) 'Get a figure'@(UP) 'Throws figures'@@Have Fun!@@#{Nebula 2005}",
                            boldFont, graphics);
                }

                if (menuItems[menuIndex] == "Credits") {
                    drawWrappedText(
                            "#{[ C R E D I T S ]}@@Code@#(Paolo Ferri)@@Graphics@#(Lucia Bandi)@@Supervision@#(Marco Venti)@@@@#{GREETINGS TO}@#Elena Rossi@#Sara & Luca@#Dario Conti@#Gianna Pace@#Bruno & Paolo",
                            boldFont, graphics);
                }

                // Builds ten lines of centred, highlighted name and score; entry i sits at 2i and
                // 2i + 1.
                if (menuItems[menuIndex] == "Score") {
                    String text = "#{[ S C O R E ]}@";
                    for (int i = 0; i < 10; i++) {
                        text = text + "#(" + highScores[i + i + 0] + ") - " + highScores[i + i
                                + 1] + "@";
                    }

                    drawWrappedText(text, titleFont, graphics);
                }

                // Pages return early, so the transition still has to be drawn here.
                drawTransition(graphics);
                return;
            }
            graphics.setFont(boldFont);
            // Rows are the font's baseline plus 4 px apart, starting 25 px below the play area's
            // top.
            int itemHeight = boldFont.getBaselinePosition() + 4;
            for (int i = 0; i < menuItems.length; i++) {
                String label;
                // The first item's label and the sound state are chosen each frame; the array
                // itself never changes.
                if ((label = menuItems[i]) == "New Game") {
                    if (gameInProgress) {
                        label = "Continue";
                    } else {
                        label = menuItems[i];
                    }
                } else if (label == "Sounds") {
                    if (soundOn) {
                        label = menuItems[i] + " [on]";
                    } else {
                        label = menuItems[i] + " [off]";
                    }
                }

                int itemY = itemHeight * i;
                // Two copies offset one pixel each way in light yellow give an outline; the label
                // goes on top in red, or pulsing grey when selected.
                graphics.setColor(16777062);
                graphics.drawString(label, originX + 10 - 1, originY + 25 + itemY - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(label, originX + 10 + 1, originY + 25 + itemY + 1, Graphics.TOP | Graphics.LEFT);
                if (menuIndex == i) {
                    graphics.setColor(pulseColor);
                } else {
                    graphics.setColor(16711680);
                }

                graphics.drawString(label, originX + 10, originY + 25 + itemY, Graphics.TOP | Graphics.LEFT);
            }

            // Centred footer with a one-pixel shadow; the colour left from the last label serves
            // as the shadow colour.
            int halfWidth = measureText("\u00a92005 Nebula", boldFont) >> 1;
            graphics.drawString("\u00a92005 Nebula", centerX - halfWidth + 1, originY + 128 - itemHeight + 1,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString("\u00a92005 Nebula", centerX - halfWidth, originY + 128 - itemHeight,
                    Graphics.TOP | Graphics.LEFT);
            // Index 0 with a closed screen means New Game or Continue was chosen; returnToMenu is
            // excluded so the closed screen that brought play back to the menu does not start play
            // again.
            if (menuIndex == 0 && transitionClosed && !returnToMenu) {
                inMenu = false;
                opening = true;
                setAnimation(0);
                if (gameInProgress) {
                    // Continue restarts the clock from now on top of the seconds banked when
                    // leaving; a new game resets the row count and rank search.
                    timerStart = System.currentTimeMillis();
                } else {
                    rowsAdded = 0;
                    rankIndex = -1;
                    lastRowTime = System.currentTimeMillis();
                }
            }

            if (returnToMenu) {
                returnToMenu = false;
            }

            drawTransition(graphics);
            return;
        }

        // Character choice happens only before a game begins.
        if (choosingCharacter && !gameInProgress) {
            if (menuBgImage != null) {
                upArrowImage = null;
                downArrowImage = null;
                menuTileImage = null;
                menuBgImage = null;
                System.gc();
            }

            if (spinnerImage == null) {
                try {
                    spinnerImage = Image.createImage("/128/rg.png");
                    selectBgImage = Image.createImage("/128/sfondi/ms.png");
                    spinnerFrameWidth = spinnerImage.getWidth() / spinnerFrameCount;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // Fire in handleInput closed the screen: the board is set up and play starts behind
            // the black screen.
            if (transitionClosed) {
                opening = true;
                choosingCharacter = false;
                resetBoard();
                gameInProgress = true;
                timerStart = System.currentTimeMillis();
                elapsedSeconds = 0L;
                playerName = "...";
                return;
            }

            buffer.drawImage(selectBgImage, originX, originY, Graphics.TOP | Graphics.LEFT);
            // Centres the spinner over the chosen character's 64 px half of the area: character 1
            // centres it at x 96.
            drawSpinner(selectedCharacter * 64 - (spinnerFrameWidth >> 1) + 32, selectY, selectFrames);
            super.paint(graphics);
            drawTransition(graphics);
            return;
        }

        // Reached only in game mode: menu and selection images are released before the game images
        // load.
        if (menuBgImage != null) {
            upArrowImage = null;
            downArrowImage = null;
            menuTileImage = null;
            menuBgImage = null;
            System.gc();
        }

        if (spinnerImage != null) {
            spinnerImage = null;
            selectBgImage = null;
            System.gc();
        }

        if (gameBgImage == null) {
            try {
                gameBgImage = Image
                        .createImage("/128/sfondi/c.png");
                coinImage = Image
                        .createImage("/128/monete.png");
                playerImage = Image.createImage(
                        "/128/players/" + characterNames[selectedCharacter] + ".png");
                digitImage = Image.createImage("/128/numeri.png");
                blockImage = Image.createImage("/128/bl.png");
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // hudX right-aligns the HUD picture in the play area.
            hudX = 128 - gameBgImage.getWidth() + originX;
            hudY = originY;
            playerFrameWidth = playerImage.getWidth() / playerFrameCount;
            playerFrameHeight = playerImage.getHeight();
        }

        // The board background swaps after a stage change; the first game frame also loads one.
        if (stage != loadedStage || boardBgImage == null) {
            try {
                boardBgImage = Image.createImage("/128/sfondi/" + backgroundIds[stage]
                        + ".png");
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            loadedStage = stage;
        }

        if (frozen) {
            timerStart = frameTime;
            lastRowTime = frameTime;
            // freezeSeconds * 1000 ms after the bonus fired, the freeze ends.
            if (frameTime - freezeStart > freezeSeconds * 1000) {
                frozen = false;
            }
        }

        // Pushes are held back during game over and the stage-clear pause.
        if (frameTime - lastRowTime > rowInterval && !gameOver && !stageClear) {
            scrolling = true;
        }

        if (scrolling) {
            scrollOffset++;
        }

        // A new row of figures pushes the board down
        if (scrollOffset >= 12) {
            scrollOffset = 0;
            scrolling = false;
            lastRowTime = frameTime;
            // Shifts cells 0..60 one row lower, to 6..66, walking backwards so each cell is copied
            // before it is overwritten; row 0 is then refilled.
            for (int i = activeSize >> 1; i >= 0; i--) {
                cellValue[i + cols] = cellValue[i];
                cellOffset[i + cols] = cellOffset[i];
                cellFallback[i + cols] = cellFallback[i];
                cellState[i + cols] = cellState[i];
                cellTimer[i + cols] = cellTimer[i];
            }

            for (int col = 0; col < cols; col++) {
                int[] bonusCounts;
                int value;
                int chance;
                // Bonus figures (7..9) are rare and only one kind at a time
                do {
                    bonusCounts = new int[] { 0, 0, 0 };
                    // Values 1..6 are kept at once; a draw of 7..9 must also pass the odds test
                    // and the kind rule in the loop condition, otherwise the loop draws again.
                    if ((value = Math.abs(random.nextInt() % 9) + 1) <= 6) {
                        break;
                    }

                    // Counts bonus figures of each kind in cells 0..59.
                    for (int i = 0; i < activeSize >> 1; i++) {
                        if (cellValue[i] > 6) {
                            bonusCounts[cellValue[i] - 7]++;
                        }
                    }

                    // chance c is level * bonusRarity, at least 1. A bonus is kept when
                    // abs(nextInt % 4c) equals 3c, about one in 4c: at level 1 with rarity 2, c is
                    // 2 and the odds are about one in 8, falling as the level rises. It is also
                    // kept only if no other bonus kind is on the board and fewer than 2 of its own
                    // are.
                    if ((chance = level * bonusRarity) == 0) {
                        chance++;
                    }
                } while (Math.abs(random.nextInt() % ((chance << 1) + (chance << 1))) != (chance << 1) + chance
                        || (value != 7 || bonusCounts[0] >= 2 || bonusCounts[1] != 0 || bonusCounts[2] != 0)
                        && (value != 8 || bonusCounts[1] >= 2 || bonusCounts[0] != 0 || bonusCounts[2] != 0)
                        && (value != 9 || bonusCounts[2] >= 2 || bonusCounts[0] != 0 || bonusCounts[1] != 0));

                int timer = 0;
                // Bonus figures start at a random frame 0..3 so their animations are out of step.
                if (value > 6) {
                    timer = Math.abs(random.nextInt() % 4);
                }

                cellValue[col] = (byte) value;
                cellOffset[col] = 0;
                cellState[col] = 0;
                cellTimer[col] = (byte) timer;
                cellFallback[col] = 0;
            }

            // A throw in flight aims at a row that has just moved down.
            if (throwRow != -1) {
                throwRow++;
            }

            rowsAdded++;
        }

        // Close gaps in the columns
        int rowStart = 0;
        // For each row 1..10, an empty cell with a figure right below it that is neither blasting
        // nor being lifted pulls the rest of that column up by one row.
        for (int row = 1; row < rows; row++) {
            rowStart += cols;
            for (int col = 0; col < cols; col++) {
                int index = rowStart + col;
                int below = index + cols;
                if (cellValue[index] == 0
                        && cellValue[below] != 0
                        && cellState[below] < 2
                        && cellOffset[below] == 0) {
                    int target = index - cols;
                    int source = 0;
                    // Copies each following row of the column one row up, then empties the last
                    // one copied from.
                    for (int i = row; i < rows - 1; i++) {
                        source = (target += cols) + cols;
                        cellValue[target] = cellValue[source];
                        cellState[target] = cellState[source];
                        cellFallback[target] = cellFallback[source];
                        cellTimer[target] = cellTimer[source];
                    }

                    cellValue[source] = 0;
                    cellState[source] = 0;
                    cellFallback[source] = 0;
                    cellTimer[source] = 0;
                    // A figure that moved up next to a non-empty cell above may complete a group.
                    if (cellValue[index - cols] != 0) {
                        checkMatch(row, col, cellValue[index]);
                    }
                }
            }
        }

        blastCountdown--;
        bonusCountdown--;
        for (int i = 0; i < activeSize; i++) {
            // Blast of a matched normal figure: the state goes 3, 4, 5; at 6 a cell without a
            // fallback jumps to 9, then 10, and past 10 the cell empties or takes its fallback
            // value. With a fallback it steps through every state up to 10.
            if (cellState[i] >= 2 && cellValue[i] < 7 && blastCountdown <= 0) {
                cellState[i]++;
                byte state;
                if ((state = cellState[i]) == 6 && cellFallback[i] == 0) {
                    cellState[i] = 9;
                } else if (state > 10) {
                    if (cellFallback[i] != 0) {
                        cellValue[i] = cellFallback[i];
                    } else {
                        cellValue[i] = 0;
                    }

                    cellFallback[i] = 0;
                    cellState[i] = 0;
                }
            } else if (cellValue[i] > 6 && bonusCountdown <= 0) {
                cellTimer[i]++;
                byte timer;
                if ((timer = cellTimer[i]) > 3 && cellState[i] < 2) {
                    cellTimer[i] = 0;
                } else if (timer > 5) {
                    byte bestCount = -1;
                    int bestFigure = -1;
                    byte[] counts = new byte[] { 0, 0, 0, 0, 0, 0 };
                    if (cellValue[i] == 7) {
                        // Freezes the timer and the rising rows
                        frozen = true;
                        freezeSeconds = 6;
                        freezeStart = System.currentTimeMillis();
                        // Banks the elapsed seconds so the HUD clock holds its value during the
                        // freeze.
                        elapsedSeconds = (frameTime - timerStart) / 1000L + elapsedSeconds;
                        timerStart = frameTime;
                    } else if (cellValue[i] == 8) {
                        // Clears the most common figure
                        for (int j = cols; j < activeSize >> 1; j++) {
                            if (cellValue[j] > 0 && cellValue[j] < 7) {
                                counts[cellValue[j] - 1]++;
                            }
                        }

                        // Strict > with bestCount starting at -1 picks the most common value, the
                        // lowest on ties, so bestFigure is always set.
                        for (int j = 0; j < 6; j++) {
                            if (counts[j] > bestCount) {
                                bestCount = counts[j];
                                bestFigure = j;
                            }
                        }

                        if (bestFigure >= 0) {
                            // Only figures not being lifted are marked.
                            for (int j = cols; j < activeSize >> 1; j++) {
                                if (cellValue[j] == bestFigure + 1 && cellOffset[j] == 0) {
                                    cellState[j] = 2;
                                }
                            }
                        }
                    } else if (cellValue[i] == 9) {
                        // Clears the second row
                        for (int j = cols; j < cols << 1; j++) {
                            if (cellValue[j] > 0 && cellValue[j] < 7 && cellOffset[j] == 0) {
                                cellState[j] = 2;
                            }
                        }

                        // The row clear scores the highest figure points for a full row: 300 * 6 =
                        // 1800.
                        score += pointsPerFigure[pointsPerFigure.length - 1] * cols;
                    }

                    // The bonus figure itself disappears without a blast.
                    cellTimer[i] = 0;
                    cellState[i] = 0;
                    cellValue[i] = 0;
                    cellFallback[i] = 0;
                }
            }
        }

        if (blastCountdown <= 0) {
            blastCountdown = blastDelay;
        }

        if (bonusCountdown <= 0) {
            bonusCountdown = bonusDelay;
        }

        // The board picture is drawn first and partly covered by the level blocks.
        buffer.drawImage(boardBgImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
        if (!stageClear) {
            // Ten blocks in two columns of five cover the board background. Block i shows while i
            // + 1 >= level % 11, so each level uncovers one more (level 5 leaves blocks 4..9). A
            // stage is cleared when (level / 11 - 1) % 2 equals stage: level 11, 33, ... for stage
            // 0, level 22, 44, ... for stage 1.
            int stageLevel = level / 11;
            for (int i = 0; i < 10; i++) {
                // Levels 1..10 give level / 11 = 0 and (0 - 1) % 2 = -1 in Java, which matches no
                // stage, so no stage clears before level 11.
                if (!stageClear && (stageLevel - 1) % 2 == stage && !levelUp) {
                    stageClear = true;
                    stageClearTime = frameTime;
                    break;
                }

                if (i + 1 >= level % 11 && !levelUp || i + 1 == level % 11 - 1
                        && pulse % 25 > 0 && levelUp || i + 1 >= level % 11) {
                    buffer.drawImage(blockImage, i % 2 * blockImage.getWidth() + boardX, i / 2
                            * blockImage.getHeight() + boardY, Graphics.TOP | Graphics.LEFT);
                }

                if (levelUp) {
                    levelUpTicks++;
                }

                if (levelUpTicks > 500) {
                    levelUp = false;
                    levelUpTicks = 0;
                }
            }
        }

        // After the stage-clear pause the stage flips between 0 and 1 and the board refills;
        // rowsAdded is kept, so the level carries on.
        if (frameTime - stageClearTime > stageClearDuration && stageClear) {
            stageClearTime = frameTime;
            stageClear = false;
            stage++;
            if (stage > 1) {
                stage = 0;
            }

            setAnimation(0);
            resetBoard();
        }

        // Draws rows 0..10 at 12 px steps, each 12 px higher plus scrollOffset, so row 0 sits
        // hidden above the board and slides into view during a push.
        int rowIndex = -cols;
        int rowY = -12;
        int moving = 0;
        for (int row = 0; row < rows; row++) {
            if (!stageClear) {
                rowIndex += cols;
                rowY += 12;
                int cellX = -12;
                for (int col = 0; col < cols; col++) {
                    int index = rowIndex + col;
                    byte figure = (byte) (cellValue[index] - 1);
                    cellX += 12;
                    if (figure >= 0) {
                        short offset = cellOffset[index];
                        // Clips to the cell's column and the 120 px board, so row 0 and lifted
                        // figures are cut at its edges.
                        buffer.setClip(boardX + cellX + 0, boardY, 12, 120);
                        int frame = 0;
                        // A blasting normal figure shows blast frame state - 2, from 1 to 8; bonus
                        // figures show their timer frame, or frame 8 of the first figure once the
                        // timer passes 4.
                        if (cellState[index] > 2 && figure < 6) {
                            byte state;
                            if ((state = cellState[index]) == 10) {
                                figure = 0;
                            }

                            frame = state - 2;
                        } else if (figure > 5 && (frame = cellTimer[index]) > 4) {
                            frame = 8;
                            figure = 0;
                        }

                        int sourceX;
                        // The coin strip holds 72 px frames of six 12 px figures; bonus figures
                        // use 60 px runs of five frames from x 588. A value-3 figure (index 2) in
                        // state 5 takes sourceX 2 * 12 + 72 * 3 = 240.
                        if (figure < 6) {
                            sourceX = figure * 12 + 72 * frame;
                        } else {
                            sourceX = (figure - 6) * 60 + 588 + frame * 12;
                        }

                        buffer.drawImage(
                                coinImage, boardX + cellX - sourceX + 0, boardY + rowY + offset - 12 + scrollOffset,
                                Graphics.TOP | Graphics.LEFT);
                        // Lifted figures move down 32 px a frame; once offset plus row position
                        // passes 128 they leave the board and join the hand, which takes the first
                        // one's value. A figure in row 2 (rowY 24) is collected on the third
                        // frame, when its offset reaches 128.
                        if (cellOffset[index] > 0) {
                            moving = 1;
                            cellOffset[index] += liftSpeed;
                            if (cellOffset[index] + rowY > 128) {
                                heldCount++;
                                if (heldValue == -1) {
                                    heldValue = cellValue[index];
                                }

                                cellValue[index] = 0;
                                cellOffset[index] = 0;
                            }
                        }
                    }
                }
            }
        }

        // Fire is enabled again only after no figure is moving.
        if (moving == 0 && lifting) {
            lifting = false;
        }

        // Draws the thrown stack rising in its column 32 px a frame; it lands when throwY reaches
        // the target row's top, e.g. row 3 (36 px) lands on the third frame as throwY goes 96, 64,
        // 32.
        if (throwCol != -1) {
            int columnX = throwCol * 12;
            int sourceX = (heldValue - 1) * 12;
            if (heldValue > 6) {
                sourceX = (heldValue - 1 - 6) * 12 * 5 + 588;
            }

            for (int i = 0; i < heldCount; i++) {
                buffer.setClip(boardX + columnX, boardY, 12, 120);
                buffer.drawImage(
                        coinImage, boardX + columnX - sourceX, boardY + i * 12 + throwY,
                        Graphics.TOP | Graphics.LEFT);
            }

            throwY += throwSpeed;
            if (throwY <= throwRow * 12) {
                sound.playLandSound();
                // Fills heldCount cells from the landing row downward, then checks for a group
                // from the landing cell.
                int start = throwRow * cols + throwCol;
                for (int i = 0; i < heldCount; i++) {
                    cellValue[start + i * cols] = (byte) heldValue;
                }

                checkMatch(throwRow, throwCol, heldValue);
                throwCol = -1;
                heldCount = 0;
                heldValue = -1;
                throwRow = -1;
            }
        }

        if (shownLevel != level) {
            levelUp = true;
            shownLevel = level;
            setAnimation(1);
        }

        if (stageClear) {
            setAnimation(1);
        }

        // skinOffset moves every frame 9 frames right in the strip when danger is 1, into the
        // second set.
        int playerX = playerCol * 12 + boardX - 10;
        int skinOffset = ((danger << 3) + danger) * playerFrameWidth;
        buffer.setClip(playerX, boardY + 120 - playerFrameHeight + 1, playerFrameWidth, playerFrameHeight);
        if (animation == 0) {
            buffer.drawImage(
                    playerImage, playerX - idleFrames[animationFrame] * playerFrameWidth - skinOffset + 3,
                    boardY + 120 - playerFrameHeight + 1, Graphics.TOP | Graphics.LEFT);
        }

        if (animation == 1) {
            buffer.drawImage(
                    playerImage, playerX - levelUpFrames[animationFrame] * playerFrameWidth - skinOffset + 3,
                    boardY + 120 - playerFrameHeight + 1, Graphics.TOP | Graphics.LEFT);
        }

        if (animation == 2) {
            buffer.drawImage(
                    playerImage, playerX - gameOverFrames[animationFrame] * playerFrameWidth - skinOffset + 3,
                    boardY + 120 - playerFrameHeight + 1, Graphics.TOP | Graphics.LEFT);
        }

        if (animation == 3) {
            buffer.drawImage(
                    playerImage, playerX - actionFrames[animationFrame] * playerFrameWidth - skinOffset + 3,
                    boardY + 120 - playerFrameHeight + 1, Graphics.TOP | Graphics.LEFT);
        }

        // The held figure is drawn in the bottom cell of the player's column.
        if (heldValue != -1 && !gameOver) {
            int sourceX = (heldValue - 1) * 12;
            if (heldValue > 6) {
                sourceX = (heldValue - 1 - 6) * 12 * 5 + 588;
            }

            buffer.setClip(boardX + playerCol * 12, boardY, 12, 120);
            buffer.drawImage(
                    coinImage, boardX + playerCol * 12 - sourceX, boardY + 120 - 12, Graphics.TOP | Graphics.LEFT);
        }

        buffer.setClip(originX, originY, 128, 128);
        buffer.drawImage(gameBgImage, hudX, hudY, Graphics.TOP | Graphics.LEFT);
        String string;
        // During a freeze the clock is skipped on frames whose time is a multiple of 125 ms, so it
        // flickers.
        if (!frozen || frozen && frameTime % 125L > 0L) {
            string = String.valueOf((frameTime - timerStart) / 1000L + elapsedSeconds);
            int length = string.length();
            // Zero-pads to six digits: 47 becomes 000047.
            for (int i = 0; i < 6 - length; i++) {
                string = "0" + string;
            }

            drawDigits(string, originX + hudLeft, originY + hudTop);
        }

        if (score > 999999) {
            score = 0;
        }

        string = String.valueOf(score);
        int length = string.length();
        for (int i = 0; i < 6 - length; i++) {
            string = "0" + string;
        }

        drawDigits(string, originX + hudLeft, originY + hudTop + hudSpacing);
        string = String.valueOf(level);
        length = string.length();
        for (int i = 0; i < 6 - length; i++) {
            string = "0" + string;
        }

        drawDigits(string, originX + hudLeft, originY + hudTop + hudSpacing + hudSpacing);
        string = String.valueOf(combo);
        length = string.length();
        for (int i = 0; i < 6 - length; i++) {
            string = "0" + string;
        }

        drawDigits(string, originX + hudLeft, originY + hudTop + hudSpacing + hudSpacing + hudSpacing);
        super.paint(graphics);
        // While holding, figures of the same value on rows 1..9 are outlined in pulsing grey on
        // the screen, following the current scroll offset.
        if (heldValue != -1) {
            graphics.setColor(pulseColor);
            for (int i = cols; i < activeSize >> 1; i++) {
                if (cellValue[i] == heldValue && cellOffset[i] == 0) {
                    graphics.drawRect(i % cols * 12 + boardX + 0, i / cols
                            * 12 + boardY - 12 + scrollOffset,
                            12, 12);
                }
            }
        }

        // Idle and game-over tables loop; level-up and action tables play once and return to idle.
        animationFrame++;
        if (animation == 0 && animationFrame >= idleFrames.length) {
            animationFrame = 0;
        }

        if (animation == 1 && animationFrame >= levelUpFrames.length) {
            animationFrame = 0;
            setAnimation(0);
        }

        if (animation == 2 && animationFrame >= gameOverFrames.length) {
            animationFrame = 0;
        }

        if (animation == 3 && animationFrame >= actionFrames.length) {
            animationFrame = 0;
            setAnimation(0);
        }

        // Name box centred in the play area, 11 'W' widths wide and 3.5 font heights tall, holding
        // a prompt, a row of eleven letters from firstLetter and the name so far.
        if (enteringName && !scoreSaved) {
            int charWidth = titleFont.charWidth('W');
            int fontHeight = titleFont.getBaselinePosition();
            int boxWidth = charWidth * 11;
            int halfHeight = fontHeight >> 1;
            int boxX = centerX - (boxWidth >> 1);
            int boxY = centerY - (halfHeight << 1) + halfHeight;
            graphics.setColor(6250480);
            graphics.fillRect(boxX, boxY, boxWidth, (fontHeight << 1) + fontHeight + halfHeight);
            graphics.setColor(14671839);
            graphics.drawRect(boxX, boxY, boxWidth, (fontHeight << 1) + fontHeight + halfHeight);
            String prompt = "Insert your Name";
            int promptHalf = measureText(prompt, plainFont) >> 1;
            graphics.setFont(plainFont);
            graphics.setColor(0);
            graphics.drawString(
                    prompt, boxX + 2 + 1 + (boxWidth >> 1) - promptHalf, boxY + 1, Graphics.TOP
                            | Graphics.LEFT);
            graphics.setColor(11513775);
            graphics.drawString(
                    prompt, boxX + 2 + (boxWidth >> 1) - promptHalf, boxY, Graphics.TOP
                            | Graphics.LEFT);
            int letter = firstLetter;
            graphics.setFont(boldFont);
            for (int i = 0; i < 11; i++) {
                int letterX = i * charWidth;
                char chr;
                // The selected letter is drawn in titleFont and pulsing grey, the others in
                // boldFont and red; every letter takes one 'W' width.
                if ((chr = (char) letter) == selectedLetter) {
                    graphics.setFont(titleFont);
                }

                graphics.setColor(0);
                graphics.drawChar(
                        chr, boxX + 1 + 2 + letterX, boxY + 1 + fontHeight, Graphics.TOP | Graphics.LEFT);
                if (chr == selectedLetter) {
                    graphics.setColor(pulseColor);
                } else {
                    graphics.setColor(16711680);
                }

                graphics.drawChar(
                        chr, boxX + letterX + 2, boxY + fontHeight, Graphics.TOP | Graphics.LEFT);
                if (chr == selectedLetter) {
                    graphics.setFont(boldFont);
                }

                if (chr == selectedLetter) {
                    titleFont.charWidth(chr);
                } else {
                    boldFont.charWidth(chr);
                }

                letter++;
            }

            int nameHalf = measureText(playerName, titleFont) >> 1;
            graphics.setFont(titleFont);
            graphics.setColor(0);
            graphics.drawString(
                    playerName, boxX + 1 + (boxWidth >> 1) - nameHalf, boxY + fontHeight + fontHeight + 1, Graphics.TOP
                            | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString(
                    playerName, boxX + (boxWidth >> 1) - nameHalf, boxY + fontHeight + fontHeight, Graphics.TOP
                            | Graphics.LEFT);
        }

        // Level rises every 12 pushed rows. The interval is 14000 - 550 * level ms with a floor of
        // 4000: 13450 ms at level 1, 4000 ms from level 19 on.
        level = rowsAdded / 12 + 1;
        rowInterval = 10000 - 550 * level + 4000;
        if (rowInterval < 4000) {
            rowInterval = 4000;
        }

        danger = 0;
        if (!gameOver) {
            // With 11 rows, lastRow starts at index 60 (row 10) and warningRow at (11 - 2) * 6 - 6
            // = 48 (row 8). The game ends when a column holds figures that are not blasting in
            // both rows 9 and 10.
            int lastRow = rows * cols - cols;
            int warningRow = (rows - (rows >> 2)) * cols - cols;
            for (int col = 0; col < cols; col++) {
                int index = lastRow + col;
                if (cellValue[index] != 0
                        && cellValue[index - cols] != 0
                        && cellState[index - cols] < 2
                        && cellState[index] < 2) {
                    sound.playGameOverSound();
                    gameOver = true;
                }

                if (cellValue[warningRow + col] != 0) {
                    danger = 1;
                }
            }
        }

        if (gameOver && !enteringName) {
            if (rankIndex == -1) {
                // Rank is the first entry the score equals or beats, so ties go above: against
                // 10000, 9000, ... a score of 9000 takes rank 1.
                for (int i = 0; i < 10; i++) {
                    if (score >= Integer.parseInt(highScores[i + i + 1])) {
                        rankIndex = i;
                        break;
                    }
                }
            }

            // A qualifying score opens the name box first; the game-over message shows once the
            // name is saved, or at once when the score ranks nowhere.
            if (rankIndex != -1 && !scoreSaved) {
                enteringName = true;
            } else {
                graphics.setFont(titleFont);
                String message = "GAME OVER";
                int halfWidth = measureText(message, titleFont) >> 1;
                int halfHeight = titleFont.getBaselinePosition() >> 1;
                graphics.setColor(16776960);
                graphics.drawString(
                        message, centerX - halfWidth + 1, centerY - halfHeight + 1, Graphics.TOP
                                | Graphics.LEFT);
                graphics.drawString(
                        message, centerX - halfWidth - 1, centerY - halfHeight - 1, Graphics.TOP
                                | Graphics.LEFT);
                graphics.setColor(16711680);
                graphics.drawString(
                        message, centerX - halfWidth, centerY - halfHeight, Graphics.TOP
                                | Graphics.LEFT);
                setAnimation(2);
            }
        }

        if (stageClear) {
            graphics.setFont(titleFont);
            String message = "GREAT !!! BABY";
            int halfWidth = measureText(message, titleFont) >> 1;
            int halfHeight = titleFont.getBaselinePosition() >> 1;
            graphics.setColor(16776960);
            graphics.drawString(
                    message, centerX - halfWidth + 1, centerY - halfHeight + 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(
                    message, centerX - halfWidth - 1, centerY - halfHeight - 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16711680);
            graphics.drawString(
                    message, centerX - halfWidth, centerY - halfHeight, Graphics.TOP | Graphics.LEFT);
        }

        // The transition is drawn over everything; the second updatePulse makes the pulse move two
        // steps a frame.
        drawTransition(graphics);
        updatePulse();
    }

    /**
     * Moves pulse 25 units a call, bouncing between 0 and 255; a call that clamps at 255 turns the
     * ramp down without stepping further.
     */
    private static void updatePulse() {
        if (pulseRising) {
            pulse += 25;
        }

        if (pulse > 255) {
            pulse = 255;
            pulseRising = false;
            return;
        }

        if (!pulseRising) {
            pulse -= 25;
        }

        if (pulse < 0) {
            pulse = 0;
            pulseRising = true;
        }
    }

    /**
     * Restarts the frame counter only on a change, so calling this every frame with the same
     * animation keeps it running.
     */
    private static void setAnimation(int next) {
        if (animation != next) {
            animationFrame = 0;
        }

        animation = next;
    }

    /**
     * Reads the newest record, the one whose id is one below getNextRecordID, and splits it into
     * up to 20 comma-terminated fields in name, score order. Fields past the last comma keep their
     * current values, so a short record leaves defaults in place; an id of 0 or less means no
     * record exists and nothing is read.
     */
    private static void loadScores() {
        byte[] bytes = null;

        try {
            int index;
            if ((index = recordStore.getNextRecordID()) - 1 > 0) {
                bytes = recordStore.getRecord(index - 1);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        if (bytes != null) {
            int start = 0;
            String string = new String(bytes);
            for (int i = 0; i < 20; i++) {
                int comma;
                if ((comma = string.indexOf(",", start)) == -1) {
                    return;
                }

                highScores[i] = string.substring(start, comma);
                start = comma + 1;
            }
        }
    }

    /**
     * Writes the 20 entries as one string, each field followed by a comma, the format loadScores
     * parses. It overwrites the newest record when one exists and adds the first one otherwise;
     * errors are printed and the scores then stay only in memory.
     */
    private static void saveScores() {
        String string = "";
        for (int i = 0; i < 20; i++) {
            string = string + String.valueOf(highScores[i]);
            string = string + ",";
        }

        byte[] bytes = string.getBytes();
        try {
            int recordId;
            if ((recordId = recordStore.getNextRecordID() - 1) > 0) {
                recordStore.setRecord(recordId, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }

            recordStore.getNumRecords();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Walks left from (row, col) over cells of the value still in state 0, marking each with state
     * 1 and counting it, and branches up and down from each one; the mutual recursion with the
     * other flood methods covers the whole connected group, and the marks keep any cell from
     * counting twice.
     */
    private final int floodLeft(int row, int col, int value) {
        int index = row * cols + col;
        int count = 0;
        for (int column = col; column >= 0 && cellValue[index] == value
                && cellState[index] == 0; index--, column--) {
            count++;
            cellState[index] = 1;
            count += floodUp(row - 1, column, value);
            count += floodDown(row + 1, column, value);
        }
        return count;
    }

    /**
     * Same as floodLeft toward higher columns, stopping at the last column.
     */
    private final int floodRight(int row, int col, int value) {
        int index = row * cols + col;
        int count = 0;
        for (int column = col; column < cols; column++) {
            if (cellValue[index] != value || cellState[index] != 0) {
                return count;
            }

            count++;
            cellState[index] = 1;
            count += floodUp(row - 1, column, value);
            count += floodDown(row + 1, column, value);
            index++;
        }
        return count;
    }

    /**
     * Walks toward row 1, branching left and right at each cell; row 0, the incoming row, is never
     * counted.
     */
    private final int floodUp(int row, int column, int value) {
        int index = row * cols + column;
        int count = 0;
        for (int r = row; r >= 1; r--) {
            if (cellValue[index] != value || cellState[index] != 0) {
                return count;
            }

            count++;
            cellState[index] = 1;
            count += floodLeft(r, column - 1, value);
            count += floodRight(r, column + 1, value);
            index -= cols;
        }
        return count;
    }

    /**
     * Walks toward higher rows, branching left and right at each cell, until a cell breaks the
     * run.
     */
    private final int floodDown(int row, int column, int value) {
        int index = row * cols + column;
        int count = 0;
        for (int r = row; r < rows - 1 << 1; r++) {
            if (cellValue[index] != value || cellState[index] != 0) {
                return count;
            }

            count++;
            cellState[index] = 1;
            count += floodLeft(r, column - 1, value);
            count += floodRight(r, column + 1, value);
            index += cols;
        }
        return count;
    }

    // Counts the connected figures of the given value, marking them with state 1
    private final int countMatches(int row, int col, int value) {
        // Clears marks left by an earlier count so they do not block this one; blasting cells keep
        // their state and the flood skips them.
        for (int i = cols; i < activeSize; i++) {
            if (cellState[i] == 1) {
                cellState[i] = 0;
            }
        }

        // The starting cell counts as 1 without its value being checked, so the caller passes the
        // value that is there.
        cellState[row * cols + col] = 1;
        int count = 1;
        count += floodLeft(row, col - 1, value);
        count += floodRight(row, col + 1, value);
        count += floodUp(row - 1, col, value);
        count += floodDown(row + 1, col, value);
        return count;
    }

    /**
     * Records the press for handleInput and forwards it to GameCanvas, which keeps the key-state
     * bits read by getKeyStates.
     */
    public final void keyPressed(int keyCode) {
        keyPending = true;
        rawKey = keyCode;
        if (!keepKeySign) {
            lastKey = Math.abs(keyCode);
        } else {
            lastKey = keyCode;
        }

        // Some devices reject positive key codes for soft keys
        if (!keyChecked) {
            try {
                super.keyPressed(lastKey);
            } catch (Exception exception) {
                keyChecked = true;
                keepKeySign = true;
                lastKey = -lastKey;
            }
        }

        super.keyPressed(lastKey);
    }

    /**
     * Applies one key press per frame to the active mode, in the same order paint uses: game-over
     * screen, character choice, name entry, menu and pages, then play. Both held-key bits from
     * getKeyStates and the game action of the raw code are accepted, so Fire works either way.
     * Mode switches only set closing and flags; paint carries them out once the screen is black.
     */
    private final void handleInput() {
        int keys;
        // Holding game key A slows the loop to one frame a second.
        if (((keys = getKeyStates()) & GameCanvas.GAME_A_PRESSED) != 0) {
            frameDelay = 1000;
        } else {
            frameDelay = 50;
        }

        // Keys are handled only after the intro and once per pressed event. getKeyStates reports
        // the keys held or pressed since its last call.
        if (keyPending && introStep >= 3) {
            keyPending = false;

            int key = lastKey;
            lastKey = 0;
            int action = 0;
            if (rawKey != 0) {
                action = getGameAction(rawKey);
            }

            rawKey = 0;
            // Nothing is handled while a transition runs.
            if (!closing && !opening) {
                if (gameOver && !enteringName) {
                    if ((keys & GameCanvas.FIRE_PRESSED) != 0 || action == GameCanvas.FIRE) {
                        heldValue = -1;
                        heldCount = 0;
                        returnToMenu = true;
                        closing = true;
                    }

                    return;
                }

                if (choosingCharacter) {
                    // Left and right move between characters, clamped to the list; Fire closes the
                    // screen and paint then starts the game.
                    if ((keys & GameCanvas.FIRE_PRESSED) == 0 && action != GameCanvas.FIRE || gameInProgress) {
                        if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
                            selectedCharacter--;
                            sound.playMoveSound();
                            spinnerFrame = 0;
                        }

                        if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
                            selectedCharacter++;
                            sound.playMoveSound();
                            spinnerFrame = 0;
                        }

                        if (selectedCharacter < 0) {
                            selectedCharacter = 0;
                        }

                        if (selectedCharacter >= characterCount) {
                            selectedCharacter = characterCount - 1;
                        }

                        return;
                    }

                    closing = true;
                    return;
                }

                if (enteringName) {
                    if ((keys & GameCanvas.FIRE_PRESSED) == 0 && action != GameCanvas.FIRE) {
                        if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
                            // The window of eleven letters shifts with the selection: a left move
                            // with the selection below window position 6, or a right move past
                            // position 4, moves firstLetter by one. Keeping firstLetter within
                            // 65..80 makes the window end at 'Z'.
                            if (selectedLetter < firstLetter + 6) {
                                firstLetter--;
                            }

                            selectedLetter--;
                        }

                        if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
                            if (selectedLetter > firstLetter + 4) {
                                firstLetter++;
                            }

                            selectedLetter++;
                        }

                        if (firstLetter < 65) {
                            firstLetter = 65;
                        }

                        if (firstLetter > 80) {
                            firstLetter = 80;
                        }

                        if (selectedLetter < 65) {
                            selectedLetter = 65;
                        }

                        if (selectedLetter > 90) {
                            selectedLetter = 90;
                        }

                        return;
                    }

                    // Fire fills the first '.' with the selected letter; filling the last one
                    // stores the entry.
                    int dot;
                    if ((dot = playerName.indexOf(".")) != -1) {
                        playerName = playerName.substring(0, dot) + String.valueOf((char) selectedLetter)
                                + playerName.substring(dot + 1);
                        if (playerName.indexOf(".") == -1) {
                            enteringName = false;
                            scoreSaved = true;
                            if (scoreBackup == null) {
                                scoreBackup = new String[20];
                            }

                            for (int i = 0; i < 20; i++) {
                                scoreBackup[i] = highScores[i];
                            }

                            // Inserts at rankIndex and shifts the lower ranks down one from the
                            // copy, dropping the tenth: with rankIndex 2, old ranks 2..8 become
                            // 3..9.
                            highScores[(rankIndex << 1) + 0] = playerName;
                            highScores[(rankIndex << 1) + 1] = String.valueOf(score);
                            for (int rank = rankIndex; rank < 9; rank++) {
                                highScores[(rank + 1 << 1) + 0] = scoreBackup[(rank << 1) + 0];
                                highScores[(rank + 1 << 1) + 1] = scoreBackup[(rank << 1) + 1];
                            }
                        }
                    }

                    return;
                }

                if (inMenu) {
                    // Fire on an open page only closes it; otherwise the arrows scroll the page or
                    // move the menu selection.
                    if ((keys & GameCanvas.FIRE_PRESSED) == 0 && action != GameCanvas.FIRE || !showingPage) {
                        if (showingPage) {
                            // A page that fits does not scroll.
                            if (textLineCount == visibleLines) {
                                return;
                            }

                            if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
                                textScroll++;
                            }

                            if ((keys & GameCanvas.UP_PRESSED) != 0) {
                                textScroll--;
                            }

                            if (textScroll < 0) {
                                textScroll = 0;
                            }

                            // A 20-line page with 13 visible lines scrolls from 0 to 7.
                            if (textScroll + visibleLines >= textLineCount) {
                                textScroll = textLineCount - visibleLines;
                            }

                            return;
                        }

                        if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
                            menuIndex++;
                            sound.playMoveSound();
                        }

                        if ((keys & GameCanvas.UP_PRESSED) != 0) {
                            menuIndex--;
                            sound.playMoveSound();
                        }

                        if (menuIndex > menuItems.length - 1) {
                            menuIndex = menuItems.length - 1;
                        }

                        if (menuIndex < 0) {
                            menuIndex = 0;
                        }

                        if ((keys & GameCanvas.FIRE_PRESSED) != 0 || action == GameCanvas.FIRE) {
                            if (menuItems[menuIndex] == "New Game" || menuItems[menuIndex] == "Continue") {
                                closing = true;
                                if (!gameInProgress) {
                                    choosingCharacter = true;
                                    return;
                                }

                                choosingCharacter = false;
                                return;
                            }

                            if (menuItems[menuIndex] == "Sounds") {
                                // Sound can be turned on only when at least one of the two audio
                                // flags is clear; otherwise Fire leaves it off.
                                if (!soundOn && (!AudioSettings.unsupported || !AudioSettings.unavailable)) {
                                    sound.setEnabled(true);
                                    soundOn = true;
                                    return;
                                }

                                sound.setEnabled(false);
                                soundOn = false;
                                return;
                            }

                            if (menuItems[menuIndex] == "Help" || menuItems[menuIndex] == "Credits"
                                    || menuItems[menuIndex] == "Score") {
                                // Resets the text metrics so the page is measured afresh; paint
                                // shows it once the screen is closed.
                                closing = true;
                                textMargin = -1;
                                lineHeight = -1;
                                textLength = -1;
                                measuredScroll = -1;
                                return;
                            }

                            if (menuItems[menuIndex] == "Quit") {
                                stopGame();
                            }
                        }

                        return;
                    }

                    closing = true;
                    return;
                }

                // '*', soft keys or the clear key return to the menu
                if (key == GameCanvas.KEY_STAR || key == 6 && (keys & GameCanvas.DOWN_PRESSED) == 0
                        || key == 21) {
                    returnToMenu = true;
                    if (!gameOver) {
                        // Banks the running clock so Continue resumes where it stopped.
                        elapsedSeconds = (frameTime - timerStart) / 1000L + elapsedSeconds;
                    }

                    timerStart = frameTime;
                    closing = true;
                }

                if ((keys & GameCanvas.LEFT_PRESSED) > 0 && !choosingCharacter
                        && !enteringName) {
                    playerCol--;
                }

                if ((keys & GameCanvas.RIGHT_PRESSED) > 0 && !choosingCharacter
                        && !enteringName) {
                    playerCol++;
                }

                if (playerCol >= cols) {
                    playerCol = cols - 1;
                }

                if (playerCol < 0) {
                    playerCol = 0;
                }

                // Down cuts the row interval to 0, so the next paint starts a push; paint
                // recomputes the interval at its end.
                if ((keys & GameCanvas.DOWN_PRESSED) > 0) {
                    rowInterval = 0;
                }

                // Fire lifts the lowest run of equal figures in the player's column
                if (((keys & GameCanvas.FIRE_PRESSED) != 0 || action == GameCanvas.FIRE) && throwCol == -1 && !lifting) {
                    setAnimation(3);
                    int held = heldValue;
                    // Scans the player's column from the bottom row toward row 1, skipping empty
                    // cells and stopping at a blasting cell; matching figures get cellOffset
                    // liftSpeed, which starts their move in paint. With figures already in hand
                    // only their value is taken, and a different value ends the scan.
                    int index = (rows - 1) * cols + playerCol;
                    for (int row = rows - 1; row >= 1
                            && cellState[index] <= 1; row--) {
                        byte value;
                        if ((value = cellValue[index]) == 0) {
                            index -= cols;
                        } else if (value != 0
                                && (held == -1 || held == value)) {
                            sound.playPickSound();
                            held = value;
                            if (cellOffset[index] == 0) {
                                cellOffset[index] = liftSpeed;
                            }

                            index -= cols;
                            lifting = true;
                        } else {
                            if (value != held && held != -1) {
                                break;
                            }

                            index -= cols;
                        }
                    }
                }

                // Up throws the held figures back into the column
                if ((keys & GameCanvas.UP_PRESSED) != 0 && heldValue != -1
                        && throwRow == -1) {
                    setAnimation(3);
                    // Finds the first empty cell from row 1 down in the player's column; the throw
                    // lands there, and a column with no empty row ends the game.
                    int index = cols + playerCol;
                    int row = 1;
                    while (row < rows) {
                        if (cellValue[index] != 0) {
                            index += cols;
                            row++;
                            continue;
                        }

                        sound.playThrowSound();
                        throwRow = row;
                        throwCol = playerCol;
                        throwY = 128;
                        break;
                    }
                    if (throwRow == -1) {
                        gameOver = true;
                    }

                    return;
                }
            }
        }
    }

    // Repaints synchronously instead of flushing the off-screen buffer
    public final void flushGraphics() {
        repaint();
        serviceRepaints();
    }

    /**
     * One frame: input first, so this frame's paint already sees its effects.
     */
    private final void update() {
        handleInput();
        flushGraphics();
    }

    /**
     * Sums per-character widths; used to centre labels and messages.
     */
    private final static int measureText(String text, Font font) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
        }

        return width;
    }

    /**
     * Frame loop on the game thread: each frame stamps frameTime, runs update and sleeps the rest
     * of frameDelay, e.g. a 30 ms frame with a 50 ms delay sleeps 20 ms. A frame longer than
     * frameDelay is followed at once by the next. When the loop ends the MIDlet is destroyed.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        while (running && thread == gameThread) {
            if (!paused) {
                frameTime = System.currentTimeMillis();
                update();
                int spent;
                if ((spent = (int) (System.currentTimeMillis() - frameTime)) < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - spent);
                    } catch (Exception exception) {
                    }
                }
            }

        }

        midlet.notifyDestroyed();
    }

}
