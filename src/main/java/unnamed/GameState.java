package unnamed;

import com.quarotix.j2me.games.fourthseal.FourthSealMIDlet;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Drives the game's state machine, its screens, sound playback and shared data.
public final class GameState extends Painter implements Runnable, Listener {

    public static final byte ACTION_ATTACK = -25;

    public static final byte ACTION_DEFEND = -26;

    public static final byte ACTION_ITEM = -37;

    public static final byte CODE_D = -39;

    public static final byte ACTION_ESCAPE = -127;

    public static final byte ACTION_MAGIC = -4;

    public static final byte ACTION_CANCEL = -2;

    public static final byte ACTION_MENU = -9;

    public static final byte ACTION_CANCEL2 = -10;

    public static final byte ACTION_CONFIRM = -11;

    public static final char SEPARATOR_CHAR = 36;

    public static final char NOT_SIGN_CHAR = 172;

    private static final String BABEL_MUSIC_PATH = "/midi_babel_dimensions.mid";

    private static final String THEME_MUSIC_PATH = "/midi_el_cuartosello.mid";

    private static final String LEVEL_UP_MUSIC_PATH = "/levelup.mid";

    public static boolean paused2 = false;

    public static long elapsedTicks;

    public static final String LEFT_TAG = "a";

    public static final String PARAM_NAME_B = "b";

    public static final String CONFIG_STORE_NAME = "c";

    public static final String CUSTOM_LEVEL_PATH = "/custom.txt";

    public static final String URL_FILE = "/url.txt";

    public static final String KEY_PARAM = "?key=";

    public static boolean paused3 = false;

    public static int levelNumber = 1;

    public static byte state = 0;

    public static byte lastMode = 0;

    public static final short[] BASE_STAT_VALUES = { 21, 44, 124, 14
    };

    public static byte[][] gridSnapshot = (byte[][]) null;

    public static int totalCount = 0;

    public static int currentIndex = 0;

    public static short[] valueList = null;

    public static short[][] valueTable = (short[][]) null;

    public static byte[] flagBytes = null;

    public static byte[] stateBytes = null;

    public static short[] preloadStringIds = null;

    public static short[][] rowTable = (short[][]) null;

    public static short[][] columnTable = (short[][]) null;

    public static byte selectedRow = 0;

    public static byte selectedColumn = 0;

    public static short[][] layoutTable = (short[][]) null;

    public static short[][][] statTables = (short[][][]) null;

    public static short[] parameterList = null;

    public static short[][] parameterTable = (short[][]) null;

    public static SceneBase scene = null;

    public static TileGrid tileGrid = null;

    public static byte[][] mapBytes = (byte[][]) null;

    public static ActorState playerActor = null;

    public static TileMap2 sharedTileMap = null;

    public static ProgressBar sharedBar = null;

    public static short[][][] frameTables = (short[][][]) null;

    public static byte[] tileFlags = null;

    public static short[][] spawnPoints = (short[][]) null;

    public static short[] startPosition = new short[2];

    public static short[] endPosition = new short[2];

    public static short selectedId = -1;

    public static boolean[] enabledFlags = null;

    public static byte[] buffer = null;

    public static byte difficulty = 0;

    public static byte[] equipSlots = new byte[3];

    public static byte activeSlot = -1;

    public static int elapsedMs2;

    public static ActorState[] activeUnits = null;

    public static ActorState targetUnit = null;

    public static byte heroIndex = -1;

    public static byte activeCount2 = 0;

    public static short[][] itemLayer = (short[][]) null;

    public static short[][] altSequences = (short[][]) null;

    public static boolean[] blocked = null;

    public static boolean[] altSequenceActive = null;

    public static byte menuCursor = -1;

    public static short combo = 0;

    public static short attackType = -3;

    public static short lastAttackType = -3;

    public static boolean lastAlt = false;

    public static boolean deathPending = false;

    public static boolean paused = false;

    public static Segment dialog = null;

    public static byte attackType2 = 0;

    public static boolean attackIsMelee;

    public static Random random = new Random();

