package unnamed;

import com.quarotix.j2me.games.fourthseal.FourthSealMIDlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Drives the game's state machine, its screens, sound playback and shared data.
public final class GameState extends Painter implements Runnable, Listener {

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------
    public static final byte OCCUPIED_TILE_25 = -25;

    public static final byte OCCUPIED_TILE_26 = -26;

    public static final byte OCCUPIED_TILE_37 = -37;

    public static final byte OCCUPIED_TILE_39 = -39;

    public static final byte OCCUPIED_CELL = -127;

    public static final byte OCCUPIED_TILE_4 = -4;

    public static final byte OCCUPIED_EXIT = -2;

    public static final byte OCCUPIED_TILE_9 = -9;

    public static final byte OCCUPIED_TILE_10 = -10;

    public static final byte OCCUPIED_TILE_11 = -11;

    /** Character separating encoded value fields */
	public static final char SEPARATOR_CHAR = '$';

    public static final char NOT_SIGN_CHAR = 172;

    private static final String BABEL_MUSIC_PATH = "/midi_babel_dimensions.mid";

    private static final String THEME_MUSIC_PATH = "/midi_el_cuartosello.mid";

    private static final String LEVEL_UP_MUSIC_PATH = "/levelup.mid";

	// Global pause flag checked inside the main game-loop thread.
    public static boolean appPaused = false;

    public static long elapsedTicks;

    public static final String SAVE_STORE_NAME = "a";

    public static final String RESOURCE_STORE_NAME = "b";

    public static final String FIRST_RUN_STORE_NAME = "c";

    public static final String CUSTOM_LEVEL_PATH = "/custom.txt";

    public static final String URL_FILE = "/url.txt";

    public static final String KEY_PARAM = "?key=";

    public static boolean textFormOpen = false;

    public static int levelNumber = 1;

    // ==================== GAME STATE ====================
    /** Current game state code */
    public static byte state = 0;

    public static byte previousState = 0;

    /** Message ids shown for each hit outcome */
	public static final short[] OUTCOME_TEXT_IDS =
	{
		21, 44, 124, 14
	};

    /** Ring buffer of queued two-byte events. */
    public static byte[][] eventQueue = null;

    /** Write index into the event queue. */
    public static int queueHead = 0;

    /** Read index into the event queue. */
    public static int queueTail = 0;

  public static short[] gameRules = null;
  // The level size at the head of gamerules.bin.
  public static short levelWidth, levelHeight;

    /**
     * Indexed [column][row]. A value of -1 marks an empty cell.
     */
    public static short[][] boardTiles = null;

    /**
     * Per column, the only row open while skillPointPending is set.
     */
    public static byte[] columnProgress = null;

  public static byte[] initialColumnProgress = null;

    /**
     * Per column, the string id of its label.
     */
    public static short[] columnLabelIds = null;

	public static short[][] conditionTable = null;

    /** Condition entries [column, row, value], see getConditionValue(). */
    public static short[][] learnedSkills = null;

    /** Number of used entries in learnedSkills. */
    public static byte learnedCount = 0;

    public static byte initialLearnedCount = 0;

    // ==================== GAME VARS ====================
    /** Item attribute table [item][attributes] */
    public static short[][] itemTable = null;

    public static short[][][] statTables = null;

  public static short[] mapIndex = null;

  public static short[][] enemyTable = null;

	// ---- Core engine objects ----
	public static SceneBase scene = null;

    public static TileGrid level = null;

  public static byte[][] cellFlagCopy = null;

    /** Player (Hero) */
    public static ActorState player = null;

  public static AnimatedSprite heroSprite = null;

    public static ProgressBar unitHealthBar = null;

  public static short[][][] targetCells = null;

  public static byte[] targetCellCounts = null;

  public static short[][] exitCells = null;

	// Target position that panCell steps toward in state 43.
	public static short[] panTargetCell = new short[2];

	public static short[] panCell = new short[2];

	// Index into timestamps used by state 43.
	public static short panTimerSlot = -1;

    public static boolean[] heldKeys = null;

    /**
     * Item indexes into itemTable, of which the first bagCount entries are used.
     */
    public static byte[] bag = null;

    public static byte bagCount = 0;

    /**
     * -1 marks an empty slot.
     */
    /** Equipped item indices */
    public static byte[] equipSlots = new byte[3];

    public static byte bagCursor = -1;

    public static int scaledFrameTime;

    /** Units collected as targets of the current action */
    public static ActorState[] activeUnits = null;

    /** Last attacked enemy */
    public static ActorState targetUnit = null;

    public static byte targetIndex = -1;

    /** Number of used entries in activeUnits. */
    /** Amount of collected units */
    public static byte activeUnitCount = 0;

    public static short[][] comboSequences = null;

    public static short[][] altSequences = null;

    public static boolean[] sequenceActive = null;

    public static boolean[] altSequenceActive = null;

    public static byte comboKeyIndex = -1;

    public static short comboStepPercent = 0;

    public static short attackType = -3;

    public static short lastAttackType = -3;

    public static boolean lastAlt = false;

    public static boolean counterPending = false;

    /** Whether the attack type may expand into a list of skills */
    public static       boolean altMatched = false;

    public static Segment usedProp = null;

    public static byte propLockLevel = 0;

    public static boolean propHoldsItems;

    public static Random random = new Random();

    public static int walkAnimThreshold = 0;

    public static int coins;

        /**
         * Slot 0 indexes OUTCOME_TEXT_IDS after an attack; slot 1 is the damage amount.
         */
    /** Outcome of the last roll: [kind, amount] */
    public static short[] lastOutcome = new short[2];

    public static short[][] statLabelIds = null;

    /**
     * stats indexes for each list cell. Must fit statValues' 2 by 3 shape.
     */
    public static short[][] statFields = null;

    public static short[][] statValues = new short[2][3];

    public static GameState instance = null;

    public byte screenState = -1;

    public byte lastState = -1;

    public SaveStore strings = null;

    public Thread gameThread = null;

    public boolean finished = false;

    public boolean ready = false;

    public boolean menuReady = false;

    public static long enterTime = 0L;

    public static long elapsedMs;

    public static long introStart = 0L;

    public static long turnStartMs = 0L;

    public static long lastHealTickMs = 0L;

    public static long approachStartMs = 0L;

    public static long blinkTimeMs = 0L;

    public static long lastBattleTickMs = 0L;

    public static long lastHealthRegenMs = 0L;

    public static long lastEnergyRegenMs = 0L;

    public static long pauseStartMs = 0L;

    public static long pausedMs = 0L;

    public static long shakeStartMs = 0L;

    public static long lastShakeMs = 0L;

    public static long lastComboTime = 0L;

    public static boolean shaking = false;

    public static int[] shakeOrigin = new int[2];

    public boolean promptVisible = true;

    // =====================================================================
    // Rendering fields
    // =====================================================================
    public static int scrollX = 0;

    public static int scrollY = 0;

    public static int viewWidth = 0;

    public static int viewHeight = 0;

    public byte menuItem = 0;

    public byte currentMenu = 0;

	public Sprite      splashImage   = null;

   public Sprite logoImage = null;

   public Sprite introImageTop = null;

   public Sprite introImageBottom = null;

    public Sprite titleImage = null;

    public AnimatedSprite targetMarker = null;

    public AnimatedSprite arrowSprite = null;

    public AnimatedSprite bannerSprite = null;

    public static TextLayer textRenderer = null;

    public static TextLayer hud = null;

    public static TextLayer largeTextRenderer = null;

    public static Font smallFont = null;

    public static Font font = null;

    public static Font bodyFont = null;

	/** 183 marks the sound option as on, 182 as off */
    public static short[][] menuTextIds = null;

    public boolean[][] menuItemEnabled = null;

    public AnimatedSprite skillIcons = null;

    public AnimatedSprite itemIcons = null;

    public AnimatedSprite hudIcons = null;

    public ProgressBar statusBar = null;

    public String hintText = null;

    public String infoText = null;

    /**
     * Board cursor as [column, row, mode]. Mode 1 draws the marker on the cell.
     */
    public short[] cursor = null;

    public Sprite backdrop = null;

    /**
     * Used as the first visible row of boardTiles.
     */
    public short firstVisibleRow = 0;

    // =====================================================================
    // String scratch buffers shared for building transient labels
    // =====================================================================
    public static StringBuffer textBuffer = null;

    /** Positions of the marker characters found in {@link #textBuffer}. */
    public static StringBuffer lineBuffer = null;

    public GameScreen display = null;

    public FourthSealMIDlet midlet = null;

    public int shownItem = 0;

    public Sprite backgroundImage = null;

    public int upperBarY = 0;

    public int upperBarX = 0;

    public int counterY = 0;

    public int counterX = 0;

    public int modeIconX = 0;

    public int modeIconY = 0;

    public int baseY = 0;

	// Decays toward zero every 25 ms
    public int bounce = 0;

    public int lowerBarX = 0;

    public short waitTicks = 0;

    public static short pendingLevel = 0;

    public static short levelIndex = 0;

    public static short levelNameId = -1;

    public static boolean soundPlaying;

    public static short[] singleSkill = new short[1];

    public static short volume;

    public static boolean targetMarkerVisible;

    public static int longestCombo;

    public static long startTime = System.currentTimeMillis();

   /**
    * Indexed by levelIndex in state 13 with the same index as levelNameIds, so pendingLevel must be between 0
    * and 11 when state 13 is entered.
    */
    public static final short[] LEVEL_SCENE_IDS = { 292, 293, 294, 295, 296, 297, 298, 299, 300, 289, 290, 291
    };

    public static short[] triggerKinds = null;

    public static short[] targetKinds = null;

        /**
         * Parallel to exitKinds and exitCells: index i of each describes the same exit.
         */
    public static short[] entranceKinds = null;

    public static short[] exitKinds = null;

    /**
     * playerBaseStats[0] caps player stat 13, and playerBaseStats[1]..[2] bound the base hit roll.
     */
    public static short[] playerBaseStats = new short[9];

    public static short[] levelNameIds = null;

    public static short[] playerStatMap = null;

    public static short[] targetStatMap = null;

    /** Floating texts: [x, y, value, frame, yOffset, kind]. */
    public static short[][] activeEffects = null;

    public static int effectCount = 0;

    public static short effectTimerSlot = -1;

    public boolean exiting = false;

    public static boolean skillPointPending = false;

    public static boolean progressFlag = false;

    public boolean busyFlag = false;

	private static boolean dead = false;

    public static short[][] pageLines = null;

    public static short[][] pages = null;

        /**
         * Step timing compares actor timers against this paint time.
         */
    private long lastPaintMs;

    private long lastFrameTime;

    private boolean dirtyFlag;

    private long lastStatusBlinkMs;

    private boolean statusIconVisible = true;

    private long idleStart;

    private long lastEnergyBlinkMs;

    private boolean energyBarVisible;

	// animation timers
    private long lastPromptBlinkMs;

    private long bounceStart;

   private static boolean openedFromBoard = false;

   private static boolean openedFromBag = false;

    public static short currentPage = 0;

   public static boolean effectShown = false;

    public static boolean pageDrawn = false;

	public static long pageStartMs = 0L;

	public static boolean itemOverviewDrawn = false;

    public static boolean cardDrawn = false;

	public static short textScrollY = 0;

	public static short scrollStep = 0;

    public static short firstTextLine = 0;

    public static short lineHeight = 0;

    public static short lineCount = 0;

    public static boolean menuOpen;

  private static ShortKeyMap dyingUnits = new ShortKeyMap();

  private static ActorState[] deadActors = null;

    private static byte savedRemovedUnitCount = 0;

    private static byte removedUnitCount = 0;

	private static GameObject[] removedObjects = null;

    private static byte savedRemovedObjectCount = 0;

    private static byte removedObjectCount = 0;

  private static Segment[] hiddenProps = null;

  private static byte hiddenPropCount = 0;

    private static byte savedHiddenPropCount = 0;

    /** Original tile values of cells changed by {@link #replaceTile}, keyed by packed cell. */
  private static ShortKeyMap tileChanges = null;

    private static ShortKeyMap savedTileChanges = null;

    private static boolean playfieldOnlyPaint = false;

	private static boolean flashing = false;

    private static boolean healthBarVisible = true;

	private static long lastFlashMs = 0L;

  private static short[][] pendingStatuses = null;

  private static byte pendingStatusCount = 0;

  private static short[][] queuedSlots = null;

  private static byte queuedCount = 0;

  private static short[] slotCopy = null;

  private static ShortKeyMap effectSlots = null;

    /** Start times of the timer slots; negative means the slot is free. */
	public static long[] timestamps = null;

	public static short confirmKey = 0;

    public static short maxValue = 0;

    public static short minValue = 0;

    public static boolean startWithTutorial = true;

	public static boolean doubleDamage = false;

    public static int curtainHeight = 0;

	public static int curtainMaxHeight = 0;

    public static int curtainWidth = 0;

    public static int curtainOrigin = 0;

    public static int cachedValue;

    public static Player mediaPlayer = null;

    public static boolean musicAvailable = true;

    public static boolean menuMusicLoaded = false;

	private static long lastCurtainStepMs;

	public static byte[] comboTracks = null;

    public static String[]      midiPaths        = null;

    public static Player[] players = null;

    public static short currentTrack = -1;

    public static short defaultLevelId = 0;

    /** Unit moves that could not be applied yet while loading: {unit id, packed cell}. */
    private static short[][] pendingMoves = null;

	public static byte lastKeyScreen = -1;

    /**
     * The instance is created lazily on first use, and later calls return the same object.
     */
    public static GameState getInstance() {
        if (instance == null) {
            instance = new GameState();
        }
        return instance;
    }

