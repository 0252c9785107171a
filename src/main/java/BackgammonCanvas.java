/*
 * Plays backgammon on a phone canvas. It lays out and draws the board, checkers, dice and cube,
 * and turns keys and taps into checker moves for a human side. The computer moves, doubles and
 * takes on worker threads. Play advances through numeric gameState codes in setGameState, which
 * rolls the dice, keeps the position at the roll in backupBoard, hands a computer turn to
 * computeBestMove, and moves on when a move or cube decision ends. Worker threads report back by
 * calling setGameState with pendingState, and stopWorkers raises stopping and waits for states 7
 * and 9 to end. updateLayout must run before painting, since cellSize, the offsets and every
 * sprite come from it, and saved games are records of a name followed by the fields that saveState
 * writes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Public fields carry options, colours and match settings, and the drawing and move code rereads
 * them on every call. Colour changes reach the point triangles, the checker sprites and the board
 * image only when rebuildSprites runs again.
 */
public final class BackgammonCanvas extends Canvas {
    private FoxBG gameHost;
    private BackgammonEvaluator evaluator;
    
    /**
     * Pixel size of one layout cell. A point column is 2 cells wide, checkers and dice are 2 cells
     * across, and the board spans 26 by 22 cells. updateLayout sets it, and it stays 0 until then.
     */
    public int cellSize; 
    /**
     * Extra downward shift of cellSize / 6 pixels that pointToScreen adds to point 0's bar stack.
     */
    private int barNudge; 
    /**
     * Pip radius on dice, cellSize / 4; below 2, drawDot draws a 1-pixel square instead of a disc.
     */
    private int spotRadius; 
    /**
     * Live position. As paint reads it, points[1..24] hold signed counts, positive for side 0 and
     * negative for side 1, and points[25] and points[0] are the bars of side 0 and side 1.
     */
    public BackgammonBoard board; 
    /**
     * Copy of board taken each time the dice are rolled. takeBack restores it, isMoveComplete
     * replays the turn from it to enforce the both-dice and larger-die rules, and saveState writes
     * it in place of board while a turn is under way.
     */
    private BackgammonBoard backupBoard; 
    /**
     * One scratch board per search level. searchMoves writes the position after the k-th move into
     * searchBoards[k + 1], so with at most four moves index 0 stays free for computeBestMove's own
     * staging.
     */
    private BackgammonBoard[] searchBoards; 
    /**
     * Frame size in landscape orientation. In portrait, updateLayout stores these swapped from the
     * device, and both pointToScreen and screenToPoint work in this frame.
     */
    private int screenWidth, screenHeight; 
    /**
     * Pixel margins from the frame edge to the 26 x 22 cell grid. They go negative when overlap
     * lets the grid overhang the screen.
     */
    private int offsetX, offsetY; 
    /**
     * Set by updateLayout when both margins exceed 2 pixels. Dice and cube are then drawn one
     * pixel larger on every side.
     */
    private boolean hasBorder; 
    /**
     * Turn phase, as setGameState handles it: 1 and 4 are side 0 and side 1 before rolling, 2 and
     * 5 the same sides moving, 3 and 6 a double by side 0 or side 1 awaiting an answer, 7 the
     * computer choosing a move, 8 a move just played, 9 a wait or animation on a worker thread, 10
     * a load in progress, 11 the opening roll and 99 idle. Worker threads write it, so it is
     * volatile.
     */
    public volatile int gameState; 
    /**
     * State that a worker thread enters through setGameState after its delay or animation;
     * saveState records it in place of 9.
     */
    private int pendingState; 
    /**
     * Source for dice and for choosing the first side. startNextGame may reseed it with fixed
     * values.
     */
    private Random random; 
    /**
     * Dice already played this turn, 0 to 4, or 19 once the turn's move is finished. The
     * constructor starts it at 19 so no move is pending. isMoveComplete reads it, so searchMoves
     * sets it to its own depth before testing a position.
     */
    public int movesUsed; 
    /**
     * Point under the caret, 1 to 24, or 0 for entering from the bar, which the move code maps to
     * board.barPoint.
     */
    private int selectedPoint; 
    /**
     * Set for the opening roll. While it is set, equal dice are rerolled, the cube step is skipped
     * and paint colours one die for each side. Leaving a moving or moved state clears it.
     */
    public boolean forcedRoll; 
    /**
     * Raised only by stopWorkers. Search, animation and delay loops stop on it, and setGameState
     * then drops to state 99.
     */
    private volatile boolean stopping; 
    
    /**
     * While set, computeBestMove holds its chosen move before playing it.
     */
    public volatile boolean moveLocked; 
    
    public boolean portrait; 
    public boolean rotated; 
    public boolean forwardDirection; 
    
    /**
     * Per side, whether the computer plays it. startNextGame restores computerPlaysDefault when
     * both are set.
     */
    public boolean[] computerPlays; 
    public boolean[] computerPlaysDefault; 
    
    /**
     * While either waiting flag is set, keyPressed ignores side 0's keys outside state 3,
     * setGameState starts no computer move or cube decision, and moves entered are logged in
     * remoteMoves.
     */
    public boolean waitingOnOpponent; 
    public boolean waitingOnSelf; 
    public boolean cubeEnabled; 
    public boolean crawfordRule; 
    public boolean jacobyRule; 
    public boolean nackgammon; 
    
    public boolean diceSpots; 
    public boolean showCaret; 
    public boolean soundOn; 
    
    /**
     * Strength chosen by the user; setSkillLevel turns it into evaluator noise.
     */
    public short skillLevel; 
    public String[] playerNames = {"FoxBG", "User"}; 
    public boolean overlap; 
    public boolean fullScreen; 
    public short toneVolume; 
    public boolean fastAnimation; 
    public boolean autoRoll; 
    public boolean robotResigns; 
    
    /**
     * Points needed to win the match; 0 means a money game. Above 1 the cube code uses match
     * equities, otherwise the thresholds below.
     */
    public short matchLength; 
    public short defaultMatchLength; 
    /**
     * Indexed by side. endGame adds the points won and clears both scores when a match ends.
     */
    public short[] matchScore = {0, 0}; 
    /**
     * True during the game after a side first reaches one point from the match. canDouble refuses
     * and paint hides the cube while it is set.
     */
    public boolean crawfordActive; 
    /**
     * Money-game cube points, compared with the cubeless evaluation. Doubling needs more than
     * doubleThreshold (0.36, raised to 0.42 after a take) and less than tooGoodThreshold, and
     * shouldTake accepts below takeThreshold.
     */
    private float doubleThreshold; 
    private float tooGoodThreshold; 
    private float takeThreshold; 
    /**
     * While above 0, paint draws the checker at highlightPoint / highlightCount in highlightColor.
     * animateChecker sets it while a checker flies.
     */
    private int selectionActive; 
    private int highlightPoint; 
    private int highlightCount; 
    /**
     * Message shown on the mover's half of the board; most state changes and key presses clear it.
     */
    private String statusText; 
    
    /**
     * Portrait only. Status text and digits are drawn into these images and painted through
     * sprites rotated 90 or 270 degrees, because Graphics draws text only upright.
     */
    private Image textImage; 
    private Sprite textSprite; 
    private Image digitImage; 
    private Sprite digitSprite; 
    
    /**
     * Move list being built by searchMoves, as {from point, signed die} pairs, one row per die.
     */
    public int[][] moveStack; 
    /**
     * The four dice the search plays in order. Entries 2 and 3 are 0 for a non-double, which ends
     * the search after two moves.
     */
    public int[] diceValues; 
    /**
     * Best play found so far, as {from, die} pairs. Rows with die 0 are not played.
     */
    private int[][] bestMoveSet; 
    /**
     * Number of moves after which searchMoves scores a leaf.
     */
    private int searchDepth; 
    /**
     * 0 until searchMoves scores a leaf, then 1. computeBestMove plays bestMoveSet only when it is
     * above 0.
     */
    private int bestFound; 
    /**
     * Highest leaf score found so far, compared with each later leaf.
     */
    private double bestScore; 
    /**
     * Half-point triangles, one for each point colour, made by rebuildSprites. Each point is
     * painted as one half and its mirror image.
     */
    private Sprite topSpriteA; 
    private Sprite topSpriteB; 
    /**
     * Checker images for side 0 and side 1, with transparent corners.
     */
    private Sprite playerSprite; 
    private Sprite opponentSprite; 
    /**
     * Top-left of the checker being animated; checkerY 0 means none is drawn.
     */
    private int checkerX, checkerY; 
    /**
     * Centre of the cube being animated; animY 0 means the cube sits at its normal place.
     */
    private int animX, animY; 
    /**
     * Start and end centres for animateCube, set before its thread starts.
     */
    private int[] animFrom;
    private int[] animTo;
    /**
     * Note numbers for Manager.playTone, indexed by die value minus one, or by 7 for a cube above
     * 4.
     */
    private final int[] toneNotes = {57, 59, 61, 62, 64, 66, 68, 69};
    /**
     * Match-equity percentages left by shouldDouble and shouldTake for showHint to display.
     */
    private double takeEquityValue; 
    private double passEquity; 
    private double noDoubleEquity; 
    /**
     * Set by shouldDouble when the opponent already wins the match by winning at the current cube.
     */
    private boolean alreadyOnMatch; 
    private double takeEquityMatch; 
    private double doubleEquityMatch; 
    /**
     * ARGB colours. rebuildSprites reads them for the board image and the sprites, and paint reads
     * them for dice, cube and text.
     */
    public int backgroundColor = -12542912;
    public int textColor = -1;
    public int pointColorA = -16777216;
    public int pointColorB = -1;
    public int playerColor = -2237133;
    public int playerTextColor = -16777216;
    public int opponentColor = -2280653;
    public int opponentTextColor = -1;
    public int highlightColor = -16751104;
    public int neutralTextColor = -1;
    public int cubeBackgroundColor = -16777216;
    public int cubeTextColor = -1;
    public int boardColor = -15692784;
    /**
     * Up to four {from, die} pairs played this turn while a waiting flag is set. remoteMoveCount
     * is reset at each roll and on takeBack.
     */
    private int[][] remoteMoves;
    private int remoteMoveCount;
    /**
     * Index 1 to 6 that startNextGame uses to pick a fixed random seed.
     */
    public short randomSeedIndex; 
    
    private Image offscreenBuffer; // Image buffer used for double buffering
    private Image boardImage; // Pre-rendered board background
    private int canvasHeight; // Height of the screen
    private int canvasWidth; // Width of the screen
    
    /**
     * Dice sound clip, restarted on each roll when sound is on and useTones is false.
     */
    private Player diceSound; 
    private boolean useTones; // true when the dice sound could not be loaded, so tones are played instead
    
    /**
     * Constructs a new BackgammonCanvas instance.
     *
     * @param gameHost The FoxBG MIDlet requesting the construction.
     */
    public BackgammonCanvas(FoxBG gameHost) throws Exception {
        this.offscreenBuffer = null;
        this.boardImage = null;
        this.gameHost = gameHost;
        this.evaluator = new BackgammonEvaluator();
        this.useTones = false;
        
        // If the AMR clip can't be created (an exception or no player), the dice-roll sound falls
        // back to Manager.playTone.
        try {
            this.diceSound = Manager.createPlayer(this.getClass().getResourceAsStream("dice.amr"), "audio/amr");
            this.useTones = this.diceSound == null;
        } catch (Exception e) {
            this.useTones = true;
        }
        
        // Defaults for options and cube thresholds. startNextGame and loadGame set doubleThreshold
        // back to 0.36.
        this.randomSeedIndex = 1;
        this.toneVolume = 50;
        this.doubleThreshold = 0.36F;
        this.takeThreshold = 0.5F;
        this.tooGoodThreshold = 1.0F;
        this.highlightPoint = 0;
        this.highlightCount = 0;
        this.portrait = false;
        this.rotated = false;
        this.forwardDirection = true;
        this.computerPlays = new boolean[2];
        this.computerPlays[1] = false;
        this.computerPlays[0] = true;
        this.computerPlaysDefault = new boolean[2];
        this.computerPlaysDefault[1] = false;
        this.computerPlaysDefault[0] = true;
        this.waitingOnOpponent = false;
        this.waitingOnSelf = false;
        this.cubeEnabled = false;
        this.crawfordRule = true;
        this.jacobyRule = false;
        this.nackgammon = false;
        this.hasBorder = false;
        this.diceSpots = false;
        this.showCaret = true;
        this.soundOn = false;
        // Level 5 gives evaluator noiseRange (10 - 6) * 5 = 20. evaluator is created above,
        // because setSkillLevel writes into it.
        this.setSkillLevel(5);
        this.fastAnimation = false;
        this.overlap = true;
        this.fullScreen = false;
        this.autoRoll = false;
        this.robotResigns = false;
        // The live board, the roll backup and the five search boards are allocated once and reused
        // through copyFrom.
        this.board = new BackgammonBoard();
        this.backupBoard = new BackgammonBoard();
        this.searchBoards = new BackgammonBoard[5];
        this.searchBoards[0] = new BackgammonBoard();
        this.searchBoards[1] = new BackgammonBoard();
        this.searchBoards[2] = new BackgammonBoard();
        this.searchBoards[3] = new BackgammonBoard();
        this.searchBoards[4] = new BackgammonBoard();
        // Seeded from the clock; startNextGame may reseed it.
        this.random = new Random(Calendar.getInstance().getTime().getTime());
        this.moveLocked = false;
        // movesUsed 19 with state 99 means no turn is in progress until a game is started or
        // loaded.
        this.movesUsed = 19;
        this.selectedPoint = 1;
        this.statusText = new String();
        this.bestMoveSet = new int[4][2];
        this.moveStack = new int[4][2];
        this.diceValues = new int[4];
        this.remoteMoves = new int[4][2];
        
        for(int i = 0; i < 4; ++i) {
            for(int j = 0; j < 2; ++j) {
                this.remoteMoves[i][j] = 0;
            }
        }
        
        this.checkerY = 0;
        this.checkerX = 0;
        this.animY = 0;
        this.animX = 0;
        this.matchLength = 0;
        this.defaultMatchLength = 5;
        this.crawfordActive = false;
        this.gameState = 99;
        this.pendingState = 99;
        this.stopping = false;
        this.canvasHeight = this.getHeight();
        this.canvasWidth = this.getWidth();
        // A separate off-screen image is made only when the platform does not double-buffer the
        // canvas. paint then draws into it and copies it out.
        if (!this.isDoubleBuffered()) {
            this.offscreenBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
        }
        
        // Board image at the constructor's size; rebuildSprites replaces it with the drawn board.
        this.boardImage = Image.createImage(this.canvasWidth, this.canvasHeight);
    }
    
    /**
     * Updates the layout of the board based on the current screen dimensions and canvas options.
     */
    public final void updateLayout() {
        // cellSize is chosen so that 26 cells fit across and 22 down. With overlap on, up to 8
        // pixels may be cut off: at 320x240, overlap gives min(328/26, 248/22) = min(12, 11) = 11,
        // while plain gives min(12, 10) = 10. In portrait the axes swap and
        // screenWidth/screenHeight hold the landscape-frame sizes, which pointToScreen relies on.
        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();
        if (this.portrait) {
            if (this.overlap) {
                this.cellSize = Math.min((screenHeight + 8) / 26, (screenWidth + 8) / 22);
            } else {
                this.cellSize = Math.min(screenHeight / 26, screenWidth / 22);
            }
            
            // In portrait the 22-cell axis runs along the device width and the 26-cell axis along
            // its height.
            this.offsetY = (screenWidth - 22 * this.cellSize) / 2;
            this.offsetX = (screenHeight - 26 * this.cellSize) / 2;
            this.screenWidth = screenHeight;
            this.screenHeight = screenWidth;
        } else {
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            if (this.overlap) {
                this.cellSize = Math.min((screenWidth + 8) / 26, (screenHeight + 8) / 22);
            } else {
                this.cellSize = Math.min(screenWidth / 26, screenHeight / 22);
            }
            
            this.offsetX = (screenWidth - 26 * this.cellSize) / 2;
            this.offsetY = (screenHeight - 22 * this.cellSize) / 2;
        }
        
        // Worked case: 320 x 240 landscape without overlap gives cellSize 10, offsetX 30 and
        // offsetY 10, so hasBorder is set and the margins shrink to 28 and 8. With overlap,
        // cellSize 11 gives offsetY -1 and no border.
        if (this.offsetX > 2 && this.offsetY > 2) {
            this.hasBorder = true;
            this.offsetX -= 2;
            this.offsetY -= 2;
        }
        
        // With cellSize 10, barNudge is 1 and spotRadius is 2. A radius below 2 makes
        // drawDot fall back to a 1-pixel square.
        this.barNudge = this.cellSize / 6;
        this.spotRadius = this.cellSize / 4;
        // Sprites and the board image depend on cellSize, the offsets and portrait, so they are
        // rebuilt after every layout change.
        this.rebuildSprites();
    }
    
    /**
     * Simulates a key action based on the pointer press location.
     *
     * @param x The x-coordinate of the pointer press.
     * @param y The y-coordinate of the pointer press.
     */
    public final void pointerPressed(int x, int y) {
        // screenToPoint gives {point, 1} for a point, {99, 1} for the centre bar column and {99,
        // 99} for the middle of that column.
        int[] pointOnCanvas = this.screenToPoint(x, y);
        
        // In the opening-roll state any tap works like FIRE.
        if (this.gameState == 11) {
            this.keyPressed(this.getKeyCode(Canvas.FIRE));
        } else if (pointOnCanvas[0] == 99) {
            if (pointOnCanvas[1] == 99) {
                // States 1 and 4 (roll) and states 3 and 6 (accept a double) go to FIRE; states 2
                // and 5 take the branch below.
                if (this.gameState != 1 && this.gameState != 4) {
                    if (this.gameState != 2 && this.gameState != 5) {
                        if (this.gameState == 3 || this.gameState == 6) {
                            this.keyPressed(this.getKeyCode(Canvas.FIRE));
                            return;
                        }
                    } else {
                        // A tap on the board centre acts as FIRE when the move is done. Otherwise
                        // it shows why the move can't end yet; before any die is used it swaps
                        // the dice instead, and swapDice clears that message.
                        if (this.movesUsed == 19) {
                            this.keyPressed(this.getKeyCode(Canvas.FIRE));
                            return;
                        }
                        
                        if (this.isMoveComplete(this.board, true)) {
                            this.keyPressed(this.getKeyCode(Canvas.FIRE));
                            return;
                        }
                        
                        if (this.movesUsed == 0) {
                            this.swapDice();
                            return;
                        }
                    }
                } else {
                    this.keyPressed(this.getKeyCode(Canvas.FIRE));
                    return;
                }
            } else {
                // A tap on the bar column away from the centre offers a double before a human side
                // rolls. Otherwise it enters a checker from the bar when one is waiting.
                if ((this.gameState == 1 || this.gameState == 4) && !this.computerPlays[this.board.side]) {
                    this.offerDouble();
                    return;
                }
                
                if (this.board.points[this.board.barPoint] * this.board.direction > 0) {
                    this.selectedPoint = this.board.barPoint;
                    this.keyPressed(this.getKeyCode(Canvas.FIRE));
                    return;
                }
            }
        } else if (this.board.points[pointOnCanvas[0]] * this.board.direction > 0) {
            this.selectedPoint = pointOnCanvas[0];
            this.keyPressed(this.getKeyCode(Canvas.FIRE));
        }
    }
    