    public static int cameraOffset = 0;

    public static int coins;

    public static short[] cooldowns = new short[2];

    public static short[][] enemyPositions = (short[][]) null;

    public static short[][] labelIds = (short[][]) null;

    public static short[][] damageTable = new short[2][3];

    public static GameState instance = null;

    public byte screenState = -1;

    public byte lastState = -1;

    public SaveStore strings = null;

    public Thread gameThread = null;

    public boolean finished = false;

    public boolean stopRequested = false;

    public boolean activeFlag = false;

    public static long enterTime = 0L;

    public static long elapsedMs;

    public static long introStart = 0L;

    public static long menuTimeMs = 0L;

    public static long fadeTimeMs = 0L;

    public static long hintTimeMs = 0L;

    public static long blinkTimeMs = 0L;

    public static long lastMoveTime = 0L;

    public static long actionTimeMs = 0L;

    public static long healTick = 0L;

    public static long lastSaveMs = 0L;

    public static long elapsedTime = 0L;

    public static long idleTimeMs = 0L;

    public static long dialogTimeMs = 0L;

    public static long lastComboTime = 0L;

    public static boolean attackAnimating = false;

    public static int[] attackOrigin = new int[2];

    public boolean blinkOn = true;

    public static int scrollX = 0;

    public static int scrollY = 0;

    public static int viewWidth = 0;

    public static int viewHeight = 0;

    public byte introPhase = 0;

    public byte menuRow = 0;

    public Sprite splashImage = null;

    public Sprite logoImage = null;

    public Sprite menuImageTop = null;

    public Sprite menuImageBottom = null;

    public Sprite titleImage = null;

    public TileMap2 animPanel = null;

    public TileMap2 arrowSprite = null;

    public TileMap2 bannerSprite = null;

    public static TextLayer textRenderer = null;

    public static TextLayer hud = null;

    public static TextLayer largeTextRenderer = null;

    public static Font smallFont = null;

    public static Font font = null;

    public static Font bodyFont = null;

    public static short[][] settings = (short[][]) null;

    public boolean[][] cellFlags = (boolean[][]) null;

    public TileMap2 buttonPanel = null;

    public TileMap2 bannerPanel = null;

    public TileMap2 buttonPanel2 = null;

    public ProgressBar battleMenu = null;

    public String hintText = null;

    public String infoText = null;

    public short[] cursor = null;

    public Sprite backdrop = null;

    public short firstVisibleCol = 0;

    public static StringBuffer textBuffer = null;

    public static StringBuffer lineBuffer = null;

    public Display2 renderer2 = null;

    public FourthSealMIDlet midlet = null;

    public int activeSlot2 = 0;

    public Sprite backgroundImage = null;

    public int hudX = 0;

    public int hudY = 0;

    public int hudWidth = 0;

    public int hudHeight = 0;

    public int hudX2 = 0;

    public int hudY2 = 0;

    public int baseY = 0;

    public int bounce = 0;

    public int msgAnchorX = 0;

    public short waitTicks = 0;

    public static short fadeLevel = 0;

    public static short counter2 = 0;

    public static short currentTrack = -1;

    public static boolean soundPlaying;

    public static short[] commandBuf = new short[1];

    public static short volume;

    public static boolean blinkOn2;

    public static int sessionIndex;

    public static long startTime = System.currentTimeMillis();

    public static final short[] TRACK_CODES = { 292, 293, 294, 295, 296, 297, 298, 299, 300, 289, 290, 291
    };

    public static short[] slotKinds = null;

    public static short[] targetKinds = null;

    public static short[] boxKinds = null;

    public static short[] exitTable = null;

    public static short[] gridCells = new short[9];

    public static short[] ranks = null;

    public static short[] colCounts = null;

    public static short[] flagTable = null;

    public static short[][] activeEffects = (short[][]) null;

    public static int effectCount = 0;

    public static short effectSlot = -1;

    public boolean exiting = false;

    public static boolean autoAdvance = false;

    public static boolean levelUpPending = false;

    public boolean busyFlag = false;

    private static boolean initDone = false;