    private void finish() {
        finished = true;
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * This plays one MIDI resource once, through a player separate from the preloaded track
     * players. Any exception turns music off for the rest of the session through musicAvailable,
     * and both play methods check that flag.
     */
    private static final void playMidi(String path) {
        // only when sound is switched on in the settings
        if (musicAvailable && menuTextIds[0][1] == 183) {
            try {
                // The previous one-off player is released before a new one is created, so at most
                // one exists at a time.
                if (mediaPlayer != null) {
                    mediaPlayer.deallocate();
                    mediaPlayer.close();
                }
                // State 400 is Player.STARTED. The preloaded track is stopped so it does not play
                // over the new MIDI.
                if (players != null && currentTrack > 0 && players[currentTrack].getState() == Player.STARTED) {
                    players[currentTrack].stop();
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
        if (musicAvailable && menuTextIds[0][1] == 183) {
            // This is read outside the try, so a null players array or an out-of-range index
            // throws to the caller and does not clear musicAvailable.
            Player player = players[trackIndex];
            try {
                // A one-off MIDI player is closed before a preloaded track starts, and
                // menuMusicLoaded is reset with it.
                if (mediaPlayer != null) {
                    mediaPlayer.deallocate();
                    mediaPlayer.close();
                    
                    menuMusicLoaded = false;
                    mediaPlayer = null;
                }
                if (trackIndex != currentTrack) {
                    // State 300 is Player.PREFETCHED. Only in that case is the old track released
                    // and the new one prefetched. -1 in currentTrack means no track has been
                    // chosen yet.
                    if ((currentTrack > -1) && (players[currentTrack].getState() == Player.PREFETCHED)) {
                        players[currentTrack].deallocate();

                        player.prefetch();
                    }
                    currentTrack = trackIndex;
                }
                // The new track becomes current before it is started, so a failed start still
                // leaves currentTrack pointing at it.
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
        skillIcons = (AnimatedSprite) strings.loadRecord((short) 301, false);
        skillIcons.loadGroup(null, 0, (short) 0, true, true, false, null);
        skillIcons.disposeController();
        arrowSprite = (AnimatedSprite) strings.loadRecord((short) 303, false);
        arrowSprite.dispatch(null);
        arrowSprite.disposeController();
        // The text read for each preloaded id is not used here, and textBuffer is overwritten each
        // time.
        for (int i = 0; i < columnLabelIds.length; i++) {
            strings.readString(columnLabelIds[i], true, textBuffer);
        }
        // Fields 0 and 1 of cursor start at 0, and field 2 starts at 1.
        cursor = new short[3];
        cursor[2] = 1;
        backdrop = (Sprite) strings.loadRecord((short) 256, false);
        backdrop.dispatch(null);
        backdrop.disposeController();
    }

    /**
     * This copies the player's stats for the level index held in stats[12] from statTables[0].
     * Each row used must be longer than that index.
     */
    private static void updateStats(boolean refillHp) {
        short index = player.stats[12];
        short[][] table = statTables[0];
        player.stats[16] = table[8][index];
        player.stats[0] = table[5][index];
        player.stats[6] = table[1][index];
        player.stats[1] = table[4][index];
        player.stats[7] = table[7][index];
        // Only when refillHp is true is stats[13] overwritten. Otherwise it keeps its
        // previous value.
        if (refillHp) {
            player.stats[13] = table[0][index];
            player.stats[16] = table[8][index];
        }
        player.stats[17] = table[3][index];
        player.stats[18] = table[14][index];
        player.stats[15] = table[11][index];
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
            if (playfieldOnlyPaint) {
                drawPlayfield(graphics, true);
                playfieldOnlyPaint = false;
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
                                    int panelsHeight = introImageTop.getTileHeight() + introImageBottom.getTileHeight();
                                    // The free height is split into quarters. One quarter sits
                                    // between the title text and the top image, and another
                                    // between the two images. For example, viewHeight 320 and
                                    // images totalling 200 give gap 30 and halfInner 130, so the
                                    // title line sits 130 above centerY.
                                    int gap = (viewHeight - panelsHeight) / 4;
                                    int halfInner = (panelsHeight + 2 * gap) / 2;
                                    graphics.setColor(-1);
                                    graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                    int lineY = centerY - halfInner;
                                    graphics.setColor(0);
                                    strings.readString((short) 189, true, textBuffer);
                                    // Anchor 65 is Graphics.BASELINE | HCENTER, so the string's
                                    // baseline is at lineY, centred on centerX.
                                    graphics.drawString(textBuffer.toString(), centerX, lineY, Graphics.BASELINE | Graphics.HCENTER);
                                    int x1 = scrollX + viewWidth / 2 - introImageTop.getTileWidth() / 2;
                                    int y1 = lineY + gap;
                                    introImageTop.draw(graphics, x1, y1, (byte) 0);
                                    int x2 = scrollX + viewWidth / 2 - introImageBottom.getTileWidth() / 2;
                                    int y2 = y1 + (gap + introImageTop.getTileHeight());
                                    introImageBottom.draw(graphics, x2, y2, (byte) 0);
                                }
                                break done;
                            case 4:
                                if (dirtyFlag) {
                                    graphics.setColor(0);
                                    graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                    int x = centerX - titleImage.getTileWidth() / 2;
                                    int y = centerY - titleImage.getTileHeight() / 2 - textRenderer.charHeight / 2;
                                    titleImage.draw(graphics, x, y, (byte) 0);
                                    // The blinking prompt is placed under the title image and
                                    // spans the whole view width from the clip's left edge. It
                                    // goes through the shared text render by breaking to
                                    // textStage.
                                    if (promptVisible) {
                                        int textRow = y + titleImage.getTileHeight();
                                        strings.readString((short) 190, true, textBuffer);
                                        int length = textBuffer.length();
                                        textX = scrollX;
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
                                waitTicks = (short) (maxValue - (System.currentTimeMillis() - player.startTime));
                                scene.render(graphics);
                                drawPlayfield(graphics, true);
                                break done;
                            case 16:
                            case 28:
                                // Nothing is drawn once waitTicks reaches stats[2]. When
                                // stats[8] is 1, the battle menu is not updated.
                                if (waitTicks < player.stats[2]) {
                                    scene.render(graphics);
                                    drawPlayfield(graphics, true);
                                    if (player.stats[8] == 1) {
                                        break done;
                                    }
                                    statusBar.onKeyDown(100);
                                    // statusBar is configured for every attackType, but it is
                                    // painted only in the default branch. There it is placed at
                                    // lowerBarX so its bottom edge rests on baseY.
                                    statusBar.setValue((short) (comboStepPercent * attackType + 1));
                                    statusBar.row = 1;
                                    switch (attackType) {
                                        case -4:
                                        case -2:
                                            statusBar.row = 0;
                                            statusBar.onKeyUp(100);
                                            break;
                                        case -3:
                                            statusBar.onKeyUp(0);
                                            break;
                                        case -1:
                                            break;
                                        default:
                                            statusBar.onKeyUp(100);
                                            statusBar.paint(graphics, lowerBarX, baseY - statusBar.height);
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
                                int x = (actor = activeUnits[targetIndex]).pixelPosition[0] - level.originOffset[0];
                                int y = actor.pixelPosition[1] - (short) actor.actorMap.anchors[actor.animation][actor.direction] - level.originOffset[1];
                                // The highlight toggles every 250 ms, and the blink time is kept
                                // in static fields shared with other screens.
                                if (System.currentTimeMillis() - blinkTimeMs > 250L) {
                                    blinkTimeMs = System.currentTimeMillis();
                                    targetMarkerVisible = !targetMarkerVisible;
                                }
                                if (targetMarkerVisible) {
                                    targetMarker.paint(graphics, 0, 0, 1, x, y);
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
                                drawStats(graphics);
                                break done;
                            case 23: {
                                scene.render(graphics);
                                strings.readString((short) 133, false, textBuffer);
                                graphics.setFont(font);
                                graphics.setColor(-16733492);
                                graphics.drawString(textBuffer.toString(), viewWidth >> 1, viewHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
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
                                int rowHeight = (viewHeight - (textRenderer.charHeight << 1)) / 5;
                                byte leftX = textRenderer.charWidth;
                                int rowY = rowHeight;
                                graphics.setColor(0);
                                graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                for (int row = 0; row < 3; row++) {
                                    int cellX = leftX;
                                    // Each page shows three rows, so pageLines needs at least
                                    // currentPage*3+3 entries. An entry of -1 in column 0 or 1
                                    // skips the icon or the text.
                                    int index = currentPage * 3 + row;
                                    short cellId;
                                    if ((cellId = pageLines[index][0]) > -1) {
                                        bannerSprite.paint(graphics, 0, 0, cellId, cellX, rowY);
                                        // The text starts 1.5 frame widths after the icon. For
                                        // example, frameWidth 16 gives 32 - 8 = 24 pixels.
                                        cellX += (bannerSprite.maxCellWidth << 1) - (bannerSprite.maxCellWidth >> 1);
                                    }
                                    if (pageLines[index][1] > -1) {
                                        textBuffer.setLength(0);
                                        strings.readString(pageLines[index][1], false, lineBuffer);
                                        textBuffer.append((Object) lineBuffer);
                                        textBuffer.append(": ");
                                        strings.readString(pageLines[index][1], false, lineBuffer);
                                        textBuffer.append((Object) lineBuffer);
                                        textRenderer.render(graphics, textBuffer, cellX, rowY, viewWidth - textRenderer.charWidth - cellX, 0, lineBuffer.length(), false, 0);
                                    }
                                    rowY += rowHeight;
                                }
                                pageDrawn = true;
                                break done;
                            }
                            case 30:
                            case 31:
                            case 35: {
                                graphics.setColor(0);
                                graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                                int baseY = textScrollY;
                                for (int index = 0; index < lineCount; index++) {
                                    // The offset at firstTextLine+index+1 must exist, so the last
                                    // stored offset only closes the line before it. baseY advances
                                    // only for lines whose pair of offsets exists.
                                    if (firstTextLine + index + 1 < lineBuffer.length()) {
                                        // consecutive characters hold the start offsets of the lines
                                        char first = lineBuffer.charAt(firstTextLine + index);
                                        char second;
                                        int span;
                                        // The span excludes both offsets. For example, offsets 0
                                        // and 12 give span 11, and characters 1 to 11 are drawn.
                                        // Equal or adjacent offsets give an empty line that is
                                        // skipped but still takes a row.
                                        if ((span = (second = lineBuffer.charAt((firstTextLine + index + 1))) - first - 1) > 0) {
                                            int textXPos;
                                            int maxWidth;
                                            // Screen 31 indents by half a margin and limits the
                                            // width to one margin per character. The other screens
                                            // use the full view width from x 0.
                                            if (screenState == 31) {
                                                textXPos = textRenderer.charWidth >> 1;
                                                maxWidth = span * textRenderer.charWidth;
                                            } else {
                                                textXPos = 0;
                                                maxWidth = viewWidth;
                                            }
                                            textRenderer.render(graphics, textBuffer, textXPos, baseY, maxWidth, first + 1, span, false, 0);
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
                                graphics.fillRect(curtainOrigin, curtainOrigin, curtainWidth, curtainHeight);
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
                                        break switchBlock;
                                    }
                                    case -3: {
                                        strings.readString((short) 244, false, textBuffer);
                                        break switchBlock;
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
                        textX = textRenderer.charWidth;
                        textY = textRenderer.charHeight;
                        textWidth = viewWidth - (textRenderer.charWidth << 1);
                        textStart = 0;
                        textEnd = textBuffer.length();
                    }
                    // This is the only place the text stage draws. It uses either the default
                    // layout above or the values set by "break textStage" in case 4.
                    textRenderer.render(graphics, textBuffer, textX, textY, textWidth, textStart, textEnd, false, 0);
                    break done;
                }
                // Screen 13 sets statusOffset to a third of the view height, so its text is drawn
                // that much above centre. Every other screen that reaches this section draws at
                // centre.
                int statusY = centerY - statusOffset;
                int color;
                // Screens 13 and 40 clear to black, while screens 0 and 1 clear to white.
                if (screenState == 13 || screenState == 40) {
                    color = 0;
                } else {
                    color = -1;
                }
                graphics.setColor(color);
                graphics.fillRect(scrollX, scrollY, viewWidth, viewHeight);
                graphics.setColor(-2518528);
                graphics.setFont(font);
                switch (screenState) {
                    case 0:
                    case 1: {
                        drawWrappedText(graphics, this.hintText, 0, statusY, viewWidth, font, -2518528, true);
                        break;
                    }
                    case 13: {
                        textBuffer.setLength(0);
                        textBuffer.append(this.hintText);
                        textRenderer.render(graphics, textBuffer, 0, statusY, viewWidth, 0, textBuffer.length(), false, 0);
                        break;
                    }
                    case 40:
                        graphics.drawString(infoText, centerX, statusY, Graphics.BASELINE | Graphics.HCENTER);
                        break;
                    default:
                }
                // Every screen here except 0 draws statusBar centred horizontally, one and a half
                // font heights below the status text.
                if (screenState != 0) {
                    int iconY = statusY + 3 * (font.getHeight() >> 1);
                    int iconX = centerX - (statusBar.width >> 1);
                    statusBar.paint(graphics, iconX, iconY);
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

    private void drawStats(Graphics g) {
        final int thirdHeight = viewHeight / 3;
        final int thirdWidth = viewWidth / 3;
        final int halfHeight = viewHeight >> 1;
        final int halfWidth = viewWidth >> 1;
        // Background
        g.setColor(0x0);
        g.fillRect(scrollX, scrollY, viewWidth, viewHeight);

        bannerSprite.paintCell(g, bannerSprite.maxCellWidth >> 1, bannerSprite.maxCellHeight >> 1);

        drawLabeledValue(g, (short) 10, (short) 0x9a, player.stats[12], -1, ((viewWidth - bannerSprite.maxCellWidth >> 1) + bannerSprite.maxCellWidth), 10, true, '\0');

        // Half of two lines plus a third of a line. For example, a font height of 12 gives (24 +
        // 4) >> 1 = 14.
        final int listOffset = (((font.getHeight() << 1) + font.getHeight() / 3) >> 1);

        drawList(g, halfWidth, halfHeight - listOffset, halfWidth, thirdWidth, halfHeight, listOffset);

        drawStatusLine(g, thirdHeight);

        // Draw soft keys
        drawSoftKeys(g);
    }

    private static void drawSoftKeys(Graphics g) {
        // Left soft key at the bottom-left corner
        textBuffer.setLength(0);
        textBuffer.append("\u00b41");
        // Both soft keys are two characters wide, one at x 0 and one ending at the right edge.
        textRenderer.render(g, textBuffer, 0, viewHeight - textRenderer.charHeight, (textRenderer.charWidth << 1), 0, 2, false, 0);

        // Right soft key at the bottom-right corner
        textBuffer.setLength(0);
        textBuffer.append("3\u00e7");
        textRenderer.render(g, textBuffer, (viewWidth - (textRenderer.charWidth << 1)), viewHeight - textRenderer.charHeight, (textRenderer.charWidth << 1), 0, 2, false, 0);
    }

    private void drawStatusLine(Graphics g, final int rowY) {
        textBuffer.setLength(0);
        lineBuffer.setLength(0);
        strings.readString((short) 181, false, lineBuffer);
        textBuffer.append((Object) lineBuffer).append(" - ");
        // levelIndex must be a valid index into levelNameIds.
        strings.readString(levelNameIds[levelIndex], false, lineBuffer);

        textBuffer.append((Object) lineBuffer);
        textRenderer.render(g, textBuffer, 0, rowY << 1, viewWidth, 0, textBuffer.length(), false, 0);
    }

    private void drawPlayfield(Graphics g, boolean showUnits) {
        if (activeUnitCount > 0 && screenState != 25 && showUnits) {
            ProgressBar bar = unitHealthBar;
            byte unitCount = activeUnitCount;
            ActorState[] units = activeUnits;
            final int halfBarWidth = bar.width >> 1;
            for (int index = 0; index < unitCount; ++index) {
                ActorState unit = units[index];
                // Screen position is the unit's position minus the level origin. Y is also raised
                // by the height stored for the unit's tile, so the bar sits above the unit.
                int unitX = unit.pixelPosition[0] - level.originOffset[0];
                int unitY = unit.pixelPosition[1] - (short) unit.actorMap.anchors[unit.animation][unit.direction] - level.originOffset[1];
                bar.onKeyDown(unit.stats[11]);
                bar.setValue(unit.stats[21]);
                // The bar is centred on the unit and drawn just above it.
                bar.paint(g, unitX - halfBarWidth, unitY - bar.height);
            }
        }

        final short stage = player.stats[12];
        final int boxY = modeIconY + (showUnits ? 0 : (largeTextRenderer.charHeight << 1));
        // && binds tighter than ||. The HUD bar is hidden in state 25, and in states 12, 20, 23,
        // 36, 37 and 43 unless lastState is not 25 and bounce is below minus one line height.
        if (screenState != 25 && (screenState != 12 && screenState != 20 && screenState != 36 && screenState != 37
                && screenState != 23 && screenState != 43 || lastState != 25 && bounce < -largeTextRenderer.charHeight)) {
            final short stat16;
            // While stats[16] is below 1 the bar blinks every 250 ms. Otherwise it is always
            // shown.
            if ((stat16 = player.stats[16]) < 1) {
                // Blink while the value has run out
                if (System.currentTimeMillis() - lastEnergyBlinkMs > 250L) {
                    energyBarVisible = !energyBarVisible;
                    lastEnergyBlinkMs = System.currentTimeMillis();
                }
            } else {
                energyBarVisible = true;
            }

            if (energyBarVisible) {
                statusBar.onKeyDown(statTables[0][8][stage]);
                statusBar.setValue(stat16);
                statusBar.row = 3;
                statusBar.paint(g, upperBarX, (upperBarY + statusBar.height - bounce - ((bounce < 0) ? (largeTextRenderer.charHeight << 1) : 0)));
            }
        }

        if (healthBarVisible) {
            statusBar.onKeyDown(statTables[0][0][stage]);
            statusBar.setValue(player.stats[13]);
            statusBar.row = 0;
            statusBar.paint(g, upperBarX, upperBarY);
        }

        // First counter box
        int boxX = counterX;
        hudIcons.paint(g, 0, 0, 0, boxX, counterY);

        textBuffer.setLength(0);
        textBuffer.append(player.stats[5]);
        // The number starts 1.5 cell widths right of the box. For example, 16-pixel cells put it
        // 24 pixels right.
        int textX = boxX + (hudIcons.maxCellWidth + (hudIcons.maxCellWidth >> 1));
        largeTextRenderer.render(g, textBuffer, textX, counterY, (largeTextRenderer.charWidth << 1), 0, textBuffer.length(), false, 0);
        // The number is rendered two characters wide, but the next box starts three characters on.
        textX += (largeTextRenderer.charWidth * 3);

        // Second counter box
        hudIcons.paint(g, 0, 0, 1, textX, counterY);

        textX += (hudIcons.maxCellWidth + (hudIcons.maxCellWidth >> 1));
        textBuffer.setLength(0);
        textBuffer.append(player.stats[14]);
        largeTextRenderer.render(g, textBuffer, textX, counterY, (largeTextRenderer.charWidth << 1), 0, textBuffer.length(), false, 0);

        if ((screenState != 12 && screenState != 20 && screenState != 36 && screenState != 37
                && screenState != 23 && screenState != 43) || bounce != 0) {
            short barMax = 0;
            short barValue = 0;
            int barRow = 0;

            // In states 15 and 25 the bar fills as waitTicks counts down. With maxValue 30 and
            // waitTicks 10 it shows 20 of 30. State 16 is empty while stats[8] is 1. States 17
            // and 18 are always empty, and 19 and 28 are always full.
            switch (screenState) {
                case 15:
                case 25:
                    barMax = maxValue;
                    barValue = (short) (maxValue - waitTicks);
                    barRow = 2;
                    break;

                case 16:
                    barMax = player.stats[2];
                    barValue = player.stats[8] == 1 ? (short) 0 : (short) (barMax - waitTicks);
                    barRow = 4;
                    break;

                case 17:
                case 18:
                    barMax = maxValue;
                    barValue = 0;
                    barRow = 2;
                    break;

                case 19:
                case 28:
                    barMax = maxValue;
                    barValue = maxValue;
                    barRow = 2;
                    break;

                default:
                    break;
            }

            // States outside the switch, or a zero maximum, fall back to an empty bar out of 10,
            // so onKeyDown never receives 0.
            if (barMax == 0) {
                barMax = 10;
                barValue = 0;
            }

            statusBar.onKeyDown(barMax);
            statusBar.row = (byte) barRow;
            statusBar.setValue(barValue);
            // When bounce is negative the bar is pushed down two extra line heights. The timer bar
            // above is raised by the same amount.
            final int barY = baseY + bounce + ((bounce < 0) ? (largeTextRenderer.charHeight << 1) : 0);
            statusBar.paint(g, lowerBarX, barY);
        }

        final short stat8 = player.stats[8];
        final int boxX2 = modeIconX;

        // Frame 2 when stats[8] is 1, otherwise frame 4.
        hudIcons.paint(g, 0, 0, (stat8 == 1 ? 2 : 4), boxX2, boxY + bounce);

        int flashX = boxX2 + (hudIcons.maxCellWidth << 1);

        // While stats[9] is nonzero, frame 3 blinks every 250 ms two cell widths right of the
        // box.
        if (player.stats[9] != 0) {
            if (System.currentTimeMillis() - lastStatusBlinkMs > 250L) {
                statusIconVisible = !statusIconVisible;
                lastStatusBlinkMs = System.currentTimeMillis();
            }

            if (statusIconVisible) {
                hudIcons.paint(g, 0, 0, 3, flashX, boxY + bounce);
            }
        }

        // Last attack indicator, shown for one second
        if ((System.currentTimeMillis() - lastComboTime) < 1000L) {
            // lastAlt picks the full status list over a single icon for lastAttackType.
            if (lastAlt) {
                drawRequiredRules(g, lastAttackType, baseY - skillIcons.maxCellHeight - (skillIcons.maxCellHeight >> 1), viewWidth, false);
            } else {
                final short frame = getRuleValue(lastAttackType, (short) 2);
                skillIcons.paint(g, 0, 0, frame, (viewWidth >> 1) - (skillIcons.maxCellHeight >> 1), baseY - skillIcons.maxCellHeight - (skillIcons.maxCellHeight >> 1));
            }
        }

        // Floating effect texts
        for (int index = 0; index < effectCount; ++index) {
            // A value of -1 marks an effect slot that draws nothing.
            if (activeEffects[index][2] != -1) {
                lineBuffer.setLength(0);
                lineBuffer.append(activeEffects[index][2]);
                final int length = lineBuffer.length();
                final int halfLength = length >> 1;
                final short effectX = activeEffects[index][0];
                // Subtracting yOffset lifts the text as the offset grows.
                final int effectY = activeEffects[index][1] - activeEffects[index][4];

                TextLayer textLayer = largeTextRenderer;

                // Kind 0 draws the number with the large renderer. Kind 1 uses hud but is centred
                // with the large renderer's character width. Kind 2 treats the value as a string
                // id. Kind 3 draws the value, " X " and icon frame [3].
                switch (activeEffects[index][5]) {
                    case 1:
                        textLayer = hud;
                        //$FALL-THROUGH$
                    case 0:
                        textLayer.render(g, lineBuffer, effectX - (halfLength * largeTextRenderer.charWidth), effectY, (length * textLayer.charWidth), 0, length, false, 0);
                        break;

                    case 2:
                        lineBuffer.setLength(0);
                        strings.readString(activeEffects[index][2], false, lineBuffer);
                        int textLength = lineBuffer.length();
                        textRenderer.render(g, lineBuffer, effectX - ((textLength >> 1) * textRenderer.charWidth), effectY, (textLength * textRenderer.charWidth), 0, textLength, false, 0);
                        break;

                    case 3:
                        final int countX = effectX - (textRenderer.charWidth << 1);
                        lineBuffer.append(" X ");
                        final int countLength = lineBuffer.length();
                        textRenderer.render(g, lineBuffer, countX, effectY, (textRenderer.charWidth * 5), 0, countLength, false, 0);
                        // For example, value 5 gives "5 X ", 4 characters, so the icon starts 4
                        // character widths after countX.
                        hudIcons.paint(g, 0, 0, activeEffects[index][3], (countX + (countLength * textRenderer.charWidth)), effectY - (hudIcons.maxCellHeight >> 1));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void drawMenu(Graphics g) {
        final int thirdHeight = viewHeight / 3;
        final int thirdWidth = viewWidth / 3;
        final int halfHeight = viewHeight >> 1;
        final int halfWidth = viewWidth >> 1;
        final int halfBoxWidth = backgroundImage.getTileWidth() >> 1;
        final int halfBoxHeight = backgroundImage.getTileHeight() >> 1;
        final int halfIconWidth = itemIcons.maxCellWidth >> 1;
        final int halfIconHeight = itemIcons.maxCellHeight >> 1;
        final int iconOffsetX = halfBoxWidth - halfIconWidth;
        final int iconOffsetY = halfBoxHeight - halfIconHeight;
        // selected is read before the reset to 0 below, so the reset only shows from the next
        // frame on. On the frame that finds bagCursor at -1, the window starts at index -2 and
        // only its third entry can be filled.
        final byte selected = bagCursor;
        final byte[] slots = bag;
        final byte slotCount = bagCount;
        g.setColor(0x0);
        g.fillRect(scrollX, scrollY, viewWidth, viewHeight);

        int leftX = (thirdWidth >> 1) - halfBoxWidth;
        int leftY = (thirdHeight >> 1) - halfBoxHeight;
        int rightX = viewWidth - (thirdWidth >> 1) - halfBoxWidth;
        int rightY = leftY;
        int middleX = thirdWidth + (thirdWidth >> 1) - halfBoxWidth;
        int middleY = leftY;

        // Left box
        backgroundImage.draw(g, leftX, leftY, (byte) 0);

        // The left box shows equipSlots[2], the right box [1] and the middle box [0]. -1 means an
        // empty slot.
        if (equipSlots[2] != -1) {
            final short frame = getItemRule(equipSlots[2], (short) 2);
            itemIcons.paint(g, 0, 0, frame, leftX + iconOffsetX, leftY + iconOffsetY);
        }

        // Right box
        backgroundImage.draw(g, rightX, rightY, (byte) 0);

        if (equipSlots[1] != -1) {
            final short frame = getItemRule(equipSlots[1], (short) 2);
            itemIcons.paint(g, 0, 0, frame, rightX + iconOffsetX, rightY + iconOffsetY);
        }

        // Middle box
        backgroundImage.draw(g, middleX, middleY, (byte) 0);

        if (equipSlots[0] != -1) {
            final short frame = getItemRule(equipSlots[0], (short) 2);
            itemIcons.paint(g, 0, 0, frame, middleX + iconOffsetX, middleY + iconOffsetY);
        }

        // Bottom box
        int bottomY = viewHeight - (thirdHeight / 2) - halfBoxHeight;
        backgroundImage.draw(g, (viewWidth >> 1) - halfBoxWidth, bottomY, (byte) 0);

        final int[] visible = new int[3];

        if (bagCount > 0) {
            if (bagCursor == -1) {
                bagCursor = 0;
            }

            // The selected slot and its two neighbours, -1 where out of range
            int slotIndex = selected - 1;
            for (int i = 0; i < visible.length; i++) {
                visible[i] = (slotIndex > -1 && slotIndex < slotCount) ? slots[slotIndex] : -1;
                slotIndex++;
            }

            // Icons step by a third of the width, so they line up with the left, middle and right
            // boxes above.
            int iconX = leftX + iconOffsetX;
            int iconY = bottomY + iconOffsetY;

            for (int i = 0; i != visible.length; i++) {
                if (visible[i] > -1) {
                    // The slot entries index itemTable, whose column 0 holds the rule id for the
                    // icon frame.
                    final short frame = getRuleValue(itemTable[visible[i]][0], (short) 2);
                    itemIcons.paint(g, 0, 0, frame, iconX, iconY);
                }
                iconX += thirdWidth;
            }

            int arrowY = viewHeight - (thirdHeight / 2) - iconOffsetY / 2;

            // Arrows appear only when there are slots beyond the visible selection on that side.
            if (selected > 0) {
                // Left arrow
                arrowSprite.paint(g, 0, 0, 1, 0, arrowY);
            }

            int arrowX = viewWidth - arrowSprite.maxCellWidth;

            if (selected < bagCount - 1) {
                // Right arrow
                arrowSprite.paint(g, 0, 0, 2, arrowX, arrowY);
            }
        }

        final int listOffset = (((font.getHeight() << 1) + font.getHeight() / 3) >> 1);
        final int listX = halfWidth;
        final int listY = halfHeight - listOffset;

        g.setFont(bodyFont);
        drawList(g, listX, listY, halfWidth, thirdWidth, halfHeight, listOffset);
        drawSoftKeys(g);

        textBuffer.setLength(0);
        strings.readString((short) 138, false, textBuffer);
        textRenderer.render(g, textBuffer, 0, viewHeight - (textRenderer.charHeight >> 1) - textRenderer.charHeight, viewWidth, 0, textBuffer.length(), false, 0);
    }

    private void drawList(Graphics g, int centerX, int top, int rightX, int columnWidth, int midY, int halfHeight) {
        final short[] pathData = player.stats;

        // Each list cell shows the pathData entry whose index statFields holds. statValues is 2 by
        // 3, so statFields must not exceed that shape.
        for (int row = 0; row < statFields.length; ++row) {
            for (int col = 0; col < statFields[row].length; ++col) {
                statValues[row][col] = pathData[statFields[row][col]];
            }
        }

        final short[] columnX = new short[]{(short) (columnWidth / 2), (short) centerX, (short) (viewWidth - columnWidth / 2)};

        // Rows are spaced by twice the larger of the bar height and the text line height.
        final short rowOffset = (short) ((statusBar.height > textRenderer.charHeight ? statusBar.height : textRenderer.charHeight) << 1);
        final short[] rowY = new short[]{
            (short) (midY - halfHeight + rowOffset),
            (short) (midY - halfHeight + (bodyFont.getHeight() + bodyFont.getHeight() / 3 + rowOffset))
        };
        // Overwrites the cell copied above with pathData[13].
        statValues[1][2] = pathData[13];

        for (int row = 0; row < statFields.length; ++row) {
            short y = rowY[row];

            for (int col = 0; col < statFields[row].length; ++col) {
                short x = columnX[col];

                drawLabeledValue(g, statLabelIds[row][col], (short) 0, statValues[row][col], -1, x, y, true, '\0');
            }
        }

        short barMax;

        // statTables[0][9][stage + 1] is the threshold of the next stage. At the last stage there
        // is none, so a maximum of 1 is used instead.
        if (player.stats[12] + 1 < statTables[0][9].length) {
            barMax = statTables[0][9][player.stats[12] + 1];
        } else {
            barMax = 1;
        }

        statusBar.onKeyDown(barMax);
        int base = 0;

        // The bar shows progress within the current stage only. For stage 2 with statTables[0][9]
        // holding 100 at [2], base is 99, and the bar's maximum and value are both shifted down by
        // 99. Stages 0 and 1 use base 0.
        if (player.stats[12] > 1) {
            base = statTables[0][9][player.stats[12]] - 1;
        }

        statusBar.onKeyDown(statusBar.max - base);
        statusBar.setValue((short) (player.stats[19] - base));
        statusBar.row = 1;
        statusBar.paint(g, viewWidth >> 1, midY - halfHeight);
        strings.readString((short) 250, false, textBuffer);
        int labelWidth = textRenderer.charWidth * textBuffer.length();
        textRenderer.render(g, textBuffer, rightX - labelWidth - textRenderer.charWidth, midY - halfHeight, labelWidth, 0, textBuffer.length(), false, 0);
    }

    private void drawChoices(Graphics g, int top, int areaHeight) {
        byte count = (byte) menuTextIds[currentMenu].length;
        // The entries plus half-line gaps between them. For example, 3 entries at a line height of
        // 12 give 36 + 12 = 48.
        int listHeight = count * textRenderer.charHeight + (count - 1) * textRenderer.charHeight / 2;
        int fillCount = viewWidth / textRenderer.charWidth - 3;
        int open;
        int close;
        int fill;
        textBuffer.setLength(0);
        if (!menuItemEnabled[currentMenu][menuItem]) {
            open = 91;
            close = 93;
            fill = 183;
        } else {
            open = 123;
            close = 125;
            fill = 172;
        }

        // Highlight bar behind the selected entry
        textBuffer.append((char) open);
        int i = 0;
        while (i < fillCount) {
            textBuffer.append((char) fill);
            ++i;
        }

        textBuffer.append((char) close);
        // The highlight steps 1.5 lines per entry, the same step itemY uses below. Both must
        // change together or the bar leaves its entry.
        final int highlightY = top + ((areaHeight >> 1) - (listHeight >> 1)) + (textRenderer.charHeight >> 1) * 3 * menuItem;
        textRenderer.render(g, textBuffer, 0, highlightY, viewWidth, 0, textBuffer.length(), false, 0);
        final int[][] positions = new int[count][2];

        int itemY = top + ((areaHeight >> 1) - (listHeight >> 1));
        int item = 0;
        while (item < count) {
            strings.readString(menuTextIds[currentMenu][item], true, textBuffer);
            int length = textBuffer.length();
            int textWidth = length * textRenderer.charWidth;
            int itemX = scrollX + viewWidth / 2 - textWidth / 2;

            textRenderer.render(g, textBuffer, itemX, itemY, 0, 0, length, false, 0);

            positions[item][0] = itemX;
            positions[item][1] = itemY;
            itemY += (textRenderer.charHeight >> 1) * 3;
            ++item;
        }
    }

    private void drawTitle(Graphics g) {
        final int top = scrollY;
        final int centerX = viewWidth / 2;
        final int startY = viewHeight - (titleImage.getTileHeight() + smallFont.getHeight() / 3 * 4);
        g.setColor(0x0);
        g.fillRect(scrollX, scrollY, viewWidth, viewHeight);

        drawChoices(g, top + titleImage.getTileHeight(), startY);

        // Label with the small font at the very bottom
        int textX = scrollX + centerX;
        int textY = scrollY + viewHeight - (smallFont.getHeight() / 3);
        g.setColor(-14960869);
        g.setFont(smallFont);
        strings.readString((short) 36, true, textBuffer);
        g.drawString(textBuffer.toString(), textX, textY, Graphics.BASELINE | Graphics.HCENTER);

        int imageX = scrollX + centerX - titleImage.getTileWidth() / 2;
        int imageY = scrollY + ((viewHeight - startY) >> 1) - (titleImage.getTileHeight() >> 1);
        titleImage.draw(g, imageX, imageY, (byte) 0);
    }

    private void drawGrid(Graphics g) {
        final int halfViewHeight = viewHeight >> 1;
        final int halfViewWidth = viewWidth >> 1;
        final int labelGap = textRenderer.charHeight / 3;
        final int arrowHeight = arrowSprite.maxCellHeight;
        final int halfButtonWidth = skillIcons.maxCellWidth >> 1;
        final int cellGap = arrowHeight / 3;
        final int halfArrowWidth = arrowSprite.maxCellWidth >> 1;
        final int gridHeight = textRenderer.charHeight * 5 / 3 + 3 * skillIcons.maxCellHeight + arrowHeight * 5 / 3 + arrowHeight;
        // Equal gaps before, between and after the columns. For example, 240 wide with 3 columns
        // of 48 gives (240 - 144) / 4 = 24.
        final int columnGap = (viewWidth - skillIcons.maxCellWidth * boardTiles.length) / (boardTiles.length + 1);

        final short markerWidth = backdrop.getTileWidth();
        final int halfMarkerWidth = markerWidth >> 1;
        final byte titleY = textRenderer.charHeight;
        g.setColor(0x0);
        g.fillRect(scrollX, scrollY, viewWidth, viewHeight);

        if (!skillPointPending) {
            strings.readString((short) 2, false, textBuffer);
            int length = textBuffer.length();

            final int titleX = scrollX + halfViewWidth - length * textRenderer.charWidth / 2;
            textRenderer.render(g, textBuffer, titleX, titleY, 0, 0, length, false, 0);
        }

        int columnX = scrollX + columnGap;
        for (int column = 0; column < boardTiles.length; column++) {
            int labelY = scrollY + halfViewHeight - gridHeight / 2;
            strings.readString(columnLabelIds[column], false, textBuffer);
            int length = textBuffer.length();
            int labelX = columnX + halfButtonWidth - length * textRenderer.charWidth / 2;
            textRenderer.render(g, textBuffer, labelX, labelY, 0, 0, length, false, 0);
            int lastCharX = labelX + textRenderer.charWidth;
            // Redraws the label's last character with the large renderer, one character width
            // right of the label start.
            largeTextRenderer.render(g, textBuffer, lastCharX, labelY, 0, length - 1, 1, false, 0);

            final int arrowX = columnX + halfButtonWidth - halfArrowWidth;
            int cellY = labelY + (labelGap + textRenderer.charHeight);

            // Shows three rows starting at firstVisibleRow. boardTiles[column] must have at least
            // firstVisibleRow + 3 entries unless the break below is reached first.
            for (int row = firstVisibleRow; row < firstVisibleRow + 3; row++) {
                short tile;
                if ((tile = boardTiles[column][row]) > -1) {
                    short frame = getRuleValue(tile, (short) 2);
                    // The tile under the cursor is left out unless cursor[2] is 1. In that case
                    // the tile is drawn and the backdrop marker is added on top.
                    if (cursor[0] != column || cursor[1] != row || cursor[2] == 1) {
                        skillIcons.paint(g, 0, 0, frame, columnX, cellY);
                    }

                    boolean locked = false;
                    boolean hasValue = hasCondition((byte) column, (byte) row);
                    if (skillPointPending) {
                        // With skillPointPending set only the cell at row columnProgress[column] is open, and
                        // only once stats[12] + 1 reaches that row. Otherwise a cell is open
                        // only when it has a condition entry.
                        if (columnProgress[column] != row || player.stats[12] + 2 - 1 < columnProgress[column]) {
                            locked = true;
                        }
                    } else if (!hasValue) {
                        locked = true;
                    }

                    if (hasValue) {
                        final short value = getConditionValue(column, row);
                        textBuffer.setLength(0);
                        textBuffer.append(value);
                        largeTextRenderer.render(g, textBuffer, columnX + largeTextRenderer.charWidth / 2, cellY + largeTextRenderer.charHeight / 2, 0, 0, textBuffer.length(), false, 0);
                    }

                    if (cursor[0] == column && cursor[1] == row && cursor[2] == 1) {
                        backdrop.draw(g, columnX + markerWidth, cellY + halfMarkerWidth, (byte) 0);
                    }

                    if (locked) {
                        // Frame 24 is painted last so it covers the tile, its value and the
                        // marker.
                        skillIcons.paint(g, 0, 0, 24, columnX, cellY);
                    }
                } else if (row > 1) {
                    // Empty cell: continue the connecting line through it
                    int endY = cellY + cellGap + skillIcons.maxCellHeight;
                    int lineY = cellY;
                    if (firstVisibleRow != row) {
                        lineY -= arrowSprite.maxCellHeight + (arrowSprite.maxCellHeight >> 1);
                    }
                    for (; lineY < endY; lineY++) {
                        arrowSprite.paint(g, 0, 0, 0, arrowX, lineY);
                    }
                }

                // Stop at the column's last row before the link below it, so no link hangs off the
                // bottom.
                if (row == boardTiles[column].length - 1) {
                    break;
                }

                int linkY = cellY + (cellGap + skillIcons.maxCellHeight);
                if (boardTiles[column][row] > -1) {
                    arrowSprite.paint(g, 0, 0, 0, arrowX, linkY);
                }

                cellY = linkY + (cellGap + arrowHeight);
            }

            columnX += columnGap + skillIcons.maxCellWidth;
        }

        if (!busyFlag) {
            if (skillPointPending) {
                strings.readString((short) 31, false, textBuffer);
                g.setFont(font);
                String message = textBuffer.toString();
                g.setColor(-16733492);
                g.drawString(message, halfViewWidth, font.getHeight(), Graphics.BASELINE | Graphics.HCENTER);
            } else {
                drawSoftKeys(g);
            }
        }

        textBuffer.setLength(0);
        strings.readString((short) 138, false, textBuffer);
        textRenderer.render(g, textBuffer, 0, viewHeight - (textRenderer.charHeight >> 1) - textRenderer.charHeight, viewWidth, 0, textBuffer.length(), false, 0);
    }

    /**
     * Returns the value stored in learnedSkills for the given column and row,
     * or 0 when there is no such entry.
     */
    private static short getConditionValue(int column, int row) {
        // Scans only the first learnedCount entries. With duplicate column and row pairs, the first
        // entry wins.
        byte count = learnedCount;
        for (int i = 0; i < count; i++) {
            if (learnedSkills[i][0] == column && learnedSkills[i][1] == row) {
                return learnedSkills[i][2];
            }
        }
        return 0;
    }

/**
 * Draws the card detail and item overview screens. Every helper here writes into the shared static
 * textBuffer and lineBuffer, so callers must not expect either to keep its contents across a draw
 * call.
 */
    /**
     * Fills the whole view with the card at boardTiles[cursor[0]][cursor[1]]; cursor must hold a
     * valid row and column. cardDrawn is set only after everything has been drawn.
     */
    private void paintCardInfo(Graphics g) {
        int halfHeight = viewHeight >> 1;
        int halfWidth = viewWidth >> 1;
        int fifthWidth = viewWidth / 5;
        short card = boardTiles[cursor[0]][cursor[1]];
        g.setColor(0);
        g.fillRect(scrollX, scrollY, viewWidth, viewHeight);
        int fontHeight = bodyFont.getHeight();
        int centerX = scrollX + halfWidth;
        drawLabeledValue(g, getRuleValue(card, (short) 0), (short) 154, getRuleValue(card, (short) 6), -1, centerX, fontHeight, true, '\0');
        // The shift binds looser than the minus, so the whole difference is halved: ((sum) / 2 -
        // maxCellHeight) >> 1.
        int y = fontHeight + ((fontHeight + bodyFont.getHeight() + (bodyFont.getHeight() >> 1) + halfHeight - scrollY) / 2 - skillIcons.maxCellHeight >> 1);
        // The shift also binds loosest here, so scrollX, fifthWidth and maxCellWidth are summed
        // first and then halved together.
        int iconX = scrollX + fifthWidth - skillIcons.maxCellWidth >> 1;
        skillIcons.paint(g, 0, 0, getRuleValue(card, (short) 2), iconX, y);
        short[] codes;
        if ((codes = readCombo(card)) != null) {
            strings.readString((short) 144, false, textBuffer);
            int freeWidth = viewWidth - (iconX + skillIcons.maxCellWidth);
            int textX = iconX + skillIcons.maxCellWidth + (freeWidth >> 1);
            int textY = y + (skillIcons.maxCellHeight >> 1);
            g.setColor(-2518528);
            // Anchor 65 is Graphics.BASELINE | Graphics.HCENTER, so textX is the centre of the
            // text.
            g.drawString(textBuffer.toString(), textX, textY, Graphics.BASELINE | Graphics.HCENTER);
            textBuffer.setLength(0);
            int length = codes.length;
            // 10 and 11 stand for the '*' and '#' keys
            for (int i = 0; i < length; i++) {
                switch (codes[i]) {
                    case 10: {
                        textBuffer.append('*');
                        break;
                    }
                    case 11: {
                        textBuffer.append('#');
                        break;
                    }
                    default: {
                        textBuffer.append(codes[i]);
                        break;
                    }
                }
                // Codes {1, 10, 3} become "1-*-3"; no dash follows the last code.
                if (i != length - 1) {
                    textBuffer.append("-");
                }
            }
            // The code line's baseline sits one and a half body lines below the header baseline.
            y = textY + (bodyFont.getHeight() + (bodyFont.getHeight() >> 1));
            g.setFont(bodyFont);
            g.setColor(-16733492);
            g.drawString(textBuffer.toString(), textX, y, Graphics.BASELINE | Graphics.HCENTER);
        }
        int lineY = y + (bodyFont.getHeight() >> 1);
        short descriptionId;
        if ((descriptionId = getRuleValue(card, (short) 1)) > 0) {
            if (codes == null) {
                // Without a key-code line the description is pushed down past the lower half of
                // the icon instead.
                lineY += (skillIcons.maxCellHeight >> 1) + (bodyFont.getHeight() * 3 >> 2);
            }
            strings.readString(descriptionId, false, textBuffer);
            // Descriptions of one character or fewer are skipped and lineY stays put.
            if (textBuffer.length() > 1) {
                String description = textBuffer.toString();
                textBuffer.setLength(0);
                textBuffer.append(description);
                textRenderer.render(g, textBuffer, textRenderer.charWidth, lineY, viewWidth - textRenderer.charWidth, 0, textBuffer.length(), false, 0);
                // Advances a fixed quarter of the view height, whatever number of lines the
                // renderer produced.
                lineY += halfHeight >> 1;
            }
        }
        g.setFont(bodyFont);
        int lineHeight = bodyFont.getHeight();
        short bonusValue = getRuleValue(card, (short) 4);
        if (getRuleValue(card, (short) 5) == 1) {
            drawLabeledValue(g, (short) 44, (short) 0, bonusValue, -1, scrollX + iconX, lineY, false, '+');
            lineY += lineHeight * 3 >> 1;
        }
        short recordCount;
        if ((recordCount = getEffectCount(card)) > 0) {
            for (short index = 0; index < recordCount; index++) {
                short labelId = getEffectField(card, index, (short) 2);
                short value = getEffectField(card, index, (short) 4);
                // Records with a non-positive label or value get no line and take no vertical
                // space.
                if (labelId > 0 && value > 0) {
                    drawLabeledValue(g, labelId, (short) 0, value, -1, scrollX + iconX, lineY, false, '\0');
                    lineY += lineHeight * 3 / 2;
                }
            }
        }
        drawRequiredRules(g, card, lineY, viewWidth, true);
        cardDrawn = true;
    }

    /**
     * Draws the card's item icons in one centred row. A run of equal items becomes a single icon
     * followed by an "X<count>" label.
     */
    private void drawRequiredRules(Graphics g, short card, int top, int width, boolean withTitle) {
        int halfWidth = width >> 1;
        byte charHeight = textRenderer.charHeight;
        int areaHeight = scrollY + viewHeight - top;
        short[] items;
        if ((items = readRequiredRules(card)) != null) {
            if (withTitle) {
                int titleY = top + font.getHeight() + ((areaHeight >> 1) - (skillIcons.maxCellHeight + charHeight + (charHeight >> 1) >> 1));
                strings.readString((short) 32, false, textBuffer);
                int titleX = scrollX + halfWidth;
                g.setFont(font);
                g.setColor(-2518528);
                g.drawString(textBuffer.toString(), titleX, titleY, Graphics.BASELINE | Graphics.HCENTER);
                top = titleY + bodyFont.getHeight() / 2;
            }
            int length;
            int distinctCount = length = items.length;
            int groupCount = 0;
            // count the icons to draw and the runs of repeated items that get an "X<count>" label
            for (short index = 0; index < length; index++) {
                short repeats = 0;
                // Only the items right after index that equal it make up its run, as in [A, A, B].
                for (int next = index + 1; next < length && items[next] == items[index]; next++) {
                    if (items[next] == items[index]) {
                        repeats++;
                        index++;
                        distinctCount--;
                    }
                }
                if (repeats > 0) {
                    groupCount++;
                }
            }
            // Each icon takes maxCellWidth plus a quarter gap, minus the trailing gap, and each
            // label reserves three character widths. With maxCellWidth 16, charWidth 6, 3 icons and 1
            // label: (20*3 - 4 + 18) >> 1 = 37 left of centre.
            int x = scrollX + halfWidth - ((skillIcons.maxCellWidth + (skillIcons.maxCellWidth >> 2)) * distinctCount - (skillIcons.maxCellWidth >> 2) + groupCount * ((textRenderer.charWidth << 1) + textRenderer.charWidth) >> 1);
            for (short index = 0; index < length; index++) {
                short count = 1;
                for (int next = index + 1; next < length && items[next] == items[index]; next++) {
                    if (items[next] == items[index]) {
                        count++;
                        index++;
                    }
                }
                // index now points at the last item of the run, which has the same value as its
                // first.
                short iconId = getRuleValue(items[index], (short) 2);
                skillIcons.paint(g, 0, 0, iconId, x, top);
                x += skillIcons.maxCellWidth + (skillIcons.maxCellWidth >> 2);
                if (count > 1) {
                    textBuffer.setLength(0);
                    textBuffer.append('X');
                    textBuffer.append(count);
                    int labelLength = textBuffer.length();
                    int labelWidth = textRenderer.charWidth * labelLength;
                    // The label's bottom lines up with the icon's bottom edge.
                    textRenderer.render(g, textBuffer, x, top + skillIcons.maxCellHeight - textRenderer.charHeight, labelWidth, 0, labelLength, false, 0);
                    x += labelWidth;
                }
            }
        }
    }

    /**
     * Draws the item overview. The row comes from bag[bagCursor], or from shownItem when
     * fromActiveSlot is set; price and range are always read from row shownItem. Sets
     * itemOverviewDrawn when done.
     */
    private void paintOverview(Graphics g, boolean fromActiveSlot) {
        int halfHeight = viewHeight >> 1;
        int halfWidth = viewWidth >> 1;
        int fifthWidth = viewWidth / 5;
        int quarterWidth = viewWidth >> 2;
        short[][] table;
        int row;
        if (!fromActiveSlot) {
            table = itemTable;
            row = bag[bagCursor];
        } else {
            table = itemTable;
            row = shownItem;
        }
        short item = table[row][0];
        g.setColor(0);
        g.fillRect(scrollX, scrollY, viewWidth, viewHeight);
        g.setColor(-2518528);
        g.setFont(font);
        int y = font.getHeight();
        if (fromActiveSlot) {
            strings.readString((short) 252, false, textBuffer);
            String header = textBuffer.toString();
            int headerWidth = font.stringWidth(header);
            g.drawString(header, scrollX + halfWidth - headerWidth / 2, y, 0);
            y += font.getHeight();
        }
        strings.readString(getRuleValue(item, (short) 0), false, textBuffer);
        String title = textBuffer.toString();
        int titleWidth = font.stringWidth(title);
        g.drawString(title, scrollX + halfWidth - titleWidth / 2, y, 0);
        // Centres the icon between the title and the middle of the view. With y 20, scrollY 0,
        // halfHeight 100 and maxCellHeight 16: 20 + (40 - 8) = 52.
        int iconY = y + ((scrollY + halfHeight - y) / 2 - itemIcons.maxCellHeight / 2);
        int statsTop = iconY;
        int iconX = scrollX + fifthWidth - itemIcons.maxCellWidth / 2;
        itemIcons.paint(g, 0, 0, getRuleValue(item, (short) 2), iconX, iconY);
        short price = itemTable[shownItem][3];
        int freeWidth = viewWidth - (iconX + itemIcons.maxCellWidth);
        int valueX = iconX + itemIcons.maxCellWidth + freeWidth / 2;
        int valueY = iconY + itemIcons.maxCellHeight / 2;
        int labelId = 9;
        short minValue = price;
        short maxValue = -1;
        // without a price, show the value range instead
        if (price < 1) {
            labelId = 44;
            minValue = itemTable[shownItem][1];
            maxValue = itemTable[shownItem][2];
        }
        drawLabeledValue(g, (short) labelId, (short) 0, minValue, maxValue, valueX, valueY, true, '\0');
        short typeOneValue = 0;
        short typeSevenValue = 0;
        short typeThirteenValue = 0;
        // Only record types 1, 7 and 13 are shown. The last record of each type wins, and an
        // absent type shows as +0.
        short recordCount = getEffectCount(item);
        for (short index = 0; index < recordCount; index++) {
            short type = getEffectField(item, index, (short) 1);
            short value = getEffectField(item, index, (short) 4);
            switch (type) {
                case 1:
                    typeOneValue = value;
                    break;
                case 7:
                    typeSevenValue = value;
                    break;
                case 13:
                    typeThirteenValue = value;
                    break;
                default:
                    break;
            }
        }
        g.setFont(bodyFont);
        int statsY = statsTop + itemIcons.maxCellHeight;
        int lineHeight = bodyFont.getHeight();
        int rowY = statsY + lineHeight;
        drawLabeledValue(g, (short) 14, (short) 0, typeOneValue, -1, scrollX + quarterWidth, rowY, true, '+');
        drawLabeledValue(g, (short) 50, (short) 0, typeSevenValue, -1, quarterWidth * 3, rowY, true, '+');
        rowY += lineHeight * 3 / 2;
        drawLabeledValue(g, (short) 168, (short) 0, typeThirteenValue, -1, quarterWidth, rowY, true, '+');
        if (price > 0) {
            // With a price, the minimum value goes in the second column, because the top line is
            // already showing the price.
            drawLabeledValue(g, (short) 44, (short) 0, itemTable[shownItem][1], -1, 3 * quarterWidth, rowY, true, '\0');
        }
        rowY += lineHeight;
        short descriptionId = getRuleValue(item, (short) 1);
        int remainingHeight = viewHeight - rowY;
        if (descriptionId != 0) {
            strings.readString(descriptionId, false, textBuffer);
            // Copied to a String first because drawWrappedText clears textBuffer.
            String description = textBuffer.toString();
            // center the estimated number of wrapped lines in the remaining space
            int textY = rowY + (remainingHeight / 2 - ((font.stringWidth(description) / viewWidth + 1) * (lineHeight * 3 / 2) - lineHeight / 2) / 2);
            drawWrappedText(g, description, scrollX, textY, viewWidth, bodyFont, -2518528, true);
        }
        itemOverviewDrawn = true;
    }

    /**
     * Draws "label[ suffix]: [prefix]value[-max]" with the label and value in their two colours.
     * For example, value 3 and max 7 give "Dmg: 3-7". A zero suffixId means no suffix, and a '\0'
     * prefix means no prefix.
     */
    private void drawLabeledValue(Graphics g, short labelId, short suffixId, int value, int maxValue, int x, int y, boolean centered, char prefix) {
        lineBuffer.setLength(0);
        strings.readString(labelId, false, textBuffer);
        lineBuffer.append((Object) textBuffer);
        if (suffixId != 0) {
            lineBuffer.append(' ');
            strings.readString(suffixId, false, textBuffer);
            lineBuffer.append((Object) textBuffer);
        }
        lineBuffer.append(": ");
        textBuffer.setLength(0);
        if (prefix != '\0') {
            textBuffer.append(prefix);
        }
        textBuffer.append(value);
        // a negative maximum means a single value rather than a range
        if (maxValue >= 0) {
            textBuffer.append('-').append(maxValue);
        }
        String valueText = textBuffer.toString();
        String labelText = lineBuffer.toString();
        int valueWidth = bodyFont.stringWidth(valueText);
        int labelWidth = bodyFont.stringWidth(labelText);
        g.setFont(bodyFont);
        if (centered) {
            // Centring shifts left by half the combined width of the label and value.
            x -= (valueWidth + labelWidth) / 2;
        }
        g.setColor(-2518528);
        g.drawString(labelText, x, y, Graphics.TOP | Graphics.LEFT);
        int valueX = x + labelWidth;
        g.setColor(-16733492);
        g.drawString(valueText, valueX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Word-wraps text into width, with lines 1.5 font heights apart. Returns the top of the last
     * line. Empty text draws an empty line and returns top.
     */
    private static int drawWrappedText(Graphics g, String text, int left, int top, int width, Font font, int color, boolean centered) {
        g.setFont(font);
        g.setColor(color);
        final int height = font.getHeight();
        int x = left;
        int lineY = top;
        final int length = text.length();
        textBuffer.setLength(0);
        lineBuffer.setLength(0);
        for (int i = 0; i < length; i++) {
            boolean inWord;
            // collect the next word into textBuffer
            do {
                char c;
                if (inWord = (c = text.charAt(i++)) != ' ') {
                    textBuffer.append(c);
                }
            } while (inWord && i < length);
            if (textBuffer.length() > 0) {
                final int wordWidth = font.stringWidth(textBuffer.toString());
                // A word that would overflow flushes the current line and starts a new one at the
                // left edge.
                if (x + wordWidth > left + width) {
                    x = left;
                    int lineX = left;
                    int anchor = 0;
                    if (centered) {
                        lineX = width / 2 + left;
                        anchor = Graphics.BASELINE | Graphics.HCENTER;
                    }
                    g.drawString(lineBuffer.toString(), lineX, lineY + height, anchor);
                    lineY += 3 * height / 2;
                    lineBuffer.setLength(0);
                }
                lineBuffer.append((Object) textBuffer);
                x += wordWidth;
            }
            if (!inWord) {
                final int spaceWidth = font.charWidth(' ');
                if (x + spaceWidth > left + width) {
                    x = left;
                    // The words collected so far are flushed as a line, as for a word that overflows.
                    g.drawString(lineBuffer.toString(), centered ? width / 2 + left : left, lineY + height, centered ? Graphics.BASELINE | Graphics.HCENTER : 0);
                    lineY += height * 3 / 2;
                    lineBuffer.setLength(0);
                }
                // Spaces are dropped at the start of a line.
                if (x != left) {
                    x += spaceWidth;
                    lineBuffer.append(' ');
                }
                // The inner loop already consumed the space. Stepping back lets the for-loop's
                // increment land just past it instead of skipping the next word's first character.
                i--;
            }
            textBuffer.setLength(0);
        }
        int lastX = left;
        int lastAnchor = 0;
        if (centered) {
            lastX = width / 2 + left;
            lastAnchor = Graphics.BASELINE | Graphics.HCENTER;
        }
        // The words still collected since the last flush are drawn as the final line.
        g.drawString(lineBuffer.toString(), lastX, lineY + height, lastAnchor);
        return lineY;
    }

// Main game state: runs the loop thread that steps the game through its screens and timers.
	@Override
	public final void run()
	{
		byte[] event;

		// Kick off the opening state sequence.
		dirtyFlag = false;
		// Opening order: state 44, then 2, 3 and the scrolling state 35.
		transition((byte)44);

		// Lines held back from the end of the scrolling text; set in state 31 and kept afterwards.
		short numlines = 0;

		// ---- Main game loop ----
		while (!finished)
		{
			// Spin-wait while the global pause flag is set
			while (appPaused)
			{
				try
				{
					Thread.sleep(50L);
				}
				catch (Exception e)
				{
				}
			}

			stateTick:
			{
				// A set exiting flag skips the state step for one pass and sends the game to state
				// 5.
				if (!exiting)
				{
					// Shift bounce one step toward zero every 25 ms.
					if (System.currentTimeMillis() - bounceStart > 25L)
					{
						if (bounce > 0)
						{
							bounce--;
						}
						else if (bounce < 0)
						{
							bounce++;
						}

						bounceStart = System.currentTimeMillis();
					}

					// ---- Dispatch on current game screen / state ----
					switch (screenState)
					{
					case 2:
						waitFrames(3000L);
						dirtyFlag = false;
						transition((byte)3);
						break stateTick;
					case 3:
						if (!musicAvailable)
						{
							waitFrames(3000L);
						}
						// If music is playing, wait for it to finish then stop it
						else if (menuTextIds[0][1] == 183)
						{
							// Keep waiting while the queue is empty or holds events other than type 2
							while (mediaPlayer.getState() == Player.STARTED
									&& (isQueueEmpty() || (event = popEvent()) != null && event[1] != 2))
							{
								// The wait ends at once when the player is no longer in state 400
								// (Player.STARTED). Every popped event that is not type 2 is
								// dropped here instead of reaching the main loop, and a null from
								// popEvent also ends the wait.
								display.repaintNow();

								try
								{
									Thread.sleep(50L);
								}
								catch (InterruptedException e)
								{
								}
							}

							// End any playing audio
							try
							{
								mediaPlayer.stop();
							}
							catch (MediaException e)
							{
							}
						}

						dirtyFlag = false;
						transition((byte)35);
						break stateTick;
					case 4:
						// While this waits, popped events of other types are dropped and never
						// reach the main loop.
						enterTime = System.currentTimeMillis();
						// Wait until the queue yields a type 2 event or 15 s elapse
						while (isQueueEmpty() || (event = popEvent()) != null && event[1] != 2)
						{
							// Toggle promptVisible every 500 ms and redraw
							if (System.currentTimeMillis() - lastPromptBlinkMs > 500L)
							{
								promptVisible  = !promptVisible;
								lastPromptBlinkMs  = System.currentTimeMillis();
								display.repaintNow();
							}

							// Give up after 15 s
							if (System.currentTimeMillis() - enterTime > 15000L)
							{
								enterTime = System.currentTimeMillis();
								transition((byte)35);
								break;
							}
						}

						// After the 15 s timeout the screen is already 35, so state 5 is entered
						// only when a type 2 event arrived.
						if (screenState != 35)
						{
							promptVisible = true;
							transition((byte)5);
						}

						break stateTick;
					case 9:
						// Toggle cursor[2] every 250 ms
						if (System.currentTimeMillis() - enterTime > 250L)
						{
							if (cursor[2] == 0)
							{
								cursor[2] = 1;
							}
							else
							{
								cursor[2] = 0;
							}

							enterTime = System.currentTimeMillis();
							display.repaintNow();
						}

						break stateTick;
					case 23:
						// 1500 ms timeout
						if (System.currentTimeMillis() - introStart > 1500L)
						{
							transition((byte)24);
						}
					// State 23 falls through into 12 after its timeout check, and 12 falls through
					// into 15/25 and then 16/18/28, so states 23 and 12 run all these blocks in
					// one pass.
					case 12:
						if (skillPointPending && effectCount == 0 && dyingUnits.size == 0)
						{
							transition((byte)9);
						}

						short blockTime  = getRuleValue(boardTiles[0][3], (short)4);

						if (player.stats[9] == 2 && System.currentTimeMillis() - idleStart > blockTime)
						{
							player.stats[9] = 0;
						}

						if (screenState != 23 && player.stats[13] > 0)
						{
							long now = System.currentTimeMillis();

							// Regenerate stats[13] on its interval
							if (now - lastHealthRegenMs > statTables[0][10][player.stats[12]])
							{
								lastHealthRegenMs = now;
								// maxHp >> 2 below is a quarter of the maximum. With a maximum
								// of 40, flashing stops once the value is above 10.
								short maxHp = statTables[0][0][player.stats[12]];
								player.stats[13] += player.stats[15];

								// cap at maximum
								if (player.stats[13] > maxHp)
								{
									player.stats[13] = maxHp;
								}

								// Above a quarter of the maximum, stop flashing
								if (player.stats[13] > maxHp >> 2)
								{
									flashing = false;
								}
							}

							// Regenerate stats[16] on its interval
							if (now - lastEnergyRegenMs > statTables[0][12][player.stats[12]])
							{
								lastEnergyRegenMs = now;
								short maxStat16 = statTables[0][8][player.stats[12]];
								player.stats[16] += statTables[0][13][player.stats[12]];

								// cap at maximum
								if (player.stats[16] > maxStat16)
								{
									player.stats[16] = maxStat16;
								}
							}
						}
					// Reached by fall-through from 23 and 12, as well as directly for 15 and 25.
					case 15:
					case 25:
						// waitTicks is zeroed first so this block runs once per negative value.
						if (waitTicks < 0)
						{
							waitTicks = 0;
							short messageId  = -1;
							int  nextState;
							byte playerState;

							if (screenState == 15)
							{
								if (player.stats[8] == 0)
								{
									// With stats[8] at 0, this spawns entity
									// OUTCOME_TEXT_IDS[3] and goes to state 28.
									messageId = OUTCOME_TEXT_IDS[3];
									nextState = 28;
								}
								else
								{
									// Target shares a row or column and stats[5] is positive
									if ((targetUnit.position[0] == player.position[0]
											|| targetUnit.position[1] == player.position[1])
											&& player.stats[5] > 0)
									{
										nextState = 16;
										playerState    = 7;
									}
									else
									{
										nextState = 12;
										playerState    = 0;
									}

									setState(playerState);
								}
							}
							else
							{
								nextState  = 12;
								boolean condMet = false;

								// Type 1 needs condition (0, 4) and type 2 needs (0, 5). Any other
								// type always passes.
								switch (propLockLevel)
								{
								case 1:
									condMet = hasCondition((byte)0, (byte)4);
									break;
								case 2:
									condMet = hasCondition((byte)0, (byte)5);
									break;
								default:
									condMet = true;
									break;
								}

								if (!condMet)
								{
									messageId = 180;
								}
								else
								{
									// Item pickup: remove the object from the grid
									level.removeObject(usedProp);
									removedObjects[removedObjectCount++] = usedProp;
									level.cellFlags[usedProp.position[1]][usedProp.position[0]] = 0;

									if (propHoldsItems)
									{
										playTrack((short)5);
										short itemOffsetY = 0;

										// Iterate over the two (amount, type) pairs
										for (int i = 0; i < 2; i++)
										{
											// Pair 0 is extra[0] (amount) with extra[1] (type),
											// and pair 1 is extra[2] with extra[3].
											short amount = (i == 0) ? usedProp.extra[0] : usedProp.extra[2];

											if (amount != 0)
											{
												// -1 = no amount shown for this pair
												int  iconFrame  = -1;
												short itemType      = (i == 0) ? usedProp.extra[1] : usedProp.extra[3];

												switch (itemType)
												{
												case 15:
													player.stats[14] += amount;
													iconFrame  = 1;

													if (player.stats[14] > 99)
													{
														player.stats[14] = 99;
													}

													break;
												case 14:
													player.stats[5] += amount;
													iconFrame  = 2;

													if (player.stats[5] > 99)
													{
														player.stats[5] = 99;
													}

													break;
												default:
													shownItem   = itemType;
													nextState = 26;

													// Append to the bag; select it if nothing is selected yet
													bag[bagCount++] = (byte)itemType;

													// bagCount counts the filled bag entries. The
													// first item added to an empty bag lands at index
													// 0, and with no selection bagCursor becomes 0.
													if (bagCursor < 0)
													{
														bagCursor = (byte)(bagCount - 1);
													}

													break;
												}

												if (iconFrame > -1)
												{
													addEffect(
															(short)(player.pixelPosition[0] - level.originOffset[0]),
															(short)((short)(player.pixelPosition[1] - (short)player.actorMap.anchors[player.animation][player.direction]
																	+ itemOffsetY) - level.originOffset[1]),
															amount,
															(short)iconFrame, (short)3);
													// Each shown amount moves the next label up by two
													// row spacings so the two pairs don't overlap.
													itemOffsetY -= (hudIcons.maxCellHeight << 1);
												}
											}
										}
									}
								}

								usedProp = null;
								playerState = 0;
								setState(playerState);
							}

							// -1 means no message entity is spawned for this outcome.
							if (messageId != -1)
							{
								addEffect(
										(short)(display.getClipWidth() >> 1),
										(short)(baseY - (statusBar.height << 1) - hud.charHeight),
										messageId, (short)0, (short)2);
							}

							transition((byte)nextState);
						}
					case 16:
					case 18:
					case 28:
						if (shaking)
						{
							// After 1 second: reset the layer offset back to origin
							if (System.currentTimeMillis() - shakeStartMs > 1000L)
							{
								((TileGrid)scene.mainLayer).originOffset[0] = shakeOrigin[0];
								((TileGrid)scene.mainLayer).originOffset[1] = shakeOrigin[1];
								shaking = false;
							}
							// Every 80 ms: shake the layer offset randomly
							else if (System.currentTimeMillis() - lastShakeMs > 80L)
							{
								lastShakeMs = System.currentTimeMillis();

								// Random offset within ±10 on each axis
								int shakeX = randomInRange(-10, 10);
								int shakeY = randomInRange(-10, 10);
								((TileGrid)scene.mainLayer).originOffset[0] = shakeOrigin[0] + shakeX;
								((TileGrid)scene.mainLayer).originOffset[1] = shakeOrigin[1] + shakeY;
							}
						}

						if (targetUnit != null)
						{
							if (screenState == 16 && player.stats[8] == 0)
							{
								// The elapsed time is cut to a short, so it stays non-negative
								// only for gaps up to 32767 ms.
								waitTicks = (short)(System.currentTimeMillis() - turnStartMs);

								// stats[2] is the wait in ms after turnStartMs before the turn
								// resolves.
								if (waitTicks >= player.stats[2])
								{
									counterPending = false;

									// A negative attackType spawns entity 124 instead of playing a
									// turn.
									if (attackType > -1)
									{
										if (state != 4 && state != 5)
										{
											short animCode = attackType;

											if (performAttack())
											{
												setState((byte)4);
												playTrack(comboTracks[animCode]);
											}
										}
									}
									else
									{
										addEffect(
												(short)(display.getClipWidth() >> 1),
												(short)(baseY - (statusBar.height << 1) - hud.charHeight),
												(short)124, (short)0, (short)2);
									}

									if (instance.screenState != 29)
									{
										transition((byte)15);
									}
								}
							}
						}
						else if (state == 0 && (
								screenState == 28 || screenState == 18 ||
								screenState == 16 || screenState == 15))
						{
							// No target left — return to state 12
							transition((byte)12);
						}

						updateBattle(display.getKeyStates());
						// This break leaves only the switch, not stateTick, so the effect, blink,
						// flash and redraw timing below runs only in states 12, 15, 16, 17, 18,
						// 23, 25 and 28. Every other state skips it.
						break;
					case 17:
						break;
					case 26:
						if (itemOverviewDrawn)
						{
							itemOverviewDrawn = false;
							waitFrames(4000L);
							transition((byte)12);
						}

						break stateTick;
					case 27:
						loadGame();

						if (scene != null)
						{
							transition((byte)36);
							display.repaintNow();
						}

						break stateTick;
					case 29:
						// Row layout of pages: [0] is the delay in ms (0 or less never
						// advances), [1] is the next state code, and [2] and [3] are compared
						// before collecting objects at [3].
						if (pageDrawn && pages[currentPage][0] > 0 && System.currentTimeMillis() - pageStartMs > pages[currentPage][0])
						{
							if (pages[currentPage][3] > -1 && pages[currentPage][3] != pages[currentPage][2])
							{
								collectObjectsAt(pages[currentPage][3], true);
							}

							byte nextCode = (byte)pages[currentPage][1];

							// Page 50 is the one state 42 sets on first start. It always leads to
							// state 5, whatever its row says.
							if (currentPage == 50)
							{
								transition((byte)5);
							}
							// Return to the previous screen
							else if (nextCode == 0)
							{
								transition(lastState);
							}
							else if (nextCode > 0)
							{
								transition(nextCode);
							}
							// Negative value: switch to that page
							else
							{
								pageDrawn = false;
								// A negative code names a page, so -7 opens page 7 and restarts
								// its delay.
								currentPage   = (short)(-nextCode);
								pageStartMs = System.currentTimeMillis();
								display.repaintNow();
							}
						}

						break stateTick;
					case 31:
						// State 31 records lineCount and falls through into the shared scrolling
						// code. For 30 and 35, numlines keeps whatever 31 last set.
						numlines = lineCount;
					case 30:
					case 35:
						textScrollY += scrollStep;

						// Scrolled past the top row: move on to the next line
						if (textScrollY < -(lineHeight << 1))
						{
							if (firstTextLine < lineBuffer.length() - numlines)
							{
								// With lineHeight 12, a textScrollY below -24 gets 12 added back and
								// the cursor moves on one line.
								textScrollY += lineHeight;
								firstTextLine++;
							}
							// Clamp: stop scrolling at the last row
							else
							{
								// Undo this pass's step so the text stays put at the end.
								textScrollY -= scrollStep;
							}
						}
						else if (textScrollY > 2 && screenState == 31)
						{
							// Scroll back to the previous line
							if (firstTextLine > 0)
							{
								textScrollY -= lineHeight;
								firstTextLine--;
							}
							// Clamp: stop scrolling at the first row
							else
							{
								textScrollY -= scrollStep;
							}
						}

						// Leave when the last line is reached
						if (firstTextLine == lineBuffer.length() - 1 && screenState != 31)
						{
							// State 31 never leaves here. States 30 and 35 return to lastState
							// once the cursor reaches the last line.
							transition(lastState);
						}

						display.repaintNow();

						try
						{
							Thread.sleep(40L);
						}
						catch (Exception e)
						{
						}

						break stateTick;
					case 36:
					{
						// curtainHeight falls by 10 every 40 ms, and once it is below 1 the game moves
						// to state 12.
						if (curtainHeight < 1)
						{
							transition((byte)12);
							break stateTick;
						}

						if (System.currentTimeMillis() - lastCurtainStepMs > 40L)
						{
							curtainHeight -= 10;
							lastCurtainStepMs  = System.currentTimeMillis();
						}

						short frameGap = (short)(System.currentTimeMillis() - lastFrameTime);

						if (frameGap > 50L)
						{
							display.repaintNow();
							lastFrameTime = System.currentTimeMillis();
						}

						break stateTick;
					}
					case 37:
					{
						// Mirror of state 36: curtainHeight rises by 10 every 40 ms until it passes
						// curtainMaxHeight by more than 10.
						if (curtainHeight > curtainMaxHeight + 10)
						{
							display.repaintNow();
							lastFrameTime = System.currentTimeMillis();
							transition((byte)12);
							break stateTick;
						}

						if (System.currentTimeMillis() - lastCurtainStepMs > 40L)
						{
							curtainHeight += 10;
							lastCurtainStepMs = System.currentTimeMillis();
						}

						short frameGap = (short)(System.currentTimeMillis() - lastFrameTime);

						if (frameGap > 50L)
						{
							display.repaintNow();
							lastFrameTime = System.currentTimeMillis();
						}

						break stateTick;
					}
					case 42:
					{
						boolean saveOk = false;

						try
						{
							// The store holds one single-byte record with id 1, and saveOk turns
							// true only when that record had to be added. Any exception leaves
							// saveOk false and takes the text path.
							RecordStore saveStore = RecordStore.openRecordStore(FIRST_RUN_STORE_NAME, true);
							byte[]      saveData  = new byte[1];

							if (saveStore.getNumRecords() == 1)
							{
								saveStore.setRecord(1, saveData, 0, saveData.length);
							}
							else
							{
								// No record yet: this is the first start
								saveStore.addRecord(saveData, 0, saveData.length);
								saveOk = true;
							}
							saveStore.closeRecordStore();
						}
						catch (Exception e)
						{
						}

						if (saveOk)
						{
							currentPage = 50;
							transition((byte)29);
							break stateTick;
						}

						// State 30 returns to lastState when its text ends, so this leads on to
						// state 5; it is set after the transition, which records 42 there.
						prepareText((short)40);
						transition((byte)30);
						lastState = 5;
						break stateTick;
					}
					case 43:
						// Step panCell one unit toward panTargetCell every 80 ms
						if (System.currentTimeMillis() - timestamps[panTimerSlot] > 80L)
						{
							if (panCell[0] < panTargetCell[0])
							{
								panCell[0]++;
							}
							else if (panCell[0] > panTargetCell[0])
							{
								panCell[0]--;
							}

							if (panCell[1] < panTargetCell[1])
							{
								panCell[1]++;
							}
							else if (panCell[1] > panTargetCell[1])
							{
								panCell[1]--;
							}

							// On arrival the state switches to 12, but the final position is still
							// drawn in this pass.
							if (panCell[0] == panTargetCell[0] && panCell[1] == panTargetCell[1])
							{
								transition((byte)12);
							}

							((TileGrid)scene.mainLayer).renderArea(
									panCell[0], panCell[1], scrollX, scrollY, viewWidth, viewHeight);
							display.repaintNow();
							timestamps[panTimerSlot] = System.currentTimeMillis();
						}

						break stateTick;
					case 44:
						if (splashImage != null && splashImage.extra[0] != 0)
						{
							waitFrames(3000L);
						}

						dirtyFlag = false;
						transition((byte)2);
						break stateTick;
					default:
						break stateTick;
					}

					// ---- Timed render-tick logic ----
					// Every 40 ms, advance the active effects and recycle those older than 1 s.
					if (System.currentTimeMillis() - timestamps[effectTimerSlot] > 40L)
					{
						for (int i = 0; i < effectCount; i++)
						{
							if (activeEffects[i][2] != -1)
							{
								activeEffects[i][4]++;

								if (System.currentTimeMillis() - timestamps[activeEffects[i][6]] > 1000L)
								{
									short[] expired = activeEffects[i];
									// The finished array moves to the end of the live range and is
									// kept for reuse. The effect swapped into slot i is first
									// advanced on the next 40 ms pass.
									freeSlot(expired[6]);

									// Move the last active effect into this slot
									if (i != effectCount - 1)
									{
										activeEffects[i]  = activeEffects[effectCount - 1];
										activeEffects[effectCount - 1] = expired;
									}

									effectCount--;
								}
							}
						}

						timestamps[effectTimerSlot] = System.currentTimeMillis();
					}

					// Blink the objects in dyingUnits, shortening the interval each time until they are removed
					if (dyingUnits.size > 0)
					{
						Object[] keys = dyingUnits.objects;
						int  count = dyingUnits.size;

						for (int i = 0; i < count; i++)
						{
							ActorState actor = (ActorState)keys[i];

							if (System.currentTimeMillis() - actor.startTime > actor.timer)
							{
								if (actor.timer < 16L)
								{
									// remove the object from the grid
									dyingUnits.removeByObject(actor);
									// Index and count step back with the removal so the loop stays
									// inside the shrunk map.
									i--;
									count--;
									level.removeObject(actor);
								}
								else
								{
									// Each toggle shortens the interval by 16 ms. A timer of 64
									// toggles after 64, 48, 32 and 16 ms and drops to 0, and the
									// object is removed on the next pass.
									actor.timer  -= 16L;
									actor.startTime  = System.currentTimeMillis();
									actor.visible = !actor.visible;
								}
							}
						}
					}

					// Toggle healthBarVisible every 250 ms while flashing
					if (flashing)
					{
						if (System.currentTimeMillis() - lastFlashMs > 250L)
						{
							healthBarVisible = !healthBarVisible;
							lastFlashMs  = System.currentTimeMillis();
						}
					}
					else
					{
						healthBarVisible = true;
					}

					// Cut to a short like the other elapsed values, so a gap over 32767 ms reads
					// as negative.
					short frameGap = (short)(System.currentTimeMillis() - lastFrameTime);

					if (frameGap > 50L)
					{
						// Scaled by 100, so a 60 ms gap gives 6000. Passes of 50 ms or less use
						// the fixed 5000.
						scaledFrameTime = (int)(100L * frameGap);
						display.repaintNow();
						lastFrameTime = System.currentTimeMillis();
					}
					else
					{
						scaledFrameTime = 5000;
					}
				}
				else
				{
					exiting = false;
					transition((byte)5);
				}
			}

			// ---- Passive effect while equipSlots[2] is 10 ----
			if (equipSlots[2] == 10)
			{
				// Runs outside stateTick, once per loop pass, and only in the battle states
				// listed.
				switch (screenState)
				{
				case 15:
				case 16:
				case 18:
				case 28:
					// Every getItemRule(10, 3) ms, this adds getItemRule(10, 6) to stats[16],
					// capped at playerBaseStats[8], then takes getItemRule(10, 4) damage.
					if (System.currentTimeMillis() - lastBattleTickMs > getItemRule((short)10, (short)3))
					{
						lastBattleTickMs = System.currentTimeMillis();
						player.stats[16] += getItemRule((short)10, (short)6);

						if (player.stats[16] > playerBaseStats[8])
						{
							player.stats[16] = playerBaseStats[8];
						}

						takeDamage(getItemRule((short)10, (short)4));
					}

					break;
				default:
					break;
				}
			}

			// ---- Handle one queued input event per pass ----
			event = popEvent();

			// Only one event is handled per pass: type 1 goes to handleKeyPress and every other type
			// to handleKeyRelease. States 3 and 4, which wait inside the pass, consume events
			// themselves.
			if (event != null)
			{
				if (event[1] == 1)
				{
					handleKeyPress(event[0]);
				}
				else
				{
					handleKeyRelease(event[0]);
				}
			}
		}
	}

	/**
	 * Refreshes the display until the timeout elapses or a pressed key has been released.
	 *
	 * @param timeoutMs Timeout in milliseconds
	 */
	private void waitFrames(long timeoutMs)
	{
		boolean  released  = false;
		// hadKeys starts false, so keys held down on entry must be released before the wait can
		// end early.
		boolean hadKeys = false;
		enterTime = System.currentTimeMillis();

		while (System.currentTimeMillis() - enterTime < timeoutMs && !released)
		{
			boolean hasKeys = false;
			boolean[] keyStates = display.getKeyStates();
			int keyCount = keyStates.length;

			for (int i = 0; i < keyCount; i++)
			{
				hasKeys |= keyStates[i];
			}

			// Done once keys were down on the previous pass and are all up now
			released = !hasKeys && hadKeys;
			// The wait ends on a release, not a press: keys down on one pass and none down on the
			// next.
			hadKeys = hasKeys;

			display.repaintNow();
		}
	}

/**
 * Screen-state machine for the game. Nearly every change of screenState, and most
 * state-specific setup and teardown, happens in transition().
 */
   /**
    * Runs in four steps: teardown for the state being left (screenState), setup for newState,
    * recording lastState, and finally storing newState and repainting the display for some states.
    * Several setups call transition() again, so one call can pass through more than one state.
    */
   public final void transition(byte newState)
   {
      resetEventQueue();
      // Keyed on the state being left. Music overlays disposed here are nulled so the matching
      // setup reloads them the next time that state is entered.
      switch (this.screenState)
      {
         case 2:
            this.logoImage.onReset();
            this.logoImage = null;
            break;
         case 3:
            this.introImageBottom.onReset();
            this.introImageBottom = null;
            this.introImageTop.onReset();
            this.introImageTop = null;
            break;
         case 5:
            this.menuReady = false;
            break;
         case 9:
         case 19:
         case 20:
         case 31:
            // Measures how long these menu-like states were open, counted from the pauseStartMs
            // stamp taken when they were entered.
            pausedMs = System.currentTimeMillis() - pauseStartMs;
            // When returning to state 12, startTime is pushed forward by the time spent here.
            if (newState == 12) startTime += pausedMs;
            break;
         case 16:
         case 28:
            pausedMs = 0L;
            break;
         case 17:
            pausedMs = System.currentTimeMillis() - pauseStartMs;
            blinkTimeMs = System.currentTimeMillis();
            targetMarkerVisible = true;
            break;
         case 22:
            pausedMs = System.currentTimeMillis() - pauseStartMs;
            break;
         case 29:
            effectShown = false;
            // position[1] is the row and position[0] the column of level.cellFlags.
            level.cellFlags[player.position[1]][player.position[0]] = 0;
            break;
         case 36:
            saveGame();
            // Spawns entity 134 centred horizontally, one HUD line above the vertical middle. For
            // a 240x320 view that is x=120, y=160-lineHeight.
            addEffect((short)(viewWidth >> 1), (short)((viewHeight >> 1) - hud.charHeight), (short)134, (short)0, (short)2);
            break;
         case 43:
            freeSlot(panTimerSlot);
            break;
         case 44:
            this.splashImage.onReset();
            this.splashImage = null;
            break;
         default:
            break;
      }

      // Keyed on the state being entered. At this point screenState still holds the previous
      // state, and several cases rely on that.
      switch (newState)
      {
         case 2:
            if (this.logoImage == null)
            {
               this.logoImage = (Sprite)this.strings.loadRecord((short)273, false);
               this.logoImage.dispatch(null);
               this.logoImage.disposeController();
            }
            this.dirtyFlag = true;
            break;
         case 3:
            playMidi(BABEL_MUSIC_PATH);
            menuMusicLoaded = true;
            if (this.introImageTop == null)
            {
               this.introImageTop = (Sprite)this.strings.loadRecord((short)272, false);
               this.introImageTop.dispatch(null);
               this.introImageTop.disposeController();
            }
            if (this.introImageBottom == null)
            {
               this.introImageBottom = (Sprite)this.strings.loadRecord((short)271, false);
               this.introImageBottom.dispatch(null);
               this.introImageBottom.disposeController();
            }
            this.dirtyFlag = true;
            break;
         case 4:
            if (this.titleImage == null)
            {
               this.titleImage = (Sprite)this.strings.loadRecord((short)270, false);
               this.titleImage.dispatch(null);
               this.titleImage.disposeController();
            }
            this.dirtyFlag = true;
            enterTime = System.currentTimeMillis();
            this.lastPromptBlinkMs = System.currentTimeMillis();
            // 400 is Player.STARTED, so the track only restarts when it is not already playing.
            // mediaPlayer must be non-null whenever musicAvailable is true and menuTextIds[0][1]
            // is 183.
            if (musicAvailable && menuTextIds[0][1] == 183 && mediaPlayer.getState() != Player.STARTED)
            {
               playMidi(THEME_MUSIC_PATH);
            }
            break;
         case 5:
            openedFromBoard = false;
            openedFromBag = false;
            this.menuReady = false;
            if (this.titleImage == null)
            {
               this.titleImage = (Sprite)this.strings.loadRecord((short)270, false);
               this.titleImage.dispatch(null);
               this.titleImage.disposeController();
            }
            // Without music, menu item [0][1] is disabled and menuTextIds[0][1] is forced to 182.
            // Only 183 lets music play in this state and in state 4.
            if (!musicAvailable)
            {
               this.menuItemEnabled[0][1] = false;
               menuTextIds[0][1] = 182;
            }
            else if (menuTextIds[0][1] == 183)
            {
               // menuMusicLoaded is set on entering state 3. After that the existing player is
               // resumed rather than reloaded, and a MediaException leaves it silent.
               if (!menuMusicLoaded)
               {
                  playMidi(THEME_MUSIC_PATH);
               }
               else
               {
                  try
                  {
                     mediaPlayer.start();
                  }
                  catch (MediaException ex)
                  {
                  }
               }
            }
            this.currentMenu = 0;
            this.menuItem = 0;
            this.menuReady = true;
            break;
         case 6:
            try
            {
               // Used only as an existence test. openRecordStore(..., false) throws if store "a"
               // is missing and getRecord(1) throws if record 1 is absent, and either case
               // disables menu item [1][0]. Store "c" is tested the same way for [1][2].
               RecordStore playerStore = RecordStore.openRecordStore(SAVE_STORE_NAME, false);
               try
               {
                  playerStore.getRecord(1);
               }
               finally
               {
                  playerStore.closeRecordStore();
               }
               this.menuItemEnabled[1][0] = true;
            }
            catch (Exception ex)
            {
               this.menuItemEnabled[1][0] = false;
            }
            try
            {
               RecordStore levelStore = RecordStore.openRecordStore(FIRST_RUN_STORE_NAME, false);
               try
               {
                  levelStore.getRecord(1);
               }
               finally
               {
                  levelStore.closeRecordStore();
               }
               this.menuItemEnabled[1][2] = true;
            }
            catch (Exception ex)
            {
               this.menuItemEnabled[1][2] = false;
            }
            this.currentMenu = 1;
            this.menuItem = 0;
            break;
         case 7:
            this.currentMenu = 2;
            this.menuItem = 2;
            break;
         case 8:
            if (player.stats[9] != 0) player.stats[9] = 0;
            break;
         case 9:
            openedFromBoard = true;
            openedFromBag = false;
            pauseStartMs = System.currentTimeMillis();
            this.busyFlag = true;
            if (this.skillIcons == null) this.initPanels();
            // cursor[0] is the board column and cursor[1] the row. Column 0, row 0 is never
            // accepted as a starting cell.
            short cursorColumn = this.cursor[0];
            short cursorRow = this.cursor[1];
            // When the current cell cannot be selected, move the cursor to the first one that can
            if (
               (cursorColumn == 0 && cursorRow == 0) ||
               (skillPointPending && columnProgress[cursorColumn] < cursorRow) ||
               (skillPointPending && player.stats[12] + 2 - 1 < columnProgress[cursorColumn] && !hasCondition((byte)cursorColumn, (byte)cursorRow)) ||
               (skillPointPending && hasCondition((byte)cursorColumn, (byte)cursorRow)) ||
               boardTiles[cursorColumn][cursorRow] < 0
            )
            {
               // Row-major search for the first cell with a non-negative tile that, under
               // skillPointPending, also passes the stats[12]+1 >= columnProgress[row] check and has no
               // condition. If no cell qualifies, the cursor keeps its previous value.
               short i = 0;
               short j;
               boolean found = false;
               while (i < boardTiles.length && !found)
               {
                  j = 0;
                  while (j < boardTiles[i].length && !found)
                  {
                     if (boardTiles[i][j] > -1)
                     {
                        if (!skillPointPending)
                        {
                           this.cursor[0] = i;
                           this.cursor[1] = j;
                           found = true;
                        }
                        else
                        {
                           if ((player.stats[12] + 2 - 1 < columnProgress[i]) || hasCondition((byte)i, (byte)j))
                           {
                              found = false;
                           }
                           else
                           {
                              this.cursor[0] = i;
                              this.cursor[1] = j;
                              found = true;
                           }
                        }
                     }
                     j++;
                  }
                  i++;
               }
            }
            // Keeps one row above the cursor visible. Row 3 gives 2, while rows
            // 0 and 1 both give 0.
            this.firstVisibleRow = (short)(this.cursor[1] - 1);
            if (this.firstVisibleRow < 0) this.firstVisibleRow = 0;

            while (System.currentTimeMillis() - enterTime < 2000L) this.display.repaintNow();

            // busyFlag stays set through the spin above, which keeps repainting the display until
            // 2000 ms have passed since enterTime.
            this.busyFlag = false;
            break;
         case 10:
            cardDrawn = false;
            break;
         case 12:
            if (this.screenState == 19 || this.screenState == 15 || this.screenState == 25 || this.screenState == 18) this.bounce = -(largeTextRenderer.charHeight << 1);
            this.lastFrameTime = System.currentTimeMillis();
            lastHealthRegenMs = System.currentTimeMillis();
            lastEnergyRegenMs = System.currentTimeMillis();
            if (effectTimerSlot < 0) effectTimerSlot = allocSlot();
            break;
         case 13:
            {
               // Set before the scene is released and the level loaded, so code called from here
               // already sees state 13.
               this.screenState = newState;
               short[] savedStats = null;
               if (this.releaseScene())
               {
                  // releaseScene() returning true means the current player's stats are carried
                  // across unloadLevel() and put back onto the newly loaded player.
                  savedStats = player.stats;
                  this.unloadLevel();
               }

               this.statusBar.row = 4;
               this.statusBar.setValue(0);
               // pendingLevel is consumed here. levelIndex keeps the index and pendingLevel becomes -1.
               levelIndex = pendingLevel;
               pendingLevel = -1;
               levelNameId = levelNameIds[levelIndex];
               instance.strings.cacheStrings((short)181, (short)181);
               instance.strings.cacheStrings((short)172, (short)172);
               instance.strings.cacheStrings(levelNameId, levelNameId);
               this.display.repaintNow();
               // If loading fails, everything below is skipped, but the tail of transition() still
               // stores 13 as screenState.
               if (!loadLevel(LEVEL_SCENE_IDS[levelIndex], this.display.getClipX(), this.display.getClipY(), this.display.getClipWidth(), this.display.getClipHeight(), this))
               {
                  break;
               }
               if (savedStats != null) player.stats = savedStats;

               refreshStats((short)1);
               this.initPanels();
               this.hudIcons = (AnimatedSprite)this.strings.loadRecord((short)316, false);
               this.hudIcons.loadGroup(null, 0, (short)0, true, true, false, null);
               this.hudIcons.disposeController();
               // Layout example for getClipWidth()=240: nineTenthsWidth=216 and barWidth=108, so upperBarX=60-54=6, modeIconX=6,
               // and lowerBarX=120-54=66.
               int nineTenthsWidth = (this.display.getClipWidth() / 10) * 9;
               int barWidth = ((nineTenthsWidth / 2));
               this.upperBarX = ((this.display.getClipWidth() / 4) - (barWidth / 2));
               this.upperBarY = (largeTextRenderer.charHeight / 2);
               this.counterX = ((this.display.getClipWidth() * 3) / 4) - (((((this.hudIcons.maxCellWidth * 3) + (largeTextRenderer.charWidth * 5)) / 2)));
               this.counterY = (largeTextRenderer.charHeight / 2);
               this.modeIconX = (this.upperBarX);
               this.modeIconY = (this.display.getClipHeight() - this.hudIcons.maxCellHeight - (largeTextRenderer.charHeight / 2) - (largeTextRenderer.charHeight << 1));
               this.lowerBarX = ((this.display.getClipWidth() / 2) - (barWidth / 2));
               this.baseY = (this.display.getClipHeight() - largeTextRenderer.charHeight);
               this.itemIcons = (AnimatedSprite)this.strings.loadRecord((short)308, false);
               this.itemIcons.loadGroup(null, 0, (short)0, true, true, false, null);
               this.itemIcons.disposeController();
               this.backgroundImage = (Sprite)this.strings.loadRecord((short)269, false);
               this.backgroundImage.dispatch(null);
               this.backgroundImage.disposeController();
               this.bannerSprite = (AnimatedSprite)this.strings.loadRecord((short)312, false);
               this.bannerSprite.dispatch(null);
               this.bannerSprite.disposeController();
               break;
            }
         case 14:
            openedFromBag = true;
            openedFromBoard = false;
            // Evaluated as A || (B && C). With bagCount 3, slot 3 becomes 0 and slot -1 becomes
            // 0. With bagCount 0, slot -1 stays -1.
            if (bagCursor + 1 > bagCount || bagCursor < 0 && bagCount > 0)
            {
               bagCursor = 0;
            }
            break;
         case 15:
            if (this.screenState == 12) this.bounce = (largeTextRenderer.charHeight);
            resetSequence();
            if (this.screenState == 17 || this.screenState == 19)
            {
               // Returning from states 17 or 19, every non-player entity's actionTime moves
               // forward by pausedMs, so time spent in those states does not count toward their
               // next action.
               int count = level.typeTwoObjects.size;
               Object[] objects = level.typeTwoObjects.objects;
               for (int k = 0; k < count; k++)
               {
                  if (objects[k] != player)
                  {
                     ActorState entity = (ActorState)objects[k];
                     entity.startTime += pausedMs;
                  }
               }
            }
            // Re-entering 15 from 15 keeps the player's current timer.
            if (this.screenState != newState) player.startTime = System.currentTimeMillis();
            break;
         case 16:
            turnStartMs = System.currentTimeMillis();
            if (player.stats[8] == 0)
            {
               // Integer division by the longest combo, which GameData measures when it loads the
               // rules. For example, 3 gives 33.
               comboStepPercent = (short)(100 / longestCombo);
               setState((byte)3);
            }
            else
            {
               player.startTime = System.currentTimeMillis();
               comboStepPercent = 100;
               setState((byte)8);
               // The nested call runs state 15's setup. When it returns, this call continues, and
               // screenState ends as 16.
               this.transition((byte)15);
            }
            break;
         case 17:
            if (this.screenState == 12) this.bounce = largeTextRenderer.charHeight;
            collectNearbyUnits((short)-1);
            pauseStartMs = System.currentTimeMillis();
            break;
         case 18:
            approachStartMs += pauseStartMs;
            if (this.screenState == 12) this.bounce = largeTextRenderer.charHeight;
            break;
         case 19:
            {
               openedFromBoard = false;
               openedFromBag = false;
               short temp = player.stats[14];
               // Item [3][2] needs stats[14] > 0 and a wait, since lastHealTickMs, longer than rule
               // (43, 6) in milliseconds.
               if (temp > 0 && System.currentTimeMillis() - lastHealTickMs > getRuleValue((short)43, (short)6))
               {
                  this.menuItemEnabled[3][2] = true;
               }
               else
               {
                  this.menuItemEnabled[3][2] = false;
               }

               temp = boardTiles[0][3];
               int delayMs = getRuleValue(temp, (short)3) * 1000;
               // Item [3][3] needs state != 2, a condition on cell (0,3), and more than
               // rule(tile,3) seconds since startTime. For example, a rule of 5 requires 5000 ms.
               if ((state != 2 && hasCondition((byte)0, (byte)3) && System.currentTimeMillis() - startTime > delayMs))
               {
                  this.menuItemEnabled[3][3] = true;
               }
               else
               {
                  this.menuItemEnabled[3][3] = false;
               }

               collectNearbyUnits(player.stats[18]);
               if (player.facing == 0 && activeUnitCount >= 2)
               {
                  this.menuItemEnabled[3][1] = true;
               }
               else
               {
                  this.menuItemEnabled[3][1] = false;
               }
               pauseStartMs = System.currentTimeMillis();
               this.currentMenu = 3;
               this.menuItem = 0;
               break;
            }
         case 20:
            {
               // Item [4][1] is enabled only while dyingUnits is empty.
               if (dyingUnits.size > 0)
               {
                  this.menuItemEnabled[4][1] = false;
               }
               else
               {
                  this.menuItemEnabled[4][1] = true;
               }
               openedFromBoard = false;
               openedFromBag = false;
               pauseStartMs = System.currentTimeMillis();
               this.currentMenu = 4;
               this.menuItem = 0;
               break;
            }
         case 22:
         case 31:
            pauseStartMs = System.currentTimeMillis();
            break;
         case 23:
            introStart = System.currentTimeMillis();
            skillPointPending = false;
            break;
         case 24:
            this.currentMenu = 5;
            this.menuItem = 1;
            break;
         case 25:
            if (this.screenState == 12) this.bounce = (largeTextRenderer.charHeight);
            player.startTime = System.currentTimeMillis();
            addEffect((short)(this.display.getClipWidth() >> 1),
              (short)((this.baseY - (this.statusBar.height << 1)) - hud.charHeight),
              (short)184, (short)0, (short)2);
            break;
         case 26:
            itemOverviewDrawn = false;
            break;
         case 28:
            resetSequence();
            comboStepPercent = 100;
            break;
         case 29:
            pauseStartMs = System.currentTimeMillis();
            if (this.bannerSprite == null)
            {
               this.bannerSprite = (AnimatedSprite)this.strings.loadRecord((short)312, false);
               this.bannerSprite.dispatch(null);
               this.bannerSprite.disposeController();
            }
            pageStartMs = System.currentTimeMillis();
            break;
         case 33:
            this.currentMenu = 6;
            this.menuItem = 1;
            break;
         case 34:
            this.currentMenu = 7;
            this.menuItem = 1;
            break;
         case 35:
            this.prepareText((short)142);
            scrollStep = -1;
            textScrollY = (short)viewHeight;
            enterTime = System.currentTimeMillis();
            this.lastState = 4;
            break;
         case 36:
            this.lastFrameTime = System.currentTimeMillis();
            lastCurtainStepMs = System.currentTimeMillis();
            curtainMaxHeight = this.display.getClipHeight();
            curtainWidth = this.display.getClipWidth();
            curtainOrigin = this.display.getClipX();
            curtainHeight = curtainMaxHeight;
            this.screenState = newState;
            break;
         case 37:
            this.lastFrameTime = System.currentTimeMillis();
            lastCurtainStepMs = System.currentTimeMillis();
            curtainMaxHeight = this.display.getClipHeight();
            curtainWidth = this.display.getClipWidth();
            curtainOrigin = this.display.getClipX();
            // curtainHeight starts at the bottom (curtainMaxHeight) only when coming from state 6, and at 0
            // otherwise.
            curtainHeight = (this.lastState == 6 ? curtainMaxHeight : 0);
            this.screenState = newState;
            break;
         case 38:
            {
               // Each byte becomes one char with no charset decoding. If the resource is missing,
               // read() on null throws, the exception is swallowed, and textBuffer stays empty.
               InputStream textStream = this.getClass().getResourceAsStream(CUSTOM_LEVEL_PATH);
               int c;
               textBuffer.setLength(0);
               try
               {
                  while ((c = textStream.read()) > -1) textBuffer.append((char)c);
               }
               catch (Exception ex)
               {
               } finally
               {
                  if (textStream != null) try
                  {
                     textStream.close();
                  }
                  catch (Exception ex)
                  {
                  }
               }
               instance.screenState = 38;
               break;
            }
         case 39:
            textFormOpen = true;
            FourthSealMIDlet.instance.showTextForm();
            // Blocks the calling thread, checking every 2 seconds, until textFormOpen is cleared.
            // Nothing in this method clears it.
            while (textFormOpen)
            {
               try
               {
                  Thread.sleep(2000L);
               } catch (Exception e)
               {
               }
            }
            this.display.repaintNow();
            transition((byte)40);
            // newState is reassigned so the tail of this call records 5, not 39, as the final
            // screenState.
            this.screenState = newState = 5;
            break;
         case 40:
            {
               // Downloads data from the address in /url.txt, sending the entered key
               Connection con = null;
               InputStream is = null;
               try {
                  int c;
                  this.screenState = 40;
                  textBuffer.setLength(0);
                  InputStream linkStream = instance.getClass().getResourceAsStream("/url.txt");
                  // Reads only the first line. Reading stops at a newline (10), a zero byte or end
                  // of stream.
                  while ((c = linkStream.read()) > 0 && c != 10)
                  {
                     textBuffer.append((char)c);
                  }
                  linkStream.close();
                  onKeyUp(0);
                  textBuffer.append("?key=");
                  textBuffer.append(FourthSealMIDlet.instance.textField.getString());
                  levelNumber = 1;
                  // A URL that does not yield an HttpConnection throws ClassCastException, which
                  // ends in the catch with levelNumber 3.
                  con = (HttpConnection)Connector.open(textBuffer.toString());
                  if ((is = ((InputConnection)con).openInputStream()) != null)
                  {
                     // levelNumber serves as a result code: 1 when streamToRecords returns 0 or
                     // more, its negative return value otherwise, and 3 on any exception.
                     if ((levelNumber = this.strings.streamToRecords((byte)1, is, this)) > -1) levelNumber = 1;
                  }
                  // Nulled after closing so the finally block does not close it a second time.
                  con.close();
                  con = null;
               } catch (Exception ex) {
                  ex.printStackTrace();
                  levelNumber = 3;
               } finally {
                  if (is != null) {
                     try {
                        is.close();
                     } catch (Exception e) {
                     }
                  }
                  if (con != null) {
                     try {
                        con.close();
                     } catch (Exception e) {
                     }
                  }
               }
               this.transition((byte)41);
               break;
            }
         case 41:
            this.screenState = 41;
            this.display.repaintNow();
            // The result screen stays up through waitFrames(4000L) and then returns to state 5.
            waitFrames(4000L);
            this.transition((byte)5);
            break;
         case 43:
            pauseStartMs = System.currentTimeMillis();
            panTimerSlot = allocSlot();
            break;
         case 44:
            if (this.splashImage == null)
            {
               this.splashImage = (Sprite)this.strings.loadRecord((short)276, false);
               this.splashImage.dispatch(null);
               this.splashImage.disposeController();
            }
            this.dirtyFlag = true;
            break;
         default:
            break;
      }

      // Transient states are not remembered as the state to return to
      if (this.screenState != 20 && this.screenState != 19 && this.screenState != 3 && this.screenState != 14 && this.screenState != 31 && this.screenState != 9 &&
          this.screenState != 22 && this.screenState != 10 && this.screenState != 11
      )
      {
         this.lastState = this.screenState;
      }

      this.screenState = newState;

      // Only these states force a display repaint after screenState holds the new value.
      switch (newState)
      {
         case 5:
         case 6:
         case 7:
         case 8:
         case 11:
         case 14:
         case 15:
         case 19:
         case 20:
         case 22:
         case 24:
         case 26:
         case 29:
         case 31:
         case 35:
         case 38:
            this.display.repaintNow();
            break;
         default:
            break;
      }
   }

   /**
    * Moves menuItem with key 2 (back) or 8 (forward) and wraps it. startIndex acts as the
    * lowest index and endIndex as one past the highest.
    */
   private void adjustIndex(int keyCode, byte endIndex, byte startIndex)
   {
      byte previousPhase = this.menuItem;
      if (keyCode == 2)
      {
         --this.menuItem;
      }
      else if (keyCode == 8)
      {
         ++this.menuItem;
      }
      // With startIndex 0 and endIndex 3, an item of -1 wraps to 2 and an item of 3
      // wraps to 0.
      if (this.menuItem < startIndex)
      {
         this.menuItem = (byte)(endIndex - 1);
      }
      else if (this.menuItem >= endIndex)
      {
         this.menuItem = startIndex;
      }
      // The display is only repainted when the selection actually changed.
      if (previousPhase != this.menuItem) this.display.repaintNow();
   }

   /**
    * Expects the cursor to have already been stepped one cell. It keeps stepping along one axis
    * (rows when columnStep is 0) past negative tiles. It returns false if the board edge is
    * reached first, and true at once if the current tile is already non-negative.
    */
   private boolean moveCursor(int columnStep, int rowStep)
   {
      boolean found = true;
      int oldPos = -1;
      if (columnStep == 0)
      {
         oldPos = this.cursor[1];
         while (boardTiles[this.cursor[0]][this.cursor[1]] < 0)
         {
            this.cursor[1] += rowStep;
            if (this.cursor[1] == boardTiles[this.cursor[0]].length || this.cursor[1] < 0)
            {
               // oldPos is the already-stepped position, so subtracting one step puts the cursor
               // back where it was before the move.
               this.cursor[1] = (short)(oldPos - rowStep);
               found = false;
               break;
            }
         }
      }
      else
      {
         oldPos = this.cursor[0];
         while (boardTiles[this.cursor[0]][this.cursor[1]] < 0)
         {
            this.cursor[0] += columnStep;
            if (this.cursor[0] == boardTiles.length || this.cursor[0] < 0)
            {
               this.cursor[0] = (short)(oldPos - columnStep);
               found = false;
               break;
            }
         }
      }
      return found;
   }

    // Handles a single key event. In manual-advance mode it moves the cursor
    // one cell; in auto-advance mode it jumps ahead to the next usable row.
    private void processKey(int key, boolean confirm) {
        short savedColumn = cursor[0];
        short savedRow = cursor[1];
        // Confirm events skip all navigation and only react to key 9.
        if (!confirm) {
            boolean needRepaint = true;
            switch (key) {
                case 1:
                    if (!skillPointPending) {
                        transition((byte) 22);
                    }
                    break;

                case 2:
                    if (!skillPointPending) {
                        --cursor[1];
                        // At the left edge the clamp cancels the repaint, but a true result from
                        // moveCursor can still bring it back.
                        if (cursor[1] < 0) {
                            cursor[1] = 0;
                            needRepaint = false;
                        }

                        if (!skillPointPending) {
                            boolean moved = this.moveCursor(0, -1);
                            needRepaint = needRepaint || moved;
                        }
                    }
                    break;

                case 3:
                    if (!skillPointPending) {
                        transition((byte) 14);
                    }
                    break;

                case 4:
                    if (cursor[0] > 0) {
                        --cursor[0];
                    }

                    if (!skillPointPending) {
                        this.moveCursor(-1, 0);
                    }
                    break;

                case 5:
                    if (skillPointPending) {
                        transition((byte) 33);
                    }
                    break;

                case 6:
                    ++cursor[0];
                    if (cursor[0] >= columnLabelIds.length) {
                        cursor[0] = (short) (columnLabelIds.length - 1);
                        needRepaint = false;
                    }

                    if (!skillPointPending) {
                        this.moveCursor(1, 0);
                    }
                    break;

                case 7:
                    prepareText((short) 139);
                    textScrollY = 0;
                    // Entering mode 31 starts scrollStep at -2. In that screen keys 2 and 8 then set it
                    // to 2 or -2.
                    scrollStep = -2;
                    transition((byte) 31);
                    break;

                case 8:
                    if (!skillPointPending) {
                        ++cursor[1];
                        if (cursor[1] >= boardTiles[cursor[0]].length) {
                            --cursor[1];
                            needRepaint = false;
                        }

                        if (!skillPointPending) {
                            boolean moved = this.moveCursor(0, 1);
                            needRepaint = needRepaint || moved;
                        }
                    }
                    break;

                case 10:
                case 11:
                    if (!skillPointPending) {
                        // Usually returns to the previous state, but state 29 goes to state 12
                        // instead.
                        if (this.lastState != 29) {
                            transition(lastState);
                        } else {
                            transition((byte) 12);
                        }
                    }
                    break;

                default:
                    break;
            }

            // The outer loop makes one pass only and always returns. The inner loop repeats while
            // skipToUpdate is set.
            while (true) {
                boolean skipToUpdate = true;

                while (true) {
                    if (!skipToUpdate) {
                        break;
                    }

                    skipToUpdate = false;

                    // Auto-advance mode: keep stepping until a valid row is found.
                    if (skillPointPending) {
                        // In auto-advance mode the column is never chosen by the user; it always
                        // comes from columnProgress for the current row.
                        cursor[1] = columnProgress[cursor[0]];
                        // A row is skipped when its stored column equals the row length or exceeds
                        // player.stats[12] plus one. Key 4 searches upward and every other key
                        // searches downward.
                        if (cursor[1] == boardTiles[cursor[0]].length || player.stats[12] + 1 < columnProgress[cursor[0]]) {
                            if (key == 4) {
                                --cursor[0];
                                if (cursor[0] >= 0) {
                                    skipToUpdate = true;
                                } else {
                                    // The search ran off the top, so the cursor goes back to where
                                    // it was before the key was handled.
                                    cursor[0] = savedColumn;
                                    cursor[1] = savedRow;
                                }
                            } else {
                                ++cursor[0];
                                if (cursor[0] != boardTiles.length) {
                                    skipToUpdate = true;
                                } else {
                                    // The search ran off the bottom, so the cursor is restored the
                                    // same way.
                                    cursor[0] = savedColumn;
                                    cursor[1] = savedRow;
                                }
                            }
                        }
                        continue;
                    }

                    // Clamp row to valid range.
                    if (cursor[0] < 0) {
                        cursor[0] = (byte) boardTiles.length;
                        needRepaint = false;
                        skipToUpdate = true;
                    }

                    // Re-centre the viewport if the cursor has drifted out of view.
                    if (cursor[1] < this.firstVisibleRow) {
                        needRepaint = true;
                    }

                    // The viewport shows three rows, from firstVisibleRow to firstVisibleRow +
                    // 2.
                    if (cursor[1] >= this.firstVisibleRow + 3) {
                        needRepaint = true;
                    }

                    // After a horizontal move, the row is clamped to the last index of the new
                    // column, whose length may differ from the old one.
                    if ((key == 4 || key == 6)
                            && cursor[1] >= boardTiles[cursor[0]].length) {
                        cursor[1] = (short) (boardTiles[cursor[0]].length - 1);
                        skipToUpdate = true;
                    }
                }

                if (needRepaint) {
                    cursor[2] = 1;
                    // This keeps the cursor in the middle of the three visible rows. For
                    // example, row 5 gives a first visible row of 4, showing 4 to 6, and
                    // row 0 clamps to 0.
                    firstVisibleRow = (short) (cursor[1] - 1);
                    if (firstVisibleRow < 0) {
                        firstVisibleRow = 0;
                    }

                    this.display.repaintNow();
                }
                return;
            }
        }
        if (key == 9) {
            transition((byte) 10);
        }
    }

    public final void keyPressed(int mode) {
        // keyPressed and keyReleased share enqueueEvent, told apart by the second argument, 1 or 2. The
        // value is narrowed to a byte.
        enqueueEvent((byte) mode, (byte) 1);
    }

    public final void keyReleased(int layer) {
        enqueueEvent((byte) layer, (byte) 2);
    }

    // Reacts to a key press depending on the current screen, mostly by shifting the bit sequence.
    private void handleKeyPress(int key) {
        switch (this.screenState) {
            case 9:
                if (key == 9) {
                    // Passing confirm=true routes key 9 to the branch that switches to mode 10.
                    processKey(key, true);
                    display.repaintNow();
                }
                return;
            case 14:
                switch (key) {
                    case 9:
                        if (bagCount > 0) {
                            transition((byte) 11);
                        }
                    // Key 9 falls through here, so scrollStep shifts on every key in this screen,
                    // including confirm.
                    default:
                        // The cast drops bits shifted past 16, so -2 becomes -4, and so on.
                        scrollStep = (short) (scrollStep << 1);
                }
                return;
            case 30:
                scrollStep = (short) (scrollStep << 1);
                return;
            case 31:
                short step;
                switch (key) {
                    case 2:
                        step = 2;
                        break;
                    case 8:
                        step = -2;
                        break;
                    default:
                        return;
                }

                scrollStep = step;
                return;
            case 35:
                scrollStep = (short) (scrollStep << 1);
                return;
            default:
                return;
        }
    }

	/**
	 * Routes one key by screenState; menu screens take key 5 as selecting the highlighted entry,
	 * while other keys move the highlight within the bounds given to adjustIndex. Nothing runs
	 * once dead is set, and then lastKeyScreen is left unchanged too.
	 */
	private void handleKeyRelease(int key) {
		if (dead) {
			return;
		}
		// This first pass only guards the menu screens whose entries are looked up in
		// menuItemEnabled[currentMenu][menuItem].
		switch (screenState) {
		case 5:
		case 6:
		case 7:
		case 8:
		case 19:
		case 20:
		case 24:
		case 33:
		case 34:
			// disabled menu entries cannot be confirmed
			if (key == 5 && !menuItemEnabled[currentMenu][menuItem]) {
				return;
			}
			break;
		default:
			break;
		}

		switch (screenState) {
		case 5:
			if (menuReady) {
				if (key == 5) {
					switch (menuItem) {
					case 0:
						transition((byte) 6);
						break;
					case 1:
						// The flag is read before it is flipped, so the player is only stopped
						// when music was on.
						if (musicAvailable && menuTextIds[0][1] == 183) {
							try {
								mediaPlayer.stop();
							} catch (MediaException e) {}
						}
						// Both cells are written together so the two copies of the sound flag stay
						// in step.
						if (menuTextIds[0][1] == 183) {
							menuTextIds[0][1] = 182;
							menuTextIds[4][3] = 182;
							break;
						}
						menuTextIds[0][1] = 183;
						menuTextIds[4][3] = 183;
						if (musicAvailable && menuTextIds[0][1] == 183) {
							try {
								// menuMusicLoaded records that the file was loaded once; later
								// turn-ons restart the existing player rather than loading it
								// again.
								if (!menuMusicLoaded) {
									playMidi(THEME_MUSIC_PATH);
									menuMusicLoaded = true;
								} else {
									mediaPlayer.start();
								}
							} catch (MediaException e) {}
						}
						break;
					case 2:
						prepareText((short) 139);
						textScrollY = 0;
						transition((byte) 31);
						break;
					case 3:
						prepareText((short) 40);
						scrollStep = -2;
						transition((byte) 30);
						break;
					case 4:
						transition((byte) 39);
						break;
					case 5:
						transition((byte) 7);
						break;
					default:
						break;
					}
				} else {
					// The bounds passed to adjustIndex match the menuItem cases handled above:
					// entries 0 to 5 here, 0 to 3 on screen 6, and 1 to 2 when the lower bound is
					// 1.
					adjustIndex(key, (byte) 6, (byte) 0);
				}
				display.repaintNow();
			}
			break;

		case 6:
			if (key == 5) {
				switch (menuItem) {
				case 0:
					if (musicAvailable && menuTextIds[0][1] == 183) {
						try {
							mediaPlayer.stop();
						} catch (MediaException e) {}
					}
					statusBar.setValue(0);
					transition((byte) 27);
					break;
				case 1:
				case 2:
					// Entry 2 sets doubleDamage, then shares the new-game path of entry 1.
					if (menuItem == 2) {
						doubleDamage = true;
					}
					// remove the saved game
					RecordStore store = null;
					try {
						// The store is opened without creating it, so when it is absent this
						// throws, store stays null and deleteRecordStore is skipped.
						store = RecordStore.openRecordStore(SAVE_STORE_NAME, false);
						store.deleteRecord(1);
					} catch (Exception e) {
					} finally {
						if (store != null) {
							try {
								store.closeRecordStore();
								// The store is closed before it is deleted, since MIDP will not
								// delete a record store that is still open; any failure is
								// ignored.
								RecordStore.deleteRecordStore(SAVE_STORE_NAME);
							} catch (Exception e) {}
						}
					}
					statusBar.setValue(0);
					transition((byte) 34);
					break;
				case 3:
					transition((byte) 5);
					break;
				default:
					break;
				}
			} else {
				adjustIndex(key, (byte) 4, (byte) 0);
			}
			display.repaintNow();
			break;

		case 7:
			if (key == 5) {
				switch (menuItem) {
				case 1:
					// When the menu was reached from screen 5, this quits the game instead of saving and
					// exiting.
					if (lastState == 5) {
						releaseGameState();
						break;
					}
					saveGame();
					releaseScene();
					exiting = true;
					break;
				case 2:
					if (lastState == 5) {
						transition((byte) 5);
						break;
					}
					transition((byte) 20);
					// This is assigned after the transition, so returning from screen 20 leads to
					// screen 12.
					lastState = 12;
					break;
				default:
					break;
				}
			} else {
				adjustIndex(key, (byte) 3, (byte) 1);
			}
			display.repaintNow();
			break;

		case 8:
			if (key == 5) {
				switch (menuItem) {
				case 0:
					if (menuTextIds[currentMenu][0] == 183) {
						menuTextIds[currentMenu][0] = 182;
						menuTextIds[4][3] = 182;
						break;
					}
					menuTextIds[currentMenu][0] = 183;
					menuTextIds[4][3] = 183;
					break;
				case 1:
					transition((byte) 5);
					break;
				default:
					break;
				}
			} else {
				adjustIndex(key, (byte) 2, (byte) 0);
			}
			display.repaintNow();
			break;

		case 9:
			processKey(key, false);
			display.repaintNow();
			break;

		case 10:
			// Keys are ignored on this screen until cardDrawn is set.
			if (cardDrawn) {
				if (key == 9) {
					transition((byte) 9);
				}
				display.repaintNow();
			}
			break;

		case 11:
			if (openedFromBag) {
				transition((byte) 14);
			} else {
				transition(lastState);
			}
			break;

		case 12:
			switch (key) {
			case 0:
				if (state == 0) {
					transition((byte) 20);
				}
				break;
			case 1:
				if (player.facing == 0 && state == 0) {
					// look for a segment on the four neighbouring cells
					int direction = 0;
					while (direction < 4 && usedProp == null) {
						// Positions are cast to byte, so coordinates must stay within -128..127.
						// Directions 0 to 3 test y-1, x+1, y+1 and x-1 in that order.
						byte x = (byte) player.position[0];
						byte y = (byte) player.position[1];
						switch (direction++) {
						case 0:
							y--;
							break;
						case 1:
							x++;
							break;
						case 2:
							y++;
							break;
						case 3:
							x--;
							break;
						default:
							break;
						}
						Object[] objs = level.returnBufferFor(x, y);
						byte cell = -1;
						int index = 0;
						while (index < objs.length) {
							GameObject obj;
							if (objs[index] == null || (obj = (GameObject) objs[index]).objectType != 4) {
								index++;
								continue;
							}
							usedProp = (Segment) obj;
							// Only cell flags 5, 6, 7, 12 and 13 keep the segment; any other flag
							// sets cell to -1, and the segment is dropped below so the next
							// direction is tried.
							switch (cell = level.cellFlags[y][x]) {
							case 5:
								propLockLevel = 0;
								break;
							case 6:
							case 12:
								propLockLevel = 1;
								break;
							case 7:
							case 13:
								propLockLevel = 2;
								break;
							default:
								cell = -1;
								break;
							}
							propHoldsItems = false;
							// Flags 5 to 7 are melee; 12 and 13 are not.
							switch (cell) {
							case 5:
							case 6:
							case 7:
								propHoldsItems = true;
								break;
							default:
								break;
							}
							break;
						}
						if (cell != -1) {
							break;
						}
						usedProp = null;
					}
					if (usedProp != null) {
						player.stats[9] = 0;
						transition((byte) 25);
						setState((byte) 6);
					}
				}
				break;
			case 3:
				useHealingItem();
				break;
			case 5:
				// attributes[9] == 2 blocks attacking. With one unit nearby it is targeted
				// directly; with several, screen 17 chooses one starting at index 0.
				if (player.facing == 0 && state == 0 && player.stats[9] != 2) {
					collectNearbyUnits((short) -1);
					if (activeUnitCount > 0) {
						lastBattleTickMs = System.currentTimeMillis();
						if (activeUnitCount == 1) {
							targetUnit = activeUnits[0];
							if (player.stats[8] == 0) {
								transition((byte) 18);
								setState((byte) 2);
							} else if (player.stats[5] > 0) {
								player.direction = directionTo(player, targetUnit);
								player.startTime = System.currentTimeMillis();
								setState((byte) 7);
							}
						} else {
							targetIndex = 0;
							transition((byte) 17);
						}
					} else if (player.stats[8] == 1) {
						showSelectionPrompt();
					}
				}
				break;
			case 7:
				if (hasCondition((byte) 3, (byte) 2) && player.stats[5] > 0) {
					// attributes[8] toggles between 0 and 1 only while the condition holds and
					// attributes[5] is positive.
					player.stats[8] = player.stats[8] == 1 ? (short) 0 : (short) 1;
				}
				break;
			case 9: {
				// The toggle is refused while any other entity has attributes[0] of 1, 3, 4 or 5.
				int busy = 0;
				int n = level.typeTwoObjects.size;
				Object[] objs = level.typeTwoObjects.objects;
				for (int u = 0; u < n; u++) {
					ActorState e;
					short d;
					if ((e = (ActorState) objs[u]) != player
							&& ((d = e.stats[0]) == 3 || d == 4 || d == 1 || d == 5)) {
						busy = 1;
						break;
					}
				}
				if (hasCondition((byte) 0, (byte) 6) && busy == 0) {
					player.stats[9] = player.stats[9] == 1 ? (short) 0 : (short) 1;
					statusIconVisible = true;
				}
				break;
			}
			case 10:
				transition((byte) 14);
				break;
			case 11:
				transition((byte) 9);
				break;
			default:
				break;
			}
			break;

		case 14:
			// bagCount counts the entries in bag, and bagCursor -1 means none is selected.
			// It is reset to 0 whenever the list is not empty.
			if (bagCursor == -1 && bagCount > 0) {
				bagCursor = 0;
			}
			switch (key) {
			case 1:
				transition((byte) 9);
				break;
			case 3:
				transition((byte) 22);
				break;
			case 4:
				if (bagCount > 1 && bagCursor > 0) {
					bagCursor--;
				}
				break;
			case 5:
				if (bagCount > 0) {
					// move the selected entry into its slot, swapping out any occupant
					byte slotVal = bagCursor;
					byte e = bag[slotVal];
					short equipIndex = itemTable[e][4];
					// Example: with bag {4,7,9}, a count of 3 and slot 1, entry 7 fills its
					// empty slot, bag becomes {4,9}, the count drops to 2 and bagCursor to 0.
					// equipSlots has 3 entries, so itemTable[e][4] must be 0 to 2.
					if (equipSlots[equipIndex] == -1) {
						equipSlots[equipIndex] = e;
						bagCount--;
						for (int u = slotVal; u < bagCount; u++) {
							bag[u] = bag[u + 1];
						}
						bagCursor--;
					} else if (bagCount > 0) {
						// The refreshStats(-1) call is made before the swap and is paired with the
						// refreshStats(1) call after it; an empty slot gets only the second one.
						refreshStats((short) -1);
						bag[slotVal] = equipSlots[equipIndex];
						equipSlots[equipIndex] = e;
					}
					clearStatusRecords(player.objectId);
					updateStats(false);
					if (hasCondition((byte) 1, (byte) 5)) {
						applySkill((short) 9, false, (short) -2);
					}
					refreshStats((short) 1);
					display.repaintNow();
				}
				break;
			case 6:
				if (bagCount > 1 && bagCursor < bagCount - 1) {
					bagCursor++;
				}
				break;
			case 7:
				prepareText((short) 139);
				textScrollY = 0;
				transition((byte) 31);
				scrollStep = -2;
				break;
			case 10:
			case 11:
				// Coming from screen 29, the return goes to screen 12 instead.
				if (lastState != 29) {
					transition(lastState);
					break;
				}
				transition((byte) 12);
				break;
			default:
				break;
			}
			if (bagCursor > -1) {
				shownItem = bag[bagCursor];
			}
			display.repaintNow();
			break;

		case 15:
		case 18:
			if (key == confirmKey && state != 5) {
				transition((byte) 19);
			}
			break;

		// This switches to screen 16, then handles the same key as screen 16.
		case 28:
			transition((byte) 16);
			// falls through
		case 16:
			if (key == confirmKey) {
				transition((byte) 19);
			} else if (state == 3 && attackType != -4) {
				advanceCombo(key);
			}
			display.repaintNow();
			break;

		case 17:
			switch (key) {
			case 4:
				// Selection wraps at both ends: with 3 units, left from 0 goes to 2 and right from
				// 2 goes to 0.
				targetIndex--;
				if (targetIndex == -1) {
					targetIndex = (byte) (activeUnitCount - 1);
				}
				break;
			case 5:
				targetUnit = activeUnits[targetIndex];
				// When attributes[8] is 0, a target more than one cell away is approached first,
				// and an adjacent one is attacked. Otherwise attributes[5] must be positive, or
				// play returns to screen 12.
				if (player.stats[8] == 0) {
					if (gridDistance(targetUnit.position[0], targetUnit.position[1], player.position[0],
							player.position[1]) > 1 && player.stats[8] != 1) {
						transition((byte) 18);
						setState((byte) 2);
						break;
					}
					player.direction = directionTo(player, targetUnit);
					transition((byte) 15);
					setState((byte) 4);
					player.stats[8] = 0;
					break;
				}
				if (player.stats[5] > 0) {
					transition((byte) 16);
					setState((byte) 7);
					player.direction = directionTo(player, targetUnit);
					break;
				}
				setState((byte) 0);
				instance.transition((byte) 12);
				break;
			case 6:
				targetIndex++;
				if (targetIndex == activeUnitCount) {
					targetIndex = 0;
				}
				break;
			default:
				break;
			}
			// The blink timer restarts so the new highlight shows at once.
			blinkTimeMs = System.currentTimeMillis();
			targetMarkerVisible = true;
			display.repaintNow();
			break;

		case 19:
			if (key == 5) {
				switch (menuItem) {
				case 0:
					transition((byte) 15);
					break;
				case 1:
					instance.transition((byte) 17);
					break;
				case 2:
					if (useHealingItem()) {
						transition((byte) 15);
					}
					break;
				case 3: {
					statusIconVisible = true;
					idleStart = System.currentTimeMillis();
					// attributes[9] = 2 blocks the attack key, and every other entity's
					// attributes[0] is cleared.
					player.stats[9] = 2;
					int n = level.typeTwoObjects.size;
					Object[] objs = level.typeTwoObjects.objects;
					for (int u = 0; u < n; u++) {
						if (objs[u] != player) {
							((ActorState) objs[u]).stats[0] = 0;
						}
					}
					transition((byte) 12);
					startTime = System.currentTimeMillis();
					if (player.facing == 0) {
						player.animation = 0;
						player.frame = 0;
						setState((byte) 0);
					}
					break;
				}
				case 4:
					instance.transition((byte) 14);
					break;
				case 5:
					prepareText((short) 139);
					textScrollY = 0;
					transition((byte) 31);
					break;
				case 6:
					if (targetUnit != null && targetUnit.stats[0] == 5) {
						targetUnit.stats[0] = 0;
					}
					transition((byte) 12);
					// States other than 0, 2 and 3 return to previousState, and state 2 continues as
					// state 1.
					if (state != 0 && state != 3 && state != 2) {
						setState(previousState);
						break;
					}
					if (state == 2) {
						setState((byte) 1);
						break;
					}
					setState((byte) 0);
					player.animation = 0;
					player.frame = 0;
					break;
				default:
					break;
				}
				// This leaves the screen without calling adjustIndex or repaintNow.
				break;
			}
			adjustIndex(key, (byte) 7, (byte) 0);
			display.repaintNow();
			break;

		case 20:
			if (key == 5) {
				switch (menuItem) {
				case 0:
					transition(lastState);
					break;
				case 1: {
					saveGame();
					// The effect is centred horizontally and raised by hud.charHeight; its timestamp
					// is then pushed 1000 ms later.
					short effect = addEffect((short) (viewWidth >> 1), (short) ((viewHeight >> 1) - hud.charHeight),
							(short) 134, (short) 0, (short) 2);
					timestamps[activeEffects[effect][6]] += 1000L;
					transition(lastState);
					break;
				}
				case 2:
					transition((byte) 14);
					break;
				case 3:
					if (menuTextIds[0][1] == 183) {
						menuTextIds[0][1] = 182;
						menuTextIds[4][3] = 182;
						if (musicAvailable && menuTextIds[0][1] == 182) {
							releaseMusic();
						}
						break;
					}
					menuTextIds[0][1] = 183;
					menuTextIds[4][3] = 183;
					if (musicAvailable && menuTextIds[0][1] == 183) {
						loadMusic();
					}
					break;
				case 4:
					prepareText((short) 139);
					textScrollY = 0;
					transition((byte) 31);
					break;
				case 5:
					transition((byte) 7);
					break;
				default:
					break;
				}
			} else {
				adjustIndex(key, (byte) 6, (byte) 0);
			}
			display.repaintNow();
			break;

		case 22:
			switch (key) {
			case 1:
				transition((byte) 14);
				break;
			case 3:
				transition((byte) 9);
				break;
			case 10:
			case 11:
				if (lastState != 29) {
					transition(lastState);
					break;
				}
				transition((byte) 12);
				break;
			default:
				break;
			}
			display.repaintNow();
			break;

		case 24:
			if (key == 5) {
				switch (menuItem) {
				case 1:
					statusBar.setValue(0);
					transition((byte) 27);
					break;
				case 2:
					exiting = true;
					releaseScene();
					break;
				default:
					break;
				}
			} else {
				adjustIndex(key, (byte) 3, (byte) 1);
			}
			display.repaintNow();
			break;

		case 29:
			// pageStartMs is cleared only when the previous key was also handled on screen 29 and
			// pageDrawn is set.
			if (lastKeyScreen == 29 && pageDrawn) {
				pageStartMs = 0L;
			}
			break;

		case 30:
			// The shift is arithmetic: scrollStep starts at -2, becomes -1 and then stays -1.
			scrollStep >>= 1;
			if (key == 5) {
				transition((byte) 5);
			}
			break;

		case 31:
			scrollStep = 0;
			// Keys 2 and 8 keep the text open; any other key closes it, to screen 9, screen 14 or
			// lastState in that order of checks.
			if (key == 5 || key != 2 && key != 8) {
				if (openedFromBoard) {
					transition((byte) 9);
				} else if (openedFromBag) {
					transition((byte) 14);
				} else {
					transition(lastState);
				}
			}
			display.repaint();
			break;

		case 33:
			if (key == 5) {
				switch (menuItem) {
				case 1:
					if (skillPointPending) {
						short col = cursor[0];
						short row = cursor[1];
						// learnedSkills needs a free row at learnedCount.
						learnedSkills[learnedCount][0] = col;
						learnedSkills[learnedCount][1] = row;
						learnedSkills[learnedCount++][2] = player.stats[12];
						short tile = cursor[0];
						// skip to the next non-negative entry of this tile
						do {
							columnProgress[tile]++;
						} while (columnProgress[tile] < boardTiles[tile].length && boardTiles[tile][columnProgress[tile]] < 0);
						skillPointPending = false;
						clearStatusRecords(player.objectId);
						updateStats(true);
						player.stats[13] = statTables[0][0][player.stats[12]];
						refreshStats((short) 1);
						transition((byte) 12);
					}
					break;
				case 2:
					transition((byte) 9);
					break;
				default:
					break;
				}
			} else {
				adjustIndex(key, (byte) 3, (byte) 1);
			}
			display.repaintNow();
			break;

		case 34:
			if (key == 5) {
				switch (menuItem) {
				case 1:
					startWithTutorial = true;
					break;
				case 2:
					startWithTutorial = false;
					break;
				default:
					break;
				}
				// Music stops before screen 27 whichever choice was made.
				if (musicAvailable && menuTextIds[0][1] == 183) {
					try {
						mediaPlayer.stop();
					} catch (MediaException e) {}
				}
				transition((byte) 27);
			} else {
				adjustIndex(key, (byte) 3, (byte) 1);
			}
			display.repaintNow();
			break;

		case 35:
			if (key == 5) {
				transition((byte) 4);
			}
			scrollStep >>= 1;
			break;

		case 38:
			if (key == 5) {
				transition((byte) 5);
			}
			break;

		default:
			break;
		}
		// This is recorded for every screen, including unhandled ones, and case 29 reads it on the
		// next key.
		lastKeyScreen = screenState;
	}

  private static final boolean useHealingItem() {
    boolean changed = false;
    {
      short healingItems = player.stats[14];
      if (healingItems > 0) {
        // Rule 43 field 6 is the interval in milliseconds. lastHealTickMs restarts at each tick, so at
        // most one point of stats[14] is spent per call even if several intervals have passed.
        if (System.currentTimeMillis() - lastHealTickMs > getRuleValue((short) 43, (short) 6)) {
          lastHealTickMs = System.currentTimeMillis();
          player.stats[14]--;
          applySkill((short) 43, false, (short) 1);
          // stats[13] is clamped to the cap taken from statTables[0][0] at index stats[12].
          short limit = statTables[0][0][player.stats[12]];
          if (player.stats[13] > limit) {
            player.stats[13] = limit;
          }
          changed = true;
          // Flashing stops only once the value is back above a quarter of the cap, e.g. above 50
          // for a cap of 200.
          if (player.stats[13] > limit >> 2) {
            flashing = false;
          }
        }
      }
    }
    return changed;
  }

  private static final void applySkill(short skill, boolean asAttack, short scale) {
    short entryCount = getEffectCount(skill);
    short mode;
    // The skill is skipped when mode 1 is applied with asAttack set, or when mode 0 or 3 is applied
    // without it. Any other mode runs in both cases.
    if (!(((mode = getRuleValue(skill, (short) 5)) == 1 && asAttack) || (mode == 0 || mode == 3) && !asAttack)) {
      for (short entry = 0; entry < entryCount; entry = (short) (entry + 1)) {
        boolean handled = false;
        short[] stats;
        short[] statTable;
        short statBase;
        // Each entry is 7 shorts: 0 is the target type (0 for the player, otherwise targetUnit), 1
        // the attribute, 3 the opcode, 4 the value, 5 the delay and 6 the stage.
        short targetType = getEffectField(skill, entry, (short) 0);
        short attr = getEffectField(skill, entry, (short) 1);

        if (targetType == 0) {
          statTable = playerStatMap;
          statBase = (stats = player.stats)[12];
        } else {
          if (targetUnit == null) {
            // A target-side entry is skipped, not failed, when no unit is targeted.
            continue;
          }
          statTable = targetStatMap;
          statBase = 0;
          stats = targetUnit.stats;
        }

        short baseValue = statTable[attr];
        {
          short opcode = getEffectField(skill, entry, (short) 3);
          short value = getEffectField(skill, entry, (short) 4);
          short stage = getEffectField(skill, entry, (short) 6);
          short delay = getEffectField(skill, entry, (short) 5);
          short slotNo;

          if (stage > 0) {
            final short ownerId = (targetType != 0 ? targetUnit : player).objectId;
            short[] slotData;

            // each effect slot is stored as 11 consecutive shorts
            if ((slotData = effectSlots.getValues(ownerId)) != null) {
              int slotCount = slotData.length / 11;
              int slotOffset = 0;
              for (short slotIndex = 0; slotIndex < slotCount; slotIndex = (short) (slotIndex + 1)) {
                slotNo = slotIndex;
                // A slot already on this owner with the same attribute is requeued with flag 1
                // instead of stacking a new one. So is any opcode 8 slot when this entry is opcode
                // 8. Reversal slots (slot[9] == 1) never match. The loop does not stop at the
                // first match, so every matching slot is queued.
                if ((slotData[slotOffset + 1] == attr || (slotData[slotOffset + 3] == opcode && opcode == 8))
                    && slotData[slotOffset + 9] != 1) {
                  queuedSlots[queuedCount][0] = slotNo;
                  queuedSlots[queuedCount][1] = ownerId;
                  queuedSlots[queuedCount][2] = 1;
                  queuedCount++;
                  handled = true;
                }
                slotOffset += 11;
              }
            }
          }

          if (!handled) {
            if (mode == 1) {
              if (stage == 1) {
                pendingStatuses[pendingStatusCount][0] = attr;
                pendingStatuses[pendingStatusCount][1] = opcode;
                // A one-stage effect stores its negated value together with the owner id.
                pendingStatuses[pendingStatusCount][2] = (short) -value;
                {
                  final short ownerId = (targetType != 0 ? targetUnit : player).objectId;
                  pendingStatuses[pendingStatusCount][3] = ownerId;
                  pendingStatusCount++;
                }
              } else if (stage > 1) {
                // Longer effects get an 11-short slot keyed by owner id, and it is queued with
                // flag 0 to mark it as new.
                final short[] slot = new short[11];
                slot[1] = attr;
                slot[3] = opcode;
                slot[4] = value;
                slot[6] = stage;
                slot[5] = delay;
                slot[8] = allocSlot();
                slot[7] = allocSlot();
                slot[9] = 0;
                slot[0] = targetType;
                {
                  final short ownerId = (targetType != 0 ? targetUnit : player).objectId;
                  final short[] existing;
                  slotNo = (existing = effectSlots.getValues(ownerId)) != null ? (short) (existing.length / 11) : 0;
                  slot[10] = slotNo;
                  effectSlots.addValues(ownerId, slot);
                  queuedSlots[queuedCount][0] = slotNo;
                  queuedSlots[queuedCount][1] = ownerId;
                  queuedSlots[queuedCount][2] = 0;
                  queuedCount++;
                  // The follow-up slot carries the negated value and slot[9] = 1, which marks it
                  // as the reversal. Its delay field is set to stage + 500.
                  if (delay > stage || opcode == 8) {
                    final short[] followUp = new short[11];
                    followUp[0] = targetType;
                    followUp[1] = attr;
                    followUp[3] = opcode;
                    followUp[4] = (short) -value;
                    followUp[6] = stage;
                    followUp[5] = (short) (stage + 500);
                    followUp[8] = allocSlot();
                    followUp[7] = allocSlot();
                    followUp[10] = (short) (slotNo + 1);
                    followUp[9] = 1;
                    effectSlots.addValues(ownerId, followUp);
                  }
                }
              }
            }

            // The effect is applied now only when it has no delay, when its delay is greater than
            // its stage, or for opcode 8.
            if (delay == 0 || delay > stage || opcode == 8) {
              short sign = scale;
              // Odd opcodes flip the sign and fall through to the even case below, so 1, 3, 5 and
              // 7 subtract what 0, 2, 4 and 6 add.
              switch (opcode) {
              case 1:
                sign *= -1;
              case 0: {
                // Subtracting from attribute 21 of a target goes through hurtActor rather than a
                // raw write.
                if (sign == -1 && attr == 21 && targetType != 0) {
                  hurtActor(targetUnit, value);
                } else {
                  stats[attr] += value * sign;
                }
                break;
              }
              case 3:
                sign *= -1;
              case 2: {
                if (targetType == 0) {
                  // This is a percentage of the player's base table value for its level, truncated
                  // toward zero. For example, base 80, value 25 and sign 1 give 80 * 25 / 100 =
                  // 20.
                  stats[attr] += statTables[0][baseValue][statBase] * value * sign / 100;
                } else {
                  short delta = (short) (stats[baseValue] * value * sign / 100);
                  if (sign == -1 && attr == 21) {
                    hurtActor(targetUnit, (short) -delta);
                  } else {
                    stats[attr] += delta;
                  }
                }
                break;
              }
              case 5:
                sign *= -1;
              case 4: {
                {
                  short delta = (short) (value * sign);
                  if (targetType == 0) {
                    // For the player, a flat change lands in playerBaseStats, not in stats.
                    playerBaseStats[baseValue] += delta;
                  } else {
                    stats[baseValue] += delta;
                  }
                  break;
                }
              }
              case 7:
                sign *= -1;
              case 6: {
                if (targetType == 0) {
                  playerBaseStats[baseValue] += statTables[0][baseValue][statBase] * value * sign / 100;
                } else {
                  stats[baseValue] += stats[baseValue] * value * sign / 100;
                }
                break;
              }
              case 8: {
                // Opcode 8 moves stats[1] into stats[18] and zeroes [1], [0] and frame. A
                // unit whose [1] is already 0 is left as is.
                if (targetUnit.stats[1] != 0) {
                  targetUnit.stats[18] = targetUnit.stats[1];
                  targetUnit.stats[1] = 0;
                  targetUnit.stats[0] = 0;
                  targetUnit.frame = 0;
                }
                break;
              }
              }
              if (targetUnit != null) {
                hurtActor(targetUnit, (short) -1);
              }
              // Once the target's stats[21] drops below 1, the remaining entries of this skill
              // are not applied.
              if (targetUnit != null && targetUnit.stats[21] < 1) {
                break;
              }
            }
          }
        }
      }
    }
  }

  private void releaseGameState() {
    screenState = 21;
    finished = true;
    // unloadLevel runs first because it still reads player and level before clearing them.
    unloadLevel();
    if (textRenderer != null) {
      textRenderer.onReset();
      textRenderer = null;
    }
    if (largeTextRenderer != null) {
      largeTextRenderer.onReset();
      largeTextRenderer = null;
    }
    if (hud != null) {
      hud.onReset();
      hud = null;
    }
    menuTextIds = null;
    textBuffer = null;
    if (skillIcons != null) {
      skillIcons.onReset();
      skillIcons = null;
    }
    if (backgroundImage != null) {
      backgroundImage.onReset();
      backgroundImage = null;
    }
    if (itemIcons != null) {
      itemIcons.onReset();
      itemIcons = null;
    }
    if (arrowSprite != null) {
      arrowSprite.onReset();
      arrowSprite = null;
    }
    if (backdrop != null) {
      backdrop.onReset();
      backdrop = null;
    }
    if (effectSlots != null) {
      effectSlots.clear();
      effectSlots = null;
    }
    cursor = null;
    backgroundImage = null;
    sequenceActive = null;
    singleSkill = null;
    cursor = null;
    altSequences = null;
    lastOutcome = null;
    altSequenceActive = null;
    activeEffects = null;
    timestamps = null;
    eventQueue = null;
    triggerKinds = null;
    targetKinds = null;
    targetCells = null;
    targetCellCounts = null;
    exitCells = null;
    conditionTable = null;
    strings.onReset();
    midlet.shutdown();
    mediaPlayer = null;
  }

  public final void onKeyDown(final int key) {
    switch (screenState) {
    case 0: {
      // This is nine tenths of the display width, halved. A 240-wide display gives 240 / 10 * 9 /
      // 2 = 108.
      final int half = display.getClipWidth() / 10 * 9 / 2;
      statusBar.build((short) key, (short) half, (byte) 4, true, (byte) 100, (byte) 100, (byte) 100);
      transition((byte) 1);
      break;
    }

    case 13:
    case 40:
      statusBar.onKeyDown(key);
      break;
    }
    // The repaint runs after every key, whether or not the state handled it.
    display.repaintNow();
  }

  public final void onKeyUp(final int key) {
    statusBar.setValue(key);
    display.repaintNow();
  }

  private static short addEffect(final short x, final short y, final short value, final short frame,
      final short kind) {
    // Returns the new row index, or -1 without writing anything when every row of activeEffects is
    // taken.
    if (effectCount < activeEffects.length) {
      activeEffects[effectCount][0] = x;
      activeEffects[effectCount][1] = y;
      activeEffects[effectCount][2] = value;
      activeEffects[effectCount][4] = 0;
      activeEffects[effectCount][5] = kind;
      activeEffects[effectCount][3] = frame;
      activeEffects[effectCount][6] = allocSlot();
      return (short) effectCount++;
    }
    return -1;
  }

  private static void clearBlockFlag() {
    if (player != null && player.stats[9] != 0) {
      player.stats[9] = 0;
    }
  }

  private boolean releaseScene() {
    if (titleImage != null) {
      titleImage.onReset();
      titleImage = null;
    }
    if (bannerSprite != null) {
      bannerSprite.onReset();
      bannerSprite = null;
    }
    System.gc();
    // Reports whether a level is still loaded after the scene assets are released.
    return level != null;
  }

  private void unloadLevel() {
    clearBlockFlag();
    if (level != null) {
      level.removeObject(player);
      player = null;
      if (heroSprite != null) {
        heroSprite.onReset();
      }
      heroSprite = null;
      level = null;
      if (scene != null) {
        scene.onReset();
      }
      scene = null;
    }
    if (skillIcons != null) {
      skillIcons.onReset();
      skillIcons = null;
    }
    if (arrowSprite != null) {
      arrowSprite.onReset();
      arrowSprite = null;
    }
    if (backdrop != null) {
      backdrop.onReset();
      backdrop = null;
    }
    if (itemIcons != null) {
      itemIcons.onReset();
      itemIcons = null;
      // Assumes backgroundImage is set whenever itemIcons is.
      backgroundImage.onReset();
      backgroundImage = null;
    }
    deadActors = null;
    removedObjects = null;
    hiddenProps = null;
    if (savedTileChanges != null) {
      savedTileChanges.clear();
    }
    savedTileChanges = null;
    if (tileChanges != null) {
      tileChanges.clear();
    }
    tileChanges = null;
    // Cleared but kept: the loop's blink pass reads it in the same pass that loads the next level,
    // also when that level is not installed.
    if (dyingUnits != null) {
      dyingUnits.clear();
    }
    targetCells = null;
    targetCellCounts = null;
    exitCells = null;
    activeUnits = null;
    sequenceActive = null;
    altSequenceActive = null;
    cellFlagCopy = null;
    pendingStatuses = null;
    pendingStatusCount = 0;
    queuedSlots = null;
    queuedCount = 0;
    slotCopy = null;
    if (effectSlots != null) {
      effectSlots.clear();
    }
    effectSlots = null;
    gameRules = null;
    boardTiles = null;
    columnProgress = null;
    columnLabelIds = null;
    initialColumnProgress = null;
    itemTable = null;
    statTables = null;
    mapIndex = null;
    enemyTable = null;
    comboSequences = null;
    altSequences = null;
    pageLines = null;
    pages = null;
    // Visits string indices 2..252, the same range that initLevel caches with cacheStrings(2, 252).
    for (short index = 2; index < 253; index = (short) (index + 1)) {
      instance.strings.releaseString(index);
    }
    releaseMusic();
    System.gc();
  }

  public static short readRuleCount() {
    return gameRules[0];
  }

  /**
   * The offset counts from the record start, so 0..8 address the header fields.
   */
  public static short getRuleValue(final short record, final short offset) {
    return gameRules[getRecordOffset(record) + offset];
  }

  /**
   * Record 0 is special-cased at index 10, the same slot that getRecordOffset(0) + 9 gives.
   */
  private static short getEffectCount(final short record) {
    final short value;
    if (record == 0) {
      value = gameRules[10];
    } else {
      value = gameRules[getRecordOffset(record) + 9];
    }
    return value;
  }

  /**
   * Entry e of the record starts at offset + 10 + e * 7, and field picks a value within those 7
   * shorts.
   */
  private static short getEffectField(final short record, final short entry, final short field) {
    int idx = getRecordOffset(record) + 9 + 1;
    if (entry > 0) {
      idx += entry * 7;
    }
    return gameRules[idx + field];
  }

  private static short getTailField(final short record, final short offset) {
    // The result lands offset shorts past the tail count, so offset 1 reads the m field.
    return gameRules[((getRecordOffset(record) + 9 + 2) + getEffectCount(record) * 7) + getComboLength(record) * 1 + 1
        + offset];
  }

  /**
   * Returns L, the short right after the last entry.
   */
  private static short getComboLength(final short record) {
    final int pos, factor;
    final short value;
    if (record == 0) {
      pos = 1;
      factor = 10 + gameRules[10] * 7;
    } else {
      pos = getRecordOffset(record) + 9 + 1;
      factor = getEffectCount(record) * 7;
    }
    value = gameRules[pos + factor];
    return value;
  }

  private static short getRecordTypeValue(final short record) {
    final int pos, offset;
    final short value;
    // Both branches land on the tail count c of the record.
    if (record == 0) {
      pos = 1;
      offset = 11 + gameRules[10] * 7 + getComboLength(record) * 1;
    } else {
      pos = getRecordOffset(record) + 9 + getEffectCount(record) * 7 + getComboLength(record) * 1;
      offset = 2;
    }
    value = gameRules[pos + offset];
    return value;
  }

  /**
   * Returns the tail's m field, or 0 when the record has no tail.
   */
  private static short getLinkCount(final short record) {
    final int pos;
    final short value;
    if (record == 0) {
      pos = 1 + (11 + gameRules[10] * 7 + getComboLength(record) * 1);
      if (gameRules[pos] > 0) {
        value = gameRules[pos + 2];
      } else {
        value = 0;
      }
    } else {
      if (gameRules[pos = getRecordOffset(record) + 9 + 2 + getEffectCount(record) * 7 + getComboLength(record)
          * 1] > 0) {
        value = gameRules[pos + 2];
      } else {
        value = 0;
      }
    }

    return value;
  }

  /**
   * Returns the c shorts at the end of the tail after skipping the m block, or null when c is 0.
   */
  public static short[] readRequiredRules(final short record) {
    short[] values = null;
    final short count;
    int idx = getRecordOffset(record) + 9 + getEffectCount(record) * 7 + getComboLength(record) * 1 + 2;

    if ((count = gameRules[idx++]) > 0) {
      idx += 2 + gameRules[idx + 1] * 1;
      values = new short[count];
      for (int k = 0; k < count; k++) {
        values[k] = gameRules[idx++];
      }
    }
    return values;
  }

  /**
   * Returns the L-short block, or null when L is 0.
   */
  public static short[] readCombo(final short record) {
    final short count;
    short[] values = null;
    int idx;

    idx = getRecordOffset(record) + 9;
    idx += gameRules[idx] * 7 + 1;

    if ((count = gameRules[idx++]) > 0) {
      values = new short[count];
      for (int k = 0; k < count; k++) {
        values[k] = gameRules[idx++];
      }
    }
    return values;
  }

  private static short getRecordTailValue(final short record) {
    final int pos, offset;
    final short value;
    if (record == 0) {
      pos = 1;
      offset = 11 + gameRules[10] * 7 + getComboLength(record) * 1;
    } else {
      pos = getRecordOffset(record) + 9 + 2 + getEffectCount(record) * 7;
      offset = getComboLength(record) * 1;
    }
    value = gameRules[pos + offset];
    return value;
  }

  private static short getLinkValue(final short record, final short entry, final short sub) {
    int ptr, base;
    // Starts at the tail's m field, so entry 0 with sub 0 reads the first short after it.
    int idx = (base = (ptr = getRecordOffset(record) + 9) + (gameRules[ptr] * 7 + 1))
        + (gameRules[base] * 1 + 1 + 1 + 1);
    if (entry > 0) {
      idx += entry * 1;
    }
    return gameRules[idx + (sub + 1)];
  }

  // Walks the packed rule table, skipping variable-length records, to the start of the given record.
  private static int getRecordOffset(final short record) {
    int ptr;
    int offset = 1;
    // Each record is laid out as follows. It has 9 header shorts, then an entry count n followed
    // by n entries of 7 shorts. Next comes a length L followed by L shorts, then a tail count c.
    // When c > 0 the tail holds two more shorts, the second being m, then m shorts and finally c
    // shorts. Record 0 starts at 1 because gameRules[0] holds the record count. With n = 2, L = 3
    // and c = 0, the record spans 1..29 and the next one starts at 30.
    for (short counter = 0; counter < record; counter = (short) (counter + 1)) {
      ptr = offset += 9;
      ptr = offset += gameRules[ptr] * 7 + 1;
      offset = ptr += gameRules[ptr] * 1 + 1;
      if (gameRules[ptr] > 0) {
        offset += gameRules[ptr] * 1 + gameRules[ptr + 2] * 1 + 2;
      }
      offset++;
    }
    return offset;
  }

  private static boolean loadLevel(final short screen, final int sx, final int sy, final int width,
      final int height, final Listener listener) {
    boolean loaded = false;
    System.gc();
    // A screen whose record is not persistent loads nothing and returns false.
    if (instance.strings.isPersistent(screen)) {
      scene = (SceneBase) instance.strings.loadRecord(screen, false);
      // The loader's own listener is cleared, and progress is reported to the given listener
      // instead.
      scene.controller.handleEvent(null);
      listener.onKeyUp(0);

      ((LevelLoader) scene.controller).loadResources(listener, true, true, true, (byte) 3, (byte) 10);
      scene.disposeController();
      level = (TileGrid) scene.subLayers[0];
      scrollX = sx;
      scrollY = sy;
      viewWidth = width;
      viewHeight = height;
      // A quarter of the tile width, i.e. half of halfTileWidth.
      walkAnimThreshold = level.halfTileWidth >> 1;
      listener.onKeyDown(5);
      listener.onKeyUp(4);
      initLevel();
      listener.onKeyUp(5);
      loaded = true;
    }
    return loaded;
  }

  private static void placeHero(final short x, final short y) {
    // x == -1 asks for the first cell flagged 3, scanned row by row. When no such cell exists, the
    // previous position is kept.
    if (x == -1) {
      final int rows = level.cellFlags.length;
      final int cols = level.cellFlags[0].length;
      boolean found = false;
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col < cols; col++) {
          if (level.cellFlags[row][col] == 3) {
            player.position[0] = (short) col;
            player.position[1] = (short) row;
            found = true;
            break;
          }
        }
        if (found) {
          break;
        }
      }
    } else {
      player.position[0] = x;
      player.position[1] = y;
    }
    System.arraycopy(level.cellToScreen(player.position[0], player.position[1]), 0, player.pixelPosition,
        0, 2);
    // objectId is the id returned by level.addObject; applySkill keys the effectSlots entries on
    // it.
    player.objectId = (short) level.addObject(player, true);
    player.facing = 0;
    updateLevelView();
  }

  private static void updateLevelView() {
    ((TileGrid) scene.mainLayer).renderArea(player.position[0] - 1, player.position[1] - 1, scrollX,
        scrollY, viewWidth, viewHeight);
  }

  private static void initLevel() {
    final GameObject[] found = scene.findByType((short) 1);
    AnimatedSprite[] tileMaps = null;
    if (found != null) {
      tileMaps = new AnimatedSprite[found.length];
      for (int i = 0; i < found.length; i++) {
        tileMaps[i] = (AnimatedSprite) found[i];
      }
    }
    // Setup runs only when no player exists. unloadLevel clears player, so this happens after
    // every unload.
    if (player == null) {
      createPlayer(tileMaps);
      setState((byte) 0);
      player.release();
      setWalkSpeed((short) 12);
    }
    if (tileMaps != null) {
      for (int i = 0, length = tileMaps.length; i < length; i++) {
        tileMaps[i].computePercents(20);
      }
    }
    player.actorMap.computePercents(20);
    instance.strings.cacheStrings((short) 2, (short) 252);
    cellFlagCopy = null;
    // Each row is copied separately, so later writes to level.cellFlags leave the copy unchanged.
    cellFlagCopy = new byte[level.cellFlags.length][level.cellFlags[0].length];
    for (int i = 0; i < level.cellFlags.length; i++) {
      System.arraycopy(level.cellFlags[i], 0, cellFlagCopy[i], 0, level.cellFlags[i].length);
    }
    System.gc();
    buildTileIndex();
    resetGhostPositions();
    deadActors = new ActorState[level.typeTwoObjects.size];
    savedRemovedUnitCount = 0;
    removedUnitCount = 0;
    removedObjects = new GameObject[level.objectsById.size];
    savedRemovedObjectCount = 0;
    removedObjectCount = 0;
    hiddenProps = new Segment[level.objectsById.size];
    hiddenPropCount = 0;
    savedHiddenPropCount = 0;
    savedTileChanges = new ShortKeyMap(true, false);
    tileChanges = new ShortKeyMap(true, false);
    dyingUnits = new ShortKeyMap();
    activeUnits = new ActorState[20];
    // gamerules.bin is read only while gameRules is null, which unloadLevel makes it again.
    if (gameRules == null) {
      new GameData();
      GameData.loadLevelData(instance.getClass().getResourceAsStream(FourthSealMIDlet.RULES_PATH), null);
    }
    short count;
    // gameRules[0] is the record count, so each array holds one flag per record.
    sequenceActive = new boolean[count = readRuleCount()];
    altSequenceActive = new boolean[count];
    resetSequence();
    pendingStatuses = new short[10][4];
    pendingStatusCount = 0;
    queuedSlots = new short[10][3];
    queuedCount = 0;
    slotCopy = new short[11];
    // applySkill reads effectSlots without a null check, so it must exist before any skill runs.
    effectSlots = new ShortKeyMap(true, false);
    loadMusic();
  }

    private static void buildTileIndex()
    {
        int targetCount;
        // Each target kind records at most 10 cell positions, with targetCellCounts counting how many are
        // filled. Cells are scanned column by column.
        targetCells = new short[targetCount = targetKinds.length][10][2];
        targetCellCounts = new byte[targetCount];
        int boxCount;
        exitCells = new short[boxCount = entranceKinds.length][2];
        short x = 0;
        short col;
        while ((col = x) < level.cellFlags[0].length)
        {
            short y = 0;
            short row;
            while ((row = y) < level.cellFlags.length)
            {
                int found = 0;
                short t = 0;
                short target;
                while ((target = t) < targetCount)
                {
                    if (level.cellFlags[row][col] == targetKinds[target])
                    {
                        targetCells[target][targetCellCounts[target]][0] = col;
                        targetCells[target][targetCellCounts[target]][1] = row;
                        targetCellCounts[target]++;
                        found = 1;
                    }
                    t = (short)(target + 1);
                }
                // Exit cells are searched only where no target kind matched. If several cells
                // match, the last one scanned wins, and an exit never found keeps (0, 0).
                // exitKinds must be at least as long as entranceKinds.
                if (found == 0)
                {
                    short b = 0;
                    short box;
                    while ((box = b) < boxCount)
                    {
                        if (level.cellFlags[row][col] == exitKinds[box])
                        {
                            exitCells[box][0] = col;
                            exitCells[box][1] = row;
                        }
                        b = (short)(box + 1);
                    }
                }
                y = (short)(row + 1);
            }
            x = (short)(col + 1);
        }
    }

    private static void loadMusic()
    {
        int length;
        players = new Player[length = midiPaths.length];
        int i = 0;
        while (i < length)
        {
            try
            {
                // Each track is realized up front and set to play once. After a failure the
                // remaining entries stay null and musicAvailable is false.
                players[i] = Manager.createPlayer(instance.getClass().getResourceAsStream(midiPaths[i]), "audio/midi");
                players[i].realize();
                players[i].setLoopCount(1);
                ++i;
                continue;
            }
            catch (Exception ex)
            {
                musicAvailable = false;
            }
            // stop loading after the first failure
            return;
        }
    }

    private static void releaseMusic()
    {
        if (players != null)
        {
            for (int i = 0; i < players.length; ++i)
            {
                try
                {
                    // A null entry left by a failed load throws here and is swallowed; the finally
                    // still clears the slot.
                    players[i].deallocate();
                    players[i].close();
                }
                catch (Exception ex)
                {}
                finally
                {
                    players[i] = null;
                }
            }
        }
        players = null;
        // -1 marks that no track is selected.
        currentTrack = -1;
    }

    private static boolean createPlayer(final AnimatedSprite[] tileMaps)
    {
        // Record 304 must load as an AnimatedSprite.
        heroSprite = (AnimatedSprite)SaveStore.getInstance().loadRecord((short)304, false);
        short row = 0;
        while (true)
        {
            short current;
            if ((current = row) >= heroSprite.frameCounts.length)
            {
                break;
            }
            // A null sprite array is traversed with a count of 0.
            final int count = (tileMaps != null) ? tileMaps.length : 0;
            heroSprite.loadGroup(tileMaps, count, current, true, true, false, null);
            row = (short)(current + 1);
        }
        heroSprite.disposeController();
        (player = new ActorState(heroSprite)).stats = heroSprite.extra;
        player.extraType = heroSprite.selectedIndex;
        player.tileUnder = 0;
        player.animation = 0;
        // direction uses moveActor's direction numbering, so 1 is the +x direction; animation 0 is the
        // not-moving state.
        player.direction = 1;
        player.frame = 0;
        // The progress bar is built once and kept across later setups.
        if (unitHealthBar == null)
        {
            (unitHealthBar = new ProgressBar((short)315, (short)0, (short)1, (short)0, (byte)5)).build(100, (short)(heroSprite.maxCellWidth >> 1), (byte)4, false, (byte)100, (byte)100, (byte)100);
            unitHealthBar.row = 0;
        }
        return true;
    }

    private static boolean moveActor(final ActorState actor, final byte direction, final boolean checkBlock, final short targetX, final short targetY, final short range)
    {
        int nx = actor.position[0];
        int ny = actor.position[1];
        int facingValue = 0;
        int inRange = 1;
        int free = 1;
        int newFacing = 0;
        // 0 is y-1, 1 is x+1, 2 is y+1 and 3 is x-1, with facings 1, 3, 5 and 7. Any other value
        // keeps the current cell and facing 0.
        switch (direction)
        {
            case 0:
            {
                nx += 0;
                ny -= 1;
                newFacing = 1;
                break;
            }
            case 1:
            {
                nx += 1;
                ny += 0;
                newFacing = 3;
                break;
            }
            case 2:
            {
                nx += 0;
                ny += 1;
                newFacing = 5;
                break;
            }
            case 3:
            {
                nx -= 1;
                ny += 0;
                newFacing = 7;
                break;
            }
        }
        facingValue = newFacing;
            short cell;
        // With checkBlock false, the step is taken without looking at the grid.
        if (checkBlock)
        {
                // A positive range keeps the destination within range of (targetX, targetY) on
                // both axes; 0 turns the check off.
                if (range > 0 && (Math.abs(nx - targetX) > range || Math.abs(ny - targetY) > range))
                {
                inRange = 0;
                }

            // Code 1 and the negative occupied markers block a step, so an actor cannot enter a
            // cell marked as taken.
            free = ((cell = level.cellFlags[ny][nx]) != 1 && cell != -4 && cell != -5 && cell != -6 && cell != -7 && cell != -127 && cell != -10 && cell != -11 && cell != -2 && cell != -9 && cell != -37 && cell != -39 && cell != -25 && cell != -26 && inRange != 0 && level.isCellFree(nx, ny)) ? 1 : 0;
            // other actors may not step onto any special tile kind
            if (actor != player)
            {
                // The exit, box and slot tables are read up to targetKinds.length too, so each
                // must be at least that long.
                final int count = targetKinds.length;
                for (int j = 0; j < count; ++j)
                {
                    if (cell == targetKinds[j])
                    {
                        free = 0;
                    }
                }
                if (free != 0)
                {
                    for (int j = 0; j < count; ++j)
                    {
                        if (cell == exitKinds[j])
                        {
                            free = 0;
                        }
                    }
                    if (free != 0)
                    {
                        for (int j = 0; j < count; ++j)
                        {
                            if (cell == entranceKinds[j])
                            {
                                free = 0;
                            }
                        }
                        if (free != 0)
                        {
                            for (int j = 0; j < count; ++j)
                            {
                                if (cell == triggerKinds[j])
                                {
                                    free = 0;
                                }
                            }
                        }
                    }
                }
            }

        }
        boolean moved;
        if (free != 0)
        {
            actor.facing = (byte)facingValue;
            actor.timer = System.currentTimeMillis();
            actor.targetCell[0] = (short)nx;
            actor.targetCell[1] = (short)ny;
            System.arraycopy(level.cellToScreen(nx, ny), 0, actor.stepTarget, 0, 2);
            // The old cell gets back the tile code the actor stood on, and tileUnder then takes the
            // destination's code. So tileUnder always holds the tile under the actor, while the grid
            // shows a negative marker where it stands.
            level.cellFlags[actor.position[1]][actor.position[0]] = actor.tileUnder;
            actor.tileUnder = level.cellFlags[ny][nx];
            switch (actor.tileUnder)
            {
                case 0:
                {
                    level.cellFlags[ny][nx] = -127;
                    break;
                }
                case 2:
                {
                    // The player breaks out before the marker write, so code 2 stays in the grid
                    // under it.
                    if (actor == player)
                    {
                        instance.transition((byte)37);
                        player.facing = 0;
                        pendingLevel = (short)(levelIndex + 1);
                        break;
                    }
                    level.cellFlags[ny][nx] = -2;
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                case 11:
                case 25:
                case 26:
                case 37:
                case 39:
                {
                    level.cellFlags[ny][nx] = (byte)(-actor.tileUnder);
                    break;
                }
                case 9:
                {
                    if (actor == player)
                    {
                        // All four neighbours are read with no edge test, so a code 9 tile must
                        // not lie on the grid border. Type 4 objects on adjacent code 11 cells are
                        // taken off the level and kept in hiddenProps for case 10 to restore.
                        for (int side = 0; side < 4; ++side)
                        {
                            int cx = nx;
                            int cy = ny;
                            switch (side)
                            {
                                case 0:
                                {
                                    --cy;
                                    break;
                                }
                                case 1:
                                {
                                    ++cx;
                                    break;
                                }
                                case 2:
                                {
                                    ++cy;
                                    break;
                                }
                                case 3:
                                {
                                    --cx;
                                    break;
                                }
                            }

                            if (level.cellFlags[cy][cx] == 11)
                            {
                                Object[] objs;
                                int count = (objs = level.returnBufferFor((byte)cx, (byte)cy)).length;
                                for (int k = 0; k < count; ++k)
                                {
                                    GameObject obj;
                                    if (objs[k] != null && (obj = (GameObject)objs[k]).objectType == 4)
                                    {
                                        level.removeObject(obj);
                                        // The cast requires every object of type 4 to be a
                                        // Segment.
                                        hiddenProps[hiddenPropCount++] = (Segment)obj;
                                    }
                                }
                            }
                        }
                    }
                    level.cellFlags[ny][nx] = -9;
                    break;
                }
                case 10:
                {
                    byte kept = 0;
                    if (actor == player)
                    {
                        // put back stored objects whose cell is empty, keep the rest
                        for (int side = 0; side < hiddenPropCount; ++side)
                        {
                            int empty = 1;
                            Object[] objs;
                            int count = (objs = level.returnBufferFor((byte)hiddenProps[side].position[0], (byte)hiddenProps[side].position[1])).length;
                            for (int j = 0; j < count; ++j)
                            {
                                if (objs[j] != null)
                                {
                                    empty = 0;
                                    break;
                                }
                            }
                            if (empty != 0)
                            {
                                level.addObject(hiddenProps[side], false);
                            }
                            else
                            {
                                // Entries that stay stored are swapped to the front, so [0, kept)
                                // holds them in order. For example, with three stored and only the
                                // second blocked, it moves to index 0 and kept ends at 1.
                                final Segment seg = hiddenProps[side];
                                hiddenProps[side] = hiddenProps[kept];
                                hiddenProps[kept++] = seg;
                            }
                        }
                        // Both counters shrink to the entries not put back.
                        savedHiddenPropCount = kept;
                        hiddenPropCount = kept;
                    }
                    level.cellFlags[ny][nx] = -10;
                    break;
                }
                default:
                {
                    if (actor == player)
                    {
                        collectObjectsAt(player.tileUnder, false);
                        // Reads as (startWithTutorial && levelIndex == 0) || levelIndex > 0, so a positive
                        // levelIndex runs the lookup whatever startWithTutorial is.
                        if ( startWithTutorial && levelIndex == 0 || levelIndex > 0)
                        {
                            final short code = actor.tileUnder;
                            final int length = pages.length;
                            for (int side = 0; side < length; ++side)
                            {
                                if (pages[side][2] == code)
                                {
                                    currentPage = (short)side;
                                    // When column 3 differs from the code just stepped on, that
                                    // code goes to replaceTile with 0 and tileUnder is reset, so 0 is
                                    // written back when the player leaves.
                                    if (pages[currentPage][3] != actor.tileUnder)
                                    {
                                        replaceTile(actor.tileUnder, (short)0);
                                        actor.tileUnder = 0;
                                    }
                                    instance.transition((byte)29);
                                    break;
                                }
                            }
                        }
                    }
                    else
                    {
                        level.cellFlags[ny][nx] = (byte)(-actor.tileUnder);
                    }
                    level.cellFlags[ny][nx] = -127;
                    break;
                }
            }
            actor.previousCell[0] = actor.position[0];
            actor.previousCell[1] = actor.position[1];
            // Read after the restore above, so this is the tile being left; 4 or -4 selects move
            // state 2 instead of 1.
            byte under = level.cellFlags[actor.previousCell[1]][actor.previousCell[0]];
            // Only steps toward +y or +x re-register the actor at its target cell here.
            if (direction == 2 || direction == 1)
            {
                level.setObjectRegion(actor, actor.targetCell[0], actor.targetCell[1]);
            }
            int moveState;
            if (under != 4 && under != -4)
            {
                moveState = 1;
            }
            else
            {
                moveState = 2;
            }
            actor.animation = moveState;
            moved = true;
        }
        else
        {
            moved = false;
            // A blocked step still turns the actor toward the direction and sets move state 0.
            actor.direction = direction;
            actor.animation = 0;
        }
        return moved;
    }

    private static boolean collectObjectsAt(final short kind, final boolean replaceIfMissing)
    {
        boolean found = false;
        final int count = targetKinds.length;
        short i = 0;
        short slot;
        while ((slot = i) < count)
        {
            // triggerKinds[i] triggers the cells recorded for targetKinds[i] by buildTileIndex; only
            // the first matching slot is handled.
            if (kind == triggerKinds[slot] && targetCells[slot] != null)
            {
                final byte frameCount = targetCellCounts[slot];
                for (int f = 0; f < frameCount; ++f)
                {
                    final short x = targetCells[slot][f][0];
                    final short y = targetCells[slot][f][1];
                    // The old code is read before the cell is cleared, so a nonzero one can still
                    // be passed to replaceTile.
                    final byte cellValue = level.cellFlags[y][x];
                    level.cellFlags[y][x] = 0;

                    Object[] objs = level.returnBufferFor((byte)x, (byte)y);
                    if (cellValue != 0)
                    {
                        replaceTile(cellValue, (short)0);
                    }
                    if (objs != null)
                    {
                        for (Object entry : objs)
                        {
                        	GameObject obj;
                            if ((obj = (GameObject)entry) != null)
                            {
                                level.removeObject(obj);
                                // Removed objects are appended to removedObjects, with removedObjectCount as the
                                // running count.
                                removedObjects[removedObjectCount++] = obj;
                            }
                        }
                    }
                }
                found = true;
                break;
            }
            i = (short)(slot + 1);
        }
        if (!found && replaceIfMissing)
        {
            replaceTile(kind, (short)0);
        }
        return found;
    }

    private static boolean handleMoveKey()
    {
        boolean moved = false;
        int heading = 0;
        int direction = 0;
        int pressed;
        // Keys are tried in the order 2, 8, 4, 6, mapping to directions 0, 2, 3, 1. Only the first
        // held key is used.
        if (heldKeys[2])
        {
            direction = 0;
            heading = 0;
            pressed = 1;
        }
        else if (heldKeys[8])
        {
            direction = 2;
            heading = 2;
            pressed = 1;
        }
        else if (heldKeys[4])
        {
            direction = 3;
            heading = 3;
            pressed = 1;
        }
        else if (heldKeys[6])
        {
            direction = 1;
            heading = 1;
            pressed = 1;
        }
        else
        {
            pressed = 0;
        }
        if (pressed != 0)
        {
            if (moved = moveActor(player, (byte)direction, true, (short)0, (short)0, (short)0))
            {
                setState((byte)1);
                player.direction = heading;
                player.frame = 0;
                // stepPixels is halfTileWidth split evenly over the frames of the current row, and extraPixelInterval is
                // frames per leftover unit. For example, 16 over 5 frames gives stepPixels 3, remainder 1
                // and extraPixelInterval 5. With no remainder, extraPixelInterval is one more than the frame count, so 16 over 4
                // gives stepPixels 4 and extraPixelInterval 5. The frame count must not be 0.
                player.stepPixels = (short)(level.halfTileWidth / player.actorMap.frameCounts[player.animation][player.direction]);
                int remainder;
                int mpValue;
                if ((remainder = level.halfTileWidth - player.actorMap.frameCounts[player.animation][player.direction] * player.stepPixels) > 0)
                {
                    mpValue = player.actorMap.frameCounts[player.animation][player.direction] / remainder;
                }
                else
                {
                    mpValue = player.actorMap.frameCounts[player.animation][player.direction] + 1;
                }
                player.extraPixelInterval = (short)mpValue;
                // The pixel position is copied into stepStart in every branch.
                player.stepStart[0] = player.pixelPosition[0];
                player.stepStart[1] = player.pixelPosition[1];
            }
            else
            {
                setState((byte)0);
                player.stepStart[0] = player.pixelPosition[0];
                player.stepStart[1] = player.pixelPosition[1];
                player.frame = 0;
                switch (direction)
                {
                    case 0:
                    {
                        player.direction = 0;
                        break;
                    }
                    case 1:
                    {
                        player.direction = 1;
                        break;
                    }
                    case 2:
                    {
                        player.direction = 2;
                        break;
                    }
                    case 3:
                    {
                        player.direction = 3;
                        break;
                    }
                }
            }
        }
        else
        {
            setState((byte)0);
            player.stepStart[0] = player.pixelPosition[0];
            player.stepStart[1] = player.pixelPosition[1];
            player.frame = 0;
        }
        // True only when a key was held and the step succeeded.
        if (pressed != 0 && moved)
        {
            return true;
        }
        return false;
    }

        @SuppressWarnings("DuplicatedCode")
        private static void advanceMovers() {
                int stepX, stepY, distance, stepInterval;
                int direction = 0;
                ActorState gameObject;
                boolean walking = state == 1 || state == 2;
                if (walking && player.stats[13] > 0) {
                        int scaledTime;
                        int divisor;
                        if (player.stats[9] == 1) {
                                short bonus = (short) (100 + getRuleValue(boardTiles[0][6], (short) 3));
                                scaledTime = scaledFrameTime / player.actorMap.percentValues[player.animation][player.direction] * bonus;
                                divisor = 100;
                        } else {
                                scaledTime = scaledFrameTime;
                                divisor = player.actorMap.percentValues[player.animation][player.direction];
                        }
                        // stepInterval is the step interval in ms. With stats[9] == 1 it is scaledFrameTime
                        // / speed * (100 + rule) / 100. The division comes first, so with
                        // scaledFrameTime 1000, speed 4 and rule 20 that is 250 * 120 / 100 = 300.
                        // Without the bonus it is 1000 / 4 = 250. A zero speedTable entry throws
                        // ArithmeticException.
                        stepInterval = scaledTime / divisor;
                        long now;
                        long sincePaint = (now = System.currentTimeMillis()) - instance.lastPaintMs;

                        // now cancels out of this test: now - (timer + (now - lastPaintMs))
                        // reduces to lastPaintMs - timer. The player steps only when the last
                        // paint came more than stepInterval ms after its previous step.
                        if (now - (player.timer + sincePaint) > stepInterval) {
                                player.timer = System.currentTimeMillis();
                                // stepPixels is the base pixels per step, and every extraPixelInterval-th step after the
                                // first adds one pixel to spread the leftover width. The pair is
                                // set together in chooseNewDirection and stepTowardTarget.
                                stepX = player.stepPixels;
                                if (player.frame != 0 && player.extraPixelInterval != 0
                                        && player.frame % player.extraPixelInterval == 0) {
                                        ++stepX;
                                }
                                distance = Math.abs(player.pixelPosition[0] - player.stepStart[0]);
                                // The vertical step is the difference of the cumulative
                                // level.slopeTable table between the new and old horizontal
                                // distance from the walk start (stepStart[0]). The path therefore
                                // follows that table. It must have more than distance + stepX
                                // entries.
                                stepY = level.slopeTable[distance + stepX] - level.slopeTable[distance];
                                // Facings 1, 3, 5 and 7 map to layer directions 6, 4, 5 and 7.
                                // Their signs are 1: +x -y, 3: +x +y, 5: -x +y, 7: -x -y. Any
                                // other facing keeps direction 0 and positive steps.
                                switch (player.facing) {
                                        case 1:
                                                direction = 6;
                                                stepY = -stepY;
                                                break;
                                        case 3:
                                                direction = 4;
                                                break;
                                        case 5:
                                                direction = 5;
                                                stepX = -stepX;
                                                break;
                                        case 7:
                                                direction = 7;
                                                stepX = -stepX;
                                                stepY = -stepY;
                                                break;
                                        default:
                                                break;
                                }

                                // The layer scrolls by the same step before the player's pixel
                                // position is advanced.
                                scene.moveLayer(stepX, stepY, (byte) direction, scrollX, scrollY, viewWidth,
                                        viewHeight);
                                player.pixelPosition[0] += stepX;
                                player.pixelPosition[1] += stepY;

                                // Past walkAnimThreshold pixels from the walk start, the animation row
                                // switches to walking. It is row 2 when the destination cell flag
                                // is 4 or -4, otherwise row 1. cellFlags is indexed [y][x].
                                if (Math.abs(player.pixelPosition[0] - player.stepStart[0]) > walkAnimThreshold) {
                                        switch (level.cellFlags[player.targetCell[1]][player.targetCell[0]]) {
                                                case -4: case 4: player.animation = 2; break;

                                                default: player.animation = 1;
                                        }
                                }

                                ++player.frame;
                                // Arrival is tested on x only: the target pixel stepTarget[0] is
                                // within one step.
                                if (Math.abs(player.stepTarget[0] - player.pixelPosition[0]) < Math.abs(stepX)) {
                                        // Only facings 1 and 7 register the object at targetCell
                                        // here.
                                        if (player.facing == 1 || player.facing == 7) {
                                                level.setObjectRegion(player, player.targetCell[0], player.targetCell[1]);
                                        }

                                        // entranceKinds, exitCells and exitKinds are parallel arrays
                                        // indexed by i. A match moves the player to exitCells[i],
                                        // sets tileUnder from exitKinds[i] and starts transition 43.
                                        // It then returns, so the rest of the arrival handling and
                                        // the other entities are skipped for this frame.
                                        if (player.tileUnder == 36 || player.tileUnder == 38) {
                                                int count = entranceKinds.length;
                                                for (int i = 0; i < count; ++i) {
                                                        if (entranceKinds[i] == player.tileUnder) {
                                                                // The start offset is taken from position before
                                                                // setObjectRegion is called with the exit cell. Both
                                                                // stored offsets are the cells minus one.
                                                                panCell[0] = (short) (player.position[0] - 1);
                                                                panCell[1] = (short) (player.position[1] - 1);
                                                                level.cellFlags[player.targetCell[1]][player.targetCell[0]] = player.tileUnder;
                                                                level.setObjectRegion(player, exitCells[i][0], exitCells[i][1]);
                                                                System.arraycopy(level.cellToScreen(player.position[0], player.position[1]), 0,
                                                                        player.pixelPosition, 0, 2);
                                                                player.stepStart[0] = player.pixelPosition[0];
                                                                player.stepStart[1] = player.pixelPosition[1];
                                                                panTargetCell[0] = (short) (exitCells[i][0] - 1);
                                                                panTargetCell[1] = (short) (exitCells[i][1] - 1);
                                                                player.facing = 0;
                                                                player.frame = 0;
                                                                player.animation = 0;
                                                                setState((byte) 0);
                                                                player.tileUnder = (byte) exitKinds[i];
                                                                instance.transition((byte) 43);
                                                                return;
                                                        }
                                                }
                                        }

                                        // Snaps to the exact target pixels so rounding from the
                                        // per-step pixel split does not build up.
                                        player.pixelPosition[0] = player.stepTarget[0];
                                        player.pixelPosition[1] = player.stepTarget[1];
                                        // This block only runs in state 1 or 2, so this branch is
                                        // state 1, free walking. The else branches are state 2,
                                        // approaching targetUnit.
                                        if (state != 2 && state != 5 && state != 4 && state != 7 && state != 8 && state != 3
                                                && state != 6) {
                                                if (!handleMoveKey()) {
                                                        int centerSquareDirection = 0;
                                                        switch (player.facing) {
                                                                case 1: centerSquareDirection = 0; break;
                                                                case 3: centerSquareDirection = 1; break;
                                                                case 5: centerSquareDirection = 2; break;
                                                                case 7: centerSquareDirection = 3; break;
                                                        }

                                                        player.animation = 0;
                                                        System.arraycopy(level.cellToScreen(player.position[0], player.position[1]), 0,
                                                                player.pixelPosition, 0, 2);
                                                        player.direction = centerSquareDirection;
                                                        player.facing = 0;
                                                        player.frame = 0;
                                                        setState((byte) 0);
                                                }
                                        } else if (System.currentTimeMillis() - approachStartMs > player.stats[4]) {
                                                player.animation = 0;
                                                System.arraycopy(level.cellToScreen(player.position[0], player.position[1]), 0,
                                                        player.pixelPosition, 0, 2);
                                                targetUnit = null;
                                                player.previousCell[0] = player.previousCell[1] = -1;
                                                player.facing = 0;
                                                player.frame = 0;
                                                setState((byte) 0);
                                                instance.transition((byte) 12);
                                        } else {
                                                // || short-circuits, so stepTowardTarget is only
                                                // called, and the player only moves, when not
                                                // already next to the target. When the player is
                                                // adjacent or no cell brings it nearer, it stops
                                                // facing the target and transition 15 starts.
                                                // targetUnit must be non-null in state 2.
                                                if (gridDistance(targetUnit.position[0], targetUnit.position[1],
                                                        player.position[0], player.position[1]) == 1
                                                        && (player.position[0] == targetUnit.position[0]
                                                        || player.position[1] == targetUnit.position[1])
                                                        || !stepTowardTarget(player, targetUnit, (short) 10, (short) 11, true)) {
                                                        player.animation = 0;
                                                        System.arraycopy(level.cellToScreen(player.position[0], player.position[1]), 0,
                                                                player.pixelPosition, 0, 2);
                                                        player.direction = directionTo(player, targetUnit);
                                                        player.facing = 0;
                                                        player.frame = 0;
                                                        setState((byte) 0);
                                                        instance.transition((byte) 15);
                                                }
                                        }
                                }

                        }
                }

                // Other actors use the player's step rule without the speed bonus or layer scroll.
                // The player is skipped in case it is in the list.
                if (level.typeTwoObjects != null) {
                        int count = level.typeTwoObjects.size;
                        Object[] items = level.typeTwoObjects.objects;
                        for (int i = 0; i < count; ++i) {
                                gameObject = (ActorState) items[i];
                                if (gameObject != player) {
                                        if (gameObject.targetCell[0] != -1 && gameObject.facing != 0) {
                                                stepInterval = scaledFrameTime / gameObject.actorMap.percentValues[gameObject.animation][gameObject.direction];
                                                long now;
                                                long sincePaint = (now = System.currentTimeMillis()) - instance.lastPaintMs;
                                                // Same algebra as the player's test: the condition
                                                // is lastPaintMs - timer > stepInterval. The wall clock
                                                // cancels out.
                                                if (now - (gameObject.timer + sincePaint) > stepInterval) {
                                                        gameObject.timer = System.currentTimeMillis();
                                                        stepX = gameObject.stepPixels;
                                                        if (gameObject.frame != 0 && gameObject.extraPixelInterval != 0
                                                                && gameObject.frame % gameObject.extraPixelInterval == 0) {
                                                                ++stepX;
                                                        }

                                                        distance = Math.abs(gameObject.pixelPosition[0] - gameObject.stepStart[0]);
                                                        stepY = level.slopeTable[distance + stepX] - level.slopeTable[distance];
                                                        switch (gameObject.facing) {
                                                                case 1: stepY = -stepY; break;
                                                                case 5: stepX = -stepX; break;
                                                                case 7: {
                                                                        stepX = -stepX;
                                                                        stepY = -stepY;
                                                                }
                                                        }

                                                        gameObject.pixelPosition[0] += stepX;
                                                        gameObject.pixelPosition[1] += stepY;
                                                        if (Math.abs(gameObject.pixelPosition[0] - gameObject.stepStart[0]) > walkAnimThreshold) {
                                                                switch (level.cellFlags[gameObject.targetCell[1]][gameObject.targetCell[0]]) {
                                                                        case -4: case 4: gameObject.animation = 2; break;
                                                                        default: gameObject.animation = 1;
                                                                }
                                                        }

                                                        ++gameObject.frame;
                                                        if (Math.abs(gameObject.stepTarget[0] - gameObject.pixelPosition[0]) < Math.abs(stepX)) {
                                                                if (gameObject.facing == 1 || gameObject.facing == 7) {
                                                                        level.setObjectRegion(gameObject, gameObject.targetCell[0],
                                                                                gameObject.targetCell[1]);
                                                                }

                                                                gameObject.pixelPosition[0] = gameObject.stepTarget[0];
                                                                gameObject.pixelPosition[1] = gameObject.stepTarget[1];
                                                                gameObject.facing = 0;
                                                                gameObject.animation = 0;
                                                                gameObject.frame = 0;
                                                                // After every arrival the actor's AI picks its next
                                                                // action.
                                                                updateGhost(gameObject);
                                                        }
                                                }
                                        } else if (gameObject.stats[1] < 0) {
                                                long frameTime = scaledFrameTime
                                                        / gameObject.actorMap.percentValues[gameObject.animation][gameObject.direction];
                                                if (System.currentTimeMillis() - gameObject.timer > frameTime) {
                                                        if (++gameObject.frame == gameObject.actorMap.frameCounts[gameObject.animation][gameObject.direction]) {
                                                                gameObject.frame = 0;
                                                        }

                                                        gameObject.timer = System.currentTimeMillis();
                                                }
                                        }
                                }
                        }
                }

        }

        /**
         * Returns 0 for -y, 1 for +x, 2 for +y and 3 for -x, the same codes stepTowardTarget uses.
         * The x difference wins over y, and an equal cell gives 0.
         */
        private static byte directionTo(ActorState observer, ActorState target) {
                int direction;
                if (target.position[0] < observer.position[0]) {
                        direction = 3;
                } else if (target.position[0] > observer.position[0]) {
                        direction = 1;
                } else if (target.position[1] > observer.position[1]) {
                        direction = 2;
                } else {
                        direction = 0;
                }

                return (byte) direction;
        }

        // Picks a random neighbouring cell to wander to, preferring the current facing.
        private static void chooseNewDirection(ActorState gameObject) {
                int direction = 0;
                // Runs only while heading somewhere or after more than 3000 ms idle.
                if (gameObject.targetCell[0] != -1 || System.currentTimeMillis() - gameObject.timer > 3000L) {
                        short x = gameObject.stats[16];
                        short y = gameObject.stats[17];
                        short range = gameObject.stats[24];
                        // 10% of calls stop the actor and restart its idle timer instead of
                        // moving.
                        if (randomInRange(0, 100) < 10) {
                                gameObject.targetCell[0] = -1;
                                gameObject.timer = System.currentTimeMillis();
                                gameObject.moveAttempts = 0;
                                gameObject.animation = 0;
                                gameObject.frame = 0;
                        } else {
                                boolean moved = false;

                                do {
                                        int cellX = gameObject.position[0];
                                        int cellY = gameObject.position[1];
                                        // moveAttempts counts attempts, with at most 50 per call, and
                                        // is reset afterwards. For the first 10 attempts the
                                        // current facing is kept 70% of the time.
                                        ++gameObject.moveAttempts;
                                        int roll = randomInRange(0, 100);

                                        switch (direction = gameObject.moveAttempts <= 10 && roll >= 30 ? (byte) gameObject.direction
                                                : (byte) randomInRange(0, 3)) {
                                                case 0: --cellY; break;
                                                case 1: ++cellX; break;
                                                case 2: ++cellY; break;
                                                case 3: --cellX; break;
                                        }

                                        // early attempts never step straight back onto the previous cell
                                        if (gameObject.moveAttempts > 10 || gameObject.previousCell[0] != cellX
                                                || gameObject.previousCell[1] != cellY) {
                                                // stats[16], [17] and [24] are passed as the home
                                                // cell and range.
                                                moved = moveActor(gameObject, (byte) direction, true, x, y, range);
                                        }
                                } while (!moved && gameObject.moveAttempts < 50);
                                gameObject.moveAttempts = 0;
                                gameObject.animation = 1;
                                gameObject.direction = (byte) direction;
                                gameObject.frame = 0;
                                // Splits halfTileWidth over the walk frames. With width 20 and 6
                                // frames, stepPixels = 3 and the leftover is 2, so extraPixelInterval = 6 / 2 = 3. When
                                // nothing is left over, extraPixelInterval = frames + 1, so no extra pixel lands
                                // inside one frame cycle. A zero frame count throws
                                // ArithmeticException.
                                gameObject.stepPixels = (short) (level.halfTileWidth / gameObject.actorMap.frameCounts[gameObject.animation][gameObject.direction]);
                                int remainder = level.halfTileWidth
                                        - gameObject.actorMap.frameCounts[gameObject.animation][gameObject.direction] * gameObject.stepPixels;
                                gameObject.extraPixelInterval = (short) (remainder > 0
                                        ? gameObject.actorMap.frameCounts[gameObject.animation][gameObject.direction] / remainder
                                        : gameObject.actorMap.frameCounts[gameObject.animation][gameObject.direction] + 1);
                                gameObject.stepStart[0] = gameObject.pixelPosition[0];
                                gameObject.stepStart[1] = gameObject.pixelPosition[1];
                        }
                }
        }

        // Steps the actor to the neighbouring cell that brings it nearer to (or farther from) the target.
        @SuppressWarnings("DuplicatedCode")
        private static boolean stepTowardTarget(ActorState actor, GameObject target, short x, short y, boolean approach) {
                byte desired = -1;
                byte backupDirection = -1;

                int cellX, cellY, newDistance, distance = approach ? Integer.MAX_VALUE : Integer.MIN_VALUE;
                short[] previousCell = actor.previousCell;
                short[] cachePath = actor.stats;

                for (byte dir = 0; dir < 4; ++dir) {
                        cellX = actor.position[0];
                        cellY = actor.position[1];
                        switch (dir) {
                                case 0: --cellY; break;
                                case 1: ++cellX; break;
                                case 2: ++cellY; break;
                                case 3: --cellX; break;
                        }

                        newDistance = gridDistance(cellX, cellY, target.position[0], target.position[1]);
                        boolean isBetter = approach ? newDistance < distance : newDistance > distance;
                        byte tile = level.cellFlags[cellY][cellX];
                        // Out-of-range cells, cells with any listed flag value and occupied cells
                        // are never chosen.
                        if (cellX > 0 && cellY > 0 && cellX <= level.terrain[0].length && cellY <= level.terrain.length
                                && isBetter && tile != 1 && tile != -127 && tile != -10 && tile != -9
                                && tile != -11 && tile != -25 && tile != -26 && tile != -37 && tile != -39 && tile != -4
                                && level.isCellFree(cellX, cellY)) {
                                // going back the same way toward an unchanged target is only a last resort
                                if (previousCell[0] == cellX && previousCell[1] == cellY
                                        && cachePath[x] == target.position[0] && cachePath[y] == target.position[1]) {
                                        // A backup does not update distance, so later directions
                                        // are still compared with the previous best.
                                        backupDirection = dir;
                                } else {
                                        distance = newDistance;
                                        desired = dir;
                                }
                        }
                }

                // With no usable neighbour the actor stops. A non-player also drops back to AI
                // state 0, and false is returned.
                if (desired == -1) {
                        if (backupDirection == -1) {
                                actor.facing = 0;
                                actor.animation = 0;
                                actor.frame = 0;
                                if (actor != player) {
                                        actor.stats[0] = 0;
                                }

                                return false;
                        }

                        desired = backupDirection;
                }

                // Caching the target cell lets the next call recognise an unchanged target for the
                // backtrack rule.
                cachePath[x] = target.position[0];
                cachePath[y] = target.position[1];
                moveActor(actor, desired, false, (short) 0, (short) 0, (short) 0);
                boolean isDamageState = actor.tileUnder == 4;
                // Phase 4 walks with animation row 2, otherwise row 1.
                actor.animation = isDamageState ? 2 : 1;
                actor.direction = desired;
                actor.frame = 0;
                // Same pixel split as in chooseNewDirection; cellX is reused here to hold the
                // leftover width.
                actor.stepPixels = (short) (level.halfTileWidth / actor.actorMap.frameCounts[actor.animation][actor.direction]);
                cellX = level.halfTileWidth - actor.actorMap.frameCounts[actor.animation][actor.direction] * actor.stepPixels;
                actor.extraPixelInterval = (short) (cellX > 0
                        ? actor.actorMap.frameCounts[actor.animation][actor.direction] / cellX
                        : actor.actorMap.frameCounts[actor.animation][actor.direction] + 1);
                actor.stepStart[0] = actor.pixelPosition[0];
                actor.stepStart[1] = actor.pixelPosition[1];
                return true;
        }

        @SuppressWarnings("DuplicatedCode")
        private static void updateGhost(ActorState gameObject) {
                int distance;
                short typeId = gameObject.actorMap.objectId;
                // When player.stats[9] is set, every type except 309, 302 and 314 sees the
                // player at distance 9, whatever the real distance.
                if (player.stats[9] != 0 && typeId != 309 && typeId != 302 && typeId != 314) {
                        distance = 9;
                } else {
                        distance = gridDistance(gameObject.position[0], gameObject.position[1], player.position[0],
                                player.position[1]);
                }

                short viewDistance = gameObject.stats[26];
                short oldState = gameObject.stats[0];
                short mode = gameObject.stats[1];
                if (gameObject.facing == 0) {
                        // While player.stats[13] is below 1, every ghost idles.
                        if (player.stats[13] < 1) {
                                gameObject.stats[0] = 0;
                                gameObject.animation = 0;
                                gameObject.frame = 0;
                        } else if (mode != 0) {
                                if (oldState == 6) {
                                        if (System.currentTimeMillis() - gameObject.startTime > 6000L) {
                                                gameObject.frame = 0;
                                                gameObject.animation = 0;
                                                gameObject.stats[1] = 2;
                                                gameObject.stats[0] = 0;
                                        }
                                } else if (gameObject == targetUnit && state == 2) {
                                        gameObject.stats[0] = 5;
                                        gameObject.frame = 0;
                                        gameObject.animation = 0;
                                } else if (oldState != 4) {
                                        // In range (stats[4] + 2) and in the same row or
                                        // column, it starts the attack wait facing the player.
                                        if (distance < gameObject.stats[4] + 2
                                                && (player.position[0] == gameObject.position[0]
                                                || player.position[1] == gameObject.position[1])) {
                                                if (oldState != 3) {
                                                        gameObject.stats[0] = 3;
                                                        gameObject.frame = 0;
                                                        gameObject.animation = 0;
                                                        gameObject.direction = directionTo(gameObject, player);
                                                        gameObject.timer = System.currentTimeMillis();
                                                        gameObject.startTime = System.currentTimeMillis();
                                                }
                                        } else if (distance < viewDistance) {
                                                resetGhostTarget(gameObject, oldState);
                                        } else if (oldState == 1 || oldState == 3) {
                                                gameObject.stats[0] = 2;
                                                gameObject.frame = 0;
                                                gameObject.animation = 0;
                                                gameObject.timer = System.currentTimeMillis();
                                        } else if (oldState == 2) {
                                                if (System.currentTimeMillis() - gameObject.timer > 3000L) {
                                                        gameObject.stats[0] = 0;
                                                        gameObject.stats[16] = gameObject.position[0];
                                                        gameObject.stats[17] = gameObject.position[1];
                                                }
                                        }
                                }
                        }

                        short aiState = gameObject.stats[0];
                        switch (aiState) {
                                case 0:
                                        // Every inner branch returns, so control never falls
                                        // through into case 1.
                                        switch (mode) {
                                                case 1:
                                                case 3:
                                                        // Modes 1 and 3 wander only within distance 10 of
                                                        // the player, otherwise they stand still.
                                                        if (aiState != 6 && distance < 10) {
                                                                chooseNewDirection(gameObject);
                                                                return;
                                                        }

                                                        gameObject.animation = 0;
                                                        gameObject.frame = 0;
                                                        return;
                                                case 2:
                                                case 0:
                                                        // Modes 0 and 2 turn to a random facing with 30%
                                                        // chance at most every 1500 ms.
                                                        if (System.currentTimeMillis() - gameObject.timer > 1500L) {
                                                                gameObject.timer = System.currentTimeMillis();
                                                                if (randomInRange(0, 100) < 30) {
                                                                        gameObject.direction = randomInRange(0, 3);
                                                                }
                                                        }
                                                default:
                                                        return;
                                        }
                                case 1:
                                        stepTowardTarget(gameObject, player, (short) 19, (short) 20, true);
                                        return;
                                case 2:
                                case 5:
                                default:
                                        return;
                                case 3: {
                                        long lag = gameObject.stats[5];
                                        // Waits stats[5] ms since startTime, then plays the
                                        // attack animation row 3.
                                        if (System.currentTimeMillis() - gameObject.startTime > lag) {
                                                gameObject.stats[0] = 4;
                                                gameObject.animation = 3;
                                                gameObject.startTime = System.currentTimeMillis();
                                                return;
                                        }
                                        break;
                                }
                                case 4: {
                                        int frameTime = scaledFrameTime
                                                / gameObject.actorMap.percentValues[gameObject.animation][gameObject.direction];
                                        if (System.currentTimeMillis() - gameObject.timer > frameTime) {
                                                gameObject.timer = System.currentTimeMillis();
                                                ++gameObject.frame;
                                                if (gameObject.frame == gameObject.actorMap.frameCounts[gameObject.animation][gameObject.direction]) {
                                                        gameObject.stats[0] = 3;
                                                        gameObject.frame = 0;
                                                        if (player.stats[8] == 1) {
                                                                player.stats[8] = 0;
                                                        }

                                                        // lastOutcome is passed to computeDamage and read
                                                        // afterwards.
                                                        switch (computeDamage(gameObject, lastOutcome)) {
                                                                case 0: {
                                                                        short screenX = (short) (instance.display.getClipWidth() >> 1);
                                                                        short screenY = (short) (instance.baseY - (instance.statusBar.height << 1)
                                                                                - hud.charHeight);
                                                                        // In screen state 15 with condition (3, 4) this sets
                                                                        // counterPending, cuts turnStartMs by
                                                                        // player.stats[2] and starts transition 28.
                                                                        if (instance.screenState == 15 && hasCondition((byte) 3, (byte) 4)) {
                                                                                counterPending = true;
                                                                                turnStartMs -= player.stats[2];
                                                                                addEffect(screenX,
                                                                                        (short) (screenY + (textRenderer.charHeight << 1) + textRenderer.charHeight),
                                                                                        (short) 38, (short) 0, (short) 2);
                                                                                instance.transition((byte) 28);
                                                                        } else {
                                                                                addEffect(screenX, screenY, (short) 21,
                                                                                        (short) 0, (short) 2);
                                                                        }
                                                                        break;
                                                                }
                                                                case 1:
                                                                        if (equipSlots[0] == 4) {
                                                                                // The ghost takes back getItemRule(4, 3) percent of
                                                                                // the damage. With 25 and lastOutcome[1] of 40 that is
                                                                                // 25 * 40 / 100 = 10.
                                                                                hurtActor(gameObject,
                                                                                        (short) (getItemRule((short) 4, (short) 3) * lastOutcome[1] / 100));
                                                                        }

                                                                        takeDamage(lastOutcome[1]);
                                                                        break;
                                                                case 2: {
                                                                        short screenX = (short) (gameObject.pixelPosition[0] - level.originOffset[0]);
                                                                        short screenY = (short) (gameObject.pixelPosition[1]
                                                                                - (short) gameObject.actorMap.anchors[gameObject.animation][gameObject.direction]
                                                                                - level.originOffset[1] - hud.charHeight);
                                                                        // lastOutcome[0] must be 0 to 3 to index
                                                                        // OUTCOME_TEXT_IDS.
                                                                        addEffect(screenX, screenY, OUTCOME_TEXT_IDS[lastOutcome[0]],
                                                                                (short) 0, (short) 2);
                                                                        break;
                                                                }
                                                                default:
                                                                        break;
                                                        }

                                                        gameObject.animation = 0;
                                                }
                                        }
                                        break;
                                }
                                case 6:
                                        stepTowardTarget(gameObject, player, (short) 19, (short) 20, false);
                                        return;
                        }
                }
        }

        /**
         * Starts a chase unless already chasing. Clearing previousCell to -1 means the first steps
         * never count as backtracking. The player's cell goes into the ghost cache slots 19/20.
         */
        private static void resetGhostTarget(ActorState gameObject, short aiState) {
                if (aiState != 1) {
                        gameObject.previousCell[0] = gameObject.previousCell[1] = -1;
                        gameObject.stats[0] = 1;
                        gameObject.stats[19] = player.position[0];
                        gameObject.stats[20] = player.position[1];
                }
        }

        /**
         * Re-anchors every entity's wander home at its current cell and resets its attempt
         * counter. Every list item must be an ActorState or the cast throws.
         */
        private static void resetGhostPositions() {
                int count = level.typeTwoObjects.size;
                Object[] items = level.typeTwoObjects.objects;

                for (int i = 0; i < count; ++i) {
                        ActorState gameObject = (ActorState) items[i];
                        gameObject.stats[16] = gameObject.position[0];
                        gameObject.stats[17] = gameObject.position[1];
                        gameObject.moveAttempts = 0;
                }
        }

    // Applies or ticks a timed status effect; returns true once the effect has expired.
    private static boolean applyStatus(short unitId, int applyOnExpire, short durationSlot, short tickSlot, short statType,
                                       short amount, short effectType, short durationMs, short tickMs,
                                       short targetMode) {
        boolean expired = false;
        int apply = 0;
        ActorState unit = (ActorState) level.getObjectById(unitId);
        int sign = 1;
        short[] stats;
        short playerLevel;
        short[] statMap;
        if (targetMode == 0) {
            stats = player.stats;
            playerLevel = stats[12];
            statMap = playerStatMap;
        } else {
            // With no target, this returns false before touching any timer, so the effect stays
            // pending and its slots stay allocated until a target exists.
            if (targetUnit == null) {
                return false;
            }

            stats = targetUnit.stats;
            playerLevel = 0;
            statMap = targetStatMap;
        }

        short mappedStat = statMap[statType];
        // Effect types come in pairs, where the odd member sets sign -1 and falls through to the
        // even one. 0/1 add a flat amount to the unit, 2/3 add a percentage, 4/5 add a flat amount
        // to a mapped stat, 6/7 add a percentage to a mapped stat, and 8 is a periodic spawn.
        switch (effectType) {
            case 0:
                break;
            case 1:
                sign = -1;
                break;
            case 3:
                sign = -1;
            case 2:
                // Expired effects free their timers; otherwise apply once per tick interval.
                if (durationSlot >= 0 && System.currentTimeMillis() - timestamps[durationSlot] <= durationMs) {
                    if (tickSlot < 0 || System.currentTimeMillis() - timestamps[tickSlot] > tickMs) {
                        if (tickSlot > -1) {
                            timestamps[tickSlot] = System.currentTimeMillis();
                            apply = 1;
                        } else {
                            apply = 0;
                        }
                    }
                } else {
                    expired = true;
                    freeSlot(tickSlot);
                    freeSlot(durationSlot);
                    // A negative durationSlot marks an instant effect: it falls straight into this
                    // branch, is applied once and reported expired on the same call. A timed
                    // effect only applies here when applyOnExpire is 1.
                    apply = durationSlot > -1 ? applyOnExpire == 1 ? 1 : 0 : 1;
                }

                if (apply == 0) {
                    return expired;
                }

                if (targetMode != 0) {
                    // For a target, the percentage is taken from its mapped stat but added to
                    // statType. For example, a mapped stat of 200 with amount 15 and sign -1 gives
                    // a delta of -30. The product is computed in int and only then cast to short.
                    short delta = (short) (stats[mappedStat] * amount * sign / 100);
                    if (sign == -1 && statType == 21) {
                        hurtActor(targetUnit, (short) -delta);
                        return expired;
                    }

                    stats[statType] = (short) (stats[statType] + delta);
                    return expired;
                }

                // For the player, the percentage is of the level base value, not the current stat.
                // For example, a base of 80 with amount 25 adds 20.
                stats[statType] = (short) (stats[statType] + statTables[0][mappedStat][playerLevel] * amount * sign / 100);
                return expired;
            case 5:
                sign = -1;
            case 4:
                if (durationSlot >= 0 && System.currentTimeMillis() - timestamps[durationSlot] <= durationMs) {
                    if (tickSlot < 0 || System.currentTimeMillis() - timestamps[tickSlot] > tickMs) {
                        if (tickSlot > -1) {
                            timestamps[tickSlot] = System.currentTimeMillis();
                            apply = 1;
                        } else {
                            apply = 0;
                        }
                    }
                } else {
                    expired = true;
                    freeSlot(tickSlot);
                    freeSlot(durationSlot);
                    apply = durationSlot > -1 ? applyOnExpire == 1 ? 1 : 0 : 1;
                }

                if (apply != 0) {
                    short delta = (short) (amount * sign);
                    if (targetMode == 0) {
                        playerBaseStats[mappedStat] = (short) (playerBaseStats[mappedStat] + delta);
                        return expired;
                    }

                    stats[mappedStat] = (short) (stats[mappedStat] + delta);
                    return expired;
                }

                return expired;
            case 7:
                sign = -1;
            case 6:
                if (durationSlot >= 0 && System.currentTimeMillis() - timestamps[durationSlot] <= durationMs) {
                    if (tickSlot < 0 || System.currentTimeMillis() - timestamps[tickSlot] > tickMs) {
                        if (tickSlot > -1) {
                            timestamps[tickSlot] = System.currentTimeMillis();
                            apply = 1;
                        } else {
                            apply = 0;
                        }
                    }
                } else {
                    expired = true;
                    freeSlot(tickSlot);
                    freeSlot(durationSlot);
                    apply = durationSlot > -1 ? applyOnExpire == 1 ? 1 : 0 : 1;
                }

                if (apply != 0) {
                    if (targetMode == 0) {
                        playerBaseStats[mappedStat] = (short) (playerBaseStats[mappedStat] + statTables[0][mappedStat][playerLevel] * amount * sign / 100);
                        return expired;
                    }

                    // This percentage is taken from the target's current value, so each tick
                    // compounds. For example, 100 at 10% becomes 110 and then 121.
                    stats[mappedStat] = (short) (stats[mappedStat] + stats[mappedStat] * amount * sign / 100);
                    return expired;
                }

                return expired;
            case 8:
                // While the duration runs, an entity of kind 213 is spawned above the unit once
                // per tick interval. Without a tick slot, nothing is spawned.
                if (durationSlot >= 0 && System.currentTimeMillis() - timestamps[durationSlot] <= durationMs) {
                    if (tickSlot >= 0 && System.currentTimeMillis() - timestamps[tickSlot] <= tickMs || tickSlot <= -1) {
                        return expired;
                    }

                    timestamps[tickSlot] = System.currentTimeMillis();
                    addEffect((short) (unit.pixelPosition[0] - hud.charWidth - (short) level.originOffset[0]),
                            (short) (unit.pixelPosition[1] - (short) unit.actorMap.anchors[unit.animation][unit.direction] - level.originOffset[1] - (textRenderer.charHeight << 1)),
                            (short) 213, (short) 0, (short) 2);
                    return expired;
                }

                // On expiry with applyOnExpire set, stats[1] is restored from stats[18].
                if (applyOnExpire == 1) {
                    unit.stats[1] = unit.stats[18];
                }

                expired = true;
                freeSlot(durationSlot);
                freeSlot(tickSlot);
                return expired;
            default:
                return expired;
        }

        // Only types 0 and 1 reach this point. The change goes to the unit looked up by unitId,
        // not to the player or the target.
        if (durationSlot >= 0 && System.currentTimeMillis() - timestamps[durationSlot] <= durationMs) {
            if (tickSlot < 0 || System.currentTimeMillis() - timestamps[tickSlot] > tickMs) {
                if (tickSlot > -1) {
                    timestamps[tickSlot] = System.currentTimeMillis();
                    apply = 1;
                } else {
                    apply = 0;
                }
            }
        } else {
            expired = true;
            freeSlot(tickSlot);
            freeSlot(durationSlot);
            apply = durationSlot > -1 ? applyOnExpire == 1 ? 1 : 0 : 1;
        }

        if (apply == 0) {
            return expired;
        }

        // A negative change to stat 21 is routed through hurtActor, so reductions, damage numbers
        // and the kill handling all apply.
        if (sign == -1 && statType == 21) {
            hurtActor(unit, amount);
            return expired;
        }

        unit.stats[statType] = (short) (unit.stats[statType] + amount * sign);
        return expired;
    }

    /**
     * Negative damage is ignored, but zero still spawns a number.
     */
    private static void takeDamage(short damage) {
        if (damage < 0) {
            return;
        }

        player.stats[13] -= damage;
        addEffect((short) (player.pixelPosition[0] - (short) level.originOffset[0]),
                (short) (player.pixelPosition[1] - (short) player.actorMap.anchors[player.animation][player.direction] - font.getHeight() - level.originOffset[1]),
                damage, (short) 0, (short) 0);
        short remainingHp = player.stats[13];
        // The low-health flash starts below a quarter of the level's base value. For example, 120
        // gives a threshold of 30. refreshStats uses the same threshold.
        if (remainingHp < (short) (statTables[0][0][player.stats[12]] >> 2)) {
            flashing = true;
        }

        // Death only sets the flag and returns, so the state-6 interruption below is skipped.
        if (remainingHp < 1) {
            dead = true;
            return;
        }

        if (state == 6) {
            setState((byte) 0);
            instance.transition((byte) 12);
        }
    }

    /**
     * Each step sits in its own try block so that a failure in one still lets the later steps and
     * the kill check run.
     */
    private static boolean hurtActor(ActorState victim, short damage) {
        boolean killed = false;

        try {
            // A nonzero player.stats[9] turns every hit into 0 damage. Zero damage still shows
            // a number, because the check below is damage > -1.
            if (player.stats[9] != 0) {
                damage = 0;
            }

            if (hasCondition((byte) 3, (byte) 5)) {
                // Condition (3,5) raises damage by a percentage. For example, 40 damage with a
                // rule value of 25 becomes 50.
                damage += getRuleValue((short) 24, (short) 7) * damage / 100;
            }
        } catch (Exception e) {
        }

        try {
            if (damage > -1) {
                addEffect((short) (victim.pixelPosition[0] - (short) level.originOffset[0]),
                        (short) (victim.pixelPosition[1] - (short) victim.actorMap.anchors[victim.animation][victim.direction] - (short) level.originOffset[1]),
                        damage, (short) 0, (short) 1);
                victim.stats[21] -= damage;
            }
        } catch (Exception e) {
        }

        if (victim.stats[21] < 1) {
            killed = true;

            try {
                if (victim == targetUnit) {
                    targetUnit = null;
                }

                short reward;
                // A positive reward opens that page through transition 29. A negative reward
                // collects the objects at its absolute value. Zero gives nothing.
                if ((reward = victim.stats[25]) > 0) {
                    currentPage = reward;
                    instance.transition((byte) 29);
                } else if (reward < 0) {
                    collectObjectsAt((short) -reward, true);
                }
            } catch (Exception e) {
            }

            try {
                // A moving victim, where facing is nonzero, is written to its targetCell cell.
                // Otherwise it is written to its position cell. Both are indexed [y][x].
                if (victim.facing != 0) {
                    level.cellFlags[victim.targetCell[1]][victim.targetCell[0]] = victim.tileUnder;
                } else {
                    level.cellFlags[victim.position[1]][victim.position[0]] = victim.tileUnder;
                }
            } catch (Exception e) {
            }

            try {
                victim.stats[0] = 0;
                victim.facing = 0;
                deadActors[removedUnitCount++] = victim;
                victim.startTime = System.currentTimeMillis();
                victim.timer = 128L;
                dyingUnits.putObject(victim.objectId, victim);
            } catch (Exception e) {
            }

            clearStatusRecords(victim.objectId);

            try {
                // Experience is added before the check, and at most one level is gained per kill.
                // The next threshold in statTables[0][9] must be exceeded strictly. The
                // skillPointPending flag blocks further level-ups until it is cleared elsewhere.
                player.stats[19] += victim.stats[27];
                short playerLevel = player.stats[12];
                if (!skillPointPending && playerLevel < statTables[0][9].length - 1 && player.stats[19] > statTables[0][9][playerLevel + 1]) {
                    addEffect((short) (player.pixelPosition[0] - hud.charWidth - level.originOffset[0]),
                            (short) (player.pixelPosition[1] - player.actorMap.anchors[player.animation][player.direction] - level.originOffset[1]),
                            (short) 167, (short) 0, (short) 2);
                    playMidi(LEVEL_UP_MUSIC_PATH);
                    menuMusicLoaded = false;
                    player.stats[12]++;
                    skillPointPending = true;
                    progressFlag = false;
                }
            } catch (Exception e) {
            }
        }

        return killed;
    }

    // Rolls 0..100 against the attack window; outcome[0] is 0, 1 (hit, damage in outcome[1]) or 2.
    private static short rollOutcome(short attackerScore, short defenderScore, short baseDamage, short extra, short margin, short reduction, short[] outcome) {
        // This is the hit window. For example, attacker 30, defender 20 and margin 15 give upper
        // 60 and lower 45. A roll of 50 gives 0, a roll of 70 gives 2, and a roll of 30 gives 1.
        int upper = attackerScore - defenderScore + 50;
        int lower = upper - margin;
        int roll;
        if ((roll = randomInRange(0, 100)) < upper + 1 && roll > lower - 1) {
            outcome[0] = 0;
        } else if (roll > upper) {
            outcome[0] = 2;
        } else if (roll < lower) {
            outcome[0] = 1;
            // The base damage plus extra, minus the reduction, is clamped to zero, so a hit never
            // heals.
            outcome[1] = (short) (baseDamage + extra - reduction);
            if (outcome[1] < 0) {
                outcome[1] = 0;
            }
        }

        // outcome[1] is written only when the result is 1. For other results it keeps whatever the
        // caller left there.
        return outcome[0];
    }

    /**
     * Status records are 11 shorts each, with the duration slot at offset 7 and the tick slot at
     * offset 8. A trailing partial record is ignored by the integer division.
     */
    private static final void clearStatusRecords(short ownerId) {
        short[] records;
        if ((records = effectSlots.getValues(ownerId)) != null) {
            int count = records.length / 11;
            int offset = 0;

            for (int i = 0; i < count; ++i) {
                short durationSlot = records[offset + 7];
                short tickSlot = records[offset + 8];
                offset += 11;
                freeSlot(tickSlot);
                freeSlot(durationSlot);
            }

            // Removing the key means a later call for the same id frees nothing twice.
            effectSlots.removeKey(ownerId);
        }
    }

    /**
     * The player's stats[3] is used as the window margin and stats[0] as the reduction. The
     * base damage is 0, so all damage comes from the attacker's random range between stats[23]
     * and stats[22].
     */
    private static short computeDamage(ActorState attacker, short[] outcome) {
        short attack = attacker.stats[3];
        short damage = (short) randomInRange(attacker.stats[23], attacker.stats[22]);
        short defense = player.stats[7];
        short armor = player.stats[0];
        short evasion = player.stats[3];
        clearBlockFlag();
        if (doubleDamage) {
            // The bonus adds half, rounded down. For example, 10 becomes 15 and 7 becomes 10.
            damage += damage >> 1;
        }

        rollOutcome(attack, defense, (short) 0, damage, evasion, armor, outcome);
        // In state 12, a hit deals double damage.
        if (outcome[0] == 1 && state == 12) {
            outcome[1] <<= 1;
        }

        return outcome[0];
    }

    /**
     * attackType codes are as follows: -3 means idle after a reset, -2 means no match yet on this
     * key, -1 means a prefix matched and more keys are awaited, -4 means the combo failed, and 0
     * or more is a completed sequence index. comboKeyIndex advances on every key.
     */
    private static void advanceCombo(int comboKey) {
        short previous = attackType;
        attackType = -2;
        comboKeyIndex++;
        int count = comboSequences.length;
        // Key 5 after the first key keeps the previous result but costs stats[2] of menu time.
        if (comboKey == 5 && comboKeyIndex > 0) {
            attackType = previous;
            turnStartMs -= player.stats[2];
            return;
        }

        sequences: {
            // While stats[9] is set, only sequence 5 can match.
            if (player.stats[9] != 0) {
                if (comboSequences[5].length > comboKeyIndex
                        && comboSequences[5][comboKeyIndex] == comboKey
                        && hasCondition((byte) 0, (byte) 8)) {
                    if (comboKeyIndex + 1 == comboSequences[5].length) {
                        attackType = 5;
                    } else {
                        attackType = -1;
                    }
                }
            } else {
                // Sequences 5 and 23 are excluded from normal matching. Sequence 23 is matched
                // only while counterPending is set.
                sequenceActive[5] = false;
                if (!counterPending) {
                    sequenceActive[23] = false;

                    for (short i = 0; i < count; i++) {
                        if (comboSequences[i] != null
                                && hasCondition((byte) conditionTable[i][0], (byte) conditionTable[i][1])) {
                            int length = comboSequences[i].length;
                            // Each matching primary sequence overwrites attackType. A later
                            // partial match sets it back to -1, so the combo stays open.
                            if (comboKeyIndex < length && sequenceActive[i]) {
                                if (comboSequences[i][comboKeyIndex] == comboKey) {
                                    if (length == comboKeyIndex + 1) {
                                        attackType = i;
                                    } else {
                                        attackType = -1;
                                    }
                                } else {
                                    // Once a sequence misses, it stays off until resetSequence
                                    // re-arms it.
                                    sequenceActive[i] = false;
                                }
                            } else {
                                sequenceActive[i] = false;
                            }
                        }

                        // Alternate sequences need every listed condition to be active.
                        short[] required = readRequiredRules(i);
                        boolean unlocked = true;
                        if (required != null && altSequenceActive[i]) {
                            int requiredCount = required.length;
                            for (int j = 0; j < requiredCount; j++) {
                                if (!hasCondition((byte) conditionTable[required[j]][0],
                                        (byte) conditionTable[required[j]][1])) {
                                    unlocked = false;
                                    break;
                                }
                            }

                            if (altSequences[i] != null && unlocked) {
                                int length = altSequences[i].length;
                                if (comboKeyIndex < length && altSequenceActive[i]) {
                                    if (altSequences[i][comboKeyIndex] == comboKey) {
                                        if (length == comboKeyIndex + 1) {
                                            attackType = i;
                                            // A completed alternate sequence sets altMatched, which is
                                            // recorded in lastAlt.
                                            altMatched = true;
                                            turnStartMs -= player.stats[2];
                                        } else if (attackType < -1) {
                                            attackType = -1;
                                        }
                                    } else {
                                        altSequenceActive[i] = false;
                                    }
                                } else {
                                    altSequenceActive[i] = false;
                                }
                            } else {
                                altSequenceActive[i] = false;
                            }
                        }
                    }

                    break sequences;
                }

                if (comboSequences[23].length > comboKeyIndex
                        && comboSequences[23][comboKeyIndex] == comboKey
                        && hasCondition((byte) 3, (byte) 4)) {
                    if (comboKeyIndex + 1 == comboSequences[23].length) {
                        attackType = 23;
                    } else {
                        attackType = -1;
                    }
                } else {
                    attackType = -4;
                }
            }
        }

        // Failure clears stats[9], spawns an entity of kind 124 centred above the battle menu
        // and costs menu time.
        switch (attackType) {
            case -4:
            case -2:
                resetSequence();
                attackType = -4;
                addEffect(
                        (short) (instance.display.getClipWidth() >> 1),
                        (short) (instance.baseY - (instance.statusBar.height << 1) - hud.charHeight),
                        (short) 124, (short) 0, (short) 2);
                turnStartMs -= player.stats[2];
                player.stats[9] = 0;
                return;
            case -1:
                return;
            // A completion records the type, the time and the alternate flag for later use.
            default:
                clearBlockFlag();
                lastComboTime = System.currentTimeMillis();
                lastAttackType = attackType;
                lastAlt = altMatched;
                return;
        }
    }

    /**
     * Only sequences that have primary data are re-armed. sequenceActive and altSequenceActive must be at
     * least as long as comboSequences.
     */
    private static void resetSequence() {
        comboKeyIndex = -1;
        attackType = -3;
        altMatched = false;
        int count = sequenceActive.length;

        for (int i = 0; i < count; ++i) {
            if (comboSequences[i] != null) {
                sequenceActive[i] = true;
                altSequenceActive[i] = true;
            }
        }
    }

    private static void setState(byte newState) {
        // previousState keeps the state being left. Nested setState calls in the cases below overwrite
        // it with the intermediate state.
        previousState = state;
        state = newState;

        switch (newState) {
            case 2: {
                approachStartMs = System.currentTimeMillis();
                player.previousCell[0] = -1;
                player.previousCell[1] = -1;
                int distance;
                // Entering state 2 requires a non-null targetUnit, since it is dereferenced here.
                // When the player is one orthogonal step away, the approach ends and transition 15
                // starts at once.
                if ((distance = gridDistance(player.position[0], player.position[1],
                        targetUnit.position[0], targetUnit.position[1])) == 1
                        && (targetUnit.position[0] == player.position[0]
                        || targetUnit.position[1] == player.position[1])) {
                    player.frame = 0;
                    setState((byte) 0);
                    if (targetUnit != null) {
                        player.direction = directionTo(player, targetUnit);
                    }

                    player.animation = 0;
                    instance.transition((byte) 15);
                    return;
                }

                // If no step toward the target is possible, the player stops and faces the target,
                // and stepStart[0..1] snap to the current pixel position.
                if (!stepTowardTarget(player, targetUnit, (short) 10, (short) 11, true)) {
                    setState((byte) 0);
                    player.animation = 0;
                    player.direction = directionTo(player, targetUnit);
                    player.frame = 0;
                    player.stepStart[0] = player.pixelPosition[0];
                    player.stepStart[1] = player.pixelPosition[1];
                    return;
                }

                // stats[10] and stats[11] remember the target cell being approached.
                player.stats[10] = targetUnit.position[0];
                player.stats[11] = targetUnit.position[1];
                return;
            }
            case 4: {
                player.frame = 0;
                short frame;
                // No frame is chosen when stats[16] is below 1, unless lastOutcome[0] is 1.
                // Alternate combos read their frame from the record table instead of rule 8.
                if (player.stats[16] < 1 && lastOutcome[0] != 1) {
                    frame = 0;
                } else if (!altMatched) {
                    frame = getRuleValue(attackType, (short) 8);
                } else {
                    frame = getLinkValue(attackType, (short) 0, (short) 0);
                }

                player.animation = frame;
                player.timer = System.currentTimeMillis();
                setState((byte) 5);
                return;
            }
            case 5:
                if (targetUnit != null) {
                    return;
                }
                break;
            case 6:
                player.frame = 0;
                player.animation = 0;
                break;
            case 7:
                player.frame = 0;
                // State 7 always uses the attack stored in boardTiles[3][2] and moves straight on
                // to state 8.
                attackType = boardTiles[3][2];
                player.animation = getRuleValue(attackType, (short) 8);
                player.timer = System.currentTimeMillis();
                if (targetUnit != null) {
                    player.direction = directionTo(player, targetUnit);
                }

                setState((byte) 8);
                return;
            default:
                break;
        }
    }

    /**
     * Stats are rebuilt from the level base values on every call, so equipment and effects never
     * accumulate across calls. mult scales the equipment contributions only.
     */
    private static void refreshStats(short mult) {
        // For each row, remember the first tile whose condition is not yet active.
        for (byte row = 0; row < boardTiles.length; row++) {
            byte column;
            for (column = 0; column < boardTiles[row].length; column++) {
                if (boardTiles[row][column] > -1 && !hasCondition(row, column)) {
                    columnProgress[row] = column;
                    break;
                }
            }

            // columnProgress[row] holds the first column whose tile is set and whose condition is
            // inactive. It equals the row length when there is none.
            if (column == boardTiles[row].length) {
                columnProgress[row] = column;
            }
        }

        short playerLevel = player.stats[12];
        int cellCount = playerBaseStats.length;
        for (int i = 0; i < cellCount; i++) {
            playerBaseStats[i] = statTables[0][i][playerLevel];
        }

        player.stats[7] = statTables[0][7][playerLevel];
        player.stats[1] = statTables[0][4][playerLevel];

        short armor = statTables[0][5][playerLevel];
        short slot;
        // An equipment slot value of -1 means the slot is empty.
        if ((slot = equipSlots[2]) > -1) {
            armor += itemTable[slot][3] * mult;
        }

        if ((slot = equipSlots[0]) > -1) {
            armor += itemTable[slot][3] * mult;
        }

        if ((slot = equipSlots[1]) > -1) {
            armor += itemTable[slot][3] * mult;
        }

        player.stats[0] = armor;

        short attack = statTables[0][1][playerLevel];
        if ((slot = equipSlots[2]) > -1) {
            attack += getItemRule(slot, (short) 4) * mult;
        }

        if ((slot = equipSlots[0]) > -1) {
            attack += getItemRule(slot, (short) 4) * mult;
        }

        if ((slot = equipSlots[1]) > -1) {
            attack += getItemRule(slot, (short) 4) * mult;
        }

        player.stats[6] = attack;
        player.stats[3] = statTables[0][6][playerLevel];

        if ((slot = equipSlots[2]) > -1) {
            applySkill(itemTable[slot][0], false, mult);
        }

        if ((slot = equipSlots[0]) > -1) {
            applySkill(itemTable[slot][0], false, mult);
        }

        if ((slot = equipSlots[1]) > -1) {
            applySkill(itemTable[slot][0], false, mult);
        }

        // Active conditions are applied with a multiplier of 1 after equipment. Condition (1,2)
        // also drives setWalkSpeed, and condition (1,3) sets maxValue.
        maxValue = 0;
        for (int i = 0; i < learnedCount; ++i) {
            short group = learnedSkills[i][0];
            short index = learnedSkills[i][1];
            short effect;
            applySkill(effect = boardTiles[group][index], false, (short) 1);
            if (group == 1 && index == 2) {
                setWalkSpeed(getRuleValue(effect, (short) 3));
            }

            if (group == 1 && index == 3) {
                maxValue = getRuleValue(effect, (short) 7);
            }
        }

        // When slot 2 holds item 8, maxValue is reduced by that item's rule 7 value.
        if (equipSlots[2] == 8) {
            maxValue -= getItemRule((short) 8, (short) 7);
        }

        flashing = player.stats[13]
                < (short) (statTables[0][0][player.stats[12]] >> 2);
    }

    private static void setWalkSpeed(short speed) {
        // The count comes from frameCounts[1], so rawValues[1] and rawValues[2] must both be at
        // least that long.
        int count = heroSprite.frameCounts[1].length;

        for (int i = 0; i < count; ++i) {
            heroSprite.rawValues[1][i] = speed;
            heroSprite.rawValues[2][i] = speed;
        }

        heroSprite.computePercents(20);
    }

    private static short getItemRule(short itemId, short ruleKey) {
        return getRuleValue(itemTable[itemId][0], ruleKey);
    }

    /**
     * Only the first learnedCount entries are searched. Entries beyond that count are ignored even
     * if they are filled.
     */
    private static boolean hasCondition(byte column, byte row) {
        for (int i = 0; i < learnedCount; i++) {
            if (learnedSkills[i][0] == column && learnedSkills[i][1] == row) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the current game state to the record store.
     */
    private static void saveGame() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // Field order and widths here must match loadGame read for read; any added or
            // reordered field shifts everything after it.
            out.writeBoolean(progressFlag);
            out.writeBoolean(skillPointPending);
            out.writeBoolean(doubleDamage);
            out.writeShort(levelIndex);
            out.writeByte(bagCount);
            for (int i = 0; i < bagCount; i++) {
                out.writeByte(bag[i]);
            }
            for (int i = 0; i < equipSlots.length; i++) {
                out.writeByte(equipSlots[i]);
            }
            out.writeShort(learnedCount);
            for (int i = 0; i < learnedCount; i++) {
                out.writeShort(learnedSkills[i][0]);
                out.writeShort(learnedSkills[i][1]);
                out.writeShort(learnedSkills[i][2]);
            }
            // The player is taken off the map and its cell gets its ground tile back while saving,
            // then it is re-added at the end.
            level.removeObject(player);
            level.cellFlags[player.position[1]][player.position[0]] = player.tileUnder;
            out.writeShort(player.position[0]);
            out.writeShort(player.position[1]);
            out.writeShort(player.stats[5]);
            out.writeShort(player.stats[12]);
            out.writeShort(player.stats[16]);
            out.writeShort(player.stats[13]);
            out.writeShort(player.stats[14]);
            out.writeShort(player.stats[10]);
            out.writeShort(player.stats[11]);
            out.writeShort(player.stats[9]);
            out.writeShort(player.stats[19]);
            out.writeShort(player.stats[8]);
            out.writeByte(player.tileUnder);
            savedRemovedUnitCount = removedUnitCount;
            out.writeByte(savedRemovedUnitCount);
            for (int i = 0; i < savedRemovedUnitCount; i++) {
                out.writeShort(deadActors[i].objectId);
            }
            savedRemovedObjectCount = removedObjectCount;
            out.writeByte(savedRemovedObjectCount);
            for (int i = 0; i < savedRemovedObjectCount; i++) {
                out.writeShort(removedObjects[i].objectId);
            }
            savedHiddenPropCount = hiddenPropCount;
            out.writeByte(savedHiddenPropCount);
            for (int i = 0; i < savedHiddenPropCount; i++) {
                out.writeShort(hiddenProps[i].objectId);
            }
            Object[] liveUnits = level.typeTwoObjects.objects;
            int liveCount = level.typeTwoObjects.size;
            out.writeShort(liveCount);
            for (int i = 0; i < liveCount; i++) {
                ActorState unit = (ActorState) liveUnits[i];
                out.writeShort(unit.objectId);
                out.writeShort(unit.stats[21]);
                out.writeShort(unit.stats[16]);
                out.writeShort(unit.stats[17]);
                out.writeShort(unit.stats[1]);
                out.writeShort(unit.stats[19]);
                out.writeShort(unit.stats[20]);
                out.writeShort(unit.stats[26]);
                // stats[1] is written twice; loadGame reads both into stats[1], so the second copy
                // is the one kept.
                out.writeShort(unit.stats[1]);
                out.writeShort(unit.stats[0]);
                out.writeShort(unit.position[0]);
                out.writeShort(unit.position[1]);
                out.writeByte(unit.tileUnder);
            }
            // Move the pending tile changes into the saved set before writing it
            short[] changedCells = tileChanges.keys;
            int changedCount = tileChanges.size;
            for (int i = 0; i < changedCount; i++) {
                savedTileChanges.lookupOrInsert(changedCells[i], tileChanges.getValues(changedCells[i])[0]);
            }
            // After the merge the current map becomes the baseline, so loadGame has no newer
            // changes to undo until replaceTile runs again.
            tileChanges.clear();
            short[] savedCells = savedTileChanges.keys;
            int savedCount = savedTileChanges.size;
            // Only the cells are written, not their original values; loadGame sets every saved
            // cell to tile 0.
            out.writeShort(savedCount);
            for (int i = 0; i < savedCount; i++) {
                out.writeShort(savedCells[i]);
            }
            // Elapsed play time is stored, not the start time. loadGame rebases it: 60000 ms saved
            // and loaded at time T gives playStartTime = T - 60000.
            out.writeLong(System.currentTimeMillis() - startTime);
            out.writeBoolean(startWithTutorial);
            out.flush();
            byte[] data = byteStream.toByteArray();
            // The store is deleted and recreated so that the single record is always record 1,
            // which loadGame reads. The first save has no store to delete, so that failure is
            // ignored.
            try {
                RecordStore.deleteRecordStore(SAVE_STORE_NAME);
            } catch (Exception e) {}
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE_NAME, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            out.close();
            byteStream.close();
            level.addObject(player, false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Restores the game state from the record store, or starts a fresh game
     * when no usable record exists.
     */
    private static void loadGame() {
        effectCount = 0;
        for (int i = 0; i < equipSlots.length; i++) {
            equipSlots[i] = -1;
        }
        learnedCount = initialLearnedCount;
        bagCount = 0;
        try {
            // An existing player is taken off the map with its ground tile restored, the same way
            // saveGame does it, before the record is read.
            if (player != null) {
                player.visible = true;
                player.stats[12] = 0;
                level.removeObject(player);
                level.cellFlags[player.position[1]][player.position[0]] = player.tileUnder;
            }
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE_NAME, false);
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            progressFlag = in.readBoolean();
            skillPointPending = in.readBoolean();
            doubleDamage = in.readBoolean();
            pendingLevel = in.readShort();
            // Reloading the level already in memory resets its tiles from initialTiles. Any other
            // level switches state and reads nothing more when no level data is present.
            if (pendingLevel == levelIndex && scene != null) {
                pendingLevel = -1;
                instance.transition((byte) 37);
                instance.screenState = instance.lastState;
                for (int row = 0; row < level.cellFlags.length; row++) {
                    System.arraycopy(cellFlagCopy[row], 0, level.cellFlags[row], 0, level.cellFlags[row].length);
                }
            } else {
                instance.transition((byte) 13);
                if (scene == null) {
                    instance.transition((byte) 38);
                    store.closeRecordStore();
                    return;
                }
            }
            learnedCount = initialLearnedCount;
            bagCount = 0;
            // Progress state is reset from its initial copy before the saved entries overwrite it.
            System.arraycopy(initialColumnProgress, 0, columnProgress, 0, columnProgress.length);
            bagCount = in.readByte();
            for (int i = 0; i < bagCount; i++) {
                bag[i] = in.readByte();
            }
            // The cursor is -1 exactly when the inventory is empty.
            bagCursor = bagCount > 0 ? (byte) 0 : (byte) -1;
            for (int i = 0; i < equipSlots.length; i++) {
                equipSlots[i] = in.readByte();
            }
            int defCount = boardTiles.length;
            for (int i = 0; i < defCount; i++) {
                columnProgress[i] = 0;
            }
            learnedCount = (byte) in.readShort();
            for (int i = 0; i < learnedCount; i++) {
                short conditionColumn = in.readShort();
                short conditionRow = in.readShort();
                learnedSkills[i][0] = conditionColumn;
                learnedSkills[i][1] = conditionRow;
                learnedSkills[i][2] = in.readShort();
                // Stored as value + 1, so 0 in columnProgress means no entry for that id.
                columnProgress[conditionColumn] = (byte) (conditionRow + 1);
            }
            short playerX = in.readShort();
            short playerY = in.readShort();
            player.stats[5] = in.readShort();
            player.stats[12] = in.readShort();
            player.stats[16] = in.readShort();
            player.stats[13] = in.readShort();
            player.stats[14] = in.readShort();
            player.stats[10] = in.readShort();
            player.stats[11] = in.readShort();
            player.stats[9] = in.readShort();
            player.stats[19] = in.readShort();
            player.stats[8] = in.readShort();
            player.tileUnder = in.readByte();
            level.cellFlags[playerY][playerX] = player.tileUnder;
            // Units removed since the last save sit after the saved count in removedUnits; they go
            // back on the map before the saved list replaces it.
            for (int index = savedRemovedUnitCount; index < removedUnitCount; index++) {
                level.addObject(deadActors[index], false);
            }
            savedRemovedUnitCount = in.readByte();
            removedUnitCount = savedRemovedUnitCount;
            for (int i = 0; i < savedRemovedUnitCount; i++) {
                short unitId = in.readShort();
                ActorState unit = (ActorState) level.getObjectById(unitId);
                if (unit != null) {
                    level.removeObject(unit);
                    level.cellFlags[unit.position[1]][unit.position[0]] = unit.tileUnder;
                    deadActors[i] = unit;
                }
            }
            for (int index = savedRemovedObjectCount; index < removedObjectCount; index++) {
                level.addObject(removedObjects[index], false);
            }
            removedObjectCount = savedRemovedObjectCount = in.readByte();
            for (int i = 0; i < savedRemovedObjectCount; i++) {
                short actorId = in.readShort();
                GameObject actor = level.getObjectById(actorId);
                if (actor != null) {
                    removedObjects[i] = actor;
                    level.removeObject(actor);
                    // Removed actors leave tile 0 behind, while removed units leave their ground
                    // tile.
                    level.cellFlags[actor.position[1]][actor.position[0]] = 0;
                }
            }
            savedHiddenPropCount = hiddenPropCount = in.readByte();
            for (int i = 0; i < savedHiddenPropCount; i++) {
                short propId = in.readShort();
                Segment prop = (Segment) level.getObjectById(propId);
                if (prop != null) {
                    level.removeObject(prop);
                    hiddenProps[i] = prop;
                }
            }
            short unitCount = in.readShort();
            // Sized for every unit, but only the first pendingCount rows are filled; the rest keep
            // id 0, which resolvePendingMoves treats as already done.
            pendingMoves = new short[unitCount][2];
            int pendingCount = 0;
            for (int i = 0; i < unitCount; i++) {
                short unitId = in.readShort();
                ActorState unit = (ActorState) level.getObjectById(unitId);
                unit.stats[0] = 0;
                unit.facing = 0;
                unit.stats[21] = in.readShort();
                unit.stats[16] = in.readShort();
                unit.stats[17] = in.readShort();
                unit.stats[1] = in.readShort();
                unit.stats[19] = in.readShort();
                unit.stats[20] = in.readShort();
                unit.stats[26] = in.readShort();
                unit.stats[1] = in.readShort();
                unit.stats[0] = in.readShort();
                short cellX = in.readShort();
                short cellY = in.readShort();
                // The unit's old cell gets its ground tile back before the new ground tile is
                // written to the target cell.
                level.cellFlags[unit.position[1]][unit.position[0]] = unit.tileUnder;
                unit.tileUnder = in.readByte();
                level.cellFlags[cellY][cellX] = unit.tileUnder;
                // Another unit may still hold this cell because it has not been moved yet, so the
                // move is deferred rather than dropped.
                if (level.isCellFree(cellX, cellY)) {
                    level.setObjectRegion(unit, cellX, cellY);
                    System.arraycopy(level.cellToScreen(unit.position[0], unit.position[1]), 0, unit.pixelPosition, 0, 2);
                } else {
                    // Cell still occupied; retry after all units are placed
                    pendingMoves[pendingCount][0] = unit.objectId;
                    pendingMoves[pendingCount][1] = GameObject.combineBytes((byte) cellX, (byte) cellY);
                    pendingCount++;
                }
                unit.frame = 0;
                unit.animation = 0;
            }
            // Units still blocked after this stay in their current cells.
            resolvePendingMoves();
            int liveCount = level.typeTwoObjects.size;
            Object[] liveUnits = level.typeTwoObjects.objects;
            for (int i = 0; i < liveCount; i++) {
                if (liveUnits[i] != null) {
                    ActorState unit = (ActorState) liveUnits[i];
                    unit.animation = 0;
                    unit.frame = 0;
                    unit.facing = 0;
                }
            }
            // Restore the original tiles of cells changed since the last save
            int changedCount = tileChanges.size;
            for (int i = 0; i < changedCount; i++) {
                short cell = tileChanges.keys[i];
                // Undoes replaceTile changes made since the last save by writing back each cell's
                // original tile; this must come before the saved cells below are cleared.
                byte cellColumn = (byte) (cell >> 8 & 0xff);
                level.cellFlags[(byte) (cell & 0xff)][cellColumn] = (byte) tileChanges.getValues(cell)[0];
            }
            tileChanges.clear();
            savedTileChanges.clear();
            short savedCount = in.readShort();
            // Values are discarded; only the set of cells matters here.
            for (int i = 0; i < savedCount; i++) {
                short cell = in.readShort();
                savedTileChanges.lookupOrInsert(cell, cell);
                level.cellFlags[(byte) (cell & 0xff)][(byte) (cell >> 8 & 0xff)] = 0;
            }
            startTime = System.currentTimeMillis() - in.readLong();
            startWithTutorial = in.readBoolean();
            updateStats(false);
            refreshStats((short) 1);
            store.closeRecordStore();
            in.close();
            byteStream.close();
            placeHero(playerX, playerY);
            player.frame = 0;
            player.animation = 0;
            setState((byte) 0);
            updateLevelView();
            player.visible = true;
        } catch (Exception e) {
            pendingLevel = startWithTutorial ? 0 : defaultLevelId;
            instance.transition((byte) 13);
            if (scene == null) {
                instance.transition((byte) 38);
                return;
            }
            placeHero((short) -1, (short) -1);
            player.stats[5] = 0;
            player.stats[14] = 0;
            player.stats[19] = 0;
            player.stats[13] = statTables[0][8][0];
            updateStats(false);
            refreshStats((short) 1);
            boolean kitGiven;
            // Only a game that is not new gets the starter stats and two inventory items.
            if (!startWithTutorial) {
                player.stats[5] = 15;
                player.stats[14] = 3;
                player.stats[19] = 100;
                bag[0] = 5;
                bag[1] = 0;
                bagCount = 2;
                player.stats[12]++;
                kitGiven = true;
            } else {
                kitGiven = false;
            }
            skillPointPending = kitGiven;
        }
        dyingUnits.clear();
        resetEventQueue();
    }

    /**
     * Places the units whose target cells were occupied during loading,
     * passing over the list again as long as some unit could be placed.
     */
    private static void resolvePendingMoves() {
        int index = 0;
        int remaining = pendingMoves.length;
        boolean progressed = false;
        while (remaining > 0) {
            short unitId = pendingMoves[index][0];
            // Unit ids must be positive; 0 marks a placed or unused row.
            if (unitId > 0) {
                ActorState unit = (ActorState) level.getObjectById(unitId);
                byte[] cell = new byte[2];
                GameObject.writeShort(pendingMoves[index][1], cell, 0);
                if (level.isCellFree(cell[0], cell[1])) {
                    level.setObjectRegion(unit, cell[0], cell[1]);
                    System.arraycopy(level.cellToScreen(unit.position[0], unit.position[1]), 0, unit.pixelPosition, 0, 2);
                    pendingMoves[index][0] = 0;
                    remaining--;
                    progressed = true;
                }
            } else {
                remaining--;
            }
            index++;
            // Each wrap starts another pass over the rows.
            if (index == pendingMoves.length) {
                index = 0;
                if (!progressed) {
                    remaining = 0;
                }
            }
        }
        // The list is only valid during one load.
        pendingMoves = null;
    }

    /**
     * Loads a text into the text buffer, records the positions of its '$' and
     * '\u00ac' markers and resets the text scrolling state.
     */
    private void prepareText(short textId) {
        textBuffer.setLength(0);
        strings.readString(textId, false, textBuffer);
        lineBuffer.setLength(0);
        int length = textBuffer.length();
        // Each marker's index is stored as one char, so positions up to 65535 are representable.
        for (int i = 0; i < length; i++) {
            char ch = textBuffer.charAt(i);
            if (ch == SEPARATOR_CHAR || ch == NOT_SIGN_CHAR) {
                lineBuffer.append((char) i);
            }
        }
        // Scrolling starts one full text-area height down.
        textScrollY = (short) viewHeight;
        firstTextLine = 0;
        // Line spacing is 1.5 times the font height: height 10 gives 15.
        lineHeight = (short) (textRenderer.charHeight + (textRenderer.charHeight >> 1));
        // Lines fitting the area plus 3 spare, for example 100 / 15 + 3 = 9.
        lineCount = (short) (viewHeight / lineHeight + 3);
        scrollStep = -2;
    }

    /**
     * Takes a free timer slot and stores the current time in it.
     *
     * @return the slot index, or -1 when all slots are in use
     */
    private static short allocSlot() {
        int length = timestamps.length;
        for (short slot = 0; slot < length; slot++) {
            if (timestamps[slot] < 0L) {
                timestamps[slot] = System.currentTimeMillis();
                return slot;
            }
        }
        return -1;
    }

    /**
     * Out-of-range slots are ignored, including -1 from a failed allocSlot.
     */
    private static void freeSlot(short slot) {
        if (slot > -1 && slot < timestamps.length) {
            timestamps[slot] = -1L;
        }
    }

    /**
     * Head and tail both move downward and wrap from below 0 to 14, so events come out in the
     * order they went in. The method returns false and drops the event when the queue is judged
     * full.
     */
    private static synchronized boolean enqueueEvent(byte key, byte type) {
        // Equal indices mean empty, so head must never be moved onto tail by a write.
        if (queueTail != queueHead - 1 && (queueTail != 14 || queueHead != 0)) {
            eventQueue[queueHead][0] = key;
            eventQueue[queueHead][1] = type;
            queueHead--;
            if (queueHead < 0) {
                queueHead = 14;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the stored array itself, not a copy; a later enqueue into the same slot overwrites
     * it.
     */
    private static synchronized byte[] popEvent() {
        // Null means no event is waiting.
        if (queueTail == queueHead) {
            return null;
        }
        byte[] event = eventQueue[queueTail--];
        if (queueTail < 0) {
            queueTail = 14;
        }
        return event;
    }

    /**
     * All queue methods lock the class, so updates to the indices from different threads do not
     * interleave.
     */
    private static synchronized boolean isQueueEmpty() {
        if (queueTail == queueHead) {
            return true;
        }
        return false;
    }

    private static synchronized void resetEventQueue() {
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Replaces every tile of one type on the map and remembers the original
     * value of each changed cell.
     */
    private static final void replaceTile(short tileType, short replacement) {
        // Width is taken from row 0, so all rows are assumed to be the same length.
        int mapWidth = level.cellFlags[0].length;
        int mapHeight = level.cellFlags.length;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (level.cellFlags[y][x] == tileType) {
                    // The packed key puts the column (x) in the high byte and the row (y) in the
                    // low byte; x=3, y=5 gives 0x0305 = 773. loadGame
                    // unpacks it the same way and casts each half to byte, so only coordinates
                    // 0..127 come back as valid indices.
                    short coords = (short) ((x << 8) | y);
                    level.cellFlags[y][x] = (byte) replacement;
                    // Stores the tile type that was replaced as the cell's original value.
                    tileChanges.lookupOrInsert(coords, tileType);
                }
            }
        }
    }

/**
 * Core game controller: target collection, attack resolution and the
 * per-frame update of the player and the other actors on the level.
 */
    /**
     * Collects the living units the player can reach into activeUnits.
     *
     * <p>
     * Scans the area around the player when stat 8 is zero, else walks the
     * four axis directions up to the range.
     *
     * @param range Attack range to scan; a negative value uses the player's stat 18
     * @return Number of units found
     */
    private static byte collectNearbyUnits(short range) {
        byte count = 0;

        // A negative range means the player's stats[18]. performAttack passes -1 for this.
        if (range < 0) {
            range = player.stats[18];
        }

        if (player.stats[8] == 0) {
            int maxX = player.position[0] + range + 1;
            for (int x = player.position[0] - range; x <= maxX; x++) {
                if (x < 0)
                    continue;
                if (x > level.terrain[0].length)
                    break;
                int maxY = player.position[1] + range + 1;
                for (int y = player.position[1] - range; y < maxY; y++) {
                    if (y < 0)
                        continue;
                    if (y > level.terrain.length)
                        break;
                    // This keeps cells at distance at most range. A diagonal step costs one, so
                    // range 1 takes all eight neighbours and range 2 excludes (2, 2).
                    if (gridDistance(x, y, player.position[0], player.position[1]) < range + 1) {
                        Object[] mapObjs = level.returnBufferFor((byte) x, (byte) y);
                        for (int j = 0; j < mapObjs.length; j++) {
                            GameObject gameObject;
                            ActorState aiEntity;
                            // Only living type-2 objects other than the player are taken. State 6,
                            // set on fleeing units, is skipped.
                            if (mapObjs[j] != null && (gameObject = (GameObject) mapObjs[j]).objectType == 2
                                    && gameObject != player
                                    && (aiEntity = (ActorState) gameObject).stats[21] > 0 && aiEntity.stats[0] != 6) {
                                // activeUnits needs room for every unit found. count is a byte and
                                // is not compared with the array length.
                                activeUnits[count++] = aiEntity;
                            }
                        }
                    }
                }
            }
        } else {
            // Axis mode finds at most one unit per direction, so it returns at most four.
            short[] position = player.position;
            GameObject potentialTarget;

            short low = (short) (position[0] - range);
            if ((potentialTarget = findUnitAt(0 > low ? 0 : low, (short) -1, true)) != null) {
                count = 1;
                activeUnits[0] = (ActorState) potentialTarget;
            }
            short high = (short) (position[0] + range);
            if ((potentialTarget = findUnitAt(
                    (short) (level.cellFlags[0].length - 1 < high ? level.cellFlags[0].length - 1 : high),
                    (short) 1, true)) != null) {
                activeUnits[count++] = (ActorState) potentialTarget;
            }
            low = (short) (position[1] - range);
            if ((potentialTarget = findUnitAt(0 > low ? 0 : low, (short) -1, false)) != null) {
                activeUnits[count++] = (ActorState) potentialTarget;
            }
            high = (short) (position[1] + range);
            if ((potentialTarget = findUnitAt(
                    (short) (level.cellFlags.length - 1 < high ? level.cellFlags.length - 1 : high),
                    (short) 1, false)) != null) {
                activeUnits[count++] = (ActorState) potentialTarget;
            }
        }
        activeUnitCount = count;
        return count;
    }

    /**
     * Walks from the player along one axis and returns the first living unit.
     *
     * <p>
     * The walk stops at a blocked empty cell, at any other object or at a dead
     * unit.
     *
     * @param limit        Last coordinate to reach
     * @param direction    +1 or -1 for direction
     * @param isHorizontal True for X axis, false for Y axis
     * @return Found unit or null
     */
    private static GameObject findUnitAt(short limit, short direction, boolean isHorizontal) {
        // Coordinates are narrowed to byte, so positions above 127 wrap negative.
        byte posX = (byte) player.position[0];
        byte posY = (byte) player.position[1];
        boolean pathOpen = true;
        GameObject foundUnit = null;

        byte pos = isHorizontal ? posX : posY;

        // The walk steps before it reads, so the player's own cell is never examined and the last
        // cell read is limit itself.
        while (direction * pos < direction * limit && pathOpen && foundUnit == null) {
            pos += direction;
            if (isHorizontal) {
                posX = pos;
            } else {
                posY = pos;
            }

            Object[] mapObjs = level.returnBufferFor(posX, posY);
            for (int j = 0; j < mapObjs.length; j++) {
                Object targetMapObj = mapObjs[j];
                // For each slot in the cell: an empty slot in a cell flagged 1 stops the walk, an
                // empty slot elsewhere is skipped, a living type-2 unit is taken, and anything
                // else stops the walk. Every slot is still visited, so a later living unit in the
                // same cell replaces an earlier one, and a stop keeps a unit already found.
                if (level.cellFlags[posY][posX] != 1 || targetMapObj != null) {
                    if (targetMapObj == null) {
                        continue;
                    }
                    GameObject gameObject;
                    if ((gameObject = (GameObject) targetMapObj).objectType == 2
                            && ((ActorState) gameObject).stats[21] > 0) {
                        foundUnit = gameObject;
                        continue;
                    }
                }
                pathOpen = false;
            }
        }
        return foundUnit;
    }

    private static int randomInRange(int min, int max) {
        // Both ends are inclusive: (3, 5) takes the remainder modulo 3 and gives 3, 4 or 5. The
        // remainder's magnitude stays below the divisor, so Math.abs never sees Integer.MIN_VALUE.
        // max must be at least min, because max equal to min - 1 divides by zero.
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /**
     * Grid distance between two cells.
     *
     * <p>
     * Sum of the absolute axis differences, one less when both are non-zero.
     *
     * @param x1 First point X
     * @param y1 First point Y
     * @param x2 Second point X
     * @param y2 Second point Y
     * @return Distance
     */
    private static int gridDistance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (x1 < x2) {
            dx = -dx;
        }
        if (y1 < y2) {
            dy = -dy;
        }
        // The distance is one less when both axes differ. For example, (0,0) to (3,2) gives 3 + 2
        // - 1 = 4.
        if (dx != 0 && dy != 0) {
            dx--;
        }
        return dx + dy;
    }

    /**
     * Per-frame update of the player's action, the status records of all
     * living actors and the other actors.
     *
     * @param keys Current key states
     */
    private static void updateBattle(boolean[] keys) {
        if (dead) {
            level.removeObject(player);
            player.visible = false;
            instance.transition((byte) 23);
            dead = false;
        }
        // While the fade runs, the frame only switches screens and returns before any actor
        // updates.
        if (pendingLevel != -1 && instance.screenState != 13 && instance.screenState != 37) {
            instance.transition((byte) 13);
            if (scene == null) {
                instance.transition((byte) 38);
                return;
            }
            placeHero((short) -1, (short) -1);
            instance.transition((byte) 36);
            return;
        }
        if (player.stats[13] > 0) {
            heldKeys = keys;
            if (state != 5 && state != 8) {
                if (state != 1 && state != 2 && state != 3 && state != 6 && state != 4 && state != 5 && state != 7
                        && state != 8 && instance.screenState != 23 && instance.screenState != 15
                        && instance.screenState != 28 && instance.screenState != 43) {
                    handleMoveKey();
                }
            } else {
                // This is integer division: 1000 ms over a duration entry of 10 gives a 100 ms
                // frame. The entry must not be zero.
                int frameDelay = scaledFrameTime / player.actorMap.percentValues[player.animation][player.direction];
                if (System.currentTimeMillis() - player.timer > frameDelay) {
                    player.timer = System.currentTimeMillis();
                    player.frame++;
                    // Because the test uses ==, the action resolves once, on the frame the counter
                    // reaches the count. Both branches reset frame.
                    if (player.frame == player.actorMap.frameCounts[player.animation][player.direction]) {
                        if (state == 8) {
                            short damage = (short) randomInRange(itemTable[14][1], itemTable[14][2]);
                            player.direction = directionTo(player, targetUnit);
                            hurtActor(targetUnit, damage);
                            player.frame = 0;
                            player.animation = 0;
                            setState((byte) 0);
                            if (targetUnit != null) {
                                short targetState;
                                // Targets not in state 1, 3 or 4 are forced to state 0, with
                                // stats[1] set to 1 and stats[26] set to Short.MAX_VALUE. The
                                // magic branch of performAttack does the same.
                                if ((targetState = targetUnit.stats[0]) != 1 && targetState != 3 && targetState != 4) {
                                    targetUnit.stats[0] = 0;
                                    targetUnit.stats[1] = 1;
                                    targetUnit.stats[26] = Short.MAX_VALUE;
                                }
                                if (instance.screenState != 29) {
                                    instance.transition((byte) 15);
                                }
                            } else if (instance.screenState != 29) {
                                instance.transition((byte) 12);
                            }
                            // Each finished state-8 attack spends one point of stats[5]. Below 1,
                            // stats[8] returns to 0, which switches collectNearbyUnits back to the
                            // area scan. A target more than one cell away is then dropped.
                            if (--player.stats[5] < 1) {
                                player.stats[8] = 0;
                                if (targetUnit != null && gridDistance(player.position[0], player.position[1],
                                        targetUnit.position[0], targetUnit.position[1]) > 1) {
                                    targetUnit = null;
                                    if (instance.screenState != 29) {
                                        instance.transition((byte) 12);
                                    }
                                }
                            }
                        } else {
                            setState((byte) 0);
                            player.frame = 0;
                            player.animation = 0;
                            if (targetUnit == null) {
                                if (instance.screenState != 29) {
                                    instance.transition((byte) 12);
                                }
                            } else if (targetUnit.stats[21] < 1) {
                                targetUnit = null;
                            }
                        }
                    }
                }
            }
        }

        // Every entry is cast to ActorState, so level.typeTwoObjects must hold only actors. The player is
        // processed even with stats[21] at 0.
        int count = level.typeTwoObjects.size;
        Object[] objs = level.typeTwoObjects.objects;

        for (int i = 0; i < count; i++) {
            ActorState aiEntity;
            if ((aiEntity = (ActorState) objs[i]) == player || aiEntity.stats[21] > 0) {
                short actorId = aiEntity.objectId;
                short[] records;
                if ((records = effectSlots.getValues(actorId)) != null) {
                    // each status record is 11 shorts long
                    int numRecords = records.length / 11;
                    for (short j = 0; j < numRecords; j++) {
                        int offset = j * 11;
                        // Fields are passed in the order 9, 7, 8, 1, 4, 3, 6, 5, 0. A true result
                        // writes record j back through removeRecord.
                        if (applyStatus(actorId, records[offset + 9], records[offset + 7],
                                records[offset + 8], records[offset + 1], records[offset + 4],
                                records[offset + 3], records[offset + 6],
                                records[offset + 5], records[offset + 0])) {
                            removeRecord(records, actorId, j);
                        }
                    }
                }
                // The outer test already requires stats[21] > 0 for every non-player actor, so
                // every living one is updated here.
                if (aiEntity != player && (aiEntity.stats[21] >= 1 || player.stats[13] <= 0)) {
                    updateGhost(aiEntity);
                }
            }
        }

        advanceMovers();
    }

    private static void showSelectionPrompt() {
        instance.strings.readString((short) 179, false, textBuffer);
        addEffect((short) (instance.display.getClipWidth() >> 1),
                (short) (instance.baseY - (instance.statusBar.height << 1) - textRenderer.charHeight),
                (short) 179, (short) 0, (short) 2);
    }

    /**
     * Resolves the current attack type against the collected targets,
     * including its costs and the status records it touches.
     *
     * @return true if the action could be paid for and was carried out
     */
    private static boolean performAttack() {
        short skill = attackType;
        boolean stat9WasSet = false;

        // stat9WasSet remembers that stats[9] was set on entry. The stat itself is cleared at once.
        if (player.stats[9] != 0) {
            player.stats[9] = 0;
            stat9WasSet = true;
        }
        short[] skills;
        if (altMatched) {
            // A first element below -1 expands attackType into a skill list. Otherwise that
            // element is the only skill. In both cases skill holds the first element, and skill,
            // not attackType, decides the targeting rule and the magic check.
            if ((skill = getTailField(attackType, (short) 0)) < -1) {
                skills = readRequiredRules(attackType);
            } else {
                skills = singleSkill;
                singleSkill[0] = skill;
            }
        } else {
            skills = singleSkill;
            singleSkill[0] = attackType;
        }

        // Rule 3 picks targets. 0 takes only the last attacked enemy, 2 and 3 collect units within
        // one cell, and any other value keeps the previous activeUnits and activeUnitCount.
        switch (getRuleValue(skill, (short) 3)) {
            case 0:
                activeUnitCount = 1;
                activeUnits[0] = targetUnit;
                break;
            case 2:
            case 3:
                collectNearbyUnits((short) 1);
                break;
            default:
                break;
        }

        short stat16Cost = 0;
        short stat5Cost = 0;
        // Clearing pendingStatusCount here makes the loop after the targets read only rows added during
        // this call.
        pendingStatusCount = 0;
        boolean magic = skill == 25 || skill == 26;

        if (!magic) {
            applySkill(skill, true, (short) 1);
        } else {
            // Magic costs are charged per target before the check below. For example, 3 targets
            // with rule 8 at 5 take 15 from stats[16].
            for (int targetPtr = 0; targetPtr < activeUnitCount; targetPtr++) {
                stat16Cost += getRuleValue(skill, (short) 8);
                stat5Cost += getRuleValue(skill, (short) 4);
            }
            player.stats[16] -= stat16Cost;
            player.stats[5] -= stat5Cost;
        }

        // The action proceeds only if stats[16] stayed non-negative and, for magic, stats[5] did
        // too.
        if (player.stats[16] >= 0 && (!magic || player.stats[5] >= 0)) {
            short attackerStat = player.stats[1];
            // The base hit is rolled once and shared by every target. Each skill then adds its
            // rule 4.
            short accumulatedHit = (short) randomInRange(playerBaseStats[1], playerBaseStats[2]);
            playfieldOnlyPaint = true;
            instance.display.repaintNow();

            short bonusDamage = 0;
            boolean resistance = true;

            if (!magic) {
                for (int targetPtr = 0; targetPtr < skills.length; targetPtr++) {
                    accumulatedHit += getRuleValue(skills[targetPtr], (short) 4);
                    short minBonus = 0;
                    short maxBonus = 0;
                    short brackets;
                    // resistance stays true only when every skill has rule 7 equal to 2.
                    if ((brackets = getRuleValue(skills[targetPtr], (short) 7)) != 2) {
                        resistance = false;
                    }
                    // Case 2 falls through on purpose. Rule 7 value 2 adds the item range in equip
                    // slot 1 and then slot 2, value 1 adds only slot 2, and any other value rolls
                    // 0. A slot of -1 is empty. For example, slot 1 at 2..4 and slot 2 at 1..3
                    // give value 2 a roll of 3..7.
                    switch (brackets) {
                        case 2:
                            if (equipSlots[1] > -1) {
                                minBonus = itemTable[equipSlots[1]][1];
                                maxBonus = itemTable[equipSlots[1]][2];
                            }
                        case 1:
                            if (equipSlots[2] > -1) {
                                minBonus += itemTable[equipSlots[2]][1];
                                maxBonus += itemTable[equipSlots[2]][2];
                            }
                            break;
                        default:
                            break;
                    }
                    bonusDamage += randomInRange(minBonus, maxBonus);
                }
            }

            for (int targetPtr = 0; targetPtr < activeUnitCount; targetPtr++) {
                ActorState currentTarget = activeUnits[targetPtr];

                if (!magic) {
                    short defense = currentTarget.stats[15];
                    short evasion = currentTarget.stats[2];
                    rollOutcome(attackerStat, defense, bonusDamage, accumulatedHit, currentTarget.stats[14], evasion,
                            lastOutcome);
                    // This check uses the rolled amount before any damage is applied. A unit with
                    // stats[1] of 3 or 4 whose stats[21] would stay positive but fall below 20% of
                    // stats[11] switches to state 6, which the area scan skips. For example,
                    // stats[11] of 50 gives 10, so 15 minus a roll of 7 leaves 8 and the unit
                    // flees. Below 5 the threshold is 0. A fleeing current target is dropped.
                    if (activeUnits[targetPtr].stats[1] == 3 || activeUnits[targetPtr].stats[1] == 4) {
                        // units left below 20% of stat 11 flee
                        int fleeThreshold = currentTarget.stats[11] * 20 / 100;
                        int remaining;
                        if ((remaining = activeUnits[targetPtr].stats[21] - lastOutcome[1]) > 0
                                && remaining < fleeThreshold) {
                            activeUnits[targetPtr].previousCell[0] = -1;
                            activeUnits[targetPtr].previousCell[1] = -1;
                            activeUnits[targetPtr].stats[0] = 6;
                            activeUnits[targetPtr].startTime = System.currentTimeMillis();
                            if (activeUnits[targetPtr] == targetUnit) {
                                targetUnit = null;
                                setState((byte) 0);
                            }
                        }
                    }

                    // Kinds 0 and 2 show message OUTCOME_TEXT_IDS[kind] and release every queued
                    // record. Kind 1 applies the rolled amount.
                    switch (lastOutcome[0]) {
                        case 0:
                        case 2: {
                            addEffect((short) (instance.display.getClipWidth() >> 1),
                                    (short) (instance.baseY - (instance.statusBar.height << 1) - hud.charHeight),
                                    OUTCOME_TEXT_IDS[lastOutcome[0]], (short) 0, (short) 2);

                            // Queued rows are read as [record index, owner id, kind], and only the
                            // first queuedCount rows are used.
                            for (int queued = 0; queued < queuedCount; queued++) {
                                short enemyId = queuedSlots[queued][1];
                                short brackets = queuedSlots[queued][0];
                                short[] targetRecord = effectSlots.getValues(enemyId);
                                int offset = brackets * 11;
                                freeSlot(targetRecord[offset + 8]);
                                freeSlot(targetRecord[offset + 7]);
                                // Because records come in whole blocks of 11, a length past offset
                                // + 12 means the following record is complete.
                                if (targetRecord.length - 1 > offset + 11 && targetRecord[offset + 11 + 9] == 1) {
                                    targetRecord[offset + 11 + 6] = 2;
                                }
                                removeRecord(targetRecord, enemyId, brackets);
                            }
                            break;
                        }
                        case 1:
                            // The follow-ups run only when hurtActor returns false. With item 13
                            // in equip slot 1 and resistance set, getItemRule(13, 4) is dealt again
                            // and added to player stat 13, capped at playerBaseStats[0].
                            if (!hurtActor(activeUnits[targetPtr], lastOutcome[1])) {
                                if (equipSlots[1] == 13 && resistance) {
                                    short drained = getItemRule((short) 13, (short) 4);
                                    hurtActor(activeUnits[targetPtr], drained);
                                    player.stats[13] += drained;
                                    if (player.stats[13] > playerBaseStats[0]) {
                                        player.stats[13] = playerBaseStats[0];
                                    }
                                }
                                if (currentTarget.stats[1] == 0) {
                                    addEffect(
                                            (short) (currentTarget.pixelPosition[0] - hud.charWidth - (short) level.originOffset[0]),
                                            (short) (currentTarget.pixelPosition[1]
                                                    - (short) currentTarget.actorMap.anchors[currentTarget.animation][currentTarget.direction]
                                                    - level.originOffset[1] - (textRenderer.charHeight << 1)),
                                            (short) 213, (short) 0, (short) 2);
                                }
                                // Kind-1 records owned by this still-living target get fresh slots
                                // in fields 7 and 8. In the following record, only fields already
                                // holding an id are refreshed.
                                for (int queued = 0; queued < queuedCount; queued++) {
                                    short enemyId = queuedSlots[queued][1];
                                    short brackets = queuedSlots[queued][0];
                                    short kind = queuedSlots[queued][2];
                                    if (enemyId == activeUnits[targetPtr].objectId && kind == 1
                                            && activeUnits[targetPtr].stats[21] > 0) {
                                        short[] targetRecord = effectSlots.getValues(enemyId);
                                        int offset = brackets * 11;
                                        freeSlot(targetRecord[offset + 8]);
                                        targetRecord[offset + 8] = allocSlot();
                                        freeSlot(targetRecord[offset + 7]);
                                        targetRecord[offset + 7] = allocSlot();
                                        if (targetRecord.length - 1 > offset + 11 && targetRecord[offset + 11 + 9] == 1) {
                                            short tickSlot;
                                            if ((tickSlot = targetRecord[offset + 11 + 8]) > -1) {
                                                freeSlot(tickSlot);
                                                targetRecord[offset + 11 + 8] = allocSlot();
                                            }
                                            short durationSlot;
                                            if ((durationSlot = targetRecord[offset + 11 + 7]) > -1) {
                                                freeSlot(durationSlot);
                                                targetRecord[offset + 11 + 7] = allocSlot();
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    shakeOrigin[0] = ((TileGrid) scene.mainLayer).originOffset[0];
                    shakeOrigin[1] = ((TileGrid) scene.mainLayer).originOffset[1];
                    shakeStartMs = System.currentTimeMillis();
                    shaking = true;

                    // Magic damage is one itemTable[14] roll times rule 4, which is also the
                    // per-target stats[5] cost. For example, a roll of 6 with rule 4 at 3 gives
                    // 18, narrowed to short. The damage is 0 when stats[9] was set on entry.
                    accumulatedHit = !stat9WasSet
                            ? (short) (randomInRange(itemTable[14][1], itemTable[14][2]) * getRuleValue(skill, (short) 4))
                            : (short) 0;
                    hurtActor(activeUnits[targetPtr], accumulatedHit);

                    if (activeUnits[targetPtr] != null) {
                        resetGhostTarget(activeUnits[targetPtr], activeUnits[targetPtr].stats[0]);
                        short unitState;
                        if ((unitState = activeUnits[targetPtr].stats[0]) != 1 && unitState != 3 && unitState != 4) {
                            activeUnits[targetPtr].stats[0] = 0;
                            activeUnits[targetPtr].stats[1] = 1;
                            activeUnits[targetPtr].stats[26] = Short.MAX_VALUE;
                        }
                    }
                }
            }

            // Rows are read as [bracket, base value, power, owner id]. The tint is 0 for the
            // player's records and 2 for others.
            for (int i = 0; i < pendingStatusCount; i++) {
                short brackets = pendingStatuses[i][0];
                short effectType = pendingStatuses[i][1];
                short power = pendingStatuses[i][2];
                short ownerId = pendingStatuses[i][3];
                int tint = ownerId == player.objectId ? 0 : 2;
                // These arguments line up with that same field order: field 9 gets 1, the bracket
                // goes to field 1, power to field 4, the base value to field 3, the tint to field
                // 0, and -1 to fields 5 to 8.
                applyStatus(ownerId, 1, (short) -1, (short) -1, brackets, power, effectType, (short) -1, (short) -1,
                        (short) tint);
            }
            // A successful action refills activeUnits with the player's full range, replacing the
            // targets just used.
            collectNearbyUnits((short) -1);
            queuedCount = 0;
            return true;
        }

        // On failure, stats[16] is zeroed unless a magic action cost nothing, and stats[5] is
        // clamped to 0. Message 124 is the same id as OUTCOME_TEXT_IDS[2].
        if (!magic || stat16Cost > 0) {
            player.stats[16] = 0;
        }
        if (magic && player.stats[5] < 0) {
            player.stats[5] = 0;
        }

        addEffect((short) (instance.display.getClipWidth() >> 1),
                (short) (instance.baseY - (instance.statusBar.height << 1) - hud.charHeight),
                (short) 124, (short) 0, (short) 2);

        for (int queued = 0; queued < queuedCount; queued++) {
            short enemyId = queuedSlots[queued][1];
            short brackets = queuedSlots[queued][0];
            // On failure, kind-1 rows are left untouched.
            if (queuedSlots[queued][2] != 1) {
                short[] targetRecord = effectSlots.getValues(enemyId);
                int offset = brackets * 11;
                freeSlot(targetRecord[offset + 8]);
                freeSlot(targetRecord[offset + 7]);
                // A field 3 of 8 restores the owner's stats[1] from stats[18]. The owner id must
                // still resolve to an object.
                if (targetRecord[offset + 3] == 8) {
                    ActorState enemy = (ActorState) level.getObjectById(enemyId);
                    enemy.stats[1] = enemy.stats[18];
                } else if (targetRecord.length - 1 > offset + 11 && targetRecord[offset + 11 + 9] == 1) {
                    targetRecord[offset + 11 + 6] = 2;
                }
                removeRecord(targetRecord, enemyId, brackets);
            }
        }
        queuedCount = 0;
        return false;
    }

    /**
     * This copies record number recordIndex (11 shorts from recordIndex * 11, so record 2 covers
     * elements 22 to 32) into slotCopy. It passes that copy to effectSlots.removeValues.
     * slotCopy must hold at least 11 shorts.
     */
    private static void removeRecord(short targetRecord[], short ownerId, short recordIndex) {
        System.arraycopy(targetRecord, recordIndex * 11, slotCopy, 0, 11);
        effectSlots.removeValues(ownerId, slotCopy);
    }
}