    /**
     * Handles the size change event of the canvas.
     *
     * @param width The new width of the canvas.
     * @param height The new height of the canvas.
     */
    public final void sizeChanged(int width, int height) {
        // Rebuilding the layout may fail, for instance when images can't be created; the error is
        // dropped.
        try {
            this.updateLayout();
        } catch (Exception e) {
        }
    }
    /**
     * Retrieves the red component of a color.
     *
     * @param color The color.
     * @return The red component of the color.
     */
    private static int getRed(int color) {
        return (color & 0xff0000) >> 16;
    }

    /**
     * Retrieves the green component of a color.
     *
     * @param color The color.
     * @return The green component of the color.
     */
    private static int getGreen(int color) {
        return (color & 0xff00) >> 8;
    }

    /**
     * Retrieves the blue component of a color.
     *
     * @param color The color.
     * @return The blue component of the color.
     */
    private static int getBlue(int color) {
        return color & 255;
    }

    /**
     * Creates an RGB color from red, green, and blue components.
     *
     * @param red   The red component.
     * @param green The green component.
     * @param blue  The blue component.
     * @return The RGB color.
     */
    private static int makeRgb(int red, int green, int blue) {
        // Alpha is forced to opaque. Components must be 0 to 255, or their bits spill into the
        // next channel.
        return -1 << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Adjusts the brightness of a color.
     *
     * @param color      The color to adjust.
     * @param brightness The amount to adjust the brightness by.
     * @return The adjusted color.
     */
    private static int adjustBrightness(int color, int brightness) {
        // Adds brightness to each channel and clamps it to 0..255, keeping alpha opaque. For
        // 0xFF2020 and +32, red clamps at 255 while green and blue become 0x40.
        int red;
        int green;
        int blue;
        if ((red = ((color & 0xff0000) >> 16) + brightness) < 0) {
            red = 0;
        } else if (red > 255) {
            red = 255;
        }
        if ((green = ((color & 0xff00) >> 8) + brightness) < 0) {
            green = 0;
        } else if (green > 255) {
            green = 255;
        }
        if ((blue = (color & 255) + brightness) < 0) {
            blue = 0;
        } else if (blue > 255) {
            blue = 255;
        }
        return -1 << 24 | red << 16 | green << 8 | blue;
    }
    
    /**
     * Recreates the sprites and the background image of the game board.
     */
    public final void rebuildSprites() {
        if (this.playerSprite != null) {
            this.textSprite = null;
            this.opponentSprite = null;
            this.playerSprite = null;
            this.topSpriteB = null;
            this.topSpriteA = null;
        }
        // A point is drawn at double size, 2c + 1 by 18c + 1 pixels for cellSize c, as a right
        // triangle with its full top edge and its tip at the bottom-right corner. smoothPixels
        // then shrinks it to c by 9c, one smoothed half of a point.
        int[] colorBuffer = new int[(this.cellSize * 2 + 1) * (this.cellSize * 18 + 1)];
        Image colorImage;
        Graphics colorGraphics;
        (colorGraphics = (colorImage = Image.createImage(this.cellSize * 2 + 1, this.cellSize * 18 + 1)).getGraphics()).setColor(this.backgroundColor);
        colorGraphics.fillRect(0, 0, this.cellSize * 2 + 1, this.cellSize * 18 + 1);
        colorGraphics.setColor(this.pointColorA);
        colorGraphics.fillTriangle(0, 0, this.cellSize * 2, this.cellSize * 18, this.cellSize * 2, 0);
        colorImage.getRGB(colorBuffer, 0, this.cellSize * 2 + 1, 0, 0, this.cellSize * 2 + 1, this.cellSize * 18 + 1);
        int[] smoothedBuffer = new int[this.cellSize * 9 * this.cellSize];
        smoothPixels(colorBuffer, smoothedBuffer, this.cellSize * 2 + 1, this.cellSize * 18 + 1);
        // Created without alpha, so the background colour around the triangle is part of the
        // image.
        Image smoothedImage = Image.createRGBImage(smoothedBuffer, this.cellSize, this.cellSize * 9, false);
        this.topSpriteA = new Sprite(smoothedImage);
        // The same drawing surface and buffers are reused for the second point colour.
        colorGraphics.setColor(this.backgroundColor);
        colorGraphics.fillRect(0, 0, this.cellSize * 2 + 1, this.cellSize * 18 + 1);
        colorGraphics.setColor(this.pointColorB);
        colorGraphics.fillTriangle(0, 0, this.cellSize * 2, this.cellSize * 18, this.cellSize * 2, 0);
        colorImage.getRGB(colorBuffer, 0, this.cellSize * 2 + 1, 0, 0, this.cellSize * 2 + 1, this.cellSize * 18 + 1);
        smoothPixels(colorBuffer, smoothedBuffer, this.cellSize * 2 + 1, this.cellSize * 18 + 1);
        Image smoothedImage2 = Image.createRGBImage(smoothedBuffer, this.cellSize, this.cellSize * 9, false);
        this.topSpriteB = new Sprite(smoothedImage2);
        Image circleImage;
        Graphics circleGraphics;
        (circleGraphics = (circleImage = Image.createImage(this.cellSize * 6, this.cellSize * 6)).getGraphics()).setColor(-16777216);
        circleGraphics.fillRect(0, 0, this.cellSize * 6, this.cellSize * 6);
        circleGraphics.setColor(-1);
        circleGraphics.fillArc(0, 0, this.cellSize * 6, this.cellSize * 6, 0, 360);
        int[] circleBuffer = new int[this.cellSize * 6 * (this.cellSize * 6)];
        circleImage.getRGB(circleBuffer, 0, this.cellSize * 6, 0, 0, this.cellSize * 6, this.cellSize * 6);
        int[] playerPixels = new int[this.cellSize * 2 * (this.cellSize * 2)];
        int[] opponentPixels = new int[this.cellSize * 2 * (this.cellSize * 2)];
        int bufferLength = this.cellSize * 2 * (this.cellSize * 2);
        // Each side's disc is mottled. A shade picked from the base colour and three brightness
        // steps is kept for a random run of 1 to 3 pixels and then picked again, so the texture
        // differs on every rebuild.
        int playerShade = this.playerColor;
        int[] playerColorVariants = new int[]{
            adjustBrightness(playerShade, -32), 
            playerShade, 
            adjustBrightness(playerShade, 32), 
            adjustBrightness(playerShade, 64)
        };
        int playerRun = Math.abs(this.random.nextInt() % 3);
        int playerCount = 0;
        int opponentShade = this.opponentColor;
        int[] opponentColorVariants = new int[]{
            adjustBrightness(opponentShade, -32), 
            opponentShade, 
            adjustBrightness(opponentShade, 32), 
            adjustBrightness(opponentShade, 64)
        };
        int opponentRun = Math.abs(this.random.nextInt() % 3);
        int opponentCount = 0;
        
        // Fill the checker disc with randomly varied shades of the side's color
        for (int x = 0; x < this.cellSize * 2; ++x) {
            for (int y = 0; y < this.cellSize * 2; ++y) {
                // Pixels outside the disc stay 0, and those become transparent later.
                if (circleBuffer[(3 * y + 1) * 6 * this.cellSize + 3 * x + 1] != -16777216) {
                    int index = y * 2 * this.cellSize + x;
                    playerPixels[index] = playerShade;
                    opponentPixels[index] = opponentShade;
                    if (++playerCount > playerRun) {
                        playerShade = playerColorVariants[Math.abs(this.random.nextInt() % 4)];
                        playerCount = 0;
                        playerRun = Math.abs(this.random.nextInt() % 3);
                    }
                    
                    if (++opponentCount > opponentRun) {
                        opponentShade = opponentColorVariants[Math.abs(this.random.nextInt() % 4)];
                        opponentCount = 0;
                        opponentRun = Math.abs(this.random.nextInt() % 3);
                    }
                }
            }
        }
        
        // Soften each checker by blending every pixel with its neighbours along the row
        int[] shadedPixels = new int[this.cellSize * 2 * (this.cellSize * 2)];
        int baseRed = getRed(this.playerColor);
        int baseGreen = getGreen(this.playerColor);
        int baseBlue = getBlue(this.playerColor);
        int prevRed = baseRed >> 2;
        int prevGreen = baseGreen >> 2;
        int prevBlue = baseBlue >> 2;
        int currRed = baseRed >> 2;
        int currGreen = baseGreen >> 2;
        int currBlue = baseBlue >> 2;
        
        // Pixels are walked in row-major order. Each output is a quarter of the previous pixel, a
        // quarter of the current one and half of the next, with pixels outside the disc counting
        // as the base colour. The parts sum to at most 63 + 63 + 127 = 253 per channel, so makeRgb
        // never overflows.
        for (int p = 1; p < bufferLength - 1; ++p) {
            int nextRed;
            int nextGreen;
            int nextBlue;
            if (playerPixels[p + 1] == 0) {
                nextRed = baseRed >> 1;
                nextGreen = baseGreen >> 1;
                nextBlue = baseBlue >> 1;
            } else {
                nextRed = getRed(playerPixels[p + 1]) >> 1;
                nextGreen = getGreen(playerPixels[p + 1]) >> 1;
                nextBlue = getBlue(playerPixels[p + 1]) >> 1;
            }
            
            // Only disc pixels are written, so the corners keep 0 and stay transparent.
            if (playerPixels[p] != 0) {
                shadedPixels[p] = makeRgb(prevRed + currRed + nextRed, prevGreen + currGreen + nextGreen, prevBlue + currBlue + nextBlue);
            }
            
            prevRed = currRed;
            prevGreen = currGreen;
            prevBlue = currBlue;
            currRed = nextRed >> 1;
            currGreen = nextGreen >> 1;
            currBlue = nextBlue >> 1;
        }
        
        // With alpha processing on, the 0 pixels are fully transparent.
        Image checkerImage = Image.createRGBImage(shadedPixels, this.cellSize * 2, this.cellSize * 2, true);
        this.playerSprite = new Sprite(checkerImage);
        // shadedPixels is reused for side 1. Both discs share one mask, so every pixel written for
        // side 0 is written again.
        baseRed = getRed(this.opponentColor);
        baseGreen = getGreen(this.opponentColor);
        baseBlue = getBlue(this.opponentColor);
        prevRed = baseRed >> 2;
        prevGreen = baseGreen >> 2;
        prevBlue = baseBlue >> 2;
        currRed = baseRed >> 2;
        currGreen = baseGreen >> 2;
        currBlue = baseBlue >> 2;
        
        for (int p = 1; p < bufferLength - 1; ++p) {
            int nextRed;
            int nextGreen;
            int nextBlue;
            if (opponentPixels[p + 1] == 0) {
                nextRed = baseRed >> 1;
                nextGreen = baseGreen >> 1;
                nextBlue = baseBlue >> 1;
            } else {
                nextRed = getRed(opponentPixels[p + 1]) >> 1;
                nextGreen = getGreen(opponentPixels[p + 1]) >> 1;
                nextBlue = getBlue(opponentPixels[p + 1]) >> 1;
            }
            
            if (opponentPixels[p] != 0) {
                shadedPixels[p] = makeRgb(prevRed + currRed + nextRed, prevGreen + currGreen + nextGreen, prevBlue + currBlue + nextBlue);
            }
            
            prevRed = currRed;
            prevGreen = currGreen;
            prevBlue = currBlue;
            currRed = nextRed >> 1;
            currGreen = nextGreen >> 1;
            currBlue = nextBlue >> 1;
        }
        
        Image opponentImage = Image.createRGBImage(shadedPixels, this.cellSize * 2, this.cellSize * 2, true);
        this.opponentSprite = new Sprite(opponentImage);
        // The status image spans half the frame width less three cells, and digits get a
        // one-character image. Both are rotated to match the portrait orientation.
        if (this.portrait) {
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            this.textImage = Image.createImage(this.screenWidth / 2 - 3 * this.cellSize, font.getHeight());
            this.textSprite = new Sprite(this.textImage);
            if (this.rotated) {
                this.textSprite.setTransform(Sprite.TRANS_ROT270);
            } else {
                this.textSprite.setTransform(Sprite.TRANS_ROT90);
            }
            
            this.textSprite.defineReferencePixel(0, 0);
            // Capped at 2 cells so a rotated digit fits inside a checker or die.
            int digitHeight = Math.min(font.getHeight(), 2 * this.cellSize);
            this.digitImage = Image.createImage(font.stringWidth("8"), digitHeight);
            this.digitSprite = new Sprite(this.digitImage);
            if (this.rotated) {
                this.digitSprite.setTransform(Sprite.TRANS_ROT270);
            } else {
                this.digitSprite.setTransform(Sprite.TRANS_ROT90);
            }
            
            this.digitSprite.defineReferencePixel(0, 0);
        }
        
        this.canvasHeight = this.getHeight();
        this.canvasWidth = this.getWidth();
        if (!this.isDoubleBuffered()) {
            this.offscreenBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
        }
        
        this.boardImage = Image.createImage(this.canvasWidth, this.canvasHeight);
        // The board image holds everything static: the frame in boardColor, a backgroundColor band
        // between the two rows of points, then the 24 point triangles.
        Graphics boardGraphics;
        (boardGraphics = this.boardImage.getGraphics()).setColor(this.boardColor);
        boardGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.pointToScreen(99, 99);
        boardGraphics.setColor(this.backgroundColor);
        int[] from;
        int[] to;
        if (this.portrait) {
            // The portrait background and points are laid out with rotated cleared, and the flag
            // is restored afterwards.
            boolean savedRotation = this.rotated;
            this.rotated = false;
            if (this.forwardDirection) {
                from = this.pointToScreen(24, 5);
                to = this.pointToScreen(6, 5);
                boardGraphics.fillRect(from[0], from[1] - this.cellSize, to[0] - from[0], to[1] - from[1] + 2 * this.cellSize);
                from = this.pointToScreen(18, 5);
                to = this.pointToScreen(12, 5);
                boardGraphics.fillRect(from[0], from[1] - this.cellSize, to[0] - from[0], to[1] - from[1] + 2 * this.cellSize);
            } else {
                from = this.pointToScreen(13, 5);
                to = this.pointToScreen(7, 5);
                boardGraphics.fillRect(from[0], from[1] - this.cellSize, to[0] - from[0], to[1] - from[1] + 2 * this.cellSize);
                from = this.pointToScreen(19, 5);
                to = this.pointToScreen(1, 5);
                boardGraphics.fillRect(from[0], from[1] - this.cellSize, to[0] - from[0], to[1] - from[1] + 2 * this.cellSize);
            }
            
            this.rotated = savedRotation;
        } else if (this.forwardDirection) {
            // Each rectangle runs from one point's fifth checker slot to the facing point's and is
            // widened by a cell on each side, so it fills the band between the two rows across six
            // columns. With cellSize 10 the band is 4 cells, 40 pixels, high. The point sprites
            // carry their own background and cover the rest of the area.
            from = this.pointToScreen(1, 5);
            to = this.pointToScreen(19, 5);
            boardGraphics.fillRect(from[0] - this.cellSize, from[1], to[0] - from[0] + 2 * this.cellSize, to[1] - from[1]);
            from = this.pointToScreen(7, 5);
            to = this.pointToScreen(13, 5);
            boardGraphics.fillRect(from[0] - this.cellSize, from[1], to[0] - from[0] + 2 * this.cellSize, to[1] - from[1]);
        } else {
            from = this.pointToScreen(12, 5);
            to = this.pointToScreen(18, 5);
            boardGraphics.fillRect(from[0] - this.cellSize, from[1], to[0] - from[0] + 2 * this.cellSize, to[1] - from[1]);
            from = this.pointToScreen(6, 5);
            to = this.pointToScreen(24, 5);
            boardGraphics.fillRect(from[0] - this.cellSize, from[1], to[0] - from[0] + 2 * this.cellSize, to[1] - from[1]);
        }
        
        int[] position;
        if (this.portrait) {
            boolean savedRotation = this.rotated;
            this.rotated = false;
            // In portrait, even points 24 to 14 and 12 to 2 use topSpriteA and odd points use
            // topSpriteB, the reverse of landscape. Each point is two rotated halves placed on
            // either side of its column line.
            this.topSpriteA.setTransform(Sprite.TRANS_MIRROR_ROT270);
            
            for (int y = 0; y < 6; ++y) {
                position = this.pointToScreen(26 - 2 * (y + 1), 1);
                this.topSpriteA.setPosition(position[0] - this.cellSize, position[1] - this.cellSize);
                this.topSpriteA.paint(boardGraphics);
            }
            
            this.topSpriteA.setTransform(Sprite.TRANS_ROT270);
            
            for (int y = 0; y < 6; ++y) {
                position = this.pointToScreen(26 - 2 * (y + 1), 1);
                this.topSpriteA.setPosition(position[0] - this.cellSize, position[1]);
                this.topSpriteA.paint(boardGraphics);
            }
            
            this.topSpriteB.setTransform(Sprite.TRANS_MIRROR_ROT270);
            
            for (int y = 0; y < 6; ++y) {
                position = this.pointToScreen(25 - 2 * (y + 1), 1);
                this.topSpriteB.setPosition(position[0] - this.cellSize, position[1] - this.cellSize);
                this.topSpriteB.paint(boardGraphics);
            }
            
            this.topSpriteB.setTransform(Sprite.TRANS_ROT270);
            
            for (int y = 0; y < 6; ++y) {
                position = this.pointToScreen(25 - 2 * (y + 1), 1);
                this.topSpriteB.setPosition(position[0] - this.cellSize, position[1]);
                this.topSpriteB.paint(boardGraphics);
            }
            
            this.topSpriteA.setTransform(Sprite.TRANS_MIRROR_ROT90);
            
            for (int y = 0; y < 6; ++y) {
                position = this.pointToScreen(25 - (2 * (y + 1) + 11), 5);
                this.topSpriteA.setPosition(position[0], position[1]);
                this.topSpriteA.paint(boardGraphics);
            }
            
            this.topSpriteA.setTransform(Sprite.TRANS_ROT90);
            
            for (int y = 0; y < 6; ++y) {
                position = this.pointToScreen(25 - (2 * (y + 1) + 11), 5);
                this.topSpriteA.setPosition(position[0], position[1] - this.cellSize);
                this.topSpriteA.paint(boardGraphics);
            }
            
            this.topSpriteB.setTransform(Sprite.TRANS_MIRROR_ROT90);
            
            for (int y = 0; y < 6; ++y) {
                position = this.pointToScreen(25 - (2 * (y + 1) + 12), 5);
                this.topSpriteB.setPosition(position[0], position[1]);
                this.topSpriteB.paint(boardGraphics);
            }
            
            this.topSpriteB.setTransform(Sprite.TRANS_ROT90);
            
            for (int y = 0; y < 6; ++y) {
                position = this.pointToScreen(25 - (2 * (y + 1) + 12), 5);
                this.topSpriteB.setPosition(position[0], position[1] - this.cellSize);
                this.topSpriteB.paint(boardGraphics);
            }
            
            this.rotated = savedRotation;
            return;
        }
        
        // In landscape, odd points use topSpriteA and even points use topSpriteB. Points 1-12 are
        // painted from their first checker slot, a half at x - cellSize and its mirror at x, and
        // points 13-24 use the same halves turned 180 degrees.
        this.topSpriteA.setTransform(Sprite.TRANS_NONE);
        
        for (int y = 0; y < 6; ++y) {
            position = this.pointToScreen(2 * (y + 1) - 1, 1);
            this.topSpriteA.setPosition(position[0] - this.cellSize, position[1] - this.cellSize);
            this.topSpriteA.paint(boardGraphics);
        }
        
        this.topSpriteB.setTransform(Sprite.TRANS_NONE);
        
        for (int y = 0; y < 6; ++y) {
            position = this.pointToScreen(2 * (y + 1), 1);
            this.topSpriteB.setPosition(position[0] - this.cellSize, position[1] - this.cellSize);
            this.topSpriteB.paint(boardGraphics);
        }
        
        this.topSpriteA.setTransform(Sprite.TRANS_MIRROR);
        
        for (int y = 0; y < 6; ++y) {
            position = this.pointToScreen(2 * (y + 1) - 1, 1);
            this.topSpriteA.setPosition(position[0], position[1] - this.cellSize);
            this.topSpriteA.paint(boardGraphics);
        }
        
        this.topSpriteB.setTransform(Sprite.TRANS_MIRROR);
        
        for (int y = 0; y < 6; ++y) {
            position = this.pointToScreen(2 * (y + 1), 1);
            this.topSpriteB.setPosition(position[0], position[1] - this.cellSize);
            this.topSpriteB.paint(boardGraphics);
        }
        
        this.topSpriteA.setTransform(Sprite.TRANS_ROT180);
        
        for (int y = 0; y < 6; ++y) {
            position = this.pointToScreen(2 * (y + 1) + 11, 5);
            this.topSpriteA.setPosition(position[0], position[1]);
            this.topSpriteA.paint(boardGraphics);
        }
        
        this.topSpriteB.setTransform(Sprite.TRANS_ROT180);
        
        for (int y = 0; y < 6; ++y) {
            position = this.pointToScreen(2 * (y + 1) + 12, 5);
            this.topSpriteB.setPosition(position[0], position[1]);
            this.topSpriteB.paint(boardGraphics);
        }
        
        this.topSpriteA.setTransform(Sprite.TRANS_MIRROR_ROT180);
        
        for (int y = 0; y < 6; ++y) {
            position = this.pointToScreen(2 * (y + 1) + 11, 5);
            this.topSpriteA.setPosition(position[0] - this.cellSize, position[1]);
            this.topSpriteA.paint(boardGraphics);
        }
        
        this.topSpriteB.setTransform(Sprite.TRANS_MIRROR_ROT180);
        
        for (int y = 0; y < 6; ++y) {
            position = this.pointToScreen(2 * (y + 1) + 12, 5);
            this.topSpriteB.setPosition(position[0] - this.cellSize, position[1]);
            this.topSpriteB.paint(boardGraphics);
        }
    }
    
    /**
     * Smooths the pixels of a source image using a 3x3 kernel and scales it down by half.
     *
     * @param source The source image pixels.
     * @param target The target pixel array where the smoothed pixels are stored.
     * @param width  The width of the source image.
     * @param height The height of the source image.
     */
    private static void smoothPixels(int[] source, int[] target, int width, int height) {
        int alphaMask = -16777216;
        int redMask = 16711680;
        int greenMask = 65280;
        double[] kernel = new double[]{0.0625, 0.125, 0.0625, 0.125, 0.25, 0.125, 0.0625, 0.125, 0.0625};
        // Each output pixel is a 1-2-1 by 1-2-1 weighted average, with weights summing to 1, of
        // the 3 x 3 block around an odd source pixel, so the image halves in each direction. For
        // width 21 and height 181 that gives 10 columns (x = 1 to 19) by 90 rows (y = 1 to 179).
        int targetWidth = (width - 1) / 2;
        int y = 1;
        int targetRow = 0;

        while (y < height - 1) {
            int x = 1;
            int targetIndex = 0;

            while (x < width - 1) {
                double blue = 0.0;
                double green = 0.0;
                double red = 0.0;
                
                for (int kx = 0; kx < 3; ++kx) {
                    for (int ky = 0; ky < 3; ++ky) {
                        double weight;
                        if ((weight = kernel[kx + 3 * ky]) != 0.0) {
                            int pixel = source[x - 1 + kx + (y - 1 + ky) * width];
                            red += weight * ((pixel & redMask) >> 16);
                            green += weight * ((pixel & greenMask) >> 8);
                            blue += weight * (pixel & 255);
                        }
                    }
                }
                
                int redValue = (int) red;
                int greenValue = (int) green;
                int blueValue = (int) blue;
                if (redValue < 0) {
                    redValue = 0;
                } else if (redValue > 255) {
                    redValue = 255;
                }

                if (greenValue < 0) {
                    greenValue = 0;
                } else if (greenValue > 255) {
                    greenValue = 255;
                }

                if (blueValue < 0) {
                    blueValue = 0;
                } else if (blueValue > 255) {
                    blueValue = 255;
                }

                // Output is opaque whatever the source alpha.
                target[targetIndex + targetWidth * targetRow] = alphaMask | redValue << 16 | greenValue << 8 | blueValue;
                x += 2;
                ++targetIndex;
            }
            y += 2;
            ++targetRow;
        }
    }
    
    /**
     * Paints the game board and its components on the canvas.
     *
     * @param screenGraphics The graphics object used for painting.
     */
    public final void paint(Graphics screenGraphics) {
        // Store the original graphics object
        Graphics g = screenGraphics;
        if (this.offscreenBuffer != null) {
            g = this.offscreenBuffer.getGraphics();
        }
        // Use double buffering to reduce flicker
        g.drawImage(this.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] textPosition = {0, 0};
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int cubeTextWidth = font.stringWidth("64");
        int fontHeight = font.getHeight();
        // Status text sits on the mover's half. In landscape it is centred at three quarters of
        // the width for side 0 and one quarter for side 1; in portrait the rotated text sprite
        // goes to the half chosen by side and rotation.
        if (this.statusText.length() > 0) {
            if (this.portrait) {
                if (this.rotated) {
                    if (this.board.side == 1) {
                        this.textSprite.setPosition((this.screenHeight - this.textImage.getHeight()) / 2, this.screenWidth / 2 + (int)(1.5 * this.cellSize));
                    } else {
                        this.textSprite.setPosition((this.screenHeight - this.textImage.getHeight()) / 2, (int)(1.5 * this.cellSize));
                    }
                } else if (this.board.side == 0) {
                    this.textSprite.setPosition((this.screenHeight - this.textImage.getHeight()) / 2, this.screenWidth / 2 + (int)(1.5 * this.cellSize));
                } else {
                    this.textSprite.setPosition((this.screenHeight - this.textImage.getHeight()) / 2, (int)(1.5 * this.cellSize));
                }

                this.textSprite.paint(g);
            } else {
                textPosition[1] = this.screenHeight / 2;
                if (this.board.side == 0) {
                    textPosition[0] = this.screenWidth * 3 / 4;
                } else {
                    textPosition[0] = this.screenWidth / 4;
                }
                
                g.setColor(this.textColor);
                g.drawString(this.statusText, textPosition[0], textPosition[1] + fontHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        
        // Side 0's checkers are positive and side 1's negative. At most five are drawn per point,
        // the fifth labelled with the total, and while selectionActive is set the checker at
        // highlightPoint / highlightCount becomes a flat highlight disc.
        for (int point = 1; point < 25; ++point) {
            if (this.board.points[point] != 0) {
                int count;
                int color;
                if ((count = this.board.points[point]) < 0) {
                    count *= -1;
                    color = this.opponentColor;
                } else {
                    color = this.playerColor;
                }
                
                for (int n = 1; n < 6 && n <= count; ++n) {
                    if (this.selectionActive > 0 && point == this.highlightPoint && n == this.highlightCount) {
                        this.drawChecker(g, this.highlightPoint, this.highlightCount, this.highlightColor, 1);
                    } else {
                        this.drawChecker(g, point, n, color, count);
                    }
                }
            }
        }
        
        // points[25] holds side 0's bar checkers and points[0] side 1's as a negative count; each
        // bar shows at most three.
        short barCount = this.board.points[25];
        for (int n = 1; n < 4 && n <= barCount; ++n) {
            if (this.selectionActive > 0 && this.highlightPoint == 25 && this.highlightCount == n) {
                this.drawChecker(g, this.highlightPoint, this.highlightCount, this.highlightColor, 1);
            } else {
                this.drawChecker(g, 25, n, this.playerColor, barCount);
            }
        }
        
        int opponentBarCount = this.board.points[0] * -1;
        for (int n = 1; n < 4 && n <= opponentBarCount; ++n) {
            if (this.selectionActive > 0 && this.highlightPoint == 0 && this.highlightCount == n) {
                this.drawChecker(g, this.highlightPoint, this.highlightCount, this.highlightColor, 1);
            } else {
                this.drawChecker(g, 0, n, this.opponentColor, opponentBarCount);
            }
        }
        
        // dice holds the two dice of the current roll. The opening roll, with forcedRoll
        // set, shows one die in each side's colour, the higher die belonging to the side that
        // moves first.
        if (this.board.dice[0] != 0 && !this.board.isClosedOut()) {
            int secondColor;
            int firstColor;
            int[] firstPosition;
            int[] secondPosition;
            if (this.board.side == 0) {
                firstColor = secondColor = this.playerColor;
                if (this.forwardDirection) {
                    firstPosition = this.pointToScreen(2, 99);
                    secondPosition = this.pointToScreen(4, 99);
                } else {
                    firstPosition = this.pointToScreen(11, 99);
                    secondPosition = this.pointToScreen(9, 99);
                }
                
                if (this.forcedRoll) {
                    if (this.board.dice[0] > this.board.dice[1]) {
                        secondColor = this.opponentColor;
                    } else {
                        firstColor = this.opponentColor;
                    }
                }
            } else {
                firstColor = secondColor = this.opponentColor;
                if (this.forwardDirection) {
                    firstPosition = this.pointToScreen(9, 99);
                    secondPosition = this.pointToScreen(11, 99);
                } else {
                    firstPosition = this.pointToScreen(4, 99);
                    secondPosition = this.pointToScreen(2, 99);
                }
                
                if (this.forcedRoll) {
                    if (this.board.dice[0] < this.board.dice[1]) {
                        secondColor = this.playerColor;
                    } else {
                        firstColor = this.playerColor;
                    }
                }
            }
            
            // Used dice are greyed with highlightColor: the first once a move is made, except
            // while the computer is thinking (state 7), and the second once the turn is finished.
            // Dice are stored signed by direction, so multiplying by it gives the face value.
            if (this.movesUsed > 0 && this.gameState != 7) {
                firstColor = this.highlightColor;
            }
            
            if (this.movesUsed == 19) {
                secondColor = this.highlightColor;
            }
            
            this.drawDie(g, firstPosition[0], firstPosition[1], this.board.dice[0] * this.board.direction, firstColor);
            this.drawDie(g, secondPosition[0], secondPosition[1], this.board.dice[1] * this.board.direction, secondColor);
        }
        
        // The cube is hidden in a Crawford game and when both sides are one point from the match.
        if (this.cubeEnabled && !this.crawfordActive && (this.matchLength <= 0 || this.matchScore[0] != this.matchLength - 1 || this.matchScore[1] != this.matchLength - 1)) {
            int cubeValue;
            int[] cubePosition;
            // cube is 0 when centred at value 1; otherwise its absolute value is the cube value
            // and its sign shows the owner.
            if (this.board.cube == 0) {
                cubeValue = 1;
                cubePosition = this.pointToScreen(99, 99);
            } else if (this.board.cube < 0) {
                cubeValue = -this.board.cube;
                cubePosition = this.pointToScreen(99, 97);
            } else {
                cubeValue = this.board.cube;
                cubePosition = this.pointToScreen(99, 98);
            }
            
            g.setColor(this.cubeBackgroundColor);
            // While a double awaits an answer, the cube shows the doubled value at the
            // quarter-width spot for point 95 (state 3) or point 96 (state 6).
            if (this.gameState == 3) {
                cubeValue *= 2;
                cubePosition = this.pointToScreen(95, 99);
            }

            if (this.gameState == 6) {
                cubeValue *= 2;
                cubePosition = this.pointToScreen(96, 99);
            }

            // An animation in progress overrides the cube's position.
            if (this.animY > 0) {
                cubePosition[0] = this.animX;
                cubePosition[1] = this.animY;
            }

            if (this.hasBorder) {
                g.fillRoundRect(cubePosition[0] - this.cellSize - 1, cubePosition[1] - this.cellSize - 1, 2 * this.cellSize + 2, 2 * this.cellSize + 2, 3, 3);
            } else {
                g.fillRoundRect(cubePosition[0] - this.cellSize, cubePosition[1] - this.cellSize, 2 * this.cellSize, 2 * this.cellSize, 3, 3);
            }

            g.setColor(this.cubeTextColor);
            // A centred cube reads 64 when two digits fit across it.
            if (cubeValue == 1 && cubeTextWidth < 2 * this.cellSize + 1) {
                cubeValue = 64;
            }

            // The portrait digit image is one character wide, so only single digits take the
            // rotated path and larger values are drawn unrotated.
            if (this.portrait && cubeValue < 16) {
                Graphics digitGraphics;
                (digitGraphics = this.digitImage.getGraphics()).setColor(this.cubeBackgroundColor);
                digitGraphics.fillRect(0, 0, this.digitImage.getWidth(), this.digitImage.getHeight());
                digitGraphics.setColor(this.cubeTextColor);
                digitGraphics.setFont(font);
                digitGraphics.drawString("" + cubeValue, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.digitSprite.setPosition(cubePosition[0] - this.digitImage.getHeight() / 2, cubePosition[1] - font.stringWidth("8") / 2);
                this.digitSprite.paint(g);
            } else {
                g.drawString("" + cubeValue, cubePosition[0], cubePosition[1] + fontHeight / 2 + 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        
        // The caret shows only while a human side is moving and the turn is unfinished. paint
        // itself reruns chooseMoveFrom, so selectedPoint snaps to a point with a legal move before
        // the arrow is drawn.
        if ((this.gameState == 2 || this.gameState == 5) && this.movesUsed != 19 && (!this.waitingOnOpponent || this.board.side != 0) && (!this.waitingOnSelf || this.board.side != 0)) {
            if (this.selectedPoint == 0) {
                if (this.board.points[this.board.barPoint] * this.board.direction <= 0) {
                    if (this.board.side == 0) {
                        this.selectedPoint = this.chooseMoveFrom(24);
                    } else {
                        this.selectedPoint = this.chooseMoveFrom(1);
                    }
                }
            } else {
                this.selectedPoint = this.chooseMoveFrom(this.selectedPoint);
            }
            
            // borneOff[side] < 15 guards against a side that has borne off all 15, which ends the
            // game.
            if (this.showCaret && this.board.borneOff[this.board.side] < 15 && this.selectedPoint > -1 && this.selectedPoint < 26) {
                int count;
                if (this.selectedPoint == 0) {
                    count = this.board.direction * this.board.points[this.board.barPoint];
                } else {
                    count = this.board.direction * this.board.points[this.selectedPoint];
                }
                
                // The arrow sits on the top visible checker, at most the fifth.
                if (count > 0) {
                    int[] arrowPosition;
                    if (this.selectedPoint == 0) {
                        arrowPosition = this.pointToScreen(this.board.barPoint, 1);
                    } else {
                        arrowPosition = this.pointToScreen(this.selectedPoint, Math.min(count, 5));
                    }
                    
                    this.drawArrow(g, arrowPosition[0], arrowPosition[1]);
                }
            }
        }
        
        // The flying checker is drawn last, in the mover's colour, so it passes over everything
        // else.
        if (this.checkerY > 0) {
            if (this.board.side == 0) {
                this.playerSprite.setPosition(this.checkerX, this.checkerY);
                this.playerSprite.paint(g);
            } else {
                this.opponentSprite.setPosition(this.checkerX, this.checkerY);
                this.opponentSprite.paint(g);
            }
        }
        
        // Draw the offscreen image
        if (g != screenGraphics) {
            screenGraphics.drawImage(this.offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws a checker on the game board at the specified position.
     *
     * @param g     The graphics object used for drawing.
     * @param point The point at which the checker is placed.
     * @param count The position of the checker on the point.
     * @param color The color of the checker.
     * @param total The total number of checkers on the point.
     */
    private void drawChecker(Graphics g, int point, int count, int color, int total) {
        int[] position = this.pointToScreen(point, count);

        // Colour decides the image: the two side colours use their sprites, and any other colour,
        // such as the highlight, gets a plain disc.
        if (color == this.playerColor) {
            this.playerSprite.setPosition(position[0] - this.cellSize, position[1] - this.cellSize);
            this.playerSprite.paint(g);
        } else if (color == this.opponentColor) {
            this.opponentSprite.setPosition(position[0] - this.cellSize, position[1] - this.cellSize);
            this.opponentSprite.paint(g);
        } else {
            g.setColor(color);
            g.fillArc(position[0] - this.cellSize,  position[1] - this.cellSize, 2 * this.cellSize, 2 * this.cellSize, 0, 360);
        }

        int maxStackedCheckers = 5;
        if (point == 0 || point == 25) {
            maxStackedCheckers = 3;
        }
        
        // The count label goes on the last drawn checker when more are stacked: the fifth on a
        // point, the third on a bar. For 7 checkers on a point, the fifth shows 7.
        if (count == maxStackedCheckers && total > maxStackedCheckers) {
            int pipCountColor;
            if (color == this.playerColor) {
                pipCountColor = this.playerTextColor;
            } else {
                pipCountColor = this.opponentTextColor;
            }
            
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            
            // Rotated digits are one character wide, so portrait uses them only for totals below
            // 10.
            if (this.portrait && total < 10) {
                Graphics digitGraphics;
                (digitGraphics = this.digitImage.getGraphics()).setFont(font);
                digitGraphics.setColor(color);
                digitGraphics.fillRect(0, 0, this.digitImage.getWidth(), this.digitImage.getHeight());
                digitGraphics.setColor(pipCountColor);
                digitGraphics.drawString("" + total, 0, 0, Graphics.TOP | Graphics.LEFT);
                digitGraphics.setFont(font);
                this.digitSprite.setPosition(position[0] - this.digitImage.getHeight() / 2, position[1] - font.stringWidth("8") / 2);
                this.digitSprite.paint(g);
            } else {
                g.setColor(pipCountColor);
                g.setFont(font);
                g.drawString("" + total, position[0], position[1] - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws a die face, either with pips or with its number.
     *
     * @param g     The graphics object used for drawing.
     * @param x     The x-coordinate of the die centre.
     * @param y     The y-coordinate of the die centre.
     * @param count The value shown on the die.
     * @param color The background color of the die.
     */
    private void drawDie(Graphics g, int x, int y, int count, int color) {
        // A rounded square and then either pips or the number. count
        // must be 1 to 6 for the pip layout. 1, 3 and 5 get the centre pip; 2 or more get a
        // diagonal pair; 4 or more add the other diagonal; and 6 adds the middle pair.
        g.setColor(color);
        
        if (this.hasBorder) {
            g.fillRoundRect(x - this.cellSize - 1, y - this.cellSize - 1, 2 * this.cellSize + 2, 2 * this.cellSize + 2, 3, 3);
        } else {
            g.fillRoundRect(x - this.cellSize, y - this.cellSize, 2 * this.cellSize, 2 * this.cellSize, 3, 3);
        }
        
        // The pip or number colour follows the die's background, with neutralTextColor for a
        // greyed die.
        int pipCountColor;
        if (color == this.playerColor) {
            pipCountColor = this.playerTextColor;
        } else if (color == this.opponentColor) {
            pipCountColor = this.opponentTextColor;
        } else {
            pipCountColor = this.neutralTextColor;
        }
        
        g.setColor(pipCountColor);
        
        if (this.diceSpots) {
            // Pips sit 2 x spotRadius from the centre; with cellSize 10, spotRadius 2 puts them 4
            // pixels out.
            int spotOffset = 2 * this.spotRadius;
            
            if (count == 1) {
                this.drawDot(g, x, y);
            } else {
                this.drawDot(g, x - spotOffset, y - spotOffset);
                this.drawDot(g, x + spotOffset, y + spotOffset);
            }
            
            if (count == 6) {
                this.drawDot(g, x - spotOffset, y);
                this.drawDot(g, x + spotOffset, y);
            }
            
            if (count > 3) {
                this.drawDot(g, x - spotOffset, y + spotOffset);
                this.drawDot(g, x + spotOffset, y - spotOffset);
            }
            
            if (count == 3 || count == 5) {
                this.drawDot(g, x, y);
            }
        } else {
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            int fontHeight = font.getHeight();
            
            // Portrait draws the number into the rotated digit sprite, centred on the die.
            if (this.portrait) {
                Graphics digitGraphics;
                (digitGraphics = this.digitImage.getGraphics()).setColor(color);
                digitGraphics.fillRect(0, 0, this.digitImage.getWidth(), this.digitImage.getHeight());
                digitGraphics.setFont(font);
                digitGraphics.setColor(pipCountColor);
                digitGraphics.drawString("" + count, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.digitSprite.setPosition(x - this.digitImage.getHeight() / 2, y - font.stringWidth("8") / 2);
                this.digitSprite.paint(g);
            } else {
                g.drawString("" + count, x, y + fontHeight / 2 + 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws a dot on the graphics context at the specified coordinates.
     *
     * @param g The graphics context to draw on.
     * @param x The x-coordinate of the dot.
     * @param y The y-coordinate of the dot.
     */
    private void drawDot(Graphics g, int x, int y) {
        if (this.spotRadius < 2) {
            g.drawRect(x - 1, y - 1, 1, 1);
        } else {
            g.fillArc(x - this.spotRadius, y - this.spotRadius, 2 * this.spotRadius, 2 * this.spotRadius, 0, 360);
        }
    }

    /**
     * Draws an arrow on the graphics context at the specified coordinates.
     *
     * @param g The graphics context to draw on.
     * @param x The x-coordinate of the arrow's origin.
     * @param y The y-coordinate of the arrow's origin.
     */
    private void drawArrow(Graphics g, int x, int y) {
        if (this.board.side == 0) {
            g.setColor(this.playerTextColor);
        } else {
            g.setColor(this.opponentTextColor);
        }
        
        // Direction codes, judged from the triangles drawn below: 1 points right, 2 down, 3 left,
        // 4 up. The caret turns vertical on the bar and at points 12 and 13, where a row ends;
        // elsewhere it points along the side's row.
        int direction;
        if (this.selectedPoint == 0) {
            if (this.board.side == 1) {
                direction = 4;
            } else {
                direction = 2;
            }
        } else if (this.selectedPoint == 12) {
            if (this.board.side == 1) {
                direction = 2;
            } else {
                direction = 3;
            }
        } else if (this.selectedPoint == 13) {
            if (this.board.side == 0) {
                direction = 4;
            } else {
                direction = 3;
            }
        } else if (this.board.side == 1 && this.selectedPoint < 12 || this.board.side == 0 && this.selectedPoint > 13) {
            direction = 1;
        } else {
            direction = 3;
        }
        
        // With forwardDirection off the board is mirrored, so left and right swap.
        if (!this.forwardDirection) {
            if (direction == 3) {
                direction = 1;
            } else if (direction == 1) {
                direction = 3;
            }
        }
        
        // Portrait turns the frame by a quarter. Unrotated adds 1 and rotated subtracts 1,
        // wrapping between 1 and 4, so right (1) becomes down (2) on an unrotated portrait screen.
        if (this.portrait) {
            if (this.rotated) {
                --direction;
                if (direction == 0) {
                    direction = 4;
                }
            } else {
                ++direction;
                if (direction == 5) {
                    direction = 1;
                }
            }
        }
        
        switch(direction) {
        case 1:
            g.fillTriangle(x - this.cellSize / 2 - 1, y - this.cellSize / 2 - 1, x - this.cellSize / 2 - 1, y + this.cellSize / 2, x + this.cellSize / 2, y);
            break;
        case 2:
            g.fillTriangle(x - this.cellSize / 2 - 1, y - this.cellSize / 2 - 1, x + this.cellSize / 2, y - this.cellSize / 2 - 1, x, y + this.cellSize / 2);
            break;
        case 3:
            g.fillTriangle(x + this.cellSize / 2, y - this.cellSize / 2 - 1, x + this.cellSize / 2, y + this.cellSize / 2, x - this.cellSize / 2 - 1, y - 1);
            break;
        case 4:
            g.fillTriangle(x - this.cellSize / 2 - 1, y + this.cellSize / 2, x + this.cellSize / 2, y + this.cellSize / 2, x - 1, y - this.cellSize / 2 - 1);
            break;
        default:
            break;
        }
        
    }
    /**
     * Converts the given point on the board to screen coordinates.
     * Special values: point 99 is the middle bar, 95 and 96 the left and right
     * cube spots; count 99 is the vertical middle, 97 and 98 the cube edges.
     *
     * @param point The point on the board.
     * @param count The position of the checker on the point.
     * @return An array containing the x and y screen coordinates.
     */
    private int[] pointToScreen(int point, int count) {
        int column = 0;
        int row = 0;
        boolean mirrored = false;
        boolean reversed = false;

        // Points fold into one quarter: 1-6 as they are, 7-12 mirrored (13 - p), 13-18 mirrored
        // and reversed (p - 12), 19-24 reversed (25 - p). The column is 2p - 1 cells and checker k
        // sits on row 2k - 1, so slots are two cells apart.
        if (point > 0 && point < 25) {
            if (point > 18) {
                reversed = true;
                point = 25 - point;
            } else if (point > 12) {
                reversed = true;
                mirrored = true;
                point -= 12;
            } else if (point > 6) {
                mirrored = true;
                point = 13 - point;
            }
            column = (point - 1) * 2 + 1;
            row = count * 2 - 1;
        }

        // Bars use the middle column, with slots counting inward from row 8: count 1 is on row 8,
        // 2 on row 6 and 3 on row 4. Point 0 goes on the reversed half.
        int nudge = 0;
        if (point == 25 || point == 0) {
            if (point == 0) {
                reversed = true;
                nudge = this.barNudge;
            }
            point = 99;
            row = (6 - count) * 2 - 2;
        }

        // Counts 98 and 97 put the cube on the first row, 97 on the reversed side.
        if (count == 98) {
            row = 1;
        }

        if (count == 97) {
            reversed = true;
            row = 1;
        }

        // Worked case in landscape with cellSize 10 and offsets 28 and 8: point 15, count 1 folds
        // to 3, giving column 5 and row 1, so x = 78 and y = 18. Mirroring and reversing on a 320
        // x 240 frame then give (242, 222).
        int x;
        if (point == 99) {
            x = this.screenWidth / 2;
        } else {
            x = column * this.cellSize + this.offsetX;
        }
        int y;
        if (count == 99) {
            y = this.screenHeight / 2;
        } else {
            y = row * this.cellSize + this.offsetY;
        }

        // Reversed direction mirrors everything. Portrait flips top and bottom, and rotated
        // portrait then turns the result by 180 degrees.
        if (!this.forwardDirection) {
            mirrored = !mirrored;
        }

        if (this.portrait) {
            reversed = !reversed;
            if (this.rotated) {
                reversed = !reversed;
                mirrored = !mirrored;
            }
        }

        if (mirrored) {
            x = this.screenWidth - x;
        }
        // The cube offer spots take a fixed quarter of the width after mirroring, so they do not
        // follow forwardDirection.
        if (point == 96) {
            x = this.screenWidth * 3 / 4;
        } else if (point == 95) {
            x = this.screenWidth / 4;
        }

        if (reversed) {
            y = this.screenHeight - y;
        }

        // Point 0 is nudged by barNudge so the two bar stacks don't touch in the centre.
        y += nudge;

        // Portrait returns the frame coordinates swapped, which transposes the landscape frame
        // onto the device.
        if (this.portrait) {
            return new int[]{y, x};
        }

        return new int[]{x, y};
    }

    /**
     * Converts screen coordinates to a point on the game board.
     *
     * @param x The x-coordinate on the screen.
     * @param y The y-coordinate on the screen.
     * @return An array whose first element is the board point, or 99 for the
     * middle of the board; the second element is 99 when the centre was hit.
     */
    private int[] screenToPoint(int x, int y) {
        int[] point = new int[]{0, 1};

        // Undo the portrait transpose and rotation, then the forwardDirection mirror, to get back
        // to landscape frame coordinates.
        if (this.portrait) {
            int temp = this.screenHeight - x;
            x = y;
            y = temp;

            if (this.rotated) {
                x = this.screenWidth - x;
                y = this.screenHeight - y;
            }
        }

        if (!this.forwardDirection) {
            x = this.screenWidth - x;
        }
        // A tap in a side margin counts as one on the board's nearest column.
        x = Math.max(this.offsetX, Math.min(x, this.screenWidth - this.offsetX));

        boolean isBar = false;
        boolean isOff = false;

        // The middle 2-cell column returns 99, and taps left of it set isBar. A middle band 2
        // cells high returns {99, 99}, and taps above it set isOff.
        if (x < this.offsetX + 12 * this.cellSize) {
            isBar = true;
        } else if (x <= this.screenWidth - this.offsetX - 12 * this.cellSize) {
            point[0] = 99;
            return point;
        }

        if (y < this.offsetY + 10 * this.cellSize) {
            isOff = true;
        } else if (y <= this.screenHeight - this.offsetY - 10 * this.cellSize) {
            point[0] = 99;
            point[1] = 99;
            return point;
        }

        // Each half-row is 6 columns of 2 cells. The upper left gives 1-6 from the left edge, the
        // upper right 12 down to 7, the lower left 24 down to 19, and the lower right 13 up to 18.
        // With cellSize 10 and offsetX 28, x = 75 in the upper left gives (75 - 28) / 20 + 1 = 3.
        if (isOff) {
            if (isBar) {
                point[0] = (x - this.offsetX) / (2 * this.cellSize) + 1;
            } else {
                point[0] = 12 - (this.screenWidth - this.offsetX - x) / (2 * this.cellSize);
            }
        } else if (isBar) {
            point[0] = 24 - (x - this.offsetX) / (2 * this.cellSize);
        } else {
            point[0] = 13 + (this.screenWidth - this.offsetX - x) / (2 * this.cellSize);
        }

        return point;
    }

    /**
     * Sets the status text and repaints the canvas.
     *
     * @param status The status text to be set.
     */
    private void setStatus(String status) {
        this.statusText = status;

        // Portrait draws the text once into textImage here, while landscape paint draws statusText
        // directly.
        if (this.portrait) {
            Graphics graphics = this.textImage.getGraphics();
            graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, this.textImage.getWidth(), this.textImage.getHeight());
            graphics.setColor(this.textColor);
            graphics.drawString(status, this.textImage.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }

        this.repaint();
    }

    /**
     * Checks if the move for the current roll is complete.
     *
     * @param board      The BackgammonBoard object representing the game board.
     * @param showReason Whether the reason for an incomplete move is shown in the status line.
     * @return True if the move is complete, false otherwise.
     */
    private boolean isMoveComplete(BackgammonBoard board, boolean showReason) {
        // dice[0..1] are the dice and movesUsed counts the dice already played. borneOff[x] == 15
        // ends the game, so the check passes. The method returns false when a legal play remains;
        // with showReason set, it explains why on the status line.
        if (this.movesUsed == 19) {
            return true;
        } else if (board.borneOff[0] != 15 && board.borneOff[1] != 15) {
            // i is the die for the next move: dice[0] for doubles, otherwise the die at index
            // movesUsed. On the first move of a non-double, j also holds the other die, since
            // either may be played first. For dice[0] = 5 and dice[1] = 3 before any move, i is 5
            // and j is 3; after one move, only dice[1] is checked.
            int i;
            if (board.dice[0] == board.dice[1]) {
                i = board.dice[0];
            } else {
                i = board.dice[this.movesUsed];
            }

            int dir = board.direction;
            int j = 0;

            int entryPoint;
            if (this.movesUsed == 0 && (entryPoint = board.dice[1]) != i) {
                j = entryPoint;
            }

            entryPoint = board.barPoint;
            // Checkers waiting at barPoint must be moved first, so only moves from that point
            // count while any remain there.
            if (board.points[entryPoint] * dir > 0) {
                if (board.canMove(entryPoint, i)) {
                    if (showReason) {
                        this.setStatus("You must move from the bar.");
                    }
                    return false;
                } else if (j != 0 && board.canMove(entryPoint, j)) {
                    if (showReason) {
                        this.setStatus("You must move from the bar.");
                    }
                    return false;
                } else {
                    return true;
                }
            } else {
                // Any own checker that can still play i or j means the move isn't done yet.
                BackgammonBoard boardCopy;
                for (int point = 0; point < 26; ++point) {
                    if (board.points[point] * dir > 0) {
                        if (board.canMove(point, i)) {
                            if (showReason) {
                                this.setStatus("Incomplete move.");
                            }
                            return false;
                        }

                        if (j != 0 && board.canMove(point, j)) {
                            if (showReason) {
                                this.setStatus("Incomplete move.");
                            }
                            return false;
                        }
                    }
                }

                // After one die is played and no further move exists, the turn is replayed from
                // backupBoard in both dice orders. If some order plays both dice, the single move
                // was not legal, so backupBoard must hold the position at the roll.
                if (this.movesUsed == 1) {
                    (boardCopy = new BackgammonBoard()).copyFrom(this.backupBoard);
                    entryPoint = board.dice[1];
                    int secondDie = board.dice[0];
                    for (int point = 0; point < 26; ++point) {
                        if (this.backupBoard.points[point] * dir > 0) {
                            if (boardCopy.canMove(point, entryPoint)) {
                                boardCopy.moveChecker(point, entryPoint);

                                for (int nextPoint = 0; nextPoint < 26; ++nextPoint) {
                                    if (boardCopy.points[nextPoint] * dir > 0 && boardCopy.canMove(nextPoint, secondDie)) {
                                        if (showReason) {
                                            this.setStatus("There is a way to use both dice (use the other die first).");
                                        }
                                        return false;
                                    }
                                }
                                boardCopy.copyFrom(this.backupBoard);
                            }
                            if (boardCopy.canMove(point, secondDie)) {
                                boardCopy.moveChecker(point, secondDie);
                                for (int nextPoint = 0; nextPoint < 26; ++nextPoint) {
                                    if (boardCopy.points[nextPoint] * dir > 0 && boardCopy.canMove(nextPoint, entryPoint)) {
                                        if (showReason) {
                                            this.setStatus("There is a way to use both dice.");
                                        }
                                        return false;
                                    }
                                }
                                boardCopy.copyFrom(this.backupBoard);
                            }
                        }
                    }

                    // When only one die can be played it must be the larger. Dice are signed by
                    // direction, so multiplying by dir compares their sizes: with dice[0] = 2
                    // played and dice[1] = 6 playable somewhere in backupBoard, the move is
                    // rejected.
                    if (board.dice[1] * dir > board.dice[0] * dir) {
                        entryPoint = board.dice[1];
                        for (int point = 0; point < 26; ++point) {
                            if (this.backupBoard.points[point] * dir > 0 && this.backupBoard.canMove(point, entryPoint)) {
                                if (showReason) {
                                    this.setStatus("You must use the larger die.");
                                }
                                return false;
                            }
                        }
                    }
                }

                return true;
            }
        } else {
            return true;
        }
    }
    
    /**
     * Swaps the two dice if no die has been used yet. The status text is cleared in any case.
     */
    public final void swapDice() {
        this.statusText = "";
        // After a die is used, dice[0] must go on naming it, since the next move reads dice[1], so
        // later swaps leave the dice alone.
        if (this.movesUsed == 0) {
            int temp = this.board.dice[0];
            this.board.dice[0] = this.board.dice[1];
            this.board.dice[1] = temp;
            this.repaint();
        }
    }
    
    /**
     * Takes back the moves made this turn by restoring the board saved at the start of the turn.
     */
    public final void takeBack() {
        // This restores backupBoard, the position saved when the dice were
        // rolled, and restarts the current turn with the same dice. The hint path uses it to let
        // the computer play from the start of the turn.
        this.statusText = "";
        this.board.copyFrom(this.backupBoard);
        this.movesUsed = 0;
        this.selectionActive = 0;
        // Commands are rebuilt as at the roll, with Swap only when the dice differ.
        this.gameHost.ClearCmd();
        if (this.board.dice[0] != this.board.dice[1]) {
            this.gameHost.SetSwapCmd();
        }
        
        this.gameHost.SetHintCmd();
        this.gameHost.SetResignCmd();
        this.selectDefaultPoint();
        // Moves already logged for the remote side are dropped along with the position.
        this.remoteMoveCount = 0;
        this.repaint();
    }

    /**
     * Shows a hint based on the current game state.
     */
    public final void showHint() {
        switch (this.gameState) {
            case 1:
            case 4: {
                // Before rolling, this gives the cube decision for the side on roll. Money play
                // shows the cubeless value beside the thresholds. Match play shows the equities
                // that shouldDouble leaves behind, with pass and take turned to the doubler's view
                // as 100 minus the taker's figure.
                boolean shouldDouble = this.shouldDouble();
                String doubleMessage = shouldDouble ? "Double.\n\n" : "No double.\n\n";
                String doubleMoneyMessage;

                if (this.matchLength == 0) {
                    double evaluation = this.evaluator.evaluate(this.board, this.board.side == 1);
                    doubleMoneyMessage = doubleMessage
                            + "Cubeless equity: "
                            + truncateToHundredth(evaluation)
                            + "\nDouble point: "
                            + this.doubleThreshold;
                    if (this.jacobyRule && this.board.cube == 0) {
                        doubleMoneyMessage += "\nToo good: n/a (Jacoby)";
                    } else {
                        doubleMoneyMessage += "\nToo good: " + this.tooGoodThreshold;
                    }
                } else if (this.alreadyOnMatch) {
                    doubleMoneyMessage = doubleMessage
                            + this.playerNames[this.board.opponent]
                            + " is already playing for the match.";
                } else {
                    doubleMoneyMessage = doubleMessage
                            + "Match equities,"
                            + "\nNo double: " + truncateToTenth(this.noDoubleEquity) + "%"
                            + "\nDouble pass: " + truncateToTenth(100.0 - this.doubleEquityMatch) + "%"
                            + "\nDouble take: " + truncateToTenth(100.0 - this.takeEquityMatch) + "%";
                }

                this.gameHost.DoAlert(doubleMoneyMessage, "Hint");
                break;
            }

            case 2:
            case 5:
                // During a move the computer plays it for the side. takeBack returns to the roll,
                // state 7 blocks input and computeBestMove runs on a thread. It ends in state 8,
                // which for a human side hands back a finished move that Takeback can undo.
                this.takeBack();
                this.gameState = 7;
                this.setStatus("Thinking");
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }

                        BackgammonCanvas.this.computeBestMove();
                    }
                }.start();
                return;

            case 3:
            case 6: {
                // Facing a double, shouldDouble runs first to refresh noDoubleEquity and then
                // shouldTake decides. Figures are shown from the taker's view, so the money value
                // and the take point are negated.
                this.shouldDouble();
                boolean shouldTake = this.shouldTake();
                String takeMessage = shouldTake ? "Take.\n\n" : "Pass.\n\n";
                String message;

                if (this.matchLength == 0) {
                    double evaluation = this.evaluator.evaluate(this.board, this.board.side == 1);
                    message = takeMessage
                            + "Cubeless equity: "
                            + truncateToHundredth(-1.0 * evaluation)
                            + "\nTake point: "
                            + -1.0F * this.takeThreshold;
                } else {
                    message = takeMessage + "Match equities,";
                    if (this.noDoubleEquity > 0.0) {
                        message += "\nNo double: " + truncateToTenth(100.0 - this.noDoubleEquity) + "%";
                    } else {
                        message += "\nNo double: n/a";
                    }

                    message += "\nPass: " + truncateToTenth(this.doubleEquityMatch) + "%"
                            + "\nTake: " + truncateToTenth(this.takeEquityMatch) + "%";
                }

                this.gameHost.DoAlert(message, "Hint");
                return;
            }

            default:
                break;
        }
    }
    
    /**
     * Truncates the given value to one decimal place.
     *
     * @param d The value to be truncated.
     * @return The truncated value.
     */
    private static double truncateToTenth(double d) {
        // Casting truncates toward zero: 12.36 gives 12.3 and -0.456 gives -0.4.
        return (int) (d * 10.0D) / 10.0D;
    }

    /**
     * Truncates the given value to two decimal places.
     *
     * @param d The value to be truncated.
     * @return The truncated value.
     */
    private static double truncateToHundredth(double d) {
        // Truncates toward zero, so -0.456 gives -0.45.
        return (int) (d * 100.0D) / 100.0D;
    }
    
    /**
     * Shows an evaluation of the current game state.
     */
    public final void showEvaluation() {
        String message;
        String header = "Estimates for " + this.playerNames[this.board.side] + ":\n";
        short savedLevel = this.skillLevel;
        // Level 9 sets evaluator noiseRange to (10 - 10) * 5 = 0 for this one evaluation, and the
        // user's level is restored right after.
        this.setSkillLevel(9);
        this.evaluator.evaluate(this.board, this.board.side == 1);
        this.setSkillLevel(savedLevel);
        message = header + "Win:   " + toPercentTenths(this.evaluator.outputs[0]) + "%";
        message += "\nGammon:   " + toPercentTenths(this.evaluator.outputs[1]) + "%";
        message += "\nBackgammon:  " + toPercentTenths(this.evaluator.outputs[2]) + "%";
        message += "\nLose:   " + toPercentTenths(1.0D - this.evaluator.outputs[0]) + "%";
        message += "\nLose gammon:  " + toPercentTenths(this.evaluator.outputs[3]) + "%";
        message += "\nLose backgammon: " + toPercentTenths(this.evaluator.outputs[4]) + "%";
        
        this.gameHost.DoAlert(message, "Evaluation");
    }

    /**
     * Converts the given probability to a percentage with one decimal place.
     *
     * @param percent The probability to be converted.
     * @return The converted value as a float.
     */
    private static float toPercentTenths(double percent) {
        // 0.12345 gives 123 / 10 = 12.3.
        return (int) (percent * 1000.0D) / 10.0F;
    }

    /**
     * Checks if doubling is allowed based on the current game state.
     *
     * @return true if doubling is allowed, false otherwise.
     */
    public final boolean canDouble() {
        if (!this.crawfordActive && this.matchLength != 1 && this.cubeEnabled) {
            int stake;
            // stake is positive when the cube is centred or held by the side on roll, because a
            // taken cube is stored with the sign of its owner's direction. Doubling is refused
            // once the side's score plus the cube reaches the match: at 3 points of 5 with cube 2,
            // 3 + 2 is not below 5.
            if (this.board.cube == 0) {
                stake = 1;
            } else {
                stake = this.board.cube * this.board.direction;
            }

            return stake > 0 && (this.matchLength <= 0 || this.matchScore[this.board.side] + stake < this.matchLength);
        } else {
            return false;
        }
    }

    /**
     * Checks if a move can be made from the specified point.
     *
     * @param point The point from which the move is to be made.
     * @return true if a move can be made from the specified point, false otherwise.
     */
    private boolean canMoveFrom(int point) {
        if (point > 25 || point < 0) {
            return false;
        }

        // After the first move only dice[1] is left to play; before it, either die may be tried.
        int die = this.movesUsed > 0 ? this.board.dice[1] : this.board.dice[0];

        if (this.board.canMove(point, die)) {
            return true;
        } else if (this.movesUsed != 0) {
            return false;
        } else {
            return this.board.canMove(point, this.board.dice[1]);
        }
    }

    /**
     * Offers a double if doubling is allowed.
     */
    public final void offerDouble() {
        if (!this.canDouble()) {
            return;
        }

        // The side on roll doubles: state 1 becomes 3 and state 4 becomes 6.
        if (this.gameState == 1) {
            this.setGameState(3);
        }

        if (this.gameState == 4) {
            this.setGameState(6);
        }
    }

    /**
     * Ends the game after a double has been declined.
     */
    public final void passOnDouble() {
        if (this.waitingOnSelf) {
            return;
        }

        // The side on roll is the doubler, so it wins the current cube value, with gammons not
        // counted.
        this.endGame(this.board.side, true, false);
    }

    /**
     * Handles actions when a player resigns.
     */
    public final void resign() {
        this.stopWorkers();

        // Facing a double, the side on roll is the doubler: resigning concedes the game to it at
        // the current cube, exactly as passing does.
        if (this.gameState == 3 || this.gameState == 6) {
            this.passOnDouble();
            return;
        }

        // On side 0's turn side 0 resigns. Otherwise side 1 does, unless waitingOnSelf is set.
        if (this.board.side == 0) {
            this.endGame(1, false, true);
        } else if (this.waitingOnOpponent) {
            this.endGame(0, false, true);
        } else if (this.waitingOnSelf) {
            return;
        } else {
            this.endGame(0, false, true);
        }
    }


    /**
     * Calculates the points awarded to a player at the end of the game.
     *
     * @param player       the player's index (0 or 1) who won the game
     * @param isPass       true if the game ended on a declined double, so no gammon is counted
     * @param isResign     true if the game ended by resignation, so gammons are only counted when likely
     * @return the points awarded to the player
     */
    public final int pointsAwarded(int player, boolean isPass, boolean isResign) {
        // The base value is the absolute cube value, 1 when centred. A win is doubled to a gammon
        // when the loser has borne nothing off (borneOff[loser] == 0) and tripled to a backgammon
        // when a loser's checker remains in the winner's home board or on the bar.
        int baseValue;

        if (this.board.cube == 0) {
            baseValue = 1;
        } else if (this.board.cube < 0) {
            baseValue = -this.board.cube;
        } else {
            baseValue = this.board.cube;
        }

        int multiplier = 1;
        if (!isPass) {
            if (player == 1 && this.board.borneOff[0] == 0) {
                multiplier = 2;
                for (int i = 25; i > 18; --i) {
                    if (this.board.points[i] > 0) {
                        multiplier = 3;
                        break;
                    }
                }
            }
            if (player == 0 && this.board.borneOff[1] == 0) {
                multiplier = 2;
                for (int i = 0; i < 7; ++i) {
                    if (this.board.points[i] < 0) {
                        multiplier = 3;
                        break;
                    }
                }
            }
        }

        int points;
        // Jacoby rule: in a money game with the cube in use and still centred, any win scores 1.
        if (this.matchLength == 0 && this.jacobyRule && baseValue == 1 && this.cubeEnabled) {
            points = 1;
        } else {
            points = baseValue * multiplier;
        }

        // A resignation counts a gammon or backgammon only when the evaluator gives it at least
        // 0.002. Cube 2 with a gammon scores 4, but only 2 when outputs[3] is below 0.002.
        if (isResign && points > 1) {
            if (multiplier == 2) {
                this.evaluator.evaluate(this.board, this.board.side == 1);
                if (this.evaluator.outputs[3] < 0.002f) {
                    points = baseValue;
                }
            }
            if (multiplier == 3) {
                this.evaluator.evaluate(this.board, this.board.side == 1);
                if (this.evaluator.outputs[4] < 0.002f) {
                    points = baseValue * 2;
                }
            }
        }
        return points;
    }

    /**
     * Ends the current game.
     *
     * @param winner    the index of the winning player (0 or 1)
     * @param isPass    true if the game ended on a declined double
     * @param isResign  true if the game ended due to resignation, false otherwise
     */
    private void endGame(int winner, boolean isPass, boolean isResign) {
        int points;
        String resignMessage = "";

        if (isResign) {
            String resignedPlayerName = this.playerNames[winner == 1 ? 0 : 1];
            resignMessage = resignedPlayerName + " resigns.\n";
        }

        String message = resignMessage + this.playerNames[winner];
        message += " wins ";

        if ((points = this.pointsAwarded(winner, isPass, isResign)) > 1) {
            message += points + " points";
        } else {
            message += "1 point";
        }

        // Points are added before the match check. They are capped at matchLength when the match
        // is won, after which both scores are cleared.
        this.matchScore[winner] += points;

        if (this.matchLength > 0) {
            if (this.matchScore[winner] >= this.matchLength) {
                this.matchScore[winner] = this.matchLength;
                message += " and the match.";
                message += "\n" + this.playerNames[1] + ": " + this.matchScore[1] +
                        "  " + this.playerNames[0] + ": " + this.matchScore[0];
                this.matchScore[1] = 0;
                this.matchScore[0] = 0;
                this.crawfordActive = false;
            } else {
                // Crawford rule: the game right after a side first reaches one point from the
                // match is played without the cube, and the game after it clears the flag. In a
                // 5-point match, a 1-point win from 3-2 makes 4-2 and starts the Crawford game.
                if (this.crawfordActive) {
                    this.crawfordActive = false;
                } else {
                    int loser = (winner == 0) ? 1 : 0;
                    if (this.matchScore[winner] == this.matchLength - 1 &&
                            this.matchScore[loser] != this.matchLength - 1 &&
                            this.crawfordRule) {
                        this.crawfordActive = true;
                    } else {
                        this.crawfordActive = false;
                    }
                }

                message += ".\n" + this.playerNames[1] + ": " + this.matchScore[1] +
                        "  " + this.playerNames[0] + ": " + this.matchScore[0];
                message += "\nMatch to " + this.matchLength + " points.";
            }
        } else {
            message += ".\n" + this.playerNames[1] + ": " + this.matchScore[1] +
                    "  " + this.playerNames[0] + ": " + this.matchScore[0];
            message += "\nMoney game.";
        }

        if (this.cubeEnabled && this.crawfordActive) {
            message += "\nCrawford Game.\nNo doubling for 1 game.";
        }

        // The alert comes before the next game starts, and startNextGame leads on to state 11.
        this.gameHost.DoAlert(message, "Game over");
        this.gameHost.ClearCmd();
        this.startNextGame();
    }

    /**
     * Starts a new money game.
     */
    public final void startMoneyGame() {
        // Workers stop before the scores change, so no thread finishes a turn into the new game.
        this.stopWorkers();
        this.matchLength = 0;
        this.matchScore[0] = 0;
        this.matchScore[1] = 0;
        this.crawfordActive = false;
        if (this.waitingOnSelf) {
            return;
        }
        this.startNextGame();
    }

    /**
     * Starts a new match.
     *
     * @param length  the length of the match
     */
    public final void startMatch(short length) {
        this.stopWorkers();
        this.matchLength = length;
        this.matchScore[0] = 0;
        this.matchScore[1] = 0;
        this.crawfordActive = false;
        if (this.waitingOnSelf) {
            return;
        }
        this.startNextGame();
    }

    /**
     * Starts the next game.
     */
    private void startNextGame() {
        // Every game starts with the opening-roll flag set and the money doubling point reset.
        this.board.setupStart(this.nackgammon);
        this.forcedRoll = true;
        this.doubleThreshold = 0.36F;
        this.selectionActive = 0;
        this.gameState = 99;

        // When gameHost.isRegistered() is false, the seed is one of six fixed values (1704 to
        // 1709), so dice sequences repeat from game to game.
        if (!this.gameHost.isRegistered()) {
            ++this.randomSeedIndex;
            if (this.randomSeedIndex > 6) {
                this.randomSeedIndex = 1;
            }
            this.random.setSeed((long) (1703 + this.randomSeedIndex));
        }

        // A game with both sides on computer reverts to the default sides.
        if (this.computerPlays[0] && this.computerPlays[1]) {
            this.computerPlays[0] = this.computerPlaysDefault[0];
            this.computerPlays[1] = this.computerPlaysDefault[1];
        }

        if (this.waitingOnSelf) {
            return;
        }

        this.setGameState(11);
    }

    /**
     * Selects a default starting point on the board.
     */
    private void selectDefaultPoint() {
        // Prefers the bar entry point. Otherwise it scans from the side's home end when all its
        // checkers are home, and from the far end when not.
        int i;
        if (this.board.points[this.board.barPoint] * this.board.direction > 0) {
            this.selectedPoint = 0;
        } else if (this.board.allHome()) {
            if (this.board.side == 0) {
                for (i = 1; i < 25; ++i) {
                    if (this.board.points[i] * this.board.direction > 0 && this.canMoveFrom(i)) {
                        this.selectedPoint = i;
                        return;
                    }
                }
            } else {
                for (i = 24; i > 0; --i) {
                    if (this.board.points[i] * this.board.direction > 0 && this.canMoveFrom(i)) {
                        this.selectedPoint = i;
                        return;
                    }
                }
            }
        } else if (this.board.side == 0) {
            for (i = 24; i > 0; --i) {
                if (this.board.points[i] * this.board.direction > 0 && this.canMoveFrom(i)) {
                    this.selectedPoint = i;
                    return;
                }
            }
        } else {
            for (i = 1; i < 25; ++i) {
                if (this.board.points[i] * this.board.direction > 0 && this.canMoveFrom(i)) {
                    this.selectedPoint = i;
                    return;
                }
            }
        }
    }

    /**
     * Chooses the nearest point with a movable checker, starting from the given point.
     *
     * @param startingPoint  the starting point
     * @return the chosen point
     */
    private int chooseMoveFrom(int startingPoint) {
        // When checkers wait at barPoint they must enter first, so the selection is forced to 0.
        if (this.board.points[this.board.barPoint] * this.board.direction > 0) {
            return 0;
        }

        // Out-of-range starts begin at the side's far end: point 1 for side 1 and point 24 for
        // side 0.
        int point = startingPoint;
        if (point > 25 || point < 0) {
            if (this.board.side == 1) {
                point = 1;
            } else {
                point = 24;
            }
        }

        if (this.board.points[point] * this.board.direction > 0 && this.canMoveFrom(point)) {
            return point;
        } else {
            // Otherwise it searches both ways along the row, and if nothing is found forward it
            // retries from the facing point 25 - p on the other row. The nearer hit wins, with
            // ties going backward on points 7-18 and forward elsewhere. From point 10 with hits at
            // 8 and 11, point 11 is chosen.
            int forwardPoint = this.findMovablePoint(point, true);
            int backwardPoint = this.findMovablePoint(point, false);
            if (forwardPoint == 99) {
                int oppositePoint = 25 - point;
                if (this.board.points[oppositePoint] * this.board.direction > 0 && this.canMoveFrom(oppositePoint)) {
                    return oppositePoint;
                }

                forwardPoint = this.findMovablePoint(oppositePoint, true);
                backwardPoint = this.findMovablePoint(oppositePoint, false);
            }

            if (backwardPoint == 99) {
                return forwardPoint;
            } else {
                int forwardDiff = Math.abs(point - forwardPoint);
                int backwardDiff = Math.abs(point - backwardPoint);
                if (forwardDiff > backwardDiff) {
                    return backwardPoint;
                } else if (forwardDiff < backwardDiff) {
                    return forwardPoint;
                } else {
                    if (point > 6 && point < 19) {
                        return backwardPoint;
                    } else {
                        return forwardPoint;
                    }
                }
            }
        }
    }

    /**
     * Finds the next point with a movable checker, walking around the board from the given point.
     *
     * @param point     the starting point
     * @param direction which way to walk around the board
     * @return the point found, 0 when a checker must enter from the bar, or 99 if none was found
     */
    private int findMovablePoint(int point, boolean direction) {
        // Bar checkers must enter first, so the bar is returned and also stored as selectedPoint.
        if (this.board.points[this.board.barPoint] * this.board.direction > 0) {
            this.selectedPoint = 0;
            return 0;
        } else {
            // true walks down through points 12-1 and up through 13-24, and false walks the other
            // way. Steps wrap from 12 to 1 going up and from 13 to 24 going down, and below 0 or
            // above 24 they jump to 12 or 13.
            int increment;
            if (direction) {
                if (point < 13) {
                    increment = -1;
                } else {
                    increment = 1;
                }
            } else if (point < 13) {
                increment = 1;
            } else {
                increment = -1;
            }

            boolean foundMove = false;
            int currentPoint = point;

            for (int i = 1; i < 13; ++i) {
                currentPoint += increment;

                if (currentPoint == 13 && increment == 1) {
                    currentPoint = 1;
                }

                if (currentPoint == 12 && increment == -1) {
                    currentPoint = 24;
                }

                if (currentPoint < 0) {
                    currentPoint = 12;
                }

                if (currentPoint > 24) {
                    currentPoint = 13;
                }

                if (this.board.points[currentPoint] * this.board.direction > 0 && this.canMoveFrom(currentPoint)) {
                    foundMove = true;
                    break;
                }
            }

            if (foundMove) {
                return currentPoint;
            } else {
                return 99;
            }
        }
    }

    /**
     * Rolls the dice based on the current side of the board.
     */
    private void rollDice() {
        if (this.board.side == 0) {
            this.setGameState(2);
        } else {
            this.setGameState(5);
        }
    }

    /**
     * Handles key events.
     *
     * @param key The key event code.
     */
    public final void keyPressed(int key) {
        // Keys are ignored while the computer thinks (7) or a worker waits (9).
        if (this.gameState == 7 || this.gameState == 9) {
            return;
        }

        // While a waiting flag is set, side 0's turn takes no keys except an answer in state 3,
        // and state 6 takes none.
        if (this.board.side == 0 && (this.waitingOnOpponent || this.waitingOnSelf) && this.gameState != 3) {
            return;
        }

        if (this.gameState == 6 && (this.waitingOnOpponent || this.waitingOnSelf)) {
            return;
        }

        this.statusText = "";
        int gameAction;
        switch (gameAction = this.getGameAction(key)) {
            // Navigation: in landscape UP and DOWN jump to the facing point on the other row and
            // LEFT and RIGHT walk along a row. Portrait swaps the roles, and rotated portrait
            // reverses the walk. A result of 99 leaves the caret where it is.
            case Canvas.UP: {
                int point;
                if (this.portrait) {
                    if (this.rotated) {
                        point = this.findMovablePoint(this.selectedPoint, !this.forwardDirection);
                    } else {
                        point = this.findMovablePoint(this.selectedPoint, this.forwardDirection);
                    }
                } else {
                    point = this.chooseMoveFrom(25 - this.selectedPoint);
                }
                if (point != 99) {
                    this.selectedPoint = point;
                    this.repaint();
                    return;
                }
                break;
            }
            case Canvas.LEFT: {
                int point;
                if (this.portrait) {
                    point = this.chooseMoveFrom(25 - this.selectedPoint);
                } else {
                    point = this.findMovablePoint(this.selectedPoint, this.forwardDirection);
                }
                if (point != 99) {
                    this.selectedPoint = point;
                    this.repaint();
                    return;
                }
                break;
            }
            case Canvas.RIGHT: {
                int point;
                if (this.portrait) {
                    point = this.chooseMoveFrom(25 - this.selectedPoint);
                } else {
                    point = this.findMovablePoint(this.selectedPoint, !this.forwardDirection);
                }
                if (point != 99) {
                    this.selectedPoint = point;
                    this.repaint();
                    return;
                }
                break;
            }
            case Canvas.DOWN: {
                int point;
                if (this.portrait) {
                    if (this.rotated) {
                        point = this.findMovablePoint(this.selectedPoint, this.forwardDirection);
                    } else {
                        point = this.findMovablePoint(this.selectedPoint, !this.forwardDirection);
                    }
                } else {
                    point = this.chooseMoveFrom(25 - this.selectedPoint);
                }
                if (point != 99) {
                    this.selectedPoint = point;
                    this.repaint();
                }
                break;
            }
            case Canvas.FIRE:
            case Canvas.GAME_A:
            case Canvas.GAME_B:
            case Canvas.GAME_C:
            case Canvas.GAME_D:
                // The opening roll picks the first side at random: state 1 for side 0 or 4 for
                // side 1.
                if (this.gameState == 11) {
                    if (Math.abs(this.random.nextInt() % 2) == 1) {
                        this.setGameState(1);
                        return;
                    }
                    this.setGameState(4);
                    return;
                }
                // State 8 means the move has been played. FIRE hands the turn to the other side,
                // or ends the game when the mover has borne off 15.
                if (this.gameState == 8) {
                    this.forcedRoll = false;
                    if (this.board.borneOff[this.board.side] == 15) {
                        this.endGame(this.board.side, false, false);
                        return;
                    }
                    if (this.board.side == 1) {
                        this.setGameState(1);
                        return;
                    }
                    this.setGameState(4);
                    return;
                }
                if (this.gameState != 1 && this.gameState != 4) {
                    if (this.gameState == 2 || this.gameState == 5) {
                        // A finished move ends the turn. A side that has borne off 15 wins;
                        // otherwise play passes to the other side's pre-roll state.
                        if (this.isMoveComplete(this.board, false)) {
                            if (this.board.borneOff[0] == 15) {
                                this.endGame(0, false, false);
                                return;
                            }
                            if (this.board.borneOff[1] == 15) {
                                if (this.waitingOnOpponent) {
                                    return;
                                }
                                if (this.waitingOnSelf) {
                                    return;
                                }
                                this.endGame(1, false, false);
                                return;
                            }
                            if (this.gameState == 2) {
                                this.setGameState(4);
                                return;
                            }
                            if (this.waitingOnOpponent) {
                                return;
                            }
                            if (this.waitingOnSelf) {
                                return;
                            }
                            this.setGameState(1);
                            return;
                        }
                        // GAME_C and GAME_D swap the dice first, so the other die is played.
                        if (gameAction == Canvas.GAME_C || gameAction == Canvas.GAME_D) {
                            this.swapDice();
                        }
                        // The die for this move is dice[movesUsed] for the first two moves. The
                        // third and fourth of a double use dice[0] and dice[1], which are equal.
                        int die;
                        if (this.movesUsed > 1) {
                            die = this.board.dice[this.movesUsed - 2];
                        } else {
                            die = this.board.dice[this.movesUsed];
                        }
                        // When the chosen die can't be played and none is used yet, the other die
                        // is tried by swapping. If that fails too, the swap is undone so the dice
                        // order is unchanged.
                        if (this.selectedPoint == 0) {
                            if (!this.board.canMove(this.board.barPoint, die)) {
                                if (this.movesUsed != 0) {
                                    break;
                                }
                                this.swapDice();
                                die = this.board.dice[0];
                                if (!this.board.canMove(this.board.barPoint, die)) {
                                    this.swapDice();
                                    return;
                                }
                            }
                            this.board.moveChecker(this.board.barPoint, die);
                            // FIRE, GAME_B and GAME_D move the caret with the checker to its
                            // landing point: barPoint - die from the bar, or the point minus the
                            // die clamped to 1-24.
                            if (gameAction == Canvas.FIRE || gameAction == Canvas.GAME_B || gameAction == Canvas.GAME_D) {
                                this.selectedPoint = this.board.barPoint - die;
                            }
                            if (this.soundOn && this.useTones) {
                                try {
                                    Manager.playTone(this.toneNotes[Math.abs(die) - 1], 64, this.toneVolume);
                                    Thread.sleep(64L);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            if (this.selectedPoint < 0 || this.selectedPoint > 25) {
                                this.setStatus("No");
                                return;
                            }
                            if (!this.board.canMove(this.selectedPoint, die)) {
                                if (this.movesUsed != 0) {
                                    this.setStatus("No");
                                    return;
                                }
                                this.swapDice();
                                die = this.board.dice[0];
                                if (!this.board.canMove(this.selectedPoint, die)) {
                                    this.swapDice();
                                    this.setStatus("No");
                                    return;
                                }
                            }
                            this.board.moveChecker(this.selectedPoint, die);
                            // Plays that involve a remote side are recorded in remoteMoves. Moves
                            // made when waitingOnSelf is set are mirrored to the other side's
                            // numbering.
                            if (this.waitingOnOpponent) {
                                this.remoteMoves[this.remoteMoveCount][0] = this.selectedPoint;
                                this.remoteMoves[this.remoteMoveCount][1] = die;
                                ++this.remoteMoveCount;
                            } else if (this.waitingOnSelf) {
                                this.remoteMoves[this.remoteMoveCount][0] = 25 - this.selectedPoint;
                                this.remoteMoves[this.remoteMoveCount][1] = -die;
                                ++this.remoteMoveCount;
                            }
                            if (gameAction == Canvas.FIRE || gameAction == Canvas.GAME_B || gameAction == Canvas.GAME_D) {
                                this.selectedPoint -= die;
                                if (this.selectedPoint < 1) {
                                    this.selectedPoint = 1;
                                }
                                if (this.selectedPoint > 24) {
                                    this.selectedPoint = 24;
                                }
                            }
                            if (this.soundOn && this.useTones) {
                                try {
                                    Manager.playTone(this.toneNotes[Math.abs(die) - 1], 64, this.toneVolume);
                                    Thread.sleep(64L);
                                } catch (Exception e) {
                                }
                            }
                        }
                        this.repaint();
                        // On the first move the Swap command goes away, leaving Hint, Takeback and
                        // Resign.
                        if (this.movesUsed == 0) {
                            this.gameHost.ClearCmd();
                            this.gameHost.SetHintCmd();
                            this.gameHost.SetTakebackCmd();
                            this.gameHost.SetResignCmd();
                        }
                        // A non-double finishes after two moves and a double after four. 19 marks
                        // the turn done, so FIRE then ends it.
                        ++this.movesUsed;
                        if (this.movesUsed > 1) {
                            if (this.board.dice[0] != this.board.dice[1]) {
                                this.movesUsed = 19;
                                return;
                            }
                            if (this.movesUsed > 3) {
                                this.movesUsed = 19;
                                return;
                            }
                        }
                    }
                    if (this.gameState != 3 && this.gameState != 6) {
                        break;
                    }
                    // The taker's reply: a centred cube becomes 2 owned by the taker, and an owned
                    // cube doubles with its owner flipped. For example, cube 2 becomes -4,
                    // and cube 0 becomes 2 with sign -direction.
                    if (this.gameState == 3 && this.waitingOnOpponent && this.board.cube < 0) {
                        return;
                    }
                    if (this.board.cube == 0) {
                        this.board.cube = -2 * this.board.direction;
                    } else {
                        this.board.cube *= -2;
                    }
                    // After a take the money doubling point rises to 0.42, and the doubler goes on
                    // to roll.
                    this.doubleThreshold = 0.42F;
                    if (this.board.side == 0) {
                        if (this.waitingOnOpponent) {
                            return;
                        }
                        if (this.waitingOnSelf) {
                            return;
                        }
                        this.setGameState(2);
                        return;
                    }
                    this.setGameState(5);
                    return;
                }
                // The states left, 1 and 4, roll the dice.
                this.rollDice();
                return;
            default:
                break;
        }
    }

    /**
     * Searches for the best moves recursively.
     *
     * @param moveStack  the stack of moves
     * @param diceRolls  the dice rolls
     * @param moveIndex  the index of the current move
     * @param board      the game board
     */
    private void searchMoves(int[][] moveStack, int[] diceRolls, int moveIndex, BackgammonBoard board) {
        // Depth-first enumeration of plays. stopping clears bestFound and ends this branch, so
        // computeBestMove plays nothing.
        if (this.stopping) {
            this.bestFound = 0;
        } else if (this.bestFound > 254) {
            return;
        } else {
            // isMoveComplete reads movesUsed, so it is set to this depth before the leaf test.
            this.movesUsed = moveIndex;
            if (moveIndex == this.searchDepth || diceRolls[moveIndex] == 0 || this.isMoveComplete(board, false)) {
                // A leaf is scored by negating the evaluation of the position after the play. Only
                // a strictly higher score replaces the best, so among equal plays the first one
                // found is kept.
                if (moveIndex > 0) {
                    double bestScore;
                    if (diceRolls[0] < 0) {
                        if (board.isContact()) {
                            bestScore = -this.evaluator.evaluate(board, false);
                        } else {
                            bestScore = -this.evaluator.evaluate(board, false);
                        }
                    } else if (board.isContact()) {
                        bestScore = -this.evaluator.evaluate(board, true);
                    } else {
                        bestScore = -this.evaluator.evaluate(board, true);
                    }

                    if (this.bestFound == 0 || bestScore > this.bestScore) {
                        this.bestScore = bestScore;

                        for (int i = 0; i < moveIndex; ++i) {
                            this.bestMoveSet[i][0] = moveStack[i][0];
                            this.bestMoveSet[i][1] = moveStack[i][1];
                        }

                        for (int i = moveIndex; i < 4; ++i) {
                            this.bestMoveSet[i][0] = 0;
                            this.bestMoveSet[i][1] = 0;
                        }

                        this.bestFound = 1;
                    }
                }
            } else {
                // Positive dice move from 25 downward and negative dice from 0 upward. While the
                // mover has checkers on that bar only bar entries are tried; otherwise every point
                // from 1 to 24 is.
                int startPoint;
                int direction;
                if (diceRolls[0] > 0) {
                    direction = 1;
                    startPoint = 25;
                } else {
                    direction = -1;
                    startPoint = 0;
                }

                if (board.points[startPoint] * direction > 0) {
                    if (board.canMove(startPoint, diceRolls[moveIndex])) {
                        moveStack[moveIndex][0] = startPoint;
                        moveStack[moveIndex][1] = diceRolls[moveIndex];
                        // The child position goes into searchBoards[moveIndex + 1]. A sibling
                        // overwrites it only after the previous child's subtree is done, so one
                        // board per depth is enough.
                        this.searchBoards[moveIndex + 1].copyFrom(board);
                        this.searchBoards[moveIndex + 1].moveChecker(startPoint, diceRolls[moveIndex]);
                        this.searchMoves(moveStack, diceRolls, moveIndex + 1, this.searchBoards[moveIndex + 1]);
                    }
                } else {
                    for (startPoint = 1; startPoint < 25; ++startPoint) {
                        if (board.canMove(startPoint, diceRolls[moveIndex])) {
                            moveStack[moveIndex][0] = startPoint;
                            moveStack[moveIndex][1] = diceRolls[moveIndex];
                            this.searchBoards[moveIndex + 1].copyFrom(board);
                            this.searchBoards[moveIndex + 1].moveChecker(startPoint, diceRolls[moveIndex]);
                            this.searchMoves(moveStack, diceRolls, moveIndex + 1, this.searchBoards[moveIndex + 1]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes and plays the best move for the side on roll.
     */
    private void computeBestMove() {
        // Runs on a worker thread. It clears the search result and copies the two dice into
        // diceValues.
        this.bestFound = 0;
        this.movesUsed = 0;
        this.bestScore = -10.0;

        for (int i = 0; i < 4; ++i) {
            this.moveStack[i][0] = 0;
            this.moveStack[i][1] = 0;
        }

        this.diceValues[0] = this.board.dice[0];
        this.diceValues[1] = this.board.dice[1];

        // Shortcut plays in a race with all checkers home. With doubles and at
        // least 4 checkers on the point that matches the die, all four are played from there. With
        // two different dice and checkers on both matching points, one checker is played from
        // each. Otherwise the higher die may first bear off the farthest checker below it.
        if (!this.board.isContact() && this.board.allHome()) {
            int i;

            // A side with direction -1 bears off from points 19-24, so die d (negative) matches
            // point 25 + d: die -3 matches point 22.
            if (this.board.direction == -1) {
                if (this.diceValues[0] == this.diceValues[1]) {
                    if (this.board.points[25 + this.diceValues[0]] <= -4) {
                        this.bestMoveSet[0][0] = this.bestMoveSet[1][0] = this.bestMoveSet[2][0] = this.bestMoveSet[3][0] = 25 + this.diceValues[0];
                        this.bestMoveSet[0][1] = this.bestMoveSet[1][1] = this.bestMoveSet[2][1] = this.bestMoveSet[3][1] = this.diceValues[0];
                        this.bestFound = 1;
                    }
                } else if (this.board.points[25 + this.diceValues[0]] <= -1 && this.board.points[25 + this.diceValues[1]] <= -1) {
                    this.bestMoveSet[0][0] = 25 + this.diceValues[0];
                    this.bestMoveSet[0][1] = this.diceValues[0];
                    this.bestMoveSet[1][0] = 25 + this.diceValues[1];
                    this.bestMoveSet[1][1] = this.diceValues[1];
                    this.bestMoveSet[2][0] = 0;
                    this.bestMoveSet[2][1] = 0;
                    this.bestMoveSet[3][0] = 0;
                    this.bestMoveSet[3][1] = 0;
                    this.bestFound = 1;
                } else {
                    int lowDie;
                    int highDie;

                    if (this.diceValues[0] < this.diceValues[1]) {
                        lowDie = this.diceValues[0];
                        highDie = this.diceValues[1];
                    } else {
                        lowDie = this.diceValues[1];
                        highDie = this.diceValues[0];
                    }

                    // Example for direction -1 with dice -5 and -2: with no checker behind point
                    // 20 and one on 23, the first checker found from 20 upward, say on 21, bears
                    // off with -5 and point 23 bears off with -2, provided that checker lies below
                    // 23.
                    if (this.board.noCheckersPast(25 + lowDie) && this.board.points[25 + highDie] < 0) {
                        for (i = 25 + lowDie; i < 25 && this.board.points[i] >= 0; ++i) {
                            // empty loop
                        }

                        if (i < 25 + highDie) {
                            this.bestMoveSet[0][0] = i;
                            this.bestMoveSet[0][1] = lowDie;
                            this.bestMoveSet[1][0] = 25 + highDie;
                            this.bestMoveSet[1][1] = highDie;
                            this.bestMoveSet[2][0] = 0;
                            this.bestMoveSet[2][1] = 0;
                            this.bestMoveSet[3][0] = 0;
                            this.bestMoveSet[3][1] = 0;
                            this.bestFound = 1;
                        }
                    }
                }
            } else {
                if (this.diceValues[0] == this.diceValues[1]) {
                    if (this.board.points[this.diceValues[0]] >= 4) {
                        this.bestMoveSet[0][0] = this.bestMoveSet[1][0] = this.bestMoveSet[2][0] = this.bestMoveSet[3][0] = this.diceValues[0];
                        this.bestMoveSet[0][1] = this.bestMoveSet[1][1] = this.bestMoveSet[2][1] = this.bestMoveSet[3][1] = this.diceValues[0];
                        this.bestFound = 1;
                    }
                } else if (this.board.points[this.diceValues[0]] >= 1 && this.board.points[this.diceValues[1]] >= 1) {
                    this.bestMoveSet[0][0] = this.diceValues[0];
                    this.bestMoveSet[0][1] = this.diceValues[0];
                    this.bestMoveSet[1][0] = this.diceValues[1];
                    this.bestMoveSet[1][1] = this.diceValues[1];
                    this.bestMoveSet[2][0] = 0;
                    this.bestMoveSet[2][1] = 0;
                    this.bestMoveSet[3][0] = 0;
                    this.bestMoveSet[3][1] = 0;
                    this.bestFound = 1;
                } else {
                    int lowDie;
                    int highDie;

                    if (this.diceValues[0] > this.diceValues[1]) {
                        highDie = this.diceValues[0];
                        lowDie = this.diceValues[1];
                    } else {
                        highDie = this.diceValues[1];
                        lowDie = this.diceValues[0];
                    }

                    // Example for direction 1 with dice 5 and 2: with no checker above point 5 and
                    // one on 2, the highest checker below 5, say on 3, bears off with the 5 and
                    // point 2 bears off with the 2, provided that checker lies above 2.
                    if (this.board.noCheckersPast(highDie) && this.board.points[lowDie] >= 1) {
                        for (i = highDie - 1; i > 0 && this.board.points[i] <= 0; --i) {
                            // empty loop
                        }

                        if (i > lowDie) {
                            this.bestMoveSet[0][0] = i;
                            this.bestMoveSet[0][1] = highDie;
                            this.bestMoveSet[1][0] = lowDie;
                            this.bestMoveSet[1][1] = lowDie;
                            this.bestMoveSet[2][0] = 0;
                            this.bestMoveSet[2][1] = 0;
                            this.bestMoveSet[3][0] = 0;
                            this.bestMoveSet[3][1] = 0;
                            this.bestFound = 1;
                        }
                    }
                }
            }
        }

        if (this.bestFound == 0) {
            // Doubles: a two-move search picks the best first pair, then a second search from that
            // position adds moves 3 and 4 against a fresh best. Scoring pairs and then extending
            // the best pair scores far fewer positions than every four-move order would.
            if (this.diceValues[0] == this.diceValues[1]) {
                this.diceValues[2] = 0;
                this.diceValues[3] = 0;
                this.searchDepth = 2;
                this.searchMoves(this.moveStack, this.diceValues, 0, this.board);
                if (this.bestFound > 0) {
                    this.searchBoards[0].copyFrom(this.board);

                    for (int i = 0; i < 4; ++i) {
                        if (this.bestMoveSet[i][1] != 0) {
                            this.searchBoards[0].moveChecker(this.bestMoveSet[i][0], this.bestMoveSet[i][1]);
                        }
                    }

                    if (this.searchDepth == 2) {
                        this.moveStack[0][0] = this.bestMoveSet[0][0];
                        this.moveStack[0][1] = this.bestMoveSet[0][1];
                        this.moveStack[1][0] = this.bestMoveSet[1][0];
                        this.moveStack[1][1] = this.bestMoveSet[1][1];
                        this.bestFound = 0;
                        this.searchDepth = 4;
                        this.movesUsed = 2;
                        this.diceValues[3] = this.diceValues[2] = this.diceValues[1];
                        this.searchMoves(this.moveStack, this.diceValues, 2, this.searchBoards[0]);
                    }
                }

                // Doubles then also try one checker running three steps of the die and search the
                // fourth move from there. These plays compete with the two-stage result through
                // bestScore.
                if (this.searchDepth > 2) {
                    this.diceValues[3] = this.diceValues[2] = this.diceValues[1];
                    this.searchDepth = 4;

                    for (int i = 1; i < 25; ++i) {
                        if (this.board.canMove(i, this.diceValues[0])) {
                            for (int k = 0; k < 4; ++k) {
                                this.moveStack[k][0] = 0;
                                this.moveStack[k][1] = 0;
                            }

                            this.moveStack[0][0] = i;
                            this.moveStack[0][1] = this.diceValues[0];
                            this.searchBoards[0].copyFrom(this.board);
                            this.searchBoards[0].moveChecker(i, this.diceValues[0]);
                            if (this.searchBoards[0].canMove(i - this.diceValues[0], this.diceValues[0])) {
                                this.moveStack[1][0] = i - this.diceValues[0];
                                this.moveStack[1][1] = this.diceValues[0];
                                this.searchBoards[0].moveChecker(this.moveStack[1][0], this.diceValues[0]);
                                if (this.searchBoards[0].canMove(i - this.diceValues[0] - this.diceValues[0], this.diceValues[0])) {
                                    this.moveStack[2][0] = i - this.diceValues[0] - this.diceValues[0];
                                    this.moveStack[2][1] = this.diceValues[0];
                                    this.searchBoards[0].moveChecker(this.moveStack[2][0], this.diceValues[0]);
                                    this.movesUsed = 3;
                                    this.searchMoves(this.moveStack, this.diceValues, 3, this.searchBoards[0]);
                                }
                            }
                        }
                    }
                }
            } else {
                this.diceValues[2] = 0;
                this.diceValues[3] = 0;
                this.searchDepth = 2;
                this.searchMoves(this.moveStack, this.diceValues, 0, this.board);
                // Non-doubles search each dice order, and board.dice is swapped as well because
                // isMoveComplete reads it. If the swapped order does no better, board.dice is put
                // back, so the dice shown match the play that is kept.
                double bestScore = this.bestScore;
                if (this.diceValues[0] != this.diceValues[1]) {
                    int temp = this.diceValues[0];
                    this.diceValues[0] = this.diceValues[1];
                    this.diceValues[1] = temp;
                    this.board.dice[0] = this.board.dice[1];
                    this.board.dice[1] = temp;
                    this.movesUsed = 0;
                    this.searchDepth = 2;

                    for (int i = 0; i < 4; ++i) {
                        this.moveStack[i][0] = 0;
                        this.moveStack[i][1] = 0;
                    }

                    this.searchMoves(this.moveStack, this.diceValues, 0, this.board);
                    if (!(this.bestScore > bestScore)) {
                        this.board.dice[1] = this.board.dice[0];
                        this.board.dice[0] = temp;
                    }
                }
            }
        }

        // Before playing, it waits while moveLocked is set, then pauses about half a second if
        // there was a wait. Each move is animated, applied and sounded, or else followed by a 40
        // ms pause.
        if (this.bestFound > 0) {
            boolean waited = false;
            while (!this.stopping && this.moveLocked) {
                waited = true;

                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
            }

            if (waited) {
                long currentTime = System.currentTimeMillis();
                for (long endTime = currentTime + 500L; currentTime < endTime && !this.stopping; currentTime = System.currentTimeMillis()) {
                    // Empty loop
                }
            }

            for (int i = 0; i < 4; ++i) {
                if (this.bestMoveSet[i][1] != 0 && !this.stopping) {
                    this.animateChecker(this.bestMoveSet[i][0], this.bestMoveSet[i][1]);
                    this.board.moveChecker(this.bestMoveSet[i][0], this.bestMoveSet[i][1]);
                    this.repaint();
                    if (this.soundOn && this.useTones) {
                        try {
                            Manager.playTone(this.toneNotes[Math.abs(this.bestMoveSet[i][1]) - 1], 64, this.toneVolume);
                            Thread.sleep(64L);
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            Thread.sleep(40L);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else {
            this.setStatus("Can't move");
        }

        // State 8 follows whether or not a move was found.
        this.setGameState(8);
    }

    /**
     * Determines whether the side on roll should double.
     *
     * @return true if the player should double, false otherwise.
     */
    private boolean shouldDouble() {
        // Match play: i is the cube value. If the opponent already needs no more than i points, a
        // double is advised and alreadyOnMatch is set.
        if (this.matchLength > 1) {
            int i;
            if (this.board.cube == 0) {
                i = 1;
            } else {
                i = Math.abs(this.board.cube);
            }

            int myMoneyAway = this.matchLength - this.matchScore[this.board.side];
            int opMoneyAway = this.matchLength - this.matchScore[this.board.opponent];
            this.alreadyOnMatch = false;

            if (opMoneyAway - i <= 0) {
                this.alreadyOnMatch = true;
                return true;
            } else {
                // These are the match-winning chances for the side on roll after it wins i or 2i
                // points, or loses i or 2i, at the current cube. noDoubleEquity weights them by
                // the evaluator's single-game and gammon outcomes.
                double doubleTake = matchWinProbability(myMoneyAway - i, opMoneyAway);
                double doubleTakeGammon = matchWinProbability(myMoneyAway - 2 * i, opMoneyAway);
                double doubleNoGammon = matchWinProbability(myMoneyAway, opMoneyAway - i);
                double doubleNoGammonBig = matchWinProbability(myMoneyAway, opMoneyAway - 2 * i);
                this.evaluator.evaluate(this.board, this.board.side == 1);
                double win = this.evaluator.outputs[0];
                double gammon = this.evaluator.outputs[1];
                double lose = 1.0 - win;
                double loseGammon = this.evaluator.outputs[3];
                this.noDoubleEquity = (win - gammon) * doubleTake 
                                      + (lose - loseGammon) * doubleNoGammon 
                                      + gammon * doubleTakeGammon 
                                      + loseGammon * doubleNoGammonBig;
                // shouldTake leaves the taker's best reply in takeEquityValue. 100 minus that is
                // the doubler's equity after doubling, and doubling is advised when it beats
                // noDoubleEquity.
                this.shouldTake();
                this.passEquity = 100.0 - this.takeEquityValue;
                if (this.passEquity > this.noDoubleEquity) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            // Money play: double above doubleThreshold and below tooGoodThreshold. Above the
            // too-good point, under the Jacoby rule, a centred cube is still doubled.
            double evaluation = this.evaluator.evaluate(this.board, this.board.side == 1);
            if (evaluation > this.doubleThreshold) {
                if (evaluation < this.tooGoodThreshold) {
                    return true;
                } else if (!this.jacobyRule) {
                    return false;
                } else if (this.board.cube == 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Determines whether a double should be accepted.
     *
     * @return true if the player should accept, false otherwise.
     */
    private boolean shouldTake() {
        if (this.matchLength > 1) {
            int i;
            if (this.board.cube == 0) {
                i = 1;
            } else {
                i = Math.abs(this.board.cube);
            }

            // Logic for determining equity
            int opMoneyAway = this.matchLength - this.matchScore[this.board.opponent];
            int myMoneyAway = this.matchLength - this.matchScore[this.board.side];
            double half;
            // opMoneyAway counts for board.opponent, the taker. When the taker is one point from
            // the match and the doubler an odd number of points away, the double is taken at once
            // and no equities are computed.
            if (opMoneyAway == 1 && Math.floor(half = myMoneyAway / 2.0) != Math.ceil(half)) {
                return true;
            } else {
                // doubleEquityMatch is the taker's chance after passing, with the doubler having
                // won i points.
                this.doubleEquityMatch = matchWinProbability(opMoneyAway, this.matchLength - this.matchScore[this.board.side] - i);
                int takeAway = this.matchLength - this.matchScore[this.board.opponent] - 2 * i;
                int takeOpponentAway = this.matchLength - this.matchScore[this.board.side];
                // Each taker win is valued as an even mix of winning 2i and 4i points, or wholly
                // 4i once the doubler's score plus 2i reaches the match; gammons mix 4i and 8i the
                // same way. cube and cubeGammon are the taker's chances when the doubler wins 2i
                // or 4i.
                double sure = 0.5;
                if (this.matchScore[this.board.side] + i * 2 >= this.matchLength) {
                    sure = 1.0;
                }
                double take = (1.0 - sure) * matchWinProbability(takeAway, takeOpponentAway) + sure * matchWinProbability(takeAway - 2 * i, takeOpponentAway);
                double cube = matchWinProbability(this.matchLength - this.matchScore[this.board.opponent], this.matchLength - this.matchScore[this.board.side] - 2 * i);
                int gammonAway = this.matchLength - this.matchScore[this.board.opponent] - 4 * i;
                int gammonOpponentAway = this.matchLength - this.matchScore[this.board.side];
                double takeGammon = (1.0 - sure) * matchWinProbability(gammonAway, gammonOpponentAway) + sure * matchWinProbability(gammonAway - 4 * i, gammonOpponentAway);
                double cubeGammon = matchWinProbability(this.matchLength - this.matchScore[this.board.opponent], this.matchLength - this.matchScore[this.board.side] - 4 * i);
                this.evaluator.evaluate(this.board, this.board.side == 1);
                double win = this.evaluator.outputs[0];
                double gammon = this.evaluator.outputs[1];
                double lose = 1.0 - win;
                double loseGammon = this.evaluator.outputs[3];
                // takeEquityMatch weights those chances by the evaluator's outcomes for the side
                // on roll. The taker takes when it beats passing, and takeEquityValue keeps the
                // better of the two.
                this.takeEquityMatch = (lose - loseGammon) * take + (win - gammon) * cube + loseGammon * takeGammon + gammon * cubeGammon;
                if (this.takeEquityMatch > this.doubleEquityMatch) {
                    this.takeEquityValue = this.takeEquityMatch;
                    return true;
                } else {
                    this.takeEquityValue = this.doubleEquityMatch;
                    return false;
                }
            }
        } else {
            // Money play: take while the cubeless value is below takeThreshold. A take also raises
            // doubleThreshold to 0.42.
            double evaluation = this.evaluator.evaluate(this.board, this.board.side == 1);
            if (evaluation < this.takeThreshold) {
                this.doubleThreshold = 0.42F;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the match win probability from the perspective of the player.
     *
     * @param myMoneyAway the number of points the player still needs to win the match
     * @param opMoneyAway the number of points the opponent still needs to win the match
     * @return the match win probability in percent
     */
    private static double matchWinProbability(int myMoneyAway, int opMoneyAway) {
        int n;
        double stake;
        if (myMoneyAway <= 0) {
            return 100.0;
        } else if (opMoneyAway <= 0) {
            return 0.0;
        } else if (myMoneyAway == opMoneyAway) {
            return 50.0;
        } else {
            // With one side a point away, the trailer's chance is 0.5 to the power n, where n = 1
            // + floor(away / 2). Me at 1 and the opponent at 4 gives n = 3 and 87.5; the opponent
            // at 3 gives n = 2 and 75.
            if (myMoneyAway == 1) {
                if (opMoneyAway % 2 == 1) {
                    n = 1 + (opMoneyAway - 1) / 2;
                } else {
                    n = 1 + opMoneyAway / 2;
                }

                stake = 0.5;
                for (int i = 1; i < n; ++i) {
                    stake *= 0.5;
                }

                return 100.0 * (1.0 - stake);
            } else if (opMoneyAway == 1) {
                if (myMoneyAway % 2 == 1) {
                    n = 1 + (myMoneyAway - 1) / 2;
                } else {
                    n = 1 + myMoneyAway / 2;
                }

                stake = 0.5;
                for (int i = 1; i < n; ++i) {
                    stake *= 0.5;
                }

                return stake * 100.0;
            } else if (myMoneyAway < opMoneyAway) {
                n = opMoneyAway - myMoneyAway;
                stake = 50.0 + (double) (n * (92 - n)) / (6 + opMoneyAway);
                return stake;
            } else {
                n = myMoneyAway - opMoneyAway;
                stake = 50.0 + (double) (n * (92 - n)) / (6 + myMoneyAway);
                return 100.0 - stake;
            }
        }
    }

    /**
     * Determines whether the side on roll has practically no chance left,
     * so that the computer resigns instead of playing on.
     *
     * @return true if resigning costs nothing, false otherwise.
     */
    private boolean shouldResign() {
        // The side on roll resigns only with under 0.002 chance of winning, and only when
        // resigning costs it nothing. That holds when the opponent wins the match anyway at the
        // current cube, when the resignation award equals the cube, or when a gammon is all but
        // certain (above 0.998) and the award is double.
        this.evaluator.evaluate(this.board, this.board.side == 1);
        int wins = this.pointsAwarded(this.board.opponent, false, true);
        int stake;
        if ((stake = Math.abs(this.board.cube)) == 0) {
            stake = 1;
        }

        if (this.evaluator.outputs[0] < 0.002f) {
            if (this.matchLength > 0 && this.matchScore[this.board.opponent] + stake >= this.matchLength) {
                return true;
            } else if (wins == stake) {
                return true;
            } else if (wins == 2 * stake && this.evaluator.outputs[3] > 0.998f) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Checks whether the move for the current roll is complete.
     *
     * @return true if the move is complete, false otherwise.
     */
    public final boolean isCurrentMoveComplete() {
        // Uses the live board and writes no status message.
        return this.isMoveComplete(this.board, false);
    }

    /**
     * Sets the current game state and performs the necessary actions based on the new state.
     *
     * @param gameState The new game state.
     */
    public final void setGameState(int gameState) {
        // Worker threads call this too. Once stopWorkers has raised stopping, every transition
        // becomes idle 99, which releases stopWorkers' wait.
        if (this.stopping) {
            this.gameState = 99;
            return;
        }
        this.statusText = "";
        this.gameHost.ClearCmd();
        // Clean-up for the state being left: leaving a move clears the highlight and the opening
        // flag, and leaving computer thinking marks the turn finished.
        switch(this.gameState) {
        case 2:
        case 5:
            this.selectionActive = 0;
            this.forcedRoll = false;
            break;
        case 7:
            this.movesUsed = 19;
            break;
        case 8:
            this.selectionActive = 0;
            this.forcedRoll = false;
            break;
        default:
            break;
        }

        // Side 0's pre-roll may be replaced here by a roll (2) or a wait (9) before the state is
        // entered.
        if (gameState == 1) {
            this.board.setSide(0);
            this.board.dice[0] = 0;
            this.board.dice[1] = 0;
            if (this.waitingOnOpponent || this.waitingOnSelf) {
                this.statusText = "Waiting";
            }

            // Before the roll, doubling is skipped when it is not allowed and autoRoll is set,
            // and always on the opening roll. For a computer side, a double animates the cube on a
            // worker thread and then enters pendingState, while state 9 blocks input meanwhile.
            if (!this.canDouble() && this.autoRoll || this.forcedRoll) {
                gameState = 2;
            } else if (this.computerPlays[0] && !this.waitingOnOpponent && !this.waitingOnSelf) {
                if (this.canDouble()) {
                    if (this.shouldDouble()) {
                        if (this.board.cube == 0) {
                            this.animFrom = this.pointToScreen(99, 99);
                        } else {
                            this.animFrom = this.pointToScreen(99, 98);
                        }

                        // The cube flies from the centre, or from its count-98 position, to the
                        // spot at point 95, and then the thread enters state 3.
                        this.animTo = this.pointToScreen(95, 99);
                        this.pendingState = 3;
                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(10L);
                                } catch (Exception e) {
                                }

                                BackgammonCanvas.this.animateCube();
                                BackgammonCanvas.this.setGameState(BackgammonCanvas.this.pendingState);
                            }
                        }.start();
                        gameState = 9;
                    } else {
                        gameState = 2;
                    }
                } else {
                    gameState = 2;
                }
            }
        }

        // The same choice for side 1: the cube flies from the centre, or from its count-97
        // position, to the spot at point 96, and then state 6 follows.
        if (gameState == 4) {
            this.board.setSide(1);
            this.board.dice[0] = 0;
            this.board.dice[1] = 0;
            if (!this.canDouble() && this.autoRoll || this.forcedRoll) {
                gameState = 5;
            } else if (this.computerPlays[1] && !this.waitingOnOpponent && !this.waitingOnSelf) {
                if (this.canDouble()) {
                    if (this.shouldDouble()) {
                        if (this.board.cube == 0) {
                            this.animFrom = this.pointToScreen(99, 99);
                        } else {
                            this.animFrom = this.pointToScreen(99, 97);
                        }

                        this.animTo = this.pointToScreen(96, 99);
                        this.pendingState = 6;
                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(10L);
                                } catch (Exception e) {
                                }

                                BackgammonCanvas.this.animateCube();
                                BackgammonCanvas.this.setGameState(BackgammonCanvas.this.pendingState);
                            }
                        }.start();
                        gameState = 9;
                    } else {
                        gameState = 5;
                    }
                } else {
                    gameState = 5;
                }
            }
        }

        // previousState lets a load (10) keep the dice that were read from the record.
        int previousState = this.gameState;
        this.gameState = gameState;
        switch(gameState) {
        case 1:
            this.board.setSide(0);
            this.board.dice[0] = 0;
            this.board.dice[1] = 0;
            if (this.waitingOnOpponent) {
                this.statusText = "Waiting";
                break;
            }

            if (this.waitingOnSelf) {
                this.statusText = "Waiting";
                break;
            }

            // A human side before rolling gets Double and Hint when doubling is allowed, and
            // Resign in any case.
            if (this.canDouble()) {
                this.gameHost.SetDoubleCmd();
                this.gameHost.SetHintCmd();
            }

            this.gameHost.SetResignCmd();
            break;
        case 2:
        case 5:
            if (gameState == 2) {
                this.board.setSide(0);
                // Under waitingOnSelf, side 0 gets no dice here. They are cleared unless the state
                // comes from a load.
                if (this.waitingOnSelf) {
                    this.statusText = "Waiting";
                    if (previousState != 10) {
                        this.board.dice[0] = 0;
                        this.board.dice[1] = 0;
                    }
                } else if (this.waitingOnOpponent) {
                    this.statusText = "Waiting";
                } else {
                    // A computer side with robotResigns set may resign instead of rolling.
                    if (this.computerPlays[this.board.side] && this.robotResigns && this.shouldResign()) {
                        this.resign();
                        return;
                    }

                    // Dice are rolled unless the state resumes a load whose dice are set. Each die
                    // is 1 to 6 times direction, and the opening roll rerolls equal dice.
                    if (previousState != 10 || this.board.dice[0] == 0) {
                        this.board.dice[0] = this.board.direction * (Math.abs(this.random.nextInt() % 6) + 1);
                        this.board.dice[1] = this.board.direction * (Math.abs(this.random.nextInt() % 6) + 1);
                        if (this.forcedRoll) {
                            while(this.board.dice[0] == this.board.dice[1]) {
                                this.board.dice[0] = this.board.direction * (Math.abs(this.random.nextInt() % 6) + 1);
                                this.board.dice[1] = this.board.direction * (Math.abs(this.random.nextInt() % 6) + 1);
                            }
                        }
                    }

                    if (this.soundOn) {
                        try {
                            if (this.useTones) {
                                Manager.playTone(this.toneNotes[Math.abs(this.board.dice[0]) - 1], 64, this.toneVolume);
                                Thread.sleep(64L);
                            } else {
                                this.diceSound.stop();
                                this.diceSound.start();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                this.board.setSide(1);
                if (this.computerPlays[this.board.side] && this.robotResigns && this.shouldResign()) {
                    this.resign();
                    return;
                }

                if (previousState != 10 || this.board.dice[0] == 0) {
                    this.board.dice[0] = this.board.direction * (Math.abs(this.random.nextInt() % 6) + 1);
                    this.board.dice[1] = this.board.direction * (Math.abs(this.random.nextInt() % 6) + 1);
                    if (this.forcedRoll) {
                        while(this.board.dice[0] == this.board.dice[1]) {
                            this.board.dice[0] = this.board.direction * (Math.abs(this.random.nextInt() % 6) + 1);
                            this.board.dice[1] = this.board.direction * (Math.abs(this.random.nextInt() % 6) + 1);
                        }
                    }

                    if (this.soundOn) {
                        try {
                            if (this.useTones) {
                                Manager.playTone(this.toneNotes[Math.abs(this.board.dice[0]) - 1], 64, this.toneVolume);
                                Thread.sleep(64L);
                            } else {
                                this.diceSound.stop();
                                this.diceSound.start();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // The position at the roll is kept in backupBoard for takeback, move validation and
            // saving; the turn's record of remote moves starts empty.
            this.movesUsed = 0;
            this.remoteMoveCount = 0;
            this.backupBoard.copyFrom(this.board);
            // With no legal move, a computer side waits about a second on a thread (20 steps of 50
            // ms, cut short by stopping) and then passes to the other side's pre-roll. A human
            // side sees the message and ends the turn with FIRE.
            if (this.isMoveComplete(this.board, false)) {
                this.setStatus("Can't move");
                if (this.computerPlays[this.board.side] && !this.waitingOnOpponent && !this.waitingOnSelf) {
                    if (this.board.side == 1) {
                        this.pendingState = 1;
                        this.gameState = 9;
                        new Thread() {
                            public void run() {
                                try {
                                    for(int i = 0; !BackgammonCanvas.this.stopping && i < 1000; i += 50) {
                                        Thread.sleep(50L);
                                    }
                                } catch (Exception e) {
                                }

                                BackgammonCanvas.this.setGameState(BackgammonCanvas.this.pendingState);
                            }
                        }.start();
                        return;
                    }

                    this.pendingState = 4;
                    this.gameState = 9;
                    new Thread() {
                        public void run() {
                            try {
                                for(int i = 0; !BackgammonCanvas.this.stopping && i < 1000; i += 50) {
                                    Thread.sleep(50L);
                                }
                            } catch (Exception e) {
                            }

                            BackgammonCanvas.this.setGameState(BackgammonCanvas.this.pendingState);
                        }
                    }.start();
                    return;
                }

                this.gameHost.SetResignCmd();
                break;
            }

            // A computer side moves on a thread in state 7, which blocks keys, and its result
            // arrives as state 8.
            if (this.computerPlays[this.board.side] && !this.waitingOnOpponent && !this.waitingOnSelf) {
                this.gameState = 7;
                this.setStatus("Thinking");
                this.repaint();
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                        }

                        BackgammonCanvas.this.computeBestMove();
                    }
                }.start();
                break;
            }

            if (this.board.side == 0 && (this.waitingOnOpponent || this.waitingOnSelf)) {
                break;
            }

            // A human side gets Swap for unequal dice, plus Hint and Resign, and the caret starts
            // on a default point.
            if (this.board.dice[0] != this.board.dice[1]) {
                this.gameHost.SetSwapCmd();
            }

            this.gameHost.SetHintCmd();
            this.gameHost.SetResignCmd();
            this.selectDefaultPoint();
            break;
        // Side 0 has doubled and side 1 must answer. The board is turned to side 0 if needed, and
        // the tone rises with the cube, capped at the top note.
        case 3:
            if (this.board.side == 1) {
                this.board.setSide(0);
                this.board.dice[0] = 0;
                this.board.dice[1] = 0;
            }

            if (this.soundOn && this.useTones) {
                try {
                    if (Math.abs(this.board.cube) > 4) {
                        Manager.playTone(this.toneNotes[7], 64, this.toneVolume);
                    } else {
                        Manager.playTone(this.toneNotes[Math.abs(this.board.cube) - 1], 64, this.toneVolume);
                    }

                    Thread.sleep(64L);
                } catch (Exception e) {
                }
            }

            if (this.waitingOnOpponent || this.waitingOnSelf) {
                this.gameHost.SetPassCmd();
                this.gameHost.SetHintCmd();
                this.gameHost.SetResignCmd();
            } else {
                // A computer taker either takes or passes. On a take, the cube is updated at once
                // while a thread animates it from the offer spot to count 97 and then lets side 0
                // roll. On a pass, side 0 wins the game.
                if (this.computerPlays[1]) {
                    if (this.shouldTake()) {
                        this.animFrom = this.pointToScreen(95, 99);
                        this.animTo = this.pointToScreen(99, 97);
                        this.pendingState = 2;
                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(10L);
                                } catch (Exception e) {
                                }

                                BackgammonCanvas.this.animateCube();
                                BackgammonCanvas.this.setGameState(BackgammonCanvas.this.pendingState);
                            }
                        }.start();
                        if (this.board.cube == 0) {
                            this.board.cube = -2 * this.board.direction;
                        } else {
                            this.board.cube *= -2;
                        }

                        // State 9 holds input until the thread enters pendingState.
                        this.setGameState(9);
                        return;
                    }

                    this.endGame(0, true, false);
                    return;
                }

                this.gameHost.SetPassCmd();
                this.gameHost.SetHintCmd();
                this.gameHost.SetResignCmd();
            }
            break;
        case 4:
            this.board.setSide(1);
            this.board.dice[0] = 0;
            this.board.dice[1] = 0;
            if (this.canDouble()) {
                this.gameHost.SetDoubleCmd();
                this.gameHost.SetHintCmd();
            }

            this.gameHost.SetResignCmd();
            break;
        // Mirror of state 3: side 1 has doubled and side 0 answers. A computer side 0 takes,
        // sending the cube to count 98, or passes the game to side 1.
        case 6:
            if (this.board.side == 0) {
                this.board.setSide(1);
                this.board.dice[0] = 0;
                this.board.dice[1] = 0;
            }

            if (this.soundOn && this.useTones) {
                try {
                    if (Math.abs(this.board.cube) > 4) {
                        Manager.playTone(this.toneNotes[7], 64, this.toneVolume);
                    } else {
                        Manager.playTone(this.toneNotes[Math.abs(this.board.cube) - 1], 64, this.toneVolume);
                    }

                    Thread.sleep(64L);
                } catch (Exception e) {
                }
            }

            if (this.waitingOnOpponent) {
                this.statusText = "Waiting";
            } else if (this.waitingOnSelf) {
                this.statusText = "Waiting";
            } else if (this.computerPlays[0]) {
                if (this.shouldTake()) {
                    this.animFrom = this.pointToScreen(96, 99);
                    this.animTo = this.pointToScreen(99, 98);
                    this.pendingState = 5;
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(10L);
                            } catch (Exception e) {
                            }

                            BackgammonCanvas.this.animateCube();
                            BackgammonCanvas.this.setGameState(BackgammonCanvas.this.pendingState);
                        }
                    }.start();
                    if (this.board.cube == 0) {
                        this.board.cube = -2 * this.board.direction;
                    } else {
                        this.board.cube *= -2;
                    }

                    this.setGameState(9);
                    return;
                }

                this.endGame(1, true, false);
                return;
            } else {
                this.gameHost.SetPassCmd();
                this.gameHost.SetHintCmd();
                this.gameHost.SetResignCmd();
            }
            break;
        // A move was played. For a computer side the turn ends at once. For a human side, reached
        // only after a hint, the state returns to moving with the turn finished, so Takeback can
        // undo the played move and FIRE ends the turn.
        case 8:
            if (this.computerPlays[this.board.side]) {
                this.forcedRoll = false;
                if (this.board.borneOff[this.board.side] == 15) {
                    this.endGame(this.board.side, false, false);
                } else if (this.board.side == 1) {
                    this.setGameState(1);
                } else {
                    this.setGameState(4);
                }
            } else {
                this.gameHost.SetTakebackCmd();
                this.gameHost.SetResignCmd();
                if (this.board.side == 0) {
                    this.gameState = 2;
                } else {
                    this.gameState = 5;
                }
            }
            break;
        case 11:
            this.gameHost.SetResignCmd();
            break;
        default:
            break;
        }

        this.repaint();

        try {
            Thread.sleep(10L);
        } catch (Exception e) {
        }
    }

    /**
     * Animates the movement of a checker on the board.
     *
     * @param from The starting point of the checker.
     * @param pips The number of points the checker moves.
     */
    private void animateChecker(int from, int pips) {
        // count is the mover's checkers on the start point. If the top one is drawn (at most five
        // on a point, three on a bar), it shows highlighted while a copy flies.
        int count = this.board.points[from] * this.board.direction;
        int maxShown = 5;
        if (from == 0 || from == 25) {
            maxShown = 3;
        }

        if (count < maxShown + 1) {
            this.highlightPoint = from;
            this.highlightCount = count;
            this.selectionActive = 1;
        }

        this.statusText = "";
        // Dice are signed by direction, so from - pips is the landing point for either side. A
        // result outside 1-24 is a bear-off, aimed at point 1's column at mid-height.
        int to = from - pips;
        int[] start = this.pointToScreen(from, Math.min(this.board.points[from] * this.board.direction, maxShown));
        int[] end;
        if (to >= 1 && to <= 24) {
            int stacked;
            // The landing slot is the next free one; an opposing blot counts as none, and the slot
            // is capped at 6.
            if ((stacked = this.board.points[to] * this.board.direction) < 0) {
                stacked = 0;
            }

            if (stacked > 5) {
                stacked = 5;
            }

            end = this.pointToScreen(to, stacked + 1);
        } else {
            end = this.pointToScreen(1, 99);
        }

        // Steps are about 5 pixels, or 10 with fastAnimation, every 40 ms, so a 200-pixel flight
        // takes 40 frames (20 when fast). If start and end coincide, the step is infinite and no
        // frame is drawn.
        double distance = Math.sqrt((start[0] - end[0]) * (start[0] - end[0]) + (start[1] - end[1]) * (start[1] - end[1]));
        double step;
        if (this.fastAnimation) {
            step = 10.0 / distance;
        } else {
            step = 5.0 / distance;
        }

        for (double t = step; t < 1.001F && !this.stopping; t += step) {
            // checkerX and checkerY are the sprite's top-left: one cell up and left of the path's
            // centre point, plus one pixel.
            this.checkerX = (int)(end[0] * t + (1.0 - t) * start[0] - this.cellSize + 1.0);
            this.checkerY = (int)(end[1] * t + (1.0 - t) * start[1] - this.cellSize + 1.0);
            this.repaint();

            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
        }

        this.checkerY = 0;
        this.checkerX = 0;
        if (count < maxShown + 1) {
            this.selectionActive = 0;
        }
    }

    /**
     * Animates the doubling cube moving from animFrom to animTo.
     */
    private void animateCube() {
        // Same timing as animateChecker. animX and animY are the cube centre, and setting animY to
        // 0 ends the override in paint.
        double distance = Math.sqrt((this.animFrom[0] - this.animTo[0]) * (this.animFrom[0] - this.animTo[0]) + (this.animFrom[1] - this.animTo[1]) * (this.animFrom[1] - this.animTo[1]));
        double step;
        if (this.fastAnimation) {
            step = 10.0 / distance;
        } else {
            step = 5.0 / distance;
        }

        for (double t = step; t < 1.001F && !this.stopping; t += step) {
            this.animX = (int)(this.animTo[0] * t + (1.0 - t) * this.animFrom[0]);
            this.animY = (int)(this.animTo[1] * t + (1.0 - t) * this.animFrom[1]);
            this.repaint();

            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
        }

        this.animY = 0;
        this.animX = 0;
    }

    /**
     * Save the canvas state to a data output stream.
     *
     * @param output The data output stream.
     */
    private void saveState(DataOutputStream output) {
        BackgammonBoard savedBoard;
        (savedBoard = new BackgammonBoard()).copyFrom(this.board);
        int state;
        // During a turn the position at the roll is saved, so a load replays the turn with the
        // same dice. Thinking (7) is saved as the mover's moving state, and a wait (9) as the
        // state it leads to.
        if ((state = this.gameState) == 2 || state == 5) {
            savedBoard.copyFrom(this.backupBoard);
        }

        if (state == 7) {
            savedBoard.copyFrom(this.backupBoard);
            if (this.board.side == 0) {
                state = 2;
            } else {
                state = 5;
            }
        }

        if (state == 9) {
            state = this.pendingState;
        }

        try {
            // The field order here defines the record format and must match loadState exactly: 26
            // points, borne-off counts, cube, side, dice, then match data.
            for (int i = 0; i < 26; ++i) {
                output.writeShort(savedBoard.points[i]);
            }

            output.writeShort(savedBoard.borneOff[0]);
            output.writeShort(savedBoard.borneOff[1]);
            output.writeInt(savedBoard.cube);
            output.writeInt(savedBoard.side);

            for (int i = 0; i < 2; ++i) {
                output.writeInt(savedBoard.dice[i]);
            }

            output.writeBoolean(this.forcedRoll);
            output.writeFloat(this.doubleThreshold);
            output.writeInt(state);
            output.writeShort(this.matchScore[0]);
            output.writeShort(this.matchScore[1]);
            output.writeBoolean(this.crawfordActive);
            output.writeShort(this.matchLength);
        } catch (Exception e) {
            // Write errors are reported to the host, not thrown.
            this.gameHost.reportException(e);
        }

    }

    /**
     * Load the game state from a data input stream.
     *
     * @param input The data input stream.
     * @return The loaded game state value.
     */
    private int loadState(DataInputStream input) {
        int state = 99;

        try {
            for (int i = 0; i < 26; ++i) {
                this.board.points[i] = input.readShort();
            }

            this.board.borneOff[0] = input.readShort();
            this.board.borneOff[1] = input.readShort();
            this.board.cube = input.readInt();
            this.board.setSide(input.readInt());

            for (int i = 0; i < 2; ++i) {
                this.board.dice[i] = input.readInt();
            }

            // The board's fields were written directly, so its cache is reset before any use.
            this.board.resetCache();
            this.forcedRoll = input.readBoolean();
            this.doubleThreshold = input.readFloat();
            // On a read error, the state read so far is returned, or 99 if none was read.
            state = input.readInt();
            this.matchScore[0] = input.readShort();
            this.matchScore[1] = input.readShort();
            this.crawfordActive = input.readBoolean();
            this.matchLength = input.readShort();
        } catch (Exception e) {
            this.gameHost.reportException(e);
        } finally {
            return state;
        }
    }

    /**
     * Saves the current game under the given name.
     *
     * @param name The name of the saved game.
     */
    public final void saveGame(String name) {
        // Saving is skipped while a load is in progress (state 10).
        if (this.gameState != 10) {
            RecordStore store = null;
            RecordEnumeration records = null;

            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                // A record is the name in UTF followed by saveState's fields.
                output.writeUTF(name);
                this.saveState(output);
                store = RecordStore.openRecordStore("FoxPos101", true);
                records = store.enumerateRecords(null, null, false);

                String savedName;
                int recordId;
                // Records are scanned for the same name: a match is overwritten, and reaching the
                // end adds a new record.
                do {
                    if (!records.hasNextElement()) {
                        store.addRecord(bytes.toByteArray(), 0, bytes.size());
                        output.flush();
                        output.close();
                        return;
                    }

                    // The id is taken before the record is read, so it names the record matched.
                    recordId = records.nextRecordId();
                    ByteArrayInputStream recordBytes = new ByteArrayInputStream(store.getRecord(recordId));
                    DataInputStream input;
                    savedName = (input = new DataInputStream(recordBytes)).readUTF();
                    input.close();
                } while (!name.equals(savedName));

                store.setRecord(recordId, bytes.toByteArray(), 0, bytes.size());
                output.flush();
                output.close();
            } catch (Exception e) {
                this.gameHost.reportException(e);
            } finally {
                // The enumeration and the store are released on every path.
                try {
                    if (records != null) {
                        records.destroy();
                    }

                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                    this.gameHost.reportException(e);
                }

            }

        }
    }

    /**
     * Loads the game saved under the given name, or starts a new one if none is stored.
     *
     * @param name The name of the saved game.
     */
    public final void loadGame(String name) {
        // A fresh start position and state 10 are set first. State 10 blocks saveGame and tells
        // setGameState to keep the loaded dice.
        this.board.setupStart(this.nackgammon);
        this.forcedRoll = true;
        this.doubleThreshold = 0.36F;
        this.selectionActive = 0;
        this.gameState = 10;
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            store = RecordStore.openRecordStore("FoxPos101", false);
            records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                byte[] record = records.nextRecord();
                ByteArrayInputStream recordBytes = new ByteArrayInputStream(record);
                DataInputStream input;
                String savedName = (input = new DataInputStream(recordBytes)).readUTF();

                // Scan to the record with this name.
                while (!name.equals(savedName)) {
                    if (records.hasNextElement()) {
                        byte[] nextRecord = records.nextRecord();
                        input.close();
                        ByteArrayInputStream nextBytes = new ByteArrayInputStream(nextRecord);
                        savedName = (input = new DataInputStream(nextBytes)).readUTF();
                        continue;
                    }

                    // Name not found: the user is alerted and a new game starts at the roll with a
                    // random first side. Leaving state 10 first makes it a new game, not a resumed
                    // one.
                    this.gameHost.DoAlert(name + " not found.", "Load Game");
                    input.close();

                    int newState;
                    if (Math.abs(this.random.nextInt() % 2) == 1) {
                        newState = 1;
                    } else {
                        newState = 4;
                    }

                    this.gameState = 99;
                    this.setGameState(newState);
                    return;
                }

                // Found: read the fields and enter the saved state.
                int loadedState = this.loadState(input);
                input.close();
                this.setGameState(loadedState);
            } else {
                throw new RecordStoreNotFoundException();
            }
        } catch (RecordStoreNotFoundException e) {
            // With no store yet, or no record in it, a new game is started with a random first
            // side. The store is created if need be, with this game saved under the given name; an
            // empty store is already open and is closed once, below.
            if (Math.abs(this.random.nextInt() % 2) == 1) {
                // The random choice is held in gameState so that saveState records it; gameState
                // is then reset to 99 before the real transition.
                this.gameState = 1;
            } else {
                this.gameState = 4;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);

            try {
                output.writeUTF(name);
                this.saveState(output);
                if (store == null) {
                    store = RecordStore.openRecordStore("FoxPos101", true);
                }
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
                output.flush();
                output.close();
                int newState = this.gameState;
                this.gameState = 99;
                this.setGameState(newState);
            } catch (Exception e1) {
                this.gameHost.reportException(e1);
            }
        } catch (Exception e) {
            this.gameHost.reportException(e);
        } finally {
            try {
                if (records != null) {
                    records.destroy();
                }

                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                this.gameHost.reportException(e);
            }

        }
    }

    /**
     * Deletes the saved game with the given name.
     *
     * @param name the name identifying the saved game
     */
    public final void deleteGame(String name) {
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            // Opens without creating, so a missing store raises an exception that is reported. The
            // first record with the name is deleted.
            store = RecordStore.openRecordStore("FoxPos101", false);
            records = store.enumerateRecords(null, null, false);

            String savedName;
            int recordId;
            do {
                if (!records.hasNextElement()) {
                    return;
                }

                recordId = records.nextRecordId();
                ByteArrayInputStream recordBytes = new ByteArrayInputStream(store.getRecord(recordId));
                DataInputStream input;
                savedName = (input = new DataInputStream(recordBytes)).readUTF();
                input.close();
            } while (!name.equals(savedName));

            store.deleteRecord(recordId);
        } catch (Exception e) {
            this.gameHost.reportException(e);
        } finally {
            try {
                if (records != null) {
                    records.destroy();
                }

                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                this.gameHost.reportException(e);
            }

        }
    }

    /**
     * Sets the skill level for the game and the matching evaluator noise.
     *
     * @param level The skill level to set.
     */
    public final void setSkillLevel(int level) {
        this.skillLevel = (short)level;
        // noiseRange = (9 - level) * 5: level 0 gives 45, level 5 gives 20 and level 9 gives 0.
        this.evaluator.noiseRange = (10 - (level + 1)) * 5;
    }

    /**
     * Stops any ongoing workers or threads.
     */
    public final void stopWorkers() {
        // Raises stopping, waits for the thinking (7) or waiting (9) state to end, then clears the
        // flag. The caller blocks until a worker calls setGameState, which under stopping sets 99;
        // an interrupted sleep ends the wait early.
        this.stopping = true;

        while(this.gameState == 9 || this.gameState == 7) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
                break;
            }
        }

        this.stopping = false;
    }
}