    public static short[][] bufferTableA = (short[][]) null;

    public static short[][] bufferTableB = (short[][]) null;

    private long lastPaintMs;

    private long lastFrameTime;

    private boolean dirtyFlag;

    private long lastBlinkA;

    private boolean blinkOn3 = true;

    private long idleStart;

    private long lastBlinkB;

    private boolean blinkState;

    private long blinkStart;

    private long bounceStart;

    private static boolean resumePending = false;

    private static boolean suspendPending = false;

    public static short currentPage = 0;

    public static boolean helpVisible;

    public static boolean needRedraw = false;

    public static long helpTimeMs = 0L;

    public static boolean canScrollUp = false;

    public static boolean canScrollDown = false;

    public static short textTop = 0;

    public static short textScroll = 0;

    public static short cursorPosition = 0;

    public static short lineHeight = 0;

    public static short lineCount = 0;

    public static boolean menuOpen;

    private static Node sharedNode = new Node();

    private static ActorState[] actorPool = null;

    private static byte actorPoolSize = 0;

    private static byte actorPoolUsed = 0;

    private static Element[] elementPool = null;

    private static byte elementPoolSize = 0;

    private static byte elementPoolUsed = 0;

    private static Segment[] segmentPool = null;

    private static byte segmentPoolSize = 0;

    private static byte segmentPoolUsed = 0;

    private static Node primaryNode = null;

    private static Node secondaryNode = null;

    private static boolean inBattle = false;

    private static boolean loadingDone = false;

    private static boolean firstRun = true;

    private static long loadStartMs = 0L;

    private static short[][] pathQueue = (short[][]) null;

    private static byte pathQueueSize = 0;

    private static short[][] moveQueue = (short[][]) null;

    private static byte moveQueueSize = 0;

    private static short[] scratchValues = null;

    private static Node tempNode = null;

    public static long[] timers = null;

    public static short targetValue;

    public static short maxValue = 0;

    public static short minValue = 0;

    public static boolean soundOn = true;

    public static boolean vibrationOn = false;

    public static int cachedTop = 0;

    public static int cachedLeft = 0;

    public static int cachedDims = 0;

    public static int cachedBase = 0;

    public static int cachedValue;

    public static Player mediaPlayer = null;

    public static boolean musicAvailable = true;

    public static boolean levelCleared = false;

    private static long lastSoundMs;

    public static byte[] soundData = null;

    public static String[] soundPaths = null;

    public static Player[] players = null;

    public static short currentPlayer = -1;

    public static short pendingTrack = 0;

    private static short[][] soundTable = (short[][]) null;

    public static byte soundState = -1;

    /**
     * The instance is created lazily on first use, and later calls return the same object.
     */
    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    private void init() {
        finished = true;
    }

    public final boolean isReady() {
        return stopRequested;
    }

    /**
     * This plays one MIDI resource once, through a player separate from the preloaded track
     * players. Any exception turns music off for the rest of the session through musicAvailable,
     * and both play methods check that flag.
     */
    private static final void playMidi(String path) {
        // only when sound is switched on in the settings
        if (musicAvailable && settings[0][1] == 183) {
            try {
                // The previous one-off player is released before a new one is created, so at most
                // one exists at a time.
                if (mediaPlayer != null) {
                    mediaPlayer.deallocate();
                    mediaPlayer.close();
                }
                // State 400 is Player.STARTED. The preloaded track is stopped so it does not play
                // over the new MIDI.
                if (players != null && currentPlayer > 0 && players[currentPlayer].getState() == 400) {
                    players[currentPlayer].stop();
                }
                // The path is resolved as a resource relative to this class. Calling this before
                // instance exists throws, and that exception is caught here.
                mediaPlayer = Manager.createPlayer(instance.getClass().getResourceAsStream(path), "audio/midi");
                mediaPlayer.prefetch();
                mediaPlayer.realize();
                // A loop count of 1 plays the file once.
                mediaPlayer.setLoopCount(1);
                mediaPlayer.start();
            } catch (Exception ex) {
                musicAvailable = false;
            }
        }
    }

