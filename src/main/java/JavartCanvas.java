/*
 * Runs a column puzzle game on a MIDP GameCanvas. Rows of random figures push down from the top,
 * and the player at the bottom pulls the lowest run of one figure out of a column and throws it
 * into another, so that big enough groups of the same figure clear. A thread started by start()
 * loops in run, calling handleInput and then flushGraphics, whose repaint and serviceRepaints make
 * paint run before the loop goes on, so paint both advances the game state and draws it. paint
 * picks the screen from shared flags (introStep, inMenu, scrollingText, characterSelect,
 * enterName, gameOver), and screens change only through the fadingOut, fadeDone and fadingIn
 * handshake of drawTransition. The board lives in five parallel arrays indexed row*boardCols+col,
 * which the group counters, the clearing animation and the input code all read and write, while
 * high scores are loaded from a record store in the constructor, changed by name entry and written
 * back by stop.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Most game state sits in static fields, so it belongs to the class rather than to one canvas; the
 * constructor, resetBoard and the menu code reset the parts a new game needs.
 */
public final class JavartCanvas
    extends GameCanvas
    implements Runnable
{
    /**
     * Time of the current frame, taken by run just before tickUpdate; paint compares every timer
     * with it, so all checks in one frame see one instant.
     */
    static private long now = 0L;
    /**
     * Written by start, stop, pause and resume and read by the loop in run on the game thread;
     * volatile makes those writes visible to the loop without locking.
     */
    public volatile boolean running;
    public volatile boolean paused;
    public MIDlet midlet;
    /**
     * Off-screen buffer of the GameCanvas: board, menu backgrounds and HUD digits are drawn here,
     * and super.paint(g) copies it to the screen each frame.
     */
    private Graphics graphics = getGraphics();
    private AudioSettings sound;
    private static final Font smallFont= Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    private static final Font menuFont= Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    private static final Font titleFont= Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_LARGE);
    /**
     * Order matters: index 0 is the entry whose fire starts or resumes play, and the menu, text
     * and input code compare the selected entry with == against these same literals, which holds
     * because equal string literals are one interned object.
     */
    private static final String[] menuItems = new String[] {
        "New Game",
        "Sounds",
        "Score",
        "Help",
        "Credits",
        "Quit"
    };
    /**
     * Gray level 0..255 moved by updatePulse in steps of 25; paint turns it into a gray color for
     * the selected menu entry, the name cursor, held-figure outlines and '{' text shadows.
     */
    private static int pulse = 0;
    private static boolean pulseRising=false;
    /**
     * inMenu selects the menu screen in paint; gameInProgress marks a started game, so the menu
     * then shows the first entry as a resume and does not start menu music.
     */
    private boolean inMenu = true;
    private boolean gameInProgress = false;
    /**
     * Multiplies level in the spawn roll for bonus figures, so a larger value makes them rarer.
     */
    private int bonusRarity=2;
    private static boolean soundOn = true;
    /**
     * Transition handshake: fadingOut grows a black square until it covers the play area and sets
     * fadeDone; screens switch only while fadeDone is set and then set fadingIn, which clears both
     * flags and shrinks the square away.
     */
    private static boolean fadingOut = false;
    private static boolean fadingIn = false;
    private static boolean returnToMenu = false;
    private static boolean fadeDone = false;
    /**
     * Selected menu entry, kept in 0..menuItems.length-1 by handleInput.
     */
    private static int menuIndex = 0;
    /**
     * Offset of the transition square's corner from the screen center, and its side; each step
     * moves the corner by transitionStep and changes the side by twice that, so the square stays
     * centered.
     */
    private static int transitionX = 0;
    private static int transitionY = 0;
    private static int transitionSize = 0;
    private static int transitionStep = 16;
    private static boolean gameOver = false;
    /**
     * Figure size in pixels, and also the number of frames a new row takes to scroll in, since
     * tickCounter counts up to it and is added to every drawn figure's y.
     */
    private static int cellSize= 18;
    private static int hudY= 20;
    private static int hudX= 3;
    private static int hudSpacing= 45;
    private static int selectY= 52;
    /**
     * visibleRows is the height of the text window; maxLines starts there and drawWrappedText
     * lowers it to the line count of a shorter text.
     */
    private static int visibleRows = 14;
    /**
     * Font and text measurements cached by drawWrappedText; -1 means not measured, and every
     * switch to a new text resets them.
     */
    private static int cachedCharWidth = -1;
    private static int cachedLineHeight = -1;
    private static int cachedTextLength = -1;
    private static int maxLines=visibleRows;
    /**
     * 6 columns and, at class load, 11 rows (198/18); the constructor sizes the arrays from these
     * values and then raises boardRows to 12.
     */
    private static int boardCols= 108/cellSize;
    private static int boardRows= 198/cellSize;
    private static int boardOffsetX = 0;
    private static int boardOffsetY = 0;
    /**
     * Top-left of the board image and figure grid: 54,11 inside the 176x208 play area, plus the
     * centering offset.
     */
    private static int boardX;
    private static int boardY;
    private static int boardBgX = 0;
    private static int boardBgY = 0;
    /**
     * Real screen size, with the height raised to at least 208 by the constructor.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    private static int centerX;
    private static int centerY;
    /**
     * A thrown stack in flight: pendingDropRow is its target row (-1 when none), dropColumn its
     * column and dropOffsetY its current height, which starts at 208 and falls by 32 each frame
     * until it reaches the row.
     */
    private static int pendingDropRow = -1;
    private static int dropColumn = -1;
    private static int dropOffsetY = 208;
    /**
     * Column under the player, clamped to 0..boardCols-1.
     */
    private static int cursorCol = 0;
    /**
     * Figures held by the player: pendingGem is their type (-1 when nothing is held) and
     * pendingCount how many; sliding figures add to them as they leave the board.
     */
    private static int pendingGem = -1;
    private static int pendingCount = 0;
    private static RecordStore recordStore;
    /**
     * Board arrays, one entry per cell at row*boardCols+col, row 0 being the spawn row above the
     * visible rows. cellTypes: 0 empty, 1..6 ordinary figures, 7..9 bonus figures. cellFlags: 0
     * idle, 1 marked by the current group count, 2..10 clearing. cellCounters drives bonus
     * animation and triggering, cellOffsets is the pixel offset of a figure sliding down to the
     * player, and cellExtra is the type a clearing cell turns into.
     */
    private static byte[] cellTypes;
    private static byte[] cellFlags;
    private static byte[] cellExtra;
    private static byte[] cellCounters;
    private static short[] cellOffsets;
    /**
     * Time of the last new row (or intro step); a new row is due once now-lastTick exceeds
     * dropIntervalMs.
     */
    private static long lastTick;
    /**
     * Start time and length in seconds of the time freeze set off by bonus figure 7.
     */
    private static long bonusStartTime = 0;
    /**
     * tickDue starts the scroll of a new row; tickCounter then counts frames up to cellSize before
     * the rows really shift.
     */
    private static boolean tickDue = false;
    private static int tickCounter = 0;
    /**
     * score and the largest cleared group of the game, both shown in the HUD.
     */
    private static int score=0;
    private static int maxCombo = 0;
    /**
     * level is recomputed from levelTicks at the end of each game frame; a difference from
     * prevLevel starts the level-up flash.
     */
    private int prevLevel=1;
    private int level=1;
    /**
     * Points per figure for ordinary types 1..6, indexed by type-1; the last entry also prices the
     * row clear of bonus figure 9.
     */
    private static final int[] scoreTable = {15,40,80,120,200,300};
    /**
     * Milliseconds between new rows, recomputed from level every game frame; handleInput sets it
     * to 0 on DOWN to call the next row at once.
     */
    private static int dropIntervalMs = 0;
    private static int cellCount = 0;
    /**
     * Width of one frame in the player sprite strip: the strip width divided by playerFrameCols.
     */
    private static int playerFrameWidth;
    /**
     * animState selects the frame table (0 idle, 1 level-up and bonus screen, 2 game over, 3 grab
     * or throw) and animFrame indexes it, one entry per frame.
     */
    private static int animState = 0;
    private static int animFrame = 0;
    /**
     * Frame tables: each entry is a column of the player strip for one game frame. Tables 1 and 3
     * play once and return to idle; tables 0 and 2 loop.
     */
    private static final int[] idleFrames =  {0,0,0,0,1,1,1,1,0,0,0,0,1,1,1,1,0,0,0,0,1,1,1,1,0,0,0,0,1,1,1,1,2,2,2,3,3,3,2,2,2,3,3,3,2,2,2,3,3,3};
    private static final int[] levelUpFrames =  {7,7,7,7,8,8,8,8,7,7,7,7,8,8,8,8,7,7,7,7,8,8,8,8};
    private static final int[] gameOverFrames =  {5,5,5,5,6,6,6,6};
    private static final int[] actionFrames =  {4,4,4,4};
    private static int playerHeight;
    /**
     * Rows added this game; every 12 raise the level by one.
     */
    private static int levelTicks = 0;
    /**
     * bonusActive and bonusSeconds time the freeze of bonus figure 7 together with bonusStartTime.
     */
    private static boolean bonusActive = false;
    private static int bonusSeconds = 0;
    /**
     * Flags for the menu's text screens, the character select screen and the high-score name
     * dialog.
     */
    private static boolean scrollingText = false;
    private static boolean characterSelect = false;
    private static boolean enterName = false;
    /**
     * 1 is the splash, 2 the intro picture, 3 and above the menu and game; input waits until it
     * reaches 3.
     */
    private static int introStep = 1;
    /**
     * Vertical offset of the scrolling menu background, kept between -103 and 0.
     */
    private static int bgScroll = 0;
    /**
     * 1 while any figure sits in the danger row, which switches the player to the second frame
     * set.
     */
    private static int dangerFlag = 0;
    /**
     * Name entry alphabet: nameLetter is the character code of the first of 11 shown letters
     * (65..80) and nameCursorChar the selected one (65..90), so the shown window never runs past
     * code 90.
     */
    private static int nameLetter=65;
    private static int nameCursorChar=65+5;
    /**
     * Index into characterNames of the chosen player sprite; clamped by handleInput.
     */
    private static int selectedCharacter=0;
    private static final int characterCount;
    /**
     * Frame counter of drawAnimation; each table entry is held for three counts.
     */
    private static int flashFrame = 0;
    /**
     * Width of one frame of the flash strip, which holds frameCount frames side by side.
     */
    private static int frameWidth;
    /**
     * Copy of cellCount used as the scan limit by the per-frame loops.
     */
    private int cellTotal = 0;
    /**
     * Wrapped line count of the current text; 1000 means not measured yet, which makes
     * measureLines scan the whole text.
     */
    private static int textLineCount = 1000;
    /**
     * First shown line of the text, moved by UP and DOWN.
     */
    private static int textScroll = 0;
    /**
     * Pixel width of each digit glyph 0..9 in the numbers strip; columnOffsets holds their running
     * sums.
     */
    private static final int[] digitWidths=new int[]{6,5,6,6,6,6,6,6,6,6};
    private static int[] columnOffsets;
    /**
     * Columns in the player strip: 9 frames for the normal set and 9 for the danger set.
     */
    private static int playerFrameCols=18;
    private static int frameCount=8;
    /**
     * Set once the entered name is stored; until the menu clears it, game over shows the message
     * instead of the dialog.
     */
    private static boolean nameSubmitted = false;
    /**
     * Table position the score earned, 0..9, or -1 when it earned none or is not checked yet.
     */
    private static int rank = -1;
    /**
     * Pixels per frame: a figure sliding to the player moves down by gravity, and a thrown stack
     * moves up by fallSpeed.
     */
    private static short gravity=32;
    private static int fallSpeed=-gravity;
    /**
     * bonusCountdown and blastCountdown count frames down to the next step of bonus counters and
     * of the clearing animation; with 4 and 1, a bonus counter moves every fourth frame and
     * clearing moves every frame.
     */
    private static int bonusDelay=4;
    private static int bonusCountdown=bonusDelay;
    private static int blastDelay=1;
    private static int blastCountdown=blastDelay;
    /**
     * Name being typed; set to three dots when a game starts, one dot per letter still to pick.
     */
    private static String enteredName="";
    /**
     * Code of the last press as stored by keyPressed; handleInput reads it once per press as
     * prevKeyCode for the return-to-menu keys.
     */
    private static int lastKeyCode=0;
    /**
     * Set by keyPressed; handleInput acts only when it is set and clears it, so each press is
     * handled once.
     */
    private static boolean keyPending=true;
    /**
     * Frame tables for drawAnimation: flashFrames for the splash, selectFrames for the character
     * select highlight.
     */
    private static final int[] flashFrames= new int[] {0,0,0,1,1,1,2,2,2,3,3,3,3,3,4,4,5,5,4,4,5,5,4,4,5,5,6,7,7,7,7,7,7,7};
    private static final int[] selectFrames= new int[] {0,0,1,2,2,2,2,2,1,1,0,0};
    /**
     * Sizes of the menu images, measured once after their first load.
     */
    private static int bgHeight=0;
    private static int titleHeight=0;
    private static int titleWidth=0;
    /**
     * Bonus screen between two boards: while babyBonus is set, rows stop, the figures are hidden
     * and a message shows; it ends babyBonusDuration milliseconds after babyBonusStart.
     */
    private static boolean babyBonus = false;
    private static long babyBonusDuration = 6000L;
    private static long babyBonusStart = 0L;
    /**
     * Play clock: the shown seconds are (now-timerStart)/1000 + playSeconds, and elapsed seconds
     * are added to playSeconds before timerStart moves whenever the clock pauses.
     */
    private static long timerStart = 0;
    private static long playSeconds=0;
    /**
     * bgIndex picks the board background from backgroundIds; lastBgIndex starts different from it
     * so the first game frame loads an image, and afterwards any change reloads it.
     */
    private static int bgIndex=0;
    private static int lastBgIndex=bgIndex+1;
    /**
     * levelUpFlash blinks a bubble after a level up; sparkleTimer ends it.
     */
    private static boolean levelUpFlash=false;
    private static int sparkleTimer=0;
    /**
     * Target length of one loop in run, in milliseconds; handleInput sets 1000 while GAME_A is
     * held.
     */
    private static int frameDelay=50;
    /**
     * textStart is the character index where the shown part of the text begins; measuredScroll is
     * the textScroll it was computed for.
     */
    private static int textStart=0;
    private static int measuredScroll=-1;
    /**
     * Set while grabbed figures slide to the player; blocks another grab until no cell is moving.
     */
    private boolean dropLocked=false;
    /**
     * Reused between frames for the current text segment.
     */
    private StringBuffer lineBuffer=null;
    private static int keyCode=0;
    /**
     * Once super.keyPressed throws, keyFailed stops the probe and rawKeyMode makes later presses
     * keep their sign.
     */
    private static boolean rawKeyMode=false;
    private static boolean keyFailed=false;
    /**
     * Ten name and score pairs at even and odd indices, best first; loadScores replaces them from
     * the record store.
     */
    private static String[] highScores =
    {
      "ACE","10000",
      "TOP","9000",
      "WIN","8000",
      "FUN","7000",
      "ZAP","6000",
      "POW","5000",
      "YES","4000",
      "OK!","3000",
      "\u00A920","2000",
      "05!","1000"
    };
    /**
     * Snapshot of highScores taken before a new entry goes in, so entries can move down without
     * overwriting each other.
     */
    private static String[] savedScores;
    private static Random random;
    private static Image bgImage;
    private static Image boardImage;
    private static Image bubbleImage;
    private static Image titleImage;
    private static Image charSelectImage;
    private static Image boardBgImage;
    private static Image playerImage;
    private static Image coinImage;
    private static Image splashImage;
    private static Image introImage;
    private static Image flashImage;
    private static Image numbersImage;
    private static Image upArrowImage;
    private static Image downArrowImage;
    /**
     * Player sprite sheets are loaded by these names; characterCount is their number.
     */
    private static final String[] characterNames =
    {
      "skeletro",
      "streghetta"
    };
    /**
     * File names of the board backgrounds, picked by bgIndex.
     */
    private static final String[] backgroundIds =
    {
      "1",
      "2"
    };
    
    static
    {
        characterCount = characterNames.length;
    }

    /**
     * Sets up a canvas that stays idle until start: opens the score store, seeds the random
     * source, sizes the board arrays, places the 176x208 play area on the screen and prepares the
     * digit table and sound.
     */
    public JavartCanvas(MIDlet midlet)
    {
        // false keeps key events flowing to keyPressed, which the input code needs besides
        // getKeyStates.
        super(false);
        setFullScreenMode(true);
        // Full screen re-creates the off-screen buffer, so the Graphics is taken again.
        graphics = getGraphics();
        this.midlet = midlet;
        selectedCharacter=0;
        try
        {
            // Opens or creates the score store; if this fails recordStore stays null and the
            // built-in table is kept.
            recordStore = RecordStore.openRecordStore("Javart", true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        if(recordStore != null)
        {
            loadScores();
        }
        random = new Random();
        random.setSeed(
            (System.currentTimeMillis() * System.currentTimeMillis()) /
                    (System.currentTimeMillis() + System.currentTimeMillis()));
        // 132 cells, twice the 66 of an 11-row board, so reads and copies one row below the last
        // board row stay inside the arrays.
        cellCount=boardCols*boardRows*2;
        cellTotal=cellCount;
        // Done after sizing: rows 0..11, row 0 being the spawn row above the board and rows 1..11
        // the visible ones, 11*18 = 198 pixels.
        boardRows++;
        cellTypes = new byte[cellCount];
        cellFlags = new byte[cellCount];
        cellCounters = new byte[cellCount];
        cellOffsets = new short[cellCount];
        cellExtra = new byte[cellCount];
        screenWidth=getWidth();
        screenHeight=getHeight();
        // Shorter screens are treated as 208 high, so the vertical offset below starts at 0 for
        // them.
        if(screenHeight<=208) screenHeight=208;
        // Centers the play area; on a 240x320 screen the offsets are 32 and 56.
        boardOffsetX=(screenWidth-176)>>1;
        boardOffsetY=(screenHeight-208)>>1;
        if(boardOffsetX<0) boardOffsetX=0;
        if(boardOffsetY<0) boardOffsetY=0;
        boardX=54+boardOffsetX;
        boardY=11+boardOffsetY;
        boardBgX=0;
        boardBgY=0;
        centerX=88+boardOffsetX;
        centerY=104+boardOffsetY;
        // The loop stays idle until start sets running and clears paused.
        running = false;
        paused = true;
        lastTick = System.currentTimeMillis();
        rank=-1;
        introStep=1;
        int totalWidth=0;
        columnOffsets=new int[digitWidths.length];
        columnOffsets[0]=0;
        // Running sums of the digit widths give each glyph's x in the numbers strip: 0, 6, 11, 17
        // and so on.
        for(int i=1; i<digitWidths.length; i++)
        {
            totalWidth += digitWidths[i-1];
            columnOffsets[i]=totalWidth;
        }
        flashFrame = 0;
        sound = new SoundManager("/sounds/");
        // Devices with neither tones nor music start with sound off.
        if (AudioSettings.unsupported && AudioSettings.unavailable) {
        	sound.setEnabled(false);
        	soundOn = false;
        }
    }

    /**
     * Empties all board arrays and fills rows 0..3 (boardCols<<2 = 24 cells) with random ordinary
     * figures, then clears score, best group and text caches. Level counters are left alone: the
     * menu path zeroes levelTicks itself, and the bonus screen keeps the level across its reset.
     */
    private final static void resetBoard()
    {
        for(int i=0; i<cellCount; i++)
        {
            cellTypes[i] = 0;
            cellFlags[i] = 0;
            cellCounters[i] = 0;
            cellOffsets[i] = 0;
            cellExtra[i] = 0;
        }
        for(int i=0; i<(boardCols<<2); i++)
        {
            // nextInt()%6 lies in -5..5, so abs gives 0..5 and the type 1..6.
            cellTypes[i] = (byte)(Math.abs(random.nextInt() % 6) + 1);
        }
        score=0;
        maxCombo=0;
        textStart=0;
        measuredScroll=-1;
        cachedCharWidth=-1;
        cachedLineHeight=-1;
        cachedTextLength=-1;
        // The first new row then waits a full dropIntervalMs.
        lastTick = System.currentTimeMillis();
    }

    private static Thread gameThread;

    /**
     * Each call makes a new thread and stores it in gameThread; the loop of any older thread ends
     * because run checks that it is still the current one.
     */
    public final synchronized void start()
    {
        running = true;
        paused = false;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Clearing running ends the loop in run, which then calls notifyDestroyed; the scores are
     * saved first so the store can be closed.
     */
    public final synchronized void stop()
    {
        running = false;
        paused = true;
        saveScores();
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Only the flag changes: run keeps looping but skips input and painting while paused.
     */
    public final synchronized void pause()
    {
        paused = true;
    }

    public final synchronized void resume()
    {
        paused = false;
    }

    /**
     * Draws text at play-area coordinates with a shadow one pixel right and down; both sit 4
     * pixels below y.
     */
    private final static void drawShadowText(String text, int textColor,
            int shadowColor, int x, int y, Graphics g)
    {
        g.setColor(shadowColor);
        g.drawString(text, boardOffsetX+x+1, boardOffsetY+y+5, Graphics.TOP|Graphics.LEFT);
        g.setColor(textColor);
        g.drawString(text, boardOffsetX+x, boardOffsetY+y+4, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Counts wrapped lines of markup text and returns the index of the first character of line p.
     * '@' forces a break. A line also breaks once its width reaches 176 minus two 'W' widths. The
     * markup characters ( ) { } # take no width. A textLineCount of 1000 means not yet measured:
     * only then is the whole text scanned and the real line count stored. Afterwards the scan
     * returns as soon as line p is reached.
     */
    private final static int measureLines(String data, int p, Font curFont) {
        int currentLine=0;
        int firstChar=-1;
        int charWidth=curFont.charWidth('W');
        int lineWidth=charWidth;
        char currentChar;
        int length = data.length();
        for(int i=0; i<length; i++)
        {
            currentChar = data.charAt(i);
            if(currentLine==p && firstChar==-1)
            {
                firstChar=i;
                if(textLineCount!=1000)
                {
                    return firstChar;
                }

            }
            // Tested before the character is measured: '@' is consumed as the break, while a width
            // break keeps the current character as the first one of the new line.
            if(currentChar == '@' || lineWidth>=(176-(charWidth<<1)))
            {
                lineWidth=charWidth;
                currentLine++;
                if(currentChar=='@') continue;
            }
            if(currentChar!='(' && currentChar!=')' &&
                    currentChar!='{' && currentChar!='}' && currentChar!='#')
            {
                lineWidth+= curFont.charWidth(currentChar);
            }
        }
        // The last line counts only if it holds something past the start margin of one 'W' width.
        if (lineWidth>charWidth)
        {
            textLineCount=currentLine+1;
        }
        else
        {
            textLineCount=currentLine;
        }
        return firstChar;
    }

    /**
     * Draws markup text from line textScroll on, at most maxLines lines. '@' starts a new line, '#'
     * centers the rest of the line, '(' ... ')' is orange, and '{' ... '}' is orange with a
     * pulsing gray shadow. The wrap rule must match measureLines, or the line counts disagree.
     */
    private final void drawWrappedText(String data, Font curFont, Graphics g)
    {
        // The start index is searched only when textScroll changed; resets set measuredScroll to
        // -1 to force a search.
        if(textScroll!=measuredScroll)
        {
            textStart=measureLines(data, textScroll, curFont);
        }
        measuredScroll= textScroll;
        // For a text shorter than the window, maxLines drops to its line count, which also turns
        // off the arrows here and scrolling in handleInput.
        if(textLineCount<maxLines)
        {
            maxLines=textLineCount;
        }
        if(maxLines!=textLineCount)
        {
            // Arrows at the right edge show that lines are hidden above or below the window.
            if(textScroll>0)
            {
                graphics.drawImage(upArrowImage, 176-upArrowImage.getWidth()+boardOffsetX, 104-upArrowImage.getHeight()+boardOffsetY, Graphics.TOP|Graphics.LEFT);
            }
            if(textScroll+maxLines<textLineCount)
            {
                graphics.drawImage(downArrowImage, 176-downArrowImage.getWidth()+boardOffsetX, 104+downArrowImage.getHeight()+boardOffsetY, Graphics.TOP|Graphics.LEFT);
            }
            // The buffer is copied again so the arrows appear; the text itself goes onto g
            // afterwards and lies on top.
            super.paint(g);
        }
        g.setFont(curFont);
        if(lineBuffer==null)
        {
            lineBuffer=new StringBuffer();
        }
        else
        {
            lineBuffer.setLength(0);
        }
        if(cachedCharWidth==-1)
        {
            cachedCharWidth=curFont.charWidth('W');
        }
        if(cachedLineHeight==-1)
        {
            cachedLineHeight=curFont.getBaselinePosition()+2;
        }
        if(cachedTextLength==-1)
        {
            cachedTextLength=data.length();
        }
        // currentX is the width used on the line so far, starting at one 'W' as the left margin;
        // textSize is where the current color segment began, and lineCenter is the shift set by
        // '#'.
        int lineY=0;
        int currentX=cachedCharWidth;
        int textSize=cachedCharWidth;
        int lineIndex=0;
        char currentChar = 0;
        int currentColor=0xffffff;
        int shadowColor=0;
        int lineCenter=0;
        int length = 0;
        for (int i=textStart; i<cachedTextLength; i++) {
            length=lineBuffer.length();
            currentChar = data.charAt(i);
            // Same break rule as measureLines; the finished segment is drawn before moving down
            // one line height.
            if(currentChar == '@' || currentX >= (176-(cachedCharWidth<<1)))
            {
                if(length>0)
                {
                    drawShadowText(lineBuffer.toString(), currentColor, shadowColor, textSize+lineCenter, lineY, g);
                }
                lineBuffer.setLength(0);
                currentX=cachedCharWidth;
                textSize=currentX;
                lineY+=cachedLineHeight;
                lineCenter=0;
                lineIndex++;
                if(currentChar=='@')
                {
                    continue;
                }
            }
            // Stops at the first character beyond the window.
            if(lineIndex >= maxLines)
            {
                break;
            }
            if(currentChar == '#')
            {
                // Center the rest of the line up to the next '@'
                char nextChar = '\0';
                int lNextWidth = 0;
                int nextCharIndex=1;
                while((nextChar = data.charAt(i+nextCharIndex)) != '@')
                {
                    if(nextChar != '(' &&
                            nextChar != ')' &&
                            nextChar != '{' &&
                            nextChar != '}')
                    {
                        lNextWidth += curFont.charWidth(nextChar);
                    }
                    nextCharIndex++;
                    if(i+nextCharIndex >= cachedTextLength)
                    {
                        break;
                    }
                }
                // Shifts the line so its remaining width is centered on 88: with a margin of 10
                // and 60 pixels of text, lineCenter is 88-30-10 = 48 and drawing starts at 58.
                lineCenter = 88 - (lNextWidth>>1) -currentX;
                continue;
            } else if(currentChar == '(')
            {
                // A color marker ends the current segment: it is drawn at its start x in the old
                // colors, and the next segment starts at currentX in the new ones.
                if(length>0)
                {
                    drawShadowText(
                        lineBuffer.toString(),
                        currentColor, shadowColor,
                        textSize+lineCenter, lineY, g);
                }
                lineBuffer.setLength(0);
                currentColor=0xff8000;
                shadowColor=0;
                textSize=currentX;
            } else if(currentChar == ')')
            {
                if(length>0)
                {
                    drawShadowText(
                        lineBuffer.toString(),
                        currentColor, shadowColor,
                         textSize+lineCenter, lineY, g);
                    }
                    lineBuffer.setLength(0);
                    currentColor=0xffffff;
                    shadowColor=0;
                    textSize=currentX;
            } else if(currentChar == '{')
            {
                if(length>0)
                {
                    drawShadowText(
                        lineBuffer.toString(),
                        currentColor, shadowColor,
                         textSize+lineCenter, lineY, g);
                }
                lineBuffer.setLength(0);
                currentColor=0xff8000;
                // The shadow is gray at pulse (the same value in R, G and B), so '{' text
                // pulses.
                shadowColor=pulse|(pulse<<8)|(pulse<<16);
                textSize=currentX;
            } else if(currentChar == '}')
            {
                if(length>0)
                {
                    drawShadowText(
                        lineBuffer.toString(),
                        currentColor, shadowColor,
                        textSize+lineCenter, lineY, g);
                }
                lineBuffer.setLength(0);
                currentColor=0xffffff;
                shadowColor=0;
                textSize=currentX;
            } else
            {
                // Plain characters only grow the segment; nothing is drawn until a marker or a
                // line break.
                lineBuffer.append(currentChar);
                currentX+=curFont.charWidth(currentChar);
            }
        }
        // Draws the last segment when the text ended inside the window.
        if(length>0 && lineIndex<maxLines)
        {
            drawShadowText(lineBuffer.toString(), currentColor, shadowColor, textSize+lineCenter, lineY, g);
        }
    }

    // Screen transition: a black square grows from the center, then shrinks again.
    private static void drawTransition(Graphics g)
    {
        // The square grows by 32 per frame, 32, 64 and so on up to 288, and passing 264 on the
        // ninth frame sets fadeDone; from then on it is drawn at full size until fadingIn starts.
        if(fadingOut)
        {
            g.setColor(0x000000);
            g.fillRect(transitionX+(screenWidth>>1), transitionY+(screenHeight>>1),
                    transitionSize, transitionSize);
            if(!fadeDone)
            {
                transitionX-=transitionStep;
                transitionY-=transitionStep;
                transitionSize+=(transitionStep<<1);
                if(transitionSize>264)
                {
                    fadeDone=true;
                    return;
                }
            }
        }
        // Shrinking starts from the current size and takes the same nine frames back to 0, each
        // frame drawn before it shrinks, after which fadingIn ends.
        if(fadingIn)
        {
            fadingOut=false;
            fadeDone=false;
            g.setColor(0x000000);
            g.fillRect(transitionX+(screenWidth>>1), transitionY+(screenHeight>>1),
                    transitionSize, transitionSize);
            transitionX+=transitionStep;
            transitionY+=transitionStep;
            transitionSize-=(transitionStep<<1);
            if(transitionSize<=0)
            {
                fadingIn=false;
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Draws a string of digits from the numbers strip: for each digit the clip is set to that
     * glyph's width, and the whole strip is drawn shifted left by the glyph's offset so only that
     * glyph shows; '2' uses width 6 at offset 11. The clip is left on the last glyph.
     */
    private final void drawDigits(String digits, int x, int y)
    {
        int totalWidth = 0;
        int digitWidth;
        int digitHeight=numbersImage.getHeight();
        int digitColumn=0;
        int digitValue=0;
        int digitIndex;
        int length = digits.length();
        for(int i=0; i<length; i++)
        {
            digitValue=digits.charAt(i);
            digitIndex=digitValue-'0';
            digitWidth=digitWidths[digitIndex];
            digitColumn=columnOffsets[digitIndex];
            graphics.setClip(x+totalWidth, y, digitWidth, digitHeight);
            graphics.drawImage(numbersImage, x-digitColumn+totalWidth, y, Graphics.TOP|Graphics.LEFT);
            totalWidth+=digitWidth;
        }
    }

    /**
     * Counts the connected group of gemType that includes (row, col) and clears it when it is big
     * enough. An ordinary type t needs at least max(t, 2) figures, so 2, 2, 3, 4, 5, 6 as the help
     * screen lists; a bonus type 7..9 needs any group of two.
     */
    private final void clearMatches(int row, int col, int gemType)
    {
        int matchCount=countGroup(row, col, gemType);
        if( (matchCount>=gemType && matchCount>=2) || (gemType>6 && gemType<10 && matchCount>=2))
        {
            // Turns this group's marks (flag 1, left only by the countGroup above) into flag 2,
            // which starts their clearing animation.
            for(int i=boardCols; i<cellTotal; i++)
            {
                if(cellFlags[i]==1)
                {
                    cellFlags[i]=2;
                }
                // For a bonus group every cell's counter is set to 4. Marked bonus figures then
                // step to 5 and 6, and 6 fires their effect; idle bonus figures step to 5 and,
                // with a flag below 2, fall back to 0.
                if(gemType>6 && gemType<10)
                {
                    cellCounters[i]=4;
                }
            }
            // The score is the type's table value times the group size: three of type 3 give 80*3
            // = 240. Types 7..9 have no table value and score only through their effect.
            if(gemType<7)
            {
                score+=scoreTable[gemType-1]*matchCount;
            }
            if(matchCount>maxCombo)
            {
                maxCombo=matchCount;
            }
            sound.playMatchSound();
        }
    }

    /**
     * Plays a frame table from the flash strip at play-area x,y: entry flashFrame/3 picks the
     * frame, so each frame is held for three calls, and the 34-entry splash table lasts 102 calls,
     * about 5 s at 50 ms.
     */
    private final void drawAnimation(int x, int y, int[] frames)
    {
        graphics.setClip(x+boardOffsetX, y+boardOffsetY, frameWidth, flashImage.getHeight());
        graphics.drawImage(flashImage,
                x+boardOffsetX-(frames[(flashFrame/3)]*frameWidth), y+boardOffsetY,
                Graphics.TOP|Graphics.LEFT);
        flashFrame++;
        if(flashFrame>=frames.length*3)
        {
            flashFrame=0;
            // Each completed cycle advances introStep. Only values up to 3 are tested, so further
            // increments from the character select animation change nothing.
            introStep++;
        }
        // Restores the play-area clip for whatever draws next.
        graphics.setClip(boardOffsetX, boardOffsetY, 176, 208);
    }

    /**
     * Renders one frame. Drawing goes into the GameCanvas off-screen buffer (graphics).
     * super.paint(g) copies that buffer to the screen, and anything drawn on g afterwards lies on
     * top for this frame only. The screen shown is the intro (introStep 1-2), the menu, character
     * select, or the game.
     */
    public final void paint(Graphics g)
    {

        // Nothing can be drawn before the buffer exists.
        if(graphics == null) return;
        // Game frames call updatePulse again at their end, so the pulse moves twice as fast there
        // as on the other screens.
        updatePulse();
        int pulseColor=pulse|(pulse<<8)|(pulse<<16);
        // On screens larger than 176x208 the whole buffer is first cleared to black, leaving a
        // black border around the play area.
        if(screenWidth>176 || screenHeight>208)
        {
            graphics.setClip(0,0, screenWidth, screenHeight);
            graphics.setColor(0x000000);
            graphics.fillRect(0,0, screenWidth, screenHeight);
        }
        graphics.setClip(boardOffsetX, boardOffsetY, 176, 208);
        // Intro steps 1 and 2 are splash and intro. Each ends when its animation completes or 10 s
        // pass since lastTick.
        if(introStep<=2)
        {
            if(introStep==1)
            {
                graphics.setColor(0x000000);
                graphics.fillRect(0,0,176,208);
                // Splash images load on the first frame only; the null check stands for both.
                if(splashImage==null)
                {
                    try
                    {
                        splashImage=Image.createImage("/176/sp.png");
                        flashImage=Image.createImage("/176/rg.png");
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    frameWidth=flashImage.getWidth()/frameCount;
                }
                graphics.drawImage(splashImage, boardOffsetX+2, boardOffsetY+84, Graphics.TOP|Graphics.LEFT);
                drawAnimation(149, 104-9, flashFrames);
            }
            else if(introStep==2)
            {
                // Leaving the splash frees its images before the intro picture is loaded.
                if(splashImage!=null)
                {
                    splashImage=null;
                    flashImage=null;
                    System.gc();
                }
                if(introImage==null)
                {
                    try
                    {
                      introImage=Image.createImage("/176/in.png");
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                graphics.drawImage(introImage, boardOffsetX+((176-introImage.getWidth())>>1), boardOffsetY+((208-introImage.getHeight())>>1), Graphics.TOP|Graphics.LEFT);
            }
            // lastTick is not moved when the splash animation advances the step, so the intro
            // picture only fills what remains of the same 10 s before the menu.
            if((now-lastTick)>10000)
            {
                lastTick=now;
                introStep++;
                if(introStep>=3)
                {
                    introImage=null;
                }
            }
            // Intro screens have no overlay, so the buffer is copied and nothing else runs.
            super.paint(g);
            return;
        }
        // The return to the menu happens only once the fade-out fully covers the screen. If the
        // game had ended, gameInProgress is cleared so the menu offers a new game.
        if(returnToMenu && fadeDone)
        {
            inMenu=true;
            if(gameOver)
            {
                gameInProgress=false;
                gameOver=false;
                nameSubmitted=false;
            }
            fadingIn=true;
        }
        if(inMenu)
        {
            // Entering the menu frees the game images; boardBgImage stands for the group because
            // the game images are loaded and freed together.
            if(boardBgImage!=null)
            {
                coinImage=null;
                playerImage=null;
                boardBgImage=null;
                boardImage=null;
                numbersImage=null;
                bubbleImage=null;
                System.gc();
            }
            // Menu images load once per visit, and menu music starts on that load only when no
            // game is in progress.
            if(titleImage==null)
            {
                try
                {
                    upArrowImage=Image.createImage("/176/fs.png");
                    downArrowImage=Image.createImage("/176/fg.png");
                    bgImage=Image.createImage("/176/sfondi/bm.png");
                    titleImage=Image.createImage("/176/sfondi/sm.png");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                if(!gameInProgress) {
                	sound.playMenuMusic(true);
                }
                if(bgHeight==0)
                {
                    bgHeight=bgImage.getHeight();
                    titleWidth=titleImage.getWidth();
                    titleHeight=titleImage.getHeight();
                }
            }
            // Three stacked copies of the background, moved down 2 pixels per frame; once the
            // offset passes 0 it jumps back to -103.
            for(int bgRow=0; bgRow<3; bgRow++)
            {
                graphics.drawImage(bgImage, boardOffsetX,bgRow*bgHeight+bgScroll+boardOffsetY, Graphics.TOP|Graphics.LEFT);
            }
            bgScroll+=2;
            if(bgScroll>0)
            {
                bgScroll=-103;
            }
            graphics.drawImage(titleImage, boardOffsetX+((176-titleWidth)>>1), boardOffsetY+((208-titleHeight)>>1), Graphics.TOP|Graphics.LEFT);
			// Menu text is drawn onto g after the copy, so it lies over the background.
			super.paint(g);
            if((menuItems[menuIndex]=="Help" ||
                    menuItems[menuIndex]=="Credits" ||
                    menuItems[menuIndex]=="Score") && fadeDone)
            {
            	// Each fully black frame on a text entry toggles scrollingText, so the same fade
            	// opens and closes the text screen. drawTransition later in this frame clears
            	// fadeDone, so the toggle happens once. Paging resets to the 1000 sentinel so the
            	// new text is measured.
            	maxLines=visibleRows;
            	textScroll=0;
            	textLineCount=1000;
                fadingIn=true;
                if(!scrollingText)
                {
                    scrollingText=true;
                }
                else
                {
                    scrollingText=false;
                }
            }
            if(scrollingText)
            {
                if(menuItems[menuIndex]=="Help")
                {
                    drawWrappedText("#{[ H E L P ]}@@"+
                                    "Align same color figures horizontally and"+
                                    " vertically following these simple rules,"+
                                    " to destroy'em join:@@"+
                                    " (2) or more {hats}  @"+
                                    "(2) or more {skulls}@"+
                                    "(3) or more {bats}@"+
                                    "(4) or more {mummies}@"+
                                    "(5) or more {ghosts}@"+
                                    "(6) or more {pumpkins}@@"+
                                    "Be carefull, no figures may reach the lower"+
                                    " bound or the game is over!'!@@#{CONTROLS}@"+
                                    "(Left / Right) 'Move'@(Fire) 'Get a figure'@"+
                                    "(UP) 'Throws figures'@@Have Fun!@@"+
                                    "#{Funsoft 2005}",
                                    menuFont, g);
                }
                if(menuItems[menuIndex]=="Credits")
                {
                    drawWrappedText("#{[ C R E D I T S ]}@@"+
                                    "Code@#(Alan Brook)@@"+
                                    "Graphics@#(Nora Fenwick)@@"+
                                    "Supervision@#(Walter Hale)@@@@"+
                                    "#{GREETINGS TO}@"+
                                    "#Laura Finch@"+
                                    "#Pam & Ted@"+
                                    "#Oscar Lane@"+
                                    "#Ruth Dell@"+
                                    "#Ivo & Hugo",
                                    menuFont,g);
                }
                if(menuItems[menuIndex]=="Score")
                {

                    String scoreString="#{[ S C O R E ]}@";
                    // Builds one centered line per table entry: the name in the highlight color,
                    // then the score.
                    for(int scoreIndex=0; scoreIndex<10; scoreIndex++)
                    {
                      scoreString+="#("+
                              highScores[scoreIndex+scoreIndex+0]+
                              ") - "+
                              highScores[scoreIndex+scoreIndex+1]+"@";
                    }
                    drawWrappedText(scoreString, titleFont, g);
                }
				// A text screen ends the frame here, with the transition drawn over it.
				drawTransition(g);
                return;
            }
            else
            {
                g.setFont(menuFont);
                // Entries are spaced by the font baseline plus 4 pixels, starting at y 50.
                int lineHeight = menuFont.getBaselinePosition()+4;
                for(int i=0; i<menuItems.length; i++) {
                    String item;
                    item = menuItems[i];
                    // The first entry reads as a resume while a game is in progress, and the sound
                    // entry shows its state.
                    if(item=="New Game")
                    {
                        if(gameInProgress)
                        {
                            item="Continue";
                        }
                        else
                        {
                            item=menuItems[i];
                        }
                    }
                    else if(item=="Sounds")
                    {
                        if(soundOn)
                        {
                            item=menuItems[i]+" [on]";
                        }
                        else
                        {
                            item=menuItems[i]+" [off]";
                        }
                    }
                    int lineY=lineHeight*i;
                    g.setColor(0xffff66);
                    // Two yellow copies one pixel up-left and down-right outline the red or
                    // pulsing text.
                    g.drawString(item, boardOffsetX+10-1, 50+lineY+boardOffsetY-1, Graphics.TOP|Graphics.LEFT);
                    g.drawString(item, boardOffsetX+10+1, 50+lineY+boardOffsetY+1, Graphics.TOP|Graphics.LEFT);
                    if(menuIndex==i)
                    {
                        g.setColor(pulseColor);
                    }
                    else
                    {
                        g.setColor(0xff0000);
                    }
                    g.drawString(item, boardOffsetX+10, 50+lineY+boardOffsetY, Graphics.TOP|Graphics.LEFT);
                }
                String copyString = "\u00A92005 Funsoft";
                // Half the text width, to center the line on centerX.
                int copyWidth = measureText(copyString,menuFont)>>1;
                g.drawString(copyString, centerX-copyWidth+1, 208-lineHeight+boardOffsetY+1, Graphics.TOP|Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawString(copyString, centerX-copyWidth, 208-lineHeight+boardOffsetY, Graphics.TOP|Graphics.LEFT);
                // Starts or resumes play on the fully black frame after fire on entry 0. The frame
                // that brings the player back from a game also has fadeDone and menuIndex 0, but
                // returnToMenu is still set then, which keeps it from jumping straight back into
                // the game; it is cleared just below.
                if(menuIndex==0 && fadeDone && !returnToMenu)
                {
                    inMenu=false;
                    fadingIn=true;
                    setAnimState(0);
                    // Resuming only restarts the clock; a new game also clears the level counter
                    // and rank and restarts the row timer.
                    if(gameInProgress)
                    {
                        timerStart=System.currentTimeMillis();
                    }
                    else
                    {
                        levelTicks=0;
                        rank=-1;
                        lastTick=System.currentTimeMillis();
                    }
                }
                if(returnToMenu)
                {
                    returnToMenu=false;
                }
                drawTransition(g);
                return;
            }
        }
        else
        if(characterSelect && !gameInProgress)
        {
            // Coming from the menu frees its images.
            if(titleImage!=null)
            {
                upArrowImage=null;
                downArrowImage=null;
                bgImage = null;
                titleImage = null;
                System.gc();
            }
            // flashImage stands for the two select images loaded together.
            if(flashImage==null)
            {
                try {
                    flashImage=Image.createImage("/176/rg.png");
                    charSelectImage = Image.createImage("/176/sfondi/ms.png");
                    frameWidth = flashImage.getWidth()/frameCount;
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
            // Fire on this screen fades out. Once the screen is black, the board is built,
            // gameInProgress is set, and the name placeholder becomes three dots, one per letter
            // to enter.
            if(fadeDone)
            {
                fadingIn = true;
                characterSelect=false;
                resetBoard();
                gameInProgress=true;
                timerStart=System.currentTimeMillis();
                playSeconds=0;
                enteredName="...";
                return;
            }
            graphics.drawImage(charSelectImage,
                    boardOffsetX, boardOffsetY, Graphics.TOP|Graphics.LEFT);
            // Centers the highlight on x 44 or 132, the middles of the two halves of the 176-pixel
            // play area.
            drawAnimation(selectedCharacter*88-(frameWidth>>1)+44, selectY, selectFrames);
            super.paint(g);
            // The transition is drawn on g after the copy so it covers the screen.
            drawTransition(g);
            return;
        }
        else
        {
            if(titleImage!=null)
            {
                upArrowImage=null;
                downArrowImage=null;
                bgImage = null;
                titleImage = null;
                System.gc();
            }
            // Leaving character select frees its images.
            if(flashImage!=null)
            {
                flashImage=null;
                charSelectImage=null;
                System.gc();
            }
            // Game images load once per visit; playerFrameWidth and playerHeight come from the
            // chosen character's strip.
            if(boardBgImage==null)
            {
                try
                {
                    boardBgImage = Image.createImage("/176/sfondi/c.png");
                    coinImage = Image.createImage("/176/monete.png");
                    playerImage = Image.createImage("/176/players/"+characterNames[selectedCharacter]+".png");
                    numbersImage = Image.createImage("/176/numeri.png");
                    bubbleImage = Image.createImage("/176/bl.png");

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // The frame image is right-aligned in the play area.
                boardBgX=176-boardBgImage.getWidth()+boardOffsetX;
                boardBgY=boardOffsetY;
                playerFrameWidth = playerImage.getWidth()/playerFrameCols;
                playerHeight=playerImage.getHeight();
            }
            if(bgIndex!=lastBgIndex || boardImage==null)
            {
                try
                {
                    boardImage = Image.createImage("/176/sfondi/"+backgroundIds[bgIndex]+".png");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                lastBgIndex=bgIndex;
            }
            // Bonus 7 freezes time: pinning timerStart and lastTick to now stops both the clock
            // and new rows, after the effect has banked the elapsed seconds in playSeconds.
            if(bonusActive)
            {
                timerStart=now;
                lastTick=now;
                if(now-bonusStartTime>bonusSeconds*1000)
                {
                    bonusActive=false;
                }
            }
            // No rows come during game over or the bonus screen.
            if((now - lastTick) > dropIntervalMs && !gameOver && !babyBonus) {
                tickDue=true;
            }
            // Once due, tickCounter adds one per frame and is added to every figure's y, so the
            // rows scroll down 1 pixel a frame for cellSize frames.
            if(tickDue)
            {
                tickCounter++;
            }
            if (tickCounter>=cellSize)
            {
                tickCounter=0;
                tickDue=false;
                lastTick=now;
                // Moves cells 0..66 down one row by copying each to index+boardCols; running from
                // high to low index copies each cell before it is overwritten.
                for(int i=cellTotal>>1; i>=0; i--)
                {
                    cellTypes[i+boardCols] = cellTypes[i];
                    cellOffsets[i+boardCols] = cellOffsets[i];
                    cellExtra[i+boardCols] = cellExtra[i];
                    cellFlags[i+boardCols] = cellFlags[i];
                    cellCounters[i+boardCols] = cellCounters[i];
                }
                // Fills the emptied spawn row 0 with new figures.
                for(int col=0; col<boardCols; col++)
                {
                    int gemCount[]=new int[] {0,0,0};
                    int gemType=0;
                    int mysteryLimit=0;
                    int mysteryChance=0;
                    // Bonus figures (7-9) need a rare roll and must not crowd the upper half
                    do
                    {
                        gemCount=new int[] {0,0,0};
                        gemType = Math.abs(random.nextInt()%9)+1;
                        if(gemType<=6)
                        {
                            break;
                        }
                        for(int i=0; i<cellTotal>>1; i++)
                        {
                            if(cellTypes[i]>6)
                            {
                                gemCount[cellTypes[i]-7]++;
                            }
                        }
                        mysteryLimit=level*bonusRarity;
                        if(mysteryLimit==0) mysteryLimit++;
                        // A bonus type is kept only when the roll hits exactly 3*limit out of
                        // 4*limit possible values. At level 1 with bonusRarity 2 the limit is 2,
                        // the roll is 0..7 and must be 6, a 1-in-8 chance. Higher levels make it
                        // rarer. The other terms also require fewer than two of the same bonus
                        // type and none of the other two bonus types among the first 66 cells.
                        mysteryChance=Math.abs(random.nextInt()%((mysteryLimit<<1)+(mysteryLimit<<1)));
                    } while (mysteryChance!=(mysteryLimit<<1)+mysteryLimit
                            || (gemType!=7 || gemCount[0]>=2 || gemCount[1]!=0 || gemCount[2]!=0)
                            && (gemType!=8 || gemCount[1]>=2 || gemCount[0]!=0 || gemCount[2]!=0)
                            && (gemType!=9 || gemCount[2]>=2 || gemCount[0]!=0 || gemCount[1]!=0));
                    // A new bonus figure starts its 0..3 animation counter at a random point.
                    int jolliCounter=0;
                    if(gemType>6)
                    {
                        jolliCounter=Math.abs(random.nextInt()%4);
                    }
                    cellTypes[col] = (byte)gemType;
                    cellOffsets[col]=0;
                    cellFlags[col]=0;
                    cellCounters[col] = (byte)jolliCounter;
                    cellExtra[col] = 0;
                }
                // Keeps a thrown stack aimed at the same board row after the shift.
                if(pendingDropRow!=-1)
                {
                    pendingDropRow++;
                }
                // 12 new rows make one level.
                levelTicks++;
            }
            // Closes gaps upward, since figures hang from the top: when a cell in rows 1..11 is
            // empty and the one below holds a figure that is neither clearing nor sliding,
            // everything below moves up one row.
            int row = 0;
            for(int boardRow=1; boardRow<boardRows; boardRow++)
            {
                row+= boardCols;
                for(int col=0; col<boardCols; col++)
                {
                    int index = row + col;
                    int nextIndex = index + boardCols;
                    if(cellTypes[index]==0 && cellTypes[nextIndex]!=0 && cellFlags[nextIndex]<2 && cellOffsets[nextIndex]==0)
                    {
                        int target = index - boardCols;
                        int source = 0;

                        // For a gap at row 4, rows 5..11 move into rows 4..10, so source ends on
                        // row 11.
                        for(int r = boardRow; r < boardRows-1; r++)
                        {
                            target += boardCols;
                            source = target + boardCols;
                            cellTypes[target] = cellTypes[source];
                            cellFlags[target] = cellFlags[source];
                            cellExtra[target] = cellExtra[source];
                            cellCounters[target] = cellCounters[source];
                        }
                        // source ends on the last row of the shift. It is emptied because its
                        // content now sits one row higher.
                        cellTypes[source] = 0;
                        cellFlags[source] = 0;
                        cellExtra[source] = 0;
                        cellCounters[source] = 0;
                        // A match is checked only when the figure that moved into the gap now
                        // touches one above it.
                        if(cellTypes[index - boardCols] != 0)
                        {
                            int gemType=cellTypes[index];
                            clearMatches(boardRow, col, gemType);
                        }
                    }
                }
            }
            // Both countdowns run every frame; the passes below act only where they reached 0, and
            // the counts restart after the loop.
            blastCountdown--;
            bonusCountdown--;
            // Clearing animation. Each frame (blastDelay is 1) a marked ordinary figure's flag
            // advances from 2 toward 10. A flag reaching 6 with no cellExtra jumps to 9. Past 10
            // the cell becomes its cellExtra type, or empty. The drawn frame is flag-2, so flag 10
            // shows frame 8.
            for(int i = 0; i < cellTotal; i++)
            {
                if(cellFlags[i] >= 2 && cellTypes[i]< 7 && blastCountdown<=0)
                {
                    cellFlags[i]++;
                    if(cellFlags[i]==6 && cellExtra[i]==0)
                    {
                      cellFlags[i]=9;
                    }
                    else if(cellFlags[i] > 10)
                    {
                        if(cellExtra[i] != 0)
                        {
                            cellTypes[i] = cellExtra[i];
                        }
                        else
                        {
                            cellTypes[i] = 0;
                        }
                        cellExtra[i] = 0;
                        cellFlags[i] = 0;
                    }
                }
                else if(cellTypes[i] > 6 && bonusCountdown<=0)
                {
                    cellCounters[i]++;
                    if(cellCounters[i]> 3 && cellFlags[i]<2)
                    {
                      cellCounters[i]=0;
                    }
                    else if(cellCounters[i] > 5)
                    {
                        int wildCount=-1;
                        int wildType=-1;
                        byte[] wilds={0,0,0,0,0,0};
                        // Starts a freeze of bonusSeconds (6) seconds, banking the clock time
                        // played so far.
                        if(cellTypes[i]==7)
                        {
                            bonusActive=true;
                            bonusSeconds=6;
                            bonusStartTime=System.currentTimeMillis();
                            playSeconds+=((now-timerStart)/1000);
                            timerStart=now;
                        }
                        else if(cellTypes[i]==8)
                        {
                            // Finds the most common ordinary figure in rows 1..10, the lower type
                            // on a tie, and marks every resting figure of it for clearing; these
                            // cells earn no table points, since only clearMatches adds score.
                            for(int j=boardCols; j<cellTotal>>1; j++)
                            {
                                if(cellTypes[j]> 0 && cellTypes[j]<7)
                                {
                                    wilds[cellTypes[j]-1]++;
                                }
                            }
                            for(int j=0; j<6; j++)
                            {
                                if(wilds[j]>wildCount)
                                {
                                    wildCount=wilds[j];
                                    wildType=j;
                                }
                            }
                            if(wildType>=0)
                            {
                                for(int j=boardCols; j<cellTotal>>1; j++)
                                {
                                    if(cellTypes[j]==wildType+1 && cellOffsets[j]==0)
                                    {
                                        cellFlags[j]=2;
                                    }
                                }
                            }
                        }
                        else if(cellTypes[i]==9)
                        {
                            // Marks every resting ordinary figure in row 1 for clearing and adds
                            // 300*6 = 1800 points.
                            for(int j=boardCols; j<boardCols<<1; j++)
                            {
                                if(cellTypes[j]>0 && cellTypes[j]<7 && cellOffsets[j]==0)
                                {
                                    cellFlags[j]=2;
                                }
                            }
                            score+=scoreTable[scoreTable.length-1]*boardCols;
                        }
                        // The bonus figure itself is removed after its effect.
                        cellCounters[i] = 0;
                        cellFlags[i] = 0;
                        cellTypes[i] = 0;
                        cellExtra[i] = 0;
                    }
                }
            }
            if(blastCountdown<=0)
            {
                blastCountdown=blastDelay;
            }
            if (bonusCountdown<=0)
            {
                bonusCountdown=bonusDelay;
            }
            // Board image first; figures, player and frame are drawn over it.
            graphics.drawImage(boardImage, boardX, boardY, Graphics.TOP|Graphics.LEFT);
            if(!babyBonus)
            {
                // Ten bubbles sit in two columns of five. Bubble i stays drawn while i+1 >=
                // level%11, so one disappears per level; at level 4, bubbles 3..9 remain.
                // babyBonus starts when (level/11-1)%2 equals bgIndex, for example at level 11 or
                // 33 with bgIndex 0.
                int bubbleRow=(level/11);
                for(int i=0; i<10; i++)
                {
                    if(!babyBonus && (bubbleRow-1)%2==bgIndex && !levelUpFlash)
                    {
                        babyBonus=true;
                        babyBonusStart=now;
                        break;
                    }
                    if(((i+1)>=(level%11) && !levelUpFlash) ||
                       ((i+1)==(level%11)-1 && pulse%25>0 && levelUpFlash) ||
                       ((i+1)>=(level%11)))
                    {
                        graphics.drawImage(bubbleImage,
                                boardX+((i%2)*bubbleImage.getWidth()), boardY+((i/2)*bubbleImage.getHeight()),
                                Graphics.TOP|Graphics.LEFT);
                    }
                    // sparkleTimer gains one per bubble, about 10 per frame, so the flash ends
                    // during the 51st frame.
                    if(levelUpFlash)
                    {
                        sparkleTimer++;
                    }
                    if(sparkleTimer>500)
                    {
                        levelUpFlash=false;
                        sparkleTimer=0;
                    }
                }
            }
            // After 6 s the bonus screen ends: the background toggles, the board is rebuilt and
            // the level is kept. With bgIndex now 1, the next bonus screen comes at level 22,
            // where (2-1)%2 is 1.
            if((now-babyBonusStart)>babyBonusDuration && babyBonus)
            {
                babyBonusStart=now;
                babyBonus=false;
                bgIndex++;
                if(bgIndex>1)
                {
                    bgIndex=0;
                }
                setAnimState(0);
                resetBoard();
            }
            // Row 0 is drawn 18 pixels above the board top and stays clipped away until the scroll
            // brings it in.
            int index = -boardCols;
            int offsetY =-cellSize;
            boolean cellsMoving = false;

            for(int boardRow=0; boardRow<boardRows; boardRow++)
            {
              // The bonus screen hides all figures.
              if(babyBonus)
              {
                  continue;
              }
              index +=boardCols;
              offsetY+=cellSize;
              int x = -cellSize;
              for(int col=0; col<boardCols; col++)
              {
                  int boardIndex=index+col;
                  int cellType = cellTypes[boardIndex]-1;
                  x+=cellSize;
                  if(cellType<0)
                  {
                      continue;
                  }
                  int offset=cellOffsets[boardIndex];
                  // Clip to one column so only one cell of the figure sheet shows.
                  graphics.setClip(boardX+x+2, boardY, cellSize, 198);
                  int spriteRow=0;
                  // Clearing figures show frame flag-2; at flag 10 the shared last frame of column
                  // 0 is used.
                  if(cellFlags[boardIndex]>2 && cellType<6)
                  {
                      spriteRow=cellFlags[boardIndex];
                      if(spriteRow==10)cellType=0;
                      spriteRow-=2;
                  }
                  else if(cellType>5)
                  {
                      spriteRow=cellCounters[boardIndex];
                      if(spriteRow>4)
                      {
                          spriteRow=8;
                          cellType=0;
                      }
                  }
                  int spriteX=0;
                  // Ordinary sheet: one 108-pixel block per frame holding the six types, so type 3
                  // at frame 3 is at 2*18 + 3*108 = 360. Bonus figures start at 882 (49 cells)
                  // with 5 frames each, so type 9 at frame 3 is at 2*90 + 882 + 3*18 = 1116.
                  if(cellType<6)
                    spriteX=(cellType*cellSize)+((spriteRow)*((cellSize<<2)+(cellSize<<1)));
                  else
                  {
                    spriteX=(((cellType-6)*((cellSize<<2)+cellSize))+(cellSize+cellSize*48))+spriteRow*cellSize;
                  }
                  graphics.drawImage(coinImage,
                          boardX+x-spriteX+2,
                          boardY+offsetY+offset-cellSize+tickCounter,
                          Graphics.TOP|Graphics.LEFT);
                  // A grabbed figure slides down by gravity per frame and leaves the board once
                  // its offset passes 208 minus its row y: a figure in row 10 leaves on the first
                  // frame, one in row 5 on the third.
                  if(cellOffsets[boardIndex] > 0)
                  {
                      cellsMoving = true;
                      cellOffsets[boardIndex] += gravity;
                      // Leaving figures join the held stack; pendingGem is taken from the first of
                      // them.
                      if(cellOffsets[boardIndex]+offsetY > 208)
                      {
                          pendingCount++;
                          if(pendingGem==-1)
                          {
                              pendingGem=cellTypes[boardIndex];
                          }
                          cellTypes[boardIndex] = 0;
                          cellOffsets[boardIndex] = 0;
                      }
                  }
              }
            }
            // A new grab is allowed once nothing slides.
            if(!cellsMoving && dropLocked)
            {
                dropLocked=false;
            }
            // Draws the thrown stack rising from the bottom. For target row 3 it is drawn at 208,
            // 176, 144, 112 and 80, and lands when the offset reaches 48, at or above 3*18 = 54.
            if(dropColumn!=-1)
            {
                int dropX=dropColumn*cellSize;
                int x=(pendingGem-1)*cellSize;
                if(pendingGem>6)
                {
                    x=((pendingGem-1-6)*cellSize)*5 +
                            ((cellSize+cellSize*48));
                }
                for(int i=0; i<pendingCount; i++)
                {
                    graphics.setClip(boardX+dropX, boardY, cellSize, 198);
                    graphics.drawImage(coinImage, boardX+dropX-x, boardY+i*cellSize+dropOffsetY, Graphics.TOP|Graphics.LEFT);
                }
                dropOffsetY+= fallSpeed;
                // On landing the stack fills the target row and those below it, then is checked
                // for a match like any other placement.
                if(dropOffsetY<=pendingDropRow*cellSize)
                {
                    sound.playLandSound();
                    int dropCellIndex=pendingDropRow*boardCols+dropColumn;
                    for(int i=0; i<pendingCount; i++)
                    {
                        cellTypes[dropCellIndex+(i*boardCols)]=(byte)pendingGem;
                    }
                    clearMatches(pendingDropRow, dropColumn, pendingGem);
                    dropColumn=-1;
                    pendingCount=0;
                    pendingGem=-1;
                    pendingDropRow=-1;
                }
            }
            // A level change starts the bubble flash and the level-up animation.
            if(prevLevel!=level)
            {
                levelUpFlash=true;
                prevLevel=level;
                setAnimState(1);
            }
            // The bonus screen keeps the level-up animation running.
            if(babyBonus)
            {
                setAnimState(1);
            }
            int cursorX=(cursorCol*cellSize)+boardX-10;
            // The player strip has 18 columns. The frame tables use columns 0..8, and danger
            // shifts by 9 columns (9*playerFrameWidth) to the second set.
            int offsetX=((dangerFlag<<3)+dangerFlag)*playerFrameWidth;
            {
                // Clip to one player frame; the frame table picks which strip column shows
                // through.
                graphics.setClip(cursorX, boardY+198-playerHeight+1, playerFrameWidth, playerHeight);
                if(animState==0)
                {
                    graphics.drawImage(playerImage,
                            cursorX-(idleFrames[animFrame]*playerFrameWidth)-offsetX+1,
                            boardY+198-playerHeight-1,
                            Graphics.TOP|Graphics.LEFT);
                }
                if(animState==1)
                {
                    graphics.drawImage(playerImage,
                            cursorX-(levelUpFrames[animFrame]*playerFrameWidth)-offsetX+1,
                            boardY+198-playerHeight-1, Graphics.TOP|Graphics.LEFT);
                }
                if(animState==2)
                {
                    graphics.drawImage(playerImage,
                            cursorX-(gameOverFrames[animFrame]*playerFrameWidth)-offsetX+1,
                            boardY+198-playerHeight-1, Graphics.TOP|Graphics.LEFT);
                }
                if(animState==3)
                {
                    graphics.drawImage(playerImage,
                            cursorX-(actionFrames[animFrame]*playerFrameWidth)-offsetX+1,
                            boardY+198-playerHeight-1, Graphics.TOP|Graphics.LEFT);
                }
            }
            // The held figure is drawn once at the bottom of the cursor column, whatever the
            // count, with the same sheet offset as the thrown stack.
            if(pendingGem!=-1 && !gameOver)
            {
                int x=(pendingGem-1)*cellSize;
                if(pendingGem>6)
                {
                    x=((pendingGem-1-6)*cellSize)*5 +
                            ((cellSize+cellSize*48));
                }
                graphics.setClip(boardX+cursorCol*cellSize, boardY, cellSize, 198);
                graphics.drawImage(coinImage, boardX+cursorCol*cellSize-x, boardY+198-cellSize, Graphics.TOP|Graphics.LEFT);
            }
            // Play-area clip back on for the frame image and HUD, which the last column clip would
            // otherwise cut.
            graphics.setClip(boardOffsetX, boardOffsetY, 176, 208);
            graphics.drawImage(boardBgImage, boardBgX, boardBgY, Graphics.TOP|Graphics.LEFT);
            if(!bonusActive || (bonusActive && (now%125)>0))
            {
                // Clock, score, level and best group are each zero-padded to six digits: 75
                // seconds shows as 000075.
                String pString=String.valueOf(((now - timerStart) / 1000) + playSeconds);
                int length = pString.length();
                for(int i=0; i<6-length; i++)
                {
                    pString="0"+pString;
                }
                drawDigits(pString,boardOffsetX+hudX,boardOffsetY+hudY);
            }
            // Scores above six digits wrap to 0 so they fit the HUD.
            if(score>999999)score=0;
            String sString=String.valueOf(score);
            int length = sString.length();
            for(int i=0; i<6-length; i++)
            {
                sString="0"+sString;
            }
            drawDigits(sString,boardOffsetX+hudX,boardOffsetY+hudY+hudSpacing);
            String lString=String.valueOf(level);
            length = lString.length();
            for(int i=0; i<6-length; i++)
            {
                lString="0"+lString;
            }
            drawDigits(lString,boardOffsetX+hudX,boardOffsetY+hudY+hudSpacing+hudSpacing);
            String mString=String.valueOf(maxCombo);
            length = mString.length();
            for(int i=0; i<6-length; i++)
            {
                mString="0"+mString;
            }
            drawDigits(mString,boardOffsetX+hudX,boardOffsetY+hudY+hudSpacing+hudSpacing+hudSpacing);
            // Overlays that follow go onto g, over the copied buffer, for this frame only.
            super.paint(g);
            // Outlines with the pulse color every resting figure in rows 1..10 whose type equals
            // the held one, using the figures' own scroll offset.
            if(pendingGem!=-1)
            {
                g.setColor(pulseColor);
                for(int j=boardCols;j<(cellTotal>>1);j++)
                {
                    if(cellTypes[j]==pendingGem && cellOffsets[j]==0)
                    {
                        g.drawRect(boardX+(j%boardCols)*cellSize+2, boardY+(j/boardCols)*cellSize-cellSize+tickCounter, cellSize, cellSize);
                    }
                }
            }

            // Idle and game over loop; level-up and grab or throw play once and return to idle.
            animFrame++;
            if(animState==0 && animFrame>=idleFrames.length)
            {
                animFrame=0;
            }
            if(animState==1 && animFrame>=levelUpFrames.length)
            {
                animFrame=0;
                setAnimState(0);
            }
            if(animState==2 && animFrame>=gameOverFrames.length)
            {
                animFrame=0;
            }
            if(animState==3 && animFrame>=actionFrames.length)
            {
                animFrame=0;
                setAnimState(0);
            }
            // Name dialog sized from the large font's 'W' width: 11 letters across, with rows for
            // the title, the letters and the name.
            if(enterName && !nameSubmitted)
            {
                int cw=titleFont.charWidth('W');
                int ch=titleFont.getBaselinePosition();
                int pw=cw*11;
                int ph=ch>>1;
                int px=centerX-(pw>>1);
                int py=centerY-(ph<<1)+ph;
                g.setColor(0x5f5ff0);
                g.fillRect(px, py, pw, (ch<<1)+ch+ph);
                g.setColor(0xdfdfdf);
                g.drawRect(px, py, pw, (ch<<1)+ch+ph);
                String titleString="Insert your Name";
                int textWidth=measureText(titleString,smallFont)>>1;
                g.setFont(smallFont);
                g.setColor(0x000000);
                g.drawString(titleString,
                        px+2+1+(pw>>1)-(textWidth),
                        py+1,
                        Graphics.TOP|Graphics.LEFT);
                g.setColor(0xafafaf);
                g.drawString(titleString,
                        px+2+(pw>>1)-(textWidth),
                        py,
                        Graphics.TOP|Graphics.LEFT);
                // Shows 11 consecutive codes from nameLetter; the selected one is drawn larger and
                // in the pulse color.
                int letter=nameLetter;
                g.setFont(menuFont);
                for(int col=0; col<11; col++)
                {
                    int x=col*cw;
                    char chr=(char)letter;
                    if(chr==nameCursorChar)
                    {
                        g.setFont(titleFont);
                    }
                    g.setColor(0x000000);
                    g.drawChar(chr, px+1+2+x, py+1+ch, Graphics.TOP|Graphics.LEFT);
                    if(chr==nameCursorChar)
                    {
                        g.setColor(pulseColor);
                    }
                    else
                    {
                        g.setColor(0xff0000);
                    }
                    g.drawChar(chr, px+x+2, py+ch, Graphics.TOP|Graphics.LEFT);
                    if(chr==nameCursorChar)
                    {
                        g.setFont(menuFont);
                    }
                    int lc;
                    if(chr==nameCursorChar)
                    {
                        lc=titleFont.charWidth(chr);
                    }
                    else
                    {
                        lc=menuFont.charWidth(chr);
                    }
                    letter++;
                }
                // The name so far, with dots for the letters still missing, centered below.
                textWidth=measureText(enteredName,titleFont)>>1;
                g.setFont(titleFont);
                g.setColor(0x000000);
                g.drawString(enteredName,
                        px+1+(pw>>1)-(textWidth),
                        py+ch+ch+1,
                        Graphics.TOP|Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawString(enteredName,
                        px+(pw>>1)-(textWidth),
                        py+ch+ch,
                        Graphics.TOP|Graphics.LEFT);
            }
            // Level 1 gives 14000-550 = 13450 ms between rows; the 4000 ms floor holds from level
            // 19 on, while level 18 still gives 4100.
            level = (levelTicks / 12) + 1;
            dropIntervalMs = 10000 - (550 * level) + 4000;
            if(dropIntervalMs < 4000)
            {
                dropIntervalMs = 4000;
            }
            // Recomputed each frame from the board below.
            dangerFlag=0;
            if(!gameOver)
            {
                // With 12 rows the checked last row starts at index 66 and the danger row at 48,
                // which is row 8.
                int lastBoardRow = boardRows * boardCols - boardCols;
                int dangerIndex = ((boardRows -(boardRows>>2))*boardCols)-boardCols;
                for(int col = 0; col < boardCols; col++)
                {
                    int boardIndex=lastBoardRow+col;
                    // Game over when the last row and the row above it both hold figures that are
                    // not clearing.
                    if(cellTypes[boardIndex] != 0 &&
                            cellTypes[boardIndex-boardCols] != 0 &&
                            cellFlags[boardIndex-boardCols] < 2 &&
                            cellFlags[boardIndex] < 2)
                    {
                        sound.playGameOverSound();
                        gameOver = true;
                    }
                    if(cellTypes[dangerIndex+col]!=0)
                    {
                        dangerFlag=1;
                    }
                }
            }
            if(gameOver && !enterName)
            {
                // rank is the first entry the score reaches: with the default table, 8500 ranks 2,
                // ahead of 8000.
                if(rank==-1)
                {
                    for(int scoreIndex=0; scoreIndex<10; scoreIndex++)
                    {
                        if(score>=Integer.parseInt(highScores[scoreIndex+scoreIndex+1]))
                        {
                            rank=scoreIndex;
                            break;
                        }
                    }
                }
                // The message and animation show when the score made no entry or its name is
                // already stored; otherwise the dialog opens.
                if(rank==-1 || nameSubmitted)
                {
                    g.setFont(titleFont);
                    String gameOverString="GAME OVER";
                    int gaw=measureText(gameOverString,titleFont)>>1;
                    int gah=titleFont.getBaselinePosition()>>1;
                    g.setColor(0xffff00);
                    g.drawString(gameOverString, centerX-gaw+1,centerY-gah+1, Graphics.TOP|Graphics.LEFT);
                    g.drawString(gameOverString, centerX-gaw-1,centerY-gah-1, Graphics.TOP|Graphics.LEFT);
                    g.setColor(0xff0000);
                    g.drawString(gameOverString, centerX-gaw,centerY-gah, Graphics.TOP|Graphics.LEFT);
                    setAnimState(2);
                }
                else
                {
                    enterName=true;
                }
            }
            if(babyBonus)
            {
                g.setFont(titleFont);
                String babyString="GREAT !!! BABY";
                int bsw=measureText(babyString,titleFont)>>1;
                int bsh=titleFont.getBaselinePosition()>>1;
                g.setColor(0xffff00);
                g.drawString(babyString, centerX-bsw+1,centerY-bsh+1,
                        Graphics.TOP|Graphics.LEFT);
                g.drawString(babyString, centerX-bsw-1,centerY-bsh-1,
                        Graphics.TOP|Graphics.LEFT);
                g.setColor(0xff0000);
                g.drawString(babyString, centerX-bsw,centerY-bsh,
                        Graphics.TOP|Graphics.LEFT);
            }
            // Last overlay, so a transition covers everything.
            drawTransition(g);
            updatePulse();
        }
    }

    /**
     * Moves pulse by 25 toward 255 or 0 and turns at the ends: rising from 0 it passes 25..250,
     * clamps at 255 and turns; falling it reaches 5, goes to -20, is set to 0 and rises again.
     */
    private static void updatePulse()
    {
        if(pulseRising)
        {
            pulse+=25;
        }
        if(pulse>255) {
            pulse=255;
            pulseRising=false;
            return;
        }
        if(!pulseRising)
        {
            pulse-=25;
        }
        if(pulse<0)
        {
            pulse=0;
            pulseRising=true;
        }
    }

    /**
     * Restarts the frame count only on a change, so the repeated calls made each frame by the
     * bonus screen and game over keep the animation running.
     */
    private static void setAnimState(int animationStage)
    {
        if(animState != animationStage)
        {
            animFrame=0;
        }
        animState = animationStage;
    }

    /**
     * Reads the comma-separated table from the last record: each field up to a comma goes into
     * highScores in order, and a missing comma stops the read and leaves later entries at their
     * defaults.
     */
    private static void loadScores()
    {
        byte[] record=null;
        try {
            // Record ids start at 1 and saveScores adds a record only when none exists, so next id
            // minus 1 is that single record; 0 means an empty store.
            int recordCount = recordStore.getNextRecordID()-1;
            if(recordCount>0)
            {
                record = recordStore.getRecord(recordCount);
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
        if(record!=null)
        {
            int index=0;
            int cell=0;
            String oldScores = new String(record);
            int scoreIndex=0;
            while(scoreIndex<20)
            {
                cell = oldScores.indexOf(",", index);
                if(cell==-1)return;
                highScores[scoreIndex]=oldScores.substring(index, cell);
                index=cell+1;
                scoreIndex++;
            }
        }
    }

    /**
     * Writes all 20 fields, each followed by a comma, in the format loadScores reads.
     */
    private static void saveScores()
    {
        String tScores=""; int isScoreIndex=0;
        while(isScoreIndex<20)
        {
            tScores+=String.valueOf(highScores[isScoreIndex]);
            tScores+=",";
            isScoreIndex++;
        }
        byte[] record=tScores.getBytes();
        try {
            // Overwrites the existing record, or adds the first one.
            int recordCount = (recordStore.getNextRecordID())-1;
            if(recordCount>0)
            {
                recordStore.setRecord(recordCount, record, 0, record.length);
            }
            else
            {
                recordStore.addRecord(record, 0, record.length);
            }
            recordCount = recordStore.getNumRecords();
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Flood-fill step: walks left from col over unmarked cells of type, marking each with flag 1
     * and branching up and down from it, and returns the cells it marked. With countRight,
     * countAbove and countBelow it counts each cell of a connected group once, since a marked cell
     * stops every walk.
     */
    private final int countLeft(int row, int col, int type)
    {
        int index = row * boardCols + col;
        int countLeft = 0;
        // The column test comes first, so col -1 ends the walk before the array is read.
        for(int on=col;(on >= 0) && (cellTypes[index] == type && cellFlags[index] == 0); on--)
        {
            countLeft++;
            cellFlags[index] = 1;
            countLeft += countAbove(row-1,on,type) + countBelow(row+1,on,type);
            index--;
        }
        return countLeft;
    }

    /**
     * Same walk to the right, stopping after the last column.
     */
    private final int countRight(int row, int col, int type)
    {
        int index = row * boardCols + col;
        int countRight = 0;
        for(int on=col;(on < boardCols) && (cellTypes[index] == type && cellFlags[index] == 0); on++)
        {
            countRight++;
            cellFlags[index] = 1;
            countRight += countAbove(row-1,on,type) + countBelow(row+1,on,type);
            index++;
        }
        return countRight;
    }

    /**
     * Walk upward, branching left and right; it stops before row 0, the spawn row.
     */
    private final int countAbove(int row, int col, int type)
    {
        int index = row * boardCols + col;
        int countAbove = 0;
        for(int on=row;(on >= 1) && (cellTypes[index] == type && cellFlags[index] == 0); on--)
        {
            countAbove++;
            cellFlags[index] = 1;
            countAbove += countLeft(on, col - 1, type) + countRight(on, col + 1, type);
            index -= boardCols;
        }
        return countAbove;
    }

    /**
     * Walk downward, branching left and right.
     */
    private final int countBelow(int row, int col, int type)
    {
        int index = row * boardCols + col;
        int countBelow = 0;
        for(int on=row;(on < (boardRows-1)<<1) && (cellTypes[index] == type && cellFlags[index] == 0); on++)
        {
            countBelow++;
            cellFlags[index] = 1;
            countBelow += countLeft(on, col - 1, type) + countRight(on, col + 1, type);
            index += boardCols;
        }
        return countBelow;
    }


    /**
     * Clears old flag-1 marks, marks the start cell and adds the four walks. For an L of three
     * figures with the start at the corner, one to its right and one above, it returns 1+1+1 = 3.
     */
    private final int countGroup(int row, int col, int type)
    {
        int countGroup = 0;

        for(int i=boardCols; i<cellTotal; i++)
        {
            if(cellFlags[i]==1)
            {
                cellFlags[i]=0;
            }
        }

        cellFlags[row * boardCols + col] = 1;
        countGroup = 1;
        countGroup += countLeft(row, col - 1, type) + countRight(row, col + 1, type) +
                countAbove(row - 1, col, type) + countBelow(row + 1, col, type);
        return countGroup;
    }

    // Key codes are passed on as positive values until the device rejects one; then raw codes are used.
    public final void keyPressed(int keyCode)
    {
      // Records the press for handleInput: keyCode for getGameAction and lastKeyCode for the
      // return-to-menu codes, with keyPending so the press is handled once.
      keyPending=true;
      this.keyCode=keyCode;
      if(!rawKeyMode)
      {
          lastKeyCode=Math.abs(keyCode);
      }
      else
      {
          lastKeyCode=keyCode;
      }
      if(!keyFailed)
      {
          try
          {
              super.keyPressed(lastKeyCode);
          }
          catch(Exception e)
          {
              keyFailed=true;
              rawKeyMode=true;
              lastKeyCode=-lastKeyCode;
          }
      }
      super.keyPressed(lastKeyCode);
    }

    /**
     * Runs once per loop before paint. Key states come from getKeyStates, which in GameCanvas also
     * reports keys pressed since the previous call and then clears them; the press-driven actions
     * below run only when keyPressed has set keyPending.
     */
    private final void handleInput()
    {
        int keyStates;
        keyStates=getKeyStates();
        // Holding GAME_A slows the loop to one frame per second.
        if((keyStates & GAME_A_PRESSED)!=0)
        {
            frameDelay=1000;
        }
        else
        {
            frameDelay=50;
        }
        // Presses during the intro stay pending and are handled once it is over.
        if(keyPending && introStep>=3)
        {
            keyPending=false;
            int prevKeyCode=lastKeyCode;
            lastKeyCode=0;
            int gameAction=0;
            if(keyCode!=0)
            {
               gameAction=getGameAction(keyCode);
            }
            keyCode=0;
            // Presses during a transition are dropped, since keyPending is already cleared.
            if(fadingOut || fadingIn)
            {
                return;
            }
            // At game over, fire drops the held figures and fades back to the menu; other keys do
            // nothing.
            if(gameOver && !enterName)
            {
              if(((keyStates & FIRE_PRESSED)!=0 || gameAction==FIRE))
              {
                  pendingGem=-1;
                  pendingCount=0;
                  returnToMenu=true;
                  fadingOut=true;
              }
              return;
            }
            if(characterSelect)
            {
              // The bitwise | evaluates both sides. With gameInProgress set this branch is always
              // taken, so fire never leaves this screen.
              if(((keyStates & FIRE_PRESSED)==0 && gameAction!=FIRE) | gameInProgress)
              {
                  if((keyStates & LEFT_PRESSED)!=0)
                  {
                      selectedCharacter--;
                      sound.playMoveSound();
                      flashFrame=0;
                  }
                  if((keyStates & RIGHT_PRESSED)!=0)
                  {
                    selectedCharacter++;
                    sound.playMoveSound();
                    flashFrame=0;
                  }
                  if(selectedCharacter<0)
                  {
                      selectedCharacter=0;
                  }
                  if(selectedCharacter>=characterCount)
                  {
                      selectedCharacter=characterCount-1;
                  }
                  return;
              }
              else
              {
                  fadingOut=true;
                  return;
              }
            }
            if(enterName)
            {
                if(((keyStates & FIRE_PRESSED)==0 && gameAction!=FIRE))
                {
                    // Left and right move the cursor letter, and the 11-letter window follows so
                    // the cursor stays at its sixth place: from window 65 with the cursor on 70,
                    // right gives window 66 and cursor 71.
                    if((keyStates & LEFT_PRESSED)!=0)
                    {
                        if(nameCursorChar<nameLetter+6)
                        {
                            nameLetter--;
                        }
                        nameCursorChar--;
                    }
                    if((keyStates & RIGHT_PRESSED)!=0)
                    {
                        if(nameCursorChar>nameLetter+4)
                        {
                            nameLetter++;
                        }
                        nameCursorChar++;
                    }
                    if(nameLetter<65)
                    {
                        nameLetter=65;
                    }
                    if(nameLetter>80)
                    {
                        nameLetter=80;
                    }
                    if(nameCursorChar<65)
                    {
                        nameCursorChar=65;
                    }
                    if(nameCursorChar>90)
                    {
                        nameCursorChar=90;
                    }
                    return;
                }
                else
                {
                  // Fire replaces the first dot with the selected letter: '...' becomes 'A..',
                  // then 'AB.', then 'ABC'.
                  int dotIndex=enteredName.indexOf(".");
                  if(dotIndex!=-1)
                  {
                      enteredName=enteredName.substring(0, dotIndex)+String.valueOf((char)nameCursorChar)+enteredName.substring(dotIndex+1);
                      int checkIndex=enteredName.indexOf(".");
                      // When no dot is left, the name is stored at rank and the rest of the table
                      // moves down.
                      if(checkIndex==-1)
                      {
                          enterName=false;
                          nameSubmitted=true;
                          if(savedScores==null)
                          {
                              savedScores=new String[20];
                          }
                          for(int sc=0; sc<20;sc++)
                          {
                            savedScores[sc]=highScores[sc];
                          }
                          highScores[rank+rank+0]=enteredName;
                          highScores[rank+rank+1]=String.valueOf(score);
                          // For rank 2 the new pair lands at indices 4 and 5, old entries 2..8
                          // move to 3..9, and old entry 9 drops out.
                          for(int ms=rank; ms<9;ms++)
                          {
                              highScores[(ms+1)+(ms+1)+0]=savedScores[ms+ms+0];
                              highScores[(ms+1)+(ms+1)+1]=savedScores[ms+ms+1];
                          }
                      }
                  }
                  return;
                }
            }
            if(inMenu)
            {
                // Fire on a text screen fades out; paint turns scrollingText off on the black
                // frame.
                if(((keyStates & FIRE_PRESSED)!=0 || gameAction==FIRE) && scrollingText)
                {
                    fadingOut=true;
                    return;
                }
                else
                if(scrollingText)
                {
                    // Texts that fit need no scrolling.
                    if(maxLines==textLineCount)
                    {
                        return;
                    }
                    if((keyStates & DOWN_PRESSED)!=0)
                    {
                        textScroll++;
                    }
                    if((keyStates & UP_PRESSED)!=0)
                    {
                        textScroll--;
                    }
                    if(textScroll<0)
                    {
                        textScroll=0;
                    }
                    // Keeps the window full: with 20 lines and 14 visible, textScroll is at most
                    // 6.
                    if(textScroll+maxLines>=textLineCount)
                    {
                        textScroll=textLineCount-maxLines;
                    }
                    return;
                }
                else
                {
                    // Up and down move the selection without wrapping.
                    if((keyStates & DOWN_PRESSED)!=0)
                    {
                        menuIndex++;
                        sound.playMoveSound();
                    }
                    if((keyStates & UP_PRESSED)!=0)
                    {
                        menuIndex--;
                        sound.playMoveSound();
                    }
                    if(menuIndex>menuItems.length-1)
                    {
                        menuIndex=menuItems.length-1;
                    }
                    if(menuIndex<0)
                    {
                        menuIndex=0;
                    }
                    if(((keyStates & FIRE_PRESSED)!=0) || gameAction==FIRE)
                    {
                        // Fire on the first entry fades out; paint then opens character select for
                        // a new game or goes straight to the board.
                        if(menuItems[menuIndex] == "New Game" ||
                                menuItems[menuIndex] == "Continue")
                        {
                            fadingOut=true;
                            if(!gameInProgress)
                            {
                                characterSelect=true;
                            }
                            else
                            {
                                characterSelect=false;
                            }
                            return;
                        }
                        else if(menuItems[menuIndex]=="Sounds")
                        {
                            // Turning sound on needs at least one of AudioSettings.unsupported and
                            // AudioSettings.unavailable to be false; every other case turns it
                            // off.
                            if(!soundOn && (!AudioSettings.unsupported || !AudioSettings.unavailable))
                            {
                                sound.setEnabled(true);
                                soundOn=true;
                            }
                            else
                            {
                                sound.setEnabled(false);
                                soundOn=false;
                            }
                            return;
                        }
                        else if(menuItems[menuIndex]=="Help" ||
                                menuItems[menuIndex]=="Credits" ||
                                menuItems[menuIndex]=="Score")
                        {
                            // Text screens fade out and clear the text caches so the chosen text
                            // is measured afresh.
                            fadingOut=true;
                            cachedCharWidth=-1;
                            cachedLineHeight=-1;
                            cachedTextLength=-1;
                            measuredScroll=-1;
                            return;
                        }
                        else if(menuItems[menuIndex]=="Quit")
                        {
                            // Saves, closes the store and ends the loop.
                            stop();
                        }
                    }
                    return;
                }
            }
            else
            {
                // The star key and these two codes leave the game for the menu, banking play time
                // unless the game is over.
                if((prevKeyCode==21) ||
                        (prevKeyCode==6 && (keyStates & DOWN_PRESSED)==0) ||
                        prevKeyCode==KEY_STAR)
                {
                    returnToMenu=true;
                    if(!gameOver)
                    {
                        playSeconds+=((now - timerStart) / 1000);
                    }
                    timerStart=now;
                    fadingOut=true;
                }
                // Left and right move the player one column, clamped to the board.
                if((keyStates & LEFT_PRESSED)>0 && !characterSelect && !enterName)
                {
                    cursorCol--;
                }
                if((keyStates & RIGHT_PRESSED)>0 && !characterSelect && !enterName)
                {
                    cursorCol++;
                }
                if(cursorCol>=boardCols)
                {
                    cursorCol=boardCols-1;
                }
                if(cursorCol<0)
                {
                    cursorCol=0;
                }
                // DOWN calls the next row on this frame.
                if((keyStates & DOWN_PRESSED)>0)
                {
                    dropIntervalMs = 0;
                }
                if(((keyStates & FIRE_PRESSED)!=0 || gameAction==FIRE) &&
                        dropColumn==-1 && !dropLocked)
                {
                    setAnimState(3);
                    int blockGem=pendingGem;
                    int cellIndex=(boardRows - 1) * boardCols + cursorCol;
                    // Pull up the lowest run of same figures in the cursor column
                    for(int row=boardRows - 1; row>=1 && cellFlags[cellIndex]<=1; row--)
                    {
                        int cellValue=cellTypes[cellIndex];
                        if(cellValue==0)
                        {
                            cellIndex-=boardCols;
                        }
                        else
                        if(cellValue!=0 && (blockGem==-1 || blockGem==cellValue))
                        {
                            sound.playPickSound();
                            blockGem=cellValue;
                            if(cellOffsets[cellIndex]==0) cellOffsets[cellIndex]=gravity;
                            cellIndex-=boardCols;
                            dropLocked=true;
                        }
                        else
                        {
                            if(cellValue!=blockGem && blockGem!=-1)
                            {
                                break;
                            }
                            cellIndex-=boardCols;
                        }
                    }
                }
                // UP throws the held stack when one is held and none is in flight.
                if((keyStates & UP_PRESSED)!=0)
                {
                    if(pendingGem!=-1 && pendingDropRow==-1)
                    {
                        setAnimState(3);
                        int cellIndex=boardCols + cursorCol;
                        int row=1;
                        // Aims at the first empty row from row 1 down in the cursor column.
                        while(row<boardRows)
                        {
                            if(cellTypes[cellIndex]!=0)
                            {
                                cellIndex+=boardCols;
                                row++;
                                continue;
                            }
                            sound.playThrowSound();
                            pendingDropRow=row;
                            dropColumn=cursorCol;
                            dropOffsetY=208;
                            break;
                        }
                        // A full column ends the game.
                        if(pendingDropRow==-1) gameOver=true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Replaces the buffer flush with a repaint that serviceRepaints waits for, so paint, and with
     * it the game step, finishes before the loop continues.
     */
    public final void flushGraphics()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Input first, so paint sees this frame's keys.
     */
    private final void tickUpdate()
    {
        handleInput();
        flushGraphics();
    }

    /**
     * Sum of the character widths, used to center lines.
     */
    private final static int measureText(String pText, Font pFont)
    {
        int result = 0;

        for(int index = 0; index < pText.length(); index++)
        {
            result += pFont.charWidth(pText.charAt(index));
        }

        return result;
    }

    /**
     * Runs until stop clears running or a later start replaces gameThread. Each unpaused pass
     * stamps now, runs one frame and sleeps for the rest of frameDelay: 12 ms of work at 50 ms
     * sleeps 38 ms, and work longer than the delay sleeps not at all.
     */
    public final void run()
    {
        Thread thread = Thread.currentThread();
        while(running && thread == gameThread)
        {
            if(!paused)
            {
                now = System.currentTimeMillis();
                tickUpdate();
                long fNow = System.currentTimeMillis();
                int delay = (int)(fNow-now);
                if(delay<frameDelay)
                {
                    try
                    {
                        Thread.sleep(frameDelay-delay);
                    } catch (Exception e){}
                    
                }
            }
        }
        // Ends the MIDlet once the loop is over.
        midlet.notifyDestroyed();
    }
}