    private static void playTrack(short trackIndex) {
        if (musicAvailable && settings[0][1] == 183) {
            // This is read outside the try, so a null players array or an out-of-range index
            // throws to the caller and does not clear musicAvailable.
            Player player = players[trackIndex];
            try {
                // A one-off MIDI player is closed before a preloaded track starts, and
                // levelCleared is reset with it.
                if (mediaPlayer != null) {
                    mediaPlayer.deallocate();
                    mediaPlayer.close();
                    
                    levelCleared = false;
                    mediaPlayer = null;
                }
                if (trackIndex != currentPlayer) {
                    // State 300 is Player.PREFETCHED. Only in that case is the old track released
                    // and the new one prefetched. -1 in currentPlayer means no track has been
                    // chosen yet.
                    if ((currentPlayer > -1) && (players[currentPlayer].getState() == 300)) {
                        players[currentPlayer].deallocate();

                        player.prefetch();
                    }
                    currentPlayer = trackIndex;
                }
                // The new track becomes current before it is started, so a failed start still
                // leaves currentPlayer pointing at it.
                player.start();
            } catch (Exception ex) {
                musicAvailable = false;
            }
        }
    }

    /**
     * strings, preloadStringIds and textBuffer must be set before this runs. Each loaded panel is
     * activated before use.
     */
    private void initPanels() {
        buttonPanel = (TileMap2) strings.loadObject((short) 301, false);
        buttonPanel.configure(null, 0, (short) 0, true, true, false, null);
        buttonPanel.activate();
        arrowSprite = (TileMap2) strings.loadObject((short) 303, false);
        arrowSprite.setListener((Listener) null);
        arrowSprite.activate();
        // The text read for each preloaded id is not used here, and textBuffer is overwritten each
        // time.
        for (int i = 0; i < preloadStringIds.length; i++) {
            strings.readString(preloadStringIds[i], true, textBuffer);
        }
        // Fields 0 and 1 of cursor start at 0, and field 2 starts at 1.
        cursor = new short[3];
        cursor[2] = 1;
        backdrop = (Sprite) strings.loadObject((short) 256, false);
        backdrop.setListener((Listener) null);
        backdrop.activate();
    }

    /**
     * This copies the player's stats for the level index held in pathData[12] from statTables[0].
     * Each row used must be longer than that index.
     */
    private static void updateStats(boolean withExtras) {
        short index = playerActor.pathData[12];
        short[][] table = statTables[0];
        playerActor.pathData[16] = table[8][index];
        playerActor.pathData[0] = table[5][index];
        playerActor.pathData[6] = table[1][index];
        playerActor.pathData[1] = table[4][index];
        playerActor.pathData[7] = table[7][index];
        // Only when withExtras is true is pathData[13] overwritten. Otherwise it keeps its
        // previous value.
        if (withExtras) {
            playerActor.pathData[13] = table[0][index];
            playerActor.pathData[16] = table[8][index];
        }
        playerActor.pathData[17] = table[3][index];
        playerActor.pathData[18] = table[14][index];
        playerActor.pathData[15] = table[11][index];
    }

    /** Draws the current screen. */
    public final void paint(Object surface) {
        Graphics graphics = (Graphics) surface;
        try {
            // The early returns inside the try skip the lastPaintMs update at the end. An
            // exception caught below still reaches it.
            if (exiting) {
                return;
            }
            // This path draws the playfield once and clears the flag. It returns before the clip
            // is read, so scrollX, scrollY, viewWidth and viewHeight keep their values from the
            // previous paint.
            if (inBattle) {
                drawPlayfield(graphics, true);
                inBattle = false;
                return;
            }
            // These are refreshed from the clip on every normal paint, so centerX and centerY are
            // relative to the clip, not the whole screen.
            scrollX = graphics.getClipX();
            scrollY = graphics.getClipY();
            viewWidth = graphics.getClipWidth();
            viewHeight = graphics.getClipHeight();
            int centerX = scrollX + (viewWidth >> 1);
            int centerY = scrollY + (viewHeight >> 1);
            int statusOffset = 0;
            // Control flow runs through three labels. "break overlay" jumps to the status section
            // below the switch, "break textStage" jumps to the single text render with the text*
            // variables already set, and "break done" skips both. A plain "break" leaves the
            // switch and renders textBuffer with the default layout set just below it.
            done:
            {
                overlay:
                {
                    TextLayer textLayer;
                    Graphics textGraphics;
                    StringBuffer textBuf;
                    int textX;
                    int textY;
                    int textWidth;
                    int textStart;
                    int textEnd;
                    textStage:
                    {
                        switchBlock:
                        switch (screenState) {
                            case 0:
                            case 1:
                            case 40:
                                break overlay;
                            case 2:
                                // The splash, logo, menu and title screens redraw only while
                                // dirtyFlag is set. Otherwise the previous frame is left as it is.
                                if (dirtyFlag) {
                                    int x = centerX - logoImage.getTileWidth() / 2;
                                    int y = centerY - logoImage.getTileHeight() / 2;
                                    // setColor uses only the low 24 bits, so -1 fills with white
                                    // and 0 with black.
                                    graphics.setColor(-1);
                                    graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                    logoImage.draw(graphics, x, y, (byte) 0);
                                }
                                break done;
                            case 3:
                                if (dirtyFlag) {
                                    int panelsHeight = menuImageTop.getTileHeight() + menuImageBottom.getTileHeight();
                                    int spare;
                                    // The free height is split into quarters. One quarter sits
                                    // between the title text and the top image, and another
                                    // between the two images. For example, viewHeight 320 and
                                    // images totalling 200 give gap 30 and halfInner 130, so the
                                    // title line sits 130 above centerY.
                                    int gap = (spare = viewHeight - panelsHeight) / 4;
                                    int innerHeight;
                                    int halfInner = (innerHeight = panelsHeight + 2 * gap) / 2;
                                    graphics.setColor(-1);
                                    graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                    int lineY = centerY - halfInner;
                                    graphics.setColor(0);
                                    strings.readString((short) 189, true, textBuffer);
                                    // Anchor 65 is Graphics.BASELINE | HCENTER, so the string's
                                    // baseline is at lineY, centred on centerX.
                                    graphics.drawString(textBuffer.toString(), centerX, lineY, 65);
                                    int x1 = scrollX + viewWidth / 2 - menuImageTop.getTileWidth() / 2;
                                    int y1 = lineY + gap;
                                    menuImageTop.draw(graphics, x1, y1, (byte) 0);
                                    int x2 = scrollX + viewWidth / 2 - menuImageBottom.getTileWidth() / 2;
                                    int y2 = y1 + (gap + menuImageTop.getTileHeight());
                                    menuImageBottom.draw(graphics, x2, y2, (byte) 0);
                                }
                                break done;
                            case 4:
                                if (dirtyFlag) {
                                    graphics.setColor(0);
                                    graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                    int x = centerX - titleImage.getTileWidth() / 2;
                                    int y = centerY - titleImage.getTileHeight() / 2 - textRenderer.lineSpacing / 2;
                                    titleImage.draw(graphics, x, y, (byte) 0);
                                    // The blinking prompt is placed under the title image and
                                    // spans the whole view width from the clip's left edge. It
                                    // goes through the shared text render by breaking to
                                    // textStage.
                                    if (blinkOn) {
                                        int startX = scrollX;
                                        int textRow = y + titleImage.getTileHeight();
                                        strings.readString((short) 190, true, textBuffer);
                                        int length = textBuffer.length();
                                        textLayer = textRenderer;
                                        textGraphics = graphics;
                                        textBuf = textBuffer;
                                        textX = startX;
                                        textY = textRow;
                                        textWidth = viewWidth;
                                        textStart = 0;
                                        textEnd = length;
                                        break textStage;
                                    }
                                }
                                break done;
                            case 5:
                            case 6:
                            case 8:
                            case 34:
                                drawTitle(graphics);
                                break done;
                            case 7:
                                // Coming from screen 5, this screen keeps drawing the title.
                                // Otherwise it draws the choices on black.
                                if (lastState == 5) {
                                    drawTitle(graphics);
                                    break done;
                                }
                                graphics.setColor(0);
                                graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                drawChoices(graphics, 0, viewHeight);
                                break done;
                            case 9:
                                drawGrid(graphics);
                                break done;
                            case 10:
                                paintCardInfo(graphics);
                                break done;
                            case 11:
                                paintOverview(graphics, false);
                                break done;
                            case 12:
                            case 43:
                                scene.render(graphics);
                                drawPlayfield(graphics, false);
                                break done;
                            case 13:
                                statusOffset = viewHeight / 3;
                                break overlay;
                            case 14:
                                drawMenu(graphics);
                                break done;
                            case 15:
                            case 25:
                                // This is the time left as maxValue minus the milliseconds since
                                // playerActor.startTime. It is cast to short, so values outside
                                // the short range wrap around.
                                waitTicks = (short) (int) (maxValue - (System.currentTimeMillis() - playerActor.startTime));
                                scene.render(graphics);
                                drawPlayfield(graphics, true);
                                break done;
                            case 16:
                            case 28:
                                // Nothing is drawn once waitTicks reaches pathData[2]. When
                                // pathData[8] is 1, the battle menu is not updated.
                                if (waitTicks < playerActor.pathData[2]) {
                                    scene.render(graphics);
                                    drawPlayfield(graphics, true);
                                    if (playerActor.pathData[8] == 1) {
                                        break done;
                                    }
                                    battleMenu.onKeyDown(100);
                                    // battleMenu is configured for every attackType, but it is
                                    // painted only in the default branch. There it is placed at
                                    // msgAnchorX so its bottom edge rests on baseY.
                                    battleMenu.setValue((short) (combo * attackType + 1));
                                    battleMenu.row = 1;
                                    switch (attackType) {
                                        case -4:
                                        case -2:
                                            battleMenu.row = 0;
                                            battleMenu.setLevel(100);
                                            break;
                                        case -3:
                                            battleMenu.setLevel(0);
                                            break;
                                        case -1:
                                            break;
                                        default:
                                            battleMenu.setLevel(100);
                                            battleMenu.paint(graphics, msgAnchorX, baseY - battleMenu.height);
                                            break;
                                    }
                                }
                                break done;
                            case 17: {
                                scene.render(graphics);
                                ActorState actor;
                                // The position is converted from map coordinates to screen
                                // coordinates by subtracting the grid origin. The value in
                                // cellSlots for the actor's tile is also subtracted from y.
                                int x = (actor = activeUnits[heroIndex]).frameIndex[0] - tileGrid.originOffset[0];
                                int y = actor.frameIndex[1] - (short) actor.actorMap.cellSlots[actor.tileX][actor.tileY] - tileGrid.originOffset[1];
                                // The highlight toggles every 250 ms, and the blink time is kept
                                // in static fields shared with other screens.
                                if (System.currentTimeMillis() - blinkTimeMs > 250L) {
                                    blinkTimeMs = System.currentTimeMillis();
                                    blinkOn2 = !blinkOn2;
                                }
                                if (blinkOn2) {
                                    animPanel.paint(graphics, 0, 0, 1, x, y);
                                }
                                drawPlayfield(graphics, true);
                                break done;
                            }
                            case 18:
                                scene.render(graphics);
                                drawPlayfield(graphics, true);
                                break done;
                            case 19:
                                scene.render(graphics);
                                drawPlayfield(graphics, true);
                                drawChoices(graphics, scrollY, viewHeight);
                                break done;
                            case 20:
                                scene.render(graphics);
                                drawPlayfield(graphics, false);
                                drawChoices(graphics, scrollY, viewHeight);
                                break done;
                            case 22:
                                drawScreen(graphics);
                                break done;
                            case 23: {
                                scene.render(graphics);
                                strings.readString((short) 133, false, textBuffer);
                                graphics.setFont(font);
                                graphics.setColor(-16733492);
                                graphics.drawString(textBuffer.toString(), viewWidth >> 1, viewHeight >> 1, 65);
                                drawPlayfield(graphics, false);
                                break done;
                            }
                            case 24:
                            case 33:
                                graphics.setColor(0);
                                graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                drawChoices(graphics, 0, viewHeight);
                                break done;
                            case 26:
                                paintOverview(graphics, true);
                                break done;
                            case 29: {
                                // The height left after two line spacings is split into five. For
                                // example, viewHeight 320 and lineSpacing 20 give rowHeight 56, so
                                // the three rows start at y 56, 112 and 168.
                                int rowHeight = (viewHeight - (textRenderer.lineSpacing << 1)) / 5;
                                byte leftX = textRenderer.margin;
                                int rowY = rowHeight;
                                graphics.setColor(0);
                                graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                for (int row = 0; row < 3; row++) {
                                    int cellX = leftX;
                                    // Each page shows three rows, so bufferTableA needs at least
                                    // currentPage*3+3 entries. An entry of -1 in column 0 or 1
                                    // skips the icon or the text.
                                    int index = currentPage * 3 + row;
                                    short cellId;
                                    if ((cellId = bufferTableA[index][0]) > -1) {
                                        bannerSprite.paint(graphics, 0, 0, cellId, cellX, rowY);
                                        // The text starts 1.5 frame widths after the icon. For
                                        // example, frameWidth 16 gives 32 - 8 = 24 pixels.
                                        cellX += (bannerSprite.frameWidth << 1) - (bannerSprite.frameWidth >> 1);
                                    }
                                    if (bufferTableA[index][1] > -1) {
                                        textBuffer.setLength(0);
                                        strings.readString(bufferTableA[index][1], false, lineBuffer);
                                        textBuffer.append((Object) lineBuffer);
                                        textBuffer.append(": ");
                                        strings.readString(bufferTableA[index][1], false, lineBuffer);
                                        textBuffer.append((Object) lineBuffer);
                                        textRenderer.render(graphics, textBuffer, cellX, rowY, viewWidth - textRenderer.margin - cellX, 0, lineBuffer.length(), false, 0);
                                    }
                                    rowY += rowHeight;
                                }
                                needRedraw = true;
                                break done;
                            }
                            case 30:
                            case 31:
                            case 35: {
                                graphics.setColor(0);
                                graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                int baseY = textTop;
                                for (int index = 0; index < lineCount; index++) {
                                    // The offset at cursorPosition+index+1 must exist, so the last
                                    // stored offset only closes the line before it. baseY advances
                                    // only for lines whose pair of offsets exists.
                                    if (cursorPosition + index + 1 < lineBuffer.length()) {
                                        // consecutive characters hold the start offsets of the lines
                                        char first = lineBuffer.charAt(cursorPosition + index);
                                        char second;
                                        int span;
                                        // The span excludes both offsets. For example, offsets 0
                                        // and 12 give span 11, and characters 1 to 11 are drawn.
                                        // Equal or adjacent offsets give an empty line that is
                                        // skipped but still takes a row.
                                        if ((span = (second = lineBuffer.charAt((cursorPosition + index + 1))) - first - 1) > 0) {
                                            TextLayer layer;
                                            Graphics g2;
                                            StringBuffer text;
                                            int textXPos;
                                            int textYPos;
                                            int maxWidth;
                                            // Screen 31 indents by half a margin and limits the
                                            // width to one margin per character. The other screens
                                            // use the full view width from x 0.
                                            if (screenState == 31) {
                                                layer = textRenderer;
                                                g2 = graphics;
                                                text = textBuffer;
                                                textXPos = textRenderer.margin >> 1;
                                                textYPos = baseY;
                                                maxWidth = span * textRenderer.margin;
                                            } else {
                                                layer = textRenderer;
                                                g2 = graphics;
                                                text = textBuffer;
                                                textXPos = 0;
                                                textYPos = baseY;
                                                maxWidth = viewWidth;
                                            }
                                            layer.render(g2, text, textXPos, textYPos, maxWidth, first + 1, span, false, 0);
                                        }
                                        baseY += lineHeight;
                                    }
                                }
                                break done;
                            }
                            case 36:
                            case 37:
                                scene.render(graphics);
                                drawPlayfield(graphics, false);
                                graphics.fillRect(cachedBase, cachedBase, cachedDims, cachedTop);
                                break done;
                            case 38:
                                graphics.setColor(0);
                                graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                break;
                            case 41: {
                                graphics.setColor(0);
                                graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                switch (levelNumber) {
                                    case 3: {
                                        strings.readString((short) 246, false, textBuffer);
                                    }
                                    case -3: {
                                        strings.readString((short) 244, false, textBuffer);
                                        break;
                                    }
                                    case 1: {
                                        strings.readString((short) 117, false, textBuffer);
                                        break switchBlock;
                                    }
                                    case 2: {
                                        strings.readString((short) 247, false, textBuffer);
                                        break switchBlock;
                                    }
                                    default:
                                }
                                textBuffer.setLength(0);
                                strings.readString((short) 245, false, textBuffer);
                                break;
                            }
                            case 44:
                                if (dirtyFlag) {
                                    int x = centerX - splashImage.getTileWidth() / 2;
                                    int y = centerY - splashImage.getTileHeight() / 2;
                                    graphics.setColor(-1);
                                    graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                    splashImage.draw(graphics, x, y, (byte) 0);
                                }
                                break done;
                            default:
                                break done;
                        }
                        // This is the default text layout for cases that leave the switch with a
                        // plain break. The text sits one margin in from each side and one line
                        // spacing down.
                        textLayer = textRenderer;
                        textGraphics = graphics;
                        textBuf = textBuffer;
                        textX = textRenderer.margin;
                        textY = textRenderer.lineSpacing;
                        textWidth = viewWidth - (textRenderer.margin << 1);
                        textStart = 0;
                        textEnd = textBuffer.length();
                    }
                    // This is the only place the text stage draws. It uses either the default
                    // layout above or the values set by "break textStage" in case 4.
                    textLayer.render(textGraphics, textBuf, textX, textY, textWidth, textStart, textEnd, false, 0);
                    break done;
                }
                // Screen 13 sets statusOffset to a third of the view height, so its text is drawn
                // that much above centre. Every other screen that reaches this section draws at
                // centre.
                int statusY = centerY - statusOffset;
                Graphics target;
                int color;
                // Screens 13 and 40 clear to black, while screens 0 and 1 clear to white.
                if (screenState == 13 || screenState == 40) {
                    target = graphics;
                    color = 0;
                } else {
                    target = graphics;
                    color = -1;
                }
                target.setColor(color);
                graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                graphics.setColor(-2518528);
                graphics.setFont(font);
                switch (screenState) {
                    case 0:
                    case 1: {
                        String text = this.hintText;
                        int width = viewWidth;
                        font.getHeight();
                        drawWrappedText(graphics, text, 0, statusY, width, font, -2518528, true);
                        break;
                    }
                    case 13: {
                        textBuffer.setLength(0);
                        textBuffer.append(this.hintText);
                        textRenderer.render(graphics, textBuffer, 0, statusY, viewWidth, 0, textBuffer.length(), false, 0);
                        break;
                    }
                    case 40:
                        graphics.drawString(infoText, centerX, statusY, 65);
                        break;
                    default:
                }
                // Every screen here except 0 draws battleMenu centred horizontally, one and a half
                // font heights below the status text.
                if (screenState != 0) {
                    int iconY = statusY + 3 * (font.getHeight() >> 1);
                    int iconX = centerX - (battleMenu.width >> 1);
                    battleMenu.paint(graphics, iconX, iconY);
                }
                if (screenState == 13) {
                    drawStatusLine(graphics, viewHeight / 3);
                }
            }
            graphics.setColor(-2518528);
            graphics.setFont(font);
            // After every normal paint, the colour and font are left at the status-text values and
            // a garbage collection is requested.
            System.gc();
        } catch (Exception exception) {
        }
        lastPaintMs = System.currentTimeMillis();
    }

}
